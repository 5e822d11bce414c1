/*
 * Wraps five android.util.Log levels behind a single switch.
 */
package com.galdemex.qcard.util;

import android.util.Log;

import com.galdemex.qcard.BuildConfig;

/**
 * android.util.Log, silent unless the build is a debug build.
 */
public class QLog {
	/**
	 * Public and not final, so it can be changed at run time. It starts from BuildConfig.DEBUG.
	 */
	public static boolean DEBUG = BuildConfig.DEBUG;

	public static void v(String tag, String msg) {
		if (DEBUG) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (DEBUG) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (DEBUG) Log.e(tag, msg);
	}
}
