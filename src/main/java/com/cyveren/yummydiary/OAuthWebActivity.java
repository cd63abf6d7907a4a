/*
 * Hosts the OAuth web flow of OAuthWebViewActivity in layout a_web, supplying its WebView and
 * showing a spinner dialog while the base class reports progress. The login channel comes from the
 * KEY_OAUTH_CHANNEL extra, one of the OAUTH_ constants, and is 0 when the extra is missing.
 */
package com.cyveren.yummydiary;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;

public class OAuthWebActivity extends OAuthWebViewActivity {

    public static final int OAUTH_WEIBO = 1;
    public static final int OAUTH_QZONE = 2;
    public static final int OAUTH_RENREN = 3;

    public static final String KEY_OAUTH_CHANNEL = "key_oauth_channel";

    private ProgressDialog mProgressDialog;
    private int channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_web);
        channel = getIntent().getIntExtra(KEY_OAUTH_CHANNEL, 0);
    }

    @Override
    protected void onShowProgress() {
        Logger.e("onShowProgress");
        super.onShowProgress();
        try {
            // A new dialog is created only when none is showing, so repeated progress calls do not
            // stack dialogs; it can be cancelled, and cancelling does nothing else.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = ProgressDialog.show(this, "", "OAuth.....");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
            // Exceptions are swallowed so that closing a dialog whose window is already gone
            // cannot crash the activity.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected WebView getWebView() {
        return (WebView) findViewById(R.id.web_view);
    }

}
