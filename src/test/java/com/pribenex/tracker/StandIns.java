package com.pribenex.tracker;

import com.pribenex.smack.util.MyStringUtil;

import standin.http.WebServer;
import standin.tracker.TrackerDevice;
import standin.xmpp.XmppServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-ins of stubs/ that the app talks to: the XMPP server of the public service
 * (its name reaches 127.0.0.1 through -Djdk.net.hosts.file, see pom.xml) with the data of
 * stubs/standin/xmpp/server-data.txt, the web stand-in (Directions, firmware) where the HTTP proxy
 * setting points (-Dhttp.proxyPort, see pom.xml), and the tracker devices of that data, logged in.
 */
public class StandIns implements AutoCloseable {
	public final XmppServer xmpp = new XmppServer(MyStringUtil.SERVICE_NAME, MyStringUtil.PORT);
	public final WebServer web = new WebServer(Integer.getInteger("http.proxyPort", 18080));
	public final List<TrackerDevice> trackers = new ArrayList<TrackerDevice>();

	public StandIns() throws Exception {
		xmpp.load(new File("stubs/standin/xmpp/server-data.txt"));
		xmpp.start();
		web.start();
	}

	/** Logs a tracker of the data in, as a device would. */
	public TrackerDevice tracker(String name) throws Exception {
		TrackerDevice device = new TrackerDevice(MyStringUtil.SERVICE_NAME, MyStringUtil.PORT, MyStringUtil.SERVICE_NAME,
				name, xmpp.getAccount(name).password);
		device.connect();
		trackers.add(device);
		return device;
	}

	@Override
	public void close() {
		for (TrackerDevice device : trackers) {
			device.disconnect();
		}
		xmpp.stop();
		web.stop();
	}
}
