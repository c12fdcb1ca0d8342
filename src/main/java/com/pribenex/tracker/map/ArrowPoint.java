/*
 * Map item that pairs a GPS point profile with the heading in degrees used to rotate its arrow.
 * Position and gateway type are copied when it is built, while speed and time are read from the
 * profile on each call.
 */
package com.pribenex.tracker.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.pribenex.tracker.database.sqldata.GpsPointProfile;

public class ArrowPoint extends OverlayItem {
	private GeoPoint geoPoint;

	private int rotateAngle;

	private int gatewayType;

	private long timeStay;

	private boolean isFocused = false;

	private GpsPointProfile pointProfile;

	public ArrowPoint(GpsPointProfile pointProfile, int rotateAngle) {
		// Title and snippet are left empty.
		super(pointProfile.getGeoPoint(), "", "");
		this.pointProfile = pointProfile;
		this.rotateAngle = rotateAngle;
		geoPoint = pointProfile.getGeoPoint();
		gatewayType = pointProfile.getGatewayType();
	}

	public GeoPoint getPoint() {
		return geoPoint;
	}

	public int getRotateAngle() {
		return rotateAngle;
	}

	public void setRotateAngle(int rotateAngle) {
		this.rotateAngle = rotateAngle;
	}

	public long getTimeStay() {
		return timeStay;
	}

	public void setTimeStay(long timeStay) {
		this.timeStay = timeStay;
	}

	public void setFocused(boolean isFocused) {
		this.isFocused = isFocused;
	}

	public int getSpeed() {
		// m/s -> km/h
		int speedInKMPerH = (int) (pointProfile.getSpeed() * 3.6);
		if (speedInKMPerH < 0)
			speedInKMPerH = 0;
		return speedInKMPerH;
	}

	public long getTime() {
		return pointProfile.getDate();
	}

	public int getGatewayType() {
		return gatewayType;
	}
}
