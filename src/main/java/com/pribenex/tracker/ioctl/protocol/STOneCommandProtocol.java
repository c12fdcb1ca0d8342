/*
 * Translates between the app's command IDs and the plain-text protocol of one tracker model, sent
 * over XMPP or SMS. Outbound, getCommand finds the CommandImpl constant with the same name as the
 * command ID, and that constant fills in the text to send, the ack type expected back and the
 * gateway. Inbound, parseMessage offers the raw reply to each constant in declaration order. The
 * first constant whose camparePattern accepts the text and gateway records the StandardProtocol
 * value of the same name as the back command. Its parsePackage then sets the ack type, sub ID,
 * interpretation text and a Bundle of ack data on the MessageData. Shared helpers on the enum
 * decode map-link locations, broadcast locations and NMEA RMC, GSV and GSA sentences into those
 * Bundles.
 */
package com.pribenex.tracker.ioctl.protocol;

import android.os.Bundle;
import android.util.Log;

import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckType;
import com.pribenex.tracker.ioctl.protocol.MessageData.BatteryLevel;
import com.pribenex.tracker.ioctl.protocol.MessageData.PresenceAckData;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.widget.satelliteStatus.SatelliteStatusProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Holds no state beyond the constant table, so one instance can serve any number of messages. Both
 * entry points only dispatch to a CommandImpl constant and return its ReplyACK unchanged.
 */
public class STOneCommandProtocol extends Protocol {

	/**
	 * Each constant covers one command or event in three parts. getCommand fills an outgoing
	 * Command, or answers NO_SUPPORT for events that cannot be sent. camparePattern decides from
	 * the raw text and gateway whether a reply belongs to it, and parsePackage reads that reply.
	 * Constant names also act as keys: they must equal the command ID names for sending and the
	 * StandardProtocol names for receiving. Matching stops at the first hit, so moving a constant
	 * can change which one claims a reply, for example any text containing 'hi' that reaches
	 * PATTERN_SET_TEST.
	 */
	public enum CommandImpl implements GeneralCommandInterface {

		/**
		 * Unsolicited NMEA RMC sentence, accepted on any gateway when the raw text begins with
		 * '$GPRMC'. parseGPRMC reads the whole trimmed text as the sentence, and a null Bundle
		 * from it becomes PARSE_ERROR with no ack data set. This constant cannot be sent, so
		 * getCommand answers NO_SUPPORT.
		 */
		PATTERN_EVENT_CONTINUE_GPS {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				// $GPRMC,073159.200,V,,,,,0.57,0.00,010612,,,N*73
				// compare by startwith
				// $GPRMC
				messageData.setAckType(AckType.EVENT_CONTINUE_GPS);
				Bundle ackData = parseGPRMC(messageData, StandardProtocol.PATTERN_EVENT_CONTINUE_GPS);
				if (ackData == null) {
					return ReplyACK.PARSE_ERROR;
				}

				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.startsWith("$GPRMC"));
			}
		},

		/**
		 * Answers to 'getgprmc' arrive as 'getgprmc=' followed by an RMC sentence. An empty value
		 * after '=' sets subID 'not available' and returns OK with no ack data Bundle attached.
		 * Any other value goes to parseGPRMC in its query form, which reads only the part after
		 * '='.
		 */
		PATTERN_GET_GPRMC {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//getgprmc=$GPRMC,<hhmmss.sss>,A,<lat>,N,<lon>,E,<speed>,<course>,<ddmmyy>,,,A*<checksum>
				messageData.setAckType(AckType.STATE_GPS);
				ReplyACK ack = null;
				String message = messageData.getCmdContent().trim();
				// Compared after trim, so 'getgprmc=' followed by blanks still counts as the empty
				// answer.
				if (message.equals("getgprmc=")) {
					// GPS not available
					messageData.setSubID("not available");
					ack = ReplyACK.OK;
				} else {
					Bundle ackData = parseGPRMC(messageData, StandardProtocol.PATTERN_GET_GPRMC);
					if (ackData == null) {
						ack = ReplyACK.PARSE_ERROR;
					} else {
						messageData.setAckData(ackData);
						ack = ReplyACK.OK;
					}
				}
				return ack;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getgprmc");
				command.setAckType(AckType.STATE_GPS);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gateChannel) {
				return packageMessage.startsWith("getgprmc");
			}
		},

		/**
		 * XMPP answer to 'where'. Only the exact trimmed text 'not available' takes the
		 * no-position branch. Any other text, including a map link that merely contains those
		 * words, goes through parseGPS, and its ReplyACK is returned as is.
		 */
		PATTERN_GET_WHERE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {

				ReplyACK ack = null;
				String message = messageData.getCmdContent().trim();

				if (message.equals("not available")) {
					messageData.setAckType(AckType.STATE_GPS);
					messageData.setSubID("not available");
					ack = ReplyACK.OK;
				} else {
					messageData.setAckType(AckType.STATE_GPS);
					// When parseGPS fails it attaches no ack data, but the STATE_GPS ack type set
					// just above stays on the message.
					ack = parseGPS(messageData);
				}

				return ack;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("where");
				command.setAckType(AckType.STATE_GPS);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			// Only XMPP text containing a map link or "not available" matches, and neither "SOS"
			// nor "Geofence": those alerts fall through to PATTERN_EVENT_SOS and
			// PATTERN_EVENT_GEO_TRIGGER further down.
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				//http://maps.google.com/maps?f=q&q=@<lat>,<lon>,<time>
				return ((gatewayType == GatewayType.XMPP) && (packageMessage.indexOf("SOS") < 0) && (packageMessage.indexOf("Geofence") < 0) && ((packageMessage.indexOf("maps.google.com") >= 0) || (packageMessage.indexOf("not available") >= 0)));
			}
		},

		/**
		 * Reachability probe that sends 'hello' over XMPP. Any reply containing 'hi' counts as a
		 * plain STATE_OK acknowledgment and nothing in the text is read.
		 */
		PATTERN_SET_TEST {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("hello");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gatewayType) {
				// This is a substring test, not an exact match. Because this constant is checked
				// before every constant declared after it, any later reply whose raw text contains
				// 'hi' is claimed here.
				return (packageMessage.indexOf("hi") >= 0);
			}
		},

		/**
		 * Reads the tracker's reply to webtraceon. 'webtraceon=BUSY' sets subID 'BUSY', and
		 * 'webtraceon=NO_FIX' sets subID 'NO FIX', with a space instead of the underscore. A START
		 * reply leaves subID as it was. Refusals and START replies all return OK with STATE_GPS,
		 * so callers can tell a refusal from success only by the subID.
		 */
		PATTERN_SET_WEBTRACEON {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				ReplyACK ack = null;
				String message = messageData.getCmdContent().trim();
				messageData.setAckType(AckType.STATE_GPS);
				if (message == null) {
					LogUtility.d(getClass().getSimpleName(), "parsePackage", "message is empty");
					ack = ReplyACK.INVALID_ARGS;
				} else {
					if (message.equals("webtraceon=BUSY")) {
						LogUtility.d(getClass().getSimpleName(), "parsePackage", "tracker is BUSY");
						messageData.setSubID("BUSY");
					} else if (message.equals("webtraceon=NO_FIX")) {
						//result=NO_FIX
						messageData.setSubID("NO FIX");
					}
					LogUtility.d(getClass().getSimpleName(), "parsePackage", "tracker is OK");
					ack = ReplyACK.OK;
				}
				return ack;
			}

			//usage : webtraceon=60,1440 - fetch every 1 min for 1 day ,  no ending time (MMSC)
			//        webtraceon=6,600  - fetch every 6 sec for 10 min
			//        webtraceon=60     - fetch every 1 min, no ending time (XMPP) 
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// One or two values are accepted; an empty array or three or more values give
				// INIT_COMMAND_FAIL before the command is touched. A single value x is sent as
				// '-1,x', so {"60"} becomes 'webtraceon=-1,60', while {"6","600"} becomes
				// 'webtraceon=6,600'.
				if ((sendData.length < 1) || (sendData.length > 2)) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				if (sendData.length == 1) {
					command.setCommandContent(String.format("webtraceon=-1,%s", sendData[0]));	//use original command directly
				} else {
					command.setCommandContent(String.format("webtraceon=%s,%s", (Object[]) sendData));	//use original command directly
				}
				command.setAckType(AckType.STATE_GPS);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			// Matches START, BUSY and NO_FIX replies anywhere in the text. END replies are left to
			// PATTERN_SET_WEBTRACEOFF, which is declared next.
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				//compalre webtraceon=START,x,xx-yy-zzzz zz:zz:zz, webtraceon=[BUSY=60],webtraceon=[NO FIX=60]
				return ((packageMessage.indexOf("webtraceon=START") >= 0) || (packageMessage.indexOf("webtraceon=BUSY") >= 0) || (packageMessage.indexOf("webtraceon=NO_FIX") >= 0));
			}
		},

		/**
		 * Reply to webtraceoff, matched by 'webtraceon=END'. Any occurrence of 'BUSY' sets subID
		 * 'BUSY'. The result is OK with STATE_OK in both cases, so the subID is the only sign of a
		 * refusal.
		 */
		PATTERN_SET_WEBTRACEOFF {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				ReplyACK ack = null;
				String message = messageData.getCmdContent().trim();
				if (message == null) {
					//INPUT: webtraceoff=20
					//OUTPUT: webtraceon=START,<xmpp_account>,#,<start_time> - no, no change
					ack = ReplyACK.INVALID_ARGS;
				} else {
					if (message.indexOf("BUSY") >= 0) { // change web trace on fail
						//INPUT: webtraceoff=BUSY
						//OUTPUT: webtraceon=END,<xmpp_account>,#,<start_time> - no, still on
						messageData.setSubID("BUSY");
					}
					//INPUT: webtraceoff
					//OUTPUT: webtraceon=END,<xmpp_account>,#,<start_time> - yes, change 
					messageData.setAckType(AckType.STATE_OK);
					ack = ReplyACK.OK;
				}
				return ack;
			}

			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("webtraceoff");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				//compalre webtraceon=END,aa,bb
				return (packageMessage.indexOf("webtraceon=END") >= 0);
			}
		},

		/**
		 * Reply to traceon. Unlike the web variant, a refusal must be the whole text: exactly
		 * 'BUSY' sets subID 'BUSY' and exactly 'NO FIX' sets subID 'NO FIX'. Any other matched
		 * text, such as one containing 'Turn on tracing', leaves subID unchanged. Every reply
		 * returns OK with STATE_GPS.
		 */
		PATTERN_SET_TRACEON {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {	
				ReplyACK ack = null;
				String message = messageData.getCmdContent().trim();
				messageData.setAckType(AckType.STATE_GPS);
				if (message == null) {
					LogUtility.d(getClass().getSimpleName(), "parsePackage", "message is empty");
					ack = ReplyACK.INVALID_ARGS;
				} else {
					if (message.equals("BUSY")) {
						LogUtility.d(getClass().getSimpleName(), "parsePackage", "tracker is BUSY");
						messageData.setSubID("BUSY");
					} else if (message.equals("NO FIX")) {
						messageData.setSubID("NO FIX");
					}
					LogUtility.d(getClass().getSimpleName(), "parsePackage", "tracker is OK");
					ack = ReplyACK.OK;
				}
				return ack;
			}

			//usage : traceon=60,1440 - fetch every 1 min for 1 day ,  no ending time (MMSC)
			//        traceon=6,600  - fetch every 6 sec for 10 min
			//        traceon=60     - fetch every 1 min, no ending time (XMPP) 
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// Same argument rule as webtraceon: {"60"} gives 'traceon=-1,60', {"60","1440"}
				// gives 'traceon=60,1440', and an empty or longer array gives INIT_COMMAND_FAIL.
				if ((sendData.length < 1) || (sendData.length > 2)) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				if (sendData.length == 1) {
					command.setCommandContent(String.format("traceon=-1,%s", sendData[0]));	//use original command directly
				} else {
					command.setCommandContent(String.format("traceon=%s,%s", (Object[]) sendData));	//use original command directly
				}

				command.setAckType(AckType.STATE_GPS);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gatewayType) {
				// BUSY and NO FIX are compared with equals against the raw, untrimmed text from
				// parseMessage. A 'BUSY' reply with a trailing newline therefore does not match
				// here.
				return (packageMessage.indexOf("Turn on tracing") >= 0) || (packageMessage.equals("BUSY")) || (packageMessage.equals("NO FIX"));
			}
		},

		/**
		 * Reply to traceoff, matched by 'Turn off tracing'. 'BUSY' anywhere in the trimmed content
		 * sets subID 'BUSY'; otherwise subID is left alone. Both cases return OK with STATE_OK.
		 */
		PATTERN_SET_TRACEOFF {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				ReplyACK ack = null;
				//				BUSY fail
				//				ERROR ID fail(no such id)
				String message = messageData.getCmdContent().trim();

				if (message == null) {
					//INPUT: traceoff=20
					//OUTPUT: traceon=<xmpp_account>,20,60,2999-09-09 09:09:09 - no, no change
					ack = ReplyACK.INVALID_ARGS;
				} else {
					if (message.indexOf("BUSY") >= 0) { // change trace on fail
						//INPUT: webtraceoff=BUSY
						//OUTPUT: webtraceon=END,<xmpp_account>,#,<start_time> - no, still on
						messageData.setSubID("BUSY");
					}
					//INPUT: traceoff=XX where XX is the user id you're currently trace on
					//OUTPUT: traceon=<xmpp_account>,XX,60,2999-09-09 09:09:09 - yes, change
					//INPUT: traceoff
					//OUTPUT: traceon=<xmpp_account>,#,60,2999-09-09 09:09:09 - yes, change 
					messageData.setAckType(AckType.STATE_OK);
					ack = ReplyACK.OK;
				}

				return ack;
			}

			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("traceoff");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("Turn off tracing") >= 0);
			}
		},

		/**
		 * SMS counterpart of PATTERN_GET_WHERE: it sends 'where' by SMS and accepts only SMS text
		 * that has a map link and no 'SOS' or 'Geofence'. There is no 'not available' branch, so
		 * every matched reply goes straight to parseGPS.
		 */
		PATTERN_GET_SMS_WHERE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_GPS);
				return parseGPS(messageData);
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//TODO Need check tracker can response id of api
				command.setCommandContent("where");
				command.setAckType(AckType.STATE_GPS);
				command.setGatewayChannel(GatewayType.SMS);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gatewayType) {
				return ((gatewayType == GatewayType.SMS) && (packageMessage.indexOf("SOS") < 0) && (packageMessage.indexOf("Geofence") < 0) && (packageMessage.indexOf("maps.google.com") >= 0));
			}
		},

		/**
		 * Auto-answer on, off and no-ring (this constant and the next two) are
		 * acknowledgment-only. The reply text after the match is not read, and parsePackage
		 * returns OK with STATE_OK.
		 */
		PATTERN_SET_AAON {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("aaon");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gatewayType) {
				return (packageMessage.indexOf("Answer ON") >= 0);
			}
		},

		PATTERN_SET_AAOFF {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("aaoff");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				// Answer OFF
				return (packageMessage.indexOf("Answer OFF") >= 0);
			}
		},

		PATTERN_SET_AANRP {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("aanrp");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {		
				//Answer NO RING
				return (packageMessage.indexOf("Answer NO RING") >= 0);
			}
		},

		/**
		 * Reply to queryaa, matched by 'AUTOA'. The value after the first ':' is trimmed and must
		 * pass Utility.isInteger, else the result is PARSE_ERROR. The value is stored as an int
		 * under DATA_KEY_DATA_ONE. Values 0, 1 and 2 each also set a fixed interpretation message;
		 * any other integer sets none but still returns OK.
		 */
		PATTERN_GET_QUERYAA {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					// A reply with no ':' throws ArrayIndexOutOfBoundsException here, and the
					// catch below turns it into PARSE_ERROR with no ack data set.
					String autoAnswer = messageData.getCmdContent().trim().split(":")[1].trim();
					if (!Utility.isInteger(autoAnswer)) {
						Log.e(STOneCommandProtocol.class.getSimpleName(), ":PATTERN_GET_QUERYAA():");
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), Integer.parseInt(autoAnswer));
					// set interpretation message
					switch (Integer.parseInt(autoAnswer)) {
					case 0:
						messageData.setInterpretationMessage("自動接聽關閉");
						break;
					case 1:
						messageData.setInterpretationMessage("自動接聽開啟");
						break;
					case 2:
						messageData.setInterpretationMessage("自動接聽且不響鈴");
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);

				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("queryaa");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {		
				return (packageMessage.indexOf("AUTOA") >= 0);
			}
		},

		PATTERN_SET_CYCLE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// At least one value is needed. String.format uses only the first, so {"30","x"}
				// still sends 'setcycle=30'.
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}
				command.setCommandContent(String.format("setcycle=%s", (Object[]) sendData));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {		
				//Set GPS Cycle
				return (packageMessage.indexOf("Set GPS Cycle") >= 0);
			}
		},

		/**
		 * Reply to querycycle, matched by 'GPS Cycle:'. Replies containing 'Set GPS Cycle' are
		 * claimed earlier by PATTERN_SET_CYCLE. Only the whole message is trimmed, not the value
		 * after the first ':'. Any blank after the colon therefore reaches Utility.isInteger as
		 * part of the value, and a passing value is stored as an int under DATA_KEY_DATA_ONE.
		 */
		PATTERN_GET_CYCLE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				//GPS CYCLE
				try {
					String cycle = messageData.getCmdContent().trim().split(":")[1];
					if (!Utility.isInteger(cycle)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), Integer.parseInt(cycle));
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);

				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("querycycle");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {	
				// GPS CYCLE:xxx
				return (packageMessage.indexOf("GPS Cycle:") >= 0);
			}
		},

		/**
		 * Reply to setgeo, matched by 'Set Geofence'. This constant is declared before
		 * PATTERN_EVENT_GEO_TRIGGER, so such replies are not taken for trigger events. The part
		 * after the first ':' is split on ',' into latitude, longitude and radius in metres. A
		 * radius of '0' is recorded as fence off and any other value as on. Any exception while
		 * splitting or converting gives PARSE_ERROR.
		 */
		PATTERN_SET_GEO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String message = messageData.getCmdContent();
					String[] messageArray = message.trim().split(":");
					String[] geo = messageArray[1].split(",");
					if ((geo.length >= 3) || Utility.testGPS(geo[0], geo[1])) {
						messageData.setAckType(AckType.STATE_GET_DATA);		// response 'Set Geofence Accepted' also use STATE_GET_DATA
						ackData.putDouble(AckData.DATA_KEY_GPS_LAT.toString(), Double.parseDouble(geo[0]));							
						ackData.putDouble(AckData.DATA_KEY_GPS_LON.toString(), Double.parseDouble(geo[1]));
						ackData.putInt(AckData.DATA_KEY_GPS_RANGE.toString(), Integer.parseInt(geo[2]));	// radius unit = m
						if (geo[2].equals("0")) {
							ackData.putBoolean(AckData.DATA_KEY_GEO_ONOFF.toString(), false);
						} else {
							ackData.putBoolean(AckData.DATA_KEY_GEO_ONOFF.toString(), true);
						}

					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// Expects latitude, longitude, radius and an on/off flag, in that order; fewer
				// than four values give INIT_COMMAND_FAIL. Only the first three values reach the
				// text that is sent.
				if (sendData.length < 4) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				// arg1:lat(double)  arg2:lon(double)  arg3:radius(float)  arg4:onoff(boolean)
				boolean onoff = Boolean.parseBoolean(sendData[3]);
				// Boolean.parseBoolean is true only for 'true', in any case. Off forces the radius
				// to '0'. On truncates the radius to whole metres, so '150.7' becomes '150', and a
				// null radius becomes '0'. The caller's array is changed in place at index 2. A
				// radius that is not a number throws NumberFormatException out of this method.
				if (!onoff) {
					sendData[2] = "0";
				} else {
					if (sendData[2] != null) {
						float tempfloat = Float.parseFloat(sendData[2]);
						sendData[2] = "" + (int) tempfloat;	//force to int (m)
					} else {
						sendData[2] = "0"; //on with radius not specific
					}
				}
				command.setCommandContent(String.format("setgeo=%s,%s,%s", sendData[0], sendData[1], sendData[2]));		// other items are removed 
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {		
				//Set Geofence Accepted
				return (packageMessage.indexOf("Set Geofence") >= 0);
			}
		},

		/**
		 * Reply to querygeo, matched by 'GEOIN:'. After the first ':' come latitude, longitude and
		 * radius, separated by commas. Latitude and longitude are stored as doubles and the radius
		 * as an int, and a radius of '0' is recorded as fence off. A first field of 'NONE' gives
		 * PARSE_ERROR, and so does any failure to convert a field.
		 */
		PATTERN_GET_GEO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String message = messageData.getCmdContent().trim();
					String[] messageArray = message.split(":");
					// GEOIN:37.410000,-122.070000,100
					String[] geoinfo = messageArray[1].split(",");
					if ((geoinfo.length < 3) && !Utility.testGPS(geoinfo[0], geoinfo[1])) {
						return ReplyACK.PARSE_ERROR;
					}

					if (geoinfo[0].equals("NONE")) {
						return ReplyACK.PARSE_ERROR; 
					}

					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putDouble(AckData.DATA_KEY_GPS_LAT.toString(), Double.parseDouble(geoinfo[0]));							
					ackData.putDouble(AckData.DATA_KEY_GPS_LON.toString(), Double.parseDouble(geoinfo[1]));
					ackData.putInt(AckData.DATA_KEY_GPS_RANGE.toString(), Integer.parseInt(geoinfo[2]));// radius unit = m
					if (geoinfo[2].equals("0")) {
						ackData.putBoolean(AckData.DATA_KEY_GEO_ONOFF.toString(), false);
					} else {
						ackData.putBoolean(AckData.DATA_KEY_GEO_ONOFF.toString(), true);
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}

			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("querygeo");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {		
				// GEOIN:37.410000,-122.070000,100
				return (packageMessage.indexOf("GEOIN:") >= 0);
			}
		},

		/**
		 * Reply to the version query, matched by text starting with 'getctversion' or
		 * 'getversion'. The string between the first and second '=' is stored unchanged under
		 * DATA_KEY_DATA_ONE. A reply with nothing after '=' fails the index, because split drops
		 * the trailing empty string, and becomes PARSE_ERROR.
		 */
		PATTERN_GET_VER {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if (status == null) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putString(AckData.DATA_KEY_DATA_ONE.toString(), status);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getctversion");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getctversion") || packageMessage.startsWith("getversion");
			}
		},

		/**
		 * Reply to a set or delete, for example 'Set PhoneBook:2 OK'. The index is the text
		 * between the first ':' and the first space, here 2, giving subID '2' and ack type
		 * STATE_PHONE_TWO. Indexes 1 to 4 map to the four phone slots. Any other number, or text
		 * that does not parse, gives PARSE_ERROR.
		 */
		PATTERN_SET_PHONEBOOK {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					// Set PhoneBook:<index> ...
					int phoneIndex = Integer.parseInt(messageData.getCmdContent().trim().split(":")[1].split(" ")[0]);
					messageData.setSubID(String.valueOf(phoneIndex));
					switch (phoneIndex) {
					case 1:
						messageData.setAckType(AckType.STATE_PHONE_ONE);
						break;
					case 2:
						messageData.setAckType(AckType.STATE_PHONE_TWO);
						break;
					case 3:
						messageData.setAckType(AckType.STATE_PHONE_THREE);
						break;
					case 4:
						messageData.setAckType(AckType.STATE_PHONE_FOUR);
						break;
					default:
						return ReplyACK.PARSE_ERROR;
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// Needs at least the slot index and the number, and the text uses the first two
				// values: {"2",N} sends 'setphonebook=2,N' with subID '2' and STATE_PHONE_TWO. The
				// text is set before the index is parsed, so a non-numeric index throws
				// NumberFormatException after the content was written. An index outside 1 to 4
				// leaves the ack type as it was and still returns OK.
				if (sendData.length < 2) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}
				command.setCommandContent(String.format("setphonebook=%s,%s", (Object[]) sendData));
				int phoneIndex = Integer.parseInt(sendData[0]);
				command.setSubID(String.valueOf(phoneIndex));
				switch (phoneIndex) {
				case 1:
					command.setAckType(AckType.STATE_PHONE_ONE);
					break;
				case 2:
					command.setAckType(AckType.STATE_PHONE_TWO);
					break;
				case 3:
					command.setAckType(AckType.STATE_PHONE_THREE);
					break;
				case 4:
					command.setAckType(AckType.STATE_PHONE_FOUR);
					break;
				default:
					break;
				}
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("Set PhoneBook:") >= 0) || (packageMessage.indexOf("Delete PhoneBook:") >= 0);
			}
		},

		/**
		 * Reply to queryphonebook, in the form 'PhoneBook:<index>,<number>'. Replies with 'Set
		 * PhoneBook:' or 'Delete PhoneBook:' also contain 'PhoneBook:', but PATTERN_SET_PHONEBOOK
		 * is declared first and claims them. The index picks the slot ack type and becomes the
		 * subID. The number is kept both as the interpretation message and under
		 * DATA_KEY_PHONEBOOK_NUMBER. A reply with nothing after the comma has no element 1 and
		 * gives PARSE_ERROR.
		 */
		PATTERN_GET_PHONEBOOK {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					// PhoneBook:<index>,<number>
					String[] messageArray = messageData.getCmdContent().trim().split(":");
					int phoneIndex = Integer.parseInt(messageArray[1].split(",")[0]);
					String phoneNumber = messageArray[1].split(",")[1];
					messageData.setSubID(String.valueOf(phoneIndex));
					switch (phoneIndex) {
					case 1:
						messageData.setAckType(AckType.STATE_PHONE_ONE);
						break;
					case 2:
						messageData.setAckType(AckType.STATE_PHONE_TWO);
						break;
					case 3:
						messageData.setAckType(AckType.STATE_PHONE_THREE);
						break;
					case 4:
						messageData.setAckType(AckType.STATE_PHONE_FOUR);
						break;
					default:
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setInterpretationMessage(phoneNumber);
					ackData.putString(AckData.DATA_KEY_PHONEBOOK_NUMBER.toString(), phoneNumber);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// The slot index is required. It is parsed here without a catch and sent as
				// 'queryphonebook=<index>'. String.format ignores any extra values.
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}
				int phoneIndex = Integer.parseInt(sendData[0]);
				command.setSubID(String.valueOf(phoneIndex));
				switch (phoneIndex) {
				case 1:
					command.setAckType(AckType.STATE_PHONE_ONE);
					break;
				case 2:
					command.setAckType(AckType.STATE_PHONE_TWO);
					break;
				case 3:
					command.setAckType(AckType.STATE_PHONE_THREE);
					break;
				case 4:
					command.setAckType(AckType.STATE_PHONE_FOUR);
					break;
				default:
					break;
				}
				command.setCommandContent(String.format("queryphonebook=%s", (Object[]) sendData));
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("PhoneBook:") >= 0);
			}
		},

		/**
		 * Motion call on and off (this constant and the next) send 'sensor' and 'clsensor'. Any
		 * matching reply is a plain STATE_OK acknowledgment. Only the reply for 'on' is restricted
		 * to XMPP.
		 */
		PATTERN_SET_MOVINGCALLON {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("sensor");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return ((gatewayType == GatewayType.XMPP) && (packageMessage.indexOf("SENSOR OK") >= 0));
			}
		},

		PATTERN_SET_MOVINGCALLOFF {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("clsensor");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("SENSOR CANCEL") >= 0);
			}
		},

		/**
		 * Reply to bat, matched by 'BAT:'. 'BAT_INFO:' events do not contain 'BAT:' and pass on to
		 * PATTERN_EVENT_BAT_INFO. The level after the first ':' must pass Utility.isInteger. It is
		 * stored as is and shown as the level times 20 percent, so '3' gives the interpretation
		 * '60%'.
		 */
		PATTERN_GET_BAT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String bat = messageData.getCmdContent().trim().split(":")[1];
					if (!Utility.isInteger(bat)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), Integer.parseInt(bat));
					// each battery level step is 20%
					messageData.setInterpretationMessage((Integer.parseInt(bat) * 20) + "%");
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("bat");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("BAT:") >= 0);
			}
		},

		PATTERN_SET_LOWBAT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}
				// The value is appended with no separator, so {"20"} sends 'BAT20'. This command
				// and 'clbat' go by SMS, and the reply to this one is recognised only on SMS.
				command.setCommandContent(String.format("BAT%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.SMS);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return ((gatewayType == GatewayType.SMS) && (packageMessage.indexOf("BAT OK") >= 0));
			}
		},

		PATTERN_SET_CLBAT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("clbat");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.SMS);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("BAT CANCEL") >= 0);
			}
		},

		/**
		 * Declared ahead of PATTERN_EVENT_SOS, which matches 'SOS' anywhere. An XMPP 'BC_SOS'
		 * broadcast is therefore read here as a broadcast location. The same text over SMS fails
		 * this gateway check and falls through to PATTERN_EVENT_SOS.
		 */
		PATTERN_EVENT_BC_SOS {	// for system broadcast event
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.EVENT_BC_SOS);
				Bundle ackData = parseBroadCastLocation(messageData);
				if (ackData == null) {
					return ReplyACK.PARSE_ERROR;
				}

				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("BC_SOS");
			}
		},

		/**
		 * Unsolicited SOS alert in map-link form. Any text containing 'SOS' that no earlier
		 * constant claimed lands here; parseGPS reads it and its result is returned.
		 */
		PATTERN_EVENT_SOS {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.EVENT_SOS);
				return parseGPS(messageData);
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				return (packageMessage.indexOf("SOS") >= 0);
			}
		},

		/**
		 * Unsolicited low-battery notice. Only the ack type is set, and nothing in the text is
		 * read.
		 */
		PATTERN_EVENT_LOWBAT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.EVENT_LOW_BAT);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gatewayType) {
				return (packageMessage.indexOf("low battery") >= 0);
			}
		},

		/**
		 * Unsolicited geofence alert. It is reached only when no earlier constant matched, which
		 * leaves out text containing 'Set Geofence'. The location comes from parseGPS and its
		 * ReplyACK is returned.
		 */
		PATTERN_EVENT_GEO_TRIGGER {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//					"Geofence Trigger: http://maps.google.com/maps?f=q&q=@45.4665,72.9500,17 PM"
				//					"Geofence Trigger: http://maps.google.com/maps?f=q&q=@NONE";
				messageData.setAckType(AckType.EVENT_GEO_TRIGGER);
				return parseGPS(messageData);
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				// Geofence Trigger:
				return (packageMessage.indexOf("Geofence") >= 0);
			}
		},

		/**
		 * Unsolicited notice that tracing stopped. It is reported as a plain STATE_OK
		 * acknowledgment with no ack data.
		 */
		PATTERN_EVENT_TRACEEND {

			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gatewayType) {
				// Trace End
				return (packageMessage.indexOf("Trace End") >= 0);
			}
		},

		/**
		 * Presence event 'ONLINE_INFO:<state>'. The text after the first ':' is compared without
		 * regard to case: 'available' stores true under DATA_KEY_DATA_ONE and any other text
		 * stores false. Content with no value after ':' gives PARSE_ERROR.
		 */
		PATTERN_EVENT_ONLINE_INFO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String data = messageData.getCmdContent().trim().split(":")[1];

					messageData.setAckType(AckType.EVENT_ONLINE_INFO);
					if (data.toUpperCase().equals("AVAILABLE")) {
						ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), true);
					} else {
						ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), false);
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage, GatewayType gateChannel) {
				return packageMessage.startsWith("ONLINE_INFO");
			}
		},

		/**
		 * GPS state event 'GPS_INFO:<state>', compared without regard to case. The state maps to
		 * an int under DATA_KEY_DATA_ONE: 'A' to 3 or 4, 'V' to 5, 'OFF' to 6, and anything else
		 * to 0.
		 */
		PATTERN_EVENT_GPS_INFO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String data = messageData.getCmdContent().trim().split(":")[1];
					messageData.setAckType(AckType.EVENT_GPS_INFO);
					if (data.toUpperCase().equals("A")) {
						// nextInt(2) returns 0 or 1 with equal chance, so two identical 'A' events
						// can store different values.
						Random random = new Random();
						ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), random.nextInt(2) + 3);	//random state in 3~4
					} else if (data.toUpperCase().equals("V")) {
						ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), 5);
					} else if (data.toUpperCase().equals("OFF")) {
						ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), 6);
					} else {
						ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), 0);
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("GPS_INFO");
			}
		},

		/**
		 * Sensor event: 'MOVING', in any case, stores true under ack type EVENT_MOVING_INFO; any
		 * other value stores false.
		 */
		PATTERN_EVENT_SENSOR_INFO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String data = messageData.getCmdContent().trim().split(":")[1];
					messageData.setAckType(AckType.EVENT_MOVING_INFO);
					if (data.toUpperCase().equals("MOVING")) {
						ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), true);
					} else {
						ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), false);
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("SENSOR_INFO");
			}
		},
		/**
		 * SMS motion alert starting with 'MoveAlert='. The text after the prefix is never read.
		 * Each match reports moving as true under the same ack type as the XMPP sensor event, so
		 * both reach callers in the same shape.
		 */
		PATTERN_EVENT_MOVINGALERT_SMS {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					messageData.setAckType(AckType.EVENT_MOVING_INFO);
					ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), true);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.SMS) {
					return false;
				}
				return packageMessage.startsWith("MoveAlert=");
			}
		},


		/**
		 * Channel event: 'BUSY', in any case, stores true; any other value stores false.
		 */
		PATTERN_EVENT_CHANNEL_INFO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String data = messageData.getCmdContent().trim().split(":")[1];
					messageData.setAckType(AckType.EVENT_CHANNEL_INFO);
					if (data.toUpperCase().equals("BUSY")) {
						ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), true);
					} else {
						ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), false);
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("CHANNEL_INFO");
			}
		},

		/**
		 * Battery event. The value after ':' is looked up by exact, case-sensitive name in
		 * BatteryLevel, and its ordinal is stored. An unknown name stores 0, which is also the
		 * ordinal of the first BatteryLevel constant.
		 */
		PATTERN_EVENT_BAT_INFO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String data = messageData.getCmdContent().trim().split(":")[1];
					messageData.setAckType(AckType.EVENT_BAT_INFO);
					int batteryLevel = 0;
					try {
						BatteryLevel level = BatteryLevel.valueOf(data);
						batteryLevel = level.ordinal();
					} catch (IllegalArgumentException e) {
						batteryLevel = 0;
					}

					ackData.putInt(AckData.DATA_KEY_DATA_ONE.toString(), batteryLevel);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("BAT_INFO");
			}
		},

		/**
		 * Disconnect event: only the ack type is set, and no ack data Bundle is attached.
		 */
		PATTERN_EVENT_DISCONNECT_INFO {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					messageData.setAckType(AckType.EVENT_DISCONNECT_INFO);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("DISCONNECT_INFO");
			}
		},

		/**
		 * Maintenance notice 'servermaintain=<start>,<length>', with both values in seconds. Each
		 * is divided by 60 with integer division, so '7200,1800' stores 120 and 30 minutes, and
		 * 3599 would become 59. Fewer than two values or a non-integer gives PARSE_ERROR.
		 */
		PATTERN_EVENT_SERVERMAINTEN {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] data = messageData.getCmdContent().trim().split("=")[1].split(",");
					messageData.setAckType(AckType.EVENT_SERVER_MAINTEN);
					ackData.putInt(AckData.DATA_KEY_MAINTEN_START.toString(), Integer.parseInt(data[0]) / 60);	// change format from second to mins
					ackData.putInt(AckData.DATA_KEY_MAINTEN_LENGTH.toString(), Integer.parseInt(data[1]) / 60);	// change format from second to mins
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("servermaintain");
			}
		},

		/**
		 * Presence snapshot: 'PRESENCE:' followed by '-'-separated parts for connection, an unread
		 * part, GPS state, sensor state, channel state and battery name. Connection 'AVAILABLE',
		 * sensor 'MOVING' and channel 'BUSY' become true flags, in any case. GPS state uses the
		 * same 3-or-4, 5, 6, 0 mapping as PATTERN_EVENT_GPS_INFO. The battery name gives its
		 * BatteryLevel ordinal, or 0 when unknown.
		 */
		PATTERN_GET_PRESENCE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				ReplyACK ack = null;
				Bundle ackData = new Bundle();
				// PRESENCE: AVAILABLE-<lat>,<lon>,<time>,53,stay,BUSY(time)
				String message = messageData.getCmdContent().trim();
				// This runs outside any try. A reply that is just 'PRESENCE:' has no element 1
				// after the split and throws ArrayIndexOutOfBoundsException out of this method.
				String[] dataStr = message.split(":")[1].split("-");

				// Fewer than six parts give PARSE_ERROR, with no ack type or data set.
				if (dataStr.length < 6) {
					ack = ReplyACK.PARSE_ERROR;
				} else {
					messageData.setAckType(AckType.STATE_PRESENCE);
					if (dataStr[0].toUpperCase().equals("AVAILABLE")) {
						ackData.putBoolean(PresenceAckData.CONNECTION_STATE.toString(), true);
					} else {
						ackData.putBoolean(PresenceAckData.CONNECTION_STATE.toString(), false);
					}

					//TODO : for test wait for new protocol
					if (dataStr[2].toUpperCase().equals("A")) {
						Random random = new Random();
						ackData.putInt(PresenceAckData.GPS_STATE.toString(), random.nextInt(2) + 3);	//random state in 3~4
					} else if (dataStr[2].toUpperCase().equals("V")) {
						ackData.putInt(PresenceAckData.GPS_STATE.toString().toString(), 5);
					} else if (dataStr[2].toUpperCase().equals("OFF")) {
						ackData.putInt(PresenceAckData.GPS_STATE.toString(), 6);
					} else {
						ackData.putInt(PresenceAckData.GPS_STATE.toString().toString(), 0);
					}

					if (dataStr[3].toUpperCase().equals("MOVING")) {
						ackData.putBoolean(PresenceAckData.SENSOR_STATE.toString(), true);
					} else {
						ackData.putBoolean(PresenceAckData.SENSOR_STATE.toString(), false);
					}
					// add channel state
					if (dataStr[4].toUpperCase().equals("BUSY")) {
						ackData.putBoolean(PresenceAckData.CHANNEL_STATE.toString(), true);
					} else {
						ackData.putBoolean(PresenceAckData.CHANNEL_STATE.toString(), false);
					}
					// add battery state
					int batteryLevel = 0;
					try {
						BatteryLevel level = BatteryLevel.valueOf(dataStr[5]);
						batteryLevel = level.ordinal();
					} catch (IllegalArgumentException e) {
						batteryLevel = 0;
					}
					ackData.putInt(PresenceAckData.BAT_STATE.toString(), batteryLevel);
					messageData.setAckData(ackData);
					ack = ReplyACK.OK;
				}

				return ack;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("PRESENCE:");
			}
		},

		/**
		 * Reply to gettrackerphone. The text after the first '=' is stored under
		 * DATA_KEY_DATA_ONE. A reply without '=' still returns OK, storing an empty string.
		 */
		PATTERN_GET_TRACKERPHONE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] dataStr = messageData.getCmdContent().trim().split("=");
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putString(AckData.DATA_KEY_DATA_ONE.toString(), (dataStr.length >= 2) ? dataStr[1] : "");	// TODO : check protocol string
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, tracker online?
				command.setCommandContent("gettrackerphone");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				// imei=xxxxxxxx
				return (packageMessage.indexOf("gettrackerphone") >= 0);
			}
		},

		/**
		 * Reply to setmovecall, accepted only on XMPP. The text after '=' is kept under
		 * DATA_KEY_DATA_ONE, or an empty string when it is missing, with STATE_OK. getCommand
		 * reads sendData[0] without a length check, so an empty array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		PATTERN_SET_MOVECALL {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] dataStr = messageData.getCmdContent().trim().split("=");
					messageData.setAckType(AckType.STATE_OK);
					ackData.putString(AckData.DATA_KEY_DATA_ONE.toString(), (dataStr.length >= 2) ? dataStr[1] : "");	// TODO : check protocol string
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command,
				command.setCommandContent(String.format("setmovecall=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return ((gateChannel == GatewayType.XMPP) && (packageMessage.indexOf("setmovecall") >= 0));
			}
		},

		/**
		 * Reply to setmovesms. The content is split but the result is not used, so a matched reply
		 * returns OK with STATE_OK and an empty Bundle.
		 */
		PATTERN_SET_MOVESMS {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					messageData.getCmdContent().trim().split("=");
					messageData.setAckType(AckType.STATE_OK);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, set trigger sms 
				command.setCommandContent(String.format("setmovesms=%s", sendData[0]));
				try {
					// The second value must be a GatewayType constant name, such as 'SMS' or
					// 'XMPP', and it chooses the route for this command. A wrong or missing name
					// returns INVALID_ARGS, although the text has already been set from the first
					// value.
					command.setGatewayChannel(GatewayType.valueOf(sendData[1]));
				} catch (Exception ex) {
					return ReplyACK.INVALID_ARGS;
				}

				command.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("setmovesms");

			}
		},

		/**
		 * Reply to checkfw. The value after '=' must pass Utility.isInteger; '1' stores true and
		 * any other integer stores false.
		 */
		PATTERN_GET_CHECKFW {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];

					if (!Utility.isInteger(status)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), status.equals("1") ? true : false);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, check if there's any update available
				command.setCommandContent("checkfw");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("checkfw");

			}
		},

		/**
		 * Reply to getgpsstatus. The first three comma values after '=' are the location, power
		 * and save-mode flags, each true only for '1'. Fewer than three values fail on the index
		 * and give PARSE_ERROR; extra values are ignored.
		 */
		PATTERN_GET_GPSSTATUS {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] status = messageData.getCmdContent().trim().split("=")[1].split(",");

					if (status == null) {
						return ReplyACK.PARSE_ERROR;
					}

					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putBoolean(AckData.DATA_KEY_STATUS_LOCATION.toString(), status[0].equals("1") ? true : false);
					ackData.putBoolean(AckData.DATA_KEY_STATUS_POWER.toString(), status[1].equals("1") ? true : false);
					ackData.putBoolean(AckData.DATA_KEY_STATUS_SAVEMODE.toString(), status[2].equals("1") ? true : false);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getgpsstatus");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getgpsstatus");

			}
		},

		/**
		 * Only '1' counts as on. Unlike PATTERN_GET_CHECKFW there is no integer check, so any
		 * other text after '=' stores false and still returns OK.
		 */
		PATTERN_GET_POWERSAVING {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];

					if (status == null) {
						return ReplyACK.PARSE_ERROR;
					}

					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putBoolean(AckData.DATA_KEY_STATUS_SAVEMODE.toString(), status.equals("1") ? true : false);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getpowersaving");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getpowersaving");

			}
		},

		/**
		 * Setter acknowledgment: only the value 'ARG_ERROR' is refused, with INVALID_ARGS. Any
		 * other value after '=' counts as success, and a reply with no value gives PARSE_ERROR.
		 * PATTERN_SET_GPSPOWER, PATTERN_SET_SILENTMODE and PATTERN_SET_SENSITIVITY read their
		 * replies the same way.
		 */
		PATTERN_SET_POWERSAVING {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];

					if ((status == null) || status.equals(("ARG_ERROR"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				command.setCommandContent(String.format("setpowersaving=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return ((gateChannel == GatewayType.XMPP) && (packageMessage.indexOf("setpowersaving") >= 0));

			}
		},

		PATTERN_SET_GPSPOWER {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || status.equals(("ARG_ERROR"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, how to make gps on/off
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				command.setCommandContent(String.format("setgpspower=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return ((gateChannel == GatewayType.XMPP) && (packageMessage.indexOf("setgpspower") >= 0));

			}
		},

		/**
		 * Reply to getsyncdata. At least eleven comma values after '=' fill a TrackerStatusProfile
		 * in fixed order, from GPS save mode to firmware version. Fewer than eleven fail on the
		 * index and give PARSE_ERROR. The profile is stored whole as a Parcelable under
		 * DATA_KEY_SYNCDATA.
		 */
		PATTERN_GET_SYNCDATA {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] status = messageData.getCmdContent().trim().split("=")[1].split(",");

					if (status == null) {
						return ReplyACK.PARSE_ERROR;
					}	

					messageData.setAckType(AckType.STATE_GET_DATA);
					TrackerStatusProfile syncData = new TrackerStatusProfile();

					syncData.setGpsSaveMode(status[0]);
					syncData.setSaveModeFunc(status[1]);
					syncData.setGpsPower(status[2]);
					syncData.setGpsLocatingAvailable(status[3]);
					syncData.setGsmStrength(status[4]);
					syncData.setNetworkConnect(status[5]);
					syncData.setSilentMode(status[6]);
					syncData.setAutoBoot(status[7]);
					syncData.setSensitivity(status[8]);
					syncData.setBootForUpdate(status[9]);
					syncData.setVersionFW(status[10]);
					// The twelfth and thirteenth values are read only when present, so a reply
					// with exactly eleven values still parses.
					if (status.length >= 12) {
						syncData.setVolume(status[11]);
					}
					if (status.length >= 13) {
						syncData.setFastReportCommand(status[12]);
					}

					ackData.putParcelable(AckData.DATA_KEY_SYNCDATA.toString(), syncData);	// TODO : check actual get data array
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, 
				command.setCommandContent("getsyncdata");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getsyncdata");

			}
		},

		/**
		 * Strict acknowledgment: only the exact value 'OK' after '=' succeeds. 'BUSY' or any other
		 * value gives INVALID_ARGS, and a reply with no value gives PARSE_ERROR. The reboot,
		 * upgrade, power-off, auto power-on, ring volume, alert, report and where-command replies
		 * below follow the same rule.
		 */
		PATTERN_UPDATEPRESENCE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//need to get interval (should return to online, then update presence)
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("updatepresence");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("updatepresence");

			}
		},

		/**
		 * XMPP reboot. With no values the text is plain 'reboot'; with {"5"} it is 'reboot=5'. The
		 * same text over SMS is handled by PATTERN_REBOOT_SMS, and the two differ only in the
		 * gateway they send on and accept.
		 */
		PATTERN_REBOOT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//OK or BUSY (not found probably)
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, 
				if (sendData.length == 0) {
					//delay 1 sec and reboot instantly
					command.setCommandContent(String.format("reboot"));
				} else {
					//delay x min and reboot
					command.setCommandContent(String.format("reboot=%s", sendData[0]));
				}
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return ((gateChannel == GatewayType.XMPP) && packageMessage.startsWith("reboot"));
			}
		},

		PATTERN_REBOOT_SMS {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//TODO, reboot use cmd:reboot come with non "cmd:" response
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, 
				if (sendData.length == 0) {
					//delay 1 sec and reboot instantly
					command.setCommandContent(String.format("reboot"));
				} else {
					//delay x min and reboot
					command.setCommandContent(String.format("reboot=%s", sendData[0]));
				}
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.SMS);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gatewayType) {
				return ((gatewayType == GatewayType.SMS) && packageMessage.startsWith("reboot"));
			}
		},

		/**
		 * The firmware upgrade takes no arguments. Its reply is matched by text starting with
		 * 'upgradefw' on any gateway.
		 */
		PATTERN_UPGRADEFW {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//OK or BUSY (not found probably)
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, 
				//delay 1 sec and upgrade tracker 
				command.setCommandContent(String.format("upgradefw"));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("upgradefw");
			}
		},

		/**
		 * Reply to getsilentmode: '1' stores true and anything else false, with no integer check.
		 */
		PATTERN_GET_SILENTMODE {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if (status == null) {
						return ReplyACK.PARSE_ERROR;
					}

					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), status.equals("1") ? true : false);

				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				//line command, get silent mode status
				command.setCommandContent("getsilentmode");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getsilentmode");

			}
		},

		PATTERN_SET_SILENTMODE {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];

					if ((status == null) || status.equals(("ARG_ERROR"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				command.setCommandContent(String.format("setsilentmode=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return ((gateChannel == GatewayType.XMPP) && packageMessage.startsWith("setsilentmode"));

			}
		},

		/**
		 * Reply to getsensor, with two comma values after '='. The first is compared without
		 * regard to case: 'move' stores true, and 'stay' or any other word stores false. The
		 * second must be an integer sensitivity level. Fewer than two values, or a non-integer
		 * level, give PARSE_ERROR.
		 */
		PATTERN_GET_SENSITIVITY {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] status = messageData.getCmdContent().trim().split("=")[1].split(",");
					if ((status == null) || (status.length < 2)) {
						return ReplyACK.PARSE_ERROR;
					}

					messageData.setAckType(AckType.STATE_GET_DATA);
					String sensor = status[0].toLowerCase();
					boolean sensi = false;
					if (sensor.equals("move")) {
						sensi = true;
					} else if (sensor.equals("stay")) {
						sensi = false;
					}
					ackData.putBoolean(AckData.DATA_KEY_STATUS_SENSOR.toString(), sensi);
					ackData.putInt(AckData.DATA_KEY_STATUS_SENSITIVITY.toString(), Integer.parseInt(status[1]));

				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getsensor");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getsensor");

			}
		},

		PATTERN_SET_SENSITIVITY {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];

					if ((status == null) || status.equals(("ARG_ERROR"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}

				command.setCommandContent(String.format("setsensor=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return ((gateChannel == GatewayType.XMPP) && packageMessage.startsWith("setsensor"));

			}
		},

		/**
		 * Satellites-in-view query. parseGPGSV does all the reading, and a null result becomes
		 * PARSE_ERROR. The ack type is set before parsing, so it stays STATE_GET_DATA even when
		 * parsing fails.
		 */
		PATTERN_GET_GPGSV {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_GET_DATA);
				Bundle ackData = parseGPGSV(messageData, StandardProtocol.PATTERN_GET_GPGSV);

				if (ackData == null) {
					return ReplyACK.PARSE_ERROR;
				}

				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getgsv");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getgsv");

			}
		},

		/**
		 * Satellites-in-use query, read by parseGPGSA. As with GSV, the ack type is set first and
		 * a null Bundle becomes PARSE_ERROR.
		 */
		PATTERN_GET_GPGSA {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.STATE_GET_DATA);
				Bundle ackData = parseGPGSA(messageData, StandardProtocol.PATTERN_GET_GPGSA);

				if (ackData == null) {
					return ReplyACK.PARSE_ERROR;
				}

				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getgsa");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getgsa");

			}
		},

		/**
		 * Reply to getime. Two integers after '=' are stored as doubles under the UTC and local
		 * time keys. Fewer than two values, non-integers, or values outside the int range fail
		 * Integer.parseInt and give PARSE_ERROR.
		 */
		PATTERN_GET_TIME {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] status = messageData.getCmdContent().trim().split("=")[1].split(",");
					if ((status == null) || (status.length < 2)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putDouble(AckData.DATA_KEY_UTCTIME.toString(), Integer.parseInt(status[0]));
					ackData.putDouble(AckData.DATA_KEY_LOCALETIME.toString(), Integer.parseInt(status[1]));

				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getime");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getime");

			}
		},

		/**
		 * Reply to getcellid. Four comma values after '=' are kept as strings for MCC, MNC, LAC
		 * and cell ID, so leading zeros are preserved. Fewer than four values give PARSE_ERROR.
		 */
		PATTERN_GET_CELLID {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String[] status = messageData.getCmdContent().trim().split("=")[1].split(",");
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putString(AckData.DATA_KEY_CELL_MCC.toString(), status[0]);
					ackData.putString(AckData.DATA_KEY_CELL_MNC.toString(), status[1]);
					ackData.putString(AckData.DATA_KEY_CELL_LAC.toString(), status[2]);
					ackData.putString(AckData.DATA_KEY_CELL_ID.toString(), status[3]);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getcellid");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getcellid");

			}
		},

		PATTERN_POWEROFF {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}

			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("poweroff");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("poweroff");

			}
		},

		/**
		 * Reply to getautopoweron. The value must pass Utility.isInteger; '1' stores true and any
		 * other integer stores false.
		 */
		PATTERN_GET_AUTOPOWERON {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if (!Utility.isInteger(status)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), status.equals("1") ? true : false);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getautopoweron");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getautopoweron");
			}
		},

		PATTERN_SET_AUTOPOWERON {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {

				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// sendData[0] is read without a length check, so an empty array throws
				// ArrayIndexOutOfBoundsException out of this method instead of returning
				// INIT_COMMAND_FAIL.
				command.setCommandContent(String.format("setautopoweron=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("setautopoweron");
			}
		},

		/**
		 * Reply to getringvolume. The integer after '=' is stored under DATA_KEY_RINGVOLUME, with
		 * no range applied.
		 */
		PATTERN_GET_RINGVOLUME {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !Utility.isInteger(status)) {
						return ReplyACK.PARSE_ERROR;
					}	
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putInt(AckData.DATA_KEY_RINGVOLUME.toString(), Integer.parseInt(status));
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getringvolume");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getringvolume");
			}
		},

		PATTERN_SET_RINGVOLUME {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {

				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// As with setautopoweron, the first value is required and is read without a length
				// check.
				command.setCommandContent(String.format("setringvolume=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("setringvolume");
			}
		},

		/**
		 * Reply to getgsmsignal. The integer after '=' is stored under DATA_KEY_GSMSIGNAL as sent,
		 * with no bounds applied.
		 */
		PATTERN_GET_GSMSIGNAL {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !Utility.isInteger(status)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putInt(AckData.DATA_KEY_GSMSIGNAL.toString(), Integer.parseInt(status));
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getgsmsignal");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getgsmsignal");
			}
		},

		/**
		 * Reply to getnetworkstate. Integer 1 stores true and any other integer stores false; '01'
		 * also counts as connected because the comparison happens after Integer.parseInt.
		 */
		PATTERN_GET_NETWORKSTATE {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !Utility.isInteger(status)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					ackData.putBoolean(AckData.DATA_KEY_NETWORKSTATE.toString(), (Integer.parseInt(status) == 1) ? true : false);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getnetworkstate");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("getnetworkstate");
			}
		},

		/**
		 * The reconnect reply is accepted without reading its content. Any text starting with
		 * 'reconnect' gives OK with STATE_OK and no ack data.
		 */
		PATTERN_RECONNECT {	// for both, tracker has to send interval after
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//gps context, maps.google...
				//XMPP context, Re-Connect OK
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("reconnect");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				return packageMessage.startsWith("reconnect");
			}
		},

		PATTERN_SET_APN {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					// The answer repeats the command, "cmd:apn ..."; its word after "cmd:" is "APN".
					String status = messageData.getCmdContent().trim().split("[: ]")[1];
					if ((status == null) || !status.equalsIgnoreCase(("APN"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// APN settings go by SMS as 'cmd:apn ' followed by the first value, so
				// {"internet"} sends 'cmd:apn internet'. An empty array throws
				// ArrayIndexOutOfBoundsException.
				command.setCommandContent(String.format("cmd:apn %s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.SMS);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				//cmd:apn <APN, User, passpassord>
				if (gateChannel != GatewayType.SMS) {
					return false;
				}
				return packageMessage.startsWith("cmd:apn");
			}
		},

		PATTERN_ACTALERT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {

				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				if (sendData.length < 1) {
					return ReplyACK.INIT_COMMAND_FAIL;
				}
				command.setCommandContent(String.format("actalert=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("actalert");
			}
		},

		PATTERN_ACTREPORT {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("actreport");
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("actreport");
			}
		},

		/**
		 * Reply to getloglistinfo. The value after '=' is split on ',' and stored whole as a
		 * string array, so 'a,b,c' gives three entries. String.split drops trailing empty strings,
		 * so a trailing comma adds no empty entry, and an empty value gives PARSE_ERROR.
		 */
		PATTERN_GET_LOGLIST {	
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String message = messageData.getCmdContent().trim().split("=")[1];
					if (message == null) {
						return ReplyACK.INVALID_ARGS;	
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					// Extract date
					String[] dateArray = message.split(",");
					ackData.putStringArray(AckData.DATA_KEY_DATA_ONE.toString(), dateArray);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent("getloglistinfo");
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("getloglistinfo");
			}
		},

		/**
		 * Firmware broadcast 'BC_VER=<n>', accepted on XMPP only. The value must be an integer;
		 * '1' stores true and any other integer stores false.
		 */
		PATTERN_EVENT_BC_FWVER {	// for system broadcast event
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if (!Utility.isInteger(status)) {
						return ReplyACK.PARSE_ERROR;
					}
					messageData.setAckType(AckType.EVENT_BC_FWVER);
					ackData.putBoolean(AckData.DATA_KEY_DATA_ONE.toString(), status.equals("1") ? true : false);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("BC_VER");
			}
		},

		PATTERN_EVENT_BC_PWCUT {	// for system broadcast event
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.EVENT_BC_PWCUT);
				return parseGPS(messageData);
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}

				return false;
			}
		},



		/**
		 * Broadcast GPS on XMPP, 'BC_GPS=<lat>,<lon>,<speed>', read by parseBroadCastLocation in
		 * the same way as BC_SOS. A null Bundle gives PARSE_ERROR.
		 */
		PATTERN_EVENT_BC_GPS {	// for system broadcast event
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				messageData.setAckType(AckType.EVENT_BC_GPS);
				Bundle ackData = parseBroadCastLocation(messageData);

				if (ackData == null) {
					return ReplyACK.PARSE_ERROR;
				}

				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				return ReplyACK.NO_SUPPORT;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}

				return packageMessage.startsWith("BC_GPS");
			}
		},

		/**
		 * The where-command setting goes by SMS, and its reply is matched only on SMS. 'NOT READY'
		 * and any value other than 'OK' give INVALID_ARGS.
		 */
		PATTERN_SET_WHERECMD {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				//ACK: WhereCmd=OK
				//		WhereCmd=NOT READY
				//	    don't need to do anything
				try {
					String status = messageData.getCmdContent().trim().split("=")[1];
					if ((status == null) || !status.equals(("OK"))) {
						return ReplyACK.INVALID_ARGS;
					}	
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckType(AckType.STATE_OK);
				return ReplyACK.OK;
			}
			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				command.setCommandContent(String.format("setwherecmd=%s", sendData[0]));
				command.setAckType(AckType.STATE_OK);
				command.setGatewayChannel(GatewayType.SMS);
				return ReplyACK.OK;
			}

			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.SMS) {
					return false;
				}
				return packageMessage.startsWith("setwherecmd");
			}
		},
		//typedef struct {
		//	BYTE t_year;
		//	BYTE t_month;
		//	BYTE t_date;
		//	BYTE t_line;
		//	BYTE t_minperline;
		//} STLOG_METE;
		PATTERN_GET_LOGMETA {
			// Reply to getlogmeta. After '=' come the total lines, points per line and interval
			// per point, all integers. The ack type is set before the checks below, so it reads
			// STATE_GET_DATA even when INVALID_ARGS is returned.
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {
					String message = messageData.getCmdContent().trim().split("=")[1];
					messageData.setAckType(AckType.STATE_GET_DATA);
					if (message == null) {
						return ReplyACK.INVALID_ARGS;	
					}
					// 'NOSUPPORT' is searched for anywhere in the value, so 'NOSUPPORT,0' also
					// gives INVALID_ARGS.
					if (message.contains("NOSUPPORT")) {
						return ReplyACK.INVALID_ARGS;
					}
					messageData.setAckType(AckType.STATE_GET_DATA);
					// Extract meta data
					String[] dateArray = message.split(",");
					// For example, '144,60,10' stores 144 lines, 60 points per line and an
					// interval of 10. Fewer than three values or any non-integer gives
					// PARSE_ERROR.
					ackData.putInt(AckData.DATA_KEY_LOGGER_TOTALLINE.toString(), Integer.parseInt(dateArray[0]));
					ackData.putInt(AckData.DATA_KEY_LOGGER_COUNTPERLINE.toString(), Integer.parseInt(dateArray[1]));
					ackData.putInt(AckData.DATA_KEY_LOGGER_INTERVALPERCOUNT.toString(), Integer.parseInt(dateArray[2]));
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}

			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// The first value is sent after '=' and is read without a length check, so an
				// empty array throws.
				command.setCommandContent(String.format("getlogmeta=%s", sendData[0]));
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {
				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("getlogmeta");
			}
		},

		/**
		 * Reply to getlogdata. The value after '=' is either 'NULL' or a ':'-separated list: a
		 * header 'yyyyMMdd,line' followed by entries. An entry with commas is a point
		 * 'HHmmss,lat,lon,speed,...'; an entry without commas is taken as the logger state, and
		 * the last such entry wins. Any malformed part fails the whole reply with PARSE_ERROR.
		 */
		PATTERN_GET_LOGDATA {
			@Override
			public ReplyACK parsePackage(MessageData messageData) {
				Bundle ackData = new Bundle();
				try {


					String message = messageData.getCmdContent().trim().split("=")[1];

					if (message == null) {
						return ReplyACK.INVALID_ARGS;	
					}
					messageData.setAckType(AckType.STATE_GET_DATA);

					ArrayList<SessionPointProfile>  pointArrayList = new ArrayList<SessionPointProfile>();

					// The 'NULL' case returns before the header is read, so its Bundle has only
					// the logger state, with no header keys and no point list.
					if (message.equals("NULL")) {
						ackData.putString(AckData.DATA_KEY_LOGGER_STATE.toString(), "NULL");
						messageData.setAckData(ackData);
						return ReplyACK.OK;	
					}

					// Because entries are split on ':', point times must be plain HHmmss digits
					// with no colons. Entry 0 is the header; entries from 1 on are points or the
					// state.
					String[] stringArray = message.split(":");
					String[] header = stringArray[0].split(",");

					// New formatters are created on each call because SimpleDateFormat instances
					// are not thread-safe. The date uses the default time zone and the time-of-day uses UTC.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
					sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

					// Stays empty when no comma-free entry appears, and is stored that way.
					String state ="";
					// Extract date and time
					for (int i=1; i<stringArray.length; i++) {
						//time,lat,lon,speed,direct
						String[] dataArray = stringArray[i].split(",");
						if (dataArray.length == 1) {
							state = dataArray[0];
						} else {
							// The time-of-day parses as a time on 1970-01-01 in UTC.
							// Its millis are the plain time-of-day, and adding them to
							// the header date's midnight gives the point time.
							SessionPointProfile theProfile = new SessionPointProfile("LoggerSessionPath");
							// A time of '013000' parses to 5,400,000 ms and so lands 1 h 30 min
							// after the header date's local midnight. Speed must be an integer
							// string; a decimal such as '3.5' makes Integer.parseInt fail and
							// rejects the whole reply.
							theProfile.readProfile(gpsToint(Double.parseDouble(dataArray[1])),	//latitude
									gpsToint(Double.parseDouble(dataArray[2])),	//longitude
									Integer.parseInt((dataArray[3])),	//speed, m/s
									0,	//orientation    TODO : direct
									"",
									GatewayType.XMPP.ordinal(),	// XMPP
									0,
									sdf.parse(header[0]).getTime()+sdf2.parse(dataArray[0]).getTime());
							pointArrayList.add(theProfile);
						}
					}
					// The header date digits are stored as one int, the yyyyMMdd string read as a
					// number, next to the header line number.
					ackData.putInt(AckData.DATA_KEY_LOGGER_HEADER_TIME.toString(), Integer.parseInt(header[0]));
					ackData.putInt(AckData.DATA_KEY_LOGGER_HEADER_LINE.toString(), Integer.parseInt(header[1]));
					ackData.putString(AckData.DATA_KEY_LOGGER_STATE.toString(), state);	
					ackData.putSerializable(AckData.DATA_KEY_LOGGER_POINTDATA.toString(), pointArrayList);
				} catch (Exception e) {
					return ReplyACK.PARSE_ERROR;
				}
				messageData.setAckData(ackData);
				return ReplyACK.OK;
			}

			@Override
			public ReplyACK getCommand(Command command, String[] sendData) {
				// Two values fill 'getlogdata=%s,%s'. With fewer, String.format throws
				// MissingFormatArgumentException; extra values are ignored.
				command.setCommandContent(String.format("getlogdata=%s,%s", (Object[]) sendData));
				command.setAckType(AckType.STATE_GET_DATA);
				command.setGatewayChannel(GatewayType.XMPP);
				return ReplyACK.OK;
			}
			@Override
			public boolean camparePattern(String packageMessage,
					GatewayType gateChannel) {

				if (gateChannel != GatewayType.XMPP) {
					return false;
				}
				return packageMessage.startsWith("getlogdata");
			}

		};

		/**
		 * 
		 * @param messageData
		 * @return PARSE_ERROR when the location cannot be parsed
		 */
		public ReplyACK parseGPS(MessageData messageData) {

			// A null message gives PARSE_ERROR at once, before any parsing. On every failure the
			// method returns before attaching ack data.
			if (messageData == null) {
				return ReplyACK.PARSE_ERROR;
			}

			Bundle ackData = new Bundle();

			String message = "";
			String latitudeStr;
			String longitudeStr;
			float speed;

			try {
				message = messageData.getCmdContent().trim();

				//Using Class patten to split strings.
				Pattern pat = Pattern.compile("[?=,()+&=]");
				// The trimmed text is split on any of ? = , ( ) + &. Token 2 is latitude, 4
				// longitude, 8 a time hh:mm:ss and 10 a speed in km/h. Text with fewer than eleven
				// tokens throws and gives PARSE_ERROR.
				String[] result = pat.split(message);
				latitudeStr = result[2];
				longitudeStr = result[4];

				// Coordinates that Utility.testGPS rejects give PARSE_ERROR. Accepted coordinates
				// are stored as ints through gpsToint.
				if (Utility.testGPS(latitudeStr, longitudeStr)) {
					ackData.putInt(AckData.DATA_KEY_GPS_LAT.toString(), gpsToint(Double.parseDouble(latitudeStr)));
					ackData.putInt(AckData.DATA_KEY_GPS_LON.toString(), gpsToint(Double.parseDouble(longitudeStr)));
				} else {
					return ReplyACK.PARSE_ERROR;
				}	

				// calculate time
				String[] timeArray = result[8].split(":");
				// The time token must parse as three ':'-separated integers, or the reply is
				// rejected. The value stored under DATA_KEY_TIME is the current clock, not this
				// time.
				Calendar theCal = Calendar.getInstance();

				theCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));
				theCal.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
				theCal.set(Calendar.SECOND, Integer.parseInt(timeArray[2]));
				ackData.putLong(AckData.DATA_KEY_TIME.toString(), System.currentTimeMillis());

				// calculate speed
				float kph = Float.parseFloat(result[10]);
				// Converts km/h to m/s: 36 becomes 36 × 1000 / 3600 = 10.0.
				speed = kph * 1000 / 3600;
				ackData.putFloat(AckData.DATA_KEY_SPEED.toString(), speed);

			} catch (Exception ex) {
				return ReplyACK.PARSE_ERROR;
			}

			// Ack data is attached only on success. Every failure path returns before this line
			// and leaves any ack data already on messageData untouched.
			messageData.setAckData(ackData);
			return ReplyACK.OK;
		}

		/**
		 * 
		 * @param messageData
		 * @return return null as an error 
		 */
		public Bundle parseBroadCastLocation(MessageData messageData) {
			// Reads 'PREFIX=<lat>,<lon>,<speed km/h>' into a Bundle. It returns null when a number
			// after '=' is missing or malformed.
			Bundle ackData = new Bundle();

			// This runs before the try. Content with no '=', or with nothing after it, throws
			// ArrayIndexOutOfBoundsException to the caller instead of yielding null.
			String message = messageData.getCmdContent().trim().split("=")[1];

			try {
				// lat,lon,speed(km/h)
				String[] parseData = message.split(",");
				double latitude = Double.parseDouble(parseData[0]);
				double longitude = Double.parseDouble(parseData[1]);

				// Degrees are scaled by 10^6 and truncated toward zero, so 25.0330001 becomes
				// 25033000. Source type and orientation are fixed at 0, and the time is the moment
				// of parsing.
				ackData.putInt(AckData.DATA_KEY_GPS_LAT.toString(), (int) (latitude * 1E6));
				ackData.putInt(AckData.DATA_KEY_GPS_LON.toString(), (int) (longitude * 1E6));
				ackData.putInt(AckData.DATA_KEY_GPS_SOURCE_TYPE.toString(), 0);
				ackData.putLong(AckData.DATA_KEY_TIME.toString(), System.currentTimeMillis());
				// Speed in km/h is divided by 3.6, so 18 becomes 5.0 m/s.
				ackData.putFloat(AckData.DATA_KEY_SPEED.toString(), Float.parseFloat(parseData[2]) * 1000 / 3600);
				ackData.putInt(AckData.DATA_KEY_ORIENTATION.toString(), 0);

			} catch (Exception ex) {
				ackData = null;
			}

			return ackData;
		}

		//$GPRMC,073159.200,V,,,,,0.57,0.00,010612,,,N*73
		public Bundle parseGPRMC(MessageData messageData, StandardProtocol pattern) {

			// Returns a Bundle with position, source type, time, speed and orientation, or null on
			// failure. For PATTERN_GET_GPRMC the sentence is the part after the first '='; for
			// PATTERN_EVENT_CONTINUE_GPS it is the whole trimmed text. Any other pattern returns
			// null.
			Bundle ackData = new Bundle();

			String message = "";
			switch (pattern) {
			case PATTERN_GET_GPRMC:
				// A query reply with nothing after '=' would throw ArrayIndexOutOfBoundsException
				// here, outside the try. PATTERN_GET_GPRMC handles that case itself by checking
				// for a bare 'getgprmc=' first.
				message = messageData.getCmdContent().trim().split("=")[1];
				break;
			case PATTERN_EVENT_CONTINUE_GPS:
				message = messageData.getCmdContent().trim();
				break;
			default:
				return null;
			}
			try {
				//getgprmc=$GPRMC,<hhmmss.sss>,A,<ddmm.mmmm>,N,<dddmm.mmmm>,E,<speed>,<course>,<ddmmyy>,,,A*<checksum>
				//Index is (0-13)
				String[] parseData = message.split(",");

				// A status other than 'A' marks the fix with subID 'INVALID_GPS' but does not stop
				// parsing, so a void fix that has coordinates is still returned.
				if (!parseData[2].equals("A")) {
					messageData.setSubID("INVALID_GPS");	//let UI know this gps is not valid
				}

				// Utility.testGPS on the raw latitude and longitude fields decides whether any
				// position is produced. Rejection returns null, which callers report as
				// PARSE_ERROR.
				boolean isLatLonAvailable = Utility.testGPS(parseData[3], parseData[5]);
				if (isLatLonAvailable) {
					double latitude = Double.parseDouble(parseData[3]);	//ddmm(.)mmmm
					// 'S' and 'W' negate the value before conversion. Any other letter, or none,
					// leaves it positive.
					if (parseData[4].equals("S")) {
						latitude = 0 - latitude;
					}

					double longitude = Double.parseDouble(parseData[5]);
					if (parseData[6].equals("W")) {
						longitude = 0 - longitude;
					}
					int[] gpsPoint;
					gpsPoint = gprmcToGoogleMap(latitude, longitude);

					try {
						// A converted point of exactly (0, 0) sets subID 'not available', and the
						// zeros are still stored.
						if (gpsPoint[0] == 0 && gpsPoint[1] == 0) {
							messageData.setSubID("not available");
						}
					} catch (Exception ex) {
					}
					ackData.putInt(AckData.DATA_KEY_GPS_LAT.toString(), gpsPoint[0]);
					ackData.putInt(AckData.DATA_KEY_GPS_LON.toString(), gpsPoint[1]);

				} else {
					return null;	//just return error
				}

				ackData.putInt(AckData.DATA_KEY_GPS_SOURCE_TYPE.toString(), 0);

				// The Calendar starts from the current instant. Its hour, minute, second, day,
				// month and year are replaced from the sentence, while its milliseconds keep the
				// current clock's value.
				Calendar cal = Calendar.getInstance();
				long timeLongValue = 0;
				// Only NumberFormatException falls back to the current time. A time or date field
				// too short for substring throws StringIndexOutOfBoundsException, which the outer
				// catch turns into a null result.
				try {
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parseData[1].substring(0, 2)));
					cal.set(Calendar.MINUTE, Integer.parseInt(parseData[1].substring(2, 4)));
					cal.set(Calendar.SECOND, Integer.parseInt(parseData[1].substring(4, 6)));

					// ddmmyy -> yy-mm-dd
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parseData[9].substring(0, 2)));
					// Calendar months count from 0, hence the minus one. The two-digit year is
					// taken as 2000 plus its value.
					cal.set(Calendar.MONTH, Integer.parseInt(parseData[9].substring(2, 4)) - 1);
					cal.set(Calendar.YEAR, Integer.parseInt(parseData[9].substring(4, 6)) + 2000);
					timeLongValue = cal.getTimeInMillis();

					// The fields were read as local time; adding the zone's raw offset moves the
					// instant so that its UTC reading equals the sentence's time. In a UTC+8 zone,
					// 07:31:59 set locally is 23:31:59 UTC on the previous day, and adding
					// 28,800,000 ms brings it to 07:31:59 UTC. getRawOffset leaves out daylight
					// saving.
					timeLongValue += cal.getTimeZone().getRawOffset();

					ackData.putLong(AckData.DATA_KEY_TIME.toString(), timeLongValue);
				} catch (NumberFormatException ex) {

					// use default current time
					ackData.putLong(AckData.DATA_KEY_TIME.toString(), System.currentTimeMillis());
				}

				int speedInt = 0;
				try {
					// Converts knots to m/s, truncated to a whole number. 0.57 knots is 1.056
					// km/h, or 0.293 m/s, and is stored as 0.0; 10 knots gives 5.14 m/s, stored as
					// 5.0. An empty or bad field stores 0.
					float speedInKNT = Float.parseFloat(parseData[7]);		// nautical mile per hour
					float speedInKMPH = 1.852f * speedInKNT;				// km per hr	
					speedInt = (int) (speedInKMPH * 1000 / 3600);	//m/s
					ackData.putFloat(AckData.DATA_KEY_SPEED.toString(), speedInt);
				} catch (Exception ex) {
					ackData.putFloat(AckData.DATA_KEY_SPEED.toString(), 0f);
				}

				int directInt = 0;
				try {
					// Course in degrees is truncated toward zero, so '275.9' stores 275. An empty
					// or bad field stores 0.
					float direct = Float.parseFloat(parseData[8]);
					directInt = (int) direct;
					ackData.putInt(AckData.DATA_KEY_ORIENTATION.toString(), directInt);
				} catch (NumberFormatException ex) {
					ackData.putInt(AckData.DATA_KEY_ORIENTATION.toString(), 0);
				}

			} catch (Exception ex) {
				return null;
			}
			return ackData;
		}
		// $GPGSV,3,1,10,16,53,281,35,29,46,037,29,09,35,150,27,26,20,051,23*72
		//										PRN,  Elevation(degrees),  Azimuth(degrees), SNR (C/N0) 00 - 99 dB (null when not tracking)
		//$GPGSV,3,2,10,17,11,316,23,08,07,327,18,05,03,110,23,28,01,134,22*7B
		//$GPGSV,3,3,10,21,00,306,18,27,00,226,22*77
		//see how many 4x satellite data, check how many satellite will use (when each case change, also need to change parsedata index
		public Bundle parseGPGSV(MessageData messageData, StandardProtocol pattern) {
			// Reads up to three GSV lines after the first '=' of a 'getgsv=' reply into a list of
			// SatelliteStatusProfile entries, each marked as not used. Any other pattern, a
			// missing value, or any exception while reading returns null.
			Bundle ackData = new Bundle();
			String message = "";

			try {
				switch (pattern) {
				case PATTERN_GET_GPGSV:
					String[] incomingMessage = messageData.getCmdContent().trim().split("=");	// input = getgsv=$GPGSV,...<CR><LF>
					if ((incomingMessage == null) || (incomingMessage.length <= 1)) {
						return null;
					}
					message = incomingMessage[1];
					ArrayList<SatelliteStatusProfile> satelliteArrayList = new ArrayList<SatelliteStatusProfile>();
					int satelliteCount = 0;
					int maxSatellites = -1;
					// Lines may end in LF, CR, CRLF or LFCR. The loop below reads at most three of
					// them and stops early once the total given by the first line has been read.
					String[] parseData = message.split("\n\r?|\r\n?");		//$1-4 GPGSV lines
					//check GPGSV 3 lines, checksum, upb blanks
					for (int GPGSPattern = 0; GPGSPattern < 3 && (maxSatellites < 0 || satelliteCount < maxSatellites); GPGSPattern++) {
						// Everything from '*' on is the checksum and is dropped.
						String parseString = parseData[GPGSPattern].split("\\*")[0];	//get string, ignore checksum data
						if (parseString.endsWith(",")) {
							// String.split drops trailing empty strings, so a line ending in an
							// empty SNR field would lose that field and leave its index missing.
							// Appending '0' keeps the field, which then reads as SNR 0.
							parseString += "0";		// add "0" to solve : last parameter of satellites = "" but should be 0
						}
						String[] finalString = parseString.split(",");
						if (maxSatellites < 0) {
							// Field 3 of the first line is the total in view; '$GPGSV,3,1,10,...'
							// gives 10, and later lines do not change it. A total of 0 returns an
							// empty list at the first check below.
							maxSatellites = Integer.parseInt(finalString[3]);
						}
						for (int j = 1; j <= 4; j++) {
							// With 10 in view, lines one and two give four satellites each, and
							// line three gives two before this check returns.
							if (satelliteCount >= maxSatellites) {	// GPGSV only sends parameters when satellite exist, if outage, it won't send data
								ackData.putParcelableArrayList(AckData.DATA_KEY_GPGSV_SATELLITEDATA.toString(), satelliteArrayList);
								return ackData;
							}
							//each transmit line contains 4 satellite data
							int PRN = Integer.parseInt(finalString[j * 4 + 0].length() == 0 ? "-1" : finalString[j * 4 + 0]);
							// Satellite j of a line, for j from 1 to 4, occupies fields 4j to
							// 4j+3: PRN, elevation, azimuth and SNR. For '16,53,281,35' in fields
							// 4 to 7 that is PRN 16, elevation 53, azimuth 281 and SNR 35. An
							// empty PRN, elevation or azimuth becomes -1, and an empty SNR becomes
							// 0. A line with fewer satellites than expected, before the total is
							// reached, throws and makes the whole result null.
							float Elevation = Float.parseFloat(finalString[j * 4 + 1].length() == 0 ? "-1" : finalString[j * 4 + 1]);
							float Azimuth = Float.parseFloat(finalString[j * 4 + 2].length() == 0 ? "-1" : finalString[j * 4 + 2]);
							float SNR = Float.parseFloat(finalString[j * 4 + 3].length() == 0 ? "0" : finalString[j * 4 + 3]);
							SatelliteStatusProfile theProfile = new SatelliteStatusProfile(PRN, Elevation, Azimuth, SNR, false);	// check with NMEA, used = false
							satelliteArrayList.add(theProfile);
							satelliteCount++;
						}
					}
					// This is reached when a line ends with the count complete, or after three lines.
					// Satellites beyond 12 in view are not read.
					ackData.putParcelableArrayList(AckData.DATA_KEY_GPGSV_SATELLITEDATA.toString(), satelliteArrayList);
					break;
				default:
					return null;
				}
			} catch (Exception ex) {
				return null;
			}
			return ackData;
		}

		// $GPGSA,A,3,05,16,09,29,26,21,,,,,,,02.1,01.2,01.9*3D
		public Bundle parseGPGSA(MessageData messageData, StandardProtocol pattern) {
			// Reads a 'getgsa=' reply into SatelliteStatusProfile entries that carry only PRNs,
			// with elevation, azimuth and SNR set to -1. Any other pattern, a missing value or any
			// exception returns null.
			Bundle ackData = new Bundle();
			String message = "";
			try {
				switch (pattern) {
				case PATTERN_GET_GPGSA:
					String[] incomingMessage = messageData.getCmdContent().trim().split("=");	// input = getgsa=$GPGSA,...
					if ((incomingMessage == null) || (incomingMessage.length <= 1)) {
						return null;
					}
					message = incomingMessage[1];
					// Logs the raw sentence at error level on every call.
					LogUtility.e("", "parseGPGSA", "GPGSA: " + message);
					String parseString = message.split("\\*")[0];	//get string, ignore checksum data
					String[] finalString = parseString.split(",");
					// fix mode "1" means no fix, so the listed satellites are not in use
					boolean isUsedBefore3D = true;
					// Field 2 is the fix mode. Only '1' clears the used flag, so modes '2' and '3'
					// both mark the listed satellites as used.
					if ("1".equals(finalString[2])) {
						isUsedBefore3D = false;
					}
					ArrayList<SatelliteStatusProfile> satelliteArrayList = new ArrayList<SatelliteStatusProfile>();

					// Fields 3 to 14 are twelve PRN slots, and empty slots are skipped. For
					// '$GPGSA,A,3,05,16,09,29,26,21,,,,,,,02.1,01.2,01.9', slots 3 to 8 give PRNs
					// 5, 16, 9, 29, 26 and 21, slots 9 to 14 are empty, and the list has six
					// entries. A sentence that ends before field 14 throws and yields null.
					for (int j = 3; j <= 14; j++) {	// 3-14 satellite ID
						if ((finalString[j] == null) || (finalString[j].length() == 0)) {
							continue;
						}
						int PRN = Integer.parseInt(finalString[j]);			// j = 3-14
						float Elevation = -1.0f;
						float Azimuth = -1.0f;
						float SNR = -1.0f;
						SatelliteStatusProfile theProfile = new SatelliteStatusProfile(PRN, Elevation, Azimuth, SNR, isUsedBefore3D);
						satelliteArrayList.add(theProfile);
					}
					ackData.putParcelableArrayList(AckData.DATA_KEY_GPGSA_SATELLITEDATA.toString(), satelliteArrayList);
					break;
				default:
					return null;
				}
			} catch (Exception ex) {
				return null;
			}
			return ackData;
		}


	}

	/**
	 * Snapshot of CommandImpl.values(), taken once per instance. Its order is the declaration
	 * order that parseMessage relies on.
	 */
	private CommandImpl[] commandList;

	public STOneCommandProtocol() {
		commandList = CommandImpl.values();
	}

	@Override
	public ReplyACK getCommand(Command command, String[] sendData) {
		CommandImpl commandImpl;

		try {
			// The command ID's name must equal a CommandImpl constant name, or the result is
			// NO_SUPPORT. The chosen constant can still answer NO_SUPPORT itself when it is an
			// event that cannot be sent.
			commandImpl = CommandImpl.valueOf(command.getSendCommandID().toString());
		} catch (IllegalArgumentException ex) {
			return ReplyACK.NO_SUPPORT;
		}

		return commandImpl.getCommand(command, sendData);
	}

	//type: cmd or event
	@Override
	public ReplyACK parseMessage(MessageData messageData) {
		// The raw, untrimmed content goes to each camparePattern, so startsWith and equals tests
		// there see any surrounding whitespace. Each parsePackage trims the content for itself.
		String receiveData = messageData.getCmdContent();
		GatewayType gatewayType = messageData.getGatewayType();
		CommandImpl commandImpl = null;

		// first matching pattern wins, so the enum order matters
		for (CommandImpl candidate : commandList) {
			if (candidate.camparePattern(receiveData, gatewayType)) {
				commandImpl = candidate;
				break;
			}
		}

		ReplyACK ack;
		// When no constant matched, the result is NO_SUPPORT and messageData is left without a
		// back command or ack type.
		if (commandImpl == null) {
			ack = ReplyACK.NO_SUPPORT;
		} else {
			// Every CommandImpl name must also exist in StandardProtocol; otherwise valueOf throws
			// IllegalArgumentException here, after the pattern has already matched. The back
			// command is recorded before parsing, so it is set even when parsePackage then fails.
			messageData.setBackCommand(StandardProtocol.valueOf(commandImpl.toString()));
			ack = commandImpl.parsePackage(messageData);
		}

		return ack;
	}

}
