package com.pribenex.tracker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.database.sqldata.management.TrackerStatusProvider;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.MessageListenerTool;
import com.pribenex.tracker.ioctl.OnMessageListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.receiver.ReceiverLayerFollowMode;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.provider.GpsProvider;
import com.pribenex.tracker.util.LogUtility;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FollowModeService extends Service implements OnMessageListener{
	
	public static final String ACTION_FOLLOWMODE_SERVICE = "com.pribenex.tracker.FOLLOWMODE_SERVICE";
	public static final int MINS_TO_MILLIS = 60000;
	public static final String Key_GPS_LAT = "key_gps_lat";
	public static final String Key_GPS_LON = "key_gps_lon";
	
	/* 
	 * user can set follow mode radius 
	 */
	private float followModeRadius = 0;         
	
	/*
	 * gps interval: time unit (millisecond). 
	 */
	private static final long INTERVAL_UPDATELOCATION = 3000;     
	
	/*
	 * gps interval: time unit (millisecond). 
	 * default value: 10second send one command to ask where the tracker is.
	 */
	private static final long INTERVAL_ASKLOCATION = 10000;
	
	/**
	 * Period of each SendThread round, in milliseconds. It is also the step by which askWhere
	 * counts down.
	 */
	private static final long INTERVAL_COMPARERANGE = 5000;
	
	/*
	 * buffer interval: time unit (minute).
	 */
	private static final int BUFFER_TIME = 5;    
	/**
	 * About one node per second over BUFFER_TIME minutes.
	 */
	private static final int BUFFER_SIZE = 300;
	
	private long askWhere = INTERVAL_ASKLOCATION;
	
	private GpsProvider gpsProviderAdapter ;
	private TrackerDbAdapter trackerDB;
	private SystemIOInterface systemIO;
	private TrackerIOInterface trackerIO;
	private BroadcastReceiver receiver;
	
	private LinkedList<MyLocationNode> myLocationList;
	private GpsProvider.OnLocationChangeListener changeLocationListener;
	
	private ExecutorService threadPool;
	private HashMap<Long, TrackerProfile> trackerProfileHashMap;
	private MessageListenerTool trackerMessageListenerTool;
	private ArrayList<TrackerProfile> trackerListWithFollowMe;
	
	private TrackerStatusProvider trackerStatusProvider;
	private TrackerStatusProvider.OnStatusChangeListener statusChangeListener;
	
	private SendThread sendThread;	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Utility.setPreferenceFollowModeIsEnable(this, true);
		
		// The service runs in the app's process, where ReceiverLayer already hands the gateway
		// messages to the listeners, and it leaves that process's database and IO layer open.
		
		trackerDB = TrackerDbAdapter.getInstance(this);
		trackerDB.open();
		
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
		systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
		
		// The listener must exist before buildLocationAdapter, which hands it to the GpsProvider
		// at construction. In the other order the provider would get null.
		buildListener();
		buildLocationAdapter();
		
		threadPool = Executors.newFixedThreadPool(10); 
		trackerProfileHashMap = new HashMap<Long, TrackerProfile>();
		myLocationList = new LinkedList<FollowModeService.MyLocationNode>();
		trackerListWithFollowMe = new ArrayList<TrackerProfile>();
		
		trackerStatusProvider = new TrackerStatusProvider(trackerListWithFollowMe);
		sendThread = new SendThread(trackerListWithFollowMe, trackerIO, threadPool);
		sendThread.start();
		
		statusChangeListener = new TrackerStatusProvider.OnStatusChangeListener() {
			@Override
			public void onStatusChange(MessageData message, TrackerProfile trackerProfile) {
				switch (message.getAckType()) {
					case EVENT_GPS_INFO:{
						if(trackerProfile.hasGpsSignal()){
							LogUtility.d(getClass().getSimpleName(), "onStatusChange", "tracker has signal.");
						}
						break;
					}
					default:{
						break;
					}
				}
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(trackerDB == null){
			trackerDB = TrackerDbAdapter.getInstance(this);
			trackerDB.open();
		}
		
		if(trackerMessageListenerTool == null){
            trackerMessageListenerTool = IOControlLayerImpl.getInstance(this).getTrackerIOModule().getMessageListenerUtility()
                    ;
		}
		
		followModeRadius = Utility.getPreferenceRadius(this);
		
		// get tracker list
		// and register the callbacks of trackers with follow mode enabled;
		ArrayList<TrackerProfile> trackerList = (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(null, true);
		// trackerListWithFollowMe is the same list instance held by SendThread and
		// trackerStatusProvider, so it is cleared and refilled rather than replaced.
		synchronized(trackerListWithFollowMe){
		this.trackerProfileHashMap.clear();
		this.trackerListWithFollowMe.clear();
		for(TrackerProfile trackerProfile : trackerList){
			if(trackerProfile.isFollowEnable()){
				trackerListWithFollowMe.add(trackerProfile);
				trackerMessageListenerTool.addOnMessageCallback(trackerProfile.getPrivateKey(), trackerStatusProvider);
				trackerMessageListenerTool.addOnMessageCallback(trackerProfile.getPrivateKey(), this);
				trackerProfileHashMap.put(trackerProfile.getPrivateKey(), trackerProfile);
			}
		}
		}
		
		// set tracker list to generate status provider;
		trackerStatusProvider.setTrackerList(trackerListWithFollowMe);
		// and registe the listener of status change;
		trackerStatusProvider.setOnStatusChangeListener(statusChangeListener);
		
		// if gps provider can give a cache location then buffer the node;
		Location newLocation = gpsProviderAdapter.getNewestLocation();
		if(newLocation != null){
			myLocationList.add(new MyLocationNode(newLocation));
		}
		
		// broadcast the friend info state;
		systemIO.broadcastFriendInfoState(null);
		
		// The system may restart the service after killing it. The intent is never read here, so a
		// null intent on restart is not a problem.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Any exception ends the teardown at that point and is dropped. super.onDestroy still
		// runs.
		try{
			Utility.setPreferenceFollowModeIsEnable(this, false);
			
			trackerMessageListenerTool.removeAllCallBack(trackerStatusProvider);	    
	  		trackerMessageListenerTool.removeAllCallBack(this);
	  		trackerMessageListenerTool = null;
	  		
	  		trackerStatusProvider = null;
	  		
	  		sendThread.setStop();
	  		sendThread = null;
	  		
			threadPool.shutdown();
			threadPool = null;
			
			if(gpsProviderAdapter != null) {
				gpsProviderAdapter.onDestory();
				gpsProviderAdapter = null;
			}
			
			if(trackerDB != null){
			 	trackerDB.close();
			 	trackerDB = null;
			}
			
			trackerIO = null;
			
			if(trackerListWithFollowMe != null) {
				trackerListWithFollowMe.clear();
				trackerListWithFollowMe = null;				
			}			
			
			if(trackerProfileHashMap != null) {
				trackerProfileHashMap.clear();
				trackerProfileHashMap = null;
			}
			
			changeLocationListener = null;
		}
		catch(Exception e){
			
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	private void buildLocationAdapter(){
		
		this.gpsProviderAdapter = new GpsProvider(getApplicationContext(), INTERVAL_UPDATELOCATION);
		this.gpsProviderAdapter.setOnLocationChangeListener(changeLocationListener);
	}
	
	private void buildListener(){
		
		changeLocationListener = new GpsProvider.OnLocationChangeListener() {
			@Override
			public void onLocationChange(Location location) {
				// Past the ending time the service stops itself, yet this last fix is still
				// buffered.
				if(System.currentTimeMillis() > Utility.getPreferenceFollowModeEndingTime(FollowModeService.this)){
					endService();
				}
					
				bufferMyLocation(location);
			}
		};
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/// 	cache location of device.                                                          \\\  
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private synchronized void bufferMyLocation(Location location){

		int listSize = myLocationList.size();

		/************ this is just a first node ************/
		if(listSize == 0){
			myLocationList.add(new MyLocationNode(location));
		}
		else{
			/***** this is not a first node: remove the nodes which are out of date *****/
			removeOldNode(location);
			
			/***** find or adjust a node to put the new node *****/
			putNode(location);
			
			// Keeps the time order that removeOldNode and findBestCompare depend on.
			// Collections.sort is stable, so nodes with equal times keep their relative order.
			Collections.sort(myLocationList);
		}
	}
	
	/*
	 * here is check the first node of node list. if the time differentiation of now of outside
	 * wonderful time BUFFER_TIME. it will remove the node one by one take the first node to fit into
	 * the condiction if all node it out of date. then we will check if the node list is empty. 
	 * depend on the result to go out.
	 */
	private synchronized void removeOldNode(Location location){
		
		if(!myLocationList.isEmpty()){
			
			/*** nearby BUFFER_TIME mins checking difference between MyLocation Node and Tracker's. ***/
			boolean loop = true;
			
			/*** buffer time is a arrangement by system. default BUFFER_TIME= 5 means 5 mins ***/
			long timeBuffer = (BUFFER_TIME * MINS_TO_MILLIS); 

			while(loop){
				// This works only because the list is kept sorted by fix time, so the stale nodes
				// are all at the front. Age is measured from the new fix's time, not the clock. 5
				// minutes is 300000 ms, which at one node per second matches BUFFER_SIZE of 300.
				if(location.getTime() - myLocationList.getFirst().getReceiveTime() > timeBuffer){
					myLocationList.removeFirst();
					if(myLocationList.isEmpty()){
						loop = false;
					}
				}
				else{
					/*** this means you do not need remove more node. ***/
					loop = false;
				}
			}
		}
	}
	
	/**
	 * Keeps the buffer at about one node per second, so that findBestCompare can index it by
	 * elapsed seconds. Gaps between fixes are padded with the last node. Each pad is the same
	 * object, not a copy. The list never grows beyond BUFFER_SIZE.
	 */
	private synchronized void putNode(Location location){
		
		int listSize = myLocationList.size();
		
		if(listSize == 0){
			myLocationList.add(new MyLocationNode(location));
		}
		else if(listSize == BUFFER_SIZE){
			/*** buffer is full: drop the oldest node and add a new one ***/
			MyLocationNode tmpNode = new MyLocationNode(location);
			tmpNode.setLocation(location);
			myLocationList.removeFirst();
			myLocationList.add(tmpNode);
		}
		else if(listSize < BUFFER_SIZE){
			/*** seconds between the last node and the new location ***/
			int range = (int) ((location.getTime() - myLocationList.getLast().getReceiveTime()) / 1000);
			
			// One slot is held back for the new node itself. Example: with 298 nodes, emptySize is
			// 1. If the gap is 5 seconds, removeSize is 3, and the list ends at exactly
			// BUFFER_SIZE once the new node is added.
			int emptySize = BUFFER_SIZE - listSize - 1;
			int removeSize = range - emptySize - 1;
			if(range <= emptySize){   							
				// OK: we are close to the end of list & do not have to remove node.					
				// do adding the node process;
				for(int i=0; i<range-1; i++) {
					// Pads range-1 slots, and the new node fills the last one. Example: last node
					// at 10 s and new fix at 13 s give range 3, so two pads plus the new node. A
					// range of 0 or less adds no pad. The sort in bufferMyLocation then puts an
					// out-of-order fix back in time order.
					myLocationList.add(myLocationList.getLast());
				}
			}
			else{
				// we need remove some node and adding same times and last one is latest
				// do removing the node process;
				for(int i=0; i<removeSize; i++){
					// Each pass drops the oldest node and pads with the last, so the size stays
					// the same while the window slides forward.
					MyLocationNode firstNode = myLocationList.getFirst();
					MyLocationNode tmpNode = myLocationList.getLast();
					myLocationList.removeFirst();
					myLocationList.add(tmpNode);
				}
				// do adding the node process;
				for(int i=0; i<emptySize; i++){
					myLocationList.add(myLocationList.getLast());
				}
			}
			myLocationList.add(new MyLocationNode(location));
		}
	}
	
	/**
	 * Every tracker in this list was loaded with follow mode enabled, so each one's state is
	 * flipped and saved once before the service stops.
	 */
	private void endService(){
		// change all tracker's follow me status
		for(TrackerProfile trackerProfile : trackerListWithFollowMe){
			trackerProfile.switchTrackerFollowModeState();
			trackerProfile.saveToDataBase(this);
		}
		
		String accountName = ((AccountDataObject)Utility.getAccountLoginObject(this)).getPhoneNumber();
		LogEventProfile logProfile = (LogEventProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
		logProfile.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG,							          
				LogEventProfile.LogImageType.USER,
				LogEventProfile.EventPriority.LevelTwo, 
				System.currentTimeMillis(), 
				getString(R.string.text_title_logEvent_follow),
				String.format(getString(R.string.text_summary_logEvent_follow_ending), accountName),
				accountName, false, true);
		trackerDB.createSystemLog(logProfile);
		
		// stop self;
		this.stopSelf();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	/// 	works for functions                                                                \\\ 
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private synchronized Location findBestCompare(LinkedList<MyLocationNode> myLocationList, Location trackerlocation){
		
		if (trackerlocation == null) {
			return	null;	
		}
		if ((myLocationList == null) || (myLocationList.isEmpty())){
			return null;
		}
		
		long bestDistasnceOfTime = BUFFER_TIME*60*1000; //5mins;
		
		long rangeTime = trackerlocation.getTime() - myLocationList.getFirst().getReceiveTime();
		// There is no match when the tracker fix is older than the first buffered node, or more
		// than 5 minutes (300000 ms) newer than the last one.
		if((rangeTime < 0) || (trackerlocation.getTime() - myLocationList.getLast().getReceiveTime() > bestDistasnceOfTime)){
			/**
			  * time out of rule. it part are two part. one is check the end location is overbuffer. 
			  * else type is check the tracker time is bigger the mobile phone time.
			**/
			return	null;	
		}

		// The offset in seconds is used as the list index, since the buffer holds about one node
		// per second. Example: first node at 100000 ms and tracker fix at 112400 ms give 12400 ms,
		// so index 12.
		rangeTime = rangeTime/1000; 
		/** 
		  * actually, it mean the trackerlocation time is nearby the last one.
		  * and about nearby time is equals some node in list. 
		**/
		if (myLocationList.size() > rangeTime){
			return myLocationList.get((int)Math.round(rangeTime)).getLocation();
		}
		else{
			// A fix later than the padded range falls back to the newest phone location.
			return myLocationList.getLast().getLocation();
		}			
	}
	
	/**
	 * Returns true only when the tracker changes side of the radius, and records the new side on
	 * the profile. Repeated fixes on the same side return false, so no alert repeats. Distance is
	 * in meters. A distance equal to the radius counts as outside, and with a radius of 0 every
	 * fix is outside.
	 */
	private boolean isCrossingRadius(Location myLocation, TrackerProfile trackerProfile){
		
		boolean crossed =true;
		float distance = myLocation.distanceTo(trackerProfile.getLastLocation());
		boolean wasOutside = trackerProfile.isFollowModeOut();
		
		if(distance < followModeRadius){ 				
			// inside the radius					
			if( wasOutside){
				trackerProfile.setFollowModeOut(false);
			}
			else{
				// keep the same state with nothing to notify
				crossed = false;	
			}
		}
		else{ 							
			// outside the radius					
			if( wasOutside){
				// keep the same last state
				crossed = false;		
			}
			else{
				trackerProfile.setFollowModeOut(true);
			}
		}
		
		return crossed;
	}
	
	private void sendNotification(TrackerProfile trackerProfile){
		LogEventProfile logProfile = (LogEventProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
		  
		int geoAlertCondiction = Utility.getPreferenceFollowAlertCondiction(this);				
		// A stored condition of 2 suppresses leaving alerts and 1 suppresses entering alerts. Any
		// other value logs both.
		if(trackerProfile.isFollowModeOut() && geoAlertCondiction != 2){
			logProfile.readProfile(LogEventProfile.EventLogType.ALERT_LOG,							          
					LogEventProfile.LogImageType.FOLLOWMODE_OUT,
					LogEventProfile.EventPriority.Levelfour, 
					System.currentTimeMillis(), 
					getString(R.string.text_title_logEvent_follow),
					String.format(getString(R.string.text_summary_logEvent_follow_out), trackerProfile.getUserName()),
					trackerProfile.getUserName(), 
					false, 
					true);
			
			trackerDB.createSystemLog(logProfile);
		}
		else if(!trackerProfile.isFollowModeOut() && geoAlertCondiction != 1){
			logProfile.readProfile(LogEventProfile.EventLogType.ALERT_LOG,							          
					LogEventProfile.LogImageType.FOLLOWMODE_IN,
					LogEventProfile.EventPriority.Levelfour, 
					System.currentTimeMillis(), 
					getString(R.string.text_title_logEvent_follow),
					String.format(getString(R.string.text_summary_logEvent_follow_in), trackerProfile.getUserName()),
					trackerProfile.getUserName(), 
					false, 
					true);
				
			trackerDB.createSystemLog(logProfile);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/// The class is for cache location of local devices.                                    \\\
	/////////////////////////////////////////////////////////////////////////////////////////////
	public class MyLocationNode implements Comparable<MyLocationNode>{
		private Location location = null;
		
		public MyLocationNode(Location location){
			this.location = location;
		}

		@Override
		public int compareTo(MyLocationNode another) {
			// Orders nodes by fix time, oldest first.
			return (int) (this.getReceiveTime() - another.getReceiveTime());
		}	
		
		public double getLat() {
			return location.getLatitude();
		}
		
		public double getLon() {
			return location.getLongitude();
		}
		
		public long getReceiveTime() {
			return location.getTime();
		}
		
		public Location getLocation() {
			return location;
		}
		
		public void setLocation(Location location) {
			this.location = location;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/// 	The class is for sending command of getting gps location to devices.             \\\
	/////////////////////////////////////////////////////////////////////////////////////////////
	class SendThread extends Thread{
		
		private volatile boolean isStop;
		private ArrayList<TrackerProfile> trackerListWithFollowMe;
		private TrackerIOInterface trackerIO;
		private ExecutorService threadPool;
		
		public SendThread(ArrayList<TrackerProfile> trackerListWithFollowMe, 
				TrackerIOInterface trackerIO, 
				ExecutorService threadPool){
			
			this.trackerListWithFollowMe = trackerListWithFollowMe;
			this.trackerIO = trackerIO;
			this.threadPool = threadPool;
		}
		
		public void setStop(){
			isStop = true;
		}
		
		@Override
		public void run() {
			
			// The loop ends for good once offline mode is seen or setStop is called, and nothing
			// here starts the thread again. A stop request takes effect only after the current
			// sleep, up to 5 seconds later.
			while(!isStop && !Utility.getPreferenceIsOfflineMode(FollowModeService.this) && trackerListWithFollowMe != null){
				
				synchronized(trackerListWithFollowMe){
				for(TrackerProfile trackerProfile : trackerListWithFollowMe){
														
					if(trackerProfile.isStatusConnect()) {
	
						// askWhere is one countdown shared by all trackers and lowered by 5000 ms
						// per round. So across all trackers at most one single-GPS request goes
						// out per 10 seconds. Once one tracker is asked, the others wait for the
						// next reset.
						if(trackerProfile.getLastLocation()==null && askWhere <= 0){
							trackerIO.startSingleGPS(trackerProfile.getPrivateKey(), null);
							askWhere = INTERVAL_ASKLOCATION;
						}
						// A moved tracker skips the range comparison this round, whether or not it
						// was asked for a new fix.
						if(trackerProfile.isMoved()){
							if(askWhere <= 0){
								trackerIO.startSingleGPS(trackerProfile.getPrivateKey(), null);
								trackerProfile.clearIsMoved();
								askWhere = INTERVAL_ASKLOCATION;
							}
							continue;
						}
						threadPool.execute(new followModeFunctionWork(trackerProfile, myLocationList));
					}
				}
				}
				
				// wait before the next round;
				try {
					Thread.sleep(INTERVAL_COMPARERANGE);
					askWhere -= INTERVAL_COMPARERANGE; 
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/// 	when receive a gps location or action from servere. execute the class.            \\\
	/////////////////////////////////////////////////////////////////////////////////////////////
	private class followModeFunctionWork implements Runnable{
		
		private TrackerProfile trackerProfile;
		private LinkedList<MyLocationNode> myLocationList;
		
		public followModeFunctionWork(TrackerProfile trackerProfile, LinkedList<MyLocationNode> myLocationList){
			this.trackerProfile = trackerProfile;
			this.myLocationList = myLocationList;
		}
		
		@Override
		public void run() {
			  // Runs on the pool. An alert is written only when a matching phone location exists
			  // and the tracker has crossed the radius.
			  Location myLocation = findBestCompare(myLocationList, trackerProfile.getLastLocation());
			  if((myLocation!= null) && isCrossingRadius(myLocation, trackerProfile)){
				  TrackerPointProfile profile = (TrackerPointProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_TRACKERPOINT_PROFILE);
				  sendNotification(trackerProfile);
			  }
		}						
	}
	
	@Override
	public void onMessageReceiver(MessageData message) {
		
		switch (message.getAckType()) {
			case STATE_GPS:{
				// Messages from trackers that were not loaded with follow mode enabled are
				// ignored.
				TrackerProfile trackerProfile = trackerProfileHashMap.get(message.getPrivateID());
				if(trackerProfile != null){
					Bundle args = message.getAckData();
					Location lastLocation = new Location(LocationManager.GPS_PROVIDER);
					// Coordinates arrive as integer millionths of a degree. Example: 25033000
					// becomes 25.033.
					lastLocation.setLatitude((double)args.getInt(MessageData.AckData.DATA_KEY_GPS_LAT.toString())/1000000);
					lastLocation.setLongitude((double)args.getInt(MessageData.AckData.DATA_KEY_GPS_LON.toString())/1000000);
					lastLocation.setTime(args.getLong(MessageData.AckData.DATA_KEY_TIME.toString()));
					trackerProfile.setLastLocation(lastLocation);
					
					threadPool.execute(new followModeFunctionWork(trackerProfile, myLocationList));
				}
				break;
			}
			default:
				break;
		}
	}
}
