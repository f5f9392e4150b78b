/*
 * Wraps a parsed JSON reply for reading: parseResponse sets the root object, and the getters then
 * read fields from it using the keys in ApiCodes. The public code field is a request identifier
 * set by the caller, separate from the "code" value that getCode reads from the JSON.
 */
package com.telnevia.b2s.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import app.frame.JsonWrapper;
import app.http.RequestParams;

public class BaseResponse extends JsonWrapper implements ApiCodes {
	
	public RequestParams body;
	/**
	 * 请求标识
	 */
	public int code;

	public void parseResponse(String rawData) {
		setRoot(JSON.parseObject(rawData));
	}
	
	public int getCode() {
		return getInt(-1, KEY_CODE);
	}
	
	public String getMessage() {
		// A missing "msg" value becomes an empty string, so callers never receive null here.
		String msg = getString(KEY_MSG);
		return msg == null ? "" : msg;
	}
	
	/**
	 * 获取服务器返回的错误信息或者是指定的默认错误信息
	 * @param status 状态码
	 * @param serverMessage 服务器返回的消息
	 * @param defaultMsg 默认的消息
	 * @return 返回合适的错误信息
	 */
	public static String pickMessage(int status, String serverMessage, String defaultMsg) {
		// For example, status 10116 with text returns the server text, while status 10000 or 1
		// always returns defaultMsg.
		if (status > CODE_GENERAL_ERROR && !TextUtils.isEmpty(serverMessage)) {
			return serverMessage;
		}
		return defaultMsg;
	}

}
