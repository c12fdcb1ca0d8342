/*
 * Stand-in for GreenDroid's LoaderActionBarItem, which no registry serves: an ActionBar item that
 * swaps its icon for a spinning progress bar while loading. A click starts loading; the app stops it
 * with setLoading(false).
 */
package greendroid.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pribenex.tracker.R;

public class LoaderActionBarItem extends NormalActionBarItem {

    private View mButton;
    private ProgressBar mProgressBar;
    private boolean mLoading;

    @Override
    protected View createItemView() {
        FrameLayout frame = new FrameLayout(mContext);
        mButton = super.createItemView();
        mButton.setDuplicateParentStateEnabled(true);
        mButton.setClickable(false);
        frame.addView(mButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setId(R.id.gd_action_bar_item_progress_bar);
        mProgressBar.setIndeterminate(true);
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.gd_progress_bar_width);
        frame.addView(mProgressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        updateState();
        return frame;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
        updateState();
    }

    private void updateState() {
        if (mButton != null) {
            mButton.setVisibility(mLoading ? View.INVISIBLE : View.VISIBLE);
            mProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onItemClicked() {
        setLoading(true);
    }
}
