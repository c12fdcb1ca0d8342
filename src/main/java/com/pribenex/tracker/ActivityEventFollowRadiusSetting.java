/*
 * Shows a map where the user sets a radius around their own position and starts or stops follow
 * mode for the trackers inside it. onCreate posts createOverlays to the UI-thread handler, which
 * builds the location balloon. Each later location change from the balloon updates the address
 * text and recentres the map. While isMyballoonCreated is set, a location change also posts
 * addTrackerItems, which adds one overlay per tracker at its last recorded point. The OK and
 * Cancel buttons read that overlay list back from the map view's tag, save profiles, and start or
 * stop the follow service. Zoom level and radius are kept in preferences between visits.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.map.MyBallonOverlay;
import com.pribenex.tracker.map.TrackerItemOverlay;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.MapZoomControls;

import greendroid.app.GDMapActivity;
import greendroid.widget.ActionBarItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ActivityEventFollowRadiusSetting extends GDMapActivity {

	public static String ACTION_LOCATION_UPDATE = "com.pribenex.tracker.action_location_update";
	public static String KEY_TRACKER_PROFILE = "key_tracker_profile";

	private Geocoder geoCoder;
	private TextView textViewAddressInfo;
	private LinearLayout zoomControlsView;
	private ImageButton imageButtonCurrentLocation, imageButtonZoomIn,
			imageButtonZoomOut;
	private Button buttonOK, buttonCancel;
	private TrackerDbAdapter trackerDB;
	private ArrayList<TrackerProfile> trackerList;

	private MapView mapView;
	private MapController mapController;
	private List<Overlay> mapOverlays;

	private MyBallonOverlay myLocationBalloon;

	private MapZoomControls mapZoomControls;

	/**
	 * Holds the same overlay instances as trackerHashList, in the order they were added, and is
	 * stored as the map view's tag for the button handlers.
	 */
	ArrayList<TrackerItemOverlay> trackerArray = new ArrayList<TrackerItemOverlay>();
	/**
	 * Keyed by the profile's private key, so a second run of addTrackerItems moves an existing
	 * overlay instead of adding a duplicate.
	 */
	private HashMap<Long, TrackerItemOverlay> trackerHashList = new HashMap<Long, TrackerItemOverlay>();

	/**
	 * Set at the end of createOverlays and cleared at the end of addTrackerItems, so location
	 * changes post addTrackerItems only in between.
	 */
	private boolean isMyballoonCreated = false;

	/**
	 * Created with the activity on the main thread, so every runnable posted here touches views on
	 * the UI thread.
	 */
	private Handler workHandler = new Handler();

	/**
	 * Both runnables write the same text view; showAddressInfo also keeps the last address so the
	 * radius text can be replaced by it.
	 */
	private UpdateInfo showAddressInfo = new UpdateInfo();
	private UpdateInfo showRadiusInfo = new UpdateInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_followmode_layout);

		findViews();
		initData();
		setSystemServices();
		setLinstener();
	}

	@Override
	protected void onStart() {
		checkGPSisEnable();
		// trackerList must be filled here before addTrackerItems runs, because that runnable
		// iterates it without a null check.
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		// Re-applies the zoom level that releaseObject stored in onStop, so returning to the
		// screen keeps the user's zoom.
		mapController.setZoom(Utility.getPreferenceZoomLevelFollow(this));
		super.onResume();
	}

	@Override
	protected void onRestart() {
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		saveData();
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Relies on createOverlays having already run, since myLocationBalloon is only assigned
		// there.
		myLocationBalloon.clearService();
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {

		case R.id.action_bar_help:
			Utility.openHelpDocument(this,
					getString(R.string.uri_helpdocument_followme));
			break;

		default:
			break;
		}
		// The help item is handled here but still passed on to the superclass.
		return super.onHandleActionBarItemClick(item, position);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	private void findViews() {
		mapView = (MapView) findViewById(R.id.googleMap);
		mapController = mapView.getController();
		mapController
				.setZoom(Utility.getPreferenceZoomLevelFollow(ActivityEventFollowRadiusSetting.this));

		textViewAddressInfo = (TextView) findViewById(R.id.textViewAddressInfo);

		buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonOK.setText(getResources().getString(
				R.string.text_followme_buttonStart));
		buttonCancel.setText(getResources().getString(
				R.string.text_followme_buttonStop));

		zoomControlsView = (LinearLayout) findViewById(R.id.zoomControlsView);

		imageButtonCurrentLocation = (ImageButton) findViewById(R.id.imageButtonCurrentLocation);
		imageButtonZoomIn = (ImageButton) findViewById(R.id.imageButtonZoomIn);
		imageButtonZoomOut = (ImageButton) findViewById(R.id.imageButtonZoomOut);
	}

	private void initData() {
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}

		// Posted rather than called directly: the runnable uses mapOverlays, which is only
		// assigned further down in this method, so it must run after onCreate returns.
		workHandler.post(createOverlays);

		geoCoder = new Geocoder(this, Locale.getDefault());

		mapOverlays = mapView.getOverlays();

		mapZoomControls = new MapZoomControls(this, mapView, zoomControlsView,
				imageButtonZoomIn, imageButtonZoomOut);
		mapZoomControls.setZoomControlsDisplay(true);

		addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);

	}

	private void queryDataBase() {
		// The first start casts the returned list; later starts pass the existing list back to be
		// filled.
		if (trackerList == null) {
			trackerList = (ArrayList<TrackerProfile>) trackerDB
					.getAllTrackerList(null, false);
		} else {
			trackerDB.getAllTrackerList(trackerList, false);
		}
	}

	private void setAdapter() {

	}

	private void setSystemServices() {

	}

	private void setLinstener() {
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The radius is stored before the login check, so it persists even when the start
				// is refused.
				Utility.setPreferenceRadius(
						ActivityEventFollowRadiusSetting.this,
						myLocationBalloon.getRadius());

				// 判斷是否登入
				if (!Utility.getPreferenceIsLogin(ActivityEventFollowRadiusSetting.this)) {
					showAlertDialog(null,
							getString(R.string.error_serverAck_noAuth));
					return;
				}

				try {
					// Recomputes which tracker overlays fall inside the current radius before the
					// loop below reads their enabled flags.
					myLocationBalloon.updateTrackerInRadius();
					mapView.invalidate();
				} catch (NullPointerException e) {
				}

				// Only overlays that are enabled have their profiles saved, and at least one of
				// them is needed to start the service.
				Boolean hasEnableTracker = false;
				if (mapView.getTag() != null) {
					ArrayList<TrackerItemOverlay> list = (ArrayList<TrackerItemOverlay>) mapView
							.getTag();
					for (TrackerItemOverlay item : list) {
						if (item.IsEnable()) {
							hasEnableTracker = true;

							TrackerProfile profile = item.getProfile();
							profile.saveToDataBase(ActivityEventFollowRadiusSetting.this);
						}
					}
				}

				// The end time is now plus the tracing interval in minutes times 60000 ms. An
				// interval of 30 puts it 1,800,000 ms ahead, and createOverlays treats follow mode
				// as running while the stored end time is still in the future.
				if (hasEnableTracker) {

					// 計算 追蹤自動結束時間
					long followModeEndingTime = System.currentTimeMillis()
							+ 60000
							* Utility
									.getPreferenceFollowModeTracingTimeInterval(ActivityEventFollowRadiusSetting.this);
					// 設定 追蹤自動結束時間
					Utility.setPreferenceFollowModeEndingTime(
							ActivityEventFollowRadiusSetting.this,
							followModeEndingTime);

					Intent intent = new Intent();
					// Names the service by explicit package and class.
					intent.setComponent(new ComponentName(
							"com.pribenex.tracker",
							"com.pribenex.tracker.services.FollowModeService"));
					startService(intent);

					try {
						// The balloon is switched on only when a tracker was enabled and the
						// service was started.
						myLocationBalloon.setEnable(true);
						mapView.invalidate();
					} catch (NullPointerException e) {

					}
				}

			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 將要結束服務時 將關閉時間歸 0
				Utility.setPreferenceFollowModeEndingTime(
						ActivityEventFollowRadiusSetting.this, 0L);
				// The end time was set to 0 just above, so on the next creation createOverlays
				// sees follow mode as not running.
				stopService(new Intent("com.pribenex.tracker.FOLLOWMODE_SERVICE").setPackage(getPackageName()));

				// Profiles with follow on are toggled off and saved, and every overlay is disabled
				// whatever its previous state.
				if (mapView.getTag() != null) {
					ArrayList<TrackerItemOverlay> list = (ArrayList<TrackerItemOverlay>) mapView
							.getTag();
					for (TrackerItemOverlay item : list) {
						TrackerProfile profile = item.getProfile();
						if (profile.isFollowEnable()) {
							profile.switchTrackerFollowModeState();
							profile.saveToDataBase(ActivityEventFollowRadiusSetting.this);
						}
						item.setIsEnable(false);
					}
				}
				try {
					myLocationBalloon.setEnable(false);
					mapView.invalidate();
				} catch (NullPointerException e) {

				}
			}
		});

		this.imageButtonCurrentLocation
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramView) {
						// The balloon has no point until a location arrives, so the tap does
						// nothing before then.
						GeoPoint location = myLocationBalloon.getGeoPoint();
						if (location != null)
							mapView.getController().animateTo(location);
					}
				});

		imageButtonZoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.zoomIn();
			}
		});

		imageButtonZoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.zoomOut();
			}
		});
	}

	private void renderUI() {
	}

	/**
	 * Runs on every onStart while GPS is off: the positive button opens location settings and the
	 * negative one closes this screen.
	 */
	private void checkGPSisEnable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gps_enabled) {
			showAlertDialogWithCancel(
					getString(R.string.dialog_title_askingGPSEnable),
					R.string.dialog_message_askingGPSEnable,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								finish();
								break;
							}
						}
					});
		}
	}

	/**
	 * Converts microdegrees to degrees, for example 25033000 to 25.033, and asks the geocoder for
	 * one address. A null point, an empty result or an IOException all yield the no-address text.
	 */
	protected String getAddress(GeoPoint p) {
		String retorno = "";
		if (p == null)
			retorno = mapView.getResources().getString(
					R.string.text_info_nonAddress);
		else {
			try {
				double lat = p.getLatitudeE6() / 1.0E6D;
				double lng = p.getLongitudeE6() / 1.0E6D;
				List<Address> listaEnderecos = geoCoder.getFromLocation(lat,
						lng, 1);
				if ((listaEnderecos == null) || (listaEnderecos.size() <= 0))
					retorno = mapView.getResources().getString(
							R.string.text_info_nonAddress);
				else {
					Address endereco = listaEnderecos.get(0);
					// The bound is inclusive. When the address has no lines,
					// getMaxAddressLineIndex is -1, so the loop is skipped and an empty string is
					// returned. Lines are joined with no separator.
					for (int i = 0; i <= endereco.getMaxAddressLineIndex(); i++)
						retorno = retorno + endereco.getAddressLine(i);
				}
			} catch (IOException e) {
				LogUtility.e(getClass().getSimpleName(), "getAddress", "IOException: " + e.toString());
				retorno = mapView.getResources().getString(
						R.string.text_info_nonAddress);
			}
		}
		return retorno;
	}

	private void saveData() {

	}

	private void releaseObject() {
		// Stores the zoom level that onResume reads back.
		Utility.setPreferenceZoomLevelFollow(
				ActivityEventFollowRadiusSetting.this, mapView.getZoomLevel());
	}

	private void restoreObject() {

	}

	private Runnable createOverlays = new Runnable() {

		@Override
		public void run() {
			// The progress dialog is dismissed in the location listener once addTrackerItems has
			// been posted.
			showProgressDialog(
					getString(R.string.text_followme_progress_getLocation));
			long followModeEndingTime = Utility.getPreferenceFollowModeEndingTime(ActivityEventFollowRadiusSetting.this);
			// The last argument is true when the stored end time is still ahead, meaning follow
			// mode was left running.
			myLocationBalloon = new MyBallonOverlay(
					ActivityEventFollowRadiusSetting.this, mapView, MyBallonOverlay.DEFAULT_RADIUS, followModeEndingTime > System.currentTimeMillis());
			myLocationBalloon.setMode(MyBallonOverlay.MODE_FOLLOWMODE_MYLOCATION);
			// Inserted at index 0 so it is drawn beneath the tracker overlays that are appended
			// later.
			mapOverlays.add(0, myLocationBalloon);
			// Replaces the default radius from the constructor with the radius the user saved.
			myLocationBalloon.setRadius(Utility
					.getPreferenceRadius(ActivityEventFollowRadiusSetting.this));
			myLocationBalloon
					.setOnMapChangeListener(new MyBallonOverlay.OnMapChangeListener() {

						@Override
						public void onLocationChange(GeoPoint geoPoint) {
							showAddressInfo.setUpdateDataInfo(getAddress(geoPoint));
							workHandler.post(showAddressInfo);
							mapView.getController().animateTo(
									myLocationBalloon.getGeoPoint());
							mapView.postInvalidate();

							if (isMyballoonCreated) {
								workHandler.post(addTrackerItems);
								dismissProgress();
							}
						}
					});

			myLocationBalloon
					.setOnRadiusChangeListener(new MyBallonOverlay.OnRadiusChangeListener() {
						@Override
						public void onRadiusChange(String message) {
							// A RADIUS_END message restores the last address text instead of
							// showing radius text.
							if (message != "RADIUS_END") {
								showRadiusInfo.setUpdateDataInfo(message);
							} else {
								showRadiusInfo
										.setUpdateDataInfo(showAddressInfo
												.getUpdateDataInfo());
							}
							workHandler.post(showRadiusInfo);
						}
					});

			// Set last, so the first location change after this builds the tracker overlays.
			isMyballoonCreated = true;
		}
	};

	/**
	 * Carries a string to the address text view; it is posted through workHandler so setText runs
	 * on the main thread.
	 */
	private class UpdateInfo implements Runnable {

		String updateDataInfo = "";

		@Override
		public void run() {
			textViewAddressInfo.setText(updateDataInfo);
		}

		public String getUpdateDataInfo() {
			return updateDataInfo;
		}

		public void setUpdateDataInfo(String updateDataInfo) {
			this.updateDataInfo = updateDataInfo;
		}
	}

	/**
	 * For each tracker's last point, an existing overlay is moved and enabled if it is inside the
	 * radius; it is never disabled here. A new overlay is created, and when it falls inside the
	 * radius its follow mode is turned on in memory and it is enabled; saving happens only on OK.
	 */
	private Runnable addTrackerItems = new Runnable() {

		@Override
		public void run() {
			for (TrackerProfile profile : trackerList) {
				long keyID = profile.getPrivateKey();

				// 取得最後一筆座標紀錄
				TrackerPointProfile profilePath = (TrackerPointProfile) trackerDB
						.getTrackerPathLastPoint(keyID);
				// Trackers with no recorded point get no overlay.
				if (profilePath == null)
					continue;

				// 判斷是否已存在
				if (trackerHashList.containsKey(profile.getPrivateKey())) {
					GeoPoint geoPoint = new GeoPoint(profilePath.getLat(),
							profilePath.getLon());
					// 更新座標資訊
					trackerHashList.get(profile.getPrivateKey()).setGeoPoint(
							geoPoint);

					// 更新面板資訊
					if (myLocationBalloon.isInRadius(geoPoint)) {
						trackerHashList.get(profile.getPrivateKey())
								.setIsEnable(true);
					}
				} else {
					// 建立overlays
					GeoPoint geoPoint = new GeoPoint(profilePath.getLat(),
							profilePath.getLon());
					TrackerItemOverlay tracker = new TrackerItemOverlay(
							profile, geoPoint, mapView,
							TrackerItemOverlay.MODE_FOLLOWME);

					// 如果在範圍外 則enable為false
					if (myLocationBalloon.isInRadius(geoPoint)) {
						// 如果在範圍內 則更新自動追蹤狀態
						if (!profile.isFollowEnable())
							profile.switchTrackerFollowModeState();

						tracker.setIsEnable(true);
					}

					// 更新覆蓋物
					trackerHashList.put(profile.getPrivateKey(), tracker);
					trackerArray.add(tracker);
					mapOverlays.add(tracker);

				}

			}
			mapView.invalidate();
			// The tag is reset on each run; clearing the flag means later location changes only
			// update the address and the map centre.
			mapView.setTag(trackerArray);
			isMyballoonCreated = false;
		}
	};

}
