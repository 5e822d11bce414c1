/*
 * Stand-in for the WeChat open SDK, which cannot be had here: the text a message carries.
 */
package com.tencent.mm.sdk.openapi;

/**
 * The real class also has a constructor that takes the text.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
