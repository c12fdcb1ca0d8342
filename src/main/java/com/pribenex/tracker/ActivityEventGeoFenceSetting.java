/*
 * Lets the user place and size a geofence circle for one tracker on a map, then stores it and,
 * when needed, sends it to the device. onStart reads the tracker profile from the intent and picks
 * a start point: the stored fence acknowledgment, else the tracker's last path point, else the
 * network provider's last known location, else a fixed default point. It then posts two runnables
 * on a handler, one to show that point's address and one to build the balloon overlay, whose
 * location changes start a background address lookup that refreshes the label and the shared
 * streetAddress field. The confirm button turns the balloon's position into GPRMC strings and
 * either saves at once or waits for the device's acknowledgment before saving and finishing.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.Protocol;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.map.MyBallonOverlay;
import com.pribenex.tracker.map.TrackerItemOverlay;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.MapZoomControls;

import greendroid.app.GDMapActivity;
import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Locale;

public class ActivityEventGeoFenceSetting extends GDMapActivity {

	/**
	 * Intent extra keys; only KEY_TRACKER_PROFILE is read in this file, by queryDataBase, which
	 * expects a serialized TrackerProfile under it.
	 */
	static String KEY_TRACKER_LIST = "key_tracker_list";
	static String KEY_TRACKER_LIST_POSITION = "key_tracker_list_position";
	static String KEY_PRIVATEKEY_TRACKER_PROFILE = "key_privatekey_tracker_profile";
	static String KEY_TRACKER_PROFILE = "key_tracker_profile";

	private TrackerProfile trackerProfile;
	private DeviceInfoProfile deviceInfoProfile;
	private TrackerIOInterface trackerIO;
	private TrackerDbAdapter trackerDB;

	private MapView mapView;
	private MapController mapController;
	private LinearLayout zoomControlsView;
	private MapZoomControls mapZoomControls;
	private ImageButton imageButtonCurrentLocation, imageButtonZoomIn,
			imageButtonZoomOut;
	private Geocoder geoCoder;
	private TextView textViewAddressInfo;
	private List<Overlay> mapOverlays;
	private Button buttonConfirm, buttonCancel;

	/**
	 * Fallback center in microdegrees (E6), used only when there is no stored fence, no path point
	 * and no network location.
	 */
	final GeoPoint DEFAULT_DEVICEINFO_GEO_POINT = new GeoPoint(25045124,
			121512198);
	/**
	 * Replaced by the third stored acknowledgment field when a fence was saved before.
	 */
	private float radius = DeviceInfoProfile.DEFAULT_RADIUS_INIT;

	/**
	 * Written by getAddress, which also runs on the AsyncTask worker thread, and read on the main
	 * thread by saveGeoSettingToDB.
	 */
	volatile String streetAddress = ""; // 紀錄位置描述
	/**
	 * Must be set by queryDataBase before buildGeoFenceBalloon runs, since the balloon is built
	 * around it.
	 */
	GeoPoint currentPoint = null; // 紀錄最後位址

	private Handler workHandler = new Handler();
	private MyBallonOverlay balloon;
	private TrackerItemOverlay trackerItemOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_followmode_layout);

		findViews();
		initData();
		setSystemServices();
		setLinstener();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so after a stop the balloon and tracker marker are rebuilt from the
		// intent and database.
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		// Restores the zoom saved by releaseObject, overriding the initial level set in findViews.
		mapController.setZoom(Utility.getPreferenceZoomLevelGeo(this));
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
		// Persists the current zoom so onResume can restore it.
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (trackerDB != null) {
			// Cleared so queryDataBase reopens the adapter if it runs again.
			trackerDB.close();
			trackerDB = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		// The help item is added to the action bar in initData.
		case R.id.action_bar_help:
			Utility.openHelpDocument(this,
					getString(R.string.uri_helpdocument_geofence));
			break;
		default:
			break;
		}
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
		mapView.setClickable(true);
		mapController = mapView.getController();
		// Replaced in onResume by the saved preference.
		mapController.setZoom(16); // 初始化縮放等級

		textViewAddressInfo = (TextView) findViewById(R.id.textViewAddressInfo);

		buttonConfirm = (Button) findViewById(R.id.buttonOK);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);

		zoomControlsView = (LinearLayout) findViewById(R.id.zoomControlsView);
		imageButtonCurrentLocation = (ImageButton) findViewById(R.id.imageButtonCurrentLocation);
		imageButtonZoomIn = (ImageButton) findViewById(R.id.imageButtonZoomIn);
		imageButtonZoomOut = (ImageButton) findViewById(R.id.imageButtonZoomOut);
	}

	private void initData() {
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
		trackerDB = TrackerDbAdapter.getInstance(this);
		// Stays open until onDestroy closes it.
		trackerDB.open();

		geoCoder = new Geocoder(this, Locale.getDefault());
		// This is the map's own overlay list, so adding or removing here changes what the map
		// draws.
		mapOverlays = mapView.getOverlays();

		mapZoomControls = new MapZoomControls(this, mapView, zoomControlsView,
				imageButtonZoomIn, imageButtonZoomOut);
		mapZoomControls.setZoomControlsDisplay(true);

		addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
	}

	private void setSystemServices() {

	}

	private void setLinstener() {
		buttonConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更新位置資訊
				final String[] convertGPS = Protocol
						.googleMapToGPRMC(balloon.getGeoPoint()
								.getLatitudeE6(), balloon.getGeoPoint()
								.getLongitudeE6());

				// Three cases: fence disabled saves locally with flag false and closes; enabled
				// and connected sends the setting and saves only on acknowledgment; enabled but
				// offline shows an alert and saves nothing.
				if (!(ActivityEventGeoFenceSetting.this.trackerProfile
						.isGeoFenceEnable())) {
					// geofecne關閉
					String dataInfo = convertGPS[0] + "," + convertGPS[1]
							+ "," + (int) balloon.getRadius() + ","
							+ "false";
					saveGeoSettingToDB(convertGPS, dataInfo);
					finish();
				} else if (ActivityEventGeoFenceSetting.this.trackerProfile
						.isStatusConnect()) {

					ActivityEventGeoFenceSetting.this
							.showProgressDialog("更新tracker設定...");

					// The radius is sent as a float string, so 150.0 goes out as "150.0" while the
					// database gets "150".
					trackerIO.setGEO(trackerProfile.getPrivateKey(),
							convertGPS[0], convertGPS[1], "" + balloon
									.getRadius(), true,
							new OnMessageAckListenerWithTimeOut() {

								@Override
								public void onMessageReceiver(
										MessageData messageData) {
									// save setting to db
									String dataInfo = convertGPS[0] + ","
											+ convertGPS[1] + ","
											+ (int) (balloon.getRadius())
											+ "," + "true";
									// Saving only after the acknowledgment keeps the database in
									// step with what the device accepted.
									saveGeoSettingToDB(convertGPS, dataInfo);
									dismissProgress();
									finish();
								}

								@Override
								public void onTimeOut(Command command) {

									// On timeout the activity stays open with nothing saved, so
									// the user can try again.
									showAlertDialog(
											null,
											R.string.error_trackerAck_timeout);
									dismissProgress();

									super.onTimeOut(command);
								}

								@Override
								public void sendCommandFail(Command command) {
									// A failed send closes the screen without saving.
									dismissProgress();
									finish();
									super.sendCommandFail(command);
								}

							});
				} else {
					showAlertDialog(null,
							getString(R.string.error_tracker_offline));
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void queryDataBase() {

		// Data init
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
		// 讀取資料
		trackerProfile = (TrackerProfile) getIntent().getSerializableExtra(
				KEY_TRACKER_PROFILE);
		// The geofence record for this tracker; empty acknowledgment data means no fence has been
		// saved yet.
		deviceInfoProfile = trackerProfile
				.getDeviceInfo(this, StandardProtocol.PATTERN_GET_GEO);

		// 讀取設定
		if (!deviceInfoProfile.getAckData().equals("")) {

			// Reads latitude, longitude and radius from fields 0, 1 and 2, matching the string
			// built by the confirm button.
			int[] convertGPS = Protocol.gprmcToGoogleMap(Double
					.parseDouble(deviceInfoProfile.getAckData(0)), Double
					.parseDouble(deviceInfoProfile.getAckData(1)));

			currentPoint = new GeoPoint(convertGPS[0], convertGPS[1]);
			radius = Float.parseFloat(deviceInfoProfile.getAckData(2));

		} else {
			TrackerPointProfile lastPointProfile = (TrackerPointProfile) trackerDB
					.getTrackerPathLastPoint(this.trackerProfile
							.getPrivateKey());

			if (lastPointProfile != null) {
				currentPoint = lastPointProfile.getGeoPoint();
			} else {

				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				Location location = null;
				// Any exception leaves location null, which falls through to the default point.
				try {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (Exception e) {
				}

				if (location == null) {
					currentPoint = DEFAULT_DEVICEINFO_GEO_POINT;
				} else {
					// Degrees are scaled to E6 and truncated, e.g. 12.3456789 becomes 12345678.
					currentPoint = new GeoPoint((int) (location.getLatitude() * 1000000),
							(int) (location.getLongitude() * 1000000));
				}
			}
		}
		// 取得當前所在位置
		showAddressInfo.setUpdateDataInfo(getAddress(currentPoint));
		workHandler.post(showAddressInfo);

		// Posted after the address runnable, so the label is set before the balloon is built, and
		// both run after onStart returns.
		workHandler.post(buildGeoFenceBalloon);

		// 將tracker最後位置加入圖層
		TrackerPointProfile lastPointProfile = (TrackerPointProfile) trackerDB
				.getTrackerPathLastPoint(this.trackerProfile.getPrivateKey());

		TrackerItemOverlay trackerItem = null;
		if (lastPointProfile != null) {
			trackerItem = new TrackerItemOverlay(
					trackerProfile,
					new GeoPoint(lastPointProfile.getLat(),
							lastPointProfile.getLon()), mapView,
					TrackerItemOverlay.MODE_GEOFENCE);
		}

		// Dropping the previous marker first keeps repeated starts from stacking markers.
		mapOverlays.remove(trackerItemOverlay);
		trackerItemOverlay = trackerItem;
		if (trackerItem != null) {
			mapOverlays.add(trackerItem);
		}
	}

	
	private void setAdapter() {

	}

	private void renderUI() {
		buttonConfirm.setText(getString(R.string.text_button_setGeoRadius));
		buttonCancel.setText(getString(R.string.text_button_cancelGeoRadius));
	}

	/**
	 * Asks the geocoder for one result and joins every address line of it with no separator, so
	 * lines "A" and "B" give "AB". An empty result or any exception gives the no-address text and
	 * clears streetAddress.
	 */
	protected String getAddress(GeoPoint geoPoint) {
		int maxLine;
		List<Address> listAddress;
		// streetAddress is cleared when a lookup starts and replaced when it ends, and saveGeoSettingToDB stores it. The stored
		// description is therefore the last address looked up. It stays empty when the lookup
		// fails or finds nothing.
		String address = "";

		try {

			// E6 integers are divided by 1e6 to get degrees.
			listAddress = geoCoder.getFromLocation(
					(double) (geoPoint.getLatitudeE6()) / 1e6,
					(double) (geoPoint.getLongitudeE6()) / 1e6, 1);

			if (listAddress.size() <= 0) {
				streetAddress = "";
				return getString(R.string.text_info_nonAddress);
			}

			if (!listAddress.equals("")) {
				Address ad = listAddress.get(0);
				maxLine = ad.getMaxAddressLineIndex();

				for (int i = 0; i <= maxLine; i++) {
					address += ad.getAddressLine(i);
				}
			} else {
				address = getResources().getString(
						R.string.text_info_nonAddress);
			}
		} catch (Exception e) {

			streetAddress = "";
			return getString(R.string.text_info_nonAddress);
		}
		streetAddress = address;
		return streetAddress;
	}

	private void saveGeoSettingToDB(final String[] convertGPS,
			String interpretation) {
		// Stores whatever streetAddress holds at confirm time, which is empty while a lookup
		// started by a balloon move is still running.
		deviceInfoProfile.setInterpretationMessage(streetAddress);
		deviceInfoProfile.setAckData(interpretation);
		deviceInfoProfile.saveToDataBase(this);
	}

	private void saveData() {
		
	}

	private void releaseObject() {
		Utility.setPreferenceZoomLevelGeo(this, mapView.getZoomLevel());
	}

	private void restoreObject() {
		
	}

	/**
	 * Runnable that copies a preset string into the address label; the text must be set before
	 * posting.
	 */
	private class UpdateInfo implements Runnable {

		String updateDataInfo = "";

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
	 * One shared instance, so each setUpdateDataInfo replaces the text any pending post will show.
	 */
	UpdateInfo showAddressInfo = new UpdateInfo();

	/**
	 * Replaces any existing balloon with a new one at currentPoint and radius, reflecting whether
	 * the fence is enabled.
	 */
	Runnable buildGeoFenceBalloon = new Runnable() {

		@Override
		public void run() {
			mapOverlays.remove(balloon);
			balloon = new MyBallonOverlay(ActivityEventGeoFenceSetting.this,
					currentPoint, mapView, radius,
					trackerProfile.isGeoFenceEnable());

			// Takes longitude before latitude, unlike the GeoPoint constructor.
			balloon.setMessage(currentPoint.getLongitudeE6(),
					currentPoint.getLatitudeE6(), radius);

			balloon.setMode(MyBallonOverlay.MODE_GEOFENCE);

			// 設定位址移到那去要處理
			balloon.setOnMapChangeListener(new MyBallonOverlay.OnMapChangeListener() {

				@Override
				public void onLocationChange(final GeoPoint location) {
					// Cleared at once so a confirm during the lookup cannot store the previous
					// point's address.
					textViewAddressInfo.setText(""); // 清空狀態
					streetAddress = "";

					// Geocoding runs off the main thread; the result reaches the label through
					// onProgressUpdate, which AsyncTask runs on the UI thread.
					new AsyncTask<String, String, String>() {

						@Override
						protected String doInBackground(String... params) {

							if (location != null) {
								String address = getAddress(location);
								publishProgress(address);
							}
							return null;
						}

						@Override
						protected void onProgressUpdate(String... values) {
							if (values[0] != null) {
								textViewAddressInfo.setText(values[0]);

							}
							super.onProgressUpdate(values);
						}

					}.execute("");
				}

			});
			// 定位標記成功後，加入地圖圖層
			mapOverlays.add(balloon);
			// Centers the map on the start point.
			mapController.animateTo(currentPoint); // 將目前位置移到中間
		}

	};
}
