/*
 * Tests drive the real app through `Host`, which stands in for the Android system, and through a
 * local XMPP server held by `StandIns`. Each test gets a new `Host` and `StandIns` in `setUp`,
 * runs a path through `Flows`, and then checks three things: the activity on top, the app's
 * preferences read through `Utility`, and the tracker rows read through `TrackerDbAdapter`. The
 * helpers read the service's private connection field by reflection, put rows into the database
 * and the server before the app starts, and poll for alert messages. `tearDown` closes the host
 * first, so the app's activities and services have ended before the server goes away.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.services.TrackerServices;
import com.pribenex.tracker.util.Utility;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

import standin.xmpp.XmppServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The start and the login jobs of LoginActivity, each run from LoadActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private static final String USER = "+886912345678";
	private StandIns standIns;
	private Host host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		// The `Host` constructor clears the app's static singletons, deletes the session database
		// and creates `TrackerServices` at once, so every test starts as a fresh install.
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		standIns.close();
	}

	@Test
	public void startRunsItsStepsThenShowsLogin() throws Exception {
		LoginActivity login = Flows.start(host);
		assertNotNull(login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.buttonLogin).getVisibility());
		assertTrue(host.app.getDatabasePath("trackerdb").exists());
		// `startedServices` keeps the intents in the order the host delivered them, so index 0 is
		// the first service the app started.
		assertEquals("com.pelsavo.tracker.BACKGROUND", host.startedServices.get(0).getAction());
		assertEquals(TrackerServices.class.getName(), host.startedServices.get(0).getComponent().getClassName());
		assertTrue(IOControlLayerImpl.isBind());
		// both gateways: the XMPP connection to the public service, and the SMS receiver
		assertTrue(host.until(() -> connection() != null && connection().isConnected(), 5000));
		assertEquals(standIns.xmpp.getDomain(), connection().getServiceName());
		boolean smsReceiver = false;
		// Every registered receiver is checked and the results are OR-ed, so one filter with
		// `SMS_RECEIVED_ACTION` is enough.
		for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
			smsReceiver |= wrapper.getIntentFilter().hasAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		}
		assertTrue(smsReceiver);
		// the log clean-up alarm, at the coming midnight
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals("com.pribenex.tracker.ALARM_ACTION", shadowOf(alarm.operation).getSavedIntent().getAction());
		Calendar midnight = Calendar.getInstance();
		// Setting `HOUR_OF_DAY` to 24 rolls a lenient `Calendar` over to 00:00 of the next day.
		// The milliseconds stay at the current value, so the checks below compare whole seconds by
		// dividing by 1000.
		midnight.set(Calendar.HOUR_OF_DAY, 24);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		assertEquals(midnight.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		assertEquals(midnight.getTimeInMillis() / 1000, Utility.getPreferenceDeadLineCleanLog(host.app) / 1000);
		assertTrue(Utility.getPreferenceIsConfigure(host.app));
	}

	@Test
	public void startGoesOnWhenItsScreenIsLeftAndReturnedTo() throws Exception {
		Activity splash = host.launch(LoadActivity.class);
		// The new activity pauses and stops `LoadActivity`. When it finishes, the host destroys it
		// and restarts and resumes `LoadActivity`, which must then still go on to login.
		splash.startActivity(new Intent(splash, TemplateActivity.class));
		host.waitFor(TemplateActivity.class, 5000).finish();
		assertNotNull(host.waitFor(LoginActivity.class, 20000));
		assertTrue(Utility.getPreferenceIsConfigure(host.app));
	}

	@Test
	public void privateCloudLoginSynchronisesTheTrackers() throws Exception {
		// The private server listens on port 15222 of localhost; the login below types the same
		// address and port, and the account check at the end reads them back.
		XmppServer priv = new XmppServer("localhost", 15222);
		priv.addUser("alice", "secret", "", "", "Alice");
		priv.addTracker("CT0101", "p1", "AAAA1111BBBB2222", "886900000001", "Car");
		priv.addTracker("CT0102", "p2", "AAAA1111BBBB3333", "886900000002", "Bike");
		priv.addRosterItem("alice", "CT0101", "Car");
		priv.addTracker("CT0103", "p3", "AAAA1111BBBB4444", "886900000003", "Van");
		priv.addRosterItem("alice", "CT0102", "Bike");
		priv.addRosterItem("alice", "CT0103", "Van");
		priv.start();
		try {
			// This row has no roster item, so it must be gone after the sync: the expected list
			// below has only the three trackers on alice's roster.
			addTrackers("ct0199");
			LoginActivity login = Flows.start(host);
			Flows.typePrivate(host, login, "localhost", "15222", "alice", "secret");
			TrackerActivity main = host.waitFor(TrackerActivity.class, 30000);
			assertEquals("[ct0101 Car, ct0102 Bike, ct0103 Van]", trackers());
			// each tracker has its home page, past the public cloud's normal limit of two
			ViewFlow pages = (ViewFlow) main.findViewById(R.id.view_flow);
			List<String> titles = new ArrayList<String>();
			// The pages are read through the adapter as a `TitleProvider` and sorted before the
			// comparison.
			for (int i = 0; i < pages.getAdapter().getCount(); i++) {
				titles.add(((TitleProvider) pages.getAdapter()).getTitle(i));
			}
			Collections.sort(titles);
			assertEquals("[Bike, Car, Van]", titles.toString());
			assertTrue(Utility.getPreferenceIsLogin(host.app));
			AccountDataObject account = (AccountDataObject) Utility.getAccountLoginObject(host.app);
			assertEquals(AccountDataObject.ServerType.PRIVATECLOUD, account.getServerType());
			assertEquals("localhost", account.getPrivateCloudServerAddress());
			assertEquals(15222, account.getPrivateCloudServerPort());
		} finally {
			// Stopping the server in `finally` frees the port even when an assertion fails.
			priv.stop();
		}
	}

	@Test
	public void privateCloudRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		XmppServer priv = new XmppServer("localhost", 15222);
		priv.addUser("alice", "secret", "", "", "Alice");
		priv.start();
		try {
			LoginActivity login = Flows.start(host);
			// Each call leaves one field empty, in the order domain, port, account, password, and
			// each must bring up its own alert. A wrong password then must leave the app logged
			// out and on `LoginActivity`.
			Flows.typePrivate(host, login, "", "15222", "alice", "secret");
			assertTrue(alertShows(R.string.dialog_message_empty_domain));
			Flows.typePrivate(host, login, "localhost", "", "alice", "secret");
			assertTrue(alertShows(R.string.dialog_message_empty_port));
			Flows.typePrivate(host, login, "localhost", "15222", "", "secret");
			assertTrue(alertShows(R.string.dialog_message_empty_account));
			Flows.typePrivate(host, login, "localhost", "15222", "alice", "");
			assertTrue(alertShows(R.string.dialog_message_empty_password));
			Flows.typePrivate(host, login, "localhost", "15222", "alice", "wrong");
			assertTrue(alertShows(R.string.dialog_message_private_login_fail));
			assertFalse(Utility.getPreferenceIsLogin(host.app));
			assertTrue(host.top() instanceof LoginActivity);
		} finally {
			priv.stop();
		}
	}

	@Test
	public void publicCloudLoginSynchronisesTrackersAndWhiteList() throws Exception {
		// a tracker and a user the roster no longer has; both are on the white list
		standIns.xmpp.addUser("+886955555555", "x", "", "+886", "Bob");
		// The user and `ct0002` go on the server's white list for `USER`, and the same two
		// accounts go into the database as rows from an earlier login.
		whiteList("ct0002", "+886955555555");
		addTrackers("ct0002", "+886955555555");
		TrackerActivity main = Flows.loginPublic(host);
		assertNotNull(main);
		// After the sync only `ct0001` remains, so the rows put in the database above were
		// dropped.
		assertEquals("[ct0001 Car]", trackers());
		assertTrue(Utility.getPreferenceIsLogin(host.app));
		AccountDataObject account = (AccountDataObject) Utility.getAccountLoginObject(host.app);
		assertEquals(USER, account.getAccount());
		// only the user leaves the white list (the requests go in the order of the list): trackers stay on it
		Map<String, XmppServer.RosterItem> whiteList = standIns.xmpp.getAccount(USER).whiteList;
		// Leaving the white list takes requests to the server, so the test pumps until the user's
		// JID is gone.
		assertTrue(host.until(() -> !whiteList.containsKey("+886955555555@" + standIns.xmpp.getDomain()), 5000));
		assertEquals("[ct0002@" + standIns.xmpp.getDomain() + "]", whiteList.keySet().toString());
	}

	@Test
	public void publicCloudRefusesEmptyCountryCodeAndPhone() throws Exception {
		LoginActivity login = Flows.start(host);
		Flows.typePublic(host, login, "", "912345678");
		assertTrue(alertShows(R.string.dialog_message_empty_countryCode));
		Flows.typePublic(host, login, "+886", "");
		assertTrue(alertShows(R.string.dialog_message_empty_userPhoneNumber));
		assertTrue(host.top() instanceof LoginActivity);
	}

	@Test
	public void offlineModeSkipsTheLogin() throws Exception {
		assertNotNull(Flows.offline(host));
		assertTrue(Utility.getPreferenceIsOfflineMode(host.app));
		assertFalse(Utility.getPreferenceIsLogin(host.app));
		assertFalse(connection() != null && connection().isAuthenticated());
	}

	@Test
	public void autoLoginLogsInOnALaterStart() throws Exception {
		LoginActivity login = Flows.start(host);
		((CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).performClick();
		Flows.typePublic(host, login, "+886", "912345678");
		assertNotNull(host.waitFor(TrackerActivity.class, 30000));
		assertTrue(Utility.getPreferenceAutoLogin(host.app));
		// The user leaves by the home screen's "exit", which ends the process (System.exit, that a
		// test can't run) after it has left the flags so; later the app is started again.
		host.close();
		Utility.setPreferenceIsOfflineMode(host.app, true);
		Utility.setPreferenceIsConfigure(host.app, false);
		Utility.setPreferenceIsLogin(host.app, false);
		// The new host clears the cached static fields, but the preferences written through
		// `Utility` stay. The second launch therefore sees the auto-login flag along with the
		// flags that exit leaves.
		host = new Host();
		host.launch(LoadActivity.class);
		assertNotNull(host.waitFor(TrackerActivity.class, 30000));
		assertTrue(Utility.getPreferenceIsLogin(host.app));
		assertTrue(connection().isAuthenticated());
		// The full JID is the account at the server's domain with the resource `Tracker`.
		assertEquals(USER + "@" + standIns.xmpp.getDomain() + "/Tracker", connection().getUser());
	}

	// ---------------------------------------------------------------- helpers

	/** The XMPP connection of the running TrackerServices. */
	private XMPPConnection connection() {
		try {
			Field field = TrackerServices.class.getDeclaredField("connection");
			field.setAccessible(true);
			// The value is read from whichever `TrackerServices` the host is running now, so it
			// follows the new service after a restart.
			return (XMPPConnection) field.get(host.service(TrackerServices.class));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether an alert with this message comes to show. */
	private boolean alertShows(int messageId) {
		// The message is resolved once, outside the polled lambda.
		String message = host.app.getString(messageId);
		return host.until(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is checked, and only while it shows. Its
			// `android.R.id.message` text must match in full.
			TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
			return text != null && message.contentEquals(text.getText());
		}, 20000);
	}

	/** Puts trackers of these accounts in the database, as an earlier login left them. */
	private void addTrackers(String... accounts) {
		ArrayList<SqlObject> list = new ArrayList<SqlObject>();
		for (String account : accounts) {
			TrackerProfile profile = (TrackerProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE);
			profile.readProfile(account, standIns.xmpp.getDomain(), "886900000009", "", "Old", 0, 128);
			list.add(profile);
		}
		// These rows go into the database before any activity runs, as if an earlier login had
		// left them.
		TrackerDbAdapter.getInstance(host.app).open().synchronizeTrackerProfile(list, null);
	}

	private void whiteList(String... accounts) {
		for (String account : accounts) {
			XmppServer.RosterItem item = new XmppServer.RosterItem();
			item.jid = account + "@" + standIns.xmpp.getDomain();
			// The item goes straight into the server's white-list map for `USER`, keyed by its
			// full JID.
			standIns.xmpp.getAccount(USER).whiteList.put(item.jid, item);
		}
	}

	/** The trackers in the database: account and name, sorted (the roster has no order). */
	private String trackers() {
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
		List<String> names = new ArrayList<String>();
		for (TrackerProfile profile : list) {
			names.add(profile.getXmppAccount() + " " + profile.getUserName());
		}
		Collections.sort(names);
		return names.toString();
	}
}
