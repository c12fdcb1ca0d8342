/*
 * Runs end-to-end UI tests that start at the login screen, drive the live map, saved-path, and
 * logger screens with clicks and looper pumps, and then check TrackerDbAdapter rows, toasts,
 * dialogs, outgoing intents, and SMS. setUp starts a second XMPP server on localhost:15222 with
 * one user and two trackers on its roster, then connects a TrackerDevice as CT0101 to answer
 * commands for "Car". The public-cloud tests instead use the CT0001 tracker taken from standIns.
 * Helpers look trackers up by user name, and barAction reopens the tracker bar, picks a popup
 * item, optionally confirms it, and returns the toast that answers.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LoggerSessionProfile;
import com.pribenex.tracker.database.sqldata.SessionProfile;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.map.AllTrackerOverlay;
import com.pribenex.tracker.map.ArrowOverlay;
import com.pribenex.tracker.map.RotateViewGroup;
import com.pribenex.tracker.map.RouteOverlay;
import com.pribenex.tracker.map.TrackerItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.tracker.TrackerDevice;
import standin.xmpp.XmppServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/** The live map, saved paths and the tracker logger, each run from the start. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	private StandIns standIns;
	private Host host;
	/**
	 * The private-cloud server that openLiveMap logs in to; it is stopped only after car has
	 * disconnected.
	 */
	private XmppServer priv;
	/**
	 * Answers commands for CT0101; moveTo sets the position that later requests report, and its
	 * log fields shape the logger's data.
	 */
	private TrackerDevice car;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = new Host();
		priv = new XmppServer("localhost", 15222);
		priv.addUser("alice", "secret", "", "", "Alice");
		priv.addTracker("CT0101", "p1", "AAAA1111BBBB2222", "886900000001", "Car");
		priv.addTracker("CT0102", "p2", "AAAA1111BBBB3333", "886900000002", "Bike");
		priv.addRosterItem("alice", "CT0101", "Car");
		priv.addRosterItem("alice", "CT0102", "Bike");
		priv.start();
		// Connects only after priv.start, because the device logs in to that server.
		car = new TrackerDevice("localhost", 15222, "localhost", "CT0101", "p1");
		car.connect();
	}

	@After
	public void tearDown() {
		host.close();
		car.disconnect();
		priv.stop();
		standIns.close();
	}

	/** From the start: private-cloud login, then the live map with the car selected. */
	private LiveViewActivity openLiveMap() {
		return openLiveMap(null);
	}

	/**
	 * From the start: public-cloud login as the stand-in's user, then the live map with its car,
	 * which is given its phone number first (on the trackers screen in the app).
	 */
	private LiveViewActivity openPublicLiveMap() {
		TrackerActivity main = Flows.loginPublic(host);
		assertNotNull(main);
		// The phone number is set before the live map opens; the SMS test later expects it as the
		// destination address.
		givePhone("Car", "886987654321");
		main.findViewById(R.id.liveTracker).performClick();
		LiveViewActivity live = host.waitFor(LiveViewActivity.class, 10000);
		host.pump(1000);
		return live;
	}

	/** As openLiveMap(), giving the car this phone number first (on the trackers screen in the app). */
	private LiveViewActivity openLiveMap(String carPhone) {
		// Fills host, port, user and password on the login screen, then waits up to 30 seconds for
		// the trackers screen.
		Flows.typePrivate(host, Flows.start(host), "localhost", "15222", "alice", "secret");
		TrackerActivity main = host.waitFor(TrackerActivity.class, 30000);
		assertNotNull(main);
		if (carPhone != null) {
			givePhone("Car", carPhone);
		}
		main.findViewById(R.id.liveTracker).performClick();
		LiveViewActivity live = host.waitFor(LiveViewActivity.class, 10000);
		host.pump(1000);
		Gallery gallery = (Gallery) live.findViewById(R.id.accountGallery);
		// The Car item is found by its text, selected, and then clicked, with a pump after each
		// step, as a user's press would be.
		int position = gallery.getPositionForView(Host.find(gallery, "Car"));
		gallery.setSelection(position);
		host.pump(200);
		gallery.performItemClick(gallery.getSelectedView(), position, position);
		host.pump(200);
		return live;
	}

	/**
	 * Goes back to the trackers screen and opens the map again, so the test sees what the screen
	 * restores from saved settings.
	 */
	private LiveViewActivity reopenLiveMap(LiveViewActivity live) {
		live.onBackPressed();
		TrackerActivity main = host.waitFor(TrackerActivity.class, 5000);
		main.findViewById(R.id.liveTracker).performClick();
		LiveViewActivity again = host.waitFor(LiveViewActivity.class, 10000);
		host.pump(1000);
		return again;
	}

	/** The stand-in map has no tiles; satellite mode is its ground colour, read from its state. */
	private static boolean satellite(MapView map) throws Exception {
		// Reads MapView's private "satellite" flag through reflection; this throws if the class
		// has no such field.
		java.lang.reflect.Field f = MapView.class.getDeclaredField("satellite");
		f.setAccessible(true);
		return f.getBoolean(map);
	}

	/** Gives a tracker its phone number, as its edit screen saves it. */
	private void givePhone(String name, String phone) {
		// tracker returns null for an unknown name, so the name must match a stored tracker.
		TrackerProfile profile = tracker(name);
		profile.setPhoneNumber(phone);
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
	}

	private TrackerProfile tracker(String name) {
		// Takes the first tracker whose user name matches exactly.
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
		for (TrackerProfile t : list) {
			if (t.getUserName().equals(name)) {
				return t;
			}
		}
		return null;
	}

	private GeoPoint lastPoint(String name) {
		// Reads the newest stored path point through the tracker's private key.
		return ((TrackerPointProfile) TrackerDbAdapter.getInstance(host.app).getTrackerPathLastPoint(tracker(name).getPrivateKey()))
				.getGeoPoint();
	}

	private long points(String name) {
		return TrackerDbAdapter.getInstance(host.app).getTrackerPointCountbyPath(tracker(name).getPrivateKey());
	}

	/**
	 * Presses an action on the tracker bar (opening the bar again first), confirms the dialog it
	 * opens if asked to, and returns the toast that answers it.
	 */
	private String barAction(LiveViewActivity live, String action, boolean confirm) {
		reopenBar(live);
		// Cleared before the click so the wait below catches this action's toast, not one left
		// from an earlier action.
		ShadowToast.reset();
		host.clickPopup(action);
		if (confirm) {
			host.pump(200);
			alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		host.until(() -> ShadowToast.getLatestToast() != null, 20000);
		// the bar closes itself half a second after a command went out
		host.pump(700);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the tracker bar again, as a press on the selected tracker does (it is left alone if it shows). */
	private void reopenBar(LiveViewActivity live) {
		Gallery gallery = (Gallery) live.findViewById(R.id.accountGallery);
		// Clicks whatever item is selected now, with id 0.
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		host.pump(100);
	}

	private static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when the latest dialog is not an AlertDialog or is already dismissed, so
		// callers can assert that no dialog is open.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	@Test
	public void cleanAndSavePath() throws Exception {
		LiveViewActivity live = openLiveMap();
		// Each Start stores one point; the move between the two presses makes the second point
		// differ, which gives 2 points.
		assertEquals("The position was received.", barAction(live, "Start", false));
		car.moveTo(25.0400, 121.5700, 30, true);
		assertEquals("The position was received.", barAction(live, "Start", false));
		assertEquals(2, points("Car"));

		// an empty name is refused
		reopenBar(live);
		host.clickPopup("Save");
		host.pump(200);
		// Pressing OK with the name left empty keeps a dialog open with the prompt text and saves
		// no session.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(200);
		assertEquals("請輸入名稱", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app);
		assertEquals(0, db.getAllSessionList(null).size());

		reopenBar(live);
		host.clickPopup("Save");
		host.pump(200);
		AlertDialog save = alert();
		Host.first(save.getWindow().getDecorView(), EditText.class).setText("Morning drive");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The session is saved off the main thread, so the test waits until exactly one row
		// exists.
		host.until(() -> db.getAllSessionList(null).size() == 1, 5000);
		host.pump(300);
		SessionProfile session = (SessionProfile) db.getAllSessionList(null).get(0);
		assertEquals("Morning drive", session.getSessionName());
		assertEquals(2, db.getSessionCountByKey(session.getPrivateKey()));
		// saving offers to clean the path
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(300);
		// the newest point stays as the tracker's last position
		assertEquals(1, points("Car"));
		// 25.0400 degrees becomes 25040000 in the GeoPoint's microdegree units.
		assertEquals(25040000, ((TrackerPointProfile) TrackerDbAdapter.getInstance(host.app)
				.getTrackerPathLastPoint(tracker("Car").getPrivateKey())).getGeoPoint().getLatitudeE6());
	}

	@Test
	public void layersCompassAndZoom() throws Exception {
		LiveViewActivity live = openLiveMap();
		barAction(live, "Start", false);
		MapView map = Host.first(live.getWindow().getDecorView(), MapView.class);
		// Overlay positions 2 and 3 are fixed by the screen; turning off the Path layer takes
		// ArrowOverlay off position 2.
		assertTrue(map.getOverlays().get(2) instanceof ArrowOverlay);
		assertTrue(map.getOverlays().get(3) instanceof AllTrackerOverlay);
		// Action bar item 2 opens the layer popup, and item 1 opens the rotate popup.
		live.getActionBar2().getItem(2).getItemView().performClick();
		host.clickPopup("Path");
		host.clickPopup("Satellite");
		assertFalse(map.getOverlays().get(2) instanceof ArrowOverlay);
		assertTrue(satellite(map));
		live.getActionBar2().getItem(1).getItemView().performClick();
		host.clickPopup("Drive mode");
		assertEquals(RotateViewGroup.MODE_DRIVE, ((RotateViewGroup) map.getParent()).getRotateMode());
		int zoom = map.getZoomLevel();
		live.findViewById(R.id.imageButtonZoomIn).performClick();
		live.findViewById(R.id.imageButtonZoomIn).performClick();
		live.findViewById(R.id.imageButtonZoomOut).performClick();
		// In, in, out nets one level: zoom + 1.
		assertEquals(zoom + 1, map.getZoomLevel());

		// the layer choices and the zoom level are kept for the next time
		live = reopenLiveMap(live);
		map = Host.first(live.getWindow().getDecorView(), MapView.class);
		assertFalse(map.getOverlays().get(2) instanceof ArrowOverlay);
		assertTrue(satellite(map));
		assertEquals(zoom + 1, map.getZoomLevel());
		// Drive mode is not restored; the map comes back in MODE_MAP.
		assertEquals(RotateViewGroup.MODE_MAP, ((RotateViewGroup) map.getParent()).getRotateMode());
	}

	@Test
	public void routeGuidanceStreetViewAndCall() throws Exception {
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0410);
		here.setLongitude(121.5500);
		here.setTime(System.currentTimeMillis());
		// This last known GPS fix becomes the origin of the directions request, which appears as
		// 25.041,121.55 in the URL.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The number given here is the one the call button dials, as "tel:0900000001".
		LiveViewActivity live = openLiveMap("0900000001");
		barAction(live, "Start", false);
		MapView map = Host.first(live.getWindow().getDecorView(), MapView.class);

		// a tap on the car's marker opens its balloon, a tap on the balloon its buttons
		Point p = map.getProjection().toPixels(new GeoPoint(25033000, 121565400), null);
		tap(map, p.x, p.y - 5);
		TrackerItemView balloon = (TrackerItemView) live.findViewById(R.id.layout_info_frame).getParent().getParent();
		assertEquals(View.VISIBLE, balloon.getVisibility());
		balloon.performClick();
		host.pump(1000);
		live.findViewById(R.id.imageButton_Guide_Car).performClick();
		// Position 4 holds a RouteOverlay only after the directions answer arrives; the first
		// recorded web request is the driving one.
		host.until(() -> map.getOverlays().get(4) instanceof RouteOverlay, 10000);
		assertEquals("/maps/api/directions/json?origin=25.041,121.55&destination=25.033,121.5654&sensor=true&mode=driving",
				standIns.web.requests.get(0));
		live.findViewById(R.id.imageButton_Guide_Walk).performClick();
		// The walking route is a second request; the test waits for both the request count and the
		// overlay.
		host.until(() -> standIns.web.requests.size() == 2 && map.getOverlays().get(4) instanceof RouteOverlay, 10000);
		assertTrue(standIns.web.requests.get(1).endsWith("&mode=walking"));

		live.findViewById(R.id.imageButton_street).performClick();
		host.pump(100);
		live.findViewById(R.id.imageButton_call).performClick();
		host.pump(100);
		// host.outside keeps intents that leave the app in order: first Street View, then the dial
		// intent.
		assertEquals("google.streetview:cbll=25.033,121.5654", host.outside.get(0).getDataString());
		assertEquals(Intent.ACTION_DIAL, host.outside.get(1).getAction());
		assertEquals("tel:0900000001", host.outside.get(1).getDataString());
	}

	/**
	 * A down and an up at the same point, 50 ms apart, and then a pump so the tap and click
	 * handlers run.
	 */
	private void tap(View v, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.pump(400);
	}

	/** Saves the car's path under this name from the tracker bar, and keeps the path. */
	private void savePath(LiveViewActivity live, String name) {
		reopenBar(live);
		host.clickPopup("Save");
		host.pump(200);
		AlertDialog save = alert();
		Host.first(save.getWindow().getDecorView(), EditText.class).setText(name);
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a new dialog, the clean-path offer, that is distinct from the save dialog.
		host.until(() -> alert() != null && alert() != save, 5000);
		// Declining the offer keeps the path, so the next save starts from the points already
		// stored.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits past the bar's half-second self-close before the next reopenBar.
		host.pump(700);
	}

	@Test
	public void savedPaths() throws Exception {
		LiveViewActivity live = openLiveMap();
		barAction(live, "Start", false);
		car.moveTo(25.0400, 121.5700, 30, true);
		barAction(live, "Start", false);
		savePath(live, "Morning drive");
		car.moveTo(25.0450, 121.5750, 30, true);
		barAction(live, "Start", false);
		savePath(live, "Evening drive");

		live.onBackPressed();
		host.waitFor(TrackerActivity.class, 5000).findViewById(R.id.trackerSession).performClick();
		SessionListActivity list = host.waitFor(SessionListActivity.class, 5000);
		host.pump(300);
		ListView rows = (ListView) list.findViewById(R.id.listSession);
		assertEquals(2, rows.getCount());

		// one path on the map, its points in the gallery, a point's information
		View morning = Host.find(rows, "Morning drive");
		rows.performItemClick(morning, rows.getPositionForView(morning), 0);
		SessionView view = host.waitFor(SessionView.class, 5000);
		host.pump(300);
		// The Morning drive session holds the two points stored before its save.
		assertEquals("Points: 2", ((TextView) view.findViewById(R.id.textViewSessionInfo)).getText().toString());
		((Gallery) view.findViewById(R.id.pointGallery)).setSelection(1);
		host.pump(300);
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_point_info).getVisibility());
		assertEquals("Speed: 28 km/h", ((TextView) view.findViewById(R.id.textViewSpeed)).getText().toString());
		((View) view.findViewById(R.id.layout_point_info).getParent().getParent().getParent()).performClick();
		host.pump(300);
		// Degrees become degrees and minutes: 25.04 is 25° 2.4', shown "2502.4", and 121.57 is
		// 121° 34.2', shown "12134.2".
		assertEquals("Location: 2502.4, 12134.2", ((TextView) view.findViewById(R.id.textViewLocation)).getText().toString());
		view.onBackPressed();

		// delete mode: one path, then all
		host.waitFor(SessionListActivity.class, 5000);
		// Action bar item 1 opens a second SessionListActivity in delete mode on top, so
		// host.top() changes.
		list.getActionBar2().getItem(1).getItemView().performClick();
		host.until(() -> host.top() != list, 5000);
		SessionListActivity delete = host.top();
		rows = (ListView) delete.findViewById(R.id.listSession);
		morning = Host.find(rows, "Morning drive");
		rows.performItemClick(morning, rows.getPositionForView(morning), 0);
		delete.findViewById(R.id.buttonDeleteSession).performClick();
		// Deleting returns to the first list, which then shows one fewer row.
		host.until(() -> host.top() == list, 5000);
		SessionListActivity back = list;
		host.pump(200);
		assertEquals(1, ((ListView) back.findViewById(R.id.listSession)).getCount());
		assertNotNull(Host.find(back.findViewById(R.id.listSession), "Evening drive"));
		// select-all, then the row unticked again: nothing is deleted
		back.getActionBar2().getItem(1).getItemView().performClick();
		host.until(() -> host.top() != back, 5000);
		delete = host.top();
		((CheckBox) delete.findViewById(R.id.checkSelectAll)).setChecked(true);
		rows = (ListView) delete.findViewById(R.id.listSession);
		View evening = Host.find(rows, "Evening drive");
		// Select-all ticks every row; clicking Evening unticks it, so nothing is ticked and
		// nothing is deleted.
		rows.performItemClick(evening, rows.getPositionForView(evening), 0);
		delete.findViewById(R.id.buttonDeleteSession).performClick();
		host.until(() -> host.top() == back, 5000);
		host.pump(200);
		assertEquals(1, TrackerDbAdapter.getInstance(host.app).getAllSessionList(null).size());
		back.getActionBar2().getItem(1).getItemView().performClick();
		host.until(() -> host.top() != back, 5000);
		delete = host.top();
		((CheckBox) delete.findViewById(R.id.checkSelectAll)).setChecked(true);
		// With select-all ticked and no row unticked, every session is deleted and the empty view
		// shows.
		delete.findViewById(R.id.buttonDeleteSession).performClick();
		host.until(() -> host.top() == back, 5000);
		host.pump(200);
		assertEquals(0, ((ListView) back.findViewById(R.id.listSession)).getCount());
		assertEquals(View.VISIBLE, back.findViewById(R.id.sessionEmpty).getVisibility());
		assertEquals(0, TrackerDbAdapter.getInstance(host.app).getAllSessionList(null).size());
	}

	@Test
	public void trackerLogger() throws Exception {
		Flows.typePrivate(host, Flows.start(host), "localhost", "15222", "alice", "secret");
		TrackerActivity main = host.waitFor(TrackerActivity.class, 30000);
		Calendar day = Calendar.getInstance();
		// Yesterday's date; in online mode the logger downloads that day's points from the
		// tracker.
		day.add(Calendar.DAY_OF_MONTH, -1);
		// the extras the logger calendar's date listener gives for a connected tracker
		Intent intent = new Intent(main, SessionViewLogger.class).putExtra("extrakey_date", day.getTime())
				.putExtra("extrakey_trackerprofile", tracker("Car")).putExtra("extrakey_onlinemode", true)
				.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Car");
		main.startActivityForResult(intent, 1);
		SessionViewLogger logger = host.waitFor(SessionViewLogger.class, 5000);
		// The control area shows only after the download finishes, which may take up to 30
		// seconds.
		host.until(() -> logger.findViewById(R.id.layout_controlArea).getVisibility() == View.VISIBLE, 30000);
		// 3 lines of 10 points a minute apart, downloaded and saved
		assertEquals("Points: 30", ((TextView) logger.findViewById(R.id.textViewCountPoints)).getText().toString());
		// Logger sessions are stored under the day formatted as yyyyMMdd.
		String name = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app);
		LoggerSessionProfile session = (LoggerSessionProfile) db.getLoggerSession(name);
		assertEquals(30, db.getLoggerSessionPath(session.getPrivateKey(), null).size());
		assertTrue(session.getEndDate() > session.getStartDate());

		// replay: next, previous, play and pause, stop, seek
		SeekBar seek = (SeekBar) logger.findViewById(R.id.seekBar);
		// 30 points give seek positions 0 to 29.
		assertEquals(29, seek.getMax());
		logger.findViewById(R.id.imageViewNext).performClick();
		logger.findViewById(R.id.imageViewNext).performClick();
		logger.findViewById(R.id.imageViewPrev).performClick();
		// Next, next, then previous leaves position 1.
		assertEquals(1, seek.getProgress());
		logger.findViewById(R.id.imageViewPlay).performClick();
		host.until(() -> seek.getProgress() >= 4, 5000);
		// A second press on Play pauses, so the progress stays the same over the next second.
		logger.findViewById(R.id.imageViewPlay).performClick();
		host.pump(500);
		int paused = seek.getProgress();
		host.pump(1000);
		assertEquals(paused, seek.getProgress());
		logger.findViewById(R.id.imageViewStop).performClick();
		assertEquals(0, seek.getProgress());
		tap(seek, seek.getWidth() / 2, seek.getHeight() / 2);
		logger.findViewById(R.id.imageViewNext).performClick();
		// The tap at half width sets position 15, and Next then moves it to 16.
		assertEquals(16, seek.getProgress());
		logger.onBackPressed();
		host.waitFor(TrackerActivity.class, 5000);

		// offline, the saved day replays
		intent.putExtra("extrakey_onlinemode", false);
		main.startActivity(intent);
		SessionViewLogger offline = host.waitFor(SessionViewLogger.class, 5000);
		host.pump(300);
		assertEquals(View.VISIBLE, offline.findViewById(R.id.layout_controlArea).getVisibility());
		assertEquals("Points: 30", ((TextView) offline.findViewById(R.id.textViewCountPoints)).getText().toString());
		offline.onBackPressed();
		host.waitFor(TrackerActivity.class, 5000);

		// a day still being logged: its one line is stored in part, and the rest each time the
		// stored session is opened again; a replay then ends on the last point
		car.logLines = 1;
		day.add(Calendar.DAY_OF_MONTH, -1);
		String older = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
		intent.putExtra("extrakey_date", day.getTime()).putExtra("extrakey_onlinemode", true);
		// Each pass passes the stored session as an extra, and the count equals the points written
		// so far.
		for (int written : new int[] { 4, 7, 9 }) {
			car.logLastLinePoints = written;
			main.startActivity(intent.putExtra("extrakey_loggersesionprofile", db.getLoggerSession(older)));
			SessionViewLogger part = host.waitFor(SessionViewLogger.class, 5000);
			assertTrue(host.until(() -> part.findViewById(R.id.layout_controlArea).getVisibility() == View.VISIBLE, 15000));
			assertEquals("Points: " + written, ((TextView) part.findViewById(R.id.textViewCountPoints)).getText().toString());
			if (written == 9) {
				SeekBar bar = (SeekBar) part.findViewById(R.id.seekBar);
				part.findViewById(R.id.imageViewPlay).performClick();
				// A 9-point replay stops at its last index, 8.
				assertTrue(host.until(() -> bar.getProgress() == 8, 6000));
			}
			part.onBackPressed();
			host.waitFor(TrackerActivity.class, 5000);
		}
		assertEquals(9, db.getLoggerSessionPath(((LoggerSessionProfile) db.getLoggerSession(older)).getPrivateKey(), null).size());
		// a closed screen's replay ends
		assertTrue(host.until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$PlaySessionThread")), 3000));

		// a day whose line holds no point yet: one request, and the download ends with nothing shown
		Calendar today = Calendar.getInstance();
		// Today is added to the tracker's logged days with an empty line; clearing received means
		// only this visit's commands are counted.
		car.logDays.add(new SimpleDateFormat("yyyyMMdd").format(today.getTime()));
		car.logLastLinePoints = 0;
		car.received.clear();
		// The cast picks a putExtra overload and clears the session extra left over from the loop.
		main.startActivity(intent.putExtra("extrakey_date", today.getTime()).putExtra("extrakey_loggersesionprofile", (LoggerSessionProfile) null));
		SessionViewLogger empty = host.waitFor(SessionViewLogger.class, 5000);
		host.pump(2000);
		assertEquals(1, car.received.stream().filter(c -> c.startsWith("getlogdata")).count());
		// No progress dialog is left showing once the empty download ends.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		empty.onBackPressed();
		host.waitFor(TrackerActivity.class, 5000);

		// closed before the tracker answers the summary request
		car.silent = true;
		main.startActivity(intent);
		host.waitFor(SessionViewLogger.class, 5000).onBackPressed();
		assertNotNull(host.waitFor(TrackerActivity.class, 5000));
	}

	@Test
	public void locateByXmppAndSms() throws Exception {
		// The public-cloud tracker that answers for the car after loginPublic.
		TrackerDevice ct = standIns.tracker("CT0001");
		LiveViewActivity live = openPublicLiveMap();
		MapView map = Host.first(live.getWindow().getDecorView(), MapView.class);
		assertEquals("The position was received.", barAction(live, "Start", false));
		assertEquals(new GeoPoint(25033000, 121565400), lastPoint("Car"));
		TextView balloon = (TextView) live.findViewById(R.id.trackeritem_geoAddress);
		// The balloon shows the raw latitude and longitude of the first fix.
		assertEquals("Lat:25.033 Lon:121.5654", balloon.getText().toString());

		// by SMS, after the SMS notice; the answer comes back as an SMS
		ct.moveTo(25.0500, 121.5800, 0, false);
		reopenBar(live);
		host.clickPopup("By SMS");
		host.pump(200);
		((CheckBox) alert().findViewById(R.id.checkBoxSMS)).setChecked(true);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		assertTrue(host.until(() -> radio.getLastSentTextMessageParams() != null, 5000));
		ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
		assertEquals("where", sms.getText());
		assertEquals("886987654321", sms.getDestinationAddress());
		// The tracker's answer arrives from the destination number with a "+" in front and is
		// stored as the second point.
		host.receiveSms("+" + sms.getDestinationAddress(), ct.smsAnswer(sms.getText()));
		host.until(() -> points("Car") == 2, 5000);
		assertEquals(new GeoPoint(25050000, 121580000), lastPoint("Car"));
		host.until(() -> balloon.getText().toString().equals("Lat:25.05 Lon:121.58"), 3000);
		assertEquals("Lat:25.05 Lon:121.58", balloon.getText().toString());

		// the notice was turned off: the next request goes out at once
		radio.clearLastSentTextMessageParams();
		// Lets the bar close before it is reopened.
		host.pump(700);
		reopenBar(live);
		host.clickPopup("By SMS");
		assertTrue(host.until(() -> radio.getLastSentTextMessageParams() != null, 5000));
		// With the notice off, the SMS goes out without any dialog.
		assertNull(alert());
		assertEquals("where", radio.getLastSentTextMessageParams().getText());
	}

	@Test
	public void continuousTracing() throws Exception {
		TrackerDevice ct = standIns.tracker("CT0001");
		// A timeScale of 30 turns the 30-second interval into one second, and at 36 km/h the car
		// moves north between points.
		ct.timeScale = 30;
		ct.speedKmh = 36;
		LiveViewActivity live = openPublicLiveMap();
		// every 30 seconds for 5 minutes: 10 points, here one a second
		host.clickPopup("Continue");
		host.pump(200);
		AlertDialog dialog = alert();
		((Spinner) dialog.findViewById(R.id.spinnerIntervalSecond)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.spinnerContinueTimes)).setSelection(0);
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> ShadowToast.getLatestToast() != null, 20000);
		assertEquals("The command succeeded.", ShadowToast.getTextOfLatestToast());
		host.pump(700);
		// The tracing end time is stored on the profile and lies in the future while tracing runs.
		assertTrue(tracker("Car").getContinueTracingEndTime() > System.currentTimeMillis());
		TextView balloon = (TextView) live.findViewById(R.id.trackeritem_geoAddress);
		for (int n = 1; n <= 3; n++) {
			final int count = n;
			// Waits up to 5 seconds each for the 1st, 2nd and 3rd point.
			assertTrue(host.until(() -> points("Car") == count, 5000));
		}
		GeoPoint last = lastPoint("Car");
		assertTrue(last.getLatitudeE6() > 25033000);
		// The balloon's text starts with the newest latitude in degrees, its E6 value divided by
		// 1E6.
		assertTrue(host.until(() -> balloon.getText().toString().startsWith("Lat:" + last.getLatitudeE6() / 1E6), 3000));

		// A second Continue while tracing runs is refused with the busy toast.
		assertEquals("Tracing could not be started: the tracker is busy.", barAction(live, "Continue", true));
		ct.busy = true;
		assertEquals("The tracker is busy with another command.", barAction(live, "Stop", false));
		ct.busy = false;
		assertEquals("The command succeeded.", barAction(live, "Stop", false));
		// Stopping clears the end time to 0, and no point is added over the next two seconds.
		assertEquals(0, tracker("Car").getContinueTracingEndTime());
		long stopped = points("Car");
		host.pump(2000);
		assertEquals(stopped, points("Car"));

		ct.hasFix = false;
		// With no GPS fix, Continue answers with the no-fix toast.
		assertEquals("The tracker has no GPS fix.", barAction(live, "Continue", true));
	}
}
