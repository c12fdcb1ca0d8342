/*
 * Stand-in for GreenDroid's GDApplication, which no registry serves: the Application whose
 * subclass names the activity the action bar's home item opens.
 */
package greendroid.app;

import android.app.Application;
import android.content.Intent;

public class GDApplication extends Application {

    /**
     * The activity opened by the home item of a Normal action bar; null disables it.
     */
    public Class<?> getHomeActivityClass() {
        return null;
    }

    /**
     * The intent started by the home item of a Dashboard action bar; null disables it.
     */
    public Intent getMainApplicationIntent() {
        return null;
    }
}
