package com.cyveren.social.tencentweibo;

import com.cyveren.webapi.bean.Bean;

/**
 * Profile of a Tencent Weibo user, read from the "data" object of user/info. The field names
 * match the keys of the API's JSON; sex is "1" for male and "2" for female.
 */
public class TencentUserInfo extends Bean {

	/**
	 * Fixed, so serialized profiles stay readable when fields are added.
	 */
	private static final long serialVersionUID = 5187623398263524501L;

	public String openid;
	public String name;
	public String nick;
	public String head;
	public String sex;
}
