/*
 * Sends the diary draft itself, with the URLs its image tasks filled in, as one request, and on
 * success removes the local draft. onStart marks the draft as uploading in both draft
 * repositories, builds a JSON array describing the images and starts the request. onReceive
 * broadcasts success, raises the user's diary count and deletes the draft from both repositories.
 * onException retries, then marks the draft failed. UploadQueue keeps this task last in its
 * diary's list and holds it back while other tasks remain ahead of it.
 */
package com.cyveren.yummydiary.upload.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.RecordDiaryResult;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDiaryTask extends Task {
    private int retryTime = 0;

    public UploadDiaryTask(Context context, long diaryLocalId) {
        super(context, diaryLocalId);

    }

    @Override
    public long getUniqueId() {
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
        Diaries.Diary diary = getDraft();
        if (diary == null) {
            // With no draft, the failure path runs at once through UploadResult, which clears
            // running and calls onException, so the normal retry count applies although no request
            // was sent.
            UploadResult ur = new UploadResult();
            ur.onException(new Exception("上传失败，找不到草稿"));
            return false;
        } else {
            // 1 equals UploadQueue.STATE_UPLOADING; both repositories get the new state and the
            // earlier error message is cleared.
            diary.upload_state = 1;
            diary.upload_ex_msg = "";
            DiaryDraftRepository bdb = DiaryDraftRepository.getInstance(context);
            bdb.saveDraft(diary);
            DiaryDraftShowRepository bddb = DiaryDraftShowRepository.getInstance(context);
            bddb.saveDraft(diary);
            Protocol p = null;
            LocationMgr.LocationCacheBean locationCacheBean = LocationMgr.getInstance().getCache();
            String city = locationCacheBean.cityId;
            Businesses.Location location = diary.location;
            String location_str = location.name;
            String id = location.id + "";
            String cost = diary.cost;
            String tag = diary.tagText;
            String description = diary.description;
            long time = diary.createTime;
            ArrayList<Integer> to_users = new ArrayList<>();
            for (int i = 0; i < diary.to_users.size(); i++) {
                to_users.add(Integer.valueOf(diary.to_users.get(i).user_id));
            }
            ArrayList<Users.User> toContacts = diary.toContacts;
            ArrayList<Diaries.DiaryImage> images = (ArrayList<Diaries.DiaryImage>) diary.images;
            JSONObject json;
            JSONArray array = new JSONArray();
            // Every non-null image needs a dish_image_url, or the upload fails through onException
            // before any request. The message carries count, the 1-based position among non-null
            // images: for images [A, null, B] with B lacking a URL, it reports 2.
            if (!images.isEmpty()) {
                int count = 0;
                for (Diaries.DiaryImage image : images) {
                    if (null == image)
                        continue;
                    count++;
                    if (Tools.isEmptyString(image.dish_image_url)) {
                        UploadResult ur = new UploadResult();
                        ur.onException(new Exception("上传失败，缺少第" + count + "张图片"));
                        return false;
                    }
                    json = new JSONObject();
                    try {
                        json.put("dish_name", image.name);
                        json.put("image_url", image.dish_image_url);
                        json.put("ori_url", image.ori_url);
                        json.put("filter_name", image.filter_name);
                        if (image.cts != null && !image.cts.isEmpty()) {
                            JSONObject jo = null;
                            JSONArray cts = new JSONArray();
                            for (int j = 0; j < image.cts.size(); j++) {
                                jo = new JSONObject();
                                Diaries.Cts c = image.cts.get(j);
                                // A JSONException on one cts entry is logged and only that entry
                                // is left out.
                                try {
                                    jo.put("t", c.t);
                                    jo.put("x", c.x);
                                    jo.put("y", c.y);
                                    jo.put("d", c.d);
                                    cts.put(jo);
                                } catch (JSONException ex) {
                                    Logger.w(ex);
                                }
                            }
                            json.put("cts", cts);
                        }
                        // w_id is sent only for a watermark with a non-zero id.
                        if (image.watermark != null && image.watermark.w_id != 0) {
                            json.put("w_id", image.watermark.w_id);
                        }
                        array.put(json);
                    } catch (Exception ex) {
                        Logger.w(ex);
                    }
                }
            }
            p = WebAPI.uploadMultiImgsDiary(context, location_str, id, city, cost, tag, description, time, to_users, toContacts, array);
            p.startTrans(new UploadResult());
        }
        return true;
    }

    @Override
    public void onReceive(final Bean bean) {
        try {
            Diaries.Diary diary = getDraft();
            RecordDiaryResult result = ((RecordDiaryResult) bean);
            // A missing draft throws here and the catch below only logs it, so nothing is
            // broadcast or deleted.
            diary.diary_id = result.id;
            if (!TextUtils.isEmpty(result.image_url)) {
                Diaries.DiaryImage image = new Diaries.DiaryImage();
                image.dish_image_url = result.image_url;
                // The added image lives only in the broadcast copy, since the draft is deleted
                // below.
                diary.images.add(image);
            }
            Intent intent = new Intent("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS");
            intent.putExtra("diary_detail", diary);
            context.sendBroadcast(intent);
            Logger.e("progress", "Keys.ACTION_UPLOAD_SUCCESS: com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS");

            // The count is stored as a string; if it does not parse, the catch ends the method
            // here and both drafts remain.
            int diaryCount = Integer.parseInt(UserInfo.getInstance(context).getUserDiaryCount());
            UserInfo.getInstance(context).setUserDiaryCount(context, diaryCount + 1);

            DiaryDraftRepository bdb = DiaryDraftRepository.getInstance(context);
            bdb.deleteDraft(diaryLocalId);

            DiaryDraftShowRepository bddb = DiaryDraftShowRepository.getInstance(context);
            bddb.deleteDraft(diaryLocalId);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    @Override
    public void onException(Exception e) {
        HashMap<String, String> log = new HashMap<String, String>();
        log.put("log", e.getMessage());
        retryTime++;
        // Three attempts in all, as in UploadDiaryImageTask: retryTime 1 and 2 resubmit through
        // UploadQueue.upload, and the third failure gives up.
        if (retryTime < 3) {
            UploadQueue.upload(this);
        } else {
            UploadQueue.removeTasks(diaryLocalId);
            try {
                Diaries.Diary diary = getDraft();
                // Falls back to the show repository's copy when the draft is gone; if neither has
                // it, the null access below is caught and only logged.
                if (diary == null) {
                    DiaryDraftShowRepository bddb = DiaryDraftShowRepository.getInstance(context);
                    diary = bddb.getDiary(diaryLocalId);
                }
                diary.upload_state = UploadQueue.STATE_FAILED;
                // Only a WebAPIException's message is stored; other failures leave upload_ex_msg
                // as it was.
                if (e instanceof WebAPIException) {
                    diary.upload_ex_msg = e.getMessage();
                }
                DiaryDraftRepository bdb = DiaryDraftRepository.getInstance(context);
                bdb.saveDraft(diary);
                DiaryDraftShowRepository bddb = DiaryDraftShowRepository.getInstance(context);
                bddb.saveDraft(diary);
                Intent intent1 = new Intent("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED");
                intent1.putExtra("diary_detail", diary);
                context.sendBroadcast(intent1);
            } catch (Exception e1) {
                Logger.w(e1);
            }
        }

    }
}
