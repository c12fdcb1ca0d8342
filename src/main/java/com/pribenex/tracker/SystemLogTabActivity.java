/*
 * Shows one kind of tracker log (system, communication or alert, picked by the KEY_MODE_EVENTLOG
 * intent extra) as a paged list read from TrackerDbAdapter into logItemList and drawn by
 * LogListAdapter. onCreate finds views, reads the mode and opens the database. onStart loads page
 * 1 and builds the adapter, and onResume shows either the list or the empty layout. Scrolling to
 * the row just past the loaded pages appends the next page, and the footer view marks that more
 * may follow. In delete mode, clicks toggle selection; Delete removes the selected rows, reloads
 * page 1 and tells the DeletedListener. onStop closes the database, and the next onStart reopens
 * it.
 */
package com.pribenex.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pribenex.tracker.adapter.LogListAdapter;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;

public class SystemLogTabActivity extends Activity {

	/**
	 * These three values are the accepted values of the KEY_MODE_EVENTLOG extra, each mapped to
	 * one EventLogType; any other value, including the -1 default, loads no rows.
	 */
	public static final int MODE_SYSTEMLOG = 0;
	public static final int MODE_COMMUCATIONLOG = 1;
	public static final int MODE_ALERTLOG = 2;
	public static final String KEY_MODE_EVENTLOG = "key_mode_eventlog";
	private LinearLayout loadingLayout;
	private ListView itemList;
	private LogListAdapter logListAdapter;
	private RelativeLayout logItemEmpty;
	private Button buttonDelete;
	private Button buttonCancel;
	private CheckBox checkBoxSelectAll;
	private LinearLayout linearDeleteMode;
	private TrackerDbAdapter trackerDB;
	/**
	 * Page size, used as the row limit per database query, as the multiplier in the scroll trigger
	 * and as the threshold for showing the loading footer.
	 */
	private static int ITEMCOUNTPERPAGE = 50;
	/**
	 * Index of the last visible row, refreshed by every onScroll and compared with currentPage *
	 * ITEMCOUNTPERPAGE when the scroll state changes.
	 */
	private int lastItem = 0;
	private int firstVisibleItemIndex = 0;
	private int visibleItemCounts = 0;
	private ArrayList<LogEventProfile> logItemList;
	private int mode = -1;
	private static final String KEY_DELETE_MODE = "key_delete_mode";
	/**
	 * Starts from the intent extra under KEY_DELETE_MODE; item clicks toggle selection only while
	 * this is true.
	 */
	private boolean deleteMode = false;
	/**
	 * Must be set through setOnDataChangedListener before the Delete or Cancel button is pressed,
	 * because both call it without a null check.
	 */
	private DeletedListener deletedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syslog_tab_layout);
		findViews();
		initData();
		setSystemServices();
		setListener();
	}

	@Override
	protected void onStart() {
		// Querying here rather than in onCreate means a return after onStop reloads page 1 through
		// a reopened database.
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		saveData();
		// The database is closed on every stop and set to null, which makes queryDataBase open it
		// again in the next onStart.
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		releaseObject();
		super.onDestroy();
	}

	private void findViews() {
		itemList = (ListView) findViewById(R.id.itemList);
		logItemEmpty = (RelativeLayout) findViewById(R.id.relativeLayoutLogEventEmpty);
		loadingLayout = new LinearLayout(this);
		// The footer is inflated with no parent so it can be attached to and detached from the
		// ListView as paging requires.
		loadingLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.tab_dataloading_layout, null);

		buttonDelete = (Button) findViewById(R.id.buttonDelete);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		checkBoxSelectAll = (CheckBox) findViewById(R.id.checkBoxSelectAll);
		linearDeleteMode = (LinearLayout) findViewById(R.id.linearLayoutDeleteMode);
	}

	private void initData() {
		mode = getIntent().getIntExtra(KEY_MODE_EVENTLOG, -1);
		deleteMode = getIntent().getBooleanExtra(KEY_DELETE_MODE, false);
		trackerDB = TrackerDbAdapter.getInstance(this).open();
		logItemList = new ArrayList<LogEventProfile>();
	}

	private void setSystemServices() {
	}

	private void setListener() {
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View v,
					int position, long id) {
				// The bound check skips the footer row, whose position equals logItemList.size().
				if (deleteMode && position < logItemList.size()) {
					((LogEventProfile) logItemList.get(position))
							.switchSelected();
					logListAdapter.notifyDataSetChanged();
				}
			}

		});
		itemList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: on page 1, firstVisibleItem 45 and visibleItemCount 6 give lastItem 50,
				// which equals 1 * 50, so the footer after the fiftieth row is on screen and page
				// 2 is fetched. Any state change, including going idle, runs this check.
				if (lastItem == (logListAdapter.getCurrentPage() * ITEMCOUNTPERPAGE)) {
					logListAdapter.setCurrentPage(logListAdapter.getCurrentPage() + 1);

					ArrayList<LogEventProfile> tmpList = new ArrayList<LogEventProfile>();
					switch (getIntent().getIntExtra(KEY_MODE_EVENTLOG, -1)) {
					case MODE_SYSTEMLOG:
						tmpList = (ArrayList<LogEventProfile>) trackerDB
								.getAllSystemLogByEventType(tmpList,
										LogEventProfile.EventLogType.SYSTEM_LOG,
										ITEMCOUNTPERPAGE,
										logListAdapter.getCurrentPage());
						break;
					case MODE_COMMUCATIONLOG:
						tmpList = (ArrayList<LogEventProfile>) trackerDB
								.getAllSystemLogByEventType(tmpList,
										LogEventProfile.EventLogType.COMMUNICATION_LOG,
										ITEMCOUNTPERPAGE,
										logListAdapter.getCurrentPage());
						break;
					case MODE_ALERTLOG:
						tmpList = (ArrayList<LogEventProfile>) trackerDB
								.getAllSystemLogByEventType(tmpList,
										LogEventProfile.EventLogType.ALERT_LOG,
										ITEMCOUNTPERPAGE,
										logListAdapter.getCurrentPage());
						break;
					default:
						break;
					}
					// The new page is appended and date borders are recomputed over the whole
					// list, so the first row of the page continues the previous date group.
					logItemList.addAll(tmpList);
					processDateBorder();
					// The footer is removed once a fetched batch holds fewer than ITEMCOUNTPERPAGE
					// rows, which means no further page exists.
					footerViewProcess(tmpList);
					logListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 10 with 8 visible rows gives lastItem 17.
				lastItem = firstVisibleItem + visibleItemCount - 1;
				firstVisibleItemIndex = firstVisibleItem;
				visibleItemCounts = visibleItemCount;
			}
		});

		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<LogEventProfile> deletelogItemList = new ArrayList<LogEventProfile>();
				// Each selected item is collected and its flag toggled back off, so no row stays
				// selected after the reload.
				for (LogEventProfile currLogEventItem : logItemList) {
					if (currLogEventItem.isSelected()) {
						deletelogItemList.add(currLogEventItem);
						currLogEventItem.switchSelected();
					}
				}
				trackerDB.deleteSystemLogs(deletelogItemList);

				// Unchecking fires the select-all listener below, which calls unSelectAll on the
				// adapter.
				checkBoxSelectAll.setChecked(false);
				deletedListener.logDeleted(true);
				// The page counter goes back to 1 so that the scroll trigger matches the reloaded
				// first page.
				logListAdapter.setCurrentPage(1);
				
				try {
					// Pauses the calling thread for one second before page 1 is queried again.
					Thread.sleep(1*1000);
				} catch (InterruptedException e) {
				}
				
				queryEventLog();
				switchToListMode();

			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deletedListener.logDeleted(true);
				switchToListMode();
			}
		});

		checkBoxSelectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							logListAdapter.selectAll();
						} else {
							logListAdapter.unSelectAll();
						}
						logListAdapter.notifyDataSetChanged();
					}
				});
	}

	private void queryDataBase() {
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
		// The adapter is null on the first start; on later starts its page counter is rewound to
		// match the reload of page 1.
		if (logListAdapter != null) {
			logListAdapter.setCurrentPage(1);
		}
		queryEventLog();

	}

	private void setAdapter() {
		if (logListAdapter == null) {
			logListAdapter = new LogListAdapter(this, logItemList,
					ITEMCOUNTPERPAGE);
		}
		logListAdapter.notifyDataSetChanged();
	}

	private void renderUI() {
		// The adapter is attached to the ListView only when rows exist; otherwise the empty-state
		// layout is shown.
		if (logItemList != null && logItemList.size() > 0) {
			logItemEmpty.setVisibility(View.GONE);
			itemList.setAdapter(logListAdapter);
		} else {
			logItemEmpty.setVisibility(View.VISIBLE);
		}

		if (deleteMode) {
			linearDeleteMode.setVisibility(View.VISIBLE);
		} else {
			linearDeleteMode.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs the adapter built in onStart; always returns true, and switchToListMode always returns
	 * false.
	 */
	public boolean switchToDeleteMode() {
		deleteMode = true;
		logListAdapter.enableDeleteMode();
		logListAdapter.notifyDataSetChanged();
		linearDeleteMode.setVisibility(View.VISIBLE);
		itemList.invalidate();
		return deleteMode;
	}

	public boolean switchToListMode() {
		deleteMode = false;
		logListAdapter.disableDeleteMode();
		logListAdapter.notifyDataSetChanged();
		linearDeleteMode.setVisibility(View.GONE);
		itemList.invalidate();
		return deleteMode;
	}

	private void queryEventLog() {

		switch (mode) {

		case MODE_SYSTEMLOG:
			// The current list and page 1 go to the database, and the returned list replaces
			// logItemList.
			logItemList = (ArrayList<LogEventProfile>) trackerDB
					.getAllSystemLogByEventType(logItemList,
							LogEventProfile.EventLogType.SYSTEM_LOG, ITEMCOUNTPERPAGE, 1);
			break;
		case MODE_COMMUCATIONLOG:
			logItemList = (ArrayList<LogEventProfile>) trackerDB
					.getAllSystemLogByEventType(logItemList,
							LogEventProfile.EventLogType.COMMUNICATION_LOG, ITEMCOUNTPERPAGE, 1);
			break;
		case MODE_ALERTLOG:
			logItemList = (ArrayList<LogEventProfile>) trackerDB
					.getAllSystemLogByEventType(logItemList,
							LogEventProfile.EventLogType.ALERT_LOG, ITEMCOUNTPERPAGE, 1);
			break;
		default:
			break;
		}
		processDateBorder();
		footerViewProcess(logItemList);

	}

	private void processDateBorder() {
		String dateBorder = "";

		// Example: rows dated A, A, B, B, A get borders true, false, true, false, true, because a
		// border starts only where the date string differs from the previous row's.
		for (LogEventProfile logItem : logItemList) {
			if (!dateBorder.equals(Utility
					.getDateString(logItem.getEventTime()))) {
				dateBorder = Utility.getDateString(logItem.getEventTime());
				logItem.setBorder(true);
			} else {
				logItem.setBorder(false);
			}

		}
	}

	private void footerViewProcess(ArrayList<LogEventProfile> arrayList) {
		// The footer is added only when the list holds exactly one page, 50 rows; checking the
		// footer count prevents adding it twice.
		if (logItemList.size() == ITEMCOUNTPERPAGE) {
			if (itemList.getFooterViewsCount() == 0) {
				itemList.addFooterView(loadingLayout);
			}
		}
		if (arrayList != null) {
			if (arrayList.size() < ITEMCOUNTPERPAGE
					&& itemList.getFooterViewsCount() > 0) {
				itemList.removeFooterView(loadingLayout);
			}
			itemList.invalidate();
		}
	}

	private void saveData() {
	}

	private void releaseObject() {
		// The null check makes the call from onDestroy do nothing after onStop has already closed
		// the database.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
	}

	private void restoreObject() {
	}

	public void setOnDataChangedListener(DeletedListener listener) {
		deletedListener = listener;
	}

	/**
	 * Callback fired on delete and on cancel; this class always passes true and ignores the
	 * returned value.
	 */
	public interface DeletedListener {
		public boolean logDeleted(boolean isLogDeleted);
	}
}
