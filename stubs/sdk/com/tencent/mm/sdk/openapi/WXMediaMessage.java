/*
 * Stand-in for the WeChat open SDK, which cannot be had here: a message and its media object.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String description;

	/**
	 * The real IMediaObject declares serialize, unserialize, type and checkArgs; this one declares
	 * none.
	 */
	public interface IMediaObject {
	}
}
