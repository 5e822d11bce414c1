/*
 * Turns a push notification into a PushMsg, storing "msg" as the content and keeping "url".
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.PushMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgParser extends AbstractParser<PushMsg> {

	@Override
	public PushMsg parse(JSONObject json) throws JSONException {

		// 新建实例
		PushMsg msg = new PushMsg();

		// 获取内容
		if (json.has("msg")) {
			msg.setContent(json.getString("msg"));
		}

		// 获取链接
		if (json.has("url")) {
			msg.setUrl(json.getString("url"));
		}

		return msg;
	}

}
