/*
 * Asks the XMPP server for tracker information keyed by an OPC number and returns it as a Bundle.
 * getTrackerInfo builds a GET Tracker IQ addressed to the connection's service name, sends it, and
 * blocks for the matching reply until Smack's packet reply timeout; the reply, cast to Tracker,
 * supplies the Bundle.
 */
package com.pribenex.smack.tracker;

import android.os.Bundle;

import com.pribenex.smack.key.IQHandlerKey.IQTrackerAction;
import com.pribenex.smack.key.IQHandlerKey.IQTrackerTag;

import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.XMPPError.Condition;

public class TrackerManager {
	/**
	 * Set only by the constructor, so it was connected when this manager was built but is not
	 * checked again before each request.
	 */
	private Connection conn;

	public TrackerManager(Connection conn) {
		if (conn == null || !conn.isConnected()) {
			throw new IllegalArgumentException("Conn cannot be null or not yet connected to server.");
		}
		
		this.conn = conn;
	}
	
	public Bundle getTrackerInfo(String opcNum) throws XMPPException, IllegalStateException {
		Tracker tp = new Tracker();
		tp.setType(Type.GET);
		tp.setTo(this.conn.getServiceName());
		
		HashMap<String, String> msg = new HashMap<String, String>();
		msg.put(IQTrackerTag.ACTION.toString(), IQTrackerAction.GET_TRACKER_INFO_WITH_OPC_NUM_AND_MODIFY.toString());
		msg.put(IQTrackerTag.OPC_NUM.toString(), opcNum);
	    tp.setMsg(msg);
	    
	    // The collector is created before sending so a reply that arrives at once is not lost, and
	    // the packet-ID filter ties it to this request only.
	    PacketFilter filter = new AndFilter(new PacketIDFilter(tp.getPacketID()), new PacketTypeFilter(IQ.class));
	    PacketCollector collector = this.conn.createPacketCollector(filter);
	    IQ result;
	    try {
	    	this.conn.sendPacket(tp);
	    	result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
	    } finally {
	    	// Runs even when sendPacket throws, so the collector is always removed from the
	    	// connection.
	    	collector.cancel();
	    }
	    
	    // nextResult returns null when the timeout passes with no matching reply.
	    if (result == null) {
	    	throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "no response from server."));
	    } else if (result.getType() == Type.ERROR) {
	    	throw new XMPPException(result.getError());
	    }
	    
	    return ((Tracker) result).getTrackerInfo();
	}
}
