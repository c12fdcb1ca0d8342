/*
 * Shows a loading screen that runs a fixed series of startup steps through LoadConfigureTool,
 * unless setup already finished and TrackerServices is running, in which case it forwards straight
 * to the tracker or login screen. loadConfigure registers seven steps in order: database open and
 * close, service start, IO layer binding, gateway connection, protocol and listener singletons,
 * log cleanup, and a final no-op step; each returns a rising value from 0.2 to 1.0. onResume
 * starts the tool and onStop stops and drops it, so a run cut short by leaving the screen begins
 * again from the first step. When the tool reports success through onConfigureFinish, the
 * configured flag is stored and the login screen opens.
 */
package com.pribenex.tracker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.MessageListenerToolImpl;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.services.TrackerServices;
import com.pribenex.tracker.util.LoadConfigureTool;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;

public class LoadActivity extends Activity implements
		LoadConfigureTool.OnConfigureFinish {
	/**
	 * Filled only inside the log-cleanup step, and only when a cleanup is due.
	 */
	private AlarmManager alarmManager;
	/**
	 * Null before loadConfigure and again after onStop; onResume treats null as the signal to
	 * rebuild the steps.
	 */
	private LoadConfigureTool configureTool;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup is skipped only when both the stored configured flag is set and TrackerServices is
		// found running; either one alone still runs every step.
		if (Utility.getPreferenceIsConfigure(this)
				&& Utility.isServiceRun(this, TrackerServices.class)) {
			// Offline mode or an existing login goes to the tracker screen; otherwise the user
			// must log in first.
			if (Utility.getPreferenceIsOfflineMode(this)
					|| Utility.getPreferenceIsLogin(this)) {
				final Intent intent = new Intent(this, TrackerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				final Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} else {
			setContentView(R.layout.onload);
			// Cleared before the steps run, so a run that stops midway is not counted as done;
			// only a successful onConfigureFinish sets it back to true.
			Utility.setPreferenceIsConfigure(this, false);
			loadConfigure();
		}
	}

	private void loadConfigure() {
		configureTool = new LoadConfigureTool(
				(ProgressBar) findViewById(R.id.progressBarLoadConfigure),
				(TextView) findViewById(R.id.textViewLoadConfigure), this);
		// Steps are registered in this order, and the returned fractions grow with it: 0.2, 0.3,
		// 0.4, 0.5, 0.6, 0.8, 1.0.
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_database);
			}

			@Override
			public float doConfigure() {
				// Opening and closing the adapter once here is the whole database step; it also
				// resets offline mode to off on every full setup run.
				Utility.setPreferenceIsOfflineMode(LoadActivity.this, false);
				TrackerDbAdapter trackerDB = TrackerDbAdapter
						.getInstance(LoadActivity.this);
				trackerDB.open();
				trackerDB.close();
				return 0.2f;
			}
		});
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_services);
			}

			@Override
			public float doConfigure() {
				// Both branches start the same TrackerServices class explicitly through setClass;
				// only the action string differs, chosen by the foreground-services preference.
				if (Utility.getPreferenceForegroundServices(LoadActivity.this)) {
					final Intent intent = new Intent(
							"com.pelsavo.tracker.FOREGROUND");
					intent.setClass(LoadActivity.this, TrackerServices.class);
					LoadActivity.this.startService(intent);
				} else {
					final Intent intent = new Intent(
							"com.pelsavo.tracker.BACKGROUND");
					intent.setClass(LoadActivity.this, TrackerServices.class);
					LoadActivity.this.startService(intent);
				}
				return 0.3f;
			}
		});
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_iolayer);
			}

			@Override
			public float doConfigure() {
				IOControlLayerImpl.getInstance(LoadActivity.this)
						.bindServices();
				return 0.4f;
			}
		});
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_gateway);
			}

			@Override
			public float doConfigure() {
				IOControlLayerImpl.getInstance(LoadActivity.this)
						.getSystemIOModule().connectAllGateway(null);
				return 0.5f;
			}
		});
		// Reuses the gateway title, so the screen text does not change between the gateway step
		// and this one.
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_gateway);
			}

			@Override
			public float doConfigure() {
				ProtocolManagement.getInstance();
				MessageListenerToolImpl.getInstence();
				return 0.6f;
			}
		});
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_logtools);
			}

			@Override
			public float doConfigure() {
				// Cleanup runs only once the stored deadline has passed; on other runs this step
				// only returns its fraction.
				if (Utility.getPreferenceDeadLineCleanLog(LoadActivity.this) <= System
						.currentTimeMillis()) {
					TrackerDbAdapter trackerDB = TrackerDbAdapter
							.getInstance(LoadActivity.this);
					trackerDB.open();
					trackerDB.deleteSystemLogByTime(Utility
							.getPreferenceLogExpiredTime(LoadActivity.this));
					trackerDB.close();
					alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();
					// Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next
					// day; at 15:30 the alarm is set for the coming midnight.
					calendar.set(Calendar.HOUR_OF_DAY, 24);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					final Intent intentAlarm = new Intent();
					intentAlarm
							.setAction("com.pribenex.tracker.ALARM_ACTION");
					intentAlarm.setPackage("com.pribenex.tracker");
					final PendingIntent pendingIntent = PendingIntent
							.getBroadcast(LoadActivity.this, -1, intentAlarm, 0);
					// AlarmManager.RTC fires at wall-clock time but does not wake a sleeping
					// device; the broadcast is limited to this package through setPackage.
					alarmManager.set(AlarmManager.RTC,
							calendar.getTimeInMillis(), pendingIntent);
					// Written after the alarm is set, so a later launch before the new deadline
					// skips the cleanup.
					Utility.setPreferenceDeadLineCleanLog(LoadActivity.this);
				}
				return 0.8f;
			}
		});
		configureTool.addConfigure(new LoadConfigureTool.Configure() {
			@Override
			public String getConfigureTitle() {
				return LoadActivity.this.getResources().getString(
						R.string.text_configure_finish);
			}

			@Override
			public float doConfigure() {
				return 1.0f;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After onStop the tool is null, and the steps are set up again and run from the first.
		// When onCreate forwarded straight to another screen, onResume does not run.
		if (configureTool == null)
			loadConfigure();
		if (configureTool != null) {
			configureTool.startConfigure();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (configureTool != null) {
			configureTool.stopConfigure();
			// Dropping the tool means a later onResume sets the steps up again, and the stopped
			// thread keeps reading the flag of the dropped tool.
			configureTool = null;
		}
	}

	@Override
	public void onConfigureFinish(boolean configureStatus) {
		// A failed run does nothing here: the screen stays, and the configured flag stays false
		// from onCreate.
		if (configureStatus) {
			Utility.setPreferenceIsConfigure(this, true);
			float version = 1.21f;
			// If reading the stored version throws, version keeps 1.21f, and that value takes the
			// else branch below.
			try {
				version = Utility.getVersion(this);
			} catch (Exception ignore) {

			}
			// An older stored version opens the login screen with the release-notes extra set to
			// false; every other case opens it without the extra.
			if (version != 1.21f
					&& version < Float.parseFloat(getString(R.string.info_version))) {
				final Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("extra_releasenotes_page", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				final Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Gives every tracker with all three moving-alert flags off the default of only the second
	 * flag on, then records the current app version.
	 */
	private void updateOlderData(TrackerDbAdapter trackerDB) {
		ArrayList<TrackerProfile> trackerList = new ArrayList<TrackerProfile>();
		for (TrackerProfile profile : (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(trackerList,
				false)) {
			boolean[] flags = profile.getMovingAlertMode();
			if (!flags[0] && !flags[1] && !flags[2]) {
				profile.setMovingAlertMode(false, true, false);
				profile.saveToDataBase(this);
			}
		}
		Utility.setVersion(this,
				Float.parseFloat(getString(R.string.info_version)));
	}
}
