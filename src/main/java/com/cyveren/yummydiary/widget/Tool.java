/*
 * Static helpers that launch a view intent for a URI string and check by package name whether an
 * app is installed; both return false for empty input without touching the system.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyveren.lib.util.Tools;

import java.util.Iterator;
import java.util.List;

public class Tool {
	/**
	 * Any failure, such as no activity handling the URI, is swallowed and reported only as a false
	 * result.
	 */
	public static boolean openApp(Context mContext, String openUrl) {
		boolean isOpened = false;
		if (!Tools.isEmptyString(openUrl)) {
			try {
				Uri uri = Uri.parse(openUrl);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				mContext.startActivity(i);
				isOpened = true;
			} catch (Exception e) {

			}
		}
		return isOpened;
	}
//判断该应用是否安装
	public static boolean hasAppInstalled(Context mContext,
			String packageName) {
		boolean hasInstalled = false;
		if (!Tools.isEmptyString(packageName)) {
			// The flag also lists packages removed with their data kept, and the loop stops at the
			// first exact name match.
			List<PackageInfo> pakageinfos = mContext.getPackageManager()
					.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (Iterator<PackageInfo> iterator = pakageinfos.iterator(); iterator
					.hasNext();) {
				PackageInfo packageInfo = (PackageInfo) iterator.next();
				if (packageInfo.packageName.equals(packageName)) {
					hasInstalled = true;
					break;
				}
			}
		}
		return hasInstalled;
	}
}
