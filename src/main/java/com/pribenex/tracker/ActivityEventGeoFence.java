/*
 * Lists the account's trackers with each one's saved geofence address, radius and on/off state,
 * and lets the user open a tracker's geofence settings or switch its fence on or off. onCreate
 * opens the shared tracker database, gets the tracker I/O module and reads the account's tracker
 * limit. onStart loads or refreshes the tracker list from the database and binds it to the
 * adapter, then onResume shows either the list or the empty layout. Tapping a row starts
 * ActivityEventGeoFenceSetting with that tracker's profile. A row's toggle sends a geofence
 * command and changes the stored state only when the tracker acknowledges it.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pribenex.tracker.database.DataBaseColumnDefine;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

import greendroid.app.GDActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 此頁為設定電子圍籬Service啟動入口</br>
 * 1.查詢及更新守護範圍</br>
 * 2.列出追蹤器清單
 */

public class ActivityEventGeoFence extends GDActivity  implements DataBaseColumnDefine {

	/**
	 * Layout shown in place of the list when no trackers are stored.
	 */
	private RelativeLayout accountEmpty;
	private ListView accountList;
	private AccountAdapter accountAdapter;
	private Button buttonOK;
	
	/**
	 * Position of the row most recently tapped.
	 */
	private int currentSelectListID;
	
	private AccountDataObject accountPrefObject;
	/**
	 * Number of trackers the account may use, read from the login object in initData; rows at this
	 * index or later get a covering overlay in getView. It holds -1 until initData runs.
	 */
	private int limitTrackerCount=-1;
    /**
     * Shared database handle, opened in initData and closed in onDestroy.
     */
    private TrackerDbAdapter trackerDB;
    /**
     * Tracker profiles from the database; the adapter keeps this same list object, so refilling it
     * in queryDataBase reaches the adapter without a new adapter.
     */
    private ArrayList<TrackerProfile> trackerList;
    
    private TrackerIOInterface trackerIO;
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_sensor_list);
		findViews();
		initData();
		setSystemServices();
		setLinstener(); 
	}
	
	@Override
	protected void onStart() {
		// Reloads on every start, so state saved by the settings screen shows on return; it must
		// run before setAdapter, which needs the list on the first start.
		queryDataBase();
		setAdapter();
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Runs after onStart has loaded the list, so the empty check sees current data.
		renderUI();	
		super.onPostResume();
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
	  // 關閉資料庫
		if (trackerDB != null) {
			// Closed here rather than in onStop, so the handle stays open while the settings
			// screen is on top and onStart can query again on return.
			trackerDB.close();
			trackerDB = null;
		}
		if (trackerList != null) {
			trackerList.clear();
			trackerList = null;
		}
		super.onDestroy();
	}

	@Override 
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
	
	@Override 
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	   private void findViews() {
		accountList   = (ListView)findViewById(R.id.accountList);
		accountEmpty  = (RelativeLayout)findViewById(R.id.relativeLayoutAccountEmpty);
		buttonOK      = (Button)findViewById(R.id.buttonOK);
	   }
		
		private void initData() {
			 // The guard opens the database only once per activity instance.
			 if (trackerDB == null) {
		            trackerDB = TrackerDbAdapter.getInstance(this);
		            trackerDB.open();
		     }
		     trackerIO=IOControlLayerImpl.getInstance(this).getTrackerIOModule();
		     accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(this);
		     // Read once per creation, so a changed account maximum applies the next time this
		     // screen is created.
		     limitTrackerCount = accountPrefObject.getTrackerMax();
		}
		
		 private void queryDataBase() {
			// The first call takes the list the database returns; later calls pass the existing
			// list and ignore the return value, so the adapter keeps pointing at the same object.
			if(trackerList==null){
		 		trackerList=(ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(null, true); 
			}else{
			 	trackerDB.getAllTrackerList(trackerList, true); 	
			}             
		 }      
		    
		 private void setAdapter() {
		            // Built once with the list reference; later starts only rebind and notify.
		            if(accountAdapter==null){
		            		accountAdapter = new AccountAdapter(this, trackerList);
		            }
		            accountList.setAdapter(accountAdapter);
		            accountAdapter.notifyDataSetChanged();
		 }
		    
		 private void setSystemServices() {
		           
		 }
		    
		private void setLinstener() {
			    //列表點選事件
	    	    accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
						  currentSelectListID=position;
						  Intent i = new Intent(ActivityEventGeoFence.this,ActivityEventGeoFenceSetting.class);
						  // The profile travels as a Serializable extra, and the action-bar title
						  // is the geofence title text followed by the tracker's user name in
						  // parentheses.
						  i.putExtra(ActivityEventGeoFenceSetting.KEY_TRACKER_PROFILE, (Serializable) trackerList.get(position));
						  i.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", 
								  getText(R.string.text_title_geo)+String.format("(%1s)",trackerList.get(position).getUserName()));
						  startActivity(i);
						  
					}
				});
	    	    
	    	    buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						 // Closes the screen only; each toggle sends its change at once, so
						 // nothing is left to save.
						 finish();
					}
			    });   
		}
		
		private void renderUI() {
			// A non-empty list hides the empty layout and rebinds the adapter; an empty or null
			// list shows the empty layout.
			if(trackerList!=null && trackerList.size()>0){
				accountEmpty.setVisibility(View.GONE);
				accountList.setAdapter(accountAdapter);
			}else{
				accountEmpty.setVisibility(View.VISIBLE);
			}
			accountAdapter.notifyDataSetChanged();
		}
		
		private void saveData() {
			
		}	
		
		private void releaseObject() {
		
		}
		
		private void restoreObject() {
			
		}
		
		/**
		 * Adapter over the tracker list; as an inner class it can read limitTrackerCount and
		 * trackerIO and use the activity's dialog helpers.
		 */
		public class AccountAdapter extends BaseAdapter {

			private LayoutInflater mInflater;
			private ArrayList<TrackerProfile> trackerList;

			public AccountAdapter(Context context, ArrayList<TrackerProfile> trackerList) {
			    mInflater = LayoutInflater.from(context);
			    this.trackerList=trackerList;
			}
			@Override
			public int getCount() {
				// A null list gives zero rows.
				return trackerList != null ? trackerList.size() : 0;
			}
		 
			@Override
			public Object getItem(int position) {
				// Returns the position rather than the profile; the row click handler reads the
				// profile from trackerList instead.
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
	 
			@Override
			public View getView(int position, View conView, ViewGroup par) {
				    final TrackerProfile trackerProfile=trackerList.get(position);
					ViewHolder holder;
					// Views are looked up, and the toggle listener attached, only when a row is
					// inflated; recycled rows take the holder from the view's tag.
					if (conView == null) {
						conView=mInflater.inflate(R.layout.item_geofence_layout, null);
						holder = new ViewHolder();
						holder.textTrackerName = (TextView)conView.findViewById(R.id.textViewTrackerName);
						holder.textGeofenceAddress = (TextView)conView.findViewById(R.id.textViewGeofenceAddress);
						holder.textGeofenceRadius = (TextView)conView.findViewById(R.id.textViewRadius);
						holder.image = (ImageView) conView.findViewById(R.id.imageUserType);
						holder.toggleButtonEnableGeofence = (ToggleButton)conView.findViewById(R.id.toggleButtonEnableGeofence);
						holder.toggleButtonEnableGeofence.setOnClickListener(clickListener);
						holder.disableItemLinearLayout=(LinearLayout)conView.findViewById(R.id.disableItemLinearLayout);
						conView.setTag(holder);
					} else {
						holder = (ViewHolder) conView.getTag();
					}
					holder.textTrackerName.setText(trackerProfile.getUserName());
					// Fence data stored under the GET_GEO pattern; null means no fence data is
					// held for this tracker, so the placeholder texts are shown.
					DeviceInfoProfile profile=trackerProfile.getDeviceInfo(ActivityEventGeoFence.this,StandardProtocol.PATTERN_GET_GEO);
					if(profile==null){
						holder.textGeofenceAddress.setText(getString(R.string.text_info_nonAddress));
						holder.textGeofenceRadius.setText(getString(R.string.text_summary_geofence_textRadius));
					}else{
						String tmpString=profile.getInterpretationMessage();
			
						// An empty interpretation message falls back to the no-address text.
						if(tmpString.equals("")){
							tmpString=getResources().getString(R.string.text_info_nonAddress);
						}
						holder.textGeofenceAddress.setText(tmpString);
						
						//無半徑資料時顯示預設值400
						String radius=profile.getAckData(2);
					    // Ack field 2 is the radius; a null or blank value is shown as
					    // DEFAULT_RADIUS_INIT, any other value as it stands.
					    if(radius==null || radius.equals("")){
					    	holder.textGeofenceRadius.setText(String.format(getString(R.string.text_summary_geofence_textRadius),DeviceInfoProfile.DEFAULT_RADIUS_INIT));
					    }else{
					    	holder.textGeofenceRadius.setText(String.format(getString(R.string.text_summary_geofence_textRadius),radius));
					    }
					    
					}
    
					//底圖
					holder.image.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);
					// The tag tells the shared click listener which tracker a toggle belongs to,
					// since recycled toggles move between rows.
					holder.toggleButtonEnableGeofence.setTag(trackerProfile);
					holder.toggleButtonEnableGeofence.setTextOn(getString(R.string.text_status_enable));
					holder.toggleButtonEnableGeofence.setTextOff(getResources().getString(R.string.text_status_disable));
					// Set on every bind because a recycled toggle keeps the previous row's checked
					// state.
					holder.toggleButtonEnableGeofence.setChecked(trackerList.get(position).isGeoFenceEnable());
					// With limitTrackerCount 3, rows at index 0 to 2 stay usable, and rows 3
					// onward get a visible, clickable overlay that takes their taps.
					if(trackerList.indexOf(trackerProfile)>=limitTrackerCount){
						holder.disableItemLinearLayout.setVisibility(View.VISIBLE);
						holder.disableItemLinearLayout.setClickable(true);
					}else{
						holder.disableItemLinearLayout.setVisibility(View.GONE);
						holder.disableItemLinearLayout.setClickable(false);
					}
					return conView;
			}
			
			/**
			 * One listener shared by every row's toggle.
			 */
			View.OnClickListener clickListener=new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					  final TrackerProfile profile=(TrackerProfile)v.getTag();

					  // The click has already flipped the toggle on screen, so offline mode puts
					  // it back to the stored state before returning.
					  if(Utility.getPreferenceIsOfflineMode(ActivityEventGeoFence.this)){
						  showAlertDialog(null, R.string.error_serverAck_noAuth);
						  ((ToggleButton)v).setChecked(profile.isGeoFenceEnable());
						  return;
					  }
					 
					  // The stored fence's three ack fields are sent back unchanged, so only the
					  // enable flag differs from the saved fence.
					  DeviceInfoProfile deviceProfile=profile.getDeviceInfo(ActivityEventGeoFence.this, StandardProtocol.PATTERN_GET_GEO);
					  // Each callback below dismisses this dialog.
					  showProgressDialog(getString(R.string.text_progress_trackerIO_message));
			    	  
					      // The flag sent is the opposite of isGeoFenceEnable. Apart from that flag,
					      // both branches send the same request.
					      if(profile.isGeoFenceEnable()){
					    	    trackerIO.setGEO(
					    	    		profile.getPrivateKey(),
					    	    		deviceProfile.getAckData(0), 
					    	    		deviceProfile.getAckData(1),
					    	    		deviceProfile.getAckData(2),
					    	    		false, 
					    	    				new OnMessageAckListenerWithTimeOut() {

														
														@Override
														public void onMessageReceiver(MessageData messageData) {
															// The state flips and is saved only after the
															// tracker acknowledges; the toggle is then set from
															// that saved state.
															profile.switchTrackerGeoState();
													  		profile.saveToDataBase(ActivityEventGeoFence.this);
													  		((ToggleButton)v).setChecked(profile.isGeoFenceEnable());
													  		dismissProgress();	
														}
														@Override
														public void onTimeOut(Command command) {
															((ToggleButton)v).setChecked(profile.isGeoFenceEnable());
															// On timeout the stored state is unchanged, so the
															// toggle reverts to it and an alert is shown.
															showAlertDialog(null, R.string.error_trackerAck_timeout);
															dismissProgress();
															super.onTimeOut(command);
														}
														
														@Override
														public void sendCommandFail(Command command) {
															((ToggleButton)v).setChecked(profile.isGeoFenceEnable());
															// A send failure also reverts the toggle, without an
															// alert.
															dismissProgress();
															super.sendCommandFail(command);
														}					  	    			  
					    	    });
					      }else{
					    	    // Enabling request with the same fence fields and the same
					    	    // callback handling.
					    	    trackerIO.setGEO(
					    	    	profile.getPrivateKey(),
					    	    	deviceProfile.getAckData(0), 
		  									deviceProfile.getAckData(1),
		  									deviceProfile.getAckData(2),
		  									true, 
		  									new OnMessageAckListenerWithTimeOut() {
				  										
				  										@Override
				  										public void onMessageReceiver(MessageData messageData) {
				  										   // Flips and saves only on acknowledgement, as in the
				  										   // disabling branch.
				  										   profile.switchTrackerGeoState();
				  										   profile.saveToDataBase(ActivityEventGeoFence.this);
				  										   ((ToggleButton)v).setChecked(profile.isGeoFenceEnable());
														   dismissProgress();
				  										}
				  										
				  										@Override
				  										public void onTimeOut(Command command) {
															((ToggleButton)v).setChecked(profile.isGeoFenceEnable());
															// Timeout leaves the stored state as it was; the
															// toggle was reverted to it above.
															showAlertDialog(null, R.string.error_trackerAck_timeout);
															dismissProgress();
															super.onTimeOut(command);
														}
		  										@Override
				  									   	public void sendCommandFail(Command command) {
				  										   ((ToggleButton)v).setChecked(profile.isGeoFenceEnable());	  
				  										   // On a send failure the toggle has already been put
				  										   // back, so only the dialog is closed.
				  										   dismissProgress();
				  										   super.sendCommandFail(command);
				  									   }
				 	    });
					      }
				}
			};
			
			/**
			 * Holds one row's views so getView can skip repeated findViewById lookups.
			 */
			private class ViewHolder {
					ImageView image;
					TextView textTrackerName;
					TextView textGeofenceAddress;
					TextView textGeofenceRadius;
					ToggleButton toggleButtonEnableGeofence;
					LinearLayout disableItemLinearLayout;
					int ID;
			}
	}
}
