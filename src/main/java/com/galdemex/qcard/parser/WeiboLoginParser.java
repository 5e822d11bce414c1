/*
 * Parses a login reply into a User using the same state, data and alreadysignin layout as
 * UserParser. It also reads is_first_login and does not copy name into the nickname.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLoginParser extends AbstractParser<User> {

	@Override
	public User parse(JSONObject object) throws JSONException {
		User user = new User();
		if (object.has("state")) {
			boolean state = object.getBoolean("state");
			user.setState(state);
			// On failure only the state and, when present, the error are set before returning.
			if (!state) {
				if (object.has("error")) {
					user.setError(object.getString("error"));
				}
				return user;
			}
		}

		if (object.has("data")) {
			JSONObject data = object.getJSONObject("data");
			if (data.has("uid")) {
				user.setId(data.getString("uid"));
			}
			if (data.has("name")) {
				user.setName(data.getString("name"));
			}
			if (data.has("access_token")) {
				user.setAccessToken(data.getString("access_token"));
			}
			if (data.has("is_first_login")) {
				user.setFirstLogin(data.getBoolean("is_first_login"));
			}
		}

		if (object.has("alreadysignin")) {
			user.setAlreadySignIn(object.getBoolean("alreadysignin"));
		}
		return user;
	}

}
