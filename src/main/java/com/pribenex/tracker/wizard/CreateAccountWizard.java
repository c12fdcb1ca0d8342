/*
 * Builds the dialog chain for creating an account and registers it with the hosting activity. Each
 * dialog is created with its resource id. It is then given the id of the dialog that follows it
 * and a Bundle packed from a title and a message string, and finally registered. The main path
 * runs from phone verification to verification success and on to account creation, which ends the
 * chain with DIALOG_NONE. The not-received-verification-number dialog also leads to account
 * creation, while the already-registered and failure dialogs end the flow.
 */
package com.pribenex.tracker.wizard;

import android.os.Bundle;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.tracker.R;
import com.pribenex.tracker.view.dialog.DialogAccountCreating;
import com.pribenex.tracker.view.dialog.DialogAccountIsRegisted;
import com.pribenex.tracker.view.dialog.DialogNotReceiveVerifyNumber;
import com.pribenex.tracker.view.dialog.DialogVerifyFailure;
import com.pribenex.tracker.view.dialog.DialogVerifyPhone;
import com.pribenex.tracker.view.dialog.DialogVerifySuccess;
import com.pribenex.tracker.view.dialog.DialogWaitingVerifyMessage;

public class CreateAccountWizard extends Wizard {

	@Override
	public void   registerWizardDialog(DialogManageFrameActivity activity){
		DialogAccountIsRegisted dialogAccountIsRegisted = new DialogAccountIsRegisted(activity, R.id.DIALOG_ACCOUNT_IS_REGISTED);
		DialogVerifySuccess dialogVerifySuccess = new DialogVerifySuccess( activity, R.id.DIALOG_VERIFYSUCCESS);
		DialogVerifyFailure dialogVerifyFailure = new DialogVerifyFailure(activity, R.id.DIALOG_VERIFYFAILURE);
		DialogVerifyPhone dialogVerifyPhone = new DialogVerifyPhone(activity, R.id.DIALOG_VERIFY_PHONE);
		DialogNotReceiveVerifyNumber dialogNotReceiveVerifyNumber = new DialogNotReceiveVerifyNumber(activity, R.id.DIALOG_NOT_RECEIVE_VERIFYNUMBER);
		DialogWaitingVerifyMessage dialogWaitingVerifyMessage =  new DialogWaitingVerifyMessage(activity, R.id.DIALOG_WAITING_VERIFYNUMBER);
		DialogAccountCreating dialogAccountCreating =  new DialogAccountCreating(activity, R.id.DIALOG_ACCOUNT_CREATING);	
		
		// The args variable is reused; each pack call builds a new Bundle for the next dialog
		// being configured.
		Bundle args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_accountisregisted),
				activity.getString(R.string.dialog_message_accountisregisted) );
		dialogAccountIsRegisted.setNextDialog(R.id.DIALOG_NONE, null);
		dialogAccountIsRegisted.setDataForInit(args);
		
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_verifysuccess),
				activity.getString(R.string.dialog_message_verifysuccess) );
		// Successful verification advances to the account-creating dialog, the last step of the
		// main path.
		dialogVerifySuccess.setNextDialog(R.id.DIALOG_ACCOUNT_CREATING, null);
		dialogVerifySuccess.setDataForInit(args);
				
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_verifyfailure),
				activity.getString(R.string.dialog_message_verifyfailure) );
		dialogVerifyFailure.setNextDialog(R.id.DIALOG_NONE, null);
		dialogVerifyFailure.setDataForInit(args);
		
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_verifyphone),
				activity.getString(R.string.dialog_message_verifyphone_createaccount) );	
		// The verify dialog uses the account-creation wording of its message, unlike the login
		// wizard, and advances to the verification-success dialog.
		dialogVerifyPhone.setNextDialog(R.id.DIALOG_VERIFYSUCCESS, null);
		// Besides the next dialog set by setNextDialog, the init bundle carries a second id under
		// the NEXT_DIALOG key, which a retry after Cancel takes. It is added before setDataForInit
		// so the init data includes it.
		args.putInt(DataPackage.key.NEXT_DIALOG.toString(), R.id.DIALOG_VERIFYSUCCESS);
		dialogVerifyPhone.setDataForInit(args);
				
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_notreceiveverifynumber),
				activity.getString(R.string.dialog_message_notreceiveverifynumber) );
		
		// Not receiving the verification number leads straight to account creation and skips the
		// success dialog.
		dialogNotReceiveVerifyNumber.setNextDialog(R.id.DIALOG_ACCOUNT_CREATING, null);
		dialogNotReceiveVerifyNumber.setDataForInit(args);
				
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_accountcreating),
				activity.getString(R.string.dialog_message_accountcreating) );
		
		dialogAccountCreating.setNextDialog(R.id.DIALOG_NONE, null);
		dialogAccountCreating.setDataForInit(args);
				
		
		
		// Registration follows configuration, so each configured dialog carries its next id and
		// init Bundle when the activity receives it; the waiting dialog is registered without
		// either being set here.
		activity.registerDialog(dialogVerifyPhone);
		activity.registerDialog(dialogAccountIsRegisted);
		activity.registerDialog(dialogVerifySuccess);
		activity.registerDialog(dialogVerifyFailure);		
		activity.registerDialog(dialogNotReceiveVerifyNumber);
		activity.registerDialog(dialogWaitingVerifyMessage);
		activity.registerDialog(dialogAccountCreating);
	
	}
	
	@Override
	public void  unRegisterWizardDialog(DialogManageFrameActivity activity){
		
	}
}
