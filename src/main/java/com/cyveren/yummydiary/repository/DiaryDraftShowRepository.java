/*
 * Stores the current user's Diary drafts under draft/<userid>/show/ on external storage, keyed by
 * local_id. The save, read, delete and state-reset steps match the temp draft store, except that
 * saveDraft does not merge image URLs from the stored copy. getInstance builds a new instance on
 * every call, so the path reflects the user id at that moment.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Diaries.Diary;
import com.cyveren.yummydiary.upload.model.UploadQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaryDraftShowRepository {

    private Repository repository; // 用于保存对象
    private String DRAFT_PATH = "";

    private DiaryDraftShowRepository(Context context) {
        buildPath(context);
        repository = new Repository(DRAFT_PATH);
    }

    private void buildPath(Context context) {
        DRAFT_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/draft/" + UserInfo.getInstance(context).userid + "/show/";
    }

    public static synchronized DiaryDraftShowRepository getInstance(Context context) {
        DiaryDraftShowRepository instance = new DiaryDraftShowRepository(context);
        return instance;
    }

    public void saveDraft(Diary diaryBean) {
        // local_id is the storage key, so 0 is rejected before modify_time is touched or anything
        // is written.
        if (diaryBean.local_id == 0) {
            throw new IllegalArgumentException("DiaryBean Draft must have a local_id");
        }

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        diaryBean.modify_time = dateFormat.format(date);

        // Overwrites any draft under the same local_id after refreshing modify_time in the local
        // time zone.
        repository.addEntry(diaryBean.local_id + "", diaryBean);
    }

    public int getSize() {
        return repository.keys().size();
    }

    public void deleteDraft(long key) {
        repository.remove(key + "");
    }

    public void deleteAll() {
        repository.removeAll();
    }

    public Diary getDiary(long key) {
        Diary bean = null;
        try {
            bean = (Diary) repository.getEntry(key + "");
        } catch (Exception e) {
            Logger.w(e);
        }
        return bean;
    }

    public ArrayList<Diary> getDrafts() {
        ArrayList<Diary> result = new ArrayList<Diary>();
        ArrayList<String> keys = repository.keys();
        ArrayList<String> tempKeys = new ArrayList<String>();
        tempKeys.addAll(keys);
        int cnt = tempKeys.size();
        for (int i = 0; i < cnt; i++) {
            String key = tempKeys.get(i);
            try {
                Diary bean = (Diary) repository.getEntry(key);
                // A null entry is left out of the result, and its key is removed from the list
                // that repository.keys() returns. The loop iterates the tempKeys copy, so that
                // removal does not shift the loop.
                if (bean == null) {
                    repository.keys().remove(key);
                } else {
                    result.add(bean);
                }
            } catch (Exception e) {
                Logger.w(e);
            }
        }
        return result;
    }

    /**
     * Each draft with upload_state 1 that UploadQueue does not report as uploading is re-saved
     * with state 3. That save also refreshes its modify_time.
     */
    public void resetDiaryState() {
        ArrayList<Diary> dairyBeans = getDrafts();
        for (int i = 0; i < dairyBeans.size(); i++) {
            Diary bean = dairyBeans.get(i);
            if (bean != null) {
                if (bean.upload_state == 1 && !UploadQueue.isUploading(bean.local_id)) {
                    bean.upload_state = 3;
                    saveDraft(bean);
                }
            }
        }
    }
}
