package com.pribenex.tracker.database;

import com.pribenex.tracker.database.sqldata.SqlObject;

import java.util.ArrayList;

/**
 * Registered with TrackerDbAdapter.setOnDataChangeListener. For each change,
 * onDataBaseChangeInThread runs on the thread that changed the data, then onDataBaseChange is
 * posted to the main looper.
 */
public abstract class OnDataBaseChangedListener {

	public void onDataBaseChangeInThread(String tableName, String objName, DataBaseColumnDefine.ChangeType changeType,
			ArrayList<? extends SqlObject> data) {
	}

	public abstract void onDataBaseChange(String tableName, String objName, DataBaseColumnDefine.ChangeType changeType,
			ArrayList<? extends SqlObject> data);
}
