/*
 * Shows a non-cancelable alert with a single OK button, and ends the dialog chain when that button
 * is pressed. create() builds the alert with one-space placeholder text, and prepare() then
 * replaces the title and message with the TITLE and MESSAGE values from getDataForInit().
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

public class DialogNonSimcarddetected extends ManagedActivityDialog{
    AlertDialog.Builder builder;
    /**
     * A non-empty placeholder, so the alert is built with a title and a message that prepare() can
     * replace.
     */
    String title = " ";
    String infoMessage =" ";
    Context context = null;

    public DialogNonSimcarddetected(DialogManageFrameActivity callfrom, int id) {
        super(callfrom, id);
        context = callfrom;
    }

    @Override
    public Dialog create() {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(infoMessage);
        builder.setPositiveButton( context.getString(R.string.dialog_input_button_ok),this);
        // The back key cannot close it, so the only way out is the button handled in onClickHook.
        builder.setCancelable(false);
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
        // Positive and negative both go to getNullDialog() with no data, which ends the chain;
        // create() adds only a positive button.
        switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			setNextDialog(getNullDialog(), null);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			setNextDialog(getNullDialog(), null);
			break;

		default:
			break;
		}                  
    }
}
