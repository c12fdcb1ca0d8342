package com.pribenex.tracker.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Handle gps loaction
 * 
 */
public class GpsProvider {
	private static final int CHECK_INTERVAL = 1000 * 20;
	private static int DEFAULT_UPDATEINTERVAL = 3 * 1000;
	private static int DEFAULT_UPDATEDISTANCE = 15;
	private LocationManager locationManager;
	private Location currentLocation = null;
	private OnLocationChangeListener changeLocationListener;
	private long updateInterval = DEFAULT_UPDATEINTERVAL;

	public GpsProvider(Context context) {
		this.initGpsProviderAdapter(context);
	}

	public GpsProvider(Context context, long updateInterval) {
		this.updateInterval = updateInterval;
		this.initGpsProviderAdapter(context);
	}

	private void initGpsProviderAdapter(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Both listeners must be created before requestLocation, which registers them.
		gpsLocationListener = new LocationListener() {
			public void onLocationChanged(Location gpsLocation) {
				// Overwrites the fix time with the arrival time, so isBetterLocation compares when
				// readings reached this object, not when they were measured.
				gpsLocation.setTime(System.currentTimeMillis());
				if (GpsProvider.this.isBetterLocation(gpsLocation, currentLocation)) {
					currentLocation = gpsLocation;
					showLocation(gpsLocation);
					if (changeLocationListener != null) {
						changeLocationListener.onLocationChange(gpsLocation);
					}
				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		networkLocationListener = new LocationListener() {
			public void onLocationChanged(Location networkLocation) {
				networkLocation.setTime(System.currentTimeMillis());
				if (GpsProvider.this.isBetterLocation(networkLocation,
						currentLocation)) {
					currentLocation = networkLocation;
					showLocation(networkLocation);
					if (changeLocationListener != null) {
						changeLocationListener.onLocationChange(networkLocation);
					}
				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		this.requestLocation();
		Location gpsLocation = null;
		Location netLocation = null;
		try {
			gpsLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		try {
			netLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		// Seeds currentLocation from cached fixes. GPS is kept unless the network fix beats it,
		// and the passive provider is tried only when both are null.
		if (gpsLocation == null) {
			currentLocation = netLocation;
		} else {
			if (netLocation != null
					&& this.isBetterLocation(netLocation, gpsLocation)) {
				currentLocation = netLocation;
			} else {
				currentLocation = gpsLocation;
			}
		}
		if (currentLocation == null) {
			try {
				currentLocation = locationManager
						.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			} catch (Exception e) {
			}
		}
	}

	private void showLocation(final Location location) {
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean isBetter = false;
		if (location == null) {
			// No new location is never better
			isBetter = false;
		} else if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// With CHECK_INTERVAL at 20000 ms, a reading 25 s newer replaces the current one
			// whatever its accuracy, and one 25 s older is always rejected.
			boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
			boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
			boolean isNewer = timeDelta > 0;

			// If it's been more than CHECK_INTERVAL since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than CHECK_INTERVAL older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// A newer reading up to 200 m less accurate is still taken, but only from the same
				// provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = this.isSameProvider(location
						.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	LocationListener networkLocationListener;
	LocationListener gpsLocationListener;

	/**
	 * Leaves locationManager null, so isGPSEanbled and removeOnLocationChangeListener must not be
	 * called afterwards.
	 */
	public void onDestory() {
		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);
		this.changeLocationListener = null;
		networkLocationListener = null;
		gpsLocationListener = null;
		locationManager = null;
	}

	public boolean isGPSEanbled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * A failing provider, for example one that is missing or lacks permission, is silently
	 * skipped. Calling again with the same listener replaces its earlier request.
	 */
	public void requestLocation() {
		try {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, updateInterval,
					DEFAULT_UPDATEDISTANCE, gpsLocationListener);
		} catch (Exception e) {
		}
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, updateInterval,
					DEFAULT_UPDATEDISTANCE, networkLocationListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Null until a cached or live fix has been seen.
	 */
	public Location getNewestLocation() {
		return currentLocation;
	}

	public interface OnLocationChangeListener {
		public void onLocationChange(Location location);
	}

	public void setOnLocationChangeListener(
			OnLocationChangeListener locationChangeListener) {
		this.changeLocationListener = locationChangeListener;
		this.requestLocation();
	}

	/**
	 * Stops updates but keeps the last location; setOnLocationChangeListener registers them again.
	 */
	public void removeOnLocationChangeListener() {
		this.changeLocationListener = null;
		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);
	}
}
