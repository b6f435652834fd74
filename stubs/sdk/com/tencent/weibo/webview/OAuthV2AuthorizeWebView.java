// Stand-in for the Tencent Weibo Java SDK (com.tencent.weibo), for running this app without it.
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.HashMap;
import java.util.Map;

/**
 * The Tencent Weibo sign-in page, started for a result with the app's OAuthV2 as the extra
 * "oauth". ACCOUNTS holds the accounts the service knows (open id to access token) and signInAs is
 * the account the user picks; null means the user closes the page (RESULT_CANCELED). Otherwise
 * the page ends with RESULT_CODE and the OAuthV2 back: granted (status 0) for a known account,
 * refused (status 2) for an unknown one.
 */
public class OAuthV2AuthorizeWebView extends Activity {

	public static final int RESULT_CODE = 2;

	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	public static String signInAs;

	// Lifetime of a granted token in seconds (7 days).
	static final long TOKEN_LIFETIME = 604800;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = signInAs;
		if (account == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		String token = ACCOUNTS.get(account);
		if (token == null) {
			oAuth.setStatus(2);
		} else {
			oAuth.setAccessToken(token);
			oAuth.setExpiresIn(String.valueOf(TOKEN_LIFETIME));
			oAuth.setOpenid(account);
			oAuth.setStatus(0);
		}
		setResult(RESULT_CODE, new Intent().putExtra("oauth", oAuth));
		finish();
	}
}
