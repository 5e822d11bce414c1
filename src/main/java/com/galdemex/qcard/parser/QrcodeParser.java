/*
 * Reads a QR-code response: the state flag and the "d2code_pic" image string.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Qrcode;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeParser extends AbstractParser<Qrcode> {

	@Override
	public Qrcode parse(JSONObject json) throws JSONException {

		// 初始化实例
		Qrcode qrcode = new Qrcode();

		// 状态信息
		if (json.has("state")) {
			qrcode.setState(json.getBoolean("state"));
		}

		// d2code_pic
		if (json.has("d2code_pic")) {
			// The picture string is passed unchanged to setImgBase64, and no decoding happens
			// here.
			qrcode.setImgBase64(json.getString("d2code_pic"));
		}

		return qrcode;
	}

}
