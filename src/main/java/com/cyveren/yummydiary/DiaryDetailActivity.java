/*
 * Loads one diary from the web API and shows it in a pager fragment. onCreate takes the diary id
 * from intent extras or from the launch URI, adds the fragment and calls requestDiary. Every
 * protocol and share callback posts its work through the shared handler before it touches
 * diaryBean, the fragment or toasts. A share widget is opened by a broadcast and closed by the
 * back key in dispatchKeyEvent, and it routes save, report and delete actions back here. free()
 * cancels the in-flight protocols and drops any queued handler work.
 */
package com.cyveren.yummydiary;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.TencentWeibo.TencentWeiboListener;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.social.yunbiji.YunbijiHelper;
import com.cyveren.social.yunbiji.YunbijiSDKHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Comments.Comment;
import com.cyveren.yummydiary.bean.Diaries.Diary;
import com.cyveren.yummydiary.bean.Diaries.DiaryBasic;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.ValueChangedBroadcastHelper;
import com.cyveren.yummydiary.framgent.DiaryDetailViewPagerFragment;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.widget.TitleBar;
import com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.Weibo;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class DiaryDetailActivity extends BaseActivity {

    /**
     * Passed to fragment.setAnaly both in onCreate and when requestDiary has to recreate the
     * fragment, so a new fragment gets the same value.
     */
    private final int ANALYSIS = 7;

    /**
     * onHandleReceiveBroadcast uses SHARE_TYPE_DISH when the broadcast diary's author is the
     * logged-in user, and SHARE_TYPE_RECIPE for anyone else's diary.
     */
    public static final int SHARE_TYPE_RECIPE = 1;
    public static final int SHARE_TYPE_DISH = 2;

    private ShareWidget shareWidget;

    /**
     * gotoShare attaches diaryBean to its intent only while this equals SHARE_TYPE_RECIPE. It
     * starts at 1, which is that value, and no shown code assigns it again.
     */
    private int shareType = 1;
    /**
     * Null until a serialized extra is copied into it in onCreate, or until requestDiary replaces
     * it wholesale with the server result. The share, delete and save-to-note paths all read
     * fields from it.
     */
    private Diary diaryBean;
    /**
     * Stays 0 when there is no intent, or when the URI query has no "id" value. requestDiary sends
     * whatever value this holds.
     */
    private int diaryId;

    private Protocol diaryDetailProtocol;

    private Protocol deleteProtocol;
    private String replyString = "";
    private Comment newCommentBean;

    /**
     * Cancelled and cleared in free() along with the other two protocol fields.
     */
    private Protocol addCommentProtocol;

    /**
     * Built on the thread that constructs the activity, so posted runnables run on that thread's
     * looper. Network results go through it before any view work, and free() clears it.
     */
    private Handler handler = new Handler();
    /**
     * Read from "diary_detail_default_index" only in the extras branch of onCreate, otherwise 0.
     * It is handed to the fragment after every successful load.
     */
    private int defaultIndex;

    /**
     * Either found in R.id.list_container after a restore or created in onCreate. requestDiary
     * recreates it only if it is still null.
     */
    private DiaryDetailViewPagerFragment fragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_diary_detail_fragment);

        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.showBackView(context);
        TextView title = (TextView) View.inflate(context, R.layout.v_title_text, null);
        title.setText("写食派");
        bar.addLeftView(title);

        // The save-to-note bar is shown only when the note entry flag is set. On click it saves
        // whatever diaryBean holds at that moment, clears the entry flag, sets the exit flag and
        // closes the activity.
        if ((YNoteEntryActivity.isYNoteEntry(getApplicationContext()))) {
            findViewById(R.id.detail_save_youdao_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.detail_save_youdao_btn).setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    YunbijiSDKHelper helper = YunbijiSDKHelper.getInstance(getApplicationContext());
                    helper.saveDiary(diaryBean);
                    YNoteEntryActivity.setYNoteEntry(getApplicationContext(), false);
                    YNoteEntryActivity.setYNoteExit(getApplicationContext(), true);
                    finish();
                }
            });
        } else {
            findViewById(R.id.detail_save_youdao_layout).setVisibility(View.GONE);
        }

        shareWidget = (ShareWidget) findViewById(R.id.share_widget);
        shareWidget.setActivity(this);
        shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {
            // Does nothing unless the first image is already in the image cache, so the save never
            // hits the network. The cached file is decoded with the screen width as both bounds,
            // then stretched to a square of screen width. The labels are drawn on top, and the
            // result is inserted into the media store.
            @Override public void onSave(Diary diary) {
                ContentResolver cr = DiaryDetailActivity.this.getContentResolver();
                if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
                    try {
                        Bitmap bm = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(
                                getApplicationContext(), diary.images.get(0).dish_image_url),
                                Device.getInstance(getApplicationContext())
                                        .getDisplayMetrics().widthPixels, Device.getInstance(
                                        getApplicationContext()).getDisplayMetrics().widthPixels);
                        int screenWidth =
                                Device.getInstance(App.app.getApplicationContext())
                                        .getDisplayMetrics().widthPixels;

                        Matrix m = new Matrix();
                        // The axes are scaled independently to fill a square. Example: on a 720 px
                        // wide screen a 480x360 bitmap gets scale 1.5 by 2.0 and becomes 720x720,
                        // so the aspect ratio is not kept.
                        m.setScale((float) screenWidth / bm.getWidth(), (float) screenWidth
                                / bm.getHeight());
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m,
                                true);

                        if (bm != null) {
                            Bitmap bg =
                                    BitmapFactory.decodeResource(getResources(),
                                            R.drawable.upload_diary_picture_label_left);
                            // The left and right label nine-patches are built once and reused for
                            // every tag. A null padding rect is passed because only their
                            // stretchable chunks are used.
                            NinePatch mNinePatch =
                                    new NinePatch(bg, bg.getNinePatchChunk(), null);
                            Bitmap bgr =
                                    BitmapFactory
                                            .decodeResource(getResources(),
                                                    R.drawable.upload_diary_picture_label_right);
                            NinePatch mNinePatchright =
                                    new NinePatch(bgr, bgr.getNinePatchChunk(), null);
                            // A fresh ARGB_8888 bitmap is needed because a Canvas can only draw
                            // into a mutable bitmap. The scaled photo is painted first so the
                            // labels land on top of it.
                            Bitmap mutableBitmap =
                                    Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
                                            Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(mutableBitmap);

                            canvas.drawBitmap(bm, 0, 0, null);

                            // 把图片上的标签画到要保存的图片里
                            int count = diary.images.get(0).cts.size();
                            for (int i = 0; i < count; i++) {
                                // Null entries in the tag list are skipped instead of being drawn.
                                if (diary.images.get(0).cts.get(i) != null) {
                                    CtsCanvas mImgTagsEditCanvas =
                                            new CtsCanvas(diary.images.get(0).cts.get(i), new Paint());
                                    mImgTagsEditCanvas.draw(canvas, mNinePatch, mNinePatchright, false,
                                            0.0f);
                                }
                            }
                            canvas.save(Canvas.ALL_SAVE_FLAG);
                            // insertImage returns the new image's URI string, or null on failure,
                            // so the toast appears only on success. The current time in
                            // milliseconds is used as the image title.
                            if (MediaStore.Images.Media.insertImage(cr, mutableBitmap,
                                    System.currentTimeMillis() + "", "From Sample YummyDiary") != null) {

                                Toast.makeText(App.app, "成功保存到相册", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    } catch (OutOfMemoryError e) {
                        Logger.w(e);
                    }
                }
            }

            // Sends a feedback request carrying the user's email and id and a text naming the
            // diary id. Success posts a toast. A failure shows the server's message for a
            // WebAPIException and a generic network text otherwise, and only while the activity is
            // not destroyed.
            @Override public void onReport(Diary diary) {
                Protocol p =
                        WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email,
                                "举报日记 " + diary.diary_id, UserInfo.getInstance(App.app).userid);
                p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                    @Override public void onResult(Bean b) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                try {
                                    Toast.makeText(getApplicationContext(), "举报成功",
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }

                    @Override public void onException(final Exception e) {

                        handler.post(new Runnable() {
                            @Override public void run() {
                                if (!isDestory()) {
                                    try {
                                        Common.dismissProgress();
                                        if (e instanceof WebAPIException) {
                                            showMessage(e.getMessage());
                                        } else {
                                            showMessage("信号不小心被吃掉了,再试一次吧。");
                                        }
                                    } catch (Exception ex) {
                                        Logger.w(ex);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            // Does not call deleteDiary; it broadcasts the delete action with the diary id, and
            // whatever receiver listens for that action does the work. This class adds only the
            // share-widget action to its own filter.
            @Override public void onDelete(Diary diary) {
                Intent deleteIntent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
                deleteIntent.putExtra("diary_id", diary.diary_id);
                sendBroadcast(deleteIntent);

            }
        });

        // Extras carrying a diary key take precedence over the launch URI. With extras,
        // "diary_detail_id" wins over a serialized "diary_detail". Without such extras, the id is
        // read from the URI query parameter "id". If there is no intent at all, diaryId stays 0.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && (bundle.containsKey("diary_detail_id")
                    || bundle.containsKey("diary_detail"))) {
                // The default page index is honoured only when the bundle also carries one of the
                // two diary keys.
                if (bundle.containsKey("diary_detail_default_index")) {
                    defaultIndex = bundle.getInt("diary_detail_default_index", 0);
                }
                if (bundle.containsKey("diary_detail_id")) {
                    diaryId = bundle.getInt("diary_detail_id");
                } else {
                    // The serialized DiaryBasic is copied into a new Diary with cloneTo, and the
                    // id is taken from that copy. diaryBean is therefore available before the
                    // network result arrives.
                    DiaryBasic db = (DiaryBasic) bundle.getSerializable("diary_detail");
                    if (diaryBean == null) {
                        diaryBean = new Diary();
                    }
                    db.cloneTo(diaryBean);
                    diaryId = diaryBean.diary_id;
                }
            } else {
                try {
                    // A missing URI makes getData() return null, and the dereference throws. A
                    // non-numeric id makes parseInt throw. Both are caught, and the activity
                    // finishes and returns before the fragment is added or any request is sent. An
                    // empty value leaves diaryId at 0 and carries on.
                    String value = intent.getData().getQueryParameter("id");
                    if (!Tools.isEmptyString(value)) {
                        diaryId = Integer.parseInt(value);
                        Logger.e("WGW", "diaryId>>" + diaryId);
                    }
                } catch (Exception e1) {
                    Logger.w(e1);
                    finish();
                    return;
                }
            }
        }

        // The fragment is added here unless one was restored, and the diary requested for it.
        // requestDiary recreates the fragment only if it is missing.
        fragment = (DiaryDetailViewPagerFragment) getSupportFragmentManager().findFragmentById(
                R.id.list_container);
        // After a configuration change the fragment manager has already restored the fragment, so
        // looking it up by container id keeps a second one from being added.
        if (fragment == null) {
            fragment = new DiaryDetailViewPagerFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.list_container, fragment);
            ft.commit();
        }
        fragment.setAnaly(ANALYSIS);
        // Runs on every create, including restores, so the diary is always fetched fresh from the
        // server.
        requestDiary();
    }

    /**
     * Adds only the share-widget action to the filter supplied by the base class; matching intents
     * arrive in onHandleReceiveBroadcast.
     */
    @Override protected void onRegisterReceiverAction(IntentFilter filter) {
        filter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
    }

    @Override protected void onHandleReceiveBroadcast(Intent intent) {
        Logger.e("onHandleReceiveBroadcast : " + intent.getAction());
        if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
            Diary d = (Diary) intent.getSerializableExtra("diary_detail");
            // The author's numeric id is compared with the stored user id string parsed as an int.
            // Example: userid "42" and author.user_id 42 gives SHARE_TYPE_DISH, while any other
            // author gives SHARE_TYPE_RECIPE.
            if (d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid)) {
                showShareWidget(DiaryDetailActivity.SHARE_TYPE_DISH, d);
            } else {
                showShareWidget(DiaryDetailActivity.SHARE_TYPE_RECIPE, d);
            }
        }

    }

    /**
     * Sets the data before showing so the widget is visible only with the given diary and type
     * bound.
     */
    public void showShareWidget(int dataType, Diary d) {
        shareWidget.setDataBean(dataType, d);
        shareWidget.show();

    }

    private void initUI() {
    }

    /**
     * Returns the current diaryBean, which is null until an extra or a server result has filled
     * it.
     */
    public Diary getDiary() {
        return diaryBean;
    }

    /**
     * Starts the SNS share screen with the type under "share_type". The diary is attached under
     * "diary_detail" only in recipe mode.
     */
    private void gotoShare(int type) {
        Intent intent = new Intent(context, ShareToSNSActivity.class);
        intent.putExtra("share_type", type);

        if (shareType == SHARE_TYPE_RECIPE) {
            intent.putExtra("diary_detail", diaryBean);
        }
        startActivity(intent);
    }

    /**
     * Shares to chat using the cached file path of the first image as the picture. The page link
     * is built from the diary id, for example id 105 gives a link ending in "/105.html". The title
     * is the first image's name plus a fixed suffix.
     */
    private void shareToWeixin() {
        new ImageCacheProtocol(context, diaryBean.images.get(0).dish_image_url);

        if ((diaryBean.images.size() > 0)
                && (!Tools.isEmptyString(diaryBean.images.get(0).dish_image_url))) {

        }
        String url = "http://m.diaryapp.example/diet/detail/" + diaryBean.diary_id + ".html";
        String title = diaryBean.images.get(0).name + "|美食日记";
        String desc = "分享给你~";

        WXHelper.sendRequest(context, ImageCacheProtocol.getCachePath(context,
                diaryBean.images.get(0).dish_image_url), title, url, desc, null, 0);
    }

    /**
     * The thumbnail comes only from the image cache. It stays null when the diary has no images,
     * the first image has no URL, or nothing is cached, and the moments share is still sent. The
     * title and link are built as in shareToWeixin but with an empty description.
     */
    private void shareToWFriend() {
        Bitmap bm = null;
        if (diaryBean.images != null) {
            if ((diaryBean.images.size() > 0)
                    && (!Tools.isEmptyString(diaryBean.images.get(0).dish_image_url))) {
                ImageCacheProtocol imgP =
                        new ImageCacheProtocol(context, diaryBean.images.get(0).dish_image_url);
                BitmapDrawable b = imgP.fromCache();
                if (b != null) {
                    bm = b.getBitmap();
                }
            }
        }

        String url = "http://m.diaryapp.example/diet/detail/" + diaryBean.diary_id + ".html";
        String title = diaryBean.images.get(0).name + "|美食日记";
        String desc = "";
        WXHelper.sendToPengYouQuan(context, bm, title, url, desc, null);
    }

    /**
     * Shows a short toast using the activity as context.
     */
    private void showMessage(String mess) {
        Toast.makeText(DiaryDetailActivity.this, mess, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uploads the current diaryBean to the note service. Both outcomes are posted to the handler
     * and record the "share_yunbiji" analytics event, with "0" for success and "1" for failure.
     */
    private void shareToYoudao() {
        Toast.makeText(getApplicationContext(), "正在分享到云笔记", Toast.LENGTH_SHORT).show();
        YunbijiHelper h = YunbijiHelper.getInstance(getApplicationContext());
        h.upload(context, diaryBean, new YunbijiHelper.ShareListener() {

            @Override public void onSuccess() {
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            MobclickAgent.onEvent(getApplicationContext(), "share_yunbiji", "0");
                            Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });

            }

            @Override public void onFailed() {
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            MobclickAgent.onEvent(getApplicationContext(), "share_yunbiji", "1");
                            Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });

            }

        });

    }

    /**
     * Every activity result is passed first to the Weibo SDK and then to a fresh TencentWeibo for
     * its OAuth callback. Only a completed Tencent authorization goes on to post the diary.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
        final TencentWeibo tencentWeibo = new TencentWeibo(context);
        tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeiboListener() {

            @Override public void onError() {
                Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
            }

            @Override public void onComplete(JSONObject response) {

                // Builds the post text from the author's nick, the first image's name inside 【】
                // and the web link without ".html". The first image's URL is sent as the picture,
                // and the "share_qq_weibo" event records "0" on success and "1" on error.
                final String nick = diaryBean.author.nick;
                final String titleTxt = diaryBean.images.get(0).name + "】，";

                final String urlTxt =
                        "http://www.diaryapp.example/diet/detail/" + diaryBean.diary_id;
                String body =
                        "跟大家分享" + nick + "的#美食日记#【" + titleTxt + urlTxt + " (分享来自@示例网)";
                tencentWeibo.sendMsg(body, diaryBean.images.get(0).dish_image_url,
                        new TencentWeiboListener() {

                            @Override public void onError() {
                                Toast.makeText(context, "分享到腾讯微博失败", Toast.LENGTH_SHORT).show();
                                MobclickAgent.onEvent(context.getApplicationContext(),
                                        "share_qq_weibo", "1");
                            }

                            @Override public void onComplete(JSONObject response) {
                                Toast.makeText(context, "分享到腾讯微博成功", Toast.LENGTH_SHORT).show();
                                MobclickAgent.onEvent(context.getApplicationContext(),
                                        "share_qq_weibo", "0");
                            }
                        });
            }
        });

    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Each protocol is cancelled and nulled so a later request starts clean. Removing all
     * callbacks and messages with null drops every runnable already queued on the handler, so
     * results posted before this point never reach the views.
     */
    @Override public void free() {
        if (deleteProtocol != null) {
            deleteProtocol.cancel();
            deleteProtocol = null;
        }
        if (diaryDetailProtocol != null) {
            diaryDetailProtocol.cancel();
            diaryDetailProtocol = null;
        }
        if (addCommentProtocol != null) {
            addCommentProtocol.cancel();
            addCommentProtocol = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    @Override public void onBackPressed() {

        super.onBackPressed();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only one detail request is in flight at a time: a running one is cancelled before the new
     * one starts. The result replaces diaryBean entirely, including anything copied from extras,
     * and is then handed to the fragment with the default index.
     */
    public void requestDiary() {

        Common.showProgress(this, true);
        if (diaryDetailProtocol != null) {
            diaryDetailProtocol.cancel();
            diaryDetailProtocol = null;
        }
        diaryDetailProtocol =
                WebAPI.getDiaryDetail(getApplicationContext(), diaryId, UserInfo.getInstance(
                        getApplicationContext()).userid);
        diaryDetailProtocol.startTrans(new OnJsonProtocolResult(Diary.class) {
            @Override public void onResult(final Bean bean) {
                handler.post(new Runnable() {
                    @Override public void run() {

                        Diary diary = (Diary) bean;
                        diaryBean = diary;

                        // 自己排在赞的列表首位时，去掉列表后面重复的自己
                        if (diaryBean.like_users.size() > 0) {
                            // Runs only when the current user is first in the like list. It
                            // removes just the first later occurrence and then stops. Example:
                            // likes [42, 7, 42, 9] with userid 42 becomes [42, 7, 9].
                            int userid =
                                    Integer.parseInt(UserInfo.getInstance(
                                            getApplicationContext()).userid);
                            if (diaryBean.like_users.get(0).user_id == userid) {
                                for (int i = 1; i < diaryBean.like_users.size(); i++) {
                                    if (userid == diaryBean.like_users.get(i).user_id) {
                                        diaryBean.like_users.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                        try {
                            // When the fragment has to be recreated here, it is put in with
                            // replace and committed allowing state loss, because this runnable can
                            // run after the activity's state has been saved.
                            if(fragment == null){
                                fragment = new DiaryDetailViewPagerFragment();
                                fragment.setAnaly(ANALYSIS);
                                FragmentTransaction ft =
                                        getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.list_container, fragment);
                                ft.commitAllowingStateLoss();
                            }
                            fragment.setDiary(diaryBean);
                            fragment.setDefaultIndex(defaultIndex);
                            fragment.refresh();
                            Common.dismissProgress();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            // If nothing has been shown yet (no diary, or no fragment in the container), the
            // activity shows a failure toast and closes. A server error whose message contains "No
            // DATA" gets the deleted-diary toast, other server errors the generic one, and both
            // close the activity. An IOException only shows the network message and keeps the
            // activity open. Any other exception just dismisses the progress dialog.
            @Override public void onException(final Exception o) {
                Logger.w(o);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("log", o.getMessage());
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (!isDestory()) {
                                Common.dismissProgress();
                                // diaryBean can already be set from a serialized extra. In that
                                // case, with the fragment present, a network failure falls through
                                // to the branches below instead of closing straight away.
                                if (diaryBean == null
                                        || getSupportFragmentManager().findFragmentById(
                                                R.id.list_container) == null) {
                                    Toast.makeText(context, "获取日记信息失败", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else if (o instanceof WebAPIException) {
                                    if (o.getMessage().contains("No DATA")) {
                                        Toast.makeText(context, "sorry~这篇日记已被作者删除",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "获取日记信息失败", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    finish();
                                } else if (o instanceof IOException) {
                                    Toast.makeText(context, R.string.IOExceptionPoint,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });

            }
        });
    }

    /**
     * Reads diaryBean.diary_id, so it needs a loaded diary. Any earlier delete request is
     * cancelled first, so only one is in flight.
     */
    public void deleteDiary() {
        Common.showProgress(context, true);
        if (deleteProtocol != null) {
            deleteProtocol.cancel();
            deleteProtocol = null;
        }
        deleteProtocol =
                WebAPI.getDeleteDiary(getApplicationContext(), diaryBean.diary_id, UserInfo
                        .getInstance(getApplicationContext()).userid);
        deleteProtocol.startTrans(new OnJsonProtocolResult(SimpleBean.class) {

            @Override public void onResult(Bean b) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // The stored diary count is kept as a string; it is parsed and saved
                            // back one lower, for example "5" becomes 4. The deletion is then
                            // broadcast through ValueChangedBroadcastHelper before the activity
                            // closes.
                            int userDiaryCount =
                                    Integer.parseInt(UserInfo.getInstance(context)
                                            .getUserDiaryCount());
                            UserInfo.getInstance(getApplicationContext()).setUserDiaryCount(
                                    getApplicationContext(), userDiaryCount - 1);
                            ValueChangedBroadcastHelper.delete(getApplicationContext(),
                                    diaryBean.diary_id);

                            Common.dismissProgress();
                            Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            // On failure only the progress dialog is closed and a toast is shown; the activity
            // stays open so the user can try again.
            @Override public void onException(Exception e) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            Common.dismissProgress();
                            Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });

            }
        });
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A back key-down is consumed only to hide a visible share widget. Every other event,
     * including the back key-up, goes to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {

        boolean isHandle = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (shareWidget != null) {
                    if (shareWidget.getVisibility() == View.VISIBLE) {
                        shareWidget.hide();
                        isHandle = true;
                    }
                }
            }
        }
        if (!isHandle) {
            isHandle = super.dispatchKeyEvent(event);
        }
        return isHandle;
    }



}
