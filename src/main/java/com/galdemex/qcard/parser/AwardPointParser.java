/*
 * Builds an AwardPoint from a response envelope. A false state cuts parsing short: only the error
 * text is kept, and data is never read. Otherwise, including when state is absent, the error code,
 * error message, everyday score and five-day score come from data, if data is present and not
 * null.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.AwardPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardPointParser extends AbstractParser<AwardPoint> {

	@Override
	public AwardPoint parse(JSONObject json) throws JSONException {
		AwardPoint point = new AwardPoint();
		
		if (json.has("state")) {
        	boolean state = json.getBoolean("state");
        	point.setState(state);
        	if (!state) {
        		if (json.has("error")) {
        			point.setError(json.getString("error"));
        		}
        		return point;
        	}
        }
		
		if (json.has("data") && !json.isNull("data")) {
			JSONObject data = json.getJSONObject("data");
			if (data.has("error_code")) {
        		point.setErrorCode(data.getInt("error_code"));
        	}
        	if (data.has("error_message")) {
        		point.setErrorMsg(data.getString("error_message"));
        	}
        	if (data.has("score_everyday")) {
        		point.setScoreEveryDay(data.getInt("score_everyday"));
        	}
        	if (data.has("score_5day")) {
        		point.setScore5Day(data.getInt("score_5day"));
        	}
		}
		
		
		return point;
	}
}
