/*
 * Stand-in for the Android support library's MultiDex. A JVM loads every class from the class path,
 * so there are no secondary dex files to install and install() does nothing.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
