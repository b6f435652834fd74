package com.cyveren.social.yunbiji;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the cloud note sign-in's callback (cyveren://com.cyveren.recipe.yunbiji?oauth_token=…&oauth_verifier=…)
 * that WebViewActivity hands on, gives its verifier to the helper, which tells the listener waiting, and closes.
 */
public class YunbijiCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used because this activity finishes at once and the helper
		// outlives it. A callback without oauth_verifier passes null.
		YunbijiHelper.getInstance(getApplicationContext()).getAccessToken(getIntent().getData().getQueryParameter("oauth_verifier"));
		finish();
	}
}
