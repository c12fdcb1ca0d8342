/*
 * Binds each LogEventProfile of the caller's list to a row view, reusing rows through a ViewHolder
 * kept in the view's tag. The list is held by reference, so events added to it or selected through
 * it show on the next redraw. Paging, delete mode and selection only change fields or events; none
 * of the setters calls notifyDataSetChanged, so the list view shows their effect only once it is
 * told to refresh. Leaving delete mode also clears every selection.
 */
package com.pribenex.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.util.Utility;

import java.util.List;

/**
 * Rows of log events. With a page size above 0 it shows the pages loaded so far (currentPage
 * pages); with 0 it shows the whole list. In delete mode each row has a check box bound to the
 * event's selected state. A row that starts a new date shows the date above it.
 */
public class LogListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<LogEventProfile> logList;
	/**
	 * 0 or below turns paging off, and getCount then covers the whole list.
	 */
	private int itemCountPerPage;
	/**
	 * Counts the pages shown so far, starting at 1; getCount multiplies it by the page size.
	 */
	private int currentPage = 1;
	private boolean isDeleteMode = false;

	/**
	 * Kept as the row view's tag, so a recycled row reuses its child views without looking them up
	 * again.
	 */
	public static class ViewHolder {
		/** set while the row runs its remove animation */
		public boolean isLock;
		/**
		 * Records which layout the row was inflated from, so getView can tell whether the row fits
		 * the current mode.
		 */
		boolean isDeleteRow;
		View border;
		TextView borderDate;
		TextView title;
		TextView summary;
		TextView time;
		ImageView rank;
		CheckBox delete;
	}

	public LogListAdapter(Context context, List<LogEventProfile> logList, int itemCountPerPage) {
		inflater = LayoutInflater.from(context);
		this.logList = logList;
		this.itemCountPerPage = itemCountPerPage;
	}

	@Override
	public int getCount() {
		if (itemCountPerPage > 0) {
			// Example: with 45 events and 20 per page, page 1 shows 20 rows, and page 3 shows
			// min(45, 60) = 45 rows.
			return Math.min(logList.size(), currentPage * itemCountPerPage);
		}
		return logList.size();
	}

	@Override
	public Object getItem(int position) {
		return logList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an event's id changes when events ahead of it are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
		// The two modes use different layouts, so a row with no holder, or one inflated for the
		// other mode, is inflated again; after a mode switch, each reused row is rebuilt once.
		if (holder == null || holder.isDeleteRow != isDeleteMode) {
			convertView = inflater.inflate(isDeleteMode ? R.layout.syslog_item_delete : R.layout.syslog_item, parent,
					false);
			holder = new ViewHolder();
			holder.isDeleteRow = isDeleteMode;
			holder.border = convertView.findViewById(R.id.linearLayoutBorder);
			holder.borderDate = (TextView) convertView.findViewById(R.id.textViewBorderDate);
			holder.title = (TextView) convertView.findViewById(R.id.textViewLogEventTitle);
			holder.summary = (TextView) convertView.findViewById(R.id.textViewLogEventSummary);
			holder.time = (TextView) convertView.findViewById(R.id.textViewLogTime);
			holder.rank = (ImageView) convertView.findViewById(R.id.imageButtonLogEventRank);
			holder.delete = (CheckBox) convertView.findViewById(R.id.checkBoxDelete);
			convertView.setTag(holder);
		}

		LogEventProfile logEvent = logList.get(position);
		// Every field is set on each call, because a recycled row still shows the event it held
		// before.
		holder.border.setVisibility(logEvent.isBorder() ? View.VISIBLE : View.GONE);
		holder.borderDate.setText(Utility.getDateString(logEvent.getEventTime()));
		holder.title.setText(logEvent.getEventTitle());
		holder.title.setCompoundDrawablesWithIntrinsicBounds(logEvent.getLogImageType().getIcon(), 0, 0, 0);
		holder.summary.setText(logEvent.getEventSummary());
		holder.time.setText(Utility.getTimesString(logEvent.getEventTime()));
		holder.rank.setImageResource(logEvent.getEventPriority().getIcon());
		// the row is clicked as a whole; the rank icon must not take the touch
		holder.rank.setFocusable(false);
		holder.rank.setClickable(false);
		// Only the delete layout has the check box; in the normal layout this field is null.
		if (holder.delete != null) {
			holder.delete.setChecked(logEvent.isSelected());
			holder.delete.setFocusable(false);
			holder.delete.setClickable(false);
		}
		return convertView;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * There is no range check; a page past the end still shows at most the list size through
	 * getCount.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * This marks events on every page, including pages that are not yet shown.
	 */
	public void selectAll() {
		for (LogEventProfile logEvent : logList) {
			logEvent.setSelected(true);
		}
	}

	public void unSelectAll() {
		for (LogEventProfile logEvent : logList) {
			logEvent.setSelected(false);
		}
	}

	public void enableDeleteMode() {
		isDeleteMode = true;
	}

	public void disableDeleteMode() {
		isDeleteMode = false;
		// Clearing here means that the next delete mode starts with no event checked.
		unSelectAll();
	}
}
