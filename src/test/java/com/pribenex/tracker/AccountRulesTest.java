/*
 * Two Robolectric tests of account rules below the screens. serverErrorsBecomeAcks sends
 * SystemIOInterface requests straight to the XMPP server run by StandIns and checks which ReplyACK
 * each server answer becomes. levelAndExpiry feeds AccountDataObject with account-information
 * bundles like the server's reply and checks the level, the limits derived from it, the expired
 * notice, and persistence through save and read.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyAccountInfo;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.preference.prefdata.AccountDataObject.ServerType;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.xmpp.XmppServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	private static final long DAY = 24L * 3600 * 1000;

	/** The server's errors as the ACKs the screens act on, through SystemIOImpl and TrackerServices. */
	@Test
	public void serverErrorsBecomeAcks() throws Exception {
		// try-with-resources closes StandIns only after the inner finally has closed the host.
		try (StandIns standIns = new StandIns()) {
			Host host = new Host();
			try {
				TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
				shadowOf(tm).setDeviceId("356938035643809");
				// The rescue value "r1" is stored as given, so the later "r2" does not match it.
				XmppServer.Account bob = standIns.xmpp.addUser("+886933444555", Coder.encryptSHA1Base64("356938035643809"), "r1", "+886", "Bob");
				// The card exists but points to product 99, which is unknown. getProductInfo
				// therefore finds the card but no product.
				standIns.xmpp.addPrepaidCard("5555666677778888", 99);
				Flows.start(host);
				SystemIOInterface io = IOControlLayerImpl.getInstance(host.app).getSystemIOModule();
				// Creating an account under a name that already exists conflicts.
				assertEquals(ReplyACK.REQUEST_DATA_CONFLICT, ack(host, l -> io.createAccount(bob.name, "p", "r", "n", "+886", l)));
				// "r2" does not match the stored rescue "r1", so the password change is refused as
				// invalid arguments.
				assertEquals(ReplyACK.INVALID_ARGS, ack(host, l -> io.changePassword(bob.name, "r2", "p2", l)));
				// No login has happened yet, so account information is refused.
				assertEquals(ReplyACK.NO_AUTH, ack(host, l -> io.getAccountInfo(l)));
				// The rescue that CHANGE_ADMIN_PASSWORD sets is the one CHANGE_PASSWORD then takes.
				assertEquals(ReplyACK.OK, ack(host, l -> io.changeAdminPassword(bob.name, "r2", l)));
				assertEquals(ReplyACK.OK, ack(host, l -> io.changePassword(bob.name, "r2", bob.password, l)));

				// The gateway login authorises the product and transaction requests that follow.
				assertEquals(ReplyACK.OK, ack(host, l -> io.loginGateway(bob.name, GatewayType.XMPP, l)));
				assertEquals(ReplyACK.NO_PREPAID_CARD, ack(host, l -> io.getProductInfo("0000000000000000", l)));
				assertEquals(ReplyACK.NO_PRODUCT, ack(host, l -> io.getProductInfo("5555666677778888", l)));
				assertEquals(ReplyACK.OK, ack(host, l -> io.addTransactionRecordByPrepaidCard("1111222233334444", l)));
				// The same card cannot be used twice.
				assertEquals(ReplyACK.REQUEST_DATA_CONFLICT, ack(host, l -> io.addTransactionRecordByPrepaidCard("1111222233334444", l)));
				assertEquals(ReplyACK.OK, ack(host, l -> io.addTransactionRecordByPayPal("AP-1", 2, System.currentTimeMillis(), l)));
				// The same pay key cannot be recorded twice.
				assertEquals(ReplyACK.REQUEST_DATA_CONFLICT, ack(host, l -> io.addTransactionRecordByPayPal("AP-1", 2, System.currentTimeMillis(), l)));
				// Product 99 is unknown, so a new pay key still fails.
				assertEquals(ReplyACK.NO_PRODUCT, ack(host, l -> io.addTransactionRecordByPayPal("AP-2", 99, System.currentTimeMillis(), l)));
			} finally {
				host.close();
			}
		}
	}

	/**
	 * Runs one request and returns its first ACK. The listener may be called on another thread,
	 * hence the blocking queue. If no ACK arrives within 25000 ms, poll returns null and the
	 * caller's assertEquals fails.
	 */
	private static ReplyACK ack(Host host, Consumer<OnSystemIOAckListener> request) {
		LinkedBlockingQueue<ReplyACK> acks = new LinkedBlockingQueue<ReplyACK>();
		request.accept(new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAckInThread(String hashKey, ReplyACK ack, Bundle data) {
				acks.add(ack);
			}
		});
		host.until(() -> !acks.isEmpty(), 25000);
		return acks.poll();
	}

	/**
	 * Builds the bundle keyed by the ReplyAccountInfo names, with a fixed creation date and the
	 * account "+886933444555".
	 */
	private static Bundle info(int level, long expiry) {
		Bundle b = new Bundle();
		b.putInt(ReplyAccountInfo.LEVEL.toString(), level);
		b.putLong(ReplyAccountInfo.EXPIRY_DATE.toString(), expiry);
		b.putLong(ReplyAccountInfo.CREATION_DATE.toString(), 1000L);
		b.putString(ReplyAccountInfo.COUNTRY_CODE.toString(), "+886");
		b.putString(ReplyAccountInfo.USERNAME.toString(), "+886933444555");
		b.putString(ReplyAccountInfo.NICKNAME.toString(), "Bob");
		return b;
	}

	/** The account's level, its limits and the expired notice from the server's account information. */
	@Test
	public void levelAndExpiry() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		AccountDataObject account = (AccountDataObject) Utility.getAccountLoginObject(context);
		long expiry = System.currentTimeMillis() + 30 * DAY;
		// Level 1 gives 20 trackers, 1000 paths, 2000 points and 30 days of logs. Its expiry lies
		// 30 days ahead, so no notice is due.
		account.setAccountInfo(info(1, expiry));
		assertEquals("933444555", account.getPhoneNumber());
		assertEquals("+886933444555", account.getAccount());
		assertEquals(1, account.getAccountLevel());
		assertEquals(20, account.getTrackerMax());
		assertEquals(1000, account.getPathMax());
		assertEquals(2000, account.getPointMax());
		assertEquals(30, account.getLoggerMaxPreserve());
		assertFalse(account.isNeedNoticeExpired());
		account.savePreference();
		// The save and read round trip must keep the expiry, the creation date and the level's
		// limits.
		account.readPreference();
		assertEquals(expiry, account.getValidityTime());
		assertEquals(1000L, account.getCreateTime());
		assertEquals(20, account.getTrackerMax());

		// An expired membership (level -1) is noticed once, and counts as the normal level.
		account.setAccountInfo(info(-1, expiry - 60 * DAY));
		// Level -1 raises the notice once and falls back to level 0, with 2 trackers and 7 days of
		// logs.
		assertTrue(account.isNeedNoticeExpired());
		assertEquals(0, account.getAccountLevel());
		assertEquals(2, account.getTrackerMax());
		assertEquals(7, account.getLoggerMaxPreserve());
		account.setAccountInfo(info(-1, expiry - 60 * DAY));
		// The same expired information a second time raises no notice.
		assertFalse(account.isNeedNoticeExpired());

		// A private cloud is its own level.
		account.setServerType(ServerType.PRIVATECLOUD);
		account.savePreference();
		account.readPreference();
		// After saving and reading back, the private cloud type gives level 2 with 50 trackers.
		assertEquals(2, account.getAccountLevel());
		assertEquals(50, account.getTrackerMax());
	}
}
