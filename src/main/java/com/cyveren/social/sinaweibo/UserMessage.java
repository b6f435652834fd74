/*
 * Holds one Sina Weibo user's profile as public fields: the counts and the province and city codes
 * as int, the rest as strings. The fixed serialVersionUID keeps serialized instances readable
 * while the fields are unchanged.
 */
package com.cyveren.social.sinaweibo;

import com.cyveren.webapi.bean.Bean;

public class UserMessage extends Bean{

	private static final long serialVersionUID = -2471017528309476436L;
	
	public String id;
	public String screen_name;
	public String name;
	public String created_at;
	public String location;
	public String description;
	public String profile_image_url;
	public int followers_count;
	public int friends_count;
	public int favourites_count;
	public int province;
	public int city;
	public String url;
	public int statuses_count;
	public String gender;
	public String domain;
	public String avatar_large;

}
