/*
 * Stand-in for the WeChat open SDK, which cannot be had here (nor the WeChat app): the API it
 * creates says WeChat is installed and keeps the last request sent, which lastRequest() returns.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	private static SendMessageToWX.Req lastRequest;

	public static IWXAPI createWXAPI(Context context, String appId) {
		// Here registerApp and sendReq always return true; the real SDK hands each request to
		// WeChat.
		return new IWXAPI() {
			public boolean registerApp(String id) {
				Log.i("WXAPI", "registerApp " + id);
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				synchronized (WXAPIFactory.class) {
					lastRequest = req;
				}
				return true;
			}
		};
	}

	/** The last request any API sent to WeChat, or null. */
	public static synchronized SendMessageToWX.Req lastRequest() {
		return lastRequest;
	}
}
