/*
 * Logs a user in through the web API and copies the returned profile into the shared UserInfo
 * singleton. login() collects the app version, stored user id and device details and sends them
 * with the credentials. On a parsed UserLoginBean it calls save() and then the LoginListener, if
 * one is set. save() fills UserInfo fields, persists them, then persists each count through its
 * own setter. Failures reach the listener as the server's message or a generic network string.
 */
package com.cyveren.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.UserLoginBean;

import java.io.Serializable;

public class LoginModel implements Serializable{
	private static final long serialVersionUID = 3012539799130732661L;
	private Context context;
	private LoginListener loginListener;
	private String email;
	private String mobile;
	private String password;

	public interface LoginListener {

		public void onSuccess(String uid);

		public void onFailed(String errorMsg);
	}

	public LoginModel(Context context) {
		this(context, null, null, null, null);
	}

	public LoginModel(Context context, String email, String mobile, String password,
			LoginListener loginListener) {
		this.context = context;
		this.mobile = mobile;
		this.email = email;
		this.password = password;
		this.loginListener = loginListener;
	}

	/**
	 * 保存用户信息到本地
	 * @param bean
	 */
	public void save(UserLoginBean bean) {
		// Most fields are copied only when the server sent a non-empty value, so a blank field
		// keeps the previously stored one.
		if (!Tools.isEmptyString(bean.user_id))
			UserInfo.getInstance(context).userid = bean.user_id;
		// The email this model was built with wins over the returned one; bean.email is used only
		// when this model has none.
		if (!Tools.isEmptyString(email))
			UserInfo.getInstance(context).email = email;
		else if (!Tools.isEmptyString(bean.email))
			UserInfo.getInstance(context).email = bean.email;
		if (!Tools.isEmptyString(bean.nick))
			UserInfo.getInstance(context).nick = bean.nick;
		if (!Tools.isEmptyString(password))
			UserInfo.getInstance(context).password = password;
		if (!Tools.isEmptyString(bean.user_photo))
			UserInfo.getInstance(context).userPhoto = bean.user_photo;
		if (!Tools.isEmptyString(bean.user_large_photo))
			UserInfo.getInstance(context).user_large_photo = bean.user_large_photo;
		if (!Tools.isEmptyString(bean.mobile))
			UserInfo.getInstance(context).mobile = bean.mobile;
		UserInfo.getInstance(context).gender = bean.gender + "";
		UserInfo.getInstance(context).verified = bean.verified;
		UserInfo.getInstance(context).setted_email = bean.setted_email;
		if (!Tools.isEmptyString(bean.sign))
			UserInfo.getInstance(context).sign = bean.sign;
		if (!Tools.isEmptyString(bean.user_cover))
			UserInfo.getInstance(context).userCover = bean.user_cover;
		if (!Tools.isEmptyString(bean.location))
			UserInfo.getInstance(context).location = bean.location;
		// Persists the fields set so far; the count setters below write their own keys, while fc,
		// set last, stays in memory until the next UserInfo.save.
		UserInfo.getInstance(context).save(context);
		UserInfo.getInstance(context).setUserFollowerCount(context, bean.followers_count);
		UserInfo.getInstance(context).setUserFriendsCount(context,
				bean.following_count);
		UserInfo.getInstance(context).setUserCreateRecipeCount(context,
				bean.recipes_count);
		UserInfo.getInstance(context).setUserDiaryCount(context,
				bean.diaries_count);
		UserInfo.getInstance(context).saveSocialTokens(bean.socialTokens);
		UserInfo.getInstance(context).fc = bean.fc;
	}

	/**
	 * 登录
	 */
	public void login() {
		String ver = "";
		try {
			PackageInfo pinfo;
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Dots are stripped, so versionName "2.3.1" is sent as "231"; if the package lookup
			// fails, ver stays empty and the request still goes out.
			ver = pinfo.versionName.replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(e);
		}
		
		String userid = UserInfo.getInstance(context).userid;
		// "0" is the value hasLogin() treats as logged out, so a first login sends this
		// placeholder.
		if (Tools.isEmptyString(userid))
			userid = "0";
		// A non-empty mobile takes priority; otherwise the email is sent as the login name.
		String login_param = TextUtils.isEmpty(mobile) ? email : mobile;
		Protocol p = CyverenWebAPI.getLogin(context, login_param, password, userid, ver,
				android.os.Build.MODEL, android.os.Build.VERSION.SDK + ","
						+ android.os.Build.VERSION.RELEASE,
				Device.getInstance(context).getTelephonyManager().getDeviceId());

		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			@Override
			public void onResult(Bean bean) {

				// Saving first means onSuccess reports the id just stored, or the earlier one if
				// the server returned none.
				save((UserLoginBean) bean);
				if (loginListener != null) 
					loginListener.onSuccess(UserInfo.getInstance(context).userid);
			}

			@Override
			public void onException(Exception e) {
				if (loginListener != null) {
					// Server-side errors pass their own message on; any other exception becomes
					// the generic network failure string.
					if (e instanceof WebAPIException) {
						loginListener.onFailed(e.getMessage());
					} else {
						loginListener.onFailed(context.getString(R.string.networkFailPoint));
					}
				}
			}
		});
	}

}
