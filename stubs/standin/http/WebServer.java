/*
 * Stand-in for the web services the app calls over plain HTTP: the Google Directions service
 * (GET /maps/api/directions/json?origin=lat,lon&destination=lat,lon[&mode=driving|walking]) and
 * the maker's latest-firmware file (GET /firmware/latest). The app's fixed host names reach it as
 * its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort, see pom.xml), so it answers by path.
 * Directions are computed from the request: driving follows a street grid (east-west first, then
 * north-south), walking goes straight; the route comes back as an encoded overview polyline with
 * its length and time. The firmware version is its own setting.
 */
package standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebServer {
	/** Points of a route are about this many metres apart. */
	private static final double STEP_METERS = 100;
	private static final double EARTH_RADIUS = 6371000;

	private final int port;
	private HttpServer server;
	/** The version GET /firmware/latest answers, e.g. "1.0.6". */
	public volatile String firmwareVersion = "1.0.6";
	/** The requests received, newest last, as "path?query". */
	public final List<String> requests = new ArrayList<String>();

	public WebServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getRawQuery();
				synchronized (requests) {
					requests.add(path + (query == null ? "" : "?" + query));
				}
				if (path.equals("/maps/api/directions/json")) {
					reply(exchange, 200, "application/json", directions(parse(query)));
				} else if (path.equals("/firmware/latest")) {
					reply(exchange, 200, "text/plain", firmwareVersion + "\n");
				} else {
					reply(exchange, 404, "text/plain", "not found\n");
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	/** A Directions answer: status, and one route with one leg and its overview polyline. */
	static String directions(Map<String, String> query) {
		double[] from = latLon(query.get("origin"));
		double[] to = latLon(query.get("destination"));
		String mode = query.containsKey("mode") ? query.get("mode") : "driving";
		if (from == null || to == null || !(mode.equals("driving") || mode.equals("walking"))) {
			return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		List<double[]> points = new ArrayList<double[]>();
		points.add(from);
		if (mode.equals("driving")) {
			double[] corner = { from[0], to[1] };
			addLine(points, from, corner);
			addLine(points, corner, to);
		} else {
			addLine(points, from, to);
		}
		double meters = 0;
		for (int i = 1; i < points.size(); i++) {
			meters += distance(points.get(i - 1), points.get(i));
		}
		// 40 km/h by car, 5 km/h on foot
		long seconds = Math.round(meters / (mode.equals("driving") ? 40 / 3.6 : 5 / 3.6));
		return String.format(Locale.US, "{\"status\":\"OK\",\"routes\":[{\"summary\":\"%s\",\"legs\":[{"
				+ "\"distance\":{\"value\":%d,\"text\":\"%.1f km\"},\"duration\":{\"value\":%d,\"text\":\"%d mins\"},"
				+ "\"start_location\":{\"lat\":%.6f,\"lng\":%.6f},\"end_location\":{\"lat\":%.6f,\"lng\":%.6f}}],"
				+ "\"overview_polyline\":{\"points\":\"%s\"}}]}", mode, Math.round(meters), meters / 1000, seconds,
				(seconds + 59) / 60, from[0], from[1], to[0], to[1], encode(points).replace("\\", "\\\\"));
	}

	/** "25.033,121.5654" gives {25.033, 121.5654}; anything else gives null. */
	private static double[] latLon(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		try {
			double lat = Double.parseDouble(parts[0].trim()), lon = Double.parseDouble(parts[1].trim());
			return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] { lat, lon } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Adds the points after a up to b, about STEP_METERS apart. */
	private static void addLine(List<double[]> points, double[] a, double[] b) {
		int steps = (int) Math.ceil(distance(a, b) / STEP_METERS);
		for (int i = 1; i <= steps; i++) {
			points.add(new double[] { a[0] + (b[0] - a[0]) * i / steps, a[1] + (b[1] - a[1]) * i / steps });
		}
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	/** Google's encoded polyline: zig-zag deltas of 1E-5 degrees in 5-bit groups plus 63. */
	static String encode(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLon = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1E5), lon = Math.round(p[1] * 1E5);
			encodeValue(lat - lastLat, out);
			encodeValue(lon - lastLon, out);
			lastLat = lat;
			lastLon = lon;
		}
		return out.toString();
	}

	private static void encodeValue(long value, StringBuilder out) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	/** Usage: WebServer [-port p] [-firmware version] */
	public static void main(String[] args) throws Exception {
		int port = 18080;
		String firmware = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-firmware")) {
				firmware = args[i + 1];
			}
		}
		WebServer server = new WebServer(port);
		if (firmware != null) {
			server.firmwareVersion = firmware;
		}
		server.start();
		System.out.println("Web stand-in on 127.0.0.1:" + port);
	}
}
