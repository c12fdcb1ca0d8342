/*
 * Draws a draggable circle and marker on a Google map and turns touch gestures into position and
 * radius changes that are reported to listeners. Each constructor picks a marker drawable, and two
 * of them attach a GpsProvider whose fixes move the centre and are forwarded through
 * OnMapChangeListener. onTouchEvent decides on ACTION_DOWN whether a press moves the marker,
 * resizes the circle or places a new centre, then updates gPoint or radius on ACTION_MOVE and
 * ACTION_UP. draw repaints the circle, the optional info window and the marker from that same
 * state. setMode must be called before the overlay reacts by mode, since drawMode starts at -1 and
 * then no marker is drawn.
 */
package com.pribenex.tracker.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.pribenex.tracker.R;
import com.pribenex.tracker.ioctl.protocol.Protocol;
import com.pribenex.tracker.provider.GpsProvider;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyBallonOverlay extends MyLocationOverlay
{
	public static final int MODE_LIVE_MYLOCATION	= 0;
	public static final int MODE_FOLLOWMODE_MYLOCATION	= 1;
	public static final int MODE_LIVE_GEOFENCE	= 2;
	public static final int MODE_GEOFENCE	= 3;
	
	public static final float DISABLE_RADIUS		= 0;
	public static final float DEFAULT_RADIUS	= 400;
	private static final float LEVEL = 27;
	private static final int MAXVALUE_RADIUS = 65535;
	private static final int arcR = 16;
	private static final int windowWidth = 200;
	private static final long PERIOD_HANDLE_SENSOR	= 33;
	public static final String RADIUS_END = "RADIUS_END";
	public static final long UPDATEINTERVAL = 2;
	/**
	 * Static, so it is shared by every instance: whichever overlay claimed the current press
	 * blocks all other overlays' touch handling until the gesture is reset to null.
	 */
	private static MyBallonOverlay currentBallon = null;
	
	public static interface OnMapChangeListener
	{
	    public void onLocationChange(GeoPoint point);
	}
	
	public static interface OnRadiusChangeListener
	{
	    public void onRadiusChange(String message);
	}
	
	private OnMapChangeListener mapChangeListener;
	private OnRadiusChangeListener radiusChangeListener;
	Paint paintInDraw;
	Paint paintInfoWindow;
	private boolean changeRadius = false;
	private boolean addBalloon = false;
	private Drawable drawable;
	private int picWidth = 0;
	private int picHeight = 0;
	private float radius = DEFAULT_RADIUS;
	/**
	 * Radius at the moment a resize press began; together with rangeWhenClick it lets ACTION_MOVE
	 * scale the radius by how far the finger is from the centre.
	 */
	private float radiusWhenClick = 0;
	private float rangeWhenClick = 0;
	private String message = " ";
	
	private GeoPoint gPoint;
	private MapView mapView;
	private Projection projection;
	int angle = 0;
	private boolean isFocusable = true;
	private GpsProvider gpsProviderAdapter;
	private long timeCurrentTouch = 0;
	
	private int drawMode = -1;
	private boolean isShowWindow = false;
	private boolean isEnable = false;
	private Context context;
	
	private long touchTimeUpperLimit = 400;
	private long touchTimeLowerLimit = 200;
	Handler workHandler = new Handler();
	
	/**
	 * Geofence-style overlay centred on the given point; the marker hit box comes from the
	 * drawable's size.
	 */
	public MyBallonOverlay(final Context context, GeoPoint point, MapView mapView, float radius, boolean isEnable)
	{
		super(context, mapView);
		this.gPoint = point;
		this.radius = radius;
		initProcess(context, mapView, isEnable);
		drawable = context.getResources().getDrawable(R.drawable.ic_event_geofence_central);		
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		picHeight = drawable.getIntrinsicHeight();
		picWidth = drawable.getMinimumWidth();
		disableMyLocation();
	}
	
	/**
	 * Reads the newest known fix, if any, so the circle can be drawn before the first GpsProvider
	 * callback; otherwise gPoint stays null and draw skips the circle.
	 */
	public MyBallonOverlay(final Context context, MapView mapView, float radius, boolean isEnable)
	{
		super(context, mapView);
		this.radius = radius;
		initProcess(context, mapView, isEnable);
		drawable = context.getResources().getDrawable(R.drawable.ic_event_followme_mylocation);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		picHeight = drawable.getIntrinsicHeight();
		picWidth = drawable.getMinimumWidth();
		
		gpsProviderAdapter = new GpsProvider(context, 2);		
		gpsProviderAdapter.setOnLocationChangeListener(gpsListener);
		Location location = gpsProviderAdapter.getNewestLocation();
		if(location != null)
		{
			gPoint = new GeoPoint(
					(int)(location.getLatitude() * 1E6), 
					(int)(location.getLongitude() * 1E6));
		}
	}
	
	/**
	 * Takes its radius from the stored preference and does not set picWidth or picHeight, so both
	 * stay 0 and isOnBallon matches only the marker's exact anchor pixel.
	 */
	public MyBallonOverlay(final Context context, MapView mapView, boolean isEnable)
	{
		super(context, mapView);
		radius = Utility.getPreferenceRadius(context);		
		this.context = context;
		initProcess(context, mapView, isEnable);
		drawable = context.getResources().getDrawable(R.drawable.rotate_myballoon);		
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		
		gpsProviderAdapter = new GpsProvider(context, 0);
		gpsProviderAdapter.setOnLocationChangeListener(gpsListener);
		Location location = gpsProviderAdapter.getNewestLocation();
		if(location != null)
		{
			gPoint = new GeoPoint(
					(int)(location.getLatitude() * 1E6), 
					(int)(location.getLongitude() * 1E6));
		}
		disableMyLocation();
		enableCompass();
	}
	
	/**
	 * Field initializers run before any constructor body, so this listener already exists when the
	 * constructors register it. Latitude 25.033 becomes the integer 25033000 in the GeoPoint.
	 */
	private GpsProvider.OnLocationChangeListener gpsListener = new GpsProvider.OnLocationChangeListener()
	{		
		@Override
		public void onLocationChange(Location location)
		{
			gPoint = new GeoPoint(
					(int)(location.getLatitude() * 1E6), 
					(int)(location.getLongitude() * 1E6));
			if(mapChangeListener != null)
			{
				mapChangeListener.onLocationChange(gPoint);
			}
		}
	};
	
	private void initProcess(Context context, MapView mapView, boolean isEnable)
	{
		this.context = context;
		this.mapView = mapView;
		this.isEnable = isEnable;
		projection = mapView.getProjection();
		disableMyLocation();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		// The map's projection changes as it pans and zooms, so it is taken anew for each event.
		projection = mapView.getProjection();
		// Live modes and an overlay with no position ignore touches and let the map handle them.
		if(drawMode == MODE_LIVE_MYLOCATION || drawMode == MODE_LIVE_GEOFENCE || gPoint == null)
		{
			return false;
		}
		
		if(currentBallon != null && currentBallon != this)
		{
			return false;
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			timeCurrentTouch = event.getEventTime();
			// The marker is tested before the circle because it sits inside the circle, so a press
			// on it would otherwise start a resize. Follow mode never drags its marker.
			if(isOnBallon(event, mapView) && drawMode != MODE_FOLLOWMODE_MYLOCATION)
			{
				currentBallon = this;
				changeRadius = false;
				addBalloon = false;
				return true;
			}
			else 
			if(isInRadius(event, mapView))
			{
				currentBallon = this;
				changeRadius = true;
				addBalloon = false;
				radiusWhenClick = radius;
				// Distance from centre to the pressed point, kept as the reference for
				// proportional resizing.
				rangeWhenClick = Protocol.distanceForGeoPoint(gPoint, projection.fromPixels(
						(int)event.getX(), 
						(int)event.getY()));
				return true;
			}
			else
			if(drawMode != MODE_FOLLOWMODE_MYLOCATION)
			{
				currentBallon = null;
				changeRadius = false;
				addBalloon = true;
				return false;
			}
		}
		else
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(!changeRadius && currentBallon == this)
			{
				// Dragging the marker: the centre follows the finger and the info text is rebuilt
				// each move.
				gPoint = pointToGeo(new Point((int)event.getX(), (int)event.getY()));
				setMessage(gPoint.getLongitudeE6(), gPoint.getLatitudeE6(), radius);
				mapView.invalidate();
				return currentBallon != null;
			}
			if(changeRadius)
			{
				float range = Protocol.distanceForGeoPoint(gPoint, projection.fromPixels(
						(int)event.getX(), 
						(int)event.getY()));
				// The new radius is applied only if it still projects to at least 1.2 (follow
				// mode) or 1.5 (other modes) marker heights in pixels, so the circle cannot shrink
				// under the marker. Example: radiusWhenClick 400 m, rangeWhenClick 200 m, finger
				// now 300 m away gives 400 * 300 / 200 = 600 m.
				if(drawMode == MODE_FOLLOWMODE_MYLOCATION && minRadius(range, 1.2) || drawMode != MODE_FOLLOWMODE_MYLOCATION && minRadius(range, 1.5))
				{
					radius = radiusWhenClick * range / rangeWhenClick;
				}
				
				// 半徑上限
				if(drawMode != MODE_FOLLOWMODE_MYLOCATION && radius > MAXVALUE_RADIUS)
				{
					radius = MAXVALUE_RADIUS;
				}
				
				setMessage(gPoint.getLongitudeE6(), gPoint.getLatitudeE6(), radius);
				
				if(drawMode == MODE_FOLLOWMODE_MYLOCATION)
				{
					//跟隨模式會隨著半徑的大小數據而有所改變
					try
					{
						// In follow mode each resize re-evaluates which trackers are inside the
						// circle and pushes the new text to the radius listener; any exception is
						// logged and the gesture continues.
						updateTrackerInRadius();
						if(radiusChangeListener != null)
						{
							radiusChangeListener.onRadiusChange(message);
						}
					}
					catch(Exception exception)
					{
						LogUtility.d(getClass().getSimpleName(), "", "跟隨模式變範圍的部分有問題。");
					}
				}
				mapView.invalidate();
				return changeRadius;
			}
		}
		else
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			if(event.getEventTime() - timeCurrentTouch > touchTimeUpperLimit && event.getEventTime() - timeCurrentTouch < touchTimeLowerLimit)
			{
				return false;
			}
			
			// RADIUS_END is sent on every release that reaches here, so the listener learns a
			// gesture ended even when nothing changed.
			if(radiusChangeListener != null)
			{
				radiusChangeListener.onRadiusChange(RADIUS_END);
			}
			
			if(isOnBallon(event, mapView))
			{
				currentBallon = null;
				changeRadius = false;
				if(mapChangeListener != null)
				{
					mapChangeListener.onLocationChange(gPoint);
				}
				return true;
			}
			else
			if(addBalloon)
			{
				changeRadius = false;
				// Places the centre at the release point, completing the tap armed on ACTION_DOWN.
				gPoint = projection.fromPixels(
						(int)event.getX(), 
						(int)event.getY());
				mapView.invalidate();
				addBalloon = false;
				if(mapChangeListener != null)
				{
					mapChangeListener.onLocationChange(gPoint);
				}
				return false;
			}
		}
		// Any event not handled above ends the gesture and frees the shared claim so other
		// overlays can respond.
		currentBallon = null;
		changeRadius = false;
		addBalloon = false;
		return false;
	}
	
	@Override
	public synchronized boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		// Paints this overlay's own content first, then lets the base class add its layer on top.
		draw(canvas, mapView, shadow);
		return super.draw(canvas, mapView, shadow, when);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		projection = mapView.getProjection();
		if(gPoint == null)
		{
			super.draw(canvas, mapView, shadow);
			return;
		}
		
		// Projected to screen pixels every frame because the projection changes as the map pans
		// and zooms.
		float xPoint = geoToPoint(gPoint).x;
		float yPoint = geoToPoint(gPoint).y;
		if(paintInDraw == null)
		{
			paintInDraw = new Paint();
		}
		paintInDraw.setAntiAlias(true);
		// Enabled circles are red at alpha 50 and disabled ones blue at alpha 35; the outline
		// below reuses the same colour at alpha 120.
		if(isEnable)
		{
			paintInDraw.setStrokeWidth(1);
			paintInDraw.setColor(0xFFEE2C2C);
			paintInDraw.setStyle(Paint.Style.FILL_AND_STROKE);
			paintInDraw.setAlpha(50);
		}
		else
		{
			paintInDraw.setStrokeWidth(1);
			paintInDraw.setColor(0xFF6666FF);
			paintInDraw.setStyle(Paint.Style.FILL_AND_STROKE);
			paintInDraw.setAlpha(35);
		}
		canvas.drawCircle(xPoint, yPoint, metersToRadius(), paintInDraw);
				
		paintInDraw.setStyle(Paint.Style.STROKE);
		paintInDraw.setAlpha(120);
		canvas.drawCircle(xPoint, yPoint, metersToRadius(), paintInDraw);

		// The info window appears in geofence mode while the circle is resized or the marker is
		// held, and in any mode when setShowWindow(true) was called.
		if((changeRadius && drawMode == MODE_GEOFENCE) || (currentBallon == this && drawMode == MODE_GEOFENCE) || isShowWindow)
		{
			drawInfoWindow(canvas, geoToPoint(gPoint), windowWidth);
		}
		drawBallonSelf(canvas, xPoint, yPoint);
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public synchronized void onSensorChanged(int what, float[] values)
	{
		super.onSensorChanged(what, values);
	}
	
	/**
	 * Empty on purpose so the base class draws no compass even when enableCompass is active.
	 */
	@Override
	protected void drawCompass(Canvas canvas, float bearing)
	{
	}
	
	/**
	 * The live marker is centred on the point and rotated through the drawable level (LEVEL *
	 * angle, so angle 10 gives level 270); geofence markers are anchored at their bottom edge, 5
	 * pixels below the point.
	 */
	private void drawBallonSelf(Canvas canvas, float xPoint, float yPoint)
	{
		if(drawMode == MODE_LIVE_MYLOCATION)
		{
			Point currentPoint = new Point();
			projection.toPixels(gPoint, currentPoint);
			drawable.setLevel((int)(LEVEL * angle));
			drawAt(canvas, drawable, (int)xPoint - drawable.getIntrinsicWidth() / 2, (int)yPoint - drawable.getIntrinsicHeight() / 2, false);
		}
		else
		if(drawMode == MODE_FOLLOWMODE_MYLOCATION)
		{
			drawAt(canvas, drawable, (int)xPoint - drawable.getIntrinsicWidth() / 2, (int)yPoint - drawable.getIntrinsicHeight() / 2, false);
		}
		else
		if(drawMode == MODE_GEOFENCE || drawMode == MODE_LIVE_GEOFENCE)
		{
			drawAt(canvas, drawable, (int)xPoint - drawable.getIntrinsicWidth() / 2, (int)yPoint - drawable.getIntrinsicHeight() + 5, false);
		}
	}
	
	/**
	 * Compares geographic distance, not pixels, so the hit area tracks the true circle at every
	 * zoom.
	 */
	private boolean isInRadius(MotionEvent event, MapView mapView)
	{
		float range = Protocol.distanceForGeoPoint(gPoint,
				projection.fromPixels((int)event.getX(), (int)event.getY()));
		return range <= radius;
	}
	
	/**
	 * Hit box is picWidth wide centred on the point and picHeight tall above it, matching a
	 * bottom-anchored marker.
	 */
	private boolean isOnBallon(MotionEvent event, MapView mapView)
	{
		int x = (int)event.getX();
		int y = (int)event.getY();
		return (x >= geoToPoint(gPoint).x - picWidth / 2 && x <= geoToPoint(gPoint).x + picWidth / 2) &&
			   (y >= geoToPoint(gPoint).y - picHeight && y <= geoToPoint(gPoint).y);
	}
	
	private float metersToRadius()
	{
		// The scale is taken at the equator, so radius is stretched by the point's latitude.
		return (float)(projection.metersToEquatorPixels(radius) / Math.cos(Math.toRadians(gPoint.getLatitudeE6() / 1E6)));
	}
	
	/**
	 * Lays the message out in fixed-width rows and draws it in a rounded box above the marker.
	 */
	private void drawInfoWindow(Canvas canvas, Point point, int winWidth)
	{
		int charSize = 10;
		int textSize = 20;
		int leftRightPadding = 5;
		int upDownPadding = 16;
		if(paintInfoWindow == null)
		{
			paintInfoWindow = new Paint();
		}
		paintInfoWindow.setAntiAlias(true);
		paintInfoWindow.setTextSize(textSize);
		paintInfoWindow.setARGB(155, 247, 247, 247);
		paintInfoWindow.setStyle(Paint.Style.FILL);
		
		int lineWidth = winWidth - leftRightPadding * 2;
		// With winWidth 200 and padding 5 each row holds 190 / 10 = 19 characters; a row is cut
		// when it reaches that count.
		int lineCharCount = lineWidth / charSize;
		ArrayList<String> alRows = new ArrayList<String>();
		char c;
		String currentRow = "";
		
		for(int i = 0 ; i < message.length() ; ++i)
		{
			c = message.charAt(i);
			
			if(c == '\n')
			{
				// Consecutive newlines produce no empty rows, since an empty current row is not
				// added.
				if(currentRow.length() > 0)
				{
					alRows.add(currentRow);
				}
				currentRow = "";
			}
			else
			{
				currentRow += c;
			}
			
			if(currentRow.length() == lineCharCount)
			{
				alRows.add(currentRow);
				currentRow = "";
			}
		}
		if(currentRow.length() > 0)
		{
			alRows.add(currentRow);
		}
		
		int lineCount = alRows.size();
		// Three rows give 3 * 20 + 16 * 2 = 92 pixels of height.
		int winHeight = lineCount * textSize + upDownPadding * 2;
		
		int x1 = point.x - winWidth / 2;
		// Window bottom sits 1.1 marker heights above the point, so it clears the marker.
		int y1 = (int)(point.y - picHeight * 1.1 - winHeight);
		int x2 = x1 + winWidth;
		int y2 = y1 + winHeight;
		RectF r = new RectF(x1, y1, x2, y2);
		canvas.drawRoundRect(r, arcR, arcR, paintInfoWindow);
		
		paintInfoWindow.setARGB(255, 25, 25, 25);
		paintInfoWindow.setStyle(Paint.Style.STROKE);
		paintInfoWindow.setStrokeWidth(2);
		canvas.drawRoundRect(r, arcR, arcR, paintInfoWindow);
		
		paintInfoWindow.setStrokeWidth(0);
		paintInfoWindow.setARGB(255, 10, 10, 10);
		int lineY = y1 + upDownPadding + textSize;
		for(String lineStr : alRows)
		{
			canvas.drawText(lineStr, x1 + leftRightPadding, lineY, paintInfoWindow);
			lineY += textSize;
		}
	}
	
	private Point geoToPoint(GeoPoint gPoint)
	{
		Point p = new Point();
		return projection.toPixels(gPoint, p);
	}
	
	private GeoPoint pointToGeo(Point point)
	{
		return projection.fromPixels(point.x, point.y);
	}
	
	private boolean minRadius(float range, double minScaleRate)
	{
		// Projects the proposed radius to pixels and compares it with the marker height times
		// minScaleRate; the meters are converted at equator scale.
		return projection.metersToEquatorPixels(radiusWhenClick * range / rangeWhenClick) >= picHeight * minScaleRate;
	}
	
	/**
	 * Setting the provider to null afterwards turns later enableGPS and disableGPS calls into
	 * no-ops.
	 */
	public void clearService()
	{
		if(gpsProviderAdapter != null)
		{
			gpsProviderAdapter.onDestory();
			gpsProviderAdapter = null;
		}
		
		disableMyLocation();
		disableCompass();
	}
	
	public GeoPoint getGeoPoint()
	{
		return gPoint;
	}
	
	public void setGeoPoint(GeoPoint gPoint)
	{
		this.gPoint = gPoint;
	}
	
	/**
	 * Coordinates are E6 integers shown to three decimals, so 121500000 becomes 121.500. Radii
	 * over 1000 m switch to kilometres: 1500 shows as 1.50 with the kilometre string, 400 as
	 * 400.00 with the metre string.
	 */
	public void setMessage(int Longitude, int Latitude, float radius)
	{
		String infoRadius = "";		
		
		DecimalFormat df = new DecimalFormat("#,##0.000");
		infoRadius = context.getString(R.string.string_info_longitude) + df.format((double)(Longitude) / 1E6) + "\n" + 
				context.getString(R.string.string_info_latitude) + df.format((double)(Latitude) / 1E6) + "\n";
		
		df = new DecimalFormat("#,##0.00");
		if(radius > 1000)
		{
			infoRadius = infoRadius + context.getString(R.string.string_info_radius) + df.format(radius / 1000.0f) + context.getString(R.string.string_info_kilometer);
		}
		else
		{
			infoRadius = infoRadius + context.getString(R.string.string_info_radius) + df.format(radius) + context.getString(R.string.string_info_meter);
		}

		message = infoRadius;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setFocusable(boolean isFocusable)
	{
		this.isFocusable = isFocusable;
	}
	
	public float getRadius()
	{
		return radius;
	}
	
	public void setRadius(float radius)
	{
		this.radius = radius;
	}
	
	public boolean isLiveMyLocationMode()
	{
		return drawMode == MODE_LIVE_MYLOCATION;
	}
	
	public boolean isLiveGeofenceMode()
	{
		return drawMode == MODE_LIVE_GEOFENCE;
	}
	
	public boolean isFollowMode()
	{
		return drawMode == MODE_FOLLOWMODE_MYLOCATION;
	}
	
	public boolean isGeofenceMode()
	{
		return drawMode == MODE_GEOFENCE;
	}
	
	public void setMode(int mode)
	{
		drawMode = mode;
	}
	
	public boolean isShowWindow()
	{
		return isShowWindow;
	}
	
	public void setShowWindow(boolean isShowWindow)
	{
		this.isShowWindow = isShowWindow;
	}
	
	public boolean isEnable()
	{
		return isEnable;
	}
	
	public void setEnable(boolean isEnable)
	{
		this.isEnable = isEnable;
	}

	/**
	 * The fractional part of the offset is dropped before it drives the marker's drawable level.
	 */
	public synchronized void setOrientation(double offset)
	{
		angle = (int)offset;
	}
	
	/**
	 * Public variant of the touch test for an arbitrary point, using the current centre and
	 * radius.
	 */
	public boolean isInRadius(GeoPoint geoPoint)
	{
		float range = Protocol.distanceForGeoPoint(gPoint, geoPoint);
		return range <= radius;
	}
	
	public void setOnMapChangeListener(OnMapChangeListener listener)
	{
		this.mapChangeListener = listener;
	}
	
	public void setOnRadiusChangeListener(OnRadiusChangeListener listener)
	{
		this.radiusChangeListener = listener;
	}
	
	public void enableGPS()
	{
		if(gpsProviderAdapter != null)
		{
			gpsProviderAdapter.setOnLocationChangeListener(gpsListener);
			gpsProviderAdapter.requestLocation();
		}
	}
	
	public void disableGPS()
	{
		if(gpsProviderAdapter != null)
		{
			gpsProviderAdapter.removeOnLocationChangeListener();
		}
	}

	/**
	 * Adding and removing go straight to the map's overlay list; the map is not redrawn here.
	 */
	public void enableShowInOverlay()
	{
		mapView.getOverlays().add(this);
	}
	
	public void disableShowInOverlay()
	{
		mapView.getOverlays().remove(this);
	}
	
	/**
	 * Reads the map view's tag as the list of tracker overlays. Trackers closer than the radius
	 * get follow-mode status on and the rest off, but selected trackers are left as they are. A
	 * missing tag returns early, and a null pointer exception ends the update without changes to
	 * the remaining items.
	 */
	public void updateTrackerInRadius()
	{
		try
		{
			@SuppressWarnings("unchecked")
			ArrayList<TrackerItemOverlay> trackerList = (ArrayList<TrackerItemOverlay>) mapView.getTag();
			
			if(trackerList == null)
			{
				return;
			}
			for(TrackerItemOverlay trackerItem : trackerList)
			{
				if(Protocol.distanceForGeoPoint(gPoint, trackerItem.getGeoPoint()) < radius)
				{
					if(!trackerItem.IsSelected()){
						trackerItem.EnableFollowModeStatus(true);
					}
				}
				else if(!trackerItem.IsSelected()){
					trackerItem.EnableFollowModeStatus(false);
				}
			}
		}
		catch(NullPointerException exception)
		{
			
		}		
	}

}
