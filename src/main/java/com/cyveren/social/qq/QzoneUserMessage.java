/*
 * Plain data holder extending Bean with public fields for a Qzone user profile: nickname, gender,
 * avatar URLs, yellow-diamond and VIP flags and levels, plus the ret and msg status fields.
 */
package com.cyveren.social.qq;

import com.cyveren.webapi.bean.Bean;

public class QzoneUserMessage extends Bean {

	private static final long serialVersionUID = -2471017528309476436L;

	/**
	 * 黄钻等级
	 */
	public int level;
	public String nickname;
	public String gender;
	public int is_yellow_year_vip;
	public String figureurl;

	/**
	 * 是否是黄钻
	 */
	public int is_yellow_vip;
	public String figureurl_2;
	public String figureurl_1;
	public String figureurl_qq_1;
	public String figureurl_qq_2;

	public int ret;
	public String msg;

	/**
	 * 是否是vip
	 */
	public int vip;

	public int yellow_vip_level;
}
