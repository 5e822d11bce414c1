/*
 * Reads a follow-status response into FollowStatus, and reads "is_followed" only when the state is
 * not false.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.FollowStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowStatusParser extends AbstractParser<FollowStatus> {

	@Override
	public FollowStatus parse(JSONObject json) throws JSONException {
		FollowStatus followStatus = new FollowStatus();
		if (json.has("state")) {
			boolean state = json.getBoolean("state");
			followStatus.setState(state);
			// A false state returns at once, so the follow flag keeps its default rather than any
			// value the server sent.
			if (!state) {
				return followStatus;
			}
		}
		if (json.has("is_followed")) {
			followStatus.setFollow(json.getBoolean("is_followed"));
		}
		return followStatus;
	}

}
