/*
 * Keeps the current user's diary drafts as Diary objects in a Repository under
 * draft/<userid>/temp/ on external storage, keyed by local_id. Every getInstance call builds a new
 * instance, so the path follows whatever user id UserInfo reports at that moment. saveDraft stamps
 * modify_time and, by default, carries dish_image_url values over from the copy already stored.
 * resetDiaryState reads all drafts through getDrafts and re-saves them through saveDraft.
 */
package com.cyveren.yummydiary.repository;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Diaries.Diary;
import com.cyveren.yummydiary.bean.Diaries.DiaryImage;
import com.cyveren.yummydiary.upload.model.UploadQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaryDraftRepository {

    private Repository repository; // 用于保存对象
    private String DRAFT_PATH = "";

    private DiaryDraftRepository(Context context) {
        buildPath(context);
        repository = new Repository(DRAFT_PATH);
    }

    private void buildPath(Context context) {
        DRAFT_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/draft/" + UserInfo.getInstance(context).userid + "/temp/";
    }

    /**
     * This is not a cached singleton: each call constructs and returns a new object. synchronized
     * only serializes that construction.
     */
    public static synchronized DiaryDraftRepository getInstance(Context context) {
        DiaryDraftRepository instance = new DiaryDraftRepository(context);
        return instance;
    }

    public void saveDraft(Diary diaryBean) {
        saveDraft(diaryBean, true);
    }

    // doUpdate 为 true 时,沿用已保存草稿中图片的 dish_image_url
    public void saveDraft(Diary diaryBean, boolean doUpdate) {
        // local_id becomes the storage key, so 0 is rejected with IllegalArgumentException before
        // anything is changed or written.
        if (diaryBean.local_id == 0) {
            throw new IllegalArgumentException("DiaryBean Draft must have a local_id");
        }

        Date date = new Date();
        // The time is formatted in the device's default time zone, as year-month-day
        // hour:minute:second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        diaryBean.modify_time = dateFormat.format(date);

        if (doUpdate) {
            // 保存前,按 local_image_url 复用已保存草稿中已有的 dish_image_url
            Diary tempDiary = getDiary(diaryBean.local_id);
            if (tempDiary != null) {
                for (int j = 0; j < tempDiary.images.size(); j++) {
                    DiaryImage tempDiaryImage = tempDiary.images.get(j);
                    if (!Tools.isEmptyString(tempDiaryImage.dish_image_url)) {
                        for (int k = 0; k < diaryBean.images.size(); k++) {
                            DiaryImage diaryImage = diaryBean.images.get(k);
                            if (!TextUtils.isEmpty(diaryImage.local_image_url) && diaryImage.local_image_url.equals(tempDiaryImage.local_image_url)) {
                                diaryImage.dish_image_url = tempDiaryImage.dish_image_url;
                            }
                        }
                    }
                }
            }
        }

        // Overwrites any draft already saved under the same local_id.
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

    /**
     * The loop walks a copy of the key list, so it does not depend on the list the repository
     * returned. An entry whose read or cast throws is logged and skipped, while an entry read back
     * as null is added as null.
     */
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
                result.add(bean);
            } catch (Exception e) {
                Logger.w(e);
            }
        }
        return result;
    }

    /**
     * Goes through the one-argument saveDraft, so each re-saved draft also gets a new modify_time
     * and has its image URLs merged from its stored copy.
     */
    public void resetDiaryState() {
        ArrayList<Diary> dairyBeans = getDrafts();
        for (int i = 0; i < dairyBeans.size(); i++) {
            Diary bean = dairyBeans.get(i);
            if (bean != null) {
                // Only drafts with upload_state 1 that UploadQueue does not report as uploading by
                // local_id are changed to upload_state 3.
                if (bean.upload_state == 1 && !UploadQueue.isUploading(bean.local_id)) {
                    bean.upload_state = 3;
                    saveDraft(bean);
                }
            }
        }
    }
}
