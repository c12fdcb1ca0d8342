/*
 * Sends product and transaction requests to the XMPP server as ProductList IQs and waits for the
 * matching reply. Each request method checks that conn is set and authenticated, builds a string
 * map holding an action tag and its arguments, addresses the IQ to the service name, then sends it
 * and blocks on a packet-ID collector until Smack's reply timeout. No reply becomes a
 * remote_server_timeout XMPPException and an error reply is rethrown with the server's error; the
 * two GET methods return the reply's product list, the two SET methods return nothing.
 */
package com.pribenex.smack.transaction;

import android.os.Bundle;

import com.pribenex.smack.key.IQHandlerKey.IQTransactionAction;
import com.pribenex.smack.key.IQHandlerKey.IQTransactionTag;
import com.pribenex.smack.util.MyStringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class TransactionManager {
	/**
	 * Can be replaced or set to null by setConnection, which is why every request method checks it
	 * again before use.
	 */
	private Connection conn;
	
	public TransactionManager(Connection conn) {
		if (conn == null || !conn.isConnected()) {
			throw new IllegalArgumentException("conn can not be null or not yet connected to server.");
		}
		
		this.conn = conn;
	}
	
	/**
	 * Skips the constructor's null and connection checks; a null or unauthenticated conn is caught
	 * only when a request method runs, as a not_authorized XMPPException.
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}
	
	public List<Bundle> getProductListReady(String locale) throws XMPPException, IllegalStateException {
		// Authentication is required, not just a connection, so a connected but not yet logged-in
		// conn fails here with not_authorized.
		if (this.conn == null || !this.conn.isAuthenticated()) {
			throw new XMPPException(new XMPPError(Condition.not_authorized, "must be logged in to get the information."));
		}
		
		// matches("\\s*") is true for a string of only whitespace or of no characters, so a blank
		// locale is rejected before anything is sent.
		if (locale == null || locale.matches("\\s*")) {
			throw new XMPPException(new XMPPError(new Condition("no-product"), "locale can not be null or empty string."));
		}
		
		ProductList list = new ProductList();
		list.setType(Type.GET);
		list.setTo(this.conn.getServiceName());
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(IQTransactionTag.ACTION.toString(), IQTransactionAction.GET_PRODUCT_LIST.toString());
		map.put(IQTransactionTag.LOCALE.toString(), locale);
		list.setAttributes(map);
		
		// Registering the collector before sendPacket means a fast reply cannot slip past unseen;
		// the packet-ID filter keeps replies to other requests out.
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = this.conn.createPacketCollector(filter);
	    IQ result;
	    try {
	    	this.conn.sendPacket(list);
	    	result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
	    } finally {
	    	// In finally so the collector is removed from the connection even when sending throws.
	    	collector.cancel();
	    }
	    
	    if (result == null) {
	    	throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "no response from server."));
	    } else if (result.getType() == Type.ERROR) {
	    	throw new XMPPException(result.getError());
	    }
	    
	    // The reply is cast to ProductList and its list of Bundles is returned.
	    return ((ProductList) result).getProductList();
	}

	/**
	 * Same round trip as getProductListReady, but the action asks for the products tied to a
	 * prepaid card number, and that number takes the locale's place in the map.
	 */
	public List<Bundle> getProductInfo(String prepaidCardNumber) throws XMPPException, IllegalStateException {
		if (this.conn == null || !this.conn.isAuthenticated()) {
			throw new XMPPException(new XMPPError(Condition.not_authorized, "must be logged in to get the information."));
		}
		
		if (prepaidCardNumber == null || prepaidCardNumber.matches("\\s*")) {
			throw new XMPPException(new XMPPError(new Condition("no-product"), "prepaidCardNumber can not be null or empty string."));
		}
		
		ProductList list = new ProductList();
		list.setType(Type.GET);
		list.setTo(this.conn.getServiceName());
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(IQTransactionTag.ACTION.toString(), IQTransactionAction.GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER.toString());
		map.put(IQTransactionTag.PREPAID_CARD_NUMBER.toString(), prepaidCardNumber);
		list.setAttributes(map);
		
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = this.conn.createPacketCollector(filter);
	    IQ result;
	    try {
	    	this.conn.sendPacket(list);
	    	result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
	    } finally {
	    	collector.cancel();
	    }
	    
	    if (result == null) {
	    	throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "no response from server."));
	    } else if (result.getType() == Type.ERROR) {
	    	throw new XMPPException(result.getError());
	    }
	    
	    return ((ProductList) result).getProductList();
	}
	
	/**
	 * Records a PayPal payment as a SET request carrying the user's node name, the transaction ID,
	 * the product ID and the date; success is signalled only by the absence of an exception.
	 */
	public void addTransactionRecordByPayPal(String transactionID, long productID, Date transactionDate) throws XMPPException, IllegalStateException {
		if (this.conn == null || !this.conn.isAuthenticated()) {
			throw new XMPPException(new XMPPError(Condition.not_authorized, "must be logged in to get the information."));
		}
		
		if (transactionDate == null) {
			// A null date is taken as the time of the call.
			transactionDate = new Date();
		}
		
		ProductList list = new ProductList();
		list.setType(Type.SET);
		list.setTo(this.conn.getServiceName());
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(IQTransactionTag.ACTION.toString(), IQTransactionAction.ADD_TRANSACTION_RECORD_BY_PAYPAL.toString());
		map.put(IQTransactionTag.USERNAME.toString(), conn.getUser().
												substring(0, conn.getUser().lastIndexOf("@")));
		map.put(IQTransactionTag.TRANSACTION_ID.toString(), transactionID);
		map.put(IQTransactionTag.PRODUCT_ID.toString(), String.valueOf(productID));
		// Sent as zero-padded epoch milliseconds: a getTime of 1000 goes out as 000000000001000.
		map.put(IQTransactionTag.TRANSACTION_DATE.toString(), MyStringUtil.dateToMillis(transactionDate));
		list.setAttributes(map);
		
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = this.conn.createPacketCollector(filter);
	    IQ result;
	    try {
	    	this.conn.sendPacket(list);
	    	result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
	    } finally {
	    	collector.cancel();
	    }
	    
	    if (result == null) {
	    	throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "no response from server."));
	    } else if (result.getType() == Type.ERROR) {
	    	throw new XMPPException(result.getError());
	    }
	}
	
	/**
	 * Like addTransactionRecordByPayPal but sends only the user's node name and the card number,
	 * with no date or product ID; the card number is not checked for blank here.
	 */
	public void addTransactionRecordByPrepaidCard(String prepaidCardNumber) throws XMPPException, IllegalStateException {
		if (this.conn == null || !this.conn.isAuthenticated()) {
			throw new XMPPException(new XMPPError(Condition.not_authorized, "must be logged in to get the information."));
		}
		
		ProductList list = new ProductList();
		list.setType(Type.SET);
		list.setTo(this.conn.getServiceName());
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(IQTransactionTag.ACTION.toString(), IQTransactionAction.ADD_TRANSACTION_RECORD_BY_PREPAID_CARD.toString());
		map.put(IQTransactionTag.USERNAME.toString(), conn.getUser().
				substring(0, conn.getUser().lastIndexOf("@")));
		map.put(IQTransactionTag.PREPAID_CARD_NUMBER.toString(), prepaidCardNumber);
		list.setAttributes(map);
		
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = this.conn.createPacketCollector(filter);
	    IQ result;
	    try {
	    	this.conn.sendPacket(list);
	    	result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
	    } finally {
	    	collector.cancel();
	    }
	    
	    if (result == null) {
	    	throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "no response from server."));
	    } else if (result.getType() == Type.ERROR) {
	    	throw new XMPPException(result.getError());
	    }
	}
}
