/*
 * Hosts a diary search list fragment and a share widget that acts on one diary at a time. onCreate
 * reads an "id" query parameter from the launching URI, then sets the title, wires the share
 * widget and attaches or reuses the fragment. A base-class broadcast hook opens the share widget
 * for a diary, with type 2 when the signed-in user wrote it and type 1 otherwise. The widget's
 * delete item sends a broadcast that the receiver (registered between onResume and onPause) turns
 * into a confirm dialog, a delete request and a list refresh. Network callbacks are posted back
 * through one Handler.
 */
package com.cyveren.yummydiary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Diaries.Diary;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.framgent.DiariesSearchListFragment;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.ShareWidget;

public class DiariesNearbyActiity extends LocationsSearchBaseActivity {

    /**
     * Shown in the title bar by setTitle.
     */
    private final String title = "附近美食";

    private DiariesSearchListFragment fragment;

    /**
     * Value of the "id" query parameter of the launching URI, or null when the URI has no such
     * parameter; it is passed to the fragment unchanged.
     */
    private String id;

    private ShareWidget shareWidget;

    /**
     * The layout is set before initUI runs, because initUI looks up list_container and
     * share_widget in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.v_locations_search_list, 0);
        getUriIntent();
        initUI();
    }

    /**
     * If the Intent has no data URI, the NullPointerException is caught and logged and the
     * activity is finished. onCreate still goes on to initUI afterwards, with id left null.
     */
    private void getUriIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                id = intent.getData().getQueryParameter("id");
            } catch (Exception e) {
                Logger.w(e);
                finish();
            }
        }
    }

    @Override
    public void initUI() {
        setTitle();
        initShareWeight();
        initFragment();
    }

    private void initFragment() {
        findViewById(R.id.list_container).setVisibility(View.VISIBLE);
        // After the activity is recreated, the fragment manager may already hold a fragment in
        // list_container; reusing it avoids stacking a second copy on top.
        fragment = (DiariesSearchListFragment) getSupportFragmentManager().findFragmentById(R.id.list_container);
        if (fragment == null) {
            fragment = new DiariesSearchListFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.list_container, fragment);
            ft.commit();
        }
        // Runs on both paths, so a reused fragment also gets the current id; the ranking screen
        // passes 4 in the first slot where this one passes 2.
        fragment.setData(2, id);
    }

    private void initShareWeight() {
        shareWidget = (ShareWidget) findViewById(R.id.share_widget);
        shareWidget.setActivity(this);
        shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {
            // Acts only when the diary's first image is already in the image cache; otherwise
            // nothing happens and no message appears. The cached file is decoded within a
            // screen-width square bound, redrawn with its annotations and inserted into the media
            // store.
            @Override
            public void onSave(Diary diary) {
                Bitmap bitmap;
                ContentResolver cr = getContentResolver();
                if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
                    try {
                        bitmap = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(getApplicationContext(), diary.images.get(0).dish_image_url),
                                Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels, Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);
                        int w = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
                        Matrix m = new Matrix();
                        // The x and y factors are computed separately, so the result is always w
                        // by w. For example, w = 1080 and a 540×720 bitmap give factors 2.0 and
                        // 1.5, which produce a 1080×1080 bitmap.
                        m.setScale((float) w / (float) bitmap.getWidth(), (float) w / (float) bitmap.getHeight());
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        if (null != bitmap) {
                            // Both nine-patch backgrounds, left and right, are handed to CtsCanvas
                            // for every annotation it draws.
                            Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.upload_diary_picture_label_left);
                            NinePatch ninePatchLeft = new NinePatch(labelBackgroundBitmapLeft,
                                    labelBackgroundBitmapLeft.getNinePatchChunk(), null);
                            Bitmap labelBackgroundBitmapRight = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.upload_diary_picture_label_right);
                            NinePatch ninePatchRight = new NinePatch(labelBackgroundBitmapRight,
                                    labelBackgroundBitmapRight.getNinePatchChunk(), null);
                            // A new mutable ARGB_8888 bitmap is the drawing target, because the
                            // bitmap that createBitmap returns with a matrix is immutable and a
                            // Canvas needs a mutable one.
                            Bitmap saveBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(saveBitmap);
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            // Null entries in cts are skipped. The others are drawn in list order
                            // onto the same canvas, so later ones paint over earlier ones.
                            for (int i = 0, j = diary.images.get(0).cts.size(); i < j; i++) {
                                if (null != diary.images.get(0).cts.get(i)) {
                                    CtsCanvas ctsCanvas = new CtsCanvas(diary.images.get(0).cts.get(i), new Paint());
                                    ctsCanvas.draw(canvas, ninePatchLeft, ninePatchRight, false, 0);
                                }
                            }
                            canvas.save(Canvas.ALL_SAVE_FLAG);
                            // The image title is the current time in milliseconds as text.
                            // insertImage returns null on failure, and then no toast appears.
                            if (MediaStore.Images.Media.insertImage(cr, saveBitmap,
                                    System.currentTimeMillis() + "", "From cyveren YummyDiary") != null) {
                                Toast.makeText(App.app, "成功保存到相册", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    } catch (OutOfMemoryError e) {
                        // OutOfMemoryError is an Error, not an Exception, so the first catch does
                        // not see it; large decoded bitmaps can raise it. Both failures are only
                        // logged.
                        Logger.w(e);
                    }
                }
            }

            // Sends a feedback request with the report text followed by the diary id, using the
            // signed-in user's email and user id. Both outcomes are posted to handler, so the
            // toasts run on the thread that built the activity.
            @Override
            public void onReport(Diary diary) {
                Protocol p = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email, "举报日记 " + diary.diary_id, UserInfo.getInstance(App.app).userid);
                p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                    @Override
                    public void onResult(Bean resultBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(getApplicationContext(), "举报成功", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // UI work is skipped once the activity reports itself destroyed,
                                // since the request can fail after the screen is gone.
                                if (!isDestory()) {
                                    try {
                                        Common.dismissProgress();
                                        // A WebAPIException's message is shown as it is; any other
                                        // failure gets a fixed retry hint.
                                        if (e instanceof WebAPIException) {
                                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "信号不小心被吃掉了,再试一次吧。", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e1) {
                                        Logger.w(e1);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            // Nothing is deleted here. The broadcast reaches receiver, which asks for confirmation
            // first; while the activity is paused the receiver is unregistered, so the broadcast
            // has no effect on this screen.
            @Override
            public void onDelete(Diary diary) {
                Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
                intent.putExtra("diary_id", diary.diary_id);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void setTitle() {
        setTitleConent(title);
    }

    /**
     * Adds actions to the base class's receiver filter; only SHOW_SHARE_WIDGET is acted on in
     * onHandleReceiveBroadcast.
     */
    @Override
    protected void onRegisterReceiverAction(IntentFilter intentFilter) {
        intentFilter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
        intentFilter.addAction("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT");
    }

    /**
     * The sender must put a serializable Diary under "diary_detail". The author's numeric user id
     * is compared with the signed-in user's id parsed from text: the user's own diaries get type
     * 2, all others type 1.
     */
    @Override
    protected void onHandleReceiveBroadcast(Intent intent) {
        if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
            Diary d;
            d = (Diary) intent.getSerializableExtra("diary_detail");
            if (d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid)) {
                showShareWidget(2, d);
            } else {
                showShareWidget(1, d);
            }
        }
    }

    /**
     * Registering here and unregistering in onPause means delete confirmations only appear while
     * this screen is in front.
     */
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
            registerReceiver(receiver, intentFilter);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * The receiver is usually already unregistered in onPause; unregistering it again throws
     * IllegalArgumentException, which the empty catch absorbs.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * callbacks use it to return to that thread.
     */
    private Handler handler = new Handler();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is used without a null check once the action matches. An intent without
            // a diary_id key shows no dialog.
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DELETE_DEARY")
                    && intent.getExtras().containsKey("diary_id")) {
                final int diaryId = intent.getIntExtra("diary_id", 0);
                // Cancel only closes the dialog; only the confirm button calls delete.
                new AlertDialog.Builder(context)
                        .setTitle("温馨提醒")
                        .setMessage("确定要删除该日记嘛亲？").setNegativeButton("取消", null)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete(diaryId);
                            }
                        }).show();
            }
        }

        // Shows a progress dialog, then asks the server to delete the diary for the signed-in
        // user. On success the fragment drops the item through refreshData; on failure the
        // progress is dismissed and an error toast is shown.
        private void delete(final int diary_id) {
            Common.showProgress(context, false);
            Protocol p = WebAPI.getDeleteDiary(App.app, diary_id, UserInfo.getInstance(App.app).userid);
            p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                @Override
                public void onResult(Bean resultBean) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fragment.refreshData(diary_id);
                                Toast.makeText(App.app, "删除成功", Toast.LENGTH_SHORT).show();
                                Common.dismissProgress();
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                @Override
                public void onException(final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.dismissProgress();
                            try {
                                if (e instanceof WebAPIException) {
                                    Toast.makeText(App.app, e.getMessage(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(App.app, "信号不小心被吃掉了,再试一次吧。", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                Logger.w(e1);
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * A back press first closes an open share widget and consumes the event; only when the widget
     * is hidden does back reach the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
                shareWidget.hide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The data is set before show, so the widget appears already holding this diary and type.
     */
    public void showShareWidget(int type, Diary diary) {
        shareWidget.setDataBean(type, diary);
        shareWidget.show();
    }
}
