/*
 * Uses Robolectric to check the rules the job tests depend on: how DialogSerialNumber takes a
 * scanned code, and how ProtocolManagement parses the tracker's phonebook and settings answers.
 * parse builds a message from tracker ct0001 over the given gateway, asserts the ReplyACK the
 * parser returns and hands the message back. Tests then read what the parse filled in: back
 * command, ack type, sub-ID, interpretation and ack data.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckType;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.VenderID;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.ioctl.protocol.TrackerStatusProfile;
import com.pribenex.tracker.view.dialog.DialogSerialNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the tracker jobs rest on: the scanned serial number, the parse of the phonebook and settings answers. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {

	private static MessageData parse(GatewayType gateway, String text, ReplyACK expected) {
		// Only gateway and text vary between calls. The text doubles as the assertion message, so
		// a failure names its input.
		MessageData message = new MessageData(7, gateway, VenderID.ST, "ct0001", text, AckType.STATE_NONE, null,
				System.currentTimeMillis());
		assertEquals(text, expected, ProtocolManagement.getInstance().parseMessage(message));
		return message;
	}

	@Test
	public void scannedSerialNumberFillsTheFourFields() {
		DialogManageFrameActivity activity = Robolectric.buildActivity(DialogManageFrameActivity.class).setup().get();
		DialogSerialNumber dialog = new DialogSerialNumber(activity, R.id.DIALOG_SERIALNUMBER_ENTER);
		// A 15-character scan is refused and leaves the card number empty.
		dialog.setSerialNumberFromScan("WXYZ5678ABCD123", true);
		assertEquals("", dialog.getCardNumber());
		// A longer scan is cut to its first 16 characters, and the lower case is kept.
		dialog.setSerialNumberFromScan("wxyz5678abcd123w-lot-7", true);
		assertEquals("wxyz5678abcd123w", dialog.getCardNumber());
	}

	@Test
	public void phonebookAnswersParse() {
		// "Set PhoneBook:" and "Delete PhoneBook:" also hold "PhoneBook:"; the set pattern comes first.
		MessageData m = parse(GatewayType.XMPP, "Set PhoneBook:2 ok", ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_SET_PHONEBOOK, m.getBackCommand());
		// The slot number 2 becomes the ack type STATE_PHONE_TWO.
		assertEquals(AckType.STATE_PHONE_TWO, m.getAckType());
		m = parse(GatewayType.XMPP, "Delete PhoneBook:3", ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_SET_PHONEBOOK, m.getBackCommand());
		assertEquals(AckType.STATE_PHONE_THREE, m.getAckType());
		// Slot 5 is a parse error, while slot 4 parses in the read answer below.
		parse(GatewayType.XMPP, "Set PhoneBook:5 ok", ReplyACK.PARSE_ERROR);

		m = parse(GatewayType.XMPP, "PhoneBook:4,+886922222222", ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_GET_PHONEBOOK, m.getBackCommand());
		assertEquals(AckType.STATE_PHONE_FOUR, m.getAckType());
		assertEquals("4", m.getSubID());
		// The sub-ID is the slot, and the interpretation is the number after the comma.
		assertEquals("+886922222222", m.getInterpretationMessage());
		// "EMPTY" is passed through as text.
		assertEquals("EMPTY", parse(GatewayType.XMPP, "PhoneBook:1,EMPTY", ReplyACK.OK).getInterpretationMessage());
		// An answer with no number after the slot fails, and so does slot 0.
		parse(GatewayType.XMPP, "PhoneBook:1", ReplyACK.PARSE_ERROR);
		parse(GatewayType.XMPP, "PhoneBook:0,0911111111", ReplyACK.PARSE_ERROR);
	}

	@Test
	public void settingsAnswersParse() {
		// getsyncdata: eleven fields at least, the ring volume and the fast-report command after them.
		MessageData m = parse(GatewayType.XMPP, "getsyncdata=0,1,1,1,25,1,1,0,30,1,1.0.5,5", ReplyACK.OK);
		// The parsed fields arrive as a TrackerStatusProfile parcelable under the sync-data key.
		TrackerStatusProfile status = m.getAckData().getParcelable(AckData.DATA_KEY_SYNCDATA.toString());
		assertEquals(30, status.getSensitivity());
		assertEquals(5, status.getVolume());
		assertTrue(status.isSilentMode());
		assertFalse(status.isAutoBoot());
		assertTrue(status.getBootForUpdate());
		assertEquals("1.0.5", status.getVersionFW());
		// Ten fields, one short of eleven, are a parse error.
		parse(GatewayType.XMPP, "getsyncdata=0,1,1,1,25,1,1,0,30,1", ReplyACK.PARSE_ERROR);

		m = parse(GatewayType.XMPP, "getsensor=move,14", ReplyACK.OK);
		// "move" is read as true, and 14 is the sensitivity.
		assertTrue(m.getAckData().getBoolean(AckData.DATA_KEY_STATUS_SENSOR.toString()));
		assertEquals(14, m.getAckData().getInt(AckData.DATA_KEY_STATUS_SENSITIVITY.toString()));
		parse(GatewayType.XMPP, "getsensor=move", ReplyACK.PARSE_ERROR);
		assertEquals(AckType.STATE_OK, parse(GatewayType.XMPP, "setsensor=OK", ReplyACK.OK).getAckType());
		// ARG_ERROR is reported as INVALID_ARGS and not as a parse error.
		parse(GatewayType.XMPP, "setsensor=ARG_ERROR", ReplyACK.INVALID_ARGS);
		// These take nothing but "OK".
		for (String command : new String[] { "setautopoweron", "setringvolume", "setsilentmode", "actalert", "actreport" }) {
			assertEquals(AckType.STATE_OK, parse(GatewayType.XMPP, command + "=OK", ReplyACK.OK).getAckType());
			parse(GatewayType.XMPP, command + "=ARG_ERROR", ReplyACK.INVALID_ARGS);
		}
		assertEquals(StandardProtocol.PATTERN_REBOOT, parse(GatewayType.XMPP, "reboot=OK", ReplyACK.OK).getBackCommand());
		// The same reboot text gives a different back command depending on the gateway it came
		// through.
		assertEquals(StandardProtocol.PATTERN_REBOOT_SMS, parse(GatewayType.SMS, "reboot=OK", ReplyACK.OK).getBackCommand());

		// The APN is answered by SMS only, repeating its command.
		m = parse(GatewayType.SMS, "cmd:apn OK", ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_SET_APN, m.getBackCommand());
		assertEquals(AckType.STATE_OK, m.getAckType());
		// Over XMPP the same answer is reported as NO_SUPPORT.
		parse(GatewayType.XMPP, "cmd:apn OK", ReplyACK.NO_SUPPORT);
	}
}
