/*
 * Shows an alert with an SMS checkbox whose title, message and checked state are set and read by
 * the caller. Both constructors inflate the layout and look up the checkbox at once, so setChecked
 * and getChecked work even before create() runs. setTitle and setMessage must be called before
 * create(), which copies them into the builder. prepare() and onClickHook() are empty, so this
 * class does no routing on a button press.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.DialogManageFrameMapActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogSMSNotification extends ManagedActivityDialog{
    private AlertDialog.Builder builder;

    String title;
    String message;
	
	private View insertView;
	Context context;
	
	CheckBox boxSMS;

    /**
     * The variant for a map activity, with the same setup as the other constructor.
     */
    public DialogSMSNotification(DialogManageFrameMapActivity callfrom, int id) {
        super(callfrom, id);
        context = callfrom;
		
		
		LayoutInflater factory = LayoutInflater.from(context);
		insertView = factory.inflate(R.layout.dialog_layout_sms, null);
		boxSMS = (CheckBox) insertView.findViewById(R.id.checkBoxSMS);
		
    }

    public DialogSMSNotification(DialogManageFrameActivity callfrom, int id) {
        super(callfrom, id);
        context = callfrom;
        LayoutInflater factory = LayoutInflater.from(context);
		insertView = factory.inflate(R.layout.dialog_layout_sms, null);
		boxSMS = (CheckBox) insertView.findViewById(R.id.checkBoxSMS);
        
    }

    @Override
    public Dialog create() {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(insertView);
        builder.setCancelable(false);
        // The dialog itself is the click listener, so presses go through the base class to the
        // empty onClickHook.
        builder.setPositiveButton( context.getString(R.string.dialog_input_button_confirm),this);
        builder.setNegativeButton( context.getString( R.string.dialog_input_button_cancel) ,this);
        return builder.create();
    }

    @Override
    public void prepare(Dialog dialog) {
		
    }

    @Override
	public void onClickHook(int whichButton) {

	}
    
    public void setTitle(String title){
    	this.title = title;
    }
    
    public void setMessage(String message){
    	this.message = message;
    }
	
	/**
	 * Reads the checkbox directly; this works any time after construction, because the view is
	 * built in the constructor.
	 */
	public boolean getChecked(){
		return boxSMS.isChecked();
	}
	
	public void setChecked(boolean checked){
		boxSMS.setChecked(checked);
	}
}
