/*
 * Receives gateway broadcasts that carry a MessageData object and handles each one on a worker
 * thread, so the broadcast callback returns at once. Each worker has ProtocolManagement parse its
 * message. When the parse yields an OK reply, the message is passed on to MessageListenerToolImpl.
 * Any other reply, or no reply at all, ends the work silently.
 */
package com.pribenex.tracker.ioctl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.ioctl.MessageListenerToolImpl;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.ProtocolManagement;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReceiverLayerFollowMode extends BroadcastReceiver {
	/** 定义類別元件 **/
	private TrackerDbAdapter trackerDB;
	/**
	 * The pool is static, so every receiver instance shares these ten threads, and onDestory shuts
	 * the pool down for all of them.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(10);

	public static final String ALARM_ACTION = "com.pribenex.tracker.ALARM_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.pribenex.tracker.GATEWAY_MESSAGE")) {
			MessageData revMessage = (MessageData) intent.getSerializableExtra("extra_message_obj");
			if (revMessage != null) {
				// Parsing is handed to the pool and never runs on the broadcast thread. A
				// broadcast whose extra is missing is dropped.
				threadPool.execute(new HandlerReceiverMessage(context, revMessage));
			}
		}
	}

	public void onDestory() {
		if (threadPool != null) {
			threadPool.shutdown();
		}
	}

	public class HandlerReceiverMessage implements Runnable {
		private Context mContext;
		private MessageData messageData;

		public HandlerReceiverMessage(Context context, MessageData messageData) {
			this.messageData = messageData;
			mContext = context;
		}

		@Override
		public void run() {
			// A null reply and every value except OK leave the message unforwarded.
			RemoteServicesProtocol.ReplyACK replyACK = ProtocolManagement.getInstance().parseMessage(messageData);
			if (replyACK != null) {
				switch (replyACK) {
				case OK: {
					MessageListenerToolImpl.getInstence().receiveParsedMessage(messageData);
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
