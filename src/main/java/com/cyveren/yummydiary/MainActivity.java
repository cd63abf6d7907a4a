/*
 * Runs the app's main screen after login. A tab bar switches between three fragments held in one
 * array, and a title bar offers a camera button. A share widget saves, reports or deletes a diary.
 * Several broadcast receivers react to logout, upload confirmation, share, comment, new-message
 * and home-unread events. onCreate builds the views and fragments and schedules a deferred session
 * check and server-notice fetch through initEnv, and onResume refreshes the message badge. The
 * fragments array, the selected-tab index and the last fetched server notice are shared between
 * the callbacks, all of which run on the main thread.
 */
package com.cyveren.yummydiary;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.CalendarHelper;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.BroadcastBean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.HomeNewCountBean;
import com.cyveren.yummydiary.bean.PushObjectBeans;
import com.cyveren.yummydiary.bean.UnreadMessagesBean;
import com.cyveren.yummydiary.bean.UserAppBasicBean;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.DownloadPackage;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.LoginObserver;
import com.cyveren.yummydiary.common.WatermarkLab;
import com.cyveren.yummydiary.framgent.HomeFragment;
import com.cyveren.yummydiary.framgent.MineGridFragment;
import com.cyveren.yummydiary.framgent.SearchFragment;
import com.cyveren.yummydiary.repository.AppBroadcastRespository;
import com.cyveren.yummydiary.repository.MessageRepository;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.widget.TabBar;
import com.cyveren.yummydiary.widget.TitleBar;
import com.cyveren.yummydiary.widget.Tool;
import com.cyveren.yummydiary.ynoteapi.YNoteEntryActivity;

import java.util.Calendar;

public class MainActivity extends BaseActivity {
    /**
     * Created in registerRec() during onCreate and unregistered in onDestroy; it stays registered
     * for the activity's whole lifetime, not only while resumed.
     */
    private MainActivity.RegisterRec registerRec;

    private TabBar tabBar;
    private ShareWidget shareWidget;

    /**
     * Slot 0 holds the home fragment, slot 1 the search fragment and slot 2 the "mine" fragment.
     * showFragment overwrites each slot with the instance found in the fragment manager by tag, so
     * the casts elsewhere reach the fragment that is actually attached.
     */
    private Fragment[] fragments = new Fragment[3];

    private TitleBar titleBar;
    private View leftView;
    /**
     * Registered again on every onResume with the actions from onAddIntentFilterAction, and
     * unregistered in onDestroy.
     */
    private BaseReceiver receiver = new BaseReceiver();
    /**
     * Last server notice returned by requestBroadcast; read later by showSystemNotification, its
     * dialog listeners and downloadApk.
     */
    private BroadcastBean broadcast;
    private Handler handler = new Handler();
    /**
     * Fragment slot of the selected tab (0 home, 1 search, 2 mine). This differs from the tab
     * bar's own focus values, which are 1, 3 and 2 for the same tabs.
     */
    private int index = 0;


    /**
     * Listens for the logout and upload-confirmation actions. It is called at the very start of
     * onCreate, before super.onCreate.
     */
    private void registerRec() {
        registerRec = new RegisterRec();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyveren.yummydiary.Intent.USER_LOG_OUT");
        filter.addAction("action_confirm_upload_diary");
        registerReceiver(registerRec, filter);
    }

    /**
     * A logout broadcast closes this activity. An upload confirmation sends the user back to the
     * home tab.
     */
    private class RegisterRec extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.USER_LOG_OUT")) {
                MainActivity.this.finish();
            } else if (intent.getAction().equals("action_confirm_upload_diary")) {
                // Acts only when another tab is selected. It then repeats the home-tab steps of
                // onDynamicButtonClick: focus value 1, home title, badge refresh, fragment 0.
                if (index != 0) {
                    setTabBarFocusIndex(1);
                    showTitleBar(true, ((HomeFragment) fragments[0]).getViewTitle());
                    windowCountHandler.sendEmptyMessage(0);
                    showFragment(0);
                }
            }
        }

    }

    /**
     * Adds the two actions handled by onHandleReceiveBroadcast below to the filter it is given.
     */
    @Override
    protected void onRegisterReceiverAction(IntentFilter filter) {
        filter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
        filter.addAction("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT");
    }

    @Override
    protected void onHandleReceiveBroadcast(Intent intent) {
        if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
            Diaries.Diary d = (Diaries.Diary) intent
                    .getSerializableExtra("diary_detail");
            // userid is stored as a string, so it is parsed with Integer.parseInt before the
            // comparison; a non-numeric id would throw NumberFormatException here. Type 2 is
            // passed when the diary's author is the logged-in user, otherwise type 1.
            if (d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid)) {
                showShareWidget(2, d);
            } else {
                showShareWidget(1, d);
            }
        } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT")) {
            Diaries.Diary d = (Diaries.Diary) intent
                    .getSerializableExtra("diary_detail");
            // Opens the diary detail screen with show_soft_input set to 1 for the comment action.
            Intent i = new Intent(App.app, DiaryDetailActivity.class);
            i.putExtra("diary_detail", d);
            i.putExtra("show_soft_input", 1);
            startActivity(i);
        }
    }

    /**
     * Hands the type and diary to the widget before making it visible, so the widget's listener
     * callbacks below receive this diary.
     */
    public void showShareWidget(int type, Diaries.Diary d) {
        shareWidget.setDataBean(type, d);
        shareWidget.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the receiver and sets App.isRunning before super.onCreate runs.
        registerRec();
        App.isRunning = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        // If the running package name differs from the expected literal, a warning dialog is shown
        // whose button opens the store listing for that package id through a market: URI.
        if (!(getApplicationInfo().packageName).equals("com.cyveren.yummydiary")) {
            Common.builder(context)
                    .setTitle("郑重提示")
                    .setMessage("我们发现您使用的不是豆果网发布的“写食派”。此应用可能是有人恶意仿冒且带有病毒或木马，请您立即下载正版“写食派”。")
                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.cyveren.yummydiary");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    }).show();
        }

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        // leftView holds the title text view; showTitleBar later rewrites its text when tabs
        // change.
        leftView = View.inflate(context, R.layout.v_title_text_more, null);
        ((TextView) leftView.findViewById(R.id.title_mine_name)).setText("写食派");
        titleBar.addLeftView(leftView);

        ImageView rightView = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
        titleBar.addRightView(rightView);
        rightView.setImageResource(R.drawable.btn_camera_white);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera button calls openCamera with an empty intent.
                openCamera(new Intent());
            }
        });

        tabBar = (TabBar) findViewById(R.id.main_tab_bar);

        // Each tab handler logs an analytics event, shows a fragment, sets the tab-bar focus and
        // records index. The steps run inside one try, so any exception logs and skips the
        // remaining steps.
        tabBar.setOnTabBarButtonClickListener(new TabBar.OnTabBarButtonClickListener() {
            @Override
            public void onDynamicButtonClick() {
                try {
                    Analytics.onEvent(current, 39, 0, 1, 0, 0, "");
                    showFragment(0);
                    setTabBarFocusIndex(1);
                    // Closes the search tab's popup menu when leaving that tab. If menuPopup is
                    // null this call throws, and the catch below logs it, so the title and badge
                    // steps after it are skipped.
                    if (((SearchFragment) fragments[1]).menuPopup.isShowing()) {
                        ((SearchFragment) fragments[1]).menuPopup.dismiss();
                    }
                    showTitleBar(true, ((HomeFragment) fragments[0]).getViewTitle());
                    // Message 0 asks windowCountHandler to re-read the unread-message bean and
                    // update the badge.
                    windowCountHandler.sendEmptyMessage(0);
                    index = 0;
                } catch (Exception e) {
                    Logger.w(e);
                }

            }

            @Override
            public void onMineButtonClick() {
                try {
                    Analytics.onEvent(current, 39, 0, 5, 0, 0, "");
                    showFragment(2);
                    showTitleBar(false, "");
                    setTabBarFocusIndex(2);
                    if (((SearchFragment) fragments[1]).menuPopup.isShowing()) {
                        ((SearchFragment) fragments[1]).menuPopup.dismiss();
                    }
                    // The badge is hidden here, and the mine fragment's message view is refreshed
                    // 100 ms later on the main thread rather than immediately.
                    tabBar.hideMessage();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MineGridFragment) fragments[2]).setMessageBean();
                        }
                    }, 100);

                    index = 2;

                } catch (Exception e) {
                    Logger.w(e);
                }
            }

            @Override
            public void onSearchButtonClick() {
                try {
                    Analytics.onEvent(current, 39, 0, 2, 0, 0, "");
                    showFragment(1);
                    // Tab-bar focus value 3 corresponds to fragment slot 1; see the index field.
                    setTabBarFocusIndex(3);
                    showTitleBar(true, ((SearchFragment) fragments[1]).getViewTitle());
                    windowCountHandler.sendEmptyMessage(0);
                    index = 1;
                } catch (Exception e) {
                    Logger.w(e);
                }

            }
        });

        // The initial focus comes from the tab_bar_index extra, defaulting to 1 (home).
        // setTabBarIndex writes that extra for callers.
        tabBar.setFocus(getIntent().getIntExtra("tab_bar_index", 1));
        // fragments
        fragments[0] = new HomeFragment();
        fragments[1] = new SearchFragment();
        fragments[2] = new MineGridFragment();
        showFragment(0);

        // Removed again in onDestroy; logOut below clears message state.
        LoginManager.addObserver(observer);
        // Schedules the notice fetch, session check and watermark load 20 seconds later.
        initEnv();
        // Shown only for the gov channel while the gov_first preference is empty. "Yes" stores "1"
        // so the dialog never returns, and "No" closes the activity.
        if (CyverenWebAPI.CHANNEL.equals("gov") && TextUtils.isEmpty(SharePersistent.getInstance().getPerference(getApplicationContext(), "gov_first"))) {
            new AlertDialog.Builder(this).
                    setTitle("提示").setMessage("豆果美食会使用您的网络，包括WLAN网络连接，移动通信网络数据连接等。是否允许？").
                    setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharePersistent.getInstance().savePerference(getApplicationContext(), "gov_first", "1");
                        }
                    }).
                    setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }

        // The widget needs the activity reference and a listener for its save, report and delete
        // actions.
        shareWidget = (ShareWidget) findViewById(R.id.share_widget);
        shareWidget.setActivity(this);
        shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {

            @Override
            public void onSave(final Diaries.Diary diary) {
                ContentResolver cr = getContentResolver();
                // Saving works only from the local image cache: if the first image's URL is not
                // cached, nothing happens and no message is shown.
                if (ImageCacheProtocol.contains(App.app, diary.images.get(0).dish_image_url)) {
                    try {
                        // Decodes the cached file bounded by the screen width in both dimensions.
                        Bitmap bitmap = BitmapTools.getBitmap(
                                ImageCacheProtocol.getCachePath(getApplicationContext(), diary.images.get(0).dish_image_url),
                                Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels,
                                Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);

                        int screenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
                        Matrix m = new Matrix();
                        // Scales each axis separately to the screen width, so the result is always
                        // square. Example: a 540×720 bitmap on a 1080 px screen gets sx 2.0 and sy
                        // 1.5, giving 1080×1080.
                        m.setScale((float) screenWidth / bitmap.getWidth(), (float) screenWidth / bitmap.getHeight());
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        if (bitmap != null) {

                            // The left and right label drawables are nine-patches; their chunks
                            // let CtsCanvas stretch them around each annotation.
                            Bitmap labelLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_left);
                            NinePatch ninePatchLeft = new NinePatch(labelLeftBitmap, labelLeftBitmap.getNinePatchChunk(), null);
                            Bitmap labelRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_right);
                            NinePatch ninePatchRight = new NinePatch(labelRightBitmap, labelRightBitmap.getNinePatchChunk(), null);
                            // Draws into a new mutable ARGB_8888 bitmap so the annotations can be
                            // painted over the photo.
                            Bitmap saveBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(saveBitmap);

                            canvas.drawBitmap(bitmap, 0, 0, null);

                            int j = diary.images.get(0).cts.size();
                            // Draws every non-null annotation of the first image; null entries are
                            // skipped.
                            for (int i = 0; i < j; i++) {
                                if (diary.images.get(0).cts.get(i) != null) {
                                    CtsCanvas mCtsCanvas = new CtsCanvas(diary.images.get(0).cts.get(i), new Paint());
                                    mCtsCanvas.draw(canvas, ninePatchLeft, ninePatchRight, false, 0);
                                }
                            }
                            canvas.save(Canvas.ALL_SAVE_FLAG);
                            // insertImage returns the new image's URI string, or null on failure.
                            // The toast appears only on success, and the title is the current time
                            // in milliseconds.
                            if (MediaStore.Images.Media.insertImage(cr,
                                    saveBitmap,
                                    "" + System.currentTimeMillis(),
                                    "From cyveren YummyDiary") != null) {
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
            public void onReport(final Diaries.Diary diary) {
                // Sends the report through the feedback API with the user's email and id; the
                // message text includes the diary id.
                Protocol p = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email,
                        "举报日记 " + diary.diary_id, UserInfo.getInstance(App.app).userid);
                p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                    @Override
                    public void onResult(Bean result) {
                        // The callbacks post to handler, which was created with the activity and
                        // so runs on the main thread, where toasts must be shown.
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
                                // Skips UI work if the activity has been destroyed by the time the
                                // error arrives.
                                if (!isDestory()) {
                                    try {
                                        Common.dismissProgress();
                                        // Server-side errors show their own message; any other
                                        // exception shows a generic network message.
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
                // Deletion is delegated by broadcasting DELETE_DEARY with the diary id; this
                // activity does not handle that action itself.
                Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
                intent.putExtra("diary_id", diary.diary_id);
                sendBroadcast(intent);
            }
        });

        // Posting with a 0 ms delay runs this after onCreate returns. The camera opens
        // automatically when record_dish_tag_name is "1".
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("1".equals(SharePersistent.getInstance().getPerference(getApplicationContext(),
                        "record_dish_tag_name"))) {
                    openCamera(new Intent());

                }

            }
        }, 0);
        // A push payload under goto is forwarded to the screen chosen by
        // PushNotifyActivity.goNextActivity, then removed so a later read of this same intent does
        // not open it again.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("goto")) {
                PushObjectBeans.PushObjectBean obj = (PushObjectBeans.PushObjectBean) bundle.getSerializable("goto");
                startActivity(PushNotifyActivity.goNextActivity(App.app, obj));
                intent.removeExtra("goto");
            }
        }

        // Starts BackgroundService on every onCreate.
        context.startService(new Intent(context, BackgroundService.class));
    }
    /**
     * Forwards only broadcasts that carry an action to onRecieveBroadcast.
     */
    private class BaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                onRecieveBroadcast(context, intent, action);
            }
        }
    }

    /**
     * Overrides the base activity's hook to always return false.
     */
    @Override
    protected boolean canFinish() {
        return false;
    }

    /**
     * Supplies the actions the receiver field is registered for in onResume.
     */
    protected void onAddIntentFilterAction(IntentFilter intentFilter) {
        intentFilter.addAction("com.cyveren.yummydiary.Intent.ACTION_NEW_MESSAGE_NOTIFICATION");
        intentFilter.addAction("com.cyveren.yummydiary.Intent.ACTION_ACTION_HOME_UNREAD_NOTIFICATION");
    }

    /**
     * A new-message broadcast refreshes the badge. A home-unread broadcast passes popular_num to
     * the home fragment; a missing extra or a wrong fragment type throws and is silently ignored.
     */
    protected void onRecieveBroadcast(Context context, Intent intent, String action) {
        if (action.equals("com.cyveren.yummydiary.Intent.ACTION_NEW_MESSAGE_NOTIFICATION")) {
            windowCountHandler.sendEmptyMessage(0);
        } else if (action.equals("com.cyveren.yummydiary.Intent.ACTION_ACTION_HOME_UNREAD_NOTIFICATION")) {
            try {
                HomeNewCountBean newCountBean = (HomeNewCountBean) intent.getSerializableExtra("home_unread_content");
                ((HomeFragment) fragments[0]).showUnreadNum(newCountBean.popular_num);
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Back press: if onPopupDismiss does not consume it, an open search menu is closed first;
     * otherwise exitApp runs. Other keys go to the base class, and the method reports true unless
     * that base call says otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDone = true;
        if (!onPopupDismiss(keyCode, event)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                SearchFragment searchFragment = (SearchFragment) fragments[1];
                if (searchFragment != null && searchFragment.menuPopup != null
                        && searchFragment.menuPopup.isShowing()) {
                    searchFragment.menuPopup.dismiss();
                } else {
                    exitApp();
                }
            } else {
                isDone = super.onKeyDown(keyCode, event);
            }
        }
        return isDone;
    }

    /**
     * Hiding removes main_title with GONE, so the layout reclaims its space on the mine tab.
     */
    private void showTitleBar(boolean show, String title) {
        if (show) {
            findViewById(R.id.main_title).setVisibility(View.VISIBLE);
            ((TextView) leftView.findViewById(R.id.title_mine_name)).setText(title);
        } else {
            findViewById(R.id.main_title).setVisibility(View.GONE);
        }
    }


    /**
     * Focus values are 1 home, 3 search and 2 mine, as used by the tab handlers.
     */
    protected void setTabBarFocusIndex(int index) {
        tabBar.setFocus(index);
    }

    protected int getTabBarFocusIndex() {
        return tabBar.getFocusIndex();
    }

    /**
     * Lets other screens carry the current focus in tab_bar_index, which onCreate reads back.
     */
    public void setTabBarIndex(Intent intent) {
        intent.putExtra("tab_bar_index", getTabBarFocusIndex());
    }

    /**
     * Each fragment is tagged with its simple class name. One missing from the manager is added,
     * one already present (for example after recreation) is reused and stored back into the array,
     * and then only the requested slot is shown. commitAllowingStateLoss avoids an exception when
     * the state is already saved; other exceptions are swallowed.
     */
    private void showFragment(int index) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                Fragment f = getSupportFragmentManager().findFragmentByTag(fragments[i].getClass().getSimpleName());
                if (f == null) {
                    f = fragments[i];
                    transaction.add(R.id.fragment_container, f, f.getClass().getSimpleName());
                }
                fragments[i] = f;
                if (i == index) {
                    transaction.show(f);
                } else {
                    transaction.hide(f);
                }
            }
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * 是否显示消息小圆点
     */
    protected boolean showMessageNotifycation() {
        // Returning false makes windowCountHandler stop after the login check, leaving the badge
        // and the mine fragment untouched.
        return true;
    }

    protected interface OrderChangeListener {
        void orderChange();
    }

    /**
     * Only logout has work: it clears the badge, feedback drafts, the stored unread bean and one
     * notification.
     */
    private LoginObserver observer = new LoginObserver() {
        @Override
        public void logIn() {

        }

        @Override
        public void logOut() {
            // 消除消息小圆点
            try {
                if (fragments[2] != null) {
                    ((MineGridFragment) fragments[2]).updateMessage(null);
                }
            } catch (Exception e) {
            }
            if (tabBar != null) tabBar.hideMessage();

            // Drops saved feedback text and email so the next user does not see them.
            SharePersistent.getInstance().deletePerference(getApplicationContext(), "feedback_content");
            SharePersistent.getInstance().deletePerference(getApplicationContext(), "feedback_email");

            MessageRepository.getInstance(getApplicationContext()).removeUnreadMessageBean();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the notification posted under this fixed id.
            manager.cancel(1034821);
        }
    };

    /**
     * Handles only what == 0: a badge refresh from the stored unread-message bean. Any exception
     * is swallowed.
     */
    private Handler windowCountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            try {
                if (what == 0) {
                    // When logged out, the stored unread bean is cleared and nothing is shown.
                    if (!UserInfo.getInstance(context).hasLogin()) {
                        MessageRepository.getInstance(getApplicationContext()).removeUnreadMessageBean();
                        return;
                    }

                    if (!showMessageNotifycation())
                        return;

                    UnreadMessagesBean unreadMessagesBean = MessageRepository.getInstance(getApplicationContext()).getUnreadMessageBean();

                    if (unreadMessagesBean != null) {
                        // Marks the bean as shown and saves it back before displaying it on the
                        // tab bar.
                        unreadMessagesBean.hasShown = true;
                        MessageRepository.getInstance(getApplicationContext()).setUnreadMessageBean(unreadMessagesBean);
                        tabBar.showMessage(unreadMessagesBean);
                    } else {
                        tabBar.hideMessage();
                    }

                    // The mine fragment receives the same bean, or null when there are no unread
                    // messages, so its view matches the tab badge.
                    MineGridFragment mineGridFragment = (MineGridFragment) fragments[2];
                    mineGridFragment.updateMessage(unreadMessagesBean);

                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * A logged-out user closes the activity. When the logged-in id differs from userIdString, the
     * id is recorded and the home fragment is refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!UserInfo.getInstance(getApplicationContext()).hasLogin()) {
            finish();
        } else {
            if (!userIdString.equals(UserInfo.getInstance(getApplicationContext()).userid)) {
                userIdString = UserInfo.getInstance(getApplicationContext()).userid;
                HomeFragment homeFragment = (HomeFragment) fragments[0];
                if (homeFragment != null) {
                    homeFragment.refreshView();
                }
            }
        }
        IntentFilter filter = new IntentFilter();
        onAddIntentFilterAction(filter);
        // Registers the receiver on every resume.
        registerReceiver(receiver, filter);

        // Schedules a badge refresh half a second after resuming.
        windowCountHandler.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Both unregister calls share one try, so an exception from the first skips the second; either
     * failure is only logged.
     */
    @Override
    public void onDestroy() {
        Logger.e("================== OnDestory ==================");
        super.onDestroy();
        try {
            unregisterReceiver(receiver);
            unregisterReceiver(registerRec);
        } catch (Exception e) {
            Logger.w(e);
        }
        // Resets the YNote entry flag and detaches the login observer registered in onCreate.
        YNoteEntryActivity.setYNoteEntry(getApplicationContext(), false);
        LoginManager.removeObserver(observer);
    }


    /**
     * Runs 20 seconds after onCreate and does nothing if the activity has been destroyed by then.
     */
    private void initEnv() {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestory()) {
                    return;
                }
                try {
                    requestBroadcast();
                    checkNeedLogin();
                    WatermarkLab.getWatermarks();
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        }, 20 * 1000);

    }

    /**
     * With a stored sign the app info is checked directly. Without one, a login request is sent
     * first, and empty email, password or user id fields are sent as "0".
     */
    private void checkNeedLogin() {
        if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).sign)) {
            getAppBasic();
        } else {
            String ver = "";

            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                // Dots are removed from the version name, so for example "3.2.1" becomes "321".
                ver = info.versionName.replace(".", "");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(e);
            }
            String email = UserInfo.getInstance(getApplicationContext()).email;
            String password = UserInfo.getInstance(getApplicationContext()).password;
            String userId = UserInfo.getInstance(getApplicationContext()).userid;

            if (Tools.isEmptyString(email)) {
                email = "0";
            }
            if (Tools.isEmptyString(password)) {
                password = "0";
            }
            if (Tools.isEmptyString(userId)) {
                userId = "0";
            }
            Protocol p = CyverenWebAPI.getLogin(getApplicationContext(), email, password, userId,
                    ver, Build.MODEL, Build.VERSION.SDK + "," + Build.VERSION.RELEASE, Device.getInstance(getApplicationContext()).getTelephonyManager().getDeviceId());
            p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

                @Override
                public void onResult(Bean o) {
                    UserLoginBean bean = (UserLoginBean) o;

                    // The sign is stored only when the response has a non-empty one, but
                    // getAppBasic runs either way.
                    if (!Tools.isEmptyString(bean.sign)) {
                        UserInfo.getInstance(getApplicationContext()).sign = bean.sign;
                        UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
                    }
                    getAppBasic();
                }

                @Override
                public void onException(Exception e) {
                    Logger.w(e);
                }
            });
        }
    }

    /**
     * If the server reports the sign as invalid, the user is logged out locally, observers are
     * notified and any message is shown, then LoginActivity opens with CLEAR_TOP and this activity
     * finishes. Request failures are ignored.
     */
    private void getAppBasic() {
        WebAPI.getAppBasic(getApplicationContext(),
                UserInfo.getInstance(getApplicationContext()).userid,
                UserInfo.getInstance(getApplicationContext()).sign)
                .startTrans(new Protocol.OnJsonProtocolResult(
                        UserAppBasicBean.class) {
                    @Override
                    public void onResult(Bean result) {
                        final UserAppBasicBean bean = (UserAppBasicBean) result;
                        if (!bean.sign.validate) {
                            UserInfo.getInstance(getApplicationContext()).logout();

                            // LoginManager observers and the toast touch UI, so they run on the UI
                            // thread; the login redirect below is started directly from the
                            // callback.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        LoginManager.logOutManager();
                                        if (!TextUtils.isEmpty(bean.sign.msg)) {
                                            Toast.makeText(current, bean.sign.msg,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        Logger.w(e);
                                    }
                                }
                            });
                            Intent intent = new Intent(getApplicationContext(),
                                    LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                    }
                });
    }

    @Override
    public void free() {

    }

    /**
     * Records the request time in preferences, keeps the returned notice and shows it one second
     * later on the main thread if the activity is still alive. Failures are ignored.
     */
    private void requestBroadcast() {
        WebAPI.getSystemNotification(context).startTrans(
                new Protocol.OnJsonProtocolResult(BroadcastBean.class) {
                    @Override
                    public void onResult(Bean o) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            SharePersistent.getInstance().savePerference(context,
                                    "last_request_broadcast_time",
                                    CalendarHelper.getCalendarFormatString(calendar));

                            broadcast = (BroadcastBean) o;
                            windowCountHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (broadcast != null && !isDestory()) {
                                        showSystemNotification();
                                    }
                                }
                            }, 1000);
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                    }
                });
    }


    /**
     * Skips everything when update notices are hidden or the notice content is empty. Types 1 and
     * 5 are also skipped when the app named in remark is already installed.
     */
    private void showSystemNotification() {
        if (!App.hideUpdateNotice) {
            if (!Tools.isEmptyString(broadcast.content)) {
                // 弹出Dialog
                if ((broadcast.type == 1 || broadcast.type == 5)
                        && (Tool.hasAppInstalled(getApplicationContext(), broadcast.remark))) {

                    return;
                }
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Confirming marks the notice as confirmed and saves it. Type 1 then
                            // opens content as a URI, and type 6 opens the download choice dialog.
                            broadcast.isConfirmed = true;
                            AppBroadcastRespository.getInstance(getApplicationContext()).saveBroadcast(broadcast);
                            if (broadcast.type == 1) {
                                Uri uri = Uri.parse(broadcast.content);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                            } else if (broadcast.type == 6) {
                                showDownloadDialog();
                            }
                        } catch (Exception e) {
                        }

                    }
                };
                DialogInterface.OnClickListener canceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling saves the notice only if it is not saved yet, so an earlier
                        // confirmation is not overwritten.
                        if (!AppBroadcastRespository.getInstance(getApplicationContext()).containsBroadcast(broadcast.id)) {
                            AppBroadcastRespository.getInstance(getApplicationContext()).saveBroadcast(broadcast);
                        }
                    }
                };
                // The saved copy's obliged value decides whether to show it again: 0 never after
                // it has been saved once, 1 until confirmed, and 2 or any other value every time.
                // Example: obliged 1 and cancelled means it is shown again next time.
                BroadcastBean savedBroadcast = AppBroadcastRespository.getInstance(getApplicationContext()).get(broadcast.id);
                if (savedBroadcast != null) {
                    if (savedBroadcast.obliged == 0) {
                        return;
                    } else if (savedBroadcast.obliged == 1) {
                        if (savedBroadcast.isConfirmed) {
                            return;
                        }
                    } else if (savedBroadcast.obliged == 2) {

                    }
                }
                // The dialog text and button labels come from the notice's text, cancel and
                // confirm fields, not from content.
                Common.builder(context)
                        .setTitle("提示")
                        .setMessage(broadcast.text)
                        .setNegativeButton(broadcast.cancel, canceListener)
                        .setPositiveButton(broadcast.confirm, onClickListener)
                        .show();
            }
        }
    }

    /**
     * Passes broadcast.content as the package location, along with the app name and a progress
     * title, to DownloadPackage.
     */
    private void downloadApk() {
        Toast.makeText(getApplicationContext(), "开始下载", Toast.LENGTH_SHORT).show();
        Logger.e("broadcast.content: " + broadcast.content);
        DownloadPackage download = new DownloadPackage(
                context,
                broadcast.content,
                getResources().getString(R.string.app_name), "更新中....");

    }

    /**
     * Choice 0 opens the store listing and choice 1 starts downloadApk. Nothing is shown when
     * update notices are hidden.
     */
    private void showDownloadDialog() {
        if (!App.hideUpdateNotice) {
            String[] menuItem = new String[]{"电子市场（推荐）", "豆果官方下载"};
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // When the store app is installed, its URL handler activity is launched
                        // directly; if that throws, or the app is absent, the web listing opens
                        // instead.
                        if (isGooglePlayAvailable("com.android.vending")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setComponent(new ComponentName(
                                        "com.android.vending",
                                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));

                                intent.setData(Uri.parse("market://details?id=com.cyveren.yummydiary"));
                                startActivity(intent);
                            } catch (Exception e) {
                                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.yummydiary");
                                Intent intentt = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intentt);
                            }
                        } else {
                            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.yummydiary");
                            Intent intentt = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intentt);
                        }

                    } else if (which == 1) {
                        downloadApk();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.icon_f);
            builder.setTitle("请选择下载方式");
            builder.setItems(menuItem, clickListener);
            builder.show();
        }
    }

    /**
     * Returns true exactly when the package manager finds the given package; NameNotFoundException
     * leaves the result false.
     */
    private boolean isGooglePlayAvailable(String packagename) {
        boolean isAvailable = false;

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo != null) {
            isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * A back key-down while the share widget is visible only hides the widget and is consumed
     * here, so onKeyDown never sees it and exitApp does not run.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            result = super.dispatchKeyEvent(event);
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
                shareWidget.hide();
                result = true;
            }else {
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }
}
