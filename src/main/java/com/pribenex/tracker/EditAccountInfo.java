/*
 * Edits an existing tracker profile or sets up a new one: its photo type, its name, and a phone
 * number held as a country code plus a local number. The screen's state lives in the shared
 * trackerProfile, which click handlers, IO ack listeners and the phone book dialog all change and
 * write to the database. The OK button queues progress steps on dialogProgress in this order: in
 * add mode, a step that adds the tracker to the white list and then the roster; then a
 * save-to-database step; then a step that asks the tracker for its own phone number. Each step
 * reports back through progressFinish. isEditMode, read from the launching intent, picks the path,
 * and most paths end in goToHomePage.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelsavo.ManagedActivityDialog;
import com.pelsavo.dialog.ContinueProgressDialog;
import com.pelsavo.dialog.ProgressFinish;
import com.pelsavo.dialog.ProgressInterface;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SynchronizedDataProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SyncDataCommandKey;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.dialog.DialogEditTrackerPhoneBook;
import com.pribenex.tracker.view.dialog.IconContextMenu;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;

/**
 * Holds its state in fields across the lifecycle: onCreate binds views and opens the database and
 * IO modules, onResume renders the profile once, and onDestroy closes the database.
 */
public class EditAccountInfo extends GDActivity{	
	
	// ///////////////////////////////////////////////////////////////////////////////
	// activity transport extra
	// ///////////////////////////////////////////////////////////////////////////////
	public static final String EXTRA_TRACKER_PROFILE = "extra_tracker_profile";
	/**
	 * When true, an existing profile is updated. When false, the profile is treated as a new
	 * tracker: its phone is cleared and the add-to-server step is queued.
	 */
	public static final String EXTRA_EDIT_MODE = "extra_edit_mode";
	
	// ///////////////////////////////////////////////////////////////////////////////
	// dialog id
	// ///////////////////////////////////////////////////////////////////////////////
	private static final int DIALOG_ID_CHANGE_PHOTO = 1;	
	
	// /////////////////////////////////////////////////////////////////////////////////////
	// UI element
	// /////////////////////////////////////////////////////////////////////////////////////
	private ImageView imageViewTrackerImage;
	private EditText editTextTrackerName;
	private Spinner spinnerCountry;
	private EditText editTextCountryCode;
	private EditText editTextPhoneNumber;
	private ImageView imagePhoneRefresh;
	/**
	 * Stays as laid out in edit mode and is made INVISIBLE in add mode by initData.
	 */
	private LinearLayout linearLayoutTrackerPhone;
	private LinearLayout linearLayoutTrackerPhoneBook;
	private Button buttonEditTrackerPhoneBook;
	private Button buttonOK;
	private Button buttonCancel;
	
	// /////////////////////////////////////////////////////////////////////////////////////
	// system class
	// /////////////////////////////////////////////////////////////////////////////////////
	private TrackerDbAdapter trackerDB;
	private SystemIOInterface systemIO;
	private TrackerIOInterface trackerIO;
	
	// /////////////////////////////////////////////////////////////////////////////////////
	// runtime use object
	// /////////////////////////////////////////////////////////////////////////////////////
	private TrackerProfile trackerProfile;
	/**
	 * Index i of this array, GlobalVariable.accountTypeImageIDs[i] and menu id i all mean the same
	 * photo type, which is stored as the profile's user type.
	 */
	private String[] trackerPhotoStringArray;
	/**
	 * Parallel to the spinner's positions: position p selects code p both in the spinner listener
	 * and in renderUI.
	 */
	private String[] countryCodeStringArray;
	private boolean isEditMode;
	/**
	 * Keeps renderUI from running on later resumes, so it doesn't overwrite the user's unsaved
	 * edits when the activity returns from another screen.
	 */
	private boolean isUIRendered = false;
	private AccountDataObject accountPrefObject;
	/**
	 * Menu items are added in initData, and its click listener is set in setLinstener.
	 */
	private IconContextMenu changePhotoContextMenu = new IconContextMenu(
					this, DIALOG_ID_CHANGE_PHOTO);
	private Dialog dialogChangePhoto;
	private ContinueProgressDialog dialogProgress;
	private DialogEditTrackerPhoneBook dialogEditTrackerPhone;
	
	// ///////////////////////////////////////////////////////////////////////////////////
	// tracker listener
	// ///////////////////////////////////////////////////////////////////////////////////
	private OnMessageAckListenerWithTimeOut getTrackerPhoneListener = 
		new OnMessageAckListenerWithTimeOut() {

			@Override
			public void onMessageReceiver(MessageData receiverdata) {
				dismissProgress();
				String stringPhone = receiverdata.getAckData().getString(
					MessageData.AckData.DATA_KEY_DATA_ONE.toString());
				String[] phoneNumber = parseTrackerPhone(stringPhone);
				if(phoneNumber != null) {
					trackerProfile.setPhoneNumber(phoneNumber[0] + phoneNumber[1]);
					trackerDB.updateTrackerProfile(trackerProfile);
					spinnerCountry.setSelection(
						Utility.getCountrySelectPosition(getResources().getStringArray(
							R.array.country_code_value), phoneNumber[0]));
					editTextCountryCode.setText(phoneNumber[0]);
					editTextPhoneNumber.setText(phoneNumber[1]);	
				} else {
					showDialog(R.id.DIALOG_EDIT_TRACKERPHONEBOOK);
				}
			}

			@Override
			public void onTimeOut(Command sendCommand) {
				dismissProgress();
				super.onTimeOut(sendCommand);
			}
		};
	
	// /////////////////////////////////////////////////////////////////////////////////
	// phone number entered in the phone book dialog
	// /////////////////////////////////////////////////////////////////////////////////
	String phoneNumber = "";

	// ///////////////////////////////////////////////////////////////////////////////
	// progress Listener
	// ///////////////////////////////////////////////////////////////////////////////
	private ProgressInterface addTrackerProgress = 
		new ProgressInterface() {

			@Override
			public String getProgressName() {
				return getString(R.string.progress_message_addTracker);
			}

			@Override
			public void doProgress(final ProgressFinish progressFinish) {
				// Second stage of the add step. Only OK reports success. A conflict or a missing
				// account shows its own alert, and every failure reports false and calls
				// removeAllProgress on the dialog.
				final OnSystemIOAckListener ackAddFirendToRoser = 
					new OnSystemIOAckListener() {
						@Override
						public void onRemoteReplyAck(String hashKey, RemoteServicesProtocol.ReplyACK ack, Bundle bundle) {
							switch (ack) {
							case OK:
									progressFinish.progressFinish(true);
								break;
							case REQUEST_DATA_CONFLICT:
								showAlertDialog(null, R.string.error_serverAck_friendAccountHasExist);
								progressFinish.progressFinish(false);
								dialogProgress.removeAllProgress();
								break;
							case NO_REQUEST_DATA:
								showAlertDialog(null, R.string.error_serverAck_friendAccountNotExist);
								progressFinish.progressFinish(false);
								dialogProgress.removeAllProgress();
								break;
							default:
								// Utility.ackDialogProcess handles the ack it knows about; when it
								// returns false, a generic unknown-error alert is shown.
								boolean isProcess = Utility.ackDialogProcess(EditAccountInfo.this, ack, 
										getString(R.string.dialog_message_add_tracker_fail));
								if(!isProcess) {
									showAlertDialog(null, R.string.error_Unknown);
								}
								progressFinish.progressFinish(false);
								dialogProgress.removeAllProgress();
								break;
							}

						}
					};
					
				// First stage. OK and REQUEST_DATA_CONFLICT both go on to the roster add, so a
				// tracker that is already on the white list does not fail here. The white list
				// call uses getUserName, while the roster call uses getUserNameForRemote.
				OnSystemIOAckListener ackAddFriendToWhiteList = 
					new OnSystemIOAckListener() {
						@Override
						public void onRemoteReplyAck(String hashKey, RemoteServicesProtocol.ReplyACK ack, Bundle bundle) {							
							switch (ack) {
							case OK:
							case REQUEST_DATA_CONFLICT:
								systemIO.addFriend(
										trackerProfile.getXmppAccount(), 
										trackerProfile.getUserNameForRemote(), 
										ackAddFirendToRoser);
								break;
							default:
								boolean isProcess = Utility.ackDialogProcess(EditAccountInfo.this, 
										ack, getString(R.string.dialog_message_add_tracker_fail) + "\n");
								if(!isProcess) {
									showAlertDialog(null, R.string.error_Unknown);
								}
								progressFinish.progressFinish(false);
								dialogProgress.removeAllProgress();
								break;
							} 
						}
					};	
				
				// Starts the chain; progressFinish is only reached from the ack listeners above.
				systemIO.addFriendIntoWhiteList(
						trackerProfile.getXmppAccount(),
						trackerProfile.getUserName(),
						ackAddFriendToWhiteList);
			}
		};
		
	private ProgressInterface saveToDataBaseProgress = 
		new ProgressInterface() {

			@Override
			public String getProgressName() {
				return getString(R.string.progress_message_saveDataBase);
			}

			@Override
			public void doProgress(ProgressFinish progressFinish) {
				// In edit mode the existing row is updated and the nickname is sent to the server
				// when logged in. When offline, the change is stored as an unsynchronized job
				// instead.
				if(isEditMode) {
					trackerDB.updateTrackerProfile(trackerProfile);
					boolean isLogin = Utility.getPreferenceIsLogin(EditAccountInfo.this);
					if(isLogin) {
						systemIO.modifyFriendNickname(
								trackerProfile.getXmppAccount(), 
								trackerProfile.getUserNameForRemote(), 
								null);
						
					} else {
						// offline: queue the nickname change for later synchronization
						final SynchronizedDataProfile syncDataProfile = (SynchronizedDataProfile) 
							SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_SYNCDATA_PROFILE);

						syncDataProfile.setSyncDataCommandKey(SyncDataCommandKey.UPDATE_FRIEND_NICKNAME);
						syncDataProfile.setSyncDataTrackerJID(trackerProfile.getXmppAccount());
						// The stream is "jid:remoteName", for example "t@host:Car" (made-up
						// values) for JID t@host and remote name Car.
						syncDataProfile.setSyncDataStream(
							trackerProfile.getXmppAccount() + ":" + trackerProfile.getUserNameForRemote());
						syncDataProfile.setSyncDataDate(System.currentTimeMillis());
						
						trackerDB.addUnSynchronizedWorking(syncDataProfile);
					}
						
				} else {
					// In add mode a new row is created with the profile's vender ID.
					trackerDB.createTrackerProfile(trackerProfile, trackerProfile.getVenderID());
				}
				try {
					// Waits 500 ms before the step reports back.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reports true only in add mode. Edit mode reports false and then goes straight to
				// the home page.
				if(isEditMode) {
					progressFinish.progressFinish(false);
					goToHomePage();
					
				} else {
					progressFinish.progressFinish(true);
				}
				
			}
		};
		
	private ProgressInterface verifyTrackerProgress = 
		new ProgressInterface() {

			@Override
			public String getProgressName() {
				// Uses the same progress text as the save step.
				return getString(R.string.progress_message_saveDataBase);
			}

			@Override
			public void doProgress(final ProgressFinish progressFinish) {		
				
				OnMessageAckListenerWithTimeOut ackTrackerPhone = 
					new OnMessageAckListenerWithTimeOut() {

						@Override
						public void onMessageReceiver(MessageData reoceiverData) {
							// Ends the step at once; from here on, the reply leads either to the
							// home page or to the phone book dialog.
							progressFinish.progressFinish(false);
							if(reoceiverData.getAckType() != MessageData.AckType.STATE_GET_DATA) {
								showDialog(R.id.DIALOG_EDIT_TRACKERPHONEBOOK);
								return;
							}							
							String stringPhone = reoceiverData.getAckData().getString(
								MessageData.AckData.DATA_KEY_DATA_ONE.toString());
							String[] phoneNumber = null;
							// The number is parsed only when the tracker sent a non-empty string
							// and the user left the number field empty. In every other case
							// phoneNumber stays null and the phone book dialog opens.
							if(stringPhone.equals("") == false) {
								if(editTextPhoneNumber.getText().toString().equals("")) {
									phoneNumber	= parseTrackerPhone(stringPhone);
								}
							}
							if(phoneNumber != null) {
								trackerProfile.setPhoneNumber(phoneNumber[0] + phoneNumber[1]);
								trackerDB.updateTrackerProfile(trackerProfile);
								// The nickname is re-sent with null as the ack listener, so no
								// reply is handled.
								systemIO.modifyFriendNickname(
										trackerProfile.getXmppAccount(),
										trackerProfile.getUserNameForRemote(), null);
								goToHomePage();	
							} else {
								showDialog(R.id.DIALOG_EDIT_TRACKERPHONEBOOK);
							}
						}

						@Override
						public void onTimeOut(Command sendCommand) {
							super.onTimeOut(sendCommand);
							progressFinish.progressFinish(false);
							showDialog(R.id.DIALOG_EDIT_TRACKERPHONEBOOK);
						}
					};
				// Both requests are addressed by the profile's private key. In add mode a single
				// GPS fix is also requested, with no listener.
				trackerIO.getTrackerPhone(trackerProfile.getPrivateKey(), ackTrackerPhone);
				
				if(isEditMode == false) {
					trackerIO.startSingleGPS(trackerProfile.getPrivateKey(), null);
				}
				
				
			}
		};
		//---------------------------------------------------- Method ----------------------------------------------------// 
		private boolean isFirstLogin = false;
		/**
		 * Method for startActivity from this Class
		 */
		private void goToHomePage(){
			// CLEAR_TOP brings back an existing TrackerListActivity instance. The first-login flag
			// is passed on only when this screen was started with it, and finish() removes this
			// screen.
			Intent intent=new Intent(EditAccountInfo.this, TrackerListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.index_icon_account));
			if(isFirstLogin!=false)
				intent.putExtra("extra_firstlogin",true);
			startActivity(intent);
			finish();
		}
	// //////////////////////////////////////////////////////////////////////////////////
	// activity's life cycle method
	// //////////////////////////////////////////////////////////////////////////////////___
	/*
	 * (no-Javadoc) activity's onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// findViews must run before initData, because initData changes the visibility of the bound
		// layouts. Listeners are set last because they use the fields both of those fill.
		setActionBarContentView(R.layout.account_info_edit);

		// do this initial data method
		findViews();
		initData();
		setSystemServices();		
		
		// this is the UI event linstener
		setLinstener();
	}

	@Override
	protected void onStart() {
		// this is get data from database
		queryDataBase();

		// this methos use to get view service adapter
		setAdapter();
		
		// Read again on each start, so the phone book button checks the current server type.
		accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(EditAccountInfo.this);
		super.onStart();
	}

	@Override
	protected void onResume() {

		// call this method where ui changes; only once, so edits survive returning here
		if(!isUIRendered) {
			renderUI();
			isUIRendered = true;
		}
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// this method use to restore the release object
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		// save runtime data
		saveData();

		// this method is release object that none use method
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter opened in initData and drops the IO references.
		if (trackerDB != null) {
			trackerDB.close();
			trackerDB = null;
		}
		if (systemIO != null)
			systemIO = null;

		if (trackerIO != null)
			trackerIO = null;

		super.onDestroy();
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// dialog
	// /////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int whichButton) {
		// Only the phone book dialog is handled here; every dialog then goes to super.
		switch(dialog.getDialogId()) {
		case R.id.DIALOG_EDIT_TRACKERPHONEBOOK:
			phoneNumber = ((DialogEditTrackerPhoneBook)dialog).getPhoneNumber();
			// A number of four or fewer characters, such as "1234", reopens the dialog, while
			// "12345" is accepted. The reopen is posted to the main looper so it runs after this
			// callback returns.
			if(phoneNumber != null && phoneNumber.length() <= 4){
				// number too short: ask again
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(R.id.DIALOG_EDIT_TRACKERPHONEBOOK);
					}
				});
				break;
			}
			// An accepted number replaces the whole phone, with no country code split. It is then
			// saved, pushed to the server as a nickname update, and the screen leaves for the home
			// page.
			trackerProfile.setPhoneNumber(phoneNumber);
			trackerDB.updateTrackerProfile(trackerProfile);
			systemIO.modifyFriendNickname(
					trackerProfile.getXmppAccount(), 
					trackerProfile.getUserNameForRemote(), null);	
			goToHomePage();
			break;
		}
		super.dialogFinished(dialog, whichButton);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// defined Method
	// ///////////////////////////////////////////////////////////////////////////////////
	/**
	 * to initial this activity's UI element references and anything.
	 */
	private void findViews() {
		imageViewTrackerImage = (ImageView) findViewById(R.id.imageViewTrackerImage);
		editTextTrackerName = (EditText) findViewById(R.id.editTextTrackerName);
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		editTextCountryCode = (EditText) findViewById(R.id.editTextCountryCode);
		editTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
		imagePhoneRefresh = (ImageView) findViewById(R.id.imagePhoneRefresh);
		linearLayoutTrackerPhone = (LinearLayout) findViewById(R.id.LinearLayoutTrackerPhone);
		linearLayoutTrackerPhoneBook = (LinearLayout) findViewById(R.id.LinearLayoutTrackerPhoneBook);
		buttonEditTrackerPhoneBook = (Button) findViewById(R.id.buttonEditTrackerPhoneBook);		
		buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);		
	}

	private void initData() {
		// Sets the action bar's back type.
		getActionBar2().setType(ActionBar.Type.Back);
		
		if(getIntent().getBooleanExtra("extra_firstlogin", false))
			isFirstLogin=true;
		
		// Opened here and closed in onDestroy; the IO modules come from the shared
		// IOControlLayerImpl instance.
		trackerDB = TrackerDbAdapter.getInstance(this).open();
		systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
				
		trackerPhotoStringArray = getResources().getStringArray(R.array.uerTypeArray);

		int length = trackerPhotoStringArray.length;
		// One menu item per photo string; accountTypeImageIDs must have at least as many entries
		// as uerTypeArray.
		for(int i = 0; i < length; i++) {
			changePhotoContextMenu.addItem(getResources(), 
					trackerPhotoStringArray[i], 
					GlobalVariable.accountTypeImageIDs[i],
					i);
		}
		
		countryCodeStringArray = getResources().getStringArray(R.array.country_code_value);
		
		trackerProfile = (TrackerProfile) getIntent().getSerializableExtra(EXTRA_TRACKER_PROFILE);
		isEditMode = getIntent().getBooleanExtra(EXTRA_EDIT_MODE, false);
		
		// With no profile in the intent, a blank one is built from empty strings and zeros. In add
		// mode a passed-in profile has its phone cleared, so the verify step may fill the phone
		// from the tracker.
		if(trackerProfile == null) {
			trackerProfile = (TrackerProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKER_PROFILE);
			trackerProfile.readProfile(
					"", 
					"",
					"",
					"",
					"",
					0, 0);
			
		} else if(isEditMode == false){
			trackerProfile.setPhoneNumber("");
		}
		
		dialogProgress = new ContinueProgressDialog(this, 
				R.id.DIALOG_PROGRESS_TRACKER_SETTING);
		
		dialogEditTrackerPhone = new DialogEditTrackerPhoneBook(this, 
				R.id.DIALOG_EDIT_TRACKERPHONEBOOK, 0);
		
		// Registering ties each dialog to the id later passed to showDialog and compared in
		// dialogFinished.
		registerDialog(dialogProgress);
		registerDialog(dialogEditTrackerPhone);
		
		if(isEditMode) {
			
			linearLayoutTrackerPhoneBook.setVisibility(LinearLayout.VISIBLE);
		
		} else {
			
			linearLayoutTrackerPhone.setVisibility(LinearLayout.INVISIBLE);
			linearLayoutTrackerPhoneBook.setVisibility(LinearLayout.INVISIBLE);
			
		}
	}

	/**
	 * To get all data to access this activity need from the where you like to
	 * get from. notice : this method is not create new thread to help, you do
	 * it plz.
	 */
	private void queryDataBase() {

	}

	/**
	 * To set View adapter to set more data that use viewLister, like ListView,
	 * Spinner, Gallery, GridView
	 */
	private void setAdapter() {

	}

	/**
	 * To set this Activity need to access other service services
	 */
	private void setSystemServices() {

	}

	/**
	 * To set the listener event
	 */
	private void setLinstener() {
		imageViewTrackerImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Built lazily on the first click; releaseObject drops it in onStop, so it is
				// built again after a restart.
				if(dialogChangePhoto == null)
					dialogChangePhoto = changePhotoContextMenu.createMenu(
							getText(R.string.text_tracker_photo).toString());
				dialogChangePhoto.show();
			}
		});
		
		changePhotoContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {				
				// The menu id is the photo index, so it is stored directly as the user type.
				trackerProfile.setUserType(menuId);
				imageViewTrackerImage.setImageResource(GlobalVariable.accountTypeImageIDs[menuId]);
			}
		});
		
		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> paramAdapterView,
					View paramView, int paramInt, long paramLong) {
				try{
					// Copies the code for the chosen country; if the spinner has more entries than
					// codes, the exception is caught and the field is left unchanged.
					editTextCountryCode.setText(countryCodeStringArray[spinnerCountry.getSelectedItemPosition()]);
				}
				catch(ArrayIndexOutOfBoundsException e) {	
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> paramAdapterView) {
			
			}
		});
		
		imagePhoneRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the listener field getTrackerPhoneListener, which dismisses this progress
				// dialog on reply or timeout.
				showProgressDialog(R.string.progress_message_gettingTrackerPhone, true);
				trackerIO.getTrackerPhone(trackerProfile.getPrivateKey(),
						getTrackerPhoneListener);
			}
		});
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View paramView) {
						trackerProfile.setUserName(editTextTrackerName.getText().toString());
						String phoneNumber = editTextPhoneNumber.getText().toString();
						// One leading zero is dropped before the country code is prepended. For
						// example, code "44" with "07700" becomes "7700" in the field and "447700"
						// in the profile.
						if(phoneNumber.startsWith("0")){
							phoneNumber = phoneNumber.substring(1, phoneNumber.length());
							editTextPhoneNumber.setText(phoneNumber);
						}
						trackerProfile.setPhoneNumber(editTextCountryCode.getText().toString() + phoneNumber);
						
						// Clears earlier steps first, so pressing OK again doesn't stack a second
						// copy of the queue.
						dialogProgress.removeAllProgress();
						
						if(isEditMode == false)
							dialogProgress.putProgress(addTrackerProgress);
						
						dialogProgress.putProgress(saveToDataBaseProgress);
						dialogProgress.putProgress(verifyTrackerProgress);
						
						showDialog(R.id.DIALOG_PROGRESS_TRACKER_SETTING);
						
					}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
		
		buttonEditTrackerPhoneBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Private cloud accounts get an alert instead of the phone book screen.
				if(accountPrefObject != null 
						&& accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD) {
					showAlertDialog(
							getString(R.string.dialog_title_private_modifytracker),
							R.string.dialog_message_private_modifytracker);
					return;
				}
				Intent intent = new Intent(EditAccountInfo.this, DeviceInfoActivity.class);
				// The profile goes under the literal key "tracker_profile", not
				// EXTRA_TRACKER_PROFILE.
				intent.putExtra("tracker_profile", trackerProfile);
				intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, getText(R.string.text_tracker_phonebook));
				startActivity(intent);
			}
		});
	
	}

	private void renderUI() {

		// The user type must be a valid index into accountTypeImageIDs.
		imageViewTrackerImage.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);
		editTextTrackerName.setText(trackerProfile.getUserName());
		
		String tempTrackerPhone = trackerProfile.getPhoneNumber();
		// A negative index means no known code matched the stored phone. In that case the code
		// comes from the spinner's current position and the whole phone goes into the number
		// field.
		int index = Utility.searchCountryCode(countryCodeStringArray, tempTrackerPhone);
		if(index < 0) {
			editTextCountryCode.setText(countryCodeStringArray[spinnerCountry.getSelectedItemPosition()]);
			editTextPhoneNumber.setText(tempTrackerPhone);
			
		} else {
			spinnerCountry.setSelection(index);
			editTextCountryCode.setText(countryCodeStringArray[index]);
			// replace removes each occurrence of the code string from the phone, which leaves the
			// local part when the code appears only at the front.
			editTextPhoneNumber.setText(tempTrackerPhone.replace(countryCodeStringArray[index], ""));
		}
		
	}

	private void restoreObject() {

	}

	private void saveData() {

	}

	private void releaseObject() {
		// Lets the photo dialog be rebuilt on its next use.
		dialogChangePhoto = null;
	}

	/**
	 * Splits a "countryCode,number" string; returns null unless it has exactly two parts.
	 */
	private String[] parseTrackerPhone(String phoneString) {
		// "44,7700" splits into two parts and is returned. "447700" and "a,b,c" give null, and so
		// does "44,", because split drops trailing empty strings.
		String[] stringPhone = phoneString.split(",");
		if(stringPhone.length != 2) 
			return null;
		
		return stringPhone;
	}

	
}
