// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: an overlay of
// markers. populate() takes a snapshot of size()/createItem(i); drawing and tap hit tests use it.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();
	private OnFocusChangeListener focusListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable's bottom centre sits on the item's pixel. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	/** Sets the bounds so that the drawable's centre sits on the item's pixel. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int n = size();
		List<Item> list = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++)
			list.add(createItem(i));
		items = list;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point pt = new Point();
		for (Item item : items) {
			Drawable marker;
			if (item == null || (marker = markerOf(item)) == null)
				continue;
			projection.toPixels(item.getPoint(), pt);
			drawAt(canvas, marker, pt.x, pt.y, shadow);
		}
	}

	/**
	 * Hit-tests the items from the top (last drawn) down; on a hit the item gets the focus and
	 * onTap(index) gives the result.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		List<Item> list = items;
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point pt = new Point();
		for (int i = list.size() - 1; i >= 0; i--) {
			Item item = list.get(i);
			Drawable marker;
			if (item == null || (marker = markerOf(item)) == null)
				continue;
			projection.toPixels(item.getPoint(), pt);
			Rect b = marker.getBounds();
			int dx = tap.x - pt.x, dy = tap.y - pt.y;
			if (dx >= b.left && dx <= b.right && dy >= b.top && dy <= b.bottom) {
				setFocus(item);
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** Tells the focus listener that item has the focus, also when it already had it. */
	public void setFocus(Item item) {
		if (focusListener != null)
			focusListener.onFocusChanged(this, item);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		focusListener = listener;
	}
}
