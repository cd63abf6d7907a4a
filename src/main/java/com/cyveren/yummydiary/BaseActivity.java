package com.cyveren.yummydiary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.widget.StartUploadDiaryDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of the app's screens. It keeps the foreground screen in current, sends a logged-out user
 * to the login screen when needLogin() is true, hands the app's broadcasts to the hooks below and
 * gets pictures from the album or the camera. The diary photo flow (camera, clip, draft, filter
 * screen) is the one StartUploadDiaryDialog holds.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Request codes of the picture dialog: the system camera writes to cameraPath, the album
     * answers with a content or file uri.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 10001;
    public static final int REQUEST_CODE_PICK_PHOTO = 10002;

    public static BaseActivity current;
    /**
     * Every screen that is not destroyed yet, oldest first; exitApp closes them.
     */
    private static ArrayList<BaseActivity> activities = new ArrayList<BaseActivity>();

    protected BaseActivity context;
    public DiaryImageViewHolder imageViewHolder;
    protected String tempDirPath;
    protected String tempClipPath;
    protected String userIdString;

    private boolean destroyed;
    private String cameraPath;
    private StartUploadDiaryDialog uploadDiaryDialog;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("camera_path");
        }
        context = this;
        current = this;
        activities.add(this);
        imageViewHolder = new DiaryImageViewHolder(getApplicationContext());
        // The folder App.onCreate makes, e.g. <sdcard>/cyveren/com.cyveren.yummydiary/temp.
        tempDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cyveren/" + getPackageName() + "/temp";
        new File(tempDirPath).mkdirs();
        tempClipPath = tempDirPath + "/clip_" + getClass().getSimpleName() + ".jpg";
        userIdString = UserInfo.getInstance(getApplicationContext()).userid;
        if (userIdString == null) {
            userIdString = "";
        }
        uploadDiaryDialog = new StartUploadDiaryDialog(this);

        // A screen that needs a user sends a logged-out one to the login screen and closes.
        if (needLogin() && !UserInfo.getInstance(getApplicationContext()).hasLogin()) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START");
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS");
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED");
        filter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
        onRegisterReceiverAction(filter);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onReceiveBroadcast(intent);
            }
        };
        registerReceiver(receiver, filter);
    }

    /**
     * Upload broadcasts carry the draft under "diary_detail" and go to the onUpload hooks with its
     * local_id; a delete carries the server id under "diary_id". Every other action goes to
     * onHandleReceiveBroadcast.
     */
    private void onReceiveBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.cyveren.yummydiary.Intent.DELETE_DEARY".equals(action)) {
            onDeleteDiary(intent.getIntExtra("diary_id", 0));
            return;
        }
        if (action != null && action.startsWith("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_")) {
            Diaries.Diary diary = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
            long localId = diary == null ? 0 : diary.local_id;
            if (action.endsWith("START")) {
                onUploadStart(localId);
            } else if (action.endsWith("SUCCESS")) {
                onUploadSuccess(localId);
            } else {
                onUploadFailed(localId);
            }
            return;
        }
        onHandleReceiveBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("camera_path", cameraPath);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        activities.remove(this);
        if (current == this) {
            current = null;
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.w(e);
        }
        free();
        super.onDestroy();
    }

    public boolean isDestory() {
        return destroyed;
    }

    /**
     * Releases what the screen holds; runs from onDestroy.
     */
    protected void free() {
    }

    protected boolean needLogin() {
        return true;
    }

    /**
     * False keeps the screen open when exitApp closes the others.
     */
    protected boolean canFinish() {
        return true;
    }

    /**
     * Closes every open screen that can finish; a screen that cannot goes to the background with
     * its task.
     */
    protected void exitApp() {
        boolean keep = false;
        for (BaseActivity activity : new ArrayList<BaseActivity>(activities)) {
            if (activity.canFinish()) {
                activity.finish();
            } else if (activity == this) {
                keep = true;
            }
        }
        if (keep) {
            moveTaskToBack(true);
        }
    }

    /**
     * Returns true when the key closed a popup of this screen. The base holds none.
     */
    protected boolean onPopupDismiss(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onRegisterReceiverAction(IntentFilter filter) {
    }

    protected void onHandleReceiveBroadcast(Intent intent) {
    }

    protected void onUploadStart(long localId) {
    }

    protected void onUploadSuccess(long localId) {
    }

    protected void onUploadFailed(long localId) {
    }

    protected void onDeleteDiary(long localId) {
    }

    /**
     * Starts the diary flow with the system camera; extras such as "upload_diary_position" and
     * "topic_name" go on to the draft.
     */
    public void openCamera(Intent extras) {
        uploadDiaryDialog.openCamera(extras);
    }

    public void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
    }

    /**
     * Offers the album and the camera under the given title. The picture goes to onGetPicture;
     * with cancelNotify set, cancelling the dialog calls onCancelled.
     */
    public void showDialog(String title, final boolean cancelNotify) {
        String[] menuItem = {"从相册选择", "拍照"};
        new AlertDialog.Builder(this).setTitle(title).setItems(menuItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    pickPhoto();
                } else {
                    takePicture();
                }
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelNotify) {
                    onCancelled();
                }
            }
        }).show();
    }

    private void takePicture() {
        try {
            cameraPath = tempDirPath + "/" + System.currentTimeMillis() + ".jpg";
            File f = new File(cameraPath);
            f.getParentFile().mkdirs();
            f.createNewFile();
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(i, REQUEST_CODE_TAKE_PICTURE);
        } catch (Exception e) {
            Logger.w(e);
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the picture was handled. By default it goes on in the diary flow if openCamera
     * started one.
     */
    protected boolean onGetPicture(String path) {
        return uploadDiaryDialog.onGetPicture(path);
    }

    protected void onCancelled() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                onGetPicture(cameraPath);
            } else {
                onCancelled();
            }
        } else if (requestCode == REQUEST_CODE_PICK_PHOTO) {
            String path = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                if ("file".equals(uri.getScheme())) {
                    path = uri.getPath();
                } else {
                    path = getDataColumn(getApplicationContext(), uri, null, null);
                }
            }
            if (path != null) {
                onGetPicture(path);
            } else {
                onCancelled();
            }
        } else {
            uploadDiaryDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getTempClipPath() {
        return tempClipPath;
    }

    public String getTempDirPath() {
        return tempDirPath;
    }

    protected void goToUploadDiary(Intent src, String... paths) {
        uploadDiaryDialog.goToUploadDiary(src, paths);
    }

    /**
     * The MediaStore "_data" file path of the uri, or null.
     */
    protected String getDataColumn(Context c, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = c.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Logger.w(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Adds the bitmap to the gallery; recycle frees it afterwards.
     */
    protected void saveImageInMediaStore(Bitmap bmp, boolean recycle) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), bmp, System.currentTimeMillis() + "", "From cyveren YummyDiary");
        } catch (Exception e) {
            Logger.w(e);
        }
        if (recycle && bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Drops background callbacks under root and empties its view groups (adapter views keep their
     * rows).
     */
    public static void unbindDrawables(View root) {
        if (root == null) {
            return;
        }
        if (root.getBackground() != null) {
            root.getBackground().setCallback(null);
        }
        if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
