/*
 * Tests the IO layer's request and ACK round trip, the merge of a server roster into the tracker
 * table, account and country-code parsing, and the Coder helpers. setUp builds a fresh StandIns
 * and Host for each test, and tearDown closes them in reverse order. ACKs reach two places: a
 * listener thread, where a test can block on them, and the main looper, which runs only when
 * Host.pump or Host.until drives it. The Acks listener collects both kinds so each test can check
 * their order and content.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.PackageFilterProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyTrackerFriendInfo;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.services.TrackerServices;
import com.pribenex.tracker.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the start and the login rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	/**
	 * Opened before host in setUp and closed after host in tearDown, so the app is shut down
	 * before the services it talks to.
	 */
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

	/** Records the ACKs a request gets, on the waiting thread and on the main thread. */
	private static class Acks extends OnSystemIOAckListener {
		final BlockingQueue<String> inThread = new LinkedBlockingQueue<String>();
		final List<String> onMain = new CopyOnWriteArrayList<String>();

		@Override
		public void onRemoteReplyAckInThread(String hashKey, ReplyACK ack, Bundle data) {
			// The suffix lets one string assert both the ACK and whether its Bundle was null, as
			// in "TIMEOUT without data".
			inThread.add(ack + (data == null ? " without data" : ""));
		}

		@Override
		public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
			onMain.add(ack.toString());
		}

		/**
		 * Pumps the main looper for up to 25 seconds until an in-thread ACK is queued, then takes
		 * it; poll returns null if none came.
		 */
		String next(Host host) {
			host.until(() -> !inThread.isEmpty(), 25000);
			return inThread.poll();
		}
	}

	@Test
	public void ackRoundTripCarriesTheServicesAnswers() {
		SystemIOInterface io = IOControlLayerImpl.getInstance(host.app).getSystemIOModule();
		// the reply address is made on the IO layer's own thread; the app's start steps leave it that time
		host.pump(300);
		Acks acks = new Acks();
		// The registered number answers REQUEST_DATA_CONFLICT, and the unknown one after it
		// NO_REQUEST_DATA.
		io.isAccountRegistered("+886912345678", acks);
		assertEquals("REQUEST_DATA_CONFLICT", acks.next(host));
		io.isAccountRegistered("+886900000000", acks);
		assertEquals("NO_REQUEST_DATA", acks.next(host));
		// Asking for the friend list without a login gives NO_AUTH.
		io.getFriendInfoList(acks);
		assertEquals("NO_AUTH", acks.next(host));
		// With the XMPP service stopped, the disconnect still answers OK but the reconnect after
		// it gets NO_CONNECT.
		standIns.xmpp.stop();
		io.disconnectGateway(GatewayType.XMPP, acks);
		assertEquals("OK", acks.next(host));
		io.connectGateway(GatewayType.XMPP, acks);
		assertEquals("NO_CONNECT", acks.next(host));
		// Lets the main-thread callbacks run, so onMain holds the same five ACKs in the same order
		// as the thread queue.
		host.pump(100);
		assertEquals("[REQUEST_DATA_CONFLICT, NO_REQUEST_DATA, NO_AUTH, OK, NO_CONNECT]", acks.onMain.toString());
	}

	@Test
	public void ackWithoutAnAnswerTimesOutAndALateAnswerIsDropped() throws Exception {
		SystemIOInterface io = IOControlLayerImpl.getInstance(host.app).getSystemIOModule();
		Acks acks = new Acks();
		// the main looper stands still, so the service gets the request only after the wait
		io.connectGateway(GatewayType.XMPP, acks);
		// Blocks on the queue itself rather than calling next(), because next() would pump the
		// looper and deliver the request before the wait ends.
		assertEquals("TIMEOUT without data", acks.inThread.poll(25, TimeUnit.SECONDS));
		// Pumping now lets the late answer come back; the empty queue and the single TIMEOUT on
		// main show that the answer is dropped.
		host.pump(1000);
		assertTrue(acks.inThread.isEmpty());
		assertEquals("[TIMEOUT]", acks.onMain.toString());
	}

	@Test
	public void ackWithoutTheServiceIsNull() {
		// Makes the bind to TrackerServices fail, so the call returns NO_BIND and the listener is
		// still told, with a "NULL" ACK.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName("com.pribenex.tracker", TrackerServices.class.getName()));
		Acks acks = new Acks();
		assertEquals(ReplyACK.NO_BIND, IOControlLayerImpl.getInstance(host.app).getSystemIOModule().connectAllGateway(acks));
		assertEquals("NULL", acks.next(host));
	}

	@Test
	public void trackerListSynchronisation() throws Exception {
		LoginActivity login = Flows.start(host);
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app).open();
		ArrayList<SqlObject> old = new ArrayList<SqlObject>();
		// "ct0101" appears twice so the merge meets a duplicate, and "ct0199" is an account that
		// is missing from the roster.
		for (String account : new String[] { "ct0101", "ct0101", "ct0199" }) {
			TrackerProfile profile = (TrackerProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE);
			old.add(profile.readProfile(account, "old.example", "886900000009", "", "Old", 0, 128));
		}
		db.synchronizeTrackerProfile(old, null);
		// Private keys exist only after synchronizeTrackerProfile stores the rows; the first row's
		// list order is set equal to its key.
		long kept = old.get(0).getPrivateKey(), gone = old.get(2).getPrivateKey();
		assertEquals(kept, ((TrackerProfile) old.get(0)).getOrderInList());
		// ct0199 starts with device-info rows, so their absence later shows that they are removed
		// together with the tracker.
		assertFalse(db.getDeviceInfos(gone, null).isEmpty());
		ArrayList<Bundle> roster = new ArrayList<Bundle>();
		for (String[] item : new String[][] { { "ct0101", "Car" }, { "ct0102", "Bike" } }) {
			Bundle bundle = new Bundle();
			bundle.putString(ReplyTrackerFriendInfo.ACCOUNT.toString(), item[0]);
			bundle.putString(ReplyTrackerFriendInfo.NICK_NAME.toString(), item[1]);
			bundle.putString(ReplyTrackerFriendInfo.DOMAIN_NAME.toString(), standIns.xmpp.getDomain());
			roster.add(bundle);
		}
		ArrayList<TrackerProfile> fromDB = new ArrayList<TrackerProfile>();
		db.getAllTrackerList(fromDB, false);
		// synchronizedTrackerList is private, so it is called through reflection with the current
		// DB rows and the roster bundles.
		Method synchronize = LoginActivity.class.getDeclaredMethod("synchronizedTrackerList", ArrayList.class, ArrayList.class);
		synchronize.setAccessible(true);
		synchronize.invoke(login, fromDB, roster);
		// the first of the doubles is updated, the second deleted; the new one is added with no phone
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		db.getAllTrackerList(list, false);
		assertEquals(2, list.size());
		// The kept row keeps its original key, while its nick name and domain now come from the
		// roster.
		assertEquals(kept, list.get(0).getPrivateKey());
		assertEquals("ct0101 Car " + standIns.xmpp.getDomain(), list.get(0).getXmppAccount() + " " + list.get(0).getUserName() + " "
				+ list.get(0).getXmppDomain());
		assertEquals("ct0102 Bike", list.get(1).getXmppAccount() + " " + list.get(1).getUserName());
		// The new tracker gets the same rule as the first: its order equals its key, and it gets
		// its own device-info row.
		assertEquals(list.get(1).getPrivateKey(), list.get(1).getOrderInList());
		assertFalse(db.getDeviceInfos(list.get(1).getPrivateKey(), null).isEmpty());
		assertTrue(db.getDeviceInfos(gone, null).isEmpty());
		// Set because ct0102 arrived from the roster without a phone number.
		assertTrue(login.hasEmptyPhoneNumber);
		List<String> filter = new ArrayList<String>();
		for (SqlObject profile : db.getPackageFilterProfile()) {
			filter.add(((PackageFilterProfile) profile).getXmppAccount());
		}
		// The package filter follows the merged list: one entry per remaining account and none for
		// ct0199.
		assertEquals("[ct0101, ct0102]", filter.toString());
	}

	@Test
	public void accountAndCountryParsing() {
		AccountDataObject account = (AccountDataObject) Utility.getAccountLoginObject(host.app);
		account.setCountryCode("+886");
		// Separators and the trunk 0 are dropped: "+886" with "0912-345 678" gives
		// "+886912345678".
		account.setPhoneNumberWithOutCountryCode("0912-345 678");
		assertEquals("+886912345678", account.getAccount());
		Bundle info = new Bundle();
		info.putString("USERNAME", "+85291234567");
		info.putString("COUNTRY_CODE", "+852");
		info.putString("NICKNAME", "Ann");
		// The Bundle's USERNAME is split by its COUNTRY_CODE, so "+85291234567" with "+852" leaves
		// "91234567".
		account.setAccountInfo(info);
		assertEquals("+852 91234567", account.getCountryCode() + " " + account.getPhoneNumber());
		String[] codes = host.app.getResources().getStringArray(R.array.country_code_value);
		int taiwan = Utility.getCountrySelectPosition(codes, "+886");
		assertEquals("+886", codes[taiwan]);
		// A code without the plus finds the same row, and "+86" finds its own row, not the one for
		// "+886".
		assertEquals(taiwan, Utility.getCountrySelectPosition(codes, "886"));
		assertEquals("+86", codes[Utility.getCountrySelectPosition(codes, "+86")]);
		// An unknown code falls back to the "+886" row.
		assertEquals(taiwan, Utility.getCountrySelectPosition(codes, "+999"));
		// searchCountryCode matches a code at the start of a full number, and returns -1 when no
		// code matches.
		assertEquals("+852", codes[Utility.searchCountryCode(codes, "+85291234567")]);
		assertEquals(-1, Utility.searchCountryCode(codes, "999"));
		String[] iso = host.app.getResources().getStringArray(R.array.iso_mcc_value);
		assertEquals("+81", codes[Utility.getCountrySelectPositionByMCC(iso, "JP")]);
		// Everything from '@' onward, resource included, is removed; a name without '@' comes back
		// unchanged.
		assertEquals("ct0001", Utility.getAccountRemoveDomainName("ct0001@xmpp.service.example/Tracker"));
		assertEquals("ct0001", Utility.getAccountRemoveDomainName("ct0001"));
	}

	@Test
	public void coder() {
		String cipher = Coder.desEncrypt("secret");
		// Encryption is deterministic, and its output uses only the Base64 alphabet.
		assertEquals(cipher, Coder.desEncrypt("secret"));
		assertNotEquals("secret", cipher);
		assertTrue(cipher.matches("[A-Za-z0-9+/=]+"));
		assertEquals("secret", Coder.desDecrypt(cipher));
		// A long is encrypted as its decimal text, so the decrypted value parses back to 1234.
		assertEquals(1234, Integer.parseInt(Coder.desDecrypt(Coder.desEncrypt(1234L))));
		// Null in gives null out, empty cipher text decrypts to empty, and text that is not a
		// cipher decrypts to null.
		assertNull(Coder.desEncrypt(null));
		assertEquals("", Coder.desDecrypt(""));
		assertNull(Coder.desDecrypt("not a cipher"));
		// the password of a phone that gives no device ID, as the stand-in's data holds it
		assertEquals("/a+2BVYM44jAzkLD73TcnoBSQeA=", Coder.encryptSHA1Base64("012345678901234"));
		String key = Coder.getRandomNumberKey(host.app);
		assertTrue(key.matches("\\d{4}"));
		// Calling a second time for the same app returns the same four digits.
		assertEquals(key, Coder.getRandomNumberKey(host.app));
	}
}
