package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;

/**
 * Receives the tracker's reply to one command, or its timeout. The reply is delivered on the main
 * thread unless runOnWorkThread is set.
 */
public abstract class OnMessageAckListenerWithTimeOut {

	private boolean runOnWorkThread;

	public OnMessageAckListenerWithTimeOut() {
		this(false);
	}

	public OnMessageAckListenerWithTimeOut(boolean runOnWorkThread) {
		this.runOnWorkThread = runOnWorkThread;
	}

	public abstract void onMessageReceiver(MessageData messageData);

	public void onTimeOut(Command command) {
	}

	public void sendCommandFail(Command command) {
	}

	public void onRamainTimeUpdate(int seconds) {
	}

	public boolean isRunOnWorkThread() {
		return runOnWorkThread;
	}
}
