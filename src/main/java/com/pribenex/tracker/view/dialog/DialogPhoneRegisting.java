/*
 * Shows a non-cancelable progress dialog while a request sends the logged-in account, with a
 * hashed SIM serial and a hashed device id, through the IO layer's changePassword. prepare() sets
 * the message from the init data and then starts the request. The reply listener turns the result
 * into a simulated button press: OK becomes positive, and error statuses become negative after an
 * alert. onClickHook dismisses the progress dialog, sends neutral to DIALOG_VERIFY_PHONE, and ends
 * the chain for positive and any other value.
 */
package com.pribenex.tracker.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.Utility;

public class DialogPhoneRegisting extends ManagedActivityDialog{

    ProgressDialog progress;
    String title;
    
	Activity context = null;
    public DialogPhoneRegisting(DialogManageFrameActivity callfrom, int id) {
        super(callfrom, id);
        context = callfrom;
    }

    @Override
    public Dialog create() {
        progress = new ProgressDialog(context);
        progress.setMessage(" ");
		progress.setCancelable(false);
        return progress;
    }

    @Override
    public void prepare(Dialog dialog) {
    	initData(dialog);
    	// The message is set before the request is sent, because the reply can close the dialog.
    	changeRegistPhone();
    }
    
    @Override
    public void onClickHook(int whichButton) {
		// Dismissed before routing for every button value, whether it comes from the reply
		// listener or from the exception path.
		progress.dismiss();
        switch (whichButton) {
		case DialogInterface.BUTTON_NEUTRAL:
			// Within this class, neutral is produced only by the exception handler in
			// changeRegistPhone.
			setNextDialog(R.id.DIALOG_VERIFY_PHONE, null);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			setNextDialog(getNullDialog(), null);
			break;

		// The negative presses sent by the reply listener land here and also end the chain.
		default:
			Toast.makeText(context, "\u932f\u8aa4:"+whichButton, Toast.LENGTH_LONG);
			setNextDialog(getNullDialog(), null);
			break;
		}               
    }

    private void changeRegistPhone() {
		// Each case calls onClick on this dialog with a chosen button, so all routing goes through
		// onClickHook.
		final OnSystemIOAckListener ackListener = new OnSystemIOAckListener() {
			@Override
			public void onRemoteReplyAck(String cmdHash, RemoteServicesProtocol.ReplyACK cmdStatus,Bundle args) {
			// Replies that arrive after the activity has begun finishing are dropped, so no alert
			// or next dialog is started on it.
			if ( context.isFinishing() ) return;
			  switch (cmdStatus) {
			  case OK:
				  onClick(progress, DialogInterface.BUTTON_POSITIVE);
				break;
			  case INVALID_ARGS:
				((DialogManageFrameActivity) context).showAlertDialog(null, R.string.error_change_password_fail);
					onClick(progress, DialogInterface.BUTTON_NEGATIVE);
     				break;
			  default:
				  // Any other status goes to Utility.ackDialogProcess first. When that returns
				  // false, the generic unknown-error alert is shown. Either way the dialog ends as
				  // negative.
				  boolean success = Utility.ackDialogProcess((DialogManageFrameActivity) context, cmdStatus, "");
					if(!success) ((DialogManageFrameActivity) context).showAlertDialog(null, R.string.error_Unknown);
					onClick(progress, DialogInterface.BUTTON_NEGATIVE);
					break;
			  }
			}
		  };
		  TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		  try {
			String simID = Utility.getSIMSerialNumber(context,false);
			String deviceID = tm.getDeviceId();
			// The device id falls back to the subscriber id when it is null or empty, and then to
			// a fixed constant, so the value hashed below is never null.
			if (deviceID == null || deviceID.equals("")) {
	            deviceID = tm.getSubscriberId();
	            }
	        if (deviceID == null || deviceID.equals("")) {
	            deviceID = "012345678901234";
	        }
	        // Both ids are hashed with Coder.encryptSHA1Base64 before sending, and ackListener
	        // receives the reply.
	        IOControlLayerImpl.getInstance(context).getSystemIOModule().changePassword(((AccountDataObject) Utility.getAccountLoginObject(context)).getAccount(),
	        		Coder.encryptSHA1Base64(simID), Coder.encryptSHA1Base64(deviceID), ackListener);
		} catch (Exception e) {
            // Any exception while collecting the ids or sending the request ends as NEUTRAL, which
            // leads to DIALOG_VERIFY_PHONE. prepare() runs before the dialog is shown, so the
            // close is posted to come after the showing.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onClick(progress, DialogInterface.BUTTON_NEUTRAL);
                }
            });
		}
	  
    }
    // =========================================================================
    // Methods
    // =========================================================================
    private void initData(Dialog dialog) {
    	// Reads only the MESSAGE value, since no title is set on this progress dialog.
    	progress.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));
    }

}
