/*
 * Supplies the layout and web view that the base OAuth web-view activity drives, and shows a
 * cancelable progress dialog between the base class's show-progress and dismiss-progress
 * callbacks.
 */
package com.cyveren.lib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;

public class OAuthWebActivity extends OAuthWebViewActivity {

    public final static String KEY_OAUTH_CHANNEL = "key_oauth_channel";

    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWebView looks up web_view in this layout, so the view can only be found after this
        // call.
        setContentView(R.layout.a_web);
    }


    @Override
    protected void onShowProgress() {
        Logger.e("onShowProgress");
        super.onShowProgress();
        try {
            // A new dialog is made only when none is showing, so repeated show callbacks do not
            // stack dialogs; any exception here is swallowed.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = ProgressDialog.show(this, "", "OAuth.....");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setProgressStyle(android.R.style.Theme_Translucent);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDismissProgress() {
        Logger.e("onDismissProgress");
        super.onDismissProgress();
        try {
            // The field is null until the first show callback, so a dismiss before any show does
            // nothing.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    protected WebView getWebView() {
        return (WebView)findViewById(R.id.web_view);
    }

}
