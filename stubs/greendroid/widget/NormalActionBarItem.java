/*
 * Stand-in for GreenDroid's NormalActionBarItem, which no registry serves: an ActionBar item shown
 * as an image button.
 */
package greendroid.widget;

import android.view.View;
import android.widget.ImageButton;

import com.pribenex.tracker.R;

public class NormalActionBarItem extends ActionBarItem {

    private ImageButton mButton;

    public NormalActionBarItem() {
    }

    @Override
    protected View createItemView() {
        mButton = new ImageButton(mContext);
        mButton.setBackgroundResource(R.drawable.gd_action_bar_item);
        return mButton;
    }

    @Override
    protected void onDrawableChanged() {
        mButton.setImageDrawable(mDrawable);
    }
}
