package com.pelsavo;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Base implementation of the dialog protocol.
 * It keeps a callback link to the calling activity (IDialogFinishedCallBack)
 *
 */
public abstract class ManagedActivityDialog implements IDialogProtocol,
		DialogInterface.OnClickListener {

	/**
	 * -1 marks the end of a chain; showNext only calls the activity when nextDialog differs from
	 * it.
	 */
	private final int DIALOG_NONE_ID = -1;
	private int nextDialog = DIALOG_NONE_ID;
	Bundle dataForNext;
	Bundle dataFromPrevious;
	Bundle dataForInit;

	private IDialogFinishedCallBack mActivity = null;

	private int mDialogId;

	/**
	 * Leaves mActivity null, so show and onClick throw NullPointerException, as does showNext once
	 * a next dialog is set.
	 */
	public ManagedActivityDialog() {
		mDialogId = getNullDialog();
	}

	public ManagedActivityDialog(IDialogFinishedCallBack callfrom, int dialogId) {
		mActivity = callfrom;
		mDialogId = dialogId;
	}

	@Override
	public void show() {
		mActivity.showDialog(mDialogId);
	}

	public void showNext() {
		if (getNextDialog() != -1) {
			// call the activation of the next dialog in the chain
			mActivity.showNextDialog(nextDialog, dataForNext);
		}
	}
	
	/**
	 * The subclass hook runs before the activity is notified, so its changes are visible in
	 * dialogFinished.
	 */
	@Override
	public void onClick(DialogInterface v, int buttonId) {
		// hook for subclasses, called on every button press
		onClickHook(buttonId);
		// notify the caller of the dialogue
		mActivity.dialogFinished(this, buttonId);
	}

	public int getDialogId() {
		return mDialogId;
	}
	public int getNextDialog() {
		return nextDialog;
	}


	/**
	 * Id and bundle are set together; showNext later passes this bundle on as the next dialog's
	 * dataFromPrevious.
	 */
	public void setNextDialog(int nextDialog, Bundle data) {
		this.nextDialog = nextDialog;
		dataForNext = data;
	}

	public Bundle getDataForNext() {
		return dataForNext;
	}

	public void setDataForNext(Bundle data) {
		dataForNext = data;
	}

	public Bundle getDataFromPrevious() {
		return dataFromPrevious;
	}

	public void setDataFromPrevious(Bundle dataPrevious) {
		dataFromPrevious = dataPrevious;
	}
	public int getNullDialog() {
		return DIALOG_NONE_ID;
	}

	public Bundle getDataForInit() {
		return dataForInit;
	}

	public void setDataForInit(Bundle dataForInit) {
		this.dataForInit = dataForInit;
	}

	
	
}
