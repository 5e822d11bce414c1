/*
 * Builds a Category from a JSON object. It stops early when state is present and false, so no
 * category field is set in that case. Otherwise it copies the id, name, action title, icon and
 * text as strings when their keys exist.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Category;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser extends AbstractParser<Category> {

	@Override
	public Category parse(JSONObject json) throws JSONException {
		Category category = new Category();
		
		// No error text is read on this path, even when state is false.
		if (json.has("state")) {
        	boolean state = json.getBoolean("state");
        	category.setState(state);
        	if (!state) {
        		return category;
        	}
        }
		
		if (json.has("category_id")) {
			category.setId(json.getString("category_id"));
        }
        
        if (json.has("category_name")) {
        	category.setName(json.getString("category_name"));
        }
        
        if (json.has("category_action_title")) {
        	category.setTitle(json.getString("category_action_title"));
        }
        
        if (json.has("category_icon")) {
        	category.setIcon(json.getString("category_icon"));
        }
        
        if (json.has("category_text")) {
        	category.setText(json.getString("category_text"));
        }
        
		return category;
	}
}
