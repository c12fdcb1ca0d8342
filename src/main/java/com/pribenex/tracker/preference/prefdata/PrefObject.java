package com.pribenex.tracker.preference.prefdata;

import android.content.SharedPreferences;

/**
 * Base of the objects kept in the shared preferences. A subclass reads its fields from
 * preference, and may keep a second copy of some of them in backupPreference.
 */
public abstract class PrefObject implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected SharedPreferences preference;
	protected SharedPreferences backupPreference;

	public PrefObject(SharedPreferences preference, SharedPreferences backupPreference) {
		this.preference = preference;
		this.backupPreference = backupPreference;
	}

	public abstract PrefObject readPreference();

	public abstract PrefObject savePreference();
}
