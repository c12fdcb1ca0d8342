/*
 * Shows the account's trackers in a list, keeps each row's online and battery state current, and
 * lets the user add, edit, delete, reorder and command trackers. onCreate builds the database
 * handle, IO modules, dialogs, action bar and quick-action bars. onStart reloads the trackers from
 * the database and registers a status provider for them, and onResume shows either the list or the
 * empty view. Status messages reach the list through TrackerStatusProvider, whose listener posts a
 * refresh to the UI thread. Tapping a row's photo stores that row's profile in
 * currentTrackerProfile, which every quick action then reads. Adding goes through a serial-number
 * dialog or a barcode scan, then a server lookup, before the add screen opens.
 */
package com.pribenex.tracker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.DataBaseColumnDefine;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.database.sqldata.management.TrackerStatusProvider;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.MessageListenerTool;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.dialog.DialogSMSNotification;
import com.pribenex.tracker.view.dialog.DialogSerialNumber;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the trackers of the logged-in account.
 */
public class TrackerListActivity extends GDActivity implements DataBaseColumnDefine {

	/**
	 * Boolean extra. When the launching intent carries it as true, onCreate opens TrackerActivity
	 * and finishes this screen. getTrackerInfoData also puts it on the add-tracker intent while
	 * isFirstLogin is set.
	 */
	public static final String EXTRA_FLAG_FIRSTLOGIN = "extra_firstlogin";
	private ListView accountListView;
	/** Shown when there are no trackers. */
	private RelativeLayout accountEmpty;

	private AccountAdapter accountAdapter;

	/**
	 * Set in onCreate from the extra_flag_firstlogin key and read only when the add-tracker screen
	 * is opened.
	 */
	private boolean isFirstLogin = false;

	private TrackerDbAdapter trackerDB;

	/**
	 * Trackers loaded by queryDataBase and reassigned on each reload. Row positions in the
	 * adapter, intoEdit and swapItem are indexes into this list.
	 */
	private ArrayList<TrackerProfile> trackerList;
	/**
	 * Maps each tracker's XMPP account to its profile and is filled in queryDataBase.
	 */
	private HashMap<String, TrackerProfile> trackerHashMap;

	private SystemIOInterface systemIO;

	private TrackerIOInterface trackerIO;

	// request codes of the activities started for a result
	public static int REQUEST_QFC = 0;

	private DialogSerialNumber dialogSerialNumberInput;
	private DialogSMSNotification dialogSMSlocating;

	public static String SERIALNUMBER_ENCODING_TYPE = "UTF8";

	private QuickActionBar quickAction;

	private QuickAction quickActionItemFW;
	private QuickAction quickActionItemReboot;
	private QuickAction quickActionItemEditPhoneBook;
	private QuickAction quickActionItemAdvanced;

	private Button buttonHelp;

	/**
	 * Profile of the row whose photo was last tapped. The quick actions and the SMS dialog act on
	 * it, so it must be set before either is shown.
	 */
	private TrackerProfile currentTrackerProfile;

	/**
	 * Refreshes the list adapter. It is created in initData and used from onStart, onResume,
	 * activity results and the status listener, so initData must run before any of them.
	 */
	private Runnable updateAdapter;

	/**
	 * The battery level from getStatusBattery indexes this eight-entry array directly, so it must
	 * lie in 0 to 7. A larger or negative value throws ArrayIndexOutOfBoundsException in getView.
	 */
	private static final int[] batteryIcon = new int[] { R.drawable.ic_battery_0, R.drawable.ic_battery_1,
			R.drawable.ic_battery_2, R.drawable.ic_battery_3, R.drawable.ic_battery_4, R.drawable.ic_battery_5,
			R.drawable.ic_battery_6, R.drawable.ic_battery_7, };

	/**
	 * Positions of the actions in both quick-action bars, in the order initData adds them: reboot,
	 * phone book, advanced.
	 */
	private static final int INDEX_QUICK_ACTION_REBOOT = 0;
	private static final int INDEX_QUICK_ACTION_EDITPHONEBOOK = 1;
	private static final int INDEX_QUICK_ACTION_ADVANCED = 2;
	private static final int INDEX_QUICK_ACTION_CHECKFW = -1;
	/**
	 * Rebuilt on every queryDataBase. It receives status messages for each listed tracker and
	 * reports changes through statusChangeListener.
	 */
	private TrackerStatusProvider trackerStatusProvider;
	/**
	 * Message dispatcher of the tracker IO module. Callbacks keyed by each tracker's private key
	 * are registered here, and they are removed before each reload and in onDestroy.
	 */
	private MessageListenerTool trackerMessageListenerTool;
	private ActionBarItem actionBarItemSwitchToSwitchMode;
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	private byte[] payload;
	private TrackerStatusProvider.OnStatusChangeListener statusChangeListener;
	private QuickActionBar quickActionPrivate;
	private QuickActionWidget.OnQuickActionClickListener quickActionClickListener;

	/**
	 * Login preferences of the account. Its server type decides whether add, delete and edit are
	 * refused, and it supplies the maximum tracker count.
	 */
	private AccountDataObject accountPrefObject;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult tells the results apart by
	 * them, so the three values 0, 1 and 2 must stay distinct.
	 */
	public static int REQUEST_SWITCHMODE = 1;
	public static int REQUEST_DELETEMODE = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: initData and setLinstener use the views found by findViews, and the
		// click listeners also read accountPrefObject, which initData sets.
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.account_list);
		findViews();
		initData();
		setSystemServices();
		setLinstener();
		Intent intent = getIntent();
		// On a first login this screen is skipped: TrackerActivity is started and this activity
		// finishes, though the rest of onCreate still runs.
		if (intent.getBooleanExtra(EXTRA_FLAG_FIRSTLOGIN, false)) {
			intent = new Intent(TrackerListActivity.this, TrackerActivity.class);
			startActivity(intent);
			finish();
		}
		if (intent.getBooleanExtra("extra_flag_firstlogin", false)) {
			isFirstLogin = true;
		}
	}

	@Override
	protected void onStart() {
		// The list is reloaded on every start, so changes made in the edit, add or delete screens
		// show on return. setAdapter then relies on the updateAdapter created in initData.
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Chooses between the list and the empty view each time the screen comes back to the
		// front.
		renderUI();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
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

		// Releases the database handle and the list, then unhooks the status provider from the
		// message dispatcher so the dispatcher no longer holds callbacks into this activity.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}

		if (trackerList != null) {
			trackerList.clear();
			trackerList = null;
		}

		trackerMessageListenerTool.removeAllCallBack(trackerStatusProvider);
		trackerMessageListenerTool = null;
		if (trackerStatusProvider != null) {
			trackerStatusProvider.removeOnStatusChangeListener();
			trackerStatusProvider = null;
		}

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int i = this.getResources().getConfiguration().orientation;

		}

		if (newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
			int i = newConfig.hardKeyboardHidden;
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		// Add and delete are refused with an alert on a private-cloud account, while switch mode
		// is always allowed. Every click is reported as handled.
		switch (item.getItemId()) {

		case R.id.action_bar_add:
			if (accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
				showAlertDialog(getString(R.string.dialog_title_private_modifytracker),
						R.string.dialog_message_private_modifytracker);
			} else {
				addTracker();
			}
			break;
		case R.id.action_bar_delete:
			if (accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
				showAlertDialog(getString(R.string.dialog_title_private_modifytracker),
						R.string.dialog_message_private_modifytracker);
			} else {
				switchTodeleteMode();
			}
			break;
		case R.id.action_bar_switch:
			switchToSwitchMode();
			break;
		}

		return true;
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
		// Serial-number dialog, OK: shows progress and starts the server lookup.
		// getTrackerInfoData hides the progress when the reply arrives.
		if (dialog.getDialogId() == R.id.DIALOG_SERIALNUMBER_ENTER) {
			if (buttonId == DialogInterface.BUTTON_POSITIVE) {// ok
				showProgressDialog(R.string.progress_message_verifyCardNumber);
				String cardNumber = ((DialogSerialNumber) dialog).getCardNumber();
				getTrackerInfoData(cardNumber);
			}
		}

		if (dialog.getDialogId() == R.id.DIALOG_SMS_LOCATING) {
			if (buttonId == DialogInterface.BUTTON_POSITIVE) {// ok
				// The stored preference is the inverse of the checkbox. Ticking it stops this
				// dialog from opening on later offline reboots, and the reboot SMS is then sent at
				// once.
				Utility.setPreferenceSMSNotify(this, !((DialogSMSNotification) dialog).getChecked());
				Toast.makeText(this, getString(R.string.toast_message_cmdSuccees), Toast.LENGTH_LONG).show();

				// The success toast appears before the SMS is sent. The listener adds nothing
				// beyond the base timeout and failure handling.
				trackerIO.rebootBySMS(currentTrackerProfile.getPrivateKey(), 0, new OnMessageAckListenerWithTimeOut() {
					@Override
					public void onTimeOut(Command tagCommand) {
						super.onTimeOut(tagCommand);

					}

					@Override
					public void sendCommandFail(Command tagCommand) {
						super.sendCommandFail(tagCommand);

					}

					@Override
					public void onMessageReceiver(MessageData messageData) {
						if (messageData.getAckType() == com.pribenex.tracker.ioctl.protocol.MessageData.AckType.STATE_OK) {

						}
					}
				});
			} else if (buttonId == DialogInterface.BUTTON_NEGATIVE) {// cancel
				((DialogSMSNotification) dialog).setChecked(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help opens the tracker help document, and every item still goes on to the superclass.
		switch (item.getItemId()) {

		case R.id.action_bar_help:
			Utility.openHelpDocument(this, getString(R.string.uri_helpdocument_trackers));
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// result of the barcode scan
		if (requestCode == REQUEST_QFC) {
			// Scan succeeded: the scanned serial is put into the serial dialog, and addTracker
			// re-checks login and the tracker limit before showing it.
			if (resultCode == RESULT_OK) {
				String sn = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				dialogSerialNumberInput.setSerialNumberFromScan(sn, true);
				addTracker();
			} else if (resultCode == RESULT_CANCELED) {
				// Scan cancelled: after the toast the serial dialog opens directly, without
				// addTracker's login and limit checks.
				Toast.makeText(this, getString(R.string.info_scanfailure), Toast.LENGTH_LONG).show();
				showDialog(R.id.DIALOG_SERIALNUMBER_ENTER);
			}
		}
		// Switch mode saved a new order, so the list is reloaded from the database and redrawn.
		if (requestCode == REQUEST_SWITCHMODE && resultCode == RESULT_OK) {
			queryDataBase();
			updateAdapter.run();
		}

		if (requestCode == REQUEST_DELETEMODE && resultCode == RESULT_OK) {
			// The delete screen returns its status as a ReplyACK constant name. Enum.valueOf
			// throws if the extra is null or holds any other name. The status is shown through
			// ackDialogProcess, with a generic error when that handles nothing.
			String statusString = intent.getStringExtra("KEY_ERROR_EXCEPTION");
			RemoteServicesProtocol.ReplyACK status = RemoteServicesProtocol.ReplyACK.valueOf(statusString);
			boolean isProcess = Utility.ackDialogProcess(this, status, null);
			if (!isProcess) {
				showAlertDialog(null, R.string.error_Unknown);
			}
		}

	}

	/**
	 * Asks the server for the tracker with the given serial number and opens
	 * the add-tracker screen on success.
	 * 
	 * @param serialNumberStr
	 *            serial number entered by the user
	 */
	private void getTrackerInfoData(final String serialNumberStr) {

		// The reply arrives through this listener, and every branch ends in dismissProgress, which
		// closes the progress shown by dialogFinished.
		systemIO.getTrackerInfo(serialNumberStr, new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAck(String hashKey, RemoteServicesProtocol.ReplyACK status, Bundle data) {

				switch (status) {
				case OK:
					Intent intent = new Intent(TrackerListActivity.this, EditAccountInfo.class);

					// On OK the profile is built from the nested tracker-info bundle, and user
					// type 0 and device ID NONE are set as fixed values.
					TrackerProfile trackerProfile = (TrackerProfile) SqlObject
							.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE);

					// Getter Tracker Info
					Bundle bundle = data.getBundle(RemoteServicesProtocol.ReplyTrackerInfo.GET_TRACKER_INFO.toString());
					trackerProfile.setXmppAccount(bundle.getString(RemoteServicesProtocol.ReplyTrackerInfo.USERNAME.toString()));
					trackerProfile.setPhoneNumber(bundle.getString(RemoteServicesProtocol.ReplyTrackerInfo.PHONE_NUMBER.toString()));
					trackerProfile.setUserType(0);
					trackerProfile.setUserName(bundle.getString(RemoteServicesProtocol.ReplyTrackerInfo.NICKNAME.toString()));
					trackerProfile.setDeviceID("NONE");

					if (isFirstLogin) {
						intent.putExtra(EXTRA_FLAG_FIRSTLOGIN, true);
					}

					intent.putExtra("extra_tracker_profile", trackerProfile);
					intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_title_addtracker));
					startActivity(intent);

					// The serial dialog is closed only on success. On the error branches it stays
					// open behind an alert that repeats the entered number.
					dialogSerialNumberInput.getDialogInstance().dismiss();
					break;
				case CHECK_SUM_ERROR:

					showAlertDialog(getString(R.string.dialog_title_serialnumbernotfound_checkSumError), getString(R.string.dialog_message_serialnumbernotfound_checkSumError)
							+ "\n" + serialNumberStr);
					break;
				case NO_REQUEST_DATA:
					showAlertDialog(getString(R.string.dialog_title_serialnumbernotfound_formatError), getString(R.string.dialog_message_serialnumbernotfound_invalid) + "\n"
							+ serialNumberStr);
					break;
				case INVALID_ARGS:
					showAlertDialog(getString(R.string.dialog_title_serialnumbernotfound_invalid), getString(R.string.dialog_message_serialnumbernotfound_formatError) + "\n"
							+ serialNumberStr);
					break;
				default:

					// Other statuses go to the shared handler, which returns false when it has no
					// message for the status. In that case a generic error is shown.
					boolean isProcess = Utility.ackDialogProcess(TrackerListActivity.this, status, "");
					if (!isProcess) {
						showAlertDialog(null, R.string.error_Unknown);
					}
					break;
				}
				dismissProgress();
			}
		});

	}

	/**
	 * Creates the account adapter if needed and refreshes it.
	 */
	private void setAdapter() {
		// The adapter is created once per activity instance, and later starts only refresh it
		// against the reloaded list.
		if (accountAdapter == null) {
			accountAdapter = new AccountAdapter(this);
		}
		updateAdapter.run();
	}

	/**
	 * Opens the edit screen for the tracker at the given list position.
	 * 
	 * @param idx
	 *            list position
	 */
	protected void intoEdit(int idx) {
		// idx is a row position, so it indexes trackerList directly. The add path sends the same
		// profile extra without the extra_edit_mode flag.
		Intent intent = new Intent(this, EditAccountInfo.class);
		TrackerProfile trackerProfile = trackerList.get(idx);

		intent.putExtra("extra_tracker_profile", trackerProfile);
		intent.putExtra("extra_edit_mode", true);
		intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_title_editTrackerInfo));

		startActivity(intent);
	}

	private void findViews() {
		accountListView = (ListView) findViewById(R.id.accountList);
		accountEmpty = (RelativeLayout) findViewById(R.id.relativeLayoutAccountEmpty);
		buttonHelp = (Button) findViewById(R.id.buttonHelp);
	}

	/**
	 * Sets up the database, IO modules, dialogs, action bar and quick actions.
	 */
	private void initData() {

		// The database handle comes from the shared adapter instance; it is opened here and closed
		// in onDestroy.
		if (trackerDB == null) {
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}

		trackerHashMap = new HashMap<String, TrackerProfile>();

		// Both IO modules come from IOControlLayerImpl.getInstance. The message listener tool is
		// the tracker module's dispatcher, used by queryDataBase.
		systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
		trackerMessageListenerTool = IOControlLayerImpl.getInstance(this).getTrackerIOModule().getMessageListenerUtility();
		accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(this);

		// Both dialogs are registered under their ids so that showDialog and dialogFinished can
		// refer to them by R.id.
		dialogSerialNumberInput = new DialogSerialNumber(this, R.id.DIALOG_SERIALNUMBER_ENTER);
		dialogSerialNumberInput.setTitle(getString(R.string.dialog_title_serialnumber));

		dialogSMSlocating = new DialogSMSNotification(this, R.id.DIALOG_SMS_LOCATING);
		dialogSMSlocating.setTitle(getString(R.string.dialog_title_sms));
		dialogSMSlocating.setMessage(getString(R.string.dialog_message_sms));

		registerDialog(dialogSerialNumberInput);
		registerDialog(dialogSMSlocating);
		addActionBarItem(ActionBarItem.Type.Add, R.id.action_bar_add);
		addActionBarItem(ActionBarItem.Type.Trashcan, R.id.action_bar_delete);
		// The switch item has no stock type, so it is built as a normal item with its own
		// drawable.
		actionBarItemSwitchToSwitchMode = getActionBar2().newActionBarItem(NormalActionBarItem.class);
		actionBarItemSwitchToSwitchMode.setDrawable(R.drawable.action_item_switch_normal);
		addActionBarItem(actionBarItemSwitchToSwitchMode, R.id.action_bar_switch);
		// Both bars hold the same three actions. quickActionPrivate is shown for private-cloud
		// accounts and quickAction for the others, and each bar dismisses on click.
		quickAction = new QuickActionBar(this);
		quickActionPrivate = new QuickActionBar(this);
		quickAction.setDismissOnClick(true);
		quickActionPrivate.setDismissOnClick(true);

		quickActionItemFW = new QuickAction(this, R.drawable.quickaction_icon_checkfw,
				getString(R.string.text_quickaction_checkfw));

		quickActionItemReboot = new QuickAction(this, R.drawable.quickaction_icon_reboot,
				getString(R.string.text_quickaction_reboot));

		quickActionItemEditPhoneBook = new QuickAction(this, R.drawable.quickaction_icon_phonebook,
				getString(R.string.text_quickaction_phonebook));
		quickActionItemAdvanced = new QuickAction(this, R.drawable.quickaction_icon_advance,
				getString(R.string.text_quickaction_advanced));

		// The add order fixes the positions matched against the INDEX_QUICK_ACTION constants:
		// reboot 0, phone book 1, advanced 2.
		quickAction.addQuickAction(quickActionItemReboot);
		quickAction.addQuickAction(quickActionItemEditPhoneBook);
		quickAction.addQuickAction(quickActionItemAdvanced);

		quickActionPrivate.addQuickAction(quickActionItemReboot);
		quickActionPrivate.addQuickAction(quickActionItemEditPhoneBook);
		quickActionPrivate.addQuickAction(quickActionItemAdvanced);
		// This listener hands its default case to quickActionClickListener, which is assigned just
		// below. A click can only arrive after both are set.
		quickActionPrivate.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int which) {

				// The private-cloud bar offers the same three actions, so their positions are
				// handed to the public bar's listener.
				switch (which) {
				case INDEX_QUICK_ACTION_CHECKFW:
					Intent intentFW = new Intent(TrackerListActivity.this, ActivityCheckFW.class);

					intentFW.putExtra("KEY_TRACKER_PROFILE", currentTrackerProfile);
					intentFW.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getString(R.string.text_quickaction_checkfw));
					startActivity(intentFW);

					break;
				default:
					quickActionClickListener.onQuickActionClicked(widget, which);
					break;
				};
				// Each bar is dismissed, with a delay, after the click is handled.
				quickActionPrivateDismiss();
			}
		});
		// The public listener is also stored in quickActionClickListener so the private bar can
		// forward clicks to it.
		quickAction.setOnQuickActionClickListener(quickActionClickListener = new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int which) {

				switch (which) {
				case INDEX_QUICK_ACTION_CHECKFW:
					Intent intentFW = new Intent(TrackerListActivity.this, ActivityCheckFW.class);

					intentFW.putExtra("KEY_TRACKER_PROFILE", currentTrackerProfile);
					intentFW.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getString(R.string.text_quickaction_checkfw));
					startActivity(intentFW);

					break;
				case INDEX_QUICK_ACTION_REBOOT:

					// A connected tracker is rebooted over XMPP. If it is not connected, the SMS
					// dialog opens only while the preference allows it; otherwise the reboot SMS
					// is sent at once.
					if (currentTrackerProfile.isStatusConnect()) {
						// The progress stays up until the XMPP reply, a timeout or a send failure
						// ends it.
						showProgressDialog(R.string.progress_message_cmdSending);

						trackerIO.rebootByXMPP(currentTrackerProfile.getPrivateKey(), 0, new OnMessageAckListenerWithTimeOut() {
							@Override
							public void onTimeOut(Command tagCommand) {
								super.onTimeOut(tagCommand);
								dismissProgress();
								// offer to reboot by SMS instead
								showAlertDialogWithCancel(getString(R.string.dialog_title_rebootTimeout), R.string.dialog_message_rebootTimeout,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

												if (which == DialogInterface.BUTTON_POSITIVE) {
													// The fallback SMS is sent without a listener, and
													// the toast shows right after the call without
													// waiting for any acknowledgement.
													trackerIO.rebootBySMS(currentTrackerProfile.getPrivateKey(), 0, null);
													Toast.makeText(TrackerListActivity.this, getString(R.string.toast_message_cmdSuccees), Toast.LENGTH_LONG).show();
												}

											}
										});
							}

							@Override
							public void sendCommandFail(Command tagCommand) {
								super.sendCommandFail(tagCommand);
								dismissProgress();
							}

							@Override
							public void onMessageReceiver(MessageData messageData) {

								// Any reply, whatever its ack type, ends the progress and shows
								// the success toast.
								dismissProgress();
								Toast.makeText(TrackerListActivity.this, getString(R.string.toast_message_cmdSuccees), Toast.LENGTH_LONG).show();
								if (messageData.getAckType() == com.pribenex.tracker.ioctl.protocol.MessageData.AckType.STATE_OK) {

								}

							}
						});

					} else {

						if (Utility.getPreferenceSMSNotify(TrackerListActivity.this)) {
							showDialog(R.id.DIALOG_SMS_LOCATING);
						} else {
							trackerIO.rebootBySMS(currentTrackerProfile.getPrivateKey(), 0, null);
							Toast.makeText(TrackerListActivity.this, getString(R.string.toast_message_cmdSuccees), Toast.LENGTH_LONG).show();
						}
					}
					break;
				case INDEX_QUICK_ACTION_EDITPHONEBOOK:
					// The phone book, advanced and firmware screens each receive
					// currentTrackerProfile, under different extra keys.
					Intent intentPhonebook = new Intent(TrackerListActivity.this, DeviceInfoActivity.class);
					intentPhonebook.putExtra("tracker_profile", currentTrackerProfile);
					intentPhonebook.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_tracker_phonebook));
					startActivity(intentPhonebook);

					break;
				case INDEX_QUICK_ACTION_ADVANCED:
					Intent intentAdvanced = new Intent(TrackerListActivity.this, TrackerAdvanced.class);
					intentAdvanced.putExtra("KEY_TRACKER_PROFILE", currentTrackerProfile);
					intentAdvanced.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_quickaction_advanced));
					startActivity(intentAdvanced);
					break;
				}
				quickActionDismiss();
			}
		});

		// Only notifies the adapter. Callers off the UI thread post it with runOnUiThread, as the
		// status listener does.
		updateAdapter = new Runnable() {

			@Override
			public void run() {
				accountAdapter.notifyDataSetChanged();
			}
		};
	}

	private void queryDataBase() {

		// Callbacks of the previous provider are removed before a new provider replaces it, so
		// each reload leaves one set of callbacks per tracker.
		trackerMessageListenerTool.removeAllCallBack(trackerStatusProvider);

		// The current list is passed in, and the returned list replaces the field.
		trackerList = (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(trackerList, false);
		trackerStatusProvider = new TrackerStatusProvider();
		trackerStatusProvider.setTrackerList(trackerList);

		// The refresh is posted with runOnUiThread, which runs it on the UI thread whichever
		// thread reports the change.
		statusChangeListener = new TrackerStatusProvider.OnStatusChangeListener() {
			@Override
			public void onStatusChange(MessageData messageData, TrackerProfile trackerProfile) {
				runOnUiThread(updateAdapter);
			}
		};

		trackerStatusProvider.setOnStatusChangeListener(statusChangeListener);

		if (trackerList != null) {
			// Each tracker is keyed by its XMPP account in the map. It is also registered with the
			// dispatcher under its private key, and every key points at the one shared provider.
			for (TrackerProfile profile : trackerList) {
				trackerHashMap.put(profile.getXmppAccount(), profile);
				trackerMessageListenerTool.addOnMessageCallback(profile.getPrivateKey(), trackerStatusProvider);
			}
		}
		systemIO.broadcastFriendInfoState(null);
	}

	private void saveData() {

	}

	private void setSystemServices() {

	}

	private void setLinstener() {
		// item listener
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parrent, View view, int position, long id) {

				// Private-cloud accounts cannot edit trackers. For other accounts, tapping a row
				// opens the edit screen for that row.
				if (accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
					showAlertDialog(getString(R.string.dialog_title_private_modifytracker),
							R.string.dialog_message_private_modifytracker);
				} else {
					intoEdit(position);
				}

			}
		});

		buttonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.openHelpDocument(TrackerListActivity.this, getString(R.string.uri_helpdocument_trackers));
			}
		});

	}

	private void renderUI() {
		// With no trackers only the empty view is shown. The adapter is attached to the list only
		// when there is at least one tracker.
		if (trackerList != null && trackerList.size() > 0) {
			accountEmpty.setVisibility(View.GONE);
			accountListView.setAdapter(accountAdapter);
		} else {
			accountEmpty.setVisibility(View.VISIBLE);
		}
		updateAdapter.run();
	}

	private void restoreObject() {

	}

	private void releaseObject() {

	}

	/** Adapter */
	public class AccountAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int limitTrackerCount = 0;

		public AccountAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// The tracker limit is read once, when the adapter is created in the first onStart of
			// this activity instance.
			limitTrackerCount = accountPrefObject.getTrackerMax();
		}

		@Override
		public int getCount() {
			// Zero rows while no list is loaded.
			return trackerList != null ? trackerList.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself rather than the profile, and the click handlers look the
			// profile up in trackerList.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View conView, ViewGroup par) {
			final TrackerProfile trackerProfile = trackerList.get(position);

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (conView == null) {
				conView = mInflater.inflate(R.layout.account_layout, null);
				holder = new ViewHolder();
				holder.textName = (TextView) conView.findViewById(R.id.accountUserName);
				holder.textConnectStatus = (TextView) conView.findViewById(R.id.textViewConnectState);
				holder.textPhone = (TextView) conView.findViewById(R.id.accountPhoneNumber);
				holder.imageUserPhoto = (ImageView) conView.findViewById(R.id.imageUserPhoto);
				holder.imageViewStatusConnect = (ImageView) conView.findViewById(R.id.imageViewConnectStatus);
				holder.imageBatteryStatus = (ImageView) conView.findViewById(R.id.imageViewBattery);
				holder.disableItemLinearLayout = (LinearLayout) conView.findViewById(R.id.disableItemLinearLayout);
				conView.setTag(holder);
			} else {
				holder = (ViewHolder) conView.getTag();
			}

			holder.textName.setText(trackerProfile.getUserName());
			holder.textPhone.setText(trackerProfile.getPhoneNumber());

			// The connect status value becomes the level of the status icon's drawable.
			holder.imageViewStatusConnect.getDrawable().setLevel(trackerProfile.getStatusConnect());

			if (trackerProfile.isStatusConnect()) {
				holder.textConnectStatus.setText(getString(R.string.text_state_online));
			} else {
				holder.textConnectStatus.setText(getString(R.string.text_state_offline));
			}

			// The user type indexes GlobalVariable.accountTypeImageIDs directly, so it must stay
			// within that array.
			holder.imageUserPhoto.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);
			// The row position is stored on the photo and reset on every bind. The click listener
			// can then find the right profile after the row view is recycled for another position.
			holder.imageUserPhoto.setTag(new Integer(position));
			holder.imageUserPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tapped profile becomes the target of every quick action and of the SMS
					// reboot dialog.
					currentTrackerProfile = trackerList.get((Integer) v.getTag());

					if (accountPrefObject != null && accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
						quickActionPrivate.show(v);
					} else {
						quickAction.show(v);
					}

				}
			});

			holder.imageBatteryStatus.setImageResource(batteryIcon[trackerProfile.getStatusBattery()]);

			// trackers beyond the account limit are shown disabled
			if (trackerList.indexOf(trackerProfile) >= limitTrackerCount) {
				holder.disableItemLinearLayout.setVisibility(View.VISIBLE);
				holder.disableItemLinearLayout.setClickable(true);
			} else {
				holder.disableItemLinearLayout.setVisibility(View.GONE);
				holder.disableItemLinearLayout.setClickable(false);
			}

			return conView;
		}

		/**
		 * Caches the row's child views so that a recycled row skips the lookups.
		 */
		private class ViewHolder {
			TextView textPhone;
			TextView textName;
			ImageView imageUserPhoto;
			TextView textConnectStatus;
			ImageView imageViewStatusConnect;
			ImageView imageBatteryStatus;
			LinearLayout disableItemLinearLayout;
		}

		/**
		 * Swaps the list order of two trackers and saves both.
		 * 
		 * @param from
		 *            position of the first tracker
		 * @param to
		 *            position of the second tracker
		 */
		public void swapItem(int from, int to) {
			// Swaps both the stored order values and the list slots, then saves each profile.
			// Example: take row 0 with order 10 and row 2 with order 30. Afterwards row 0 holds
			// the old row-2 tracker with order 10, and row 2 holds the old row-0 tracker with
			// order 30, so the order values stay tied to positions.
			TrackerProfile accountFrom = trackerList.get(from);
			TrackerProfile accountTo = trackerList.get(to);
			long indexFrom = accountFrom.getOrderInList();
			long indexTo = accountTo.getOrderInList();

			accountFrom.setOrderInList(indexTo);
			accountTo.setOrderInList(indexFrom);
			trackerList.set(from, accountTo);
			trackerList.set(to, accountFrom);

			accountFrom.saveToDataBase(TrackerListActivity.this);
			accountTo.saveToDataBase(TrackerListActivity.this);
		}

	}

	public void addTracker() {

		// The checks run in order: logged in, then the tracker limit, then the serial dialog.
		// Example: with a limit of 5 and 5 trackers loaded, the limit alert shows and no dialog
		// opens.
		if (!Utility.getPreferenceIsLogin(this)) {

			showAlertDialog(getString(R.string.dialog_message_add_tracker_fail),
					getString(R.string.error_serverAck_noAuth));

		} else if (trackerList != null && trackerList.size() >= accountPrefObject.getTrackerMax()) {

			showAlertDialog(null, String.format(getString(R.string.error_account_limit), accountPrefObject.getTrackerMax()),
					android.R.drawable.ic_dialog_alert);

		} else {

			showDialog(R.id.DIALOG_SERIALNUMBER_ENTER);
		}
	}

	private void quickActionDismiss() {
		// Waits 500 ms on a background thread, then dismisses on the UI thread unless the activity
		// is finishing. An interrupted sleep prints the trace and dismisses at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!TrackerListActivity.this.isFinishing()) {
							quickAction.dismiss();
						}
					}
				});
			}
		}).start();
	}

	private void quickActionPrivateDismiss() {
		// Same delayed dismissal as quickActionDismiss, applied to the private-cloud bar.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!TrackerListActivity.this.isFinishing()) {
							quickActionPrivate.dismiss();
						}
					}
				});
			}
		}).start();
	}

	public void switchTodeleteMode() {
		Intent intent = new Intent(TrackerListActivity.this, UserAccountDelete.class);
		intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_title_deleteTracker));

		// A RESULT_OK return carries a status name, which onActivityResult turns into a message.
		startActivityForResult(intent, REQUEST_DELETEMODE);
	}

	public void switchToSwitchMode() {
		Intent intent = new Intent(this, UserAccountSwitch.class);
		intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_title_switchTracker));
		// The whole loaded list goes to the switch screen as a parcelable list. On RESULT_OK the
		// list is reloaded from the database rather than taken back from the result.
		intent.putParcelableArrayListExtra(UserAccountSwitch.KEY_TRACKERLIST, (ArrayList) trackerList);
		startActivityForResult(intent, REQUEST_SWITCHMODE);
	}

}
