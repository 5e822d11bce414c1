/*
 * A thin wrapper that fixes the flags for android.util.Base64.
 */
package com.galdemex.qcard.util;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Base64Util {

	public static String encodeToString(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		// DEFAULT decoding also accepts wrapped input. Malformed text throws
		// IllegalArgumentException.
		return Base64.decode(str, Base64.DEFAULT);
	}
}
