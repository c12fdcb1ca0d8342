/*
 * Draws a moving track on a Google map as a translucent polyline with rotated arrow markers,
 * keeping the points in a list ordered oldest to newest. Live points arrive one at a time through
 * the TrackerPointProfile overload, which drops the oldest entry once the list reaches
 * maxPointCount. Stored session points arrive as a batch without that cap. Each added point gets a
 * heading in degrees computed from the previous list entry, and draw scales that heading into the
 * arrow drawable's level while it projects each point to pixels.
 */
package com.pribenex.tracker.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;
import java.util.LinkedList;

public class ArrowOverlay extends Overlay {

	private MapView mapView;

	private LinkedList<ArrowPoint> arrowList;

	/**
	 * Arrow drawable rotated through its level; bounds are set to its intrinsic size so drawAt
	 * places its top-left corner, and callers subtract half the width and height to center it on a
	 * point.
	 */
	private Drawable arrowBM;

	/**
	 * Cap on list size, applied only when live points are added.
	 */
	private int maxPointCount;

	private Paint linePaint;

	/**
	 * Scale from heading degrees to drawable level, e.g. a heading of 90 gives level 2430.
	 */
	private static final float LEVEL = 27f;

	private static final int MINIMUM_POINT_INTERVAL = 18;

	private static final long TIMELENGTH_INVAILDMVINGPATH = 6 * 60 * 60 * 1000; // ms
																					// hour
																					// *
																					// min
																					// *
																					// sec
																					// *
																					// ms

	public ArrowOverlay(Context ctx, MapView mapView, int maxPointCount) {
		this.mapView = mapView;
		this.maxPointCount = maxPointCount;
		arrowList = new LinkedList<ArrowPoint>();
		arrowBM = ctx.getResources().getDrawable(R.drawable.rotate_arrow);
		arrowBM.setBounds(0, 0, arrowBM.getIntrinsicWidth(), arrowBM
				.getIntrinsicHeight());

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(10f);
		linePaint.setAntiAlias(true);
		// ARGB color: alpha 0x37 makes the 10-pixel line a mostly transparent blue.
		linePaint.setColor(0x370000BB);

	}

	/**
	 * Reused pixel buffers: toPixels writes into currentPoint, and prePoint carries the previous
	 * point's position from one loop pass to the next.
	 */
	private Point currentPoint = new Point();
	private Point prePoint = new Point();
	// 记录屏幕四个角的位置
	private Point screenPointA = new Point();
	private Point screenPointB = new Point();
	private Point screenPointC = new Point();
	private Point screenPointD = new Point();

	/**
	 * State sets for the arrow: the SMS set is applied when a point's gateway type equals the SMS
	 * ordinal, otherwise the empty set.
	 */
	int[] drawable_sms = { android.R.attr.state_middle };
	int[] drawable_selected = { android.R.attr.state_selected };
	int[] drawable_unselected = {};

	private int index_selected = -1;

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skip the shadow pass so the track is drawn once per frame.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		int index = 0;
		boolean preOutOfScreen = true;
		boolean isClosed = false;
		int lastPoint = arrowList.size() - 1;
		boolean isCurOutOffScreen = false;
		projection.fromPixels(0, 0);
		int mapWidth = canvas.getWidth();
		int mapHight = canvas.getHeight();
		// Corners go clockwise, so A-B, B-C, C-D and D-A are the top, right, bottom and left edges
		// tested below.
		screenPointA.set(0, 0);
		screenPointB.set(mapWidth, 0);
		screenPointC.set(mapWidth, mapHight);
		screenPointD.set(0, mapHight);
		
		synchronized (arrowList) {
			
			for (ArrowPoint p : arrowList) {

				isClosed = false;
				projection.toPixels(p.getPoint(), currentPoint);
				// The first point has no predecessor, so prePoint starts equal to it and no
				// segment is drawn for index 0.
				if (index == 0)
					prePoint.set(currentPoint.x, currentPoint.y);

				// 线段的一端在屏幕内，或与屏幕边缘相交时才绘制
				if (index > 0
						&& ((prePoint.x != currentPoint.x || prePoint.y != currentPoint.y)
								&& (!isCurOutOffScreen
										|| !preOutOfScreen
										|| Utility.checkLineIntersection(screenPointA,
												screenPointB, currentPoint, prePoint)
										|| Utility.checkLineIntersection(screenPointB,
												screenPointC, currentPoint, prePoint)
										|| Utility.checkLineIntersection(screenPointC,
												screenPointD, currentPoint, prePoint)
										|| Utility.checkLineIntersection(screenPointD,
												screenPointA, currentPoint, prePoint))) && !isClosed) {
					// A segment is drawn only from the second point on, when its two pixel ends
					// differ, and when either end is flagged on screen or the segment crosses one
					// of the four screen edges.
					canvas.drawLine(prePoint.x, prePoint.y, currentPoint.x,
							currentPoint.y, linePaint);

				}
				// The newest point gets its arrow at its own position, rotated by its own heading.
				if (lastPoint == index && !isCurOutOffScreen) {
					arrowBM.setLevel((int) (LEVEL * p.getRotateAngle()));
					arrowBM
							.setState(p.getGatewayType() == RemoteServicesProtocol.GatewayType.SMS
									.ordinal() ? drawable_sms : drawable_unselected);
					drawAt(canvas, arrowBM, currentPoint.x
							- arrowBM.getIntrinsicWidth() / 2, currentPoint.y
							- arrowBM.getIntrinsicHeight() / 2, false);
				}
				// Arrow for the previous point, drawn when that point was flagged on screen; it
				// takes the current point's heading, which is the direction from the previous
				// point to this one.
				if (!isClosed && !preOutOfScreen) {
					arrowBM.setLevel((int) (LEVEL * p.getRotateAngle()));
					arrowBM
							.setState(p.getGatewayType() == RemoteServicesProtocol.GatewayType.SMS
									.ordinal() ? drawable_sms : drawable_unselected);
					drawAt(canvas, arrowBM, prePoint.x
							- arrowBM.getIntrinsicWidth() / 2, prePoint.y
							- arrowBM.getIntrinsicHeight() / 2, false);
				}

				index++;
				if (!isClosed) {
					// The current point becomes the predecessor for the next pass.
					prePoint.set(currentPoint.x, currentPoint.y);
					preOutOfScreen = isCurOutOffScreen;
				}

			}

		}

		super.draw(canvas, mapView, shadow);
	}

	/**
	 * 计算转角
	 */
	private double countRotateAngle(GeoPoint pointNew, GeoPoint pointLast) {
		// E6 values are degrees times a million; atan2(dlon, dlat) measures from north toward
		// east, e.g. dlat 0 with dlon 1000 gives 90 and dlat -1000 with dlon 0 gives 180, so
		// results lie between -180 and 180.
		double dlat = pointNew.getLatitudeE6() - pointLast.getLatitudeE6();
		double dlon = pointNew.getLongitudeE6() - pointLast.getLongitudeE6();
		double rotateAngle = Math.atan2(dlon, dlat);
		return Math.toDegrees(rotateAngle);

	}

	/**
	 * 在地图中增加一个点
	 * 
	 * @param point
	 *            当前添加的GPS点
	 */
	public void addArrowPoint(TrackerPointProfile point) {
		// The first live point has nothing to compare against, so its heading is 0.
		if (arrowList.size() == 0) {
			ArrowPoint arrow = new ArrowPoint(point, 0);
			arrowList.add(arrow);
		} else {
			// Removing the oldest before appending keeps the list at no more than maxPointCount
			// entries, for a cap of at least one.
			if (arrowList.size() >= maxPointCount) {
				arrowList.removeFirst();
			}

			// 计算两个点之间的方向角
			GeoPoint pointLast = arrowList.getLast().getPoint();
			GeoPoint pointNew = point.getGeoPoint();
			double rotateAngle = countRotateAngle(pointNew, pointLast);
			// Identical points mean no movement and keep the previous heading.
			if (pointNew.getLatitudeE6() != pointLast.getLatitudeE6()
					|| pointNew.getLongitudeE6() != pointLast.getLongitudeE6()) {
				// The cast truncates toward zero, e.g. 45.7 becomes 45 and -45.7 becomes -45.
				ArrowPoint arrow = new ArrowPoint(point, (int) rotateAngle);
				arrowList.add(arrow);
			} else {
				// if no offset,use last arrow's rotated angle
				ArrowPoint arrow = new ArrowPoint(point, arrowList.getLast()
						.getRotateAngle());
				arrowList.add(arrow);
			}
		}
	}

	/**
	 * 将之前的点加入当前显示的数组中，并且计算偏移方向角度
	 * 
	 * @param sessionPointList
	 */
	public void addArrowPoint(ArrayList<SessionPointProfile> sessionPointList) {
		if (sessionPointList == null || sessionPointList.size() <= 0) {
			return;
		}
		for (SessionPointProfile point : sessionPointList) {
			GeoPoint pointNew = point.getGeoPoint();
			// The first point in an empty list takes the direction stored with the session point.
			if (arrowList.size() == 0) {
				ArrowPoint arrow = new ArrowPoint(point, point.getDirection());
				arrowList.add(arrow);
			} else {
				int rotateAngle = (int) countRotateAngle(pointNew, arrowList
						.getLast().getPoint());
				// A truncated heading of 0 covers both identical points and moves within one
				// degree of due north; in either case the previous heading is reused.
				if (rotateAngle != 0) {
					ArrowPoint arrow = new ArrowPoint(point, rotateAngle);
					arrowList.add(arrow);
				} else {
					// if no offset,use last arrow's rotated angle
					ArrowPoint arrow = new ArrowPoint(point, arrowList
							.getLast().getRotateAngle());
					arrowList.add(arrow);
				}
			}
		}
	}

	/**
	 * 删除所有的箭头
	 */
	public void removeAllArrowPoint() {
		// After clearing, the next live point starts again with heading 0.
		arrowList.clear();
	}

	public GeoPoint getGeoPoint(int position) {
		// Position counts from the oldest point; an index outside the list throws
		// IndexOutOfBoundsException.
		return arrowList.get(position).getPoint();
	}

	public void setIndexSelected(int index_selected) {
		this.index_selected = index_selected;
	}

}
