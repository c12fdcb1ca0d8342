package com.pribenex.tracker.ioctl;

import android.content.ServiceConnection;
import android.os.Message;
import android.os.Messenger;

import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;

/**
 * The link to the remote TrackerServices: bound as a ServiceConnection, and each request goes out
 * as a Message whose reply comes back to replyTo.
 */
public interface IOControlInterface extends ServiceConnection {

	public ReplyACK sendToRemoteServices(Message msg, Messenger replyTo);
}
