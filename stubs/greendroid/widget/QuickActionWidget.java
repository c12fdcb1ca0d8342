/*
 * Stand-in for GreenDroid's QuickActionWidget, which no registry serves: a popup shown below an
 * anchor view that lists QuickActions and reports the clicked one by the order it was added in.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pribenex.tracker.R;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickActionWidget extends PopupWindow {

    public static interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context mContext;
    private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
    private OnQuickActionClickListener mListener;
    private boolean mDismissOnClick = true;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    protected Context getContext() {
        return mContext;
    }

    public void addQuickAction(QuickAction action) {
        mQuickActions.add(action);
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        mListener = listener;
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        mDismissOnClick = dismissOnClick;
    }

    /** Builds the popup from the actions added so far and shows it below the anchor. */
    public void show(View anchor) {
        List<View> itemViews = new ArrayList<View>();
        for (int i = 0; i < mQuickActions.size(); i++) {
            itemViews.add(createItemView(mQuickActions.get(i), i));
        }
        View content = createContentView(itemViews);
        content.setBackgroundResource(R.drawable.gd_quick_action_bar_background);
        setContentView(content);
        // The popup always opens below the anchor through showAsDropDown, with no arrow and no
        // chosen animation. GreenDroid's QuickActionWidget measures the space on screen, can open
        // above the anchor with an arrow pointing at it, and picks its animation style to match.
        showAsDropDown(anchor);
    }

    /** Lays out the item views, in the order the actions were added. */
    protected abstract View createContentView(List<View> itemViews);

    private View createItemView(QuickAction action, final int position) {
        TextView view = new TextView(mContext);
        view.setText(action.mTitle);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundResource(R.drawable.gd_quick_action_grid_selector);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onQuickActionClicked(QuickActionWidget.this, position);
                }
                if (mDismissOnClick) {
                    dismiss();
                }
            }
        });
        return view;
    }
}
