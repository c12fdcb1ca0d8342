/*
 * Shows a non-cancelable message with one confirm button, taking its title and message from the
 * data supplied for each showing. prepare() reads them from getDataForInit() under the DataPackage
 * TITLE and MESSAGE keys, replacing the placeholders used in create(). Clicking clears the next
 * dialog.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogVerifyFailure extends ManagedActivityDialog {
	
	AlertDialog.Builder builder;
	
	/**
	 * Non-empty placeholders make the dialog build with title and message areas, which prepare()
	 * then fills.
	 */
	String title = " ";
	String message = " ";
	Context context = null;	

	public DialogVerifyFailure(DialogManageFrameActivity callfrom, int dialogId) {
		super(callfrom, dialogId);
		context = callfrom;
	}

	@Override
	public Dialog create() {
		
		builder = new AlertDialog.Builder(context);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), this);
		builder.setCancelable(false);
		return  builder.create();
	}
	

	@Override
	public void prepare(Dialog dialog) {
		AlertDialog alertDialog = (AlertDialog)dialog;
		
		// Runs before every showing, so each display shows the latest init data rather than the
		// values set at creation.
		alertDialog.setTitle(getDataForInit().getString(DataPackage.key.TITLE.toString()));
		alertDialog.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));
		
	}
	
	@Override
	public void onClickHook(int which) 
	{
		
		switch(which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			
			setNextDialog(getNullDialog(), null);
			break;
			
		case DialogInterface.BUTTON_NEGATIVE:
			
			setNextDialog(getNullDialog(), null);
			break;
			
		}
		
	}
}
