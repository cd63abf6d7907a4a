package com.cyveren.yummydiary.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: the one progress dialog, dialog builders, sizes, times, bitmaps, keyboard and
 * device checks.
 */
public class Common {
	/**
	 * The one progress dialog of the app; a new showProgress replaces it.
	 */
	private static ProgressDialog progressDialog;
	private static ProgressDialog loadingDialog;

	public static void showProgress(Context context, boolean cancelable) {
		showProgress(context, null, "请稍候...", cancelable);
	}

	public static void showProgress(Context context, String title, String message) {
		showProgress(context, title, message, true);
	}

	public static void showProgress(Context context, String title, String message, boolean cancelable) {
		dismissProgress();
		try {
			progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public static void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		progressDialog = null;
	}

	/**
	 * A loading dialog apart from the progress dialog, closed by cancleLoading.
	 */
	public static void showLoading(Context context, boolean cancelable) {
		cancleLoading();
		try {
			loadingDialog = ProgressDialog.show(context, null, "加载中...", true, cancelable);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public static void cancleLoading() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		loadingDialog = null;
	}

	public static AlertDialog.Builder builder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static int dp2Px(Context context, float dp) {
		return com.cyveren.lib.util.Common.dp2Px(context, dp);
	}

	public static int dp2Px(DisplayMetrics dm, float dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm) + 0.5f);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" as time since then: "刚刚", "5分钟前", "3小时前", "2天前"; a week or
	 * more ago gives the date. Text that does not parse comes back unchanged.
	 */
	public static String getRelativeTime(String time) {
		if (time == null) {
			return "";
		}
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
			long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
			if (seconds < 60) {
				return "刚刚";
			} else if (seconds < 3600) {
				return seconds / 60 + "分钟前";
			} else if (seconds < 24 * 3600) {
				return seconds / 3600 + "小时前";
			} else if (seconds < 7 * 24 * 3600) {
				return seconds / (24 * 3600) + "天前";
			}
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * The image file decoded to fit about width x height; null when it cannot be read.
	 */
	public static Bitmap transImage(Context context, String path, int width, int height) {
		return BitmapTools.getBitmap(path, width, height);
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * Sends the text by SMS in parts of 67 characters (a part of a long Chinese text), split here:
	 * SmsManager.divideMessage asks the phone's SMS service, which throws where there is none.
	 */
	public static void sendMessage(Context context, String mobile, String body) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = new ArrayList<String>();
			for (int i = 0; i < body.length(); i += 67) {
				parts.add(body.substring(i, Math.min(body.length(), i + 67)));
			}
			smsManager.sendMultipartTextMessage(mobile, null, parts, null, null);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void hideKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(View v) {
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/**
	 * {latitude, longitude} from the photo's EXIF GPS tags; {0, 0} when it has none.
	 */
	public static double[] getExifLatLon(String imagePath) {
		double[] latLon = new double[2];
		try {
			float[] ll = new float[2];
			if (new ExifInterface(imagePath).getLatLong(ll)) {
				latLon[0] = ll[0];
				latLon[1] = ll[1];
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		return latLon;
	}

	public static void copy(String fromPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromPath);
			out = new FileOutputStream(toPath);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			Logger.w(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Logger.w(e);
			}
		}
	}
}
