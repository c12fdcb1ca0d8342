/*
 * Holds one tracker's reported status settings and passes them between Android components as a
 * Parcelable. Setters take decimal strings and parse them into int fields, and the flag getters
 * treat a field as on only when it is exactly 1. writeToParcel and readFromParcel must keep the
 * same field order so that CREATOR can rebuild an equal object.
 */
package com.pribenex.tracker.ioctl.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackerStatusProfile implements Parcelable {
	private String fastReportCommand;

	private int gpsSaveMode;

	private int saveModeFunc;
	private int gpsPower;

	private int gpsLocatingAvailable;

	private int silentMode;
	private int sensitivity;

	private int autoBoot;

	/**
	 * A freshly built object reports "1.0.0" until the version is set, but a parceled copy gets
	 * whatever string was written, including null.
	 */
	private String versionFW = "1.0.0";

	private int bootForUpdate;

	private int gsmStrength;
	
	private int networkConnect;
	
	private int volume;


	/**
	 * Every int starts at 0, so all flag getters report false, and fastReportCommand starts as
	 * null.
	 */
	public TrackerStatusProfile(){
		// empty constructor
	}
	
	public TrackerStatusProfile(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Parcelable requires this field so the framework can rebuild instances from a Parcel and
	 * allocate arrays of them.
	 */
	public static final Parcelable.Creator<TrackerStatusProfile> CREATOR = new Parcelable.Creator<TrackerStatusProfile>() {
		@Override
		public TrackerStatusProfile createFromParcel(Parcel in) {
			return new TrackerStatusProfile(in);
		}

		@Override
		public TrackerStatusProfile[] newArray(int size) {
			return new TrackerStatusProfile[size];
		}
	};

	/**
	 * Any value other than exactly 1, such as 0, 2 or -1, reads as false, and each 0/1 getter
	 * below follows the same rule.
	 */
	public boolean isGpsSaveMode() {
		return gpsSaveMode == 1 ? true : false;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty text, text with surrounding
	 * spaces or non-numeric text such as "on". Every int setter here behaves the same way.
	 */
	public void setGpsSaveMode(String gpsSaveMode) {
		this.gpsSaveMode = Integer.parseInt(gpsSaveMode);
	}

	public boolean isSaveModeFunc() {
		return saveModeFunc == 1 ? true : false;
	}

	public void setSaveModeFunc(String saveModeFunc) {
		this.saveModeFunc = Integer.parseInt(saveModeFunc);
	}

	public boolean getGpsPower() {
		return gpsPower == 1 ? true : false;
	}

	public void setGpsPower(String gpsPower) {
		this.gpsPower = Integer.parseInt(gpsPower);
	}

	public boolean getGpsLocatingAvailable() {
		return gpsLocatingAvailable == 1 ? true : false;
	}

	public void setGpsLocatingAvailable(String gpsLocatingAvailable) {
		this.gpsLocatingAvailable = Integer.parseInt(gpsLocatingAvailable);
	}

	/**
	 * Unlike the flag getters, this returns the parsed number as is, so "23" comes back as 23.
	 */
	public int getGsmStrength() {
		return gsmStrength;
	}

	public void setGsmStrength(String gsmStrength) {
		this.gsmStrength = Integer.parseInt(gsmStrength);
	}

	public boolean isNetworkConnect() {
		return networkConnect == 1 ? true : false;
	}

	public void setNetworkConnect(String networkConnect) {
		this.networkConnect = Integer.parseInt(networkConnect);
	}

	public boolean isSilentMode() {
		return silentMode == 1 ? true : false;
	}

	public void setSilentMode(String silentMode) {
		this.silentMode = Integer.parseInt(silentMode);
	}

	public boolean isAutoBoot() {
		return autoBoot == 1 ? true : false;
	}

	public void setAutoBoot(String autoBoot) {
		this.autoBoot = Integer.parseInt(autoBoot);
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = Integer.parseInt(sensitivity);
	}

	public boolean getBootForUpdate() {
		return bootForUpdate == 1 ? true : false;
	}

	public void setBootForUpdate(String bootForUpdate) {
		this.bootForUpdate = Integer.parseInt(bootForUpdate);
	}

	public String getVersionFW() {
		return versionFW;
	}

	public void setVersionFW(String versionFW) {
		this.versionFW = versionFW;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = Integer.parseInt(volume);
	}

	public String getFastReportCommand() {
		return fastReportCommand;
	}

	public void setFastReportCommand(String fastReportCommand) {
		this.fastReportCommand = fastReportCommand;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The write order differs from the declaration order, because gsmStrength follows
		// gpsLocatingAvailable. readFromParcel must read in exactly this sequence, or values land
		// in the wrong fields.
		dest.writeInt(gpsSaveMode);
		dest.writeInt(saveModeFunc);
		dest.writeInt(gpsPower);
		dest.writeInt(gpsLocatingAvailable);
		dest.writeInt(gsmStrength);
		dest.writeInt(networkConnect);
		dest.writeInt(silentMode);
		dest.writeInt(autoBoot);
		dest.writeInt(sensitivity);
		dest.writeInt(bootForUpdate);
		dest.writeString(versionFW);
		dest.writeInt(volume);
		dest.writeString(fastReportCommand);
	}

	/**
	 * Mirrors writeToParcel step by step, and a field added to only one of the two methods shifts
	 * every later read.
	 */
	private void readFromParcel(Parcel in) {
		gpsSaveMode = in.readInt();
		saveModeFunc = in.readInt();
		gpsPower = in.readInt();
		gpsLocatingAvailable = in.readInt();
		gsmStrength = in.readInt();
		networkConnect = in.readInt();
		silentMode = in.readInt();
		autoBoot = in.readInt();
		sensitivity = in.readInt();
		bootForUpdate = in.readInt();
		versionFW = in.readString();
		volume = in.readInt();
		fastReportCommand =in.readString();
	}


	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}
}
