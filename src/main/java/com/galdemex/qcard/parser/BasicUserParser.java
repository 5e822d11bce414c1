/*
 * Builds a User from a response envelope. A false state stops parsing right after the error text
 * is copied. Otherwise the nickname, email and mobile are read from the top level. The Sina
 * binding flag is read from data.sync when both are present and not null.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicUserParser extends AbstractParser<User> {

	@Override
	public User parse(JSONObject json) throws JSONException {
		User user = new User();
		
		if (json.has("state")) {
        	boolean state = json.getBoolean("state");
        	user.setState(state);
        	if (!state) {
        		if (json.has("error")) {
        			user.setError(json.getString("error"));
        		}
        		return user;
        	}
        }
		if (json.has("nick_name")) {
			user.setNickName(json.getString("nick_name"));
		}
		if (json.has("email")) {
			user.setEmail(json.getString("email"));
		}
		if (json.has("mobile")) {
			user.setMobile(json.getString("mobile"));
		}
		
		if (json.has("data")) {
			if (!json.isNull("data")) {
				JSONObject data = json.getJSONObject("data");
				
				// Only a non-null sync object is read, and the sina key inside it is required:
				// getBoolean throws JSONException when it is missing, which fails the whole parse.
				if (data.has("sync") && !data.isNull("sync")) {
					JSONObject sync = data.getJSONObject("sync");
					user.setBindSina(sync.getBoolean("sina"));
				}
			}
			if (json.has("mobile")) {
				user.setMobile(json.getString("mobile"));
			}
		}
		
		return user;
	}
}
