/*
 * Turns incoming tracker messages into status-change notifications for a chosen set of trackers.
 * setTrackerList indexes the trackers by private key in a map. onMessageReceiver uses the
 * message's private ID to find the matching TrackerProfile in that map, applies the ack values
 * through the profile's setters, and calls the single listener only when a setter returns true.
 * Messages for trackers not in the map are ignored. To receive anything, the provider has to be
 * registered as an OnMessageListener, for example through addOnMessageCallback.
 */
package com.pribenex.tracker.database.sqldata.management;

import android.os.Bundle;

import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.OnMessageListener;
import com.pribenex.tracker.ioctl.protocol.MessageData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 追蹤器狀態管理器<br>
 * 持聽某個 Tracker 的狀態封包,換後統一呼叫 onStatusChange callback 提供資訊<br>
 * 在不需要時呼叫 removeOnStatusChangeListener()<br>
 * */
public class TrackerStatusProvider implements OnMessageListener{
	private ArrayList<TrackerProfile> trackerList = null;
	
	/**
	 * Keyed by TrackerProfile.getPrivateKey(), while lookups use MessageData.getPrivateID(), so
	 * these two must match for a message to be handled; with duplicate keys the later tracker in
	 * the list wins.
	 */
	private HashMap<Long, TrackerProfile> trackerProfileHashMap = new HashMap<Long, TrackerProfile>();

	private OnStatusChangeListener statusChangeListener;
	
	
		//建構時可帶入追縱器清單
	public TrackerStatusProvider(){
		// The map stays empty here, so every message is ignored until setTrackerList is called.
		trackerList = new ArrayList<TrackerProfile>();
	}
	
	public TrackerStatusProvider(ArrayList<TrackerProfile> trackerList){
		setTrackerList(trackerList);
	}
	
		//實作 OnMessageListener ,接收 Tracker 封包
	@Override
	public void onMessageReceiver(MessageData messageData) {
		TrackerProfile tp = trackerProfileHashMap.get(messageData.getPrivateID());
		Bundle bundle = messageData.getAckData();
		if(tp!=null){
			switch(messageData.getAckType()){
				case STATE_PRESENCE :
					// All five setters run even after one has returned true, so every field is
					// stored; the flag only merges them into one callback.
					boolean hasDataUpdated = false;
					if(tp.setStatusMoving(bundle.getBoolean(MessageData.PresenceAckData.SENSOR_STATE.toString()))){
						hasDataUpdated = true;
					}
					if(tp.setStatusConnect(messageData.getAckData().getBoolean(MessageData.PresenceAckData.CONNECTION_STATE.toString()))){
						hasDataUpdated = true;
					}
					if(tp.setStatusTracking(messageData.getAckData().getBoolean(MessageData.PresenceAckData.CHANNEL_STATE.toString()))){
						hasDataUpdated = true;
					}
					if(tp.setStatusBattery(messageData.getAckData().getInt(MessageData.PresenceAckData.BAT_STATE.toString()))){
						hasDataUpdated = true;
					}
					if(tp.setStatusGpsSignal(messageData.getAckData().getInt(MessageData.PresenceAckData.GPS_STATE.toString()))){
						hasDataUpdated = true;
					}
					if(hasDataUpdated){
						callBack(messageData, tp);
					}
					break;
				// Each event ack carries one value under DATA_KEY_DATA_ONE and updates a single
				// field; ack types not listed in the switch leave the profile untouched.
				case EVENT_ONLINE_INFO :
					if(tp.setStatusConnect(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_DATA_ONE.toString()))){
						callBack(messageData, tp);
					}
					break;
				case EVENT_GPS_INFO:
					if(tp.setStatusGpsSignal(messageData.getAckData().getInt(MessageData.AckData.DATA_KEY_DATA_ONE.toString()))){
						callBack(messageData, tp);
					}
					break;
				case EVENT_MOVING_INFO:
					if(tp.setStatusMoving(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_DATA_ONE.toString()))){
						callBack(messageData, tp);
					}
					break;
				case EVENT_CHANNEL_INFO:
					if(tp.setStatusTracking(messageData.getAckData().getBoolean(MessageData.AckData.DATA_KEY_DATA_ONE.toString()))){
						callBack(messageData, tp);	
					}
					break;
				case EVENT_BAT_INFO:
					if(tp.setStatusBattery(messageData.getAckData().getInt(MessageData.AckData.DATA_KEY_DATA_ONE.toString()))){
						callBack(messageData, tp);
					}
					break;
			}
		}
	}
	
		//呼叫 callback
	private void callBack(MessageData messageData, TrackerProfile tp){
		// With no listener the profile is still updated, only the notification is skipped.
		if(statusChangeListener!=null){
			statusChangeListener.onStatusChange(messageData, tp);
		}
	}
	
		//設定 listener
	public void setOnStatusChangeListener(OnStatusChangeListener listener){
		statusChangeListener = listener;
	}
	
		//關閉 listener 不再接受 callback
	public void removeOnStatusChangeListener(){
		statusChangeListener = null;
	}
	
		//設定要監聽的 Tracker 清單
	public void setTrackerList(ArrayList<TrackerProfile> trackerList){
		// The map is built once from the list as passed, so trackers added to the list later are
		// not seen until this is called again; a null list throws NullPointerException in the
		// loop.
		this.trackerList = trackerList;
		trackerProfileHashMap.clear();
		for(TrackerProfile tp : trackerList){
			trackerProfileHashMap.put(tp.getPrivateKey(), tp);
		}
	}
	
		//狀態接收 callback
	public interface OnStatusChangeListener{
		/**
		 * Receives the triggering message and the profile after its setters have already applied
		 * the new values.
		 */
		public void onStatusChange(MessageData messageData, TrackerProfile tp);
	}
}
