/*
 * Checks two system-log behaviours with Robolectric: the log list loading pages as it is scrolled,
 * and the removal of entries older than the log limit, both at app start and when the nightly
 * alarm fires. setUp gives each test a fresh StandIns and Host, and tearDown closes them in the
 * reverse order. The log and titles helpers write and read SYSTEM_LOG rows through the
 * TrackerDbAdapter singleton, so the assertions see the same database the activities use.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The rules the system log rests on: paging as the list scrolls, and expiry by the log limit. */
@RunWith(RobolectricTestRunner.class)
public class SystemRulesTest {
	/**
	 * Because DAY is a long, products such as 20 * DAY below are computed in long arithmetic.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private StandIns standIns;
	private Host host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		standIns.close();
	}

	/**
	 * Stores one SYSTEM_LOG entry at the given time with an empty body. Level, image type and both
	 * flags are the same for every entry, so entries differ only by time and title.
	 */
	private static void log(TrackerDbAdapter db, long time, String title) {
		LogEventProfile event = (LogEventProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
		event.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG, LogEventProfile.LogImageType.USER,
				LogEventProfile.EventPriority.LevelTwo, time, title, "", "", true, false);
		db.createSystemLog(event);
	}

	/**
	 * Reads back every SYSTEM_LOG title in the order the adapter returns them. The assertions
	 * compare whole lists, so they depend on that order.
	 */
	private static List<String> titles(TrackerDbAdapter db) {
		List<String> titles = new ArrayList<String>();
		for (LogEventProfile event : db.getAllSystemLogByEventType(new ArrayList<LogEventProfile>(),
				LogEventProfile.EventLogType.SYSTEM_LOG).toArray(new LogEventProfile[0])) {
			titles.add(event.getEventTitle());
		}
		return titles;
	}

	@Test
	public void logPagesFollowEachOtherAsTheListScrolls() throws Exception {
		TrackerActivity main = Flows.offline(host);
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app);
		long now = System.currentTimeMillis();
		// 120 entries one minute apart, with event 0 the newest. With pages of 50, three loads
		// show 50, 100 and then 120 items.
		for (int i = 0; i < 120; ++i) {
			log(db, now - i * 60000L, "event " + i);
		}
		main.findViewById(R.id.systemLog).performClick();
		SystemLogManageActivity log = host.waitFor(SystemLogManageActivity.class, 5000);
		assertNotNull(log);
		ListView list = (ListView) log.getCurrentActivity().findViewById(R.id.itemList);
		// in delete mode, a tap on the loading row at the end selects nothing
		log.getActionBar2().getItem(1).getItemView().performClick();
		host.pump(200);
		// Position 50 is the loading row after the first 50 items. The click must not change the
		// count checked next.
		list.performItemClick(null, 50, 0);
		int[] shown = { 50, 100, 120 };
		for (int page = 0; page < shown.length; ++page) {
			// Footer views are subtracted so the loading row is not counted as an item.
			assertEquals(shown[page], list.getAdapter().getCount() - list.getFooterViewsCount());
			for (int i = 0; i < shown[page]; ++i) {
				// Item i must be event i, so each page is appended after the last one with no gap
				// and no repeat.
				assertEquals("event " + i, ((LogEventProfile) list.getAdapter().getItem(i)).getEventTitle());
			}
			// the user scrolls to the loading row at the end, and lets go
			list.setSelection(list.getAdapter().getCount() - 1);
			host.pump(100);
			// The idle state is handed to the list's scroll listener directly. The pump before it
			// lets the selection settle, and the pump after it lets the next page arrive.
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			host.pump(100);
		}
		// Once all 120 entries are shown there is nothing left to load, so the loading row is
		// gone.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void logsOlderThanTheLimitExpireAtTheStartAndEachNight() throws Exception {
		// The entries are written before the app has started, so the adapter is opened here.
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app).open();
		long now = System.currentTimeMillis();
		// Under the default 7-day limit the 8-day entry is expired and the 6-day entry is kept.
		log(db, now - 8 * DAY, "8 days");
		log(db, now - 6 * DAY, "6 days");
		// the start cleans with the default limit, 7 days
		Flows.offline(host);
		assertEquals(List.of("6 days"), titles(db));

		// With the limit raised to 14 days, 20 days is past it while 13 and 6 days are not.
		log(db, now - 20 * DAY, "20 days");
		log(db, now - 13 * DAY, "13 days");
		// The limit is stored as a string under preLogLimit, and the nightly cleanup reads the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("preLogLimit", "14").commit();
		// the nightly alarm the start set
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm set at start must fall within the next day.
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + DAY);
		alarms.fireAlarm(alarm);
		// The cleanup is asynchronous, so the test polls for up to 5 s before comparing the full
		// list.
		assertTrue(host.until(() -> !titles(db).contains("20 days"), 5000));
		assertEquals(List.of("6 days", "13 days"), titles(db));
	}
}
