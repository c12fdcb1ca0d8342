/*
 * Collects a serial number that is typed as four groups in separate fields or filled in from a
 * barcode scan. The constructor inflates the fields and chains their left/right focus, so a single
 * key listener can move the cursor between groups. The neutral button starts a scanner activity.
 * Its result is expected back through setSerialNumberFromScan, which fills the fields and can mark
 * the entry for automatic confirmation on the next prepare(). getCardNumber joins the groups for
 * the caller.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.IDialogFinishedCallBack;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.TrackerListActivity;
import com.pribenex.tracker.util.LogUtility;

public class DialogSerialNumber extends ManagedActivityDialog {
	private DialogManageFrameActivity context = null;
	private AlertDialog.Builder builder;
	private AlertDialog dialogSelf;
	private boolean flag = false;
	private String title;
	private boolean flagAutoAdd;
	private View insertView;
	private EditText editTextCardNumber1;
	private EditText editTextCardNumber2;
	private EditText editTextCardNumber3;
	private EditText editTextCardNumber4;
	public DialogSerialNumber(IDialogFinishedCallBack callfrom, int dialogId) {
		super(callfrom, dialogId);
		context = (DialogManageFrameActivity)callfrom;
		insertView=LayoutInflater.from(context).inflate(R.layout.dialog_layout_inserttracker,null);
		editTextCardNumber1 = (EditText) insertView.findViewById(R.id.cardNumber_1);
		editTextCardNumber2 = (EditText) insertView.findViewById(R.id.cardNumber_2);
		editTextCardNumber3 = (EditText) insertView.findViewById(R.id.cardNumber_3);
		editTextCardNumber4 = (EditText) insertView.findViewById(R.id.cardNumber_4);
		// The first field has no left neighbour and the last has no right one. The key listener
		// checks for NO_ID, so focus never leaves the group at either end.
		editTextCardNumber1.setNextFocusLeftId(EditText.NO_ID);
		editTextCardNumber1.setNextFocusRightId(editTextCardNumber2.getId());
		editTextCardNumber2.setNextFocusLeftId(editTextCardNumber1.getId());
		editTextCardNumber2.setNextFocusRightId(editTextCardNumber3.getId());
		editTextCardNumber3.setNextFocusLeftId(editTextCardNumber2.getId());
		editTextCardNumber3.setNextFocusRightId(editTextCardNumber4.getId());
		editTextCardNumber4.setNextFocusLeftId(editTextCardNumber3.getId());
		editTextCardNumber4.setNextFocusRightId(EditText.NO_ID);
		editTextCardNumber1.requestFocus();
		View.OnKeyListener keyListener=new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Delete in an empty field moves focus back to the previous field and puts the
				// cursor after its text, so deleting carries on there. The event is consumed.
				if(event.getKeyCode()==KeyEvent.KEYCODE_DEL)
				{

					if(((EditText)v).getText().toString().length()==0&&v.getNextFocusLeftId()!=EditText.NO_ID)
					{
						v.focusSearch(View.FOCUS_LEFT).requestFocus();

						if(((EditText)v.focusSearch(View.FOCUS_LEFT)).getText().length()>0)
							((EditText)v.focusSearch(View.FOCUS_LEFT)).setSelection(((EditText)v.focusSearch(View.FOCUS_LEFT)).getText().length());
						return true;
					}
					
				}
				else if(((EditText)v).getText().toString().length()==4&&v.getNextFocusRightId()!=EditText.NO_ID)
				{
					// Any other key in a field that already holds four characters moves focus to
					// the start of the next field and is consumed.
					v.focusSearch(View.FOCUS_RIGHT).requestFocus();
					((EditText)v.focusSearch(View.FOCUS_RIGHT)).setSelection(0);
					return true;
				}
				

				// Returning false lets the field handle the key itself, for example normal typing,
				// or delete in a non-empty field.
				return false;

			}};
		editTextCardNumber1.setOnKeyListener(keyListener);
		editTextCardNumber2.setOnKeyListener(keyListener);
		editTextCardNumber3.setOnKeyListener(keyListener);
		editTextCardNumber4.setOnKeyListener(keyListener);
	}

	@Override
	public Dialog create() {
		
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(insertView);
		
		// The dialog is not cancelable, so it closes only through one of its three buttons.
		builder.setCancelable(false);

		
		// Set up result Dialog as this format
		builder.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), this);
		builder.setNeutralButton(context.getString(R.string.dialog_input_scanqrcode), this);
		builder.setNegativeButton(context.getString(R.string.dialog_input_button_cancel), this);
	
		dialogSelf=builder.create();

		return  dialogSelf;

	}

	@Override
	public void prepare(Dialog dialog) {
		AlertDialog alertDialog = (AlertDialog)dialog;
		
		
		// The flag is cleared before the simulated confirm, so each scan triggers at most one
		// automatic confirmation.
		if(flagAutoAdd){
			flagAutoAdd=false;
			onClick(alertDialog,DialogInterface.BUTTON_POSITIVE);
		}
	}
	
	@Override
	public void onClickHook(int which) 
	{
		// The next dialog is reset for every button, and the negative and neutral cases repeat the
		// same call.
		setNextDialog(getNullDialog(), null);
		switch(which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			
			break;
			
		case DialogInterface.BUTTON_NEGATIVE:
			
			setNextDialog(getNullDialog(), null);
			break;

		case DialogInterface.BUTTON_NEUTRAL://qr Code
			setNextDialog(getNullDialog(), null);
			// The scanner is started with an intent action taken from a string resource and with
			// request code REQUEST_QFC. If starting it throws, for example because no app handles
			// the action, an alert is shown and the exception is logged.
			try{    
				Intent intent = new Intent(context.getResources().getString(R.string.zxing_barcode_scanner_start_intent));    
				context.startActivityForResult(intent, TrackerListActivity.REQUEST_QFC);
			}catch(Exception e){
				context.showAlertDialog(context.getString(R.string.dialog_title_non_gfc),context.getString(R.string.dialog_message_non_gfc));
				LogUtility.e(DialogSerialNumber.this.getClass().getSimpleName(),"onClickHook","Exception : " + e);
			}
			break;}}
	/**
	 * The title is read only in create(), so it must be set before the dialog is first built.
	 */
	public void setTitle(String title) {
		this.title=title;
	}
	public void setSerialNumberFromScan(String contents,boolean autoAdd) {
		// Scans shorter than 16 characters are ignored, and characters after the sixteenth are
		// dropped. For example, "1111222233334444" fills the fields with 1111, 2222, 3333 and
		// 4444.
		if(contents.length()>=16){
			editTextCardNumber1.setText(contents.subSequence(0, 4));
			editTextCardNumber2.setText(contents.subSequence(4, 8));
			editTextCardNumber3.setText(contents.subSequence(8, 12));
			editTextCardNumber4.setText(contents.subSequence(12, 16));
			flagAutoAdd=autoAdd;
		}
	}
	/**
	 * The four fields are joined in display order with no separator.
	 */
	public String getCardNumber(){
		return editTextCardNumber1.getText().toString()
				+editTextCardNumber2.getText().toString()
				+editTextCardNumber3.getText().toString()
				+editTextCardNumber4.getText().toString();
    }
	public AlertDialog getDialogInstance(){
		return dialogSelf;
	}
}
