/*
 * Turns account, friend, whitelist, gateway and payment commands into android Message objects and
 * sends them to a remote service through IOControlInterface, together with a Messenger for the
 * reply. Each Message is keyed by its what, arg1 and arg2. When a caller passes a listener, a
 * WaitSystemAck is registered under that key and started on threadPool before the send. Replies
 * arrive on a static worker Looper, where LocalHandler finds the waiter by key and queues a copy;
 * the waiter decodes the ACK or reports TIMEOUT. Accepted sends, and any send without a listener,
 * may also be written to the system log table.
 */
package com.pribenex.tracker.ioctl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.PackageFilterProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SystemIOImpl implements SystemIOInterface {

	/**
	 * Seconds allowed for smsVerify's reply; each second is one one-second poll in
	 * WaitSystemAck.run.
	 */
	public static final int SMS_TIMEOUT = 90;

	/**
	 * Default reply wait in seconds for every other command that is sent with a listener.
	 */
	private static final int TIMEOUT = 20;

	/**
	 * Maps a request's hash key to the waiter expecting its reply. The sender writes it,
	 * LocalHandler reads it on the worker thread and the waiter removes its own entry, so it must
	 * be a concurrent map. put replaces any waiter already registered under the same key.
	 */
	private ConcurrentHashMap<String, WaitSystemAck> registerPool;

	/**
	 * Shared by all instances: only a constructor that finds it null starts a WorkThread, and
	 * onDestroy quits it for every instance at once.
	 */
	private static Looper workLooper;

	/**
	 * Reply address passed with each send; its handler runs on workLooper.
	 */
	private Messenger localMessenger;

	private IOControlInterface ioControlInterface;

	/**
	 * Bound to the main Looper so listener callbacks and remaining-time updates reach the UI
	 * thread.
	 */
	private Handler mainHandler;

	private Context context;

	/**
	 * Fetched lazily by logEventToDB on the first command it logs, together with
	 * accountPrefObject.
	 */
	private TrackerDbAdapter trackerDB;

	private AccountDataObject accountPrefObject;

	/**
	 * Fixed at ten threads. Each send with a listener holds one thread for up to its timeout, so
	 * an eleventh concurrent wait is queued and its countdown starts only when a thread frees.
	 */
	public ExecutorService threadPool;

	public SystemIOImpl(IOControlInterface ioControlInterface, Context context) {

		this.ioControlInterface = ioControlInterface;

		this.context = context;

		// workLooper is static and is set from inside WorkThread, which also makes this instance's
		// reply Messenger. The constructor waits for that, so no command goes out without a reply
		// address. A later instance makes its Messenger on the looper that is running.
		if (SystemIOImpl.workLooper == null) {

			WorkThread workThread = new WorkThread();

			workThread.start();

			workThread.awaitPrepared();

		} else {

			localMessenger = new Messenger(new LocalHandler(workLooper));
		}

		if (registerPool == null) {

			registerPool = new ConcurrentHashMap<String, SystemIOImpl.WaitSystemAck>();
		}

		mainHandler = new Handler(Looper.getMainLooper());

		threadPool = Executors.newFixedThreadPool(10);
	}

	/**
	 * Drops the reply Messenger and all waiters, quits the shared worker looper and shuts the pool
	 * down; shutdown accepts no new waiters but lets queued and running ones finish, and running
	 * ones keep their own pool reference. On a second call registerPool is already null, so
	 * clear() throws and the catch ends the method there, leaving the later steps undone.
	 */
	@Override
	public void onDestroy() {

		try {

			this.localMessenger = null;

			this.registerPool.clear();

			this.registerPool = null;

			this.ioControlInterface = null;

			workLooper.quit();

			workLooper = null;

			threadPool.shutdown();

			threadPool = null;

		} catch (NullPointerException ne) {

		}

	}

	/**
	 * Builds the key that pairs a request with its reply from the Message's
	 * what, arg1 and arg2.
	 * 
	 * @param msg
	 * @return the Hash Key
	 */
	private String getHashKey(Message msg) {

		// The three numbers are joined as text with no separator: what 7, arg1 2, arg2 -1 gives
		// "72-1". A reply must carry the same three values as its request for LocalHandler and
		// WaitSystemAck to pair them.
		return new StringBuilder(String.valueOf(msg.what)).append(msg.arg1).append(msg.arg2).toString();
	}

	/**
	 * Puts the command's service layer, gateway layer and gateway object into what, arg1 and arg2,
	 * the values getHashKey reads back; logEventToDB later matches a message to its command by
	 * comparing SystemCommandKey.getHashKey with that key.
	 */
	private Message obtainMessage(SystemCommandKey key) {

		return Message.obtain(null, key.getServiceLayer(), key.getGatewayLayer(), key.getGatewayObject());
	}

	/**
	 * Uses the default TIMEOUT of twenty seconds.
	 */
	private RemoteServicesProtocol.ReplyACK sendToRemoteServices(Message msg, OnSystemIOAckListener ackListener) {

		return sendToRemoteServices(msg, ackListener, TIMEOUT);
	}

	/**
	 * Push Message to Remote Services. If an ackListener is given, the reply ACK
	 * (or a timeout) is delivered to it both on the Main/UI thread and on a pool
	 * thread, and the remaining time is reported through OnRamainTimeUpdate.
	 * 
	 * @param msg
	 * @param ackListener
	 * @param timeoutSecond
	 * @return Remote service Enum value of process ACK result
	 */
	private RemoteServicesProtocol.ReplyACK sendToRemoteServices(Message msg, OnSystemIOAckListener ackListener,
	        int timeoutSecond) {
		// A waiter is made only when there is a listener; without one, the ACK returned here is
		// the caller's only result.
		WaitSystemAck wsk = null;

		if (ackListener != null) {

			// The waiter is registered and started before the send because a reply that arrives
			// first would find no entry in registerPool and LocalHandler would drop it.
			String hashKey = getHashKey(msg);

			wsk = new WaitSystemAck(hashKey, ackListener, timeoutSecond);

			registerPool.put(hashKey, wsk);

			threadPool.execute(wsk);
		}

		// replies come back through SystemIOImpl.LocalHandler
		RemoteServicesProtocol.ReplyACK ack = this.ioControlInterface.sendToRemoteServices(msg, localMessenger);

		// A rejected send ends the waiter at once instead of letting it count down. The same
		// Message is queued with its data cleared; Message.getData creates an empty Bundle when
		// none is set, so the waiter finds no ACK string and reports ReplyACK.NULL to the
		// listener, while the rejected value itself is only in this method's return and msg.obj.
		if (!ack.equals(RemoteServicesProtocol.ReplyACK.OK) && wsk != null) {

			msg.setData(null);

			msg.obj = ack;

			wsk.cancle(msg);

		} else {

			// Reached on OK, or on any ACK when no listener was given, so logging follows the send
			// result, not the remote reply.
			logEventToDB(msg, ack);
		}

		return ack;
	}

	/**
	 * Scans every SystemCommandKey for one whose getHashKey equals the message key; a message
	 * matching none is not logged.
	 */
	private void logEventToDB(Message msg, RemoteServicesProtocol.ReplyACK ack) {

		SystemCommandKey command = null;

		for (SystemCommandKey key : SystemCommandKey.values()) {

			if (key.getHashKey().equals(getHashKey(msg))) {

				command = key;

				break;
			}
		}

		if (command != null) {

			// The account object and DB adapter are kept in fields after the first logged command.
			if (accountPrefObject == null) {

				accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(context);
			}

			if (trackerDB == null) {

				trackerDB = TrackerDbAdapter.getInstance(context);
			}

			LogEventProfile logProfile = (LogEventProfile) SqlObject
			        .createUserDataObject(SqlObject.SqlType.SQLOBJ_SYSTEMLOG_PROFILE);

			// Login and account creation log at LevelTwo, account deletion and password change at
			// Levelthree; each summary formats in the account's phone number, which is also passed
			// as its own field.
			switch (command) {

			case LOGIN_GATEWAY:

				logProfile.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG, LogEventProfile.LogImageType.USER,
				        LogEventProfile.EventPriority.LevelTwo,
				        System.currentTimeMillis(), context.getString(R.string.text_title_logEvent_login), String
				                .format(context.getString(R.string.text_summary_logEvent_login), accountPrefObject
				                        .getPhoneNumber()), accountPrefObject.getPhoneNumber(), false, false);

				break;

			case CREATE_ACCOUNT:

				logProfile.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG, LogEventProfile.LogImageType.USER,
				        LogEventProfile.EventPriority.LevelTwo,
				        System.currentTimeMillis(), context
				                .getString(R.string.text_title_logEvent_createdAccount), String.format(context
				                .getString(R.string.text_summary_logEvent_createdAccount), accountPrefObject
				                .getPhoneNumber()), accountPrefObject.getPhoneNumber(), false, false);

				break;

			case DELETE_ACCOUNT:

				logProfile.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG, LogEventProfile.LogImageType.USER,
				        LogEventProfile.EventPriority.Levelthree,
				        System.currentTimeMillis(), context
				                .getString(R.string.text_title_logEvent_deletedAccount), String.format(context
				                .getString(R.string.text_summary_logEvent_deletedAccount), accountPrefObject
				                .getPhoneNumber()), accountPrefObject.getPhoneNumber(), false, false);

				break;

			case CHANGE_PASSWORD:

				logProfile.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG, LogEventProfile.LogImageType.USER,
				        LogEventProfile.EventPriority.Levelthree,
				        System.currentTimeMillis(), context.getString(R.string.text_title_logEvent_changedPassword),
				        String.format(context.getString(R.string.text_summary_logEvent_changedPassword),
				                accountPrefObject.getPhoneNumber()), accountPrefObject.getPhoneNumber(), false, false);

				break;

			case ADD_FRIEND:

				// A friend addition is logged only when the send returned OK, whatever the remote
				// reply later says.
				if (ack.equals(RemoteServicesProtocol.ReplyACK.OK)) {

					logProfile.readProfile(LogEventProfile.EventLogType.SYSTEM_LOG,
					        LogEventProfile.LogImageType.USER, LogEventProfile.EventPriority.LevelTwo,
					        System.currentTimeMillis(), context.getString(R.string.text_title_logEvent_addedTracker),
					        String.format(context.getString(R.string.text_summary_logEvent_addedTracker),
					                accountPrefObject.getPhoneNumber()), accountPrefObject.getPhoneNumber(), false,
					        false);

				} else {

					logProfile = null;
				}

				break;

			// Every other command found in SystemCommandKey, CHANGE_ADMIN_PASSWORD included,
			// leaves no log entry.
			default:

				logProfile = null;

				break;

			}

			if (logProfile != null) {

				trackerDB.createSystemLog(logProfile);
			}

		}
	}

	/**
	 * Only what is set, so arg1 and arg2 stay 0 and the reply key is the layer ordinal followed by
	 * "00".
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK setForegroundServices(boolean isForeground,
	        OnSystemIOAckListener ackListener) {

		Message msg = null;

		if (isForeground) {

			msg = Message.obtain(null, RemoteServicesProtocol.WhatServicesLayer.START_SERVICES_FOREGROUND.ordinal());

		} else {

			msg = Message.obtain(null, RemoteServicesProtocol.WhatServicesLayer.START_SERVICES_BACKGROUND.ordinal());
		}

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * Like the foreground switch, this keys its reply on the layer ordinal followed by "00".
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK sendDestory(OnSystemIOAckListener ackListener) {

		Message msg = Message.obtain(null, RemoteServicesProtocol.WhatServicesLayer.DESTORY_SERVICE.ordinal());

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * Each argument goes into the Bundle only when given: a null string or a negative port leaves
	 * its key out, while port 0 is still sent.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK loginGateway(String serverAddress, int serverPort, String account,
	        String password, RemoteServicesProtocol.GatewayType loginGateway, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.LOGIN_GATEWAY);

		Bundle bundle = new Bundle();

		if (serverAddress != null) {

			bundle.putString(RemoteServicesProtocol.ActionLoginServer.SERVERADDRESS.toString(), serverAddress);
		}

		if (serverPort >= 0) {

			bundle.putInt(RemoteServicesProtocol.ActionLoginServer.SERVERPORT.toString(), serverPort);
		}

		if (account != null) {

			bundle.putString(RemoteServicesProtocol.ActionLoginServer.ACCOUNT.toString(), account);
		}

		if (password != null) {

			bundle.putString(RemoteServicesProtocol.ActionLoginServer.PASSWORD.toString(), password);
		}

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK loginGateway(String account, String password,
	        RemoteServicesProtocol.GatewayType loginGateway, OnSystemIOAckListener ackListener) {

		// Passes null and -1, so no server address or port key is added and the bundle carries
		// only account and password.
		return loginGateway(null, -1, account, password, loginGateway, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK loginGateway(String account, RemoteServicesProtocol.GatewayType loginGateway,
	        OnSystemIOAckListener ackListener) {

		// With a null password added, this chain ends with only the account in the bundle.
		return loginGateway(account, null, loginGateway, ackListener);
	}

	/**
	 * XMPP and SMS each select their own SystemCommandKey, so replies for the two gateways are
	 * keyed apart.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK disconnectGateway(RemoteServicesProtocol.GatewayType whichGateway,
	        OnSystemIOAckListener ackListener) {

		Message msg = null;

		if (whichGateway.equals(RemoteServicesProtocol.GatewayType.XMPP)) {

			msg = obtainMessage(SystemCommandKey.DISCONNECT_XMPP_GATEWAY);

		} else if (whichGateway.equals(RemoteServicesProtocol.GatewayType.SMS)) {

			msg = obtainMessage(SystemCommandKey.DISCONNECT_SMS_GATEWAY);
		}

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * Mirrors disconnectGateway, with the connect commands for each gateway type.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK connectGateway(RemoteServicesProtocol.GatewayType whichGateway,
	        OnSystemIOAckListener ackListener) {

		Message msg = null;

		if (whichGateway.equals(RemoteServicesProtocol.GatewayType.XMPP)) {

			msg = obtainMessage(SystemCommandKey.CONNECT_XMPP_GATEWAY);

		} else if (whichGateway.equals(RemoteServicesProtocol.GatewayType.SMS)) {

			msg = obtainMessage(SystemCommandKey.CONNECT_SMS_GATEWAY);
		}

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK connectAllGateway(OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.CONNECT_ALL_GATEWAY);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK disconnectAllGateway(OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.DISCONNECT_ALL_GATEWAY);

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * Sent straight to the gateway-management layer with arg2 -1, so its key ends in "-1"; the
	 * list travels as Parcelable profiles in the Bundle.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK updatePackageFilter(ArrayList<PackageFilterProfile> filterData,
	        OnSystemIOAckListener ackListener) {

		Message msg = Message
		        .obtain(null, RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
		                RemoteServicesProtocol.WhatGatewayManagementLayer.UPDATE_PACKAGE_FILTER.ordinal(), -1);

		Bundle bundle = new Bundle();

		bundle.putParcelableArrayList(RemoteServicesProtocol.ActionUpdatePackageFilter.FILTER_DATA.toString(),
		        filterData);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * Shares what and arg2 with updatePackageFilter and differs only in arg1, so the three
	 * package-filter commands never share a key.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK disableGatewayPackFilter(OnSystemIOAckListener ackListener) {

		Message msg = Message
		        .obtain(null, RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
		                RemoteServicesProtocol.WhatGatewayManagementLayer.DISABLE_PACKAGE_FILTER.ordinal(), -1);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK enableGatewayPackFilter(OnSystemIOAckListener ackListener) {

		Message msg = Message
		        .obtain(null, RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
		                RemoteServicesProtocol.WhatGatewayManagementLayer.ENABLE_PACKAGE_FILTER.ordinal(), -1);

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * Waits SMS_TIMEOUT instead of the default twenty seconds, so the listener can receive up to
	 * ninety remaining-time updates.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK smsVerify(String phone, String verifyCode, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.SMS_VERIFY);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionSMSVerify.PHONE.toString(), phone);
		bundle.putString(RemoteServicesProtocol.ActionSMSVerify.VERIFY_CODE.toString(), verifyCode);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener, SMS_TIMEOUT);
	}

	/**
	 * The account goes under the CreateAccount ACCOUNT key, the same key createAccount uses.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK isAccountRegistered(String account, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.CHECK_ACCOUNT);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionCreateAccount.ACCOUNT.toString(), account);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK createAccount(String account, String password, String rescue,
	        String nickname, String countryCode, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.CREATE_ACCOUNT);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionCreateAccount.ACCOUNT.toString(), account);
		bundle.putString(RemoteServicesProtocol.ActionCreateAccount.PASSWORD.toString(), password);
		bundle.putString(RemoteServicesProtocol.ActionCreateAccount.RESCUE.toString(), rescue);
		bundle.putString(RemoteServicesProtocol.ActionCreateAccount.NICKNAME.toString(), nickname);
		bundle.putString(RemoteServicesProtocol.ActionCreateAccount.COUNTRY_CODE.toString(), countryCode);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);

	}

	@Override
	public RemoteServicesProtocol.ReplyACK deleteAccount(String account, String rescue,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.DELETE_ACCOUNT);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionDeleteAccount.ACCOUNT.toString(), account);
		bundle.putString(RemoteServicesProtocol.ActionDeleteAccount.RESCUE.toString(), rescue);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK changeAdminPassword(String account, String newAdminPassword,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.CHANGE_ADMIN_PASSWORD);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionChangePassword.ACCOUNT.toString(), account);
		bundle.putString(RemoteServicesProtocol.ActionChangePassword.NEW_PASSWORD.toString(), newAdminPassword);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * The admin password travels under the RESCUE key; changeAdminPassword sends only the account
	 * and the new password.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK changePassword(String account, String adminPassword, String newPassword,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.CHANGE_PASSWORD);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionChangePassword.ACCOUNT.toString(), account);
		bundle.putString(RemoteServicesProtocol.ActionChangePassword.RESCUE.toString(), adminPassword);
		bundle.putString(RemoteServicesProtocol.ActionChangePassword.NEW_PASSWORD.toString(), newPassword);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);

	}

	@Override
	public RemoteServicesProtocol.ReplyACK getAccountInfo(OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_ACCOUNT_INFO);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK getTrackerInfo(String cardNumber, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_TRACKER_INFO);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionTrackerInfo.CARD_NUMBER.toString(), cardNumber);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK getWhiteList(OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_WHITE_LIST);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK addFriendIntoWhiteList(String jid, String nickname,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.ADD_WHITE_LIST_ACCOUNT);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionAddWhiteListItem.JID.toString(), jid);
		bundle.putString(RemoteServicesProtocol.ActionAddWhiteListItem.NICKNAME.toString(), nickname);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK removeFriendFromWhiteList(String jid, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.DEL_WHITE_LIST_ACCOUNT);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionDelWhiteListItem.JID.toString(), jid);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK modifyNicknameFromWhiteList(String jid, String newNickName,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.UPDATE_WHITE_LIST_ITEM_NICKNAME);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionUpdateWhiteListItemNickname.JID.toString(), jid);
		// Stored with putSerializable; the value placed is still a String.
		bundle.putSerializable(RemoteServicesProtocol.ActionUpdateWhiteListItemNickname.NICKNAME.toString(),
		        newNickName);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * ADD_FRIEND is the only command that logEventToDB records conditionally, on an OK send alone.
	 */
	@Override
	public RemoteServicesProtocol.ReplyACK addFriend(String friendAccount, String nickName,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.ADD_FRIEND);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionAddFriend.FRIEND_ACCOUNT.toString(), friendAccount);
		bundle.putString(RemoteServicesProtocol.ActionAddFriend.NICK_NAME.toString(), nickName);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK removeFriend(String friendAccount, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.DEL_FRIEND);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionDelFriend.FRIEND_ACCOUNT.toString(), friendAccount);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK modifyFriendNickname(String friendAccount, String newNickName,
	        OnSystemIOAckListener ackListener) {
		Message msg = obtainMessage(SystemCommandKey.MODIFY_FRIEND_NICKNAME);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionModifyFriendNickname.FRIEND_ACCOUNT.toString(), friendAccount);
		bundle.putString(RemoteServicesProtocol.ActionModifyFriendNickname.FRIEND_NICKNAME.toString(), newNickName);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK getFirendInfo(String friendAccount, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_TRACKER_FRIEND);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionGetTrackerPresence.ACCOUNT.toString(), friendAccount);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK getFriendInfoList(OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_TRACKER_FRIEND_LIST);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK broadcastFriendInfoState(OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.BROADCAST_TRACKER_PRESENCE_LIST);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK getProductInfoList(RemoteServicesProtocol.Locale locale,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_PRODUCT_INFO_LIST);
		Bundle bundle = new Bundle();

		// The locale travels as its toString form.
		bundle.putString(RemoteServicesProtocol.ActionGetProductInfoList.LOCALE.toString(), locale.toString());

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK getProductInfo(String cardNumber, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER);
		Bundle bundle = new Bundle();

		bundle.putString(
		        RemoteServicesProtocol.ActionGetProductInfoWithPrepaidCardNumber.PREPAID_CARD_NUMBER.toString(),
		        cardNumber);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK addTransactionRecordByPayPal(String transactionID, long productID,
	        long transactionDate, OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.ADD_TRANSACTION_RECORD_BY_PAYPAL);
		Bundle bundle = new Bundle();

		bundle.putString(RemoteServicesProtocol.ActionAddTransactionRecordByPayPal.TRANSACTION_ID.toString(),
		        transactionID);
		bundle.putLong(RemoteServicesProtocol.ActionAddTransactionRecordByPayPal.PRODUCT_ID.toString(), productID);
		bundle.putLong(RemoteServicesProtocol.ActionAddTransactionRecordByPayPal.TRANSACTION_DATE.toString(),
		        transactionDate);
		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	@Override
	public RemoteServicesProtocol.ReplyACK addTransactionRecordByPrepaidCard(String cardNumber,
	        OnSystemIOAckListener ackListener) {

		Message msg = obtainMessage(SystemCommandKey.ADD_TRANSACTION_RECORD_BY_PREPAID_CARD);
		Bundle bundle = new Bundle();

		bundle.putString(
		        RemoteServicesProtocol.ActionAddTransactionRecordByPrepaidCard.PREPAID_CARD_NUMBER.toString(), cardNumber);

		msg.setData(bundle);

		return sendToRemoteServices(msg, ackListener);
	}

	/**
	 * One pending request: it waits on its queue for the matching reply, reports the remaining
	 * seconds each pass, and reports the decoded ACK, FAIL on interrupt, or TIMEOUT.
	 */
	class WaitSystemAck implements Runnable {

		// The pool this waiter is registered in. onDestroy clears and drops the field, and a
		// waiter still counting down then removes itself from this reference.
		final ConcurrentHashMap<String, WaitSystemAck> pool = registerPool;

		/**
		 * Capacity one: it holds either the reply or the cancel message, and a second offer cannot
		 * enter until run takes the first.
		 */
		BlockingQueue<Message> blockQueue;

		/**
		 * Counts down once per loop pass, about once a second, and is the value onRamainTimeUpdate
		 * reports.
		 */
		int ramainTime;

		String hashKey;

		OnSystemIOAckListener systemIOListener;

		/**
		 * The main-thread callback is posted, so it may run after the in-thread call, which runs
		 * on whichever thread ends the wait: a pool thread, or the worker looper when setMessage
		 * is interrupted.
		 */
		private void notifyListener(final RemoteServicesProtocol.ReplyACK ack, final Bundle ackData) {

			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					systemIOListener.onRemoteReplyAck(hashKey, ack, ackData);
				}
			});

			systemIOListener.onRemoteReplyAckInThread(hashKey, ack, ackData);
		}

		public WaitSystemAck(String hashKey, OnSystemIOAckListener systemIOListener, int time) {

			this.systemIOListener = systemIOListener;

			this.blockQueue = new ArrayBlockingQueue<Message>(1);

			this.hashKey = hashKey;

			this.ramainTime = time;
		}

		/**
		 * Runs on the worker looper, so the timed offer can hold that thread, and every other
		 * reply behind it, for up to 600 ms.
		 */
		public void setMessage(Message msg) {

			try {

				// if the queue stays full for more than 600ms, the reply is lost.
				blockQueue.offer(msg, 600, TimeUnit.MILLISECONDS);

			} catch (InterruptedException ie) {

				ie.printStackTrace();

				notifyListener(RemoteServicesProtocol.ReplyACK.FAIL, null);

				pool.remove(hashKey);
			}
		}

		/**
		 * Ends the wait early with the given Message; whatever the Remote Services
		 * may have done for the request stays unknown.
		 * 
		 * @param msg
		 *            a Message that use 'what', 'arg1', 'arg2' indication。
		 */
		public void cancle(Message msg) {

			// Offers without waiting; if the queue is already full the call returns false and msg
			// is not queued.
			blockQueue.offer(msg);
		}

		@Override
		public void run() {

			try {

				// With a time of 20, each pass waits up to one second; a pass with no reply posts
				// an update and decrements, and after twenty such passes the count reaches 0, the
				// loop ends, TIMEOUT is reported and the key removed.
				while (ramainTime > 0) {

					Message msg = blockQueue.poll(1, TimeUnit.SECONDS);

					if (msg != null) {

						// only a reply whose what, arg1 and arg2 match this request ends the wait.
						if (getHashKey(msg).equals(hashKey)) {

							// Removed before notifying, so a duplicate reply with the same key
							// finds no waiter and LocalHandler drops it.
							pool.remove(hashKey);

							// The ACK arrives as the name of a ReplyACK constant in the Bundle,
							// and valueOf accepts only an exact constant name.
							String ackData = msg.getData().getString(RemoteServicesProtocol.ReplyGetACK.ACK.toString());

							// A missing string gives ReplyACK.NULL; cancel messages land here,
							// since their data is an empty Bundle.
							if (ackData == null) {

								notifyListener(RemoteServicesProtocol.ReplyACK.NULL, msg.getData());

							} else {

								notifyListener(RemoteServicesProtocol.ReplyACK.valueOf(ackData), msg.getData());
							}

							return;
						}
					}

					mainHandler.post(new Runnable() {

						@Override
						public void run() {

							systemIOListener.onRamainTimeUpdate(ramainTime);
						}
					});

					--ramainTime;
				}

				if (ramainTime <= 0) {

					notifyListener(RemoteServicesProtocol.ReplyACK.TIMEOUT, null);
				}

			} catch (InterruptedException ie) {

				ie.printStackTrace();

				notifyListener(RemoteServicesProtocol.ReplyACK.FAIL, null);

				pool.remove(hashKey);

				return;
			}

			// The timeout path removes the entry as well, so a reply arriving late is ignored.
			pool.remove(hashKey);
		}

	}

	/**
	 * Hosts the Looper on which all reply handlers run; it ends when onDestroy quits that looper.
	 */
	class WorkThread extends Thread {

		/**
		 * Opened once the Looper and localMessenger exist; the constructor waits on it.
		 */
		private final CountDownLatch prepared = new CountDownLatch(1);

		public WorkThread() {

		}

		void awaitPrepared() {

			try {

				prepared.await();

			} catch (InterruptedException ie) {

				// Sets the interrupt flag again; the constructor then continues, possibly before
				// localMessenger has been assigned.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {

			Looper.prepare();

			// Published to the static field before the latch opens, so later constructors reuse
			// this looper instead of starting another thread.
			workLooper = Looper.myLooper();

			localMessenger = new Messenger(new LocalHandler(workLooper));

			prepared.countDown();

			Looper.loop();
		}
	}

	/**
	 * Routes each reply to its waiter by key; a reply with no registered waiter, because no
	 * listener was given, it was already answered or it timed out, is dropped.
	 */
	class LocalHandler extends Handler {

		public LocalHandler(Looper looper) {

			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			String hashKey = getHashKey(msg);

			WaitSystemAck wsk = registerPool.get(hashKey);

			if (wsk != null) {

				// Copied because the Looper recycles msg after handleMessage returns, while the
				// waiter reads it later on a pool thread.
				wsk.setMessage(Message.obtain(msg));
			}
		}
	}
}
