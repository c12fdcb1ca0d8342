/*
 * Stand-in for a tracker device (vendor ST, XMPP account "CT..."). It logs in to the XMPP server
 * with Smack, tells its state in its presence status, and answers the text commands of
 * STOneCommandProtocol from its own state (position, phone book, settings, satellites, firmware,
 * log days): over XMPP messages, or as the SMS text that answer(command, true) returns.
 */
package standin.tracker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class TrackerDevice {
	public volatile double latitude = 25.0330, longitude = 121.5654, speedKmh, course;
	public volatile boolean hasFix = true, moving, sensorOn, newFirmware;
	/** Out of coverage: commands are lost and nothing is answered. */
	public volatile boolean silent;
	/** The channel is taken (e.g. by a call): tracing can be neither started nor stopped. */
	public volatile boolean busy;
	/** How many times faster than real time the device's clock runs its tracing intervals. */
	public volatile int timeScale = 1;
	/** BAT0 to BAT5. */
	public volatile int battery = 3;
	public final String[] phoneBook = new String[4];
	public volatile int autoAnswer, cycle = 30, sensitivity = 3, powerSaving, gpsPower = 1, silentMode, autoPowerOn = 1;
	public volatile int ringVolume = 3, gsmSignal = 25;
	public volatile double geoLatitude = 25.0330, geoLongitude = 121.5654;
	/** 0 is off. */
	public volatile int geoRadius;
	public volatile String version = "1.0.5", phoneCountry = "+886", phoneNumber = "912345678", apn = "internet";
	/** Sounding its find alert (actalert). */
	public volatile boolean alerting;
	/** {PRN, elevation, azimuth, SNR}; the protocol reads 9 to 12 of them, or fewer than 8 not a multiple of 4. */
	public final List<int[]> satellites = new ArrayList<int[]>();
	/** Days with a log, yyyyMMdd; each has logLines lines of logPointsPerLine points logInterval seconds apart. */
	public final List<String> logDays = new ArrayList<String>();
	public volatile int logLines = 3, logPointsPerLine = 10, logInterval = 60;
	/** Points of the last line of a day still being logged (that line then has no END); -1 is a full, ended line. */
	public volatile int logLastLinePoints = -1;
	/** The commands received, in order (also those a silent tracker drops). */
	public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();

	private final XMPPConnection connection;
	private volatile Socket socket;
	private final String name, password;
	/** The accounts that sent commands; events go to them. */
	private final Set<String> owners = new CopyOnWriteArraySet<String>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> trace;

	public TrackerDevice(String host, int port, String domain, String name, String password) {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
		config.setSendPresence(false);
		config.setReconnectionAllowed(false);
		config.setSocketFactory(new SocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return socket = new Socket(host, port);
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
				return socket = new Socket(host, port, localHost, localPort);
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return socket = new Socket(host, port);
			}

			@Override
			public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
				return socket = new Socket(address, port, localAddress, localPort);
			}
		});
		this.connection = new XMPPConnection(config);
		this.name = name;
		this.password = password;
		int[][] sky = { { 5, 40, 83, 46 }, { 16, 57, 208, 43 }, { 9, 27, 305, 40 }, { 29, 58, 42, 38 }, { 26, 35, 126, 36 },
				{ 21, 12, 276, 30 }, { 2, 5, 20, 0 }, { 10, 18, 182, 22 }, { 18, 9, 240, 15 }, { 15, 70, 320, 41 } };
		for (int[] satellite : sky) {
			satellites.add(satellite);
		}
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 2; i++) {
			day.add(Calendar.DAY_OF_MONTH, -1);
			logDays.add(0, new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()));
		}
	}

	public void connect() throws XMPPException {
		connection.connect();
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				if (message.getBody() != null && message.getType() != Message.Type.error) {
					owners.add(message.getFrom());
					String reply = answer(message.getBody(), false);
					if (reply != null) {
						send(message.getFrom(), reply);
					}
				}
			}
		}, new PacketTypeFilter(Message.class));
		connection.login(name, password, "device");
		updatePresence();
	}

	/**
	 * Goes offline as a device that loses its link: the socket is closed first, since Smack 3.2.1's
	 * disconnect can miss its writer's wake-up and then wait forever for the server to end the stream.
	 */
	public void disconnect() {
		stopTrace();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		connection.disconnect();
	}

	public boolean isConnected() {
		return connection.isAuthenticated();
	}

	/** Moves to a new position and tells it in the presence. */
	public void moveTo(double latitude, double longitude, double speedKmh, boolean moving) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.speedKmh = speedKmh;
		this.moving = moving;
		updatePresence();
	}

	/** Presence status: AVAILABLE-time-gps(A/V/OFF)-sensor(MOVING/STAY)-channel(BUSY/IDLE)-battery. */
	public String presenceStatus() {
		return "AVAILABLE-" + utc("HHmmss") + "-" + (gpsPower == 0 ? "OFF" : hasFix ? "A" : "V") + "-"
				+ (moving ? "MOVING" : "STAY") + "-" + (trace != null || busy ? "BUSY" : "IDLE") + "-BAT" + battery;
	}

	public void updatePresence() {
		if (connection.isAuthenticated()) {
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus(presenceStatus());
			connection.sendPacket(presence);
		}
	}

	/** Sends an unsolicited text to one account, or with to null to every account that sent a command. */
	public void sendEvent(String to, String text) {
		if (to != null) {
			send(to, text);
		} else {
			for (String owner : owners) {
				send(owner, text);
			}
		}
	}

	/** The text of an alert: SOS, GEOFENCE, MOVE or LOWBAT, as sent over XMPP or SMS. */
	public String alertText(String kind, boolean bySms) {
		if (kind.equals("SOS")) {
			return bySms ? "SOS " + mapsLink() : "BC_SOS=" + latitude + "," + longitude + "," + speedKmh;
		} else if (kind.equals("GEOFENCE")) {
			return "Geofence Trigger: " + mapsLink();
		} else if (kind.equals("MOVE")) {
			// No map link here: an SMS with one would be read as the answer to "where".
			return bySms ? String.format(Locale.US, "MoveAlert=%.6f,%.6f", latitude, longitude) : "SENSOR_INFO:MOVING";
		}
		return "low battery";
	}

	private void send(String to, String text) {
		if (connection.isAuthenticated()) {
			Message message = new Message(to, Message.Type.chat);
			message.setBody(text);
			connection.sendPacket(message);
		}
	}

	/** The answer an SMS command gets by SMS, or null. */
	public String smsAnswer(String command) {
		return answer(command, true);
	}

	/**
	 * The answer to one command, in the form STOneCommandProtocol parses, or null when the
	 * command is unknown or the tracker is silent. Setting commands change the state.
	 */
	public synchronized String answer(String command, boolean bySms) {
		received.add(command);
		if (silent) {
			return null;
		}
		String text = command.trim();
		int equals = text.indexOf('=');
		String cmd = equals < 0 ? text : text.substring(0, equals);
		String arg = equals < 0 ? "" : text.substring(equals + 1);
		String[] args = arg.split(",");
		try {
			if (cmd.equals("getgprmc")) {
				return "getgprmc=" + (hasFix && gpsPower == 1 ? gprmc() : "");
			} else if (cmd.equals("where")) {
				return hasFix ? mapsLink() : "not available";
			} else if (cmd.equals("hello")) {
				return "hi";
			} else if (cmd.equals("webtraceon")) {
				return startTrace(Integer.parseInt(args[0]), Integer.parseInt(args[args.length - 1]));
			} else if (cmd.equals("webtraceoff")) {
				if (busy) {
					return "webtraceon=END,BUSY";
				}
				stopTrace();
				updatePresence();
				return "webtraceon=END";
			} else if (cmd.equals("setcycle")) {
				cycle = Integer.parseInt(arg);
				return "Set GPS Cycle:" + cycle;
			} else if (cmd.equals("querycycle")) {
				return "GPS Cycle:" + cycle;
			} else if (cmd.equals("aaoff") || cmd.equals("aaon") || cmd.equals("aanrp")) {
				autoAnswer = cmd.equals("aaoff") ? 0 : cmd.equals("aaon") ? 1 : 2;
				return autoAnswer == 0 ? "Answer OFF" : autoAnswer == 1 ? "Answer ON" : "Answer NO RING";
			} else if (cmd.equals("queryaa")) {
				return "AUTOA:" + autoAnswer;
			} else if (cmd.equals("getctversion") || cmd.equals("getversion")) {
				return cmd + "=" + version;
			} else if (cmd.equals("gettrackerphone")) {
				return "gettrackerphone=" + phoneCountry + "," + phoneNumber;
			} else if (cmd.equals("setgeo")) {
				geoLatitude = Double.parseDouble(args[0]);
				geoLongitude = Double.parseDouble(args[1]);
				geoRadius = Integer.parseInt(args[2]);
				return "Set Geofence:" + args[0] + "," + args[1] + "," + geoRadius;
			} else if (cmd.equals("querygeo")) {
				return "GEOIN:" + geoLatitude + "," + geoLongitude + "," + geoRadius;
			} else if (cmd.equals("setphonebook")) {
				int index = Integer.parseInt(args[0]);
				phoneBook[index - 1] = (args.length > 1 && args[1].trim().length() > 0) ? args[1].trim() : null;
				return phoneBook[index - 1] == null ? "Delete PhoneBook:" + index : "Set PhoneBook:" + index + " ok";
			} else if (cmd.equals("queryphonebook")) {
				int index = Integer.parseInt(arg);
				return "PhoneBook:" + index + "," + (phoneBook[index - 1] == null ? "EMPTY" : phoneBook[index - 1]);
			} else if (cmd.equals("setmovecall") || cmd.equals("setmovesms") || cmd.equals("setautopoweron")
					|| cmd.equals("setringvolume") || cmd.equals("actalert") || cmd.equals("setwherecmd")) {
				if (cmd.equals("setautopoweron")) {
					autoPowerOn = Boolean.parseBoolean(arg) || arg.equals("1") ? 1 : 0;
				} else if (cmd.equals("setringvolume")) {
					ringVolume = Integer.parseInt(arg);
				} else if (cmd.equals("actalert")) {
					alerting = Boolean.parseBoolean(arg) || arg.equals("1");
				}
				return cmd + "=OK";
			} else if (cmd.equals("sensor") || cmd.equals("clsensor")) {
				sensorOn = cmd.equals("sensor");
				return sensorOn ? "SENSOR OK" : "SENSOR CANCEL";
			} else if (cmd.equals("bat")) {
				return "BAT:" + battery;
			} else if (cmd.startsWith("BAT")) {
				return "BAT OK";
			} else if (cmd.equals("clbat")) {
				return "BAT CANCEL";
			} else if (cmd.equals("checkfw")) {
				return "checkfw=" + (newFirmware ? 1 : 0);
			} else if (cmd.equals("upgradefw")) {
				newFirmware = false;
				return "upgradefw=OK";
			} else if (cmd.equals("getgpsstatus")) {
				return "getgpsstatus=" + (hasFix ? 1 : 0) + "," + gpsPower + "," + powerSaving;
			} else if (cmd.equals("getpowersaving")) {
				return "getpowersaving=" + powerSaving;
			} else if (cmd.equals("getsilentmode")) {
				return "getsilentmode=" + silentMode;
			} else if (cmd.equals("getautopoweron")) {
				return "getautopoweron=" + autoPowerOn;
			} else if (cmd.equals("getringvolume")) {
				return "getringvolume=" + ringVolume;
			} else if (cmd.equals("getgsmsignal")) {
				return "getgsmsignal=" + gsmSignal;
			} else if (cmd.equals("getnetworkstate")) {
				return "getnetworkstate=1";
			} else if (cmd.equals("setpowersaving") || cmd.equals("setgpspower") || cmd.equals("setsilentmode")) {
				int value = Integer.parseInt(arg);
				if (value != 0 && value != 1) {
					return cmd + "=ARG_ERROR";
				}
				if (cmd.equals("setpowersaving")) {
					powerSaving = value;
				} else if (cmd.equals("setgpspower")) {
					gpsPower = value;
				} else {
					silentMode = value;
				}
				return cmd + "=OK";
			} else if (cmd.equals("getsensor")) {
				return "getsensor=" + (sensorOn ? "move" : "stay") + "," + sensitivity;
			} else if (cmd.equals("setsensor")) {
				sensitivity = Integer.parseInt(arg);
				return "setsensor=OK";
			} else if (cmd.equals("getsyncdata")) {
				return "getsyncdata=" + powerSaving + ",1," + gpsPower + "," + (hasFix ? 1 : 0) + "," + gsmSignal + ",1,"
						+ silentMode + "," + autoPowerOn + "," + sensitivity + "," + (newFirmware ? 1 : 0) + "," + version + ","
						+ ringVolume;
			} else if (cmd.equals("updatepresence")) {
				updatePresence();
				return "updatepresence=OK";
			} else if (cmd.equals("reboot")) {
				return "reboot=OK";
			} else if (cmd.equals("poweroff")) {
				timer.schedule(new Runnable() {
					@Override
					public void run() {
						disconnect();
					}
				}, 1, TimeUnit.SECONDS);
				return "poweroff=OK";
			} else if (cmd.equals("actreport")) {
				return "actreport=OK";
			} else if (cmd.equals("reconnect")) {
				return "reconnect=OK";
			} else if (cmd.startsWith("cmd:apn")) {
				apn = cmd.substring("cmd:apn".length()).trim();
				return "cmd:apn OK";
			} else if (cmd.equals("getgsv")) {
				return "getgsv=" + gpgsv();
			} else if (cmd.equals("getgsa")) {
				return "getgsa=" + gpgsa();
			} else if (cmd.equals("getime")) {
				long utc = System.currentTimeMillis() / 1000;
				return "getime=" + utc + "," + (utc + TimeZone.getDefault().getOffset(utc * 1000) / 1000);
			} else if (cmd.equals("getcellid")) {
				return "getcellid=466,92,1234,56789";
			} else if (cmd.equals("getloglistinfo")) {
				StringBuilder days = new StringBuilder();
				for (String day : logDays) {
					days.append(days.length() == 0 ? "" : ",").append(day);
				}
				return "getloglistinfo=" + days;
			} else if (cmd.equals("getlogmeta")) {
				return "getlogmeta=" + (logDays.contains(arg) ? logLines + "," + logPointsPerLine + "," + logInterval : "NOSUPPORT");
			} else if (cmd.equals("getlogdata")) {
				return "getlogdata=" + logData(args[0], Integer.parseInt(args[1]));
			}
		} catch (RuntimeException e) {
			return cmd + "=ARG_ERROR";
		}
		return null;
	}

	/** webtraceon: BUSY while tracing, NO_FIX without a fix, else START and a $GPRMC line every interval. */
	private String startTrace(final int count, final int seconds) {
		if (trace != null || busy) {
			return "webtraceon=BUSY";
		}
		if (!hasFix || gpsPower == 0) {
			return "webtraceon=NO_FIX";
		}
		trace = timer.scheduleAtFixedRate(new Runnable() {
			int sent;

			@Override
			public void run() {
				synchronized (TrackerDevice.this) {
					advance(seconds);
					sendEvent(null, gprmc());
					if (count > 0 && ++sent >= count) {
						stopTrace();
						sendEvent(null, "Trace End");
						updatePresence();
					}
				}
			}
		}, seconds * 1000L / timeScale, seconds * 1000L / timeScale, TimeUnit.MILLISECONDS);
		updatePresence();
		return "webtraceon=START," + count + "," + seconds;
	}

	private synchronized void stopTrace() {
		if (trace != null) {
			trace.cancel(false);
			trace = null;
		}
	}

	/** Moves on along the course at the current speed. */
	private void advance(int seconds) {
		double km = speedKmh * seconds / 3600.0;
		latitude += km / 111.32 * Math.cos(Math.toRadians(course));
		longitude += km / (111.32 * Math.cos(Math.toRadians(latitude))) * Math.sin(Math.toRadians(course));
	}

	/** e.g. http://maps.google.com/maps?q=25.033000,+121.565400+(2012/06/01,+12:34:56,+36.0) */
	public String mapsLink() {
		return String.format(Locale.US, "http://maps.google.com/maps?q=%.6f,+%.6f+(%s,+%s,+%.1f)", latitude, longitude,
				utc("yyyy/MM/dd"), utc("HH:mm:ss"), speedKmh);
	}

	public String gprmc() {
		return nmea(String.format(Locale.US, "GPRMC,%s.000,A,%s,%s,%.2f,%.1f,%s,,,A", utc("HHmmss"),
				nmeaDegrees(latitude, 2, "N", "S"), nmeaDegrees(longitude, 3, "E", "W"), speedKmh / 1.852, course, utc("ddMMyy")));
	}

	/** The satellites in view, four to a line, lines joined by CR LF. */
	private String gpgsv() {
		int lines = (satellites.size() + 3) / 4;
		StringBuilder all = new StringBuilder();
		for (int line = 0; line < lines; line++) {
			StringBuilder sentence = new StringBuilder("GPGSV," + lines + "," + (line + 1) + "," + satellites.size());
			for (int i = line * 4; i < Math.min(satellites.size(), line * 4 + 4); i++) {
				int[] s = satellites.get(i);
				sentence.append(String.format(Locale.US, ",%02d,%02d,%03d,%s", s[0], s[1], s[2], s[3] > 0 ? String.format("%02d", s[3]) : ""));
			}
			all.append(line == 0 ? "" : "\r\n").append(nmea(sentence.toString()));
		}
		return all.toString();
	}

	/** The satellites in use (those with a signal), at most twelve. */
	private String gpgsa() {
		StringBuilder sentence = new StringBuilder("GPGSA,A," + (hasFix ? 3 : 1));
		int used = 0;
		for (int[] s : satellites) {
			if (s[3] > 0 && used < 12) {
				sentence.append(String.format(Locale.US, ",%02d", s[0]));
				used++;
			}
		}
		for (; used < 12; used++) {
			sentence.append(",");
		}
		return nmea(sentence.append(",02.1,01.2,01.9").toString());
	}

	/** One line of a day's log: header date,line, then time,lat,lon,speed points, and END on the last line of an ended day. */
	private String logData(String day, int line) {
		if (!logDays.contains(day) || line < 1 || line > logLines) {
			return "NULL";
		}
		StringBuilder data = new StringBuilder(day + "," + line);
		boolean logging = line == logLines && logLastLinePoints >= 0;
		for (int i = 0; i < (logging ? logLastLinePoints : logPointsPerLine); i++) {
			int index = (line - 1) * logPointsPerLine + i;
			int second = 8 * 3600 + index * logInterval;
			data.append(String.format(Locale.US, ":%02d%02d%02d,%.6f,%.6f,%d", second / 3600, second / 60 % 60, second % 60,
					latitude + index * 0.0005, longitude + index * 0.0005, 10));
		}
		return data.append(line == logLines && !logging ? ":END" : "").toString();
	}

	private static String nmeaDegrees(double value, int width, String positive, String negative) {
		double degrees = Math.abs(value);
		int whole = (int) degrees;
		return String.format(Locale.US, "%0" + width + "d%07.4f,%s", whole, (degrees - whole) * 60, value < 0 ? negative : positive);
	}

	private static String nmea(String body) {
		int checksum = 0;
		for (char c : body.toCharArray()) {
			checksum ^= c;
		}
		return String.format("$%s*%02X", body, checksum);
	}

	private static String utc(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** Usage: TrackerDevice host port domain account password [latitude longitude] */
	public static void main(String[] args) throws Exception {
		TrackerDevice device = new TrackerDevice(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
		if (args.length >= 7) {
			device.latitude = Double.parseDouble(args[5]);
			device.longitude = Double.parseDouble(args[6]);
		}
		device.connect();
		System.out.println("Tracker " + args[3] + " online: " + device.presenceStatus());
		Thread.sleep(Long.MAX_VALUE);
	}
}
