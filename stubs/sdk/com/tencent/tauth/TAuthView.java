// Stand-in for the Tencent Open SDK (com.tencent.tauth), for running this app without it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The QQ sign-in screen. It signs in as Tencent.signInAs and broadcasts the result with action
 * "com.tencent.auth.BROWSER": access_token and expires_in (seconds) for a known account, error
 * and error_description for an unknown one. A null signInAs is the user closing the screen, which
 * broadcasts nothing.
 */
public class TAuthView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = Tencent.signInAs;
		if (account != null) {
			Intent result = new Intent("com.tencent.auth.BROWSER");
			String token = Tencent.ACCOUNTS.get(account);
			if (token != null) {
				result.putExtra("access_token", token);
				result.putExtra("expires_in", String.valueOf(Tencent.TOKEN_LIFETIME));
			} else {
				result.putExtra("error", "-1");
				result.putExtra("error_description", "unknown account " + account);
			}
			sendBroadcast(result);
		}
		// Finishes at once with no login page, unlike the SDK's screen.
		finish();
	}
}
