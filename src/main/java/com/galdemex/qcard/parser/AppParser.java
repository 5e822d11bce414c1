/*
 * Builds an App from a JSON object whose keys carry an app_ prefix. It copies the id, icon, url,
 * name and description when each is present and leaves the rest unset.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.App;

import org.json.JSONException;
import org.json.JSONObject;

public class AppParser extends AbstractParser<App>{

	@Override
	public App parse(JSONObject json) throws JSONException {
		App result = new App();
		
	
        		if (json.has("app_id"))
            		result.setId(json.getString("app_id"));
            	if (json.has("app_icon"))
            		result.setIcon(json.getString("app_icon"));
            	if (json.has("app_url"))
            		result.setUrl(json.getString("app_url"));
            	if (json.has("app_name"))
            		result.setName(json.getString("app_name"));
            	if (json.has("app_des"))
            		result.setDesc(json.getString("app_des"));
            	
	
		return result ;
	}

}
