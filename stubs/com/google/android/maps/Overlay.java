// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: something
// drawn over a MapView that may take its touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Called by MapView on every frame; returns whether an immediate redraw is wanted. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true to consume the event; MapView then does not pan or tap with it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/** Returns true if the tap was handled; MapView then stops offering it to lower overlays. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Draws drawable, with its own bounds, moved to (x, y). */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
