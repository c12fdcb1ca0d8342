package com.pribenex.tracker.map.route;

import com.google.android.maps.GeoPoint;
import com.pribenex.tracker.util.LogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Google Directions JSON reply into a Route: the first route's overview polyline, or else
 * its steps' polylines joined. It blocks on the network, so call parse() off the UI thread.
 */
public class GoogleParser implements Parser {
	private static final int TIMEOUT = 15000;

	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Never returns null: on a network or format error, or when no route was found, the route is
	 * empty.
	 */
	public Route parse() {
		Route route = new Route();
		try {
			JSONArray routes = new JSONObject(fetch()).getJSONArray("routes");
			if (routes.length() > 0) {
				JSONObject first = routes.getJSONObject(0);
				JSONObject overview = first.optJSONObject("overview_polyline");
				if (overview != null && overview.has("points")) {
					route.addPoints(decodePolyline(overview.getString("points")));
				} else {
					JSONArray legs = first.getJSONArray("legs");
					for (int i = 0; i < legs.length(); i++) {
						JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
						for (int j = 0; j < steps.length(); j++)
							route.addPoints(decodePolyline(steps.getJSONObject(j)
									.getJSONObject("polyline").getString("points")));
					}
				}
			}
		} catch (IOException | JSONException | IndexOutOfBoundsException e) {
			// A cut-off polyline ends in IndexOutOfBoundsException.
			LogUtility.e(getClass().getSimpleName(), "parse", e.toString());
			route = new Route();
		}
		return route;
	}

	private String fetch() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Decodes Google's encoded-polyline format: each value is a zig-zag encoded delta in 1E-5
	 * degrees, written in 5-bit groups plus 63, with 0x20 marking that another group follows.
	 */
	static List<GeoPoint> decodePolyline(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}
}
