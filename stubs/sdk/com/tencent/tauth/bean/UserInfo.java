// Stand-in for the Tencent Open SDK (com.tencent.tauth.bean), for running this app without it.
package com.tencent.tauth.bean;

public class UserInfo {

	private String nickName;

	public UserInfo(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}
}
