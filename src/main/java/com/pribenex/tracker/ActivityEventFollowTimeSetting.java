/*
 * Lets the user choose the follow-mode auto-stop interval from a spinner. Display entries and
 * numeric values come from two parallel string arrays. The spinner starts on the entry whose value
 * matches the stored preference. Picking an entry only updates preferenceValue; OK stores it and
 * closes, while Cancel closes without storing it.
 */
package com.pribenex.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribenex.tracker.util.Utility;

import greendroid.app.GDActivity;

public class ActivityEventFollowTimeSetting extends GDActivity {

	TextView textViewDescription;
	Button buttonOK, buttonCancel;
	private Spinner spinner;
	ArrayAdapter<String> adapter;
	private String[] arrayEntries;
	private String[] arrayValues;
	/**
	 * Holds the pending interval, 0 until initData reads the preference; the radius screen
	 * multiplies the stored value by 60000 ms.
	 */
	int preferenceValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_event_follow_setting);

		findViews();
		initData();
		setSystemServices();
		setLinstener();
	}

	@Override
	protected void onStart() {
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		renderUI();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		restoreObject();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		saveData();
		releaseObject();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void findViews() {
		textViewDescription = (TextView) findViewById(R.id.textViewDocumentation);
		spinner = (Spinner) findViewById(R.id.spinnerTimeSetting);
		buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
	}

	private void initData() {
		arrayEntries = getResources().getStringArray(
				R.array.event_followme_autoDisableTimer_entire);
		arrayValues = getResources().getStringArray(
				R.array.event_followme_autoDisableTimer_value);
		textViewDescription
				.setText(getString(R.string.text_summary_followme_documentation));
		preferenceValue = Utility.getPreferenceFollowModeTracingTimeInterval(this);

		// 設定 adapter
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arrayEntries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);
		// If no value matches the stored preference, no selection is set here. Each value must
		// parse as an int, or parseInt throws.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (preferenceValue == Integer.parseInt(arrayValues[i])) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	private void queryDataBase() {

	}

	private void setAdapter() {

	}

	private void setSystemServices() {

	}

	private void setLinstener() {
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes whichever value was last selected, or the stored one if the selection
				// never changed.
				Utility.setPreferenceFollowModeTracingTimeInterval(
						ActivityEventFollowTimeSetting.this,
						preferenceValue);

				finish();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The position indexes arrayValues directly, so both arrays must have the same
				// length and order.
				preferenceValue = Integer.parseInt(arrayValues[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	private void renderUI() {

	}

	private void saveData() {

	}

	private void releaseObject() {

	}

	private void restoreObject() {

	}

}
