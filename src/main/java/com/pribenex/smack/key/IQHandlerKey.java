/*
 * Holds the vocabulary of a custom IQ protocol: for each namespace, the enums give tag names,
 * request actions and field names. Code that builds requests writes these constants as text
 * through toString, which gives the constant's name. So renaming a constant changes what goes out
 * on the wire. Some enums are also read by ordinal, so their order matters too.
 */
package com.pribenex.smack.key;

public interface IQHandlerKey {
	// 标签定义
	// IQRegisterTag定义了JID注册和用户信息维护的XMLNS(REGISTER)的XML标签
	public enum IQRegisterTag {
		ACTION, USERNAME, PASSWORD, RESCUE, USER_TYPE, LIST_TYPE, NICKNAME, EMAIL, COUNTRY_CODE, LEVEL, EXPIRY_DATE,
	}

	// IQRegisterAction定义了JID注册和用户信息维护的XMLNS(REGISTER)的具体请求操作
	public enum IQRegisterAction {
		NONE, IS_REGISTERED, GET_ACCOUNT_INFO, DELETE_ACCOUNT, MODIFY_PASSWORD, MODIFY_RESCUE, CREATE_ACCOUNT, MODIFY_LIST_TYPE,
	}

	// UserType定义了当前帐户的的服务类型
	public enum UserType {
		/**
		 * UserList.Item.getUserType turns a numeric string into a constant by index, so "2" maps
		 * to USER. Reordering or inserting constants changes that mapping.
		 */
		NONE, ADMIN, USER, TRACKER, WEB,
	}

	// AccountInfoField定义了当前帐户的信息项
	public enum AccountInfoField {
		USERNAME, USER_TYPE, LIST_TYPE, NICKNAME, EMAIL, COUNTRY_CODE, LEVEL, EXPIRY_DATE, CREATION_DATE,
	}

	// 标签定义
	// IQTransactionTag定义了用户交易查询和交易申请的XMLNS(TRANSACTION)的XML标签
	public enum IQTransactionTag {
		ACTION, LOCALE, PRODUCT, USERNAME, TRANSACTION_ID, PRODUCT_ID, TRANSACTION_TYPE, TRANSACTION_DATE, PREPAID_CARD_NUMBER,
	}

	// IQTransactionAction定义了用户交易查询和交易申请的XMLNS(TRANSACTION)的具体请求操作
	public enum IQTransactionAction {
		NONE, GET_PRODUCT_LIST, GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER, ADD_TRANSACTION_RECORD_BY_PAYPAL, ADD_TRANSACTION_RECORD_BY_PREPAID_CARD,
	}

	// ProductInfoField定义了产品的信息项
	public enum ProductInfoField {
		PRODUCT_ID, PRODUCT_NAME, PRODUCT_PRICE, PRODUCT_MONTH, PRODUCT_LEVEL, PRODUCT_LOCALE, PREPAID_CARD_IS_APPLY,
	}

	// 标签定义
	// IQUserListTag定义了好友列表和跟踪列表操作的XMLNS(USERLIST)的XML标签
	public enum IQUserListTag {
		/**
		 * UserListManager writes these names as the child element names of the query, for example
		 * <ACTION> and <USERNAME>.
		 */
		ACTION, USERNAME, LIST_TYPE, ITEM,
	}

	// IQUserListAction定义了好友列表和跟踪列表操作的XMLNS(USERLIST)的具体请求操作
	public enum IQUserListAction {
		/**
		 * The chosen constant's name is sent as the text of the ACTION element. NONE is never sent
		 * by the code shown.
		 */
		NONE, GET_WHITE_LIST, GET_BLACK_LIST, ADD_WHITE_LIST, ADD_BLACK_LIST, DEL_WHITE_LIST, DEL_BLACK_LIST, UPDATE_ITEM_NICKNAME,
	}

	// 名单项
	// 用户名单(黑名单或白名单)
	public enum ListType {
		/**
		 * UserListManager adds and deletes entries only for WHITE_LIST and BLACK_LIST. NONE leaves
		 * the request with no ACTION element.
		 */
		NONE, WHITE_LIST, BLACK_LIST,
	}

	// 好友定义了基本信息项
	public enum ListField {
		/**
		 * JID and NICKNAME are written as attribute names in Item.toXML.
		 */
		JID, NICKNAME, PHONE_NUMBER, COUNTRY_CODE, USER_TYPE,
	}

	// 标签定义
	// IQTrackerTag定义了获取用户定位信息的XMLNS(TRACKER)的XML标签
	public enum IQTrackerTag {
		ACTION, TRACKER, USERNAME, PHONE_NUMBER, OPC_NUM, COUNTRY_CODE,
	}

	// IQTrackerAction定义了发送和获取定位信息具体请求操作
	public enum IQTrackerAction {
		NONE, GET_TRACKER_INFO_WITH_OPC_NUM, GET_TRACKER_INFO_WITH_OPC_NUM_AND_MODIFY, SET_OPENING_DAY, SET_PHONE_NUMBER,
	}

	// 跟踪器定义了基本信息项
	public enum TrackerInfoField {
		USERNAME, NICKNAME, PHONE_NUMBER, COUNTRY_CODE, USER_TYPE, LIST_TYPE, OPENING_DATE,
	}

	// 交易类型项
	public enum TransactionType {
		NONE, PAYPAL, PREPAID_CARD,
	}

	// 其它
	public static final int FREE_MEMBERSHIP_DAY = 2;// 免费体验天数
	public static final String DEFAULT_ROSTER_GROUP = "Friend"; // 用
																// jabber:iq:roster()中好友默认分组名
}
