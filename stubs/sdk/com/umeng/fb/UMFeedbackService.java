/*
 * Stand-in for the Umeng feedback SDK, which cannot be had here (its feedback server is not
 * rebuilt): records the calls in the log and in a list that recorded() returns, and opens the
 * SDK's feedback screen (the plain stand-in com.umeng.fb.ui.SendFeedback).
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.fb.ui.SendFeedback;

import java.util.ArrayList;
import java.util.List;

public class UMFeedbackService {
	private static final String TAG = "UMFeedbackService";
	private static final List<String> calls = new ArrayList<String>();

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		// Here the call is only recorded; the real SDK checks its server for developer replies and
		// announces them this way.
		record("enableNewReplyNotification " + type);
	}

	public static void openUmengFeedbackSDK(Context context) {
		record("openUmengFeedbackSDK");
		context.startActivity(new Intent(context, SendFeedback.class));
	}

	/** The calls recorded so far, e.g. "openUmengFeedbackSDK". */
	public static synchronized List<String> recorded() {
		return new ArrayList<String>(calls);
	}

	private static synchronized void record(String call) {
		calls.add(call);
		Log.i(TAG, call);
	}
}
