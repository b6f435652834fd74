/*
 * Abstract hooks that an Http request reads for its URL, headers, method and timeouts, and calls
 * as it runs: onStart first, onConnect once a response stream is open, onProgress for each chunk,
 * then onFinished or onException.
 */
package com.cyveren.lib.net;

import android.content.Context;

import java.io.OutputStream;

/**
 * 网络请求回调接口
 */
public abstract class Callback {

	// 当前执行的Context
	public abstract Context getContext();

	// 请求的URL地址
	public abstract String getUrl();

	// 请求的Header
	public abstract Param getHeader();

	// 开始
	public abstract void onStart();

	// 获得http连接
	public abstract void onConnect();

	// 返回读取的数据
	public abstract void onProgress(byte[] bytes, int progress);

	// 结束
	public abstract void onFinished();

	// 发生异常
	public abstract void onException(Exception e);

	/**
	 * The value is in milliseconds and is passed to setConnectTimeout, so 35000 means 35 seconds.
	 */
	public int getConnectTimeOut() {
		return 35000;
	}

	public int getReadTimeOut() {
		return 35000;
	}

	/**
	 * Http calls this for 301 and 302 responses with the Location header value, and reads no body
	 * in that case.
	 */
	public void onJumpUrl(int code, String url) {
	}

	/**
	 * 获得请求方法 GET POST
	 */
	public String getRequestMethod() {
		// Http compares this case-insensitively with "POST" to decide whether onWrite is called.
		return "GET";
	}

	public boolean getFollowRedirects() {
		return true;
	}

	// POST 时写入请求数据
	public abstract void onWrite(OutputStream outputStream);

	public OutputStream getOutputStream() {
		return null;
	}
}
