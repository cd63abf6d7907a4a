package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyveren.js.JSApi;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import org.json.JSONObject;

/**
 * Shows the page of "web_view_url" with JSApi bound to it. The page posts its JSON messages
 * through the "CyverenJSApi" interface (CyverenJSApi.postMessage(text)); the title is
 * "web_view_title", or the page's own title when that is absent.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private JSApi jsApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_web);
        final String title = getIntent().getStringExtra("web_view_title");
        if (!Tools.isEmptyString(title)) {
            setTitle(title);
        }
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (Tools.isEmptyString(title) && pageTitle != null) {
                    setTitle(pageTitle);
                }
            }
        });
        jsApi = new JSApi(this, webView);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String message) {
                // JS calls arrive on a WebView thread; JSApi works on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jsApi.parseMessage(new JSONObject(message));
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        }, "CyverenJSApi");
        String url = getIntent().getStringExtra("web_view_url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A page that takes the back key hears of it; otherwise back walks the history first.
            if (!jsApi.pressKeyEnable()) {
                jsApi.onEvent(JSApi.EVENT_BACK_KEY_PRESSED, null);
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        jsApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean needLogin() {
        return false;
    }

    @Override
    public void free() {
        if (jsApi != null) {
            jsApi.free();
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
