/*
 * Describes one logging session for a tracker: its name, tracker name and image, start and end
 * dates, interval and two record counters. getContentValues and readProfile(Cursor) map the same
 * columns in both directions, while the text field and the private key are never written.
 * getAllSessionPoint asks a TrackerDbAdapter for the points stored under this session's private
 * key. saveToSDCard writes the profile back through the shared adapter instance, keyed on _id.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pribenex.tracker.database.TrackerDbAdapter;

import java.util.ArrayList;

public class LoggerSessionProfile extends SqlObject {


    private static final long serialVersionUID = 8729371560919745732L;

    public LoggerSessionProfile(String dbTable) {
        super(dbTable);
    }

    /**
     * These fields are public and also have getters and setters, so both routes read and change
     * the same values.
     */
    public String sessionName;
    public long trackerID;
    public String trackerName;
    public int trackerImage;

    public long startDate;
    public long endDate;
    public int intervalTime;

    public String text;

    //init value for public access
    public int lineRecord = -1;
    /**
     * Both counters start at -1, and the loose-value readProfile never sets them, so a session
     * built that way writes -1 to LineRecord and ColumnRecord until they are set.
     */
    public int columnRecord = -1;

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getContentValues()
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        return getContentValues(values);
    }

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getContentValues(android.content.ContentValues)
     */
    @Override
    public ContentValues getContentValues(ContentValues values) {
        // Every listed column is written on each call, including null for unset strings. _id is
        // not among them, and saveToSDCard passes "_id" as the key column instead.
        values.clear();
        values.put("SessionName", sessionName);
        values.put("TrackerID", trackerID);
        values.put("TrackerName", trackerName);
        values.put("TrackerImage", trackerImage);
        values.put("StartDate", startDate);
        values.put("EndDate", endDate);
        values.put("IntervalTime", intervalTime);
        values.put("LineRecord", lineRecord);
        values.put("ColumnRecord", columnRecord);
        return values;
    }

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#readProfile(android.database.Cursor)
     */
    @Override
    public SqlObject readProfile(Cursor cursor) {
        // The private key comes from _id. The text field has no column and keeps whatever it held.
        setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
        trackerID = cursor.getLong(cursor.getColumnIndex("TrackerID"));
        trackerName = cursor.getString(cursor.getColumnIndex("TrackerName"));
        trackerImage = cursor.getInt(cursor.getColumnIndex("TrackerImage"));
        sessionName = cursor.getString(cursor.getColumnIndex("SessionName"));
        startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
        endDate = cursor.getLong(cursor.getColumnIndex("EndDate"));
        intervalTime = cursor.getInt(cursor.getColumnIndex("IntervalTime"));
        lineRecord = cursor.getInt(cursor.getColumnIndex("LineRecord"));
        columnRecord = cursor.getInt(cursor.getColumnIndex("ColumnRecord"));
        return this;
    }

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getCacheKey()
     */
    @Override
    public ArrayList<String> getCacheKey() {
        ArrayList<String> cachKeyArray = new ArrayList<String>();
        // A negative private key gives an empty list. Otherwise the list holds one key built from
        // LoggerSession, _id and the id.
        if (getPrivateKey() >= 0)
            cachKeyArray.add(getCacheKey("LoggerSession", "_id", getPrivateKey() + ""));
        return cachKeyArray;
    }

    /**
     * Sets only the descriptive fields. The private key, the record counters and text keep their
     * current values.
     */
    public SqlObject readProfile(String sessionName, long trackerID, String trackerName,
                                 int trackerImage, long startDate,
                                 long endDate, int interval) {
        this.sessionName = sessionName;
        this.trackerID = trackerID;
        this.trackerName = trackerName;
        this.trackerImage = trackerImage;
        this.startDate = startDate;
        this.endDate = endDate;
        this.intervalTime = interval;
        return this;
    }

    /**
     * @return the sessionName
     */
    public String getSessionName() {
        return sessionName;
    }

    /**
     * @param sessionName the sessionName to set
     */
    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    /**
     * @return the trackerID
     */
    public long getTrackerID() {
        return trackerID;
    }

    /**
     * @param trackerID the trackerID to set
     */
    public void setTrackerID(long trackerID) {
        this.trackerID = trackerID;
    }

    /**
     * @return the trackerName
     */
    public String getTrackerName() {
        return trackerName;
    }

    /**
     * @param trackerName the trackerName to set
     */
    public void setTrackerName(String trackerName) {
        this.trackerName = trackerName;
    }

    /**
     * @return the trackerImage
     */
    public int getTrackerImage() {
        return trackerImage;
    }

    /**
     * @param trackerImage the trackerImage to set
     */
    public void setTrackerImage(int trackerImage) {
        this.trackerImage = trackerImage;
    }

    /**
     * @return the startDate
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /**
     * @return the endDate
     */
    public long getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the intervalTime
     */
    public int getIntervalTime() {
        return intervalTime;
    }

    /**
     * @param intervalTime the intervalTime to set
     */
    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    /**
     * @return the lineRecord
     */
    public int getLineRecord() {
        return lineRecord;
    }

    /**
     * @param lineRecord the lineRecord to set
     */
    public void setLineRecord(int lineRecord) {
        this.lineRecord = lineRecord;
    }

    /**
     * @return the columnRecord
     */
    public int getColumnRecord() {
        return columnRecord;
    }

    /**
     * @param columnRecord the columnRecord to set
     */
    public void setColumnRecord(int columnRecord) {
        this.columnRecord = columnRecord;
    }


    public ArrayList<SessionPointProfile> getAllSessionPoint(TrackerDbAdapter trackerDB, ArrayList<SessionPointProfile> sessionPoint) {
        // Passes this session's private key and the caller's list to the adapter and casts the
        // result back. No query is run here.
        return (ArrayList<SessionPointProfile>) (trackerDB.getLoggerSessionPath(this.getPrivateKey(), sessionPoint));
    }


    public boolean saveToSDCard(Context context) {
        // Opens the shared adapter first, then returns the adapter's update result for table
        // LoggerSession, passing "_id" as the key column along with this profile.
        TrackerDbAdapter trackerDB = TrackerDbAdapter.getInstance(context).open();
        return trackerDB.updateLoggerSessionProfile("LoggerSession", "_id", this);
    }
}
