/*
 * Copies state, error and the integer "flag" into a ForgotPassword. All three are read
 * independently, and a false state does not stop the remaining keys from being read.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.ForgotPassword;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: ForgotPasswordTypeParser
 * @Description: 忘记密码类型获取解析器
 */
public class ForgotPasswordTypeParser extends AbstractParser<ForgotPassword> {

	@Override
	public ForgotPassword parse(JSONObject json) throws JSONException {
		// 初始化实例
		ForgotPassword forgotPassword = new ForgotPassword();
		// 获取状态信息
		if (json.has("state")) {
			forgotPassword.setState(json.getBoolean("state"));
		}
		// 获取错误信息
		if (json.has("error")) {
			forgotPassword.setError(json.getString("error"));
		}
		// 获取状态编码
		if (json.has("flag")) {
			// "flag" is stored as the status code. getInt throws JSONException when the value
			// cannot be read as a number.
			forgotPassword.setStatus(json.getInt("flag"));
		}

		return forgotPassword;
	}

}
