/*
 * Screen that shows a tracker's current settings and sends changes back to it: motion sensitivity,
 * ring volume, APN, car mode (auto power-on) and silent mode, plus "find" alert and report
 * actions. onCreate wires the views, adapters, dialog and listeners, then requests the device's
 * sync data; that reply positions the spinners and toggles and sets isInitFinshed, which spinner
 * changes need before they send anything. The isDisable*Listener flags, shared between the sync
 * callback and the spinner listeners, swallow the one selection event a programmatic setSelection
 * causes, so synced values are not echoed back. Each request shows a progress dialog that its ack,
 * timeout and failure callbacks dismiss.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.TrackerStatusProfile;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.dialog.DialogSMSNotification;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

public class TrackerAdvanced extends GDActivity {

	/**
	 * Intent extra key for the serialized TrackerProfile read in initData; when the extra is
	 * absent, trackerProfile stays null and onCreate skips the initial sync.
	 */
	public static final String KEY_TRACKER_PROFILE = "KEY_TRACKER_PROFILE";
	
	/**
	 * Device volume is shown in reverse order: spinner position = MAX_VOLUME - volume, so volume 6
	 * gives position 0 and volume 4 gives position 2.
	 */
	private static final int MAX_VOLUME = 6;
	
	/**
	 * Device sensitivity codes for spinner positions 0, 1 and 2; an incoming 5 is also shown as
	 * high, and any other unknown code is shown as medium.
	 */
	private static final int VALUE_SENSITIVITY_HIGH = 6;
	private static final int VALUE_SENSITIVITY_MEDIUM = 14;
	private static final int VALUE_SENSITIVITY_LOW = 30;
	/**
	 * Loaded from resources in initData and indexed by the volume spinner position; it needs at
	 * least as many entries as volume_entire has items, or a selection indexes past its end.
	 */
	private int[] ARRAY_VOLUME_VALUE;

	private TrackerIOInterface trackerIO;

	private TrackerProfile trackerProfile;
	private TrackerStatusProfile statusProfile;

	private Spinner spinnerSensitivity;
	private Spinner spinnerVol;

	private ArrayAdapter<String> adapterSensitivity;
	private ArrayAdapter<String> adapterVol;

	private ToggleButton toggleCarMode;
	private ToggleButton toggleSilentMode;

	private Button buttonFindSend;
	private Button buttonReport;

	private TextView textStatusFW;

	private EditText editTextAPN;
	private Button buttonAPNsend;

	/**
	 * Becomes true only in the first successful sync reply; until then spinner selections send no
	 * command.
	 */
	private boolean isInitFinshed = false;
	/**
	 * Read before sending spinner changes and the find and report commands; while true, those send
	 * nothing.
	 */
	private boolean isFail = false;

	/**
	 * Last volume value sent with setRingVolume.
	 */
	private int volume = 0;

	private DialogSMSNotification dialogSMSlocating;

	/**
	 * Set just before a programmatic setSelection so the next onItemSelected (or
	 * onNothingSelected) clears it instead of sending a command.
	 */
	private boolean isDisableSensitivityListener;
	private boolean isDisableVolListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_tracker_advanced);
		findViews();
		initData();
		setSystemServices();
		setLinstener();
		// The sync request needs the profile's private key, so it runs only when a profile was
		// passed in.
		if(trackerProfile !=null)updateTrackerStatus();

	}

	@Override
	protected void onStart() {
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		saveData();
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
			orientation = getResources().getConfiguration().orientation;
		}
		if (newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
			int fsd = newConfig.hardKeyboardHidden;
		}
	}

	/**
	 * Receives the result of the SMS notice dialog opened by the APN button; progress is dismissed
	 * first whatever was chosen.
	 */
	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int which) {
		super.dialogFinished(dialog, which);
		dismissProgress();
		if (dialog.getDialogId() == R.id.DIALOG_SMS_LOCATING) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Stores the inverse of the checkbox, so a checked box turns the notice off for
				// later APN sends, which then go straight out from the button.
				Utility.setPreferenceSMSNotify(TrackerAdvanced.this,
						!((DialogSMSNotification) dialog).getChecked());
				// The APN is read from the field at confirm time, not when the button was pressed;
				// the field is cleared only after this, for both choices.
				String apn = editTextAPN.getText().toString();
				trackerIO.setAPN(trackerProfile.getPrivateKey(), apn,
						new OnMessageAckListenerWithTimeOut() {
							@Override
							public void onMessageReceiver(MessageData messageData) {
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								dismissProgress();
								super.onTimeOut(command);
							}

							@Override
							public void sendCommandFail(Command command) {
								dismissProgress();
								super.sendCommandFail(command);
							}
						});
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				((DialogSMSNotification) dialog).setChecked(false);
			}

			editTextAPN.getText().clear();
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case R.id.action_bar_refresh:
			// Re-syncs all controls; the toolbar loader is stopped at once because the progress
			// dialog shows the wait instead.
			updateTrackerStatus();
			((LoaderActionBarItem) item).setLoading(false);
			break;
		case R.id.action_bar_help:
			Utility.openHelpDocument(this,getString(R.string.uri_helpdocument_advanced));
			break;
		}
		return super.onHandleActionBarItemClick(item, position);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	private void findViews() {
		textStatusFW = (TextView) findViewById(R.id.textViewStatusFW);
		spinnerSensitivity = (Spinner) findViewById(R.id.spinnerSensitivity);
		editTextAPN = (EditText) findViewById(R.id.editTextAPN);
		buttonAPNsend = (Button) findViewById(R.id.buttonAPNsend);
		spinnerVol = (Spinner) findViewById(R.id.spinnerVol);
		buttonFindSend = (Button) findViewById(R.id.buttonFindSend);
		buttonReport = (Button) findViewById(R.id.buttonReport);
		toggleCarMode = (ToggleButton) findViewById(R.id.toggleCarMode);
		toggleSilentMode = (ToggleButton) findViewById(R.id.toggleSilentMode);
	}

	private void initData() {
		// The tracker profile and IO module are set here, before setLinstener; the listeners use
		// both.
		getActionBar2().setType(ActionBar.Type.Back);
		// Must be loaded before any volume selection can be handled.
		ARRAY_VOLUME_VALUE = getResources().getIntArray(R.array.volume_Value);
		
		trackerProfile = (TrackerProfile) getIntent().getSerializableExtra(KEY_TRACKER_PROFILE);
		// Every command on this screen goes through this IO module.
		trackerIO = IOControlLayerImpl.getInstance(TrackerAdvanced.this).getTrackerIOModule();
		
		adapterSensitivity = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.sensitivity_entire));
		adapterSensitivity
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSensitivity.setAdapter(adapterSensitivity);

		adapterVol = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.volume_entire));
		adapterVol
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerVol.setAdapter(adapterVol);

		// Registered under DIALOG_SMS_LOCATING, so showDialog with that id in the APN click opens
		// it and dialogFinished gets its result.
		dialogSMSlocating = new DialogSMSNotification(this,
				R.id.DIALOG_SMS_LOCATING);
		dialogSMSlocating.setTitle(getString(R.string.dialog_title_sms));
		dialogSMSlocating.setMessage(getString(R.string.dialog_message_sms));
		registerDialog(dialogSMSlocating);

		addActionBarItem(ActionBarItem.Type.Refresh, R.id.action_bar_refresh);
		addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
	}

	/**
	 * Requests the device status and maps it onto the controls. For example, sensitivity 14
	 * selects position 1, 5 or 6 selects 0, and 10 falls to the default, 1.
	 */
	private void updateTrackerStatus() {
		showProgressDialog(R.string.progress_message_getsyncdata, true);
		trackerIO.getSyncdata(trackerProfile.getPrivateKey(),
				new OnMessageAckListenerWithTimeOut() {
					@Override
					public void onMessageReceiver(MessageData messageData) {
						// The reply carries a TrackerStatusProfile parcel under the sync-data key.
						statusProfile = (TrackerStatusProfile) messageData.getAckData().getParcelable(
								MessageData.AckData.DATA_KEY_SYNCDATA.toString());
						int temp_sensitivity = 0;
						switch (statusProfile.getSensitivity()) {
						case 5:
						case VALUE_SENSITIVITY_HIGH:
							temp_sensitivity = 0;
							break;
						case VALUE_SENSITIVITY_MEDIUM:
							temp_sensitivity = 1;
							break;
						case VALUE_SENSITIVITY_LOW:
							temp_sensitivity = 2;
							break;
						default:
							temp_sensitivity = 1;
							break;
						}
						// If the spinner already shows the position, setSelection would report no
						// new selection, so the flag stays false; a true flag left behind would
						// swallow the user's next real choice.
						if(spinnerSensitivity.getSelectedItemPosition() == temp_sensitivity)
							isDisableSensitivityListener = false;
						else{
							isDisableSensitivityListener = true;
							spinnerSensitivity.setSelection(temp_sensitivity,true);
						}

						/** 音量靜音: value -1 , UI 第四格*/
						if(statusProfile.getVolume() < 0)
							temp_sensitivity = 3;
						else
							temp_sensitivity = MAX_VOLUME - statusProfile.getVolume();
						// temp_sensitivity is reused here for the volume position, e.g. volume 4
						// gives 6 - 4 = 2.
						if(spinnerVol.getSelectedItemPosition() == temp_sensitivity)
							isDisableVolListener = false;
						else{
							isDisableVolListener = true;
							spinnerVol.setSelection(temp_sensitivity, true);
						}
						
						// The toggles react only to clicks, so setting them from code sends no
						// command and needs no suppression flag.
						toggleCarMode.setChecked(statusProfile.isAutoBoot());
						toggleSilentMode.setChecked(statusProfile.isSilentMode());

						// Set after the controls are filled, so later spinner selections are sent
						// to the device.
						isInitFinshed = true;
						dismissProgress();
					}

					@Override
					public void onTimeOut(Command command) {
						// On timeout the controls keep whatever they showed before, and
						// isInitFinshed is left unchanged.
						Toast.makeText(TrackerAdvanced.this,getString(R.string.toast_message_syncDataFail), Toast.LENGTH_SHORT).show();
						dismissProgress();
						super.onTimeOut(command);
					}

					@Override
					public void sendCommandFail(Command command) {
						Toast.makeText(TrackerAdvanced.this,getString(R.string.toast_message_syncDataFail), Toast.LENGTH_SHORT).show();
						dismissProgress();
						super.sendCommandFail(command);
					}
				});
	}

	private void queryDataBase() {}

	private void setAdapter() {}

	private void setSystemServices() {}

	private void setLinstener() {
		spinnerSensitivity
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Consumes the single event caused by the sync's setSelection and sends
						// nothing.
						if(isDisableSensitivityListener)
							isDisableSensitivityListener = false;
						else if (isInitFinshed && !isFail) {
							int temp_sensitivity = 0;
							// Turns the spinner position back into a device code, the reverse of
							// the sync mapping; any other position returns before the progress
							// dialog is shown.
							switch (position) {
							case 0:
								temp_sensitivity = VALUE_SENSITIVITY_HIGH;
								break;
							case 1:
								temp_sensitivity = VALUE_SENSITIVITY_MEDIUM;
								break;
							case 2:
								temp_sensitivity = VALUE_SENSITIVITY_LOW;
								break;
							default:
								return;
							}
							showProgressDialog(R.string.progress_message_setting, true);
							trackerIO.setSensitivity(trackerProfile.getPrivateKey(),
									temp_sensitivity,
									new OnMessageAckListenerWithTimeOut() {
										@Override
										public void onMessageReceiver(MessageData messageData) {
											dismissProgress();
										}

										@Override
										public void onTimeOut(Command command) {
											dismissProgress();
											super.onTimeOut(command);
										}

										@Override
										public void sendCommandFail(Command command) {
											dismissProgress();
											super.sendCommandFail(command);
										}
									});
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if(isDisableSensitivityListener)
							isDisableSensitivityListener = false;
					}
				});

		buttonAPNsend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only empty text is refused here; the text is sent without any further check.
				String apn = editTextAPN.getText().toString();
				
				if (apn == null || apn.length() == 0) {
					Toast.makeText(TrackerAdvanced.this,getString(R.string.text_emptyapn), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// While the notice preference is on, the APN goes out from dialogFinished after
				// confirmation; otherwise it is sent right away.
				if (Utility.getPreferenceSMSNotify(TrackerAdvanced.this)) {
					showDialog(R.id.DIALOG_SMS_LOCATING);
				} else {
					showProgressDialog(R.string.progress_message_setting, true);
					trackerIO.setAPN(trackerProfile.getPrivateKey(), apn,
							new OnMessageAckListenerWithTimeOut() {
								@Override
								public void onMessageReceiver(MessageData messageData) {
									dismissProgress();
								}

								@Override
								public void onTimeOut(Command command) {
									dismissProgress();
									super.onTimeOut(command);
								}

								@Override
								public void sendCommandFail(Command command) {
									dismissProgress();
									super.sendCommandFail(command);
								}
							});
				}
			}
		});

		spinnerVol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

				if(isDisableVolListener)
					isDisableVolListener = false;
				else if (isInitFinshed && !isFail) {
					// The position indexes the resource array directly, so the value sent depends
					// on that array's order, not on MAX_VOLUME.
					volume = ARRAY_VOLUME_VALUE[position];
					showProgressDialog(R.string.progress_message_setting, true);
					trackerIO.setRingVolume(trackerProfile.getPrivateKey(),volume,
							new OnMessageAckListenerWithTimeOut() {
								@Override
								public void onMessageReceiver(MessageData messageData) {
									dismissProgress();
								}
		
								@Override
								public void onTimeOut(Command command) {
									dismissProgress();
									super.onTimeOut(command);
								}
	
								@Override
								public void sendCommandFail(Command command) {
									dismissProgress();
									super.sendCommandFail(command);
								}
							});
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if(isDisableVolListener)
					isDisableVolListener = false;
			}
		});

		buttonFindSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFail) {
					showProgressDialog(R.string.progress_message_setting, true);
					// Sends the alert action with the flag true; the reply only dismisses
					// progress.
					trackerIO.actionAlert(
							trackerProfile.getPrivateKey(),
							true, new OnMessageAckListenerWithTimeOut() {
								@Override
								public void onMessageReceiver(MessageData messageData) {
									dismissProgress();
								}

								@Override
								public void onTimeOut(Command command) {
									dismissProgress();
									super.onTimeOut(command);
								}

								@Override
								public void sendCommandFail(Command command) {
									dismissProgress();
									super.sendCommandFail(command);
								}
							});
				}
			}
		});

		buttonReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isFail) {
					showProgressDialog(R.string.progress_message_setting, true);
					// Reports differ from the other commands: ack and timeout each show a result
					// dialog, a send failure shows none, and the wait message is updated with the
					// remaining time.
					trackerIO.actionReport(
									trackerProfile.getPrivateKey(),
									new OnMessageAckListenerWithTimeOut() {
										@Override
										public void onMessageReceiver(MessageData messageData) {
											dismissProgress();
											showAlertDialog("",getString(R.string.dialog_message_reportSuccess));
										}

										@Override
										public void onTimeOut(Command command) {
											dismissProgress();
											showAlertDialog("",getString(R.string.dialog_message_reportFail));
											super.onTimeOut(command);
										}

										@Override
										public void sendCommandFail(Command command) {
											dismissProgress();
											super.sendCommandFail(command);
										}

										@Override
										public void onRamainTimeUpdate(int remainTime) {
											// Each update replaces the progress message with the
											// waiting text followed by the remaining-time number.
											showProgressDialog(getString(R.string.progress_message_waitReport)+remainTime);
											super.onRamainTimeUpdate(remainTime);
										}
									});
				}
			}
		});

		// The toggle has already flipped when the click arrives, so the new state is sent; on
		// timeout or failure the toggle is set back to the old value, and that setChecked call
		// does not re-trigger this click listener.
		toggleCarMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final boolean _isChecked = toggleCarMode.isChecked();
				showProgressDialog(R.string.progress_message_setting, true);
				trackerIO.setAutoPowerON(
								trackerProfile.getPrivateKey(), _isChecked,
								new OnMessageAckListenerWithTimeOut() {
									@Override
									public void onMessageReceiver(MessageData messageData) {
										dismissProgress();
									}

									@Override
									public void onTimeOut(Command command) {
										toggleCarMode.setChecked(!_isChecked);
										Toast.makeText(
												TrackerAdvanced.this,
												getResources()
														.getString(
																R.string.toast_message_cmdTimeout),
												Toast.LENGTH_SHORT).show();
										dismissProgress();
										super.onTimeOut(command);
									}

									@Override
									public void sendCommandFail(Command command) {
										toggleCarMode.setChecked(!_isChecked);
										Toast.makeText(
												TrackerAdvanced.this,
												getResources()
														.getString(
																R.string.toast_message_cmdFail),
												Toast.LENGTH_SHORT).show();
										dismissProgress();
										super.sendCommandFail(command);
									}
								});

			}
		});

		// Same send-and-revert pattern as car mode: the shown state is kept on ack and restored on
		// timeout or failure, each with its own toast.
		toggleSilentMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final boolean _isChecked = toggleSilentMode.isChecked();
				showProgressDialog(R.string.progress_message_setting, true);
				trackerIO.setSilentmode(trackerProfile.getPrivateKey(),
						_isChecked, new OnMessageAckListenerWithTimeOut() {
							@Override
							public void onMessageReceiver(MessageData messageData) {
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								toggleSilentMode.setChecked(!_isChecked);
								Toast.makeText(
										TrackerAdvanced.this,
										getResources()
												.getString(
														R.string.toast_message_cmdTimeout),
										Toast.LENGTH_SHORT).show();
								dismissProgress();
								super.onTimeOut(command);
							}

							@Override
							public void sendCommandFail(Command command) {
								toggleSilentMode.setChecked(!_isChecked);
								Toast.makeText(
										TrackerAdvanced.this,
										getResources()
												.getString(
														R.string.toast_message_cmdFail),
										Toast.LENGTH_SHORT).show();
								dismissProgress();
								super.sendCommandFail(command);
							}
						});
			}
		});

	}

	private void renderUI() {}

	private void saveData() {}

	private void releaseObject() {}

	private void restoreObject() {}

}
