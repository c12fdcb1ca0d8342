/*
 * Drives the sign-up screen for a new account. On each resume, renderUI fills the country spinner
 * and phone field from the intent extras if both are present, and otherwise from the stored
 * account preference object. The create button checks that the phone is not empty and writes the
 * country code, phone and nickname into that preference object. It then asks the system IO module
 * whether the account is registered, and the reply code picks which managed dialog opens.
 * dialogFinished then sets the next dialog in each chain, or returns to LoginActivity.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.wizard.CreateAccountWizard;

/**
 * 
 *         註冊新帳號的Activity
 *         
 * 
 *         可帶有兩個參數(未帶入時使用preference中的資料):
 *         1.KEY_CREATE_NEWCOUNTRYCODE
 *         	>>國碼
 *         2.KEY_CREATE_NEWPHONENUMBER
 *         	>>電話號碼(無國碼)
 */

public class CreateAccountActivity extends DialogManageFrameActivity {

	/**
	 * 本頁面可帶入的參數，屬性依次為國家碼，使用者電話號碼
	 */
	public static final String KEY_CREATE_NEWCOUNTRYCODE = "KEY_CREATE_NEWCOUNTRYCODE";
	/**
	 * The extras are used only as a pair: if either one is missing, renderUI falls back to the
	 * preference data for both the country and the phone.
	 */
	public static final String KEY_CREATE_NEWPHONENUMBER = "KEY_CREATE_NEWPHONENUMBER";

	private ImageView imageViewActionBarHome;
	private Spinner spinnerCountry;
	private EditText editTextCountryCode;
	private EditText editTextUserPhone;
	private EditText editTextNickName;
	private Button buttonCreateNewAccount;
	
	private ScrollView scrollView;
	
	/**
	 * Shared state: the click handler writes it and saves it, renderUI reads it, and its
	 * getAccount() value is what the registration check sends.
	 */
	private AccountDataObject accountPrefObject;
	
	private SystemIOInterface systemIO;
	/**
	 * Holds the country codes by spinner position, and is used both to fill the code field and to
	 * map a code back to a spinner position.
	 */
	private String[] countryCodeValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_page);
		// 本程序要做的東西
		findViews();
		initData();
		setSystemServices();
		setLinstener();

	}

	// 當程式在開啟狀態時，系統將會呼叫 onStart() 和 onResume()
	// 當使用者存取，存取先前已被停止的程式，系統將會呼叫 onRestart()，然後呼叫 onStart()和 onResume()
	@Override
	protected void onStart() {
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		// This runs on every resume, so the phone field and spinner are reset from the extras or
		// the preference each time the screen returns.
		renderUI();
		super.onResume();
	}

	// 當使用者離開，系統將會呼叫 onPause()和 onStop() （按下Home等等，或者Activity容器離開可視範圍）
	// onStop()表示這個Activity已經不可視，應該釋放不必要的資源和保存必要資料
	// 如果Activity繼續回到前景，系統將會呼叫
	// onRestart()，然後onStart()和 onResume()。可以重新抓取伺服器資料，更新UI等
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
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
		super.dialogFinished(dialog, buttonId);

		// Every path below ends in dialog.showNext(), except a negative answer on the no-SMS
		// dialog, which returns early. The two cases that finish this activity still reach
		// showNext.
		switch (dialog.getDialogId()) {
		case (R.id.DIALOG_ACCOUNT_CREATING): {// "系統確認，密碼創建"
			// 確認後回到登入頁面自動登入，並導向帳號資訊頁面
			if (buttonId == Dialog.BUTTON_POSITIVE) {
				
				// CLEAR_TOP makes Android drop any activities above an existing LoginActivity. The
				// redirect extra holds a Class object, which is stored as a Serializable.
				Intent intent = new Intent(this, LoginActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("extra_auto_login", true);
				intent.putExtra("extra_redirection_page",
						ActivityAccountInfomationDetail.class);
				startActivity(intent);
				finish();
			}
		}
			break;
		case (R.id.DIALOG_ACCOUNT_IS_REGISTED): {// "該號碼已有帳戶，重新輸入號碼"
			if (buttonId == Dialog.BUTTON_POSITIVE) {
				startActivity(new Intent(this, LoginActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		}
			break;
		case (R.id.DIALOG_NOT_RECEIVE_VERIFYNUMBER): {// "收不到簡訊呢!"
			if (buttonId == Dialog.BUTTON_NEUTRAL) {
				// With a neutral answer, the waiting dialog's next dialog is set to the success
				// dialog before showNext runs.
				getDialog(R.id.DIALOG_WAITING_VERIFYNUMBER).setNextDialog(
						R.id.DIALOG_VERIFYSUCCESS, null);
			} else if (buttonId == Dialog.BUTTON_NEGATIVE) {
				// 不顯示下一個對話框
				return;
			}
		}
			break;
		// Unlike the case above, this redirect happens whatever button was pressed.
		case (R.id.DIALOG_VERIFYFAILURE): {// ！驗證碼輸入錯誤
			getDialog(R.id.DIALOG_WAITING_VERIFYNUMBER).setNextDialog(
					R.id.DIALOG_VERIFYSUCCESS, null);
		}
			break;
		}
		dialog.showNext();
	}

	private void findViews() {
		imageViewActionBarHome = (ImageView) findViewById(R.id.imageViewActionBarHome);
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		editTextCountryCode = (EditText) findViewById(R.id.editTextCountryCode);
		editTextUserPhone = (EditText) findViewById(R.id.editTextUserPhone);
		editTextNickName = (EditText) findViewById(R.id.editTextNickName);
		buttonCreateNewAccount = (Button) findViewById(R.id.buttonCreateNewAccount);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
	}

	private void initData() {
		countryCodeValues = getResources().getStringArray(
				R.array.country_code_value);
		systemIO = IOControlLayerImpl.getInstance(this)
				.getSystemIOModule();
		// 取得preference object
		accountPrefObject = (AccountDataObject) Utility
				.getAccountLoginObject(this);
		// 建精靈物件
		CreateAccountWizard wizard = new CreateAccountWizard();
		// The wizard is only a local variable; after registering its dialogs with this activity,
		// it is not kept.
		wizard.registerWizardDialog(this);
	}

	private void queryDataBase() {

	}

	private void setAdapter() {

	}

	private void setSystemServices() {

	}

	private void setLinstener() {
		buttonCreateNewAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot send several requests. It is re-enabled on an
				// empty phone or when any reply arrives.
				buttonCreateNewAccount.setEnabled(false);
				if (editTextUserPhone.getText().toString().trim().equals("")) {
					Toast.makeText(CreateAccountActivity.this,
							R.string.toast_message_emptyphone, Toast.LENGTH_SHORT)
							.show();
					buttonCreateNewAccount.setEnabled(true);
				} else {
					accountPrefObject.setCountryCode(editTextCountryCode.getText().toString().trim());
					accountPrefObject.setPhoneNumberWithOutCountryCode(editTextUserPhone.getText().toString().trim());
					// Unlike the code and phone, the nickname is stored untrimmed.
					accountPrefObject.setNickName(editTextNickName.getText().toString());
					accountPrefObject.savePreference();
					//判斷是否註冊，已註冊-->告知已註冊，未註冊-->直接註冊
					OnSystemIOAckListener ackIsAccountRegistered = new OnSystemIOAckListener() {
						
						@Override
						public void onRemoteReplyAck(
								String hashKey,
								RemoteServicesProtocol.ReplyACK ack,
								Bundle data) {
							buttonCreateNewAccount.setEnabled(true);
							// A conflict means the number already has an account, and no data
							// means it is free, so phone verification opens. Any other code goes
							// to Utility.ackDialogProcess, and a false return from it leads to a
							// generic unknown-error alert.
							switch (ack) {
							case REQUEST_DATA_CONFLICT:
								showDialog(R.id.DIALOG_ACCOUNT_IS_REGISTED);
								break;
							case NO_REQUEST_DATA:
								showDialog(R.id.DIALOG_VERIFY_PHONE);
								break;
							default:
								boolean isProcess = Utility
										.ackDialogProcess(
												CreateAccountActivity.this,
												ack, "");
								if (!isProcess) {
									showAlertDialog(null, R.string.error_Unknown);
								}
								break;
							}
						}
						@Override
						public void onRamainTimeUpdate(int second) {							
						}
					};		
					
					// The account sent here comes from the preference object that was just filled
					// and saved from the form fields.
					systemIO.isAccountRegistered(accountPrefObject.getAccount(), ackIsAccountRegistered);
				}
			}			

		});

		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// This uses the spinner's current position instead of the position argument.
					// If the array is shorter than the spinner list, for example 4 codes and 5
					// entries, picking the fifth entry throws, the exception is swallowed, and the
					// field keeps its old code.
					editTextCountryCode
							.setText(countryCodeValues[spinnerCountry
									.getSelectedItemPosition()]);
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		editTextNickName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The scroll and focus run 200 ms after the click, moving the ScrollView to its
				// bottom and putting focus back on the nickname field.
				scrollView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						editTextNickName.requestFocus();
					}
				}, 200L);
			}
		});

	}


	private void renderUI() {
		imageViewActionBarHome
				.setImageResource(R.drawable.action_bar_create_account);
		String countryCode = getIntent().getStringExtra(KEY_CREATE_NEWCOUNTRYCODE);
		String phoneNumber = getIntent().getStringExtra(KEY_CREATE_NEWPHONENUMBER);
		// Example: if only the phone extra is given, the else branch takes both the country and
		// the phone from the preference object.
		if (phoneNumber != null && countryCode != null) {
			// 使用帶入的參數
			spinnerCountry.setSelection(Utility.getCountrySelectPosition(countryCodeValues, countryCode));
			editTextUserPhone.setText(phoneNumber);
		}else{
			// 使用preference中的資料
			spinnerCountry.setSelection(Utility.getCountrySelectPosition(countryCodeValues,accountPrefObject.getCountryCode()));
			editTextUserPhone.setText(accountPrefObject.getPhoneNumber());
		}
		
		// Once a phone number has been filled in, focus moves straight to the nickname, the next
		// field to complete.
		if (!editTextUserPhone.getText().toString().equals("")) {
			editTextNickName.requestFocus();
		}

	}

	private void saveData() {

	}

	private void releaseObject() {

	}

	private void restoreObject() {

	}

}
