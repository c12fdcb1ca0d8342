package com.pribenex.tracker.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * Draws a guide route as a line through its points. Points are added from a worker thread while
 * the map draws, so the list is guarded.
 */
public class RouteOverlay extends Overlay {
	private final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	private final Paint linePaint = new Paint();
	private final Path path = new Path();
	private final Point screenPoint = new Point();

	public RouteOverlay() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(8f);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setAntiAlias(true);
		// Strong orange, set apart from the translucent blue of the tracker path.
		linePaint.setColor(0xC0FF6D00);
	}

	public void addGeoPoint(GeoPoint point) {
		synchronized (points) {
			points.add(point);
		}
	}

	public void clearPoint() {
		synchronized (points) {
			points.clear();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		path.rewind();
		synchronized (points) {
			for (int i = 0; i < points.size(); i++) {
				projection.toPixels(points.get(i), screenPoint);
				if (i == 0)
					path.moveTo(screenPoint.x, screenPoint.y);
				else
					path.lineTo(screenPoint.x, screenPoint.y);
			}
		}
		canvas.drawPath(path, linePaint);
	}
}
