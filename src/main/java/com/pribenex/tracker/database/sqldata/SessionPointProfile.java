/*
 * Stores one GPS point of a logging session in the LoggerSessionPath table. It reuses the point
 * fields inherited from GpsPointProfile and adds the id of the owning session. getContentValues
 * and readProfile(Cursor) map those fields and SessionID in both directions. The loose-value
 * readProfile lets the parent fill the point before the session id is set.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class SessionPointProfile extends GpsPointProfile {

    private static final long serialVersionUID = 2839645492375999483L;

    public SessionPointProfile(String dbTable) {
        super(dbTable);
    }

    private long sessionID;


    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getContentValues(android.content.ContentValues)
     */
    @Override
    public ContentValues getContentValues(ContentValues contentValues) {
        contentValues.clear();
        // Lat and Lon are read back with getInt in readProfile below.
        contentValues.put("Lat", lat);
        contentValues.put("Lon", lon);
        contentValues.put("Speed", speed);
        contentValues.put("Direction", direction);
        contentValues.put("Note", note);
        contentValues.put("GatewayType", gatewayType);
        // The inherited pointEventType is written to the GpsSourceType column and read back from
        // it.
        contentValues.put("GpsSourceType", pointEventType);
        contentValues.put("Date", date);
        // SessionID is the only column taken from a field of this class; the others come from
        // inherited fields.
        contentValues.put("SessionID", sessionID);
        return contentValues;
    }

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#readProfile(android.database.Cursor)
     */
    @Override
    public SqlObject readProfile(Cursor cursor) {
        setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
        lat = cursor.getInt(cursor.getColumnIndex("Lat"));
        lon = cursor.getInt(cursor.getColumnIndex("Lon"));
        speed = cursor.getInt(cursor.getColumnIndex("Speed"));
        direction = cursor.getInt(cursor.getColumnIndex("Direction"));
        note = cursor.getString(cursor.getColumnIndex("Note"));
        gatewayType = cursor.getInt(cursor.getColumnIndex("GatewayType"));
        pointEventType = cursor.getInt(cursor.getColumnIndex("GpsSourceType"));
        date = cursor.getLong(cursor.getColumnIndex("Date"));
        sessionID = cursor.getLong(cursor.getColumnIndex("SessionID"));
        return this;
    }

    /* (non-Javadoc)
     * @see com.pribenex.tracker.database.sqldata.SqlObject#getCacheKey()
     */
    @Override
    public ArrayList<String> getCacheKey() {
        ArrayList<String> cachKeyArray = new ArrayList<String>();
        // Builds one key from LoggerSessionPath, _id and the private key, or an empty list while
        // the key is negative.
        if (getPrivateKey() >= 0)
            cachKeyArray.add(getCacheKey("LoggerSessionPath", "_id", getPrivateKey() + ""));
        return cachKeyArray;
    }

    public SqlObject readProfile(long sessionID, int lat, int lon, int speed, int direction,
                                 String note, int gatewayType, int eventtype, long date) {
        // The parent fills the shared point fields first, and only sessionID is set here.
        super.readProfile(lat, lon, speed, direction, note, gatewayType, eventtype, date);

        this.sessionID = sessionID;
        return this;
    }

    /**
     * @return the sessionID
     */
    public long getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID the sessionID to set
     */
    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }
}
