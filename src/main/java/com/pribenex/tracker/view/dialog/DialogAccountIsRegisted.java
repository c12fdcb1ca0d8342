/*
 * Shows a confirm/cancel alert whose title and message are supplied by the caller each time it is
 * shown. Both buttons end the dialog chain.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogAccountIsRegisted extends ManagedActivityDialog {
	
	AlertDialog.Builder builder;
	
	/**
	 * Only the starting builder text; prepare() replaces both values on every showing.
	 */
	String title =" ";
	String infoMessage = " ";

	Context context = null;

	public DialogAccountIsRegisted(DialogManageFrameActivity callfrom, int dialogID) {
		super(callfrom, dialogID);
		context = callfrom;
	}
	
	@Override
	public Dialog create() {

		builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
		.setMessage(infoMessage)
		.setPositiveButton(context.getString((R.string.dialog_input_accountisregisted_buttonpositive)), this)
		.setNegativeButton(context.getString((R.string.dialog_input_button_cancel)), this)
		.setCancelable(false);
		return builder.create();
	}

	@Override
	public void prepare(Dialog dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		// Values come from the init Bundle under the TITLE and MESSAGE keys.
		alertDialog.setTitle(getDataForInit().getString(DataPackage.key.TITLE.toString()));
		alertDialog.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));
	}

	@Override
	public void onClickHook(int buttonID) {
		// Positive and negative lead to the same place, no next dialog; any other button ID does
		// nothing.
		switch (buttonID) {
		case Dialog.BUTTON_POSITIVE:
		{
				setNextDialog(getNullDialog(),null);
			break;

		}
		case Dialog.BUTTON_NEGATIVE:
		{
			setNextDialog(getNullDialog(),null);
			break;
		}
		}
	}
	
}
