/*
 * Maps one ad entry into a MyAd. It fills the same type as ItemOrderParser, but it reads fields
 * straight from the given object, with no state check and no "data" wrapper. It takes the counts
 * from c1 to c3 and also reads "type". Every key is optional. Numeric and flag values are fetched
 * as strings and converted through CommUtil.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.util.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MyAdParser
 * @Description: 我的广告获取解析器
 */
public class MyAdParser extends AbstractParser<MyAd> {

	@Override
	public MyAd parse(JSONObject json) throws JSONException {
		// 初始化实例
		MyAd ad = new MyAd();
		// id
		if (json.has("id")) {
			ad.setId(json.getString("id"));
		}
		// category_id
		if (json.has("category_id")) {
			ad.setCategoryId(json.getString("category_id"));
		}

		// 标题
		if (json.has("title")) {
			ad.setTitle(json.getString("title"));
		}

		// 描述
		if (json.has("desc")) {
			ad.setDesc(json.getString("desc"));
		}

		// remaining_time
		if (json.has("remaining_time")) {
			// remaining_time is read as a string and turned into a number by CommUtil.parseInt.
			ad.setRemainTime(CommUtil.parseInt(json
					.getString("remaining_time")));
		}

		// create_time
		if (json.has("create_time")) {
			ad.setCreateTime(json.getString("create_time"));
		}

		// item_id
		if (json.has("item_id")) {
			ad.setItemId(json.getString("item_id"));
		}

		// item_type
		if (json.has("item_type")) {
			ad.setItemType(json.getString("item_type"));
		}

		// link
		if (json.has("link")) {
			ad.setLink(json.getString("link"));
		}

		// display_img
		if (json.has("display_img")) {
			ad.setImg(json.getString("display_img"));
		}

		// thumbnails_img
		if (json.has("thumbnails_img")) {
			ad.setThumbImg(json.getString("thumbnails_img"));
		}

		// share_default_text
		if (json.has("share_default_text")) {
			ad.setShareDefaultText(json.getString("share_default_text"));
		}

		// cnt_title
		if (json.has("cnt_title")) {
			// cnt_title is a nested object that carries a label text and up to three counts.
			JSONObject countJson = json.getJSONObject("cnt_title");

			// text
			if (countJson.has("text")) {
				ad.setCountLabel(countJson.getString("text"));
			}

			// c1
			if (countJson.has("c1")) {
				// Each count is fetched as a string and converted with CommUtil.parseInt, so a
				// numeric JSON value must still be readable through getString.
				ad.setCount1(CommUtil.parseInt(countJson.getString("c1")));
			}
			// c2
			if (countJson.has("c2")) {
				ad.setCount2(CommUtil.parseInt(countJson.getString("c2")));
			}
			// c3
			if (countJson.has("c3")) {
				ad.setCount3(CommUtil.parseInt(countJson.getString("c3")));
			}
		}

		// item_order_id
		if (json.has("item_order_id")) {
			ad.setOrderId(json.getString("item_order_id"));
		}

		// code_no
		if (json.has("code_no")) {
			ad.setCodeNo(json.getString("code_no"));
		}

		// code_name
		if (json.has("code_name")) {
			ad.setCodeName(json.getString("code_name"));
		}

		// code_d2
		if (json.has("code_d2")) {
			// The code_d2 string is converted by CommUtil.parseBoolean and stored as the QR-code
			// flag.
			ad.setQrcode(CommUtil.parseBoolean(json.getString("code_d2")));
		}

		// item_name
		if (json.has("item_name")) {
			ad.setEntityName(json.getString("item_name"));
		}

		// item_order_has_address
		if (json.has("item_order_has_address")) {
			// item_order_has_address goes through CommUtil.parseBoolean to set the entity-address
			// flag.
			ad.setEntityAddress(CommUtil.parseBoolean(json
					.getString("item_order_has_address")));
		}

		// 状态
		if (json.has("status")) {
			ad.setStatus(json.getString("status"));
		}

		// 类型
		if (json.has("type")) {
			// "type" is read only by this parser, not by ItemOrderParser.
			ad.setType(json.getString("type"));
		}

		return ad;
	}
}
