/*
 * Shows a tracker's firmware version, compares it with the latest server version and drives an
 * upgrade-then-reboot sequence over the tracker I/O layer. onCreate reads the tracker profile from
 * the intent and, if the tracker is connected, checkHasUpdate asks the tracker for sync data and
 * then fetches the server version in the background to decide whether to show the upgrade button.
 * Pressing the button starts a background task that sends the upgrade command, polls the tracker
 * until it reports a reboot is needed, reboots it, and finally reads back and stores the new
 * version. The volatile flags needReboot and checkCount are written from tracker callbacks and
 * read by the background loops, while a one-element countDown array lets those callbacks cut a
 * wait loop short.
 */
package com.pribenex.tracker;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.ioctl.protocol.TrackerStatusProfile;
import com.pribenex.tracker.util.Utility;

import greendroid.app.GDActivity;

public class ActivityCheckFW extends GDActivity {
	/**
	 * 1000*60*3/4 gives 45000 ms, the length of one firmware check interval and of the final
	 * version wait.
	 */
	private static final long DEFAULT_WAITUPGRADE = 1000 * 60 * 3 / 4; //milliseconds
	/**
	 * 1000*60*3/2 gives 90000 ms, the whole wait after the reboot command.
	 */
	private static final long DEFAULT_REBOOT_CHECKINTERVAL = 1000 * 60 * 3 / 2; //milliseconds
	/**
	 * Number of check intervals in the upgrade wait, so that wait lasts 2*45000 = 90000 ms.
	 */
	private static final int DEAUFLT_CHECKCOUNT = 2;
	private static final int DEFAULT_REBOOT_TIME = 15;
	
	/**
	 * Intent extra that must hold a serializable TrackerProfile; initData dereferences it without
	 * a null check.
	 */
	public static final String KEY_TRACKER_PROFILE = "KEY_TRACKER_PROFILE"; 
	private long trackerID = -1;
	private TrackerProfile trackerProfile;
	private TrackerIOInterface trackerIO;
	
	private TextView textFWversion, textStatusFW;
	private ProgressBar progressBar;
	private Button buttonCheckFW;
	
	String progress_message_checkupdate, TEXT_NEEDTOUPDATE, TEXT_UPDATING, TEXT_REBOOTING, TEXT_GETVERSION, versionFW = "", TEXT_UPDATED, TEXT_NEEDTOREBOOT, TEXT_TRACKER_OFFLINE, TEXT_TRACKER_TIMEOUT, TEXT_TRACKER_ERROR, TEXT_NON_FW, fwVersion = "";
	int currentVersion = 0;
	
	AsyncTask updateFWProcess;
	/**
	 * Set from sync data in checkHasUpdate or from a check reply in checkFW; when already true, a
	 * button press skips the upgrade and only reboots.
	 */
	volatile boolean needReboot = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.activity_tracker_checkfw);
        // Views must be found before initData, which writes to them and may start checkHasUpdate.
        findViews();
        initData();
        setSystemServices();
        setLinstener();
    }
    
    /**
     * Of the lifecycle methods only onCreate leads to work; queryDataBase, setAdapter, renderUI,
     * saveData, releaseObject and restoreObject have empty bodies.
     */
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
    public void onConfigurationChanged(
    	Configuration newConfig) {

    	super.onConfigurationChanged(newConfig);
    	if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
	    	
	    }else{

	    }
    	
    	if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    	
	    }else{

	    }
    }
    
    private void findViews(){
    	textFWversion = (TextView) findViewById(R.id.textViewFWversion);
    	textStatusFW = (TextView) findViewById(R.id.textViewStatusFW);
    	buttonCheckFW = (Button) findViewById(R.id.buttonCheckFW);
    	progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }
    
    private void initData(){
    	progress_message_checkupdate = getString(R.string.progress_message_checkupdate);
    	TEXT_NEEDTOUPDATE = getString(R.string.text_checkfw_needupdate);
    	TEXT_UPDATING = getString(R.string.text_checkfw_updating);
    	TEXT_REBOOTING = getString(R.string.text_checkfw_rebooting);
    	TEXT_GETVERSION = getString(R.string.text_checkfw_getversion);
    	TEXT_UPDATED = getString(R.string.text_checkfw_updated);
    	TEXT_NEEDTOREBOOT = getString(R.string.text_checkfw_needreboot);	
    	TEXT_TRACKER_OFFLINE = getString(R.string.text_checkfw_tracker_offline);
    	TEXT_NON_FW = getString(R.string.text_checkfw_fw_notrecieve);
    	TEXT_TRACKER_TIMEOUT = getString(R.string.text_checkfw_tracker_timeout);
    	TEXT_TRACKER_ERROR = getString(R.string.text_checkfw_tracker_error);
    	
    	// trackerID is this profile's private key, used as the target of every tracker command
    	// below.
    	trackerProfile = (TrackerProfile) getIntent().getSerializableExtra(KEY_TRACKER_PROFILE); 
    	trackerID = trackerProfile.getPrivateKey();
    	
    	trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
    	// The stored version comes from the local device info record; on any exception versionFW
    	// stays empty and the label shows nothing.
    	try{
    		versionFW = trackerProfile.getDeviceInfo(this, StandardProtocol.PATTERN_GET_VER).getAckData();
    	}catch (Exception e) {
		}
        
    	textFWversion.setText(versionFW);
    	
    	progressBar.setProgress(0);
    	if(trackerProfile.isStatusConnect()){
    		checkHasUpdate();
    	}else{
    		textStatusFW.setText(TEXT_TRACKER_OFFLINE);
    		buttonCheckFW.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void queryDataBase(){
    	
    }
    
    private void setAdapter(){
    	
    }
    
    private void setSystemServices(){
    	
    }
    
    private void setLinstener(){
    	buttonCheckFW.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				buttonCheckFW.setVisibility(View.INVISIBLE);
				// doInBackground runs on a worker thread, so it only changes state and calls
				// publishProgress; onProgressUpdate runs on the UI thread and copies countDown and
				// currentStatus into the views.
				updateFWProcess = new AsyncTask<int[], Void, Boolean>() {
					// A one-element array so the loop and the anonymous listeners share one
					// mutable millisecond counter.
					long countDown[] = new long[1];
					String currentStatus = "";
					@Override
					protected void onPreExecute() { 
						super.onPreExecute();
					}

					@Override
					protected Boolean doInBackground(int[]... params) {
						// If sync data already asked for a reboot, only the reboot wait runs and
						// no version is read back.
						if(needReboot == true){
							rebootByUpgraded();
						}else{
							upgradeFW();
							if(needReboot == true)
								rebootByUpgraded();
							getCTVersion();
						}
						
						// The result is always false and onPostExecute ignores it.
						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						progressBar.setVisibility(View.INVISIBLE);
						super.onPostExecute(result);
					}

					@Override
					protected void onProgressUpdate(Void... values) {
						// countDown is in milliseconds and the bar maximum is in seconds, so 45000
						// ms shows as 45.
						int time = (int) countDown[0];
						if(!isFinishing()){
							progressBar.setProgress(time/1000);
							textStatusFW.setText(currentStatus);
						}
					}

					@Override
					protected void onCancelled() {
						super.onCancelled();
					}
					
					// Counts finished firmware checks; set to DEAUFLT_CHECKCOUNT+1 to end
					// waitLoopForCheckFW at once.
					volatile int checkCount = 0;
					
					private void upgradeFW(){
						trackerIO.upgradeFW(trackerID, null);
						currentStatus = TEXT_UPDATING; 
						// Bar maximum is 45000*2/1000 = 90 seconds, matching the upgrade wait.
						progressBar.setMax((int)(DEFAULT_WAITUPGRADE*DEAUFLT_CHECKCOUNT)/1000);
						
						waitLoopForCheckFW();
					}
					
					private void checkFW(){
						trackerIO.checkFW(trackerID, new OnMessageAckListenerWithTimeOut() {
														
							@Override
							public void onMessageReceiver(MessageData messageData) {											
								// The reply's first data key says whether the tracker needs a
								// reboot; true also stops the polling loop through its needReboot
								// condition.
								needReboot = messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_DATA_ONE.toString());
								if(needReboot){
									checkCount=DEAUFLT_CHECKCOUNT+1;
								}else{
									checkCount++;
								}
							}
							
							@Override
							public void onTimeOut(Command command) {
								// A timed-out check still counts, so after two timeouts the loop
								// ends without a reboot.
								checkCount++;
								super.onTimeOut(command);
							}
							
							@Override
							public void sendCommandFail(Command command) {
								// A send failure pushes the count past the limit and ends polling
								// immediately.
								checkCount=DEAUFLT_CHECKCOUNT+1;
								super.sendCommandFail(command);
							}

							
						});
					}

					private void rebootByUpgraded(){
						// DEFAULT_REBOOT_TIME is passed through as given; the wait that follows is
						// a fixed 90 seconds whether or not the tracker answers.
						trackerIO.rebootByXMPP(trackerID, DEFAULT_REBOOT_TIME, null);
						currentStatus = TEXT_REBOOTING;
						progressBar.setMax((int)(DEFAULT_REBOOT_CHECKINTERVAL*1)/1000);
						
						waitLoop(DEFAULT_REBOOT_CHECKINTERVAL);
					}
					
					private void getCTVersion(){
						trackerIO.getCTversion(trackerID, new OnMessageAckListenerWithTimeOut() {
							
							@Override
							public void onMessageReceiver(MessageData messageData) {
								if(!isFinishing()){
									String version = messageData.getAckData().getString(MessageData.AckData.DATA_KEY_DATA_ONE.toString());
									if(version == null){
										// Setting countDown to 45001 exceeds waitLoop's 45000 ms
										// limit, so the wait ends on the next pass.
										countDown[0] = DEFAULT_WAITUPGRADE+1;
										textFWversion.setText(TEXT_NON_FW);
										textStatusFW.setText(TEXT_TRACKER_ERROR);
									}else{
										DeviceInfoProfile profile = trackerProfile.getDeviceInfo(ActivityCheckFW.this, StandardProtocol.PATTERN_GET_VER);
										profile.setAckData(version);
										profile.saveToDataBase(ActivityCheckFW.this);
										
										textFWversion.setText(version);
										textStatusFW.setText(TEXT_UPDATED);
										countDown[0] = DEFAULT_WAITUPGRADE+1;
									}
								}
							}
							
							@Override
							public void onTimeOut(Command command) {
								if(!isFinishing()){
									textFWversion.setText(TEXT_NON_FW);
									// After a timeout countDown is left alone, so the wait runs
									// its full 45 seconds.
									textStatusFW.setText(TEXT_TRACKER_TIMEOUT);
									super.onTimeOut(command);
								}
							}
							
							@Override
							public void sendCommandFail(Command command) {
								if(!isFinishing()){
									textFWversion.setText(TEXT_NON_FW);
									textStatusFW.setText(TEXT_TRACKER_ERROR);
									super.sendCommandFail(command);
								}
							}
						});
						currentStatus = TEXT_GETVERSION;
						waitLoop(DEFAULT_WAITUPGRADE);
					}
					
					// Publishes progress, then adds one second and sleeps, so a 45000 ms wait
					// publishes 45 times; an interruption ends the loop silently.
					private void waitLoop(long maxWaitTime){
						countDown[0] = 0;
						try{
							while(countDown[0] < maxWaitTime){
								publishProgress();
								countDown[0] += 1*1000;
								Thread.sleep(1*1000);
							}
						}catch(Exception e){}
					}
					
					private void waitLoopForCheckFW(){
						countDown[0] = 0;
						long waitTime = DEFAULT_WAITUPGRADE * DEAUFLT_CHECKCOUNT;
						currentStatus = TEXT_UPDATING;
						try{														
							// The loop ends after 90 seconds, after two counted checks, or as soon
							// as a reply sets needReboot.
							while(countDown[0] < waitTime && checkCount < DEAUFLT_CHECKCOUNT && needReboot==false){
								publishProgress();
								
								// poll the tracker once per check interval
								if(countDown[0] == DEFAULT_WAITUPGRADE * checkCount)
									checkFW();
								
								countDown[0] += 1*1000;
								Thread.sleep(1*1000);
							}
						}catch(Exception e){}
					}
				}.execute();
			}
		});
    }
    
    private void renderUI(){
    	
    }
    
    private void checkHasUpdate(){
    	// The dialog must be dismissed on every branch below, including timeout and send failure.
    	showProgressDialog(progress_message_checkupdate, true);
    	trackerIO.getSyncdata(trackerID, new OnMessageAckListenerWithTimeOut() {
			
			@Override
			public void onMessageReceiver(MessageData messageData) {
				if(!isFinishing()){
					Bundle data = messageData.getAckData(); 
					if(data == null){
						dismissProgress();
						textFWversion.setText(TEXT_NON_FW);
						textStatusFW.setText(TEXT_TRACKER_TIMEOUT);
					}else{
						TrackerStatusProfile trackerStatusProfile = data.getParcelable(MessageData.AckData.DATA_KEY_SYNCDATA.toString());
						// Stored for the button task, which skips the upgrade when the tracker
						// already waits for a reboot.
						needReboot = trackerStatusProfile.getBootForUpdate();
						fwVersion = trackerStatusProfile.getVersionFW();
								
						DeviceInfoProfile profile = trackerProfile.getDeviceInfo(ActivityCheckFW.this, StandardProtocol.PATTERN_GET_VER);
						profile.setAckData(fwVersion);
						profile.saveToDataBase(ActivityCheckFW.this);
						
						// The version is split on dots; a value with fewer than three parts is
						// treated as an error, so "1.1" fails while "1.1.7" passes.
						String[] ver = fwVersion.split("\\.");
						if(ver.length < 3){
							dismissProgress();
							textFWversion.setText(TEXT_NON_FW);
							textStatusFW.setText(TEXT_TRACKER_ERROR);
						}else{
							// Only the third part is compared, so "1.1.7" gives currentVersion 7.
							currentVersion = Integer.parseInt(ver[2]);
							
							new AsyncTask<String, String, String>() {
								
								int serverVersion = -1;
								
								@Override
								protected String doInBackground(String... params) {
									// The network lookup runs off the UI thread; onPostExecute
									// then compares on the UI thread.
									serverVersion = Utility.getLatestFirmwareVersion();
									return null;
								}
								
								@Override
								protected void onPostExecute(String result) {
									// A negative value, including the initial -1, means no server
									// version was obtained. In that case the progress dialog is
									// dismissed and an error is shown.
									if(serverVersion < 0){
										dismissProgress();
										textFWversion.setText(TEXT_NON_FW);
										textStatusFW.setText(TEXT_TRACKER_ERROR);
									}else{
										textFWversion.setText(fwVersion);
										checkTrackerFWversion(serverVersion);
										dismissProgress();
										super.onPostExecute(result);
									}
								}
							}.execute("");
						}
					}
				}
			}
			
			@Override			
			public void onTimeOut(Command command) {
				dismissProgress();
				if(!isFinishing()){
					textFWversion.setText(TEXT_NON_FW);
					textStatusFW.setText(TEXT_TRACKER_TIMEOUT);
					super.onTimeOut(command);
				}
			}
			
			@Override
			public void sendCommandFail(Command command) {
				dismissProgress();
				if(!isFinishing()){
					textFWversion.setText(TEXT_NON_FW);
					// A send failure shows the same timeout message as a timeout.
					textStatusFW.setText(TEXT_TRACKER_TIMEOUT);
					super.sendCommandFail(command);
				}
			}
		});
    }
    
    private void saveData(){
    	
    }
    
    private void releaseObject(){
    	
    }
    
    private void restoreObject(){
    	
    }
    
    private void checkTrackerFWversion(int serverVersion){
		// For example, currentVersion 7 and serverVersion 9 show the update text with "1.1.9" and
		// reveal the button; equal or newer versions hide it.
		if(currentVersion < serverVersion){
			if(!isFinishing()){
				// The shown target is built as "1.1." plus the server number, since only the third
				// part was compared.
				textStatusFW.setText(TEXT_NEEDTOUPDATE+": "+"1.1."+serverVersion);
				buttonCheckFW.setVisibility(View.VISIBLE);
			}
		}else{
			if(!isFinishing()){
				textStatusFW.setText(TEXT_UPDATED);
				buttonCheckFW.setVisibility(View.INVISIBLE);
			}
		}
    }
    
}
