/*
 * Builds a City from a JSON object with camel-case keys, copying id, name, parentId and level as
 * strings when each key is present.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.City;

import org.json.JSONException;
import org.json.JSONObject;

public class CityParser extends AbstractParser<City> {

	@Override
	public City parse(JSONObject json) throws JSONException {
		City city = new City();

		if (json.has("id")) {
			city.setId(json.getString("id"));
		}
		if (json.has("name")) {
			city.setName(json.getString("name"));
		}
		if (json.has("parentId")) {
			city.setParentId(json.getString("parentId"));
		}
		if (json.has("level")) {
			city.setLevel(json.getString("level"));
		}

		return city;
	}
}
