/*
 * Shows a horizontally swiped pager of diary detail pages, one fragment per diary id, built from a
 * list passed in the launching intent: either nested user diaries or a flat diary list, chosen by
 * the type extra. The lists diaryIDArray and views stay parallel, and curIndex and diaryId always
 * point at the same page in both. Dragging past the last page requests the next batch, which
 * appends ids, fragments and cached list entries. A delete broadcast opens a confirmation, calls
 * the web API and removes the page and its cached entries. On stop, the current id, offset and
 * cached list are broadcast back, and after a detail loads the handler may flash left and right
 * guide arrows until preference keys record that they were shown.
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
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.UserDiaries;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.framgent.DiaryDetailViewPagerFragment;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 承载日记详情的viewpager和左右箭头提示
 */
public class DiaryDetailViewPagerActivity extends BaseActivity {

    /**
     * The type comes from the "flag_diary_detail_type" extra, and 0 (user info) is also the
     * default. Only that type reads nested UserDiaries; the other three read a flat Diaries list
     * plus an id used for paging.
     */
    public static final int TYPE_USERINFO_DIARY_DETIAL = 0;
    public static final int TYPE_RESTAURANT_DIARY_DETIAL = 1;
    public static final int TYPE_TAG_DIARY_DETIAL = 2;
    public static final int TYPE_WATERMARK_DIARY_DETIAL = 3;
    /**
     * Passed unchanged to every fragment through setAnaly, including fragments created when more
     * diaries are loaded.
     */
    private final int ANALYSIS = 7;
    private ViewPager viewPager;
    private Adapter adapter;
    /**
     * Parallel to diaryIDArray: entry n of each describes the same page, so every add or remove
     * must touch both lists at the same position.
     */
    private ArrayList<DiaryDetailViewPagerFragment> views = new ArrayList<DiaryDetailViewPagerFragment>();
    private ArrayList<Integer> diaryIDArray = new ArrayList<Integer>();
    /**
     * Grows with each page appended in addDiaryId and the load-more callbacks; deleting a page
     * does not lower it.
     */
    private int index = 0;// 已添加的页面数
    /**
     * Position of the shown page in views and diaryIDArray; addDiaryId sets it first, then
     * setCurentPager keeps it in step with the pager.
     */
    private int curIndex = 0;// 日志数组的index
    /**
     * Given to setOffscreenPageLimit, so one page on each side of the current one stays built.
     */
    private int cachePagers = 1;// 预加载的页面数
    private Protocol getUserDiriesProtocol, getDiariesProtocol;
    private ArrayList<UserDiaries> userDiaries;
    private Diaries diaryList;
    /**
     * Gate for load-more. It is cleared while a request is in flight and set back to true only
     * after a non-empty batch arrives, so an empty batch or an error stops further loading for the
     * rest of the activity.
     */
    private boolean canLoading = true;
    private ImageView arrowLeft, arrowRight;
    private boolean showRightArrow = false;
    private boolean showLeftArrow = false;
    private int type;
    private int userID;
    private int diaryId;
    private int id;
    /**
     * Paging offset of the next request, seeded from the intent and sent back in the onStop
     * broadcast.
     */
    protected int offset;
    private DiaryDetailViewPagerFragment fragment;
    private Timer timer;
    private TimerTask task;
    /**
     * Number of timer ticks that have flashed arrows since showFlashAnimation last started.
     */
    private int count = 0;
    // 引导箭头偏好键的后缀
    int i = 2;
    /**
     * Runs on the main thread; requestDiary sends it message 0 after a detail loads. A direction
     * flashes only if its preference key is still empty and a page exists that way. Example:
     * curIndex 0 of 5 pages with both keys empty gives right only; curIndex 4 of 5 gives left
     * only.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showRightArrow = false;
            showLeftArrow = false;
            // When both keys already hold a value, the flags stay false and no timer is started.
            if (TextUtils.isEmpty(SharePersistent.getInstance().getPerference(context, "diary_detail_guide_arrow_right" + i)) || TextUtils.isEmpty(SharePersistent.getInstance().getPerference(context, "diary_detail_guide_arrow_left" + i))) {
                if (TextUtils.isEmpty(SharePersistent.getInstance().getPerference(context, "diary_detail_guide_arrow_right" + i))) {
                    if (curIndex != views.size() - 1)
                        showRightArrow = true;
                }
                if (TextUtils.isEmpty(SharePersistent.getInstance().getPerference(context, "diary_detail_guide_arrow_left" + i))) {
                    if (curIndex != 0)
                        showLeftArrow = true;
                }
                // Also reached when both flags end false, for example a single page with empty
                // keys; the task then flashes nothing and saves no key.
                showFlashAnimation();
            }
        }
    };

    /**
     * 保存当前页面状态
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Listeners of "action_diary_detail_see" get the current diary, the offset and the cached
        // list, with deletions removed and loaded batches appended. The user-info type also sends
        // user_id and userDiaries; the other types send diaryList.
        Intent intent = new Intent();
        intent.setAction("action_diary_detail_see");
        intent.putExtra("diary_id", diaryId);
        intent.putExtra("request_diary_offset", offset);
        if (type == TYPE_USERINFO_DIARY_DETIAL) {
            intent.putExtra("user_id", userID);
            intent.putExtra("request_userdiaries", userDiaries);
        } else {
            intent.putExtra("request_diaries", diaryList);
        }
        sendBroadcast(intent);
    }

    /**
     * 从缓存的日记列表中移除已删除的日记
     *
     * @param diaryId 当前被删除的日记id
     */
    private void removeDiary(int diaryId) {
        // Two passes over the nested data. The first removes matching DiaryBasic entries from each
        // group's diaries. The second removes images whose parentDiary has the id, or the whole
        // group when that image is its only one.
        if (type == TYPE_USERINFO_DIARY_DETIAL) {
            for (int i = 0; i < userDiaries.size(); i++) {
                ArrayList<UserDiaries.UserDiary> userDiaryArray = userDiaries.get(i).userdiries;
                for (int j = 0; j < userDiaryArray.size(); j++) {
                    ArrayList<Diaries.DiaryBasic> diaries = userDiaryArray.get(j).diaries;
                    for (int k = 0; k < diaries.size(); k++) {
                        int diaryID = diaries.get(k).diary_id;
                        if (diaryId == diaryID) {
                            userDiaries.get(i).userdiries.get(j).diaries.remove(k);
                            // Stepping k back keeps the scan on the slot the removal just filled,
                            // so adjacent duplicates of the id are all removed.
                            k--;
                        }
                    }
                }
            }
            for (int i = 0; i < userDiaries.size(); i++) {
                ArrayList<UserDiaries.UserDiary> userDiaryArray = userDiaries.get(i).userdiries;
                for (int j = 0; j < userDiaryArray.size(); j++) {
                    ArrayList<Diaries.DiaryImage> images = userDiaryArray.get(j).images;
                    for (int k = 0; k < images.size(); k++) {
                        int diaryID = images.get(k).parentDiary.diary_id;
                        if (diaryId == diaryID) {
                            // A group left without images would be empty, so the group itself is
                            // dropped instead of just the image.
                            if (userDiaries.get(i).userdiries.get(j).images.size() == 1) {
                                userDiaries.get(i).userdiries.remove(j);
                            } else {
                                userDiaries.get(i).userdiries.get(j).images.remove(k);
                                k--;
                            }
                        }
                    }
                }
            }
        } else {
            // Flat list: every entry carrying the id is removed, with the same step-back so none
            // is skipped.
            ArrayList<Diaries.Diary> dairies = diaryList.diaries;
            for (int i = 0; i < dairies.size(); i++) {
                int diaryID = dairies.get(i).diary_id;
                if (diaryId == diaryID) {
                    diaryList.diaries.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Read from the intent only for the tag type and passed on to getCommentTagDiaries when more
     * diaries are loaded.
     */
    private int topDiaryId;
    private String tag;

    /**
     * Registered in onResume and unregistered in onPause, so delete requests are only handled
     * while this screen is in front.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        /**
         * 请求删除日记，成功后移除对应的页面
         */
        private void delete(final int index, final int id) {
            // Shows progress, then calls the delete API for the id. The success path runs on the
            // main thread through handler.post because the callback may arrive on another thread.
            Common.showProgress(context, false);
            WebAPI.getDeleteDiary(App.app, id, UserInfo.getInstance(App.app).userid).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                @Override
                public void onResult(Bean b) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Removes the entry at the same position from both parallel lists
                                // before notifying. Because getItemPosition returns POSITION_NONE,
                                // the pager rebuilds its pages from the shortened list.
                                diaryIDArray.remove(index);
                                // The fragment is told to free its content before it leaves the
                                // list.
                                views.get(index).free();
                                views.remove(index);
                                adapter.notifyDataSetChanged();
                                // Also drops the diary from the cached list that onStop
                                // broadcasts.
                                removeDiary(id);
                                // Deleting the only remaining page closes the screen.
                                if (views.isEmpty()) {
                                    Common.dismissProgress();
                                    finish();
                                } else {
                                    // Example: with 4 pages, deleting index 3 leaves 3 pages and
                                    // selects index 2. Deleting index 1 keeps index 1, which now
                                    // holds the diary that followed. needDialog is false, so no
                                    // progress dialog is shown for the new page.
                                    if (index >= views.size())
                                        setCurentPager(views.size() - 1, false);
                                    else if (index <= 0)
                                        setCurentPager(index, false);
                                    else
                                        setCurentPager(index, false);
                                    Toast.makeText(App.app, "删除成功", Toast.LENGTH_SHORT).show();
                                    Common.dismissProgress();
                                }
                            } catch (Exception e) {
                                // Any failure while updating the pages is logged and the progress
                                // dialog may stay up.
                                Logger.w(e);
                            }
                        }
                    });
                }

                @Override
                public void onException(Exception ex) {
                    // On failure the pages are left unchanged and only the progress dialog is
                    // dismissed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.dismissProgress();
                        }
                    });
                }
            });
        }

        public void onReceive(final android.content.Context context, Intent intent) {
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DELETE_DEARY")) {
                // Broadcasts without a "diary_id" extra are ignored.
                if (intent.getExtras().containsKey("diary_id")) {
                    final int diaryId = intent.getIntExtra("diary_id", 0);
                    // The receiver's own context parameter is used for the confirmation dialog;
                    // cancel does nothing.
                    new AlertDialog.Builder(context).setTitle("温馨提醒").setMessage("确定要删除该日记嘛亲？").setNegativeButton(
                            "取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The page removed is the one at curIndex when confirm is tapped,
                            // while the server delete uses the id carried by the broadcast.
                            int index = curIndex;
                            int id = diaryId;
                            delete(index, id);
                        }

                    }).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIntentData must run before initUI, because intiViewPager reads diaryIDArray at
        // curIndex.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_diary_detail_viewpaer);
        getIntentData();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Exceptions from registering are swallowed.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
            registerReceiver(receiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // that and any other exception is swallowed.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops the arrow timer so its task no longer touches views or preferences after
            // destroy.
            cancelFlashTimer();
        } catch (Exception e) {
        }
    }

    /**
     * 得到上级页面传过来的数据，如果是我的日志要接所有的userdiary对象和diaries的diary_id
     */
    private void getIntentData() {
        // A missing type extra yields 0, the user-info type.
        type = getIntent().getIntExtra("flag_diary_detail_type", 0);
        offset = getIntent().getIntExtra("request_diary_offset", 0);
        diaryId = getIntent().getIntExtra("diary_id", 0);
        if (type == TYPE_USERINFO_DIARY_DETIAL) {
            userID = getIntent().getIntExtra("user_id", 0);
            // Unchecked cast; a missing extra leaves userDiaries null, and addDiaryId then falls
            // through to diaryList.
            userDiaries = (ArrayList<UserDiaries>) getIntent().getSerializableExtra("request_userdiaries");
        } else {
            diaryList = (Diaries) getIntent().getSerializableExtra("request_diaries");
            if (type == TYPE_RESTAURANT_DIARY_DETIAL) {
                // For restaurants the paging id is the business's location id, read from the
                // serialized "business" extra.
                id = ((Businesses.Business) getIntent().getSerializableExtra("business")).location.id;
            } else if (type == TYPE_WATERMARK_DIARY_DETIAL) {
                id = getIntent().getIntExtra("watermark_id", 0);
            } else if (type == TYPE_TAG_DIARY_DETIAL) {
                id = getIntent().getIntExtra("diary_tag_id", 0);
                topDiaryId = getIntent().getIntExtra("diary_tag_top_diaryid", 0);
                tag = getIntent().getStringExtra("diary_tag");
            }
        }
        // Builds one page per diary and finds the starting position.
        addDiaryId();
    }

    /**
     * 为每篇日记创建一个页面，并找到当前日记所在的位置
     */
    private void addDiaryId() {

        // The nested list is flattened in order: each UserDiaries, each of its groups, then each
        // DiaryBasic gives one page.
        if (userDiaries != null) {
            for (int i = 0; i < userDiaries.size(); i++) {
                ArrayList<UserDiaries.UserDiary> userDiaryArray = userDiaries.get(i).userdiries;
                for (int j = 0; j < userDiaryArray.size(); j++) {
                    ArrayList<Diaries.DiaryBasic> diaries = userDiaryArray.get(j).diaries;
                    for (int k = 0; k < diaries.size(); k++) {
                        int diaryID = diaries.get(k).diary_id;
                        // If diaryId never matches, curIndex stays 0; if it matches more than
                        // once, the last match wins.
                        if (diaryId == diaryID) {
                            curIndex = index;
                        }
                        diaryIDArray.add(diaryID);
                        // The fragment field is reused only as a temporary for each new page.
                        fragment = new DiaryDetailViewPagerFragment();
                        fragment.setAnaly(ANALYSIS);
                        views.add(fragment);
                        index++;
                    }
                }
            }
        } else if (diaryList != null) {
            // Flat list: one page per Diary, in list order.
            ArrayList<Diaries.Diary> dairies = diaryList.diaries;
            for (int i = 0; i < dairies.size(); i++) {
                int diaryID = dairies.get(i).diary_id;
                if (diaryId == diaryID) {
                    curIndex = index;
                }
                diaryIDArray.add(diaryID);
                fragment = new DiaryDetailViewPagerFragment();
                fragment.setAnaly(ANALYSIS);
                views.add(fragment);
                index++;
            }
        }
    }

    private void initUI() {
        // Order matters only for intiViewPager, which needs getIntentData to have filled the page
        // lists; the arrows and loading container are looked up for later callbacks.
        initTitlebar();
        initArrow();
        intiViewPager();
        initShareWeight();
        initLoadView();
    }

    private void initArrow() {
        arrowLeft = (ImageView) findViewById(R.id.left_arrow);
        arrowRight = (ImageView) findViewById(R.id.right_arrow);
    }

    private LinearLayout loadContainer;

    private void initLoadView() {
        loadContainer = (LinearLayout) findViewById(R.id.loading_container);
    }

    private ShareWidget shareWidget;

    private void initShareWeight() {
        shareWidget = (ShareWidget) findViewById(R.id.share_widget);
        shareWidget.setActivity(this);
        shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {

            @Override
            public void onSave(Diaries.Diary diary) {
                ContentResolver cr = getContentResolver();
                // Saving works only when the first image is already in the image cache; otherwise
                // nothing happens and no message is shown.
                if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
                    try {
                        // Decoded with both bounds set to the screen width, to limit memory.
                        Bitmap bitmap = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(getApplicationContext(), diary.images.get(0).dish_image_url), Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels,
                                Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);
                        int screenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
                        Matrix m = new Matrix();
                        // Each axis is scaled to the screen width separately, so the result is
                        // square. Example: 800×600 on a 1080-wide screen gives factors 1.35 and
                        // 1.8 and a 1080×1080 bitmap.
                        m.setScale((float) screenWidth / (float) bitmap.getWidth(), (float) screenWidth / (float) bitmap.getHeight());
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        if (bitmap != null) {
                            // Nine-patch backgrounds that CtsCanvas stretches behind each label it
                            // draws.
                            Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_left);
                            NinePatch ninePatchLeft = new NinePatch(labelBackgroundBitmapLeft, labelBackgroundBitmapLeft.getNinePatchChunk(), null);
                            Bitmap labelBackgroundBitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_right);
                            NinePatch ninePatchRight = new NinePatch(labelBackgroundBitmapRight, labelBackgroundBitmapRight.getNinePatchChunk(), null);
                            // A new mutable ARGB_8888 bitmap is needed because Canvas can only
                            // draw into a mutable bitmap; the photo is copied in first, then
                            // labels on top.
                            Bitmap saveBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(saveBitmap);
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            int j = diary.images.get(0).cts.size();
                            // Null label entries are skipped.
                            for (int i = 0; i < j; i++) {
                                if (diary.images.get(0).cts.get(i) != null)
                                    new CtsCanvas(diary.images.get(0).cts.get(i), new Paint()).draw(canvas, ninePatchLeft, ninePatchRight, false, 0);
                            }
                            canvas.save(31);
                            // insertImage returns null when the insert fails, so the success toast
                            // appears only after a real save. The title is the current time in
                            // milliseconds.
                            if (MediaStore.Images.Media.insertImage(cr, saveBitmap, "" + System.currentTimeMillis(), "From cyveren YummyDiary") != null) {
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

            @Override
            public void onReport(Diaries.Diary diary) {
                // A report is sent as a feedback entry that carries the user's email, the diary id
                // and the user id.
                Protocol p = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email, "举报日记 " + diary.diary_id, UserInfo.getInstance(App.app).userid);
                p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                    @Override
                    public void onResult(Bean arg0) {
                        DiaryDetailViewPagerActivity.this.handler.post(new Runnable() {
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
                        DiaryDetailViewPagerActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips all UI work when the activity is already destroyed.
                                if (!isDestory()) {
                                    try {
                                        Common.dismissProgress();
                                        // Server-side errors show the server's message; any other
                                        // failure shows a generic network message.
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

            @Override
            public void onDelete(Diaries.Diary diary) {
                // Deleting goes through the same broadcast as any other delete request, so the
                // receiver's confirmation dialog and page removal handle it.
                Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
                intent.putExtra("diary_id", diary.diary_id);
                sendBroadcast(intent);
            }
        });
    }

    private void initTitlebar() {
        TitleBar titleBar = (TitleBar) this.findViewById(R.id.title_bar);
        titleBar.showBackView(this.context);
        View leftView = View.inflate(this.context, R.layout.v_title_text, null);
        ((TextView) leftView).setText("写食派");
        titleBar.addLeftView(leftView);
    }

    private void intiViewPager() {
        viewPager = (ViewPager) findViewById(R.id.diaries_view_pager);
        // Precondition: the intent yields at least one diary, since get on an empty list throws.
        // diaryId is reset to the id actually at curIndex.
        diaryId = diaryIDArray.get(curIndex);
        adapter = new Adapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(cachePagers);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewPager.setCurrentItem(curIndex);
        // One second later, the fragment at whatever curIndex is then is told it is selected, with
        // needDialog true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                views.get(curIndex).onPageSelected(true);
            }
        }, 1000);
    }

    @Override
    protected void onRegisterReceiverAction(IntentFilter intentFilter) {
        // Added to the base class's filter; such broadcasts come back through
        // onHandleReceiveBroadcast.
        intentFilter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");

    }

    @Override
    protected void onHandleReceiveBroadcast(Intent intent) {
        if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
            Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
            // parseInt throws if the stored user id is not numeric. The widget gets mode 2 for the
            // author's own diary and mode 1 otherwise.
            if (d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid)) {// 作者是自己
                showShareWidget(2, d);
            } else {
                showShareWidget(1, d);
            }
        }
    }

    /**
     * The type parameter shadows the page-type field; it is the share widget's mode.
     */
    public void showShareWidget(int type, Diaries.Diary d) {
        shareWidget.setDataBean(type, d);
        shareWidget.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes a visible share widget first and consumes the key; otherwise default
        // handling applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
                shareWidget.hide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 适配器类
     */
    private class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment created earlier for this position rather than a new one, so
            // state set on it through views reaches the page shown.
            DiaryDetailViewPagerFragment page = views.get(position);
            return page;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so after notifyDataSetChanged the pager rebuilds
            // all positions, which keeps it correct after removals shift them.
            return POSITION_NONE;
        }

    }

    private Protocol diaryDetailProtocol;
    private Diaries.Diary diaryBean;

    public Users.User userBean;

    /**
     * Loads the detail for diaryId, the current page. A pending request is cancelled first, so
     * only the most recent one can update a page.
     */
    public void requestDiary(final boolean needDialog) {
        if (needDialog) {
            Common.showProgress(this, true);
        }
        if (diaryDetailProtocol != null) {
            diaryDetailProtocol.cancel();
            diaryDetailProtocol = null;
        }
        diaryDetailProtocol = WebAPI.getDiaryDetail(getApplicationContext(), diaryId, UserInfo.getInstance(getApplicationContext()).userid);
        diaryDetailProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.Diary.class) {
            @Override
            public void onResult(final Bean arg0) {
                DiaryDetailViewPagerActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Diaries.Diary b = (Diaries.Diary) arg0;
                        diaryBean = b;
                        // If the current user is first in like_users, a later entry for the same
                        // user is removed, only the first one. Example: [me, a, me] becomes [me,
                        // a].
                        if (diaryBean.like_users.size() > 0) {
                            int userid = Integer.parseInt(UserInfo.getInstance(getApplicationContext()).userid);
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
                            // The result goes to the page at curIndex when the response arrives,
                            // which may differ from the page that asked if the user swiped
                            // meanwhile.
                            views.get(curIndex).setDiary(diaryBean);
                            views.get(curIndex).setDefaultIndex(0);
                            views.get(curIndex).refresh();
                            if (needDialog) {
                                Common.dismissProgress();
                            }
                            // Message 0 makes the handler decide whether to flash the guide
                            // arrows.
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                Logger.w(e);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("log", e.getMessage());
                DiaryDetailViewPagerActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                if (needDialog) {
                                    Common.dismissProgress();
                                }
                                // Once a diary has loaded and a fragment sits in list_container, a
                                // server error shows a message and closes the screen ("No DATA"
                                // means the diary was deleted by its author), while an IOException
                                // only shows a message. Otherwise the screen shows a failure
                                // message and closes.
                                if (diaryBean != null && getSupportFragmentManager().findFragmentById(R.id.list_container) != null) {
                                    if (e instanceof WebAPIException) {
                                        if (e.getMessage().contains("No DATA")) {
                                            Toast.makeText(context, "sorry~这篇日记已被作者删除", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, "获取日记信息失败", Toast.LENGTH_SHORT).show();
                                        }
                                        finish();
                                    } else if (e instanceof IOException) {
                                        Toast.makeText(context, R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, "获取日记信息失败", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        } catch (Exception e1) {
                            Logger.w(e1);
                        }
                    }
                });
            }
        });
    }

    private void setCurentPager(int index, boolean needDialog) {
        // curIndex and diaryId are always updated together so diaryId names the diary of the shown
        // page; an index out of range throws.
        curIndex = index;
        diaryId = diaryIDArray.get(curIndex);
        DiaryDetailViewPagerFragment page = views.get(curIndex);
        page.onPageSelected(needDialog);
    }

    /**
     * Starting at -1 makes the first offset seen during a drag count as a move to the left.
     */
    private int lastOffset = -1;
    private boolean isMoveLeft = false;//判断是否向左拖动
    private boolean isScrolling = false;

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int arg0) {
            // Pages reached by swiping load with a progress dialog.
            setCurentPager(arg0, true);
        }

        /**
         * 滚动过程中的回调
         *
         * @param arg0      滚动的view的index
         * @param arg1      滚动的偏移比例
         * @param arg2      当前偏移位置屏幕的像素偏移位置[0,width)
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            Logger.e("Cyveren_Pad", "onPageSelected");
            // Direction is tracked only while dragging. A growing pixel offset means the finger
            // moves left toward the next page. Example: 120 then 300 gives left; 300 then 120
            // gives right.
            if (isScrolling) {
                if (lastOffset <= arg2) {
                    isMoveLeft = true;// 手动向左滑动
                } else {
                    isMoveLeft = false;// 手动向右滑动
                }
            }
            // Recorded on every callback, so the next comparison uses the latest offset even
            // outside a drag.
            lastOffset = arg2;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            /**
             * 0: 静止
             * 1: 拖动
             * 2: 自动滑动到位
             */
            Logger.e("Cyveren_Pad", "onPageSelected");
            // Only state 1, dragging, counts as scrolling; settling and idle both clear it.
            if (arg0 == 1) {
                isScrolling = true;
            } else {
                isScrolling = false;
            }
            // More diaries are requested when a drag starts on the last page, loading is allowed
            // and the last tracked direction was left, toward a page that does not yet exist.
            if ((arg0 == 1) && (curIndex == (diaryIDArray.size() - 1)) && canLoading && isMoveLeft) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The user-info type pages through user diaries; the others use the paging
                        // request that getProtocol builds.
                        showLoadView();
                        if (type == TYPE_USERINFO_DIARY_DETIAL) {
                            requestUserDiaries();
                        } else {
                            requestDiaries();
                        }
                    }
                });
                // Cleared so the same gesture cannot start a second request.
                isMoveLeft = false;
            }
        }
    }

    public void requestUserDiaries() {
        // Cleared before the request so further drags cannot start another load until this one
        // ends.
        canLoading = false;
        if (getUserDiriesProtocol != null) {
            getUserDiriesProtocol.cancel();
            getUserDiriesProtocol = null;
        }
        // Requests diaryPageSize groups starting at offset for userID.
        getUserDiriesProtocol = WebAPI.getUserDiaries(context, userID, offset, diaryPageSize);
        getUserDiriesProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserDiaries.class) {
            @Override
            public void onResult(final Bean arg0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserDiaries userDiaryArray = (UserDiaries) arg0;
                        // An empty userdiries list is treated as the end of the data, and
                        // canLoading stays false.
                        if (userDiaryArray.userdiries.isEmpty()) {
                            canLoading = false;
                            hideLoadView();
                        } else {
                            // The batch is also added to the cached nested list, so removeDiary
                            // and the onStop broadcast include it.
                            userDiaries.add(userDiaryArray);
                            // This local list shadows the field of the same name inside this
                            // block.
                            ArrayList<UserDiaries.UserDiary> userDiaries = userDiaryArray.userdiries;
                            for (int i = 0; i < userDiaries.size(); i++) {
                                ArrayList<Diaries.DiaryBasic> diaries = userDiaryArray.userdiries.get(i).diaries;
                                for (int j = 0; j < diaries.size(); j++) {
                                    diaryIDArray.add(diaries.get(j).diary_id);
                                    index++;
                                    fragment = new DiaryDetailViewPagerFragment();
                                    fragment.setAnaly(ANALYSIS);
                                    views.add(fragment);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            hideLoadView();
                            // After one second the pager moves to the page after the one current
                            // then, the first new page if the user stayed on the old last page.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.setCurrentItem(curIndex + 1);
                                }
                            }, 1000);
                            // The offset advances by the page size, not by the number of entries
                            // returned. Example: 0 becomes 10.
                            offset += diaryPageSize;
                            canLoading = true;
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                Logger.w(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any error stops further loading for the rest of the activity.
                        canLoading = false;
                        hideLoadView();
                    }
                });
            }
        });
    }

    /**
     * Batch size 10 applies to user diaries; PAGE_SIZE 21 applies to flat lists.
     */
    protected final int diaryPageSize = 10;
    private final int PAGE_SIZE = 21;

    private Protocol getProtocol() {
        try {
            // The offset is recomputed from the cached list size before each request. Example: 21
            // cached diaries give offset 21.
            offset = (diaryList == null) ? 0 : diaryList.diaries.size();
            Protocol protocol = null;
            // The user-info type matches no branch and gets null, as does any exception while
            // building the request.
            if (type == TYPE_RESTAURANT_DIARY_DETIAL) {
                protocol = WebAPI.getRestaurantDiaries(App.app, id, offset, PAGE_SIZE);
            } else if (type == TYPE_WATERMARK_DIARY_DETIAL) {
                protocol = WebAPI.getWatermarkDiaries(App.app, id, offset, PAGE_SIZE);
            } else if (type == TYPE_TAG_DIARY_DETIAL) {
                // The tag type sends its id as a string together with the tag text and the top
                // diary id.
                protocol = WebAPI.getCommentTagDiaries(App.app, "" + id, tag, offset, PAGE_SIZE, topDiaryId);
            }
            return protocol;
        } catch (Exception e) {
        }
        return null;
    }

    public void requestDiaries() {
        canLoading = false;
        if (getDiariesProtocol != null) {
            getDiariesProtocol.cancel();
            getDiariesProtocol = null;
        }
        getDiariesProtocol = getProtocol();
        // With no request built, nothing runs and canLoading stays false, so load-more stays off.
        if (getDiariesProtocol != null) {
            getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {
                @Override
                public void onResult(final Bean arg0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Diaries basic = (Diaries) arg0;
                                if (basic.diaries.isEmpty()) {
                                    canLoading = false;
                                    hideLoadView();
                                } else {
                                    ArrayList<Diaries.Diary> diaries = basic.diaries;
                                    if (diaries.size() != 0) {
                                        for (int i = 0; i < diaries.size(); i++) {
                                            int diaryID = diaries.get(i).diary_id;
                                            diaryIDArray.add(diaryID);
                                            index++;
                                            fragment = new DiaryDetailViewPagerFragment();
                                            fragment.setAnaly(ANALYSIS);
                                            views.add(fragment);
                                            // New diaries are also added to the cached list, so
                                            // the next getProtocol offset and the onStop broadcast
                                            // count them.
                                            diaryList.diaries.add(diaries.get(i));
                                        }
                                        adapter.notifyDataSetChanged();
                                        hideLoadView();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewPager.setCurrentItem(curIndex + 1);
                                            }
                                        }, 1000);
                                        // getProtocol recomputes the offset from the list size
                                        // before the next request, so this sum mostly affects what
                                        // onStop reports.
                                        offset += PAGE_SIZE;
                                        canLoading = true;
                                    } else {
                                        hideLoadView();
                                    }
                                }
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    // An error stops further loading for the rest of the activity.
                    Logger.w(e);
                    canLoading = false;
                    hideLoadView();
                }
            });
        }
    }

    // 显示加载时view
    private void showLoadView() {
        // Visibility changes only when it would differ; isShown is also false while a parent is
        // hidden.
        if (loadContainer != null && !loadContainer.isShown())
            loadContainer.setVisibility(View.VISIBLE);
    }

    // 隐藏加载时view
    private void hideLoadView() {
        if (loadContainer != null && loadContainer.isShown())
            loadContainer.setVisibility(View.GONE);

    }

    /** Stops the arrow timer and its task. */
    private void cancelFlashTimer() {
        // Called both from the timer task itself and from onDestroy. The fields are cleared so
        // that showFlashAnimation always starts with a fresh timer.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 循环播放动画
    protected void showFlashAnimation() {
        try {
            // Only one arrow timer runs at a time; each call restarts the count.
            cancelFlashTimer();
            count = 0;
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // Ticks 0 and 1 flash, and the third tick stops the timer and stores "first"
                    // under each shown arrow's key, so the handler skips that arrow from then on.
                    if (count > 1) {
                        cancelFlashTimer();
                        count = 0;
                        if (showRightArrow) {
                            SharePersistent.getInstance().savePerference(context, "diary_detail_guide_arrow_right" + i, "first");
                        }
                        if (showLeftArrow) {
                            SharePersistent.getInstance().savePerference(context, "diary_detail_guide_arrow_left" + i, "first");
                        }
                    } else {
                        // With a single page nothing flashes and count does not advance.
                        if (views.size() != 1) {
                            if (showRightArrow && showLeftArrow) {
                                flashAnimation(arrowRight);
                                flashAnimation(arrowLeft);
                            } else if (showRightArrow) {
                                flashAnimation(arrowRight);
                            } else if (showLeftArrow) {
                                flashAnimation(arrowLeft);
                            }
                            count++;
                        }
                    }
                }
            };
            // Runs immediately, then every 1500 ms; each flash lasts 1000 ms (500 in, 500 out), so
            // it ends before the next tick.
            timer.schedule(task, 0, 1500);
        } catch (Exception e1) {
        }
    }

    /*
    * 闪烁动画
    */
    private void flashAnimation(final View v) {
        // Called from the timer thread, so the view work is posted to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.VISIBLE);
                // fillAfter keeps the ending alpha until the hide animation's end clears it and
                // sets the arrow INVISIBLE again.
                final AlphaAnimation animHide = new AlphaAnimation(1f, 0f);
                animHide.setDuration(500);
                animHide.setFillAfter(true);
                animHide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.clearAnimation();
                        v.setVisibility(View.INVISIBLE);
                    }
                });
                AlphaAnimation animShow = new AlphaAnimation(0f, 1f);
                animShow.setDuration(500);
                animShow.setFillAfter(true);
                animShow.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The fade-out starts only after the fade-in ends, chaining the two halves
                        // of one flash.
                        v.startAnimation(animHide);
                    }
                });
                v.startAnimation(animShow);
            }
        });
    }
}
