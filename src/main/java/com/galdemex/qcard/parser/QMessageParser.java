/*
 * Maps one message entry into a QMessage: id, content, read flag and display value.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.QMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class QMessageParser extends AbstractParser<QMessage> {

	@Override
	public QMessage parse(JSONObject json) throws JSONException {

		// 初始化实例
		QMessage msg = new QMessage();

		// id
		if (json.has("id")) {
			msg.setId(json.getString("id"));
		}

		// content
		if (json.has("content")) {
			msg.setContent(json.getString("content"));
		}

		// 已读
		if (json.has("is_read")) {
			// Only the exact string "0" marks the message unread. Any other value, such as "1", ""
			// or "false", marks it read.
			if (json.getString("is_read").equals("0")) {
				msg.setRead(false);
			} else {
				msg.setRead(true);
			}
		}

		// display
		if (json.has("display")) {
			// display is read as an int and turned into a string, so 1 is stored as "1".
			msg.setDisplay(json.getInt("display") + "");
		}

		return msg;
	}

}
