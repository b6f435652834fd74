// Stand-in for the Tencent Open SDK (com.tencent.tauth.bean), for running this app without it.
package com.tencent.tauth.bean;

public class OpenId {

	private String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
