/*
 * Checks, below the UI, the rules the home screen depends on. The parse helper builds a message
 * with private ID 7 for a given gateway and text, runs it through the ProtocolManagement
 * singleton, asserts the reply code and returns the message. The tests then read its back command,
 * ack type and ack data. The presence test feeds parsed messages into a TrackerStatusProvider
 * holding a single profile whose key is also 7. The last test runs the full app against a local
 * XMPP server and checks which private ID each gateway broadcast carries for XMPP and SMS senders.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.database.sqldata.management.TrackerStatusProvider;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckType;
import com.pribenex.tracker.ioctl.protocol.MessageData.PresenceAckData;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.VenderID;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.widget.satelliteStatus.SatelliteStatusProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tracker.TrackerDevice;
import standin.xmpp.XmppServer;

import java.util.ArrayList;
import java.util.List;

/** The rules the home screen's jobs rest on: the protocol's parse of the answers, presence, the package filter. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

	private static MessageData parse(GatewayType gateway, String text, ReplyACK expected) {
		// The fixed ID 7 matches the profile key the presence test sets, so the provider applies
		// these messages to that profile. The returned object is the one parseMessage filled in.
		MessageData message = new MessageData(7, gateway, VenderID.ST, "ct0001", text, AckType.STATE_NONE, null,
				System.currentTimeMillis());
		// Using the input text as the assertion message shows which answer failed.
		assertEquals(text, expected, ProtocolManagement.getInstance().parseMessage(message));
		return message;
	}

	@Test
	public void answersParse() {
		// "Answer NO RING" maps back to the AANRP set command, with STATE_OK.
		MessageData m = parse(GatewayType.XMPP, "Answer NO RING", ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_SET_AANRP, m.getBackCommand());
		assertEquals(AckType.STATE_OK, m.getAckType());
		assertEquals(StandardProtocol.PATTERN_SET_AAOFF, parse(GatewayType.XMPP, "Answer OFF", ReplyACK.OK).getBackCommand());

		// Three GSV lines (as XMPP hands them on, LF only), ten satellites, one without a signal.
		String gsv = "getgsv=$GPGSV,3,1,10,05,40,083,46,16,57,208,43,09,27,305,40,29,58,042,38*7F\n"
				+ "$GPGSV,3,2,10,26,35,126,36,21,12,276,30,02,05,020,,10,18,182,22*76\n"
				+ "$GPGSV,3,3,10,18,09,240,15,15,70,320,41*7A";
		m = parse(GatewayType.XMPP, gsv, ReplyACK.OK);
		List<SatelliteStatusProfile> sky = m.getAckData().getParcelableArrayList(AckData.DATA_KEY_GPGSV_SATELLITEDATA.toString());
		assertEquals(10, sky.size());
		assertEquals(2, sky.get(6).getPrn());
		assertEquals(0f, sky.get(6).getSnr(), 0f);
		assertEquals(320f, sky.get(9).getAzimuth(), 0f);
		// The first line alone announces three lines, so it must fail to parse.
		parse(GatewayType.XMPP, gsv.substring(0, gsv.indexOf('\n')), ReplyACK.PARSE_ERROR);
		// Eight satellites in view come in two full lines, with no third.
		String gsv8 = gsv.substring(0, gsv.lastIndexOf('\n')).replace(",3,1,10,", ",2,1,08,").replace(",3,2,10,", ",2,2,08,");
		m = parse(GatewayType.XMPP, gsv8, ReplyACK.OK);
		assertEquals(8, m.getAckData().getParcelableArrayList(AckData.DATA_KEY_GPGSV_SATELLITEDATA.toString()).size());

		// Six satellite IDs are followed by empty fields, and only the six filled ones become
		// entries.
		m = parse(GatewayType.XMPP, "getgsa=$GPGSA,A,3,05,16,09,29,26,21,,,,,,,02.1,01.2,01.9*3D", ReplyACK.OK);
		assertEquals(6, m.getAckData().getParcelableArrayList(AckData.DATA_KEY_GPGSA_SATELLITEDATA.toString()).size());
		// The three flags are read in order as location, power and save mode, so "1,0,1" gives
		// true, false, true. A single field fails to parse.
		m = parse(GatewayType.XMPP, "getgpsstatus=1,0,1", ReplyACK.OK);
		assertTrue(m.getAckData().getBoolean(AckData.DATA_KEY_STATUS_LOCATION.toString()));
		assertFalse(m.getAckData().getBoolean(AckData.DATA_KEY_STATUS_POWER.toString()));
		assertTrue(m.getAckData().getBoolean(AckData.DATA_KEY_STATUS_SAVEMODE.toString()));
		parse(GatewayType.XMPP, "getgpsstatus=1", ReplyACK.PARSE_ERROR);
		assertEquals(AckType.STATE_OK, parse(GatewayType.XMPP, "setgpspower=OK", ReplyACK.OK).getAckType());
		parse(GatewayType.XMPP, "setgpspower=ARG_ERROR", ReplyACK.INVALID_ARGS);

		// The answer to "where" by SMS; the same link over XMPP, or with SOS in front, is something else.
		String link = "http://maps.google.com/maps?q=25.033000,+121.565400+(2012/06/01,+12:34:56,+36.0)";
		// The link's coordinates are scaled by a million, so 25.033000 becomes 25033000 and
		// 121.565400 becomes 121565400. The speed of 36.0 is divided by 3.6, which gives 10.
		m = parse(GatewayType.SMS, link, ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_GET_SMS_WHERE, m.getBackCommand());
		assertEquals(AckType.STATE_GPS, m.getAckType());
		assertEquals(25033000, m.getAckData().getInt(AckData.DATA_KEY_GPS_LAT.toString()));
		assertEquals(121565400, m.getAckData().getInt(AckData.DATA_KEY_GPS_LON.toString()));
		assertEquals(10f, m.getAckData().getFloat(AckData.DATA_KEY_SPEED.toString()), 0.001f);
		assertEquals(StandardProtocol.PATTERN_GET_WHERE, parse(GatewayType.XMPP, link, ReplyACK.OK).getBackCommand());
		assertEquals(AckType.EVENT_SOS, parse(GatewayType.SMS, "SOS " + link, ReplyACK.OK).getAckType());
		// Coordinates that are not numbers make the same link form fail to parse.
		parse(GatewayType.SMS, "http://maps.google.com/maps?q=north,+east+(2012/06/01,+12:34:56,+36.0)", ReplyACK.PARSE_ERROR);

		// The BC_SOS latitude is scaled the same way, so 25.03 becomes 25030000.
		m = parse(GatewayType.XMPP, "BC_SOS=25.03,121.56,36.0", ReplyACK.OK);
		assertEquals(AckType.EVENT_BC_SOS, m.getAckType());
		assertEquals(25030000, m.getAckData().getInt(AckData.DATA_KEY_GPS_LAT.toString()));
	}

	@Test
	public void presenceParsesAndSetsTheStatus() {
		// The fields split on '-' give the GPS letter, the motion, the channel state and the
		// battery. A maps to 3 or 4, V to 5 and OFF to 6, while BAT3 gives 3 and AC gives 7.
		MessageData m = parse(GatewayType.XMPP, "PRESENCE:AVAILABLE-120000-A-MOVING-BUSY-BAT3", ReplyACK.OK);
		Bundle data = m.getAckData();
		assertEquals(AckType.STATE_PRESENCE, m.getAckType());
		assertTrue(data.getBoolean(PresenceAckData.CONNECTION_STATE.toString()));
		int gps = data.getInt(PresenceAckData.GPS_STATE.toString());
		assertTrue(gps == 3 || gps == 4);
		assertTrue(data.getBoolean(PresenceAckData.SENSOR_STATE.toString()));
		assertTrue(data.getBoolean(PresenceAckData.CHANNEL_STATE.toString()));
		assertEquals(3, data.getInt(PresenceAckData.BAT_STATE.toString()));
		data = parse(GatewayType.XMPP, "PRESENCE:UNAVAILABLE-120000-OFF-STAY-IDLE-AC", ReplyACK.OK).getAckData();
		assertFalse(data.getBoolean(PresenceAckData.CONNECTION_STATE.toString()));
		assertEquals(6, data.getInt(PresenceAckData.GPS_STATE.toString()));
		assertEquals(7, data.getInt(PresenceAckData.BAT_STATE.toString()));
		assertEquals(5, parse(GatewayType.XMPP, "PRESENCE:AVAILABLE-1-V-STAY-IDLE-BAT9", ReplyACK.OK).getAckData()
				.getInt(PresenceAckData.GPS_STATE.toString()));
		// A presence cut off after the GPS field fails to parse.
		parse(GatewayType.XMPP, "PRESENCE:AVAILABLE-120000-A", ReplyACK.PARSE_ERROR);
		assertFalse(parse(GatewayType.XMPP, "ONLINE_INFO:UNAVAILABLE", ReplyACK.OK).getAckData()
				.getBoolean(AckData.DATA_KEY_DATA_ONE.toString()));
		assertEquals(AckType.EVENT_DISCONNECT_INFO, parse(GatewayType.XMPP, "DISCONNECT_INFO", ReplyACK.OK).getAckType());

		// The provider applies a presence to the tracker with the message's ID, and calls back only on a change.
		TrackerProfile car = (TrackerProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE);
		car.setPrivateKey(7);
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		list.add(car);
		TrackerStatusProvider provider = new TrackerStatusProvider(list);
		final int[] calls = new int[1];
		provider.setOnStatusChangeListener((message, profile) -> calls[0]++);
		// The first presence changes the profile and fires one callback. The next one differs only
		// in its second field, 120000 against 120500, so it fires none.
		provider.onMessageReceiver(parse(GatewayType.XMPP, "PRESENCE:AVAILABLE-120000-V-MOVING-BUSY-BAT3", ReplyACK.OK));
		assertEquals(1, calls[0]);
		assertTrue(car.isStatusConnect());
		assertTrue(car.isStatusMoving());
		assertEquals(3, car.getStatusBattery());
		provider.onMessageReceiver(parse(GatewayType.XMPP, "PRESENCE:AVAILABLE-120500-V-MOVING-BUSY-BAT3", ReplyACK.OK));
		assertEquals(1, calls[0]);
		// A message with private ID 8 does not match the profile's key 7, so it leaves the car
		// connected. The same message with ID 7 marks the car disconnected.
		MessageData other = parse(GatewayType.XMPP, "ONLINE_INFO:UNAVAILABLE", ReplyACK.OK);
		other.setPrivateID(8);
		provider.onMessageReceiver(other);
		assertTrue(car.isStatusConnect());
		provider.onMessageReceiver(parse(GatewayType.XMPP, "ONLINE_INFO:UNAVAILABLE", ReplyACK.OK));
		assertFalse(car.isStatusConnect());
	}

	/** The GATEWAY_MESSAGE broadcasts sent so far, as the private ID each one carries for its sender. */
	private static List<Long> gatewayMessages(Host host, String body) {
		// Looks at every broadcast sent so far, keeps the gateway ones whose command text equals
		// body exactly, and returns their private IDs in the order they were sent.
		List<Long> ids = new ArrayList<Long>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ("com.pribenex.tracker.GATEWAY_MESSAGE".equals(intent.getAction())) {
				MessageData m = (MessageData) intent.getSerializableExtra("extra_message_obj");
				if (m.getCmdContent().equals(body)) {
					ids.add(m.getPrivateID());
				}
			}
		}
		return ids;
	}

	@Test
	public void packageFilterFindsTheTrackerOfASender() throws Exception {
		// This test builds its own server with a single tracker on the same port, and the nested
		// finally shuts it down even if closing the host fails.
		XmppServer cloud = new XmppServer("localhost", 15222);
		cloud.addUser("alice", "secret", "", "", "Alice");
		cloud.addTracker("CT0001", "p1", "AAAA1111BBBB2222", "886900000001", "Car");
		cloud.addRosterItem("alice", "CT0001", "Car");
		cloud.start();
		TrackerDevice car = new TrackerDevice("localhost", 15222, "localhost", "CT0001", "p1");
		Host host = new Host();
		try {
			car.connect();
			Flows.typePrivate(host, Flows.start(host), "localhost", "15222", "alice", "secret");
			assertTrue(host.waitFor(TrackerActivity.class, 30000) != null);
			// The account as a tracker's label prints it, and its phone in the local form.
			TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app);
			TrackerProfile profile = (TrackerProfile) db.getAllTrackerList(null, false).get(0);
			// The stored phone is in local form, "0900000001", while the SMS below comes from
			// "+886900000001", so the filter has to match the two forms. The pump gives the app
			// time to handle the update before the events arrive.
			profile.setXmppAccount("CT0001");
			profile.setPhoneNumber("0900000001");
			db.updateTrackerProfile(profile);
			host.pump(500);
			long id = profile.getPrivateKey();

			car.sendEvent("alice@localhost", "low battery");
			// An XMPP event from the car's account gives one broadcast that carries the profile's
			// key.
			assertTrue(host.until(() -> gatewayMessages(host, "low battery").size() == 1, 5000));
			assertEquals(id, (long) gatewayMessages(host, "low battery").get(0));
			// Of the two SMS, only the one from the tracker's number is broadcast, with the key.
			// The one from an unknown number produces no broadcast.
			host.receiveSms("+886900000001", "BAT OK");
			host.receiveSms("+886911111111", "BAT CANCEL");
			host.pump(500);
			assertEquals(List.of(id), gatewayMessages(host, "BAT OK"));
			assertTrue(gatewayMessages(host, "BAT CANCEL").isEmpty());
		} finally {
			try {
				host.close();
			} finally {
				car.disconnect();
				cloud.stop();
			}
		}
	}
}
