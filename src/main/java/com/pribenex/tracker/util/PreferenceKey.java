package com.pribenex.tracker.util;

/**
 * A central list of string keys, plus a few string default values, for the app's stored settings,
 * grouped as common, record, follow-mode, alert, log, private cloud server and account entries. As
 * interface fields they are implicitly public, static and final, and a class that implements the
 * interface can use them unqualified.
 */
public interface PreferenceKey {
	/** common preference */

	public static final String PREF_CURRENT_VERSION = "current_version";

	/**
	 * Each value is the key string itself, so renaming a constant is harmless, while editing its
	 * string changes which entry is read or written.
	 */
	public static final String PREF_DOCUMENT = "document";

	public static final String PREF_PHONE = "prePhone";

	public static final String PREF_COUNTRY = "preCountry";

	public static final String PREF_SMS_NOTIFY = "preSmsSendNotify";

	public static final String PREF_MESSAGE_TIMEOUT = "preMessageTimeout";

	public static final String PREF_HELP_DOCUMENT = "preHelpDocument";

	/** record preference */

	public static final String PREF_LOGIN_STATUS = "preLoginStatus";

	/**
	 * The constant name and the key string differ here (the name says follow mode, the string says
	 * alert radius), so search by the string when tracing this setting.
	 */
	public static final String PREF_RADIUS_FOLLOWMODE = "preAlertRadius";

	public static final String PREF_MODE_AUTOPATHSAVE = "preModeAutoPathSave";

	public static final String PREF_AUTO_LOGIN = "preAutoLoginAccount";

	public static final String PREF_AUTO_START = "preAutoStart";

	public static final String PREF_AUTO_STARTAPP = "preAutoStartApp";

	public static final String PREF_AUTO_PATH_SAVE = "preAutoPathSave";

	public static final String PREF_STATUSBAR_DISPLAY = "preStatusBarDisplay";

	// follow mode
	public static final String PREF_FOLLOWME_ENABLEFUNCTION = "followme_enableFunction";

	/**
	 * This string differs from PREF_RADIUS_FOLLOWMODE's, so the two constants address separate
	 * entries.
	 */
	public static final String PREF_FOLLOWME_RADIUS = "followRadius";

	public static final String PREF_FOLLOWME_AUTODISABLETIMER = "followme_autoDisableTimer";

	public static final String PREF_FOLLOWME_ALERTPROCESS = "followme_alertProcess";

	public static final String PREF_FOLLOWME_ALERTSOUND = "followme_alertSound";

	/**
	 * Spellings inside the strings, such as "condiction" here, are part of the key, and any change
	 * names a different entry.
	 */
	public static final String PREF_FOLLOWME_CONDICTIONALERTNOTICE = "followme_condictionAlertNotice";

	public static final String PREF_POINT_MAX = "prePointMax";

	/**
	 * Defaults are kept as strings, so a numeric use must parse them: this one is 50, and
	 * PREF_PATH_MAX's is 10.
	 */
	public static final String DEF_POINT_MAX = "50";

	public static final String PREF_PATH_MAX = "prePathMax";

	public static final String DEF_PATH_MAX = "10";

	public static final String PREF_ALERTNOTICE = "alertNotice";

	public static final String PREF_OFFLINENOTICE_ENABLEFUNCTION = "offlinenotice_enablefunction";

	public static final String PREF_OFFLINENOTICE_CONDITION = "offlinenotice_condition";

	public static final String PREF_LOWBATTERY_ENABLEFUNCTION = "lowBattery_enableFunction";

	public static final String PREF_LOWBATTERY_CONDITION = "lowBattery_condition";

	public static final String PREF_MOVING_ENABLEFUNCTION = "movingAlert_enableFunction";

	public static final String PREF_MOVING_ENABLEPHONENOTICE = "enablePhoneNotice";

	public static final String PREF_MOVING_ALERTPROCESS = "movingAlert_alertProcess";

	public static final String PREF_MOVING_ALERTSOUND = "movingAlert_alertSound";

	public static final String PREF_MOVING_CONDICTIONALERTNOTICE = "movingAlert_condictionAlertNotice";

	/**
	 * Key strings mix naming styles (a "pre" prefix, camelCase, underscores), so none can be
	 * derived from its constant name; copy them exactly.
	 */
	public static final String PREF_MOVINGALERT_NOFIFICATIONMODE = "movingAlert_nofificationMode";

	public static final String PREF_SOS_ENABLEREDIRECTMESSAGE = "enableRedirectMessage";

	public static final String PREF_SOS_DEFAULTCONTACTER = "defaultContacter";

	public static final String PREF_SOS_ALERTPROCESS = "sosAlert_alertProcess";

	public static final String PREF_SOS_ALERTSOUND = "sosAlert_alertSound";

	public static final String PREF_SOS_CONDICTIONREDIRECTMESSAGE = "sosAlert_condictionRedirectMessage";

	public static final String PREF_SYSTEM_ALERTSOUND = "system_alertSound";

	public static final String PREF_GEO_ENABLEFUNCTION = "geo_enableFunction";

	public static final String PREF_GEO_ALERTPROCESS = "geo_alertProcess";

	public static final String PREF_GEO_ALERTSOUND = "geo_alertSound";

	public static final String PREF_GEO_CONDICTIONALERTNOTICE = "geo_condictionAlertNotice";

	public static final String PREF_GEO_ALERTNOTICE = "geo_alertNotice";

	public static final String PREF_LOG_LIMIT = "preLogLimit";

	public static final String PREF_LOG_LASTTIMECLEANLOG = "preLastTimeCleanLog";

	public static final String PREF_SERVER_TYPE = "preServerType";

	/** private cloud server preference */

	public static final String PREF_PRIVATE_CLOUD_SERVER_ADDRESS = "prePrivateCloudServerAddress";

	public static final String PREF_PRIVATE_CLOUD_SERVER_PORT = "prePrivateCloudServerPort";

	public static final String PREF_PRIVATE_CLOUD_ACCOUNT = "prePrivateCloudAccount";

	public static final String PREF_PRIVATE_CLOUD_PASSWORD = "prePrivateCloudPassword";

	/** account preference */

	public static final String PREF_ACCOUNT_DATA = "preAccountData";

	public static final String PREF_ACCOUNT_NICKNAME = "preAccountNickname";

	public static final String PREF_ACCOUNT_LEVEL = "preAccountLevel";

	public static final String PREF_ACCOUNT_VALIDITY = "preAccountValidity";

	public static final String PREF_ACCOUNT_LAST_LOGIN_TIME = "preAccountLastLoginTime";

	public static final String PREF_ACCOUNT_CREATE_TIME = "preAccountCreateTime";

	/**
	 * Account defaults are also strings: the level is "0" and the time and validity entries are
	 * "-1", and a caller must parse them before any numeric use.
	 */
	public static final String DEF_ACCOUNT_LEVEL = "0";

	public static final String DEF_ACCOUNT_LAST_LOGIN_TIME = "-1";

	public static final String DEF_ACCOUNT_CREATE_TIME = "-1";

	public static final String DEF_ACCOUNT_VALIDITY = "-1";

	/**
	 * This value keeps its leading plus sign and is stored as a plain string.
	 */
	public static final String DEF_COUNTRY = "+886";

}
