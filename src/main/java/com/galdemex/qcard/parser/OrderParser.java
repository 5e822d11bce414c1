/*
 * Maps one order-list entry into an Order. Here "state" is a string passed to setState, not a
 * success flag, so no value stops the parsing.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: OrderParser
 * @Description: 我的订单解析器
 */
public class OrderParser extends AbstractParser<Order> {

	@Override
	public Order parse(JSONObject json) throws JSONException {
		// 初始化实例
		Order order = new Order();
		// 获取id
		if (json.has("id")) {
			order.setId(json.getString("id"));
		}
		// 获取标题
		if (json.has("title")) {
			order.setTitle(json.getString("title"));
		}
		// 获取状态
		if (json.has("state")) {
			// The string overload of setState is used. OrderDetailParser passes a boolean.
			order.setState(json.getString("state"));
		}
		// 获取创建时间
		if (json.has("create_time")) {
			order.setCreateTime(json.getString("create_time"));
		}

		return order;
	}
}
