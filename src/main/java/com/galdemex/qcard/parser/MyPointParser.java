/*
 * Reads one point record: the integer "point", "gettime" stored as the time, and "title" stored as
 * the name.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.MyPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPointParser extends AbstractParser<MyPoint> {

	@Override
	public MyPoint parse(JSONObject json) throws JSONException {
		//初始化实例
		MyPoint point = new MyPoint();
		//积分
		if (json.has("point")) {
			point.setPoint(json.getInt("point"));
		}
		//获取时间
		if (json.has("gettime")) {
			point.setTime(json.getString("gettime"));
		}
		//标题
		if (json.has("title")) {
			// The title is stored through setName.
			point.setName(json.getString("title"));
		}
		return point;
	}

	
	
}
