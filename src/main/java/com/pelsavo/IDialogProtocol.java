package com.pelsavo;

import android.app.Dialog;

/**
 * 
 * Interface for Dialogs running via DialogManageFrameActivity Activity
 * Client must implement a ManagedActivityDialog.
 * 
 *
 */
public interface IDialogProtocol {

	/**
	 * Any dialog reacts to user clicks.
	 * This method is called every time immediately after pressing.
	 * 
	 * @param buttonId
	 *            ID button was pressed.
	 */
	void onClickHook(int buttonId);
	
	/**
	 * Returns the id of this dialog
	 * 
	 * @return dialog id
	 */
	int getDialogId();
	
	/**
	 * Creates the dialog window.
	 * 
	 * @return Dialog window
	 */
	Dialog create();
	
	/**
	 * Called immediately before the dialog is shown.
	 * Dialog may be reused for different purposes.
	 */
	void prepare(Dialog dialog);
	
	/**
	 * Shows this dialog.
	 * 
	 */
	void show();
	
	/**
	 * Shows the next dialog in the chain
	 */
	void showNext();
	
}
