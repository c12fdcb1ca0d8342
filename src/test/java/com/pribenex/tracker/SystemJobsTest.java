/*
 * Drives the system settings, system log and help screens through the UI after a login to a
 * private XMPP server on localhost port 15222. The test starts that server itself, with one user
 * and two trackers in that user's roster. Both tracker devices connect before the login, so they
 * are online when the home screen loads. Host runs the activities, and its pump and until calls
 * let queued work finish before assertions. Robolectric shadows answer for dialogs, WebViews and
 * the foreground service. The private server and the devices live in fields so tearDown can stop
 * them after the host closes and before StandIns does.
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
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.services.TrackerServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.tracker.TrackerDevice;
import standin.xmpp.XmppServer;

import java.util.ArrayList;
import java.util.List;

/** System settings, the system log and the help documents, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
	private final List<TrackerDevice> devices = new ArrayList<TrackerDevice>();
	private StandIns standIns;
	/**
	 * Stays null until loginPrivate starts it, hence the null check in tearDown.
	 */
	private XmppServer priv;
	private Host host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		for (TrackerDevice device : devices) {
			device.disconnect();
		}
		if (priv != null) {
			priv.stop();
		}
		standIns.close();
	}

	/** Logs in to a private cloud whose two trackers are online, and waits for the home screen. */
	private TrackerActivity loginPrivate() throws Exception {
		priv = new XmppServer("localhost", 15222);
		priv.addUser("alice", "secret", "", "", "Alice");
		priv.addTracker("CT0101", "p1", "AAAA1111BBBB2222", "886900000001", "Car");
		priv.addTracker("CT0102", "p2", "AAAA1111BBBB3333", "886900000002", "Bike");
		priv.addRosterItem("alice", "CT0101", "Car");
		priv.addRosterItem("alice", "CT0102", "Bike");
		priv.start();
		// Each device logs in with the account and password just added for it.
		devices.add(new TrackerDevice("localhost", 15222, "localhost", "CT0101", "p1"));
		devices.add(new TrackerDevice("localhost", 15222, "localhost", "CT0102", "p2"));
		for (TrackerDevice device : devices) {
			device.connect();
		}
		LoginActivity login = Flows.start(host);
		// the phone of an earlier public-cloud login stays in its field
		((EditText) login.findViewById(R.id.editTextUserPhone)).setText("912345678");
		Flows.typePrivate(host, login, "localhost", "15222", "alice", "secret");
		TrackerActivity main = host.waitFor(TrackerActivity.class, 30000);
		assertNotNull(main);
		// Lets post-login work finish; any dialog it shows is then closed so it cannot cover the
		// taps that follow.
		host.pump(1000);
		dismissDialog();
		return main;
	}

	/**
	 * Closes the latest dialog only while it is showing; with no dialog yet it does nothing.
	 */
	private static void dismissDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** Taps a preference's row, as the user does. */
	private void tap(PreferenceActivity settings, String key) {
		// The row is found by comparing each adapter item with the Preference object itself and
		// clicked by position, which runs the same handler as a user's tap. A key that is not
		// among the rows fails with the key as the message.
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); ++i) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list, i, i);
				host.pump(300);
				return;
			}
		}
		throw new AssertionError(key);
	}

	private static String text(Dialog dialog) {
		// android.R.id.message is the message view of an AlertDialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void systemSettings() throws Exception {
		TrackerActivity main = loginPrivate();
		main.findViewById(R.id.systemSetting).performClick();
		SystemSettingActivity settings = host.waitFor(SystemSettingActivity.class, 5000);
		assertNotNull(settings);
		assertTrue(((CheckBoxPreference) settings.findPreference("preLoginStatus")).isChecked());

		// the account item refuses on a private cloud
		tap(settings, "preAccountData");
		assertEquals(settings.getString(R.string.dialog_message_private_reject), text(ShadowDialog.getLatestDialog()));
		dismissDialog();
		// Dismissing the refusal leaves the user on the settings screen.
		assertTrue(host.top() instanceof SystemSettingActivity);

		// the status-bar switch moves TrackerServices to the foreground and back
		TrackerServices services = host.service(TrackerServices.class);
		tap(settings, "preStatusBarDisplay");
		assertTrue(host.until(() -> shadowOf(services).getLastForegroundNotification() != null
				&& !shadowOf(services).isForegroundStopped(), 5000));
		tap(settings, "preStatusBarDisplay");
		assertTrue(host.until(() -> shadowOf(services).isForegroundStopped(), 5000));

		// the log limit: pick 30 days in its list
		tap(settings, "preLogLimit");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Row 2 of the choice list is the 30-day entry, stored as the string 30 and echoed in the
		// summary.
		choice.getListView().performItemClick(choice.getListView(), 2, 2);
		host.pump(300);
		assertEquals("30", PreferenceManager.getDefaultSharedPreferences(settings).getString("preLogLimit", null));
		assertEquals("Logs are kept for 30 days", settings.findPreference("preLogLimit").getSummary().toString());

		// the help item opens this screen's help page
		tap(settings, "preHelpDocument");
		ActivityHelpDucumentTab help = host.waitFor(ActivityHelpDucumentTab.class, 5000);
		assertNotNull(help);
		assertEquals(settings.getString(R.string.uri_helpdocument_system),
				shadowOf((WebView) help.findViewById(R.id.webViewHelp)).getLastLoadedUrl());
	}

	@Test
	public void systemLog() throws Exception {
		TrackerActivity main = loginPrivate();
		// a command: auto answer on the tracker of the first page
		main.findViewById(R.id.ToggleButtonAutoAck).performClick();
		host.pump(2000);
		// an alert from the other tracker
		devices.get(1).sendEvent("alice@localhost", devices.get(1).alertText("SOS", false));
		host.pump(2000);
		dismissDialog();

		main.findViewById(R.id.systemLog).performClick();
		SystemLogManageActivity log = host.waitFor(SystemLogManageActivity.class, 5000);
		assertNotNull(log);
		// Tabs in order: the login record, the communication log with two entries headed by the
		// auto-answer command, then the alert log with the SOS.
		String[] expected = { "Login", "Auto answer on", "SOS alert" };
		int[] counts = { 1, 2, 1 };
		for (int tab = 0; tab < 3; ++tab) {
			log.getTabHost().setCurrentTab(tab);
			host.pump(200);
			SystemLogTabActivity list = (SystemLogTabActivity) log.getCurrentActivity();
			ListView items = (ListView) list.findViewById(R.id.itemList);
			assertEquals(counts[tab], items.getAdapter().getCount());
			TextView title = (TextView) items.getChildAt(0).findViewById(R.id.textViewLogEventTitle);
			assertEquals(expected[tab], title.getText().toString());
		}

		// delete mode on the communication tab: select all, delete
		log.getTabHost().setCurrentTab(1);
		SystemLogTabActivity list = (SystemLogTabActivity) log.getCurrentActivity();
		// Action-bar item 1 puts the tab into delete mode, which shows the delete bar.
		log.getActionBar2().getItem(1).getItemView().performClick();
		host.pump(200);
		assertTrue(list.findViewById(R.id.linearLayoutDeleteMode).isShown());
		((CheckBox) list.findViewById(R.id.checkBoxSelectAll)).performClick();
		host.pump(200);
		// Deleting all the selected rows leaves delete mode and clears the communication log from
		// the database, while the alert log keeps its one entry.
		list.findViewById(R.id.buttonDelete).performClick();
		host.pump(500);
		assertFalse(list.findViewById(R.id.linearLayoutDeleteMode).isShown());
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app);
		assertEquals(0, db.getAllSystemLogByEventType(new ArrayList<LogEventProfile>(),
				LogEventProfile.EventLogType.COMMUNICATION_LOG).size());
		assertEquals(1, db.getAllSystemLogByEventType(new ArrayList<LogEventProfile>(),
				LogEventProfile.EventLogType.ALERT_LOG).size());
		assertEquals(0, ((ListView) list.findViewById(R.id.itemList)).getAdapter().getCount());
	}

	@Test
	public void helpDocuments() throws Exception {
		TrackerActivity main = loginPrivate();
		// the home screen's help item: its page alone
		main.getActionBar2().getItem(1).getItemView().performClick();
		ActivityHelpDucumentTab page = host.waitFor(ActivityHelpDucumentTab.class, 5000);
		assertNotNull(page);
		WebView web = (WebView) page.findViewById(R.id.webViewHelp);
		assertEquals(page.getString(R.string.uri_helpdocument_main), shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getJavascriptInterface("jstoandroid"));
		// the page loaded (the renderer's part)
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		host.pump(200);
		// Once loading has ended, the progress dialog must be hidden.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// left and returned to, the page is not loaded again and no progress shows
		page.startActivity(new Intent(page, TemplateActivity.class));
		host.waitFor(TemplateActivity.class, 5000).finish();
		host.waitFor(ActivityHelpDucumentTab.class, 5000);
		host.pump(200);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Closes the single page so that the info item is opened from the home screen.
		page.finish();
		host.pump(200);

		// the info item: the three help tabs
		main.getActionBar2().getItem(0).getItemView().performClick();
		ActivityHelpDocument help = host.waitFor(ActivityHelpDocument.class, 5000);
		assertNotNull(help);
		String[] uris = { page.getString(R.string.uri_helpdocument_newfunction),
				page.getString(R.string.uri_helpdocument_qa), page.getString(R.string.uri_helpdocument_feedback) };
		// Each tab holds its own activity, whose WebView must have loaded that tab's page; the
		// loop leaves web on the feedback page.
		for (int tab = 0; tab < 3; ++tab) {
			help.getTabHost().setCurrentTab(tab);
			web = (WebView) help.getCurrentActivity().findViewById(R.id.webViewHelp);
			assertEquals(uris[tab], shadowOf(web).getLastLoadedUrl());
		}
		// the feedback page's JavaScript talks to the app through jstoandroid
		ActivityHelpDucumentTab feedback = (ActivityHelpDucumentTab) shadowOf(web).getJavascriptInterface("jstoandroid");
		// getxmpp returns the phone typed at login with +886 in front: 912345678 becomes
		// +886912345678.
		assertEquals("+886912345678", feedback.getxmpp());
		// showAlert puts the page's text in an app dialog.
		feedback.showAlert("Thank you for the feedback");
		host.pump(200);
		assertEquals("Thank you for the feedback", text(ShadowDialog.getLatestDialog()));
	}
}
