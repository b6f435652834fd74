/*
 * Holds an image URL with an optional validity window given as "yyyy-MM-dd HH:mm:ss" strings read
 * in the default time zone, and checks that window against the current clock.
 */
package com.cyveren.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PullRefreshBgImage extends Bean {

	private static final long serialVersionUID = 6256392190946985514L;

	/**
	 * 背景图片URL
	 */
	public String image_url;
	/**
	 * 生效时间
	 */
	public String effect_date;
	/**
	 * 失效时间
	 */
	public String expire_date;


	/**
	 * An empty end time means it never expires, while an end time that fails to parse counts as
	 * expired; otherwise true only once now is strictly past the parsed instant.
	 */
	public boolean isExpire() {
		if (Tools.isEmptyString(expire_date))
			return false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date dest;
		try {
			dest = sdf.parse(expire_date);
		} catch (ParseException e) {
			Logger.w(e);
			return true;
		}
		return System.currentTimeMillis() > dest.getTime();
	}

	/**
	 * An empty start time counts as already in effect, and so does one that fails to parse;
	 * otherwise true only strictly after the parsed instant.
	 */
	public boolean isEffect() {
		if (Tools.isEmptyString(effect_date))
			return true;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date dest;
		try {
			dest = sdf.parse(effect_date);
		} catch (ParseException e) {
			Logger.w(e);
			return true;
		}
		return System.currentTimeMillis() > dest.getTime();
	}

}
