/*
 * Singleton dispatcher that passes parsed tracker messages to listeners registered per tracker
 * private ID. The static registry maps the ID, as a decimal string, to a copy-on-write list, so
 * dispatch can iterate while listeners are added or removed. Ack waits run as WaitTrackerAckThread
 * tasks on a pool of 20 threads. onDestroy clears the registry and pool and resets the singleton,
 * and getInstence then creates a new one with a fresh map.
 */
package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageListenerToolImpl implements MessageListenerTool{
	/**
	 * Keys are privateID + "", for example 42 becomes "42"; lists are emptied but never removed
	 * from the map.
	 */
	public static HashMap<String, CopyOnWriteArrayList<OnMessageListener>> registerPool;
	
	private static MessageListenerToolImpl listenerTool;
	
	public ExecutorService threadPool;
	
	private MessageListenerToolImpl(){
		if(registerPool==null)
			registerPool = new HashMap<String, CopyOnWriteArrayList<OnMessageListener>>();
		threadPool = Executors.newFixedThreadPool(20);
	}
	
	@Override
	public synchronized void onDestroy(){
		if(registerPool!=null)
			registerPool.clear();
		registerPool = null;
		threadPool.shutdown();
		threadPool = null;
		listenerTool=null;
	}

	public synchronized static MessageListenerTool getInstence(){
		if(listenerTool==null){
			listenerTool = new MessageListenerToolImpl();
		}
		return listenerTool;
	}
	
	@Override
	public void receiveParsedMessage(MessageData msgData) {
		CopyOnWriteArrayList<OnMessageListener> messageListenerList = registerPool.get(msgData.getPrivateID()+"");
		if(messageListenerList!=null){
			for(OnMessageListener messageListener : messageListenerList){
				// Listeners run one after another on the caller's thread, in the order they were
				// added.
				if(messageListener!=null)
					messageListener.onMessageReceiver(msgData);
			}
		}
	}

	@Override
	public void addOnMessageCallback(long privateID, OnMessageListener listener) {
		// Negative IDs are ignored; the same listener added twice gets two entries and is called
		// twice per message.
		if(privateID>=0){
			if(registerPool.get(privateID+"")==null){
				registerPool.put(privateID+"",new CopyOnWriteArrayList<OnMessageListener>());
			}
			registerPool.get(privateID+"").add(listener);
		}
	}
	
	@Override
	public void removeAllMessageCallback(long privateID){
		if(privateID>=0){
			CopyOnWriteArrayList<OnMessageListener> messageList = registerPool.get(privateID+"");
			if(messageList!=null){
				// The key keeps an empty list, so a later add reuses it.
				messageList.clear();
			}
		}
	}

	@Override
	public void removeMessageCallback(long privateID,
			OnMessageListener messageListener) {
		CopyOnWriteArrayList<OnMessageListener> messageList = registerPool.get(privateID+"");
		if(messageList!=null){
			// CopyOnWriteArrayList.remove drops only the first occurrence of a listener that was
			// added twice.
			messageList.remove(messageListener);
		}
	}

	@Override
	public void removeAllCallBack(OnMessageListener messageListener) {
		CopyOnWriteArrayList<OnMessageListener> trackerListenerList;
		// Walks every tracker's list, so the listener stops receiving messages for all IDs.
		for(Iterator<CopyOnWriteArrayList<OnMessageListener>> iterator = registerPool.values().iterator();iterator.hasNext();){
			trackerListenerList= iterator.next();
			trackerListenerList.remove(messageListener);
		}
	}

	@Override
	public WaitTrackerAckThread waitSessionAckCallBack(Command commandObj, OnMessageAckListenerWithTimeOut onMessageAckListenerWithThomeout) {
		// Without a listener no thread is started and null is returned.
		if(onMessageAckListenerWithThomeout!=null){
			WaitTrackerAckThread thread  = new WaitTrackerAckThread(commandObj, onMessageAckListenerWithThomeout, this);
			threadPool.execute(thread);
			return thread;
		}else{
			return null;
		}
	}
}
