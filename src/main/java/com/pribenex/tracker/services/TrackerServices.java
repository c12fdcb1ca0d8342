/*
 * Runs as a bound, sticky Android service that carries requests from the app to tracker devices
 * and their server over an XMPP connection (Smack) and over SMS. Clients send Messages through the
 * Messenger. IncomingHandler queues a copy of each one on a single worker thread, where
 * handleRequest reads what, arg1 and arg2 as ordinals of three nested enums and dispatches. reply
 * then sends the ACK, with any result data, back to the sender's replyTo. In the other direction,
 * Smack packet listeners and an SMS broadcast receiver turn incoming chat messages, presence
 * changes and texts into GATEWAY_MESSAGE broadcasts, filtered by the tracker list the client last
 * pushed. The connection, the filter and the pending SMS check are shared between the worker, the
 * main thread and Smack's listener threads.
 */
package com.pribenex.tracker.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.pribenex.smack.key.IQHandlerKey;
import com.pribenex.smack.key.IQHandlerKey.AccountInfoField;
import com.pribenex.smack.key.IQHandlerKey.IQRegisterAction;
import com.pribenex.smack.key.IQHandlerKey.IQRegisterTag;
import com.pribenex.smack.key.IQHandlerKey.ListField;
import com.pribenex.smack.key.IQHandlerKey.ListType;
import com.pribenex.smack.list.UserList;
import com.pribenex.smack.list.UserListManager;
import com.pribenex.smack.list.UserListProvider;
import com.pribenex.smack.tracker.Tracker;
import com.pribenex.smack.tracker.TrackerManager;
import com.pribenex.smack.transaction.ProductList;
import com.pribenex.smack.transaction.TransactionManager;
import com.pribenex.smack.util.MyStringUtil;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.PackageFilterProfile;
import com.pribenex.tracker.ioctl.protocol.MessageData;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionAddFriend;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionAddTransactionRecordByPayPal;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionAddTransactionRecordByPrepaidCard;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionAddWhiteListItem;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionChangePassword;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionCreateAccount;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionDelFriend;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionDelWhiteListItem;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionDeleteAccount;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionGetProductInfoList;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionGetProductInfoWithPrepaidCardNumber;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionGetTrackerPresence;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionLoginServer;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionModifyFriendNickname;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionSMSVerify;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionSendCommand;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionTrackerInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionUpdatePackageFilter;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ActionUpdateWhiteListItemNickname;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyAccountInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyDelFriend;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyGetACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyGetWhiteList;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyProductInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyTrackerFriendInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyTrackerInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.VenderID;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.WhatGatewayManagementLayer;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.WhatGatewayObjectLayer;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.WhatServicesLayer;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.preference.prefdata.AccountDataObject.ServerType;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The remote service behind IOControlLayerImpl. It owns the XMPP gateway (Smack) and the SMS
 * gateway, answers each request of SystemIOImpl and TrackerIOImpl through its Messenger with the
 * request's what/arg1/arg2 and an "ACK", and broadcasts what the trackers send as GATEWAY_MESSAGE
 * and the login state as LOGIN_STATUS_CHANGE.
 */
public class TrackerServices extends Service {
	/**
	 * Intent actions read by onStartCommand. Starting the service with one of them shows or
	 * removes the foreground notification without a bound request.
	 */
	private static final String ACTION_FOREGROUND = "com.pelsavo.tracker.FOREGROUND";
	private static final String ACTION_BACKGROUND = "com.pelsavo.tracker.BACKGROUND";
	/**
	 * Broadcast actions and the permission for outgoing intents. Both intents are limited to this
	 * app's package, and the login state also requires the receiver to hold the permission.
	 */
	private static final String ACTION_GATEWAY_MESSAGE = "com.pribenex.tracker.GATEWAY_MESSAGE";
	private static final String ACTION_LOGIN_STATUS_CHANGE = "com.pribenex.tracker.LOGIN_STATUS_CHANGE";
	private static final String PERMISSION_RECEIVER = "com.pribenex.tracker.permission.Receiver";
	private static final String NOTIFICATION_CHANNEL = "tracker_services";
	private static final int NOTIFICATION_ID = 1;
	private static final String XMPP_RESOURCE = "Tracker";
	/**
	 * Used when neither the device ID nor the subscriber ID can be read, as at account creation.
	 */
	private static final String DEFAULT_DEVICE_ID = "012345678901234";
	/**
	 * A little less than SystemIOImpl.SMS_TIMEOUT, so the caller gets this service's answer.
	 */
	private static final long SMS_VERIFY_TIMEOUT = 85000;

	static {
		// Replies in these namespaces are parsed into the classes the managers cast them to.
		ProviderManager providerManager = ProviderManager.getInstance();
		// Registered once, when the class loads, so every connection made later parses these query
		// namespaces.
		providerManager.addIQProvider("query", "jabber:iq:userlist", new UserListProvider());
		providerManager.addIQProvider("query", "jabber:iq:transaction", new ProductList.Provider());
		providerManager.addIQProvider("query", "jabber:iq:tracker", new Tracker.Provider());
	}

	/**
	 * Hands incoming Messages to IncomingHandler on the main looper; its binder is what onBind
	 * returns.
	 */
	private Messenger messenger;
	/**
	 * Runs the SMS-verify timeout on the main thread, where SMS broadcasts are also delivered.
	 */
	private Handler mainHandler;
	/**
	 * Requests run here one after another, in the order they were sent, off the main thread.
	 */
	private ExecutorService gatewayThread;
	/**
	 * Null until connectXmpp succeeds and again after disconnectXmpp. It is volatile because
	 * Smack's listener threads and the main thread read it while the worker replaces it.
	 */
	private volatile XMPPConnection connection;
	/**
	 * Replaced as a whole by UPDATE_PACKAGE_FILTER and never changed in place, so findTracker can
	 * walk it on a listener thread while the worker swaps it. It is empty until the first update,
	 * so while the filter is on every incoming message is dropped.
	 */
	private volatile ArrayList<PackageFilterProfile> packageFilter = new ArrayList<PackageFilterProfile>();
	/**
	 * When true, messages from senders that match no tracker in packageFilter are dropped; see
	 * broadcastGatewayMessage.
	 */
	private volatile boolean isFilterEnable = true;
	/**
	 * Non-null only while registered. Reads and writes happen under the lock on this, so
	 * connectSms registers it once until disconnectSms clears it.
	 */
	private BroadcastReceiver smsReceiver;
	/**
	 * The SMS_VERIFY request still waiting for its answer, and the code an incoming SMS must
	 * contain. Both are guarded by this and cleared together by answerSmsVerify.
	 */
	private Message smsVerifyRequest;
	private String smsVerifyCode;

	@Override
	public void onCreate() {
		super.onCreate();
		// The main looper, not the worker, so the timeout still fires while the worker is busy
		// with other requests.
		mainHandler = new Handler(Looper.getMainLooper());
		messenger = new Messenger(new IncomingHandler());
		// One thread, so XMPP calls never overlap and each request sees the connection state the
		// previous request left.
		gatewayThread = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts bring a null intent, which is why the intent is checked before its
		// action.
		if (intent != null && ACTION_FOREGROUND.equals(intent.getAction())) {
			showForeground(true);
		} else if (intent != null && ACTION_BACKGROUND.equals(intent.getAction())) {
			showForeground(false);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through Messages posted to this Messenger.
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Unregisters the SMS receiver straight away. The XMPP disconnect is queued behind any
		// pending requests instead of racing them, and shutdown still lets that queued task run.
		disconnectSms();
		gatewayThread.execute(new Runnable() {
			@Override
			public void run() {
				disconnectXmpp();
			}
		});
		gatewayThread.shutdown();
		super.onDestroy();
	}

	/**
	 * Receives every client Message on the main thread and moves the work onto gatewayThread.
	 */
	private class IncomingHandler extends Handler {
		IncomingHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// After shutdown, execute would throw RejectedExecutionException, so late requests are
			// dropped and get no reply.
			if (gatewayThread.isShutdown()) {
				return;
			}
			// The looper recycles msg when this returns, so the worker gets a copy.
			final Message request = Message.obtain(msg);
			gatewayThread.execute(new Runnable() {
				@Override
				public void run() {
					Bundle replyData = new Bundle();
					// An ack of null means the reply is deferred; only SMS_VERIFY does this, and
					// answerSmsVerify sends the reply later.
					ReplyACK ack = handleRequest(request, replyData);
					if (ack != null) {
						reply(request, ack, replyData);
					}
				}
			});
		}
	}

	/**
	 * Returns the ACK to send back, or null when the answer comes later (SMS_VERIFY).
	 */
	private ReplyACK handleRequest(Message request, Bundle replyData) {
		// what, arg1 and arg2 are enum ordinals, so the client and the service must declare these
		// enums in the same order. Only SENDTO_GATEWAY_MANAGEMENT goes past the first switch.
		Bundle data = request.getData();
		switch (WhatServicesLayer.values()[request.what]) {
		case START_SERVICES_FOREGROUND:
			showForeground(true);
			return ReplyACK.OK;
		case START_SERVICES_BACKGROUND:
			showForeground(false);
			return ReplyACK.OK;
		case DESTORY_SERVICE:
			disconnectXmpp();
			disconnectSms();
			stopSelf();
			return ReplyACK.OK;
		case SENDTO_GATEWAY_MANAGEMENT:
			break;
		default:
			return ReplyACK.NO_SUPPORT;
		}
		// Filter updates are fully answered at this level. Every other gateway value also names
		// the transport used by the object-level actions below.
		WhatGatewayManagementLayer gateway = WhatGatewayManagementLayer.values()[request.arg1];
		switch (gateway) {
		case UPDATE_PACKAGE_FILTER:
			// The Bundle crossed a process boundary, so it needs this class loader before the
			// parcelables can be unpacked. A missing list clears the filter rather than leaving
			// the old one.
			data.setClassLoader(PackageFilterProfile.class.getClassLoader());
			ArrayList<PackageFilterProfile> filter = data.getParcelableArrayList(ActionUpdatePackageFilter.FILTER_DATA.toString());
			packageFilter = (filter == null) ? new ArrayList<PackageFilterProfile>() : filter;
			return ReplyACK.OK;
		case DISABLE_PACKAGE_FILTER:
			isFilterEnable = false;
			return ReplyACK.OK;
		case ENABLE_PACKAGE_FILTER:
			isFilterEnable = true;
			return ReplyACK.OK;
		default:
			break;
		}
		// The object layer: the transport actions are handled here, and anything else is a server
		// request.
		WhatGatewayObjectLayer object = WhatGatewayObjectLayer.values()[request.arg2];
		switch (object) {
		case SEND_COMMAND:
			return sendCommand(gateway, data);
		case CONNECT_GATEWAY:
			return connectGateway(gateway);
		case DISCONNECT_GATEWAY:
			if (gateway == WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP || gateway == WhatGatewayManagementLayer.SENDTO_ALL) {
				disconnectXmpp();
			}
			if (gateway == WhatGatewayManagementLayer.SENDTO_GATEWAY_SMS || gateway == WhatGatewayManagementLayer.SENDTO_ALL) {
				disconnectSms();
			}
			return ReplyACK.OK;
		case SMS_VERIFY:
			return smsVerify(request, data);
		default:
			break;
		}
		try {
			return serverRequest(object, data, replyData);
		} catch (XMPPException e) {
			return toReplyACK(e.getXMPPError());
		} catch (IllegalStateException e) {
			return ReplyACK.NO_CONNECT;
		} catch (IllegalArgumentException e) {
			return ReplyACK.NO_CONNECT;
		}
	}

	/**
	 * The requests answered by the XMPP server: account, lists, roster and transactions.
	 */
	private ReplyACK serverRequest(WhatGatewayObjectLayer object, Bundle data, Bundle replyData) throws XMPPException {
		// Login handles its own connection setup. Every other request connects on demand, using
		// the saved account settings, when no connection is up.
		if (object == WhatGatewayObjectLayer.LOGIN_GATEWAY) {
			return login(data);
		}
		if (!isConnected() && connectXmpp() != ReplyACK.OK) {
			return ReplyACK.NO_CONNECT;
		}
		XMPPConnection conn = connection;
		// Account registration actions run without authentication, since they are used before the
		// account can log in. Each one throws on an error reply, so reaching a return means the
		// server accepted the request.
		switch (object) {
		case CHECK_ACCOUNT:
			// A result means the account exists; an unknown one comes back as item-not-found.
			register(IQ.Type.GET, IQRegisterAction.IS_REGISTERED, IQRegisterTag.USERNAME, data.getString(ActionCreateAccount.ACCOUNT.toString()));
			// If the name is free, register throws item-not-found, which toReplyACK turns into
			// NO_REQUEST_DATA. A caller therefore reads REQUEST_DATA_CONFLICT as taken and
			// NO_REQUEST_DATA as available.
			return ReplyACK.REQUEST_DATA_CONFLICT;
		case CREATE_ACCOUNT:
			register(IQ.Type.SET, IQRegisterAction.CREATE_ACCOUNT,
					IQRegisterTag.USERNAME, data.getString(ActionCreateAccount.ACCOUNT.toString()),
					IQRegisterTag.PASSWORD, data.getString(ActionCreateAccount.PASSWORD.toString()),
					IQRegisterTag.RESCUE, data.getString(ActionCreateAccount.RESCUE.toString()),
					IQRegisterTag.NICKNAME, data.getString(ActionCreateAccount.NICKNAME.toString()),
					IQRegisterTag.COUNTRY_CODE, data.getString(ActionCreateAccount.COUNTRY_CODE.toString()));
			return ReplyACK.OK;
		case DELETE_ACCOUNT:
			register(IQ.Type.SET, IQRegisterAction.DELETE_ACCOUNT,
					IQRegisterTag.USERNAME, data.getString(ActionDeleteAccount.ACCOUNT.toString()),
					IQRegisterTag.RESCUE, data.getString(ActionDeleteAccount.RESCUE.toString()));
			return ReplyACK.OK;
		case CHANGE_PASSWORD:
			register(IQ.Type.SET, IQRegisterAction.MODIFY_PASSWORD,
					IQRegisterTag.USERNAME, data.getString(ActionChangePassword.ACCOUNT.toString()),
					IQRegisterTag.RESCUE, data.getString(ActionChangePassword.RESCUE.toString()),
					IQRegisterTag.PASSWORD, data.getString(ActionChangePassword.NEW_PASSWORD.toString()));
			return ReplyACK.OK;
		case CHANGE_ADMIN_PASSWORD:
			register(IQ.Type.SET, IQRegisterAction.MODIFY_RESCUE,
					IQRegisterTag.USERNAME, data.getString(ActionChangePassword.ACCOUNT.toString()),
					IQRegisterTag.RESCUE, data.getString(ActionChangePassword.NEW_PASSWORD.toString()));
			return ReplyACK.OK;
		default:
			break;
		}
		// Everything below acts for the logged-in account.
		if (!conn.isAuthenticated()) {
			return ReplyACK.NO_AUTH;
		}
		Roster roster = conn.getRoster();
		switch (object) {
		case GET_ACCOUNT_INFO:
			// Asks for the logged-in user's own record, using the node part of the full JID (the
			// part before '@'), and copies only the known AccountInfoField keys into the reply.
			Map<String, String> fields = ((Registration) register(IQ.Type.GET, IQRegisterAction.GET_ACCOUNT_INFO,
					IQRegisterTag.USERNAME, StringUtils.parseName(conn.getUser()))).getAttributes();
			Bundle account = new Bundle();
			for (AccountInfoField field : AccountInfoField.values()) {
				String value = fields.get(field.toString());
				if (value == null) {
					continue;
				}
				// LEVEL is sent as an int and the two dates as longs, apparently epoch values (the
				// numbers are passed through unchanged); every other field stays a string. A field
				// the server omits is left out of the bundle, not set to null.
				switch (field) {
				case LEVEL:
					account.putInt(field.toString(), Integer.parseInt(value));
					break;
				case EXPIRY_DATE:
				case CREATION_DATE:
					account.putLong(field.toString(), Long.parseLong(value));
					break;
				default:
					account.putString(field.toString(), value);
					break;
				}
			}
			replyData.putBundle(ReplyAccountInfo.GET_ACCOUNT_INFO.toString(), account);
			return ReplyACK.OK;
		case GET_TRACKER_INFO:
			replyData.putBundle(ReplyTrackerInfo.GET_TRACKER_INFO.toString(),
					new TrackerManager(conn).getTrackerInfo(data.getString(ActionTrackerInfo.CARD_NUMBER.toString())));
			return ReplyACK.OK;
		case GET_WHITE_LIST:
			ArrayList<Bundle> whiteList = new ArrayList<Bundle>();
			for (UserList.Item item : UserListManager.getWhiteList(conn)) {
				Bundle itemInfo = new Bundle();
				itemInfo.putString(ListField.JID.toString(), item.getJID());
				itemInfo.putString(ListField.NICKNAME.toString(), item.getNickname());
				itemInfo.putString(ListField.PHONE_NUMBER.toString(), item.getPhoneNumber());
				itemInfo.putString(ListField.COUNTRY_CODE.toString(), item.getCountryCode());
				itemInfo.putString(ListField.USER_TYPE.toString(), item.getUserType().toString());
				whiteList.add(itemInfo);
			}
			replyData.putParcelableArrayList(ReplyGetWhiteList.WHITE_LIST.toString(), whiteList);
			return ReplyACK.OK;
		case ADD_WHITE_LIST_ACCOUNT:
			UserListManager.addListItem(conn, data.getString(ActionAddWhiteListItem.JID.toString()),
					data.getString(ActionAddWhiteListItem.NICKNAME.toString()), ListType.WHITE_LIST);
			return ReplyACK.OK;
		case DEL_WHITE_LIST_ACCOUNT:
			UserListManager.delListItem(conn, data.getString(ActionDelWhiteListItem.JID.toString()), ListType.WHITE_LIST);
			return ReplyACK.OK;
		case UPDATE_WHITE_LIST_ITEM_NICKNAME:
			UserListManager.updateListNickname(conn, data.getString(ActionUpdateWhiteListItemNickname.JID.toString()),
					data.getString(ActionUpdateWhiteListItemNickname.NICKNAME.toString()));
			return ReplyACK.OK;
		case ADD_FRIEND:
			// A bare account gets the server's domain added by toJID, so "t1" and "t1@<service>"
			// are the same friend. A friend already on the roster is refused rather than added
			// twice.
			String friend = toJID(data.getString(ActionAddFriend.FRIEND_ACCOUNT.toString()));
			if (roster.contains(friend)) {
				return ReplyACK.REQUEST_DATA_CONFLICT;
			}
			roster.createEntry(friend, data.getString(ActionAddFriend.NICK_NAME.toString()),
					new String[] { IQHandlerKey.DEFAULT_ROSTER_GROUP });
			return ReplyACK.OK;
		case DEL_FRIEND:
			// One account or several joined with commas (UserAccountDelete); each leaves the roster
			// and, as a tracker added by ADD_WHITE_LIST_ACCOUNT and ADD_FRIEND, the white list.
			String friendAccount = data.getString(ActionDelFriend.FRIEND_ACCOUNT.toString());
			// Entries that are found are removed even when others are not. For example, "a,b" with
			// only a on the roster removes a and answers NO_REQUEST_DATA, and the reply still
			// echoes "a,b".
			boolean allRemoved = true;
			for (String each : friendAccount.split(",")) {
				RosterEntry removed = roster.getEntry(toJID(each));
				if (removed == null) {
					allRemoved = false;
					continue;
				}
				roster.removeEntry(removed);
				try {
					UserListManager.delListItem(conn, each, ListType.WHITE_LIST);
				} catch (XMPPException e) {
					// not on the white list
				}
			}
			replyData.putString(ReplyDelFriend.FRIEND_ACCOUNT.toString(), friendAccount);
			return allRemoved ? ReplyACK.OK : ReplyACK.NO_REQUEST_DATA;
		case MODIFY_FRIEND_NICKNAME:
			RosterEntry renamed = roster.getEntry(toJID(data.getString(ActionModifyFriendNickname.FRIEND_ACCOUNT.toString())));
			if (renamed == null) {
				return ReplyACK.NO_REQUEST_DATA;
			}
			renamed.setName(data.getString(ActionModifyFriendNickname.FRIEND_NICKNAME.toString()));
			return ReplyACK.OK;
		case GET_TRACKER_FRIEND:
		case GET_TRACKER_FRIEND_LIST:
			ArrayList<Bundle> friends = new ArrayList<Bundle>();
			// GET_TRACKER_FRIEND narrows the list to one JID, matched ignoring case; the LIST form
			// returns every roster entry.
			String only = (object == WhatGatewayObjectLayer.GET_TRACKER_FRIEND)
					? toJID(data.getString(ActionGetTrackerPresence.ACCOUNT.toString())) : null;
			for (RosterEntry entry : roster.getEntries()) {
				if (only == null || only.equalsIgnoreCase(entry.getUser())) {
					Bundle friendInfo = new Bundle();
					friendInfo.putString(ReplyTrackerFriendInfo.ACCOUNT.toString(), StringUtils.parseName(entry.getUser()));
					// A friend with no nickname is sent as an empty string, so the client never
					// sees null.
					friendInfo.putString(ReplyTrackerFriendInfo.NICK_NAME.toString(), entry.getName() == null ? "" : entry.getName());
					friendInfo.putString(ReplyTrackerFriendInfo.DOMAIN_NAME.toString(), StringUtils.parseServer(entry.getUser()));
					friends.add(friendInfo);
				}
			}
			replyData.putParcelableArrayList(ReplyTrackerFriendInfo.FRIEND_LIST.toString(), friends);
			// An empty roster, or no match for the single account, is reported as NO_REQUEST_DATA,
			// with the empty list still attached.
			return friends.isEmpty() ? ReplyACK.NO_REQUEST_DATA : ReplyACK.OK;
		case BROADCAST_TRACKER_PRESENCE_LIST:
			// Sends the current presence of each roster entry through the same GATEWAY_MESSAGE
			// path as live presence. isEvent is false, so a listing reports UNAVAILABLE without a
			// DISCONNECT_INFO line.
			for (RosterEntry entry : roster.getEntries()) {
				broadcastPresence(StringUtils.parseName(entry.getUser()), roster.getPresence(entry.getUser()), false);
			}
			return ReplyACK.OK;
		case GET_PRODUCT_INFO_LIST:
			List<Bundle> products = new TransactionManager(conn).getProductListReady(data.getString(ActionGetProductInfoList.LOCALE.toString()));
			if (products.isEmpty()) {
				return ReplyACK.NO_PRODUCT;
			}
			replyData.putParcelableArrayList(ReplyProductInfo.GET_PRODUCT_INFO.toString(), new ArrayList<Bundle>(products));
			return ReplyACK.OK;
		case GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER:
			List<Bundle> cardProducts = new TransactionManager(conn).getProductInfo(
					data.getString(ActionGetProductInfoWithPrepaidCardNumber.PREPAID_CARD_NUMBER.toString()));
			if (cardProducts.isEmpty()) {
				return ReplyACK.NO_PRODUCT;
			}
			// The applied flag is read from the first product only; the full list goes back
			// alongside it.
			replyData.putBoolean(ReplyProductInfo.PREPAID_CARD_IS_APPLY.toString(),
					cardProducts.get(0).getBoolean(ReplyProductInfo.PREPAID_CARD_IS_APPLY.toString()));
			replyData.putParcelableArrayList(ReplyProductInfo.GET_PRODUCT_INFO.toString(), new ArrayList<Bundle>(cardProducts));
			return ReplyACK.OK;
		case ADD_TRANSACTION_RECORD_BY_PAYPAL:
			new TransactionManager(conn).addTransactionRecordByPayPal(
					data.getString(ActionAddTransactionRecordByPayPal.TRANSACTION_ID.toString()),
					data.getLong(ActionAddTransactionRecordByPayPal.PRODUCT_ID.toString()),
					new Date(data.getLong(ActionAddTransactionRecordByPayPal.TRANSACTION_DATE.toString())));
			return ReplyACK.OK;
		case ADD_TRANSACTION_RECORD_BY_PREPAID_CARD:
			new TransactionManager(conn).addTransactionRecordByPrepaidCard(
					data.getString(ActionAddTransactionRecordByPrepaidCard.PREPAID_CARD_NUMBER.toString()));
			return ReplyACK.OK;
		default:
			return ReplyACK.NO_SUPPORT;
		}
	}

	/**
	 * Private cloud sends address, port, account and password. Public cloud sends only the
	 * account, and the password is made from the phone's IDs as at account creation.
	 */
	private ReplyACK login(Bundle data) throws XMPPException {
		String address = data.getString(ActionLoginServer.SERVERADDRESS.toString());
		int port = data.getInt(ActionLoginServer.SERVERPORT.toString(), MyStringUtil.PORT);
		String account = data.getString(ActionLoginServer.ACCOUNT.toString());
		String password = data.getString(ActionLoginServer.PASSWORD.toString());
		// A login naming a different host or port than the live connection drops that connection
		// first. A login with no address reuses whatever connection is up.
		if (address != null && isConnected() && !(address.equals(connection.getHost()) && port == connection.getPort())) {
			disconnectXmpp();
		}
		// Without an address, connectXmpp() picks a server from the saved account settings. With
		// one, the address is both host and service name.
		if (!isConnected() && (address != null ? connectXmpp(address, port, address) : connectXmpp()) != ReplyACK.OK) {
			return ReplyACK.NO_CONNECT;
		}
		if (password == null) {
			password = getDevicePassword();
			// An account the server does not know ends here as NO_REQUEST_DATA.
			register(IQ.Type.GET, IQRegisterAction.IS_REGISTERED, IQRegisterTag.USERNAME, account);
		}
		try {
			// Any login failure is reported as PASSWORD_FAIL, whatever the cause. The connection
			// stays open, so a retry does not reconnect.
			connection.login(account, password, XMPP_RESOURCE);
		} catch (XMPPException e) {
			return ReplyACK.PASSWORD_FAIL;
		}
		connection.getRoster();
		broadcastLoginStatus(true);
		return ReplyACK.OK;
	}

	/**
	 * SHA-1 Base64 of the device ID, else the subscriber ID, else a fixed ID: the password that
	 * account creation registered.
	 */
	private String getDevicePassword() {
		// Uses the device ID first, then the subscriber ID, then the default. A SecurityException,
		// thrown when the phone-state permission is missing, falls through to the next option.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = null;
		try {
			deviceID = telephonyManager.getDeviceId();
			if (deviceID == null || deviceID.equals("")) {
				deviceID = telephonyManager.getSubscriberId();
			}
		} catch (SecurityException e) {
		}
		if (deviceID == null || deviceID.equals("")) {
			deviceID = DEFAULT_DEVICE_ID;
		}
		// The same input always hashes to the same string, so this password matches the one
		// registered from the same phone.
		return Coder.encryptSHA1Base64(deviceID);
	}

	/**
	 * Sends a jabber:iq:register request with the given ACTION and tag/value pairs and waits for
	 * its result; an error reply is thrown as XMPPException.
	 */
	private IQ register(IQ.Type type, IQRegisterAction action, Object... tagsAndValues) throws XMPPException {
		Registration request = new Registration();
		request.setType(type);
		request.setTo(connection.getServiceName());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(IQRegisterTag.ACTION.toString(), action.toString());
		// The varargs are read as tag, value pairs. A null value leaves its tag out, and an odd
		// trailing tag is ignored. For example, (USERNAME, "abc") gives attributes ACTION=<action>
		// and USERNAME=abc.
		for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
			if (tagsAndValues[i + 1] != null) {
				// Registration writes the values as they are, so they are escaped here.
				attributes.put(tagsAndValues[i].toString(), StringUtils.escapeForXML(tagsAndValues[i + 1].toString()));
			}
		}
		request.setAttributes(attributes);
		// The collector is created before sending, so a fast reply cannot slip past. It matches on
		// packet ID, so other IQs on the same connection are not taken for this answer.
		PacketCollector collector = connection.createPacketCollector(new AndFilter(new PacketIDFilter(request.getPacketID()),
				new PacketTypeFilter(IQ.class)));
		IQ result;
		try {
			connection.sendPacket(request);
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			// Cancelled on every path so the collector does not keep queueing packets after this
			// call.
			collector.cancel();
		}
		// No reply within Smack's packet reply timeout is turned into a remote-server-timeout
		// error, so toReplyACK reports it as TIMEOUT.
		if (result == null) {
			throw new XMPPException(new XMPPError(XMPPError.Condition.remote_server_timeout, "no response from server."));
		} else if (result.getType() == IQ.Type.ERROR) {
			throw new XMPPException(result.getError());
		}
		return result;
	}

	/**
	 * Maps the server's error condition to the ACK the callers check for.
	 */
	private ReplyACK toReplyACK(XMPPError error) {
		// A missing error or condition means the server gave no reason, so the request is answered
		// with SERVER_ERROR.
		String condition = (error == null) ? null : error.getCondition();
		if (condition == null) {
			return ReplyACK.SERVER_ERROR;
		} else if (condition.equals("conflict")) {
			return ReplyACK.REQUEST_DATA_CONFLICT;
		} else if (condition.equals("item-not-found")) {
			return ReplyACK.NO_REQUEST_DATA;
		} else if (condition.equals("bad-request") || condition.equals("not-acceptable")) {
			return ReplyACK.INVALID_ARGS;
		} else if (condition.equals("not-authorized")) {
			return ReplyACK.NO_AUTH;
		} else if (condition.equals("remote-server-timeout")) {
			return ReplyACK.TIMEOUT;
		} else if (condition.equals("feature-not-implemented")) {
			return ReplyACK.NO_SUPPORT;
		}
		// The service's own conditions carry the ACK's name, e.g. no-product or check-sum-error.
		try {
			// A condition that matches no ReplyACK constant, after upper-casing and turning '-'
			// into '_', also becomes SERVER_ERROR.
			return ReplyACK.valueOf(condition.toUpperCase(java.util.Locale.US).replace('-', '_'));
		} catch (IllegalArgumentException e) {
			return ReplyACK.SERVER_ERROR;
		}
	}

	private String toJID(String account) {
		// Needs a live connection for the domain. An account that already contains '@' is returned
		// unchanged.
		return account.contains("@") ? account : account + "@" + connection.getServiceName();
	}

	private boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	private ReplyACK connectGateway(WhatGatewayManagementLayer gateway) {
		// For SENDTO_ALL, and any gateway other than XMPP or SMS, both transports are started; the
		// SMS one is started first. Connecting XMPP is skipped when a connection is already up.
		if (gateway == WhatGatewayManagementLayer.SENDTO_GATEWAY_C2MD) {
			return ReplyACK.NO_SUPPORT;
		}
		if (gateway != WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP) {
			connectSms();
		}
		if (gateway != WhatGatewayManagementLayer.SENDTO_GATEWAY_SMS && !isConnected()) {
			return connectXmpp();
		}
		return ReplyACK.OK;
	}

	/**
	 * Connects to the private server the saved account names, or else to the public service.
	 */
	private ReplyACK connectXmpp() {
		// The private server is used only when the account is set to private cloud and the address
		// is not empty. A port of zero or less falls back to the default port.
		AccountDataObject account = (AccountDataObject) Utility.getAccountLoginObject(this);
		String address = account.getPrivateCloudServerAddress();
		if (account.getServerType() == ServerType.PRIVATECLOUD && address != null && !address.equals("")) {
			int port = account.getPrivateCloudServerPort();
			return connectXmpp(address, port > 0 ? port : MyStringUtil.PORT, address);
		}
		return connectXmpp(MyStringUtil.SERVICE_NAME, MyStringUtil.PORT, MyStringUtil.SERVICE_NAME);
	}

	private ReplyACK connectXmpp(String host, int port, String serviceName) {
		// The host is also the service name, so JIDs built by toJID use the host's domain.
		final XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration(host, port, serviceName));
		try {
			conn.connect();
		} catch (XMPPException e) {
			return ReplyACK.NO_CONNECT;
		}
		// The listeners are added only after connect succeeds, so a failed attempt leaves nothing
		// behind and connection keeps its old value.
		conn.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosed() {
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				// An error drop tells clients they are logged out. After a reconnect they are told
				// whether the session came back authenticated.
				broadcastLoginStatus(false);
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
				broadcastLoginStatus(conn.isAuthenticated());
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// The filter admits only Message packets. Error messages and messages without a
				// body, such as typing or state notices, are not forwarded.
				org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
				if (message.getBody() != null && message.getType() != org.jivesoftware.smack.packet.Message.Type.error) {
					broadcastGatewayMessage(findTracker(StringUtils.parseName(message.getFrom()), null),
							GatewayType.XMPP, StringUtils.parseName(message.getFrom()), message.getBody());
				}
			}
		}, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// Presence from the connection is a live change, so isEvent is true and an
				// unavailable tracker first produces DISCONNECT_INFO.
				broadcastPresence(StringUtils.parseName(packet.getFrom()), (Presence) packet, true);
			}
		}, new PacketTypeFilter(Presence.class));
		// Published last, so other threads see the field only once the connection is connected and
		// has its listeners.
		connection = conn;
		return ReplyACK.OK;
	}

	private void disconnectXmpp() {
		XMPPConnection conn = connection;
		// Cleared before the disconnect, so sendCommand and isConnected see no connection while it
		// is closing. Logout is broadcast only if the session had logged in.
		connection = null;
		if (conn != null) {
			boolean wasLogin = conn.isAuthenticated();
			conn.disconnect();
			if (wasLogin) {
				broadcastLoginStatus(false);
			}
		}
	}

	private ReplyACK sendCommand(WhatGatewayManagementLayer gateway, Bundle data) {
		String account = data.getString(ActionSendCommand.RECEIVER_ACCOUNT.toString());
		String domain = data.getString(ActionSendCommand.RECEIVER_DOMAIN.toString());
		String command = data.getString(ActionSendCommand.COMMAND_STRING.toString());
		switch (gateway) {
		case SENDTO_GATEWAY_XMPP:
			XMPPConnection conn = connection;
			// XMPP commands need a logged-in session. This check never connects on demand, unlike
			// serverRequest.
			if (conn == null || !conn.isAuthenticated()) {
				return ReplyACK.NO_CONNECT;
			}
			// A JID in the account, or no domain, falls back to toJID. Otherwise the domain given
			// is used, so account "t1" with domain "d" goes to "t1@d".
			String to = (account.contains("@") || domain == null || domain.equals("")) ? toJID(account) : account + "@" + domain;
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(to,
					org.jivesoftware.smack.packet.Message.Type.chat);
			message.setBody(command);
			conn.sendPacket(message);
			return ReplyACK.OK;
		case SENDTO_GATEWAY_SMS:
			// For SMS the account is a phone number. With no sent or delivery intents, OK means
			// only that the text was handed to the platform.
			SmsManager.getDefault().sendTextMessage(account, null, command, null, null);
			return ReplyACK.OK;
		default:
			return ReplyACK.NO_SUPPORT;
		}
	}

	/**
	 * Sends the code by SMS to the phone and answers OK when an SMS carrying it comes in, or
	 * TIMEOUT.
	 */
	private ReplyACK smsVerify(final Message request, Bundle data) {
		// The receiver must be registered before the text goes out, so a reply cannot arrive
		// unheard.
		connectSms();
		String code = data.getString(ActionSMSVerify.VERIFY_CODE.toString());
		// Stored under the lock because receiveSms reads these fields on the main thread. A newer
		// verify request replaces the pending one.
		synchronized (this) {
			smsVerifyRequest = request;
			smsVerifyCode = code;
		}
		SmsManager.getDefault().sendTextMessage(data.getString(ActionSMSVerify.PHONE.toString()), null, code, null, null);
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				answerSmsVerify(request, ReplyACK.TIMEOUT);
			}
		}, SMS_VERIFY_TIMEOUT);
		// The reply is deferred: either receiveSms finds the code or the timeout fires, and
		// answerSmsVerify sends whichever comes first.
		return null;
	}

	private synchronized void answerSmsVerify(Message request, ReplyACK ack) {
		// Matching by identity makes the first answer win: a code that arrives clears the field,
		// so the timeout that follows sends nothing. A timeout left over from a replaced request
		// also sends nothing.
		if (smsVerifyRequest == request) {
			smsVerifyRequest = null;
			smsVerifyCode = null;
			reply(request, ack, new Bundle());
		}
	}

	private void connectSms() {
		synchronized (this) {
			if (smsReceiver != null) {
				return;
			}
			smsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A long text arrives as several parts; they are joined in order and credited
					// to the first part's sender.
					SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
					if (parts == null || parts.length == 0) {
						return;
					}
					StringBuilder body = new StringBuilder();
					for (SmsMessage part : parts) {
						body.append(part.getMessageBody());
					}
					receiveSms(parts[0].getOriginatingAddress(), body.toString());
				}
			};
		}
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// Android 13 and later need an export flag when a receiver is registered. Exported is
		// needed because the system, not this app, sends SMS_RECEIVED.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(smsReceiver, filter);
		}
	}

	private void disconnectSms() {
		BroadcastReceiver receiver;
		synchronized (this) {
			// The field is cleared under the lock, so a later connectSms builds and registers a
			// fresh receiver. Unregistering happens outside the lock.
			receiver = smsReceiver;
			smsReceiver = null;
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void receiveSms(String sender, String body) {
		Message request;
		synchronized (this) {
			// Any text containing the pending code answers the verify request, whoever sent it,
			// and is not forwarded as a tracker message. All other texts go to the tracker filter.
			request = (smsVerifyCode != null && body.contains(smsVerifyCode)) ? smsVerifyRequest : null;
		}
		if (request != null) {
			answerSmsVerify(request, ReplyACK.OK);
			return;
		}
		broadcastGatewayMessage(findTracker(null, sender), GatewayType.SMS, sender, body);
	}

	/**
	 * The tracker whose XMPP account or phone number is the sender, or null. Phone numbers match
	 * on their last eight digits, so local and international forms of a number agree.
	 */
	private PackageFilterProfile findTracker(String xmppAccount, String phone) {
		// Both numbers are reduced to digits, and each must end with the other's last eight
		// digits. For example, "+886912345678" and "0912345678" both end in 12345678 and match.
		// "1234" does not match "0912341234", because "1234" does not end with "12341234".
		String digits = (phone == null) ? null : phone.replaceAll("\\D", "");
		// Profiles are checked in list order, and the first match by XMPP account (ignoring case)
		// or by phone wins.
		for (PackageFilterProfile profile : packageFilter) {
			if (xmppAccount != null && xmppAccount.length() > 0 && xmppAccount.equalsIgnoreCase(profile.getXmppAccount())) {
				return profile;
			}
			if (digits != null && digits.length() > 0 && profile.getPhoneNumber() != null) {
				String profileDigits = profile.getPhoneNumber().replaceAll("\\D", "");
				if (profileDigits.length() > 0
						&& profileDigits.endsWith(digits.substring(Math.max(0, digits.length() - 8)))
						&& digits.endsWith(profileDigits.substring(Math.max(0, profileDigits.length() - 8)))) {
					return profile;
				}
			}
		}
		return null;
	}

	/**
	 * A tracker's presence as the status lines the protocol parses: its status after "PRESENCE:"
	 * when it has one, else ONLINE_INFO; going offline is told first as DISCONNECT_INFO.
	 */
	private void broadcastPresence(String node, Presence presence, boolean isEvent) {
		// Presence types other than available and unavailable, such as subscription requests, send
		// nothing.
		if (presence.getType() == Presence.Type.available) {
			String status = presence.getStatus();
			broadcastGatewayMessage(findTracker(node, null), GatewayType.XMPP, node,
					(status == null || status.equals("")) ? "ONLINE_INFO:AVAILABLE" : "PRESENCE:" + status);
		} else if (presence.getType() == Presence.Type.unavailable) {
			if (isEvent) {
				broadcastGatewayMessage(findTracker(node, null), GatewayType.XMPP, node, "DISCONNECT_INFO");
			}
			broadcastGatewayMessage(findTracker(node, null), GatewayType.XMPP, node, "ONLINE_INFO:UNAVAILABLE");
		}
	}

	/**
	 * Messages of senders outside the filter are dropped while the filter is on, and are passed on
	 * with ID -1 while it is off.
	 */
	private void broadcastGatewayMessage(PackageFilterProfile tracker, GatewayType gatewayType, String sender, String body) {
		// When the filter is off, unknown senders pass with tracker null and become ID -1 below.
		if (tracker == null && isFilterEnable) {
			return;
		}
		// ST is used when the tracker is unknown or names a vendor that VenderID lacks.
		VenderID venderID = VenderID.ST;
		if (tracker != null && tracker.getVenderID() != null) {
			try {
				venderID = VenderID.valueOf(tracker.getVenderID());
			} catch (IllegalArgumentException e) {
			}
		}
		// ackData stays null: a Bundle is not Serializable, and the parser fills it in.
		MessageData messageData = new MessageData(tracker == null ? -1 : (int) tracker.getPrivateKey(), gatewayType, venderID,
				sender, body, MessageData.AckType.STATE_NONE, null, System.currentTimeMillis());
		Intent intent = new Intent(ACTION_GATEWAY_MESSAGE);
		// Setting the package keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("extra_message_obj", messageData);
		sendBroadcast(intent);
	}

	private void broadcastLoginStatus(boolean isLogin) {
		Intent intent = new Intent(ACTION_LOGIN_STATUS_CHANGE);
		intent.setPackage(getPackageName());
		intent.putExtra("extra_connect_state", isLogin);
		sendBroadcast(intent, PERMISSION_RECEIVER);
	}

	private void reply(Message request, ReplyACK ack, Bundle replyData) {
		// A request sent without replyTo expects no answer, so nothing is sent.
		if (request.replyTo == null) {
			return;
		}
		// The reply repeats the request's what, arg1 and arg2, so the client can match it to its
		// request; the ACK name is added to the result bundle.
		Message reply = Message.obtain(null, request.what, request.arg1, request.arg2);
		replyData.putString(ReplyGetACK.ACK.toString(), ack.toString());
		reply.setData(replyData);
		try {
			// A client that has gone away makes send throw RemoteException; the reply is then
			// dropped.
			request.replyTo.send(reply);
		} catch (RemoteException e) {
		}
	}

	private void showForeground(boolean isForeground) {
		if (!isForeground) {
			stopForeground(true);
			return;
		}
		Notification.Builder builder;
		// From API 26 a notification needs a channel. Creating a channel that already exists again
		// is harmless, so this runs on every switch to the foreground.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_notify_services).setContentTitle(getString(R.string.app_name)).setOngoing(true);
		startForeground(NOTIFICATION_ID, builder.build());
	}
}
