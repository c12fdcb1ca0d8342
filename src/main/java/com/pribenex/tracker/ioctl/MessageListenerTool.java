package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;

/**
 * Hands parsed tracker messages to the listeners registered by private ID, and starts the waits for
 * command replies.
 */
public interface MessageListenerTool {

	public void onDestroy();

	public void receiveParsedMessage(MessageData msgData);

	public void addOnMessageCallback(long privateID, OnMessageListener listener);

	public void removeAllMessageCallback(long privateID);

	public void removeMessageCallback(long privateID, OnMessageListener messageListener);

	public void removeAllCallBack(OnMessageListener messageListener);

	public WaitTrackerAckThread waitSessionAckCallBack(Command commandObj,
			OnMessageAckListenerWithTimeOut onMessageAckListenerWithTimeOut);
}
