/*
 * Static logging wrappers that prefix each message with class and method names under one fixed tag
 * and drop any message below a minimum level set at class load.
 */
package com.pribenex.tracker.util;

import android.util.Log;

public class LogUtility {

	public static final boolean isCompilerLog = false;

	public static final String LOG_TAG = "SmartTracker";

	/**
	 * This field is public and non-final, so any caller can change the threshold at runtime.
	 */
	public static int displayLevel;

	static {
		// With the switch false, the threshold is Log.ERROR, so only e() reaches the log; with it
		// true, every level from VERBOSE up passes.
		displayLevel = (isCompilerLog) ? Log.VERBOSE : Log.ERROR;
	}

	/** load debug method */

	public static void d(final String className, final String funName, final String msg) {
		// Android log levels rise from VERBOSE to ERROR, and each wrapper logs only when its level
		// is at or above displayLevel.
		if (Log.DEBUG >= displayLevel)
			Log.d(LOG_TAG, className + "." + funName + "(): " + msg);
	}

	/** load info method */

	public static void i(final String className, final String funName, final String msg) {
		if (Log.INFO >= displayLevel)
			Log.i(LOG_TAG, className + "." + funName + "(): " + msg);
	}

	/** load error method */

	public static void e(final String className, final String funName, final String msg) {
		if (Log.ERROR >= displayLevel)
			Log.e(LOG_TAG, className + "." + funName + "(): " + msg);
	}

	/** load verbose method */

	public static void v(final String className, final String funName, final String msg) {
		if (Log.VERBOSE >= displayLevel)
			Log.v(LOG_TAG, className + "." + funName + "(): " + msg);
	}

	/** load warning method */

	public static void w(final String className, final String funName, final String msg) {
		if (Log.WARN >= displayLevel)
			Log.w(LOG_TAG, className + "." + funName + "(): " + msg);
	}
	
}
