/*
 * Builds a MyAd from an item-order response. A false top-level state returns at once. Otherwise
 * every field is read from the nested "data" object, including the nested "cnt_title" object with
 * its label and three counts. Several values arrive as strings and are converted through
 * CommUtil.parseInt or CommUtil.parseBoolean before being stored. Each key except "data" is
 * optional, and an absent key leaves its field at its default.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.util.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemOrderParser extends AbstractParser<MyAd> {

	@Override
	public MyAd parse(JSONObject json) throws JSONException {
		// 初始化实例
		MyAd ad = new MyAd();

		// 状态
		if (json.has("state")) {
			boolean state = json.getBoolean("state");
			ad.setState(state);
			if (!state) {
				return ad;
			}
		}
		// getJSONObject throws JSONException when "data" is missing or not an object. So when the
		// state is true or absent, "data" is required, unlike every other key.
		JSONObject jsonObject = json.getJSONObject("data");
		// id
		if (jsonObject.has("id")) {
			ad.setId(jsonObject.getString("id"));
		}

		// category_id
		if (jsonObject.has("category_id")) {
			ad.setCategoryId(jsonObject.getString("category_id"));
		}

		// 标题
		if (jsonObject.has("title")) {
			ad.setTitle(jsonObject.getString("title"));
		}

		// item_id
		if (jsonObject.has("item_id")) {
			ad.setItemId(jsonObject.getString("item_id"));
		}

		// item_type
		if (jsonObject.has("item_type")) {
			ad.setItemType(jsonObject.getString("item_type"));
		}
		// status
		if (jsonObject.has("status")) {
			ad.setStatus(jsonObject.getString("status"));
		}
		// desc
		if (jsonObject.has("desc")) {
			ad.setDesc(jsonObject.getString("desc"));
		}

		// remaining_time
		if (jsonObject.has("remaining_time")) {
			// remaining_time is fetched as a string and converted by CommUtil.parseInt before
			// being stored.
			ad.setRemainTime(CommUtil.parseInt(jsonObject
					.getString("remaining_time")));
		}

		// create_time
		if (jsonObject.has("create_time")) {
			ad.setCreateTime(jsonObject.getString("create_time"));
		}
		// code_valid_begin_date
		if (jsonObject.has("code_valid_begin_date")) {
			ad.setCodeValidBeginDate(jsonObject
					.getString("code_valid_begin_date"));
		}

		// code_valid_end_date
		if (jsonObject.has("code_valid_end_date")) {
			ad.setCodeValidEndDate(jsonObject.getString("code_valid_end_date"));
		}

		// code_no_display
		if (jsonObject.has("code_no_display")) {
			// code_no_display is fetched as a string and converted by CommUtil.parseBoolean into
			// the display flag.
			ad.setDisplayCodeNo(CommUtil.parseBoolean(jsonObject
					.getString("code_no_display")));
		}

		// link
		if (jsonObject.has("link")) {
			ad.setLink(jsonObject.getString("link"));
		}
		// display_img
		if (jsonObject.has("display_img")) {
			ad.setImg(jsonObject.getString("display_img"));
		}
		// thumbnails_img
		if (jsonObject.has("thumbnails_img")) {
			ad.setThumbImg(jsonObject.getString("thumbnails_img"));
		}

		// share_default_text
		if (jsonObject.has("share_default_text")) {
			ad.setShareDefaultText(jsonObject.getString("share_default_text"));
		}
		// cnt_title
		if (jsonObject.has("cnt_title")) {
			// The counts sit under the keys number1 to number3 here, while MyAdParser reads the
			// same setters from c1 to c3.
			JSONObject countJson = jsonObject.getJSONObject("cnt_title");

			// text
			if (countJson.has("text")) {
				ad.setCountLabel(countJson.getString("text"));
			}

			// number1
			if (countJson.has("number1")) {
				ad.setCount1(CommUtil.parseInt(countJson.getString("number1")));
			}
			// number2
			if (countJson.has("number2")) {
				ad.setCount2(CommUtil.parseInt(countJson.getString("number2")));
			}
			// number3
			if (countJson.has("number3")) {
				ad.setCount3(CommUtil.parseInt(countJson.getString("number3")));
			}
		}

		// item_order_id
		if (jsonObject.has("item_order_id")) {
			ad.setOrderId(jsonObject.getString("item_order_id"));
		}
		// code_no
		if (jsonObject.has("code_no")) {
			ad.setCodeNo(jsonObject.getString("code_no"));
		}

		// code_name
		if (jsonObject.has("code_name")) {
			ad.setCodeName(jsonObject.getString("code_name"));
		}

		// code_d2
		if (jsonObject.has("code_d2")) {
			// The code_d2 string is converted by CommUtil.parseBoolean and stored through
			// setQrcode.
			ad.setQrcode(CommUtil.parseBoolean(jsonObject.getString("code_d2")));
		}
		// item_name
		if (jsonObject.has("item_name")) {
			// item_name is stored as the entity name.
			ad.setEntityName(jsonObject.getString("item_name"));
		}
		// item_order_has_address

		if (jsonObject.has("item_order_has_address")) {
			// item_order_has_address becomes the boolean set by setEntityAddress, after the same
			// string conversion.
			ad.setEntityAddress(CommUtil.parseBoolean(jsonObject
					.getString("item_order_has_address")));
		}

		return ad;
	}
}
