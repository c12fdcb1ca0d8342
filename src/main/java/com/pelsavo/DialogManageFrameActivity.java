package com.pelsavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * 
 * An activity derived from this one, gets dialogue management
 * introduces method 'registerDialogs()'.
 * 
 *
 */
public class DialogManageFrameActivity extends Activity implements
		IDialogFinishedCallBack {

	/**
	 * Holds the dialogs a subclass registers; creating and preparing a dialog for an id is
	 * delegated to it.
	 */
	private DialogRegistry dr = new DialogRegistry();

	private ProgressDialog generalProgressDialog;
	private AlertDialog generalAlertDialog;
	private AlertDialog generalAlertDialogWithCancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so every dialog is registered before any showDialog call can
		// reach onCreateDialog.
		registerDialogs();
	}

	/**
	 * The framework calls this once per id and keeps the result; later shows of that id reuse the
	 * instance and only pass through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return dr.create(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// A RuntimeException from the dialog's prepare step is only logged at debug level, and the
		// dialog is still shown.
		try {
			dr.prepare(dialog, id);
		} catch (RuntimeException re) {
			Log.d("onPrepareDialog", "error:" + re.toString());

		}

	}

	/**
	 * Empty by default; subclasses override it to react to OK_BUTTON or CANCEL_BUTTON from managed
	 * dialogs.
	 */
	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {

	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		dismissAlertDialog();
		super.onDestroy();
		dr.onDestroy();
	}

	/**
	 * 
	 * Initialize the list of dialogues (registers all as needed descendant of this class dialogs). All dialogs must be
	 * DialogRegistry.registerDialog(IDialogProtocol dialog) in this method
	 * 
	 */
	protected void registerDialogs() {

	}

	/**
	 * 
	 * Shows the Progress Dialog
	 * 
	 * @param message
	 *            Text message
	 */
	public void showProgressDialog(String message) {
		// Defaults to cancelable, so Back closes the dialog.
		showProgressDialog(message, false);
	}

	/**
	 * 
	 * Wrapper string table
	 * 
	 * @param strID
	 *            String id
	 */
	public void showProgressDialog(int strID) {
		showProgressDialog(getString(strID));
	}

	/**
	 * 
	 * Wrapper string table
	 * 
	 * @param strID
	 *            String id
	 * @param isLockBack
	 *            Blocking the Back button
	 */
	public void showProgressDialog(int strID, boolean isLockBack) {
		showProgressDialog(getString(strID), isLockBack);
	}

	/**
	 * 
	 * Displays progress dialog
	 * 
	 * @param message
	 *            text message
	 * @param isLockBack
	 *            Blocking the Back button
	 */
	public void showProgressDialog(String message, boolean isLockBack) {
		// One progress dialog is created lazily and reused; each call overwrites its message and
		// cancelable flag, so isLockBack true keeps Back from closing it.
		if (generalProgressDialog == null) {
			generalProgressDialog = new ProgressDialog(this);
		}
		generalProgressDialog.setMessage(message);
		generalProgressDialog.setCancelable(!isLockBack);
		generalProgressDialog.show();
	}

	/**
	 * 
	 * Sets the text in the progress dialog
	 * 
	 * @param message
	 *            text message
	 */

	public void setProgressDialogMessage(String message) {
		// Does nothing before the first showProgressDialog call.
		if (generalProgressDialog != null) {
			generalProgressDialog.setMessage(message);
		}
	}

	/**
	 * 
	 * Hide the progress dialog
	 */
	public void dismissProgress() {
		try {
			// Does nothing when the dialog was never created or is already hidden; exceptions from
			// dismiss are ignored.
			if ((generalProgressDialog != null)
					&& (generalProgressDialog.isShowing())) {
				generalProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * Shows the alert dialog
	 * 
	 * @param title
	 *            Title
	 * @param messageBody
	 *            text message
	 */
	public void showAlertDialog(String title, String messageBody) {
		showAlertDialog(title, messageBody, android.R.drawable.ic_dialog_alert, null);
	}

	/**
	 * 
	 * Shows the alert dialog
	 * 
	 * @param title
	 *            Title
	 * @param messageID
	 *            The ID of the message string
	 */
	public void showAlertDialog(String title, int messageID) {
		showAlertDialog(title, getString(messageID), android.R.drawable.ic_dialog_alert, null);
	}

	/**
	 * 
	 * Shows the alert dialog
	 * 
	 * @param title
	 *            Title
	 * @param message
	 *            text message
	 * @param drawableID
	 *            Icon ID
	 */
	public void showAlertDialog(String title, String message, int drawableID) {
		showAlertDialog(title, message, drawableID, null);
	}

	/**
	 * 
	 * Wrapper ID string table
	 * 
	 * @param title
	 *            Title
	 * @param messageID
	 *            The ID of the string
	 * @param onClickListener
	 *            Handler for the 'OK' button
	 */
	public void showAlertDialog(String title, int messageID,
			DialogInterface.OnClickListener onClickListener) {
		showAlertDialog(title, getString(messageID), android.R.drawable.ic_dialog_alert,
				onClickListener);
	}

	/**
	 * 
	 * Shows the alert dialog box with an 'OK' button; the same dialog
	 * instance is reused on later calls.
	 * 
	 * @param title
	 *            Title
	 * @param message
	 *            text message
	 * @param drawableID
	 *            Icon ID
	 * @param onClickListener
	 *            Handler for the 'OK' button
	 */
	public void showAlertDialog(String title, String message, int drawableID,
			DialogInterface.OnClickListener onClickListener) {
		// Built once, and later calls update the same instance. A null title adds no title on the
		// first call but clears it through setTitle(null) afterwards.
		if (generalAlertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (title != null) {
				builder.setTitle(title);
			}

			builder.setMessage(message);
			builder.setIcon(drawableID);
			generalAlertDialog = builder.create();
		} else {
			generalAlertDialog.setTitle(title);
			generalAlertDialog.setMessage(message);
			generalAlertDialog.setIcon(drawableID);
		}
		// The OK listener is replaced on every call. A null listener from the shorter overloads
		// drops an earlier listener, and OK then just closes the dialog.
		generalAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				onClickListener);
		generalAlertDialog.show();
	}

	/**
	 * 
	 * Shows the alert dialog box with an 'OK' button that calls the
	 * OnClickListener and a 'Cancel' button.
	 * 
	 * @param title
	 *            Title
	 * @param messageID
	 *            The ID of the message string
	 * @param onClickListener
	 *            Handler for the 'OK' button
	 */
	public void showAlertDialogWithCancel(String title, int messageID,
			DialogInterface.OnClickListener onClickListener) {
		showAlertDialogWithCancel(title, messageID,
				android.R.drawable.ic_dialog_alert, onClickListener);
	}

	/**
	 * 
	 * Shows the alert dialog box with an 'OK' button that calls the
	 * OnClickListener and a 'Cancel' button.
	 * 
	 * @param title
	 *            Title
	 * @param messageID
	 *            The ID of the message string
	 * @param drawableID
	 *            Icon ID
	 * @param onClickListener
	 *            Handler for the 'OK' button
	 */
	public void showAlertDialogWithCancel(String title, int messageID,
			int drawableID, DialogInterface.OnClickListener onClickListener) {
		// Kept apart from generalAlertDialog so each has its own buttons; Cancel has no listener
		// and only closes the dialog.
		if (generalAlertDialogWithCancle == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (title != null) {
				builder.setTitle(title);
			}
			builder.setMessage(getString(messageID));
			builder.setNegativeButton("Cancel", null);
			builder.setIcon(drawableID);

			generalAlertDialogWithCancle = builder.create();
		} else {
			generalAlertDialogWithCancle.setTitle(title);
			generalAlertDialogWithCancle.setMessage(getString(messageID));
			generalAlertDialogWithCancle.setIcon(drawableID);
		}

		generalAlertDialogWithCancle.setButton(
				DialogInterface.BUTTON_POSITIVE, "OK", onClickListener);
		generalAlertDialogWithCancle.show();
	}

	/**
	 * 
	 * Hiding alert dialog
	 */
	public void dismissAlertDialog() {
		// Closes both alert dialogs but leaves the progress dialog alone.
		try {
			if ((generalAlertDialog != null)
					&& (generalAlertDialog.isShowing())) {
				generalAlertDialog.dismiss();
			}

			if ((generalAlertDialogWithCancle != null)
					&& (generalAlertDialogWithCancle.isShowing())) {
				generalAlertDialogWithCancle.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * Displays the message 'Toast'
	 * 
	 * @param idmessage
	 *            String ID
	 */
	public void showToast(int idmessage) {
		showToast(getString(idmessage));
	}

	/**
	 * 
	 * Displays the message 'Toast'
	 * 
	 * @param message
	 *            Text message
	 */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 
	 * Returns the dialogue on ID
	 * 
	 * @param dialogId
	 *            Dialog ID
	 * @return Dialog
	 */
	public ManagedActivityDialog getDialog(int dialogId) {
		// Every registered dialog is assumed to be a ManagedActivityDialog; any other type throws
		// ClassCastException here.
		return (ManagedActivityDialog) dr.getDialog(dialogId);
	}

	/**
	 * 
	 * Adds a dialog to the registry
	 * 
	 * @param dialog
	 *            Dialog
	 */
	public void registerDialog(IDialogProtocol dialog) {
		dr.registerDialog(dialog);
	}

	/**
	 * 
	 * Displays a dialogue with packets data
	 * 
	 * @param dialogId
	 *            Dialog ID
	 * @param dataFromPrevious
	 *            Data from another dialog
	 * @param dataForNext
	 *            Data for another dialog
	 */
	public void showDialog(int dialogId, Bundle dataFromPrevious,
			Bundle dataForNext) {

		// Bundles are set before super.showDialog so that onPrepareDialog can already read them.
		// If lookup or cast fails, the dialog is shown with its old data.
		try {
			((ManagedActivityDialog) dr.getDialog(dialogId)).setDataFromPrevious(dataFromPrevious);
			((ManagedActivityDialog) dr.getDialog(dialogId)).setDataForNext(dataForNext);
		} catch (Exception e) {
		}
		super.showDialog(dialogId);
	}

	/**
	 * 
	 * Called by a dialog to show the next dialog in the chain
	 */
	@Override
	public void showNextDialog(int dialogId, Bundle dataFromPrevious) {

		// Only dataFromPrevious is replaced; dataForNext keeps whatever the dialog already had.
		try {
			((ManagedActivityDialog) dr.getDialog(dialogId)).setDataFromPrevious(dataFromPrevious);
		} catch (Exception e) {
		}
		super.showDialog(dialogId);
	}
	
	/**
	 * 
	 * Wrapper data class to send bundle to the dialog.
	 * 
	 * @param dialogTitle
	 *            Title
	 * @param dialogMessage
	 *            text message
	 * @param nextDialogId
	 *            ID of the next dialog
	 * @return the packed data in a bundle
	 */
	public Bundle packDataForBundle(String dialogTitle, String dialogMessage, int nextDialogId) {
		// Keys are the enum constant names; -1 for nextDialogId means no next dialog, the same
		// value ManagedActivityDialog uses.
		Bundle data = new Bundle();
		data.putString(DataPackage.key.TITLE.toString(), dialogTitle);
		data.putString(DataPackage.key.MESSAGE.toString(), dialogMessage);
		data.putInt(DataPackage.key.NEXT_DIALOG.toString(), 
				nextDialogId == -1 ? -1 : nextDialogId);
		return data;
	}
}
