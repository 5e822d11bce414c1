/*
 * Carries an image as Base64 text and turns it back into bytes on request.
 */
package com.galdemex.qcard.domain;

import com.galdemex.qcard.util.Base64Util;

/**
 * A QR code image sent as Base64 text.
 */
public class Qrcode extends BasicType {
	private static final long serialVersionUID = 1L;
	private String imgBase64;

	public String getImgBase64() {
		return imgBase64;
	}

	public void setImgBase64(String imgBase64) {
		this.imgBase64 = imgBase64;
	}

	/** The decoded image; empty when there is none. */
	public byte[] getBytes() {
		// A missing image gives a zero-length array rather than null, so callers only need to
		// check the length.
		if (imgBase64 == null) {
			return new byte[0];
		}
		// Decoded again on every call. Malformed text makes the decode throw.
		return Base64Util.decode(imgBase64);
	}

}
