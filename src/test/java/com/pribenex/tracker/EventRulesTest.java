/*
 * Tests the rules the event features follow, using the same setup as EventJobsTest and its static
 * helpers: when follow-me raises alerts as the car crosses the radius, how follow-me ends, which
 * command each alert-process setting sends, and which alerts are logged given the tracker's
 * switches and the preferences. Preferences are written straight into shared preferences, and
 * follow-me is set up by hand in followMe() rather than through its screens.
 */
package com.pribenex.tracker;

import static com.pribenex.tracker.EventJobsTest.USER;
import static com.pribenex.tracker.EventJobsTest.alerts;
import static com.pribenex.tracker.EventJobsTest.login;
import static com.pribenex.tracker.EventJobsTest.phoneAt;
import static com.pribenex.tracker.EventJobsTest.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.services.FollowModeService;
import com.pribenex.tracker.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tracker.TrackerDevice;

import java.util.ArrayList;
import java.util.List;

/** The rules the alert jobs rest on: the follow-me radius and its conditions and end, the alert process, the alert filters. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
	private StandIns standIns;
	private Host host;
	private TrackerDevice car;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		standIns.xmpp.addRosterItem("+886912345678", "CT0002", "Bike");
		car = standIns.tracker("CT0001");
		host = new Host();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void tearDown() {
		host.close();
		standIns.close();
	}

	/**
	 * Follow-me running for the Car (as its radius screen leaves it: the Car following, the end
	 * time set, the service started), with the phone at 25.0335, 121.5650.
	 */
	private TrackerActivity followMe(long endsIn) {
		TrackerActivity main = login(host);
		EventJobsTest.locate(host, "Car");
		TrackerProfile profile = tracker(host, "Car");
		// Turns follow mode on in the profile and saves it, as the radius screen would.
		profile.switchTrackerFollowModeState();
		profile.saveToDataBase(host.app);
		LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gps).simulateLocation(phoneAt(25.0335, 121.5650));
		// The end time is absolute: now plus endsIn milliseconds.
		Utility.setPreferenceFollowModeEndingTime(host.app, System.currentTimeMillis() + endsIn);
		// The service is started directly, and it must exist after the pump.
		host.app.startService(new Intent().setComponent(new ComponentName(host.app, FollowModeService.class)));
		host.pump(500);
		assertNotNull(host.service(FollowModeService.class));
		return main;
	}

	private List<String> followAlerts() {
		List<String> follow = new ArrayList<String>();
		for (String alert : alerts(host)) {
			if (alert.startsWith("Follow me")) {
				// Each entry is inserted at the front, which turns the newest-first log into
				// oldest-first order. Each follow-me alert becomes "out" or "in".
				follow.add(0, alert.endsWith("left the follow radius.") ? "out" : "in");
			}
		}
		return follow;
	}

	/** The Car tells where it is (as the answer to the service's question) and the alerts are read. */
	private List<String> carAt(double latitude, double longitude, int alerts) {
		car.moveTo(latitude, longitude, 0, false);
		// The position is sent as a getgprmc answer, as if replying to the service.
		car.sendEvent(USER, "getgprmc=" + car.gprmc());
		// The wait does not assert. A case that expects no new alert simply waits the 1.5 s out,
		// and the pump then gives a late alert a chance to show.
		host.until(() -> followAlerts().size() > alerts, 1500);
		host.pump(200);
		return followAlerts();
	}

	@Test
	public void followMeAlertsWhenTheCarCrossesTheRadiusAsTheConditionSays() throws Exception {
		followMe(3600000);
		// 400 m around the phone: about 70 m away is in, 2.5 km away is out; only a crossing alerts
		assertEquals(List.of(), carAt(25.0330, 121.5654, 0));
		assertEquals(List.of("out"), carAt(25.0500, 121.5800, 0));
		// Moving further while already out raises no second alert.
		assertEquals(List.of("out"), carAt(25.0510, 121.5810, 1));
		assertEquals(List.of("out", "in"), carAt(25.0330, 121.5654, 1));

		// leaving only; the geofence's own condition has no say here
		prefs.edit().putString("followme_condictionAlertNotice", "1").putString("geo_condictionAlertNotice", "2").commit();
		assertEquals(List.of("out", "in", "out"), carAt(25.0500, 121.5800, 2));
		assertEquals(List.of("out", "in", "out"), carAt(25.0330, 121.5654, 3));
		// coming back only
		prefs.edit().putString("followme_condictionAlertNotice", "2").putString("geo_condictionAlertNotice", "0").commit();
		assertEquals(List.of("out", "in", "out"), carAt(25.0500, 121.5800, 3));
		assertEquals(List.of("out", "in", "out", "in"), carAt(25.0330, 121.5654, 3));
	}

	@Test
	public void followMeEndsByItsTimerAndWhenTheAppGoesOffline() throws Exception {
		followMe(1000);
		// A 1-second timer, pumped past its end. The end is only noticed when the next phone fix
		// arrives.
		host.pump(1100);
		// the next fix of the phone after the end time ends it
		LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).simulateLocation(phoneAt(25.0340, 121.5660));
		assertTrue(host.until(() -> host.service(FollowModeService.class) == null, 5000));
		assertFalse(tracker(host, "Car").isFollowEnable());
		assertFalse(Utility.getPreferenceFollowModeIsEnable(host.app));
		List<String> logged = new ArrayList<String>();
		for (Object event : TrackerDbAdapter.getInstance(host.app).getAllSystemLog(null)) {
			logged.add(((LogEventProfile) event).getEventSummary());
		}
		// Ending is also written to the system log.
		assertTrue(logged.contains("Follow me with 912345678 has ended."));

		// started again, going offline stops it
		TrackerProfile profile = tracker(host, "Car");
		profile.switchTrackerFollowModeState();
		profile.saveToDataBase(host.app);
		Utility.setPreferenceFollowModeEndingTime(host.app, System.currentTimeMillis() + 3600000);
		host.app.startService(new Intent().setComponent(new ComponentName(host.app, FollowModeService.class)));
		host.pump(300);
		assertNotNull(host.service(FollowModeService.class));
		TrackerActivity main = host.top();
		// The quick action at index 2 is expected to switch the app offline, which stops the
		// service.
		main.onQuickActionClicked(null, 2);
		host.pump(300);
		assertNull(host.service(FollowModeService.class));
		assertTrue(Utility.getPreferenceIsOfflineMode(host.app));
	}

	/** The commands the Car gets after this alert. */
	private List<String> processAfter(String alert, boolean bySms) {
		// Counts the commands and logged alerts first, so that only what this alert causes is
		// returned.
		int before = car.received.size();
		int logged = alerts(host).size();
		if (bySms) {
			host.receiveSms("+886987654321", alert);
		} else {
			car.sendEvent(USER, alert);
		}
		assertTrue(host.until(() -> alerts(host).size() > logged, 5000));
		// Gives the alert process a second to send its commands after the log entry appears.
		host.pump(1000);
		// Copied because `received` keeps growing after this returns.
		return new ArrayList<String>(car.received.subList(before, car.received.size()));
	}

	@Test
	public void theAlertProcessLocatesOnceOrTracesForItsMinutes() throws Exception {
		login(host);
		TrackerProfile profile = tracker(host, "Car");
		profile.setPhoneNumber("886987654321");
		profile.switchTrackerGeoState();
		profile.switchTrackerSensorState();
		profile.setMovingAlertMode(false, true, true);
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
		host.pump(500); // the new number reaches the SMS gateway's filter

		// "0" sends nothing, "1" sends one getgprmc, and "10" sends webtraceon=10,60.
		prefs.edit().putString("sosAlert_alertProcess", "0").putString("movingAlert_alertProcess", "1")
				.putString("geo_alertProcess", "10").commit();
		assertEquals(List.of(), processAfter(car.alertText("SOS", false), false));
		assertEquals(List.of("getgprmc"), processAfter(car.alertText("MOVE", false), false));
		assertEquals(List.of("webtraceon=10,60"), processAfter(car.alertText("GEOFENCE", true), true));

		prefs.edit().putString("sosAlert_alertProcess", "60").putString("movingAlert_alertProcess", "0").commit();
		// "0" again sends nothing, and 60 minutes becomes webtraceon=60,60.
		assertEquals(List.of(), processAfter(car.alertText("MOVE", true), true));
		assertEquals(List.of("webtraceon=60,60"), processAfter(car.alertText("SOS", true), true));
	}

	@Test
	public void alertsAreLoggedOnlyWhenTheirSettingsSaySo() throws Exception {
		TrackerActivity main = login(host);
		TrackerProfile profile = tracker(host, "Car");
		profile.setPhoneNumber("886987654321");
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
		host.pump(500); // the new number reaches the SMS gateway's filter
		long id = profile.getPrivateKey();

		// everything off: nothing is logged, though the geofence point is kept
		car.moveTo(25.05, 121.58, 0, false);
		car.sendEvent(USER, car.alertText("MOVE", false));
		host.receiveSms("+886987654321", car.alertText("MOVE", true));
		host.receiveSms("+886987654321", car.alertText("GEOFENCE", true));
		car.sendEvent(USER, car.alertText("LOWBAT", false));
		car.sendEvent(USER, "BAT_INFO:BAT1");
		// No alert is logged, but the geofence SMS still stores its point, so the point count
		// reaching 1 marks when processing is done.
		assertTrue(host.until(() -> TrackerDbAdapter.getInstance(host.app).getTrackerPointCountbyPath(id) == 1, 5000));
		host.pump(1000);
		assertEquals(List.of(), alerts(host));

		// moving alerts on, told by SMS only; low battery on
		profile = tracker(host, "Car");
		profile.switchTrackerSensorState();
		// Told by SMS only, so the XMPP moving alert below is not logged.
		profile.setMovingAlertMode(false, false, true);
		TrackerDbAdapter.getInstance(host.app).updateTrackerProfile(profile);
		prefs.edit().putBoolean("lowBattery_enableFunction", true).putString("lowBattery_condition", "20").commit();
		car.sendEvent(USER, car.alertText("MOVE", false));
		car.sendEvent(USER, "BAT_INFO:BAT0");
		host.pump(1000);
		assertEquals(List.of(), alerts(host));
		host.receiveSms("+886987654321", car.alertText("MOVE", true));
		assertTrue(host.until(() -> alerts(host).size() == 1, 5000));
		car.sendEvent(USER, "BAT_INFO:BAT1");
		// The low-battery alert is expected only after the BAT1 message, not after BAT0.
		assertTrue(host.until(() -> alerts(host).size() == 2, 5000));
		assertEquals("Low battery", alerts(host).get(0).split(":")[0]);
		assertEquals("Moving alert: A tracker started moving.", alerts(host).get(1));

		// the offline alert is off
		car.disconnect();
		assertTrue(host.until(() -> ((android.widget.TextView) EventJobsTest.page(main, "Car").findViewById(R.id.textViewStatusConnect))
				.getText().toString().equals("Offline"), 10000));
		host.pump(1000);
		assertEquals(2, alerts(host).size());
	}
}
