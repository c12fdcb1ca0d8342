// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: moves and
// zooms its MapView. Moves are applied at once, without animation.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the new zoom level, clamped to the supported range. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int old = mapView.getZoomLevel();
		return mapView.setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.getZoomLevel();
		return mapView.setZoom(old - 1) != old;
	}
}
