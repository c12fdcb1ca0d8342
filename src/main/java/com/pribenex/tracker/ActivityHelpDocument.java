/*
 * Builds a tabbed help screen whose three tabs each host an ActivityHelpDucumentTab. initData
 * gives every tab intent a display mode and the help page address from a string resource, then
 * adds it under a fixed tab tag and a localized title. The remaining lifecycle hooks and
 * configuration handling add nothing beyond the superclass behaviour.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import greendroid.app.GDTabActivity;
import greendroid.widget.ActionBar;

public class ActivityHelpDocument extends GDTabActivity {

	private static final String TAB1_NEWFUNCTION = "TAB_NEWFUNCTION";
	private static final String TAB2_QANDA = "TAB_QA";
	private static final String TAB3_FEEDBACK = "TAB_FEEDBACK";

	// //////////system method

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	// ///////////////private method

	private void findViews() {

	}

	/**
	 * 初始化各類物件
	 */
	private void initData() {
		// The Back type gives the action bar a back control in place of the home one.
		getActionBar2().setType(ActionBar.Type.Back);

		// The literal "KEY_HELPDOCUMENT_URI" must match the key that ActivityHelpDucumentTab reads
		// in initData, or that tab loads a null address.
		Intent tab1 = new Intent(this, ActivityHelpDucumentTab.class);
		tab1.putExtra(ActivityHelpDucumentTab.KEY_MODE,ActivityHelpDucumentTab.MODE_NEWFUNCTION);
		tab1.putExtra("KEY_HELPDOCUMENT_URI", getString(R.string.uri_helpdocument_newfunction));
		// Tabs appear in the order addTab is called, and each tag must differ so the tabs can be
		// told apart.
		addTab(TAB1_NEWFUNCTION, getString(R.string.text_tabTitle_newfunction), tab1);

		Intent tab2 = new Intent(this, ActivityHelpDucumentTab.class);
		tab2.putExtra(ActivityHelpDucumentTab.KEY_MODE,ActivityHelpDucumentTab.MODE_QA);
		tab2.putExtra("KEY_HELPDOCUMENT_URI", getString(R.string.uri_helpdocument_qa));
		addTab(TAB2_QANDA, getString(R.string.text_tabTitle_qa), tab2);

		Intent tab3 = new Intent(this, ActivityHelpDucumentTab.class);
		// Only this mode makes the tab register its JavaScript interface for the page.
		tab3.putExtra(ActivityHelpDucumentTab.KEY_MODE,ActivityHelpDucumentTab.MODE_FEEDBACK);
		tab3.putExtra("KEY_HELPDOCUMENT_URI", getString(R.string.uri_helpdocument_feedback));
		addTab(TAB3_FEEDBACK, getString(R.string.text_tabTitle_feedback), tab3);
	}

	private void queryDataBase() {
	}

	private void setAdapter() {
	}

	private void setSystemServices() {
	}

	private void setLinstener() {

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
