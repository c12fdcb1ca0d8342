/*
 * Hosts three log tabs, each the same SystemLogTabActivity, which is told by an integer mode of 0,
 * 1 or 2 in its launching intent which log to show. The action bar switches the visible tab
 * between list mode and delete mode: the trash item enters delete mode, the list item leaves it,
 * and only one of the two is shown at a time. A listener handed to the current tab leaves delete
 * mode once that tab reports deleted logs. Changing tabs resets to list mode and moves the
 * listener to the new tab. The database handle is opened on create, closed on stop and reopened on
 * resume.
 */
package com.pribenex.tracker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.util.Utility;

import greendroid.app.GDTabActivity;
import greendroid.widget.ActionBarItem;

public class SystemLogManageActivity extends GDTabActivity {

	private static final String TAB1_SYSTEMLOG = "tab_systemlog";
	private static final String TAB2_COMMUCATIONLOG = "tab_commucationlog";
	private static final String TAB3_ALERTLOG = "tab_alertlog";

	/**
	 * True while the current tab is in delete mode; it decides which of the trash and list items
	 * is shown.
	 */
	private boolean deleteMode = false;
	private SystemLogTabActivity.DeletedListener deletedListener;
	private TrackerDbAdapter trackerDB;

	// == Init Event() ==
	// ===============================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViews();
		initData();
		setSystemServices();

		setListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}

		super.onStop();
	}

	@Override
	protected void onResume() {
		queryDataBase();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		switch (item.getItemId()) {
		case R.id.action_bar_help:
			Utility.openHelpDocument(this, getString(R.string.uri_helpdocument_log));
			break;
		case R.id.action_bar_delete:
			((SystemLogTabActivity) getCurrentActivity()).switchToDeleteMode();
			deleteMode = true;
			switchActionBarItem(deleteMode);
			break;
		case R.id.action_bar_list:
			((SystemLogTabActivity) getCurrentActivity()).switchToListMode();
			deleteMode = false;
			switchActionBarItem(deleteMode);
			break;
		default:
			break;
		}

		// Returns true for every item without calling the superclass, so this method alone handles
		// action bar clicks.
		return true;
	}

	private void switchActionBarItem(boolean deleteMode) {
		if (deleteMode) {
			// Index 1 is the trash item and index 2 the list item, following the order they are
			// added in initData. Changing that order breaks this mapping.
			getActionBar2().getItem(1).getItemView().setVisibility(View.GONE);
			getActionBar2().getItem(2).getItemView().setVisibility(View.VISIBLE);
		} else {
			getActionBar2().getItem(1).getItemView().setVisibility(View.VISIBLE);
			getActionBar2().getItem(2).getItemView().setVisibility(View.GONE);
		}

	}

	// == Refactor() ==
	// =================================================================
	private void findViews() {
	}

	private void initData() {

		trackerDB = TrackerDbAdapter.getInstance(this);
		trackerDB.open();

		Intent intent;

		intent = new Intent(this, SystemLogTabActivity.class);
		// The mode value tells the tab which log to show: 0, 1 and 2 go with the system,
		// communication and alert tab titles.
		intent.putExtra("key_mode_eventlog", 0);
		addTab(TAB1_SYSTEMLOG, getString(R.string.text_tabTitle_systemLog),
				intent);

		intent = new Intent(this, SystemLogTabActivity.class);
		intent.putExtra("key_mode_eventlog", 1);
		addTab(TAB2_COMMUCATIONLOG,
				getString(R.string.text_tabTitle_commucationLog), intent);

		intent = new Intent(this, SystemLogTabActivity.class);
		intent.putExtra("key_mode_eventlog", 2);
		addTab(TAB3_ALERTLOG, getString(R.string.text_tabTitle_alertLog),
				intent);

		addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
		addActionBarItem(ActionBarItem.Type.Trashcan, R.id.action_bar_delete);
		// The list item starts hidden because the activity opens in list mode.
		addActionBarItem(ActionBarItem.Type.List, R.id.action_bar_list).getItemView()
				.setVisibility(View.GONE);
	}

	private void setSystemServices() {
	}

	private void setListener() {
		// Leaves delete mode only when the tab reports a change, and hands the flag back
		// unchanged. The listener is first registered on the initially selected tab, so this must
		// run after initData has added the tabs.
		deletedListener = new SystemLogTabActivity.DeletedListener() {

			@Override
			public boolean logDeleted(boolean isChanged) {
				
				if (isChanged) {
					deleteMode=false;
					switchActionBarItem(deleteMode);
				}
				return isChanged;
			}
		};
		
		((SystemLogTabActivity) getCurrentActivity())
		.setOnDataChangedListener(deletedListener);
		
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				if (tabId.equals(TAB1_SYSTEMLOG)) {
					setTitle(R.string.text_tabTitle_systemLog);
				} else if (tabId.equals(TAB2_COMMUCATIONLOG)) {
					setTitle(R.string.text_tabTitle_commucationLog);
				} else if (tabId.equals(TAB3_ALERTLOG)) {
					// The alert tab's title uses a different string from its tab label.
					setTitle(R.string.text_title_alarm);
				}

				// On each tab change, delete mode is dropped, the newly shown tab is put in list
				// mode and the listener is registered on it, because the listener set in
				// setListener reaches only the first tab.
				deleteMode = false;
				switchActionBarItem(deleteMode);

				((SystemLogTabActivity) getCurrentActivity())
						.switchToListMode();

				((SystemLogTabActivity) getCurrentActivity())
						.setOnDataChangedListener(deletedListener);
			}

		});
	}

	private void queryDataBase() {

		// Reopens the handle that onStop closed, so it is open again whenever the activity
		// resumes.
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
	}

}
