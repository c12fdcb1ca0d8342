package com.pribenex.tracker.ioctl;

import android.os.Bundle;

import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;

/**
 * Receives the reply of one SystemIO request. Every method does nothing here, so a listener
 * overrides only the ones it needs.
 */
public abstract class OnSystemIOAckListener {

	/**
	 * Called on the main thread.
	 */
	public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
	}

	/**
	 * Called on the waiting thread, before the main thread call has run.
	 */
	public void onRemoteReplyAckInThread(String hashKey, ReplyACK ack, Bundle data) {
	}

	/**
	 * Called on the main thread once a second while the reply is awaited.
	 */
	public void onRamainTimeUpdate(int seconds) {
	}
}
