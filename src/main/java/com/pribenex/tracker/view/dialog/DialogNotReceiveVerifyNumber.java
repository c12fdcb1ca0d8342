/*
 * Asks the user to type a verification code into an inflated text field, and checks it against the
 * key that Coder returns. create() inflates the layout and keeps the EditText that onClickHook
 * later reads, and prepare() fills the title and message from the init data. Confirm goes to
 * DIALOG_VERIFYSUCCESS with the previous dialog's data on a match, and to DIALOG_VERIFYFAILURE
 * otherwise. The neutral resend button goes to DIALOG_WAITING_VERIFYNUMBER with that same data.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.security.Coder;

public class DialogNotReceiveVerifyNumber extends ManagedActivityDialog{
    private AlertDialog.Builder builder;

    private String title = " ";
    private String infoMessage =" ";
	private Context context = null;
	
	private EditText editTextVerifyNumber;
	private View insertView;

    public DialogNotReceiveVerifyNumber(DialogManageFrameActivity callfrom, int id) {
        super(callfrom, id);
        context = callfrom;
    }

    @Override
    public Dialog create() {
        LayoutInflater factory = LayoutInflater.from(context);
		// Inflated with no parent, because the alert supplies its own container through setView.
		insertView = factory.inflate(R.layout.dialog_layout_verifynumber, null);
		
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(infoMessage);
        builder.setView(insertView);
        builder.setPositiveButton(context.getString( R.string.dialog_input_button_confirm) ,this);
        builder.setNegativeButton(context.getString( R.string.dialog_input_button_cancel) ,this);
        builder.setNeutralButton(context.getString(R.string.dialog_input_phoneisregisted_resend), this);
        builder.setCancelable(false);
        // This must happen in create(), before any click can arrive, because onClickHook reads
        // this field.
        editTextVerifyNumber = (EditText) insertView.findViewById(R.id.editTextVerifyNumber);
        return builder.create();
    }

    @Override
    public void prepare(Dialog dialog) {
		AlertDialog dialogMessage = (AlertDialog) dialog;
		dialogMessage.setTitle(getDataForInit().getString(DataPackage.key.TITLE.toString()));
		dialogMessage.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));
    }
    
    @Override
    public void onClickHook(int whichButton) {
        switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
		    // The input is trimmed and both sides are upper-cased, so " ab12 " matches a stored
		    // "AB12". The key is fetched from Coder on each click rather than cached.
		    if (editTextVerifyNumber.getText().toString().trim().toUpperCase().equals( Coder.getRandomNumberKey(context).toUpperCase())){
		        // On success the previous dialog's data is passed on; the failure branch passes
		        // null.
		        setNextDialog(R.id.DIALOG_VERIFYSUCCESS, getDataFromPrevious());
		    }else{
                setNextDialog(R.id.DIALOG_VERIFYFAILURE, null);
		    }
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancel sets no next dialog here, unlike the positive and neutral cases.
			break;
		case DialogInterface.BUTTON_NEUTRAL:
            // Resend forwards the same previous data that the success path forwards.
            setNextDialog(R.id.DIALOG_WAITING_VERIFYNUMBER, getDataFromPrevious());
            break;

		default:
			break;
		}      
    }




}
