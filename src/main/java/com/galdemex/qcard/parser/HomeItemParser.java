/*
 * Maps a home-screen item's title, desc, url and display image into a HomeItem, and takes its id
 * from the url.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.HomeItem;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeItemParser extends AbstractParser<HomeItem> {

	@Override
	public HomeItem parse(JSONObject json) throws JSONException {
		// 初始化实例
		HomeItem homeItem = new HomeItem();
		if (json.has("title")) {
			homeItem.setTitle(json.getString("title"));
		}
		if (json.has("desc")) {
			homeItem.setDesc(json.getString("desc"));
		}
		if (json.has("url")) {
			String url = json.getString("url");
			homeItem.setUrl(url);
			// id 取自 url 中 "?" 之后的部分
			if (url.lastIndexOf("?") < url.length() - 1
					&& url.lastIndexOf("?") >= 0) {
				homeItem.setId(url.substring(url.lastIndexOf("?") + 1));
			}
		}
		if (json.has("display_img")) {
			homeItem.setDisplayImg(json.getString("display_img"));
		}
		return homeItem;
	}
}
