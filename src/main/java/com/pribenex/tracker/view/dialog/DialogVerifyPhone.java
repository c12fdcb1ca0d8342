/*
 * A confirm/cancel alert step in a managed dialog chain that shows its title and message from init
 * data and decides which dialog follows. create builds a non-cancelable dialog from the
 * placeholder fields. prepare replaces that text from the init DataPackage and, if no next dialog
 * is set yet, takes one from that data. onClickHook then clears the next dialog on cancel, or
 * keeps it and passes along the previous dialog's data on confirm.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogVerifyPhone extends ManagedActivityDialog {
	
	AlertDialog.Builder builder;
	private Context context = null;
	
	/**
	 * These fields are read only by create, so setTitle and setInfoMessage affect only the text
	 * set at creation, which prepare then overwrites.
	 */
	String title = " ";
    String infoMessage = " ";
    
    public DialogVerifyPhone(DialogManageFrameActivity callfrom, int dialogID) {
        super(callfrom,dialogID);
        context = (Context)callfrom;
    }
	
	@Override
	public Dialog create() {
		 builder = new AlertDialog.Builder(context);
		 
		 builder.setTitle(title);
	     builder.setMessage(infoMessage);
		 builder.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), this);		 
		 builder.setNegativeButton(context.getString(R.string.dialog_input_button_cancel), this);
		 // Without this, the back key could close the dialog without either button reaching
		 // onClickHook.
		 builder.setCancelable(false);
		 
		 return builder.create();
	}

	@Override
	public void prepare(Dialog dialog) {
		AlertDialog alertdialog = (AlertDialog)dialog;
		
		alertdialog.setTitle(getDataForInit().getString(DataPackage.key.TITLE.toString()));
		alertdialog.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));				
	
		// A next dialog set earlier is kept; only when it still equals the null dialog is it taken
		// from the NEXT_DIALOG int in init data.
		if(getNextDialog() == getNullDialog()){
			setNextDialog(getDataForInit().getInt(DataPackage.key.NEXT_DIALOG.toString()),null);
		}
	}

	@Override
	public void onClickHook(int which) {
		switch(which)
		{	
			case Dialog.BUTTON_NEGATIVE:{
				setNextDialog(getNullDialog(),null);				
				break;
			}
			
			case Dialog.BUTTON_POSITIVE:{
				// The target is unchanged, but it now carries the data received from the previous
				// dialog.
				setNextDialog(getNextDialog(),getDataFromPrevious());
				break;
			}							
		}
	}
	
	public void setTitle(String Title){
		this.title = Title;
	};
	
	public void setInfoMessage(String messageSetInput){
		this.infoMessage = messageSetInput;
	};
}
