/*
 * Builds an Area from a JSON object, taking area_id, area_name and parent_id as strings when
 * present. Absent keys leave the Area defaults.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Area;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaParser extends AbstractParser<Area> {

	@Override
	public Area parse(JSONObject json) throws JSONException {
		Area area = new Area();
		
		if (json.has("area_id")) {
			area.setId(json.getString("area_id"));
        }
        
        if (json.has("area_name")) {
        	area.setName(json.getString("area_name"));
        }
        
        if (json.has("parent_id")) {
        	area.setParentId(json.getString("parent_id"));
        }
        
		return area;
	}
}
