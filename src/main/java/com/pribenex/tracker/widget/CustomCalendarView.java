/*
 * Builds a month-grid calendar inside a given layout and marks days that have log sessions with
 * coloured dots. The outer class inflates the layout once and owns a GridCellAdapter. It forwards
 * month navigation and session data to that adapter, whose setSessionData calls fill a mark map
 * keyed by date string. The adapter rebuilds a cell list for the focused month, padded with
 * neighbouring-month days, and copies marks from the map onto those cells in resetDateList and
 * notifyDataSetChanged. A click on a cell reports its date, and whether it carries a mark, to the
 * OnDateSelectedListener.
 */
package com.pribenex.tracker.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.LoggerSessionProfile;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CustomCalendarView {
	/**
	 * Mark types are non-negative; a DateProfile uses -1 for "no mark", and a click reports
	 * hasData as true for any mark of 0 or more.
	 */
	public final static int MARKTYPE_NEWLOG = 0;
	public final static int MARKTYPE_UNFINISHEDLOG = 1;
	public final static int MARKTYPE_FINISHEDLOG = 2;
	private OnDateSelectedListener selectedListener;

	private Activity context;
	private ViewGroup baseLayout;
	private View contentView;
	private GridView calendarView;
	private GridCellAdapter adapter;

	private final static String dateTemplate = "dd-MM-yyyy";

	/**
	 * The dd-MM-yyyy formatter builds and parses cell dates, yyyyMMdd turns a cell date into a
	 * mark-map key, and dd gives the day text shown in each cell.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateTemplate);
	private final SimpleDateFormat dateLoggerFormatter = new SimpleDateFormat("yyyyMMdd");
	private final SimpleDateFormat dateGridCellFormatter = new SimpleDateFormat("dd");

	/**
	 * The adapter is built first so its month list already exists, and initView must run before
	 * setAdapter because it assigns calendarView.
	 */
	public CustomCalendarView(Activity context, ViewGroup baseLayout) {
		this.context = context;
		this.baseLayout = baseLayout;
		this.adapter = new GridCellAdapter();
		initView();
		calendarView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void initView() {
		// The null check makes repeated calls neither inflate nor add a second copy of the layout
		// to baseLayout.
		if (this.contentView == null) {
			this.contentView = (View) LayoutInflater.from(context).inflate(
					R.layout.simple_calendar_view, null);
			calendarView = (GridView) contentView.findViewById(R.id.calendar);
			baseLayout.addView(contentView);
		}
	}

	public void setDateSelectedListener(OnDateSelectedListener listener) {
		this.selectedListener = listener;
	}

	public void focusPrevMonth() {
		adapter.toPrevMonth();
	}

	public void focusNextMonth() {
		adapter.toNextMonth();
	}

	public Date getFocusedDate() {
		return adapter.getFocusedDate();
	}

	/**
	 * Replaces every mark with a finished-log mark keyed by session name and dated by start time;
	 * marks appear only after notifyDataSetChanged.
	 */
	public void setSessionData(ArrayList<LoggerSessionProfile> dbData) {
		adapter.clearSessionDateMap();
		for (LoggerSessionProfile profile : dbData) {
			adapter.setDateWithMark(MARKTYPE_FINISHEDLOG, new Date(profile.getStartDate()),
					profile.getSessionName());
		}
	}

	/**
	 * Replaces marks from date strings, keeping only dates inside the account's day window and
	 * colouring each by the matching database session.
	 */
	public void setSessionData(String[] datesWithLog, ArrayList<LoggerSessionProfile> dbData) {
		AccountDataObject dataObj = (AccountDataObject) Utility.getAccountLoginObject(context);
		int maxCount = dataObj.getLoggerMaxCount();
		// Converts the day count to milliseconds; 24L keeps the math in long, since 30 days is
		// 2,592,000,000 ms, which is past the int range.
		long maxDateMillistime = maxCount * 24L * 60 * 60 * 1000;
		Calendar now = Calendar.getInstance();
		long nowDateMillistime = now.getTimeInMillis();

		// Keyed by session name so each date string can be looked up directly; if two profiles
		// share a name, the later one wins.
		HashMap<String, LoggerSessionProfile> dbMap = new HashMap<String, LoggerSessionProfile>();
		for (LoggerSessionProfile profile : dbData) {
			dbMap.put(profile.getSessionName(), profile);
		}

		adapter.clearSessionDateMap();
		for (String stringDate : datesWithLog) {
			Date date = Utility.getDateFromString(stringDate);
			// Unparseable strings and dates older than the window are skipped; a future date gives
			// a negative difference and is kept.
			if (date == null || nowDateMillistime - date.getTime() > maxDateMillistime)
				continue;
			int markType = MARKTYPE_NEWLOG;
			// With no session of the same name the date stays a new log; otherwise a negative end
			// date marks it unfinished and any other end date marks it finished.
			if (dbMap.containsKey(stringDate)) {
				LoggerSessionProfile profile = dbMap.get(stringDate);
				markType = (profile.getEndDate() < 0)? MARKTYPE_UNFINISHEDLOG
						: MARKTYPE_FINISHEDLOG;
			}
			adapter.setDateWithMark(markType, date, stringDate);
		}
	}
	
	/**
	 * Call this after setSessionData so the adapter copies the new marks onto the visible cells
	 * before redrawing.
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public void setVisibility(int visible) {
		contentView.setVisibility(visible);
	}

	public class GridCellAdapter extends BaseAdapter {
		private final String[] nameWeekdays = { "Sun", "Mon", "Tue", "Wed",
				"Thu", "Fri", "Sat" };
		private final String[] nameMonths = { "January", "February", "March",
				"April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30,
				31, 30, 31 };

		/**
		 * listDateString holds the cells in grid order and is rebuilt for each month, while
		 * loggerDateMap holds marks by key and persists across month changes.
		 */
		private List<DateProfile> listDateString = new ArrayList<DateProfile>();
		private HashMap<String, DateProfile> loggerDateMap = new HashMap<String, DateProfile>();

		private Calendar calendarInAdapter;
		/**
		 * The current fields stay fixed at today from construction and decide which cell is
		 * highlighted; the focused fields track the month being shown.
		 */
		private int currentYear;
		private int currentMonth;
		private int currentDayOfMonth;
		private int focusedYear;
		private int focusedMonth;
		@SuppressWarnings("unused")
		private int focusedDayOfMonth;
		private static final int STATUS_CURRENT_DAY = 0;
		private static final int STATUS_TRAILING_MONTH = 1;
		private static final int STATUS_CURRENT_MONTH = 2;
		private static final int STATUS_LEADING_MONTH = 3;

		/**
		 * Cached in the cell view's tag so a recycled view skips the findViewById lookups.
		 */
		public class ViewHolder {
			Button gridcell;
			ImageView markHasLog;
			String textDate;
		}

		public GridCellAdapter() {
			calendarInAdapter = Calendar.getInstance();
			currentYear = calendarInAdapter.get(Calendar.YEAR);
			currentMonth = calendarInAdapter.get(Calendar.MONTH);
			currentDayOfMonth = calendarInAdapter.get(Calendar.DAY_OF_MONTH);
			focusedYear = currentYear;
			focusedMonth = currentMonth;
			focusedDayOfMonth = currentDayOfMonth;
			resetDateList();
		}

		/**
		 * Shared by all cells; the position it receives indexes listDateString, so it must match
		 * the list that getView bound.
		 */
		OnCustomClickListener clickListener = new OnCustomClickListener() {

			@Override
			public void OnCustomClick(View v, int position) {
				DateProfile profile = listDateString.get(position);
				Date selectDate = profile.getDate();
				if (selectedListener != null && selectDate != null)
					selectedListener.onDateSelected(selectDate, (profile
							.getMarkType() >= 0 ? true : false));
			}
		};

		@Override
		public int getCount() {
			return (listDateString != null) ? listDateString.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return listDateString.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the grid passes one, so every visual property must be set
			// again for the new position.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = (View) LayoutInflater.from(context).inflate(
						R.layout.calendar_day_gridcell, parent, false);
				holder = new ViewHolder();
				holder.gridcell = (Button) convertView
						.findViewById(R.id.calendar_day_gridcell);
				holder.markHasLog = (ImageView) convertView
						.findViewById(R.id.imageView_logMark);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A new listener is set on each bind because a recycled button would otherwise report
			// the position it was first bound to.
			holder.gridcell.setOnClickListener(new CustomOnClickListener(
					clickListener, position));

			Date date = null;
			DateProfile profile = listDateString.get(position);
			int markType = profile.getMarkType();
			// A mark of -1 hides the dot; 0, 1 and 2 show red, yellow and green dots respectively.
			if (markType < 0) {
				holder.markHasLog.setVisibility(View.GONE);
			} else {
				if (markType == MARKTYPE_NEWLOG) {
					holder.markHasLog.setVisibility(View.VISIBLE);
					holder.markHasLog.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.da_dot_red));
				} else if (markType == MARKTYPE_UNFINISHEDLOG) {
					holder.markHasLog.setVisibility(View.VISIBLE);
					holder.markHasLog.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.da_dot_yellow));
				} else if (markType == MARKTYPE_FINISHEDLOG) {
					holder.markHasLog.setVisibility(View.VISIBLE);
					holder.markHasLog.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.da_dot_green));
				}
			}

			if (profile != null) {
				date = profile.getDate();
				switch (profile.getStatus()) {
				// Today's cell is blue, other focused-month days are white, and padding days from
				// neighbouring months are light grey.
				case STATUS_CURRENT_DAY:
					holder.gridcell.setTextColor(Color.BLUE);
					break;
				case STATUS_CURRENT_MONTH:
					holder.gridcell.setTextColor(Color.WHITE);
					break;
				case STATUS_TRAILING_MONTH:
				case STATUS_LEADING_MONTH:
					holder.gridcell.setTextColor(Color.LTGRAY);
					break;
				default:
					break;
				}
			}
			if (date != null) {
				holder.gridcell.setText(dateGridCellFormatter.format(date));
				holder.textDate = dateFormatter.format(date);
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Copies marks onto cells before the grid redraws, so both month changes and new
			// session data show their dots.
			if (loggerDateMap != null)
				checkHasLog();
			super.notifyDataSetChanged();
		}

		public Date getCurrentTime() {
			return calendarInAdapter.getTime();
		}

		/**
		 * Builds the first day of the focused month, e.g. focusedMonth 2 parses "01-3-" plus the
		 * year; returns null if parsing fails.
		 */
		public Date getFocusedDate() {
			Date date = null;
			try {
				date = dateFormatter.parse("01-" + (focusedMonth + 1) + "-"
						+ focusedYear);
			} catch (ParseException e) {
			}
			return date;
		}

		/**
		 * The key must parse as yyyyMMdd; a string that fails to parse is dropped without adding
		 * an entry.
		 */
		public synchronized void addSessionDateMap(String stringDate, int markType) {
			if (loggerDateMap == null)
				loggerDateMap = new HashMap<String, DateProfile>();
			try {
				loggerDateMap.put(stringDate, new DateProfile(
						dateLoggerFormatter.parse(stringDate), markType));
			} catch (ParseException e) {
			}
		}

		public synchronized void clearSessionDateMap() {
			if (loggerDateMap != null)
				loggerDateMap.clear();
		}

		/**
		 * An existing entry keeps its original date and only takes the new mark type.
		 */
		private synchronized void setDateWithMark(int markType, Date date,
				String stringDate) {
			if (!loggerDateMap.containsKey(stringDate)) {
				DateProfile profile = new DateProfile(date, -1);
				profile.setMarkType(markType);
				loggerDateMap.put(stringDate, profile);
			} else {
				loggerDateMap.get(stringDate).setMarkType(markType);
			}
		}

		public synchronized void toPrevMonth() {
			// Moving back from January wraps to December of the previous year; the list is rebuilt
			// and marks are reapplied through notifyDataSetChanged.
			if (focusedMonth <= 0) {
				focusedMonth = 11;
				focusedYear--;
			} else
				focusedMonth--;

			resetDateList();
			adapter.notifyDataSetChanged();
		}

		public synchronized void toNextMonth() {
			if (focusedMonth >= 11) {
				focusedMonth = 0;
				focusedYear++;
			} else
				focusedMonth++;

			resetDateList();
			adapter.notifyDataSetChanged();
		}

		private int getNumberOfDaysOfMonth(int month) {
			GregorianCalendar cal = new GregorianCalendar();
			// The leap check always uses focusedYear; e.g. month 1 in a leap year gives 28 + 1 =
			// 29.
			if (month == 1 && cal.isLeapYear(focusedYear))
				return daysOfMonth[month] + 1;

			return daysOfMonth[month];
		}

		/**
		 * Order matters: the leading-month padding is computed from the list size left by the
		 * first two steps.
		 */
		private void resetDateList() {
			listDateString.clear();
			addDatePrevMonth();
			addDateCurrentMonth();
			addDateLeadingMonth();
			if (loggerDateMap != null)
				checkHasLog();
		}

		private void addDatePrevMonth() {
			// Day -1 rolls back to the second-to-last day of the previous month; its DAY_OF_WEEK
			// (Sunday = 1) % 7 gives the loop bound.
			GregorianCalendar cal = new GregorianCalendar(focusedYear,
					focusedMonth, -1);
			int trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) % 7;
			int prevMonth = cal.get(Calendar.MONTH);
			int prevYear = cal.get(Calendar.YEAR);
			int daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);

			// Adds trailingSpaces + 1 days ending on the last day; e.g. if the second-to-last day
			// is a Tuesday (3), four cells fill Sunday to Wednesday before a Thursday first. A
			// month starting on Sunday gets a full row of the previous month.
			for (int i = 0; i <= trailingSpaces; i++) {
				try {
					String dateString = (daysInPrevMonth - trailingSpaces + i)
							+ "-" + (prevMonth + 1) + "-" + prevYear;
					Date selectDate = null;
					try {
						selectDate = dateFormatter.parse(dateString);
					} catch (ParseException e) {
						continue;
					}
					listDateString.add(new DateProfile(selectDate,
							STATUS_TRAILING_MONTH));
				} catch (Exception e) {
				}
			}
		}

		private void addDateCurrentMonth() {
			int daysInMonth = getNumberOfDaysOfMonth(focusedMonth);
			for (int i = 1; i <= daysInMonth; i++) {
				String dateString = i + "-" + (focusedMonth + 1) + "-"
						+ focusedYear;
				Date selectDate = null;
				try {
					selectDate = dateFormatter.parse(dateString);
				} catch (ParseException e) {
					continue;
				}
				// Only the cell matching today's day, month and year gets the current-day status.
				if (i == currentDayOfMonth && focusedMonth == currentMonth
						&& focusedYear == currentYear) {
					listDateString.add(new DateProfile(selectDate,
							STATUS_CURRENT_DAY));
				} else {
					listDateString.add(new DateProfile(selectDate,
							STATUS_CURRENT_MONTH));
				}
			}
		}

		private void addDateLeadingMonth() {
			// Month 12 rolls over to January of the next year, so December pads with the next
			// year's days.
			GregorianCalendar cal = new GregorianCalendar(focusedYear,
					(focusedMonth + 1), 1);
			int nextMonth = cal.get(Calendar.MONTH);
			int nextYear = cal.get(Calendar.YEAR);
			// Pads the last row to seven cells; e.g. 4 + 31 = 35 cells needs none, while 36 adds
			// six.
			int countInLastWeek = listDateString.size() % 7;

			if (countInLastWeek != 0) {
				for (int i = 1; i <= (7 - countInLastWeek); i++) {
					String dateString = i + "-" + (nextMonth + 1) + "-"
							+ nextYear;
					Date selectDate = null;
					try {
						selectDate = dateFormatter.parse(dateString);
					} catch (ParseException e) {
						continue;
					}
					listDateString.add(new DateProfile(selectDate,
							STATUS_LEADING_MONTH));
				}
			}
		}

		/**
		 * Copies marks onto the visible cells by their yyyyMMdd key. Cells without a key are
		 * reset to -1.
		 */
		private void checkHasLog() {
			for (DateProfile profile : listDateString) {
				// Cell dates are formatted as yyyyMMdd, so only map keys in that form ever match a
				// cell.
				String dateString = dateLoggerFormatter.format(profile
						.getDate());
				if (loggerDateMap.containsKey(dateString))
					profile.setMarkType(loggerDateMap.get(dateString)
							.getMarkType());
				else
					profile.setMarkType(-1);
			}
		}

		/**
		 * Status and mark type both start at -1; a status of -1 leaves the text colour unchanged
		 * in getView.
		 */
		private class DateProfile {

			int status = -1;
			int markType = -1;
			Date date;

			public DateProfile(Date date, int status) {
				this.date = date;
				this.status = status;
			}

			public Date getDate() {
				return date;
			}

			public void setDate(Date date) {
				this.date = date;
			}

			public int getMarkType() {
				return markType;
			}

			public void setMarkType(int markType) {
				this.markType = markType;
			}

			public int getStatus() {
				return status;
			}

			public void setStatus(int status) {
				this.status = status;
			}

		}

		/**
		 * Binds a fixed grid position to the shared callback so a click can be traced back to its
		 * cell.
		 */
		public class CustomOnClickListener implements View.OnClickListener {
			private int position;
			private OnCustomClickListener callback;

			public CustomOnClickListener(OnCustomClickListener callback,
					int pos) {
				this.position = pos;
				this.callback = callback;
			}

			@Override
			public void onClick(View v) {
				callback.OnCustomClick(v, position);
			}

		}
	}

	/**
	 * hasData is true when the clicked cell carries any mark.
	 */
	public interface OnDateSelectedListener {
		public void onDateSelected(Date selectDate, boolean hasData);
	}

	public interface OnCustomClickListener {
		public void OnCustomClick(View v, int position);
	}
}
