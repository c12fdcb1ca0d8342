/*
 * Holds one satellite's PRN, elevation, azimuth, SNR and whether it was used in the fix, with
 * getters and no setters, and carries it between Android components as a Parcel. writeToParcel
 * writes the five fields in a fixed order, and CREATOR rebuilds the object by reading them back in
 * that same order.
 */
package com.pribenex.tracker.widget.satelliteStatus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One satellite of an NMEA GSV or GSA sentence. Elevation and azimuth are in degrees and SNR in
 * dB; -1 marks a value the sentence did not give.
 */
public class SatelliteStatusProfile implements Parcelable {

	private int prn;
	private float elevation;
	private float azimuth;
	private float snr;
	private boolean usedInFix;

	public SatelliteStatusProfile(int prn, float elevation, float azimuth, float snr, boolean usedInFix) {
		this.prn = prn;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.snr = snr;
		this.usedInFix = usedInFix;
	}

	public int getPrn() {
		return prn;
	}

	public float getElevation() {
		return elevation;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public float getSnr() {
		return snr;
	}

	public boolean isUsedInFix() {
		return usedInFix;
	}

	/**
	 * Returns 0 because the parcel holds only numbers and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(prn);
		dest.writeFloat(elevation);
		dest.writeFloat(azimuth);
		dest.writeFloat(snr);
		// The boolean goes out as 1 or 0; createFromParcel reads any value other than 1 as false.
		dest.writeInt(usedInFix ? 1 : 0);
	}

	public static final Parcelable.Creator<SatelliteStatusProfile> CREATOR = new Parcelable.Creator<SatelliteStatusProfile>() {
		@Override
		public SatelliteStatusProfile createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the three readFloat calls fill elevation,
			// azimuth and snr in the order writeToParcel wrote them. Reordering either side would
			// silently swap fields.
			return new SatelliteStatusProfile(source.readInt(), source.readFloat(), source.readFloat(),
					source.readFloat(), source.readInt() == 1);
		}

		@Override
		public SatelliteStatusProfile[] newArray(int size) {
			return new SatelliteStatusProfile[size];
		}
	};
}
