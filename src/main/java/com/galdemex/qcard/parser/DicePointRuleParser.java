/*
 * Builds a DicePointRule from a server JSON object. The top-level state, error, dice picture name,
 * detail and cost point are copied only when their keys exist. Each object in the "data" array
 * then becomes a DiceRule, and these are gathered into one list. Absent keys leave the matching
 * setter uncalled, so those fields keep the defaults of DicePointRule and DiceRule. A value of the
 * wrong type makes the org.json getter throw JSONException, and parse passes it on.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.DiceRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: DicePointRuleParser
 * @Description: 获取规则和骰子Json获取解析器
 */
public class DicePointRuleParser extends AbstractParser<DicePointRule> {

	@Override
	public DicePointRule parse(JSONObject json) throws JSONException {
		// 初始化实例
		DicePointRule dicePointRule = new DicePointRule();
		// 获取状态信息
		if (json.has("state")) {
			dicePointRule.setState(json.getBoolean("state"));
		}
		// 获取错误信息
		if (json.has("error")) {
			dicePointRule.setError(json.getString("error"));
		}
		// 获取骰子Url信息
		if (json.has("dice_pic_name")) {
			// The key holds a picture name, but it is stored through setDicPicUrl unchanged.
			dicePointRule.setDicPicUrl(json.getString("dice_pic_name"));
		}
		// 获取详细信息
		if (json.has("detail")) {
			dicePointRule.setDetail(json.getString("detail"));
		}
		// 获取消耗积分信息
		if (json.has("cost_point")) {
			dicePointRule.setCostPoint(json.getInt("cost_point"));
		}
		// 获取规则数据
		if (json.has("data")) {
			JSONArray dataJson = json.getJSONArray("data");
			// One list is shared across the loop and handed to setDiceRuleList on every pass, so
			// after the loop it holds all rules in array order. An empty "data" array never calls
			// setDiceRuleList.
			List<DiceRule> diceRuleList = new ArrayList<DiceRule>();
			for (int j = 0; j < dataJson.length(); j++) {
				// 获取内部json对象
				JSONObject itemJson = dataJson.getJSONObject(j);
				// 创建规则实例
				DiceRule diceRule = new DiceRule();
				// 获取礼品等级信息
				if (itemJson.has("level")) {
					diceRule.setLevel(itemJson.getInt("level"));
				}
				// 获取规则名称信息
				if (itemJson.has("rule_name")) {
					diceRule.setRuleName(itemJson.getString("rule_name"));
				}
				// 获取礼品名称信息
				if (itemJson.has("item_name")) {
					diceRule.setItemName(itemJson.getString("item_name"));
				}
				// 获取描述信息
				if (itemJson.has("description")) {
					diceRule.setDesc(itemJson.getString("description"));
				}
				// 获取价格信息
				if (itemJson.has("price")) {
					// The price is read as a double and narrowed to float, so for example 19.99 is
					// stored as the nearest float value.
					diceRule.setPrice((float) itemJson.getDouble("price"));
				}
				// 获取礼品Url信息
				if (itemJson.has("item_pic_name")) {
					diceRule.setItemPicUrl(itemJson.getString("item_pic_name"));
				}
				diceRuleList.add(diceRule);
				dicePointRule.setDiceRuleList(diceRuleList);
			}
			return dicePointRule;
		}
		return dicePointRule;
	}

}
