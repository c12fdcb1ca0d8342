/*
 * Lets the user choose a GPS reporting interval and a continuous-tracing duration from two
 * spinners and passes both back to the activity. create() inflates the layout and calls
 * initSpinner, which picks the normal or platinum interval list by accountLevel and preselects the
 * values stored in preferences. A change to either spinner applies a rule that long durations need
 * an interval of at least 60. Confirming places the chosen values in a Bundle through
 * setDataForNext and reports BUTTON_POSITIVE to the activity.
 */
package com.pribenex.tracker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelsavo.DialogManageFrameMapActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.R;
import com.pribenex.tracker.util.Utility;

public class DialogSetContinueTracing extends ManagedActivityDialog {

	private DialogManageFrameMapActivity context = null;
	private AlertDialog.Builder builder;

	/**
	 * Bundle keys under which the confirmed values are passed to the next step.
	 */
	public static final String KEY_CONTINUE_TRACING_CONTINUETIME="KEY_CONTINUE_TRACING_CONTINUETIME";
	public static final String KEY_CONTINUE_TRACING_INTERVAL="KEY_CONTINUE_TRACING_INTERVAL";
	Spinner spinnerIntervalSecond;
	Spinner spinnerContinueTime;
	/**
	 * Indexed by spinner position to get the value behind the selected entry.
	 */
	private int [] gpsIntervalTimeValue;
	private int [] gpsContinueTimeValue;
	/**
	 * Zero or below selects the normal interval list, and above zero selects the platinum list. It
	 * is read only while the dialog is built.
	 */
	private int accountLevel=0;
	public DialogSetContinueTracing(DialogManageFrameMapActivity callfrom,int dialogId) {
		super(callfrom, dialogId);
		context = (DialogManageFrameMapActivity)callfrom;}

	@Override
	public Dialog create() {

		builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.dialog_title_continue_trace);
		View continueTraceView=LayoutInflater.from(context).inflate(R.layout.dialog_continue_trace, null);
		spinnerIntervalSecond=(Spinner) continueTraceView.findViewById(R.id.spinnerIntervalSecond);
		spinnerContinueTime=(Spinner) continueTraceView.findViewById(R.id.spinnerContinueTimes);
		
		
		
		initSpinner(Utility.getPreferenceContinueTracing(context));
		builder.setView(continueTraceView);
		builder.setMessage(R.string.dialog_message_continue_trace);  	
		builder.setPositiveButton(R.string.dialog_input_button_confirm,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// If either spinner has no selection, its position is -1 and the array lookup
					// throws. The catch then ends the click without storing data or calling
					// dialogFinished.
					int interval=gpsIntervalTimeValue[spinnerIntervalSecond.getSelectedItemPosition()];
					int continuetime=gpsContinueTimeValue[spinnerContinueTime.getSelectedItemPosition()];
					Bundle data= new Bundle();
					data.putInt(KEY_CONTINUE_TRACING_INTERVAL, interval);
					data.putInt(KEY_CONTINUE_TRACING_CONTINUETIME, continuetime);
					setDataForNext(data);
					context.dialogFinished(DialogSetContinueTracing.this, DialogInterface.BUTTON_POSITIVE);
				}catch(Exception e){
				}
			}});
		builder.setNegativeButton(R.string.dialog_input_button_cancel,this);
		return builder.create();
	}
	/**
	 * ct[0] holds the stored interval and ct[1] the stored continue time. Each is looked up in its
	 * value array to find the matching spinner position.
	 */
	private void initSpinner(long[] ct) {
		
		gpsContinueTimeValue= context.getResources().getIntArray(R.array.gpsContinueTimeValue);
		int positionInterval;
		if(accountLevel<=0){
			
			ArrayAdapter<String> normalAdapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,context.getResources().getStringArray(R.array.gpsIntervalTimeEntire_normal));
			normalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerIntervalSecond.setAdapter(normalAdapter);
			gpsIntervalTimeValue= context.getResources().getIntArray(R.array.gpsIntervalTimeValue_normal);
			positionInterval=Utility.getArrayPosition(context.getResources().getIntArray(R.array.gpsIntervalTimeValue_normal),(int)ct[0]);
		}
		else{
			
			ArrayAdapter<String> platinumAdapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,context.getResources().getStringArray(R.array.gpsIntervalTimeEntire_platinum));
			platinumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinnerIntervalSecond.setAdapter(platinumAdapter);
			gpsIntervalTimeValue= context.getResources().getIntArray(R.array.gpsIntervalTimeValue_platinum);
			positionInterval=Utility.getArrayPosition(context.getResources().getIntArray(R.array.gpsIntervalTimeValue_platinum),(int)ct[0]);
		}

		// A stored value missing from its list gives position -1 and falls back to entry 2 for the
		// interval and entry 3 for the continue time.
		if(positionInterval!=-1)
			spinnerIntervalSecond.setSelection(positionInterval);
		else
			spinnerIntervalSecond.setSelection(2);

		int positionTime=Utility.getArrayPosition(context.getResources().getIntArray(R.array.gpsContinueTimeValue),(int)ct[1]);
		if(positionTime!=-1){
			spinnerContinueTime.setSelection(positionTime);
		}
		else{
			spinnerContinueTime.setSelection(3);
		}
		// The listeners are attached after the initial selections. Both call the same rule, so it
		// holds whichever spinner changes.
		spinnerContinueTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				checkIntervalTimeRule();
			} 

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}  });
		spinnerIntervalSecond.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				checkIntervalTimeRule();
			} 

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}  });
	}
	private void checkIntervalTimeRule() {
		// From duration index 10 onward, an interval under 60 is raised to the first interval
		// value of 60 or more. With values 10, 30, 60, 120 and 30 selected, the selection moves to
		// index 2. If no value reaches 60, nothing changes.
		if(spinnerContinueTime.getSelectedItemPosition()>=10 && gpsIntervalTimeValue[spinnerIntervalSecond.getSelectedItemPosition()]<60){
			for(int i=0;i<gpsIntervalTimeValue.length;i++){
				if(gpsIntervalTimeValue[i]>=60){
					spinnerIntervalSecond.setSelection(i);
					break;
				}
			}
		}
	}
	@Override
	public void prepare(Dialog dialog) {
	}

	@Override
	public void onClickHook(int which) 
	{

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
	 * Must be called before create(), because initSpinner reads the level only when the dialog is
	 * built.
	 */
	public void setAccountLevel(int level) {
		accountLevel=level;
		
	}


}
