/*
 * Shows one help page in a WebView, with the address and a display mode taken from the launching
 * intent. JavaScript is always enabled, but the activity is registered as a script object only in
 * feedback mode. A progress dialog is shown just before the page loads and is dismissed by the
 * WebViewClient when loading finishes. showAlert and getxmpp are public methods of the registered
 * object, one showing an alert and the other returning the logged-in account.
 */
package com.pribenex.tracker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

public class ActivityHelpDucumentTab extends DialogManageFrameActivity {

	// //////public static final field
	public static final String KEY_MODE = "key_mode";
	public static final int MODE_NEWFUNCTION = 0;
	public static final int MODE_QA = 1;
	public static final int MODE_FEEDBACK = 2;
	/**
	 * The name under which page script sees this activity in feedback mode.
	 */
	private static final String INTERFACE_JS_FEEDBACK = "jstoandroid";

	// //////////////GUI Component declare
	private WebView webview;

	// //////////Operate mode declare
	private int mode = -1;

	// //////////system method

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_layout);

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
		// Passing true clears the WebView's disk cache files as well as its memory cache.
		webview.clearCache(true);
		super.onDestroy();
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

	/**
	 * 把所有View的物件與findViewById聯結起來
	 */
	private void findViews() {
		webview = (WebView) findViewById(R.id.webViewHelp);
	}

	/**
	 * 初始化各類物件
	 */
	@SuppressLint("JavascriptInterface")
	private void initData() {
		// A missing extra gives -1, and so does any value other than MODE_FEEDBACK, which loads
		// the page without the script object.
		mode = getIntent().getIntExtra(KEY_MODE, -1);

		// only the feedback page talks to the app through JavaScript
		if (mode == MODE_FEEDBACK) {
			// The registered object is the activity itself, so its public methods, including
			// showAlert and getxmpp, become visible to the page.
			webview.addJavascriptInterface(this, INTERFACE_JS_FEEDBACK);
		}

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(false);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Dismisses the progress dialog shown just before loadUrl once the WebView reports
				// the page loaded.
				dismissProgress();
			}
		});

		// Shown with the one load, which onPageFinished ends.
		showProgressDialog(R.string.progress_message_loading);
		webview.loadUrl(getIntent().getStringExtra("KEY_HELPDOCUMENT_URI"));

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

	public void showAlert(String text) {
		// Uses an empty title, so only the text passed in is shown.
		showAlertDialog("", text);
	}

	public String getxmpp() {
		AccountDataObject accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(this);
		// Returns an empty string rather than null when there is no logged-in account object.
		return accountPrefObject != null ? accountPrefObject.getAccount() : "";
	}

	private void saveData() {
	}

	private void releaseObject() {
	}

	private void restoreObject() {
	}

}
