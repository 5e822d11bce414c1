/*
 * Stand-in for the Gexin (Getui) push SDK's JavaScript extension ("sdk") of a web message, which
 * cannot be had here: the app's pages call none of its methods, so it exposes none.
 */
package com.igexin.sdk;

import android.content.Context;

import unnamed.PushMessage;

public class GexinSdkWebExtension {
	public GexinSdkWebExtension(GexinSdkActivity activity, Context context, String groupId,
			String msgId, PushMessage message) {
	}
}
