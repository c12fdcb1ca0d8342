/*
 * Builds the dialog chain for the account login flow and registers it with the hosting activity.
 * Each dialog is created with its resource id. It is then given a next-dialog id and a Bundle
 * packed from a title and a message string, and finally registered. Verifying the phone and the
 * not-received-verification-number dialog both lead to the phone-registering dialog. The other
 * configured dialogs end the chain with DIALOG_NONE.
 */
package com.pribenex.tracker.wizard;

import android.os.Bundle;

import com.pelsavo.DataPackage;
import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.tracker.R;
import com.pribenex.tracker.view.dialog.DialogNonSimcarddetected;
import com.pribenex.tracker.view.dialog.DialogNotReceiveVerifyNumber;
import com.pribenex.tracker.view.dialog.DialogPhoneIsRegisted;
import com.pribenex.tracker.view.dialog.DialogPhoneRegisting;
import com.pribenex.tracker.view.dialog.DialogVerifyFailure;
import com.pribenex.tracker.view.dialog.DialogVerifyPhone;
import com.pribenex.tracker.view.dialog.DialogWaitingVerifyMessage;

public class AccountLoginWizard extends Wizard {

	@Override
	public void registerWizardDialog(DialogManageFrameActivity activity) {
		// Each constructor receives the activity and the id that the setNextDialog calls below use
		// to name a following dialog, so any next-dialog id used here must match one of these.
		DialogPhoneIsRegisted dialogPhoneIsRegisted = new DialogPhoneIsRegisted(activity, R.id.DIALOG_PHONE_IS_REGISTED);
		DialogVerifyPhone dialogVerifyPhone = new DialogVerifyPhone(activity, R.id.DIALOG_VERIFY_PHONE);
		DialogVerifyFailure dialogVerifyFailure = new DialogVerifyFailure(activity, R.id.DIALOG_VERIFYFAILURE);
		DialogNotReceiveVerifyNumber dialogNotReceiveVerifyNumber = new DialogNotReceiveVerifyNumber(activity, R.id.DIALOG_NOT_RECEIVE_VERIFYNUMBER);
		DialogWaitingVerifyMessage dialogWaitingVerifyMessage =  new DialogWaitingVerifyMessage(activity, R.id.DIALOG_WAITING_VERIFYNUMBER);
		DialogPhoneRegisting dialogPhoneRegisting =  new DialogPhoneRegisting(activity, R.id.DIALOG_PHONE_REGISTING);
		DialogNonSimcarddetected dialogNonSimcarddetected = new DialogNonSimcarddetected(activity, R.id.DIALOG_NON_SIMCARD);
		
		// One args variable is reused: each pack call builds a new Bundle from a title and a
		// message, and that Bundle goes to a single dialog before the next is packed.
		Bundle args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_phoneisregisted),
				activity.getString(R.string.dialog_message_phoneisregisted) );
		// DIALOG_NONE as the next dialog ends the flow at this dialog; the second argument of
		// setNextDialog is null for every dialog in this wizard.
		dialogPhoneIsRegisted.setNextDialog(R.id.DIALOG_NONE, null);
		dialogPhoneIsRegisted.setDataForInit(args);
				
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_phoneregisting),
				activity.getString(R.string.dialog_message_phoneregisting) );
		dialogPhoneRegisting.setNextDialog(R.id.DIALOG_NONE, null);
		dialogPhoneRegisting.setDataForInit(args);
		
		
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_verifyphone),
				activity.getString(R.string.dialog_message_verifyphone_login) );	
		// The verify dialog uses the login wording of its message and moves on to the
		// phone-registering dialog, the same target as the not-received dialog below.
		dialogVerifyPhone.setNextDialog(R.id.DIALOG_PHONE_REGISTING, null);
		dialogVerifyPhone.setDataForInit(args);
				
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_verifyfailure),
				activity.getString(R.string.dialog_message_verifyfailure) );
		dialogVerifyFailure.setNextDialog(R.id.DIALOG_NONE, null);
		dialogVerifyFailure.setDataForInit(args);
				
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_notreceiveverifynumber),
				activity.getString(R.string.dialog_message_notreceiveverifynumber) );
		
		dialogNotReceiveVerifyNumber.setNextDialog(R.id.DIALOG_PHONE_REGISTING, null);
		dialogNotReceiveVerifyNumber.setDataForInit(args);
		
		args = DataPackage.packDataForBundle(activity.getString(R.string.dialog_title_non_simcard),
				activity.getString(R.string.dialog_message_non_simcard) );
		dialogNonSimcarddetected.setNextDialog(R.id.DIALOG_NONE, null);
		dialogNonSimcarddetected.setDataForInit(args);
		
		// Each dialog registered here has its next dialog and init data set before registration,
		// so the activity receives it already configured.
		activity.registerDialog(dialogPhoneIsRegisted);
		activity.registerDialog(dialogVerifyPhone);
		activity.registerDialog(dialogVerifyFailure);
		activity.registerDialog(dialogNonSimcarddetected);
		activity.registerDialog(dialogNotReceiveVerifyNumber);
		activity.registerDialog(dialogPhoneRegisting);
				
	}

	@Override
	public void unRegisterWizardDialog(DialogManageFrameActivity activity) {

	}

}
