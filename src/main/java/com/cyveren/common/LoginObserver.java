package com.cyveren.common;

public interface LoginObserver {
	public void logIn();
	public void logOut();
	
}
