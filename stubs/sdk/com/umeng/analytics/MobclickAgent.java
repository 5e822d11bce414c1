/*
 * Stand-in for the Umeng analytics SDK, which cannot be had here (its statistics server is not
 * rebuilt): records each call, in order, in the log and in a list that recorded() returns.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final List<String> calls = new ArrayList<String>();

	public static void onResume(Context context) {
		record("onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		record("onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		record("onEvent " + eventId);
	}

	/** The calls recorded so far, e.g. "onEvent 拍二维码". */
	public static synchronized List<String> recorded() {
		// Only this stub has recorded(); the real MobclickAgent sends these calls to Umeng.
		return new ArrayList<String>(calls);
	}

	private static synchronized void record(String call) {
		calls.add(call);
		Log.i(TAG, call);
	}
}
