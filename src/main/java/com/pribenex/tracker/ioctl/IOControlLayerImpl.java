/*
 * Singleton gateway to the tracker service, reached through an Android bound service and a
 * Messenger. getInstance creates it on the application context and starts binding. While a bind is
 * pending, sendToRemoteServices queues up to 10 messages, and onServiceConnected sends them in
 * order once the binder arrives. After connection, messages go straight to the remote Messenger.
 * With no binding and none pending, sends are refused with NO_BIND. onDestroy shuts down both IO
 * modules, unbinds, and clears the static instance so the next getInstance builds a new one.
 */
package com.pribenex.tracker.ioctl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IOControlLayerImpl
									implements
									IOControlLayerInterface,
									IOControlInterface
{
	private static IOControlLayerImpl instance;
	/**
	 * Static and set true only in onServiceConnected; waitBind marks the gap between a successful
	 * bindService call and the connect or disconnect callback.
	 */
	private static boolean flagIsBinder = false;
	private boolean waitBind;
	
	private Context appContext;

	private TrackerIOImpl trackerIO;
	
	private SystemIOImpl SystemIO;
	

	private TrackerDbAdapter trackerDB;
	
	private ExecutorService threadPool;
	
	private Messenger remoteMessenger;
	
	private LinkedList<Message> tempQueue;
	
	private IOControlLayerImpl(Context appContext) {
		this.appContext = appContext;
		this.trackerIO = new TrackerIOImpl(this, appContext);
		this.SystemIO = new SystemIOImpl(this, appContext);
		this.trackerDB = TrackerDbAdapter.getInstance(appContext).open();
		threadPool = Executors.newFixedThreadPool(10);
		tempQueue = new LinkedList<Message>();
	}
	
	public static synchronized IOControlLayerInterface getInstance(Context mContext) {
		if ( instance == null )
			instance = new IOControlLayerImpl(mContext.getApplicationContext());
		if (!flagIsBinder)
			instance.bindServices();
		return instance;
	}
	
	@Override
	public TrackerIOInterface getTrackerIOModule() {
		return trackerIO;
	}
	
	@Override
	public SystemIOInterface getSystemIOModule() {
		if(!isBind())
			bindServices();
		return SystemIO;
	}

	@Override
	public synchronized ReplyACK bindServices(){
		// Once connected, no second bindService call is made.
		if(flagIsBinder){
			return ReplyACK.OK;
		}else{
			Intent i = new Intent();
			i.setComponent(new ComponentName(
					"com.pribenex.tracker",
					"com.pribenex.tracker.services.TrackerServices"));
			// A true result only means binding has started; the Messenger arrives later in
			// onServiceConnected, so waitBind makes sends queue until then.
			boolean isBind = appContext.bindService(i,IOControlLayerImpl.this, Context.BIND_AUTO_CREATE);
			if(isBind){
				waitBind = true;
				return ReplyACK.OK;
			}else{
				waitBind = false;
				return ReplyACK.BIND_FAIL;
			}
		}
	}
	
	@Override
	public ReplyACK unbindServices() {
		try{
			// Android throws IllegalArgumentException when the service is not bound, so unbinding
			// twice still returns OK.
			appContext.unbindService(IOControlLayerImpl.this);
		}catch(IllegalArgumentException e){

		}
		return ReplyACK.OK;
	}
	
	public static boolean isBind(){
		return flagIsBinder;
	}

	@Override
	public synchronized void onDestroy() {
		// A repeated call hits the already-nulled SystemIO first, and the caught
		// NullPointerException ends it with no further effect.
		try {
			SystemIO.onDestroy();
			SystemIO = null;
			trackerIO.onDestroy();
			trackerIO = null;
			unbindServices();
			appContext = null;
			instance = null;
			threadPool.shutdown();
			threadPool = null;
			tempQueue=null;
			flagIsBinder = false;
		}catch(NullPointerException e){
			
		}
	}


	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder services) {
		this.remoteMessenger = new Messenger(services);
		flagIsBinder = true;
		waitBind = false;
		
		// 送出綁定期間暫存的訊息
		Message msg;
		// Queued messages already carry their replyTo; on the first RemoteException the loop stops
		// and the clear below drops the rest.
		while((msg = tempQueue.poll())!=null){
			try {
				remoteMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				break;
			}
		}
		tempQueue.clear();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		this.remoteMessenger = null;
		// With both flags false, sends return NO_BIND until bindServices runs again, for example
		// via getSystemIOModule or getInstance.
		flagIsBinder = false;
		waitBind = false;
	}

	@Override
	public synchronized ReplyACK sendToRemoteServices(Message msg,Messenger replyTo) {
		if(waitBind){
			msg.replyTo = replyTo;
			// 綁定中先暫存,最多 10 筆
			if(tempQueue.size()<10){
				tempQueue.offer(msg);
			}else{
				return ReplyACK.NO_BIND;
			}
			return ReplyACK.OK;
		}else if(!flagIsBinder){
			return ReplyACK.NO_BIND;
		}else{
			msg.replyTo = replyTo;
			try {
				remoteMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ReplyACK.BIND_FAIL;
			}
			return ReplyACK.OK;
		}
	}
}
