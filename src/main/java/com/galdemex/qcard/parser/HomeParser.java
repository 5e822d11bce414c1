/*
 * Reads only state and error from a response into a plain BasicType, and ignores all other keys.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.BasicType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: HomeParser
 * @Description: 首页广告获取解析器
 */
public class HomeParser extends AbstractParser<BasicType> {

	@Override
	public BasicType parse(JSONObject json) throws JSONException {
		// 初始化实例
		BasicType basicType = new BasicType();
		// 获取状态信息
		if (json.has("state")) {
			basicType.setState(json.getBoolean("state"));
		}
		// 获取错误信息
		if (json.has("error")) {
			basicType.setError(json.getString("error"));
		}

		return basicType;
	}

}
