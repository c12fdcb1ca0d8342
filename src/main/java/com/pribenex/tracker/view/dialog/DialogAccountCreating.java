/*
 * Shows a progress dialog that cannot be cancelled while it asks the server to create an account
 * from the stored login data and hashed device identifiers. create() builds the ProgressDialog,
 * and prepare() loads the account, country code and nickname, sets the message passed in, then
 * sends the request. The reply listener closes the dialog as positive on OK, after dropping the
 * XMPP gateway. Otherwise it lets Utility.ackDialogProcess handle the reply, shows an
 * unknown-error alert if that returns false, and closes as neutral. onClickHook treats every
 * button the same: it dismisses and chains to no further dialog.
 */
package com.pribenex.tracker.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;

public class DialogAccountCreating extends ManagedActivityDialog {

	private String account;
	private String countryCode;
	private String nickName;
	private String DEFAULT_FAKE_SERIALNUMBER = "1111";

	private Activity context = null;
	private SystemIOInterface systemIO = IOControlLayerImpl.getInstance(context).getSystemIOModule();
	
	private ProgressDialog progress;
	
	public DialogAccountCreating(DialogManageFrameActivity callfrom, int dialogID) {
		super(callfrom, dialogID);
		context = callfrom;
	}

	@Override
	public Dialog create() {
		
		progress = new ProgressDialog(context);
		// The back key cannot close it; only a server reply or a failure closes it, through
		// onClickHook.
		progress.setCancelable(false);
		
		return progress;
	}

	@Override
	public void prepare(Dialog dialog) {

		AccountDataObject accountPrefObject = (AccountDataObject)Utility.getAccountLoginObject(context);
		
		account = accountPrefObject.getAccount();
		countryCode = accountPrefObject.getCountryCode();
		nickName = accountPrefObject.getNickName();
		
		// The text comes from the Bundle given to this dialog under the MESSAGE key.
		progress.setMessage(getDataForInit().getString(DataPackage.key.MESSAGE.toString()));
		
		// The request is sent on every prepare, so each showing of the dialog creates one new
		// request.
		askCreateAccount();
		
	}

	@Override
	public void onClickHook(int buttonID) {
		// Every button ID leads here alike: the progress is closed and no next dialog follows.
		progress.dismiss();		
		setNextDialog(getNullDialog(),null);

	}

	
	private void askCreateAccount() {

		try{
			OnSystemIOAckListener  ackCreateAccountr = new OnSystemIOAckListener(){
				@Override
				public void onRemoteReplyAck(String account, RemoteServicesProtocol.ReplyACK replyACK, Bundle data) {
					
					// Replies that arrive while the activity is finishing are dropped, so no
					// dialogs are touched on a closing screen.
					if(context.isFinishing()==false) {
						
						switch(replyACK){
							case OK: {
								systemIO.disconnectGateway(RemoteServicesProtocol.GatewayType.XMPP,null);
								onClick(progress, Dialog.BUTTON_POSITIVE);
								break;
							}
		                    default: {
		                    	// A false result means the helper did not handle this reply code,
		                    	// so a generic error alert is shown instead.
		                    	boolean isProcess = Utility.ackDialogProcess((DialogManageFrameActivity) context, replyACK, "");
		                    	if(isProcess == false) {
		                        	((DialogManageFrameActivity) context).showAlertDialog(null, R.string.error_Unknown);
		                    	}
		                    	onClick(progress, Dialog.BUTTON_NEUTRAL);
		                        break;
		                    }
	                    }
	                }
				}
			};

			// The local shadows the field so the identifier lookups below read the same Activity.
			Activity context = this.context;
			String SERIALNUMBER;
			String IMEI;
				
			SERIALNUMBER = Utility.getSIMSerialNumber(context, true);

			// The identifier falls back from the device ID to the subscriber ID and then to a
			// fixed 15-digit value, so it is never null or empty when hashed.
			IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if(IMEI == null || IMEI.equals("")) {
                IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();	
            }
    		if(IMEI == null || IMEI.equals("")) {
    			IMEI = "012345678901234";
            }
            
			// Both identifiers leave the device only as Coder.encryptSHA1Base64 results; the
			// server's answer arrives later in ackCreateAccountr.
			systemIO.createAccount(account, Coder.encryptSHA1Base64(IMEI), Coder.encryptSHA1Base64(SERIALNUMBER),
					nickName, countryCode, ackCreateAccountr);
			
		} catch(Exception e) {
			// Exceptions are logged, and the progress dialog closes as neutral. prepare() runs
			// before the dialog is shown, so the close is posted to come after the showing.
			LogUtility.e(this.getClass().getSimpleName(), "createNewAccount", "建立帳號異常");
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					onClick(progress, Dialog.BUTTON_NEUTRAL);
				}
			});
		}
	}
	
}
