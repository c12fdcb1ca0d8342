/*
 * Draws a recorded session as a track on a Google map. Each SessionPointProfile passed to
 * addArrowPoint becomes an ArrowPoint carrying a heading angle. draw projects the points to
 * pixels, joins neighbours with a translucent line and places rotated arrow icons along the track.
 * Neighbours further apart in time than TIMELENGTH_INVAILDMVINGPATH are left unjoined, and points
 * that land close together on screen are thinned out. Tapping an item selects it, fills the shared
 * PointInfoView with its time, stay length and speed, and pans the map to it; the next draw puts
 * the selected point on top with the focused icon. addArrowPoint and removeAllArrowPoint call
 * populate so that the base class reads size and createItem again.
 */
package com.pribenex.tracker.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;

public class SessionPointOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Chosen at construction: logger mode records how long each point stayed, and local mode adds
	 * the date to the info text.
	 */
	public static final int MODE_LOCAL_SESSION = 0;
	public static final int MODE_LOGGER_SESSION = 1;
	/**
	 * Multiplier from degrees to a drawable level: 90 degrees gives level 2430 and 360 gives 9720,
	 * inside the 0 to 10000 range of Drawable.setLevel.
	 */
	private static final float LEVEL = 27;
	/**
	 * 1000*60*60*2 = 7,200,000, which is two hours when point times are in milliseconds; a longer
	 * gap between neighbours leaves them unjoined in draw.
	 */
	private static final long TIMELENGTH_INVAILDMVINGPATH = 1000 * 60 * 60 * 2;
	/**
	 * Pixel distance passed to Utility.checkTwoPointIsClosed in draw; a point judged close to the
	 * last kept point gets no line and no icon.
	 */
	private static final int MINIMUM_POINT_INTERVAL = 18;

	private PointInfoView pointInfoView;
	private OnTapListener onTapListener;
	private int modeDisplay = -1;

	private ArrayList<ArrowPoint> arrowList;
	private Drawable normalSessionPointBM, focusedSessionPointBM;

	private MapView mapView;
	private Paint linePaint;
	/**
	 * index_selected stays -1 until a point is tapped or chosen through setIndexSelected;
	 * focusedAngle holds the selected point's angle found during the last draw.
	 */
	private int index_selected = -1, focusedAngle;
	private int maxPointCount = 0;

	/**
	 * These points are reused by every draw call rather than allocated per point; prePoint is the
	 * last kept point in pixels, and focusedPoint is the selected one or (-1,-1).
	 */
	private Point currentPoint = new Point();
	private Point prePoint = new Point();
	private Point focusedPoint = new Point();
	/**
	 * Screen corners in clockwise order; A stays at the origin while B, C and D are reset on each
	 * draw from the canvas size.
	 */
	private Point screenPointA = new Point(0, 0), screenPointB = new Point(),
			screenPointC = new Point(), screenPointD = new Point();// clockwise

	int[] drawable_sms = { android.R.attr.state_middle };
	int[] drawable_selected = { android.R.attr.state_selected };
	int[] drawable_unselected = {};

	public SessionPointOverlay(Context context, MapView mapView,
			int maxPointCount, int modeDisplay) {
		// boundCenter sets the default marker's bounds centred on its point.
		super(boundCenter(context.getResources().getDrawable(
				R.drawable.rotate_arrow)));

		this.mapView = mapView;
		this.maxPointCount = maxPointCount;
		this.modeDisplay = modeDisplay;
		arrowList = new ArrayList<ArrowPoint>();

		// Clicking the info balloon toggles it between its views.
		pointInfoView = new PointInfoView(mapView, modeDisplay);
		pointInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pointInfoView.switchInfoView();
			}
		});

		// Two separate drawables are loaded so the focused icon keeps its own level and selected
		// state while the normal one is re-levelled for each point.
		normalSessionPointBM = (Drawable) context.getResources().getDrawable(
				R.drawable.rotate_arrow);
		normalSessionPointBM.setBounds(0, 0,
				normalSessionPointBM.getIntrinsicWidth(),
				normalSessionPointBM.getIntrinsicHeight());
		normalSessionPointBM.setState(drawable_unselected);

		focusedSessionPointBM = (Drawable) context.getResources().getDrawable(
				R.drawable.rotate_arrow);
		focusedSessionPointBM.setBounds(0, 0,
				focusedSessionPointBM.getIntrinsicWidth(),
				focusedSessionPointBM.getIntrinsicHeight());
		focusedSessionPointBM.setState(drawable_selected);

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(10.0f);
		linePaint.setAntiAlias(true);
		// An alpha of 0x37 makes the track line a mostly transparent blue.
		linePaint.setColor(0x370000BB);

	}

	private boolean isOutOfScreen(GeoPoint pt, Canvas canvas,
			Projection projection) {
		boolean isOutOfScreen = false;
		if (pt != null) {
			GeoPoint rightBottom = projection.fromPixels(canvas.getWidth(),
					canvas.getHeight());
			GeoPoint leftTop = projection.fromPixels(0, 0);

			int maxLatitude = leftTop.getLatitudeE6();
			int minLatitude = rightBottom.getLatitudeE6();

			int minLongitude = leftTop.getLongitudeE6();
			int maxLongitude = rightBottom.getLongitudeE6();

			if (pt.getLatitudeE6() < minLatitude
					|| pt.getLatitudeE6() > maxLatitude
					|| pt.getLongitudeE6() < minLongitude
					|| pt.getLongitudeE6() > maxLongitude)
				isOutOfScreen = true;
		}

		return isOutOfScreen;
	}

	/**
	 * Each loop step joins the previous kept point to the current one, then draws the icon for the
	 * previous point using the current point's angle. An arrow at point i-1 therefore points along
	 * the segment toward i, while the last point gets the angle it arrived with.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		// preOTOS starts true so the previous-point branch places no icon while handling the first
		// point.
		boolean currentPointOTOS, preOTOS = true;
		int index = 0;
		int lastPointIndex = arrowList.size() - 1;

		screenPointB.set(canvas.getWidth(), 0);
		screenPointC.set(canvas.getWidth(), canvas.getHeight());
		screenPointD.set(0, canvas.getHeight());

		for (ArrowPoint arrowPoint : arrowList) {
			boolean pointClosed = false;
			projection.toPixels(arrowPoint.getPoint(), currentPoint);

			// On the first point, prePoint equals the current point and any focus left from an
			// earlier frame is cleared.
			if (index == 0) {
				prePoint.set(currentPoint.x, currentPoint.y);
				focusedPoint.set(-1, -1);
			}

			// A 5-pixel margin counts points just past the edge as on screen, so icons lying
			// partly outside are still drawn.
			currentPointOTOS = currentPoint.x < -5
					|| currentPoint.x > canvas.getWidth() + 5
					|| currentPoint.y < -5
					|| currentPoint.y > canvas.getHeight() + 5;

			// ///////////////////////////////////////////////////////////////////////////////////////////
			// Draw Line
			// ///////////////////////////////////////////////////////////////////////////////////////////
			if (index > 0) {
				// Example: times of 10:00 and 13:00 differ by three hours, so no line joins them,
				// though icons are still placed.
				if (arrowList.get(index).getTime()
						- arrowList.get(index - 1).getTime() < TIMELENGTH_INVAILDMVINGPATH) {

					boolean drawLine = true;
					// Points on the same pixel get no line; pointClosed stays false, so prePoint
					// simply moves on.
					if (!(prePoint.x == currentPoint.x && prePoint.y == currentPoint.y)) {
						// There are several cases to check.
						// 1. Both point are out of screen
						// 2. currentPoint is in screen, prePoint is out of
						// screen
						// 3. currentPoint is out of screen, prePoint is in
						// screen
						// 4. Both are in the screen.
						if (currentPointOTOS && preOTOS) {

							// case 1: only draw the line if it crosses one of
							// the screen boundaries
							if (Utility.checkLineIntersection(screenPointA,
									screenPointB, currentPoint, prePoint)
									|| Utility.checkLineIntersection(
											screenPointB, screenPointC,
											currentPoint, prePoint)
									|| Utility.checkLineIntersection(
											screenPointC, screenPointD,
											currentPoint, prePoint)
									|| Utility.checkLineIntersection(
											screenPointD, screenPointA,
											currentPoint, prePoint))
								drawLine = true;
							else
								drawLine = false;
						} else
							drawLine = true;

						if (drawLine) {
							// Checked only when a line would be drawn, so segments skipped as off
							// screen never thin out points.
							pointClosed = Utility.checkTwoPointIsClosed(
									prePoint, currentPoint,
									MINIMUM_POINT_INTERVAL);
							if (!pointClosed)
								canvas.drawLine(prePoint.x, prePoint.y,
										currentPoint.x, currentPoint.y,
										linePaint);
						}
					}
				}
			}

			// ///////////////////////////////////////////////////////////////////////////////////////////
			// Remember selected point
			// ///////////////////////////////////////////////////////////////////////////////////////////
			if (currentPointOTOS == false) {
				// Recorded only when the selected point is on screen; otherwise focusedPoint stays
				// (-1,-1) and no focused icon is drawn.
				if (index_selected == index) {
					focusedAngle = arrowPoint.getRotateAngle();
					focusedPoint.set(currentPoint.x, currentPoint.y);
				}
			}

			// ///////////////////////////////////////////////////////////////////////////////////////////
			// Draw icons
			// ///////////////////////////////////////////////////////////////////////////////////////////
			if (lastPointIndex == index && !currentPointOTOS) {

				normalSessionPointBM.setLevel((int) (LEVEL * arrowPoint
						.getRotateAngle()));
				// drawAt takes the icon's top-left corner, so half its size is subtracted to
				// centre it on the point.
				drawAt(canvas, normalSessionPointBM, currentPoint.x
						- normalSessionPointBM.getIntrinsicWidth() / 2,
						currentPoint.y
								- normalSessionPointBM.getIntrinsicHeight() / 2,
						false);
			}

			if (preOTOS == false && !pointClosed) {
				normalSessionPointBM.setLevel((int) (LEVEL * arrowPoint
						.getRotateAngle()));
				drawAt(canvas, normalSessionPointBM, prePoint.x
						- normalSessionPointBM.getIntrinsicWidth() / 2,
						prePoint.y
								- normalSessionPointBM.getIntrinsicHeight() / 2,
						false);
			}

			// ///////////////////////////////////////////////////////////////////////////////////////////
			// Save current point for next stage arrow drawing
			// ///////////////////////////////////////////////////////////////////////////////////////////
			index++;

			// A close point is skipped: prePoint stays put, so the next segment starts from the
			// last kept point until a point lies far enough away.
			if (!pointClosed) {
				prePoint.set(currentPoint.x, currentPoint.y);
				preOTOS = currentPointOTOS;
			}

		}

		// Drawn after the loop so the focused icon sits above the track and the other arrows.
		if (focusedPoint.x > 0 && focusedPoint.y > 0) {
			focusedSessionPointBM.setLevel((int) (LEVEL * focusedAngle));
			drawAt(canvas, focusedSessionPointBM, focusedPoint.x
					- focusedSessionPointBM.getIntrinsicWidth() / 2,
					focusedPoint.y - focusedSessionPointBM.getIntrinsicHeight()
							/ 2, false);
		}

	}

	@Override
	protected OverlayItem createItem(int index) {
		// Called by populate for each index below size; returns the ArrowPoint itself as the item.
		if (arrowList != null && arrowList.size() > 0)
			return arrowList.get(index);
		else
			return null;
	}

	@Override
	public int size() {
		if (arrowList != null && arrowList.size() > 0)
			return arrowList.size();
		else
			return 0;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// super.onTap returns true when an item was hit, after running onTap(int); a tap on empty
		// map closes the info view and is consumed.
		if (super.onTap(point, mapView)) {
			return false;
		} else {
			pointInfoView.closeInfoView();
			return true;
		}
	}

	@Override
	protected boolean onTap(int i) {
		// Synchronized with addArrowPoint and setIndexSelected so the list is not changed while
		// the tapped index is in use.
		synchronized (this) {
			if (onTapListener != null)
				onTapListener.onTaped(i);

			setIndexSelected(i);

			// Animates the map so the selected point becomes its centre.
			mapView.getController().animateTo(
					arrowList.get(index_selected).getPoint());
		}
		return true;
	}

	/**
	 * Heading from lastPoint to newPoint in degrees from north, computed as atan2(longitude
	 * change, latitude change). Moving due north gives 0, due east 90, due south 180 and due west
	 * -90. Differences in E6 units are used directly, without scaling longitude by latitude.
	 */
	private double countRotateAngle(GeoPoint newPoint, GeoPoint lastPoint) {
		double LatitudeDifferent = newPoint.getLatitudeE6()
				- lastPoint.getLatitudeE6();
		double LongitudeDifferent = newPoint.getLongitudeE6()
				- lastPoint.getLongitudeE6();

		double rotateAngle = Math.atan2(LongitudeDifferent, LatitudeDifferent);

		return Math.toDegrees(rotateAngle);
	}

	/**
	 * Appends points in list order; a null or empty list changes nothing and skips populate.
	 */
	synchronized public void addArrowPoint(
			final ArrayList<SessionPointProfile> sessionPointList) {
		if (sessionPointList != null && sessionPointList.size() > 0) {
			for (SessionPointProfile profile : sessionPointList) {
				GeoPoint newPoint = profile.getGeoPoint();

				// The very first point has no predecessor, so it takes the direction stored in its
				// profile and a stay of zero.
				if (arrowList.size() == 0) {
					ArrowPoint newItem = new ArrowPoint(profile,
							profile.getDirection());
					arrowList.add(newItem);
				} else {
					long timeStay = 0;
					// Example in logger mode: a previous point at time 1000 and this profile dated
					// 61000 give a stay of 60000; local mode leaves the stay at 0.
					if (this.modeDisplay == MODE_LOGGER_SESSION)
						timeStay = profile.getDate()
								- arrowList.get(arrowList.size() - 1).getTime();

					int rotateAngle = (int) countRotateAngle(newPoint, arrowList
							.get(arrowList.size() - 1).getPoint());

					// The angle is truncated to int. A point that did not move reuses the
					// previous point's angle.
					GeoPoint lastPoint = arrowList.get(arrowList.size() - 1).getPoint();
					if (newPoint.getLatitudeE6() != lastPoint.getLatitudeE6()
							|| newPoint.getLongitudeE6() != lastPoint.getLongitudeE6()) {
						ArrowPoint newItem = new ArrowPoint(profile,
								rotateAngle);
						newItem.setTimeStay(timeStay);
						arrowList.add(newItem);
					} else {
						ArrowPoint newItem = new ArrowPoint(profile,
								arrowList.get(arrowList.size() - 1)
										.getRotateAngle());
						newItem.setTimeStay(timeStay);
						arrowList.add(newItem);
					}
				}

			}

			// Rebuilds the base class's item cache after the list grew.
			populate();
		}
	}

	/**
	 * Clearing the selection as well keeps setIndexSelected and the street view button from
	 * indexing the emptied list; populate then reports zero items.
	 */
	public void removeAllArrowPoint() {
		arrowList.clear();
		index_selected = -1;
		focusedPoint.set(-1, -1);
		populate();
	}

	public GeoPoint getGeoPoint(int index) {

		return arrowList.get(index).getPoint();

	}

	synchronized public void setIndexSelected(int index) {
		// Clears the focus flag of the previous selection before moving it, which requires that
		// index to still be in the list.
		if (index_selected >= 0) {
			arrowList.get(index_selected).setFocused(false);
		}

		index_selected = index;

		// Raises the balloon above the point by the icon's height less 10 pixels.
		pointInfoView.setLayoutOffset(0, -normalSessionPointBM
				.getIntrinsicHeight()
				+ 10);

		ArrowPoint pt = arrowList.get(index);
		pt.setFocused(true);

		String pointDescription = null;
		// Local sessions show the date and time; logger sessions show only the time.
		if (modeDisplay == MODE_LOCAL_SESSION)
			pointDescription = Utility.getDateString(pt.getTime()) + ","
					+ Utility.getTimesString(pt.getTime());
		else
			pointDescription = Utility.getTimesString(pt.getTime());

		// The stay length is formatted as text; the speed is passed on as stored.
		pointInfoView.setPointInfo(pointDescription, pt.getPoint(), Utility
				.getStringToTimeLength(mapView.getContext(), pt.getTimeStay()),
				pt.getSpeed());
		pointInfoView.openInfoView();
		pointInfoView.setButtonClickListener(buttonClick);
	}

	/**
	 * 點擊事件通知
	 * 
	 */
	public interface OnTapListener {
		/**
		 * Called from onTap(int) with the tapped index, before the point is selected and the map
		 * pans to it.
		 */
		public void onTaped(int index);
	}

	public void setOnTapListener(OnTapListener os) {
		onTapListener = os;
	}

	/**
	 * Handles the buttons inside the info balloon; only the street view button is acted on.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageButton_street:
				try {
					// E6 integers are divided by 1E6 to get degrees; for example, latitude
					// 25033000 becomes 25.033, giving a cbll=lat,lng query.
					String uriGoogleStret = "google.streetview:" + "cbll="
							+ arrowList.get(index_selected).getPoint()
									.getLatitudeE6()
							/ 1E6
							+ ","
							+ arrowList.get(index_selected).getPoint()
									.getLongitudeE6() / 1E6;
					Intent streetIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(uriGoogleStret));

					// A failure to start the view, such as no app handling the URI, is caught and
					// ignored.
					mapView.getContext().startActivity(streetIntent);

				} catch (Exception e) {
				}
				break;
			}
		}
	};
}
