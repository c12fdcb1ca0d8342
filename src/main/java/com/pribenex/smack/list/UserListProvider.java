/*
 * Reads the query element's children one parser event at a time until the closing query tag, then
 * wraps the items and text fields it gathered in a new UserList. Nothing is kept between calls,
 * because both collections are made fresh on each parse.
 */
package com.pribenex.smack.list;

import com.pribenex.smack.key.IQHandlerKey.IQUserListTag;
import com.pribenex.smack.key.IQHandlerKey.ListField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses "jabber:iq:userlist" replies into UserList: ITEM elements carry the ListField attributes,
 * other child elements go into msg.
 */
public class UserListProvider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Map<String, String> msg = new HashMap<String, String>();
		List<UserList.Item> userList = new ArrayList<UserList.Item>();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals(IQUserListTag.ITEM.toString())) {
				// Any attribute missing from the element gives null for that field, as
				// XmlPullParser.getAttributeValue does, so an Item may carry null values.
				UserList.Item item = new UserList.Item(parser.getAttributeValue(null, ListField.JID.toString()),
						parser.getAttributeValue(null, ListField.NICKNAME.toString()));
				item.setPhoneNumber(parser.getAttributeValue(null, ListField.PHONE_NUMBER.toString()));
				item.setCountryCode(parser.getAttributeValue(null, ListField.COUNTRY_CODE.toString()));
				item.setUserType(parser.getAttributeValue(null, ListField.USER_TYPE.toString()));
				userList.add(item);
			} else if (eventType == XmlPullParser.START_TAG) {
				// nextText reads the element's text and leaves the parser on its end tag; an
				// element name that repeats keeps only its last text.
				msg.put(parser.getName(), parser.nextText());
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
				// Only the end of query stops the loop; the end tags of ITEM and of the text
				// elements pass through it.
				break;
			}
		}
		UserList list = new UserList();
		list.setMsg(msg);
		list.setUserList(userList);
		return list;
	}
}
