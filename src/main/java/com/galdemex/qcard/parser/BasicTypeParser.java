package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.BasicType;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicTypeParser extends AbstractParser<BasicType> {

	@Override
	public BasicType parse(JSONObject json) throws JSONException {
		// Unlike most parsers here, error and awardpoint are read even when state is false.
		BasicType basicType = new BasicType();
		
		if (json.has("state")) {
        	boolean state = json.getBoolean("state");
        	basicType.setState(state);
        }
		
		if (json.has("error")) {
			String error = json.getString("error");
			basicType.setError(error);
		}
		
		if (json.has("awardpoint")) {
			int awardpoint = json.getInt("awardpoint");
			basicType.setAwardPoint(awardpoint);
		}
		 
		return basicType;
	}
}
