/*
 * Keeps app settings as string values in SharePersistent preferences behind one cached instance.
 * getInstance replaces the shared static context on every call and creates the instance on first
 * use, and all reads and writes go through that context. Flags are stored as "1" or "0", and an
 * empty value means unset. The bind getters treat unset as false, while isFirst,
 * needSynUserCollects and showBindNotice answer true. Only the loop flag is cached in a field,
 * loaded once by the constructor.
 */
package com.cyveren.yummydiary.common;

import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

/**
 * 系统参数设置
 * 
 */
public class SystemSetting {

	private static SystemSetting instance;
	private static Context context;

	/**
	 * Reads the static context, so it relies on getInstance having stored one first. When
	 * loop_exit is unset it writes "1" and loops; otherwise any value other than "1" turns looping
	 * off.
	 */
	public SystemSetting() {

		String exit_app_from_diary_activity = SharePersistent.getInstance().getPerference(context, "loop_exit");
		if (Tools.isEmptyString(exit_app_from_diary_activity)) {
			SharePersistent.getInstance().savePerference(context, "loop_exit", "1");
			isLoop = true;
		} else {
			isLoop = exit_app_from_diary_activity.equals("1");
		}
	}

	public static SystemSetting getInstance(Context c) {
		context = c;
		if (instance == null) {
			instance = new SystemSetting();
		}
		return instance;
	}

	/**
	 * When is_first is empty, the call returns true and writes "1", so every later call returns
	 * false.
	 */
	public boolean isFirst() {
		String app = SharePersistent.getInstance().getPerference(context, "is_first");
		if (Tools.isEmptyString(app)) {
			SharePersistent.getInstance().savePerference(context, "is_first", "1");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 means no size saved; setTextSize stores the decimal string, so 16 is saved as "16".
	 */
	public int getTextSize() {
		String app = SharePersistent.getInstance().getPerference(context, "text_size");
		if (Tools.isEmptyString(app)) {
			return -1;
		} else {
			return Integer.parseInt(app);
		}
	}

	public void setTextSize(int size) {
		SharePersistent.getInstance().savePerference(context, "text_size", String.valueOf(size));
	}

	/**
	 * True until setSynUserCollects stores a value; nothing here clears it.
	 */
	public boolean needSynUserCollects() {
		String app = SharePersistent.getInstance().getPerference(context, "is_syn_user_collects");
		if (Tools.isEmptyString(app)) {
			return true;
		} else {
			return false;
		}
	}

	public void setSynUserCollects() {
		SharePersistent.getInstance().savePerference(context, "is_syn_user_collects", "1");
	}

	/**
	 * The default true is overwritten by the constructor from loop_exit.
	 */
	private boolean isLoop = true;

	/**
	 * The cached field and the stored value are updated together, so isLoop matches what a new
	 * instance would load.
	 */
	public void setIsLoop(boolean loop) {
		isLoop = loop;
		SharePersistent.getInstance().savePerference(context, "loop_exit", isLoop ? "1" : "0");
	}

	public boolean isLoop() {
		return isLoop;
	}

	public boolean isBindCollect() {
		String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_collect");
		if (Tools.isEmptyString(bindString)) {
			return false;
		} else {
			return bindString.equals("1");
		}
	}

	public void setBindCollect(boolean isBind) {
		SharePersistent.getInstance().savePerference(context, "setting_bind_collect", isBind ? "1" : "0");
	}

	public boolean isBindComment() {
		String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_comment");
		if (Tools.isEmptyString(bindString)) {
			return false;
		} else {
			return bindString.equals("1");
		}
	}

	public void setBindComment(boolean isBind) {
		SharePersistent.getInstance().savePerference(context, "setting_bind_comment", isBind ? "1" : "0");
	}

	public boolean isBindFollow() {
		String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_follow");
		if (Tools.isEmptyString(bindString)) {
			return false;
		} else {
			return bindString.equals("1");
		}
	}

	public void setBindFollow(boolean isBind) {
		SharePersistent.getInstance().savePerference(context, "setting_bind_follow", isBind ? "1" : "0");
	}

	public boolean isBindLike() {
		String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_like");
		if (Tools.isEmptyString(bindString)) {
			return false;
		} else {
			return bindString.equals("1");
		}
	}

	public void setBindLike(boolean isBind) {
		SharePersistent.getInstance().savePerference(context, "setting_bind_like", isBind ? "1" : "0");
	}

	/**
	 * True until setBindNotice has been called once.
	 */
	public boolean showBindNotice() {
		String bindString = SharePersistent.getInstance().getPerference(context, "setting_bind_notice_show");
		return Tools.isEmptyString(bindString);
	}

	public void setBindNotice() {
		SharePersistent.getInstance().savePerference(context, "setting_bind_notice_show", "1");
	}

}
