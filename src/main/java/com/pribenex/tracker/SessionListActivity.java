/*
 * Lists stored path-history sessions from TrackerDbAdapter in a normal mode or a delete mode,
 * picked once per instance by the delete_mode intent extra. Switching modes never changes this
 * instance: the action bar or menu starts a new SessionListActivity with the flag flipped, and
 * delete mode finishes itself when done. Lifecycle methods share the database handle and the
 * session list: onCreate opens the database, onStart loads the list and binds the adapter, onStop
 * closes the database and drops the list, and onRestart reopens the database before onStart loads
 * again. SessionAdapter reads both fields on every row, so they must be set while the list is on
 * screen.
 */
package com.pribenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SessionProfile;
import com.pribenex.tracker.util.Utility;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.sql.Date;
import java.util.ArrayList;

public class SessionListActivity extends GDActivity {
	/**
	 * Key of the boolean extra that picks delete mode; a missing extra means normal mode.
	 */
	private final static String INTENT_INDEX_DELETE_MODE = "delete_mode";

	private ListView sessionListView;
	private TextView sessionEmpty;

	/** for delete mode **/
	private boolean deleteMode;
	private LinearLayout linearDeleteMode;
	private Button buttonDeleteSession;
	private Button buttonCancelDelete;
	private CheckBox checkSelectAll;

	/** tools */
	private TrackerDbAdapter trackerDB;
	/** data */
	private ArrayList<SessionProfile> sessionList;

	private SessionAdapter sessionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findViews must run before initData, which already uses the list view and delete bar, and
		// setLinstener must run after it because it branches on deleteMode.
		setActionBarContentView(R.layout.session_list);
		findViews();
		initData();
		setSystemServices();
		setLinstener();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// Loading in onStart rather than onCreate means the list is read again after each restart,
		// picking up sessions deleted in another instance.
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
		// Runs before onStart, so the database is open again when queryDataBase needs it.
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		saveData();
		releaseObject();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuLogDelete:
			// Opens a new instance in the opposite mode on top of this one; the current instance
			// stays on the back stack.
			final Intent intent = new Intent(this, SessionListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean(INTENT_INDEX_DELETE_MODE, !deleteMode);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.syslog_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// checks the orientation of the screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		// The list item is added only in delete mode, so this ends the delete screen and shows
		// whatever sits under it on the back stack.
		case R.id.action_bar_list:
			finish();
			break;
		case R.id.action_bar_help:
			Utility.openHelpDocument(this,
					getString(R.string.uri_helpdocument_history));
			break;
		case R.id.action_bar_delete:
			final Intent intent = new Intent(this, SessionListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean(INTENT_INDEX_DELETE_MODE, !deleteMode);
			intent.putExtra(
					"greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",
					SessionListActivity.this
							.getText(R.string.index_icon_pathhistory));
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
		// Reports every item as handled, including ids not listed above.
		return true;
	}

	private void findViews() {
		sessionListView = (ListView) findViewById(R.id.listSession);
		sessionEmpty = (TextView) findViewById(R.id.sessionEmpty);
		linearDeleteMode = (LinearLayout) findViewById(R.id.linearDeleteMode);
		buttonDeleteSession = (Button) findViewById(R.id.buttonDeleteSession);
		buttonCancelDelete = (Button) findViewById(R.id.buttonCancelDelete);
		checkSelectAll = (CheckBox) findViewById(R.id.checkSelectAll);
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deleteMode = bundle.getBoolean(INTENT_INDEX_DELETE_MODE);
		} else {
			deleteMode = false;
		}
		if (deleteMode) {
			addActionBarItem(ActionBarItem.Type.List, R.id.action_bar_list);
			sessionListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			sessionListView.setItemsCanFocus(false);
			linearDeleteMode.setVisibility(View.VISIBLE);
		} else {
			addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
			addActionBarItem(ActionBarItem.Type.Trashcan, R.id.action_bar_delete);
		}
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
	}

	private void queryDataBase() {
		if (sessionList == null) {
			// First load takes the list the adapter returns; on later calls the return value is
			// ignored, so getAllSessionList must fill the passed list in place for new rows to
			// show.
			sessionList = (ArrayList<SessionProfile>) trackerDB.getAllSessionList(null);
		} else {
			trackerDB.getAllSessionList(sessionList);
		}
		if (sessionList != null && sessionList.size() > 0) {
			sessionEmpty.setVisibility(View.GONE);
		} else {
			sessionEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void setAdapter() {
		// The adapter reads the sessionList field on each call, so after a restart
		// notifyDataSetChanged shows the newly loaded list object.
		if (sessionAdapter == null) {
			sessionAdapter = new SessionAdapter(this);
			sessionListView.setAdapter(sessionAdapter);
		} else {
			sessionAdapter.notifyDataSetChanged();
		}
	}

	private void setSystemServices() {

	}

	private void setLinstener() {
		// Normal mode only opens a session; delete mode only wires the delete bar, and row taps
		// just toggle the multiple-choice checks.
		if (!deleteMode) {
			sessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Bundle bundle = new Bundle();
					// The session's private key goes under "_id" for SessionView to find.
					bundle.putLong("_id", sessionList.get(position)
							.getPrivateKey());
					final Intent intent = new Intent(SessionListActivity.this,
							SessionView.class);
					intent.putExtras(bundle);
					intent.putExtra(
							"greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",
							SessionListActivity.this
									.getText(R.string.index_icon_pathhistory));
					startActivity(intent);
				}
			});
		} else {
			buttonDeleteSession.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With select-all ticked and every row still ticked, every session is deleted
					// in one call instead of building a key list.
					if (SessionListActivity.this.checkSelectAll.isChecked()
							&& isEveryRowChecked()) {
						trackerDB.deleteAllSession();
					} else {
						delSelectedItems();
					}
					finish();
				}
			});
			buttonCancelDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			checkSelectAll
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Ticking or unticking select-all sets every row to the same state;
							// ticking rows one by one does not update this box.
							int count = SessionListActivity.this.sessionListView
									.getCount();
							for (int i = 0; i < count; i++) {
								SessionListActivity.this.sessionListView
										.setItemChecked(i, isChecked);
							}
						}
					});
		}
	}

	private void renderUI() {

	}

	private void saveData() {

	}

	private void releaseObject() {
		// Closing and nulling the handle lets restoreObject and initData reopen it on demand.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
		if (sessionList != null) {
			sessionList.clear();
			sessionList = null;
		}
	}

	private boolean isEveryRowChecked() {
		// Returns true only if each position from 0 to count-1 is checked; with 3 rows and only
		// rows 0 and 2 ticked, position 1 returns false. With zero rows the loop never runs and
		// the result is true.
		SparseBooleanArray checked = sessionListView.getCheckedItemPositions();
		int count = sessionListView.getCount();
		for (int i = 0; i < count; i++) {
			if (checked == null || !checked.get(i)) {
				return false;
			}
		}
		return true;
	}

	private void restoreObject() {
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
	}

	private void delSelectedItems() {
		// Builds one comma-joined string of private keys for a single deleteSession call.
		ArrayList<Long> id = new ArrayList<Long>();
		StringBuffer sb = new StringBuffer();
		SparseBooleanArray checkedItems = sessionListView
				.getCheckedItemPositions();
		if (checkedItems != null) {
			boolean isFirstSelected = true;
			int checkedItemsCount = checkedItems.size();
			// The sparse array can keep entries whose value is false for rows that were ticked and
			// then unticked, so only true entries are added; entries {0: true, 1: false, 2: true}
			// with keys 5, 7 and 9 give "5,9".
			for (int i = 0; i < checkedItemsCount; ++i) {
				int position = checkedItems.keyAt(i);
				boolean isChecked = checkedItems.valueAt(i);

				if (isChecked) {
					if (!isFirstSelected) {
						sb.append(",");
					}
					sb.append(sessionList.get(position).getPrivateKey() + "");
					isFirstSelected = false;
				}
			}
			if (checkedItemsCount > 0) {
				trackerDB.deleteSession(sb.toString());
			}
		} else {
			Toast.makeText(this, "No selection info available",
					Toast.LENGTH_LONG).show();
		}
	}

	public class SessionAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SessionAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return sessionList == null ? 0 : sessionList.size();
		}

		/**
		 * Returns the position itself rather than the session profile.
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Row ids are the sessions' private keys, not list positions.
		 */
		public long getItemId(int position) {
			return sessionList.get(position).getPrivateKey();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SessionProfile sessionProfile = sessionList.get(position);
			ViewHolder holder;
			// The delete layout has no time or count views, so those holder fields stay null in
			// delete mode and are touched only when deleteMode is false.
			if (convertView == null) {
				holder = new ViewHolder();
				if (deleteMode) {
					convertView = mInflater.inflate(
							R.layout.session_item_delete, null);
					holder.trackerImage = (ImageView) convertView
							.findViewById(R.id.ImageView01);
				} else {
					convertView = mInflater
							.inflate(R.layout.session_item, null);
					holder.trackerImage = (ImageView) convertView
							.findViewById(R.id.ImageView01);
					holder.startTime = (TextView) convertView
							.findViewById(R.id.textStartTime);
					holder.endTime = (TextView) convertView
							.findViewById(R.id.textEndTime);
					holder.sessionPointCount = (TextView) convertView
							.findViewById(R.id.textViewCount);
				}
				holder.trackerName = (TextView) convertView
						.findViewById(R.id.textUserName);
				holder.sessionName = (TextView) convertView
						.findViewById(R.id.textSessionName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// An image index past the end of the table falls back to the first image.
			if (sessionProfile.getTrackerImage() >= GlobalVariable.accountTypeImageIDs.length) {
				holder.trackerImage
						.setImageResource(GlobalVariable.accountTypeImageIDs[0]);
			} else {
				holder.trackerImage
						.setImageResource(GlobalVariable.accountTypeImageIDs[sessionProfile
								.getTrackerImage()]);
			}
			// Queries the database once per bound row, each time the row is drawn.
			long count = trackerDB.getSessionCountByKey(sessionProfile
					.getPrivateKey());
			holder.trackerName.setText(sessionProfile.getTrackerName());
			holder.sessionName.setText(sessionProfile.getSessionName());
			if (!deleteMode) {
				holder.sessionPointCount.setText(getString(R.string.text_session_countTitle) + count);
				// java.sql.Date.toString prints only the date part as yyyy-mm-dd, so the time of
				// day is not shown.
				holder.startTime.setText(new Date(sessionProfile.getStartDate())
						.toString());
				holder.endTime.setText(new Date(sessionProfile.getEndDate())
						.toString());
			}

			return convertView;
		}

		/**
		 * Caches the row's view lookups in the view tag; because deleteMode never changes within
		 * an instance, a recycled view always has the matching layout.
		 */
		private class ViewHolder {
			ImageView trackerImage;
			TextView trackerName;
			TextView sessionName;
			TextView endTime;
			TextView startTime;
			TextView sessionPointCount;
		}
	}
}
