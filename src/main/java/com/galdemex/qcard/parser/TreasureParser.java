/*
 * Fills a Treasure from a JSON reply whose top level holds state, error and available_join_cnt,
 * and whose nested "data" object holds the result details. Unlike the sibling parsers it does not
 * stop on a false state, so error_code and error_message inside data are still read. Each key is
 * copied only when present, leaving the Treasure defaults otherwise.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Treasure;
import com.galdemex.qcard.util.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureParser extends AbstractParser<Treasure> {

	@Override
	public Treasure parse(JSONObject object) throws JSONException {
		Treasure treasure = new Treasure();
		if (object.has("state")) {
			treasure.setState(object.getBoolean("state"));
		}

		if (object.has("error")) {
			treasure.setError(object.getString("error"));
		}

		// getJSONObject throws JSONException when "data" exists but is not an object, and that
		// exception propagates out of parse.
		if (object.has("data")) {
			JSONObject data = object.getJSONObject("data");
			if (data.has("error_code")) {
				treasure.setErrorCode(data.getInt("error_code"));
			}
			if (data.has("error_message")) {
				treasure.setErrorMsg(data.getString("error_message"));
			}
			if (data.has("code_no")) {
				treasure.setCodeNo(data.getString("code_no"));
			}
			if (data.has("code_name")) {
				treasure.setCodeName(data.getString("code_name"));
			}
			// code_d2 and item_order_has_address are read as strings and converted with
			// CommUtil.parseBoolean instead of getBoolean.
			if (data.has("code_d2")) {
				treasure.setQrcode(CommUtil.parseBoolean(data.getString("code_d2")));
			}
			if (data.has("item_id")) {
				treasure.setEntityId(data.getString("item_id"));
			}
			if (data.has("item_name")) {
				treasure.setEntityName(data.getString("item_name"));
			}
			if (data.has("item_order_id")) {
				treasure.setEntityOrderId(data.getString("item_order_id"));
			}
			if (data.has("item_order_has_address")) {
				treasure.setEntityAddress(CommUtil.parseBoolean(data.getString("item_order_has_address")));
			}
			if (data.has("result_point")) {
				treasure.setResultPoint(data.getString("result_point"));
			}
			// award_level and point go through getInt, which accepts numbers or numeric strings
			// and throws JSONException for anything else.
			if (data.has("award_level")) {
				treasure.setLevel(data.getInt("award_level"));
			}
			if (data.has("item_type")) {
				treasure.setItemType(data.getString("item_type"));
			}
			if (data.has("point")) {
				treasure.setPoint(data.getInt("point"));
			}
		}

		if (object.has("available_join_cnt")) {
			treasure.setRemainCount(object.getInt("available_join_cnt"));
		}

		return treasure;
	}

}
