/*
 * Builds one client log record and serializes it to JSON. The record holds the client id, a level,
 * a client-side timestamp, the version, the device model with SDK, the request URL and the
 * content. Field initializers run before either constructor body, so time is fixed when the object
 * is created, and ver and module are read from static CyverenWebAPI values at that moment.
 * toString prefers the JSON form and falls back to plain concatenation if building the JSON
 * throws.
 */
package com.cyveren.lib.analytics;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogBean extends Bean {

	private static final long serialVersionUID = -7478294690536613450L;

	/**
	 * 客户端编号
	 */
	public int client_id = CyverenWebAPI.CLIENT_ID;

	/**
	 * 日志级别，数字越大级别越高，异常为100
	 */
	public int level = 0;

	/**
	 * 日志客户端时间
	 */
	public String time = getTime();

	/**
	 * 客户端当前版本号
	 */
	public String ver = CyverenWebAPI.versionName;

	/**
	 * 手机型号
	 */
	public String module = CyverenWebAPI.MODULE + " " + CyverenWebAPI.SDK;

	/**
	 * API 请求地址
	 */
	public String url;

	/**
	 * 日志内容
	 */
	public String content;

	/**
	 * The plain-text constructor keeps the initializer defaults: level stays 0 and ver stays
	 * versionName.
	 */
	public ErrorLogBean(String url, String info) {
		this.url = url;
		this.content = info;

	}

	/**
	 * Exception records always get level 100. ver is replaced with CyverenWebAPI.VER instead of
	 * versionName.
	 */
	public ErrorLogBean(String url, Exception ex) {
		this.level = 100;
		this.ver = CyverenWebAPI.VER;
		this.url = url;
		StringBuffer sb = new StringBuffer();
		String systemErrorInfo = ex.getLocalizedMessage();
		sb.append(systemErrorInfo);
		StackTraceElement[] stackArray = ex.getStackTrace();
		if (stackArray != null) {
			// Stack elements are appended directly after the message and after each other, with no
			// separator between them.
			for (int i = 0; i < stackArray.length; i++) {
				sb.append(stackArray[i]);
			}
		}
		// content holds the localized message followed by the stack trace elements.
		this.content = sb.toString();
	}

	/**
	 * Each JSON key equals its field name, so any receiver reading these keys depends on the field
	 * names staying the same.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("client_id", client_id);
		object.put("level", level);
		object.put("time", time);
		object.put("ver", ver);
		object.put("module", module);
		object.put("url", url);
		object.put("content", content);
		return object;
	}
	
	@Override
	public String toString() {
		String ret = null;
		try {
			JSONObject object = toJson();
			ret = object.toString();
		} catch (Exception e) {
			Logger.w(e);
			// This fallback text leaves out url, unlike the JSON form.
			ret = "client_id: " + client_id + " level: " + level + " time: "
					+ time + " ver: " + ver + " module: " + module
					+ " content: " + content;
		}

		return ret;
	}

	/**
	 * Called from the time field initializer, so it formats the construction moment in the
	 * device's default locale.
	 */
	public String getTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(new Date());
	}

}
