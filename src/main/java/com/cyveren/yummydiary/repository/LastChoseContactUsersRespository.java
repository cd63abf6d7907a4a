/*
 * Keeps a per-user list of up to MAX_COUNT UserBasic entries as one Repository entry under
 * last_chose_contact_friends/<userid>/ on external storage. getInstance rebuilds the path on every
 * call and swaps in a new Repository when the user id changes it. Later saveHistory and getHistory
 * calls therefore reach the directory of whichever user was current at the last getInstance.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Users.UserBasic;

import java.util.ArrayList;

public class LastChoseContactUsersRespository {
    public static final int MAX_COUNT = 10;
    private static LastChoseContactUsersRespository instance;// 单例模式中只能有一个实例
    private static Repository repository; // 用于保存对象
    private String PATH = "";
    private static final String ENTRY_KEY = "last_chose_contact_friends";

    private LastChoseContactUsersRespository(Context context) {
        buildPath(context);
        repository = new Repository(PATH);
    }

    public static LastChoseContactUsersRespository getInstance(Context context) {
        if (instance == null) {
            instance = new LastChoseContactUsersRespository(context);
        } else {
            String oldPath = instance.PATH;
            instance.buildPath(context);
            // The Repository is replaced only when the path differs, so the same user keeps the
            // existing object.
            if (!oldPath.equals(instance.PATH)) {
                repository = new Repository(instance.PATH);
            }
        }

        return instance;
    }

    private void buildPath(Context context) {
        PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/last_chose_contact_friends/" + UserInfo.getInstance(context).userid + "/";
    }

    /**
     * Trims from the front of the caller's list in place, keeping the newest tail. For example, 13
     * users lose the first 3, and the last 10 are stored under ENTRY_KEY.
     */
    public synchronized void saveHistory(Context context, ArrayList<UserBasic> users) {
        // 只记录最后一部分好友
        while (users.size() > MAX_COUNT) {
            users.remove(0);
        }
        repository.addEntry(ENTRY_KEY, users);
    }

    /**
     * Returns the stored value as it is read; the empty list is returned only when the read or the
     * cast throws.
     */
    public synchronized ArrayList<UserBasic> getHistory(Context context) {
        ArrayList<UserBasic> numbers = new ArrayList<UserBasic>();
        try {
            numbers = (ArrayList<UserBasic>) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return numbers;
    }
}
