/*
 * Asks whether to carry on when the phone is already registered, then routes on the SIM state.
 * create() builds a non-cancelable alert with placeholder text, which prepare() replaces with
 * values from the init data. The positive button goes to DIALOG_NON_SIMCARD when TelephonyManager
 * reports no SIM, and to DIALOG_PHONE_REGISTING otherwise. Cancel ends the chain through
 * getNullDialog().
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogPhoneIsRegisted  extends ManagedActivityDialog{
    AlertDialog.Builder builder;

    String title = " ";
    String infoMessage =" ";
	private Context context = null;

    public DialogPhoneIsRegisted(DialogManageFrameActivity callfrom, int id) {
        super(callfrom, id);
        context = callfrom;
    }

    @Override
    public Dialog create() {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(infoMessage);
        builder.setPositiveButton( context.getString(R.string.dialog_input_phoneisregisted_buttonpositive),this);
        builder.setNegativeButton( context.getString( R.string.dialog_input_button_cancel) ,this);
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
        switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
            // The SIM state is read when the button is clicked, not when the dialog is created, so
            // a card removed or inserted while the dialog is open is seen.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);	
            // Only SIM_STATE_ABSENT counts as missing; any other state, such as locked or unknown,
            // still leads to registration.
            if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                setNextDialog(R.id.DIALOG_NON_SIMCARD,null);
            }			
            else setNextDialog(R.id.DIALOG_PHONE_REGISTING,null);

			break;
		case DialogInterface.BUTTON_NEGATIVE:
            setNextDialog(getNullDialog(), null);
			break;

		default:
			break;
		}
        }          
}
