package com.pribenex.tracker.map.route;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A guide route as a list of points from the start to the destination. It is empty when no route
 * was found.
 */
public class Route {
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public void addPoints(List<GeoPoint> points) {
		this.points.addAll(points);
	}

	public List<GeoPoint> getPoints() {
		return points;
	}
}
