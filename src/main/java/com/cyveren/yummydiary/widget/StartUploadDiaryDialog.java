/*
 * Walks a user from choosing a photo source toward a saved diary draft on the photo filter screen.
 * Each entry point stores the caller's intent, whose extras carry draft, place, topic and location
 * context, plus a fresh timestamped temp JPEG path that the camera writes to. The host activity
 * must forward its results to onActivityResult. A successful camera result starts the clip screen
 * through onGetPicture, and a successful clip result hands the path to goToUploadDiary. The album
 * choice only triggers the activity's own picker.
 */
package com.cyveren.yummydiary.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.ClipRectPhotoActivity;
import com.cyveren.yummydiary.PhotoFilterActivity;
import com.cyveren.yummydiary.PickPhotoActivity;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;

import java.io.File;
import java.util.ArrayList;

public class StartUploadDiaryDialog {
    /**
     * Request codes the host must route back here; they and the clip request 9352 need to stay
     * distinct from other codes the host handles.
     */
    public static final int REQUEST_CODE_OPEN_DIARY_ALBUM = 12341;
    public static final int REQUEST_CODE_TAKE_DIARY_PICTURE = 12340;
    private BaseActivity activity;
    /**
     * Caller's intent: its extras are copied to the clip screen and read to fill the draft, and it
     * is cleared once the clip screen starts.
     */
    private Intent intent;
    /**
     * Temp JPEG path made on each entry call; the camera writes here, and the clip screen receives
     * it as both its input and output path.
     */
    private String openCameraPath;
    /**
     * Request code of the result being handled, passed to the filter screen as pick_request_code
     * and reset to 0 after every result.
     */
    private int reqCode;

    public StartUploadDiaryDialog(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns false when no caller intent is stored, so a repeated call after the clip screen has
     * started does nothing; the picture's EXIF latitude and longitude ride along as lat_lon.
     */
    public boolean onGetPicture(String path) {
        if (this.intent == null) {
            return false;
        }
        Intent intent = new Intent(App.app, ClipRectPhotoActivity.class);
        intent.putExtras(this.intent);
        double[] ll = Common.getExifLatLon(path);
        intent.putExtra("lat_lon", ll);
        intent.putExtra("clip_photo_in_path", path);
        intent.putExtra("clip_photo_out_path", this.openCameraPath);
        this.activity.startActivityForResult(intent, 9352);
        // Clearing consumes the caller intent, so one capture starts at most one clip screen.
        this.intent = null;
        return true;
    }

    public void show(Intent intent) {
        this.intent = intent;
        // Timestamp naming gives each session its own file, e.g. temp dir /t at millis 1234 gives
        // /t/1234.jpg.
        this.openCameraPath = this.activity.getTempDirPath() + "/" + System.currentTimeMillis() + ".jpg";
        String[] menuItem = {"从相册选择", "拍照"};
        // Item index 0 opens the album and index 1 the camera; the dialog is dismissed after
        // either choice.
        new AlertDialog.Builder(this.activity).setTitle("上传美食日记").setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    StartUploadDiaryDialog.this.openAlbumInner();
                } else if (which == 1) {
                    StartUploadDiaryDialog.this.openCamera();
                }
                dialog.dismiss();
            }
        }).setOnCancelListener(null).show();
    }

    /**
     * Same setup as show, but skips the menu and goes straight to the camera.
     */
    public void openCamera(Intent intent) {
        this.intent = intent;
        this.openCameraPath = this.activity.getTempDirPath() + "/" + System.currentTimeMillis() + ".jpg";
        openCamera();
    }

    /**
     * The album path also makes a temp path, though only the camera writes to it.
     */
    public void openAlbum(Intent intent) {
        this.intent = intent;
        this.openCameraPath = this.activity.getTempDirPath() + "/" + System.currentTimeMillis() + ".jpg";
        openAlbumInner();
    }

    public void openAlbum(Intent intent, long localDiaryId) {
        this.intent = intent;
        this.openCameraPath = this.activity.getTempDirPath() + "/" + System.currentTimeMillis() + ".jpg";
        openAlbumInner();
    }

    private void openAlbumInner() {
        this.activity.pickPhoto();
    }

    /**
     * The parent directory and an empty file must exist before their file Uri is given to the
     * camera as its output extra; any failure, such as a missing parent, only shows a short toast.
     */
    private void openCamera() {
        try {
            File f = new File(this.openCameraPath);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            f.createNewFile();
            Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
            i.putExtra("output", Uri.fromFile(f));
            // The captured image is picked up in onActivityResult under
            // REQUEST_CODE_TAKE_DIARY_PICTURE from openCameraPath, not from the returned data.
            this.activity.startActivityForResult(i, REQUEST_CODE_TAKE_DIARY_PICTURE);
        } catch (Exception e) {
            Toast.makeText(this.activity, "打开相机失败", 0).show();
        }
    }

    private void openAlbumInner1() {
        long localDairyId = 0;
        Businesses.Business business = null;
        Bundle bundle = this.intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("diary_record_id")) {
                localDairyId = bundle.getLong("diary_record_id");
            }
            if (bundle.containsKey("upload_diary_position")) {
                business = (Businesses.Business) bundle.getSerializable("upload_diary_position");
            }
        }
        Intent intent = new Intent(this.activity, PickPhotoActivity.class);
        if (localDairyId != 0) {
            intent.putExtra("selected_count", localDairyId);
        }
        if (business != null) {
            intent.putExtra("upload_diary_position", business);
        }
        this.activity.startActivityForResult(intent, REQUEST_CODE_OPEN_DIARY_ALBUM);
    }

    /**
     * A resultCode of -1 is Activity.RESULT_OK; any other result, and the album code, only reset
     * reqCode, so reqCode holds the current request code only while the matching step runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("onActivityResult ==================> " + requestCode + "  " + resultCode);
        this.reqCode = requestCode;
        switch (requestCode) {
            case REQUEST_CODE_OPEN_DIARY_ALBUM:
                this.reqCode = 0;
                return;
            case REQUEST_CODE_TAKE_DIARY_PICTURE:
                if (resultCode != -1) {
                    this.reqCode = 0;
                    return;
                } else {
                    // The clip screen is started with the same temp path as its output, so that
                    // file is what later reaches the draft.
                    onGetPicture(this.openCameraPath);
                    this.reqCode = 0;
                    return;
                }
            case 9352:
                if (resultCode != -1) {
                    this.reqCode = 0;
                    return;
                } else {
                    // the pick request code is still set while the upload screen is started
                    goToUploadDiary(this.openCameraPath);
                    this.reqCode = 0;
                    return;
                }
            default:
                this.reqCode = 0;
                return;
        }
    }

    /**
     * Entry for callers that already have picture paths; it stores the intent and goes straight to
     * the draft step.
     */
    public void goToUploadDiary(Intent intent, String... pas) {
        this.intent = intent;
        goToUploadDiary(pas);
    }

    /**
     * Does nothing without a stored caller intent. The draft is loaded by diary_record_id, or
     * newly built when that key is absent or no draft is found, and the new draft's local_id then
     * goes to the filter screen. Place, topic and lat_lon extras override the draft's fields only
     * when present.
     */
    private void goToUploadDiary(String... pas) {
        if (this.intent != null) {
            String tagName = null;
            Businesses.BusinessBasic business = null;
            long localDairyId = 0;
            Diaries.Diary diary = null;
            String diartRecordAction = null;
            double[] latLon = null;
            Bundle bundle = this.intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("upload_diary_position")) {
                    business = (Businesses.BusinessBasic) bundle.getSerializable("upload_diary_position");
                }
                if (bundle.containsKey("topic_name")) {
                    tagName = bundle.getString("topic_name");
                }
                if (bundle.containsKey("diary_record_id")) {
                    localDairyId = bundle.getLong("diary_record_id");
                    diary = DiaryDraftRepository.getInstance(this.activity).getDiary(localDairyId);
                }
                if (bundle.containsKey("diary_record_action")) {
                    diartRecordAction = bundle.getString("diary_record_action");
                }
                if (bundle.containsKey("lat_lon")) {
                    latLon = bundle.getDoubleArray("lat_lon");
                }
            }
            if (diary == null) {
                diary = Diaries.Diary.buildDraft();
                localDairyId = diary.local_id;
            }
            ArrayList<Diaries.DiaryImage> images = new ArrayList<>();
            // Only the first path is used. For {"a.jpg","b.jpg"} only a.jpg is checked, and it is
            // added only if no draft image already has a.jpg as local_src_image_url, so reopening
            // a draft does not duplicate the photo.
            for (int i = 0; i < pas.length && i < 1; i++) {
                Diaries.DiaryImage img = null;
                int j = 0;
                while (true) {
                    if (j >= diary.images.size()) {
                        break;
                    }
                    Diaries.DiaryImage image = diary.images.get(j);
                    if (!TextUtils.isEmpty(image.local_src_image_url) && image.local_src_image_url.equals(pas[i])) {
                        img = image;
                        break;
                    }
                    j++;
                }
                if (img == null) {
                    img = new Diaries.DiaryImage();
                    img.local_image_url = null;
                    img.local_src_image_url = pas[i];
                    images.add(img);
                }
            }
            diary.images.addAll(images);
            // Taking the place from the extras also sets change_location to false.
            if (business != null) {
                diary.location = new Businesses.Location();
                diary.location = business.location;
                diary.change_location = false;
            }
            if (tagName != null) {
                diary.tagText = tagName;
            }
            if (latLon != null) {
                diary.latLon = latLon;
            }
            // The draft is saved before the filter screen starts, since that screen receives only
            // its id.
            DiaryDraftRepository.getInstance(this.activity).saveDraft(diary);
            Intent intent = new Intent(this.activity, PhotoFilterActivity.class);
            intent.putExtra("diary_record_id", localDairyId);
            // The action is forwarded only when Tools.isEmptyString does not flag it.
            if (!Tools.isEmptyString(diartRecordAction)) {
                intent.putExtra("diary_record_action", diartRecordAction);
            }
            intent.putExtra("pick_request_code", this.reqCode);
            this.activity.startActivity(intent);
        }
    }
}
