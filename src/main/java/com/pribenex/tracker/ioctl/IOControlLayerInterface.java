package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;

/**
 * The IO layer as the screens and services see it: the tracker and system modules and the binding
 * to TrackerServices.
 */
public interface IOControlLayerInterface {

	public TrackerIOInterface getTrackerIOModule();

	public SystemIOInterface getSystemIOModule();

	public ReplyACK bindServices();

	public ReplyACK unbindServices();

	public void onDestroy();
}
