/*
 * Builds a BasicType from a plain result envelope, copying state, error and the awardpoint integer
 * when present. Unlike some sibling parsers, a false state does not stop reading.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.BasicType;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicTypeParser extends AbstractParser<BasicType> {

	@Override
	public BasicType parse(JSONObject json) throws JSONException {
		BasicType basicType = new BasicType();
		
		if (json.has("state")) {
        	basicType.setState(json.getBoolean("state"));
        }
		
		if (json.has("error")) {
			basicType.setError(json.getString("error"));
		}
		
		if (json.has("awardpoint")) {
			basicType.setAwardPoint(json.getInt("awardpoint"));
		}
		 
		return basicType;
	}
}
