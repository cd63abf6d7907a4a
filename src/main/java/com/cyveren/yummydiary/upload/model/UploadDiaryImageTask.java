/*
 * Uploads one image file of a diary draft and writes the returned URL back into the draft. The
 * path is matched against each image's local_image_url or local_src_image_url, so one draft image
 * can have a task for each of its two files. UploadQueue.add keeps these tasks ahead of the
 * diary's UploadDiaryTask, which refuses to send while any non-null image still lacks a
 * dish_image_url.
 */
package com.cyveren.yummydiary.upload.model;

import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.RecordDiaryResult;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;

import java.util.HashMap;

public class UploadDiaryImageTask extends Task {

    private String image_path;
    private int retryTime = 0;

    public UploadDiaryImageTask(Context context, long diaryLocalId, String image_path) {
        super(context, diaryLocalId);
        this.image_path = image_path;

    }

    @Override
    public long getUniqueId() {
        // Shared with every other task of the same diary, so it names the diary, not the image.
        return diaryLocalId;
    }

    @Override
    public int getUploadState() {
        return UploadQueue.STATE_DEFAULT;
    }

    @Override
    public Class<? extends Bean> getBeanClass() {
        return RecordDiaryResult.class;
    }

    @Override
    public boolean onStart() {
        Logger.e("progress", "onStart : " + image_path);
        Protocol p = WebAPI.uploadDiaryImage(context, image_path, 1200, 1600, 80);
        p.startTrans(new UploadResult());

        Intent intent1 = new Intent("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_START");
        intent1.putExtra("diary_detail", getDraft());
        context.sendBroadcast(intent1);
        return true;
    }

    @Override
    public void onReceive(final Bean bean) {
        RecordDiaryResult result = ((RecordDiaryResult) bean);
        Diaries.Diary diary = getDraft();
        if (diary == null) {
            return;
        }
        // The first image matching the path wins, and local_image_url is checked before
        // local_src_image_url, setting dish_image_url or ori_url respectively. If nothing matches,
        // the draft is still saved and success is still broadcast.
        for (int i = 0; i < diary.images.size(); i++) {
            Diaries.DiaryImage image = diary.images.get(i);
            if (image.local_image_url.equals(image_path)) {
                image.dish_image_url = result.image_url;
                Logger.e("progress", "dish_image_url : " + diary.images.get(0).dish_image_url);
                break;
            } else if (image.local_src_image_url.equals(image_path)) {
                Logger.e("progress", "ori_url : " + diary.images.get(0).ori_url);
                image.ori_url = result.image_url;
                break;
            }
        }

        DiaryDraftRepository bdb = DiaryDraftRepository.getInstance(context);
        bdb.saveDraft(diary);

        Logger.e("progress", "Keys.ACTION_UPLOAD_IMAGE_SUCCESS: com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS");

        Intent intent1 = new Intent("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS");
        intent1.putExtra("diary_detail", diary);
        context.sendBroadcast(intent1);
    }

    @Override
    public void onException(Exception e) {
        HashMap<String, String> log = new HashMap<String, String>();
        log.put("log", e.getMessage());
        // Three attempts in all: the first and second failures (retryTime 1 and 2) resubmit
        // through UploadQueue.upload, which also reruns onAddInQueue, and the third (retryTime 3)
        // gives up.
        retryTime++;
        if (retryTime < 3) {
            UploadQueue.upload(this);
        } else {
            // 上传失败
            Diaries.Diary diary = getDraft();
            // A draft whose upload_state is 0 or below is left as it is: the queue is not cleared
            // and no failure is broadcast.
            if (diary == null || diary.upload_state <= 0) {
                return;
            }
            // Drops every queued task of this diary, its UploadDiaryTask included, and resets the
            // running diary id; nothing new is started from here.
            UploadQueue.removeTasks(diaryLocalId);
            diary.upload_state = UploadQueue.STATE_FAILED;
            DiaryDraftRepository bdb = DiaryDraftRepository.getInstance(context);
            bdb.saveDraft(diary);
            DiaryDraftShowRepository bddb = DiaryDraftShowRepository.getInstance(context);
            bddb.saveDraft(diary);
            Intent intent1 = new Intent("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED");
            intent1.putExtra("diary_detail", diary);
            context.sendBroadcast(intent1);
        }
    }
}
