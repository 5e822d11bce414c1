/*
 * Maps one JSON winner record onto a Winner, copying type, name and item_name as strings and the
 * "occur" value as a long time.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Winner;

import org.json.JSONException;
import org.json.JSONObject;

public class WinnerParser extends AbstractParser<Winner> {

	@Override
	public Winner parse(JSONObject object) throws JSONException {
		Winner info = new Winner();
		if (object.has("type")) {
			info.setType(object.getString("type"));
		}
		if (object.has("occur")) {
			// getLong accepts a number or a numeric string; any other value throws JSONException.
			info.setTime(object.getLong("occur"));
		}
		if (object.has("name")) {
			info.setName(object.getString("name"));
		}
		if (object.has("item_name")) {
			info.setItemName(object.getString("item_name"));
		}

		return info;
	}

}
