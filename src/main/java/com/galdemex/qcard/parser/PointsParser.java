/*
 * Copies state, error and the integer point balance into a Points object. Each key is read
 * independently, and a false state still lets the point be read.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Points;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: PointsParser
 * @Description: 积分获取解析器
 */
public class PointsParser extends AbstractParser<Points> {

	@Override
	public Points parse(JSONObject json) throws JSONException {
		// 初始化实例
		Points points = new Points();
		// 获取状态信息
		if (json.has("state")) {
			points.setState(json.getBoolean("state"));
		}
		// 获取错误信息
		if (json.has("error")) {
			points.setError(json.getString("error"));
		}
		// 获取积分
		if (json.has("point")) {
			// getInt throws JSONException when "point" cannot be read as a number.
			points.setPoint(json.getInt("point"));
		}

		return points;
	}

}
