// Stand-in for the Tencent Open SDK (com.tencent.tauth.http), for running this app without it.
package com.tencent.tauth.http;

public interface Callback {

	void onSuccess(Object obj);

	void onFail(int ret, String msg);
}
