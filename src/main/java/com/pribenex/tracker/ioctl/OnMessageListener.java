package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.ioctl.protocol.MessageData;

/**
 * Receives every parsed message of the trackers it is registered for.
 */
public interface OnMessageListener {

	public void onMessageReceiver(MessageData messageData);
}
