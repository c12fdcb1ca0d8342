// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a map widget
// without tiles. It keeps a centre and zoom level on a Web-Mercator world of 256 << zoom pixels,
// draws its overlays in list order over a plain ground, offers touches to the overlays (topmost
// first), pans by drag, passes taps to Overlay.onTap and places MapView.LayoutParams children at
// their GeoPoint.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	private static final double EQUATOR_METERS = 40075016.686;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int GROUND_MAP = 0xFFEDE9E0, GROUND_SATELLITE = 0xFF3A4A32;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	/** Centre in world units: 0..1 from 180°W to 180°E and from the north edge to the south. */
	private double centerX = 0.5, centerY = 0.5;
	private int zoom = MIN_ZOOM;
	private boolean satellite;
	private float downX, downY, lastX, lastY;
	private boolean moved;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	/** The live overlay list; it may be changed from any thread. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** This stand-in has no zoom buttons of its own. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** This stand-in has no traffic layer. */
	public void setTraffic(boolean on) {
	}

	/** Without tiles, satellite mode shows as a darker ground. */
	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	void setCenter(GeoPoint point) {
		centerX = lonToX(point.getLongitudeE6());
		centerY = latToY(point.getLatitudeE6());
		mapChanged();
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mapChanged();
		return zoom;
	}

	private void panBy(float dx, float dy) {
		double world = worldSize();
		centerX += dx / world;
		centerX -= Math.floor(centerX);
		centerY = Math.max(0, Math.min(1, centerY + dy / world));
		mapChanged();
	}

	private void mapChanged() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			requestLayout();
			invalidate();
		} else {
			post(new Runnable() {
				public void run() {
					mapChanged();
				}
			});
		}
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private static double lonToX(int lonE6) {
		return (lonE6 / 1E6 + 180) / 360;
	}

	private static double latToY(int latE6) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1E6))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private class MercatorProjection implements Projection {
		public Point toPixels(GeoPoint in, Point out) {
			double world = worldSize();
			double dx = lonToX(in.getLongitudeE6()) - centerX;
			dx -= Math.rint(dx); // the nearest copy of the world
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(dx * world + getWidth() / 2.0);
			out.y = (int) Math.round((latToY(in.getLatitudeE6()) - centerY) * world + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			double wx = centerX + (x - getWidth() / 2.0) / world;
			double wy = centerY + (y - getHeight() / 2.0) / world;
			double lon = (wx - Math.floor(wx)) * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
			lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize() / EQUATOR_METERS);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? GROUND_SATELLITE : GROUND_MAP);
		long when = getDrawingTime();
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, when);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		boolean consumed = false;
		Overlay[] list = overlays.toArray(new Overlay[0]);
		for (int i = list.length - 1; i >= 0 && !consumed; i--)
			consumed = list[i].onTouchEvent(ev, this);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = consumed;
			break;
		case MotionEvent.ACTION_MOVE:
			if (consumed) {
				moved = true;
			} else if (moved) {
				panBy(lastX - x, lastY - y);
			} else if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				// the drag starts: the map point under the finger follows it from here on
				moved = true;
				panBy(downX - x, downY - y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!consumed && !moved) {
				GeoPoint point = projection.fromPixels((int) x, (int) y);
				for (int i = list.length - 1; i >= 0; i--)
					if (list[i].onTap(point, this))
						break;
				invalidate();
			}
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(w, h);
		measureChildren(MeasureSpec.makeMeasureSpec(w, w > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(h, h > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED));
	}

	/** A child's anchor is its point's pixel (MODE_MAP) or (0, 0), moved by (x, y) and aligned. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point anchor = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.mode == LayoutParams.MODE_MAP && lp.point != null)
				projection.toPixels(lp.point, anchor);
			else
				anchor.set(0, 0);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int left = anchor.x + lp.x, top = anchor.y + lp.y;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left -= w / 2;
				break;
			case Gravity.RIGHT:
				left -= w;
				break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top -= h / 2;
				break;
			case Gravity.BOTTOM:
				top -= h;
				break;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** Placed at point's pixel plus (x, y). */
		public static final int MODE_MAP = 0;
		/** Placed at view pixel (x, y). */
		public static final int MODE_VIEW = 1;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_VIEW;
		public GeoPoint point;
		public int x, y;
		final int alignment;

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
