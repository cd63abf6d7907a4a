/*
 * Holds the app-wide request configuration and one factory method per server endpoint. setConfig
 * reads the host, client id and channel from the manifest meta-data, plus version and device
 * details, into static fields and builds the shared header Param; getHeader runs it lazily on
 * first use. Each factory starts from a fresh getPostParam body, adds its endpoint fields and
 * wraps it in a CyverenProtocol, or a CyverenUploadProtocol for the profile photo, aimed at HOST
 * plus a path. The static fields keep their defaults until setConfig has run.
 */
package com.cyveren.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.UploadPicProtocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.common.Common;

import java.util.ArrayList;
import java.util.List;

public class CyverenWebAPI {
	public static int CLIENT_ID = 0;

	public static String HOST = "";

	public static String CHANNEL = "";
	public static String VER = "";
	public static String versionName = "";
	public static String MODULE = "";
	public static String SDK = "";
	public static String imei = "";
	public static String mac = "";

	protected static Param headerParm = null;

	/**
	 * Throws NullPointerException when the package lookup fails or the app has no meta-data
	 * bundle; a single missing key does not throw, it leaves the field null, or 0 for CLIENT_ID.
	 */
	public static void setConfig(Context context) throws NullPointerException {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			CHANNEL = bundle.getString("UMENG_CHANNEL");
			HOST = bundle.getString("HOST");
			CLIENT_ID = bundle.getInt("CLIENT_ID");
		} catch (NameNotFoundException e) {
			throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
		} catch (NullPointerException e) {
			throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
		}
 
		try {
			// A failed MAC lookup is ignored, keeping the previous value, which starts empty.
			mac = Common.getMacAddress(context);
		} catch (Exception e1) {
		}

		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Dots are stripped, so version name 2.3.1 becomes 231.
			VER = versionName.replace(".", "");
		} catch (NameNotFoundException e) {
			Logger.w(e);
		}

		imei = Device.getInstance(context).getTelephonyManager().getDeviceId();
		MODULE = Build.MODEL;
		SDK = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;

		DisplayMetrics dm = Device.getInstance(context).getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		dm.toString();
		// Resolution is height then width, e.g. 1920*1080 on a 1080x1920 portrait screen; the dpi
		// header carries the density scale factor, such as 2.0, not densityDpi.
		String resolution = Device.getInstance(context).getDisplayMetrics().heightPixels + "*" + Device.getInstance(context).getDisplayMetrics().widthPixels;
		float density = Device.getInstance(context).getDisplayMetrics().density;

		// A new Param replaces the previous header set, so calling setConfig again refreshes every
		// value.
		headerParm = new Param();
		headerParm.append("client", CLIENT_ID + "").append("version", VER).append("device", MODULE).append("sdk", SDK).append("imei", imei)
				.append("channel", CHANNEL).append("mac", mac).append("resolution", resolution).append("dpi",density+"");

	}

	public static Protocol getAnalytics(Context context, String log) {
		return new CyverenProtocol(context, HOST + "/app/statistics/", getPostParam(context).append("log", log), getHeader(context), true, 0);
	}

	/**
	 * 获得Header头的参数
	 * 
	 * @param context
	 * @return
	 */
	public static Param getHeader(Context context) {
		// The first call builds the headers through setConfig, which can throw
		// NullPointerException; later calls hand the same Param instance to every request.
		if (headerParm != null) {
			return headerParm;
		} else {
			setConfig(context);
			return headerParm;
		}
	}

	/**
	 * 默认的POST参数
	 * 
	 * @param context
	 * @return
	 */
	protected static Param getPostParam(Context context) {
		// A new Param on each call keeps the fields one request appends out of the next request.
		return new Param().append("user_id", UserInfo.getInstance(context).userid).append("client", CLIENT_ID + "");
	}

	/**
	 * 交换应用列表
	 * 
	 * @param context
	 * @return
	 */
	public static Protocol getExchangeApkBean(Context context, int start, int max) {
		// start and max become path segments, e.g. start 20 and max 10 give
		// /pad/exchangeAPK/20/10.
		return new CyverenProtocol(context, HOST + "/pad/exchangeAPK" + "/" + start + "/" + max, getPostParam(context), getHeader(context), true,
				0);
	}

	/**
	 * 用户登录
	 * 
	 * @param context
	 * @param username
	 * @param passwd
	 * @param userid
	 * @return
	 */
	public static Protocol getLogin(Context context, String username, String passwd, String userid, String version, String device, String sdk,
			String imei) {
		// Credentials travel in the signed POST body, not in the URL.
		return new CyverenProtocol(context, HOST + "/user/signin", getPostParam(context).append("email", username).append("password", passwd)
				.append("user_id", userid), getHeader(context), true, 0);
	}

	/**
	 * 用户注册
	 */
	public static Protocol getUserRegist(Context context, String email, String password, String nick, int gender, String version, String device,
			String sdk, String imei) {
		return new CyverenProtocol(context, HOST + "/user/signup", getPostParam(context).append("email", email).append("password", password)
				.append("nick", nick), getHeader(context), true, 0);
	}

	/**
	 * 用户手机注册
	 */

	public static Protocol getUserRegist(Context context, String email, String mobile, String password, String nick, int gender, String virificationId) {
		// Mobile sign-up shares /user/signup with the email overload and differs only by the extra
		// mobile and vcode fields.
		return new CyverenProtocol(context, HOST + "/user/signup", getPostParam(context).append("email", email).append("mobile", mobile)
				.append("password", password).append("nick", nick).append("vcode", virificationId), getHeader(context), true, 0);
	}
	
	/**
	 * 提交意见信息
	 *
	 * @param email
	 * @param content
	 */
	public static Protocol getCommitFeedBack(Context context, String email, String content, String userid) {
		return new CyverenProtocol(context, HOST + "/user/addFeedback", getPostParam(context).append("email", email).append("comment", content).append("client", String.valueOf(CLIENT_ID)), getHeader(context), true, 0);
	}

	/**
	 * 设置头像，设置用户信息
	 */
	public static Protocol editUserInfo(Context context, String path, String nick, String gender, String birthday, int province, int city,
			String introduction) {
		List<FormFile> u = new ArrayList<FormFile>();
		// The photo is optional: an empty path, or an ImageItem constructor that throws, even an
		// Error, still sends the profile fields with no file part.
		if (path != null && path.length() > 0) {
			ImageItem i;
			try {
				i = new ImageItem(path, "user_photo");
				u.add(i);
			} catch (Exception e) {
				Logger.w(e);
			} catch (Error er) {
				Logger.w(er);
			}
		}
		Param p = new Param();
		p.append("userid", UserInfo.getInstance(context).userid);
		// An empty nick or introduction and a province or city of -1 are left out of the form;
		// gender and birthday are always sent.
		if (!Tools.isEmptyString(nick)) p.append("nick", nick);
		if (!Tools.isEmptyString(introduction)) p.append("introduction", introduction);
		p.append("gender", gender);
		if (province!=-1) p.append("province_id", province+"");
		if (city!=-1)  p.append("city_id", city+"");
		p.append("birthday", birthday);

		UploadPicProtocol up = new CyverenUploadProtocol(context, HOST + "/user/uploadUserPhoto", getPostParam(context).append(p),
				getHeader(context), u, true, 0);
		return up;
	}

	/**
	 * 激活软件
	 *
	 * @param context
	 * @param version
	 * @param device
	 * @param sdk
	 * @param imei
	 * @return
	 */
	public static Protocol getActive(Context context, String version, String device, String sdk, String imei) {
		String mac = "";
		try {
			// This local mac shadows the static field and stays empty if the lookup throws.
			mac = Common.getMacAddress(context);
		} catch (Exception e1) {
		}

		String code = "";
		try {
			ApplicationInfo ai;
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// The channel is read from manifest meta-data again here; a missing package or bundle
			// leaves it empty.
			code = bundle.getString("UMENG_CHANNEL");
		} catch (NameNotFoundException e) {
		} catch (NullPointerException e) {
		}

		return new CyverenProtocol(context, HOST + "/pad/active/", getPostParam(context).append("client", CLIENT_ID + "").append("version", version)
				.append("device", device).append("sdk", sdk).append("imei", imei).append("channel", code).append("mac", mac), getHeader(context),
				true, 0);

	}

	/**
	 * 检测更新
	 *
	 * @param context
	 * @param ver
	 * @return
	 */

	public static Protocol checkUpdate(Context context, String ver) {

		return new CyverenProtocol(context, HOST + "/pad/chkUpgrade/", getPostParam(context).append("version", ver)
				.append("client", "" + CLIENT_ID), getHeader(context), true, 0);
	}

	/**
	 * 系统通知
	 * 
	 * @param context
	 * @return
	 */
	public static Protocol getSystemNotification(Context context) {
		// Failures here are not uploaded to ErrorLog, since CyverenProtocol.onException skips URLs
		// containing app/broadcast.
		return new CyverenProtocol(context, HOST + "/app/broadcast/", getPostParam(context).append("client", "" + CLIENT_ID),
				getHeader(context), true, 0);
	}

	/**
	 * 获取注册验证码
	 */
	public static Protocol getMobileRegistVerifyCode(Context context, String mobile) {
		return new CyverenProtocol(context, HOST + "/user/verifymobile", getPostParam(context).append("mobile", mobile), getHeader(context),
				true, 0);
	}

	/**
	 * 找回密码验证码
	 */

	public static Protocol getResetPasswordVerifyCode(Context context, String email) {
		// Reset codes are requested by email, while resetPassword identifies the account by
		// mobile.
		return new CyverenProtocol(context, HOST + "/user/verify", getPostParam(context).append("email", email), getHeader(context),
				true, 0);
	}
	
	/**
	 * 重置密码
	 */

	public static Protocol resetPassword(Context context, String mobile, String verification_code, String new_password) {
		return new CyverenProtocol(context, HOST + "/user/resetpwd", getPostParam(context).append("mobile", mobile)
				.append("vcode", verification_code).append("password", new_password), getHeader(context), true, 0);
	}
	

}
