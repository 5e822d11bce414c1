/*
 * Builds a Result from a generic response: state, error and the "result" string.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: ResultParser
 * @Description: 处理返回的结果
 */
public class ResultParser extends AbstractParser<Result> {

	@Override
	public Result parse(JSONObject json) throws JSONException {

		// 初始化实例
		Result result = new Result();

		// 请求结果
		if (json.has("state")) {
			boolean state = json.getBoolean("state");
			result.setState(state);

			// 错误
			if (json.has("error")) {
				result.setError(json.getString("error"));
			}
			// 如果返回false
			if (state == false) {
				return result;
			}
		}

		// result
		if (json.has("result")) {
			result.setResult(json.getString("result"));
		}
		return result;
	}
}
