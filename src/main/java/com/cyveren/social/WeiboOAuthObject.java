package com.cyveren.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.oauth20.OAuthWebViewActivity;
import com.cyveren.lib.util.Logger;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.yummydiary.OAuthWebActivity;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sina Weibo sign-in through the web OAuth page (implicit grant) for pages that share to Weibo. The
 * token goes to SinaWeibo, like the SDK sign-in's.
 */
public class WeiboOAuthObject {
	/** FragmentActivity takes only 16-bit request codes */
	private static final int REQUEST_CODE = (OAuthWebViewActivity.REQUEST_AUTHORIZE_CODE & 0xffff) + 1;
	private final Context context;
	private Runnable authorizedTask;

	public WeiboOAuthObject(Context appContext) {
		this.context = appContext;
	}

	public boolean isSessionKeyValid(Context c) {
		return SinaWeibo.isTokenCorrect(c);
	}

	public int getRequestCode() {
		return REQUEST_CODE;
	}

	/**
	 * Opens the authorize page in oauthActivity; onAuthorized is kept for runAuthorizeCallbackTask.
	 */
	public void startAuth(Activity a, Class<? extends Activity> oauthActivity, Runnable onAuthorized) {
		authorizedTask = onAuthorized;
		String redirect = SocialHttp.host() + "/sina/oauth2/default.html";
		Intent intent = new Intent(a, oauthActivity);
		intent.putExtra(OAuthWebViewActivity.KEY_AUTHORIZE_URL, SocialHttp.host() + "/sina/oauth2/authorize?client_id="
				+ SocialHttp.encode(WeiboHelper.CONSUMER_KEY) + "&response_type=token&display=mobile&redirect_uri="
				+ SocialHttp.encode(redirect));
		intent.putExtra(OAuthWebViewActivity.KEY_REDIRECT_URL, redirect);
		intent.putExtra(OAuthWebActivity.KEY_OAUTH_CHANNEL, OAuthWebActivity.OAUTH_WEIBO);
		a.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Takes the token, its lifetime and the user id from the redirect URL and keeps them. True when
	 * the user authorized.
	 */
	public boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
			return false;
		}
		Map<String, String> params = SocialHttp.redirectParams(data.getStringExtra("access_token_url"));
		String token = params.get("access_token");
		if (token == null || token.length() == 0) {
			return false;
		}
		AccessToken accessToken = new AccessToken(token, WeiboHelper.CONSUMER_SECRET);
		try {
			accessToken.setExpiresTime(params.get("expires_in"));
		} catch (NumberFormatException e) {
			return false;
		}
		SinaWeibo.setToken(accessToken);
		SinaWeibo.userId = params.get("uid");
		SinaWeibo.saveToken(context);
		return true;
	}

	/**
	 * Runs the task given to startAuth once, on a worker thread (it makes blocking calls).
	 */
	public void runAuthorizeCallbackTask() {
		Runnable task = authorizedTask;
		authorizedTask = null;
		if (task != null) {
			new Thread(task).start();
		}
	}

	/**
	 * Posts text with the picture at imageUrl (text only without one) and waits for the answer.
	 * Blocking.
	 */
	public void uploadPicUrl(Context c, String text, String imageUrl) {
		if (!SinaWeibo.isTokenCorrect(c)) {
			return; // silenceUpdateStatus would not answer
		}
		final CountDownLatch done = new CountDownLatch(1);
		WeiboHelper.silenceUpdateStatus(c, text, imageUrl, new AsyncWeiboRunner.RequestListener() {
			@Override
			public void onComplete(String response) {
				done.countDown();
			}

			@Override
			public void onIOException(IOException e) {
				Logger.w(e);
				done.countDown();
			}

			@Override
			public void onError(WeiboException e) {
				Logger.w(e);
				done.countDown();
			}
		});
		try {
			done.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
