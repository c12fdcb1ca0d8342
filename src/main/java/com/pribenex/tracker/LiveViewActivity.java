/*
 * Shows a live map of the account's trackers, with a gallery to pick one tracker and map overlays
 * for the last point of every tracker, the picked tracker's path and geo-fence, the user's own
 * location and a guide route. onStart loads trackers and points from the database, fills the
 * overlays and registers a listener that draws new path points as they are stored. onStop clears
 * the loaded data and unregisters that listener. Quick action menus toggle layers and rotation
 * modes, and send tracker commands through the IO layer whose replies become toasts. The MapView's
 * overlay list is kept at five fixed slots, and a layer is hidden by putting a shared empty
 * overlay in its slot.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.DataBaseColumnDefine;
import com.pribenex.tracker.database.OnDataBaseChangedListener;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.Protocol;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.map.AllTrackerOverlay;
import com.pribenex.tracker.map.ArrowOverlay;
import com.pribenex.tracker.map.MyBallonOverlay;
import com.pribenex.tracker.map.RotateViewGroup;
import com.pribenex.tracker.map.RouteOverlay;
import com.pribenex.tracker.map.route.GoogleParser;
import com.pribenex.tracker.map.route.Parser;
import com.pribenex.tracker.map.route.Route;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.MapZoomControls;
import com.pribenex.tracker.view.dialog.DialogSMSNotification;
import com.pribenex.tracker.view.dialog.DialogSaveSessionToDB;
import com.pribenex.tracker.view.dialog.DialogSetContinueTracing;

import greendroid.app.GDMapActivity;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.londatiga.android.ActionItem;

public class LiveViewActivity extends GDMapActivity implements ViewSwitcher.ViewFactory {
	/**
	 * Passed to MyMapView when initData builds the map in code rather than from the layout.
	 */
	private static final String GOOGLEMAP_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

	/**
	 * Slot positions in the MapView's overlay list. addOverlays puts emptyOverlay into all five
	 * slots first, so set() on any of these indices is valid, and hiding a layer swaps in
	 * emptyOverlay so the other indices never shift.
	 */
	private static final int INDEX_OVERLAY_GEOFENCE = 0;
	private static final int INDEX_OVERLAY_MYLOCATION = 1;
	private static final int INDEX_OVERLAY_PATH = 2;
	private static final int INDEX_OVERLAY_TRACKER = 3;
	private static final int INDEX_OVERLAY_ROUTEPATH = 4;

	/**
	 * Parts of the directions request that directions() joins in this order: header, origin,
	 * destination, sensor flag, then an optional travel mode.
	 */
	private static final String ROUTEPATH_HEADER_JSON = "http://maps.googleapis.com/maps/api/directions/json?";
	private static final String ROUTEPATH_REQUIRED_ORIGIN = "origin=";
	private static final String ROUTEPATH_REQUIRED_DESTINATION = "&destination=";
	private static final String ROUTEPATH_REQUIRED_SENSOR = "&sensor=true";
	private static final String ROUTEPATH_OPTIONAL_WALKMODE = "&mode=walking";
	private static final String ROUTEPATH_OPTIONAL_DRIVINGMODE = "&mode=driving";

	/**
	 * Positions in the six-item tracker bar built for non-private servers. The private cloud bar
	 * has three items, and its taps at 0, 1 and 2 are remapped onto START, CLEAN and SAVE before
	 * the switch.
	 */
	private static final int INDEX_QUICK_ACTION_START = 0;
	private static final int INDEX_QUICK_ACTION_CONTINUE = 1;
	private static final int INDEX_QUICK_ACTION_STOP = 2;
	private static final int INDEX_QUICK_ACTION_CLEAN = 3;
	private static final int INDEX_QUICK_ACTION_SAVE = 4;
	private static final int INDEX_QUICK_ACTION_SMS = 5;

	/**
	 * Indexed by TrackerProfile.getUserType() in onItemSelected, so user types run from 0 to 7.
	 */
	private static final int[] accountSwitchIcon = new int[] { R.drawable.usertype1_big, R.drawable.usertype2_big,
			R.drawable.usertype3_big, R.drawable.usertype4_big, R.drawable.usertype5_big, R.drawable.usertype6_big,
			R.drawable.usertype7_big, R.drawable.usertype8_big };

	// layout objects
	private Gallery accountGallery;
	/**
	 * Container that initData fills with the rotating map wrapper and the inflated zoom controls.
	 */
	private RelativeLayout relativeLayoutGoogleMap;
	private ImageSwitcher accountSwitch;
	private TextView textAccountSwitch;
	private LinearLayout switchLayout;
	private LinearLayout linearLayoutAccoutList;
	private GalleryAdapter galleryAdapter;

	private ImageButton imageButtonCurrentLocation;
	private ImageButton imageButtonZoomIn;
	private ImageButton imageButtonZoomOut;

	private MyMapView googleMap;
	private MapController mapController;
	private RotateViewGroup rotateViewGroupGoogleMap;
	private MapZoomControls mapZoomControls;
	private LinearLayout zoomControlsView;

	private ImageView imv_MakeView;

	private List<Overlay> mapOverlays;
	private MyBallonOverlay myLocationBalloon;
	private MyBallonOverlay geoFenceBalloon;
	private ArrowOverlay trackerPathOverlay;
	private AllTrackerOverlay currentTrackerLocationOverlay;
	/**
	 * A single route overlay reused by every guide request, and cleared before new points are
	 * added.
	 */
	private RouteOverlay routeOverlay = new RouteOverlay();
	/**
	 * Placeholder that draws nothing. The same instance fills every hidden slot.
	 */
	private Overlay emptyOverlay = new Overlay() {
	};

	/**
	 * showingIndex is the trackerList index whose data is drawn, and toShowIndex is the index
	 * requested by the gallery or by marker focus. changeCurrentDisplayTracker copies the second
	 * into the first. A value of -1 means there is no tracker.
	 */
	private int showingIndex = -1;
	private int toShowIndex = -1;
	/**
	 * While true, new points, tracker switches and path rebuilds do not pan the map, and
	 * mapChangedListener makes the map follow the user's location instead. resetLayer sets it back
	 * to false.
	 */
	private boolean isEnableRoute = false;
	private boolean isAccountSelected; // Used to check changeCurrentDisplayTracker()
	private boolean isTouchGallery; // Controls whether switchLayout is displayed on screen.
	private boolean isAutoShowQuickActionBar = false; // Show the QuickActionBar automatically after resuming.
	/**
	 * The account's point limit. It caps the rows read by getTrackerPath and is passed to the
	 * ArrowOverlay.
	 */
	private int maxPoint;

	private TrackerIOInterface trackerIO;
	private TrackerDbAdapter trackerDB;
	private AccountDataObject accountPrefObject;

	private ArrayList<TrackerProfile> trackerList; // Trackers the user owns.
	private ArrayList<TrackerPointProfile> trackerPath; // Path points of the showing tracker.
	private ArrayList<TrackerPointProfile> trackerLastPointList; // Last point of every tracker.
	private HashMap<Long, TrackerProfile> trackerHashList = new HashMap<Long, TrackerProfile>(); // Tracker by ID, used when adding points to overlays.
	private HashMap<Long, TrackerPointProfile> trackerLastPointHashList = new HashMap<Long, TrackerPointProfile>(); // Last point by tracker ID, used to locate the focused tracker.

	/**
	 * Built once in setListener during onCreate. onStart registers it for the TrackerPath table
	 * and onStop removes it.
	 */
	private OnDataBaseChangedListener newPointListener;

	// quick action objects
	private boolean[] flagsPreferenceLiveViewOverlays; // Whether each overlay is shown.

	/**
	 * The overlay item action ids are drawable ids, and the click listener matches on those ids.
	 */
	private net.londatiga.android.QuickAction quickActionOverlay; // include
																	// quickActionItemSatellite,
																	// quickActionItemTrackerPath,
																	// quickActionItemGeoFence,
																	// quickActionItemTracker,quickActionItemBalloon
	private ActionItem quickActionItemSatellite;
	private ActionItem quickActionItemTrackerPath;
	private ActionItem quickActionItemGeoFence;
	private ActionItem quickActionItemTracker;
	private ActionItem quickActionItemBalloon;

	private net.londatiga.android.QuickAction quickActionCompass; // include
																	// quickActionItemMapMode,
																	// quickActionItemDriveMode,
																	// quickActionItemWalkMode
	private ActionItem quickActionItemMapMode;
	private ActionItem quickActionItemDriveMode;
	private ActionItem quickActionItemWalkMode;

	/**
	 * Its click listener receives the position in the bar. Because the bar layout depends on the
	 * server type, positions are remapped for private cloud accounts.
	 */
	private QuickActionBar quickActionTracker;// include actionStart, actionContinue,
												// actionStop, actionClean,
												// actionSave
	private QuickActionWidget.OnQuickActionClickListener quickActionTrackerClickListener;
	private QuickAction actionSMSLocating;
	private QuickAction actionStart;
	private QuickAction actionContinue;
	private QuickAction actionStop;
	private QuickAction actionClean;
	private QuickAction actionSave;

	// animation use object
	private Handler mainHandler;
	/**
	 * A single shared runnable. Callers call setPoint and then post it to the map, so if two
	 * points are set before it runs, only the last one is animated to.
	 */
	private MoveToMapPoint animeToPoint;

	// pointHandler GeoPoint
	private GeoPoint pointLast = null;

	// Dialog objects
	private DialogSaveSessionToDB dialogSaveSessionToDB;
	/**
	 * All three dialogs are created in initDialog and registered with the managed dialog super
	 * class, which looks them up by id in showDialog.
	 */
	private DialogSetContinueTracing dialogSetContinueTracing;
	private DialogSMSNotification dialogSMSlocating;

	/**
	 * Methods from super class.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.livetracker);

		// The order matters. initData adds the map into the layout that findViews looks up.
		// initDialog needs trackerDB opened in initData. setupMap reads quick action items built
		// in initData. setListener attaches to the tracker overlay that setupMap creates.
		findViews();
		initData();
		initDialog();
		setupMap();
		setListener();
	}

	// databaseHelper may be closed after leaving the live page, so it must be
	// reopened in onStart.
	// And also reset OverlayItem data.
	@Override
	protected void onStart() {
		// queryDataBase fills trackerList, the last-point lists and trackerPath before
		// setOverlaysData reads them. addOverlays then places the overlays into their slots. The
		// point listener is registered only after this, so new points land in overlays that are
		// already filled.
		queryDataBase();
		setOverlaysData();
		addOverlays();

		// Add OnDataChangeListener for realTimeAdding Point
		trackerDB.setOnDataChangeListener("TrackerPath", "", newPointListener);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Locks the activity, the same lock held by changeCurrentDisplayTracker and
		// countOrientation. A tracker switch therefore cannot run halfway through this teardown.
		synchronized (this) {
			// Clean all AllTrackerDataOverlay then do the queryDataBase;
			if (currentTrackerLocationOverlay != null) {
				// The tracker points are emptied so that setOverlaysData in the next onStart can
				// add every last point again without duplicates.
				currentTrackerLocationOverlay.closeInfo();
				currentTrackerLocationOverlay.cleanAllPoint();
			}

			// Save map zoom level.
			Utility.setPreferenceZoomLevelLive(LiveViewActivity.this, googleMap.getZoomLevel());

			// Mirrors the registration in onStart, so no ADD callbacks arrive while the activity
			// is stopped.
			if (trackerDB != null) {
				trackerDB.removeOnDataChangeListener("TrackerPath", "", newPointListener);
			}

			// Clean All Objects and memory Save.
			if (trackerList != null) {
				// trackerList becomes null here, so the next queryDataBase passes null to
				// getAllTrackerList, and changeCurrentDisplayTracker does nothing until the list
				// is loaded again.
				trackerList.clear();
				trackerList = null;
			}
			if (trackerPath != null) {
				trackerPath.clear();
				trackerPath = null;
			}

			// Nulled so that setOverlaysData builds a fresh balloon on the next start, with the
			// current follow-mode time and GPS setting.
			if (myLocationBalloon != null) {
				myLocationBalloon.clearService();
				myLocationBalloon = null;
			}
		}
		super.onStop();
	}

	// If Activity finished, then close the database.
	@Override
	protected void onDestroy() {
		// The database stays open across stops and is closed only when the activity is destroyed.
		// queryDataBase reopens it whenever the field is null.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
		trackerIO = null;
		// Lets the rotating wrapper release its resources.
		rotateViewGroupGoogleMap.onDestory();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Redraws the gallery items and restores the zoom level that onStop saved.
		galleryAdapter.notifyDataSetChanged();
		googleMap.getController().setZoom(Utility.getPreferenceZoomLevelLive(LiveViewActivity.this));

		// Restore the selected tracker in the gallery.
		accountGallery.setCallbackDuringFling(false);
		// With fling callbacks off, onItemSelected fires when a fling settles rather than for
		// every item passed. Re-selecting showingIndex brings the gallery back to the tracker on
		// display.
		accountGallery.setSelection(showingIndex, true);
		super.onResume();
	}

	/**
	 * This method is to show QuickActionBar automatically.
	 */
	@Override
	protected void onPostResume() {
		// isAutoShowQuickActionBar is set true only in initData and is cleared on the first run,
		// so the tracker bar pops up by itself at most once for each activity instance. The 600 ms
		// delay runs before the selected gallery view is read, and if no view is selected yet,
		// nothing is shown.
		mainHandler.postDelayed(new Runnable() {

			public void run() {
				if (isAutoShowQuickActionBar) {
					isAutoShowQuickActionBar = false;
					if ((showingIndex >= 0 || accountGallery == null || quickActionTracker == null)
							&& !quickActionTracker.isShowing()) {
						View v = accountGallery.getSelectedView();
						if (v != null) {
							quickActionTracker.show(v);
						}
					}
				}
			}
		}, 600);
		super.onPostResume();
	}

	/**
	 * Configuration changes are handled here instead of restarting the
	 * activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = this.getResources().getConfiguration().orientation;
		}

		if (newConfig.hardKeyboardHidden != Configuration.KEYBOARDHIDDEN_NO) {
			int hardKeyboardHidden = newConfig.hardKeyboardHidden;
		}
	}

	/** Add method for specified menu use. */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Help opens the live-view help document, locate-myself opens the compass menu anchored to
		// the tapped item, and layer opens the overlay menu. The super class handles the click in
		// every case.
		switch (item.getItemId()) {
		case R.id.action_bar_help:
			Utility.openHelpDocument(LiveViewActivity.this, getString(R.string.uri_helpdocument_live));
			break;

		case R.id.action_bar_locate_myself:
			quickActionCompass.show(item.getItemView());
			break;

		case R.id.action_bar_layer:
			quickActionOverlay.show(item.getItemView());
			break;
		}
		return super.onHandleActionBarItemClick(item, position);
	}

	@Override
	public View makeView() {
		// The ImageSwitcher calls this factory for each of its child views. The field keeps only
		// the view made last.
		imv_MakeView = new ImageView(this);
		imv_MakeView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return imv_MakeView;
	}

	/**
	 * Dialogs around this activity are handled by the super class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	/**
	 * Related with showDialog() and onCreateDialog(). The id indicates the
	 * dialogID.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity asks this; the answer stays false even while a guide route is drawn.
		return false;
	}

	/**
	 * Function : implement Dialog Event Handler <br>
	 * 
	 */
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
		// Dispatches on the dialog id. Whichever dialog closed, its progress indicator is
		// dismissed first.
		super.dialogFinished(dialog, buttonId);

		// Whichever button was pressed, dismiss the progress.
		dismissProgress();

		// For DialogSaveSessionToDB
		if (dialog.getDialogId() == R.id.DIALOG_SAVE_SESSIONTODB) {
			// For the save dialog, positive offers to clear the saved path, negative closes the
			// tracker bar, and neutral reports the account's session limit.
			switch (buttonId) {
			case DialogInterface.BUTTON_POSITIVE:
				// Posted to the UI thread and skipped if the activity is finishing. On
				// confirmation, cleanPath deletes the showing tracker's stored points and then the
				// bar is closed.
				runOnUiThread(new Runnable() {
					public void run() {
						/** Prevent the Activity is finished during showing Dialog. */
						if (!isFinishing())
							showAlertDialogWithCancel(getResources().getString(R.string.dialog_title_cleanpath),
									R.string.dialog_message_cleanpath, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											cleanPath();

											if (quickActionTracker != null)
												dismissTrackerQuickAction();
										}
									});
					}
				});

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismissTrackerQuickAction();

				break;
			// The message is filled in with the account's path maximum.
			case DialogInterface.BUTTON_NEUTRAL:
				// The session limit has been reached.
				showAlertDialog(
						"",
						String.format(getString(R.string.error_session_limit), ((AccountDataObject) Utility
								.getAccountLoginObject(LiveViewActivity.this)).getPathMax()));
				break;
			}
		}

		// For DialogSetContinueTracing
		if (dialog.getDialogId() == R.id.DIALOG_SET_CONTINUE_TRACING) {
			// Continue tracing acts on the tracker at showingIndex, so trackerList must be loaded
			// and the index must be valid.
			RemoteServicesProtocol.ReplyACK ack;

			switch (buttonId) {
			case DialogInterface.BUTTON_POSITIVE:
				final TrackerProfile trackerProfile = trackerList.get(showingIndex);
				final long trackerID = trackerProfile.getPrivateKey();
				ack = null;

				Bundle data = dialog.getDataForNext();
				final int continueTime = data.getInt("KEY_CONTINUE_TRACING_CONTINUETIME");// Unit : second
				final int interval = data.getInt("KEY_CONTINUE_TRACING_INTERVAL");// Unit : second

				// Save the continue tracing setting to preference.
				Utility.setPreferenceContinueTracing(LiveViewActivity.this, interval, continueTime);

				// A continue time of 0 sends nothing. ack then stays null and ackHandler leaves
				// the tracker bar open.
				if (continueTime > 0) {
					showProgressDialog(R.string.progress_message_cmdSending, true);

					// This is the number of reports requested, rounded up. For example, 600 s at
					// 60 s gives 10, and 650 s at 60 s gives 10.83, which rounds up to 11.
					int intervalTimes = (int) Math.ceil((double) continueTime / interval);
					ack = trackerIO.startContinueGPS(trackerID, intervalTimes, interval,
							new OnMessageAckListenerWithTimeOut() {

								@Override
								public void onMessageReceiver(MessageData messageData) {
									dismissProgress();
									// The reply sub-ID BUSY means the tracker refused, NO FIX
									// means it had no position, and any other reply counts as
									// accepted.
									if (messageData.getSubID().equals("BUSY"))
										Toast.makeText(LiveViewActivity.this,
												getResources().getString(R.string.toast_message_traceONFail),
												Toast.LENGTH_LONG).show();
									else if (messageData.getSubID().equals("NO FIX"))
										Toast.makeText(LiveViewActivity.this,
												getResources().getString(R.string.toast_message_notFixed),
												Toast.LENGTH_LONG).show();
									else {
										// The end time is in milliseconds. A continue time of 600
										// s gives now plus 600000 ms. The interval is then stored
										// and the profile is saved.
										trackerProfile.setContinueTracingEndTime(continueTime * 1000
												+ System.currentTimeMillis());
										trackerProfile.setContinueTracingInterval(interval);
										trackerProfile.saveToDataBase(LiveViewActivity.this);
										Toast.makeText(LiveViewActivity.this,
												getResources().getString(R.string.toast_message_cmdSuccees),
												Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onTimeOut(Command command) {
									dismissProgress();

									Toast.makeText(LiveViewActivity.this,
											getResources().getString(R.string.toast_message_cmdTimeout),
											Toast.LENGTH_LONG).show();
									// Super's timeout handling runs after the toast.
									super.onTimeOut(command);
								}

								@Override
								public void sendCommandFail(Command command) {
									dismissProgress();

									Toast.makeText(LiveViewActivity.this,
											getResources().getString(R.string.toast_message_cmdTimeout),
											Toast.LENGTH_LONG).show();
									super.sendCommandFail(command);
								}
							});
				}

				// Closes the tracker bar only when a command was handed to the IO layer, that is
				// when ack is not null.
				ackHandler(ack, R.string.toast_message_sended, R.string.error_no_internet_connection);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				quickActionTracker.dismiss();

				break;
			}
		}

		// For DialogSMSNotification
		if (dialog.getDialogId() == R.id.DIALOG_SMS_LOCATING) {
			RemoteServicesProtocol.ReplyACK ack;
			// The checkbox is stored inverted, so ticking it means the dialog is not shown again.
			// The SMS quick action reads this preference to choose between showing the dialog and
			// sending at once.
			if (buttonId == DialogInterface.BUTTON_POSITIVE) {
				ack = null;

				Utility.setPreferenceSMSNotify(LiveViewActivity.this, !((DialogSMSNotification) dialog).getChecked());
				final long trackerIDStartSMS = trackerList.get(showingIndex).getPrivateKey();

				// No reply listener is passed, so only the send itself is confirmed.
				ack = trackerIO.startSmsSingleGPS(trackerIDStartSMS, null);

				ackHandler(ack, R.string.toast_message_sended, R.string.error_no_internet_connection);
			} else if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
				((DialogSMSNotification) dialog).setChecked(false);
			}
		}
	}

	/** User define initialization method. Display map at first. */

	private void findViews() {
		// This accountGallery is used to show all trackerProfile which user
		// hold.
		accountGallery = (Gallery) findViewById(R.id.accountGallery);

		relativeLayoutGoogleMap = (RelativeLayout) findViewById(R.id.relativeLayoutGoogleMap);

		// This accountSwitch is defined in R.layout.livetracker xml.
		accountSwitch = (ImageSwitcher) findViewById(R.id.accountSwitch);
		textAccountSwitch = (TextView) findViewById(R.id.textAccountSwitch);
		switchLayout = (LinearLayout) findViewById(R.id.switchLayout);
		linearLayoutAccoutList = (LinearLayout) findViewById(R.id.linearLayoutAccoutList);

	}

	private void initData() {

		// Read once here. Its server type decides the tracker bar layout, the position remapping
		// and the private-cloud alerts.
		accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(LiveViewActivity.this);
		// Makes onPostResume show the tracker bar after the first resume.
		isAutoShowQuickActionBar = true;

		addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
		addActionBarItem(ActionBarItem.Type.LocateMyself, R.id.action_bar_locate_myself);
		// Layer action bar item.
		addActionBarItem(getActionBar2().newActionBarItem(NormalActionBarItem.class)
				.setDrawable(R.drawable.action_item_layer).setContentDescription(R.string.gd_layer),
				R.id.action_bar_layer);

		// The last tracker index shown. queryDataBase resets it when it is out of range.
		toShowIndex = Utility.getPreferenceCurrentUserLive(LiveViewActivity.this);
		showingIndex = toShowIndex;

		// Read from the same account object as accountPrefObject.
		maxPoint = ((AccountDataObject) Utility.getAccountLoginObject(LiveViewActivity.this)).getPointMax();

		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
		// Opened here. onDestroy closes it and queryDataBase reopens it if needed.
		trackerDB = TrackerDbAdapter.getInstance(this).open();

		// The map is wrapped in RotateViewGroup so that drive mode can rotate the whole map view.
		googleMap = new MyMapView(this, GOOGLEMAP_API_KEY);
		mapController = googleMap.getController();
		googleMap.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
				Gallery.LayoutParams.FILL_PARENT));
		googleMap.setClickable(true);

		rotateViewGroupGoogleMap = new RotateViewGroup(LiveViewActivity.this);
		rotateViewGroupGoogleMap.addView(googleMap);
		relativeLayoutGoogleMap.addView(rotateViewGroupGoogleMap);

		// Inflated without a parent and added over the map, vertically centred against the right
		// edge with a 10 px margin.
		View inflateView = this.getLayoutInflater().inflate(R.layout.module_zoom_controls, null);

		zoomControlsView = (LinearLayout) inflateView.findViewById(R.id.zoomControlsView);

		imageButtonCurrentLocation = (ImageButton) inflateView.findViewById(R.id.imageButtonCurrentLocation);
		imageButtonZoomIn = (ImageButton) inflateView.findViewById(R.id.imageButtonZoomIn);
		imageButtonZoomOut = (ImageButton) inflateView.findViewById(R.id.imageButtonZoomOut);

		RelativeLayout.LayoutParams layoutParameter = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParameter.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParameter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParameter.rightMargin = 10;

		relativeLayoutGoogleMap.addView(inflateView, layoutParameter);

		mapZoomControls = new MapZoomControls(this, googleMap, zoomControlsView, imageButtonZoomIn, imageButtonZoomOut);
		mapZoomControls.setZoomControlsDisplay(true);

		// This is the MapView's own overlay list, so set() on it changes what is drawn.
		mapOverlays = googleMap.getOverlays();

		// The menus are built before setupMap reads the satellite item, and before setOverlaysData
		// and addOverlays read the saved selections.
		buildQuickActionOverLay();
		buildQuickActionCompass();
		buildQuickActionTracker();

		// The ImageSwitcher asks this activity's makeView for its children and fades between
		// tracker images.
		accountSwitch.setFactory(this);
		accountSwitch.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		accountSwitch.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		// Created in onCreate, so posts run on the UI thread.
		mainHandler = new Handler();
		animeToPoint = new MoveToMapPoint();
	}

	/** Used to get trackerList */
	private void queryDataBase() {
		// The field is null only after onDestroy, in which case a fresh adapter is fetched and
		// opened.
		if (trackerDB == null) {// Check the trackerDB is opened or not.
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}

		// Get userProfile from database.
		trackerList = (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(trackerList, true);
		// With no trackers the gallery is hidden and both indices become -1, so
		// queryTrackerPathData produces an empty path.
		if (trackerList.size() == 0) {// If the account owns no tracker.
			toShowIndex = -1;
			showingIndex = -1;
			linearLayoutAccoutList.setVisibility(View.GONE);
		} else if (toShowIndex >= trackerList.size()) {
			// The stored index is out of range.
			toShowIndex = 0;
			// A stored index that is out of range falls back to the first tracker. For example, a
			// saved index of 4 with 3 trackers becomes 0.
			showingIndex = 0;
		}

		// To search trackerHashList for every point's trackerID
		if (trackerHashList == null)
			trackerHashList = new HashMap<Long, TrackerProfile>();

		// Entries are keyed by private key, so loading a tracker again replaces its entry. Point
		// handlers use this map to find a point's profile.
		for (TrackerProfile profile : trackerList) {
			trackerHashList.put(profile.getPrivateKey(), profile);
		}

		// One last point per tracker. The map built next lets gallery clicks and tracker switches
		// pan to a tracker's latest position.
		trackerLastPointList = (ArrayList<TrackerPointProfile>) trackerDB.getTrackerPathLastPoint();

		for (TrackerPointProfile profile : trackerLastPointList)
			trackerLastPointHashList.put(profile.getTrackerID(), profile);

		// This runs after the index has been clamped, so it reads the path of a valid tracker.
		queryTrackerPathData();

		// To notify data was changed.
		if (galleryAdapter == null) {
			// The adapter is created on the first start. Later starts only notify it that the list
			// was reloaded.
			galleryAdapter = new GalleryAdapter(this);
			accountGallery.setAdapter(galleryAdapter);
		} else
			galleryAdapter.notifyDataSetChanged();
	}

	/** Get specified Tracker's point array and put to trackerPath array. */
	private void queryTrackerPathData() {
		// With no tracker the path is an empty list. Otherwise up to maxPoint points of the
		// showing tracker are read into the reused list.
		if (showingIndex < 0)
			trackerPath = new ArrayList<TrackerPointProfile>();
		else
			trackerPath = (ArrayList<TrackerPointProfile>) trackerDB.getTrackerPath(trackerList.get(showingIndex)
					.getPrivateKey(), trackerPath, maxPoint);
	}

	/** initial all Dialogs. */
	private void initDialog() {

		// The save dialog gets the database adapter.
		dialogSaveSessionToDB = new DialogSaveSessionToDB(this, R.id.DIALOG_SAVE_SESSIONTODB, trackerDB);
		dialogSetContinueTracing = new DialogSetContinueTracing(this, R.id.DIALOG_SET_CONTINUE_TRACING);
		// The continue tracing dialog receives the account level.
		dialogSetContinueTracing.setAccountLevel(((AccountDataObject) Utility
				.getAccountLoginObject(LiveViewActivity.this)).getAccountLevel());

		dialogSMSlocating = new DialogSMSNotification(this, R.id.DIALOG_SMS_LOCATING);
		dialogSMSlocating.setTitle(getString(R.string.dialog_title_sms));
		dialogSMSlocating.setMessage(getString(R.string.dialog_message_sms));

		// Register the dialogs.
		registerDialog(dialogSaveSessionToDB);
		// Registration lets showDialog(id, ...) find each dialog by its R.id value and send its
		// result to dialogFinished.
		registerDialog(dialogSetContinueTracing);
		registerDialog(dialogSMSlocating);
	}

	/**
	 * Map should be displayed when the activity starts. Used in onCreate()
	 * method.
	 */
	private void setupMap() {
		// The built-in zoom controls are switched off because MapZoomControls provides the
		// on-screen buttons.
		googleMap.setBuiltInZoomControls(false);
		googleMap.setTraffic(false);
		// The satellite view follows the saved preference that buildQuickActionOverLay loaded.
		googleMap.setSatellite(quickActionItemSatellite.isSelected());

		// The zoom level is restored from the level onStop saved.
		mapController.setZoom(Utility.getPreferenceZoomLevelLive(LiveViewActivity.this));

		// If trackerPath has no tracking point, animate to the default point.
		if (trackerPath == null || !(trackerPath.size() > 0)) {
			// setupMap runs from onCreate before the first queryDataBase, so trackerPath is still
			// null here and the map is always sent to this fixed point. Later path loading pans it
			// to a real point.
			GeoPoint station_pelsavo = new GeoPoint(25045165, 121512177);
			animeToPoint.setPoint(station_pelsavo);
			googleMap.post(animeToPoint);
		}

		// Created once per activity. onStop only empties its points, so the listeners attached in
		// setListener stay valid.
		currentTrackerLocationOverlay = new AllTrackerOverlay(getResources().getDrawable(
				AllTrackerOverlay.DEFAULTMARKER_RESOURCEID_ENABLE), googleMap);

	}

	/**
	 * Set up the activity's event listeners: account gallery, current
	 * location button, quick actions, tracker overlay focus, double tap zoom,
	 * realtime point adding and route guide requests.
	 */
	private void setListener() {

		// 1.accountSetting choose realization.
		accountGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Shows the tracker's icon and its name with the phone number on a second line, such
			// as "Name\n(phone)". While a finger is on the gallery the switch is deferred:
			// isAccountSelected is set and ACTION_UP performs the switch. Otherwise the switch
			// happens at once.
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				TrackerProfile trackerProfile = trackerList.get(position);

				accountSwitch.setImageResource(accountSwitchIcon[trackerProfile.getUserType()]);
				textAccountSwitch.setText(new StringBuilder(String.valueOf(trackerProfile.getUserName())).append("\n(")
						.append(trackerProfile.getPhoneNumber()).append(")").toString());
				toShowIndex = position;
				if (isTouchGallery)
					isAccountSelected = true;
				else {
					isAccountSelected = false;
					if (!isFinishing())
						changeCurrentDisplayTracker();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 2.Animate to the tracker's last point when the selected item is
		// pressed.
		accountGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only a tap on the tracker already shown acts here. It pans to that tracker's
				// last point unless a route is displayed, then opens the tracker bar. Taps on
				// other items are handled through selection.
				if (showingIndex == position) {
					TrackerPointProfile p = trackerLastPointHashList.get(trackerList.get(position).getPrivateKey());
					if (p != null && !isEnableRoute) {
						animeToPoint.setPoint(p.getGeoPoint());
						googleMap.post(animeToPoint);
					}
					quickActionTracker.show(v);
				}
			}
		});

		// 3.switchLayout(layout_account_gallery) control for hide and display
		// while touched.
		accountGallery.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// The switch layout appears only if the touch is still going on 150 ms after a
				// move. isTouchGallery is cleared on ACTION_UP, so a quick swipe never shows it.
				case MotionEvent.ACTION_MOVE:
					isTouchGallery = true;
					v.postDelayed(new Runnable() {

								public void run() {
									if (isTouchGallery)
										switchLayout.setVisibility(View.VISIBLE);
								} /* If touch continued until 150ms */
							}, 150);
					break;
				case MotionEvent.ACTION_UP:
					isTouchGallery = false;
					// A selection made during the touch is applied now.
					// changeCurrentDisplayTracker hides the switch layout itself when the
					// displayed tracker changes, and the else branch hides it otherwise.
					if (isAccountSelected) {
						isAccountSelected = false;
						changeCurrentDisplayTracker();
					} else {
						switchLayout.setVisibility(View.INVISIBLE);
					}
					break;
				}
				// Returning false leaves the Gallery's own scrolling and click handling in place.
				return false;
			}
		});

		// 4.Animate to my location when the current location button is
		// pressed.
		imageButtonCurrentLocation.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Pans only once the location balloon has a position.
				GeoPoint p = myLocationBalloon.getGeoPoint();
				if (p != null) {
					animeToPoint.setPoint(p);
					googleMap.post(animeToPoint);
				}
			}

		});

		// 5.Overlay layer and compass quick actions.
		quickActionOverlay.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {

			public void onItemClick(net.londatiga.android.QuickAction source, int pos, int actionId) {
				try {
					switch (actionId) {
					// Deselecting the tracker layer passes true to setFocusOnly and selecting it
					// passes false. The tracker overlay stays in its slot either way.
					case R.drawable.quickaction_icon_alltracker:
						if (quickActionItemTracker.isSelected()) {
							quickActionItemTracker.setSelected(false);
							currentTrackerLocationOverlay.setFocusOnly(true);
						} else {
							quickActionItemTracker.setSelected(true);
							currentTrackerLocationOverlay.setFocusOnly(false);
						}
						currentTrackerLocationOverlay.refresh();
						break;

					case R.drawable.quickaction_icon_geo:
						if (quickActionItemGeoFence.isSelected()) {
							quickActionItemGeoFence.setSelected(false);
							// Hiding swaps in the empty overlay. Showing puts the balloon back
							// only if one has been built.
							mapOverlays.set(INDEX_OVERLAY_GEOFENCE, emptyOverlay);
						} else if (!quickActionItemGeoFence.isSelected()) {
							quickActionItemGeoFence.setSelected(true);
							if (geoFenceBalloon != null)
								mapOverlays.set(INDEX_OVERLAY_GEOFENCE, geoFenceBalloon);
						}
						break;

					case R.drawable.quickaction_icon_mylocation:
						if (quickActionItemBalloon.isSelected()) {
							quickActionItemBalloon.setSelected(false);
							// Turning my location off stops GPS, detaches the rotation listener
							// and also empties the route slot, since a route is drawn from the
							// user's position.
							myLocationBalloon.disableGPS();
							myLocationBalloon.setOnMapChangeListener(null);
							mapOverlays.set(INDEX_OVERLAY_MYLOCATION, emptyOverlay);
							mapOverlays.set(INDEX_OVERLAY_ROUTEPATH, emptyOverlay);
						} else {
							// Turning it on first asks the user to enable GPS if the provider is
							// off.
							checkGPSisEnable();
							quickActionItemBalloon.setSelected(true);
							myLocationBalloon.enableGPS();
							myLocationBalloon.setOnMapChangeListener(mapChangedListener);
							mapOverlays.set(INDEX_OVERLAY_MYLOCATION, myLocationBalloon);
						}
						break;

					case R.drawable.quickaction_icon_path:
						if (quickActionItemTrackerPath.isSelected()) {
							quickActionItemTrackerPath.setSelected(false);
							mapOverlays.set(INDEX_OVERLAY_PATH, emptyOverlay);
						} else if (!quickActionItemTrackerPath.isSelected()) {
							quickActionItemTrackerPath.setSelected(true);
							// The arrows are rebuilt from trackerPath, which also pans to the last
							// point unless a route is displayed.
							addAllTrackerLastPoint(trackerPath);
							mapOverlays.set(INDEX_OVERLAY_PATH, trackerPathOverlay);
						}
						break;

					case R.drawable.quickaction_icon_satellite:
						if (quickActionItemSatellite.isSelected()) {
							quickActionItemSatellite.setSelected(false);
							googleMap.setSatellite(false);
						} else if (!quickActionItemSatellite.isSelected()) {
							quickActionItemSatellite.setSelected(true);
							googleMap.setSatellite(true);
						}
						break;
					}// End Of the switch statement
					// All five flags are saved in the same order that buildQuickActionOverLay
					// reads them back.
					Utility.setPreferenceLiveViewOverlays(LiveViewActivity.this, quickActionItemBalloon.isSelected(),
							quickActionItemTracker.isSelected(), quickActionItemGeoFence.isSelected(),
							quickActionItemTrackerPath.isSelected(), quickActionItemSatellite.isSelected());

					quickActionOverlay.notifyDataChanged();
					googleMap.postInvalidate();
				} catch (Exception e) {
					LogUtility.e(this.getClass().getSimpleName(), "OnActionItemClickListener.onItemClick", "Exception:"
							+ e.toString());
				}
			}
		});
		quickActionCompass.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {

			public void onItemClick(net.londatiga.android.QuickAction source, int pos, int actionId) {
				try {
					// All three are cleared and one is then selected, so only one rotation mode is
					// marked at a time. Exceptions here are dropped and the redraw still runs.
					quickActionItemMapMode.setSelected(false);
					quickActionItemDriveMode.setSelected(false);
					quickActionItemWalkMode.setSelected(false);

					// Rotate modes: 0 north, 1 drive, 2 walk.
					switch (actionId) {
					case R.drawable.quickaction_icon_north:
						quickActionItemMapMode.setSelected(true);
						rotateViewGroupGoogleMap.setRotateMode(RotateViewGroup.MODE_MAP);
						break;
					case R.drawable.quickaction_icon_car:
						quickActionItemDriveMode.setSelected(true);
						rotateViewGroupGoogleMap.setRotateMode(RotateViewGroup.MODE_DRIVE);
						// Drive mode attaches the location listener, whose callbacks work out the
						// heading used to rotate the map.
						myLocationBalloon.setOnMapChangeListener(mapChangedListener);
						break;
					case R.drawable.quickaction_icon_walk:
						quickActionItemWalkMode.setSelected(true);
						rotateViewGroupGoogleMap.setRotateMode(RotateViewGroup.MODE_WALK);
						break;
					}
				} catch (Exception e) {
				}
				quickActionCompass.notifyDataChanged();
				googleMap.postInvalidate();
			}

		});

		// 6.Tracker quick action bar.
		quickActionTrackerClickListener = new QuickActionWidget.OnQuickActionClickListener() {

			public void onQuickActionClicked(QuickActionWidget widget, int position) {

				// The private cloud bar only holds start, clean and save.
				if (accountPrefObject != null
						&& accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
					// Only positions 0 to 2 exist in the private cloud bar. A tap at position 1
					// becomes CLEAN (3) and a tap at 2 becomes SAVE (4).
					if (position == 0)
						position = INDEX_QUICK_ACTION_START;
					else if (position == 1)
						position = INDEX_QUICK_ACTION_CLEAN;
					else if (position == 2)
						position = INDEX_QUICK_ACTION_SAVE;
				}

				// Read before the switch, so every tracker action needs a loaded trackerList and a
				// valid showingIndex.
				final long trackerIDStart = trackerList.get(showingIndex).getPrivateKey();
				RemoteServicesProtocol.ReplyACK ack;

				switch (position) {
				case INDEX_QUICK_ACTION_START:
					if (checkIsLogin()) {
						showProgressDialog(R.string.progress_message_cmdSending, true);

						// Asks for one position fix. The reply sub-ID "not available" means no fix
						// was obtained.
						ack = trackerIO.startSingleGPS(trackerIDStart, new OnMessageAckListenerWithTimeOut() {

							@Override
							public void onMessageReceiver(MessageData messageData) {
								dismissProgress();

								if (messageData.getSubID().equals("not available"))
									Toast.makeText(LiveViewActivity.this,
											getResources().getString(R.string.toast_message_notFixed),
											Toast.LENGTH_LONG).show();
								else
									Toast.makeText(LiveViewActivity.this,
											getResources().getString(R.string.toast_message_singleGPSSuccees),
											Toast.LENGTH_LONG).show();
							}

							@Override
							public void onTimeOut(Command command) {
								dismissProgress();

								Toast.makeText(LiveViewActivity.this,
										getResources().getString(R.string.toast_message_cmdTimeout), Toast.LENGTH_LONG)
										.show();
								super.onTimeOut(command);
							}

							@Override
							public void sendCommandFail(Command command) {
								dismissProgress();

								Toast.makeText(LiveViewActivity.this,
										getResources().getString(R.string.toast_message_cmdTimeout), Toast.LENGTH_LONG)
										.show();
								super.sendCommandFail(command);
							}

						});
						ackHandler(ack, R.string.toast_message_sended, R.string.error_no_internet_connection);
					}
					break;
				// Private cloud accounts get an alert instead of the continue tracing dialog.
				// Other accounts need a login first.
				case INDEX_QUICK_ACTION_CONTINUE:
					if (accountPrefObject != null
							&& accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
						showAlertDialog(getString(R.string.dialog_title_private_tracking),
								R.string.dialog_message_private_tracking);
					} else {
						if (checkIsLogin()) {
							showDialog(R.id.DIALOG_SET_CONTINUE_TRACING, null, null);
						}
					}
					break;
				case INDEX_QUICK_ACTION_STOP:
					// Stopping is sent only when logged in. Its reply decides whether the stored
					// continue tracing settings are cleared.
					if (checkIsLogin()) {
						showProgressDialog(R.string.progress_message_cmdSending, true);
						ack = null;
						final TrackerProfile trackerProfile = trackerList.get(showingIndex);
						final long trackerIDStop = trackerProfile.getPrivateKey();

						ack = trackerIO.stopGPS(trackerIDStop, new OnMessageAckListenerWithTimeOut() {

							@Override
							public void onMessageReceiver(MessageData messageData) {
								dismissProgress();

								// Any reply other than BUSY counts as stopped, so continue tracing
								// of the tracker the stop was sent to is reset to 0 and 0.
								if (!messageData.getSubID().equals("BUSY")) {
									// Continue tracing has been stopped, so
									// reset its info.
									trackerProfile.setContinueTracingEndTime(0);
									trackerProfile.setContinueTracingInterval(0);
									trackerProfile.saveToDataBase(LiveViewActivity.this);

									Toast.makeText(LiveViewActivity.this,
											getResources().getString(R.string.toast_message_cmdSuccees),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(LiveViewActivity.this,
											getResources().getString(R.string.toast_message_channelOccupied),
											Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onTimeOut(Command command) {
								dismissProgress();

								Toast.makeText(LiveViewActivity.this,
										getResources().getString(R.string.toast_message_cmdTimeout), Toast.LENGTH_LONG)
										.show();
								super.onTimeOut(command);
							}

							@Override
							public void sendCommandFail(Command command) {
								dismissProgress();

								Toast.makeText(LiveViewActivity.this,
										getResources().getString(R.string.toast_message_cmdTimeout), Toast.LENGTH_LONG)
										.show();
								super.sendCommandFail(command);
							}

						});
						ackHandler(ack, R.string.toast_message_stopGPS, R.string.error_no_internet_connection);

					}
					break;
				case INDEX_QUICK_ACTION_CLEAN:
					// Clean deletes the stored path at once, without confirmation, then closes the
					// bar after a delay.
					cleanPath();
					quickActionDismiss();
					break;
				case INDEX_QUICK_ACTION_SAVE:
					// Saving needs at least one stored point for the tracker. With none, only a
					// toast is shown.
					if (trackerDB.getTrackerPointCountbyPath(trackerList.get(showingIndex).getPrivateKey()) <= 0) {
						Toast.makeText(LiveViewActivity.this,
								getResources().getString(R.string.toast_no_point_save), Toast.LENGTH_LONG).show();
					} else {
						dialogSaveSessionToDB.setTrackerProfile(trackerList.get(showingIndex));
						showDialog(R.id.DIALOG_SAVE_SESSIONTODB, null, null);
					}
					break;
				case INDEX_QUICK_ACTION_SMS:
					if (accountPrefObject != null
							&& accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
						showAlertDialog(getString(R.string.dialog_title_private_reject),
								R.string.dialog_message_private_reject);
					} else {
						// The preference is true until the user ticks the checkbox in the SMS
						// dialog. After that the command is sent at once.
						if (Utility.getPreferenceSMSNotify(LiveViewActivity.this)) // Show
																					// Dialog
							showDialog(R.id.DIALOG_SMS_LOCATING);
						else {
							// Direct send with no reply listener, followed by the same ack
							// handling as the dialog path.
							long trackerIDStartSMS = trackerList.get(showingIndex).getPrivateKey();
							ack = trackerIO.startSmsSingleGPS(trackerIDStartSMS, null);
							Toast.makeText(LiveViewActivity.this,
									getResources().getString(R.string.toast_message_sended), Toast.LENGTH_LONG).show();
							ackHandler(ack, R.string.toast_message_sended, R.string.error_no_internet_connection);
						}
					}
					break;
				}
			}
		};
		// Replaces any listener set earlier, since the field is rebuilt each time setListener
		// runs.
		quickActionTracker.setOnQuickActionClickListener(quickActionTrackerClickListener);

		// 7.Show the tracker focused on the map.
		currentTrackerLocationOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {

			@Override
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
				if (newFocus != null) {
					// Looks up the tapped marker's profile in trackerList with indexOf. The
					// gallery selection and the switch then follow it.
					toShowIndex = trackerList.indexOf(((AllTrackerOverlay.TrackerOverlayNode) newFocus)
							.getTrackerProfile());
					accountGallery.setSelection(toShowIndex, true);
					changeCurrentDisplayTracker();
				}
			}
		});

		// 8.Set Gesture DoubleTap Function.
		GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			public boolean onSingleTapUp(MotionEvent motionEvent) {
				return false;
			}

			public void onShowPress(MotionEvent motionEvent) {

			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onLongPress(MotionEvent motionEvent) {

			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			public boolean onDown(MotionEvent motionEvent) {
				return false;
			}
		});
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent motionEvent) {
				return false;
			}

			public boolean onDoubleTap(MotionEvent motionEvent) {
				mapController.zoomIn();
				return true;
			}

		});
		// Must be set before any touch reaches the map, because MyMapView.onTouchEvent calls the
		// detector unconditionally.
		googleMap.setGestureDetector(gestureDetector);

		// 9.RealTimeAdding realization.
		newPointListener = new OnDataBaseChangedListener() {

			@Override
			public synchronized void onDataBaseChange(String tableName, String objName,
					DataBaseColumnDefine.ChangeType changeType, ArrayList<? extends SqlObject> dataArrayList) {
				if (!isFinishing()) {
					switch (changeType) {
					case ADD:
						TrackerPointProfile pointProfile;
						if (dataArrayList != null) {
							for (SqlObject profile : dataArrayList) {
								if (profile != null) {
									pointProfile = (TrackerPointProfile) profile;
									long trackerKey = pointProfile.getTrackerID();
									if (trackerLastPointHashList != null && trackerLastPointList != null) {
										if (trackerLastPointHashList.containsKey(trackerKey)) {
											// The tracker's old last point is replaced in place at
											// its current position in the list, so each tracker
											// keeps one entry in both structures.
											trackerLastPointList.set(
													trackerLastPointList.indexOf(trackerLastPointHashList
															.get(trackerKey)), pointProfile);
											trackerLastPointHashList.put(trackerKey, pointProfile);

										} else {
											trackerLastPointList.add(pointProfile);
											trackerLastPointHashList.put(pointProfile.getTrackerID(), pointProfile);
										}
									}

									// trackerKey is reused here for the showing tracker's key, so
									// the check below decides whether the point extends the
									// visible path.
									trackerKey = trackerList.get(showingIndex).getPrivateKey();
									// The marker overlay is refreshed only when addPoint reports a
									// change.
									if (currentTrackerLocationOverlay.addPoint(pointProfile,
											trackerHashList.get(pointProfile.getTrackerID())))
										currentTrackerLocationOverlay.refresh();

									if (pointProfile.getTrackerID() == trackerKey) {
										trackerPath.add(pointProfile);
										trackerPathOverlay.addArrowPoint(pointProfile);

										if (trackerKey == trackerList.get(showingIndex).getPrivateKey()
												&& !isEnableRoute) {
											// The map follows the newest point of the showing
											// tracker unless a route is displayed.
											animeToPoint.setPoint(pointProfile.getGeoPoint());
											googleMap.post(animeToPoint);
										}
									}
								}
							}
						} else
							return;
						break;
					case UPDATE:
						return;
					}
					// One redraw request is made for the whole batch of points.
					googleMap.postInvalidate();
				}
			}
		};

		// 10. TrackerInfoOverlay's guide request event.
		currentTrackerLocationOverlay.setOnGuideRequestedListener(new AllTrackerOverlay.OnGuideRequestedListener() {

			@Override
			public synchronized void onGuideRequested(GeoPoint geoPoint, int mode) {
				// Clears any earlier route, makes sure my location is enabled, since the route
				// starts from it, then fetches the route on a new thread so the request stays off
				// the UI thread.
				showProgressDialog(R.string.progress_message_GuideRoute);
				routeOverlay.clearPoint();
				mapOverlays.set(INDEX_OVERLAY_ROUTEPATH, emptyOverlay);

				if (!myLocationBalloon.isMyLocationEnabled()) {
					checkGPSisEnable();
					quickActionItemBalloon.setSelected(true);
					myLocationBalloon.enableGPS();
					mapOverlays.set(INDEX_OVERLAY_MYLOCATION, myLocationBalloon);
					quickActionOverlay.notifyDataChanged();
				}
				new Thread(new GuideRoute(geoPoint, mode)).start();
			}
		});
	}

	/**
	 * Dismiss trackerQuickAction
	 */
	private void dismissTrackerQuickAction() {
		// Posted through the UI handler so it can be called from dialog callbacks.
		mainHandler.post(new Runnable() {

			public void run() {
				quickActionTracker.dismiss();
			}
		});
	}

	/**
	 * Clean Path.
	 */
	private void cleanPath() {
		// Clean trackerProfile form trackerDB.
		trackerDB.deleteTrackerPath(trackerList.get(showingIndex).getPrivateKey());

		// And update data
		resetLayer();
	}

	/** Dismiss the tracker quick action when a command was sent. */
	private void ackHandler(RemoteServicesProtocol.ReplyACK ack, int okString, int failString) {
		// Only a non-null ack closes the bar. The two string ids are not used in this method.
		if (ack != null) {
			quickActionDismiss();
		}
	}

	/**
	 * Dismiss the tracker quick action after a short delay, unless the
	 * activity is finishing.
	 */
	private void quickActionDismiss() {
		// The background thread waits 500 ms, then closes the bar on the UI thread unless the
		// activity is finishing.
		new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					public void run() {
						if (!isFinishing())
							quickActionTracker.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Based on accountGallery's event, <b>onItemSelect</b> to change the
	 * current tracker displayed. Do <b>refreshOverlays.</b><br>
	 * Synchronized so it won't run during onStop().
	 */
	private synchronized void changeCurrentDisplayTracker() {

		// Does nothing while trackerList is null, which is the case after onStop, or when the
		// requested index is already showing.
		if (trackerList != null) {
			switchLayout.setVisibility(View.INVISIBLE);
			// The showing index != toShow, change the displayed tracker.
			if (showingIndex != toShowIndex) {
				// An index beyond the list falls back to 0. For example, index 5 with 3 trackers
				// shows tracker 0.
				if (toShowIndex >= trackerList.size()) {
					toShowIndex = 0;
					showingIndex = toShowIndex;
				}
				showingIndex = toShowIndex;
				// Persisted so that initData opens the same tracker next time.
				Utility.setPreferenceCurrentUserLive(LiveViewActivity.this, showingIndex);

				currentTrackerLocationOverlay.setFocusedTracker(trackerList.get(showingIndex).getPrivateKey());
				// Dropping the balloon makes createGeoFenceBalloon build a new one for the new
				// tracker instead of moving the old one.
				geoFenceBalloon = null;
				resetLayer();
				// Pans to the new tracker's last stored point, if it has one.
				TrackerPointProfile profile = trackerLastPointHashList.get(trackerList.get(showingIndex)
						.getPrivateKey());
				if (profile != null) {
					animeToPoint.setPoint(profile.getGeoPoint());
					googleMap.post(animeToPoint);
				}
			}
		}

	}

	private void createGeoFenceBalloon() {
		TrackerProfile trackerProfile = trackerList.get(showingIndex);
		// Reads the stored reply to the get-geo command. Its ack fields 0 and 1 are parsed as
		// doubles and converted by Protocol.gprmcToGoogleMap into the microdegree ints GeoPoint
		// takes, and field 2 is the radius.
		DeviceInfoProfile profile = (DeviceInfoProfile) trackerDB.getDeviceInfoByCommandID(
				trackerProfile.getPrivateKey(), StandardProtocol.PATTERN_GET_GEO);

		/**
		 * If GeoData set up, the ack data won't be empty then do the
		 * transform and create geoFenceBalloon.
		 */
		if (!profile.getAckData().equals("")) {
			// Transform gprmc to googleMap's GeoPoint.
			int[] location = new int[2];
			try {
				location = Protocol.gprmcToGoogleMap(Double.parseDouble(profile.getAckData(0)),
						Double.parseDouble(profile.getAckData(1)));
			} catch (Exception e) {
				LogUtility.e(this.getClass().getSimpleName(), "setOverlaysData", "Can't Get Geo Data" + e.toString());
			}
			// If parsing or conversion throws, location keeps its initial {0, 0} and the fence is
			// placed there.
			GeoPoint gPoint = new GeoPoint(location[0], location[1]);
			int radius = Integer.parseInt(profile.getAckData(2));

			if (geoFenceBalloon == null)
				geoFenceBalloon = new MyBallonOverlay(this, gPoint, googleMap, radius, trackerProfile.isGeoFenceEnable());
			else {
				// An existing balloon is moved and resized rather than rebuilt.
				geoFenceBalloon.setGeoPoint(gPoint);
				geoFenceBalloon.setRadius(radius);
			}
		} else
			geoFenceBalloon = new MyBallonOverlay(this, myLocationBalloon.getGeoPoint(), googleMap, 0,
					trackerProfile.isGeoFenceEnable());

		// With no stored fence data, the balloon sits at the user's location with radius 0. In
		// every case it is labelled with the tracker's name.
		geoFenceBalloon.setMessage(trackerProfile.getUserName());
		geoFenceBalloon.setShowWindow(true);
		// Geo-fence drawing mode.
		geoFenceBalloon.setMode(MyBallonOverlay.MODE_LIVE_GEOFENCE);
	}

	private void resetLayer() {
		// Clean routePath overlay.
		routeOverlay.clearPoint();
		// The route is cleared first so that addAllTrackerLastPoint, which checks isEnableRoute,
		// pans to the reloaded path.
		isEnableRoute = false;
		mapOverlays.set(INDEX_OVERLAY_ROUTEPATH, emptyOverlay);

		// Update trackerPathDataOverlay.
		queryTrackerPathData();
		// Reloads the showing tracker's path from the database and redraws its arrows.
		addAllTrackerLastPoint(trackerPath);

		createGeoFenceBalloon();

		// The geo-fence slot follows the layer toggle.
		if (quickActionItemGeoFence.isSelected() && geoFenceBalloon != null)
			mapOverlays.set(INDEX_OVERLAY_GEOFENCE, geoFenceBalloon);
		else
			mapOverlays.set(INDEX_OVERLAY_GEOFENCE, emptyOverlay);
		currentTrackerLocationOverlay.refresh();
		googleMap.postInvalidate();
	}

	/**
	 * Use trackerPath array to set point into trackerPathOverlays.
	 */
	private void addAllTrackerLastPoint(ArrayList<TrackerPointProfile> newPointList) {
		// A null list changes nothing. An empty list clears the arrows without panning. Otherwise
		// the arrows are rebuilt in list order and the map pans to the last point unless a route
		// is displayed.
		if (newPointList != null) {
			TrackerPointProfile lastPointProfile = null;
			trackerPathOverlay.removeAllArrowPoint();

			for (TrackerPointProfile point : newPointList) {
				trackerPathOverlay.addArrowPoint(point);
				lastPointProfile = point;
			}
			if (lastPointProfile != null && !isEnableRoute) {
				animeToPoint.setPoint(lastPointProfile.getGeoPoint());
				googleMap.post(animeToPoint);
			}
		}
	}

	/**
	 * Build the overlay layer quick action.
	 */
	private void buildQuickActionOverLay() {
		// The saved flags are read by position: 0 my location, 1 trackers, 2 geo-fence, 3 path and
		// 4 satellite.
		flagsPreferenceLiveViewOverlays = Utility.getPreferenceLiveViewOverlays(this);
		quickActionOverlay = new net.londatiga.android.QuickAction(this, 1);
		quickActionOverlay.setOnceAction(false);

		quickActionItemBalloon = new ActionItem();
		quickActionItemBalloon.setTitle(getString(R.string.text_quickActionItem_myLocation));
		quickActionItemBalloon.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_mylocation));
		// The drawable id doubles as the action id that the overlay click listener switches on.
		quickActionItemBalloon.setActionId(R.drawable.quickaction_icon_mylocation);
		quickActionItemBalloon.setSelected(flagsPreferenceLiveViewOverlays[0]);

		quickActionItemTracker = new ActionItem();
		quickActionItemTracker.setTitle(getString(R.string.text_quickActionItem_trackerLocation));
		quickActionItemTracker.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_alltracker));
		quickActionItemTracker.setActionId(R.drawable.quickaction_icon_alltracker);
		quickActionItemTracker.setSelected(flagsPreferenceLiveViewOverlays[1]);

		quickActionItemGeoFence = new ActionItem();
		quickActionItemGeoFence.setTitle(getString(R.string.text_quickActionItem_geofence));
		quickActionItemGeoFence.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_geo));
		quickActionItemGeoFence.setActionId(R.drawable.quickaction_icon_geo);
		quickActionItemGeoFence.setSelected(flagsPreferenceLiveViewOverlays[2]);

		quickActionItemTrackerPath = new ActionItem();
		quickActionItemTrackerPath.setTitle(getString(R.string.text_quickActionItem_trackerPath));
		quickActionItemTrackerPath.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_path));
		quickActionItemTrackerPath.setActionId(R.drawable.quickaction_icon_path);
		quickActionItemTrackerPath.setSelected(flagsPreferenceLiveViewOverlays[3]);

		quickActionItemSatellite = new ActionItem();
		quickActionItemSatellite.setTitle(getString(R.string.text_quickActionItem_satellite));
		quickActionItemSatellite.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_satellite));
		quickActionItemSatellite.setActionId(R.drawable.quickaction_icon_satellite);
		quickActionItemSatellite.setSelected(flagsPreferenceLiveViewOverlays[4]);

		// Items are added in the same order as the saved flags.
		quickActionOverlay.addActionItem(quickActionItemBalloon);
		quickActionOverlay.addActionItem(quickActionItemTracker);
		quickActionOverlay.addActionItem(quickActionItemGeoFence);
		quickActionOverlay.addActionItem(quickActionItemTrackerPath);
		quickActionOverlay.addActionItem(quickActionItemSatellite);

		quickActionOverlay.setAnimStyle(3);
	}

	private void buildQuickActionCompass() {
		quickActionCompass = new net.londatiga.android.QuickAction(this, 1);
		quickActionCompass.setOnceAction(false);

		quickActionItemMapMode = new ActionItem();
		quickActionItemMapMode.setTitle(getString(R.string.text_quickActionItem_mapmode));
		quickActionItemMapMode.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_north));
		quickActionItemMapMode.setActionId(R.drawable.quickaction_icon_north);
		// Map mode starts selected and the other two modes start cleared.
		quickActionItemMapMode.setSelected(true);

		quickActionItemDriveMode = new ActionItem();
		quickActionItemDriveMode.setTitle(getString(R.string.text_quickActionItem_carmode));
		quickActionItemDriveMode.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_car));
		quickActionItemDriveMode.setActionId(R.drawable.quickaction_icon_car);

		quickActionItemWalkMode = new ActionItem();
		quickActionItemWalkMode.setTitle(getString(R.string.text_quickActionItem_walkmode));
		quickActionItemWalkMode.setIcon(getResources().getDrawable(R.drawable.quickaction_icon_walk));
		quickActionItemWalkMode.setActionId(R.drawable.quickaction_icon_walk);

		// Action ids are again drawable ids, matched in the compass click listener.
		quickActionCompass.addActionItem(quickActionItemMapMode);
		quickActionCompass.addActionItem(quickActionItemDriveMode);
		quickActionCompass.addActionItem(quickActionItemWalkMode);

		quickActionCompass.setAnimStyle(3);
	}

	private void buildQuickActionTracker() {
		quickActionTracker = new QuickActionBar(this);
		actionStart = new QuickAction(this, R.drawable.ic_action_play, R.string.text_action_start);
		actionContinue = new QuickAction(this, R.drawable.ic_continue_tracker, R.string.text_action_continue);
		actionStop = new QuickAction(this, R.drawable.ic_action_stop, R.string.text_action_stop);
		actionClean = new QuickAction(this, R.drawable.ic_action_clean, R.string.text_action_clean);
		actionSave = new QuickAction(this, R.drawable.ic_action_save, R.string.text_action_save);
		actionSMSLocating = new QuickAction(this, R.drawable.ic_action_sms, R.string.text_action_sms);

		// Server type decides which action should be add.
		if (accountPrefObject != null && accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
			quickActionTracker.addQuickAction(actionStart);
			quickActionTracker.addQuickAction(actionClean);
			quickActionTracker.addQuickAction(actionSave);
		} else {
			quickActionTracker.addQuickAction(actionStart);
			quickActionTracker.addQuickAction(actionContinue);
			quickActionTracker.addQuickAction(actionStop);
			quickActionTracker.addQuickAction(actionClean);
			quickActionTracker.addQuickAction(actionSave);
			quickActionTracker.addQuickAction(actionSMSLocating);
		}
	}

	/**
	 * Create the overlays and fill them with tracker points, the geo-fence
	 * balloon and the showing tracker's path.
	 */
	private void setOverlaysData() {
		// A follow-mode end time later than now makes the new location balloon follow the user.
		long followModeEndingTime = Utility.getPreferenceFollowModeEndingTime(this);

		// Create all overlays
		if (trackerPathOverlay == null)
			trackerPathOverlay = new ArrowOverlay(this, googleMap, maxPoint);

		// The balloon is rebuilt after onStop nulls it, and its GPS and listener follow the
		// my-location toggle.
		if (myLocationBalloon == null) {
			// MyLocationBalloon would focus in tracking mode.
			myLocationBalloon = new MyBallonOverlay(this, googleMap, followModeEndingTime > System
					.currentTimeMillis());
			// My location drawing mode.
			myLocationBalloon.setMode(MyBallonOverlay.MODE_LIVE_MYLOCATION);
			// Set not focusable, so taps on the map do not focus the user's own location marker.
			myLocationBalloon.setFocusable(false);

			if (quickActionItemBalloon.isSelected()) {
				myLocationBalloon.setOnMapChangeListener(mapChangedListener);
				myLocationBalloon.enableGPS();
			} else {
				myLocationBalloon.disableGPS();
				myLocationBalloon.setOnMapChangeListener(null);
			}
		}

		// Size 0 means the account owns no tracker.
		if (trackerList.size() != 0) {
			// Adds every tracker's last point, looking up its profile by tracker ID in
			// trackerHashList.
			for (TrackerPointProfile pointProfile : trackerLastPointList) {
				currentTrackerLocationOverlay.addPoint(pointProfile, trackerHashList.get(pointProfile.getTrackerID()));
			}

			if (showingIndex >= 0) {

				// Passes true to setFocusOnly when the tracker layer is deselected.
				currentTrackerLocationOverlay
						.setFocusOnly(quickActionItemTracker.isSelected() ? false : true);
				currentTrackerLocationOverlay.setFocusedTracker(trackerList.get(showingIndex).getPrivateKey());
				currentTrackerLocationOverlay.refresh();

				// Needs myLocationBalloon from above, because a tracker without fence data places
				// its balloon at the user's position.
				createGeoFenceBalloon();

				if (trackerPath != null) {
					addAllTrackerLastPoint(trackerPath);
				}
			}
		} else {
			// With no trackers, the emptied overlay is still refreshed.
			currentTrackerLocationOverlay.refresh();
		}
	}

	/**
	 * Create the mapOverlay list. Add all overlays into MapView's OverlayList.
	 */
	private void addOverlays() {
		// Fill the five overlay slots first.
		mapOverlays.clear();
		// Five placeholders create slots 0 to 4 before the sets below. The tracker overlay is
		// always placed in slot 3, and only the other slots depend on toggles.
		mapOverlays.add(emptyOverlay);
		mapOverlays.add(emptyOverlay);
		mapOverlays.add(emptyOverlay);
		mapOverlays.add(emptyOverlay);
		mapOverlays.add(emptyOverlay);

		// geo-fence overlay
		if (quickActionItemGeoFence.isSelected() && geoFenceBalloon != null)
			mapOverlays.set(INDEX_OVERLAY_GEOFENCE, geoFenceBalloon);
		else
			mapOverlays.set(INDEX_OVERLAY_GEOFENCE, emptyOverlay);

		// my location overlay
		if (quickActionItemBalloon.isSelected())
			mapOverlays.set(INDEX_OVERLAY_MYLOCATION, myLocationBalloon);
		else
			mapOverlays.set(INDEX_OVERLAY_MYLOCATION, emptyOverlay);

		// current tracker overlay.
		mapOverlays.set(INDEX_OVERLAY_TRACKER, currentTrackerLocationOverlay);

		// tracker path overlay
		if (quickActionItemTrackerPath.isSelected())
			mapOverlays.set(INDEX_OVERLAY_PATH, trackerPathOverlay);
		else
			mapOverlays.set(INDEX_OVERLAY_PATH, emptyOverlay);

		// The routePath overlay is set when a guide is requested.
	}

	/** If the GPS was not available. Ask user to active. */
	private void checkGPSisEnable() {
		// Asks the user to turn on GPS when the provider is off. Positive opens location settings
		// and negative closes this activity.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			this.showAlertDialogWithCancel(getString(R.string.dialog_title_askingGPSEnable),
					R.string.dialog_message_askingGPSEnable, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								LiveViewActivity.this.startActivity(intent);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								LiveViewActivity.this.finish();
								break;
							}
						}
					});
		}
	}

	/** Check whether the user is logged in. Shows a toast if not. */
	private boolean checkIsLogin() {
		boolean isLogin = false;
		// Returns false and shows a toast when the stored login flag is false.
		if (!Utility.getPreferenceIsLogin(this)) {
			Toast.makeText(this, R.string.error_serverAck_noAuth, Toast.LENGTH_SHORT).show();
		} else
			isLogin = true;

		return isLogin;
	}

	/**
	 * mapChangeListener's implementation. onLocationChanged. (Rotating mode use
	 * this method to set mapRotation.)
	 */
	private MyBallonOverlay.OnMapChangeListener mapChangedListener = new MyBallonOverlay.OnMapChangeListener() {

		@Override
		public void onLocationChange(GeoPoint location) {
			// Drive mode rotates both the map and the balloon. Map mode rotates only the balloon,
			// and only while my location is shown. The compass listener keeps these modes
			// exclusive, so countOrientation, which moves pointLast on every call, runs at most
			// once per update.
			if (quickActionItemDriveMode.isSelected()) {
				double orientation = countOrientation(location);
				rotateViewGroupGoogleMap.setOrientation(orientation);
				myLocationBalloon.setOrientation(orientation);
			}

			/** MapMode with default my Location indicator. */
			if (quickActionItemMapMode.isSelected()
					&& quickActionItemBalloon.isSelected()) {
				double orientation = countOrientation(location);
				myLocationBalloon.setOrientation(orientation);
			}

			// While a route is shown, the map follows the user's position.
			if (isEnableRoute) {
				animeToPoint.setPoint(location);
				googleMap.post(animeToPoint);
			}
			googleMap.postInvalidate();
		}
	};

	/** Count rotate's orientation degree. */
	synchronized private double countOrientation(GeoPoint location) {
		// Returns a heading in degrees from the previous location to this one and then stores this
		// one as the previous location. The first call returns 0.
		double orientation;

		if (pointLast == null) {
			pointLast = location;
			orientation = 0;
		} else {
			double rotateAngle, dlat, dlon;

			// The deltas are in microdegrees and are not scaled for latitude. For example, moving
			// from (0, 0) to (0, 1000) gives dlat 0 and dlon 1000, so atan2 returns π/2, which is
			// 90°. A repeated point gives atan2(0, 0), which is 0.
			dlat = location.getLatitudeE6() - pointLast.getLatitudeE6();
			dlon = location.getLongitudeE6() - pointLast.getLongitudeE6();
			pointLast = location;
			// atan2 考慮了象限的問題，注意atan(a)=atan2(a,1);
			// 角度是-PI到PI，0是正上方
			rotateAngle = Math.atan2(dlon, dlat);
			orientation = Math.toDegrees(rotateAngle);
		}
		return orientation;
	}

	/**
	 * To get guide route data. Return a instance of route object.
	 * 
	 * @param start
	 * @param dest
	 * @param mode
	 *            0 for driving, 1 for walking
	 */
	private Route directions(GeoPoint start, GeoPoint dest, int mode) {
		// Coordinates are turned from microdegrees into degrees. A start of (10500000, 20250000)
		// becomes "origin=10.5,20.25". Mode 0 adds driving, mode 1 adds walking, and any other
		// mode adds no mode parameter.
		StringBuffer stringBuf = new StringBuffer(ROUTEPATH_HEADER_JSON);
		stringBuf.append(ROUTEPATH_REQUIRED_ORIGIN);
		stringBuf.append(start.getLatitudeE6() / 1E6);
		stringBuf.append(',');
		stringBuf.append(start.getLongitudeE6() / 1E6);
		stringBuf.append(ROUTEPATH_REQUIRED_DESTINATION);
		stringBuf.append(dest.getLatitudeE6() / 1E6);
		stringBuf.append(',');
		stringBuf.append(dest.getLongitudeE6() / 1E6);
		stringBuf.append(ROUTEPATH_REQUIRED_SENSOR);

		switch (mode) {
		case 0:
			stringBuf.append(ROUTEPATH_OPTIONAL_DRIVINGMODE);
			break;
		case 1:
			stringBuf.append(ROUTEPATH_OPTIONAL_WALKMODE);
			break;
		}

		// Parse the direction response into a route.
		Parser parser = new GoogleParser(stringBuf.toString());
		// The full URL goes to GoogleParser, whose parse() returns the Route. GuideRoute calls
		// this from a background thread.
		return parser.parse();
	}

	// Subclasses.
	/**
	 * MapView that passes touch events to a gesture detector first.
	 */
	private class MyMapView extends MapView {
		/**
		 * Stays null until setListener calls setGestureDetector.
		 */
		GestureDetector gd;

		public MyMapView(Context context, String apiKey) {
			super(context, apiKey);
		}

		public void setGestureDetector(GestureDetector gd) {
			this.gd = gd;
		}

		public boolean onTouchEvent(MotionEvent ev) {
			// When the detector consumes the event, as it does for a double tap, the MapView does
			// not see it.
			return gd.onTouchEvent(ev) ? true : super.onTouchEvent(ev);
		}

	}

	/**
	 * Reads trackerList directly, so notifyDataSetChanged must follow every reload of the list.
	 */
	public class GalleryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GalleryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Returns 0 while trackerList is null, which is the case after onStop.
		 */
		public int getCount() {
			return trackerList == null ? 0 : trackerList.size();
		}

		/**
		 * The position is used as both the item and its id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			TrackerProfile profile = trackerList.get(position);

			// Recycled views keep their ViewHolder in the tag, so the child lookups happen only
			// when a view is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.account_gallery, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.textUserName);
				holder.image = (ImageView) convertView.findViewById(R.id.imageUserType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(profile.getUserName());
			// Uses the same user type index as accountSwitchIcon, but against GlobalVariable's
			// image table.
			holder.image.setImageResource(GlobalVariable.accountTypeImageIDs[profile.getUserType()]);

			return convertView;
		}

		private class ViewHolder {
			TextView text;
			ImageView image;
		}
	}

	private class MoveToMapPoint implements Runnable {

		GeoPoint pointMoveTo;

		/**
		 * Posted to the map, so it runs on the UI thread. The point is cleared afterwards, so a
		 * repeat post without a new point does nothing.
		 */
		public void run() {
			if (pointMoveTo != null)
				mapController.animateTo(pointMoveTo);
			pointMoveTo = null;
		}

		/**
		 * A null point is ignored, which keeps any point already pending.
		 */
		public void setPoint(GeoPoint point) {
			if (point != null)
				pointMoveTo = point;
		}

	}

	/**
	 * Guide direction service.
	 */
	private class GuideRoute implements Runnable {

		GeoPoint end;
		GeoPoint start;
		int mode;
		String path;

		/**
		 * The start is not taken here. run() reads the user's location when it executes.
		 */
		public GuideRoute(GeoPoint end, int mode) {
			this.end = end;
			this.mode = mode;
		}

		public void run() {
			try {
				// Waits 2 s before reading the location. An interrupt dismisses the progress
				// indicator, but the route request still goes ahead.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				dismissProgress();
			} catch (Exception e) {
				dismissProgress();
			}

			// With no location yet, no route is requested, the progress indicator is dismissed and
			// the route flag is cleared.
			start = myLocationBalloon.getGeoPoint();
			if (start != null) {
				Route route = directions(start, end, mode);
				final List<GeoPoint> pointList = route.getPoints();

				// The overlay, the overlay list and the route flag are changed on the UI thread,
				// and the overlay is emptied first, so a route fetched earlier is replaced and not
				// joined.
				runOnUiThread(new Runnable() {
					public void run() {
						// The overlay, the overlay list and the route flag are all changed on the
						// UI thread. The overlay is emptied first, so a route fetched earlier is
						// replaced rather than joined.
						routeOverlay.clearPoint();
						for (GeoPoint point : pointList) {
							try {
								routeOverlay.addGeoPoint(point);
							} catch (Exception e) {
								dismissProgress();
								LogUtility.e("Utility", "getResultGuide", "paring: " + e);
							}
						}
						dismissProgress();
						// From here on, new points and path rebuilds stop panning the map, and
						// mapChangedListener follows the user's location.
						isEnableRoute = true;
						mapOverlays.set(INDEX_OVERLAY_ROUTEPATH, routeOverlay);
						googleMap.postInvalidate();
					}
				});

			} else {
				dismissProgress();
				isEnableRoute = false;
			}
		}
	}
}
