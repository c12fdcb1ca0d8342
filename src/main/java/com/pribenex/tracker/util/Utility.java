package com.pribenex.tracker.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.pelsavo.DialogManageFrameActivity;
import com.pribenex.smack.util.MyStringUtil;
import com.pribenex.tracker.ActivityHelpDocument;
import com.pribenex.tracker.ActivityHelpDucumentTab;
import com.pribenex.tracker.GlobalVariable;
import com.pribenex.tracker.R;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.LogEventProfile;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SynchronizedDataProfile;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.preference.prefdata.PrefObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers of the app: its settings in the default shared preferences, alerts for server
 * replies, notifications, and text, date and geometry helpers.
 */
public final class Utility {

	// keys of settings that have no preference screen
	private static final String PREF_OFFLINE_MODE = "preOfflineMode";
	private static final String PREF_IS_CONFIGURE = "preIsConfigure";
	private static final String PREF_FOLLOWME_ENDINGTIME = "followme_endingTime";
	private static final String PREF_FOLLOWME_ISENABLE = "followme_serviceEnable";
	private static final String PREF_ZOOM_LIVE = "preZoomLevelLive";
	private static final String PREF_ZOOM_FOLLOW = "preZoomLevelFollow";
	private static final String PREF_ZOOM_GEO = "preZoomLevelGeo";
	private static final String PREF_CURRENT_USER_LIVE = "preCurrentUserLive";
	private static final String PREF_CURRENT_HOME_USER = "preCurrentHomeUser";
	private static final String PREF_CONTINUE_INTERVAL = "preContinueTracingInterval";
	private static final String PREF_CONTINUE_TIME = "preContinueTracingTime";
	private static final String PREF_LIVEVIEW_OVERLAY = "preLiveViewOverlay";
	private static final String PREF_SIM_SERIAL = "preSimSerialSubstitute";
	private static final String PREF_ACCOUNT_BACKUP = "account_backup";

	private static final int DEFAULT_ZOOM_LEVEL = 16;
	private static final boolean[] DEFAULT_LIVEVIEW_OVERLAYS = { true, true, true, true, false };
	private static final String URL_LATEST_FIRMWARE = "http://" + MyStringUtil.SERVICE_NAME + "/firmware/latest";
	private static final String NOTIFICATION_CHANNEL = "event_";

	private static AccountDataObject accountLoginObject;
	private static SharedPreferences accountPreference;

	private Utility() {
	}

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// ---------------------------------------------------------------- account and login

	/**
	 * One AccountDataObject for the whole app, read from the preferences when it is made. Callers
	 * keep the reference and call readPreference/savePreference themselves.
	 */
	public static synchronized PrefObject getAccountLoginObject(Context context) {
		SharedPreferences pref = getPref(context);
		if (accountLoginObject == null || accountPreference != pref) {
			accountPreference = pref;
			accountLoginObject = new AccountDataObject(pref,
					context.getSharedPreferences(PREF_ACCOUNT_BACKUP, Context.MODE_PRIVATE));
			accountLoginObject.readPreference();
		}
		return accountLoginObject;
	}

	public static boolean getPreferenceIsLogin(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_LOGIN_STATUS, false);
	}

	public static void setPreferenceIsLogin(Context context, boolean isLogin) {
		getPref(context).edit().putBoolean(PreferenceKey.PREF_LOGIN_STATUS, isLogin).commit();
	}

	public static boolean getPreferenceIsOfflineMode(Context context) {
		return getPref(context).getBoolean(PREF_OFFLINE_MODE, false);
	}

	public static void setPreferenceIsOfflineMode(Context context, boolean isOffline) {
		getPref(context).edit().putBoolean(PREF_OFFLINE_MODE, isOffline).commit();
	}

	public static boolean getPreferenceIsConfigure(Context context) {
		return getPref(context).getBoolean(PREF_IS_CONFIGURE, false);
	}

	public static void setPreferenceIsConfigure(Context context, boolean isConfigure) {
		getPref(context).edit().putBoolean(PREF_IS_CONFIGURE, isConfigure).commit();
	}

	public static boolean getPreferenceAutoLogin(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_AUTO_LOGIN, false);
	}

	public static void setPreferenceAutoLogin(Context context, boolean autoLogin) {
		getPref(context).edit().putBoolean(PreferenceKey.PREF_AUTO_LOGIN, autoLogin).commit();
	}

	public static boolean getPreferenceAutoStart(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_AUTO_START, false);
	}

	public static boolean getPreferenceForegroundServices(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_STATUSBAR_DISPLAY, false);
	}

	public static float getVersion(Context context) {
		return getPref(context).getFloat(PreferenceKey.PREF_CURRENT_VERSION, 0f);
	}

	public static void setVersion(Context context, float version) {
		getPref(context).edit().putFloat(PreferenceKey.PREF_CURRENT_VERSION, version).commit();
	}

	// ---------------------------------------------------------------- system settings

	public static boolean getPreferenceSMSNotify(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_SMS_NOTIFY, true);
	}

	public static void setPreferenceSMSNotify(Context context, boolean notify) {
		getPref(context).edit().putBoolean(PreferenceKey.PREF_SMS_NOTIFY, notify).commit();
	}

	/**
	 * Seconds to wait for a tracker's answer (a list setting).
	 */
	public static int getPreferenceAckTimeout(Context context) {
		return Integer.parseInt(getPref(context).getString(PreferenceKey.PREF_MESSAGE_TIMEOUT, "30"));
	}

	/**
	 * Days a log entry is kept (a list setting).
	 */
	public static int getPreferenceLogExpiredTime(Context context) {
		return Integer.parseInt(getPref(context).getString(PreferenceKey.PREF_LOG_LIMIT, "7"));
	}

	public static long getPreferenceDeadLineCleanLog(Context context) {
		return getPref(context).getLong(PreferenceKey.PREF_LOG_LASTTIMECLEANLOG, 0);
	}

	/**
	 * The next clean-up is due at the coming midnight.
	 */
	public static void setPreferenceDeadLineCleanLog(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		getPref(context).edit().putLong(PreferenceKey.PREF_LOG_LASTTIMECLEANLOG, calendar.getTimeInMillis()).commit();
	}

	// ---------------------------------------------------------------- event settings

	/**
	 * Follow-me radius in metres.
	 */
	public static float getPreferenceRadius(Context context) {
		return getPref(context).getFloat(PreferenceKey.PREF_FOLLOWME_RADIUS, 400f);
	}

	public static void setPreferenceRadius(Context context, float radius) {
		getPref(context).edit().putFloat(PreferenceKey.PREF_FOLLOWME_RADIUS, radius).commit();
	}

	/**
	 * Minutes follow-me runs before it stops by itself (a list setting).
	 */
	public static int getPreferenceFollowModeTracingTimeInterval(Context context) {
		return Integer.parseInt(getPref(context).getString(PreferenceKey.PREF_FOLLOWME_AUTODISABLETIMER, "30"));
	}

	public static void setPreferenceFollowModeTracingTimeInterval(Context context, int minutes) {
		getPref(context).edit().putString(PreferenceKey.PREF_FOLLOWME_AUTODISABLETIMER, String.valueOf(minutes)).commit();
	}

	/**
	 * Time in ms at which follow-me stops; 0 when it is off.
	 */
	public static long getPreferenceFollowModeEndingTime(Context context) {
		return getPref(context).getLong(PREF_FOLLOWME_ENDINGTIME, 0);
	}

	public static void setPreferenceFollowModeEndingTime(Context context, long time) {
		getPref(context).edit().putLong(PREF_FOLLOWME_ENDINGTIME, time).commit();
	}

	/**
	 * Whether FollowModeService is running.
	 */
	public static boolean getPreferenceFollowModeIsEnable(Context context) {
		return getPref(context).getBoolean(PREF_FOLLOWME_ISENABLE, false);
	}

	public static void setPreferenceFollowModeIsEnable(Context context, boolean isEnable) {
		getPref(context).edit().putBoolean(PREF_FOLLOWME_ISENABLE, isEnable).commit();
	}

	/**
	 * 1 leaves out the "in" alerts, 2 the "out" alerts, anything else gives both (a list setting).
	 */
	public static int getPreferenceGeoAlertCondiction(Context context) {
		return Integer.parseInt(getPref(context).getString(PreferenceKey.PREF_GEO_CONDICTIONALERTNOTICE, "0"));
	}

	/**
	 * The same choice for the follow-me alerts: 1 leaves out "in", 2 leaves out "out".
	 */
	public static int getPreferenceFollowAlertCondiction(Context context) {
		return Integer.parseInt(getPref(context).getString(PreferenceKey.PREF_FOLLOWME_CONDICTIONALERTNOTICE, "0"));
	}

	public static boolean getPreferenceIsOfflineAlertEnable(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_OFFLINENOTICE_ENABLEFUNCTION, false);
	}

	public static boolean getPreferenceIsLowBatteryAlertEnable(Context context) {
		return getPref(context).getBoolean(PreferenceKey.PREF_LOWBATTERY_ENABLEFUNCTION, false);
	}

	/**
	 * Battery level in percent at or below which an alert is logged (a list setting).
	 */
	public static int getLowBatteryAlertCondition(Context context) {
		return Integer.parseInt(getPref(context).getString(PreferenceKey.PREF_LOWBATTERY_CONDITION, "20"));
	}

	/**
	 * Minutes of tracing an alert of this type starts, as text: "1" is one GPS fix, more is
	 * continuous tracing, "0" none.
	 */
	public static String getAlertProcess(Context context, LogEventProfile.LogImageType type) {
		String key;
		switch (type) {
		case SOS:
			key = PreferenceKey.PREF_SOS_ALERTPROCESS;
			break;
		case MOVING_ALERT:
			key = PreferenceKey.PREF_MOVING_ALERTPROCESS;
			break;
		case GEOFENCE_IN:
		case GEOFENCE_OUT:
			key = PreferenceKey.PREF_GEO_ALERTPROCESS;
			break;
		case FOLLOWMODE_IN:
		case FOLLOWMODE_OUT:
			key = PreferenceKey.PREF_FOLLOWME_ALERTPROCESS;
			break;
		default:
			return "0";
		}
		return getPref(context).getString(key, "0");
	}

	private static String getAlertSoundKey(LogEventProfile.LogImageType type) {
		switch (type) {
		case SOS:
			return PreferenceKey.PREF_SOS_ALERTSOUND;
		case MOVING_ALERT:
			return PreferenceKey.PREF_MOVING_ALERTSOUND;
		case FOLLOWMODE_IN:
		case FOLLOWMODE_OUT:
			return PreferenceKey.PREF_FOLLOWME_ALERTSOUND;
		case GEOFENCE_IN:
		case GEOFENCE_OUT:
			return PreferenceKey.PREF_GEO_ALERTSOUND;
		default:
			return PreferenceKey.PREF_SYSTEM_ALERTSOUND;
		}
	}

	// ---------------------------------------------------------------- screen state

	public static int getPreferenceZoomLevelLive(Context context) {
		return getPref(context).getInt(PREF_ZOOM_LIVE, DEFAULT_ZOOM_LEVEL);
	}

	public static void setPreferenceZoomLevelLive(Context context, int zoom) {
		getPref(context).edit().putInt(PREF_ZOOM_LIVE, zoom).commit();
	}

	public static int getPreferenceZoomLevelFollow(Context context) {
		return getPref(context).getInt(PREF_ZOOM_FOLLOW, DEFAULT_ZOOM_LEVEL);
	}

	public static void setPreferenceZoomLevelFollow(Context context, int zoom) {
		getPref(context).edit().putInt(PREF_ZOOM_FOLLOW, zoom).commit();
	}

	public static int getPreferenceZoomLevelGeo(Context context) {
		return getPref(context).getInt(PREF_ZOOM_GEO, DEFAULT_ZOOM_LEVEL);
	}

	public static void setPreferenceZoomLevelGeo(Context context, int zoom) {
		getPref(context).edit().putInt(PREF_ZOOM_GEO, zoom).commit();
	}

	public static int getPreferenceCurrentUserLive(Context context) {
		return getPref(context).getInt(PREF_CURRENT_USER_LIVE, 0);
	}

	public static void setPreferenceCurrentUserLive(Context context, int index) {
		getPref(context).edit().putInt(PREF_CURRENT_USER_LIVE, index).commit();
	}

	public static int getPreferenceCurrentHomeUser(Context context) {
		return getPref(context).getInt(PREF_CURRENT_HOME_USER, 0);
	}

	public static void setPreferenceCurrentHomeUser(Context context, int index) {
		getPref(context).edit().putInt(PREF_CURRENT_HOME_USER, index).commit();
	}

	/**
	 * { interval in s, continue time in s } of the last continuous tracing; -1 when never set.
	 */
	public static long[] getPreferenceContinueTracing(Context context) {
		SharedPreferences pref = getPref(context);
		return new long[] { pref.getInt(PREF_CONTINUE_INTERVAL, -1), pref.getInt(PREF_CONTINUE_TIME, -1) };
	}

	public static void setPreferenceContinueTracing(Context context, int interval, int continueTime) {
		getPref(context).edit().putInt(PREF_CONTINUE_INTERVAL, interval).putInt(PREF_CONTINUE_TIME, continueTime)
				.commit();
	}

	/**
	 * Shown overlays of the live map: my location, trackers, geofence, path, satellite.
	 */
	public static boolean[] getPreferenceLiveViewOverlays(Context context) {
		SharedPreferences pref = getPref(context);
		boolean[] flags = new boolean[DEFAULT_LIVEVIEW_OVERLAYS.length];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = pref.getBoolean(PREF_LIVEVIEW_OVERLAY + i, DEFAULT_LIVEVIEW_OVERLAYS[i]);
		}
		return flags;
	}

	public static void setPreferenceLiveViewOverlays(Context context, boolean myLocation, boolean trackers,
			boolean geoFence, boolean path, boolean satellite) {
		boolean[] flags = { myLocation, trackers, geoFence, path, satellite };
		SharedPreferences.Editor edit = getPref(context).edit();
		for (int i = 0; i < flags.length; i++) {
			edit.putBoolean(PREF_LIVEVIEW_OVERLAY + i, flags[i]);
		}
		edit.commit();
	}

	// ---------------------------------------------------------------- dialogs and activities

	public static boolean ackDialogProcess(DialogManageFrameActivity activity, RemoteServicesProtocol.ReplyACK ack) {
		return ackDialogProcess(activity, ack, null);
	}

	/**
	 * Shows the alert for a server reply, its text after prefix. Returns false, showing nothing,
	 * when the reply has no alert of its own.
	 */
	public static boolean ackDialogProcess(DialogManageFrameActivity activity, RemoteServicesProtocol.ReplyACK ack,
			String prefix) {
		if (ack == null) {
			return false;
		}
		int messageID;
		switch (ack) {
		case TIMEOUT:
			messageID = R.string.error_serverAck_timeout;
			break;
		case NO_CONNECT:
			messageID = R.string.error_serverAck_noConnect;
			break;
		case NO_AUTH:
			messageID = R.string.error_serverAck_noAuth;
			break;
		case NO_SUPPORT:
			messageID = R.string.error_serverAck_noSupport;
			break;
		case INVALID_ARGS:
			messageID = R.string.error_serverAck_invalidArgs;
			break;
		case NO_REQUEST_DATA:
			messageID = R.string.error_serverAck_noRequestData;
			break;
		case NO_PRODUCT:
			messageID = R.string.error_serverAck_noProductList;
			break;
		case NO_PREPAID_CARD:
			messageID = R.string.error_serverAck_noPrePayCard;
			break;
		case SERVER_ERROR:
			messageID = R.string.error_serverAck_serverError;
			break;
		case ACCOUNT_NOT_IN_WHITE_LIST:
			messageID = R.string.error_serverAck_notInWhiteList;
			break;
		case ACCOUNT_IN_BLACK_LIST:
		case IN_ACCOUNT_BLACK_LIST:
			messageID = R.string.error_serverAck_InBlackList;
			break;
		case NOT_IN_ACCOUNT_WHITE_LIST:
			messageID = R.string.error_serverAck_notInMyWhiteList;
			break;
		case USER_LIST_FULL:
			messageID = R.string.error_serverAck_userListFull;
			break;
		case ROSTER_OWNER_FRIEND_LIST_FULL:
			messageID = R.string.error_serverAck_myFirendListFull;
			break;
		case ROSTER_ITEM_FRIEND_LIST_FULL:
			messageID = R.string.error_serverAck_otherSideFirendListFull;
			break;
		case PARSE_ERROR:
			messageID = R.string.error_parse_message;
			break;
		default:
			return false;
		}
		activity.showAlertDialog(null, (prefix == null ? "" : prefix) + activity.getString(messageID));
		return true;
	}

	/**
	 * The "new functions" page opens the help tabs (new functions, Q&A, feedback); any other page
	 * opens on its own.
	 */
	public static void openHelpDocument(Context context, String uri) {
		Intent intent;
		if (uri != null && uri.equals(context.getString(R.string.uri_helpdocument_newfunction))) {
			intent = new Intent(context, ActivityHelpDocument.class);
		} else {
			intent = new Intent(context, ActivityHelpDucumentTab.class);
			intent.putExtra("KEY_HELPDOCUMENT_URI", uri);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Status-bar notification of an alert, with the sound chosen for its type.
	 */
	public static void eventNotificationMessage(Context context, LogEventProfile logEvent, PendingIntent contentIntent) {
		GlobalVariable.PreferenceSound sound;
		try {
			sound = GlobalVariable.PreferenceSound.valueOf(getPref(context).getString(
					getAlertSoundKey(logEvent.getLogImageType()), GlobalVariable.PreferenceSound.SILENT.name()));
		} catch (IllegalArgumentException e) {
			sound = GlobalVariable.PreferenceSound.SILENT;
		}
		Uri soundUri = sound.getRaw() == -1 ? null
				: Uri.parse("android.resource://" + context.getPackageName() + "/" + sound.getRaw());

		int icon;
		switch (logEvent.getLogImageType()) {
		case MOVING_ALERT:
			icon = R.drawable.ic_notify_event_movement;
			break;
		case FOLLOWMODE_IN:
			icon = R.drawable.ic_notify_event_follow;
			break;
		case FOLLOWMODE_OUT:
			icon = R.drawable.ic_notify_event_follow2;
			break;
		case GEOFENCE_IN:
		case GEOFENCE_OUT:
			icon = R.drawable.ic_notify_event_protect;
			break;
		default:
			icon = R.drawable.ic_notify_event_alert;
			break;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// a channel's sound is fixed once it is made, so there is one channel per sound
			String channelId = NOTIFICATION_CHANNEL + sound.name();
			NotificationChannel channel = new NotificationChannel(channelId,
					context.getString(R.string.text_notify_bar_title), NotificationManager.IMPORTANCE_HIGH);
			channel.setSound(soundUri, soundUri == null ? null
					: new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
			if (soundUri != null) {
				builder.setSound(soundUri);
			}
		}
		builder.setSmallIcon(icon).setTicker(logEvent.getEventTitle())
				.setContentTitle(context.getString(R.string.text_notify_bar_title))
				.setContentText(logEvent.getEventSummary()).setWhen(logEvent.getEventTime())
				.setContentIntent(contentIntent).setAutoCancel(true);
		manager.notify((int) logEvent.getPrivateKey(), builder.build());
	}

	// ---------------------------------------------------------------- system

	public static boolean haveInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isServiceRun(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The SIM card's serial number. Where the phone gives none (no SIM, or no permission), a
	 * substitute kept in the preferences is used; isCreate makes a new substitute when none is
	 * kept yet. Never null.
	 */
	public static String getSIMSerialNumber(Context context, boolean isCreate) {
		String serial = null;
		try {
			serial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		} catch (SecurityException e) {
		}
		if (serial != null && serial.length() > 0) {
			return serial;
		}
		SharedPreferences pref = getPref(context);
		serial = pref.getString(PREF_SIM_SERIAL, "");
		if (serial.length() == 0 && isCreate) {
			serial = UUID.randomUUID().toString();
			pref.edit().putString(PREF_SIM_SERIAL, serial).commit();
		}
		return serial;
	}

	/**
	 * The firmware version the service offers, or -1 when it cannot be read. Runs a network call:
	 * call it off the main thread.
	 */
	public static int getLatestFirmwareVersion() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(URL_LATEST_FIRMWARE).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			reader.close();
			// "1.1.23" and "23" both give 23, the part the tracker's version is compared on
			String[] parts = line.trim().split("\\.");
			return Integer.parseInt(parts[parts.length - 1]);
		} catch (Exception e) {
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends each piece of work that was stored while it could not be sent.
	 */
	public static void startSynchronizedWorking(TrackerDbAdapter trackerDB, SystemIOInterface systemIO, Context context) {
		for (SqlObject profile : trackerDB.getUnSynchronizedWorking(null)) {
			((SynchronizedDataProfile) profile).startSyncData(systemIO, context);
		}
	}

	// ---------------------------------------------------------------- text

	/**
	 * "node@domain/resource" gives "node".
	 */
	public static String getAccountRemoveDomainName(String jid) {
		if (jid == null) {
			return null;
		}
		int index = jid.indexOf('/');
		if (index >= 0) {
			jid = jid.substring(0, index);
		}
		index = jid.indexOf('@');
		return index >= 0 ? jid.substring(0, index) : jid;
	}

	/**
	 * Keeps the digits only and drops one leading trunk "0", so the result can follow a country
	 * code: "0912-345 678" gives "912345678".
	 */
	public static String striptPhoneNumber(String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		return digits.startsWith("0") ? digits.substring(1) : digits;
	}

	private static String removePlus(String code) {
		return code.startsWith("+") ? code.substring(1) : code;
	}

	/**
	 * Position of the country code in the list, "+" ignored; else the position of the default
	 * country, else 0.
	 */
	public static int getCountrySelectPosition(String[] countryCodes, String countryCode) {
		int defaultPosition = 0;
		for (int i = 0; i < countryCodes.length; i++) {
			String code = removePlus(countryCodes[i].trim());
			if (countryCode != null && code.equals(removePlus(countryCode.trim()))) {
				return i;
			}
			if (code.equals(removePlus(PreferenceKey.DEF_COUNTRY))) {
				defaultPosition = i;
			}
		}
		return defaultPosition;
	}

	/**
	 * Position of the SIM's ISO country in the list whose entries start with an ISO code, or 0.
	 */
	public static int getCountrySelectPositionByMCC(String[] isoMcc, String simIso) {
		for (int i = 0; i < isoMcc.length; i++) {
			if (isoMcc[i].trim().split("[^A-Za-z]")[0].equalsIgnoreCase(simIso.trim())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Position of the longest country code the phone number starts with, "+" ignored; -1 when
	 * none.
	 */
	public static int searchCountryCode(String[] countryCodes, String phone) {
		int index = -1;
		if (phone == null) {
			return index;
		}
		phone = removePlus(phone.trim());
		int length = 0;
		for (int i = 0; i < countryCodes.length; i++) {
			String code = removePlus(countryCodes[i].trim());
			if (code.length() > length && phone.startsWith(code)) {
				index = i;
				length = code.length();
			}
		}
		return index;
	}

	public static int getArrayPosition(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Whether both are numbers, in decimal degrees or NMEA ddmm.mmmm form.
	 */
	public static boolean testGPS(String lat, String lon) {
		try {
			double latitude = Double.parseDouble(lat.trim());
			double longitude = Double.parseDouble(lon.trim());
			return !Double.isNaN(latitude) && !Double.isInfinite(latitude) && !Double.isNaN(longitude)
					&& !Double.isInfinite(longitude);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * value rounded half up to digits decimal places.
	 */
	public static double decimalFormate(double value, int digits) {
		return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	// ---------------------------------------------------------------- dates

	public static String getDateString(long time) {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(time));
	}

	public static String getTimesString(long time) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
	}

	/**
	 * Parses "yyyyMMdd"; null when the text is no such date.
	 */
	public static Date getDateFromString(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * How long ago time was: under a minute, or in minutes, hours or days.
	 */
	public static String getHowLongTime(Context context, long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return context.getString(R.string.string_time_in1minute);
		} else if (minutes < 60) {
			return String.format(context.getString(R.string.string_time_minutesAgo), minutes);
		} else if (minutes < 60 * 24) {
			return String.format(context.getString(R.string.string_time_hoursAgo), minutes / 60);
		}
		return String.format(context.getString(R.string.string_time_daysAgo), minutes / (60 * 24));
	}

	/**
	 * A duration in ms as text. Hours are given with the minutes left over, days with the hours
	 * left over, for strings that show both.
	 */
	public static String getStringToTimeLength(Context context, long length) {
		long minutes = length / 60000;
		if (minutes < 1) {
			return context.getString(R.string.string_timelength_in1minute);
		} else if (minutes < 60) {
			return String.format(context.getString(R.string.string_timelength_minutesAgo), minutes);
		} else if (minutes < 60 * 24) {
			return String.format(context.getString(R.string.string_timelength_hoursAgo), minutes / 60, minutes % 60);
		}
		return String.format(context.getString(R.string.string_timelength_daysAgo), minutes / (60 * 24),
				minutes % (60 * 24) / 60);
	}

	// ---------------------------------------------------------------- geometry

	private static long cross(Point o, Point a, Point b) {
		return (long) (a.x - o.x) * (b.y - o.y) - (long) (a.y - o.y) * (b.x - o.x);
	}

	private static boolean onSegment(Point a, Point b, Point p) {
		return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y
				&& p.y <= Math.max(a.y, b.y);
	}

	/**
	 * Whether segment a1-a2 and segment b1-b2 touch or cross.
	 */
	public static boolean checkLineIntersection(Point a1, Point a2, Point b1, Point b2) {
		long d1 = cross(b1, b2, a1);
		long d2 = cross(b1, b2, a2);
		long d3 = cross(a1, a2, b1);
		long d4 = cross(a1, a2, b2);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
			return true;
		}
		return (d1 == 0 && onSegment(b1, b2, a1)) || (d2 == 0 && onSegment(b1, b2, a2))
				|| (d3 == 0 && onSegment(a1, a2, b1)) || (d4 == 0 && onSegment(a1, a2, b2));
	}

	/**
	 * Whether the points are less than distance pixels apart.
	 */
	public static boolean checkTwoPointIsClosed(Point a, Point b, int distance) {
		long dx = a.x - b.x;
		long dy = a.y - b.y;
		return dx * dx + dy * dy < (long) distance * distance;
	}
}
