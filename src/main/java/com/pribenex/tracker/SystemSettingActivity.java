/*
 * Settings screen built from R.xml.systemsetting. Each start fills the summaries of the log limit
 * and account preferences, the latter from the logged-in account's level. The help preference
 * opens a help document. The account preference shows a refusal dialog for private-cloud accounts
 * and otherwise opens the account detail screen. From onResume to onStop, preference changes
 * switch the foreground service, refresh the log limit summary or update the acknowledgement
 * timeout.
 */
package com.pribenex.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.PreferenceKey;
import com.pribenex.tracker.util.Utility;

public class SystemSettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Summary that getSummaryContext returns when there is no preference to read.
	 */
	private static final String STRING_NON_EXISTDATA = "\u6c92\u6709\u8cc7\u6599";
	private Configuration conf;
	private Resources res;
	private ImageView homeButton;
	private Preference accountInfoPreference;
	private Preference helpDocument;
	private ListPreference preLogLimit;
	private AccountDataObject accountDataObject;
	SharedPreferences sharedPreferences;
	private String[] summary_ModeAutoPathSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.systemsetting);
		findPreference();
		initData();
		setListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The account object must be non-null, and its level must be a valid index into
		// account_level_name, or the summary line fails.
		accountDataObject = (AccountDataObject) Utility
				.getAccountLoginObject(this);
		preLogLimit.setSummary(String.format(
				getString(R.string.logLimitInfo),
				getSummaryContext(preLogLimit)));
		accountInfoPreference.setSummary(String.format(
				getString(R.string.accountDataInfo),
				getResources().getStringArray(R.array.account_level_name)[accountDataObject
						.getAccountLevel()]));
	}

	private void setTitle() {
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		FrameLayout content = (FrameLayout) view.getChildAt(0);
		View lisView = content.getChildAt(0);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		content.removeAllViews();
		getLayoutInflater().inflate(R.layout.title, linearLayout);
		linearLayout.addView(lisView);
		content.addView(linearLayout);
		homeButton = (ImageView) linearLayout
				.findViewById(R.id.imageViewActionBarHome);
	}

	private void findPreference() {
		// These keys must match R.xml.systemsetting, and preLogLimit must be a ListPreference
		// there for the cast to succeed.
		accountInfoPreference = getPreferenceScreen().findPreference(
				"preAccountData");
		helpDocument = getPreferenceScreen().findPreference("preHelpDocument");
		preLogLimit = (ListPreference) getPreferenceScreen().findPreference(
				"preLogLimit");

	}

	private void initData() {
		// A fully transparent cache colour hint, so the list draws no solid background while
		// scrolling.
		getListView().setCacheColorHint(Color.parseColor("#00000000"));
		res = getResources();
		conf = res.getConfiguration();

		summary_ModeAutoPathSave = getResources().getStringArray(
				R.array.preference_ModeAutoPathSave_summary);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(SystemSettingActivity.this);
	}

	private void setListener() {
		helpDocument
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						Utility.openHelpDocument(SystemSettingActivity.this,getString(R.string.uri_helpdocument_system));
						// Returning false leaves the click to the preference's default handling
						// after the help document is opened.
						return false;
						
					}
				});

		accountInfoPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Private-cloud accounts only get the alert dialog; every other server
						// type, or a missing account, opens the detail screen.
						if (accountDataObject != null
								&& accountDataObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									SystemSettingActivity.this);
							dialog.setTitle(getString(R.string.dialog_title_private_reject));
							dialog.setMessage(getString(R.string.dialog_message_private_reject));
							dialog.setIcon(android.R.drawable.ic_dialog_alert);
							AlertDialog generalAlertDialog = dialog.create();
							generalAlertDialog.show();

						} else {
							Intent intent = new Intent(
									SystemSettingActivity.this,
									ActivityAccountInfomationDetail.class);
							// If the detail screen is already in the task, the activities above it
							// are cleared and it is reused.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}

						return false;
					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume and unregistered on stop, so changes made while the screen is
		// visible reach onSharedPreferenceChanged.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String keystatusbar) {

		if (keystatusbar.equals("preLoginStatus")) {

		} else if (keystatusbar.equals("preStatusBarDisplay")) {
			// The stored boolean maps straight onto setForegroundServices, with false as the
			// default when the key is absent.
			if (sharedPreferences.getBoolean("preStatusBarDisplay", false)) {
				IOControlLayerImpl.getInstance(this).getSystemIOModule()
						.setForegroundServices(true, null);
			} else {
				IOControlLayerImpl.getInstance(this).getSystemIOModule()
						.setForegroundServices(false, null);
			}
		} else if (keystatusbar.equals("preLogLimit")) {
			preLogLimit.setSummary(String.format(
					getString(R.string.logLimitInfo),
					getSummaryContext(preLogLimit)));
		} else if (keystatusbar.equals("preModeAutoPathSave")) {
		} else if (keystatusbar.equals(PreferenceKey.PREF_MESSAGE_TIMEOUT)) {
			// The tracker module rereads the acknowledgement timeout after the message-timeout
			// preference changes.
			IOControlLayerImpl.getInstance(this).getTrackerIOModule().updateAckTimeOut();
		}

	}

	/**
	 * Maps the stored value to its display entry by position: a value at entryValues index 2
	 * returns entries[2]. If nothing matches, the raw value is returned. A preference with no
	 * value falls back to its first entry, and a missing preference falls back to
	 * STRING_NON_EXISTDATA.
	 */
	private String getSummaryContext(ListPreference preference) {
		String value = null;
		if (preference != null && preference.getValue() != null) {
			value = preference.getValue();
			for (int i = 0; i < preference.getEntryValues().length; i++) {
				try {
					String tmpString = (String) preference.getEntryValues()[i];
					if (tmpString.equals(value)) {
						return (String) preference.getEntries()[i];
					}
				} catch (Exception tmpException) {
					// A failed cast of an entry value ends the search and returns the stored value
					// unchanged.
					return value;
				}
			}
		} else if (preference != null && preference.getEntries() != null) {
			value = (String) preference.getEntries()[0];
		} else {
			value = STRING_NON_EXISTDATA;
		}
		return value;
	}

}
