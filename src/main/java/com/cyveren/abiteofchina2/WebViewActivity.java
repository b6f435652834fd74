/*
 * Shows a web page named in the intent extras inside a WebView, with a title bar, a close button
 * and a hand-drawn progress strip. onCreate reads the URL and decides whether to sign it through
 * ProtocolHelper. It then configures the WebView and its clients and loads the URL. Navigations on
 * the bridge scheme are decoded in parseJS and passed to a JSApi, but only when isTrustedHost
 * accepts the current page. Other http links load in place, and anything else goes to an outside
 * app through ACTION_VIEW. The back-key listener, onActivityResult and onDestroy all use the same
 * JSApi instance.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.js.JSApi;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.webapi.ProtocolHelper;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    private String title;
    private String url;
    private WebView webView;
    /**
     * The two halves of the progress strip; progress() moves the boundary between them by calling
     * layout() on each directly.
     */
    private LinearLayout progressedPast;
    private LinearLayout progressFuture;
    private View progressBack;

    /**
     * Whether url is signed before loading; the own-site host check sets it first, and the
     * web_view_sign extra then overrides it if present.
     */
    private boolean sign = false;

    private JSApi jsApi;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_webview);
        setSwipeBackEnable(false);

        progressBack = findViewById(R.id.progress_back);
        progressedPast = (LinearLayout) findViewById(R.id.progress_past);
        progressFuture = (LinearLayout) findViewById(R.id.progress_future);

        Bundle bundle = getIntent().getExtras();

        // If Tools.isEmptyString judges web_view_url empty, a toast is shown and the screen
        // finishes; the return keeps the rest of onCreate from running after finish().
        url = getIntent().getExtras().getString("web_view_url");
        Logger.e("原url : " + url);
        if (Tools.isEmptyString(url)) {
            Toast.makeText(getApplicationContext(), "没有指定地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // The host is lower-cased with Locale.US so the exact comparison in isOwnSite does not
        // depend on the device locale, which in Turkish would map 'I' to a dotless i. A URL with
        // no host leaves sign false.
        String host = Uri.parse(url).getHost();
        if (host != null) {
            host = host.toLowerCase(Locale.US);
            if (isOwnSite(host)) {
                sign = true;
            }
        }

        // An explicit extra wins over the host check either way, so a caller can force signing for
        // another host or turn it off for the own site.
        if (bundle.containsKey("web_view_sign"))
            sign = bundle.getBoolean("web_view_sign");

        // url is replaced by its signed form, and isTrustedHost later reads the start host from
        // this value.
        if (sign) {
            url = ProtocolHelper.getSignUrl(getApplicationContext(), url);
            Logger.e("登录url : " + url);
        }


        title = getIntent().getExtras().getString("web_view_title");

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView back = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        // INVISIBLE keeps the back view's space in the title bar while showing nothing and taking
        // no taps.
        back.setVisibility(View.INVISIBLE);
        titleBar.addLeftView(back);
        TextView txtTitle = (TextView) View.inflate(applicationContext,R.layout.v_title_text, null);
        txtTitle.setText(title);
		titleBar.addLeftView(txtTitle);

        TextView close = new TextView(this);
        close.setBackgroundResource(R.drawable.btn_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addRightView(close);

        webView = (WebView) findViewById(R.id.web_view);
        // Passing true also clears cached files on disk, not just memory, before the settings are
        // applied.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // When back is released, the page is notified through jsApi.onEvent(0, null). If
        // jsApi.pressKeyEnable() is false, the event is consumed here; otherwise returning false
        // lets back proceed normally. jsApi is assigned below, still inside onCreate, before any
        // key can arrive.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    jsApi.onEvent(0, null);
                    if (!jsApi.pressKeyEnable())
                        return true;
                }
                return false;
            }
        });
        jsApi = new JSApi(this, webView, LoginActivity.class);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.e("onLoadResource : " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.e("shouldOverrideUrlLoading : " + url);
                // Bridge URLs are always consumed so the WebView never tries to load the scheme.
                // They are only acted on when the current page, view.getUrl(), passes
                // isTrustedHost; that is the page on screen, not the bridge URL itself.
                if (url.startsWith("cyveren-js://")) {
                    if (isTrustedHost(view.getUrl())) {
                        parseJS(url);
                    }
                    return true;
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    progress(0);
                    webView.loadUrl(url);
                    return true;
                } else {
                    // Any other scheme is handed to whichever app handles ACTION_VIEW, and this
                    // screen then closes. If no app accepts it, startActivity throws before
                    // finish(), and returning false gives the URL back to the WebView.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.e("onPageStarted Url : " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.e("onPageFinished Url : " + url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The message is only logged; returning false leaves the alert to the WebView's
                // default handling.
                Logger.e("js alert: " + message);
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Besides the reset to 0 on link clicks, every load progress update reaches the
                // strip through here.
                progress(newProgress);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                Logger.e("onJsBeforeUnload : " + url);
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Logger.e("onJsConfirm : " + url);
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Logger.e("onJsPrompt : " + url);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsTimeout() {
                Logger.e("onJsTimeout : ");
                return super.onJsTimeout();
            }
        });
        // Downloads are not handled in the app: the file URL goes to an ACTION_VIEW handler, and
        // unlike the link case this screen stays open.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        webView.loadUrl(url);
    }


    /**
     * Example: with progressBack 720 px wide and newProgress 40, baseLeft is 720*40/100 = 288. The
     * past bar then spans from its left edge to left+288, and the future bar starts there and
     * keeps its right edge. Multiplying before dividing keeps integer division from returning 0.
     * getWidth() is 0 before the first layout, so early calls give no split.
     */
    private void progress(int newProgress) {
        if (newProgress == 100) {
            progressBack.setVisibility(View.GONE);
        } else {
            progressBack.setVisibility(View.VISIBLE);
        }


        int width = progressBack.getWidth();
        int baseLeft = width * newProgress / 100;

        progressedPast.layout(progressedPast.getLeft(), progressedPast.getTop(),
                progressedPast.getLeft() + baseLeft, progressedPast.getBottom());

        progressFuture.layout(progressedPast.getLeft() + baseLeft, progressFuture.getTop(),
                progressFuture.getRight(), progressFuture.getBottom());
    }


    /**
     * Nothing to release here; jsApi and the WebView are released in onDestroy.
     */
    @Override
    public void free() {

    }

    /**
     * Only a page on the host this screen was opened with, or on the maker's own site, may call
     * the bridge; a link followed to another site may not.
     */
    private boolean isTrustedHost(String pageUrl) {
        // The page host is compared with the start URL's host ignoring case, but it is lower-cased
        // with Locale.US before isOwnSite because that check compares exactly.
        if (pageUrl == null) return false;
        String host = Uri.parse(pageUrl).getHost();
        if (host == null) return false;
        return host.equalsIgnoreCase(Uri.parse(url).getHost()) || isOwnSite(host.toLowerCase(Locale.US));
    }

    /** Whether a lower-case host is the maker's own site, whose pages are signed and trusted. */
    private static boolean isOwnSite(String host) {
        // Matches the bare domain or any subdomain; the leading dot in the suffix stops a
        // different host that merely ends in the same letters from matching.
        return host.equals("cyveren.com") || host.endsWith(".cyveren.com");
    }

    /**
     * Drops the scheme prefix, URL-decodes the rest and parses it as one JSON object for
     * jsApi.parseMessage. The one-argument decode uses the platform default charset and turns '+'
     * into a space. Bad encoding or invalid JSON is logged and dropped, so a malformed message
     * never reaches jsApi.
     */
    private void parseJS(String url) {
        String scheme = "cyveren-js://";
        String message = url.substring(scheme.length());
        try {
            String s = URLDecoder.decode(message);
            JSONObject json = new JSONObject(s);
            Logger.e(json.toString());
            jsApi.parseMessage(json);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Only passes through; back handling for the page is done by the WebView's own key listener
     * set in onCreate.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // jsApi, which was built around the WebView, is released first. The view is then hidden,
        // emptied and cleared before destroy(). Any exception is logged so super.onDestroy() still
        // runs.
        try {
            jsApi.free();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.clearView();
            webView.destroy();
            webView = null;
            System.gc();
        } catch (Exception e) {
            Logger.w(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to jsApi and super is not called, so screens the bridge launches
        // report back through it.
        jsApi.onActivityResult(requestCode, resultCode, data);
    }
}
