// Stand-in for the Tencent Open SDK (com.tencent.tauth), for running this app without it.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
