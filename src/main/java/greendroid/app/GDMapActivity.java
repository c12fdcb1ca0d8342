/*
 * Map activity that wraps its content in a layout holding an action bar host, and routes action
 * bar clicks. ensureLayout builds the layout lazily by calling setContentView with the layout
 * chosen by createLayout. The platform's onContentChanged callback then finds the host and
 * attaches the click listener. getActionBar2 and getContentView call ensureLayout first. Titles
 * and bar visibility come from intent extras or the manifest label once content is set.
 */
package greendroid.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrilmottier.android.greendroidgoogle.R;
import com.pelsavo.DialogManageFrameMapActivity;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarHost;
import greendroid.widget.ActionBarItem;

/**
 * Activity that provides a handy {@link ActionBar} in order to provide common
 * user interactions.
 */
public abstract class GDMapActivity extends DialogManageFrameMapActivity implements ActionBarActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = GDMapActivity.class.getSimpleName();

    private ActionBarHost mActionBarHost;
    private ActionBar.Type mActionBarType;
    /**
     * Set only by the no-argument constructor, so that onCreate can switch to the dashboard bar
     * when no type was chosen explicitly.
     */
    private boolean mDefaultConstructorUsed = false;
    /**
     * Creates a new {@link GDMapActivity} object with a {@link ActionBar.Type#Normal normal} action bar
     * representation.
     */
    public GDMapActivity() {
        this(ActionBar.Type.Normal);
        // The flag is set after the chained constructor returns, so the field initializer has
        // already run and cannot reset it.
        mDefaultConstructorUsed = true;
    }

    public GDMapActivity(ActionBar.Type type) {
        mActionBarType = type;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Builds the layout before the views' saved state is restored, since
        // onRestoreInstanceState runs before onPostCreate.
        ensureLayout();
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate but before onPostCreate builds the layout, so a
        // default-constructed home activity gets the dashboard layout from createLayout.
        if (mDefaultConstructorUsed && getClass().equals(getGDApplication().getHomeActivityClass())) {
            mActionBarType = ActionBar.Type.Dashboard;
        }
    }
    
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        ensureLayout();
    }

    public ActionBar.Type getActionBarType() {
        return mActionBarType;
    }

    @Override
    public int createLayout() {
        switch (mActionBarType) {
            case Dashboard:
                return R.layout.gd_content_dashboard;
            default:
                return R.layout.gd_content_normal;
        }
    }

    protected void ensureLayout() {
        // mActionBarHost is only assigned in onPreContentChanged, which runs from onContentChanged
        // after setContentView, so a null host means no layout has been set yet.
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
            // -1 is the home item
            if (position == -1) {

                GDApplication application = getGDApplication();
                switch (mActionBarType) {
                    case Normal:
                        Class<?> klass = application.getHomeActivityClass();
                        // Nothing happens when no home class is configured or this activity is
                        // already the home one; otherwise CLEAR_TOP returns to an existing home
                        // instance instead of stacking a new one.
                        if (klass != null && !klass.equals(GDMapActivity.this.getClass())) {
                            Intent homeIntent = new Intent(GDMapActivity.this, klass);
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(homeIntent);
                        }
                        break;

                    case Dashboard:
                        // The dashboard's home item opens the application's main intent and is
                        // skipped when none is provided.
                        Intent applicationIntent = application.getMainApplicationIntent();
                        if (applicationIntent != null) {
                            startActivity(applicationIntent);
                        }
                        break;
                }

            // -2 is the back item
            } else if (position == -2) {

                finish();

            } else if (!onHandleActionBarItemClick(getActionBar2().getItem(position), position)) {
            }
        }

    };

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // The default claims no click; subclasses override it to handle their items, and the
        // listener ignores the returned value.
        return false;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The pre step must run first because it assigns mActionBarHost, which getActionBar2 in
        // the post step relies on.
        onPreContentChanged();
        onPostContentChanged();
    }

    @Override
    public void onPreContentChanged() {
        // Throws if the inflated content lacks the host view, so any layout passed to
        // setContentView must include gd_action_bar_host.
        ActionBarHost hostContentView = mActionBarHost = (ActionBarHost) findViewById(R.id.gd_action_bar_host);
        if (hostContentView == null) {
            throw new RuntimeException(
                    "Your content must have an ActionBarHost whose id attribute is "
                            + "R.id.gd_action_bar_host");
        }

        hostContentView.getActionBar().setOnActionBarListener(mActionBarListener);
    }

    /**
     * Try to transfer information found in {@link Intent} to create the
     * {@link ActionBar}. For now, this method is able to extract the title and
     * the visibility from the {@link Intent} to create the {@link ActionBar}.
     */
    @Override
    public void onPostContentChanged() {
        boolean barTitleSet = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // A title extra in the launching intent takes precedence over the manifest label.
            final String title = intent.getStringExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE");
            if (title != null) {
                barTitleSet = true;
                setTitle(title);
            }
        }

        if (!barTitleSet) {
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
                // A labelRes of 0 means there is no label resource, so the title is left
                // unchanged; a failed lookup is ignored the same way.
                if (info.labelRes != 0) {
                    setTitle(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }
        }

        // The visibility extra defaults to View.VISIBLE when absent.
        int visibility = intent.getIntExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY", View.VISIBLE);
        getActionBar2().setVisibility(visibility);
    }

    /**
     * Overrides Activity.setTitle so titles go to the action bar rather than the window, building
     * the layout first if needed through getActionBar2.
     */
    public void setTitle(CharSequence title) {
        getActionBar2().setTitle(title);
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    @Override
    public ActionBar getActionBar2() {
        // After ensureLayout, mActionBarHost is non-null, unless onPreContentChanged threw because
        // the layout lacks the host.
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

    public void setActionBarContentView(int layoutResID) {
        // Inflating with the content frame as root attaches the new views to it, after any views
        // already there.
        final LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutResID, getContentView());
    }

    public void setActionBarContentView(View view, ViewGroup.LayoutParams params) {
        getContentView().addView(view, params);
    }

    public void setActionBarContentView(View view) {
        getContentView().addView(view);
    }

}
