/*
 * Builds an AddressReturn from a JSON reply, copying each key only when it is present so that
 * absent keys leave the object's defaults.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.AddressReturn;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnTypeParser extends AbstractParser<AddressReturn> {

	@Override
	public AddressReturn parse(JSONObject object) throws JSONException {
		AddressReturn addressReturn = new AddressReturn();
		if (object.has("state")) {
			boolean state = object.getBoolean("state");
			addressReturn.setState(state);
			// A false state returns at once, so id and result_msg are ignored on failure; a
			// missing state falls through as success.
			if (!state) {
				return addressReturn;
			}
		}
		if (object.has("id")) {
			addressReturn.setId(object.getString("id"));
		}
		if (object.has("result_msg")) {
			addressReturn.setMsg(object.getString("result_msg"));
		}
		return addressReturn;
	}

}
