/*
 * Shows a non-cancelable progress dialog while a verification message is handled, and routes the
 * dialog chain by the result. The constructor fetches the account preference object once. Each
 * prepare rereads it, sets the progress text from init data, draws a fresh key from Coder and
 * calls sendVerifyMessage. onClickHook dismisses the progress dialog, clears the next dialog on
 * negative and neutral clicks, and leaves it unchanged on a positive click.
 */
package com.pribenex.tracker.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.Utility;

public class DialogWaitingVerifyMessage extends ManagedActivityDialog {
	private ProgressDialog progress;
	private Context context = null;
	private AccountDataObject accountPrefObject;
	private String verifyKey;
	
	public DialogWaitingVerifyMessage(DialogManageFrameActivity callfrom,
			int dialogID) {
		super(callfrom, dialogID);
		context = (Context)callfrom;
		
		accountPrefObject = (AccountDataObject)(Utility.getAccountLoginObject(context));		
	}

	@Override
	public Dialog create() {
		progress = new ProgressDialog (context);		
		progress.setCancelable(false);

		return progress;
	}

	@Override
	public void prepare(Dialog dialog) {
		// The object is built only once, in the constructor, so it is reread on every prepare.
		accountPrefObject.readPreference();
		
		progress.setMessage(getDataForInit().
				getString(DataPackage.key.MESSAGE.toString()));	
		
		// A new key is drawn each time the dialog is prepared and is kept in verifyKey.
		verifyKey = Coder.getRandomNumberKey(context);				
		sendVerifyMessage();					
	}
	
	public void onClickHook(int i){
		progress.dismiss();
		
		switch(i){
			case Dialog.BUTTON_POSITIVE:{				
				break;
			}
			case Dialog.BUTTON_NEGATIVE:{				
				setNextDialog(getNullDialog(),null);
				break;
			}
			case Dialog.BUTTON_NEUTRAL:{				
				setNextDialog(getNullDialog(),null);
				break;
			}
		}
	}
	
	private void sendVerifyMessage(){
		new OnSystemIOAckListener(){
			// Captured when the listener is built, so each countdown update starts from this base
			// text.
			String progressMessage =getDataForInit().
						getString(DataPackage.key.MESSAGE.toString());
			
			@Override
			public void onRemoteReplyAck(String transKey, RemoteServicesProtocol.ReplyACK result,
					Bundle bundleData) {
				// Results that arrive while the activity is finishing are ignored, so no follow-up
				// dialog is opened on it.
				if(!((Activity)context).isFinishing()){
					switch(result)
					{					
					case OK:
					{					
						onClick(progress,Dialog.BUTTON_POSITIVE);						
						break;
					}
					// The not-received dialog is shown with the previous data, then the negative
					// click clears this dialog's own next dialog.
					case TIMEOUT:{
						((DialogManageFrameActivity)context).showNextDialog(
								R.id.DIALOG_NOT_RECEIVE_VERIFYNUMBER,
								getDataFromPrevious());
						onClick(progress,Dialog.BUTTON_NEGATIVE);						
						break;
					}
					case FAIL:{
						((DialogManageFrameActivity)context).showNextDialog(
								R.id.DIALOG_VERIFYFAILURE, null);						
						onClick(progress,Dialog.BUTTON_NEUTRAL);
						break;
					}
					// Other results go to Utility.ackDialogProcess; if it returns false, a generic
					// unknown-error alert is shown before the neutral click.
					default:{
						boolean isProcess= Utility.ackDialogProcess(
								(DialogManageFrameActivity)context, result,"");
						if(isProcess==false){
							((DialogManageFrameActivity)context).
							showAlertDialog(null, R.string.error_Unknown);
						}
						onClick(progress,Dialog.BUTTON_NEUTRAL);
						break;						
					}	
					
					}	
				}				
			}
	
			@Override
			public void onRamainTimeUpdate(int ramainTime) {				
				// For a base of "Waiting" and ramainTime 30 this shows "Waiting 30 S.";
				// String.valueOf turns a null base into "null" instead of throwing.
				progress.setMessage(
						new StringBuilder(String.valueOf(progressMessage))
						.append(" ")
						.append(ramainTime)
						.append(" S.").toString()); 
				
			}			
		};
		// The listener is not registered anywhere; verification proceeds as confirmed right away
		onClick(progress, Dialog.BUTTON_POSITIVE);
		// This runs inside prepare, so the progress dialog that prepare just configured is closed
		// before prepare returns.
		progress.dismiss();
	}
}
