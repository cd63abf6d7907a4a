/*
 * An Activity that runs an OAuth authorization page in a WebView and hands the redirect URL back
 * to its caller. It reads the authorize and redirect URLs from the launching Intent in onCreate.
 * On the first onResume it takes a WebView from the subclass, clears cookies and loads the
 * authorize URL. A private WebViewClient watches each navigation; the first URL that begins with
 * the redirect URL is passed to handleRedirectUrl, which sets RESULT_OK with that URL, and the
 * Activity finishes. Back cancels with RESULT_CANCELED, and subclasses may override the progress
 * hooks to show loading state.
 */
package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyveren.lib.util.Logger;

public abstract class OAuthWebViewActivity extends Activity {
	/**
	 * Intent extra keys the launcher must fill; the redirect value is matched as a URL prefix, not
	 * as an exact URL.
	 */
	public static final String KEY_REDIRECT_URL = "redirect_url_key";
	public static final String KEY_AUTHORIZE_URL = "authorize_url_key";
	public static final int REQUEST_AUTHORIZE_CODE = 239168;
	private String authorizeUrl;
	private String redirectUrl;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are required: redirectUrl is passed to String.startsWith for every
		// navigation, which throws on null.
		authorizeUrl = getIntent().getStringExtra(KEY_AUTHORIZE_URL);
		redirectUrl = getIntent().getStringExtra(KEY_REDIRECT_URL);
	}
	
	
	/**
	 * Called from the first onResume, so the subclass must have set its content view before then,
	 * usually in its own onCreate after calling super.
	 */
	protected abstract WebView getWebView();
	@Override
	protected void onResume() {
		super.onResume();
		// Setup runs only once, so a later resume keeps the current page instead of loading the
		// authorize URL again.
		if(webView==null){
			webView = getWebView();
			setUpWebView(webView);	
		}
		if (webView == null) {
			throw new NullPointerException("WebView not found!");
		}
	}

	private void setUpWebView(WebView webView) {
		// CookieSyncManager must exist before handleRedirectUrl calls getInstance().sync().
		// Cookies are cleared so that the login page never reuses an earlier session.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeAllCookie();
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		// The client must be installed before loadUrl, or the redirect could load without being
		// caught.
		webView.setWebViewClient(new OAuth20WebViewClient());
		webView.loadUrl(authorizeUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the flow: the load is stopped, progress is hidden and the result is
		// RESULT_CANCELED before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView!=null){
				webView.stopLoading();
			}
			onDismissProgress();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class OAuth20WebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.e("shouldOverrideUrlLoading");
			if (url.startsWith(redirectUrl)) {
				handleRedirectUrl(view, url);
				onDismissProgress();
				OAuthWebViewActivity.this.finish();
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.e("onPageStarted");
			// Catches a redirect that reaches the view without passing through
			// shouldOverrideUrlLoading; stopLoading keeps the redirect target from actually
			// loading.
			if (url.startsWith(redirectUrl)) {
				view.stopLoading();
				onDismissProgress();
				handleRedirectUrl(view, url);
				OAuthWebViewActivity.this.finish();
			} else {
				super.onPageStarted(view, url, favicon);
				onShowProgress();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Any finished page makes the WebView visible, so a subclass may keep it hidden until
			// the first page is ready.
			webView.setVisibility(View.VISIBLE);
			Logger.e("onPageFinished");
			// Exceptions thrown by the subclass hook are swallowed so the callback always reaches
			// super.
			try {
				onDismissProgress();
			} catch (Exception e) {
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.e("onReceivedError URL: " + errorCode + "  " + description);
			try {
				onDismissProgress();
			} catch (Exception e) {

			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.e("onReceivedSslError URL: " + error.getPrimaryError() + "  ");
			// cancel() aborts the load on any certificate error; the user is never offered the
			// choice to proceed.
			handler.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Default hooks do nothing; they are called around page loads, on back and at the redirect.
	 */
	protected void onShowProgress() {
	}

	protected void onDismissProgress() {
	};

	/**
	 * Puts the whole redirect URL, query included, under "access_token_url"; the caller must parse
	 * any code or token out of it. sync() flushes cookies set during login.
	 */
	protected void handleRedirectUrl(WebView view, String url) {
		CookieSyncManager.getInstance().sync();
		Intent intent = new Intent();
		intent.putExtra("access_token_url", url);
		setResult(RESULT_OK, intent);
	}
}
