// Stand-in for londatiga's QuickAction library (net.londatiga.android), which no registry serves,
// in the app's modified form (setOnceAction, notifyDataChanged): a popup list of ActionItems below
// an anchor view, built in code. Selected items have a highlighted row.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
	public static final int VERTICAL = 1;
	private static final int COLOR_BACKGROUND = 0xF0262626, COLOR_SELECTED = 0xFF2F6DB5, COLOR_TEXT = 0xFFFFFFFF;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private boolean onceAction = true;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		track.setBackgroundColor(COLOR_BACKGROUND);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
		track.addView(createRow(items.size() - 1));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/** true (the default): the popup closes after an item is clicked; false: it stays open. */
	public void setOnceAction(boolean onceAction) {
		this.onceAction = onceAction;
	}

	/** Every style uses the platform's dialog animation. */
	public void setAnimStyle(int animStyle) {
		window.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	/** Rebuilds the rows from the items, e.g. after their selected state changed. */
	public void notifyDataChanged() {
		track.removeAllViews();
		for (int i = 0; i < items.size(); i++)
			track.addView(createRow(i));
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	private View createRow(final int pos) {
		final ActionItem item = items.get(pos);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setBackgroundColor(item.isSelected() ? COLOR_SELECTED : 0);
		row.setSelected(item.isSelected());
		if (item.getIcon() != null) {
			ImageView icon = new ImageView(context);
			icon.setImageDrawable(item.getIcon());
			row.addView(icon);
		}
		if (item.getTitle() != null) {
			TextView title = new TextView(context);
			title.setText(item.getTitle());
			title.setTextColor(COLOR_TEXT);
			title.setPadding(pad, 0, 0, 0);
			row.addView(title);
		}
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
				if (onceAction)
					window.dismiss();
			}
		});
		return row;
	}
}
