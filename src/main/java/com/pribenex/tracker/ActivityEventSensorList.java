/*
 * Lets the user pick which alert channels (auto call, XMPP, SMS) a tracker profile uses, editing a
 * TrackerProfile passed in through the intent extra KEY_TRACKER_PROFILE. onCreate looks up the
 * views, loads the profile, opens the shared database adapter and ticks the three check boxes from
 * the profile's mode array. Pressing OK requires at least one box to be ticked. If the profile's
 * sensor is enabled, the choice is first sent to the device and saved only after the device
 * acknowledges it; otherwise it is saved right away. The adapter opened in initData is closed in
 * onDestroy.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenex.tracker.database.DataBaseColumnDefine;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

import greendroid.app.GDActivity;

public class ActivityEventSensorList extends GDActivity implements DataBaseColumnDefine {

	// ////////public static field
	public static String KEY_TRACKER_PROFILE = "key_tracker_profile";

	// ////////////DataBase declare
	private TrackerDbAdapter trackerDB;

	// //////////////Entry Data
	TrackerProfile trackerProfile;

	// //////////////GUI Component declare
	TextView textDocument;
	TextView textViewAutoCall;
	CheckBox checkBoxAutoCall;
	TextView textViewXMPP;
	CheckBox checkBoxXMPP;
	TextView textViewSMS;
	CheckBox checkBoxSMS;
	Button buttonOK;
	Button buttonCancel;

	// //////////Operate mode declare
	private int currentSelectListID;
	private int limitTrackerCount = -1;

	// //////////system method

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_event_movingalert_setting);

		// findViews must run first: initData sets text and checked state on the view fields it
		// assigns, and would hit null fields otherwise.
		findViews();
		initData();
		setSystemServices();
		setLinstener();
	}

	@Override
	protected void onStart() {
		// queryDataBase and setAdapter have empty bodies, so the screen state comes only from
		// initData in onCreate and is not reloaded on each start.
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		super.onPostResume();
	}

	@Override
	protected void onRestart() {
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		// saveData is empty, so leaving the screen by any path other than OK persists nothing.
		saveData();
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing the reference after closing pairs with the null check in initData, which opens
		// an adapter only when none is held.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	// ///////////////private method

	private void findViews() {
		textDocument = (TextView) findViewById(R.id.textViewDocumentation);
		textViewAutoCall = (TextView) findViewById(R.id.textViewAutoCall);
		checkBoxAutoCall = (CheckBox) findViewById(R.id.checkBoxAutoCall);
		textViewXMPP = (TextView) findViewById(R.id.textViewXmpp);
		checkBoxXMPP = (CheckBox) findViewById(R.id.checkBoxXmpp);
		textViewSMS = (TextView) findViewById(R.id.textViewSMS);
		checkBoxSMS = (CheckBox) findViewById(R.id.checkBoxSMS);
		buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
	}

	/**
	 * 初始化各類物件
	 */
	private void initData() {
		// getSerializableExtra returns null when the extra is absent, and the getMovingAlertMode
		// call below would then throw.
		trackerProfile = (TrackerProfile) getIntent().getSerializableExtra(KEY_TRACKER_PROFILE);

		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(ActivityEventSensorList.this);
			trackerDB.open();
		}

		// //set notification description
		textDocument.setText(getString(R.string.text_movingAlert_notificationDescription));
		// //set checkbox items text
		textViewAutoCall.setText(getString(R.string.text_movingAlert_checkboxAutoCall));
		textViewXMPP.setText(getString(R.string.text_movingAlert_checkboxXMPP));
		textViewSMS.setText(getString(R.string.text_movingAlert_checkboxSMS));
		// //sync trackerProfile.getMovingAlertMode() to setupPage
		boolean[] trackerMode = trackerProfile.getMovingAlertMode();
		checkBoxAutoCall.setChecked(trackerMode[0]);
		checkBoxXMPP.setChecked(trackerMode[1]);
		checkBoxSMS.setChecked(trackerMode[2]);
	}

	private void setSystemServices() {
	}

	private void setLinstener() {
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With all three boxes unticked, only a toast is shown; nothing is sent or saved
				// and the screen stays open.
				if (!checkBoxAutoCall.isChecked() && !checkBoxXMPP.isChecked() && !checkBoxSMS.isChecked()) {
					Toast.makeText(ActivityEventSensorList.this,
							getString(R.string.text_movingAlert_progress_notice), Toast.LENGTH_SHORT).show();
				} else {
					if (trackerProfile.isSensorEnable()) {
						TrackerIOInterface trackerIO = IOControlLayerImpl.getInstance(ActivityEventSensorList.this)
								.getTrackerIOModule();
						AccountDataObject accountPrefObject = (AccountDataObject) Utility
								.getAccountLoginObject(ActivityEventSensorList.this);
						showProgressDialog(getString(R.string.text_progress_trackerIO_message));

						// The account is sent only when auto call is ticked; for example, XMPP
						// alone sends the private key with an empty string.
						trackerIO.setmovecall(trackerProfile.getPrivateKey(),
								checkBoxAutoCall.isChecked() ? accountPrefObject.getAccount() : "",
								new OnMessageAckListenerWithTimeOut() {
									@Override
									public void onMessageReceiver(MessageData message) {
										// The acknowledgement can arrive after the activity has
										// begun finishing, so the profile update and UI calls are
										// skipped then.
										if (!isFinishing()) {
											// The box states are read when the acknowledgement
											// arrives, not when OK was pressed.
											trackerProfile.setMovingAlertMode(checkBoxAutoCall.isChecked(),
													checkBoxXMPP.isChecked(), checkBoxSMS.isChecked());
											trackerProfile.saveToDataBase(ActivityEventSensorList.this);
											dismissProgress();
											finish();
										}

									}

									@Override
									public void onTimeOut(Command command) {
										if (!isFinishing()) {
											// On timeout the profile is not saved and the screen
											// stays open for another try; super.onTimeOut then
											// runs the listener's default handling.
											showAlertDialog(null, R.string.error_trackerAck_timeout);
											dismissProgress();
											super.onTimeOut(command);
										}
									}
								});
					} else {
						// With the sensor disabled nothing is sent to the device; the choice is
						// saved locally and the screen closes at once.
						trackerProfile.setMovingAlertMode(checkBoxAutoCall.isChecked(), checkBoxXMPP.isChecked(),
								checkBoxSMS.isChecked());
						trackerProfile.saveToDataBase(ActivityEventSensorList.this);
						finish();

					}

				}

			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards any box changes, because the profile is written only from the OK
				// handler.
				finish();
			}
		});
	}

	private void queryDataBase() {
	}

	private void setAdapter() {
	}

	private void renderUI() {
	}

	private void saveData() {
	}

	private void releaseObject() {
	}

	private void restoreObject() {
	}

}
