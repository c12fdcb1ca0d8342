/*
 * Asks the user for a name and saves the current tracking session to the database under it, using
 * the account fields held in trackerProfile. The constructor builds the confirm listener, create()
 * places the single-line name field in an AlertDialog, and prepare() empties that field before
 * each showing. Confirming opens a progress dialog and passes the name to
 * TrackerDbAdapter.createSession. The finish listener updates a percentage while saving, then maps
 * negative result codes to an error alert and, for most of them, a system-log entry before closing
 * the progress dialog.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelsavo.DialogManageFrameMapActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.TrackerDbAdapter.OnDataBaseProcessFinishListener;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile.EventLogType;
import com.pribenex.tracker.database.sqldata.LogEventProfile.EventPriority;
import com.pribenex.tracker.database.sqldata.LogEventProfile.LogImageType;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SqlObject.SqlType;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

public class DialogSaveSessionToDB extends ManagedActivityDialog {

	private DialogManageFrameMapActivity context = null;
	private AlertDialog.Builder builder;
	private AlertDialog dialogSelf;
	
	/**
	 * Supplies the user name, user type and private key to createSession, and is read on every
	 * confirm with a non-empty name, so it must be set through setTrackerProfile before the user
	 * confirms.
	 */
	private TrackerProfile trackerProfile;
	/**
	 * Created once in the constructor and reused for every showing: create() puts it into the
	 * dialog and prepare() clears it.
	 */
	private EditText inputName;
	
	
	public DialogSaveSessionToDB(DialogManageFrameMapActivity callfrom, int dialogId,final TrackerDbAdapter trackerDB) {
		super(callfrom, dialogId);
		context = (DialogManageFrameMapActivity)callfrom;
		inputName= new EditText(callfrom);
		
		positiveClickListener= 
		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            	// Kept final so the progress callback can reuse the same text when it rewrites the
            	// progress message.
            	final String waitSave=context.getString(R.string.dialog_title_waitsave);
            	context.showProgressDialog(waitSave+"...",true);
            	OnDataBaseProcessFinishListener saveSessionAck= new OnDataBaseProcessFinishListener(){

					@Override
					public void dbProcessFinish(long nextRowId) {
						// A new log profile is made for each result, but it is only filled and
						// stored on the error paths that record a system-log event.
						LogEventProfile logProfile=(LogEventProfile) SqlObject.createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
						// Negative values are treated as error codes, each choosing its own alert
						// text. Any other value, including zero, counts as success.
						switch((int)nextRowId){
						case -1:
						case -2:
							context.showAlertDialog("", R.string.error_database_sessionAddFail);
							onClickHook(DialogInterface.BUTTON_NEUTRAL);
								//and record the event in the system log
								logProfile.readProfile(EventLogType.SYSTEM_LOG, 
										LogImageType.USER, 
										EventPriority.Levelthree, 
										System.currentTimeMillis(), 
										context.getString(R.string.text_title_logEvent_session_failToInsert), 
										context.getString(R.string.text_summary_logEvent_session_failToInsert), 
										((AccountDataObject) Utility.getAccountLoginObject(context)).getPhoneNumber(), 
										false, true);
								trackerDB.createSystemLog(logProfile);
								
							context.dialogFinished(DialogSaveSessionToDB.this,DialogInterface.BUTTON_NEUTRAL );
							break;
						case -3:
							// The alert's format string is filled with the path maximum read from
							// the logged-in account object.
							context.showAlertDialog("", String.format(context.getString(R.string.error_session_limit),((AccountDataObject) Utility.getAccountLoginObject(context)).getPathMax()));
							onClickHook(DialogInterface.BUTTON_NEUTRAL);
							
								logProfile.readProfile(EventLogType.SYSTEM_LOG, 
										LogImageType.USER, 
										EventPriority.Levelthree, 
										System.currentTimeMillis(), 
										context.getString(R.string.text_title_logEvent_session_hitLimit), 
										context.getString(R.string.text_summary_logEvent_session_hitLimit), 
										((AccountDataObject) Utility.getAccountLoginObject(context)).getPhoneNumber(), 
										false, true);
								trackerDB.createSystemLog(logProfile);
								
							context.dialogFinished(DialogSaveSessionToDB.this,DialogInterface.BUTTON_NEUTRAL );
							break;
						// Shows an alert with the account's point maximum and logs the event, but
						// unlike the -1/-2, -3 and -6 cases it does not call dialogFinished.
						case -4:
							context.showAlertDialog("", String.format(context.getString(R.string.error_sessionpoint_limit),((AccountDataObject) Utility.getAccountLoginObject(context)).getPointMax()));
							onClickHook(DialogInterface.BUTTON_NEUTRAL);
								logProfile.readProfile(EventLogType.SYSTEM_LOG, 
										LogImageType.USER, 
										EventPriority.Levelthree, 
										System.currentTimeMillis(), 
										context.getString(R.string.text_title_logEvent_sessionpoint_hitLimit), 
										context.getString(R.string.text_summary_logEvent_sessionpoint_hitLimit), 
										((AccountDataObject) Utility.getAccountLoginObject(context)).getPhoneNumber(), 
										false, true);
								trackerDB.createSystemLog(logProfile);
								
							break;
						// Shows an alert only: no log entry and no dialogFinished call.
						case -5:
							context.showAlertDialog("", String.format(context.getString(R.string.toast_no_point_save),((AccountDataObject) Utility.getAccountLoginObject(context)).getPointMax()));
							break;
						case -6:
							context.showAlertDialog("", R.string.error_database_sdcardIsUnvailable);
							onClickHook(DialogInterface.BUTTON_NEUTRAL);
							
								logProfile.readProfile(EventLogType.SYSTEM_LOG, 
										LogImageType.USER, 
										EventPriority.Levelthree, 
										System.currentTimeMillis(), 
										context.getString(R.string.text_title_logEvent_sdCard_Isunvailable), 
										context.getString(R.string.text_summary_logEvent_SDCARD_Isunvailable), 
										((AccountDataObject) Utility.getAccountLoginObject(context)).getPhoneNumber(), 
										false, true);
								trackerDB.createSystemLog(logProfile);
								
							context.dialogFinished(DialogSaveSessionToDB.this,DialogInterface.BUTTON_NEUTRAL );
							break;
						default:
							// On success it passes i, the button that was clicked, so the caller
							// receives the confirm result.
							context.dialogFinished(DialogSaveSessionToDB.this,i );
							break;
						}
						// Runs after every result code, so the progress dialog opened at the click
						// is closed once saving ends.
						context.dismissProgress();
					}

					@Override
					public void progress(final int maxProgress,final int currentProgress) {
						
						// Posting through runOnUiThread keeps the progress-dialog update on the UI
						// thread, whichever thread calls progress().
						context.runOnUiThread(new Runnable() {
						    public void run() {
						    	// The fraction is truncated to a whole percent: 2 of 3 gives
						    	// 0.666…, shown as "66%".
						    	double progress=(double)currentProgress/(double)maxProgress;
						    	context.setProgressDialogMessage(waitSave+"..."+(int)(progress*100)+"%");
						    }
						});
					}
            	};
            	// A null or empty name never reaches the database. The progress dialog that is
            	// already showing is dismissed and an alert with a fixed literal message is shown
            	// instead.
            	if(inputName.getText()!=null && inputName.getText().length()>0){
            		trackerDB.createSession(inputName.getText().toString(), trackerProfile.getUserName(),trackerProfile.getUserType(),trackerProfile.getPrivateKey(),saveSessionAck);
            	}else{
            		context.dismissProgress();
            		context.showAlertDialog("", "請輸入名稱");
            	}
            }
        };
	}

	DialogInterface.OnClickListener positiveClickListener;
	@Override
	public Dialog create() {
		builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.dialog_title_savesession);
		builder.setMessage(R.string.dialog_message_savesession);
		inputName.setMaxLines(1);
		builder.setView(inputName);
		builder.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), positiveClickListener);
		// Cancel goes to this class's own click handling, while confirm uses the listener built in
		// the constructor.
		builder.setNegativeButton(context.getString(R.string.dialog_input_button_cancel), this);

		dialogSelf=builder.create();


		return  dialogSelf;

	}

	@Override
	public void prepare(Dialog dialog) {
		// Removes the text typed during the previous showing, because the same EditText is reused.
		inputName.setText("");
		inputName.invalidate();
	}

	@Override
	public void onClickHook(int which) {

		switch(which)
		{
		case DialogInterface.BUTTON_POSITIVE:

			break;

		case DialogInterface.BUTTON_NEGATIVE:

			break;

		case DialogInterface.BUTTON_NEUTRAL:

			break;

		}


	}
	/**
	 * The profile is read when the user clicks confirm, not when the dialog is built.
	 */
	public void setTrackerProfile(TrackerProfile trackerProfile) {
		this.trackerProfile=trackerProfile;
	}
}
