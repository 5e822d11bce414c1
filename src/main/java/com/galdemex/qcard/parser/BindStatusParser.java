/*
 * Builds a BindStatus from a response envelope. A false state returns at once without reading
 * error, so error text and the integer bindStatus are kept only when state is true or absent.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.BindStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class BindStatusParser extends AbstractParser<BindStatus> {

	@Override
	public BindStatus parse(JSONObject json) throws JSONException {
		BindStatus bindStatus = new BindStatus();
		
		if (json.has("state")) {
        	boolean state = json.getBoolean("state");
        	bindStatus.setState(state);
        	if (!state) {
        		return bindStatus;
        	}
        }
		
		if (json.has("error")) {
			bindStatus.setError(json.getString("error"));
		}
		
		if (json.has("bindStatus")) {
			bindStatus.setBindStatus(json.getInt("bindStatus"));
		}
		
		return bindStatus;
	}
}
