package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.BaiduLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationParser extends AbstractParser<BaiduLocation> {

	/**
	 * Only content.point and content.addr.city are read. A missing level leaves its fields unset.
	 * A level that is present but not an object throws JSONException.
	 */
	@Override
	public BaiduLocation parse(JSONObject json) throws JSONException {
		// 初始化实例
		BaiduLocation loc = new BaiduLocation();
		// result
		if (json.has("result")) {
		}
		// content
		if (json.has("content")) {
			JSONObject contentJson = json.getJSONObject("content");
			// point
			if (contentJson.has("point")) {
				JSONObject pointJson = contentJson.getJSONObject("point");
				// x
				if (pointJson.has("x")) {
					// Point "x" is the longitude and "y" the latitude, both kept as strings.
					loc.setLng(pointJson.getString("x"));
				}
				// y
				if (pointJson.has("y")) {
					loc.setLat(pointJson.getString("y"));
				}
			}

			// addr
			if (contentJson.has("addr")) {
				JSONObject addrJson = contentJson.getJSONObject("addr");
				// city
				if (addrJson.has("city")) {
					loc.setCity(addrJson.getString("city"));
				}
			}

		}
		return loc;
	}

}
