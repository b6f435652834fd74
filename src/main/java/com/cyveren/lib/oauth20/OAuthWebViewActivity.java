/*
 * Shows an OAuth authorize page in a WebView that the subclass supplies, and watches its
 * navigation for the redirect URL. onCreate reads the authorize and redirect URLs from the
 * launching intent. The first onResume builds the WebView, clears cookies and loads the authorize
 * URL. When a URL starting with the redirect URL is about to be followed or starts loading,
 * handleRedirectUrl sets RESULT_OK with that URL and the activity finishes, returning it to the
 * startActivityForResult caller. onShowProgress and onDismissProgress are empty hooks for
 * subclasses.
 */
package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyveren.lib.util.Logger;

public abstract class OAuthWebViewActivity extends Activity {

	public static final String KEY_AUTHORIZE_URL = "authorize_url_key";
	public static final String KEY_REDIRECT_URL = "redirect_url_key";

	public static final int REQUEST_AUTHORIZE_CODE = 23968;

	private String authorizeUrl;
	private String redirectUrl;

	private WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		authorizeUrl = getIntent().getStringExtra(KEY_AUTHORIZE_URL);
		// The redirect URL is optional, but without it no redirect check matches, and the activity
		// ends only through the back key or an external scheme.
		if (getIntent().hasExtra(KEY_REDIRECT_URL)) {
			redirectUrl = getIntent().getStringExtra(KEY_REDIRECT_URL);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null guard means a later resume does not clear cookies again or reload the page.
		if (webView == null) {
			webView = getWebView();
			setUpWebView(webView);
		}
		// If getWebView returns null, every resume fails here with a NullPointerException.
		if (webView == null) {
			throw new NullPointerException("WebView not found!");
		}
	}

	private void setUpWebView(final WebView webView) {
		// Remove cookies to ensure the the authorization process start from a
		// clean state
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		CookieManager.getInstance().removeAllCookie();

		// Set default webview settings
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// Register our own WebViewClient to handle redirects
		webView.setWebViewClient(new OAuth20WebViewClient());

		webView.loadUrl(authorizeUrl);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		// Extends OAuth20WebViewClient, whose onPageStarted still catches the redirect.
		webView.setWebViewClient(new OAuth20WebViewClient() {

			@Override
			public void onLoadResource(final WebView view, final String url) {
				Logger.e("onLoadResource : " + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Redirect URLs go to the parent method, which stores the result and finishes the
				// activity.
				if (redirectUrl != null && url.startsWith(redirectUrl)) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				boolean needDisableProcess = true;
				// Any URL not starting with "http", such as "mailto:x", is opened with ACTION_VIEW
				// and this activity finishes without setting a result.
				if (!url.startsWith("http") && !url.startsWith("https")) {
					// Non-web schemes are handed to an external app
					try {
						final Uri uri = Uri.parse(url);
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(uri);
						startActivity(i);
						finish();
					} catch (final Exception e) {
						// When no app can take the intent, false lets the WebView try the URL
						// itself.
						needDisableProcess = false;
					}
				} else {
					// Web URLs load explicitly in this same view, and returning true stops the
					// WebView from loading them a second time.
					webView.loadUrl(url);
				}
				return needDisableProcess;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {

				super.onPageFinished(view, url);
			}
		});
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back stops loading and finishes with no result set, so the caller gets RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null) {
				webView.stopLoading();
			}
			onDismissProgress();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onShowProgress() {
	};

	protected void onDismissProgress() {
	};

	protected abstract WebView getWebView();

	protected void handleRedirectUrl(final WebView view, final String url) {
		// We have to wait for the CookieManager to flush the cookies to
		// the
		// persistent store.
		CookieSyncManager.getInstance().sync();
		final Intent resultIntent = new Intent();
		// The full redirect URL, query included, is returned under "access_token_url"; nothing is
		// parsed here.
		resultIntent.putExtra("access_token_url", url);
		setResult(RESULT_OK, resultIntent);
	}

	private class OAuth20WebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Logger.e("shouldOverrideUrlLoading URL: " + url);
			boolean needDisableProcess;
			if (redirectUrl != null && url.startsWith(redirectUrl)) {
				handleRedirectUrl(view, url);
				onDismissProgress();
				finish();
				needDisableProcess = true;
			} else {
				view.loadUrl(url);
				needDisableProcess = true;
			}
			return needDisableProcess;
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.e("onReceivedError URL: " + errorCode + "  " + description);
			// The hook is wrapped so that an exception in a subclass's progress handling cannot
			// escape the WebView callback.
			try {
				onDismissProgress();
			} catch (final Exception e) {
			}

		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			Logger.e("onPageStarted URL: " + url);
			if (redirectUrl != null && url.startsWith(redirectUrl)) {
				// Stopping first keeps the redirect target from being fetched or shown before the
				// result is set.
				view.stopLoading();
				onDismissProgress();
				handleRedirectUrl(view, url);
				finish();
			} else {
				super.onPageStarted(view, url, favicon);
				// Progress shows on every non-redirect page start and is dismissed in
				// onPageFinished or onReceivedError.
				onShowProgress();
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			webView.setVisibility(View.VISIBLE);
			Logger.e("onPageFinished URL: " + url);
			try {
				onDismissProgress();
			} catch (final Exception e) {
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			Logger.e("onReceivedSslError URL: " + error.getPrimaryError() + "  ");
			// Cancelling means a page with a certificate error is not loaded at all.
			handler.cancel();
		}

	}
}
