/*
 * Stand-in for the WeChat open SDK, which cannot be had here: a request to send a message.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	/**
	 * Unlike the real Req, this one does not extend BaseReq and checks nothing.
	 */
	public static class Req {
		/** A chat session, rather than the moments timeline. */
		public static final int WXSceneSession = 0;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
