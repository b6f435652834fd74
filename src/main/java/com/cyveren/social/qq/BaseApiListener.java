/*
 * Adapts the Tencent SDK's IRequestListener callbacks to one IUiListener. A successful response
 * passes unchanged to onComplete, and every failure callback, whatever its exception type, becomes
 * onError(null), so the UI listener never receives the exception or the state object.
 */
package com.cyveren.social.qq;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApiListener implements IRequestListener {

	/**
	 * Must be non-null, because every callback dereferences it and the constructor does not check
	 * it.
	 */
	private IUiListener mIUiListener;

	public BaseApiListener(IUiListener mIUiListener) {
		super();
		this.mIUiListener = mIUiListener;
	}

	@Override
	public void onComplete(JSONObject response, Object state) {
		mIUiListener.onComplete(response);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		// The exception and state are dropped here, as in each error callback below, so the UI
		// listener cannot tell which failure occurred.
		mIUiListener.onError(null);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		mIUiListener.onError(null);
	}

	@Override
	public void onJSONException(JSONException e, Object state) {
		mIUiListener.onError(null);
	}

	@Override
	public void onConnectTimeoutException(ConnectTimeoutException e,
			Object state) {
		mIUiListener.onError(null);
	}

	@Override
	public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
		mIUiListener.onError(null);
	}

	@Override
	public void onUnknowException(Exception e, Object state) {
		mIUiListener.onError(null);
	}

	@Override
	public void onHttpStatusException(HttpStatusException e, Object state) {
		mIUiListener.onError(null);
	}

	@Override
	public void onNetworkUnavailableException(NetworkUnavailableException e,
			Object state) {
		mIUiListener.onError(null);
	}

}
