/*
 * Runs the tracker app's home screen. A PagedView holds two pages: a satellite status page and the
 * main page. The main page has a ViewFlow with one status-and-function card per tracker, plus a
 * sliding drawer of unread alert logs. A calendar-style logger view is also inflated and wired.
 * Lifecycle calls pair up: onStart reads the database, rebuilds the adapters, registers a
 * per-tracker message callback and the login broadcast receiver; onStop saves the selected tracker
 * and releases both. Toggle actions on a tracker card send a command through the tracker IO layer
 * and change the stored profile only after the tracker acknowledges.
 */
package com.pribenex.tracker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pribenex.tracker.adapter.LogListAdapter;
import com.pribenex.tracker.database.DataBaseColumnDefine;
import com.pribenex.tracker.database.OnDataBaseChangedListener;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.DeviceInfoProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.LoggerSessionProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.database.sqldata.management.TrackerStatusProvider;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.MessageListenerTool;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.OnMessageListener;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.services.TrackerServices;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.widget.CustomCalendarView;
import com.pribenex.tracker.widget.satelliteStatus.SatelliteStatusView;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

public class TrackerActivity extends GDActivity implements QuickActionWidget.OnQuickActionClickListener{
	
	/**
	 * Quick-action positions in the order they are added to loginStateQuicAction in initData: the
	 * online action is added first (0) and the exit action second (1).
	 */
	private static final int LOGIN_QUICK_ACTION_ONLINE = 0;
	private static final int LOGIN_QUICK_ACTION_EXIT = 1;
	private static final int LOGIN_QUICK_ACTION_OFFLINE = 2;
	
	/**
	 * Number of pages PageSwitchAdapter reports and dots the page indicator draws, so the pages
	 * are positions 0 and 1.
	 */
	private static final int PAGE_COUNT = 2;
	
	private static final int PAGE_POSITION_SATELLITE = 0;
	private static final int PAGE_POSITION_MAIN = 1;
	
	/**
	 * Compared with both the previous and the new page in the page-change listener, so the logger
	 * layout is reset to its notice state whenever that index is entered or left.
	 */
	private static final int PAGE_POSITION_LOGGER = 2;
	
	/**
	 * Request code for SessionViewLogger; onActivityResult reloads the calendar's session data
	 * when a result with this code comes back.
	 */
	private static final int REQUESTCODE_LOGGER = 611;
	
	/**
	 * Boolean intent extras read in initData; each one set to true queues its own guide dialog, so
	 * several can appear together.
	 */
	public static final String KEY_NONE_TRACKERINLIST = "key_none_trackerinlist";
	public static final String KEY_EMPTY_TRACKERPHONENUMBER = "key_empty_trackerPhoneNumber";
	public static final String KEY_EXPIRED_MEMBERSHIP = "key_expired_membership";
	public static final String KEY_NONE_CHECK_VERSION = "key_check_version";
	
	//shared object
	private TrackerIOInterface trackerIO;
	/**
	 * Both IO modules and the listener tool come from the IOControlLayerImpl singleton in initData
	 * and are shared with the rest of the app.
	 */
	private SystemIOInterface systemIO;
	private MessageListenerTool trackerMessageListenerTool;
	//database object
	private TrackerDbAdapter trackerDB;
	//traker list data
    private ArrayList<TrackerProfile> trackerProfileList;
    /**
     * Keyed by String.valueOf of each tracker's private key and filled in setAdapter; entries are
     * added or overwritten but never removed here.
     */
    private HashMap<String, TrackerProfile> trackerProfileHashMap;
    /**
     * Stays -1 and currentTracker stays null until setAdapter finds at least one tracker or the
     * ViewFlow reports a switch.
     */
    private int currentTrackerPosition = -1;
    private TrackerProfile currentTracker;
    //traker event adapter
    private EventPageAdapter eventAdapter;
    //CoW ArrayList
    private CopyOnWriteArrayList<LogEventProfile> unreadLogItemList;
    /**
     * Built once over unreadLogItemList, so that list is cleared and refilled in place rather than
     * replaced, keeping the adapter bound to the same instance.
     */
    private LogListAdapter logListAdapter;
    private ActionBarItem actionBarItemLoginState;
    //user account information
    private AccountDataObject accountPrefObject;
    //receiver broadcast receiver
    private LoginStatusReceiver loginStatusReceiver;
    /**
     * Popup grid shown under the login-state action bar item; this activity is its click listener
     * and receives the tapped index.
     */
    private QuickActionGrid loginStateQuicAction;
    //listener
    private OnDataBaseChangedListener logEventListener;
    
    private PageIndicator pageIndicatorIndex;
    
    //layout
    private ViewGroup layoutMain;
    private ViewGroup layoutSatellite;
    private ViewGroup layoutLogger;
    private ViewGroup layoutLoggerMain;
    private ViewGroup layoutLoggerNotice;
    
    //page switch adapter
    private PagedView pagedView;
    private PageSwitchAdapter pagedViewAdapter;
    
    //main layout controller
    private ViewFlow viewFlow;
    private TitleFlowIndicator viewflowindic;
    private ListView listViewLogEvent;
    private TextView countIncomingLogEvent;
    private SlidingDrawer slideDrawer;
    
    private Button buttonClearAllUnread;
    
    //main layout mainButton
    private ImageButton liveTracker;
    private ImageButton accountManagement;
    private ImageButton systemSetting;
    private ImageButton systemLog;
    private ImageButton trackerSession;
    private ImageButton eventManagement;
    
    private ImageView imageViewFlipSatellite;
    private ImageView imageViewFlipMain;
    
    private SatelliteStatusView satelliteStatusView;
    
    //logger layout
    private CustomCalendarView loggerView;
    private ImageView imageViewPrevMonth;
    private ImageView imageViewNextMonth;
    private Button buttonStartSyncLogger;
    
    /**
     * Formats the logger month label as a four-digit year, a slash and a two-digit month.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM");
    private TextView textViewMonth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setActionBarContentView(R.layout.main);
		
		try{
			// Order matters: initData uses views found by findViews (the clear button, the
			// satellite and logger layouts, the month label), and setLinstener attaches to
			// loginStateQuicAction and loggerView, which initData creates.
			findViews();
	        initData();
	        setSystemServices();
	        setLinstener();
		}catch(Exception e){
		}
	}

	/**
	 * Each start refreshes the tracker and unread-log lists before setAdapter binds them, so
	 * trackers added or edited in other screens appear after returning here.
	 */
	@Override
	protected void onStart(){
		queryDataBase();
		setAdapter();
		
		// The database listener is created and registered only once per activity instance;
		// onDestroy removes the same object.
		if(logEventListener==null){
			logEventListener = new OnDataBaseChangedListener(){

				@Override
				public void onDataBaseChange(String tableName, String objName,
						DataBaseColumnDefine.ChangeType changeType, ArrayList<? extends SqlObject> dataArrayList) {
					// Only newly added SystemLog rows of the ALERT_LOG type join the unread list.
					// The counter and drawer list then refresh from the list's size, e.g. 3 unread
					// plus one new alert shows 4.
					if(tableName.equals("SystemLog")){
						if(changeType.equals(DataBaseColumnDefine.ChangeType.ADD)){
							if(unreadLogItemList != null && dataArrayList!=null){
								for(SqlObject o : dataArrayList){
									if(((LogEventProfile)o).getEventType().equals(LogEventProfile.EventLogType.ALERT_LOG)){
										unreadLogItemList.add((LogEventProfile)o);
									}
								}
							}
							countIncomingLogEvent.setText(String.valueOf(unreadLogItemList.size()));
							logListAdapter.notifyDataSetChanged();
						}
					}
				}
				
			};
			trackerDB.setOnDataChangeListener("SystemLog", "", logEventListener);
		}
		try{
			// Restores the tracker card chosen before the last onStop, which saveData stored as a
			// ViewFlow position.
			viewFlow.setSelection(Utility.getPreferenceCurrentHomeUser(this));
		}catch(Exception e){
			
		}
		// Registered here and unregistered in releaseObject from onStop, so the receiver only gets
		// broadcasts while the activity is started.
		setReceiver();
		accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(this);

		super.onStart();
	}
	
	@Override
	protected void onResume(){
		try{
			renderUI();
		}catch(Exception e){
			
		}
		
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent){
	}
	
	@Override
	protected void onRestart(){
		restoreObject();
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		// The satellite view is disabled only while it is in front. The pager is then forced back
		// to the main page, so the next resume never starts on the satellite page.
		if(satelliteStatusView.isFront()){
			satelliteStatusView.disable();
		}
		pagedView.scrollToPage(PAGE_POSITION_MAIN);
		setActivePage(PAGE_POSITION_MAIN);
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The selected tracker position is saved before releaseObject drops callbacks and the
		// receiver.
		saveData();
		releaseObject();
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		
		// Detaches the SystemLog listener before closing the shared adapter, so no change callback
		// reaches this destroyed activity.
		if(trackerDB!=null){
			trackerDB.removeOnDataChangeListener("SystemLog", "", logEventListener);
			trackerDB.close();
			trackerDB = null;
		}
		
		if(loginStatusReceiver!=null){
			loginStatusReceiver = null;
		}
		
		systemIO = null;
		trackerIO = null;
		eventAdapter = null;
		
		// Runs unconditionally, after the IO references are cleared.
		satelliteStatusView.destroy();
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			
		}
		orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			
		}

		orientation = getResources().getConfiguration().keyboardHidden;
		
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) { 
			
		}else if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
        	   
        } 
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads all stored logger sessions into the calendar whatever the resultCode, since
		// SessionViewLogger may have changed them.
		if (requestCode == REQUESTCODE_LOGGER) {
        	ArrayList<LoggerSessionProfile> sessionList = (ArrayList<LoggerSessionProfile>)trackerDB.getAllLoggerSessionList(null);
        	loggerView.setSessionData(sessionList);
        	loggerView.notifyDataSetChanged();
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onQuickActionClicked(QuickActionWidget widget, int position) {
		// Positions follow the order in which actions were added to the grid, matching the
		// LOGIN_QUICK_ACTION constants.
		switch(position){
		case LOGIN_QUICK_ACTION_ONLINE:
			Utility.setPreferenceIsOfflineMode(this, false);
			startActivity(new Intent(this, LoadActivity.class));
			break;
		case LOGIN_QUICK_ACTION_EXIT:
			// Exit path: mark offline, tell the system IO to shut down, tear down the IO layer,
			// the protocol manager and the database singletons, clear the configured and logged-in
			// flags, stop TrackerServices, then finish and end the process.
			Utility.setPreferenceIsOfflineMode(this, true);
			
			systemIO.sendDestory(null);
			
			IOControlLayerImpl.getInstance(this).onDestroy();
			ProtocolManagement.getInstance().onDestory();
			
			TrackerDbAdapter.getInstance(this).onDestory();
			
			Utility.setPreferenceIsConfigure(this, false);
			Utility.setPreferenceIsLogin(this, false);
			
			Intent intent = new Intent();
		    intent.setClass(this.getApplicationContext(),TrackerServices.class);
		    getApplicationContext().stopService(intent);
			
			finish();
			System.exit(0);
			break;
		case LOGIN_QUICK_ACTION_OFFLINE:
			Utility.setPreferenceIsOfflineMode(this, true);
			
			// Offline path: stops the follow-mode service by package-scoped action, then asks the
			// system IO to drop the XMPP gateway; the login flag and icon change only when that
			// request is acknowledged.
			stopService(new Intent("com.pribenex.tracker.FOLLOWMODE_SERVICE").setPackage(getPackageName()));
			
			systemIO.disconnectGateway(RemoteServicesProtocol.GatewayType.XMPP, new OnSystemIOAckListener() {
				
				@Override
				public void onRemoteReplyAck(String hashKey, RemoteServicesProtocol.ReplyACK ack, Bundle subData) {
					switch(ack){
						case OK:
							Utility.setPreferenceIsLogin(TrackerActivity.this, false);
							Toast.makeText(TrackerActivity.this, getText(R.string.toast_message_logout), Toast.LENGTH_LONG).show();
							actionBarItemLoginState.setDrawable(R.drawable.action_bar_offline);
							break;
						default:
							// ackDialogProcess returns whether it showed a dialog for this ack;
							// when it returns false a generic unknown-error dialog is shown
							// instead.
							boolean isProcess = Utility.ackDialogProcess(TrackerActivity.this, ack, getString(R.string.dialog_message_add_tracker_fail));
							if(!isProcess){
								showAlertDialog(null, R.string.error_Unknown);
							}
							break;
					}
				}
			});
			
			break;
		default:
			break;
		}
	}
	
	@Override   
	 public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {    
	     // Info and Help open help documents by URI resource; the login-state item pops the
	     // quick-action grid anchored to its own view.
	     switch (item.getItemId()) {
	     
		case R.id.action_bar_view_info:
	    	 Utility.openHelpDocument(this, getString(R.string.uri_helpdocument_newfunction));
			break;
		case R.id.action_bar_help:
			Utility.openHelpDocument(this, getString(R.string.uri_helpdocument_main));
			break;
		case R.id.action_bar_login_state:
			loginStateQuicAction.show(item.getItemView()); 
			break;
	     }
     return super.onHandleActionBarItemClick(item, position);
	 }

	@Override
    protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);  
    }
    

	private void findViews(){
		LayoutInflater mInflater = getLayoutInflater();
		// The three page layouts are inflated with no parent, so they stay detached until
		// PageSwitchAdapter hands them to the PagedView; their children must be looked up on the
		// inflated views rather than through the activity.
		layoutMain = (ViewGroup)mInflater.inflate(R.layout.main_switchpage_main, null);
		liveTracker = (ImageButton)layoutMain.findViewById(R.id.liveTracker);
		accountManagement = (ImageButton)layoutMain.findViewById(R.id.accountManagement);
		systemSetting = (ImageButton)layoutMain.findViewById(R.id.systemSetting);
		systemLog = (ImageButton)layoutMain.findViewById(R.id.systemLog);
		trackerSession = (ImageButton)layoutMain.findViewById(R.id.trackerSession);
		eventManagement = (ImageButton)layoutMain.findViewById(R.id.eventManagement);
		imageViewFlipSatellite = (ImageView)layoutMain.findViewById(R.id.imageViewFlipSatellite);
		
		
		// These views live in R.layout.main, which setActionBarContentView already attached, so
		// activity-level findViewById reaches them.
		viewFlow = (ViewFlow)findViewById(R.id.view_flow);
		viewflowindic = (TitleFlowIndicator)findViewById(R.id.viewflowindic);
		listViewLogEvent = (ListView)findViewById(R.id.listViewLogEvent);
		countIncomingLogEvent = (TextView)findViewById(R.id.textViewIncomingLogEventCount);
		slideDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer1);
		buttonClearAllUnread = (Button)findViewById(R.id.buttonOK);
		
		View viewTrackerLocate = mInflater.inflate(R.layout.main_switchpage_satellite, null);
		layoutSatellite = (ViewGroup)viewTrackerLocate.findViewById(R.id.layout_satelliteData);
		imageViewFlipMain = (ImageView)layoutSatellite.findViewById(R.id.imageViewFlipSatelliteToMain);
		
		View viewLogger = mInflater.inflate(R.layout.main_switchpage_logger, null);
		layoutLogger = (ViewGroup)viewLogger.findViewById(R.id.baseLayout_logger);
		layoutLoggerMain = (ViewGroup)viewLogger.findViewById(R.id.layout_logger_relative); 
		textViewMonth = (TextView)viewLogger.findViewById(R.id.textViewMonth);
		imageViewPrevMonth = (ImageView)viewLogger.findViewById(R.id.imageViewPrevMonth);
		imageViewNextMonth = (ImageView)viewLogger.findViewById(R.id.imageViewNextMonth);
		layoutLoggerNotice = (ViewGroup)viewLogger.findViewById(R.id.layout_logger_notice);
		buttonStartSyncLogger = (Button)viewLogger.findViewById(R.id.buttonStartSyncLogger);
        
        pageIndicatorIndex = (PageIndicator)findViewById(R.id.pageIndicator);
        // The indicator is given PAGE_COUNT dots, with the main page's dot active to match the
        // initial scroll in setAdapter.
        pageIndicatorIndex.setDotCount(PAGE_COUNT);
        pageIndicatorIndex.setActiveDot(PAGE_POSITION_MAIN);
        
        pagedView = (PagedView)findViewById(R.id.pagedView);
	}
	
	private void initData(){
		//init db service
		trackerDB = TrackerDbAdapter.getInstance(this);
		// trackerDB is the app-wide adapter singleton; it is opened here and closed in onDestroy.
		trackerDB.open();
		
		//init shared object
		systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
		// The message listener tool comes from the same tracker IO module; setAdapter registers
		// per-tracker callbacks on it.
		trackerIO = IOControlLayerImpl.getInstance(this).getTrackerIOModule();
		trackerMessageListenerTool = IOControlLayerImpl.getInstance(this).getTrackerIOModule().getMessageListenerUtility();
		
        // The login-state item is kept in a field so renderUI, the offline ack and
        // LoginStatusReceiver can swap its drawable.
        actionBarItemLoginState = getActionBar2().newActionBarItem(NormalActionBarItem.class);
        addActionBarItem(ActionBarItem.Type.Info, R.id.action_bar_view_info);
        addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
        addActionBarItem(actionBarItemLoginState, R.id.action_bar_login_state);
        
        // Two actions are added: online first, exit second, giving positions 0 and 1 in
        // onQuickActionClicked.
        loginStateQuicAction = new QuickActionGrid(this);
        loginStateQuicAction.addQuickAction(new QuickAction(this, R.drawable.action_bar_online, R.string.text_state_online));
        loginStateQuicAction.addQuickAction(new QuickAction(this, R.drawable.action_bar_exit, R.string.text_state_exit));
        
        // Created empty here and filled in onStart by queryDataBase; the drawer adapter is built
        // around this same instance.
        unreadLogItemList = new CopyOnWriteArrayList<LogEventProfile>();
        
		trackerProfileHashMap = new HashMap<String, TrackerProfile>();

		
		//show guide dialogs requested by the incoming intent
		Intent incomingIntent = getIntent();
		// Guide dialogs requested by whoever launched this activity. Confirming the first two
		// opens the tracker list; confirming the expired-membership dialog turns off the expiry
		// notice before opening account details.
		if(incomingIntent!=null){
			if(incomingIntent.getBooleanExtra(KEY_NONE_TRACKERINLIST, false)){
				showAlertDialogWithCancel(getString(R.string.dialog_title_addNewTracker), R.string.dialog_message_addNewTracker, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            startActivity(new Intent(TrackerActivity.this, TrackerListActivity.class));
			        }
			    });
			}
			if(incomingIntent.getBooleanExtra(KEY_EMPTY_TRACKERPHONENUMBER, false)){
				showAlertDialogWithCancel(getString(R.string.dialog_title_empty_trackerPhonenumber), R.string.dialog_message_empty_trackerPhonenumber, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            startActivity(new Intent(TrackerActivity.this, TrackerListActivity.class));
			        }
			    });
			}
			if(incomingIntent.getBooleanExtra(KEY_EXPIRED_MEMBERSHIP, false)){
				showAlertDialogWithCancel(getString(R.string.dialog_title_expired_membership), R.string.dialog_message_expired_membership, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	AccountDataObject accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(TrackerActivity.this);
			        	
			        	// Clearing and saving this flag before navigating keeps the expiry notice
			        	// from being requested again for this account.
			        	accountPrefObject.setNeedNoticeExpired(false);
			        	accountPrefObject.savePreference();
			        	
			        	Intent intent = new Intent(TrackerActivity.this, ActivityAccountInfomationDetail.class);
			        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
			        }
			    });
			}
			
		}
		
		buttonClearAllUnread.setText(getString(R.string.text_button_readallevent));
		// Both custom views take over their given layout; they must be built after findViews has
		// located those layouts.
		satelliteStatusView = new SatelliteStatusView(this, layoutSatellite);
		loggerView = new CustomCalendarView(this, layoutLogger);
		
		// The month label starts on the current month; the prev/next buttons later replace it with
		// the calendar's focused month.
		textViewMonth.setText(dateFormatter.format(Calendar.getInstance().getTime()));
		
		//init layout visible
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Initial logger state: notice visible, calendar and its header hidden until the sync
		// button is pressed.
		layoutLogger.setLayoutParams(params);
		layoutLoggerMain.setVisibility(View.GONE);
		layoutLoggerNotice.setVisibility(View.VISIBLE);
		loggerView.setVisibility(View.GONE);
		
	}
	
	private void queryDataBase(){
		// The previous list is passed back in, and the returned list replaces the field.
		trackerProfileList = (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(trackerProfileList, true);
		
		//get all unchecked log item
		if(unreadLogItemList!=null){
			// Clears and refills in place, so repeated onStart calls never duplicate entries and
			// LogListAdapter keeps seeing the same list object.
			unreadLogItemList.clear();
			unreadLogItemList.addAll((Collection<? extends LogEventProfile>) trackerDB.getAllUnreadSystemLog(null));
		}
	}
	
	private void setAdapter(){
		
		// On first run the adapter is built and the first tracker, if any, becomes current. On
		// later starts the same adapter is re-bound and given the fresh list, which also resets
		// its status provider.
		if(eventAdapter == null){
			eventAdapter = new EventPageAdapter(trackerProfileList);
			
			viewFlow.setAdapter(eventAdapter);
			viewflowindic.setTitleProvider(eventAdapter);
			viewFlow.setFlowIndicator(viewflowindic);
			
			if(trackerProfileList!=null && trackerProfileList.size() > 0){
				currentTrackerPosition = 0;
				currentTracker = trackerProfileList.get(currentTrackerPosition);
			}
			
		}else{
			// Re-binding the existing adapter to the ViewFlow and title indicator refreshes them
			// with the new list.
			viewFlow.setAdapter(eventAdapter);
			viewflowindic.setTitleProvider(eventAdapter);
			viewFlow.setFlowIndicator(viewflowindic);
			
			//reset event adapter tracker list variable
			eventAdapter.setTrackerProfileList(trackerProfileList);
			//notification event adapter message data
			eventAdapter.notifyDataSetChanged();
		}
		
		//clear all list callback listener
		trackerMessageListenerTool.removeAllCallBack(eventAdapter.getMessageReceiver());
		
		//register message callback for every tracker
		for(TrackerProfile profile : trackerProfileList){
			// The earlier removeAllCallBack call drops every registration for this receiver first,
			// so re-registering each tracker's private key on every start does not stack duplicate
			// callbacks.
			trackerProfileHashMap.put(String.valueOf(profile.getPrivateKey()), profile);
			trackerMessageListenerTool.addOnMessageCallback(profile.getPrivateKey(), eventAdapter.getMessageReceiver());
		}
		
		//init adapter
		if(logListAdapter == null){
			// Built once over unreadLogItemList; later starts just re-attach it to the list view.
			logListAdapter = new LogListAdapter(this, unreadLogItemList, 0);
		}
		listViewLogEvent.setAdapter(logListAdapter);
		
		if(pagedViewAdapter == null){
			pagedViewAdapter = new PageSwitchAdapter();
			// Set only once, with an initial scroll to the main page; later starts keep whatever
			// page onPause restored.
			pagedView.setAdapter(pagedViewAdapter);
			pagedView.scrollToPage(PAGE_POSITION_MAIN);
		}
	}
	
	private void setSystemServices(){
		
	}
	
    //data callback receiver
	private void setReceiver(){
		//create receiver object
		if(loginStatusReceiver == null){
			// The same receiver object is reused across starts. It is registered for the
			// login-status action with a permission, so only senders holding that permission reach
			// it.
			loginStatusReceiver = new LoginStatusReceiver();
		}
		//register receiver
		registerReceiver(loginStatusReceiver, new IntentFilter("com.pribenex.tracker.LOGIN_STATUS_CHANGE"), "com.pribenex.tracker.permission.Receiver", null);
	}
	
	private void setLinstener(){
		
		liveTracker.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent trackerLiveviewMap = new Intent();
				// Uses an explicit package and class name instead of a class literal; the extra
				// sets the greendroid action bar title of the target screen.
				trackerLiveviewMap.setClassName("com.pribenex.tracker", "com.pribenex.tracker.LiveViewActivity");
				trackerLiveviewMap.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.index_icon_livetracking));
				startActivity(trackerLiveviewMap);
			}

			
		});
		
		accountManagement.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent trackerListActivity = new Intent(TrackerActivity.this, TrackerListActivity.class);
				trackerListActivity.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.index_icon_account));
				startActivity(trackerListActivity);
			}
			
		});
		
		systemSetting.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent systemSettingActivity = new Intent(TrackerActivity.this, SystemSettingActivity.class);
				startActivity(systemSettingActivity);
			}
			
		});
		
		systemLog.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent systemLogActivity = new Intent(TrackerActivity.this, SystemLogManageActivity.class);
				systemLogActivity.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", getText(R.string.index_icon_systemlog));
				startActivity(systemLogActivity);
			}
			
		});
		
		trackerSession.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent sessionManage = new Intent(TrackerActivity.this, SessionListActivity.class);
				sessionManage.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.index_icon_pathhistory));
				startActivity(sessionManage);
			}
			
		});
		
		eventManagement.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent eventActivity = new Intent(TrackerActivity.this, ActivityEventManager.class);
				eventActivity.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.text_title_alarm));
				startActivity(eventActivity);
			}
		});
		
		loginStateQuicAction.setOnQuickActionClickListener(this);
		
		slideDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){

			@Override
			public void onDrawerOpened() {
				// The drawer is clickable and the read-all button visible only while the drawer is
				// open, so the button cannot be hit through a closed drawer.
				slideDrawer.setClickable(true);
				buttonClearAllUnread.setVisibility(View.VISIBLE);
			}
			
		});
		
		slideDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){

			@Override
			public void onDrawerClosed() {
				slideDrawer.setClickable(false);
				buttonClearAllUnread.setVisibility(View.GONE);
			}
			
		});
		
		// Press state is handled by hand: down marks the button pressed, and up clears the unread
		// list only if it is still pressed. Every event is consumed by returning true.
		buttonClearAllUnread.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					buttonClearAllUnread.setPressed(true);
				}else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
					if(buttonClearAllUnread.isPressed())
					{
						// CopyOnWriteArrayList iterates over a snapshot, so removing each item
						// inside the loop does not throw ConcurrentModificationException. Each
						// item is marked read and saved before removal.
						for(LogEventProfile logEventProfileItem : unreadLogItemList){
							logEventProfileItem.setRead(true);
							logEventProfileItem.saveToDataBase(TrackerActivity.this);
							
							unreadLogItemList.remove(logEventProfileItem);
						}
						
						//reset unchecked logger counter
						buttonClearAllUnread.setPressed(false);
						// With every item removed the counter shows 0 and the drawer list empties.
						countIncomingLogEvent.setText(String.valueOf(unreadLogItemList.size()));
						logListAdapter.notifyDataSetChanged();
						
						return true;
					}
				}
				return true;
			}
			
		});

		listViewLogEvent.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position,
					long id) {
				// A lock flag on the row's ViewHolder ignores further taps on a row whose
				// slide-out animation is still running, so one item is not processed twice.
				if(!((LogListAdapter.ViewHolder)view.getTag()).isLock)
				{
					((LogListAdapter.ViewHolder)view.getTag()).isLock = true;
				}
				else
				{
					return;
				}
				
				// The tapped position maps directly into unreadLogItemList because LogListAdapter
				// was built on this same list.
				final LogEventProfile clickedLogItem = unreadLogItemList.get(position);
				Animation anime = AnimationUtils.loadAnimation(TrackerActivity.this, android.R.anim.slide_out_right);
				anime.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						//mark system log read state
						clickedLogItem.setRead(true);
						// The item was captured at click time and is removed by identity. The
						// item is written as read before it is removed, so the
						// database and the counter agree.
						trackerDB.updateSystemLog(clickedLogItem);
						unreadLogItemList.remove(clickedLogItem);
						
						//reset unchecked logger counter
						countIncomingLogEvent.setText(String.valueOf(unreadLogItemList.size()));
						logListAdapter.notifyDataSetChanged();
						((LogListAdapter.ViewHolder)view.getTag()).isLock = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
				});
				// The item is marked read and removed only when the slide-out animation ends, so
				// the row keeps its data while it animates.
				view.startAnimation(anime);
			}
			
		});
		
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener(){

			@Override
			public void onSwitched(View view, int position) {
				// The ViewFlow position indexes trackerProfileList, the same list the
				// EventPageAdapter shows, so page N is tracker N.
				currentTrackerPosition = position;
				currentTracker = trackerProfileList.get(currentTrackerPosition);
				
				satelliteStatusView.setTracker(currentTracker);
				
				// The satellite view always switches to the new tracker but is enabled only when
				// it is already in front.
				if(satelliteStatusView.isFront()){
					satelliteStatusView.enable();
				}
			}
			
		});
		
		pagedView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
            @Override
            public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
            	// The satellite view is enabled only while its page is showing, and is pointed at
            	// the current tracker first when there is one; any other page disables it.
            	if(newPage == PAGE_POSITION_SATELLITE){
            		if(currentTracker!=null){
            			satelliteStatusView.setTracker(currentTracker);
            		}
            		satelliteStatusView.enable();
            		
            	}else{
            		satelliteStatusView.disable();
            	}
            	
            	if(newPage == PAGE_POSITION_LOGGER || previousPage == PAGE_POSITION_LOGGER){
                	layoutLoggerMain.setVisibility(View.GONE);
                    layoutLoggerNotice.setVisibility(View.VISIBLE);
                    loggerView.setVisibility(View.GONE);
            	}
            	
                // Keeps the dot indicator in step with the pager for every page change.
                setActivePage(newPage);
            }

            @Override
            public void onStartTracking(PagedView pagedView) {
            }

            @Override
            public void onStopTracking(PagedView pagedView) {
            }
        });
		
		loggerView.setDateSelectedListener(new CustomCalendarView.OnDateSelectedListener(){

			@Override
			public void onDateSelected(Date date, boolean hasData) {
				// hasData comes from the calendar. Days without logger data only show a toast;
				// other days open SessionViewLogger for the current tracker.
				if(!hasData){
					Toast.makeText(TrackerActivity.this, getString(R.string.text_toast_hasnologger), Toast.LENGTH_SHORT).show();
				}else{
					// Formats the day as year, month and day digits with no separators; that
					// string is the key for getLoggerSession.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
					String dateString = formatter.format(date);
					
					Intent sessionViewLogger = new Intent(TrackerActivity.this, SessionViewLogger.class);
					sessionViewLogger.putExtra("extrakey_date", date).putExtra("extrakey_trackerprofile", currentTracker)
					.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",currentTracker.getUserName());
					
					//online tracker: pass the stored logger session along
					if(currentTracker.isStatusConnect()){
						// Only a connected tracker gets its stored session for that day attached,
						// together with online mode true; otherwise online mode is false and no
						// session is passed.
						LoggerSessionProfile sessionProfile = (LoggerSessionProfile) trackerDB.getLoggerSession(dateString);
						sessionViewLogger.putExtra("extrakey_loggersesionprofile", sessionProfile);
						sessionViewLogger.putExtra("extrakey_onlinemode", true);
					}else{
						sessionViewLogger.putExtra("extrakey_onlinemode", false);
					}
					// Started for a result so onActivityResult can reload the calendar's sessions
					// when it returns.
					startActivityForResult(sessionViewLogger, REQUESTCODE_LOGGER);
				}
			}
			
		});
		
		buttonStartSyncLogger.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Without a selected tracker nothing is loaded and the calendar stays hidden.
				if(currentTracker == null){
					Toast.makeText(TrackerActivity.this, getString(R.string.text_toast_hasnoTracker), Toast.LENGTH_SHORT).show();
				}else{
					
					// Local sessions are read first and captured by the callback below, so online
					// results are merged with them.
					ArrayList<LoggerSessionProfile> sessionList = (ArrayList<LoggerSessionProfile>)trackerDB.getAllLoggerSessionList(null);
					layoutLoggerMain.setVisibility(View.VISIBLE);
					layoutLoggerNotice.setVisibility(View.GONE);
					loggerView.setVisibility(View.VISIBLE);
					
					if(currentTracker.isStatusConnect()){
		            	showProgressDialog(getString(R.string.text_progress_getLogList), true);
		            	// A connected tracker is asked for its log list. The ack's DATA_ONE string
		            	// array and the local sessions go to the calendar, and the progress dialog
		            	// is dismissed on ack, timeout or send failure.
		            	trackerIO.getLogListInfo(currentTracker.getPrivateKey(), new OnMessageAckListenerWithTimeOut() {
							
							@Override
							public void onMessageReceiver(MessageData messageData) {
								String[] dateArray = messageData.getAckData().getStringArray(MessageData.AckData.DATA_KEY_DATA_ONE.toString());
								if(dateArray != null){
									loggerView.setSessionData(dateArray, sessionList);
									dismissProgress();
									loggerView.notifyDataSetChanged();
								}
							}
							
							@Override
							public void onTimeOut(Command command) {
								dismissProgress();
								super.onTimeOut(command);
							}
							
							@Override
							public void sendCommandFail(Command command) {
								dismissProgress();
								super.sendCommandFail(command);
							}
							
						});
		            }
		            else{
		            	// An offline tracker shows only the sessions already stored locally.
		            	loggerView.setSessionData(sessionList);
		            	loggerView.notifyDataSetChanged();
		            }
				}
			}
			
		});
		
		imageViewPrevMonth.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The calendar moves its own focus first; the label is updated from the focused
				// date only when the calendar returns one.
				loggerView.focusPrevMonth();
				Date date = loggerView.getFocusedDate();
				
				if(date!=null){
					textViewMonth.setText(dateFormatter.format(date));
				}
			}
			
		});
		
		imageViewNextMonth.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				loggerView.focusNextMonth();
				Date date = loggerView.getFocusedDate();
				
				if(date!=null){
					textViewMonth.setText(dateFormatter.format(date));
				}
			}
			
		});
		
		// The two flip images move between the satellite page (0) and the main page (1).
		imageViewFlipSatellite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				pagedView.scrollToPage(PAGE_POSITION_SATELLITE);
			}
			
		});
		
		imageViewFlipMain.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				pagedView.scrollToPage(PAGE_POSITION_MAIN);
			}
			
		});
	}
	
	private void renderUI(){
		//update login state action bar
		if(Utility.getPreferenceIsLogin(this)){
			// The icon follows the stored login flag, which the offline ack and the exit action
			// update.
			actionBarItemLoginState.setDrawable(R.drawable.action_bar_online);
		}else{
			actionBarItemLoginState.setDrawable(R.drawable.action_bar_offline);
		}
		
		// Only when logged in is the system IO asked to broadcast friend info state.
		if(Utility.getPreferenceIsLogin(this)){
	        systemIO.broadcastFriendInfoState(null);
		}
		
		//update unchecked list
		if(unreadLogItemList!=null && unreadLogItemList.size()!=0){
			// A null or empty list both show 0.
			countIncomingLogEvent.setText(String.valueOf(unreadLogItemList.size()));
		}else{
			countIncomingLogEvent.setText("0");
		}
		
		// Runs on every resume so the drawer reflects changes made in onStart by queryDataBase.
		logListAdapter.notifyDataSetChanged();
	}
	
	
	private void setActivePage(int page) {
        pageIndicatorIndex.setActiveDot(page);
    }
	
	private void saveData(){
		// Stored position is restored by viewFlow.setSelection in the next onStart.
		Utility.setPreferenceCurrentHomeUser(this, viewFlow.getSelectedItemPosition());
	}

	/**
	 * Undoes what onStart set up: the per-tracker message callbacks and the login broadcast
	 * receiver.
	 */
	private void releaseObject(){
		//remove message receiver
		trackerMessageListenerTool.removeAllCallBack(eventAdapter.getMessageReceiver());
		
		//unregister receiver
		if(loginStatusReceiver!=null){
			unregisterReceiver(loginStatusReceiver);
		}
	}
	
	private void restoreObject(){
		// Recreates the unread list only if it has become null.
		if(unreadLogItemList == null){
			unreadLogItemList = new CopyOnWriteArrayList<LogEventProfile>();
		}
	}
	
	//receives login state changes and updates the action bar icon
	private class LoginStatusReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			//switch the login state action bar item image
			if(intent.getAction().equals("com.pribenex.tracker.LOGIN_STATUS_CHANGE"))
			{
				// A missing extra counts as disconnected and shows the offline icon.
				boolean loginState = intent.getBooleanExtra("extra_connect_state", false);
				
				if(loginState){
					actionBarItemLoginState.setDrawable(R.drawable.action_bar_online);
				}else{
					actionBarItemLoginState.setDrawable(R.drawable.action_bar_offline);
				}
			}
		}
	}
	
	/**
	 * Supplies one tracker card per profile and its user name as the ViewFlow title. Through its
	 * TrackerStatusProvider it receives the messages registered per tracker in setAdapter and
	 * redraws the cards when a tracker's status changes.
	 */
	private class EventPageAdapter extends PagedAdapter implements TitleProvider{

		private ArrayList<TrackerProfile> trackerProfileList;
		/**
		 * Built over the same profile list the adapter shows, and re-pointed whenever
		 * setTrackerProfileList swaps that list.
		 */
		private TrackerStatusProvider trackerStatusProvider;
		//use for update brand information when it's source change
		private TrackerStatusProvider.OnStatusChangeListener statusChangeListener;
		
		public EventPageAdapter(ArrayList<TrackerProfile> source) {
			this.trackerProfileList = source;
			//init provider
			trackerStatusProvider = new TrackerStatusProvider();
			trackerStatusProvider.setTrackerList(trackerProfileList);
			//init call back listener
			statusChangeListener = new TrackerStatusProvider.OnStatusChangeListener() {
				
				@Override
				public void onStatusChange(MessageData messageData, TrackerProfile profile) {
					// Status callbacks may arrive off the UI thread, so the redraw is posted with
					// runOnUiThread. A GPS info event also pushes the changed profile to the
					// satellite view.
					runOnUiThread(updateAdapter);
					
					//refresh local client profile tracker function object 
					if(messageData.getAckType() == MessageData.AckType.EVENT_ONLINE_INFO){
						refreshFunctionBar(profile);
					}
					
					//refresh satellite
					if(messageData.getAckType() == MessageData.AckType.EVENT_GPS_INFO){
						satelliteStatusView.updateTrackerStatus(profile);
					}
				}
			};
			
			trackerStatusProvider.setOnStatusChangeListener(statusChangeListener);
		}
		
		/**
		 * Keeps the provider and the adapter on the same list instance; callers follow this with
		 * notifyDataSetChanged.
		 */
		public void setTrackerProfileList(ArrayList<TrackerProfile> source){
			this.trackerProfileList = source;
			this.trackerStatusProvider.setTrackerList(trackerProfileList);
		}
		
		@Override
		public int getCount() {
			// A null list gives zero pages instead of failing.
			return trackerProfileList!=null?trackerProfileList.size():0;
		}

		@Override
		public TrackerProfile getItem(int position) {
			return trackerProfileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getTitle(int position) {
			return trackerProfileList.get(position).getUserName();
		}
		
		/**
		 * Checks the outer eventAdapter field, which onDestroy nulls, so a late status event after
		 * destroy does nothing.
		 */
		private Runnable updateAdapter = new Runnable(){

			@Override
			public void run() {
				if(eventAdapter!=null){
					eventAdapter.notifyDataSetChanged();
				}
			}
			
		};
		
		/**
		 * Caches one card's function toggles, icons and status rows, so a recycled card skips the
		 * findViewById lookups.
		 */
		private class ViewHolder{
			private ImageView imageViewMovingAlert;
			private ImageView imageViewFollowMe;
			private ImageView imageViewGeoFence;
			private ImageView imageViewAutoAck;
			private ToggleButton toggleButtonAlarm;
			private ToggleButton toggleButtonFollow;
			private ToggleButton toggleButtonGeofence;
			private ToggleButton toggleButtonAutoAck;
			
			private TextView textViewStatusConnect;
			private ImageView imageViewStatusConnect;
			private TextView textViewStatusTracking;
			private ImageView imageViewStatusTracking;
			private TextView textViewStatusMoving;
			private ImageView imageViewStatusMoving;
			private TextView textViewStatusPower;
			private ImageView imageViewStatuslPower;
			private TextView textViewStatusSingal;
			private ImageView imageViewStatusSingal;
		}
		
		private View.OnClickListener convertViewListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// One listener serves every card. The tracker is read from the clicked view's tag,
				// which getView resets on each bind, and the view id picks the action.
				final TrackerProfile currentTrackerProfile = (TrackerProfile)v.getTag();
				switch(v.getId()){
				case R.id.imageViewMovingAlert:
					startActivity(new Intent(TrackerActivity.this, ActivityEventSensorList.class)
						.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.text_title_alarm)+" ("+currentTrackerProfile.getUserName()+")")
						.putExtra(ActivityEventSensorList.KEY_TRACKER_PROFILE, currentTrackerProfile));
					break;
				case R.id.ToggleButtonAlarm:
					// When flags 0 and 2 are both false the sensor state is only flipped and saved
					// locally; otherwise the change needs the server and an online tracker.
					final boolean[] flags = currentTrackerProfile.getMovingAlertMode();
					//no remote alert mode set: toggle the sensor state locally
					if(!flags[0] && !flags[2]){
						currentTrackerProfile.switchTrackerSensorState();
						currentTrackerProfile.saveToDataBase(TrackerActivity.this);
					}else{
						// In offline mode or with the tracker not online, the dialog explains why
						// and the toggle is reset to the stored sensor state, undoing the tap.
						if(Utility.getPreferenceIsOfflineMode(TrackerActivity.this))
						{
							showAlertDialog(null, R.string.error_serverAck_noAuth);
							((ToggleButton)v).setChecked(currentTrackerProfile.isSensorEnable());
							break;
						}
						
						if(currentTrackerProfile.getStatusConnect()!=TrackerProfile.TRACKER_ONLINE)
						{
							showAlertDialog(null, R.string.error_tracker_offline);
							((ToggleButton)v).setChecked(currentTrackerProfile.isSensorEnable());
							break;
						}
						
						// The stored sensor state flips only when the tracker acknowledges; on
						// timeout the toggle returns to the stored state.
						OnMessageAckListenerWithTimeOut listener = new OnMessageAckListenerWithTimeOut(){

							@Override
							public void onMessageReceiver(
									MessageData messageData) {
								currentTrackerProfile.switchTrackerSensorState();
								currentTrackerProfile.saveToDataBase(TrackerActivity.this);
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isSensorEnable());
								showAlertDialog(null, R.string.error_trackerAck_timeout);
								dismissProgress();
								super.onTimeOut(command);
							}
						};
						// The account is sent only when flag 0 is set and the toggle is now
						// checked; otherwise an empty string is sent.
						trackerIO.setmovecall(currentTrackerProfile.getPrivateKey(), 
								(flags[0] && ((ToggleButton)v).isChecked())?accountPrefObject.getAccount():"", listener);
						showProgressDialog(getString(R.string.text_progress_trackerIO_message));
					}
					break;
				case R.id.imageViewFollowMe:
					// Private-cloud accounts are refused follow-me; others open the time setting
					// screen.
					if(accountPrefObject!=null && accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD){
						showAlertDialog(getString(R.string.dialog_title_private_reject), R.string.dialog_message_private_reject);
					}else{
						//to followMe time setting
						startActivity(new Intent(TrackerActivity.this, ActivityEventFollowTimeSetting.class)
							.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.text_title_followme))
							.putExtra(ActivityEventFollowRadiusSetting.KEY_TRACKER_PROFILE, currentTrackerProfile));
					}
					break;
				case R.id.ToggleButtonFollow:
					// The toggle is always reset to the stored follow state, because the change is
					// made in the radius setting screen or not at all.
					if(accountPrefObject!=null && accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD){
						showAlertDialog(getString(R.string.dialog_title_private_reject), R.string.dialog_message_private_reject);
						((ToggleButton)v).setChecked(currentTrackerProfile.isFollowEnable());
					}else{
						((ToggleButton)v).setChecked(currentTrackerProfile.isFollowEnable());
						//to followMe radius Setting
						startActivity(new Intent(TrackerActivity.this, ActivityEventFollowRadiusSetting.class)
							.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.text_title_followme))
							.putExtra(ActivityEventFollowRadiusSetting.KEY_TRACKER_PROFILE, currentTrackerProfile));
					}
					break;
				case R.id.imageViewGeoFence:
					//to GEO setting
					startActivity(new Intent(TrackerActivity.this, ActivityEventGeoFenceSetting.class)
						.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.text_title_geo)+" ("+currentTrackerProfile.getUserName()+")")
						.putExtra(ActivityEventGeoFenceSetting.KEY_TRACKER_PROFILE, currentTrackerProfile));
					break;
				// Geofence toggling passes three gates, each restoring the toggle: not a
				// private-cloud account, not offline mode, tracker online.
				case R.id.ToggleButtonGeofence:
					if(accountPrefObject!=null && accountPrefObject.getServerType() == AccountDataObject.ServerType.PRIVATECLOUD){
						showAlertDialog(getString(R.string.dialog_title_private_reject), R.string.dialog_message_private_reject);
						((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
						break;
					}
						
					if(Utility.getPreferenceIsOfflineMode(TrackerActivity.this))
					{
						showAlertDialog(null, R.string.error_serverAck_noAuth);
						((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
						break;
					}
					
					if(currentTrackerProfile.getStatusConnect()!=TrackerProfile.TRACKER_ONLINE)
					{
						showAlertDialog(null, R.string.error_tracker_offline);
						((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
						break;
					}
					
					// The stored geofence device info supplies the three values sent with the
					// command; an empty ack string means none is stored yet.
					DeviceInfoProfile deviceProfile = currentTrackerProfile.getDeviceInfo(TrackerActivity.this, StandardProtocol.PATTERN_GET_GEO);
					// With no stored values the user is offered the geofence setting screen and
					// the toggle is restored, so no command is sent.
					if(deviceProfile.getAckData().equals("")){
						showAlertDialogWithCancel(null, R.string.error_tracker_nonSettingValue, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            startActivity(new Intent(TrackerActivity.this, ActivityEventGeoFenceSetting.class)
									.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",getText(R.string.text_title_geo)+"("+currentTrackerProfile.getUserName()+")")
									.putExtra(ActivityEventGeoFenceSetting.KEY_TRACKER_PROFILE, currentTrackerProfile));
					        }
					    });
						((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
						break;
					}
					
					// The command asks for the opposite of the stored state: an enabled fence
					// sends false and a disabled one sends true.
					showProgressDialog(getString(R.string.text_progress_trackerIO_message));
					if(currentTrackerProfile.isGeoFenceEnable()){
						trackerIO.setGEO(currentTrackerProfile.getPrivateKey(), deviceProfile.getAckData(0), deviceProfile.getAckData(1), deviceProfile.getAckData(2), false, new OnMessageAckListenerWithTimeOut(){

							@Override
							public void onMessageReceiver(
									MessageData messageData) {
								currentTrackerProfile.switchTrackerGeoState();
								currentTrackerProfile.saveToDataBase(TrackerActivity.this);
								// After an ack the stored geofence state is flipped and saved, and
								// the toggle is set from the ack's GEO_ONOFF value.
								if(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_GEO_ONOFF.toString()))
									((ToggleButton)v).setChecked(true);
								else
									((ToggleButton)v).setChecked(false);
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
								showAlertDialog(null, R.string.error_trackerAck_timeout);
								dismissProgress();
								super.onTimeOut(command);
							}
							
							@Override
							public void sendCommandFail(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
								dismissProgress();
								super.sendCommandFail(command);
							}
						});
					}else{
						trackerIO.setGEO(currentTrackerProfile.getPrivateKey(), deviceProfile.getAckData(0), deviceProfile.getAckData(1), deviceProfile.getAckData(2), true, new OnMessageAckListenerWithTimeOut(){

							@Override
							public void onMessageReceiver(
									MessageData messageData) {
								currentTrackerProfile.switchTrackerGeoState();
								currentTrackerProfile.saveToDataBase(TrackerActivity.this);
								if(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_GEO_ONOFF.toString()))
									((ToggleButton)v).setChecked(true);
								else
									((ToggleButton)v).setChecked(false);
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
								showAlertDialog(null, R.string.error_trackerAck_timeout);
								dismissProgress();
								super.onTimeOut(command);
							}
							
							@Override
							public void sendCommandFail(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isGeoFenceEnable());
								dismissProgress();
								super.sendCommandFail(command);
							}
						});
					}//end of if(currentTrackerProfile.isGeoFenceEnable())
					break;
				case R.id.imageViewAutoAck:
					//dial the tracker phone number
					String callPhone = currentTrackerProfile.getPhoneNumber();
					// Dialing needs a non-empty phone number; ACTION_DIAL opens the dialer with
					// the number filled in and does not place the call.
					if(callPhone!=null && !callPhone.equals("")){
						startActivity(new Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:"+callPhone)));
					}
					break;
				case R.id.ToggleButtonAutoAck:
					//toggle auto answer on the tracker
					if(Utility.getPreferenceIsOfflineMode(TrackerActivity.this))
					{
						// Same offline and tracker-online gates as the other remote toggles, each
						// resetting the toggle to the stored auto-answer state.
						showAlertDialog(null, R.string.error_serverAck_noAuth);
						((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
						break;
					}
					
					if(currentTrackerProfile.getStatusConnect()!=TrackerProfile.TRACKER_ONLINE)
					{
						showAlertDialog(null, R.string.error_tracker_offline);
						((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
						break;
					}
					
					((ToggleButton)v).setClickable(false);
					// The toggle was made unclickable just above and is re-enabled on ack, timeout
					// or send failure, so a second tap cannot send another command while one is
					// pending.
					showProgressDialog(getString(R.string.text_progress_trackerIO_message));
					// Enabled sends AUTO_PICK_OFF and disabled sends AUTO_PICK_NO_RING. On ack the
					// stored flag flips, and the toggle always ends showing the stored value.
					if(currentTrackerProfile.isAutoAckEnable()){
						//disable auto pick ack
						trackerIO.setAutoAnswer(currentTrackerProfile.getPrivateKey(), RemoteServicesProtocol.AutoAnswer.AUTO_PICK_OFF, new OnMessageAckListenerWithTimeOut(){

							@Override
							public void onMessageReceiver(
									MessageData messageData) {
								currentTrackerProfile.switchTrackerAutoAck();
								currentTrackerProfile.saveToDataBase(TrackerActivity.this);
								((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
								((ToggleButton)v).setClickable(true);
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
								((ToggleButton)v).setClickable(true);
								showAlertDialog(null, R.string.error_trackerAck_timeout);
								dismissProgress();
							}
							
							@Override
							public void sendCommandFail(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
								((ToggleButton)v).setClickable(true);
								dismissProgress();
							}
						});
					}
					else{
						//enable auto pick no ring
						trackerIO.setAutoAnswer(currentTrackerProfile.getPrivateKey(), RemoteServicesProtocol.AutoAnswer.AUTO_PICK_NO_RING, new OnMessageAckListenerWithTimeOut(){

							@Override
							public void onMessageReceiver(
									MessageData messageData) {
								currentTrackerProfile.switchTrackerAutoAck();
								currentTrackerProfile.saveToDataBase(TrackerActivity.this);
								((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
								((ToggleButton)v).setClickable(true);
								dismissProgress();
							}

							@Override
							public void onTimeOut(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
								((ToggleButton)v).setClickable(true);
								showAlertDialog(null, R.string.error_trackerAck_timeout);
								dismissProgress();
							}
							
							@Override
							public void sendCommandFail(Command command) {
								((ToggleButton)v).setChecked(currentTrackerProfile.isAutoAckEnable());
								((ToggleButton)v).setClickable(true);
								dismissProgress();
							}
						});
					}
					break;
				default:
					break;
				}
			}
			
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Profiles are read by position from the adapter's list, so the pages follow the list
			// order.
			final TrackerProfile trackerProfile = trackerProfileList.get(position);
			
			ViewHolder holder;
			// A new card finds its views and attaches the shared click listener once; a recycled
			// card reuses its holder from the tag.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.event_page, null);
				holder = new ViewHolder();
				//element of trackerFunction
				holder.imageViewMovingAlert = (ImageView)convertView.findViewById(R.id.imageViewMovingAlert);
				holder.imageViewFollowMe = (ImageView)convertView.findViewById(R.id.imageViewFollowMe);
				holder.imageViewGeoFence = (ImageView)convertView.findViewById(R.id.imageViewGeoFence);
				holder.imageViewAutoAck = (ImageView)convertView.findViewById(R.id.imageViewAutoAck);
				
				holder.toggleButtonAlarm = (ToggleButton)convertView.findViewById(R.id.ToggleButtonAlarm);
				holder.toggleButtonFollow = (ToggleButton)convertView.findViewById(R.id.ToggleButtonFollow);
				holder.toggleButtonGeofence = (ToggleButton)convertView.findViewById(R.id.ToggleButtonGeofence);
				holder.toggleButtonAutoAck = (ToggleButton)convertView.findViewById(R.id.ToggleButtonAutoAck);
				
				//element of StatusBar
				holder.imageViewStatusConnect = (ImageView)convertView.findViewById(R.id.imageViewStatusConnect);
				holder.textViewStatusConnect = (TextView)convertView.findViewById(R.id.textViewStatusConnect);
				
				holder.imageViewStatusTracking = (ImageView)convertView.findViewById(R.id.imageViewStatusTracking);
				holder.textViewStatusTracking = (TextView)convertView.findViewById(R.id.textViewStatusTracking);
				
				holder.imageViewStatusMoving = (ImageView)convertView.findViewById(R.id.imageViewStatusMoving);
				holder.textViewStatusMoving = (TextView)convertView.findViewById(R.id.textViewStatusMoving);
				
				holder.imageViewStatusSingal = (ImageView)convertView.findViewById(R.id.imageViewStatusSingal);
				holder.textViewStatusSingal = (TextView)convertView.findViewById(R.id.textViewStatusSingal);
				
				holder.imageViewStatuslPower = (ImageView)convertView.findViewById(R.id.imageViewStatuslPower);
				holder.textViewStatusPower = (TextView)convertView.findViewById(R.id.textViewStatusPower);
				
				holder.imageViewMovingAlert.setOnClickListener(convertViewListener);
				holder.imageViewFollowMe.setOnClickListener(convertViewListener);
				holder.imageViewGeoFence.setOnClickListener(convertViewListener);
				holder.imageViewAutoAck.setOnClickListener(convertViewListener);
				
				holder.toggleButtonAlarm.setOnClickListener(convertViewListener);
				holder.toggleButtonFollow.setOnClickListener(convertViewListener);
				holder.toggleButtonGeofence.setOnClickListener(convertViewListener);
				holder.toggleButtonAutoAck.setOnClickListener(convertViewListener);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			//update view status
			holder.toggleButtonAlarm.setChecked(trackerProfile.isSensorEnable());
			// Toggles show the stored profile flags on every bind, which also discards any
			// unacknowledged checked state on a recycled card.
			holder.toggleButtonFollow.setChecked(trackerProfile.isFollowEnable());
			holder.toggleButtonGeofence.setChecked(trackerProfile.isGeoFenceEnable());
			holder.toggleButtonAutoAck.setChecked(trackerProfile.isAutoAckEnable());
			
			//object holder
			holder.imageViewMovingAlert.setTag(trackerProfile);
			// Each clickable view is tagged with the bound profile on every bind, because a
			// recycled card may now show another tracker and the click listener reads the tracker
			// from this tag.
			holder.imageViewFollowMe.setTag(trackerProfile);
			holder.imageViewGeoFence.setTag(trackerProfile);
			holder.imageViewAutoAck.setTag(trackerProfile);
			holder.toggleButtonAlarm.setTag(trackerProfile);
			holder.toggleButtonFollow.setTag(trackerProfile);
			holder.toggleButtonGeofence.setTag(trackerProfile);
			holder.toggleButtonAutoAck.setTag(trackerProfile);
			
			//element object holder
			holder.imageViewStatusConnect.getDrawable().setLevel(trackerProfile.getStatusConnect());
			
			// Offline stops the tracking animation. Online animates tracking only while the
			// continuous-tracing end time is later than now; e.g. an end time one minute ahead
			// shows tracking, one minute past shows not tracking.
			if(trackerProfile.getStatusConnect() == TrackerProfile.TRACKER_OFFLINE){
				holder.textViewStatusConnect.setText(R.string.text_live_state_offline);
				startAnim(holder.imageViewStatusTracking, false);
			}else if(trackerProfile.getStatusConnect() == TrackerProfile.TRACKER_ONLINE){
				holder.textViewStatusConnect.setText(R.string.text_live_state_online);
				if(trackerProfile.getContinueTracingEndTime()>System.currentTimeMillis()){
					startAnim(holder.imageViewStatusTracking, true);
					holder.textViewStatusTracking.setText(R.string.text_live_state_tracking);
				}else{
					startAnim(holder.imageViewStatusTracking, false);
					holder.textViewStatusTracking.setText(R.string.text_live_state_notracking);
				}
			}
			

			// The moving icon animates only while the profile reports movement.
			if(trackerProfile.isStatusMoving()){
				startAnim(holder.imageViewStatusMoving, true);
				holder.textViewStatusMoving.setText(R.string.text_live_state_moving);
			}else{
				startAnim(holder.imageViewStatusMoving, false);
				holder.textViewStatusMoving.setText(R.string.text_live_state_nomoving);
			}
			
			// The battery value sets the level-list drawable and picks one of eight labels, 0
			// through 7; any other value leaves the label as it was.
			holder.imageViewStatuslPower.getDrawable().setLevel(trackerProfile.getStatusBattery());
			switch(trackerProfile.getStatusBattery()){
				case 0:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge0);
					break;
				case 1:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge1);
					break;
				case 2:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge2);
					break;
				case 3:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge3);
					break;
				case 4:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge4);
					break;
				case 5:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge5);
					break;
				case 6:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge6);
					break;
				case 7:
					holder.textViewStatusPower.setText(R.string.text_live_state_charge7);
					break;
			}
			
			// GPS value 0 reads as no fix, 1 to 4 as fixed, 5 and 6 as their own states; other
			// values leave the label unchanged, though the icon level still takes the value.
			switch(trackerProfile.getStatusGpsSignal()){
				case 0:
					holder.textViewStatusSingal.setText(R.string.text_live_state_nofixed);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					holder.textViewStatusSingal.setText(R.string.text_live_state_fixed);
					break;
				case 5:
					holder.textViewStatusSingal.setText(R.string.text_live_state_infixed);
					break;
				case 6:
					holder.textViewStatusSingal.setText(R.string.text_live_state_sleep);
					break;
			}
			holder.imageViewStatusSingal.getDrawable().setLevel(trackerProfile.getStatusGpsSignal());
			
			
			return convertView;
		}
		
		private void startAnim(ImageView imageview, boolean isStartAnim){

			// The icon's drawable is assumed to be an AnimationDrawable.
			final AnimationDrawable	animation = (AnimationDrawable)imageview.getDrawable();
			if(isStartAnim){
				// Start is posted to the view's message queue so it runs after binding returns;
				// stop runs at once.
				imageview.post(new Runnable() {  
			         @Override 
			         public void run() { 
			        	 if(animation != null){
			        		 animation.start(); 
			        	 }
			         }  
			    });  
			}else{
				animation.stop();
			}
		}
		
		private void refreshFunctionBar(final TrackerProfile trackerProfile){
			//for each message call update tracker function view content
			new OnMessageAckListenerWithTimeOut(){

				@Override
				public void onMessageReceiver(MessageData messageData) {
					switch(messageData.getBackCommand()){
					case PATTERN_GET_QUERYAA:
						switch(messageData.getAckData().getInt(MessageData.AckData.DATA_KEY_DATA_ONE.name())){
							case 0:
								if(trackerProfile != null && trackerProfile.isAutoAckEnable()){
									trackerProfile.switchTrackerAutoAck();
									trackerProfile.saveToDataBase(TrackerActivity.this);
								}
								eventAdapter.notifyDataSetChanged();
								break;
							case 2:
								if(trackerProfile != null && !trackerProfile.isAutoAckEnable()){
									trackerProfile.switchTrackerAutoAck();
									trackerProfile.saveToDataBase(TrackerActivity.this);
								}
								eventAdapter.notifyDataSetChanged();
								break;
						}
						break;
					case PATTERN_GET_GEO:
						DeviceInfoProfile updateDeviceProfile = trackerProfile.getDeviceInfo(TrackerActivity.this, StandardProtocol.PATTERN_GET_GEO);
						if(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_GEO_ONOFF.name()) != trackerProfile.isGeoFenceEnable())
						{
							trackerProfile.switchTrackerGeoState();
							trackerProfile.saveToDataBase(TrackerActivity.this);
							eventAdapter.notifyDataSetChanged();
						}
						
						if(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_GEO_ONOFF.name()))
						{
							String dataInfo =   messageData.getAckData().getDouble(MessageData.AckData.DATA_KEY_GPS_LAT.name())+","+
												messageData.getAckData().getDouble(MessageData.AckData.DATA_KEY_GPS_LON.name())+","+
												messageData.getAckData().getInt(MessageData.AckData.DATA_KEY_GPS_RANGE.name());
							updateDeviceProfile.setAckData(dataInfo);
							updateDeviceProfile.saveToDataBase(TrackerActivity.this);
							eventAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
				
			};
		}
		
		//call back listener receiver
		private OnMessageListener getMessageReceiver(){
			// This provider is the receiver that setAdapter registers for each tracker key and
			// that releaseObject removes.
			return this.trackerStatusProvider;
		}
	}
	
	//private class for viewSwtich
	private class PageSwitchAdapter extends PagedAdapter {

		@Override
		public int getCount() {
			// Two pages: position 0 is the satellite layout and 1 the main layout.
			return PAGE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any other position returns the convertView passed in unchanged.
			switch (position) {
            case 0:
                convertView = layoutSatellite;
                break;
            case 1:
                convertView = layoutMain;
                break;
        }
        return convertView;
		}

	}
	
	
}
