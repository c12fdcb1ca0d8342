/*
 * Asks for a phone number with a country code chosen from a spinner, in one of two modes fixed at
 * construction. Phonebook mode numbers the title by entry position and adds a cancel button;
 * tracker-phone mode shows a message and only a confirm button. The spinner starts on the
 * logged-in account's country code and copies each chosen code into editTextCountryCode. On any
 * button, onClick builds phoneNumber from the chosen code and the typed digits, or sets it to
 * empty for empty input, before handing off to the base class. Callers read the result back
 * through getPhoneNumber().
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

public class DialogEditTrackerPhoneBook extends ManagedActivityDialog {
	private DialogManageFrameActivity context = null;
	
	public static final int MODE_TRACKERPHONE = 0;
	public static final int MODE_TRACKERPHONEBOOK = 1;
	
	private View insertView;
	private String title;
	/**
	 * Stays null in phonebook mode, where create() assigns only the title.
	 */
	private String message;

	private Spinner spinnerCountryCode;
	private EditText editTextCountryCode;
	private EditText editTextPhoneNumber;
	
	/**
	 * Indexed in step with the spinner positions; both 517 and 554 read it by spinner position.
	 */
	private String[] countryCodeValues;
	
	private String phoneNumber;
	private String phoneNumberFromProfile;
	/**
	 * Zero-based and shown one-based in the title: position 0 gives "title: 1".
	 */
	private int position;
	
	private int mode;
	
	public DialogEditTrackerPhoneBook(DialogManageFrameActivity callfrom, int dialogID, int editMode) {
		super(callfrom, dialogID);
		context = callfrom;
		mode = editMode;
	}

	@Override
	public Dialog create() {
		if(mode == MODE_TRACKERPHONEBOOK) {
			title = context.getString(R.string.dialog_title_editTrackerPhonebook);
		} else {
			title = context.getString(R.string.dialog_title_editTrackerPhone);
			message =  context.getString(R.string.dialog_message_editTrackerPhone);
		}

		
		insertView = LayoutInflater.from(context).inflate(R.layout.dialog_layout_edittrackerthonebook, null);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setView(insertView);
		alertDialog.setCancelable(false);	
		alertDialog.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), this);
		if(mode == MODE_TRACKERPHONEBOOK) {
			alertDialog.setNegativeButton(context.getString(R.string.dialog_input_button_cancel), this);
		}
		
		findViewItem();
		
		countryCodeValues = context.getResources().getStringArray(R.array.country_code_value);
		// Utility.getCountrySelectPosition maps the account's stored country code to an index into
		// countryCodeValues.
		spinnerCountryCode.setSelection(Utility.getCountrySelectPosition(countryCodeValues, 
				(((AccountDataObject)Utility.getAccountLoginObject(context))).getCountryCode()));
		spinnerCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
				try {
					// A position past the end of the array is ignored, leaving the text field as
					// it was.
					editTextCountryCode.setText(countryCodeValues[position]);
				} catch(ArrayIndexOutOfBoundsException e) {}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		return alertDialog.create();
	}

	@Override
	public void prepare(Dialog dialog) {
		if(mode == MODE_TRACKERPHONEBOOK) {
			
			dialog.setTitle(title + ": " + ((position+1)));
		}
		
		// The number field is cleared every showing; a value given through setPhoneNumber is not
		// put into it.
		editTextPhoneNumber.setText("");
	}

	/**
	 * Left empty because the result is built in the onClick override below instead.
	 */
	@Override
	public void onClickHook(int buttonID) {

	}
	
	
	public void onClick(DialogInterface v, int buttonID) {
		
		// Appending "" turns the Editable into a String, so phone is never null here; an empty
		// field yields phoneNumber "".
		String phone = editTextPhoneNumber.getText()+"";
		
		if(phone == null || phone.equals("")) {
			phoneNumber = "";
			super.onClick(v, buttonID);
		} else {
			phone = Utility.striptPhoneNumber(phone);
			
			// The code value and the stripped number are joined with no separator: code value C
			// and number N give "CN".
			phoneNumber = countryCodeValues[spinnerCountryCode.getSelectedItemPosition()] + phone;
			// phoneNumber is set before the base handler runs, so anything it triggers that reads
			// getPhoneNumber() sees the new value.
			super.onClick(v, buttonID);
		}
    }
	
	
	
	
	// UI
	private void findViewItem() {
		spinnerCountryCode = (Spinner)insertView.findViewById(R.id.spinnerCountryCode);
		editTextCountryCode = (EditText)insertView.findViewById(R.id.editTextCountryCode);
		editTextPhoneNumber = (EditText)insertView.findViewById(R.id.editTextPhoneNumber);
	}

	
	/**
	 * Set by the caller before showing, because prepare() reads it to number the title.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumberFromProfile(String phoneNumberFromProfile) {
		this.phoneNumberFromProfile = phoneNumberFromProfile;
	}
	
	public String getPhoneNumberFromProfile() {
		return phoneNumberFromProfile;
	}
}
