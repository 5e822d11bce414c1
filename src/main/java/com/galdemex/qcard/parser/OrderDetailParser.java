/*
 * Builds an Order from an order-detail response. A false state returns the order with only its
 * state set. Otherwise the fields are copied from the nested "data" object, key by key and only
 * when present.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: OrderDetailParser
 * @Description: 订单详情获取解析器
 */
public class OrderDetailParser extends AbstractParser<Order> {

	@Override
	public Order parse(JSONObject json) throws JSONException {
		// 初始化实例
		Order order = new Order();
		// 获取状态信息
		if (json.has("state")) {
			boolean state = json.getBoolean("state");
			order.setState(state);
			if (!state) {
				return order;
			}
		}
		// isNull is true both for a missing key and for a JSON null, so a null "data" is skipped
		// instead of making getJSONObject throw JSONException. The order then carries only its
		// state.
		if (json.has("data") && !json.isNull("data")) {
			JSONObject dataJson = json.getJSONObject("data");

			// id
			if (dataJson.has("id")) {
				order.setId(dataJson.getString("id"));
			}

			// orderstatus
			if (dataJson.has("orderstatus")) {
				// orderstatus is read as an int. OrderParser instead stores a string "state"
				// through a different setter.
				order.setStatus(dataJson.getInt("orderstatus"));
			}

			// username
			if (dataJson.has("username")) {
				order.setUsername(dataJson.getString("username"));
			}

			// phone
			if (dataJson.has("phone")) {
				order.setPhone(dataJson.getString("phone"));
			}

			// receivephone
			if (dataJson.has("receivephone")) {
				// The three receive* keys describe the recipient and are stored through the
				// ReceivPhone, ReceivUser and ReceivAddr setters.
				order.setReceivPhone(dataJson.getString("receivephone"));
			}

			// receiveuser
			if (dataJson.has("receiveuser")) {
				order.setReceivUser(dataJson.getString("receiveuser"));
			}

			// receiveaddr
			if (dataJson.has("receiveaddr")) {
				order.setReceivAddr(dataJson.getString("receiveaddr"));
			}

			// giftname
			if (dataJson.has("giftname")) {
				order.setGifName(dataJson.getString("giftname"));
			}

			// sourceid
			if (dataJson.has("sourceid")) {
				order.setSourceId(dataJson.getString("sourceid"));
			}

			// send_no
			if (dataJson.has("send_no")) {
				order.setSendNo(dataJson.getString("send_no"));
			}

			// userid
			if (dataJson.has("userid")) {
				order.setUserId(dataJson.getString("userid"));
			}

			// checkindate
			if (dataJson.has("checkindate")) {
				// checkindate is stored through setDate.
				order.setDate(dataJson.getString("checkindate"));
			}

			// orderid
			if (dataJson.has("orderid")) {
				// orderid is kept apart from "id". Both are stored, through setOrderId and setId.
				order.setOrderId(dataJson.getString("orderid"));
			}

		}
		return order;
	}

}
