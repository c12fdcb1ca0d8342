/*
 * Drives the whole app under Robolectric against a local XMPP server on port 15222 that holds one
 * account with two trackers, "Car" and "Bike". Only the car connects in setUp, so each test begins
 * with the car online and the bike offline. Each test starts at the launch screen and logs in
 * through Flows, or goes offline. It then works a home-screen job and checks the views, the
 * tracker database, the started activities and services, or the sent SMS. The static helpers find
 * a tracker's page in the view flow, its database row and system-log entries by the names given in
 * setUp. tearDown closes the host before it shuts down the devices and the server.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.services.TrackerServices;
import com.pribenex.tracker.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

import standin.tracker.TrackerDevice;
import standin.xmpp.XmppServer;

import java.util.ArrayList;

/** The home screen's jobs, from the start, with a private cloud whose user has two trackers. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Started in setUp and stopped last in tearDown, after the host and both devices.
	 */
	private XmppServer cloud;
	/**
	 * The car connects in setUp so that login's wait for "Online" can succeed. The bike connects
	 * only in the tests that need it online.
	 */
	private TrackerDevice car, bike;
	/**
	 * Its app field is the application context that the database, shadow and preference lookups
	 * below use.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		// The port must match the "15222" that login types into the private-cloud form.
		cloud = new XmppServer("localhost", 15222);
		cloud.addUser("alice", "secret", "", "", "Alice");
		cloud.addTracker("CT0001", "p1", "AAAA1111BBBB2222", "886900000001", "Car");
		cloud.addTracker("CT0002", "p2", "AAAA1111BBBB3333", "886900000002", "Bike");
		// The roster items tie both trackers to the account, and the tests find their pages and
		// database rows by the names given here.
		cloud.addRosterItem("alice", "CT0001", "Car");
		cloud.addRosterItem("alice", "CT0002", "Bike");
		cloud.start();
		car = new TrackerDevice("localhost", 15222, "localhost", "CT0001", "p1");
		car.connect();
		bike = new TrackerDevice("localhost", 15222, "localhost", "CT0002", "p2");
		host = new Host();
	}

	@After
	public void tearDown() {
		try {
			// The nested finally still disconnects the devices and stops the server when close
			// throws, because the next test creates a server on the same port.
			host.close();
		} finally {
			car.disconnect();
			bike.disconnect();
			cloud.stop();
		}
	}

	/** Logs in to the private cloud and waits until the car's page shows it online. */
	private TrackerActivity login() {
		Flows.typePrivate(host, Flows.start(host), "localhost", "15222", "alice", "secret");
		TrackerActivity main = host.waitFor(TrackerActivity.class, 30000);
		assertNotNull(main);
		// Waiting for the car's Online text, and not only for the home screen, makes sure its
		// presence has reached the pages before a test reads them. The lambda calls page() on each
		// poll, so it reads whichever child holds the car at that moment.
		assertTrue(host.until(() -> text(page(main, "Car"), R.id.textViewStatusConnect).equals("Online"), 10000));
		return main;
	}

	/** The status page of the tracker with this name. */
	private static View page(Activity main, String name) {
		// Child i is matched against adapter title i, so the lookup assumes the flow's children
		// follow the adapter's order. If no title matches, the AssertionError fails the test and
		// names the missing page.
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.view_flow);
		for (int i = 0; i < flow.getChildCount(); i++) {
			if (((TitleProvider) flow.getAdapter()).getTitle(i).equals(name)) {
				return flow.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + name);
	}

	private static String text(View parent, int id) {
		// A missing id makes findViewById return null, and the call then fails with a
		// NullPointerException.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static TrackerProfile tracker(Host host, String name) {
		// Reads every tracker row into a fresh list and returns the first one whose user name
		// equals name exactly.
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
		for (TrackerProfile profile : list) {
			if (profile.getUserName().equals(name)) {
				return profile;
			}
		}
		throw new AssertionError("no tracker " + name);
	}

	/** Whether the system log holds an event with this summary. */
	private boolean logged(String summary) {
		// Each entry of the full log is cast to LogEventProfile, and the summaries must match
		// exactly.
		for (Object event : TrackerDbAdapter.getInstance(host.app).getAllSystemLog(null)) {
			if (((LogEventProfile) event).getEventSummary().equals(summary)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void statusPagesFollowPresence() throws Exception {
		TrackerActivity main = login();
		View carPage = page(main, "Car");
		// These texts reflect the car's presence as the app received it at login. The bike has not
		// connected, so its page still reads Offline.
		assertEquals("GPS fixed", text(carPage, R.id.textViewStatusSingal));
		assertEquals("Battery 3/7", text(carPage, R.id.textViewStatusPower));
		assertEquals("Still", text(carPage, R.id.textViewStatusMoving));
		assertEquals("Offline", text(page(main, "Bike"), R.id.textViewStatusConnect));

		car.battery = 1;
		car.moveTo(25.04, 121.57, 30, true);
		bike.connect();
		assertTrue(host.until(() -> text(page(main, "Car"), R.id.textViewStatusMoving).equals("Moving")
				&& text(page(main, "Bike"), R.id.textViewStatusConnect).equals("Online"), 10000));
		// The battery is read only after Moving has shown, so the check does not race the car's
		// update after moveTo.
		assertEquals("Battery 1/7", text(page(main, "Car"), R.id.textViewStatusPower));
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.view_flow);
		// indexOfChild turns the Bike page view into the flow position to select. The indicator
		// should then show that page's title.
		flow.setSelection(flow.indexOfChild(page(main, "Bike")));
		assertEquals("Bike", text(main.getWindow().getDecorView(), R.id.viewflowindic));
		bike.disconnect();
		assertTrue(host.until(() -> text(page(main, "Bike"), R.id.textViewStatusConnect).equals("Offline"), 10000));

		// buttons and screens are parallel arrays, and click i must start screens[i] as the next
		// started activity. A new button needs an entry in both arrays at the same index.
		int[] buttons = { R.id.liveTracker, R.id.accountManagement, R.id.trackerSession, R.id.eventManagement,
				R.id.systemLog, R.id.systemSetting };
		Class<?>[] screens = { LiveViewActivity.class, TrackerListActivity.class, SessionListActivity.class,
				ActivityEventManager.class, SystemLogManageActivity.class, SystemSettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void alertLogDrawer() throws Exception {
		TrackerActivity main = login();
		for (int i = 0; i < 3; i++) {
			// Three SOS alerts from the car should show as 3 unread in the count badge and as
			// three rows in the drawer.
			car.sendEvent("alice@localhost", car.alertText("SOS", false));
		}
		TextView count = (TextView) main.findViewById(R.id.textViewIncomingLogEventCount);
		assertTrue(host.until(() -> count.getText().toString().equals("3"), 10000));
		((SlidingDrawer) main.findViewById(R.id.slidingDrawer1)).open();
		host.pump(200);
		ListView list = (ListView) main.findViewById(R.id.listViewLogEvent);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(host.dump().contains("TextView #textViewLogEventTitle \"SOS alert\""));
		// Clicking row 1 marks that one event read, which drops both the badge and the unread rows
		// from 3 to 2.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(host.until(() -> count.getText().toString().equals("2"), 5000));
		assertEquals(2, TrackerDbAdapter.getInstance(host.app).getAllUnreadSystemLog(null).size());

		View readAll = main.findViewById(R.id.buttonOK);
		// The read-all button is pressed with a touch down and a touch up at (1,1), 50 ms apart,
		// so it goes through the view's touch handling. Afterwards the badge, the list and the
		// unread rows are all zero.
		long now = SystemClock.uptimeMillis();
		readAll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		readAll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		host.pump(200);
		assertEquals("0", count.getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, TrackerDbAdapter.getInstance(host.app).getAllUnreadSystemLog(null).size());
	}

	/**
	 * Native graphics mode makes draw() render real pixels, which the colour sampling below needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void satellitePage() throws Exception {
		TrackerActivity main = login();
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.view_flow);
		flow.setSelection(flow.indexOfChild(page(main, "Car")));
		// A tracker saving power gets its GPS switched on by the page.
		car.powerSaving = 1;
		car.gpsPower = 0;
		main.findViewById(R.id.imageViewFlipSatellite).performClick();
		View screen = main.getWindow().getDecorView();
		// The satellite views exist only once the page has flipped, so the lambda checks for the
		// view before it reads the text.
		assertTrue(host.until(() -> screen.findViewById(R.id.textView_countFixed) != null
				&& text(screen, R.id.textView_countFixed).equals("9") && text(screen, R.id.textViewGPSstatus).equals("GPS on"), 15000));
		assertEquals(1, car.gpsPower);

		// One bar a satellite of the GSV answer, in the tracker's order, coloured by its signal.
		View signal = screen.findViewById(R.id.satelliteSignalView);
		Bitmap bitmap = Bitmap.createBitmap(signal.getWidth(), signal.getHeight(), Bitmap.Config.ARGB_8888);
		signal.draw(new Canvas(bitmap));
		// The view is split into twelve equal slots, and bar i is sampled at the middle of slot i,
		// 16 dp above the bottom. For example, a width of 480 gives slots of 40, so bar 3 is read
		// at x = 140. Only the first ten slots are read.
		float slot = signal.getWidth() / 12f;
		int y = signal.getHeight() - (int) (16 * signal.getResources().getDisplayMetrics().density);
		StringBuilder bars = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			int color = bitmap.getPixel((int) (slot * i + slot / 2), y);
			// A pixel with green 0xC0 and red 0xE0 gives 'y', green 0xC0 alone gives 'g', red 0xE0
			// alone gives 'r', and anything else gives '-'.
			bars.append(Color.green(color) == 0xC0 ? Color.red(color) == 0xE0 ? 'y' : 'g' : Color.red(color) == 0xE0 ? 'r' : '-');
		}
		assertEquals("gggggg-yrg", bars.toString());
	}

	/** Clicks the login-state item of the bar and returns the quick-action grid it shows. */
	private ViewGroup loginStateGrid(TrackerActivity main) {
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.gd_action_bar);
		// The login-state item is the bar's last child, and its grid is the latest popup window
		// the app shows.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ViewGroup) popup.getContentView();
	}

	@Test
	public void loginStateItem() throws Exception {
		// While offline, the grid offers Online, which leads back to the login screen, and Exit.
		TrackerActivity main = Flows.offline(host);
		ViewGroup grid = loginStateGrid(main);
		assertEquals("Online", ((TextView) grid.getChildAt(0)).getText().toString());
		assertEquals("Exit", ((TextView) grid.getChildAt(1)).getText().toString());
		grid.getChildAt(0).performClick();
		assertNotNull(host.waitFor(LoginActivity.class, 20000));

		TrackerActivity online = login();
		grid = loginStateGrid(online);
		SecurityManager before = System.getSecurityManager();
		// Exit ends the process with System.exit, so for the length of the click the JVM's exit
		// check is replaced by one that throws. The test thus sees "exit 0" as an exception and
		// keeps running. checkPermission allows everything else, and the finally block restores
		// the previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			grid.getChildAt(1).performClick();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// These checks show what the app did before the exit: it finished the activity, stopped
		// TrackerServices and saved offline mode with no login.
		assertTrue(online.isFinishing());
		assertEquals(TrackerServices.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(Utility.getPreferenceIsOfflineMode(host.app));
		assertFalse(Utility.getPreferenceIsLogin(host.app));
		host.processEnded();
	}

	@Test
	public void commandAndAnswer() throws Exception {
		TrackerActivity main = login();
		// a message timeout set while System settings is open is used from the next command on
		main.findViewById(R.id.systemSetting).performClick();
		SystemSettingActivity settings = host.waitFor(SystemSettingActivity.class, 5000);
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("preMessageTimeout", "5").commit();
		settings.onBackPressed();
		host.waitFor(TrackerActivity.class, 5000);
		((ToggleButton) page(main, "Bike").findViewById(R.id.ToggleButtonAutoAck)).performClick();
		assertTrue(host.dump().contains("The tracker is offline."));
		ShadowDialog.getLatestDialog().dismiss();

		ToggleButton autoAnswer = (ToggleButton) page(main, "Car").findViewById(R.id.ToggleButtonAutoAck);
		autoAnswer.performClick();
		// Success needs both the device state and the database flag, and the extra pump lets the
		// toggle settle before it is read.
		assertTrue(host.until(() -> car.autoAnswer == 2 && tracker(host, "Car").isAutoAckEnable(), 10000));
		host.pump(300);
		assertTrue(autoAnswer.isChecked());
		assertTrue(logged("Car turned auto answer on."));

		// With the car silent, the five-second timeout set above produces the no-answer message.
		// The toggle, the database flag and the device's state all stay as they were.
		car.silent = true;
		autoAnswer.performClick();
		assertTrue(host.until(() -> host.dump().contains("The tracker did not answer in time."), 15000));
		assertTrue(autoAnswer.isChecked());
		assertTrue(tracker(host, "Car").isAutoAckEnable());
		assertEquals(2, car.autoAnswer);
	}

	@Test
	public void commandBySms() throws Exception {
		login();
		TrackerProfile profile = tracker(host, "Car");
		// The phone stored here is the number the command SMS goes to and the one the answer comes
		// back from, in "+" form.
		profile.setPhoneNumber("886900000001");
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
		// The one-element array lets the anonymous listener hand the answer back to the test
		// method.
		final MessageData[] answer = new MessageData[1];
		IOControlLayerImpl.getInstance(host.app).getTrackerIOModule().startSmsSingleGPS(profile.getPrivateKey(),
				new OnMessageAckListenerWithTimeOut() {
					@Override
					public void onMessageReceiver(MessageData messageData) {
						answer[0] = messageData;
					}
				});
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(host.until(() -> sms.getLastSentTextMessageParams() != null, 5000));
		assertEquals("886900000001", sms.getLastSentTextMessageParams().getDestinationAddress());
		car.moveTo(25.1, 121.6, 36, true);
		host.receiveSms("+886900000001", car.smsAnswer(sms.getLastSentTextMessageParams().getText()));
		assertTrue(host.until(() -> answer[0] != null, 10000));
		// The answer is stored scaled by a million, so 25.1 becomes 25100000. The speed of 36 is
		// divided by 3.6, which gives 10.
		assertEquals(25100000, answer[0].getAckData().getInt(MessageData.AckData.DATA_KEY_GPS_LAT.toString()));
		assertEquals(10f, answer[0].getAckData().getFloat(MessageData.AckData.DATA_KEY_SPEED.toString()), 0.01f);
		// Once handled, the answer adds exactly one point to the car's path in the database.
		assertTrue(host.until(() -> TrackerDbAdapter.getInstance(host.app).getTrackerPointCountbyPath(profile.getPrivateKey()) == 1, 5000));
	}
}
