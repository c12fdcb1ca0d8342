/*
 * Draws one marker per tracker on a MapView and manages a single shared info window
 * (TrackerItemView) for the focused tracker. addPoint creates or updates nodes, keeping a list in
 * insertion order for index lookups and a map keyed by tracker id. refresh() must then run so that
 * ItemizedOverlay rebuilds its items from size() and createItem(). In focus-only mode those two
 * methods expose just the focused tracker. The focused node's buttons can request guidance through
 * the listener, open street view or dial the tracker's phone. Tapping the window fetches the
 * address by reverse geocoding in the background.
 */
package com.pribenex.tracker.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pribenex.tracker.GlobalVariable;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.protocol.Protocol;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AllTrackerOverlay extends ItemizedOverlay<OverlayItem> {
	public static int DEFAULTMARKER_RESOURCEID_ENABLE = R.drawable.ic_event_tracker_enabled;
	public static int DEFAULTMARKER_RESOURCEID_DISABLE = R.drawable.ic_event_tracker_selected;
	static String STATUS_ENABLE = "開啟功能";
	static String STATUS_DISABLE = "關閉功能";

	/**
	 * The list gives createItem its index order, and the map finds nodes by tracker id. addPoint
	 * and cleanAllPoint always change both together.
	 */
	private ArrayList<TrackerOverlayNode> trackerList = new ArrayList<TrackerOverlayNode>();
	private HashMap<Long, TrackerOverlayNode> trackerMap = new HashMap<Long, TrackerOverlayNode>();
	private Geocoder geoCoder;
	private TrackerItemView trackerView;
	private MapView mapView;
	private boolean isFocusOnly = false;
	/**
	 * -1 means no tracker is focused. setFocusedTracker ignores negative ids, so this value cannot
	 * be set back to -1 through it.
	 */
	private long trackerFocused = -1;
	private OnGuideRequestedListener listener;

	public interface OnGuideRequestedListener {
		public static final int CAR_MODE = 0;
		public static final int WALK_MODE = 1;

		void onGuideRequested(GeoPoint destination, int mode);
	}

	@Override
	protected OverlayItem createItem(int index) {
		synchronized (this) {
			// In focus-only mode size() is 0 or 1, so every index maps to the focused node.
			if (isFocusOnly) {
				return trackerMap.get(trackerFocused);
			} else
				return trackerList.get(index);
		}
	}

	@Override
	public int size() {
		synchronized (this) {
			if (isFocusOnly)
				return (null == trackerMap.get(trackerFocused) ? 0 : 1);
			else
				return trackerList.size();
		}
	}

	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		// super.onTap is true when an item was hit, and it then calls onTap(int). The result is
		// inverted: a tap on empty map closes the info window and consumes the event. A tap on a
		// marker returns false, so the event is not consumed here.
		boolean touched = super.onTap(geoPoint, mapView);
		if (!touched) {
			closeInfo();
			touched = true;
		} else {
			touched = false;
		}

		return touched;
	}

	@Override
	protected boolean onTap(int index) {
		synchronized (this) {
			// Focusing the already focused tracker unfocuses and then refocuses it, which
			// reinstalls its listeners and shows the window again.
			if (isFocusOnly)
				setFocusedTracker(trackerFocused);
			else
				setFocusedTracker(trackerList.get(index).getTrackerID());

			return true;
		}
	}

	protected String getAddress(GeoPoint geoPoint) {
		String resultAddress = "";
		if (null == geoPoint) {
			resultAddress = mapView.getResources().getString(R.string.text_info_nonAddress);
		} else {
			try {
				// Geocoder takes degrees, so microdegrees are divided by 1E6: 25033000 becomes
				// 25.033. This call can block, which is why it is only reached from the AsyncTask
				// below.
				List<Address> listAddress = geoCoder.getFromLocation(geoPoint.getLatitudeE6() / 1E6,
						geoPoint.getLongitudeE6() / 1E6, 1);

				if (null != listAddress && listAddress.size() > 0) {
					Address address = listAddress.get(0);
					// All address lines are joined with no separator. No result or any exception
					// yields text_info_nonAddress.
					for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i)
						resultAddress += address.getAddressLine(i);
				} else {
					resultAddress = mapView.getResources().getString(R.string.text_info_nonAddress);
				}
			} catch (Exception e) {
				LogUtility.e(this.getClass().getSimpleName(), "getAddress", "IOException: " + e.toString());
				resultAddress = mapView.getResources().getString(R.string.text_info_nonAddress);
			}
		}

		return resultAddress;
	}

	public void cleanAllPoint() {
		trackerMap.clear();
		trackerList.clear();
	}

	/**
	 * Returns true only when a new node is created. An existing node is updated in place and the
	 * method returns false. A new node needs both profiles. Its speed is not set, so it keeps the
	 * default 0.
	 */
	public boolean addPoint(TrackerPointProfile pointProfile, TrackerProfile trackerProfile) {
		boolean isNewAdd = false;
		TrackerOverlayNode tracker = null;
		long trackerID = pointProfile.getTrackerID();

		if (null != (tracker = trackerMap.get(trackerID))) {
			if (null != trackerProfile)
				tracker.setTrackerProfile(trackerProfile);
			if (null != pointProfile) {
				tracker.setTime(pointProfile.getDate());
				tracker.setSpeed(pointProfile.getSpeed());
				// This runs after time and speed are set, because setGeoPoint redraws the focused
				// window with those values.
				tracker.setGeoPoint(pointProfile.getGeoPoint());
			}

		} else if (null != pointProfile && null != trackerProfile) {
			isNewAdd = true;
			tracker = new TrackerOverlayNode(trackerView, pointProfile.getGeoPoint(), trackerProfile, mapView);
			tracker.setTime(pointProfile.getDate());
			trackerList.add(tracker);
			trackerMap.put(trackerID, tracker);
		} else {
			return false;
		}

		// The focused id may have been stored before its node existed, so a node created later
		// still gets the focus. setFocused(true) does nothing for a node that is already focused.
		if (trackerID == trackerFocused) {
			tracker.setFocused(true);
		}

		return isNewAdd;
	}

	public boolean getFocusOnly() {
		return isFocusOnly;
	}

	/**
	 * size() and createItem() read this flag, so refresh() must follow for the map to change.
	 */
	public void setFocusOnly(boolean isFousOnly) {
		this.isFocusOnly = isFousOnly;
	}

	public void setFocusedTracker(long trackerID) {
		if (trackerID >= 0) {
			TrackerOverlayNode tracker = null;
			TrackerOverlayNode trackerForceused = trackerMap.get(trackerFocused);

			if (null != trackerForceused) {
				trackerForceused.setFocused(false);
				trackerView.closeInfo();
			}

			tracker = trackerMap.get(trackerID);
			if (null != tracker) {
				tracker.setFocused(true);
				trackerView.showInfo();
			}

			// The id is stored even when no node exists yet, and addPoint applies the focus once
			// that tracker arrives.
			trackerFocused = trackerID;
		}
	}

	public void closeInfo() {
		trackerView.closeInfo();
	}

	public AllTrackerOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom anchors the marker's bottom centre on its point.
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		trackerView = new TrackerItemView(mapView);
		geoCoder = new Geocoder(mapView.getContext(), Locale.getDefault());
	}

	public void setOnGuideRequestedListener(OnGuideRequestedListener listener) {
		this.listener = listener;
	}

	/**
	 * All nodes share the overlay's one trackerView. Each node keeps two prerendered markers and
	 * installs its own listeners into the view when it gains focus.
	 */
	public class TrackerOverlayNode extends OverlayItem {
		private GeoPoint currentGeoPoint;
		private TrackerProfile trackerProfile;
		private boolean isFocused = false;
		private Drawable bitmapFocused;
		private Drawable bitmapUnFocused;
		private long time;
		private float speed;

		View.OnClickListener buttonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String callPhone;
				Intent intent;
				switch (v.getId()) {
				case R.id.imageButton_Guide_Car:
					// Guidance requests are dropped when no listener is set.
					if (null != listener)
						listener.onGuideRequested(currentGeoPoint, OnGuideRequestedListener.CAR_MODE);
					break;
				case R.id.imageButton_Guide_Walk:
					if (null != listener)
						listener.onGuideRequested(currentGeoPoint, OnGuideRequestedListener.WALK_MODE);
					break;
				case R.id.imageButton_street:
					// The street view URI takes degrees, so microdegrees are divided by 1E6.
					String strUri = "google.streetview:cbll=" + (currentGeoPoint.getLatitudeE6() / 1E6) + "," + (currentGeoPoint.getLongitudeE6() / 1E6);

					intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));

					try {
						// Any exception from startActivity, for example when no app handles the
						// URI, is ignored, so the tap then does nothing.
						mapView.getContext().startActivity(intent);
					} catch (Exception e) {
					}

					break;
				case R.id.imageButton_call:
					callPhone = trackerProfile.getPhoneNumber();
					if (null != callPhone && !callPhone.equals("")) {
						// ACTION_DIAL only opens the dialer with the number. An empty or null
						// number does nothing.
						mapView.getContext().startActivity(new Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + callPhone)));
					}
					break;
				}
			}
		};

		View.OnClickListener infoWindowListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the window currently shows info, the address is cleared and a background
				// geocode starts before switchWindow toggles the view.
				if (trackerView.isShowInfo()) {

					trackerView.resetLocationAddress();
					new AsyncTask<String, String, String>() {

						@Override
						protected String doInBackground(String... arg0) {
							String locationAddress = null;
							if (null != currentGeoPoint) {
								locationAddress = getAddress(currentGeoPoint);
								// The address comes back through publishProgress, so it is set on
								// the UI thread. doInBackground itself returns null.
								publishProgress(locationAddress);
							}
							return null;
						}

						protected void onProgressUpdate(String... progress) {
							if (null != progress[0]) {
								trackerView.setLocationAddress(progress[0]);
							}
							super.onProgressUpdate(progress);
						}

					}.execute("");
				}
				trackerView.switchWindow();
			}
		};

		public TrackerOverlayNode(TrackerItemView pointView, GeoPoint geoPoint, TrackerProfile trackerProfile, MapView mapView) {
			super(geoPoint, "", "");
			this.currentGeoPoint = geoPoint;
			this.trackerProfile = trackerProfile;
			// initMarker must run first because it creates both drawables. The window is raised by
			// the marker height so that it sits above the marker.
			initMarker(mapView);
			setMarker(boundCenterBottom(isFocused ? bitmapFocused : bitmapUnFocused));
			pointView.setLayoutOffset(0, -bitmapFocused.getIntrinsicHeight());
			pointView.setPoint(currentGeoPoint);
		}

		public GeoPoint getPoint() {
			return currentGeoPoint;
		}

		public long getTrackerID() {
			// onTap(int) uses this id to look up trackerMap, which addPoint keys by the point
			// profile's tracker id.
			return trackerProfile.getPrivateKey();
		}

		public void setFocused(boolean enable) {
			// Only a change of state does any work. Gaining focus takes over the shared window and
			// fills it with name, position and speed.
			if (isFocused != enable) {
				isFocused = enable;
				if (enable) {

					trackerView.setOnClickListener(infoWindowListener);
					trackerView.setButtonClickListener(buttonClick);
					trackerView.setPoint(currentGeoPoint);
					trackerView.setInfo(
							trackerProfile.getUserName(),
							"Lat:" + (currentGeoPoint.getLatitudeE6() / 1E6) + " Lon:" + (currentGeoPoint.getLongitudeE6() / 1E6),
							String.format(mapView.getContext().getString(R.string.text_sessionPointInfo_speed), Utility.decimalFormate(speed * 3600.0F / 1000.0F, 2)), time);
				}
				setMarker(boundCenterBottom(enable ? bitmapFocused : bitmapUnFocused));
			}
		}

		public void setGeoPoint(GeoPoint geoPoint) {
			currentGeoPoint = geoPoint;
			// Only the focused node redraws the shared window. getPoint returns this updated point
			// for the marker.
			if (isFocused) {
				Protocol.googleMapToGPRMC(currentGeoPoint.getLatitudeE6(), currentGeoPoint.getLongitudeE6());

				trackerView.setPoint(currentGeoPoint);
				trackerView.setInfo(
						trackerProfile.getUserName(),
						"Lat:" + (currentGeoPoint.getLatitudeE6() / 1E6) + " Lon:" + (currentGeoPoint.getLongitudeE6() / 1E6),
						String.format(mapView.getContext().getString(R.string.text_sessionPointInfo_speed), Utility.decimalFormate(speed * 3600.0F / 1000.0F, 2)), time);
			}
		}

		public void setTrackerProfile(TrackerProfile trackerProfile) {
			this.trackerProfile = trackerProfile;
		}

		public TrackerProfile getTrackerProfile() {
			return trackerProfile;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public void setSpeed(float speed) {
			this.speed = speed;
		}

		public float getSpeed() {
			return speed;
		}

		public TrackerItemView getTrackerView() {
			return trackerView;
		}

		private void initMarker(MapView mapView) {
			View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.trackeritem_layout, null);
			ImageView headImage = (ImageView) view.findViewById(R.id.head_imageview);
			Drawable viewBackGround = view.getBackground();
			int[] drawable_forcused = { android.R.attr.state_selected };
			int[] drawable_unforcused = new int[] {};
			view.setDrawingCacheEnabled(true);
			// With UNSPECIFIED specs the view takes its natural size, and it is then laid out at
			// that size so it can be drawn into the cache.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			view.buildDrawingCache(true);

			// The head image is chosen by indexing accountTypeImageIDs with the user type.
			headImage.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);
			// The selected state gives the focused look, and the empty state set below gives the
			// unfocused one.
			viewBackGround.setState(drawable_forcused);
			// createBitmap copies the cache. destroyDrawingCache then forces the next
			// getDrawingCache to render again with the new background state.
			bitmapFocused = new BitmapDrawable(mapView.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
			view.destroyDrawingCache();
			headImage.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);
			viewBackGround.setState(drawable_unforcused);
			bitmapUnFocused = new BitmapDrawable(mapView.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
			view.setDrawingCacheEnabled(false);
		}
	}

	public void refresh() {
		// populate() rebuilds the items from size() and createItem(). Call it after addPoint,
		// cleanAllPoint or setFocusOnly.
		populate();
	}
}
