/*
 * Robolectric tests that drive the account screens end to end against the XMPP server that
 * StandIns runs, with Host giving the app, activity waits and message pumping. Each test registers
 * a server account through user, logs in through Flows, answers dialogs found by their text, and
 * then checks both the screens and the server's account record. The tests cover creating an
 * account, the password rescue after a SIM change, the account information screen with prepaid
 * cards, and PayPal checkout. setUp makes a fresh server, host and telephony identity for each
 * test, and tearDown undoes all three, including the static PayPal flag.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.CheckoutButton;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.xmpp.XmppServer;

/**
 * Robolectric applies shadows only to instrumented classes, so the PayPal package is listed here
 * to let ShadowPaidPayPal replace isLibraryInitialized.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AccountJobsTest.ShadowPaidPayPal.class },
		instrumentedPackages = "com.paypal.android.MEP")
public class AccountJobsTest {
	// setUp reports these as the phone's device id and SIM serial. The app sends their SHA1-Base64
	// hashes as the password and the rescue value, which the assertions compare against.
	private static final String DEVICE = "356938035643809", SIM = "8988602123456789012";
	// One day in milliseconds, 86,400,000. It is used to place expiry dates in the past or future.
	private static final long DAY = 24L * 3600 * 1000;
	private StandIns standIns;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server and app. tearDown closes the host first and the server after
		// it.
		standIns = new StandIns();
		host = new Host();
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE);
		shadowOf(tm).setSimSerialNumber(SIM);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	@After
	public void tearDown() {
		// The flag is static, so it survives between tests in one JVM. It is reset here so that
		// payPal's setting does not reach later tests.
		ShadowPaidPayPal.initialized = false;
		host.close();
		standIns.close();
	}

	/** A server account for +886 and this phone, named as the app names it. */
	private XmppServer.Account user(String phone, String deviceId, String simSerial) {
		// The name is built on the app's own login object. Setting "+886" and "933444555" makes
		// getAccount give "+886933444555", the form createAccount asserts. This also leaves those
		// values on the app's login object.
		AccountDataObject o = (AccountDataObject) Utility.getAccountLoginObject(host.app);
		o.setCountryCode("+886");
		o.setPhoneNumberWithOutCountryCode(phone);
		// Password and rescue are stored hashed, as the app sends them, so a device id or SIM
		// serial other than the phone's makes the stored values differ from the app's.
		return standIns.xmpp.addUser(o.getAccount(), Coder.encryptSHA1Base64(deviceId), Coder.encryptSHA1Base64(simSerial), "+886", "Bob");
	}

	/** Waits for a showing dialog that holds this text. */
	private AlertDialog shows(String text) {
		// The result sits in a one-element array because a lambda can only capture effectively
		// final locals. If several dialogs match, the last one wins; after 10000 ms with no match,
		// null is returned.
		AlertDialog[] found = new AlertDialog[1];
		host.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog && host.dump(d).contains(text)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	private void press(String text, int button) {
		// Pumping for 50 ms lets the work queued by the click run before the next step.
		shows(text).getButton(button).performClick();
		host.pump(50);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// Logs in, opens settings and clicks list item 1 to reach account information. It returns once
	// the card upgrade button is enabled, which the tests take as the sign that the screen has
	// loaded.
	private ActivityAccountInfomationDetail accountInfoFromSettings(String phone) {
		Flows.typePublic(host, Flows.start(host), "+886", phone);
		TrackerActivity main = host.waitFor(TrackerActivity.class, 20000);
		main.findViewById(R.id.systemSetting).performClick();
		SystemSettingActivity settings = host.waitFor(SystemSettingActivity.class, 5000);
		shadowOf(settings.getListView()).performItemClick(1);
		ActivityAccountInfomationDetail detail = host.waitFor(ActivityAccountInfomationDetail.class, 5000);
		assertTrue(host.until(() -> detail.findViewById(R.id.buttonCardUpgrade).isEnabled(), 10000));
		return detail;
	}

	@Test
	public void createAccount() throws Exception {
		// The account is registered under another device id but the same SIM, so this phone number
		// already exists on the server.
		user("933444555", "000000000000001", SIM);
		LoginActivity login = Flows.start(host);
		((EditText) login.findViewById(R.id.editTextUserPhone)).setText("933444555");
		((Button) login.findViewById(R.id.buttonCreateNewAccount)).performClick();
		CreateAccountActivity create = host.waitFor(CreateAccountActivity.class, 5000);
		EditText phone = (EditText) create.findViewById(R.id.editTextUserPhone);
		Button button = (Button) create.findViewById(R.id.buttonCreateNewAccount);
		// A phone number of only a space counts as empty and gives the empty-phone toast.
		phone.setText(" ");
		button.performClick();
		assertEquals(create.getString(R.string.toast_message_emptyphone), ShadowToast.getTextOfLatestToast());
		phone.setText("933444555");
		button.performClick();
		// Declining the "already registered" dialog keeps the create screen open for a different
		// number.
		press(create.getString(R.string.dialog_message_accountisregisted), Dialog.BUTTON_NEGATIVE);
		phone.setText("922333444");
		((EditText) create.findViewById(R.id.editTextNickName)).setText("Ann");
		button.performClick();
		// Cancel at the phone check, then the same again
		press(create.getString(R.string.dialog_message_verifyphone_createaccount), Dialog.BUTTON_NEGATIVE);
		// A second create after the cancel must bring the same verification dialog back.
		button.performClick();
		press(create.getString(R.string.dialog_message_verifyphone_createaccount), Dialog.BUTTON_POSITIVE);
		press(create.getString(R.string.dialog_message_verifysuccess), Dialog.BUTTON_POSITIVE);
		// The wizard's page (account information, first login) hands on to the tracker list.
		assertNotNull(host.waitFor(TrackerListActivity.class, 20000));
		// By now the create flow has written the new number into the app's login object, so its
		// account name finds the server record.
		XmppServer.Account ann = standIns.xmpp.getAccount(((AccountDataObject) Utility.getAccountLoginObject(host.app)).getAccount());
		assertEquals("+886922333444", ann.name);
		assertEquals("Ann", ann.nickname);
		// The new account's password is the hash of this phone's device id, and its rescue is the
		// hash of its SIM serial.
		assertEquals(Coder.encryptSHA1Base64(DEVICE), ann.password);
		assertEquals(Coder.encryptSHA1Base64(SIM), ann.rescue);
		assertTrue(Utility.getPreferenceIsLogin(host.app));
	}

	@Test
	public void phoneChangedRescue() throws Exception {
		XmppServer.Account bob = user("933444555", "000000000000001", SIM);
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// A different SIM serial makes the rescue hash differ from the one the server holds.
		shadowOf(tm).setSimSerialNumber("8988602000000000001");
		Flows.typePublic(host, Flows.start(host), "+886", "933444555");
		press(host.app.getString(R.string.dialog_message_phoneisregisted), Dialog.BUTTON_POSITIVE);
		// Another SIM: its rescue is refused.
		press(host.app.getString(R.string.error_change_password_fail), Dialog.BUTTON_POSITIVE);
		// After the refused rescue, the server password is still the hash of the old device id.
		assertEquals(Coder.encryptSHA1Base64("000000000000001"), bob.password);

		// With the original SIM back, the rescue matches. The login is then repeated from whatever
		// activity is on top.
		shadowOf(tm).setSimSerialNumber(SIM);
		((Button) host.top().findViewById(R.id.buttonLogin)).performClick();
		press(host.app.getString(R.string.dialog_message_phoneisregisted), Dialog.BUTTON_POSITIVE);
		assertNotNull(host.waitFor(TrackerActivity.class, 20000));
		// After the rescue, the password is the hash of this phone's device id.
		assertEquals(Coder.encryptSHA1Base64(DEVICE), bob.password);
	}

	@Test
	public void accountInformationAndPrepaidCard() throws Exception {
		XmppServer.Account bob = user("933444555", DEVICE, SIM);
		// An expiry one day in the past makes the expired-membership dialog appear after login.
		bob.expiryDate = System.currentTimeMillis() - DAY;
		Flows.typePublic(host, Flows.start(host), "+886", "933444555");
		TrackerActivity main = host.waitFor(TrackerActivity.class, 20000);
		press(main.getString(R.string.dialog_message_expired_membership), Dialog.BUTTON_POSITIVE);
		ActivityAccountInfomationDetail detail = host.waitFor(ActivityAccountInfomationDetail.class, 5000);
		assertTrue(host.until(() -> detail.findViewById(R.id.buttonCardUpgrade).isEnabled(), 10000));
		assertEquals(bob.name, text(detail, R.id.textViewInfoAccountID));
		// Level 0 is shown as "Normal".
		assertEquals("Normal", text(detail, R.id.textViewInfoAccountLevel));

		// The server knows no such card, so the number is refused.
		card(detail, "9999000011112222");
		press(detail.getString(R.string.error_serverAck_noPrePayCard), Dialog.BUTTON_POSITIVE);
		// The input dialog opens again for another number.
		card(detail, "1111222233334444");
		RadioGroup products = (RadioGroup) detail.findViewById(R.id.radioGroupPayChoice);
		// A known card fills the product choice with exactly one entry.
		assertTrue(host.until(() -> products.getChildCount() == 1, 10000));
		assertEquals("Platinum, 1 month (USD 4.99)", ((TextView) products.getChildAt(0)).getText().toString());
		// The use button is found by position, as the second child of the OK button's parent bar,
		// so a layout change there breaks this lookup.
		Button use = (Button) ((ViewGroup) detail.findViewById(R.id.buttonOK).getParent()).getChildAt(1);
		use.performClick();
		press(detail.getString(R.string.dialog_message_paypalCardResultOK), Dialog.BUTTON_POSITIVE);
		assertTrue(host.until(() -> text(detail, R.id.textViewInfoAccountLevel).equals("Platinum"), 10000));
		assertEquals(1, bob.level);
		// The card adds 30 days. The 60000 ms margin covers the time that passes during the test.
		assertTrue(Math.abs(bob.expiryDate - System.currentTimeMillis() - 30 * DAY) < 60000);
		assertEquals("Up to 20 trackers", text(detail, R.id.textViewInfoCountTracker));

		card(detail, "1111222233334444");
		// Entering the same card a second time is refused, and the level stays at 1.
		press(detail.getString(R.string.error_serverAck_prePayCardIsUsed), Dialog.BUTTON_POSITIVE);
		assertEquals(1, bob.level);
	}

	/** Types a card number into the upgrade's input dialog and confirms it. */
	private void card(ActivityAccountInfomationDetail detail, String number) {
		// Splits a 16-digit number into the four fields, for example "1111222233334444" into
		// "1111", "2222", "3333" and "4444". A shorter number throws
		// StringIndexOutOfBoundsException.
		detail.findViewById(R.id.buttonCardUpgrade).performClick();
		AlertDialog d = shows(detail.getString(R.string.dialog_title_prePaycardNumber));
		int[] ids = { R.id.cardNumber_1, R.id.cardNumber_2, R.id.cardNumber_3, R.id.cardNumber_4 };
		for (int i = 0; i < 4; ++i) {
			((EditText) d.findViewById(ids[i])).setText(number.substring(4 * i, 4 * i + 4));
		}
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.pump(50);
	}

	@Test
	public void payPal() throws Exception {
		XmppServer.Account bob = user("933444555", DEVICE, SIM);
		ActivityAccountInfomationDetail detail = accountInfoFromSettings("933444555");
		// The code hides the PayPal button; its click is made here as the code joins it.
		detail.findViewById(R.id.buttonPayPalUpgrade).performClick();
		// isLibraryInitialized returns false until the flag is set, so the upgrade ends in the
		// init-failure dialog.
		press(detail.getString(R.string.error_paypalAck_initFail), Dialog.BUTTON_POSITIVE);
		RadioGroup products = (RadioGroup) detail.findViewById(R.id.radioGroupPayChoice);
		assertEquals(2, products.getChildCount());
		// Neither failure changes the server level, which stays at 0.
		assertEquals(0, bob.level);

		// The billing stand-in's checkout answers unpaid (cancelled) once its library starts.
		ShadowPaidPayPal.initialized = true;
		View checkout = checkout(detail);
		checkout.performClick();
		press(detail.getString(R.string.dialog_message_paypalResultCancel), Dialog.BUTTON_POSITIVE);
		assertEquals(0, bob.level);

		// Paid, as only a test may answer: the checkout's result is handed back with a pay key.
		checkout = checkout(detail);
		// RadioGroup.check takes a view id, not an index, so this checks the child whose id is 1.
		products.check(1);
		checkout.performClick();
		// The activity that checkout started for a result is taken from the shadow and answered
		// with RESULT_OK and a pay key extra.
		ShadowActivity.IntentForResult started = shadowOf(host.app).getNextStartedActivityForResult();
		shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", "AP-TEST-1"));
		press(detail.getString(R.string.dialog_message_paypalResultOK), Dialog.BUTTON_POSITIVE);
		assertTrue(host.until(() -> text(detail, R.id.textViewInfoAccountLevel).equals("Platinum"), 10000));
		assertEquals(1, bob.level);
		// More than 300 days remaining shows that the chosen product adds far more time than the
		// 30-day card.
		assertTrue(bob.expiryDate - System.currentTimeMillis() > 300 * DAY);
	}

	/** Presses the (hidden) PayPal upgrade and returns the checkout button that takes the OK button's place. */
	private View checkout(ActivityAccountInfomationDetail detail) {
		detail.findViewById(R.id.buttonPayPalUpgrade).performClick();
		ViewGroup bar = (ViewGroup) detail.findViewById(R.id.buttonOK).getParent();
		// The checkout button is added to the bar asynchronously, so the test waits until it is
		// the bar's second child.
		assertTrue(host.until(() -> bar.getChildCount() == 2 && bar.getChildAt(1) instanceof CheckoutButton, 10000));
		return bar.getChildAt(1);
	}

	/** The PayPal library started, which the billing stand-in never reports by itself. */
	@Implements(PayPal.class)
	public static class ShadowPaidPayPal {
		/**
		 * The field is static because Robolectric creates the shadow instances itself. Tests reach
		 * the value only through this class.
		 */
		static boolean initialized;

		@Implementation
		public boolean isLibraryInitialized() {
			return initialized;
		}
	}
}
