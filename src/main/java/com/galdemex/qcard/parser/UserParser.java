/*
 * Builds a User from a JSON reply. A false state keeps only the state and any error; otherwise
 * uid, name and access_token come from the nested "data" object and alreadysignin from the top
 * level.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.BasicUser;
import com.galdemex.qcard.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends AbstractParser<BasicUser> {

	/**
	 * Returns the User subtype, which is allowed even though the parser is typed on BasicUser, so
	 * callers holding a UserParser get the User directly.
	 */
	@Override
	public User parse(JSONObject object) throws JSONException {
		User user = new User();

		if (object.has("state")) {
			boolean state = object.getBoolean("state");
			user.setState(state);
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
				// The nickname is filled with the same value as name, since this reply carries no
				// separate nickname key.
				user.setNickName(user.getName());
			}
			if (data.has("access_token")) {
				user.setAccessToken(data.getString("access_token"));
			}
		}

		if (object.has("alreadysignin")) {
			user.setAlreadySignIn(object.getBoolean("alreadysignin"));
		}

		return user;
	}

}
