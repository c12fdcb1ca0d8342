/*
 * Draws one tracker on the map as a bitmap rendered from an inflated layout, anchored
 * bottom-centre on its GeoPoint, with a translucent rounded label above it holding the user name
 * wrapped to a fixed width. The mode decides what enabled means: follow-me reads the profile's
 * follow flag, geofence reads the online status, and live view skips both the label and the
 * background swap. draw and onTouchEvent refresh the shared projection field that geoToPoint uses.
 * isOnBallon hit-tests against the same rectangle the bitmap covers.
 */
package com.pribenex.tracker.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.pribenex.tracker.GlobalVariable;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.TrackerProfile;

import java.util.ArrayList;

public class TrackerItemOverlay extends Overlay {
	public static int INDEX_TRACKERITEMOVERLAY = 1234;
	static String STATUS_ENABLE = "開啟功能", STATUS_DISABLE = "關閉功能";

	public static int MODE_FOLLOWME = 0;
	public static int MODE_GEOFENCE = 1;
	public static int MODE_LIVEVIEW = 2;

	/**
	 * Label layout in pixels: a width of 120 with 5 padding on each side and 15 per character
	 * gives (120-10)/15 = 7 characters a line; each line is 20 high and the corners have radius 8.
	 */
	int INFOWINDOW_CHARSIZE = 15;
	int INFOWINDOW_TEXTSIZE = 20;
	int INFOWINDOW_SIDEPADDING = 5;
	int INFOWINDOW_WINDOW_WIDTH = 120;
	int INFOWINDOW_ARCR = 8;

	private GeoPoint geoPoint;
	private boolean isSelected = false;
	private boolean isEnable = false;
	private int mode = -1;
	private int picHeight, picWidth;
	private TrackerProfile profile;
	private Projection projection;
	private View insertView;
	private ImageView headImage;
	Bitmap bitmap;

	public TrackerItemOverlay(TrackerProfile profile, GeoPoint gPoint,
			MapView parentView, int mode) {

		this.profile = profile;
		this.geoPoint = gPoint;
		this.mode = mode;

		// Modes are matched by the literal values 0 and 1 for follow-me and geofence; live view
		// leaves isEnable false.
		switch (mode) {
		case 0:
			isEnable = profile.isFollowEnable();
			break;
		case 1:
			if (profile.getStatusConnect() == TrackerProfile.TRACKER_ONLINE)
				isEnable = true;
			else
				isEnable = false;
			break;
		}

		projection = parentView.getProjection();
		insertView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.trackeritem_layout, null);
		
		headImage = (ImageView) insertView.findViewById(R.id.head_imageview);
		
		// Measuring with UNSPECIFIED gives the layout its natural size, which layout applies
		// before the drawing cache is built. The cached bitmap's size becomes picWidth and
		// picHeight, used for hit-testing and label placement.
		insertView.setDrawingCacheEnabled(true);
		insertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
												View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		insertView.layout(0, 0, insertView.getMeasuredWidth(), insertView.getMeasuredHeight());
		insertView.buildDrawingCache(true);

		// accountTypeImageIDs is indexed by the user type, so the type must fall within that
		// array.
		headImage.setImageResource(GlobalVariable.accountTypeImageIDs[profile.getUserType()]);
		
		bitmap = insertView.getDrawingCache();
		picHeight = bitmap.getHeight();
		picWidth = bitmap.getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// The map's projection changes as it pans and zooms, so it is taken anew for each event.
		projection = mapView.getProjection();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// In follow-me mode, a press on the icon requests a redraw, and a drag over it returns
			// true so this overlay consumes the move.
			if (isOnBallon(event, mapView)) {
				if (mode == MODE_FOLLOWME)
					mapView.invalidate();
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (isOnBallon(event, mapView)) {
				if (mode == MODE_FOLLOWME)
					return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		}

		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		if (shadow)
			return;
		projection = mapview.getProjection();
		float orgX = geoToPoint(geoPoint).x, orgY = geoToPoint(geoPoint).y;

		// The bitmap is drawn with its bottom centre on the point: its left edge at x minus half
		// the width, its top at y minus the full height.
		if (mode == MODE_LIVEVIEW)
			canvas.drawBitmap(bitmap, orgX - bitmap.getWidth() / 2, orgY- bitmap.getHeight(), null);
		else {
			if (isEnable) {
				// Switching the background and reading the drawing cache again gives the bitmap
				// for the current enabled state.
				insertView.setBackgroundResource(R.drawable.ic_event_tracker_enabled);
				bitmap = insertView.getDrawingCache();
				canvas.drawBitmap(bitmap, orgX - bitmap.getWidth() / 2, orgY- bitmap.getHeight(), null);
			} else {
				insertView.setBackgroundResource(R.drawable.ic_event_tracker_disabled);
				bitmap = insertView.getDrawingCache();
				canvas.drawBitmap(bitmap, orgX - bitmap.getWidth() / 2, orgY- bitmap.getHeight(), null);
			}
		}

		drawWindow(canvas, geoToPoint(geoPoint));
		
		super.draw(canvas, mapview, shadow);
	}

	/**
	 * Wraps the user name into rows and draws a filled box, an outline and the text. Example: a
	 * 10-character name splits into rows of 7 and 3 characters, so the box is 20*2+16 = 56 pixels
	 * high, with its bottom picHeight above the point.
	 */
	private void drawWindow(Canvas canvas, Point sourcePoint) {
		if (mode != MODE_LIVEVIEW) {

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(INFOWINDOW_TEXTSIZE);
			paint.setARGB(155, 247, 247, 247);
			String trackerName = profile.getUserName();

			int charCountPerLine = (INFOWINDOW_WINDOW_WIDTH - INFOWINDOW_SIDEPADDING * 2)
					/ INFOWINDOW_CHARSIZE, lineCount = 0;

			ArrayList<String> alRows = new ArrayList<String>();
			String stringCatcher = "";

			for (int i = 0; i < trackerName.length(); i++) {
				char newChar = trackerName.charAt(i);

				// A newline ends a row and drops it if it is empty; a row is also cut when it
				// reaches the per-line character count.
				if (newChar == '\n') {
					if (stringCatcher.length() > 0)
						alRows.add(stringCatcher);
					stringCatcher = "";
				} else
					stringCatcher += newChar;

				if (stringCatcher.length() == charCountPerLine) {
					alRows.add(stringCatcher);
					stringCatcher = "";
				}
			}

			if (stringCatcher.length() > 0)
				alRows.add(stringCatcher);

			lineCount = alRows.size();

			int winHeight = INFOWINDOW_TEXTSIZE * lineCount
					+ INFOWINDOW_ARCR * 2;

			int leftTopX = sourcePoint.x - INFOWINDOW_WINDOW_WIDTH / 2;
			// Places the box directly above the icon.
			int leftTopY = sourcePoint.y - picHeight - winHeight;

			int rightBottomX = leftTopX + INFOWINDOW_WINDOW_WIDTH;
			int rightBottomY = leftTopY + winHeight;

			RectF r = new RectF(leftTopX, leftTopY, rightBottomX, rightBottomY);

			canvas.drawRoundRect(r, INFOWINDOW_ARCR, INFOWINDOW_ARCR, paint);

			paint.setARGB(255, 10, 10, 10);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawRoundRect(r, INFOWINDOW_ARCR, INFOWINDOW_ARCR, paint);

			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(255, 15, 15, 15);

			// The first baseline is one arc radius plus one text height below the top, and each
			// later row is 20 pixels lower.
			int currentY = leftTopY + INFOWINDOW_ARCR + INFOWINDOW_TEXTSIZE;
			for (String drawText : alRows) {
				canvas.drawText(drawText, leftTopX + INFOWINDOW_SIDEPADDING, currentY, paint);
				currentY += INFOWINDOW_TEXTSIZE;
			}
		}
	}

	/**
	 * The hit box matches the drawn bitmap: half its width on either side of the point and its
	 * full height above it.
	 */
	private boolean isOnBallon(MotionEvent e, MapView mapView) {
		int xpos = (int) e.getX(), ypos = (int) e.getY();
		int xbal = geoToPoint(geoPoint).x, ybal = geoToPoint(geoPoint).y;

		if (xpos >= xbal - picWidth / 2 && xpos <= xbal + picWidth / 2
				&& ypos >= ybal - picHeight && ypos <= ybal)
			return true;
		else
			return false;
	}

	private Point geoToPoint(GeoPoint geopoint) {
		Point toPoint = new Point();
		// Uses the projection taken at the current draw or touch event.
		projection.toPixels(geopoint, toPoint);
		return toPoint;
	}

	/**
	 * Flips the local flag and the profile's follow state together, so they stay equal only if
	 * they were equal before.
	 */
	public void switchFollowModeStatus() {
		isEnable = !isEnable;
		profile.switchTrackerFollowModeState();
	}
	
	/**
	 * Sets the local flag and toggles the profile only when its follow state differs, so both end
	 * up equal to enable.
	 */
	public void EnableFollowModeStatus(boolean enable) {
		isEnable = enable;
		
		if (profile.isFollowEnable() == !enable) {
			profile.switchTrackerFollowModeState();
		}
	}	
	
	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public boolean IsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean IsEnable() {
		return isEnable;
	}

	public void setIsEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public TrackerProfile getProfile() {
		return profile;
	}

	public void setProfile(TrackerProfile profile) {
		this.profile = profile;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
