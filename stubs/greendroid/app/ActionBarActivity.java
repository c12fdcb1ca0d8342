/*
 * Stand-in for GreenDroid's ActionBarActivity (the app's modified fork, where getActionBar() is
 * renamed getActionBar2()), which no registry serves. Written from the in-tree GDMapActivity.
 */
package greendroid.app;

import android.widget.FrameLayout;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

/**
 * Common contract of the activities that host a {@link ActionBar} above their content.
 */
public interface ActionBarActivity {

    /** Intent extra (String) holding the title shown in the action bar. */
    String GD_ACTION_BAR_TITLE = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE";

    /** Intent extra (int, a View visibility) applied to the action bar. */
    String GD_ACTION_BAR_VISIBILITY = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY";

    boolean onHandleActionBarItemClick(ActionBarItem item, int position);

    FrameLayout getContentView();

    ActionBar getActionBar2();

    GDApplication getGDApplication();

    ActionBarItem addActionBarItem(ActionBarItem item);

    ActionBarItem addActionBarItem(ActionBarItem item, int itemId);

    ActionBarItem addActionBarItem(ActionBarItem.Type type);

    ActionBarItem addActionBarItem(ActionBarItem.Type type, int itemId);

    int createLayout();

    void onPreContentChanged();

    void onPostContentChanged();
}
