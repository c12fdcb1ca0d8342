/*
 * Application subclass that holds app-wide constants and keeps a static reference to itself as
 * context, which the PreferenceSound constants use to load their localized names. onCreate stores
 * that reference, so getName works only after the application has been created. It also names
 * TrackerActivity as the home activity and installs MultiDex when the base context is attached.
 */
package com.pribenex.tracker;

import android.content.Context;
import android.support.multidex.MultiDex;

import greendroid.app.GDApplication;

public class GlobalVariable extends GDApplication {
	/**
	 * application context變數
	 */
	private static Context context;
	@Override
	public void onCreate() {
		// Assigned before super.onCreate, so the static context is already set while the base
		// class runs its setup.
		context = this;
		super.onCreate();
	}

	/**
	 * Separators for joined values; the second one is used for account data.
	 */
	public static final String EXP_SPILT = ",";
	public static final String EXP_SPILT_ACCOUNTDATA = "@";

	public static class GPS {
		/**
		 * Location modes: 0 uses GPS and 1 uses cell positioning.
		 */
		public static final int GPS_MODE_GPS = 0;
		public static final int GPS_MODE_CELL = 1;
	}


	/**
	 * 用來記錄登入成功的帳號
	 */
	public static String loginAccountBackup = "";

	/**
	 * 給予User一個識別用有關帳號類型的圖片, 共設有8種不同的圖片
	 */
	public static final int[] accountTypeImageIDs = { R.drawable.usertype1, R.drawable.usertype2, R.drawable.usertype3, R.drawable.usertype4, R.drawable.usertype5, R.drawable.usertype6, R.drawable.usertype7, R.drawable.usertype8 };

	
	/**
	 * Action names carry the package prefix to keep them distinct from other apps' broadcasts.
	 */
	public static final String ACTION_LOGIN_STATUS_CHANGE = "com.pribenex.tracker.LOGIN_STATUS_CHANGE";
	public static final String ACTION_GATEWAY_MESSAGE = "com.pribenex.tracker.GATEWAY_MESSAGE";
	
	public static final String EXTRA_CONNECT_STATE="extra_connect_state";
	public static final String EXTRA_MESSAGEOBJ="extra_message_obj";
	
	/**
	 * Each constant pairs a raw sound resource with a localized display name read through the
	 * static context.
	 */
	public enum PreferenceSound {
		SILENT {
			@Override
			public int getRaw() {
				// -1 marks that no sound resource exists, unlike the other constants, which return
				// R.raw ids.
				return -1;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_silent);
			}

		},
		LOGIN {
			@Override
			public int getRaw() {
				return R.raw.login;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_login);
			}

		},
		LOGOUT {
			@Override
			public int getRaw() {
				return R.raw.offline;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_logout);
			}
		},
		ALERT_ONE {
			@Override
			public int getRaw() {
				return R.raw.alert1;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_alert1);
			}
		},
		ALERT_TWO {
			@Override
			public int getRaw() {
				return R.raw.alert2;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_alert2);
			}
		},
		ALERT_THREE {
			@Override
			public int getRaw() {
				return R.raw.alert3;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_alert3);
			}
		},
		SENSOR {
			@Override
			public int getRaw() {
				return R.raw.sensor;
			}

			@Override
			public String getName() {
				return context.getString(R.string.string_preferenceSound_sensor);
			}
		};

		public abstract int getRaw();

		public abstract String getName();
	}

	@Override
	public Class getHomeActivityClass() {
		return TrackerActivity.class;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed after super.attachBaseContext, because MultiDex needs the base context to be
		// attached already.
		MultiDex.install(this);
	}
}
