package com.cyveren.common;

/**
 * information modify observer
 */
public interface ModifyObserver {
	public void onNewMessage();

	public void onUnReadMessage();
}
