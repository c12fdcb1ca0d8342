package com.pelsavo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

/**
 * Dialog manager for map screens; subclasses register their dialogs in registerDialogs, as with
 * DialogManageFrameActivity.
 */
public class DialogManageFrameMapActivity extends MapActivity implements IDialogFinishedCallBack {

	/**
	 * The implementation of the dialog manager for a map activity
	 * 
	 * activity is derived from this class and you get the dialog management
	 * registerDialogs prescribed method 
	 */

	private DialogRegistry dr = new DialogRegistry();
	
	/**
	 * Required by MapActivity; false reports that no route information is shown on the map.
	 */
	@Override
    protected boolean isRouteDisplayed() {
        return false;
    }

	private ProgressDialog generalProgressDialog;
	private AlertDialog generalAlertDialog;
	private AlertDialog generalAlertDialogWithCancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate so dialogs are in the registry before any showDialog.
		registerDialogs();
	}

	/**
	 * The framework creates each id once; repeated shows go through onPrepareDialog only.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return dr.create(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Prepare failures are logged at debug level, and the dialog is shown anyway.
		try {
			dr.prepare(dialog, id);
		} catch (RuntimeException re) {
			Log.d("onPrepareDialog", "error:" + re.toString());
		}

	}

	/**
	 * No-op by default; override it to handle OK_BUTTON or CANCEL_BUTTON.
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
	 * Initialization of the list of dialogs (registers all necessary dialog inherited from this class. 
	 * In this method, all the dialog must be DialogRegistry.registerDialog (IDialogProtocol dialog) 
	 * 
	 */
	protected void registerDialogs() {
    }


	/**
	 * Displays progress dialog box
	 * @param message Text message
	 */
	public void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}

	/**
	 * Wrapper for string part
	 * @param strID what id
	 */
	public void showProgressDialog(int strID) {
		showProgressDialog(getString(strID));
	}

	/**
	 * Wrapper for string part
	 * @param strID what id
	 * @param isLockBack Lock button back
	 */
	public void showProgressDialog(int strID, boolean isLockBack) {
		showProgressDialog(getString(strID), isLockBack);
	}

	/**
	 * Displays progress dialog box
	 * @param message Text message
	 * @param isLockBack Lock button back
	 */
	public void showProgressDialog(String message, boolean isLockBack) {
		// Created lazily and reused; isLockBack true makes it non-cancelable, so Back cannot close
		// it.
		if (generalProgressDialog == null) {
			generalProgressDialog = new ProgressDialog(this);
		}
		generalProgressDialog.setMessage(message);
		generalProgressDialog.setCancelable(!isLockBack);
		generalProgressDialog.show();
	}

	/**
	 * Installs the text in a progress dialog
	 * @param message Text message
	 */

	public void setProgressDialogMessage(String message) {
		if (generalProgressDialog != null) {
			generalProgressDialog.setMessage(message);
		}
	}

	/**
	 * Hide progress dialog
	 */
	public void dismissProgress() {
		try {
			// Skipped when the dialog is missing or hidden; exceptions from dismiss are dropped.
			if ((generalProgressDialog != null)
					&& (generalProgressDialog.isShowing())) {
				generalProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Displays alert dialog
	 * @param title Title
	 * @param messageBody Text message
	 */
	public void showAlertDialog(String title, String messageBody) {
		showAlertDialog(title, messageBody,
				android.R.drawable.ic_dialog_alert, null);
	}

	/**
	 * Displays alert dialog 
	 * @param title Title
	 * @param messageID ID of the message string
	 */
	public void showAlertDialog(String title, int messageID) {
		showAlertDialog(title, getString(messageID),
				android.R.drawable.ic_dialog_alert, null);
	}

	/**
	 * Displays alert dialog
	 * @param title Title
	 * @param message Text message
	 * @param drawableID icon ID
	 */
	public void showAlertDialog(String title, String message, int drawableID) {
		showAlertDialog(title, message, drawableID, null);
	}

	/**
	 * Dialog wrapper ID lines
	 * 
	 * @param title Title
	 * @param messageID line ID
	 * @param onClickListener CallBack on OK
	 */
	public void showAlertDialog(String title, int messageID,
			DialogInterface.OnClickListener onClickListener) {
		showAlertDialog(title, getString(messageID),
				android.R.drawable.ic_dialog_alert, onClickListener);
	}

	/**
	 * Displays alert dialog box with an 'OK' button; the same dialog
	 * instance is reused on later calls
	 * 
	 * @param title Title
	 * @param message Text message
	 * @param drawableID icon ID
	 * @param onClickListener CallBack on OK
	 */
	public void showAlertDialog(String title, String message, int drawableID,
			DialogInterface.OnClickListener onClickListener) {
		// One instance is reused across calls; a null title is skipped at creation but clears the
		// title on later calls.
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
		// The listener is reset on every call, and with a null listener OK only closes the dialog.
		generalAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				onClickListener);
		generalAlertDialog.show();
	}

	/**
	 * Displays alert dialog box with an 'OK' button that calls the
	 * CallBack and a 'Cancel' button
	 * 
	 * @param title Title
	 * @param messageID ID of the message string
	 * @param onClickListener CallBack on OK
	 */
	public void showAlertDialogWithCancel(String title, int messageID,
			DialogInterface.OnClickListener onClickListener) {
		showAlertDialogWithCancel(title, messageID,
				android.R.drawable.ic_dialog_alert, onClickListener);
	}

	public void showAlertDialogWithCancel(String title, int messageID,
			int drawableID, DialogInterface.OnClickListener onClickListener) {
		// A separate instance from generalAlertDialog; Cancel has no listener and just dismisses.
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
	 * Hides alert dialog
	 */
	public void dismissAlertDialog() {
		// The progress dialog is not affected here.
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
	 * Displays the message toast
	 * @param idmessage message ID
	 */
	public void showToast(int idmessage) {
		showToast(getString(idmessage));
	}

	/**
	 * Displays the message toast
	 * 
	 * @param message Text message
	 */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the dialog with the given id
	 * @param dialogId dialog id
	 * @return dialog
	 */
	public ManagedActivityDialog getDialog(int dialogId) {
		// Throws ClassCastException if the registered dialog is not a ManagedActivityDialog.
		return (ManagedActivityDialog) dr.getDialog(dialogId);
	}

	/**
	 * Adds a dialog to the registry
	 * @param dialog dialog to register
	 */
	public void registerDialog(IDialogProtocol dialog) {
		dr.registerDialog(dialog);
	}

	/**
	 * Display dialog with the packet data
	 * @param dialogId dialog id
	 * @param dataFromPrevious data from the previous dialog
	 * @param dataForNext Data for the next dialog
	 */
	public void showDialog(int dialogId, Bundle dataFromPrevious,
			Bundle dataForNext) {

		// Data is attached before super.showDialog, which runs onPrepareDialog; on any failure the
		// dialog still shows with its previous data.
		try {
			((ManagedActivityDialog) dr.getDialog(dialogId)).setDataFromPrevious(dataFromPrevious);
			((ManagedActivityDialog) dr.getDialog(dialogId)).setDataForNext(dataForNext);
		} catch (Exception e) {
		}
		super.showDialog(dialogId);
	}

	@Override
	public void showNextDialog(int dialogId, Bundle dataFromPrevious) {

		// Leaves the dialog's dataForNext unchanged.
		try {
			((ManagedActivityDialog) dr.getDialog(dialogId)).setDataFromPrevious(dataFromPrevious);
		} catch (Exception e) {
		}
		super.showDialog(dialogId);
	}

	/**
	 * Packs the data to send to a dialog
	 * @param dialogTitle Title 
	 * @param dialogMessage Text message
	 * @param nextDialogId id of the next dialog
	 * @return packet data in a Bundle
	 */
	public Bundle packDataForBundle(String dialogTitle, String dialogMessage,
			int nextDialogId) {
		// Stores -1 under NEXT_DIALOG when no dialog follows.
		Bundle data = new Bundle();
		data.putString(DataPackage.key.TITLE.toString(), dialogTitle);
		data.putString(DataPackage.key.MESSAGE.toString(), dialogMessage);
		data.putInt(DataPackage.key.NEXT_DIALOG.toString(),
				nextDialogId == -1 ? -1 : nextDialogId);
		return data;
	}

}
