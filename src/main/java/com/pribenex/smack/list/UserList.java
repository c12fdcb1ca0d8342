/*
 * Defines the IQ packet for the jabber:iq:userlist namespace, used both as a request and as a
 * parsed reply. getChildElementXML writes each msg entry as a simple element and each Item as an
 * ITEM element with JID and NICKNAME attributes, then adds any extensions. The blank-to-empty
 * rules in Item keep its getters from returning null for nickname, phone number and country code.
 */
package com.pribenex.smack.list;

import com.pribenex.smack.key.IQHandlerKey.IQUserListTag;
import com.pribenex.smack.key.IQHandlerKey.ListField;
import com.pribenex.smack.key.IQHandlerKey.UserType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class UserList extends IQ {
	private Map<String, String> msg = null;
	private List<Item> userList = null;

	public Map<String, String> getMsg() {
		return msg;
	}

	public void setMsg(Map<String, String> msg) {
		this.msg = msg;
	}

	public List<Item> getUserList() {
		return userList;
	}

	public void setUserList(List<Item> userList) {
		this.userList = userList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append("jabber:iq:userlist").append("\">");
		// Each map key becomes an element name verbatim and only the value is XML-escaped. With a
		// HashMap the order of these elements is unspecified.
		if (msg != null && msg.size() > 0) {
			for (String name : msg.keySet()) {
				String value = msg.get(name);
				buf.append("<").append(name).append(">");
				buf.append(StringUtils.escapeForXML(value));
				buf.append("</").append(name).append(">");
			}
		}
		if (userList != null && userList.size() > 0) {
			for (Item item : userList) {
				buf.append(item.toXML());
			}
		}
		// Extensions are written inside the query, after the msg elements and the items, before it
		// is closed.
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		String jid;
		String nickname;
		String phoneNumber;
		String countryCode;
		String userType;

		public Item(String jid, String nickname) {
			// A null, empty or whitespace-only jid is rejected. That is how the manager's delete
			// and rename calls end up with a non-blank jid.
			if (jid == null || jid.matches("\\s*")) {
				throw new IllegalArgumentException("jid cannot be null or a empty string.");
			}
			this.jid = jid;
			// A null or blank nickname is stored as "", so toXML never writes the text null.
			this.nickname = nickname == null || nickname.matches("\\s*") ? "" : nickname;
		}

		public String getJID() {
			return jid;
		}

		public String getNickname() {
			return nickname == null || nickname.matches("\\s*") ? "" : nickname;
		}

		public String getPhoneNumber() {
			return phoneNumber == null || phoneNumber.matches("\\s*") ? "" : phoneNumber;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber == null || phoneNumber.matches("\\s*") ? "" : phoneNumber;
		}

		public String getCountryCode() {
			return countryCode == null || countryCode.matches("\\s*") ? "" : countryCode;
		}

		public void setCountryCode(String countryCode) {
			this.countryCode = countryCode == null || countryCode.matches("\\s*") ? "" : countryCode;
		}

		public UserType getUserType() {
			// The stored string is read as an ordinal of UserType: "1" gives ADMIN. A null or
			// non-numeric value throws NumberFormatException, and an out-of-range number throws
			// ArrayIndexOutOfBoundsException.
			return UserType.values()[Integer.parseInt(userType)];
		}

		public void setUserType(String userType) {
			this.userType = userType;
		}

		/**
		 * Only jid and nickname are written. For jid "u1@host" with a blank nickname the result is
		 * <ITEM JID = "u1@host" NICKNAME = "" />.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<").append(IQUserListTag.ITEM).append(" ");
			buf.append(ListField.JID).append(" = \"").append(StringUtils.escapeForXML(jid)).append("\" ");
			buf.append(ListField.NICKNAME).append(" = \"").append(StringUtils.escapeForXML(nickname)).append("\" ");
			buf.append("/>");
			return buf.toString();
		}
	}
}
