/*
 * Activity skeleton that shows the login page layout and runs the same lifecycle hook order as the
 * other screens, with every hook empty.
 */
package com.pribenex.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

public class TemplateActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Views are found before data is initialised and listeners are attached last, so each hook
		// can rely on the one before it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
		findViews();
		initData();		
		setSystemServices();
		setLinstener();
	}
	
	@Override
	protected void onStart(){
		queryDataBase();
		setAdapter();
		super.onStart();
	}
	
	@Override
	protected void onResume(){
		renderUI();
		super.onResume();
	}
	
	@Override
	protected void onRestart(){
		restoreObject();
		super.onRestart();
	}
	
	@Override
	protected void onStop(){
		// Data is saved before objects are released, so saving can still use them.
		saveData();
		releaseObject();
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		return super.onCreateDialog(id);
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
	}

	private void findViews(){
		
	}

	private void initData(){

	}
	
	private void queryDataBase(){

	}
	
	private void setAdapter(){
		
	}
	
	private void setSystemServices(){
		
	}
	
	private void setLinstener(){
		
	}
	
	private void renderUI(){
		
	}
	
	private void saveData(){
				
	}
	
	private void releaseObject(){
	
	}
	
	private void restoreObject(){
		
	}
	
	
}
