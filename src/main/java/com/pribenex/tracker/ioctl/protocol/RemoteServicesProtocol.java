/*
 * Gives the tracker's services, gateway and command layers a shared set of constants as enums
 * nested in one interface. The constants cover message kinds for each layer, reply status codes,
 * and the field names carried by requests and replies. AutoAnswer and GatewayType also carry
 * behavior: AutoAnswer maps each auto-answer mode to a StandardProtocol pattern. GatewayType maps
 * each gateway to its management-layer send command and picks the receiver address from a
 * TrackerProfile. Enums nested in an interface are implicitly public and static, so the modifiers
 * written on them change nothing.
 */
package com.pribenex.tracker.ioctl.protocol;

import com.pribenex.tracker.database.sqldata.TrackerProfile;

public interface RemoteServicesProtocol {
	/* internal message type of the services layer */
	static enum WhatServicesLayer {
		SENDTO_GATEWAY_MANAGEMENT,
		SENDTO_VIRTUAL_TRACKER_MANAGEMENT,
		START_SERVICES_FOREGROUND,
		START_SERVICES_BACKGROUND,
		DISABLE_EMULATOR,
		ENABLE_EMULATOR,
		DESTORY_SERVICE,
	};

	/* internal message type as gateway upward to remote service layer */
	static enum WhatGatewayObjectLayer {
		/* received content from other gateway */
		RECEIVER_MESSAGE,
		/* send command initial from application */
		SEND_COMMAND,
		/* Gateway Kernel Management */
		CONNECT_GATEWAY,
		DISCONNECT_GATEWAY,
		LOGIN_GATEWAY,
		SMS_VERIFY,
		CHECK_ACCOUNT,
		CREATE_ACCOUNT,
		DELETE_ACCOUNT,
		CHANGE_PASSWORD,
		CHANGE_ADMIN_PASSWORD,
		GET_ACCOUNT_INFO,
		GET_TRACKER_INFO,
		SET_TRACKER_OPENING_DATE,
		/* Tracker or account white list management */
		GET_WHITE_LIST,
		ADD_WHITE_LIST_ACCOUNT,
		DEL_WHITE_LIST_ACCOUNT,
		UPDATE_WHITE_LIST_ITEM_NICKNAME,
		/* Tracker buddy list or friend list management */
		ADD_FRIEND,
		DEL_FRIEND,
		MODIFY_FRIEND_NICKNAME,
		GET_TRACKER_FRIEND,
		GET_TRACKER_FRIEND_LIST,
		BROADCAST_TRACKER_PRESENCE_LIST,
		/* Tracker charge tool and user information management */
		GET_PRODUCT_INFO_LIST, // bundle locale
		GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER, // bundle prepaid card number
		ADD_TRANSACTION_RECORD_BY_PAYPAL, // bundle transaction id, product id, transaction date
		ADD_TRANSACTION_RECORD_BY_PREPAID_CARD, // bundle prepaid card number
	};


	/* cross gateway command syntax as drop package layer downward to remote services layer */
	static enum WhatGatewayManagementLayer {
		/* downward sending command to specific gateway */
		SENDTO_GATEWAY_XMPP,
		SENDTO_GATEWAY_SMS,
		SENDTO_GATEWAY_C2MD,
		/**
		 * Unlike the three single-gateway values above, no GatewayType constant returns SENDTO_ALL
		 * from covertToSendToCommand.
		 */
		SENDTO_ALL,
		/* packet filter management */
		UPDATE_PACKAGE_FILTER,
		DISABLE_PACKAGE_FILTER,
		ENABLE_PACKAGE_FILTER,
	};

	/* internal message type between gateway, drop-package layer downward to tracker command layer */
	static enum WhatTrackerManagementLayer {
		SENDTO_VIRTUALTRACKER_V1,
	};

	public static enum VenderID{
		ST,
	};

	static enum ReplyACK{
		OK,
		TIMEOUT,
		FAIL,
		WAIT_ACK,
		NO_BIND,
		WAIT_BIND,
		BIND_FAIL,
		WAIT_CONNECT,
		NO_CONNECT,
		AUTH_FAIL,
		NO_AUTH,
		NO_SUPPORT,
		INVALID_ARGS,
		REQUEST_DATA_CONFLICT,
		NO_REQUEST_DATA,
		NO_PRODUCT,
		NO_PREPAID_CARD,
		CHECK_SUM_ERROR,
		PASSWORD_FAIL,
		SERVER_ERROR,
		ACCOUNT_NOT_IN_WHITE_LIST,
		ACCOUNT_IN_BLACK_LIST,
		NOT_IN_ACCOUNT_WHITE_LIST,
		IN_ACCOUNT_BLACK_LIST,
		USER_LIST_FULL,
		ROSTER_OWNER_FRIEND_LIST_FULL,
		ROSTER_ITEM_FRIEND_LIST_FULL,
		INIT_COMMAND_FAIL,
		PARSE_ERROR,
		WAIT_LOGIN,
		INVALID_PHONE,
		ROSTER_NOT_ONLINE,
		/**
		 * NULL is an ordinary enum constant, so a field holding ReplyACK.NULL is not a null
		 * reference and passes a != null check.
		 */
		NULL,
	};
    
	static enum TransactionType{
		NONE,
		PAYPAL,
		PREPAID_CARD,
	};
	
	/**
	 * In this interface, and in code that imports it by simple name, Locale means this enum and
	 * not java.util.Locale.
	 */
	static enum Locale{
		NONE,
		en_US,
		zh_TW,
	};
	
	/* Send intent definition */

	static enum ActionUpdatePackageFilter{
		FILTER_DATA
	};
	
	/**
	 * As with the other Action enums, the constants name the fields of one request kind; a login
	 * request carries these four.
	 */
	static enum ActionLoginServer{
		SERVERADDRESS,
		SERVERPORT,
		ACCOUNT,
		PASSWORD,
	};

	static enum ActionSMSVerify{
		PHONE,
		VERIFY_CODE,
	};
	
	static enum ActionCreateAccount{
		ACCOUNT,
		PASSWORD,
		RESCUE,
		NICKNAME,
		COUNTRY_CODE,
	};
	
	static enum ActionDeleteAccount{
		ACCOUNT,
		RESCUE,
	};

	static enum ActionChangePassword{
		ACCOUNT,
		RESCUE,
		NEW_PASSWORD,
	};
	
	static enum ActionAddWhiteListItem{
		JID,
		NICKNAME,
	};

	static enum ActionUpdateWhiteListItemNickname{
		JID,
		NICKNAME,
	};

	static enum ActionDelWhiteListItem{
		JID,
	};


	static enum ActionAddFriend{
		FRIEND_ACCOUNT,
		NICK_NAME,
	};

	static enum ActionDelFriend{
		FRIEND_ACCOUNT,
	};

	static enum ActionModifyFriendNickname{
		FRIEND_ACCOUNT,
		FRIEND_NICKNAME,
	};
	
	static enum ActionGetTrackerPresence{
		ACCOUNT,
	};

	static enum ActionSendCommand{
		RECEIVER_ACCOUNT,
		RECEIVER_DOMAIN,
		COMMAND_STRING,
	};

	static enum ActionGetProductInfoWithPrepaidCardNumber{
		PREPAID_CARD_NUMBER,
	};
	
	static enum ActionTrackerInfo{
		CARD_NUMBER,
	};
	
	static enum ActionGetProductInfoList{
		LOCALE,
	};
	
	static enum ActionAddTransactionRecordByPayPal{
		TRANSACTION_ID,
		PRODUCT_ID,
		TRANSACTION_DATE,
	};
	
	static enum ActionAddTransactionRecordByPrepaidCard{
		PREPAID_CARD_NUMBER,
	};

	/* Reply OK intent definition */
	
	static enum ReplyProductInfo{
		GET_PRODUCT_INFO,
		PRODUCT_ID,
		PRODUCT_NAME,
		PRODUCT_PRICE,
		PRODUCT_MONTH,
		PRODUCT_LEVEL,
		PRODUCT_LOCALE,
		PREPAID_CARD_IS_APPLY,
	};
	
	static enum ReplyTrackerInfo{
		GET_TRACKER_INFO,
		USERNAME,
		PHONE_NUMBER,
		OPENING_DATE,
		USER_TYPE,
		LIST_TYPE,
		NICKNAME,
		COUNTRY_CODE,
	};

	static enum ReplyAccountInfo{
		GET_ACCOUNT_INFO,
		USERNAME,
		USER_TYPE,
		LIST_TYPE,
		NICKNAME,
		EMAIL,
		COUNTRY_CODE,
		LEVEL,
		EXPIRY_DATE,
		CREATION_DATE,
	};
	
	static enum ReplyTrackerFriendInfo{
		FRIEND_LIST,
		ACCOUNT,
		DOMAIN_NAME,
		NICK_NAME,
		FIXED_INFO,
		SENSOR_INFO,
		CHANNEL_INFO,
		BAT_INFO,
		ONLINE_INFO,
		ORIGINAL_PRESENCE,
		;
		/**
		 * The presence values form groups: fixed or not, moving or not, idle or busy, battery from
		 * AC down through levels 5 to 0, online or offline, and UNKNOWN.
		 */
		public enum PresenceAckType{
			FIXED,
			NONE_FIXED,
			MOVEMENT,
			NONE_MOVEMENT,
			IDEL,
			BUSY,
			BAT_AC,
			BAT_5,
			BAT_4,
			BAT_3,
			BAT_2,
			BAT_1,
			BAT_0,
			ONLINE,
			OFFLINE,
			UNKNOWN,
		};
	};
	
	static enum ReplyGetWhiteList{
		WHITE_LIST,
	};
	
	static enum ReplyGetACK{
		ACK,
	};	
	
	static enum ReplyDelFriend{
		FRIEND_ACCOUNT,
	};	
	
	/**
	 * Each constant must override convertToStandardProtocol, so adding a mode without a mapping
	 * will not compile; for example, AUTO_PICK_ON.convertToStandardProtocol() yields
	 * StandardProtocol.PATTERN_SET_AAON.
	 */
	static enum AutoAnswer{
		AUTO_PICK_OFF{
			@Override
			public StandardProtocol convertToStandardProtocol(){
			return StandardProtocol.PATTERN_SET_AAOFF;
		}},
		AUTO_PICK_ON{
			@Override
			public StandardProtocol convertToStandardProtocol(){
			return StandardProtocol.PATTERN_SET_AAON;
		}},
		AUTO_PICK_NO_RING{
			@Override
			public StandardProtocol convertToStandardProtocol(){
			return StandardProtocol.PATTERN_SET_AANRP;
		}},
		;
		abstract public StandardProtocol convertToStandardProtocol();
	};

	/**
	 * XMPP yields SENDTO_GATEWAY_XMPP and addresses the profile's XMPP account, while SMS yields
	 * SENDTO_GATEWAY_SMS and addresses the profile's phone number.
	 */
	public static enum GatewayType{
		XMPP{
			@Override
			public WhatGatewayManagementLayer covertToSendToCommand(){
				return WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP;	
			}
			@Override
			public String getReceiverAccouontString(TrackerProfile trackerProfile){
				return trackerProfile.getXmppAccount();	
			}
		},
		SMS{
			@Override
			public WhatGatewayManagementLayer covertToSendToCommand(){
				return WhatGatewayManagementLayer.SENDTO_GATEWAY_SMS;
			}
			@Override
			public String getReceiverAccouontString(TrackerProfile trackerProfile){
				return trackerProfile.getPhoneNumber();
			}
		},
		C2MD{
			@Override
			public WhatGatewayManagementLayer covertToSendToCommand(){
				return WhatGatewayManagementLayer.SENDTO_GATEWAY_C2MD;
			}
			@Override
			public String getReceiverAccouontString(TrackerProfile trackerProfile){
				// C2MD takes no receiver from the profile and returns null, so callers must check
				// before using the result as an address.
				return null;	
			}
		},
		;
		abstract public WhatGatewayManagementLayer covertToSendToCommand();
		/**
		 * A null profile throws NullPointerException for XMPP and SMS, which call its getters, but
		 * not for C2MD, which ignores the argument.
		 */
		abstract public String getReceiverAccouontString(TrackerProfile trackerProfile);
	};
}
