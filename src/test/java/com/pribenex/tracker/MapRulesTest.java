/*
 * Checks, under Robolectric, the rules that map drawing, message parsing, route decoding and saved
 * paths depend on. It covers MapView pixel projection, how ProtocolManagement turns tracker texts
 * into back commands, sub IDs and coordinate data, GoogleParser's polyline and route results, and
 * TrackerDbAdapter's point and path limits. Each test gets fresh servers from StandIns and a fresh
 * Host. Coordinates are compared as GeoPoint microdegrees, which are degrees times one million.
 * The two tests that read times set the default zone and restore it in finally, so later tests see
 * the JVM's own zone.
 */
package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LoggerSessionProfile;
import com.pribenex.tracker.database.sqldata.SessionPointProfile;
import com.pribenex.tracker.database.sqldata.SessionProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SqlObject.SqlType;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckData;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.VenderID;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.map.route.GoogleParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the live map, saved paths and the logger rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	private StandIns standIns;
	private Host host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = new Host();
	}

	@After
	public void tearDown() {
		// Closed in reverse order of creation, so the host shuts down while the servers it was
		// created against are still running.
		host.close();
		standIns.close();
	}

	@Test
	public void projectionRoundTripAndStaysCurrent() {
		// The map needs a measured and laid-out size before its projection gives pixels; 320 by
		// 480 puts the centre pixel at (160, 240).
		MapView map = new MapView(host.app, "key");
		map.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 320, 480);
		map.getController().setZoom(16);
		map.getController().animateTo(new GeoPoint(25033000, 121565400));
		Projection projection = map.getProjection();
		assertEquals(new Point(160, 240), projection.toPixels(new GeoPoint(25033000, 121565400), null));
		// One point near the centre and one well off it; each goes to pixels and back and must
		// land within one pixel's worth of microdegrees.
		for (GeoPoint g : Arrays.asList(new GeoPoint(25034000, 121566000), new GeoPoint(25020000, 121550000))) {
			Point p = projection.toPixels(g, new Point());
			GeoPoint back = projection.fromPixels(p.x, p.y);
			// one pixel is about 21 microdegrees at zoom 16
			assertTrue(Math.abs(back.getLatitudeE6() - g.getLatitudeE6()) <= 21);
			assertTrue(Math.abs(back.getLongitudeE6() - g.getLongitudeE6()) <= 21);
		}
		// north is up, east is right
		Point ne = projection.toPixels(new GeoPoint(25040000, 121570000), null);
		// A point with larger latitude and longitude than the centre must have a larger x and a
		// smaller y.
		assertTrue(ne.x > 160 && ne.y < 240);
		// At zoom 16 the world is 256 << 16 = 16,777,216 pixels wide, so the equator's length in
		// metres must come out as that many pixels, within one.
		assertEquals(256 << 16, projection.metersToEquatorPixels(40075016.686f), 1);

		// a kept projection follows the zoom: one level in doubles the distance from the centre
		map.getController().zoomIn();
		// ne came from the same Projection object before zoomIn, so the object must read the map's
		// current zoom. For example, 4,600 microdegrees of longitude east of the centre, about 214
		// pixels at zoom 16, must become about 428.
		Point ne2 = projection.toPixels(new GeoPoint(25040000, 121570000), null);
		assertEquals(2 * (ne.x - 160), ne2.x - 160, 1);
		assertEquals(2 * (ne.y - 240), ne2.y - 240, 1);
	}

	/**
	 * Wraps text as an incoming message with id 1, vendor ST, a fixed sender number and no pending
	 * ack. It asserts the ReplyACK that parseMessage returns, using the text as the failure
	 * message, and returns the same MessageData, which the parser fills with its back command, sub
	 * ID and ack data.
	 */
	private static MessageData parse(String text, GatewayType gateway, ReplyACK expected) {
		MessageData data = new MessageData(1, gateway, VenderID.ST, "886987654321", text, MessageData.AckType.STATE_NONE, null,
				System.currentTimeMillis());
		assertEquals(text, expected, ProtocolManagement.getInstance().parseMessage(data));
		return data;
	}

	/**
	 * Reads the parsed latitude in microdegrees from the ack data bundle, keyed by the enum's
	 * toString; lon and speed below read their values the same way.
	 */
	private static int lat(MessageData data) {
		return data.getAckData().getInt(AckData.DATA_KEY_GPS_LAT.toString());
	}

	private static int lon(MessageData data) {
		return data.getAckData().getInt(AckData.DATA_KEY_GPS_LON.toString());
	}

	private static float speed(MessageData data) {
		return data.getAckData().getFloat(AckData.DATA_KEY_SPEED.toString());
	}

	@Test
	public void gprmcParsing() {
		TimeZone zone = TimeZone.getDefault();
		// Taipei is eight hours ahead of UTC, so reading a time as local instead of UTC would
		// change the result.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		try {
			// ddmm.mmmm and knots; the time is UTC
			MessageData d = parse("getgprmc=$GPRMC,073159.200,A,2502.5000,N,12133.9000,E,10.0,287.9,010612,,,A*73", GatewayType.XMPP,
					ReplyACK.OK);
			assertEquals(StandardProtocol.PATTERN_GET_GPRMC, d.getBackCommand());
			// 2502.5000 is 25 degrees plus 2.5 minutes: 25 + 2.5/60 = 25.0416666, kept as 25041666
			// without rounding up. 12133.9000 gives 121 + 33.9/60 = 121.565.
			assertEquals(25041666, lat(d));
			assertEquals(121565000, lon(d));
			assertEquals(5f, speed(d), 0); // 18.52 km/h, whole metres a second
			// The course 287.9 is kept as the whole number 287.
			assertEquals(287, d.getAckData().getInt(AckData.DATA_KEY_ORIENTATION.toString()));
			// The time and date fields are read as UTC despite the Taipei default and give epoch
			// second 1338535919; dividing by 1000 drops the milliseconds.
			assertEquals(1338535919L, d.getAckData().getLong(AckData.DATA_KEY_TIME.toString()) / 1000);

			// a tracing point, south and west
			d = parse("$GPRMC,000000.000,A,3352.1280,S,15112.5580,W,0.0,0.0,311211,,,A*00", GatewayType.XMPP, ReplyACK.OK);
			// Without the getgprmc= prefix the sentence counts as a tracing event, not as an
			// answer to a request.
			assertEquals(StandardProtocol.PATTERN_EVENT_CONTINUE_GPS, d.getBackCommand());
			// S and W negate. 33 + 52.128/60 = 33.8688 gives -33868800, and 151 + 12.558/60 =
			// 151.2093 gives -151209300.
			assertEquals(-33868800, lat(d));
			assertEquals(-151209300, lon(d));

			// An empty answer still parses as OK, with not available as its sub ID and no ack
			// data.
			assertEquals("not available", parse("getgprmc=", GatewayType.XMPP, ReplyACK.OK).getSubID());
			assertNull(parse("getgprmc=", GatewayType.XMPP, ReplyACK.OK).getAckData());
			// Status V with coordinates present is reported as INVALID_GPS; the next sentence, V
			// with empty coordinate fields, is a parse error.
			assertEquals("INVALID_GPS",
					parse("getgprmc=$GPRMC,073159.200,V,2502.5000,N,12133.9000,E,0,0,010612,,,N*00", GatewayType.XMPP, ReplyACK.OK)
							.getSubID());
			parse("getgprmc=$GPRMC,073159.200,V,,,,,0.00,0.00,010612,,,N*73", GatewayType.XMPP, ReplyACK.PARSE_ERROR);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void loggerPointsKeepTheirTimeOfDay() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		try {
			// Unlike the GPRMC time, the logger's time of day is read in the default zone, so
			// 080000 must come back as 08:00 Taipei time.
			MessageData d = parse("getlogdata=20240701,1:080000,25.033000,121.565400,10:END", GatewayType.XMPP, ReplyACK.OK);
			List<SessionPointProfile> points = (List<SessionPointProfile>) d.getAckData().getSerializable(AckData.DATA_KEY_LOGGER_POINTDATA.toString());
			// GregorianCalendar months start at 0, so 6 is the seventh month; the calendar is
			// built in the default zone set above.
			assertEquals(new GregorianCalendar(2024, 6, 1, 8, 0).getTimeInMillis(), points.get(0).getDate());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void mapLinkAndTraceAnswers() {
		String link = "http://maps.google.com/maps?q=25.033000,+121.565400+(2012/06/01,+12:34:56,+36.0)";
		// The query carries latitude and longitude, then in parentheses a stamp and a speed of
		// 36.0, which is stored as 36 / 3.6 = 10 metres a second.
		MessageData d = parse(link, GatewayType.SMS, ReplyACK.OK);
		// The gateway chooses the back command for the same text: SMS gives PATTERN_GET_SMS_WHERE
		// and XMPP gives PATTERN_GET_WHERE.
		assertEquals(StandardProtocol.PATTERN_GET_SMS_WHERE, d.getBackCommand());
		assertEquals(25033000, lat(d));
		assertEquals(121565400, lon(d));
		assertEquals(10f, speed(d), 0.001f);
		assertEquals(StandardProtocol.PATTERN_GET_WHERE, parse(link, GatewayType.XMPP, ReplyACK.OK).getBackCommand());
		// an SMS alert carrying a link is not an answer to "where"
		assertEquals(StandardProtocol.PATTERN_EVENT_SOS, parse("SOS " + link, GatewayType.SMS, ReplyACK.OK).getBackCommand());
		parse("http://maps.google.com/maps?q=NONE", GatewayType.SMS, ReplyACK.PARSE_ERROR);
		assertEquals("not available", parse("not available", GatewayType.XMPP, ReplyACK.OK).getSubID());

		// START succeeds with an empty sub ID, BUSY passes through, and NO_FIX is reported with a
		// space. END with a reason becomes the trace-off command carrying that reason, and END
		// alone leaves an empty sub ID.
		assertEquals("", parse("webtraceon=START,10,30", GatewayType.XMPP, ReplyACK.OK).getSubID());
		assertEquals("BUSY", parse("webtraceon=BUSY", GatewayType.XMPP, ReplyACK.OK).getSubID());
		assertEquals("NO FIX", parse("webtraceon=NO_FIX", GatewayType.XMPP, ReplyACK.OK).getSubID());
		d = parse("webtraceon=END,BUSY", GatewayType.XMPP, ReplyACK.OK);
		assertEquals(StandardProtocol.PATTERN_SET_WEBTRACEOFF, d.getBackCommand());
		assertEquals("BUSY", d.getSubID());
		assertEquals("", parse("webtraceon=END", GatewayType.XMPP, ReplyACK.OK).getSubID());
	}

	@Test
	public void polylineDecoding() throws Exception {
		// the example of Google's encoded polyline format
		Method decode = GoogleParser.class.getDeclaredMethod("decodePolyline", String.class);
		decode.setAccessible(true);
		assertEquals(Arrays.asList(new GeoPoint(38500000, -120200000), new GeoPoint(40700000, -120950000),
				new GeoPoint(43252000, -126453000)), decode.invoke(null, "_p~iF~ps|U_ulLnnqC_mqNvxq`@"));

		String url = "http://maps.googleapis.com/maps/api/directions/json?origin=25.041,121.55&destination=25.033,121.5654&sensor=true";
		// The route GoogleParser builds from the Directions URL must start and end at the
		// requested origin and destination; for example, 25.041,121.55 becomes 25041000,121550000.
		List<GeoPoint> route = new GoogleParser(url + "&mode=walking").parse().getPoints();
		assertEquals(new GeoPoint(25041000, 121550000), route.get(0));
		assertEquals(new GeoPoint(25033000, 121565400), route.get(route.size() - 1));
		// no route found: an empty route, never null
		assertEquals(0, new GoogleParser(url + "&mode=flying").parse().getPoints().size());
	}

	/**
	 * Latitude and longitude step by one microdegree per i and the date by 1,000,000 ms, so a
	 * higher i is both a different place and a later time.
	 */
	private static TrackerPointProfile point(long trackerID, int i) {
		TrackerPointProfile p = (TrackerPointProfile) SqlObject.createUserDataObject(SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
		p.readProfile(trackerID, 25000000 + i, 121000000 + i, 0, 0, "", 0, 0, 1000000L * (i + 1));
		return p;
	}

	/**
	 * createSession reports the new id, or a RETURN_ code, through the listener, which the queue
	 * hands back to this thread. The wait is capped at 10 seconds; after that the null result
	 * fails when unboxed to long.
	 */
	private static long save(TrackerDbAdapter db, String name, long trackerID) throws InterruptedException {
		final LinkedBlockingQueue<Long> result = new LinkedBlockingQueue<Long>();
		db.createSession(name, "Car", 0, trackerID, new TrackerDbAdapter.OnDataBaseProcessFinishListener() {
			public void dbProcessFinish(long id) {
				result.add(id);
			}

			public void progress(int total, int done) {
			}
		});
		return result.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void sessionSaveLimits() throws Exception {
		// a normal account keeps 600 points a tracker and 100 saved paths
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app).open();
		// With no points stored for tracker 7, saving returns RETURN_SESSIONPOINT_NONESESSIONPOINT
		// instead of an id.
		assertEquals(TrackerDbAdapter.RETURN_SESSIONPOINT_NONESESSIONPOINT, save(db, "empty", 7));
		for (int i = 0; i < 605; i++) {
			db.createTrackerPoint(point(7, i));
		}
		assertEquals(601, db.getTrackerPointCountbyPath(7));
		long id = save(db, "full", 7);
		assertTrue(id > 0);
		ArrayList<?> path = db.getSessionPath(id, null);
		// The path is cut to 600 and the oldest points are dropped: index 599 is point 604, so
		// index 0 is point 5.
		assertEquals(600, path.size());
		// the newest points are kept
		assertEquals(25000000 + 604, ((SessionPointProfile) path.get(599)).getGeoPoint().getLatitudeE6());
		// The session's start date is taken from its first kept point.
		assertEquals(((SessionPointProfile) path.get(0)).getDate(), ((SessionProfile) db.getAllSessionList(null).get(0)).getStartDate());

		db.deleteTrackerPath(7);
		// The full path above was the first saved session. 99 more reach the limit of 100, so the
		// next save returns RETURN_SESSION_COUNTOVERLIMIT and the count stays at 100.
		for (int i = 1; i < 100; i++) {
			assertTrue(save(db, "path " + i, 7) > 0);
		}
		assertEquals(TrackerDbAdapter.RETURN_SESSION_COUNTOVERLIMIT, save(db, "one too many", 7));
		assertEquals(100, db.getAllSessionList(null).size());
	}

	@Test
	public void loggerSessionDeletedWithItsPoints() throws Exception {
		TrackerDbAdapter db = TrackerDbAdapter.getInstance(host.app).open();
		TrackerProfile tracker = (TrackerProfile) SqlObject.createUserDataObject(SqlType.SQLOBJ_TRACKER_PROFILE);
		final LinkedBlockingQueue<Long> ids = new LinkedBlockingQueue<Long>();
		TrackerDbAdapter.OnDataBaseProcessFinishListener done = new TrackerDbAdapter.OnDataBaseProcessFinishListener() {
			public void dbProcessFinish(long id) {
				ids.add(id);
			}

			public void progress(int total, int finished) {
			}
		};
		// Two logger sessions, each with three points; deleting the first must leave the second
		// untouched.
		long[] sessions = new long[2];
		for (int s = 0; s < 2; s++) {
			db.createLoggerSession("2024010" + (s + 1), 60, tracker, done);
			// take blocks with no time limit until the new session id arrives.
			sessions[s] = ids.take();
			ArrayList<SessionPointProfile> points = new ArrayList<SessionPointProfile>();
			for (int i = 0; i < 3; i++) {
				SessionPointProfile p = (SessionPointProfile) SqlObject.createUserDataObject(SqlType.SQLOBJ_SESSIONPOINT_PROFILE);
				// Each point is tied to its session's id, with dates of 0, 1000 and 2000 ms.
				p.readProfile(sessions[s], 25000000 + i, 121000000, 0, 0, "", 0, 0, 1000L * i);
				points.add(p);
			}
			db.createLoggerSessionPath(sessions[s], points, done);
			// createLoggerSessionPath reports the session id back once its points are stored.
			assertEquals(sessions[s], (long) ids.poll(10, TimeUnit.SECONDS));
		}
		// Deleting by name must remove both the session row and every point stored under its id.
		db.deleteLoggerSession("20240101");
		assertNull(db.getLoggerSession("20240101"));
		assertEquals(0, db.getLoggerSessionPath(sessions[0], null).size());
		assertEquals(3, db.getLoggerSessionPath(sessions[1], null).size());
		assertEquals("20240102", ((LoggerSessionProfile) db.getLoggerSession("20240102")).getSessionName());
	}
}
