// Stand-in for the Evernote Android SDK (com.evernote), for running this app without it.
package com.evernote.client.oauth.android;

import android.app.Activity;

import com.evernote.edam.notestore.NoteStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Evernote sign-in (OAuth 1.0a) through a stand-in service with no network. ACCOUNTS holds the
 * accounts the service knows (user name to auth token) and signInAs is the account the user picks
 * on the authorize page; null means the user closes the page.
 */
public class EvernoteSession {

	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	public static String signInAs;

	/**
	 * What the authorize page tells: access allowed, the page closed, or an error on the page.
	 */
	public interface AuthListener {
		void onAuthorized();

		void onCancel();

		void onError(String message);
	}

	private String allowedAccount;

	/**
	 * The key and secret are ignored here; the SDK signs its OAuth requests with them.
	 */
	public EvernoteSession(String consumerKey, String consumerSecret) {
	}

	/**
	 * Shows the authorize page for the user's consent.
	 */
	public void authenticate(Activity activity, AuthListener listener) {
		// No page is shown here; the listener runs before authenticate returns.
		allowedAccount = null;
		String account = signInAs;
		if (account == null) {
			listener.onCancel();
		} else if (!ACCOUNTS.containsKey(account)) {
			listener.onError("unknown account " + account);
		} else {
			allowedAccount = account;
			listener.onAuthorized();
		}
	}

	/**
	 * Trades the consent for the account's auth token, once; null when there is none to trade.
	 * Blocking in the real SDK.
	 */
	public String completeAuthentication() {
		String account = allowedAccount;
		allowedAccount = null;
		return account == null ? null : ACCOUNTS.get(account);
	}

	public NoteStore createNoteStore() {
		return new NoteStore();
	}
}
