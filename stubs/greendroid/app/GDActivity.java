/*
 * Stand-in for GreenDroid's GDActivity (the app's modified fork: getActionBar2(), Back bar type,
 * built on the app's DialogManageFrameActivity), which no registry serves. It follows the in-tree
 * GDMapActivity: an ActionBarHost layout whose bar reports -1 for home, -2 for back and the item
 * index otherwise.
 */
package greendroid.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.tracker.R;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarHost;
import greendroid.widget.ActionBarItem;

/**
 * Lays out an ActionBarHost the first time it is needed: on restore, on post-create, or on any
 * access to the bar or the content. Each content change binds the bar's listener again, then sets
 * the title from the GD_ACTION_BAR_TITLE extra or else the activity label, then sets the bar's
 * visibility. On a Dashboard bar, home starts the main application intent. On any other bar, home
 * starts the home activity with FLAG_ACTIVITY_CLEAR_TOP unless this activity is already it. Back
 * finishes the activity.
 */
public abstract class GDActivity extends DialogManageFrameActivity implements ActionBarActivity {

    private ActionBarHost mActionBarHost;
    private ActionBar.Type mActionBarType;
    /** True when the no-arg constructor ran, so the home activity may switch to a Dashboard bar. */
    private boolean mDefaultConstructorUsed = false;

    public GDActivity() {
        this(ActionBar.Type.Normal);
        mDefaultConstructorUsed = true;
    }

    public GDActivity(ActionBar.Type type) {
        mActionBarType = type;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ensureLayout();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDefaultConstructorUsed && getClass().equals(getGDApplication().getHomeActivityClass())) {
            mActionBarType = ActionBar.Type.Dashboard;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ensureLayout();
    }

    @Override
    public int createLayout() {
        return mActionBarType == ActionBar.Type.Dashboard ? R.layout.gd_content_dashboard : R.layout.gd_content_normal;
    }

    protected void ensureLayout() {
        if (!verifyLayout()) {
            setContentView(createLayout());
        }
    }

    protected boolean verifyLayout() {
        return mActionBarHost != null;
    }

    @Override
    public GDApplication getGDApplication() {
        return (GDApplication) getApplication();
    }

    private final ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {

        @Override
        public void onActionBarItemClicked(int position) {
            if (position == -1) {
                GDApplication application = getGDApplication();
                if (mActionBarType == ActionBar.Type.Dashboard) {
                    Intent applicationIntent = application.getMainApplicationIntent();
                    if (applicationIntent != null) {
                        startActivity(applicationIntent);
                    }
                } else {
                    Class<?> klass = application.getHomeActivityClass();
                    if (klass != null && !klass.equals(GDActivity.this.getClass())) {
                        Intent homeIntent = new Intent(GDActivity.this, klass);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                    }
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

    /** Inflates the layout into the content frame below the action bar. */
    public void setActionBarContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, getContentView());
    }
}
