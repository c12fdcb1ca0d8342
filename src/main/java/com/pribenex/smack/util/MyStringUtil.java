/*
 * Static helpers that turn user names into XMPP addresses and pad numbers with leading zeros
 * before they are sent.
 */
package com.pribenex.smack.util;

import java.util.Date;

public final class MyStringUtil {
	public static final String SERVICE_NAME = "xmpp.service.example";
	public static final int PORT = 5222;
	
	private MyStringUtil() {
	}
	
	public static String format2BareJID(String username) {
		if (username == null || username.matches("\\s*")) {
			throw new IllegalArgumentException("Username can not be null or empty string.");
		}
		
		return username.contains("@") ? username.trim() : (username.trim() + "@" + SERVICE_NAME);
	}
	
	public static String format2JIDNode(String username) {
		if (username == null || username.matches("\\s*")) {
			throw new IllegalArgumentException("Username can not be null or empty string.");
		}
		
		// Keeps what precedes the first @, trimmed, so alice@host gives alice.
		return username.contains("@") ? username.substring(0, username.indexOf("@")).trim() : username.trim();
	}
	
	private static final char[] zeroArray = "0000000000000000000000000000000000000000000000000000000000000000".toCharArray();
	public static String zeroPadString(String string, int length) {
		if ((string != null) && (string.length() <= length)) {
			StringBuilder buf = new StringBuilder(length);
			// Zeros fill the gap before the text: "12345" with length 8 gives "00012345"; null or
			// longer input is returned unchanged.
			buf.append(zeroArray, 0, length-string.length()).append(string);
			string = buf.toString();
		}
		return string;
	}
	
	public static String dateToMillis(Date date) {
		// Fifteen digits leave room past the usual 13-digit millisecond count, so current times
		// get two leading zeros.
		return MyStringUtil.zeroPadString(Long.toString(date.getTime()), 15);
	}
}
