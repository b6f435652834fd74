/*
 * Holds one user's profile, counters and relation to the logged-in user; the list parsers fill it
 * from JSON and then overwrite relationship and isNew from fields beside the nested user object.
 * The five counters and isNew start at 0.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

public class UserBean extends Bean {
	private static final long serialVersionUID = 7147500101734234987L;

	/**
	 * 用户名
	 */
	public String nick;

	/**
	 * 用户id
	 */
	public int auid;

	/**
	 * 用户头像url
	 */
	public String avatar_medium;

	/**
	 * 生日
	 */
	public String birthday;

	/**
	 * 职位
	 */
	public String chef_type;
	/**
	 * 中文等级名
	 */
	public String cnCharactName;

	public String cnFullCharactName;
	/**
	 * 日记数
	 */
	public int diaries_count;
	/**
	 * 故乡
	 */
	public String hometown;
	/**
	 * 个人描述
	 */
	public String introduction;

	/**
	 * 所在地
	 */
	public String location;
	/**
	 * 绑定的手机号
	 */
	public String mobile;
	/**
	 * 积分
	 */
	public int point;
	/**
	 * 和登陆用户的关系
	 */
	public int relationship;
	/**
	 * qq 微博昵称
	 */
	public String qq_weibo_nick;
	/**
	 * qq空间昵称
	 */
	public String qzone_nick;
	/**
	 * 新浪微博昵称
	 */
	public String weibo_nick;
	/**
	 * 用户授权码
	 */
	public String user_id;
	/**
	 * 用户照片链接
	 */
	public String user_photo;
	/**
	 * 用户大头像链接
	 */
	public String user_large_photo;
	/**
	 * 用户封面链接
	 */
	public String user_cover;

	public String anick;

	public String phone_contact_name;

	/*
	 * 认证状态
	 */
	public int verified;
	public int following_count = 0;
	public int followers_count = 0;
	public int recipes_count = 0;
	public int dishes_count = 0;
	public int favorites_count = 0;
	/**
	 * 是否为新关注用户
	 */
	public int isNew = 0;

	/**
	 * Joins nick and user_id with one space; a null field prints as "null", so an unfilled bean
	 * gives "null null".
	 */
	@Override
	public String toString() {
		return nick + " " + user_id;
	}
}
