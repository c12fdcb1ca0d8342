/*
 * Drives the tracker-management screens end to end with Robolectric: public-cloud login, the
 * tracker list, adding, editing, deleting and reordering trackers, the phonebook, reboot, advanced
 * settings and the firmware check. setUp puts tracker CT0001 ("Car") in USER's roster on the
 * StandIns XMPP server before the app starts, and bike() brings in CT0002 when a test needs a
 * second tracker. Trackers answer asynchronously, so checks poll through host.until and
 * host.waitFor. The tests assert on the screens and also on what is left in the server account,
 * the tracker objects and the app database.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;

import greendroid.widget.QuickActionWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.tracker.TrackerDevice;
import standin.xmpp.XmppServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The tracker jobs, from the start: public-cloud login, then the home screen's account-management
 * button, against the stand-in server and stand-in trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
	/**
	 * The server account the app logs in as. Its roster and whitelist are read back through
	 * user().
	 */
	private static final String USER = "+886912345678";
	private StandIns standIns;
	private TrackerDevice car;
	private Host host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		// The roster nickname carries name, photo type and phone, as the app writes it.
		standIns.xmpp.addRosterItem(USER, "CT0001", "Car,4,+886987654321");
		car = standIns.tracker("CT0001");
		// The number the tracker reports when asked, without a country code. Tests change it to
		// drive the phone-refresh paths.
		car.phoneNumber = "987654321";
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		standIns.close();
	}

	private XmppServer.Account user() {
		return standIns.xmpp.getAccount(USER);
	}

	/**
	 * With inRoster false, CT0002 exists as a tracker but is not in the user's roster, so it can
	 * be added by serial number.
	 */
	private TrackerDevice bike(boolean inRoster) throws Exception {
		if (inRoster) {
			standIns.xmpp.addRosterItem(USER, "CT0002", "Bike,5,+886987654322");
		}
		TrackerDevice bike = standIns.tracker("CT0002");
		bike.phoneNumber = "987654322";
		return bike;
	}

	/** From the start to the tracker list, by the home screen's account-management button. */
	private TrackerListActivity trackers() {
		TrackerActivity main = Flows.loginPublic(host);
		assertNotNull(main);
		// The account-management button on the home screen opens the tracker list.
		main.findViewById(R.id.accountManagement).performClick();
		TrackerListActivity list = host.waitFor(TrackerListActivity.class, 5000);
		assertNotNull(list);
		return list;
	}

	/** The list row that shows this name. */
	private static View row(Activity a, String name) {
		ListView rows = (ListView) a.findViewById(R.id.accountList);
		// Only rows currently laid out as children are searched, so a row outside the laid-out
		// part is not found and null is returned.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.accountUserName)).getText())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private boolean shows(Activity a, String name, int id, String text) {
		// Polls for up to 15 s and looks the row up again on each try, because rows are rebuilt as
		// presence and answers arrive.
		return host.until(() -> row(a, name) != null && text(row(a, name), id).equals(text), 15000);
	}

	private static ArrayList<TrackerProfile> saved(Host host) {
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		// Reads the saved trackers from the app database, independent of what any screen shows.
		TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
		return list;
	}

	/**
	 * Returns the first saved tracker with this user name, or null.
	 */
	private static TrackerProfile saved(Host host, String name) {
		for (TrackerProfile profile : saved(host)) {
			if (profile.getUserName().equals(name)) {
				return profile;
			}
		}
		return null;
	}

	/** Waits for a showing alert that holds this text. */
	private AlertDialog alert(String text) {
		AlertDialog[] found = new AlertDialog[1];
		host.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Matches on the dialog's dumped text, so a title or a message can contain the
				// text. If several dialogs match, the last one found is used.
				if (d.isShowing() && d instanceof AlertDialog && host.dump(d).contains(text)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}, 15000);
		// If nothing matched within 15 s, the failure message includes a dump of the screen.
		assertNotNull("no alert with " + text + "\n" + host.dump(), found[0]);
		return found[0];
	}

	private void press(String text, int button) {
		alert(text).getButton(button).performClick();
		host.pump(50);
	}

	private boolean progressGone() {
		return host.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the latest dialog is checked, so a progress dialog hidden behind a newer dialog
			// would count as gone.
			return d == null || !d.isShowing() || !(d instanceof android.app.ProgressDialog);
		}, 15000);
	}

	/** Types a serial number into the add dialog's four fields and confirms. */
	private void card(String number) {
		AlertDialog d = alert("Card number");
		int[] ids = { R.id.cardNumber_1, R.id.cardNumber_2, R.id.cardNumber_3, R.id.cardNumber_4 };
		for (int i = 0; i < 4; i++) {
			((EditText) d.findViewById(ids[i])).setText(number.substring(Math.min(number.length(), i * 4), Math.min(number.length(), i * 4 + 4)));
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(50);
	}

	@Test
	public void listShowsTheTrackers() throws Exception {
		// Bike is in the roster but disconnected, so it should show Offline. Car reports battery
		// level 5 in its presence.
		bike(true).disconnect();
		car.battery = 5;
		car.updatePresence();
		TrackerListActivity list = trackers();
		assertTrue(host.dump(), shows(list, "Car", R.id.textViewConnectState, "Online"));
		assertEquals("+886987654321", text(row(list, "Car"), R.id.accountPhoneNumber));
		assertTrue(shows(list, "Bike", R.id.textViewConnectState, "Offline"));
		assertEquals("+886987654322", text(row(list, "Bike"), R.id.accountPhoneNumber));
		// The battery icon comes from the presence data, so the test waits for the level-5
		// drawable.
		assertTrue(host.until(() -> shadowOf(((ImageView) row(list, "Car").findViewById(R.id.imageViewBattery)).getDrawable())
				.getCreatedFromResId() == R.drawable.ic_battery_5, 5000));
	}

	@Test
	public void addBySerialNumberAndScan() throws Exception {
		// CT0002 is not in the roster yet, so it is the tracker available to be added.
		bike(false);
		TrackerListActivity list = trackers();
		View add = list.getActionBar2().getItem(0).getItemView();
		add.performClick();
		// Sixteen characters that the app is expected to refuse because of the check digit.
		card("WXYZ5678ABCD1230");
		press("wrong check digit", DialogInterface.BUTTON_POSITIVE);
		add.performClick();
		String unknown = "ZZZZ0000ZZZZ000";
		// The correct check character is appended, so this number passes the check digit and is
		// refused as not valid instead.
		card(unknown + XmppServer.checkCharacter(unknown));
		press("not valid", DialogInterface.BUTTON_POSITIVE);
		add.performClick();
		// Only eight characters, so the number is refused as having the wrong format.
		card("WXYZ5678");
		press("wrong format", DialogInterface.BUTTON_POSITIVE);
		// None of the three attempts added a tracker, so only Car is saved.
		assertEquals(1, saved(host).size());

		// The scanner's result fills the dialog and confirms it.
		add.performClick();
		// The neutral button starts the barcode scanner. host.outside records intents sent outside
		// the app, and the last one is the scan request.
		alert("Card number").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.pump(50);
		Intent scan = host.outside.get(host.outside.size() - 1);
		assertEquals(list.getString(R.string.zxing_barcode_scanner_start_intent), scan.getAction());
		// The scan result is lower case, and the app accepts it as it is.
		shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "wxyz5678abcd123w"));
		EditAccountInfo edit = host.waitFor(EditAccountInfo.class, 15000);
		assertNotNull(host.dump(), edit);
		EditText name = (EditText) edit.findViewById(R.id.editTextTrackerName);
		assertEquals("Bike", name.getText().toString());
		name.setText("Scooter");
		edit.findViewById(R.id.buttonOK).performClick();
		// The list comes back anew (CLEAR_TOP) with the new tracker.
		list = host.waitFor(TrackerListActivity.class, 15000);
		assertTrue(host.dump(), shows(list, "Scooter", R.id.accountPhoneNumber, "+886987654322"));
		assertEquals("+886987654322", saved(host, "Scooter").getPhoneNumber());
		// Adding the tracker puts its JID on the user's whitelist and rewrites the roster nickname
		// as name, photo type 0 and phone.
		assertEquals("ct0002@xmpp.service.example", user().whiteList.get("ct0002@xmpp.service.example").jid);
		assertTrue(host.until(() -> "Scooter,0,+886987654322".equals(user().roster.get("ct0002@xmpp.service.example").name), 5000));
		boolean logged = false;
		for (Object log : TrackerDbAdapter.getInstance(host.app).getAllSystemLogByEventType(new ArrayList<LogEventProfile>(),
				LogEventProfile.EventLogType.SYSTEM_LOG)) {
			// The add must also leave a "Tracker added" entry in the system log.
			logged |= "Tracker added".equals(((LogEventProfile) log).getEventTitle());
		}
		assertTrue(logged);

		// A third add is refused, since two trackers are now saved.
		list.getActionBar2().getItem(0).getItemView().performClick();
		alert("at most 2 trackers");
	}

	@Test
	public void privateCloudBarOpensTheTrackerActions() throws Exception {
		// A separate XMPP server for the private-cloud login. It is stopped in finally, so a
		// failing assertion does not leave it running.
		XmppServer priv = new XmppServer("localhost", 15222);
		priv.addUser("alice", "secret", "", "", "Alice");
		priv.addTracker("CT0101", "p1", "AAAA1111BBBB2222", "886900000001", "Van");
		priv.addRosterItem("alice", "CT0101", "Van");
		priv.start();
		try {
			Flows.typePrivate(host, Flows.start(host), "localhost", "15222", "alice", "secret");
			// Login to the private server is given up to 30 s before the home screen is expected.
			host.waitFor(TrackerActivity.class, 30000).findViewById(R.id.accountManagement).performClick();
			TrackerListActivity list = host.waitFor(TrackerListActivity.class, 5000);
			assertTrue(host.until(() -> row(list, "Van") != null, 5000));
			// Tapping the tracker's photo opens its quick-action bar, where Phonebook is chosen.
			row(list, "Van").findViewById(R.id.imageUserPhoto).performClick();
			host.clickPopup("Phonebook");
			assertNotNull(host.waitFor(DeviceInfoActivity.class, 5000));
		} finally {
			priv.stop();
		}
	}

	@Test
	public void editNamePhotoAndPhone() throws Exception {
		TrackerListActivity list = trackers();
		assertTrue(shows(list, "Car", R.id.textViewConnectState, "Online"));
		// Row 0 is Car, the only tracker, so clicking it opens its edit screen.
		shadowOf((ListView) list.findViewById(R.id.accountList)).performItemClick(0);
		EditAccountInfo edit = host.waitFor(EditAccountInfo.class, 5000);
		EditText code = (EditText) edit.findViewById(R.id.editTextCountryCode);
		EditText phone = (EditText) edit.findViewById(R.id.editTextPhoneNumber);
		// The saved +886987654321 is shown split into country code and local number.
		assertEquals("+886 987654321", code.getText() + " " + phone.getText());
		// The phone as the tracker tells it; a tracker that tells none has it typed in.
		car.phoneNumber = "987000111";
		edit.findViewById(R.id.imagePhoneRefresh).performClick();
		assertTrue(host.until(() -> phone.getText().toString().equals("987000111"), 15000));
		// The refreshed number is saved with the +886 country code in front.
		assertEquals("+886987000111", saved(host, "Car").getPhoneNumber());
		car.phoneNumber = "";
		edit.findViewById(R.id.imagePhoneRefresh).performClick();
		AlertDialog ask = alert("phone number of the tracker");
		((EditText) ask.findViewById(R.id.editTextPhoneNumber)).setText("0987000222");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		list = host.waitFor(TrackerListActivity.class, 15000);
		assertTrue(shows(list, "Car", R.id.accountPhoneNumber, "+886987000222"));

		// Name, photo (from the icon menu) and phone with another country code.
		shadowOf((ListView) list.findViewById(R.id.accountList)).performItemClick(0);
		edit = host.waitFor(EditAccountInfo.class, 5000);
		edit.findViewById(R.id.imageViewTrackerImage).performClick();
		host.pump(50);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The icon menu's item 3 is Pet. Choosing it saves user type 3, the same digit written
		// into the roster nickname.
		assertEquals("Pet", ((TextView) menu.getListView().getChildAt(3)).getText().toString());
		shadowOf(menu.getListView()).performItemClick(3);
		((EditText) edit.findViewById(R.id.editTextTrackerName)).setText("My car");
		((Spinner) edit.findViewById(R.id.spinnerCountry)).setSelection(2);
		host.pump(50);
		((EditText) edit.findViewById(R.id.editTextPhoneNumber)).setText("0912000111");
		edit.findViewById(R.id.buttonOK).performClick();
		list = host.waitFor(TrackerListActivity.class, 15000);
		assertTrue(shows(list, "My car", R.id.accountPhoneNumber, "+852912000111"));
		assertEquals(3, saved(host, "My car").getUserType());
		assertTrue(host.until(() -> "My car,3,+852912000111".equals(user().roster.get("ct0001@xmpp.service.example").name), 5000));
	}

	@Test
	public void deleteTrackers() throws Exception {
		bike(true);
		// Both JIDs are put on the whitelist so the test can check that deleting the trackers
		// empties it.
		for (String jid : new String[] { "ct0001@xmpp.service.example", "ct0002@xmpp.service.example" }) {
			XmppServer.RosterItem item = new XmppServer.RosterItem();
			item.jid = jid;
			user().whiteList.put(jid, item);
		}
		TrackerListActivity list = trackers();
		assertTrue(shows(list, "Bike", R.id.textViewConnectState, "Online"));
		list.getActionBar2().getItem(1).getItemView().performClick();
		UserAccountDelete delete = host.waitFor(UserAccountDelete.class, 5000);
		delete.findViewById(R.id.buttonOK).performClick();
		// OK with nothing selected only shows a toast and deletes nothing.
		assertEquals("No selection info available", ShadowToast.getTextOfLatestToast());
		ListView rows = (ListView) delete.findViewById(R.id.accountList);
		assertEquals(2, rows.getChildCount());
		shadowOf(rows).performItemClick(0);
		shadowOf(rows).performItemClick(1);
		delete.findViewById(R.id.buttonOK).performClick();
		// Both trackers must leave the roster and the whitelist on the server.
		assertTrue(host.until(() -> user().roster.isEmpty() && user().whiteList.isEmpty(), 15000));
		list = host.waitFor(TrackerListActivity.class, 5000);
		// With no trackers left, the list shows its empty view and no dialog stays open.
		assertEquals(View.VISIBLE, list.findViewById(R.id.relativeLayoutAccountEmpty).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(saved(host).isEmpty());
	}

	/** A finger on the list: down on the row's grabber (its right end), then up over another row. */
	private void drag(ListView rows, int from, int to) {
		View a = rows.getChildAt(from), b = rows.getChildAt(to);
		long t = SystemClock.uptimeMillis();
		// x is half a row height in from the right edge, which lands on the row's grabber.
		float x = a.getRight() - a.getHeight() / 2f;
		// Down, move and up are 100 ms apart on the same x, so the list sees one drag from row a
		// to row b.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, b.getTop() + b.getHeight() / 2f, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, b.getTop() + b.getHeight() / 2f, 0));
		host.pump(50);
	}

	@Test
	public void reorderTrackers() throws Exception {
		bike(true);
		TrackerListActivity list = trackers();
		assertTrue(shows(list, "Bike", R.id.textViewConnectState, "Online"));
		// Action-bar item 2 opens the reorder screen.
		list.getActionBar2().getItem(2).getItemView().performClick();
		UserAccountSwitch reorder = host.waitFor(UserAccountSwitch.class, 5000);
		ListView rows = (ListView) reorder.findViewById(R.id.accountList);
		assertTrue(host.until(() -> rows.getChildCount() == 2, 5000));
		// the roster gives the two no fixed order: the second row is dragged to the top
		String second = text(rows.getChildAt(1), R.id.accountUserName);
		// Row 0 is dropped on row 1, so the row that was second moves to the top.
		drag(rows, 0, 1);
		assertTrue(host.until(() -> second.equals(text(rows.getChildAt(0), R.id.accountUserName)), 5000));
		// Action-bar item 1 saves the new order and goes back to the list.
		reorder.getActionBar2().getItem(1).getItemView().performClick();
		list = host.waitFor(TrackerListActivity.class, 5000);
		ListView back = (ListView) list.findViewById(R.id.accountList);
		assertTrue(host.until(() -> second.equals(text(back.getChildAt(0), R.id.accountUserName)), 5000));
		ArrayList<TrackerProfile> order = saved(host);
		assertEquals(second, order.get(0).getUserName());
		// The new first tracker is saved with the lower orderInList value.
		assertTrue(order.get(0).getOrderInList() < order.get(1).getOrderInList());
	}

	/**
	 * Joins each row's number with a trailing ';', so an empty row still leaves its separator and
	 * the position of every slot can be checked.
	 */
	private static String numbers(ListView rows) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.append(text(rows.getChildAt(i), R.id.textDeviceInfoPhoneNumber)).append(';');
		}
		return shown.toString();
	}

	@Test
	@Config(qualifiers = "h720dp")
	public void phonebook() throws Exception {
		// Slots 1 and 3 hold numbers and slots 2 and 4 are empty, which the rows show as "(empty)"
		// after a refresh.
		car.phoneBook[0] = "0911111111";
		car.phoneBook[2] = "0933333333";
		TrackerListActivity list = trackers();
		assertTrue(shows(list, "Car", R.id.textViewConnectState, "Online"));
		row(list, "Car").findViewById(R.id.imageUserPhoto).performClick();
		host.clickPopup("Phonebook");
		DeviceInfoActivity book = host.waitFor(DeviceInfoActivity.class, 5000);
		ListView rows = (ListView) book.findViewById(R.id.listViewTrackerInfo);
		assertTrue(host.until(() -> rows.getChildCount() == 4, 5000));
		for (int i = 0; i < 4; i++) {
			// Each row's refresh asks the tracker for that slot.
			rows.getChildAt(i).findViewById(R.id.imageDeviceInfoReflush).performClick();
		}
		assertTrue(numbers(rows), host.until(() -> numbers(rows).equals("0911111111;(empty);0933333333;(empty);"), 15000));

		// One number set, one deleted, each answered by the tracker.
		shadowOf(rows).performItemClick(1);
		// Row 1 is slot 2, as the dialog title shows.
		AlertDialog edit = alert("Tracker phonebook: 2");
		((EditText) edit.findViewById(R.id.editTextPhoneNumber)).setText("0922222222");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tracker stores the typed number with +886 in front, and the row shows it the same
		// way.
		assertTrue(host.until(() -> numbers(rows).startsWith("0911111111;+886922222222;"), 15000));
		assertEquals("+886922222222", car.phoneBook[1]);
		shadowOf(rows).performItemClick(2);
		// Confirming on slot 3 deletes it. The row then shows an empty string, not "(empty)".
		alert("Tracker phonebook: 3").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> car.phoneBook[2] == null && numbers(rows).equals("0911111111;+886922222222;;(empty);"), 15000));
		ArrayList<String> stored = new ArrayList<String>();
		for (Object info : TrackerDbAdapter.getInstance(host.app).getDeviceInfos(saved(host, "Car").getPrivateKey(), null)) {
			stored.add(((DeviceInfoProfile) info).getInterpretationMessage());
		}
		// The stored device infos keep the deleted slot as an empty string.
		assertTrue(stored.toString(), stored.containsAll(Arrays.asList("0911111111", "+886922222222", "")));

		// The screen is closed before the tracker answers a refresh: the answer is still stored.
		car.phoneBook[0] = "0944444444";
		rows.getChildAt(0).findViewById(R.id.imageDeviceInfoReflush).performClick();
		book.findViewById(R.id.buttonOK).performClick();
		assertTrue(host.until(() -> {
			for (Object info : TrackerDbAdapter.getInstance(host.app).getDeviceInfos(saved(host, "Car").getPrivateKey(), null)) {
				if ("0944444444".equals(((DeviceInfoProfile) info).getInterpretationMessage())) {
					return true;
				}
			}
			return false;
		}, 15000));
	}

	@Test
	public void rebootAndAdvancedSettings() throws Exception {
		// Bike is offline, so its reboot goes by SMS, while Car is online and is rebooted over
		// XMPP.
		bike(true).disconnect();
		// Settings the advanced screen should read from Car when it opens.
		car.sensitivity = 30;
		car.ringVolume = 5;
		car.silentMode = 1;
		TrackerListActivity list = trackers();
		assertTrue(shows(list, "Car", R.id.textViewConnectState, "Online"));
		assertTrue(shows(list, "Bike", R.id.textViewConnectState, "Offline"));

		// Reboot from the quick actions: by SMS (after the notice that it may cost) while the
		// tracker is offline, over XMPP while it is online.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		row(list, "Bike").findViewById(R.id.imageUserPhoto).performClick();
		host.clickPopup("Reboot");
		AlertDialog notice = alert("may cost money");
		((CheckBox) notice.findViewById(R.id.checkBoxSMS)).setChecked(true); // not again
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> sms.getLastSentTextMessageParams() != null, 5000));
		// The SMS goes to Bike's full number.
		assertEquals("+886987654322 reboot=15", sms.getLastSentTextMessageParams().getDestinationAddress() + " "
				+ sms.getLastSentTextMessageParams().getText());
		host.pump(600); // the quick actions close half a second after a click
		// not again: the next offline reboot goes without the notice
		sms.clearLastSentTextMessageParams();
		row(list, "Bike").findViewById(R.id.imageUserPhoto).performClick();
		host.clickPopup("Reboot");
		assertTrue(host.until(() -> sms.getLastSentTextMessageParams() != null, 5000));
		assertEquals("reboot=15", sms.getLastSentTextMessageParams().getText());
		host.pump(600);
		row(list, "Car").findViewById(R.id.imageUserPhoto).performClick();
		host.clickPopup("Reboot");
		// Over XMPP, Car's answer is shown as a success toast.
		assertTrue(host.until(() -> "The command succeeded.".equals(ShadowToast.getTextOfLatestToast()), 15000));

		host.pump(600);
		row(list, "Car").findViewById(R.id.imageUserPhoto).performClick();
		host.clickPopup("Advanced");
		TrackerAdvanced advanced = host.waitFor(TrackerAdvanced.class, 5000);
		Spinner sensitivity = (Spinner) advanced.findViewById(R.id.spinnerSensitivity);
		Spinner volume = (Spinner) advanced.findViewById(R.id.spinnerVol);
		ToggleButton carMode = (ToggleButton) advanced.findViewById(R.id.toggleCarMode);
		ToggleButton silent = (ToggleButton) advanced.findViewById(R.id.toggleSilentMode);
		// The screen shows what the tracker tells (getsyncdata), then each control sets it.
		assertTrue(host.until(() -> sensitivity.getSelectedItemPosition() == 2 && volume.getSelectedItemPosition() == 1, 15000));
		assertTrue(carMode.isChecked() && silent.isChecked());
		assertTrue(progressGone());
		// Each control change sends a command, and the test waits for the tracker's value and then
		// for the progress to close before the next change.
		sensitivity.setSelection(0);
		assertTrue(host.until(() -> car.sensitivity == 6, 15000) && progressGone());
		volume.setSelection(4);
		assertTrue(host.until(() -> car.ringVolume == 2, 15000) && progressGone());
		carMode.performClick();
		assertTrue(host.until(() -> car.autoPowerOn == 0, 15000) && progressGone());
		silent.performClick();
		assertTrue(host.until(() -> car.silentMode == 0, 15000) && progressGone());
		advanced.findViewById(R.id.buttonFindSend).performClick();
		// Find makes the tracker alert, and the report button ends in a confirming dialog.
		assertTrue(host.until(() -> car.alerting, 15000) && progressGone());
		advanced.findViewById(R.id.buttonReport).performClick();
		alert("The tracker sent its report.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The APN goes by SMS; the tracker's SMS answer closes the progress.
		EditText apn = (EditText) advanced.findViewById(R.id.editTextAPN);
		advanced.findViewById(R.id.buttonAPNsend).performClick();
		// An empty APN is refused with a toast, and nothing is sent.
		assertEquals("Please enter the APN.", ShadowToast.getTextOfLatestToast());
		apn.setText("emome");
		advanced.findViewById(R.id.buttonAPNsend).performClick();
		assertTrue(host.until(() -> sms.getLastSentTextMessageParams().getText().equals("cmd:apn emome"), 5000));
		assertEquals("+886987654321", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The tracker's answer is delivered to the app as an incoming SMS from Car's number.
		host.receiveSms("+886987654321", car.smsAnswer("cmd:apn emome"));
		assertEquals("emome", car.apn);
		assertTrue(progressGone());
	}

	/** Opens the firmware screen for this row's tracker by the quick-action case that no item reaches (index -1). */
	private ActivityCheckFW firmware(TrackerListActivity list, String name) throws Exception {
		host.pump(600);
		row(list, name).findViewById(R.id.imageUserPhoto).performClick();
		QuickActionWidget bar = (QuickActionWidget) shadowOf(host.app).getLatestPopupWindow();
		// mListener is private, so it is read by reflection to call the listener with index -1.
		Field listener = QuickActionWidget.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((QuickActionWidget.OnQuickActionClickListener) listener.get(bar)).onQuickActionClicked(bar, -1);
		return host.waitFor(ActivityCheckFW.class, 5000);
	}

	@Test
	public void firmwareCheck() throws Exception {
		bike(true).disconnect();
		standIns.web.firmwareVersion = "1.0.6";
		TrackerListActivity list = trackers();
		assertTrue(shows(list, "Car", R.id.textViewConnectState, "Online"));
		assertTrue(shows(list, "Bike", R.id.textViewConnectState, "Offline"));
		ActivityCheckFW check = firmware(list, "Car");
		View screen = check.getWindow().getDecorView();
		assertTrue(host.until(() -> text(screen, R.id.textViewStatusFW).length() > 0, 15000));
		// The tracker reports 1.0.5, and that version is also stored as the GET_VER device info.
		assertEquals("1.0.5 A newer firmware is available.: 1.1.6", text(screen, R.id.textViewFWversion) + " " + text(screen, R.id.textViewStatusFW));
		assertEquals(View.VISIBLE, check.findViewById(R.id.buttonCheckFW).getVisibility());
		assertEquals("1.0.5", saved(host, "Car").getDeviceInfo(host.app, StandardProtocol.PATTERN_GET_VER).getAckData());
		// The screen is finished so that firmware() starts again from the list.
		check.finish();
		car.version = "1.0.6";
		View again = firmware(host.waitFor(TrackerListActivity.class, 5000), "Car").getWindow().getDecorView();
		assertTrue(host.until(() -> text(again, R.id.textViewStatusFW).equals("The firmware is up to date."), 15000));
		// host.top returns the firmware screen opened just above.
		check = host.top();
		check.finish();
		// a version in fewer than three parts is an error, and the progress closes
		car.version = "1.6";
		View shortVersion = firmware(host.waitFor(TrackerListActivity.class, 5000), "Car").getWindow().getDecorView();
		assertTrue(host.until(() -> text(shortVersion, R.id.textViewStatusFW).length() > 0, 15000));
		assertTrue(progressGone());
		check = host.top();
		check.finish();
		// For the offline Bike the screen reports that the tracker is offline.
		check = firmware(host.waitFor(TrackerListActivity.class, 5000), "Bike");
		assertEquals("The tracker is offline.", text(check.getWindow().getDecorView(), R.id.textViewStatusFW));
	}
}
