/*
 * Lets the user choose tracker setup actions with checkboxes and hands the choice on as an int bit
 * mask. create() inflates the layout and looks up the checkboxes, so prepare() and onClickHook
 * depend on create() having run first. Each showing resets the boxes: save-to-database checked,
 * hardware check unchecked. On confirm the checked options are ORed into one value and stored in a
 * Bundle under EXTRA_SELECTED_SETTING for the next dialog.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;

public class DialogEditTracker extends ManagedActivityDialog {
	private DialogManageFrameActivity context = null;

	public static final String EXTRA_SELECTED_SETTING = "extra_selected_setting";
	/**
	 * Distinct bits so the options combine with OR: both selected gives 1 | 2 = 3.
	 */
	public static final int ACTION_SAVE_DATABASE = 1;
	public static final int ACTION_CHECK_HARDWARE = 2;
	
	private View insertView;
	private CheckBox checkBoxSaveDataBase;
	private CheckBox checkBoxAddTracker;
	private CheckBox checkBoxCheckHadware;
	
	public DialogEditTracker(DialogManageFrameActivity callfrom, int dialogID) {
		super(callfrom, dialogID);
		context = callfrom;
	}

	@Override
	public Dialog create() {
		insertView = LayoutInflater.from(context).inflate(R.layout.dialog_layout_settingtracker, null);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(context.getString(R.string.dialog_title_settingtracker));
		alertDialog.setView(insertView);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(context.getString(R.string.dialog_input_button_confirm), this);

		// Must run after inflate, since it searches insertView for the checkboxes.
		findViewItem();
		return alertDialog.create();
	}

	@Override
	public void prepare(Dialog dialog) {
		checkBoxSaveDataBase.setChecked(true);
		// checkBoxAddTracker is never looked up from the layout
		if (checkBoxAddTracker != null) {
			checkBoxAddTracker.setChecked(false);
		}
		checkBoxCheckHadware.setChecked(false);
	}

	@Override
	public void onClickHook(int buttonID) {
		switch (buttonID) {
	        // create() adds only a positive button, so this case is reached only if a negative ID
	        // is passed in by other means.
	        case Dialog.BUTTON_NEGATIVE: {
	        	setNextDialog(getNullDialog(),null);
	        	break;
	        }
	        case Dialog.BUTTON_POSITIVE: {
	        	// Starts at 0 so nothing checked yields 0; with only save-to-database checked the
	        	// result is 1.
	        	int selectData = 0;
	        	if(checkBoxSaveDataBase.isChecked()) {
	        		selectData |= ACTION_SAVE_DATABASE;
	        	}
	        	if(checkBoxCheckHadware.isChecked()) {
	        		selectData |= ACTION_CHECK_HARDWARE;
	        	}
	    		Bundle  bundle = new Bundle();
	    		bundle.putInt(EXTRA_SELECTED_SETTING, selectData);
	    		setDataForNext(bundle);
	    		break;
	        }
		}
	}
	
	
	
	// UI
	private void findViewItem() {
		checkBoxSaveDataBase = (CheckBox)insertView.findViewById(R.id.checkBoxSaveDataBase);
		checkBoxCheckHadware = (CheckBox)insertView.findViewById(R.id.checkBoxCheckHadware);
	}


}
