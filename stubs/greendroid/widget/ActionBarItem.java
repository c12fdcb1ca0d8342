/*
 * Stand-in for GreenDroid's ActionBarItem, which no registry serves: one button of the ActionBar.
 * Written from the app's calls (item ids, setDrawable, setContentDescription, the item view as a
 * popup anchor).
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pribenex.tracker.R;

public abstract class ActionBarItem {

    /** Built-in items, each with its drawable and description. */
    public enum Type {
        Add(R.drawable.gd_action_bar_add, R.string.gd_add),
        Help(R.drawable.gd_action_bar_help, R.string.gd_help),
        Info(R.drawable.gd_action_bar_info, R.string.gd_info),
        List(R.drawable.gd_action_bar_list, R.string.gd_list),
        LocateMyself(R.drawable.gd_action_bar_locate_myself, R.string.gd_locate_myself),
        Refresh(R.drawable.gd_action_bar_refresh, R.string.gd_refresh),
        Trashcan(R.drawable.gd_action_bar_trashcan, R.string.gd_trashcan);

        final int drawableId;
        final int descriptionId;

        Type(int drawableId, int descriptionId) {
            this.drawableId = drawableId;
            this.descriptionId = descriptionId;
        }
    }

    protected Context mContext;
    protected ActionBar mActionBar;
    protected Drawable mDrawable;
    protected CharSequence mContentDescription;
    private View mItemView;
    private int mItemId;

    static ActionBarItem createWithType(ActionBar actionBar, Type type) {
        ActionBarItem item = type == Type.Refresh ? new LoaderActionBarItem() : new NormalActionBarItem();
        item.setActionBar(actionBar);
        item.setDrawable(type.drawableId);
        item.setContentDescription(type.descriptionId);
        return item;
    }

    void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
        mContext = actionBar.getContext();
    }

    void setItemId(int itemId) {
        mItemId = itemId;
    }

    public int getItemId() {
        return mItemId;
    }

    public ActionBarItem setDrawable(int drawableId) {
        return setDrawable(mContext.getDrawable(drawableId));
    }

    public ActionBarItem setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (mItemView != null) {
            onDrawableChanged();
        }
        return this;
    }

    public ActionBarItem setContentDescription(int descriptionId) {
        return setContentDescription(mContext.getString(descriptionId));
    }

    public ActionBarItem setContentDescription(CharSequence description) {
        mContentDescription = description;
        if (mItemView != null) {
            mItemView.setContentDescription(description);
        }
        return this;
    }

    /** The view shown in the bar, created on first use. */
    public View getItemView() {
        if (mItemView == null) {
            mItemView = createItemView();
            mItemView.setContentDescription(mContentDescription);
            onDrawableChanged();
        }
        return mItemView;
    }

    protected abstract View createItemView();

    /** Shows mDrawable in the item view. */
    protected abstract void onDrawableChanged();

    /** Called when the item is clicked, before the bar's listener. */
    protected void onItemClicked() {
    }
}
