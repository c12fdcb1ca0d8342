package com.pribenex.smack.tracker;

import android.os.Bundle;

import com.pribenex.smack.key.IQHandlerKey.TrackerInfoField;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Custom IQ in the "jabber:iq:tracker" namespace: each msg entry becomes a child element. The
 * server answers with one child element per TrackerInfoField.
 */
public class Tracker extends IQ {
	private HashMap<String, String> msg = null;

	public void setMsg(HashMap<String, String> msg) {
		this.msg = msg;
	}

	/**
	 * The TrackerInfoField values of the reply, as strings under their field names.
	 */
	public Bundle getTrackerInfo() {
		Bundle info = new Bundle();
		if (msg != null) {
			for (TrackerInfoField field : TrackerInfoField.values()) {
				if (msg.containsKey(field.toString())) {
					info.putString(field.toString(), msg.get(field.toString()));
				}
			}
		}
		return info;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append("jabber:iq:tracker").append("\">");
		if (msg != null) {
			for (String name : msg.keySet()) {
				buf.append("<").append(name).append(">");
				buf.append(StringUtils.escapeForXML(msg.get(name)));
				buf.append("</").append(name).append(">");
			}
		}
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * Reads a reply's child elements into msg, so that replies are parsed as Tracker.
	 */
	public static class Provider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			HashMap<String, String> msg = new HashMap<String, String>();
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					msg.put(parser.getName(), parser.nextText());
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
					break;
				}
			}
			Tracker tracker = new Tracker();
			tracker.setMsg(msg);
			return tracker;
		}
	}
}
