/*
 * Plain holder for one linked social account's token, nickname, account id, expiry and channel.
 */
package com.cyveren.bean;

import com.cyveren.webapi.bean.Bean;

public class SocialTokenBean extends Bean {

	private static final long serialVersionUID = -8615684838271817192L;
	public String token;
	public String nick;
	public String auid;
	public long expire_in;
	public int channel;
}
