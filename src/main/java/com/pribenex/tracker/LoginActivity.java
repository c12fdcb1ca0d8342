/*
 * Login screen for the tracker. It sends the user straight to the main screen when a saved
 * preference says they are already logged in or offline, and otherwise shows a form for either a
 * public-cloud login (country code and phone number) or a private-cloud login (server address,
 * port, account and password). A login runs as a chain of callbacks. loginToServer saves the
 * server settings, then reconnects the XMPP gateway. The connect acknowledgement saves and checks
 * the form and calls loginGateway. The login acknowledgement starts background work that fetches
 * account info on the public cloud, then the friend list. The friend-list acknowledgement
 * reconciles the local tracker table with the server list and then calls goToMainPage. The
 * loginState flag is shared by these listeners and by LoginStatusReceiver, which is registered in
 * onStart and unregistered in onStop. That receiver redirects only when a broadcast reports a
 * connection while no login is in progress.
 */
package com.pribenex.tracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SqlObject.SqlType;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyAccountInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyTrackerFriendInfo;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.preference.prefdata.AccountDataObject.ServerType;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.services.FollowModeService;
import com.pribenex.tracker.services.TrackerServices;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.wizard.AccountLoginWizard;

import java.util.ArrayList;

public class LoginActivity extends DialogManageFrameActivity {
	public static final String EXTRA_RELEASENOTES_PAGE = "extra_releasenotes_page";
	public static final String EXTRA_AUTO_LOGIN = "extra_auto_login";
	public static final String EXTRA_REDIRECTION_PAGE = "extra_redirection_page";
	// visiable control components
	private Button buttonLogin;
	private Button buttonOffline;
	private Button buttonCreateNewAccount;
	private ImageView imageViewActionBarHome;
	private CheckBox checkBoxAutoLogin;
	// setting spinner
	private Spinner spinnerCountry;
	// set edit text
	private EditText editTextCountryCode;
	private EditText editTextUserPhone;
	/**
	 * Values parallel to the entries of spinnerCountry, indexed by the spinner position to fill
	 * the country-code field.
	 */
	private String[] countryCodeValues;
	// non-visiable control components and variables
	private SystemIOInterface systemIO;
	/**
	 * Saved account preferences; server settings are written into it before connecting, and the
	 * form fields only after the gateway connect succeeds.
	 */
	private AccountDataObject accountPrefObject;
	private LoginStatusReceiver loginStatusReceiver;
	private TrackerDbAdapter trackerDB;
	private TelephonyManager telephonyManager;
	/**
	 * Set during tracker-list reconciliation when a newly added tracker has a phone number of four
	 * characters or fewer, and passed to TrackerActivity as an extra.
	 */
	boolean hasEmptyPhoneNumber = false;
	/**
	 * True from the moment loginToServer starts until a connect or login acknowledgement fails;
	 * while true, LoginStatusReceiver ignores status broadcasts.
	 */
	private boolean loginState;
	/**
	 * Keeps the release-notes dialog to one showing per activity instance, since onResume runs
	 * again after every pause.
	 */
	boolean isDisplayNote = true;
	/**
	 * Held as a field so extras added by accountInfoListener, such as the expired-membership flag,
	 * are still present when goToMainPage later fills in the target class and starts it.
	 */
	private Intent intentRedirectPage = new Intent();
	private OnSystemIOAckListener loginAckListener;
	private OnSystemIOAckListener friendInfoListener;
	private OnSystemIOAckListener accountInfoListener;
	private ImageView imageViewSelectServerHelp;
	private Spinner spinnerSelectServer;
	private LinearLayout linearLayoutPrivateCloud;
	private LinearLayout linearLayoutPublicCloud;
	private EditText editTextServerAddress;
	private EditText editTextServerPort;
	private EditText editTextPrivateAccount;
	private EditText editTextPrivatePassword;
	private String[] serverTypeValues;
	/**
	 * Server type chosen in spinnerSelectServer; it picks which panel is shown, which login call
	 * is made and whether account info is fetched before the friend list.
	 */
	private ServerType selectedServerType;
	
	/**
	 * Request codes that tell the two permission requests apart in onRequestPermissionsResult;
	 * only the phone-state code gets a follow-up there.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private final int REQUEST_FINE_LOCATION_PERMISSION = 102;
	@TargetApi(Build.VERSION_CODES.M)
	private void getPhoneStateWrapper() {
		// Requests READ_PHONE_STATE only when it is not yet granted; both rationale branches issue
		// the same request, so no rationale UI is shown first.
		int checkPhoneState = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (checkPhoneState!= PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
				requestPermissions(
						new String[] { Manifest.permission.READ_PHONE_STATE },
						REQUEST_CODE_ASK_PERMISSIONS);
			} else {
				requestPermissions(
								new String[] { Manifest.permission.READ_PHONE_STATE },
								REQUEST_CODE_ASK_PERMISSIONS);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void getGpsLocationWrapper()
	{
		// Requests only fine location when a rationale is due, otherwise fine and coarse together,
		// under the same request code.
		int checkFineLOcation = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		if (checkFineLOcation != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION_PERMISSION);
			} else {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_FINE_LOCATION_PERMISSION);
			}
		}
	}
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		// Cancel has no listener, so it only dismisses the dialog; OK runs the supplied listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Location is asked for after the phone-state request finishes, whatever grantResults
		// holds, so the two system prompts appear one after the other instead of at once.
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS: {
				// after the phone state request, ask for location
				getGpsLocationWrapper();
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.isServiceRun(this, TrackerServices.class);
		// A saved offline or logged-in flag skips the form entirely; CLEAR_TOP plus finish removes
		// this screen from the back stack.
		if (Utility.getPreferenceIsOfflineMode(this) || Utility.getPreferenceIsLogin(this)) {
			Intent intent = new Intent(this, TrackerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			// Views must be found before initData and setLinstener, because the listeners read and
			// write these view fields.
			setContentView(R.layout.login_page);
			findViews();
			initData();
			setSystemServices();
			setLinstener();
		}
	}
	
	@Override
	protected void onStart() {
		queryDataBase();
		setAdapter();
		setReceiver();
		// The phone-state prompt is only triggered on API 26 and above; on older releases nothing
		// here asks for it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			getPhoneStateWrapper();
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		// With the release-notes extra, auto-login is held back until the user presses OK on the
		// notes dialog, so the login progress UI does not race the dialog.
		if (getIntent().getBooleanExtra(EXTRA_RELEASENOTES_PAGE, false)) {
			if (isDisplayNote) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.info_version) + getString(R.string.text_release_note_title));
				alert.setMessage(R.string.text_release_note_content);
				alert.setNegativeButton(R.string.textOK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Auto-login fires when the saved auto-login flag is on and the
								// app is not in offline mode, or when the launching intent forces
								// it with EXTRA_AUTO_LOGIN.
								if ((Utility.getPreferenceAutoLogin(LoginActivity.this) && !Utility.getPreferenceIsOfflineMode(LoginActivity.this))
										|| getIntent().getBooleanExtra(EXTRA_AUTO_LOGIN, false)) {
									loginToServer();
								}
							}
						});
				alert.setNeutralButton(R.string.text_more_detail, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								Utility.openHelpDocument(LoginActivity.this, getString(R.string.uri_helpdocument_newfunction));
							}
						});
				alert.show();
				isDisplayNote = false;
				// Records the shown version, parsed as a float from the info_version string
				// resource, so Float.parseFloat requires that resource to be numeric text.
				Utility.setVersion(this, Float.parseFloat(getString(R.string.info_version)));
			}
		} else {
			if ((Utility.getPreferenceAutoLogin(this) && !Utility.getPreferenceIsOfflineMode(this)) || getIntent().getBooleanExtra(EXTRA_AUTO_LOGIN, false)) {
				loginToServer();
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		restoreObject();
		queryDataBase();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		// Unregistering here pairs with setReceiver in onStart, so each start/stop cycle registers
		// the receiver exactly once.
		saveData();
		releaseObject();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (loginStatusReceiver != null) {
			loginStatusReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
		super.dialogFinished(dialog, buttonId);
		// A positive answer on the phone-registering dialog starts a normal login.
		if (dialog.getDialogId() == R.id.DIALOG_PHONE_REGISTING && buttonId == Dialog.BUTTON_POSITIVE) {
			loginToServer();
		}
		if(dialog.getDialogId() == R.id.DIALOG_WAITING_VERIFYNUMBER && buttonId == Dialog.BUTTON_POSITIVE){
			try {
				TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
				// The new admin password sent for the account is the SHA-1 hash, Base64-encoded,
				// of the SIM serial number. On OK the phone-registering dialog follows, and its
				// positive button then logs in.
				systemIO.changeAdminPassword(accountPrefObject.getAccount(), Coder.encryptSHA1Base64(Utility.getSIMSerialNumber(this, false)), new OnSystemIOAckListener(){
					@Override
					public void onRemoteReplyAck(String hashKey,ReplyACK ack, Bundle bundle) {
						if(!isFinishing()){
							switch(ack){
							case OK:
								showNextDialog(R.id.DIALOG_PHONE_REGISTING, null);
								break;
							case TIMEOUT:
								break;
							default:
								boolean isProcessDEFAULT = Utility.ackDialogProcess(LoginActivity.this, ack, null);
		    					if(!isProcessDEFAULT){
		    						showAlertDialog(null, R.string.error_Unknown);}
								break;
							}
							// Timeouts fall through the switch above without handling and are
							// passed here to the two-argument ackDialogProcess instead.
							if (ack == ReplyACK.TIMEOUT) {
								Utility.ackDialogProcess(LoginActivity.this, ack);
							}
						}
					}
				});
			} catch (Exception e) {
				showAlertDialog(null, R.string.error_Unknown);
			}
			// Ends the dialog chain after the verify-number dialog so showNext below opens nothing
			// further for it.
			dialog.setNextDialog(dialog.getNullDialog(), null);
		}
		dialog.showNext();
	}

	/**
	 * Disabled while a gateway connect is pending; the connect acknowledgement re-enables them
	 * whatever its result.
	 */
	private void setButtonEnabled(boolean isEnable) {
		buttonLogin.setEnabled(isEnable);
		buttonOffline.setEnabled(isEnable);
		buttonCreateNewAccount.setEnabled(isEnable);
	}

	public void goToMainPage() {
		// The caller may name the target activity as a Class extra; without it the main tracker
		// screen is used.
		Class<?> redirectPage = (Class<?>) getIntent().getSerializableExtra(EXTRA_REDIRECTION_PAGE);
		if (redirectPage == null) {
			redirectPage = TrackerActivity.class;
		}
		intentRedirectPage.setClass(this, redirectPage);
		intentRedirectPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (redirectPage == TrackerActivity.class) {
			// The empty-list flag is only added when the login preference is set, so an offline
			// entry with no trackers does not get it.
			if (trackerDB.getTrackerCount() <= 0 && Utility.getPreferenceIsLogin(this)) {
				intentRedirectPage.putExtra("key_none_trackerinlist", true);
			}
			intentRedirectPage.putExtra("key_empty_trackerPhoneNumber", hasEmptyPhoneNumber);
		} else if (redirectPage == ActivityAccountInfomationDetail.class) {
			intentRedirectPage.putExtra("extra_flag_firstlogin", true);
		}
		startActivity(intentRedirectPage);
		finish();
	}

	public void startFollowModeServices() {
		// Starts FollowModeService only when all three hold: the saved ending time is still in the
		// future, the app is not offline, and the follow-mode enable preference is false. For
		// example, an ending time one minute ago skips the start.
		if (System.currentTimeMillis() >= Utility.getPreferenceFollowModeEndingTime(this)
				|| Utility.getPreferenceIsOfflineMode(this) || Utility.getPreferenceFollowModeIsEnable(this)) {
		} else {
			Intent intent = new Intent();
			intent.setClass(this, FollowModeService.class);
			startService(intent);
		}
	}

	private void startUnSynchronizedWorking() {
		Utility.startSynchronizedWorking(trackerDB, systemIO, this);
	}

	private void findViews() {
		buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonOffline = (Button) findViewById(R.id.buttonOffline);
		buttonCreateNewAccount = (Button) findViewById(R.id.buttonCreateNewAccount);
		imageViewActionBarHome = (ImageView) findViewById(R.id.imageViewActionBarHome);
		// private cloud
		imageViewSelectServerHelp = (ImageView) findViewById(R.id.imageViewServerHelp);
		spinnerSelectServer = (Spinner) findViewById(R.id.spinnerSelectServer);
		linearLayoutPrivateCloud = (LinearLayout) findViewById(R.id.linearLayoutPrivateCloud);
		editTextServerAddress = (EditText) findViewById(R.id.EditTextServerAddress);
		editTextServerPort = (EditText) findViewById(R.id.EditTextServerPort);
		editTextPrivateAccount = (EditText) findViewById(R.id.EditTextPrivateAccount);
		editTextPrivatePassword = (EditText) findViewById(R.id.EditTextPrivatePassword);
		// public cloud
		linearLayoutPublicCloud = (LinearLayout) findViewById(R.id.linearLayoutPublicCloud);
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		editTextCountryCode = (EditText) findViewById(R.id.editTextCountryCode);
		editTextUserPhone = (EditText) findViewById(R.id.editTextUserPhone);
		// others
		checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
	}

	private void initData() {
		countryCodeValues = getResources().getStringArray(R.array.country_code_value);
		accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(this);
		systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
		trackerDB = TrackerDbAdapter.getInstance(this);
		// The adapter is opened once here and used from both UI callbacks and background threads.
		trackerDB.open();
		AccountLoginWizard wizard = new AccountLoginWizard();
		// Registers the account login wizard dialogs with this activity so ids such as
		// DIALOG_PHONE_IS_REGISTED can be shown through showNextDialog.
		wizard.registerWizardDialog(this);
		serverTypeValues = getResources().getStringArray(R.array.select_server_value);
	}

	private void queryDataBase() {
	}

	private void setAdapter() {
	}

	private void setSystemServices() {
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	private void setReceiver() {
		// The receiver object is reused across restarts, but it is registered again on every
		// onStart.
		if (loginStatusReceiver == null) {
			loginStatusReceiver = new LoginStatusReceiver();
		}
		IntentFilter filter = new IntentFilter("com.pribenex.tracker.LOGIN_STATUS_CHANGE");
		// Only broadcasters holding the named permission can deliver this action to the receiver.
		registerReceiver(loginStatusReceiver, filter,"com.pribenex.tracker.permission.Receiver", null);
	}

	private void setLinstener() {
		buttonLogin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loginToServer();
					}
				});
		buttonOffline.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving offline mode means the next onCreate skips this screen and goes
						// straight to the main page.
						Utility.setPreferenceIsOfflineMode(LoginActivity.this,
								true);
						goToMainPage();
					}
				});
		checkBoxAutoLogin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utility.setPreferenceAutoLogin(LoginActivity.this,
								checkBoxAutoLogin.isChecked());
					}
				});
		buttonCreateNewAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Account creation needs a SIM; otherwise the current country code and phone text
				// are handed on to prefill the new-account form.
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					Toast.makeText(LoginActivity.this, R.string.toast_message_nonsimcard, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
					intent.putExtra("KEY_CREATE_NEWCOUNTRYCODE",editTextCountryCode.getText().toString());
					intent.putExtra("KEY_CREATE_NEWPHONENUMBER",editTextUserPhone.getText().toString());
					startActivity(intent);
				}
			}
		});
		spinnerCountry.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						try{
						// An out-of-range position is swallowed, leaving the code field unchanged.
						editTextCountryCode.setText(countryCodeValues[spinnerCountry.getSelectedItemPosition()]);
						} catch (ArrayIndexOutOfBoundsException e) {
					}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		friendInfoListener = new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAckInThread(String hashKey,
					ReplyACK ack, Bundle bundle) {
				// Whatever the acknowledgement, the progress dialog is closed and the main page
				// opened. OK reconciles the stored trackers with the server list, NO_REQUEST_DATA
				// clears them all, and other results leave the table as it is.
				if (!isFinishing()) {
					ArrayList<Bundle> listFromServer = bundle
							.getParcelableArrayList(ReplyTrackerFriendInfo.FRIEND_LIST
									.toString());
					switch (ack) {
					case OK:
						ArrayList<TrackerProfile> listFromDB = new ArrayList<TrackerProfile>();
						listFromDB = (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(listFromDB,
								false);
						if (listFromServer != null)
							synchronizedTrackerList(listFromDB, listFromServer);
						break;
					case NO_REQUEST_DATA:
						trackerDB.deleteAllTracker();
						break;
					}
					dismissProgress();
					goToMainPage();
				}
			}
		};
		loginAckListener = new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAck(String hashKey, ReplyACK ack,
					Bundle bundle) {
				if (!isFinishing()) {
					// Any failed login first tears down the XMPP gateway, reconnects it without a
					// listener once the disconnect succeeds, and clears loginState so status
					// broadcasts are handled again.
					if (ack != ReplyACK.OK) {
						systemIO.disconnectGateway(GatewayType.XMPP,
								new OnSystemIOAckListener() {
									@Override
									public void onRemoteReplyAck(
											String hashKey, ReplyACK ack,
											Bundle bundle) {
										if (!isFinishing()) {
											switch (ack) {
											case OK:
												systemIO.connectGateway(
														GatewayType.XMPP, null);
												break;
											}
										}
									}
								});
						loginState = false;
						dismissProgress();
					}
					switch (ack) {
					case OK:
						// The success path stamps the login time and sets the logged-in preference
						// before the background thread, so a restart during sync skips the form.
						setProgressDialogMessage(getString(R.string.progress_message_synchronizeData));
						accountPrefObject.setLastLoginTime(System
								.currentTimeMillis());
						accountPrefObject.savePreference();
						Utility.setPreferenceIsLogin(LoginActivity.this, true);
						// Database and network work runs off the UI thread. The public cloud
						// fetches account info, whose listener then requests the friend list. The
						// private cloud requests the friend list directly. Either way, the
						// friend-list listener ends the flow with goToMainPage.
						new Thread(new Runnable() {
							@Override
							public void run() {
								startFollowModeServices();
								if (trackerDB.getCountUnSynchronizedWorking() > 0)
									startUnSynchronizedWorking();
								if(selectedServerType != ServerType.PRIVATECLOUD)
								systemIO.getAccountInfo(accountInfoListener);
								else
								systemIO.getFriendInfoList(friendInfoListener);
								// Prunes logger records using the account's configured maximum
								// preservation setting.
								trackerDB.deleteLoggerRecordByTime(accountPrefObject.getLoggerMaxPreserve());
							}
						}).start();
						break;
					case NO_REQUEST_DATA:
						// An unknown account offers account creation, with the same SIM check as
						// the create-account button.
						showAlertDialogWithCancel(
								getString(R.string.dialog_title_account_exist),
								R.string.dialog_message_accountisnotexist,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int which) {
										if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
											Toast.makeText(LoginActivity.this, R.string.toast_message_nonsimcard, Toast.LENGTH_SHORT).show();
										} else {
											startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
										}
									}
								});
						break;
					case PASSWORD_FAIL:
						// A password failure on the private cloud is an ordinary login error,
						// while on the public cloud it opens the phone-is-registered wizard
						// dialog.
						if(selectedServerType == ServerType.PRIVATECLOUD){
							showAlertDialog(getString(R.string.dialog_title_private_login_fail), R.string.dialog_message_private_login_fail);
							break;
						}
						showNextDialog(R.id.DIALOG_PHONE_IS_REGISTED, null);
						break;
					default:
						boolean isProcess = Utility.ackDialogProcess(LoginActivity.this, ack, "");
    					if(!isProcess){
    						showAlertDialog(null, R.string.error_Unknown);}
					}
				}
			}
		};
		accountInfoListener = new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAck(String hashKey, ReplyACK ack,
					Bundle bundle) {
				// Only the switch is guarded by isFinishing; the friend-list request below is made
				// after every acknowledgement, so a failed account-info call still leads to
				// reconciliation and the main page.
				if (!isFinishing())
					switch (ack) {
					case OK:
						accountPrefObject.setAccountInfo(bundle
								.getBundle(ReplyAccountInfo.GET_ACCOUNT_INFO
										.toString()));
						accountPrefObject.savePreference();
						// The expired-membership flag goes into the shared redirect intent and
						// reaches the main page in goToMainPage.
						if (accountPrefObject.isNeedNoticeExpired())
							intentRedirectPage.putExtra(
									"key_expired_membership",
									true);
						break;
					default:
						Utility.ackDialogProcess(LoginActivity.this, ack);
						break;
					}
				systemIO.getFriendInfoList(friendInfoListener);
			}
		};
		spinnerSelectServer
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Each entry of serverTypeValues must be the exact name of a ServerType
						// constant, or valueOf throws IllegalArgumentException.
						selectedServerType = ServerType
								.valueOf(serverTypeValues[spinnerSelectServer
										.getSelectedItemPosition()]);
						switchLoginPanel(selectedServerType);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		imageViewSelectServerHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(
						getString(R.string.dialog_title_private_help),
						R.string.dialog_message_private_help);
			}
		});
	}

	private void renderUI() {
		// Restores the saved form state each time the screen resumes, overwriting any unsaved
		// edits.
		checkBoxAutoLogin.setChecked(Utility.getPreferenceAutoLogin(this));
		String phoneNumber = accountPrefObject.getPhoneNumber();
		String countryCode = accountPrefObject.getCountryCode();
		// With no saved country code, the SIM's country ISO picks the spinner entry through the
		// ISO-to-MCC table. If the SIM lookup throws or returns empty, the position for the empty
		// saved code is used. Phone fields are only filled from preferences when a code was saved.
		if(countryCode == null || countryCode.equals("")){
			String countryISO = null;
			try{
				TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
				countryISO = tMgr.getSimCountryIso();
			}catch(Exception e){
				spinnerCountry.setSelection(Utility.getCountrySelectPosition(
						countryCodeValues, accountPrefObject.getCountryCode()));
			}
			if(countryISO == null || countryISO.equals("")){
				spinnerCountry.setSelection(Utility.getCountrySelectPosition(
						countryCodeValues, accountPrefObject.getCountryCode()));
			}else{
				try{
					spinnerCountry.setSelection(Utility.getCountrySelectPositionByMCC(getResources().getStringArray(R.array.iso_mcc_value), countryISO));
				}catch(Exception e){}
			}
		}else{
			spinnerCountry.setSelection(Utility.getCountrySelectPosition(
					countryCodeValues, accountPrefObject.getCountryCode()));
			editTextCountryCode.setText(countryCode);
			editTextUserPhone.setText(phoneNumber);
		}
		imageViewActionBarHome.setImageResource(R.drawable.action_bar_login);
		// Selects the spinner entry whose value matches the saved server type; with no match the
		// spinner keeps its current selection.
		for (int i = 0; i < serverTypeValues.length; i++) {
			if (serverTypeValues[i].equals(accountPrefObject.getServerType()
					.toString())) {
				spinnerSelectServer.setSelection(i);
				break;
			}
		}
		selectedServerType = ServerType
				.valueOf(serverTypeValues[spinnerSelectServer
						.getSelectedItemPosition()]);
		switchLoginPanel(selectedServerType);
		editTextServerAddress.setText(accountPrefObject
				.getPrivateCloudServerAddress());
		// A stored port of 0 means none was entered, so the field is shown empty rather than as
		// "0".
		if (accountPrefObject.getPrivateCloudServerPort() == 0)
			editTextServerPort.setText("");
		else
			editTextServerPort.setText(accountPrefObject
					.getPrivateCloudServerPort() + "");
		editTextPrivateAccount
				.setText(accountPrefObject.getPrivateCloudAccount());
		editTextPrivatePassword.setText(accountPrefObject
				.getPrivateCloudPassword());
	}
	
	private void loginToServer() {
		// Server type, address and port are saved before connecting, since the connect and login
		// calls read them back from accountPrefObject; an empty port field is stored as 0.
		accountPrefObject.setServerType(selectedServerType);
		accountPrefObject
				.setPrivateCloudServerAddress(editTextServerAddress.getText()
						.toString());
		if (editTextServerPort.getText().toString().equals(""))
			accountPrefObject.setPrivateCloudServerPort(0);
		else
			accountPrefObject
					.setPrivateCloudServerPort(Integer
							.parseInt(editTextServerPort.getText().toString()));
		accountPrefObject.savePreference();
		// Set before connecting so a status broadcast arriving mid-login does not redirect early.
		loginState = true;
		OnSystemIOAckListener connectGatewayAckListener = new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAck(String hashKey, ReplyACK ack,
					Bundle bundle) {
				if (!isFinishing()) {
					setButtonEnabled(true);
					switch (ack) {
					case OK:
						// Only after a successful connect are the form fields saved and offline
						// mode cleared; the empty-field checks then read the saved values.
						accountPrefObject.setCountryCode(editTextCountryCode
								.getText().toString());
						accountPrefObject
								.setPhoneNumberWithOutCountryCode(editTextUserPhone
										.getText().toString());
						accountPrefObject
								.setPrivateCloudAccount(editTextPrivateAccount
										.getText().toString());
						accountPrefObject
								.setPrivateCloudPassword(editTextPrivatePassword
										.getText().toString());
						accountPrefObject.savePreference();
						Utility.setPreferenceIsOfflineMode(
								LoginActivity.this, false);
						// Private-cloud login needs a non-empty account and password, and uses the
						// saved address and port. Public-cloud login needs a country code and
						// phone number and logs in with the combined account.
						if (selectedServerType == ServerType.PRIVATECLOUD) {
							if (accountPrefObject.getPrivateCloudAccount()
									.equals("")) {
								showAlertDialog(null,
										R.string.dialog_message_empty_account);
								dismissProgress();
								break;
							} else if (accountPrefObject
									.getPrivateCloudPassword().equals("")) {
								showAlertDialog(null,
										R.string.dialog_message_empty_password);
								dismissProgress();
								break;
							}
							setProgressDialogMessage(getString(R.string.dialog_message_accountlogining));
							systemIO.loginGateway(
									accountPrefObject
											.getPrivateCloudServerAddress(),
									accountPrefObject
											.getPrivateCloudServerPort(),
									accountPrefObject.getPrivateCloudAccount(),
									accountPrefObject.
									getPrivateCloudPassword(),
									GatewayType.XMPP, loginAckListener);
						} else {
							if (accountPrefObject.getCountryCode().equals("")) {
								showAlertDialog(null,
										R.string.dialog_message_empty_countryCode);
								dismissProgress();
								break;
							} else if (accountPrefObject.getPhoneNumber()
									.equals("")) {
								showAlertDialog(null,
										R.string.dialog_message_empty_userPhoneNumber);
								dismissProgress();
								break;
							}
							setProgressDialogMessage(getString(R.string.dialog_message_accountlogining));
							systemIO.loginGateway(
									accountPrefObject.getAccount(),
									GatewayType.XMPP, loginAckListener);
						}
						break;
					default:
						// A failed connect clears loginState. When ackDialogProcess does not
						// handle the result, the message depends on whether the device has
						// internet.
						loginState = false;
						boolean isProcess = Utility.ackDialogProcess(LoginActivity.this, ack, "");
    					if(!isProcess){
    						if(!Utility.haveInternet(LoginActivity.this)){
    							showAlertDialog(null, R.string.error_no_internet_connection);
    						}else{
    							showAlertDialog(null, R.string.error_Unknown);
    						}
    					}
						dismissProgress();
						break;
					}
				}
			}
		};
		// Private cloud checks address and port before connecting, so an empty port (stored as 0)
		// stops here without a progress dialog. Public cloud always connects and checks its fields
		// later.
		if (selectedServerType == ServerType.PRIVATECLOUD) {
			// Check private sytem empty info
			if (accountPrefObject.getPrivateCloudServerAddress().equals("")) {
				showAlertDialog(null, R.string.dialog_message_empty_domain);
			} else if (accountPrefObject.getPrivateCloudServerPort() == 0) {
				showAlertDialog(null, R.string.dialog_message_empty_port);
			} else {
				showProgressDialog(R.string.progress_message_connectServer,
						true);
				setButtonEnabled(false);
				// The gateway is disconnected first so every attempt starts from a fresh
				// connection.
				systemIO.disconnectGateway(GatewayType.XMPP, null);
				systemIO.connectGateway(GatewayType.XMPP,
						connectGatewayAckListener);
			}
		} else {
			showProgressDialog(R.string.progress_message_connectServer, true);
			systemIO.disconnectGateway(GatewayType.XMPP, null);
			setButtonEnabled(false);	
			systemIO.connectGateway(GatewayType.XMPP, connectGatewayAckListener);
		}
	}

	/**
	 * Reconciles the stored tracker profiles with the friend list from the server. Example: server
	 * [A, B], database [A, A2, C], where A2 has the same account as A. The first database match
	 * for A is updated with the server nickname and domain, and A2 is deleted by its private key.
	 * B is missing, so a new profile is queued for adding. C is not on the server, so it is queued
	 * for deletion. Synchronized on the activity, so concurrent calls do not interleave.
	 */
	private synchronized void synchronizedTrackerList(
			ArrayList<TrackerProfile> listFromDB,
			ArrayList<Bundle> listFromServer) {
		ArrayList<SqlObject> synchronizeAddList = new ArrayList<SqlObject>();
		ArrayList<SqlObject> synchronizeDeleteList = new ArrayList<SqlObject>();
		boolean isDBHave = false;
		for (Bundle bundleData : listFromServer) {
			String account = bundleData
					.getString(RemoteServicesProtocol.ReplyTrackerFriendInfo.ACCOUNT
							.toString());
			String nickName = bundleData
					.getString(RemoteServicesProtocol.ReplyTrackerFriendInfo.NICK_NAME
							.toString());
			String xmppDomain = bundleData
					.getString(RemoteServicesProtocol.ReplyTrackerFriendInfo.DOMAIN_NAME
							.toString());
			// the first matching profile is updated, further duplicates are deleted
			for (TrackerProfile trackerProfile : listFromDB) {
				if (account.equals(trackerProfile.getXmppAccount())) {
					if (isDBHave) {
						trackerDB.deleteSingleTrackerProfile(trackerProfile
								.getPrivateKey());
					} else {
						isDBHave = true;
						trackerProfile.setUserName(nickName);
						trackerProfile.setXmppDomain(xmppDomain);
						trackerProfile.saveToDataBase(this);
					}
				}
			}
			// isDBHave is reset for each server entry so the next account starts unmatched.
			if (isDBHave)
				isDBHave = false;
			else {
				TrackerProfile newTracker = (TrackerProfile) TrackerProfile
						.createUserDataObject(SqlType.SQLOBJ_TRACKER_PROFILE);
				newTracker.readProfile(account, xmppDomain, "", "", nickName,
						0, 128);
				// Sets the flag from the new profile's phone number, four characters or fewer, so
				// the main page can react to it.
				if (newTracker.getPhoneNumber().length() <= 4)
					hasEmptyPhoneNumber = true;
				synchronizeAddList.add(newTracker);
			}
		}
		isDBHave = false;
		for (TrackerProfile trackerProfile : listFromDB) {
			for (Bundle bundleData : listFromServer) {
				String account = bundleData
						.getString(RemoteServicesProtocol.ReplyTrackerFriendInfo.ACCOUNT
								.toString());
				String nickName = bundleData
						.getString(RemoteServicesProtocol.ReplyTrackerFriendInfo.NICK_NAME
								.toString());
				// Only the account is compared here; nickName is read but not used in this loop.
				if (account.equals(trackerProfile.getXmppAccount())) {
					isDBHave = true;
					break;
				}
			}
			if (isDBHave)
				isDBHave = false;
			else
				synchronizeDeleteList.add(trackerProfile);
		}
		// The database is only touched when at least one profile is added or removed.
		if (synchronizeAddList.size() > 0 || synchronizeDeleteList.size() > 0)
			trackerDB.synchronizeTrackerProfile(synchronizeAddList,
					synchronizeDeleteList);
		if (selectedServerType == ServerType.PUBLICCLOUD) {
			if (synchronizeDeleteList.size() > 0) {
				for (SqlObject sqlObject : synchronizeDeleteList) {
					// On the public cloud, removed trackers are also taken off the server white
					// list. Accounts starting with "CT" in any letter case, such as "ct123", are
					// skipped.
					if(!((TrackerProfile) sqlObject).getXmppAccount().toUpperCase().startsWith("CT"))
						systemIO.removeFriendFromWhiteList(
							((TrackerProfile) sqlObject).getXmppAccount(),
							null);
				}
			}
		}
	}

	private void saveData() {
	}

	private void releaseObject() {
		// Nulling the field in onDestroy does not unregister; unregistering happens only here,
		// from onStop.
		if (loginStatusReceiver != null)
			unregisterReceiver(loginStatusReceiver);
	}

	private void restoreObject() {
	}
	
	private void switchLoginPanel(ServerType selectedServerType) {
		// Exactly one panel is visible: private-cloud fields for PRIVATECLOUD, phone fields for
		// any other type.
		if (selectedServerType == ServerType.PRIVATECLOUD) {
			linearLayoutPrivateCloud.setVisibility(View.VISIBLE);
			linearLayoutPublicCloud.setVisibility(View.GONE);
		} else {
			linearLayoutPrivateCloud.setVisibility(View.GONE);
			linearLayoutPublicCloud.setVisibility(View.VISIBLE);
		}
	}
	
	private class LoginStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.pribenex.tracker.LOGIN_STATUS_CHANGE")) {
				// Acts only when no login is in progress. It copies the broadcast connect state
				// into loginState, so once a broadcast reports true, later broadcasts are ignored
				// until a failure resets the flag. A true state opens the main page.
				if (!loginState) {
					loginState = intent.getBooleanExtra("extra_connect_state", false);
					if (loginState && !isFinishing()) {
						goToMainPage();
					}
				}
			}
		}
	}

}
