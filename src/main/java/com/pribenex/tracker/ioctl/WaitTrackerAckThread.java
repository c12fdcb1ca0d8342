/*
 * Waits on its own thread for a tracker's reply to one sent Command and passes it to an
 * OnMessageAckListenerWithTimeOut. The constructor registers this object with the
 * MessageListenerTool under the command's tracker ID; onMessageReceiver filters incoming messages
 * and hands a match to run through a SynchronousQueue. run polls once per second, counts down the
 * command's time-out, and unregisters when it ends.
 */
package com.pribenex.tracker.ioctl;

import android.os.Handler;
import android.os.Looper;

import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class WaitTrackerAckThread implements Runnable, OnMessageListener {

	/**
	 * Seconds left, lowered once per poll in run; cancel, called from another thread, sets it to
	 * -1 to end the loop.
	 */
	private volatile int ramainTime;
	private Command command;
	private OnMessageAckListenerWithTimeOut onMessageAckListenerWithTimeOut;
	private SynchronousQueue<MessageData> syncQueue;
	private Handler mainHandler;
	private MessageListenerTool listenerUtility;

	public WaitTrackerAckThread(Command command,
			OnMessageAckListenerWithTimeOut onMessageAckListenerWithTimeOut,
			MessageListenerTool listenerUtility) {
		this.onMessageAckListenerWithTimeOut = onMessageAckListenerWithTimeOut;
		this.command = command;
		ramainTime = command.getTimeOut();
		mainHandler = new Handler(Looper.getMainLooper());
		this.listenerUtility = listenerUtility;
		// Registration happens before run starts, but a SynchronousQueue offer only succeeds while
		// run is polling.
		listenerUtility.addOnMessageCallback(command.getTrackerID(), this);
		syncQueue = new SynchronousQueue<MessageData>();
	}

	@Override
	public void run() {

		// With ack type STATE_NONE no reply is awaited, so the thread just unregisters.
		if (command.getAckType() != MessageData.AckType.STATE_NONE) {

			while (ramainTime > 0) {
				try {
					// get the sended command reply.
					final MessageData messageData = syncQueue.poll(1,
							TimeUnit.SECONDS);
					if (messageData != null) {
						if (onMessageAckListenerWithTimeOut
								.isRunOnWorkThread()) {
							onMessageAckListenerWithTimeOut
									.onMessageReceiver(messageData);
						} else {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									onMessageAckListenerWithTimeOut
											.onMessageReceiver(messageData);
								}
							});
						}

						// break leaves ramainTime above zero, so the time-out branch below is
						// skipped.
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					onMessageAckListenerWithTimeOut.onMessageReceiver(null);
					listenerUtility.removeMessageCallback(
							command.getTrackerID(), this);
					return;
				}

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onMessageAckListenerWithTimeOut
								.onRamainTimeUpdate(ramainTime);
					}
				});

				// Example: with a time-out of 3 the loop polls three times, reporting 3, 2 and 1,
				// then leaves at 0 and onTimeOut is posted.
				synchronized (this) {
					if (ramainTime > 0) {
						ramainTime--;
					}
				}
			}

			// The -1 set by cancel also meets this test, so a cancelled wait is posted onTimeOut
			// too.
			if (ramainTime <= 0) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onMessageAckListenerWithTimeOut.onTimeOut(command);
					}
				});

			}

			listenerUtility.removeMessageCallback(command.getTrackerID(), this);

		} else {
			listenerUtility.removeMessageCallback(command.getTrackerID(), this);
		}
	}

	@Override
	public void onMessageReceiver(MessageData messageData) {
		// Only a message whose back command and ack type both match this command is passed on;
		// other messages for the same tracker are ignored here.
		if (messageData != null
				&& messageData.getBackCommand() == command
						.getBackCommandID()
				&& messageData.getAckType() == command.getAckType()) {
			messageData.setSendCommand(command.getSendCommandID());
			try {
				// Waits up to 3 seconds for run to take it; if run is not polling then, offer
				// returns false and the message is dropped.
				syncQueue.offer(messageData, 3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				onMessageAckListenerWithTimeOut.onMessageReceiver(null);
				listenerUtility.removeMessageCallback(command.getTrackerID(),
						this);
			}
		}

	}

	public void cancel() {
		synchronized (this) {
			ramainTime = -1;
		}
		onMessageAckListenerWithTimeOut.sendCommandFail(command);
	}

}
