/*
 * Receives broadcasts and handles four actions: gateway messages, the log-cleaning alarm, a login
 * status change that does nothing, and boot completed. Gateway messages and the alarm are handed
 * to a shared static pool of worker threads, so the database and network work runs after onReceive
 * returns. A gateway message is parsed by ProtocolManagement. Only an OK result is then processed,
 * in four steps: store a GPS point, notify MessageListenerToolImpl, resume interrupted continuous
 * tracing, and write a system log entry. The database adapter and the IO control layer are fetched
 * lazily into instance fields, and the worker tasks share them.
 */
package com.pribenex.tracker.ioctl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribenex.tracker.LoadActivity;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.LogEventProfile.EventLogType;
import com.pribenex.tracker.database.sqldata.LogEventProfile.EventPriority;
import com.pribenex.tracker.database.sqldata.LogEventProfile.LogImageType;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SqlObject.SqlType;
import com.pribenex.tracker.database.sqldata.TrackerPointProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.IOControlLayerInterface;
import com.pribenex.tracker.ioctl.MessageListenerToolImpl;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckData;
import com.pribenex.tracker.ioctl.protocol.MessageData.AckType;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.util.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receiver Layer
 * 
 * Handles gateway messages, the log cleaning alarm and boot completed broadcasts.
 */
public class ReceiverLayer extends BroadcastReceiver {
	
	// ************************** Parameter **************************
	public static final String ALARM_ACTION = "com.pribenex.tracker.ALARM_ACTION";
	/**
	 * The pool is static, so every ReceiverLayer instance shares it. It has 10 fixed threads, so
	 * at most 10 tasks run at once and the rest wait in its queue.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(10);
	/**
	 * Seconds between fixes during trigger tracing. startTriggerTracing uses it both as the
	 * interval passed to startContinueGPS and as the divisor when turning minutes into a fix
	 * count.
	 */
	private static final int DEFAULT_TRIGGER_TRACING_INTERVALTIME = 60; // 60 second
	// Tracker Data
	private TrackerDbAdapter trackerDB;
	
	// Top Layer 
	private IOControlLayerInterface ioInterface;
	
	
	
	// ************************** Override Function **************************
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		
		// The MessageData object arrives as a Serializable extra. If it is missing, the broadcast
		// is ignored.
		if(intentAction.equals("com.pribenex.tracker.GATEWAY_MESSAGE")){
			MessageData messageData = (MessageData) intent.getSerializableExtra("extra_message_obj");
			if(messageData != null){
				threadPool.execute(new HandlerReceiverMessage(context, messageData));
			}
			
		} else if(intentAction.equals(ALARM_ACTION)){
			// The alarm work runs on the pool. The trackerDB field is opened here on first use,
			// and the gateway handlers use the same field.
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					if(trackerDB == null){
						trackerDB = TrackerDbAdapter.getInstance(context).open();
					}
					// Expired system logs are deleted first, using the expiry time stored in
					// preferences. Only then is the next clean-log deadline reset.
					trackerDB.deleteSystemLogByTime(Utility.getPreferenceLogExpiredTime(context)); // delete expired data
					Utility.setPreferenceDeadLineCleanLog(context); // reset clean log point
				}
			});
		} else if(intentAction.equals("com.pribenex.tracker.LOGIN_STATUS_CHANGE")){
		} else if(intentAction.equals(Intent.ACTION_BOOT_COMPLETED)){
			// Starts LoadActivity only when the auto-start preference is set.
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
			// context, not from an activity.
			if(Utility.getPreferenceAutoStart(context)){
				Intent intentAutoStart = new Intent(context, LoadActivity.class);
				intentAutoStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentAutoStart);
			}
		}
	}
	
	/**
	 * Reads the alert-process setting for the given log type as a string of minutes. A value that
	 * cannot be parsed leaves lengthTracing at 0, so no tracing starts. A value above 1 starts
	 * continuous GPS, exactly 1 requests a single fix, and 0 or a negative value does nothing.
	 */
	private void startTriggerTracing(Context context, LogImageType logType, long trackerID){
		int lengthTracing = 0;
		try{
			lengthTracing = Integer.parseInt(Utility.getAlertProcess(context, logType)); // read continue time
		} catch(Exception e){
			// error get number format
		}
		if(lengthTracing > 1){
			if(ioInterface == null) ioInterface = IOControlLayerImpl.getInstance(context);
			// The division is done in int arithmetic before Math.ceil, so the count is
			// lengthTracing*60/60. Because the interval is 60 seconds, this equals lengthTracing.
			// Example: 5 minutes gives 300/60 = 5 fixes, one every 60 seconds.
			int continueTimes = (int) Math.ceil((lengthTracing * 60) / DEFAULT_TRIGGER_TRACING_INTERVALTIME);
			ioInterface.getTrackerIOModule().startContinueGPS(trackerID, continueTimes, DEFAULT_TRIGGER_TRACING_INTERVALTIME, null);
		} else if(lengthTracing == 1){
			if(ioInterface == null) ioInterface = IOControlLayerImpl.getInstance(context);
			// A one-minute setting asks for a single position instead of a tracing run.
			ioInterface.getTrackerIOModule().startSingleGPS(trackerID, null);
		}
	}
		
	// ************************** Receiver **************************
	/**
	 * Using for ready to handle message come from server
	 */
	public class HandlerReceiverMessage implements Runnable{
		/**
		 * Each task holds one message and the context it was received with, and uses both later on
		 * a pool thread.
		 */
		private MessageData messageData;
		private Context mContext;
		
		public HandlerReceiverMessage(Context context, MessageData messageData){
			this.messageData = messageData;
			mContext = context;
		}
		
		@Override
		public void run() {
			// Parse message to protocol layer valid before going on
			ReplyACK ack = null;
			// The protocol layer checks and parses the message. A null result, like FAIL, means
			// nothing else is done with the message.
			ack = ProtocolManagement.getInstance().parseMessage(messageData);
			
			if(ack != null){
				// On OK, the point is stored before listeners are notified. The resume check and
				// the event log follow, all in sequence on the same pool thread.
				switch(ack){
					case OK: 
						// Save gps point
						saveGpsToDataBase(messageData);
						MessageListenerToolImpl.getInstence().receiveParsedMessage(messageData);
						checkBrokenWorking();
						logEventToDB(messageData, mContext);
						break;
					case FAIL: 
						break;
				}
			}// ack
		}// run
		
		/**
		 * Add point to gps point data base.
		 */
		public void saveGpsToDataBase(MessageData messageObj){
			// Only these ack types produce a stored point. For STATE_GPS and EVENT_CONTINUE_GPS, a
			// sub ID of "BUSY" or "not available" means there is no usable fix, so nothing is
			// saved. Geofence, SOS and BC GPS events are always saved. Other types are never
			// saved.
			switch(messageObj.getAckType()){
			case STATE_GPS:
			case EVENT_CONTINUE_GPS:
				if(messageObj.getSubID().equals("BUSY") 
						|| messageObj.getSubID().equals("not available")){
					// don't save location point
				}else{
					addPoint(messageObj);
				}
				break;
				
			case EVENT_GEO_TRIGGER:
			case EVENT_SOS:
			case EVENT_BC_GPS:
				addPoint(messageObj);
			}
		}// saveGpsToDataBase
		
		private void addPoint(MessageData messageObj){
			// Builds a tracker point from the ack bundle and inserts it. Latitude and longitude
			// are read as ints. The gateway type is stored as its enum ordinal. If the bundle has
			// no time entry, the message's command time is used instead. If the bundle itself is
			// null, nothing is stored.
			if(trackerDB == null) trackerDB = TrackerDbAdapter.getInstance(mContext).open();
			
			Bundle bundle = messageObj.getAckData();
			if(bundle != null){
				trackerDB.createTrackerPoint(
						((TrackerPointProfile) 
						SqlObject.createUserDataObject(SqlType.SQLOBJ_TRACKERPOINT_PROFILE))
						.readProfile(
								messageObj.getPrivateID(),
								bundle.getInt(AckData.DATA_KEY_GPS_LAT.toString()),
								bundle.getInt(AckData.DATA_KEY_GPS_LON.toString()),
								bundle.getFloat(AckData.DATA_KEY_SPEED.toString()),
								bundle.getInt(AckData.DATA_KEY_ORIENTATION.toString()),
								"", 
								messageObj.getGatewayType().ordinal(),
								bundle.getInt(AckData.DATA_KEY_GPS_SOURCE_TYPE.toString()),
								bundle.getLong(AckData.DATA_KEY_TIME.toString(), messageObj.getCmdTime())));
			}
		} // addPoint
		
		/**
		 * When an EVENT_ONLINE_INFO message has DATA_ONE set to true and the tracker's stored
		 * continuous-tracing end time is still in the future, continuous GPS is restarted for the
		 * remaining time at the stored interval.
		 */
		private void checkBrokenWorking(){
			// Check tracker broken working in continue tracing
			if(messageData.getAckType() == AckType.EVENT_ONLINE_INFO){
				if(trackerDB == null) trackerDB = TrackerDbAdapter.getInstance(mContext).open();
				TrackerProfile trackerProfile = (TrackerProfile) trackerDB
						.getTrackerProfileByID(messageData.getPrivateID());
				
				if(trackerProfile != null){
					if(messageData.getAckData().getBoolean(AckData.DATA_KEY_DATA_ONE.toString())){
						if(trackerProfile.getContinueTracingEndTime() > System.currentTimeMillis()){
							// The remaining time is in milliseconds, while the interval is in
							// seconds, so it is multiplied by 1000 below. Example: 600000 ms left
							// with a 60 s interval gives ceil(600000/60000.0) = 10 fixes.
							int continueTime = (int) (trackerProfile.getContinueTracingEndTime() - System.currentTimeMillis());
							int interval = trackerProfile.getContinueTracingInterval();
							
							TrackerIOInterface trackerIO = IOControlLayerImpl
									.getInstance(mContext).getTrackerIOModule();
							trackerIO.startContinueGPS(trackerProfile.getPrivateKey(), 
									(int) Math.ceil(continueTime / (interval * 1000.0)),
									interval, null);
						}
					}
				}
			}
		}//checkBrokenWorking
		
		/**
		 * Writes at most one system log entry per message. It looks up the tracker by the
		 * message's private ID, and an unknown tracker means nothing is logged, including for
		 * server maintenance. A single LogEventProfile is filled by readProfile in whichever case
		 * matches. Back commands not listed here produce no entry.
		 */
		private void logEventToDB(MessageData messageData, Context context){
			if (trackerDB == null)
				trackerDB = TrackerDbAdapter.getInstance(context).open();

			TrackerProfile trackerProfile = (TrackerProfile) trackerDB
					.getTrackerProfileByID(messageData.getPrivateID());

			if (trackerProfile != null) {
				LogEventProfile logProfile = (LogEventProfile) SqlObject
						.createUserDataObject(SqlType.SQLOBJ_SYSTEMLOG_PROFILE);
				switch (messageData.getBackCommand()) {
					case PATTERN_SET_WEBTRACEON: // save event set trace on command received
					case PATTERN_SET_TRACEON:
						// Commands received are logged as level-one COMMUNICATION_LOG entries
						// marked XMPP_IN. The summary is formatted with the tracker's user name.
						// The next cases follow the same pattern with different title and summary
						// strings.
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_tracingOn_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_tracingOn_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_SET_WEBTRACEOFF: // save event set trace off command received
					case PATTERN_SET_TRACEOFF:
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_tracingOff_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_tracingOff_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_GET_GPRMC: // save event get gprmc command received
					case PATTERN_GET_WHERE:
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_singleGPSXMPP_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_singleGPSXMPP_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_GET_SMS_WHERE: // save event get where command via sms received
						// The SMS variant uses SMS_IN as the image type, where the other command
						// cases use XMPP_IN.
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.SMS_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_singleGPSSMS_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_singleGPSSMS_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_SET_AAOFF: // save event set auto anwser off command received
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_autoAnwserOff_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_autoAnwserOff_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_SET_AANRP: // save event set auto anwser on command received
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_autoAnwserOn_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_autoAnwserOn_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_SET_GEO: // save event set geofence command received
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_settingGeofence_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_settingGeofence_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_SET_PHONEBOOK: // save event maintain phone book command received
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_settingPhoneBook_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_settingPhoneBook_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_SET_MOVINGCALLON: // save event enable tracker moving callout command received
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelOne,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_settingMovingAlertNotice_Received),
										String.format(
												context.getString(R.string.text_summary_logEvent_settingMovingAlertNotice_Received),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_EVENT_DISCONNECT_INFO: // save event tracker offline
						// An offline alert is logged only when the user has turned on offline
						// alerts. Otherwise the event is dropped silently.
						if (Utility.getPreferenceIsOfflineAlertEnable(context)) { // task will execute if user require call out disconnect
							logProfile
									.readProfile(
											EventLogType.ALERT_LOG,
											LogImageType.DISCONNECT,
											EventPriority.Levelfour,
											System.currentTimeMillis(),
											context.getString(R.string.text_title_logEvent_trackerOffline),
											String.format(
													context.getString(R.string.text_summary_logEvent_trackerOffline),
													trackerProfile.getUserName()),
											trackerProfile.getUserName(), false, true);
							trackerDB.createSystemLog(logProfile);
						}
						break;
	
					case PATTERN_EVENT_LOWBAT: // tracker notice low battery
						if (Utility.getPreferenceIsLowBatteryAlertEnable(context)) { // task will execute if user require call out low battery
							// The summary shows the battery status stored in the tracker profile,
							// not a value taken from this message.
							logProfile
									.readProfile(
											EventLogType.ALERT_LOG,
											LogImageType.LOW_BETTARY,
											EventPriority.Levelfour,
											System.currentTimeMillis(),
											context.getString(R.string.text_title_logEvent_lowBattery),
											String.format(
													context.getString(R.string.text_summary_logEvent_lowBattery),
													trackerProfile.getStatusBattery()),
													trackerProfile.getUserName(), false, true);
							trackerDB.createSystemLog(logProfile);
						}
						break;
	
					case PATTERN_EVENT_BAT_INFO: // tracker notice current battery level
						// make a filter to reduce unnecessary message
						if (messageData.getAckData().getInt(AckData.DATA_KEY_DATA_ONE.toString()) <= Utility
								.getLowBatteryAlertCondition(context)
								&& Utility.getPreferenceIsLowBatteryAlertEnable(context)
								&& messageData.getAckData().getInt(AckData.DATA_KEY_DATA_ONE.toString()) != 0) { // task will execute if user require call out low battery 
							logProfile
									.readProfile(
											EventLogType.ALERT_LOG,
											LogImageType.LOW_BETTARY,
											EventPriority.Levelfour,
											System.currentTimeMillis(),
											context.getString(R.string.text_title_logEvent_lowBattery),
											String.format(
													context.getString(R.string.text_summary_logEvent_lowBattery),
													trackerProfile.getStatusBattery()),
													trackerProfile.getUserName(), false, true);
							trackerDB.createSystemLog(logProfile);
						}
						break;
	
					case PATTERN_EVENT_SENSOR_INFO: // save event tracker detect moving event
						// only when the moving sensor alert is enabled
						if (trackerProfile.isSensorEnable()) {
							if (messageData.getAckData().getBoolean(AckData.DATA_KEY_DATA_ONE.toString())) {
								startTriggerTracing(context, LogImageType.MOVING_ALERT,
										trackerProfile.getPrivateKey()); // start trigger tracing
	
								// Filter to ensure notification
								if (trackerProfile == null
										|| trackerProfile.getMovingAlertMode()[1]) {
									logProfile
											.readProfile(
													EventLogType.ALERT_LOG,
													LogImageType.MOVING_ALERT,
													EventPriority.Levelfour,
													System.currentTimeMillis(),
													context.getString(R.string.text_title_movingAlert),
													context.getString(R.string.text_summary_logEvent_movingAlert),
													trackerProfile.getUserName(), false, true);
									// Alert entries record the tracker key so they are tied to
									// that tracker. The communication entries above do not set it.
									logProfile.setTrackerID(trackerProfile.getPrivateKey());
									trackerDB.createSystemLog(logProfile);
								}
							}
						}
						break;
					// A moving alert reported by SMS has no DATA_ONE check. It uses flag 2 of the
					// moving-alert mode instead of flag 1.
					case PATTERN_EVENT_MOVINGALERT_SMS:
						// moving alert reported via sms
						if (trackerProfile.isSensorEnable()) {
							startTriggerTracing(context, LogImageType.MOVING_ALERT,
									trackerProfile.getPrivateKey());
							// Filter to ensure notification
							if (trackerProfile == null
									|| trackerProfile.getMovingAlertMode()[2]) {
								logProfile
										.readProfile(
												EventLogType.ALERT_LOG,
												LogImageType.MOVING_ALERT,
												EventPriority.Levelfour,
												System.currentTimeMillis(),
												context.getString(R.string.text_title_movingAlert),
												context.getString(R.string.text_summary_logEvent_movingAlert),
												trackerProfile.getUserName(), false, true);
								logProfile.setTrackerID(trackerProfile.getPrivateKey());
								trackerDB.createSystemLog(logProfile);
							}
						}
						break;
	
					case PATTERN_EVENT_SERVERMAINTEN: // save server maintain notification
						// The maintenance start and length are read as ints from the ack data and
						// formatted into the summary as strings. The entry uses a fixed sender
						// name instead of the tracker's user name. With no ack data, nothing is
						// logged.
						Bundle data = messageData.getAckData();
	
						if (data != null) {
							// get maintain schedule form ack data
							int start = data
									.getInt(AckData.DATA_KEY_MAINTEN_START.toString());
							int length = data
									.getInt(AckData.DATA_KEY_MAINTEN_LENGTH.toString());
	
							// save to data base. only system notification 
							logProfile
									.readProfile(
											EventLogType.ALERT_LOG,
											LogImageType.USER,
											EventPriority.Levelthree,
											System.currentTimeMillis(),
											context.getString(R.string.text_title_logEvent_servermainten),
											String.format(
													context.getString(R.string.text_summary_logEvent_servermainten),
													"" + start,
													"" + length), "Cloud Tracker",
											false, true);
							trackerDB.createSystemLog(logProfile);
						}
						break;
	
					case PATTERN_EVENT_BC_SOS: // save SOS alert event
					case PATTERN_EVENT_SOS:
						// SOS events, broadcast or direct, always start trigger tracing and are
						// always logged. They use priority level five, the highest used in this
						// method.
						startTriggerTracing(context, LogImageType.SOS,
								trackerProfile.getPrivateKey()); // start trigger tracing
	
						logProfile
								.readProfile(
										EventLogType.ALERT_LOG,
										LogImageType.SOS,
										EventPriority.Levelfive,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_sosAlert),
										String.format(
												context.getString(R.string.text_summary_logEvent_alertNotice),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						logProfile.setTrackerID(trackerProfile.getPrivateKey());
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_EVENT_TRACEEND: // automatically trace off notification
						// The automatic end of tracing is logged as a level-two communication
						// entry.
						logProfile
								.readProfile(
										EventLogType.COMMUNICATION_LOG,
										LogImageType.XMPP_IN,
										EventPriority.LevelTwo,
										System.currentTimeMillis(),
										context.getString(R.string.text_title_logEvent_endTracing),
										String.format(
												context.getString(R.string.text_summary_logEvent_endTracing),
												trackerProfile.getUserName()),
										trackerProfile.getUserName(), false, true);
						trackerDB.createSystemLog(logProfile);
						break;
	
					case PATTERN_EVENT_GEO_TRIGGER: // save geofence alert event
						// check user geofence is already enable
						if (trackerProfile.isGeoFenceEnable()) {
							startTriggerTracing(context, LogImageType.GEOFENCE_OUT,
									trackerProfile.getPrivateKey());
							logProfile.readProfile(
									EventLogType.ALERT_LOG,
									LogImageType.GEOFENCE_OUT,
									EventPriority.Levelfour,
									System.currentTimeMillis(),
									context.getString(R.string.text_title_logEvent_geofence),
									context.getString(R.string.text_summary_logEvent_geofence),
									trackerProfile.getUserName(), false, true);
							logProfile.setTrackerID(trackerProfile.getPrivateKey());
							trackerDB.createSystemLog(logProfile);
						}
						break;
				}
			}
		}
	}
}
