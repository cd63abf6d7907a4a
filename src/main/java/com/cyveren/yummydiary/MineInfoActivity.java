/*
 * Shows the signed-in user's profile through a UserInfoWidget built over the root view, and passes
 * the activity's start and stop events on to it. Diary deletions and successful uploads, reported
 * through base-class hooks, post a widget refresh onto the handler's thread. A picked picture goes
 * to ClipPhotoActivity, and an OK result for request 9802 hands the clipped file at tempClipPath
 * back to the widget.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.widget.UserInfoWidget;

public class MineInfoActivity extends BaseActivity {
    private UserInfoWidget userInfoWidget;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user);
        userInfoWidget = new UserInfoWidget(context, findViewById(R.id.root));
    }

    @Override
    protected void onDeleteDiary(long localInitTime) {
        // The refresh is posted rather than run here, so the widget is touched on the handler's
        // thread; a failure is only logged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    userInfoWidget.refreshWidget();
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    @Override
    protected void onUploadStart(long localInitTime) {

    }

    @Override
    protected void onUploadSuccess(long localInitTime) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The destroy check stops a refresh that was queued before the activity was torn
                // down.
                if (!isDestory()) {
                    try {
                        userInfoWidget.refreshWidget();
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            }
        });

    }

    protected void onUploadProgress(long localInitTime, int percent) {

    }

    @Override
    protected void onUploadFailed(long localInitTime) {

    }

    @Override
    protected boolean onGetPicture(String path) {
        Intent it = new Intent(this, ClipPhotoActivity.class);
        it.putExtra("clip_photo_in_path", path);
        it.putExtra("clip_photo_out_path", tempClipPath);
        // Request code 9802 must match the check in onActivityResult, or the clipped image is
        // never applied.
        startActivityForResult(it, 9802);
        return true;
    }

    @Override
    public void free() {
        userInfoWidget.free();
        userInfoWidget = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Profile data is reloaded only for a logged-in user; otherwise the widget keeps what it
        // last showed.
        if (UserInfo.getInstance(context).hasLogin()) {
            userInfoWidget.updateMine();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        userInfoWidget.onActivityStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        userInfoWidget.onActivityStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled clip (any result but RESULT_OK) leaves the current image unchanged.
        if (requestCode == 9802 && resultCode == RESULT_OK) {
            userInfoWidget.refreshImage(tempClipPath);
        }
    }

}
