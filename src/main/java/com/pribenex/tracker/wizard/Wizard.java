/*
 * Base type for the dialog-chain wizards, with a factory that maps each wizard type to its
 * concrete subclass.
 */
package com.pribenex.tracker.wizard;

import com.pelsavo.DialogManageFrameActivity;

public abstract class Wizard {

	public static enum WizardType{
		WIZARD_CREATE_ACCOUNT,
		WIZARD_ACCOUNT_LOGIN,
	}
	
	/**
	 * A null type throws NullPointerException at the switch; the default branch returns null only
	 * for constants not handled below.
	 */
	public static Wizard createWizard(WizardType wizardtype){
		Wizard returnOne = null;
		switch (wizardtype) {
		case WIZARD_CREATE_ACCOUNT:
			returnOne = new CreateAccountWizard();
			break;
		case WIZARD_ACCOUNT_LOGIN:
			returnOne = new AccountLoginWizard();
			break;
		default:
			break;
		}

		return returnOne;
	}

	public abstract void   registerWizardDialog(DialogManageFrameActivity activity);
	
	public abstract void  unRegisterWizardDialog(DialogManageFrameActivity activity);
	
}
