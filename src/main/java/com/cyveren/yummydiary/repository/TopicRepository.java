/*
 * Caches one TopicBean under the key today_topic in a Repository under topic/<userid> on external
 * storage. The instance and its path are built on the first getInstance call and reused until
 * free() drops the static reference. The next getInstance after that picks up the user id current
 * at that time.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.TopicBean;

public class TopicRepository {
    private static TopicRepository instance;
    private Repository repository;
    private String PATH = "";
    private final static String ENTRY_KEY = "today_topic";

    private TopicRepository(Context context) {
        buildPath(context);
        repository = new Repository(PATH);
    }

    public static void free() {
        instance = null;
    }

    private void buildPath(Context context) {
        PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/topic/" + UserInfo.getInstance(context.getApplicationContext()).userid;
    }

    public static TopicRepository getInstance(Context context) {
        if (instance == null) {
            instance = new TopicRepository(context);
        }
        return instance;
    }

    /**
     * Replaces whatever topic was stored before under ENTRY_KEY.
     */
    public void saveTopic(TopicBean bean) {
        repository.addEntry(ENTRY_KEY, bean);
    }

    /**
     * Returns null after logging a warning when the read or the cast to TopicBean throws.
     */
    public TopicBean geTopicBean() {
        TopicBean bean = null;
        try {
            bean = (TopicBean) repository.getEntry(ENTRY_KEY);
        } catch (Exception e) {
            Logger.w(e);
        }
        return bean;
    }
}
