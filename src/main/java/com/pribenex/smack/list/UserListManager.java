/*
 * Sends custom user-list IQ requests over an authenticated Smack connection: fetching the white or
 * black list, adding or deleting an entry, and renaming one. Each method follows the same steps.
 * It checks login, then builds a UserList whose msg map carries ACTION and the caller's USERNAME,
 * adding an Item where needed. It sends the packet and blocks for the reply matched by packet ID.
 * A missing reply or an ERROR reply becomes an XMPPException. The two getters return the parsed
 * item list; the others return nothing on success.
 */
package com.pribenex.smack.list;

import com.pribenex.smack.key.IQHandlerKey.IQUserListAction;
import com.pribenex.smack.key.IQHandlerKey.IQUserListTag;
import com.pribenex.smack.key.IQHandlerKey.ListType;
import com.pribenex.smack.list.UserList.Item;

import java.util.ArrayList;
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

public class UserListManager {

	public static List<Item> getWhiteList(Connection conn) throws XMPPException, IllegalStateException {
		// A null or unauthenticated connection fails at once with not_authorized, before anything
		// is sent.
		if (conn == null || !conn.isAuthenticated())
			throw new XMPPException(new XMPPError(Condition.not_authorized, "Must be logged in to get the information."));

		UserList list = new UserList();
		// GET asks the server for data; the add, delete and rename methods use SET because they
		// change the list.
		list.setType(Type.GET);
		list.setTo(conn.getServiceName());
		Map<String, String> msg = new HashMap<String, String>();
		msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.GET_WHITE_LIST.toString());
		// The username is the part of the full JID before the last "@", so "u1@host/res" gives
		// "u1". A user string with no "@" makes substring throw StringIndexOutOfBoundsException.
		msg.put(IQUserListTag.USERNAME.toString(), conn.getUser().substring(0, conn.getUser().lastIndexOf("@")));
		list.setMsg(msg);
		// Matching on this packet's ID means only the reply to this request is collected. Because
		// the collector is created before sending, a fast reply cannot be missed.
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = conn.createPacketCollector(filter);

		IQ result;
		try {
			conn.sendPacket(list);

			// nextResult blocks for up to the configured reply timeout and returns null if nothing
			// arrives.
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			// Cancelled before the result is checked, so the collector is released on every path,
			// also when sending throws.
			collector.cancel();
		}

		// A null result means a timeout. An ERROR reply is rethrown with the server's error.
		// Otherwise the reply is cast to UserList, which throws ClassCastException if the
		// connection parsed it as some other IQ class.
		if (result == null)
			throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "No response from server."));
		else if (result.getType() == Type.ERROR)
			throw new XMPPException(result.getError());
		else
			return ((UserList) result).getUserList();
	}

	/**
	 * Identical to getWhiteList apart from the GET_BLACK_LIST action.
	 */
	public static List<Item> getBlackList(Connection conn) throws XMPPException, IllegalStateException {
		if (conn == null || !conn.isAuthenticated())
			throw new XMPPException(new XMPPError(Condition.not_authorized, "Must be logged in to get the information."));

		UserList list = new UserList();
		list.setType(Type.GET);
		list.setTo(conn.getServiceName());
		Map<String, String> msg = new HashMap<String, String>();
		msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.GET_BLACK_LIST.toString());
		msg.put(IQUserListTag.USERNAME.toString(), conn.getUser().substring(0, conn.getUser().lastIndexOf("@")));
		list.setMsg(msg);
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = conn.createPacketCollector(filter);

		IQ result;
		try {
			conn.sendPacket(list);
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}

		if (result == null)
			throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "No response from server."));
		else if (result.getType() == Type.ERROR)
			throw new XMPPException(result.getError());
		else
			return ((UserList) result).getUserList();
	}

	public static void addListItem(Connection conn, String jid, String nickname, ListType listType) throws XMPPException, IllegalStateException {
		if (conn == null || !conn.isAuthenticated())
			throw new XMPPException(new XMPPError(Condition.not_authorized, "Must be logged in to get the information."));
		// A blank jid fails with no_acceptable before any packet is built.
		if (jid == null || jid.matches("\\s*"))
			throw new XMPPException(new XMPPError(Condition.no_acceptable, "Invalid JID!"));

		// A bare name gets the service domain added, so "u1" on service "host" becomes "u1@host".
		// A jid that already contains "@" is kept as given.
		jid = jid.contains("@") ? jid : jid + "@" + conn.getServiceName();

		UserList list = new UserList();
		list.setType(Type.SET);
		list.setTo(conn.getServiceName());
		Map<String, String> msg = new HashMap<String, String>();
		// Only WHITE_LIST and BLACK_LIST add an ACTION entry. A null listType throws
		// NullPointerException here.
		switch (listType) {
		case WHITE_LIST:
			msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.ADD_WHITE_LIST.toString());
			break;
		case BLACK_LIST:
			msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.ADD_BLACK_LIST.toString());
			break;
		}
		msg.put(IQUserListTag.USERNAME.toString(), conn.getUser().substring(0, conn.getUser().lastIndexOf("@")));
		list.setMsg(msg);
		List<Item> userList = new ArrayList<Item>();
		// The single Item carries the target jid and nickname; a blank nickname is sent as an
		// empty attribute.
		Item item = new Item(jid, nickname);
		userList.add(item);
		list.setUserList(userList);
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = conn.createPacketCollector(filter);

		IQ result;
		try {
			conn.sendPacket(list);
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}

		// No value is returned: success is simply the absence of an exception.
		if (result == null)
			throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "No response from server."));
		else if (result.getType() == Type.ERROR)
			throw new XMPPException(result.getError());
	}

	/**
	 * Same steps as addListItem, but with the DEL actions and an Item that carries only the jid.
	 */
	public static void delListItem(Connection conn, String jid, ListType listType) throws XMPPException, IllegalStateException {
		if (conn == null || !conn.isAuthenticated())
			throw new XMPPException(new XMPPError(Condition.not_authorized, "Must be logged in to get the information."));
		if (jid == null || jid.matches("\\s*"))
			throw new XMPPException(new XMPPError(Condition.no_acceptable, "Invalid JID!"));

		jid = jid.contains("@") ? jid : jid + "@" + conn.getServiceName();

		UserList list = new UserList();
		list.setType(Type.SET);
		list.setTo(conn.getServiceName());
		Map<String, String> msg = new HashMap<String, String>();
		switch (listType) {
		case WHITE_LIST:
			msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.DEL_WHITE_LIST.toString());
			break;
		case BLACK_LIST:
			msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.DEL_BLACK_LIST.toString());
			break;
		}
		msg.put(IQUserListTag.USERNAME.toString(), conn.getUser().substring(0, conn.getUser().lastIndexOf("@")));
		list.setMsg(msg);
		List<Item> userList = new ArrayList<Item>();
		// With a null nickname, the ITEM still carries NICKNAME = "" because the Item constructor
		// turns null into an empty string.
		Item item = new Item(jid, null);
		userList.add(item);
		list.setUserList(userList);
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = conn.createPacketCollector(filter);

		IQ result;
		try {
			conn.sendPacket(list);
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}

		if (result == null)
			throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "No response from server."));
		else if (result.getType() == Type.ERROR)
			throw new XMPPException(result.getError());
	}

	/**
	 * Renames one entry. Unlike add and delete, no list type is sent, only the
	 * UPDATE_ITEM_NICKNAME action with the jid and the new nickname.
	 */
	public static void updateListNickname(Connection conn, String jid, String nickname) throws XMPPException, IllegalStateException {
		if (conn == null || !conn.isAuthenticated())
			throw new XMPPException(new XMPPError(Condition.not_authorized, "Must be logged in to get the information."));
		if (jid == null || jid.matches("\\s*"))
			throw new XMPPException(new XMPPError(Condition.no_acceptable, "Invalid JID!"));

		jid = jid.contains("@") ? jid : jid + "@" + conn.getServiceName();

		UserList list = new UserList();
		list.setType(Type.SET);
		list.setTo(conn.getServiceName());
		Map<String, String> msg = new HashMap<String, String>();
		msg.put(IQUserListTag.ACTION.toString(), IQUserListAction.UPDATE_ITEM_NICKNAME.toString());
		msg.put(IQUserListTag.USERNAME.toString(), conn.getUser().substring(0, conn.getUser().lastIndexOf("@")));
		list.setMsg(msg);
		List<Item> userList = new ArrayList<Item>();
		// A null or blank nickname is sent as an empty NICKNAME attribute.
		Item item = new Item(jid, nickname);
		userList.add(item);
		list.setUserList(userList);
		PacketFilter filter = new AndFilter(new PacketIDFilter(list.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = conn.createPacketCollector(filter);

		IQ result;
		try {
			conn.sendPacket(list);
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}

		if (result == null)
			throw new XMPPException(new XMPPError(Condition.remote_server_timeout, "No response from server."));
		else if (result.getType() == Type.ERROR)
			throw new XMPPException(result.getError());
	}
}
