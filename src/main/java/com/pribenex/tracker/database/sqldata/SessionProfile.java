/*
 * Maps one tracker session row to fields and back. readProfile(Cursor) fills the fields and the
 * row key from a query result, getContentValues turns the same columns into ContentValues for
 * writing, and getCacheKey derives a lookup key from the row key. The second readProfile fills
 * fields from plain values without touching the key, so an object built that way stays at key -1
 * and yields no cache key until the key is set.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class SessionProfile extends SqlObject {
	private static final long serialVersionUID = -3455827422476404016L;
	public long trackerID;
	public String sessionName;
	public long startDate;
	public long endDate;
	public String text;
	public String trackerName;
	public int trackerImage;

	public SessionProfile(String tableName) {
		super(tableName);
	}

	@Override
	public ContentValues getContentValues() {
		return getContentValues(new ContentValues());
	}

	@Override
	public ContentValues getContentValues(ContentValues contentValues) {
		// Cleared first so a reused ContentValues carries no columns left over from an earlier
		// object. Only the six data columns are written; the row key is not.
		contentValues.clear();
		contentValues.put("TrackerID", getTrackerID());
		contentValues.put("TrackerName", getTrackerName());
		contentValues.put("TrackerImage", getTrackerImage());
		contentValues.put("SessionName", getSessionName());
		contentValues.put("StartDate", getStartDate());
		contentValues.put("EndDate", getEndDate());
		return contentValues;
	}

	@Override
	public SqlObject readProfile(Cursor cursor) {
		// The row key is read here too, and that is what later lets getCacheKey return a key.
		setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
		setTrackerID(cursor.getLong(cursor.getColumnIndex("TrackerID")));
		setTrackerName(cursor.getString(cursor.getColumnIndex("TrackerName")));
		setTrackerImage(cursor.getInt(cursor.getColumnIndex("TrackerImage")));
		setSessionName(cursor.getString(cursor.getColumnIndex("SessionName")));
		setStartDate(cursor.getLong(cursor.getColumnIndex("StartDate")));
		setEndDate(cursor.getLong(cursor.getColumnIndex("EndDate")));
		return this;
	}

	/**
	 * Fills fields from values in memory. The row key keeps whatever it held, which is -1 for a
	 * fresh object.
	 */
	public SqlObject readProfile(long trackerID, String sessionName,
			long startDate, long endDate, String trackerName, int trackerImage) {
		this.trackerID = trackerID;
		this.sessionName = sessionName;
		this.startDate = startDate;
		this.endDate = endDate;
		this.trackerName = trackerName;
		this.trackerImage = trackerImage;

		return this;
	}

	@Override
	public ArrayList<String> getCacheKey() {
		ArrayList<String> cachKeyArray = new ArrayList<String>();
		// Example: key 5 gives "TrackerSession__id_5", and key -1 gives an empty list. The table
		// name is fixed here and matches the one the SqlObject factory passes to this class.
		if (getPrivateKey() >= 0) {
			cachKeyArray.add(getCacheKey("TrackerSession", "_id",
					String.valueOf(getPrivateKey())));
		}
		return cachKeyArray;
	}

	public long getTrackerID() {
		return trackerID;
	}

	public void setTrackerID(long trackerID) {
		this.trackerID = trackerID;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public String getTrackerName() {
		return trackerName;
	}

	public void setTrackerName(String trackerName) {
		this.trackerName = trackerName;
	}

	public int getTrackerImage() {
		return trackerImage;
	}

	public void setTrackerImage(int trackerImage) {
		this.trackerImage = trackerImage;
	}

}
