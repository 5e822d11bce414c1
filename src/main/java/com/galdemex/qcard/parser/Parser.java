package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.QType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: Parser
 * @Description: 解析器接口
 */
public interface Parser<T extends QType> {
	/**
	 * 
	 * @Title: parse
	 * @Description: json对象转化成Qtype
	 * @param json
	 * @throws JSONException
	 * @return T 返回类型
	 */
	public T parse(JSONObject json) throws JSONException;

	/**
	 * 
	 * @Title: parse
	 * @Description: json数组对象转换成Group
	 * @param jsonArray
	 * @throws JSONException
	 * @return Group<T> 返回类型
	 */
	public Group<T> parse(JSONArray jsonArray) throws JSONException;
}
