/*
 * A single-button success notice in the dialog chain. create builds a non-cancelable alert with
 * placeholder text, and prepare fills the title and message from init data. Confirming hands the
 * previous dialog's data on to the account-creating dialog.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogVerifySuccess extends ManagedActivityDialog {
	AlertDialog.Builder builder;
	
	/**
	 * Placeholders used only by create; prepare shows the TITLE and MESSAGE strings from init data
	 * instead.
	 */
	String title = " ";
	String message = " ";
	Context context = null;
	
	public DialogVerifySuccess(DialogManageFrameActivity callfrom,
			int dialogID) {
		super(callfrom, dialogID);
		context = (Context)callfrom;
	}

	@Override
	public Dialog create() {
		 builder = new AlertDialog.Builder(context);
		 
		 builder.setTitle(title);
	     builder.setMessage(message);
		 builder.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), this);		 
		 // Only a positive button is added, so confirming is the one way out of this dialog.
		 builder.setCancelable(false);
		 
		 return (Dialog)builder.create();
	}

	@Override
	public void prepare(Dialog dialog) {
		AlertDialog alertdialog = (AlertDialog)dialog;
		
		alertdialog.setTitle(getDataForInit().getString(DataPackage.key.TITLE.toString()));
		alertdialog.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));				
	}

	@Override
	public void onClickHook(int which) {
		switch(which)
		{	
			case Dialog.BUTTON_NEGATIVE:{				
				break;
			}
			
			case Dialog.BUTTON_POSITIVE:{
				// The next dialog is fixed here rather than read from init data as in the phone
				// verification dialog.
				setNextDialog(R.id.DIALOG_ACCOUNT_CREATING,getDataFromPrevious());
				break;
			}							
		}		
	}
}
