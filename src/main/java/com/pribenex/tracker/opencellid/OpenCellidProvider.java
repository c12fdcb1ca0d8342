package com.pribenex.tracker.opencellid;

import android.location.Location;

public class OpenCellidProvider {
	public static final String CELLID_PROVIDER = "CELLID_PROVIDER";

	public static void requestlocationUpdate(int mcc, int mnc, int cellid, int lac,
			CellIDLocationListener listener, int timeout) {
	}

	/**
	 * Interface for location update notifications
	 * 
	 */
	public static interface CellIDLocationListener {
		/**
		 * This function is called when the location has been determined
		 * successfully
		 * 
		 * @param l
		 *            Computed Location
		 */
		public void onLocationUpdate(Location l);

		/**
		 * This function is called when the request has not responded within
		 * the timeout
		 */
		public void requestTimeout();
	}
}
