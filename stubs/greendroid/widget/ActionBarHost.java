/*
 * Stand-in for GreenDroid's ActionBarHost, which no registry serves: the vertical layout that holds
 * the ActionBar (id gd_action_bar) above the content frame (id gd_action_bar_content_view), both
 * declared as its children in the gd_* layouts.
 */
package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pribenex.tracker.R;

public class ActionBarHost extends LinearLayout {

    private ActionBar mActionBar;
    private FrameLayout mContentView;

    public ActionBarHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mActionBar = (ActionBar) findViewById(R.id.gd_action_bar);
        mContentView = (FrameLayout) findViewById(R.id.gd_action_bar_content_view);
        if (mActionBar == null || mContentView == null) {
            throw new IllegalArgumentException("An ActionBarHost needs an ActionBar (R.id.gd_action_bar) "
                    + "and a FrameLayout (R.id.gd_action_bar_content_view)");
        }
    }

    public ActionBar getActionBar() {
        return mActionBar;
    }

    public FrameLayout getContentView() {
        return mContentView;
    }
}
