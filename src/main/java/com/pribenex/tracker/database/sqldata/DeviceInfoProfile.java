/*
 * Holds one device command record as a database row: the tracker it belongs to, the sent and
 * answering StandardProtocol commands, comma-separated argument and acknowledgement lists, the raw
 * command text, an interpretation and a timestamp. Rows come in through readProfile(Cursor) or the
 * value-by-value readProfile overload and go out through getContentValues. Args and ack data are
 * split on commas when read and joined with commas when written, so an item that itself contains a
 * comma comes back as several items. The state field is kept in memory only and is not part of the
 * row.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.database.Cursor;

import com.pribenex.tracker.ioctl.protocol.StandardProtocol;

import java.util.ArrayList;

public class DeviceInfoProfile extends SqlObject {
    private static final long serialVersionUID = -4649276588529125350L;
    /**
     * Values for the state field, which getContentValues never writes and readProfile never reads,
     * so it lives only as long as this object.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_ONUPDATE = 1;

    public static final int DEFAULT_RADIUS_INIT = 400;
    public static final String DEFAULT_GEORADIUS_DISABLE = "0";
    public static final String STATUS_GEOFENCE_ENABLE = "true";
    public static final String STATUS_GEOFENCE_DISABLE = "false";

    public static int STATUS_GPSSIGNAL_OFFLINE = 0;
    public static int STATUS_GPSSIGNAL_UNAVAILABLE = 5;
    public static int STATUS_GPSSIGNAL_DISABLE = 6;

    public DeviceInfoProfile(String dbTable) {
        super(dbTable);
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        return getContentValues(contentValues);
    }

    /**
     * -1 marks an unset tracker, and getContentValues leaves the TrackerID column out while the
     * value is negative.
     */
    private long trackerID = -1;

    private StandardProtocol sendCommandID;
    private StandardProtocol backCommandID;
    /**
     * Both lists are created empty here and afterwards only cleared or refilled, never replaced,
     * so they are not null.
     */
    private ArrayList<String> argsArrayList = new ArrayList<String>();
    private ArrayList<String> ackData = new ArrayList<String>();

    private String commandString;

    /**
     * The default 0 passes the >= 0 test in getContentValues, so Time is written unless a negative
     * value was set.
     */
    private long updateTime = 0;

    private String interpretationMessage;


    @Override
    public ContentValues getContentValues(ContentValues contentValues) {
        // Cleared first so that a ContentValues passed in with earlier keys carries only this
        // profile's columns.
        contentValues.clear();
        if (trackerID >= 0) {
            contentValues.put("TrackerID", trackerID);
        }

        // A null command stops at the first failing toString. With sendCommandID null neither
        // column is written. With only backCommandID null, CommandID is written but BackCommandID
        // is not.
        try {
            contentValues.put("CommandID", sendCommandID.toString());
            contentValues.put("BackCommandID", backCommandID.toString());
        } catch (NullPointerException e) {

        }

        // Args and Data are always written, as "" when their lists are empty.
        contentValues.put("Args", getArgsString());
        if (commandString != null)
            contentValues.put("CommandInfo", commandString);

        contentValues.put("Data", getAckData());

        if (interpretationMessage != null)
            contentValues.put("Interpretation", interpretationMessage);

        if (updateTime >= 0)
            contentValues.put("Time", updateTime);

        return contentValues;
    }

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#readProfile(android.database.Cursor)
     */
    @Override
    public SqlObject readProfile(Cursor cursor) {
        // The _id is read with getInt, and every other field then comes from its named column.
        setPrivateKey(cursor.getInt(cursor.getColumnIndex("_id")));

        trackerID = cursor.getLong(cursor.getColumnIndex("TrackerID"));

        // An unknown enum name is swallowed. If CommandID fails, BackCommandID is never read and
        // both commands keep their earlier values. If only BackCommandID fails, sendCommandID has
        // already been updated.
        try {
            sendCommandID = StandardProtocol.valueOf(cursor.getString(cursor.getColumnIndex("CommandID")));
            backCommandID = StandardProtocol.valueOf(cursor.getString(cursor.getColumnIndex("BackCommandID")));
        } catch (IllegalArgumentException exception) {

        }
        // Null or blank Args and Data leave the current lists as they are rather than emptying
        // them (see setArgsString).
        setArgsString(cursor.getString(cursor.getColumnIndex("Args")));

        commandString = cursor.getString(cursor.getColumnIndex("CommandInfo"));

        setAckData(cursor.getString(cursor.getColumnIndex("Data")));

        interpretationMessage = cursor.getString(cursor.getColumnIndex("Interpretation"));

        updateTime = cursor.getLong(cursor.getColumnIndex("Time"));
        return this;
    }


    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getCacheKey()
     */
    @Override
    public ArrayList<String> getCacheKey() {
        ArrayList<String> cachKeyArray = new ArrayList<String>();
        // A negative private key yields an empty list. Otherwise the list holds one key built from
        // table DeviceInfo, column _id and the id as text.
        if (getPrivateKey() >= 0)
            cachKeyArray.add(getCacheKey("DeviceInfo", "_id", getPrivateKey() + ""));
        return cachKeyArray;
    }

    /**
     * Fills this object from loose values instead of a cursor and sets the private key last. As on
     * the cursor path, null or blank args and ackData keep the existing lists.
     */
    public DeviceInfoProfile readProfile(long privateID, long trackerID, StandardProtocol commandID, StandardProtocol backCommandID, String args,
                                         String ackData, String commandString, String interpretationMessage, long updateTime) {
        this.sendCommandID = commandID;
        this.trackerID = trackerID;
        this.backCommandID = backCommandID;
        setArgsString(args);
        setAckData(ackData);
        this.commandString = commandString;
        this.interpretationMessage = interpretationMessage;
        this.updateTime = updateTime;

        setPrivateKey(privateID);
        return this;
    }

    /**
     * Returns the same value as getUpdateTime.
     */
    public long getUpateTime() {
        return updateTime;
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
     * @return the sendCommandID
     */
    public StandardProtocol getSendCommandID() {
        return sendCommandID;
    }


    /**
     * @param sendCommandID the sendCommandID to set
     */
    public void setSendCommandID(StandardProtocol sendCommandID) {
        this.sendCommandID = sendCommandID;
    }


    /**
     * @return the backCommandID
     */
    public StandardProtocol getBackCommandID() {
        return backCommandID;
    }


    /**
     * @param backCommandID the backCommandID to set
     */
    public void setBackCommandID(StandardProtocol backCommandID) {
        this.backCommandID = backCommandID;
    }


    /**
     * @return the args
     */
    public String getArgsString() {
        // Joins items with commas and no spaces, e.g. ["5","10"] gives "5,10", and an empty list
        // gives "".
        String argsString = "";
        int length = argsArrayList.size();
        for (int i = 0; i < length; i++) {
            argsString += argsArrayList.get(i);
            if (i < length - 1) argsString += ",";
        }
        return argsString;
    }

    public String getArgs(int index) {
        // An index past the end gives "" instead of throwing, but a negative index still throws
        // from ArrayList.get.
        if (index >= argsArrayList.size()) return "";
        else return argsArrayList.get(index);
    }

    public String[] getArgsArray() {
        // Returns null, not an empty array, when there are no arguments.
        if (argsArrayList == null || argsArrayList.size() <= 0) return null;
        return argsArrayList.toArray(new String[0]);
    }

    /**
     * The index may be at most the current size. An index equal to the size appends the item, and
     * the set that follows writes the same value again. A smaller index replaces the item. A
     * larger one makes ArrayList.add throw IndexOutOfBoundsException.
     */
    public void setArgs(int index, String data) {
        //increase arg list.
        if (index >= argsArrayList.size()) {
            argsArrayList.add(index, data);
        }
        argsArrayList.set(index, data);

    }

    public void setArgsString(String args) {
        // Null or whitespace-only input returns early without clearing, so the previous arguments
        // stay.
        if (args == null || args.trim().equals("")) return;
        // String.split drops trailing empty items, so "a,,b," becomes three items: a, an empty
        // string and b.
        String[] argsArray = args.split(",");
        argsArrayList.clear();

        for (String data : argsArray) {
            argsArrayList.add(data);
        }

    }

    /**
     * @return the commandString
     */
    public String getCommandString() {
        return commandString;
    }


    /**
     * @param commandString the commandString to set
     */
    public void setCommandString(String commandString) {
        this.commandString = commandString;
    }


    /**
     * @return the info
     */
    public String getAckData() {

        String infoString = "";
        int length = ackData.size();
        for (int i = 0; i < length; i++) {
            infoString += ackData.get(i);
            if (i < length - 1) infoString += ",";
        }
        return infoString;
    }


    /**
     * @return the data in the index position.
     */
    public String getAckData(int position) {
        // Returns null only when there is no ack data. A position outside the list still throws
        // from ArrayList.get.
        if (ackData == null || ackData.size() <= 0) return null;
        return ackData.get(position);
    }

    /**
     * @param ackData the info to set
     */
    public void setAckData(String ackData) {
        if (ackData == null || ackData.trim().equals("")) return;
        String[] argsArray = ackData.split(",");
        this.ackData.clear();

        for (String data : argsArray) {
            this.ackData.add(data);
        }
    }

    /**
     * @return the updateTime
     */
    public long getUpdateTime() {
        return updateTime;
    }


    /**
     * @param updateTime the updateTime to set
     */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    private int state;

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }

    public String getFullSendCommandStringWithSubID() {
        // Concatenates the enum name and the joined arguments with no separator, e.g. a command
        // named X with args [1,2] gives "X1,2". Throws NullPointerException while sendCommandID is
        // unset.
        return sendCommandID.toString() + getArgsString();
    }

    public String getFullBackCommandStringWithSubID() {
        return backCommandID.toString() + getArgsString();
    }


    /**
     * @return the interpretationMessage
     */
    public String getInterpretationMessage() {
        // A null message is returned as "" so callers can use the text directly.
        return interpretationMessage == null ? "" : interpretationMessage;
    }


    /**
     * @param interpretationMessage the interpretationMessage to set
     */
    public void setInterpretationMessage(String interpretationMessage) {
        this.interpretationMessage = interpretationMessage;
    }

}
