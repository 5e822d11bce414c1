/*
 * Reads a version-check reply into a Version: min, max and update_content come from the nested
 * "system" object, while city, update_package and ad_category sit at the top level. A false state
 * returns with only the state set.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParser extends AbstractParser<Version> {

	@Override
	public Version parse(JSONObject object) throws JSONException {
		Version version = new Version();
		if (object.has("state")) {
			boolean state = object.getBoolean("state");
			version.setState(state);
			if (!state) {
				return version;
			}
		}

		// Every value here, including min and max, is kept as a string rather than parsed into a
		// number.
		if (object.has("system")) {
			JSONObject data = object.getJSONObject("system");
			if (data.has("min")) {
				version.setMinVersion(data.getString("min"));
			}
			if (data.has("max")) {
				version.setMaxVersion(data.getString("max"));
			}
			if (data.has("update_content")) {
				version.setUpdateContent(data.getString("update_content"));
			}
		}

		if (object.has("city")) {
			version.setCity(object.getString("city"));
		}
		if (object.has("update_package")) {
			version.setDownloadUrl(object.getString("update_package"));
		}
		if (object.has("ad_category")) {
			version.setCategory(object.getString("ad_category"));
		}
		return version;
	}

}
