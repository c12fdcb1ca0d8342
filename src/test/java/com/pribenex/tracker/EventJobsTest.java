/*
 * Drives the app end to end under Robolectric through its event features: the alert preferences, a
 * tracker's geofence drawn on a map and sent to the device, follow-me mode, moving alerts, alert
 * messages arriving over XMPP and SMS, and start at boot. Each test gets new `standIns`, `host`
 * and `car` objects in setUp, which tearDown closes. Results are read from the app's database
 * through TrackerDbAdapter, from shared preferences through Utility, from Robolectric shadows of
 * dialogs, toasts, notifications and the media player, and from the commands `car` records in its
 * `received` list. The static helpers are imported by EventRulesTest, so changing their signatures
 * or return forms affects both files.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pribenex.smack.util.MyStringUtil;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.protocol.Protocol;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.map.MyBallonOverlay;
import com.pribenex.tracker.services.FollowModeService;
import com.pribenex.tracker.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

import standin.tracker.TrackerDevice;

import java.util.ArrayList;
import java.util.List;

/** The alert settings, geofence, follow-me, moving alert, incoming alerts and boot, each run from the start. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
	/**
	 * The address the car's events are sent to: the roster phone number joined to
	 * MyStringUtil.SERVICE_NAME. It must stay in step with the number given to addRosterItem,
	 * which is also the number the moving alert's call command is expected to carry.
	 */
	static final String USER = "+886912345678@" + MyStringUtil.SERVICE_NAME;
	private StandIns standIns;
	private Host host;
	private TrackerDevice car;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		// Bike is entered in the roster, but only CT0001 is given a device through
		// standIns.tracker, so Bike stays offline and commands to it get no answer.
		standIns.xmpp.addRosterItem("+886912345678", "CT0002", "Bike");
		// The tests treat this device as the tracker shown as Car. Its `received` list and geo
		// fields are what most assertions check.
		car = standIns.tracker("CT0001");
		host = new Host();
	}

	@After
	public void tearDown() {
		// Closed in the reverse of the order in which setUp created them.
		host.close();
		standIns.close();
	}

	// ---------------------------------------------------------------- helpers, shared with EventRulesTest

	/** From the start: public-cloud login with the Car online (Bike stays offline), on the home screen. */
	static TrackerActivity login(Host host) {
		TrackerActivity main = Flows.loginPublic(host);
		assertNotNull(main);
		// Waits up to 10 seconds. The checks are ordered so that Car's page is looked up only once
		// both profiles are in the database.
		assertTrue(host.until(() -> tracker(host, "Car") != null && tracker(host, "Bike") != null
				&& ((TextView) page(main, "Car").findViewById(R.id.textViewStatusConnect)).getText().toString().equals("Online"), 10000));
		return main;
	}

	/**
	 * Finds a home-screen page by its title. The same index is used for the adapter's title and
	 * for the flow's child, so this needs the children to be in adapter order. A missing title
	 * throws AssertionError rather than returning null.
	 */
	static View page(Activity main, String name) {
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.view_flow);
		for (int i = 0; i < flow.getChildCount(); i++) {
			if (((TitleProvider) flow.getAdapter()).getTitle(i).equals(name)) {
				return flow.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + name);
	}

	static TrackerProfile tracker(Host host, String name) {
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		// Fills a new list on every call, so callers polling with host.until see what the app has
		// saved since the last call. Returns the first match or null.
		TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
		for (TrackerProfile profile : list) {
			if (profile.getUserName().equals(name)) {
				return profile;
			}
		}
		return null;
	}

	/** The system log's alerts, as "title: summary", newest first. */
	static List<String> alerts(Host host) {
		List<String> alerts = new ArrayList<String>();
		for (Object o : TrackerDbAdapter.getInstance(host.app).getAllSystemLogByEventType(new ArrayList<LogEventProfile>(),
				LogEventProfile.EventLogType.ALERT_LOG)) {
			LogEventProfile event = (LogEventProfile) o;
			// Tests compare this "title: summary" form whole, or split it on ':' to keep only the
			// title.
			alerts.add(event.getEventTitle() + ": " + event.getEventSummary());
		}
		return alerts;
	}

	/** The notifications that show, as "text / sound". */
	static List<String> notifications(Host host) {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<String>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// The sound is taken from the notification's channel, not from the notification
			// itself. A channel without a sound prints "null", as in "Car is offline. / null".
			shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + manager.getNotificationChannel(n.getChannelId()).getSound());
		}
		return shown;
	}

	static String sound(Host host, int raw) {
		// The android.resource URI of a raw resource id. It is compared with the media player's
		// data source and with channel sounds.
		return "android.resource://" + host.app.getPackageName() + "/" + raw;
	}

	/** Clicks a preference's row, as the user taps it. */
	static void click(Host host, PreferenceActivity screen, String key) {
		// Matches rows by identity with findPreference and clicks at that position. A key with no
		// row clicks nothing and does not fail.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				screen.getListView().performItemClick(null, i, i);
			}
		}
		// Gives the click's work 50 ms to run before the caller reads the result.
		host.pump(50);
	}

	/** Taps a list preference and the entry with this text in the list it opens. */
	static void choose(Host host, PreferenceActivity screen, String key, String entry) {
		click(host, screen, key);
		// Takes the latest dialog to be the list the click just opened. Entries are matched on
		// their exact text, and if none matches nothing is chosen.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				items.performItemClick(null, i, i);
			}
		}
		host.pump(50);
	}

	static String summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	/** A finger pressed at (x0, y0), moved to (x1, y1) and lifted. */
	static void drag(Host host, View v, int x0, int y0, int x1, int y1) {
		// Sends one DOWN, four MOVE events 50 ms apart at quarter steps, and an UP at 300 ms. For
		// example, from (100, 90) to (140, 120) the moves pass through (110, 97.5), (120, 105),
		// (130, 112.5) and (140, 120).
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4f, y0 + (y1 - y0) * i / 4f, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y1, 0));
		host.pump(100);
	}

	/** The phone's own position, as its GPS reports it now. */
	static Location phoneAt(double latitude, double longitude) {
		// Uses the GPS provider, the one the tests enable and disable. The time is stamped as now
		// and the accuracy is set to 5 m.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null for a dialog that is not an AlertDialog or is no longer showing. This is
		// what lets callers poll alertText until a message appears.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	static String alertText() {
		AlertDialog d = alert();
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void alertSettings() throws Exception {
		// Reaches the settings from the offline home screen. Nothing in this test talks to a
		// tracker.
		TrackerActivity main = Flows.offline(host);
		main.findViewById(R.id.eventManagement).performClick();
		ActivityEventManager events = host.waitFor(ActivityEventManager.class, 5000);
		assertNotNull(events);
		assertEquals("Sound: Silent", summary(events, "sosAlert_alertSound"));
		assertEquals("Action: Do nothing", summary(events, "sosAlert_alertProcess"));
		assertEquals("400.0 m", summary(events, "followRadius"));

		// a sound is played as it is chosen
		choose(host, events, "sosAlert_alertSound", "Alert 1");
		assertEquals("Sound: Alert 1", summary(events, "sosAlert_alertSound"));
		// The screen's own mediaPlayer field is read through its shadow. Choosing a sound is
		// expected to leave the player started on the alert1 raw resource.
		ShadowMediaPlayer player = shadowOf(events.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(host.app, Uri.parse(sound(host, R.raw.alert1))),
				player.getDataSource());
		MediaPlayer played = events.mediaPlayer;
		choose(host, events, "geo_alertSound", "Silent");
		assertEquals("Sound: Silent", summary(events, "geo_alertSound"));
		// Choosing Silent for another alert keeps the same player object. This is compared by
		// identity, not by state.
		assertTrue(played == events.mediaPlayer);

		choose(host, events, "sosAlert_alertProcess", "Locate once");
		choose(host, events, "movingAlert_alertProcess", "Trace for 10 minutes");
		choose(host, events, "followme_autoDisableTimer", "3 hours");
		choose(host, events, "followme_condictionAlertNotice", "Leaving only");
		assertEquals("Action: Locate once", summary(events, "sosAlert_alertProcess"));
		assertEquals("Action: Trace for 10 minutes", summary(events, "movingAlert_alertProcess"));
		assertEquals("Turns off after 3 hours", summary(events, "followme_autoDisableTimer"));
		assertEquals("Alert when: Leaving only", summary(events, "followme_condictionAlertNotice"));

		// the low-battery level is chosen once its alert is on
		assertFalse(events.findPreference("lowBattery_condition").isEnabled());
		click(host, events, "lowBattery_enableFunction");
		assertTrue(((CheckBoxPreference) events.findPreference("lowBattery_enableFunction")).isChecked());
		choose(host, events, "lowBattery_condition", "30");
		assertEquals("Alert below 30%", summary(events, "lowBattery_condition"));

		// The stored values behind the chosen entries: "Locate once" as "1", "Trace for 10
		// minutes" as "10", "3 hours" as 180 minutes, "Leaving only" as 1, and the level "30" as
		// 30.
		assertEquals("1", Utility.getAlertProcess(host.app, LogEventProfile.LogImageType.SOS));
		assertEquals("10", Utility.getAlertProcess(host.app, LogEventProfile.LogImageType.MOVING_ALERT));
		assertEquals(180, Utility.getPreferenceFollowModeTracingTimeInterval(host.app));
		assertEquals(1, Utility.getPreferenceFollowAlertCondiction(host.app));
		assertEquals(30, Utility.getLowBatteryAlertCondition(host.app));
		assertTrue(Utility.getPreferenceIsLowBatteryAlertEnable(host.app));
	}

	/** The row of the geofence list that shows this tracker. */
	private static View row(ActivityEventGeoFence list, String name) {
		// Scans only the child views the list has laid out, so a row scrolled out of view is not
		// found and throws AssertionError.
		ListView rows = (ListView) list.findViewById(R.id.accountList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.textViewTrackerName)).getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String rowText(ActivityEventGeoFence list, String name) {
		View row = row(list, name);
		// Joins the radius text and the toggle's text with a space, giving for example "Radius:
		// 400 m Off".
		return ((TextView) row.findViewById(R.id.textViewRadius)).getText() + " "
				+ ((ToggleButton) row.findViewById(R.id.toggleButtonEnableGeofence)).getText();
	}

	/** Opens a tracker's geofence on the map from the list and returns the map with its balloon in front. */
	private MapView openGeofence(ActivityEventGeoFence list, String name) {
		ListView rows = (ListView) list.findViewById(R.id.accountList);
		View row = row(list, name);
		// The child index serves as the click position. It equals the adapter position while the
		// first row is the first child.
		rows.performItemClick(row, rows.indexOfChild(row), 0);
		ActivityEventGeoFenceSetting setting = host.waitFor(ActivityEventGeoFenceSetting.class, 5000);
		// Lets the map screen lay out before its MapView and overlays are read.
		host.pump(300);
		return Host.first(setting.getWindow().getDecorView(), MapView.class);
	}

	private static MyBallonOverlay balloon(MapView map) {
		// The balloon is the topmost overlay, which is the last one in the list.
		return (MyBallonOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
	}

	@Test
	public void geofence() throws Exception {
		// Set before login. The Bike toggle below must show its timeout message within a 10-second
		// wait.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("preMessageTimeout", "3").commit();
		TrackerActivity main = login(host);
		main.findViewById(R.id.eventManagement).performClick();
		// Ticking the geofence entry opens the geofence list rather than only changing the
		// preference.
		click(host, host.waitFor(ActivityEventManager.class, 5000), "geo_enableFunction");
		ActivityEventGeoFence list = host.waitFor(ActivityEventGeoFence.class, 5000);
		host.pump(300);
		assertEquals("Radius: 400 m Off", rowText(list, "Car"));
		assertEquals("Radius: 400 m Off", rowText(list, "Bike"));

		// the balloon is dragged to a new centre, then its circle is pulled wider
		MapView map = openGeofence(list, "Car");
		MyBallonOverlay balloon = balloon(map);
		Point p = map.getProjection().toPixels(balloon.getGeoPoint(), null);
		// The finger lands 10 px above the balloon's point and lifts 40 px right and 20 px down.
		// The next assertion expects the centre to be exactly the lift pixel, not offset by those
		// 10 px.
		drag(host, map, p.x, p.y - 10, p.x + 40, p.y + 20);
		GeoPoint centre = balloon.getGeoPoint();
		assertEquals(map.getProjection().fromPixels(p.x + 40, p.y + 20), centre);
		p = map.getProjection().toPixels(centre, null);
		// Grabs the circle 60 px right of the centre on the same pixel row and pulls it out to 90
		// px. The test expects 600 m within 2 m.
		drag(host, map, p.x + 60, p.y, p.x + 90, p.y);
		assertEquals(600, balloon.getRadius(), 2);
		// with the geofence off it is only kept here
		map.getRootView().findViewById(R.id.buttonOK).performClick();
		list = host.waitFor(ActivityEventGeoFence.class, 5000);
		host.pump(300);
		// The row shows the radius cut to a whole number of metres.
		assertEquals("Radius: " + (int) balloon.getRadius() + " m Off", rowText(list, "Car"));
		assertFalse(car.received.toString().contains("setgeo"));

		// switched on, the tracker gets it
		row(list, "Car").findViewById(R.id.toggleButtonEnableGeofence).performClick();
		assertTrue(host.until(() -> tracker(host, "Car").isGeoFenceEnable(), 10000));
		// googleMapToGPRMC turns the centre's microdegree coordinates into the latitude and
		// longitude strings the device gets. They are compared with the device's values to 1e-9.
		String[] sent = Protocol.googleMapToGPRMC(centre.getLatitudeE6(), centre.getLongitudeE6());
		assertEquals(Double.parseDouble(sent[0]), car.geoLatitude, 1e-9);
		assertEquals(Double.parseDouble(sent[1]), car.geoLongitude, 1e-9);
		assertEquals((int) balloon.getRadius(), car.geoRadius);
		host.pump(300);
		assertEquals("Radius: " + car.geoRadius + " m On", rowText(list, "Car"));

		// a tracker that is offline does not answer
		row(list, "Bike").findViewById(R.id.toggleButtonEnableGeofence).performClick();
		// Bike has no device, so the toggle ends in the timeout dialog. The row and the stored
		// flag are expected to stay Off.
		assertTrue(host.until(() -> "The tracker did not answer in time.".equals(alertText()), 10000));
		alert().dismiss();
		assertEquals("Radius: 400 m Off", rowText(list, "Bike"));
		assertFalse(tracker(host, "Bike").isGeoFenceEnable());

		// moved while on (from the home page): the tracker takes the new centre before it is saved
		list.findViewById(R.id.buttonOK).performClick();
		host.waitFor(ActivityEventManager.class, 5000).onBackPressed();
		host.waitFor(TrackerActivity.class, 5000);
		page(main, "Car").findViewById(R.id.imageViewGeoFence).performClick();
		ActivityEventGeoFenceSetting setting = host.waitFor(ActivityEventGeoFenceSetting.class, 5000);
		host.pump(300);
		map = Host.first(setting.getWindow().getDecorView(), MapView.class);
		// The map opens on the centre that was sent and saved above.
		assertEquals(centre, balloon(map).getGeoPoint());
		p = map.getProjection().toPixels(centre, null);
		// The finger lifts on the centre's own pixel row, 50 px left. Since the centre follows the
		// lift pixel, only the longitude is expected to change, and only it is checked.
		drag(host, map, p.x, p.y - 10, p.x - 50, p.y);
		GeoPoint moved = balloon(map).getGeoPoint();
		setting.findViewById(R.id.buttonOK).performClick();
		assertNotNull(host.waitFor(TrackerActivity.class, 10000));
		sent = Protocol.googleMapToGPRMC(moved.getLatitudeE6(), moved.getLongitudeE6());
		assertEquals(Double.parseDouble(sent[1]), car.geoLongitude, 1e-9);
		DeviceInfoProfile saved = tracker(host, "Car").getDeviceInfo(host.app, StandardProtocol.PATTERN_GET_GEO);
		// The saved answer has the form "latitude,longitude,radius,true", using the strings sent
		// to the device.
		assertEquals(sent[0] + "," + sent[1] + "," + car.geoRadius + ",true", saved.getAckData());

		// switched off in the list: a radius of 0 turns the tracker's geofence off
		main.findViewById(R.id.eventManagement).performClick();
		click(host, host.waitFor(ActivityEventManager.class, 5000), "geo_enableFunction");
		ActivityEventGeoFence again = host.waitFor(ActivityEventGeoFence.class, 5000);
		host.pump(300);
		row(again, "Car").findViewById(R.id.toggleButtonEnableGeofence).performClick();
		assertTrue(host.until(() -> !tracker(host, "Car").isGeoFenceEnable(), 10000));
		// Turning the geofence off is sent as a radius of 0. The row still shows the locally kept
		// radius, marked Off.
		assertEquals(0, car.geoRadius);
		host.pump(300);
		assertEquals("Radius: " + (int) balloon.getRadius() + " m Off", rowText(again, "Car"));
	}

	/** Locates a tracker once, so that it has a last position in the database. */
	static void locate(Host host, String name) {
		// Counts the tracker's stored points, asks the tracker module for one fix with a null
		// second argument, and waits until the count grows.
		long id = tracker(host, name).getPrivateKey();
		long before = TrackerDbAdapter.getInstance(host.app).getTrackerPointCountbyPath(id);
		IOControlLayerImpl.getInstance(host.app).getTrackerIOModule().startSingleGPS(id, null);
		assertTrue(host.until(() -> TrackerDbAdapter.getInstance(host.app).getTrackerPointCountbyPath(id) > before, 10000));
	}

	@Test
	public void followMe() throws Exception {
		TrackerActivity main = login(host);
		locate(host, "Car");
		LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off first, so that the radius screen shows its location prompt.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		// the timer: one hour
		page(main, "Car").findViewById(R.id.imageViewFollowMe).performClick();
		ActivityEventFollowTimeSetting timer = host.waitFor(ActivityEventFollowTimeSetting.class, 5000);
		assertEquals("30 minutes", ((Spinner) timer.findViewById(R.id.spinnerTimeSetting)).getSelectedItem());
		((Spinner) timer.findViewById(R.id.spinnerTimeSetting)).setSelection(1);
		host.pump(100);
		timer.findViewById(R.id.buttonOK).performClick();
		assertNotNull(host.waitFor(TrackerActivity.class, 5000));
		assertEquals(60, Utility.getPreferenceFollowModeTracingTimeInterval(host.app));

		// without location the radius screen asks for it; the user turns it on in the settings
		page(main, "Car").findViewById(R.id.ToggleButtonFollow).performClick();
		ActivityEventFollowRadiusSetting radius = host.waitFor(ActivityEventFollowRadiusSetting.class, 5000);
		host.pump(300);
		AlertDialog ask = null;
		// Looks through every shown dialog for the prompt. If more than one matches, the last
		// match is used.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && ((TextView) d.findViewById(android.R.id.message)).getText().toString()
					.equals("Location services are off. Open the location settings?")) {
				ask = (AlertDialog) d;
			}
		}
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(100);
		// host.outside holds the intents sent out of the app. The last one must open the location
		// settings.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// the radius around the phone takes in the car
		shadowOf(gps).simulateLocation(phoneAt(25.0336, 121.5651));
		host.pump(300);
		MapView map = Host.first(radius.getWindow().getDecorView(), MapView.class);
		assertEquals(2, map.getOverlays().size());
		// The phone's fix 25.0336, 121.5651 in microdegrees: 25.0336 × 1e6 = 25033600.
		assertEquals(new GeoPoint(25033600, 121565100), ((MyBallonOverlay) map.getOverlays().get(0)).getGeoPoint());
		long start = System.currentTimeMillis();
		radius.findViewById(R.id.buttonOK).performClick();
		host.pump(300);
		assertNotNull(host.service(FollowModeService.class));
		assertTrue(tracker(host, "Car").isFollowEnable());
		assertFalse(tracker(host, "Bike").isFollowEnable());
		long end = Utility.getPreferenceFollowModeEndingTime(host.app);
		// The end time must fall between one hour and one hour plus 10 seconds after the OK press.
		assertTrue(end >= start + 3600000 && end < start + 3610000);

		// the service asks the car where it is; as it drives away the alert is raised
		int asked = car.received.size();
		// Waits for a command newer than those counted before, and the newest must be getgprmc.
		assertTrue(host.until(() -> car.received.size() > asked && car.received.get(car.received.size() - 1).equals("getgprmc"), 20000));
		assertTrue(alerts(host).isEmpty());
		car.moveTo(25.05, 121.58, 40, true);
		assertTrue(host.until(() -> !alerts(host).isEmpty(), 30000));
		assertEquals(List.of("Follow me: Car has left the follow radius."), alerts(host));
		// The follow-me notification's channel has no sound, hence "null".
		assertTrue(host.until(() -> notifications(host).contains("Car has left the follow radius. / null"), 2000));

		// stopped from the radius screen
		radius.findViewById(R.id.buttonCancel).performClick();
		host.pump(300);
		// Cancel is expected to stop the service, clear the preference and the tracker's flag, and
		// reset the end time to 0.
		assertNull(host.service(FollowModeService.class));
		assertFalse(Utility.getPreferenceFollowModeIsEnable(host.app));
		assertFalse(tracker(host, "Car").isFollowEnable());
		assertEquals(0, Utility.getPreferenceFollowModeEndingTime(host.app));
	}

	/** Opens the Car's moving-alert choices from its home page, ticks these and presses OK. */
	private ActivityEventSensorList movingAlert(TrackerActivity main, boolean call, boolean xmpp, boolean sms) {
		page(main, "Car").findViewById(R.id.imageViewMovingAlert).performClick();
		ActivityEventSensorList screen = host.waitFor(ActivityEventSensorList.class, 5000);
		((CheckBox) screen.findViewById(R.id.checkBoxAutoCall)).setChecked(call);
		((CheckBox) screen.findViewById(R.id.checkBoxXmpp)).setChecked(xmpp);
		((CheckBox) screen.findViewById(R.id.checkBoxSMS)).setChecked(sms);
		screen.findViewById(R.id.buttonOK).performClick();
		host.pump(100);
		return screen;
	}

	@Test
	public void movingAlert() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("preMessageTimeout", "3").commit();
		TrackerActivity main = login(host);
		// nothing ticked is refused
		ShadowToast.reset();
		ActivityEventSensorList screen = movingAlert(main, false, false, false);
		assertEquals("Choose at least one way to be told.", ShadowToast.getTextOfLatestToast());
		// The refused screen stays on top instead of closing.
		assertTrue(host.top() == screen);
		screen.findViewById(R.id.buttonCancel).performClick();

		// with the alert off the choices are only kept
		int sent = car.received.size();
		movingAlert(main, true, true, false);
		assertNotNull(host.waitFor(TrackerActivity.class, 5000));
		// With the alert off no command is sent. The ticks are still stored in call, XMPP, SMS
		// order.
		assertEquals(sent, car.received.size());
		assertArrayEquals(new boolean[] { true, true, false }, tracker(host, "Car").getMovingAlertMode());

		// switched on from the home page: the tracker is told to call the user
		ToggleButton alarm = (ToggleButton) page(main, "Car").findViewById(R.id.ToggleButtonAlarm);
		alarm.performClick();
		assertTrue(host.until(() -> tracker(host, "Car").isSensorEnable(), 10000));
		// With call ticked, the command carries the user's phone number.
		assertEquals("setmovecall=+886912345678", car.received.get(car.received.size() - 1));
		host.pump(300);
		assertTrue(alarm.isChecked());

		// with the alert on, a new choice reaches the tracker before it is kept
		movingAlert(main, false, true, true);
		assertNotNull(host.waitFor(TrackerActivity.class, 10000));
		// With call unticked, the same command is sent with an empty number.
		assertEquals("setmovecall=", car.received.get(car.received.size() - 1));
		assertArrayEquals(new boolean[] { false, true, true }, tracker(host, "Car").getMovingAlertMode());

		// the tracker tells it moves, by XMPP and by SMS
		TrackerProfile profile = tracker(host, "Car");
		// The number is stored without the plus sign while the SMS arrives with it. Both the SMS
		// alert and the XMPP alert are still expected to be logged.
		profile.setPhoneNumber("886987654321");
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
		host.pump(500); // the new number reaches the SMS gateway's filter
		car.sendEvent(USER, car.alertText("MOVE", false));
		host.receiveSms("+886987654321", car.alertText("MOVE", true));
		assertTrue(host.until(() -> alerts(host).size() == 2, 10000));
		assertEquals(List.of("Moving alert: A tracker started moving.", "Moving alert: A tracker started moving."), alerts(host));

		// a tracker that does not answer keeps the old choice
		car.silent = true;
		screen = movingAlert(main, true, false, false);
		assertTrue(host.until(() -> "The tracker did not answer in time.".equals(alertText()), 10000));
		assertTrue(host.top() == screen);
		assertArrayEquals(new boolean[] { false, true, true }, tracker(host, "Car").getMovingAlertMode());
	}

	@Test
	public void incomingAlerts() throws Exception {
		TrackerActivity main = login(host);
		main.findViewById(R.id.eventManagement).performClick();
		ActivityEventManager events = host.waitFor(ActivityEventManager.class, 5000);
		// These preferences choose the sound, the follow-up command and the extra alerts checked
		// below.
		choose(host, events, "sosAlert_alertSound", "Alert 2");
		choose(host, events, "sosAlert_alertProcess", "Locate once");
		choose(host, events, "geo_alertProcess", "Trace for 5 minutes");
		click(host, events, "lowBattery_enableFunction");
		click(host, events, "offlinenotice_enablefunction");
		events.onBackPressed();
		host.waitFor(TrackerActivity.class, 5000);
		// the car has its phone number and its geofence on
		TrackerProfile profile = tracker(host, "Car");
		profile.setPhoneNumber("886987654321");
		// Turns the geofence on, so that a geofence trigger is handled.
		profile.switchTrackerGeoState();
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
		host.pump(500); // the new number reaches the SMS gateway's filter
		long id = profile.getPrivateKey();

		// SOS: logged, notified with its sound, its position saved, and the car located once
		car.moveTo(25.04, 121.57, 36, false);
		int sent = car.received.size();
		car.sendEvent(USER, car.alertText("SOS", false));
		assertTrue(host.until(() -> alerts(host).size() == 1 && car.received.size() > sent, 10000));
		assertEquals("SOS alert: Car sent an SOS alert.", alerts(host).get(0));
		// "Locate once" makes getgprmc the first command after the SOS.
		assertEquals("getgprmc", car.received.get(sent));
		assertTrue(host.until(() -> notifications(host).contains("Car sent an SOS alert. / " + sound(host, R.raw.alert2)), 2000));
		assertEquals(new GeoPoint(25040000, 121570000), ((TrackerPointProfile) TrackerDbAdapter.getInstance(host.app)
				.getTrackerPathLastPoint(id)).getGeoPoint());

		// a geofence trigger over XMPP, with its map link: its point is saved, and the car traces for 5 minutes
		car.moveTo(25.05, 121.58, 36, true);
		car.sendEvent(USER, car.alertText("GEOFENCE", false));
		// "Trace for 5 minutes" is sent as webtraceon=5,60.
		assertTrue(host.until(() -> alerts(host).size() == 2 && car.received.contains("webtraceon=5,60"), 10000));
		assertEquals("Geofence alert: A tracker crossed its geofence.", alerts(host).get(0));
		assertEquals(new GeoPoint(25050000, 121580000), ((TrackerPointProfile) TrackerDbAdapter.getInstance(host.app)
				.getTrackerPathLastPoint(id)).getGeoPoint());

		// low battery, then the car goes offline
		car.sendEvent(USER, car.alertText("LOWBAT", false));
		assertTrue(host.until(() -> alerts(host).size() == 3, 10000));
		car.disconnect();
		assertTrue(host.until(() -> alerts(host).size() == 4, 10000));
		// The log is newest first: the offline alert is at 0, so the low-battery alert is at 1 and
		// only its title is checked.
		assertEquals("Low battery", alerts(host).get(1).split(":")[0]);
		assertEquals("Tracker offline: Car is offline.", alerts(host).get(0));
		// SOS, geofence, low battery and offline make four notifications.
		assertTrue(host.until(() -> notifications(host).size() == 4, 2000));
		assertTrue(notifications(host).contains("Car is offline. / null"));
	}

	@Test
	public void autoStartAtBoot() throws Exception {
		// off: the phone starts without the app
		host.boot();
		// With auto start off, booting leaves no activity on top.
		assertNull(host.top());

		TrackerActivity main = Flows.offline(host);
		main.findViewById(R.id.systemSetting).performClick();
		SystemSettingActivity settings = host.waitFor(SystemSettingActivity.class, 5000);
		click(host, settings, "preAutoStart");
		assertTrue(((CheckBoxPreference) settings.findPreference("preAutoStart")).isChecked());
		// The ticked preference stays saved when host.processEnded runs, and the next boot reads
		// it.
		host.processEnded();

		// on: the start runs after the phone starts
		host.boot();
		// With auto start on, booting opens LoadActivity, which then leads to LoginActivity.
		assertTrue(host.top() instanceof LoadActivity);
		assertNotNull(host.waitFor(LoginActivity.class, 20000));
	}
}
