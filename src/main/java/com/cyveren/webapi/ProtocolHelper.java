/*
 * Signs requests: signParam adds a random sign_ran and a code signature to POST parameters, and
 * getSignUrl appends a signed set of device and user fields to a URL for logged-in users. Both
 * join name=value pairs sorted by name, hash them with Tools.MD5encode together with a fixed key,
 * and pass the result to createSign, which turns an MD5 digest into a 16-character hex excerpt.
 */
package com.cyveren.webapi;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.apache.http.NameValuePair;

public class ProtocolHelper {

	private static Random random = new SecureRandom();

	/**
	 * 对Post参数进行排序并签名
	 * 
	 * @param p
	 */
	public static Param signParam(String url, Param p) {
		// A fresh random salt per call makes each signature differ even for identical parameters.
		p.append("sign_ran", Tools.MD5encode(String.valueOf(random.nextInt())));
		ArrayList<NameValuePair> nv = p.toList();

		// Sorting by name with String.compareTo makes the signed string independent of insertion
		// order; it is case-sensitive, so uppercase names sort before lowercase ones.
		Collections.sort(nv, new Comparator<NameValuePair>() {

			@Override
			public int compare(NameValuePair object1, NameValuePair object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});

		StringBuilder sb = new StringBuilder();
		int size = nv.size();
		for (int i = 0; i < size; i++) {
			NameValuePair nameValue = nv.get(i);
			String key = nameValue.getName();
			String value = nameValue.getValue();
			sb.append(key + "=" + value);
			if (i < size - 1) {
				sb.append("&");
			}
		}
		Logger.e("升序后参数 : " + sb.toString());
		// The URL is folded in as its hash, so the same parameters signed for another endpoint
		// give a different code.
		sb.append("&url=" + Tools.MD5encode(url));
		Logger.e("增加url后 : " + sb.toString());
		sb.append("&p=YOUR_POST_SIGN_KEY");
		String sign = createSign(Tools.MD5encode(sb.toString()));
		Logger.e("生成的签名 : " + sign);
		// code is appended after signing, so it is not part of its own input.
		p.append("code", sign);
		return p;

	}

	/**
	 * 生成签名
	 * 
	 * @param param
	 * @return
	 */
	private static String createSign(String param) {
		StringBuffer result = new StringBuffer();
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}

		try {
			md5.update(param.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {

		}
		byte[] digest = md5.digest();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xFF turns a negative byte into 0-255, e.g. -85 becomes 0xAB, which
			// prints as 'a' then 'b'.
			int x = digest[i] & 0xFF;
			int h = x >>> 4; // 把高四位右移到低四位，然后取低四位
			int l = x & 0x0F; // 取低四位

			// 把数字转换为字符，0-9直接对应字符0-9，而最终表示的十六进制字符串是这里的字符
			h = (h < 10) ? 48 + h : 87 + h; // 0-9直接加48得到相应字符，而a-f经过计算应该是这个。
			result.append((char) h);
			l = (l < 10) ? 48 + l : 87 + l;
			result.append((char) l);
		}

		// The 16-byte digest gives 32 hex characters; indices 5 to 20 keep 16 of them.
		return result.toString().substring(5, 21);
	}
	
	public static String getSignUrl(Context context, String url) {
		
		// Without a login the URL is returned unchanged, with no signing fields.
		if (!UserInfo.getInstance(context).hasLogin()) {
			return url;
		}

		String VER = "";
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			VER = versionName.replace(".", "");
			// Only the first three characters of the dot-stripped version are kept, e.g. 2.3.10
			// gives 231; a version shorter than three characters after stripping makes substring
			// throw.
			VER = VER.substring(0, 3);
		} catch (NameNotFoundException e) {
			Logger.w(e);
		}
		String imei = Device.getInstance(context).getTelephonyManager().getDeviceId();
		String MODULE = Build.MODEL;
		String SDK = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;

		// Seconds since the epoch, so the signature changes from one second to the next.
		int timestamp = (int) (System.currentTimeMillis() / 1000);

		Param p1 = new Param();
		p1.append("device", MODULE).append("imei", imei).append("sdk", SDK).append("timestamp", timestamp + "")
				.append("user_id", UserInfo.getInstance(context).userid).append("version", VER);

		ArrayList<NameValuePair> nv = p1.toList();

		Collections.sort(nv, new Comparator<NameValuePair>() {

			@Override
			public int compare(NameValuePair object1, NameValuePair object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});

		StringBuilder sb1 = new StringBuilder();
		int size = nv.size();
		for (int i = 0; i < size; i++) {
			NameValuePair nameValue = nv.get(i);
			String key = nameValue.getName();
			String value = nameValue.getValue();
			sb1.append(key + "=" + value);
			if (i < size - 1) {
				sb1.append("&");
			}
		}

		// The same pairs are joined again in descending name order, and each ordering is hashed
		// separately before the final hash.
		Collections.reverse(nv);
		StringBuilder sb2 = new StringBuilder();
		for (int i = 0, c = nv.size(); i < c; i++) {
			NameValuePair nameValue = nv.get(i);
			String key = nameValue.getName();
			String value = nameValue.getValue();
			sb2.append(key + "=" + value);
			if (i < c - 1) {
				sb2.append("&");
			}
		}
		StringBuilder sb = new StringBuilder();

		sb.append(Tools.MD5encode(sb1.toString()));
		sb.append("&" + Tools.MD5encode(sb2.toString()));
		sb.append("&p=YOUR_URL_SIGN_KEY");

		String sign3 = createSign(Tools.MD5encode(sb.toString()));
		p1.append("clientkey", sign3);
		// aggressive is added after clientkey is computed, so it is not covered by the signature.
		p1.append("aggressive", "YOUR_AGGRESSIVE_KEY");

		Param nParam = new Param();
		ArrayList<NameValuePair> mp = p1.toList();
		for (int i = 0; i < mp.size(); i++) {
			String v = mp.get(i).getValue();
			String k = mp.get(i).getName();
			nParam.append(k, URLEncoder.encode(v));
		}
		// Appends with & when the URL already has a query string, otherwise starts one with ?.
		if (url.contains("?")) {
			url = url + "&" + nParam.toString();
		} else {
			url = url + "?" + nParam.toString();
		}
		return url;
	}

}
