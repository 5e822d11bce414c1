/*
 * Reads a WeiboUser from a JSON object with no state check, taking "name" as the name and
 * "screen_name" as the nickname; missing keys are skipped.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.WeiboUser;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboUserInfoParser extends AbstractParser<WeiboUser> {

	@Override
	public WeiboUser parse(JSONObject object) throws JSONException {
		WeiboUser user = new WeiboUser();
		if (object.has("name")) {
			user.setName(object.getString("name"));
		}
		if (object.has("screen_name")) {
			user.setNickName(object.getString("screen_name"));
		}
		return user;
	}
}
