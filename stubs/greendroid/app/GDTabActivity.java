/*
 * Stand-in for GreenDroid's GDTabActivity (the app's modified fork: getActionBar2(), Back bar
 * type), which no registry serves: a TabActivity whose gd_tab_content layout puts an action bar
 * above a TabHost (android:id/tabhost, tabs, tabcontent). The bar reports -1 for home, -2 for
 * back and the item index otherwise, as in the in-tree GDMapActivity.
 */
package greendroid.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.pribenex.tracker.R;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarHost;
import greendroid.widget.ActionBarItem;

@SuppressWarnings("deprecation")
public abstract class GDTabActivity extends TabActivity implements ActionBarActivity {

    private ActionBarHost mActionBarHost;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        ensureLayout();
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPostCreate(Bundle icicle) {
        // Before super, which would otherwise set the framework's own tab layout.
        ensureLayout();
        super.onPostCreate(icicle);
    }

    @Override
    public int createLayout() {
        return R.layout.gd_tab_content;
    }

    protected void ensureLayout() {
        if (mActionBarHost == null) {
            setContentView(createLayout());
        }
    }

    @Override
    public GDApplication getGDApplication() {
        return (GDApplication) getApplication();
    }

    private final ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {

        @Override
        public void onActionBarItemClicked(int position) {
            if (position == -1) {
                Class<?> klass = getGDApplication().getHomeActivityClass();
                if (klass != null && !klass.equals(GDTabActivity.this.getClass())) {
                    Intent homeIntent = new Intent(GDTabActivity.this, klass);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                }
            } else if (position == -2) {
                finish();
            } else {
                onHandleActionBarItemClick(getActionBar2().getItem(position), position);
            }
        }
    };

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }

    @Override
    public void onContentChanged() {
        // TabActivity binds android:id/tabhost here.
        super.onContentChanged();
        onPreContentChanged();
        onPostContentChanged();
    }

    @Override
    public void onPreContentChanged() {
        mActionBarHost = (ActionBarHost) findViewById(R.id.gd_action_bar_host);
        if (mActionBarHost == null) {
            throw new RuntimeException("Your content must have an ActionBarHost whose id attribute is R.id.gd_action_bar_host");
        }
        mActionBarHost.getActionBar().setOnActionBarListener(mActionBarListener);
    }

    @Override
    public void onPostContentChanged() {
        final Intent intent = getIntent();
        CharSequence title = intent != null ? intent.getCharSequenceExtra(GD_ACTION_BAR_TITLE) : null;
        if (title != null) {
            setTitle(title);
        } else {
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
                if (info.labelRes != 0) {
                    setTitle(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // keeps the current title
            }
        }
        int visibility = intent != null ? intent.getIntExtra(GD_ACTION_BAR_VISIBILITY, View.VISIBLE) : View.VISIBLE;
        getActionBar2().setVisibility(visibility);
    }

    @Override
    public void setTitle(CharSequence title) {
        getActionBar2().setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    @Override
    public ActionBar getActionBar2() {
        ensureLayout();
        return mActionBarHost.getActionBar();
    }

    @Override
    public ActionBarItem addActionBarItem(ActionBarItem item) {
        return getActionBar2().addItem(item);
    }

    @Override
    public ActionBarItem addActionBarItem(ActionBarItem item, int itemId) {
        return getActionBar2().addItem(item, itemId);
    }

    @Override
    public ActionBarItem addActionBarItem(ActionBarItem.Type type) {
        return getActionBar2().addItem(type);
    }

    @Override
    public ActionBarItem addActionBarItem(ActionBarItem.Type type, int itemId) {
        return getActionBar2().addItem(type, itemId);
    }

    @Override
    public FrameLayout getContentView() {
        ensureLayout();
        return mActionBarHost.getContentView();
    }

    /**
     * Adds a tab whose indicator shows the label and whose content is the given activity.
     */
    public void addTab(String tag, CharSequence label, Intent content) {
        ensureLayout();
        TabHost host = getTabHost();
        host.addTab(host.newTabSpec(tag).setIndicator(label).setContent(content));
    }
}
