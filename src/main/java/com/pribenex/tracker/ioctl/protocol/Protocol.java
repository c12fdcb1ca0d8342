/*
 * Base for vendor command protocols. Subclasses implement getCommand, which turns a Command and
 * data into a ReplyACK, and parseMessage, which turns an incoming MessageData into one. The class
 * also supplies a substring cutter and static converters between NMEA ddmm.mmmm coordinates and
 * microdegree integers. distanceForGeoPoint reuses two shared static Location objects, so it is
 * synchronized on the class to keep concurrent callers from overwriting each other's coordinates.
 */
package com.pribenex.tracker.ioctl.protocol;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.pribenex.tracker.util.Utility;

public abstract class Protocol {
    /**
     * Scratch objects shared by every caller of distanceForGeoPoint; touch them only under that
     * method's class lock.
     */
    static Location location1 = new Location("gps");
    static Location location2 = new Location("gps");

    public abstract RemoteServicesProtocol.ReplyACK getCommand(Command command, String[] data);

    public abstract RemoteServicesProtocol.ReplyACK parseMessage(MessageData messageData);

    /**
     * Returns the text from the start of prefix up to, but not including, posix, so the prefix
     * itself is kept; "#A12$" with "#" and "$" gives "#A12". Returns null if either marker is
     * missing or if the first posix comes before the first prefix.
     */
    public String cutString(String source, String prefix, String posix) {
        int prefixPtr = source.indexOf(prefix);
        int posixPtr = source.indexOf(posix);
        if (prefixPtr < 0 || posixPtr < 0 || prefixPtr > posixPtr) {
            return null;
        }
        return source.substring(prefixPtr, posixPtr);
    }

    /**
     * Splits degrees from minutes by dividing by 100: 2501.98 gives dd 25 and mm 1.98, then 25 +
     * 1.98/60 = 25.033, about 25033000 after scaling. The int casts truncate toward zero, and a
     * negative input keeps its sign in both parts.
     */
    public static int[] gprmcToGoogleMap(double lat, double lon) {
        int dd = (int) (lat / 100);
        double mm = (lat - (dd * 100));
        double latitude = dd + mm / 60;
        dd = (int) (lon / 100);
        mm = (lon - (dd * 100));
        double longitude = dd + mm / 60;
        return new int[]{(int) (latitude * 1E6), (int) (longitude * 1E6)};
    }

    /**
     * Works on absolute values and adds "-" afterwards. Degrees are zero-padded to two digits for
     * latitude and three for longitude, and minutes below 10 get a leading "0", so 25033000 with
     * minutes 1.98 gives "2501.98".
     */
    public static String[] googleMapToGPRMC(int lat, int lon) {
        boolean latSIG = (lat > 0) ? false : true;
        boolean lonSIG = (lon > 0) ? false : true;
        if (latSIG) {
            lat = Math.abs(lat);
        }
        if (lonSIG) {
            lon = Math.abs(lon);
        }
        String lat_s = "";
        String lon_s = "";
        int dd = (int) (((double) lat) / 1E6);
        double mm = Utility.decimalFormate(((((double) lat) / 1E6) - dd) * 60, 4);
        if (dd < 10) {
            lat_s += "0";
        }
        if (mm < 10) {
            lat_s += (dd + "0" + mm);
        } else {
            lat_s += (dd + "" + mm);
        }
        dd = (int) (((double) lon) / 1E6);
        mm = Utility.decimalFormate(((((double) lon) / 1E6) - dd) * 60, 4);
        if (dd < 10) {
            lon_s += "00";
        } else if (dd < 100) {
            lon_s += "0";
        }
        if (mm < 10) {
            lon_s += (dd + "0" + mm);
        } else {
            lon_s += (dd + "" + mm);
        }
        if (latSIG) {
            lat_s = "-" + lat_s;
        }
        if (lonSIG) {
            lon_s = "-" + lon_s;
        }
        return new String[]{lat_s, lon_s};
    }

    /**
     * Truncates toward zero, so 25.0339999 becomes 25033999.
     */
    public static int gpsToint(double point) {
        return (int) (point * 1e6);
    }

    public static Location geoPointToLocation(GeoPoint geoPoint) {
        Location location = new Location("gps");
        location.setLatitude(geoPoint.getLatitudeE6() / 1E6);
        location.setLongitude(geoPoint.getLongitudeE6() / 1E6);
        return location;
    }

    /**
     * Converts the microdegree values back to degrees and returns Location.distanceTo, which is in
     * meters.
     */
    public static synchronized float distanceForGeoPoint(GeoPoint geoPoint1, GeoPoint geoPoint2) {
        location1.setLatitude(geoPoint1.getLatitudeE6() / 1E6);
        location1.setLongitude(geoPoint1.getLongitudeE6() / 1E6);
        location2.setLatitude(geoPoint2.getLatitudeE6() / 1E6);
        location2.setLongitude(geoPoint2.getLongitudeE6() / 1E6);
        return location1.distanceTo(location2);
    }
}
