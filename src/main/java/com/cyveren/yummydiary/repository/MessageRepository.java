/*
 * Caches the unread-message summary as one UnreadMessagesBean entry in a Repository under
 * messages/<userid> on external storage. The instance and its path are created on the first
 * getInstance call and kept until free() clears the static reference. The next getInstance after
 * that rebuilds the path with the user id current at that time.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.UnreadMessagesBean;

public class MessageRepository {
    private static MessageRepository instance;
    private Repository repository;
    private String PATH = "";
    private final static String ENTRY_KEY = "unread_message";

    private MessageRepository(Context context) {
        buildPath(context);
        repository = new Repository(PATH);
    }

    /**
     * Clearing the instance is the only way the path is rebuilt, because getInstance reuses an
     * existing instance without recomputing its path.
     */
    public static void free() {
        instance = null;
    }

    private void buildPath(Context context) {
        PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/messages/" + UserInfo.getInstance(context.getApplicationContext()).userid;
    }

    public static MessageRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MessageRepository(context);
        }
        return instance;
    }

    /**
     * A null bean is refused with false and leaves the stored entry untouched; any other bean
     * overwrites ENTRY_KEY and true is returned.
     */
    public boolean setUnreadMessageBean(UnreadMessagesBean bean) {
        if (bean == null) {
            return false;
        }

        repository.addEntry(ENTRY_KEY, bean);
        return true;
    }

    /**
     * Returns null when the read or the cast throws, after logging a warning.
     */
    public UnreadMessagesBean getUnreadMessageBean() {
        UnreadMessagesBean bean = null;
        try {
            bean = (UnreadMessagesBean) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return bean;
    }

    public void removeUnreadMessageBean() {
        repository.remove(ENTRY_KEY);
    }

    /**
     * Counts as 0 whenever no bean is returned, so callers get a number even after
     * removeUnreadMessageBean.
     */
    public int getUnreadMessageCount() {
        UnreadMessagesBean bean = getUnreadMessageBean();
        return bean == null ? 0 : bean.unread_count;
    }
}
