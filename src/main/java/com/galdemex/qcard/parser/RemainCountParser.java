/*
 * Reads the state and the remaining join count into a RemainCount. The two keys are independent,
 * and the count is read even when the state is false.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.RemainCount;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainCountParser extends AbstractParser<RemainCount> {

	@Override
	public RemainCount parse(JSONObject json) throws JSONException {
		// 初始化实例
		RemainCount remainCount = new RemainCount();
		// 状态信息
		if (json.has("state")) {
			remainCount.setState(json.getBoolean("state"));
		}
		// 剩余次数信息
		if (json.has("available_join_cnt")) {
			// This is the same available_join_cnt key that EventParser stores as its remaining
			// count.
			remainCount.setCount(json.getInt("available_join_cnt"));
		}
		return remainCount;
	}

}
