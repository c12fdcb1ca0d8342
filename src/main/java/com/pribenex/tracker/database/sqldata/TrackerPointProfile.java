/*
 * Stores one GPS point of a tracker on the "TrackerPath" table, adding the tracker ID to the point
 * fields held by GpsPointProfile. Both readProfile forms fill the same fields, but only the Cursor
 * form sets the row key that getCacheKey needs. getContentValues writes the nine data columns but
 * not the row key.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class TrackerPointProfile extends GpsPointProfile {

	private static final long serialVersionUID = -2314912316352307697L;
	private long trackerID;

	public TrackerPointProfile(String tableName) {
		super(tableName);
	}

	@Override
	public ContentValues getContentValues(ContentValues contentValues) {
		contentValues.clear();
		contentValues.put("Lat", lat);
		contentValues.put("Lon", lon);
		contentValues.put("Speed", speed);
		contentValues.put("Direction", direction);
		contentValues.put("Note", note);
		contentValues.put("GatewayType", gatewayType);
		// The point event type is kept in the GpsSourceType column, and readProfile reads it back
		// from that same column.
		contentValues.put("GpsSourceType", pointEventType);
		contentValues.put("Date", date);
		contentValues.put("TrackerID", trackerID);
		return contentValues;
	}

	public long getTrackerID() {
		return this.trackerID;
	}

	@Override
	public SqlObject readProfile(Cursor cursor) {
		setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
		// Latitude and longitude are read as int, the same type the value form of readProfile
		// takes for them.
		lat = cursor.getInt(cursor.getColumnIndex("Lat"));
		lon = cursor.getInt(cursor.getColumnIndex("Lon"));
		speed = cursor.getFloat(cursor.getColumnIndex("Speed"));
		direction = cursor.getInt(cursor.getColumnIndex("Direction"));
		note = cursor.getString(cursor.getColumnIndex("Note"));
		gatewayType = cursor.getInt(cursor.getColumnIndex("GatewayType"));
		pointEventType = cursor.getInt(cursor.getColumnIndex("GpsSourceType"));
		date = cursor.getLong(cursor.getColumnIndex("Date"));
		trackerID = cursor.getLong(cursor.getColumnIndex("TrackerID"));
		return this;
	}

	@Override
	public ArrayList<String> getCacheKey() {
		ArrayList<String> cachKeyArray = new ArrayList<String>();
		// Example: key 12 gives "TrackerPath__id_12". A point made from values alone keeps key -1
		// and gives an empty list.
		if (getPrivateKey() >= 0) {
			cachKeyArray.add(getCacheKey("TrackerPath", "_id",
					String.valueOf(getPrivateKey())));
		}
		return cachKeyArray;
	}

	public SqlObject readProfile(long trackerID, int lat, int lon, float speed,
			int direction, String note, int gatewayType, int pointEventType,
			long date) {
		// The parent's readProfile takes the eight point values. The row key is left as it was.
		super.readProfile(lat, lon, speed, direction, note, gatewayType,
				pointEventType, date);
		this.trackerID = trackerID;
		return this;
	}

	public void setTrackerID(long trackerID) {
		this.trackerID = trackerID;
	}

}
