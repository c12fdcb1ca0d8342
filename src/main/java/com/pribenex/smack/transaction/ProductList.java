package com.pribenex.smack.transaction;

import android.os.Bundle;

import com.pribenex.smack.key.IQHandlerKey.IQTransactionTag;
import com.pribenex.smack.key.IQHandlerKey.ProductInfoField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Custom IQ in the "jabber:iq:transaction" namespace: each attribute entry becomes a child
 * element, and each product a PRODUCT element whose attributes are ProductInfoField names.
 */
public class ProductList extends IQ {
	private Map<String, String> attributes = null;
	private List<Map<String, String>> products = new ArrayList<Map<String, String>>();

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * One Bundle per product, keyed by ProductInfoField: the id as long, the price as double, the
	 * month and level as int, the card flag as boolean and the rest as strings.
	 */
	public List<Bundle> getProductList() {
		List<Bundle> list = new ArrayList<Bundle>();
		for (Map<String, String> product : products) {
			Bundle info = new Bundle();
			for (ProductInfoField field : ProductInfoField.values()) {
				String value = product.get(field.toString());
				if (value == null) {
					continue;
				}
				switch (field) {
				case PRODUCT_ID:
					info.putLong(field.toString(), Long.parseLong(value));
					break;
				case PRODUCT_PRICE:
					info.putDouble(field.toString(), Double.parseDouble(value));
					break;
				case PRODUCT_MONTH:
				case PRODUCT_LEVEL:
					info.putInt(field.toString(), Integer.parseInt(value));
					break;
				case PREPAID_CARD_IS_APPLY:
					info.putBoolean(field.toString(), Boolean.parseBoolean(value));
					break;
				default:
					info.putString(field.toString(), value);
					break;
				}
			}
			list.add(info);
		}
		return list;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append("jabber:iq:transaction").append("\">");
		if (attributes != null) {
			for (String name : attributes.keySet()) {
				buf.append("<").append(name).append(">");
				buf.append(StringUtils.escapeForXML(attributes.get(name)));
				buf.append("</").append(name).append(">");
			}
		}
		for (Map<String, String> product : products) {
			buf.append("<").append(IQTransactionTag.PRODUCT);
			for (String name : product.keySet()) {
				buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(product.get(name))).append("\"");
			}
			buf.append("/>");
		}
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * Reads a reply's PRODUCT elements and other child elements, so that replies are parsed as
	 * ProductList.
	 */
	public static class Provider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			ProductList list = new ProductList();
			Map<String, String> attributes = new HashMap<String, String>();
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals(IQTransactionTag.PRODUCT.toString())) {
					Map<String, String> product = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						product.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					list.products.add(product);
				} else if (eventType == XmlPullParser.START_TAG) {
					attributes.put(parser.getName(), parser.nextText());
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
					break;
				}
			}
			list.setAttributes(attributes);
			return list;
		}
	}
}
