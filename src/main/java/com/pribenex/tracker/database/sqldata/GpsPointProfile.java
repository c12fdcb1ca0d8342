package com.pribenex.tracker.database.sqldata;

import com.google.android.maps.GeoPoint;

/**
 * Fields shared by the stored GPS points. Latitude and longitude are in micro-degrees, speed in
 * m/s, date in epoch milliseconds. pointEventType is kept in the GpsSourceType column.
 */
public abstract class GpsPointProfile extends SqlObject {

	private static final long serialVersionUID = -6030212985470322131L;

	protected int lat;
	protected int lon;
	protected float speed;
	protected int direction;
	protected String note;
	protected int gatewayType;
	protected int pointEventType;
	protected long date;

	public GpsPointProfile(String tableName) {
		super(tableName);
	}

	public SqlObject readProfile(int lat, int lon, float speed, int direction, String note, int gatewayType,
			int pointEventType, long date) {
		this.lat = lat;
		this.lon = lon;
		this.speed = speed;
		this.direction = direction;
		this.note = note;
		this.gatewayType = gatewayType;
		this.pointEventType = pointEventType;
		this.date = date;
		return this;
	}

	public int getLat() {
		return lat;
	}

	public int getLon() {
		return lon;
	}

	public float getSpeed() {
		return speed;
	}

	public int getDirection() {
		return direction;
	}

	public String getNote() {
		return note;
	}

	public int getGatewayType() {
		return gatewayType;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Built on each call; no GeoPoint is kept, since SqlObject is Serializable.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint(lat, lon);
	}
}
