/*
 * Stand-in for the WeChat open SDK, which cannot be had here: the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);
}
