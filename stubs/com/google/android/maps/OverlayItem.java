// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: one marker of
// an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** The marker is drawn with its own bounds, relative to the item's pixel. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null to use the overlay's default marker. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
