/*
 * Lets the user finish a diary draft and publish it. It loads the draft by its local id from
 * DiaryDraftRepository and shows the first image in a square labelled surface view. The user edits
 * the dish name here, while place and friends are chosen in other activities that are handed only
 * that id. Each change to the dish-name or friend text, and each onPause, writes the draft back,
 * and onResume rereads it so edits saved elsewhere appear. When the draft has coordinates but no
 * nearby-place list yet, the location observer reverse-geocodes them and then fetches nearby
 * businesses for the place picker. Publishing validates the draft, fills author and time, saves it
 * to both draft repositories, queues image and diary uploads on a background thread, and closes
 * the screen.
 */
package com.cyveren.yummydiary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.common.MemoryDataCache;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;
import com.cyveren.yummydiary.upload.model.UploadDiaryImageTask;
import com.cyveren.yummydiary.upload.model.UploadDiaryTask;
import com.cyveren.yummydiary.upload.model.UploadQueue;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.PictureLabelSurfaceView;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.weibo.net.Weibo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Many methods index diary.images.get(0) without checking, so the draft loaded here must exist and
 * hold at least one image before onCreate reaches initImage.
 */
public class RecordDiaryActivity extends BaseActivity {

    // 滤镜
    private PictureLabelSurfaceView mImageShow;
    
    // 位置
    private TextView placeTextView;
    /**
     * Key of the draft in DiaryDraftRepository; it is passed to the place and friend pickers and
     * to each image upload task, so all of them work on the same stored record.
     */
    private long diaryLocalId;

    /**
     * Loaded once in onCreate and replayed on the place or dish-name view when confirm rejects a
     * missing field.
     */
    private Animation shake;
    
    // 菜名
    private EditText dishNameText;
    
    // 联系人
    private TextView sendFriends;
    
    // 新浪微博，QQ空间，腾讯微博是否选中
    private boolean isShareToSina = false;
    /**
     * These flags start from the current authorization state in initShareViews, change when a
     * share icon is tapped, and are copied into MemoryDataCache by confirm.
     */
    private boolean isShareToQzone = false;
    private boolean isShareToTencent = false;
    // 微信默认为选中
    private boolean isShareToWX = true;
    /**
     * Both colors are read from resources in initShareViews.
     */
    private int shareNormalTextColor;
    private int shareSelectedTextColor;

    private ImageView sinaImageView;
    private ImageView qzoneImageView;
    private ImageView tencentWeiboImageView;
    private ImageView wxImageView;
    
    private QZone qzone;
    private TencentWeibo tencentWeibo;

    /**
     * Longest trimmed dish name kept by the text watcher in initFood.
     */
    private final int MAX_FOOD_NAME_COUNT = 20;
    
    // 页数指示器
    private int currentIndex = 0;
    
    /**
     * Its pending callbacks are cleared in free().
     */
    private Handler handler = new Handler();
    /**
     * Stays 0 until onGetAddress parses a city id, so initPlace only forwards it once reverse
     * geocoding has succeeded.
     */
    private int photoCityId;
    
    private ArrayList<View> pointViews = new ArrayList<View>();
    // 从哪里进入RecordDiaryActivity :
    // 0: 从草稿进入
    // 1: 从滤镜进入
    public int from;
    /**
     * Values for the "open_record_diary_page_from" extra; onCreate defaults to FORM_PHOTO_FILTER
     * when the extra is absent, and finishUploadDiary picks its exit dialog from this value.
     */
    public static final int FORM_DRAFT = 0x00;
    public static final int FORM_PHOTO_FILTER = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_record_filter);
        
        // Read before anything else, because finishUploadDiary depends on it to choose its prompt.
        from = getIntent().getIntExtra("open_record_diary_page_from", FORM_PHOTO_FILTER);
        // Both share helpers must exist before initShareViews, which queries their authorization
        // state.
        qzone = QZone.getInstance(context);
        tencentWeibo = new TencentWeibo(context);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake); // 加载动画资源文件

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            if (bundle.containsKey("diary_record_id")) {
                diaryLocalId = bundle.getLong("diary_record_id");
                // The draft must be loaded before the position extra is applied, because that
                // branch writes into diary.location.
                diary = DiaryDraftRepository.getInstance(getApplicationContext()).getDiary(diaryLocalId);
            }
            if (bundle.containsKey("upload_diary_position")) {
                Businesses.Business business = (Businesses.Business) bundle.getSerializable("upload_diary_position");
                // A business passed in fixes the place: its location replaces the draft's, and the
                // place row is disabled so it cannot be changed here.
                diary.location = business.location;
                findViewById(R.id.record_place_layout).setEnabled(false);
            }
        }
        // dishNameText is assigned before the init calls because initFood attaches its watcher to
        // it right away and the title and share click handlers hide its cursor.
        dishNameText = (EditText) findViewById(R.id.food_text);
        placeTextView = (TextView) findViewById(R.id.record_place);
        initTitle();

        // initImage must follow the draft lookup, since resetBitmap hands diary.images.get(0) to
        // the surface view.
        initImage();

        initFood();

        initFriends();

        initPlace();

        initShareViews();
    }

    /**
     * The draft being edited; onResume replaces it with a fresh copy from the repository each time
     * the screen returns.
     */
    public Diaries.Diary diary;

    /**
     * Observer for LocationMgr; on success it chains reverse geocoding into requestNearBy, and
     * each failure path only dismisses the progress indicator.
     */
    private LocationMgr.LocationObserver locationObserver = new LocationMgr.LocationObserver() {

        @Override
        public void onLocationChanged(LocationMgr.LocationCacheBean element) {
            Common.dismissProgress();
        }

        @Override
        public void onLocationFailed() {
            // A failed fix also detaches the location listener, so no later updates arrive for
            // this attempt.
            LocationMgr.getInstance().removeLocationListener();
            Common.dismissProgress();
        }

        @Override
        public void onGetAddress(LocationMgr.LocationCacheBean element) {
            // The city id is parsed as an integer, so a non-numeric value throws here before the
            // draft or the nearby query is touched.
            photoCityId = Integer.parseInt(element.cityId);
            diary.location.city_id = "" + photoCityId;
            // Nearby businesses are requested only after the city id is known, because the query
            // is scoped by photoCityId.
            requestNearBy();
        }

        @Override
        public void onGetAddressFailed() {
            Common.dismissProgress();
        }
    };

    /**
     * Opens the place picker with whatever context is already known, so it can offer nearby places
     * without querying again.
     */
    private void initPlace() {
        findViewById(R.id.record_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double[] photoLatlon = diary.latLon;
                Intent intent = new Intent(getApplicationContext(), RecordPlaceActivity.class);
                intent.putExtra("diary_record_id", diaryLocalId);
                // A coordinate pair is sent only if both values are non-zero; a pair such as (0,
                // 116.4) counts as no coordinates at all.
                if (photoLatlon != null && photoLatlon[0] != 0 && photoLatlon[1] != 0) {
                    intent.putExtra("photo_lat_lon", photoLatlon);
                }

                // Present only after requestNearBy has succeeded; until then the picker gets no
                // nearby list.
                if (locationBeans != null) {
                    intent.putExtra("locationBeans", locationBeans);
                }

                if (photoCityId > 0) {
                    intent.putExtra("photo_city_id", photoCityId);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * The watcher updates the icon, trims the name to its limit and saves the draft on every edit.
     */
    private void initFood() {
        dishNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon reflects whether the trimmed text is empty, so a name made only of
                // spaces still shows the normal icon.
                if (TextUtils.isEmpty(((EditText) findViewById(R.id.food_text)).getText().toString().trim())) {
                    ((ImageView) findViewById(R.id.food_icon)).setBackgroundResource(R.drawable.icon_upload_diary_food_normal);
                } else {
                    ((ImageView) findViewById(R.id.food_icon)).setBackgroundResource(R.drawable.icon_upload_diary_food_press);
                    String str = s.toString().trim();
                    // Example: a trimmed 25-character name is cut to its first 20 characters with
                    // the cursor placed after them; setText fires this watcher again, which then
                    // finds 20 characters, makes no cut and saves the draft once more.
                    if (str.length() > MAX_FOOD_NAME_COUNT) {
                        dishNameText.setText(str.substring(0, MAX_FOOD_NAME_COUNT));
                        dishNameText.setSelection(MAX_FOOD_NAME_COUNT);
                    }
                }
                // Saving on every change keeps the stored draft current if the user leaves through
                // another activity.
                saveTempDraft();
            }
        });
        // The cursor stays hidden until the field is tapped; the title and share handlers hide it
        // again.
        dishNameText.setCursorVisible(false);
        dishNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(true);
            }
        });

    }

    /**
     * The friend text is filled only by refreshView; tapping it opens the picker, which receives
     * just the draft id.
     */
    private void initFriends() {
        sendFriends = (TextView) findViewById(R.id.at_text);
        sendFriends.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(sendFriends.getText().toString().trim())) {
                    ((ImageView) findViewById(R.id.at_icon)).setBackgroundResource(R.drawable.icon_upload_diary_friend_normal);
                } else {
                    ((ImageView) findViewById(R.id.at_icon)).setBackgroundResource(R.drawable.icon_upload_diary_friend_press);
                }
                // Like the dish name, any change to the friend text is written straight back to
                // the draft.
                saveTempDraft();
            }
        });
        sendFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChoseFirendsActivity.class);
                intent.putExtra("diary_record_id", diaryLocalId);
                startActivity(intent);
            }
        });
    }

    /**
     * The labelled view is made square, using the screen width in pixels for both sides, before
     * the draft image is set.
     */
    private void initImage() {
        mImageShow = (PictureLabelSurfaceView) findViewById(R.id.show_bitmap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels,
                                                                     Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels);
        mImageShow.setLayoutParams(lp);
        resetBitmap();
    }

    private void initTitle() {

        findViewById(R.id.left_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(false);
                // The left title button leads to the same exit confirmation as the back key.
                finishUploadDiary();
            }
        });
        ((TextView) findViewById(R.id.left_text)).setText(R.string.record_food);

        findViewById(R.id.right_area).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(false);
                // The right title button publishes through confirm.
                confirm();
            }
        });

        ((ImageView) findViewById(R.id.right_image)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.right_text)).setText(R.string.publish);
    }

    /**
     * 初始化分享按钮
     */
    private void initShareViews() {
        // Each share icon starts selected only if that service is already authorized; the fourth
        // (isShareToWX) keeps its default of selected.
        shareNormalTextColor = getResources().getColor(R.color.text_gray);
        shareSelectedTextColor = getResources().getColor(R.color.text_red);

        // 初始化新浪微博，QQ空间，腾讯微博图标状态
        sinaImageView = (ImageView) findViewById(R.id.record_imageview_sina);
        qzoneImageView = (ImageView) findViewById(R.id.record_imageview_qzone);
        tencentWeiboImageView = (ImageView) findViewById(R.id.record_imageview_tencent);
        wxImageView = (ImageView) findViewById(R.id.record_imageview_wx);
        if (SinaWeibo.isTokenCorrect(getApplicationContext())) {
            isShareToSina = true;
            sinaImageView.setImageResource(R.drawable.icon_upload_diary_weibo_press);
        } else {
            isShareToSina = false;
            sinaImageView.setImageResource(R.drawable.icon_upload_diary_weibo_normal);
        }

        if (qzone.satisfyConditions()) {
            isShareToQzone = true;
            qzoneImageView.setImageResource(R.drawable.icon_upload_diary_qq_zone_press);
        } else {
            isShareToQzone = false;
            qzoneImageView.setImageResource(R.drawable.icon_upload_diary_qq_zone_normal);
        }

        if (tencentWeibo.hasOAuthed()) {
            isShareToTencent = true;
            tencentWeiboImageView.setImageResource(R.drawable.icon_upload_diary_t_weibo_press);
        } else {
            isShareToTencent = false;
            tencentWeiboImageView.setImageResource(R.drawable.icon_upload_diary_t_weibo_normal);
        }

        // Tapping a selected icon always deselects it; tapping an unselected one selects it at
        // once if already authorized, otherwise authorization runs first and the callbacks decide
        // the final state.
        findViewById(R.id.record_imageview_sina).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(false);
                if (isShareToSina) {
                    sinaImageView.setImageResource(R.drawable.icon_upload_diary_weibo_normal);
                    isShareToSina = false;
                } else {
                    if (SinaWeibo.isTokenCorrect(current)) {
                        sinaImageView.setImageResource(R.drawable.icon_upload_diary_weibo_press);
                        isShareToSina = true;
                    } else {
                        // The selection changes only in these callbacks, after the token request
                        // finishes; each callback wraps its view update in try/catch and logs any
                        // exception.
                        WeiboHelper.reqAccessToken(context, new WeiboHelper.RequestTokenListener() {

                            @Override
                            public void onCompleted() {
                                try {
                                    sinaImageView.setImageResource(R.drawable.icon_upload_diary_weibo_press);
                                    isShareToSina = true;
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }

                            @Override
                            public void onFailed() {
                                try {
                                    sinaImageView.setImageResource(R.drawable.icon_upload_diary_weibo_normal);
                                    isShareToSina = false;
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }
            }
        });

        findViewById(R.id.record_imageview_qzone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(false);
                if (isShareToQzone) {
                    isShareToQzone = false;
                    qzoneImageView.setImageResource(R.drawable.icon_upload_diary_qq_zone_normal);
                } else {
                    // Unlike the other services, selecting this one always goes through
                    // qzone.auth, even when satisfyConditions already held in initShareViews.
                    qzone.auth(new QZone.OAuthListener() {

                        @Override
                        public void onFailed() {
                            try {
                                isShareToQzone = false;
                                qzoneImageView.setImageResource(R.drawable.icon_upload_diary_qq_zone_normal);
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }

                        @Override
                        public void onCompelete() {
                            try {
                                isShareToQzone = true;
                                qzoneImageView.setImageResource(R.drawable.icon_upload_diary_qq_zone_press);
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }
            }
        });

        findViewById(R.id.record_imageview_tencent).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(false);
                if (isShareToTencent) {
                    isShareToTencent = false;
                    tencentWeiboImageView.setImageResource(R.drawable.icon_upload_diary_t_weibo_normal);
                } else {
                    if (tencentWeibo.hasOAuthed()) {
                        isShareToTencent = true;
                        tencentWeiboImageView.setImageResource(R.drawable.icon_upload_diary_t_weibo_press);
                    } else {
                        // Nothing is selected here; isShareToTencent changes only in the listener
                        // passed to tencentWeibo.oAuthCallBack from onActivityResult.
                        tencentWeibo.getOAuthV2ImplicitGrant();
                    }
                }
            }
        });

        // This toggle needs no authorization and simply flips the flag and icon.
        findViewById(R.id.record_imageview_wx).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dishNameText.setCursorVisible(false);
                if (isShareToWX) {
                    isShareToWX = false;
                    wxImageView.setImageResource(R.drawable.icon_upload_diary_weixin_normal);
                } else {
                    isShareToWX = true;
                    wxImageView.setImageResource(R.drawable.icon_upload_diary_weixin_press);
                }
            }
        });
    }

    /**
     * Copies the freshly loaded draft into the views; it runs from onResume after the draft has
     * been reread.
     */
    private void refreshView() {
        if (diary.location != null) {
            String placeTitle = diary.location.name;
            if (!Tools.isEmptyString(placeTitle)) {
                placeTextView.setText(placeTitle);
                ((ImageView) findViewById(R.id.location_icon)).setBackgroundResource(R.drawable.icon_upload_diary_location_press);
                // When the draft forbids changing its location, the place text is disabled and its
                // click listener removed, so the picker can no longer open.
                if (!diary.change_location) {
                    placeTextView.setEnabled(false);
                    findViewById(R.id.record_place).setOnClickListener(null);
                }
            } else {
                ((ImageView) findViewById(R.id.location_icon)).setBackgroundResource(R.drawable.icon_upload_diary_location_normal);
            }
        }

        if (diary.tagText != null) {
        }

        // setText fires the dish-name watcher, so refreshing the view also saves the draft back.
        dishNameText.setText(diary.images.get(0).name);

        // Users and contacts are joined into one string, each written as "@nick "; for example
        // users A and B plus contact C give "@A @B @C ".
        if ((diary.to_users != null && !diary.to_users.isEmpty()) || (diary.toContacts != null && !diary.toContacts.isEmpty())) {
            StringBuilder sb = new StringBuilder();
            if (diary.to_users != null) {
                for (int i = 0; i < diary.to_users.size(); i++) {
                    sb.append("@");
                    sb.append(diary.to_users.get(i).nick);
                    sb.append(" ");
                }
            }

            if (diary.toContacts != null) {
                for (int i = 0; i < diary.toContacts.size(); i++) {
                    sb.append("@");
                    sb.append(diary.toContacts.get(i).nick);
                    sb.append(" ");
                }
            }
            sendFriends.setText(sb.toString());
        } else {
            sendFriends.setText("");
        }
    }

    /**
     * Queues uploads for every image that has no dish_image_url yet and, if uploadDiary is true,
     * the diary itself; the queueing runs on a new thread.
     */
    private void upload(final boolean uploadDiary) {
        // Images with no filtered file take the source path here, on the calling thread.
        final boolean[] srcOnly = new boolean[diary.images.size()];
        for (int i = 0; i < diary.images.size(); i++) {
            if (Tools.isEmptyString(diary.images.get(i).dish_image_url) && Tools.isEmptyString(diary.images.get(i).local_image_url)) {
                srcOnly[i] = true;
                diary.images.get(i).local_image_url = diary.images.get(i).local_src_image_url;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1.上传图片
                for (int i = 0; i < diary.images.size(); i++) {

                    // Images that already have a dish_image_url are skipped. For example, with
                    // three images where the first is already uploaded, the second has a filtered
                    // file and the third only a source file, the loop queues two tasks for the
                    // second and one for the third.
                    if (Tools.isEmptyString(diary.images.get(i).dish_image_url)) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Logger.w(e);
                        }

                        if (srcOnly[i]) {
                            UploadQueue.upload(new UploadDiaryImageTask(getApplicationContext(), diaryLocalId, diary.images.get(i).local_image_url));
                        } else {
                            UploadQueue.upload(new UploadDiaryImageTask(getApplicationContext(), diaryLocalId, diary.images.get(i).local_image_url));
                            UploadQueue.upload(new UploadDiaryImageTask(getApplicationContext(), diaryLocalId, diary.images.get(i).local_src_image_url));
                        }
                    }
                }

                // The diary task is queued after every image task, using the draft's own local_id.
                if (uploadDiary) {
                    // 2.上传日记
                    UploadQueue.upload(new UploadDiaryTask(getApplicationContext(), diary.local_id));
                }
            }
        }).start();
    }

    private void initNavigation(int count) {
        LinearLayout view = (LinearLayout) findViewById(R.id.navigation_container);
        view.removeAllViews();
        pointViews.clear();
        int dp = com.cyveren.lib.util.Common.dp2Px(context, 7);
        int margin = com.cyveren.lib.util.Common.dp2Px(context, 8);
        for (int i = 0; i < count; i++) {
            LinearLayout lineaerLayout = (LinearLayout) View.inflate(getApplicationContext(), R.layout.v_navigation_item, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp, dp);
            if (i != 0) {
                lp.leftMargin = margin;
            }
            lineaerLayout.setLayoutParams(lp);
            if (i == currentIndex) {
                lineaerLayout.setBackgroundResource(R.drawable.circle_red);
            } else {
                lineaerLayout.setBackgroundResource(R.drawable.circle_gray);
            }
            pointViews.add(lineaerLayout);
            view.addView(lineaerLayout);
        }
    }

    private void showIatDialog(final EditText editText) {
        String mInitParams = "appid=" + getResources().getString(R.string.voice_app_id);
        RecognizerDialog mIat = new RecognizerDialog(context, mInitParams);

        mIat.setListener(new RecognizerDialogListener() {
            @Override
            public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
                StringBuilder sb = new StringBuilder();
                for (RecognizerResult result : results) {
                    sb.append(result.text);
                }
                String string = sb.toString();
                if (!TextUtils.isEmpty(string)) {
                    // 去掉末尾的句号
                    if (string.endsWith("。")) {
                        string = string.substring(0, string.length() - 1);
                    }
                    editText.setText(string);
                    editText.setSelection(editText.length());
                }
            }

            @Override
            public void onEnd(SpeechError error) {
            }
        });

        String mEngineType = getString(R.string.preference_default_iat_engine);
        mIat.setEngine(mEngineType, null, null);

        String rate = getString(R.string.preference_default_iat_rate);
        if (rate.equals("rate8k")) {
            mIat.setSampleRate(SpeechConfig.RATE.rate8k);
        } else if (rate.equals("rate11k")) {
            mIat.setSampleRate(SpeechConfig.RATE.rate11k);
        } else if (rate.equals("rate16k")) {
            mIat.setSampleRate(SpeechConfig.RATE.rate16k);
        } else if (rate.equals("rate22k")) {
            mIat.setSampleRate(SpeechConfig.RATE.rate22k);
        }
        mIat.show();
    }

    /**
     * Rereads the draft, refreshes the views and, when needed, starts a reverse geocode that ends
     * in a nearby-places query.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (findViewById(R.id.title) != null) {
            findViewById(R.id.title).invalidate();
        }
        if (dishNameText != null) {
            dishNameText.setCursorVisible(false);
        }

        // 重新读取草稿，获取其他页面修改后的数据
        diary = DiaryDraftRepository.getInstance(getApplicationContext()).getDiary(diaryLocalId);
        // A missing draft skips the view refresh and, through the next check, the location work
        // too.
        if (null != diary) {
            refreshView();
        }

        // Geocoding runs only while no nearby list is held, the draft has non-zero coordinates and
        // getNetType returns a non-null type; the observer is registered before the request so it
        // receives the reply.
        if (locationBeans == null && diary != null) {
            if (diary.location != null && diary.location.lat != 0 && diary.location.lon != 0) {
                String netMode = Device.getInstance(getApplicationContext()).getNetType(getApplicationContext());
                if (netMode != null) {
                    LocationMgr.regist(locationObserver);
                    LocationMgr.getInstance().reverseGeocode(diary.location.lat, diary.location.lon);
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the stored draft current before the picker activities, which read
        // it by id, start.
        saveTempDraft();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the imageViewHolder inherited from the base activity.
        imageViewHolder.free();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops geocode and location callbacks from reaching this activity after it
        // is gone.
        LocationMgr.unregist(locationObserver);
        mImageShow.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is passed to the surface view and then to both authorization callbacks with
        // the same request and result codes.
        mImageShow.inputCallback(requestCode, resultCode, data);

        Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
        // This listener is the only place where a Tencent authorization begun in the share click
        // handler sets isShareToTencent.
        tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {

            @Override
            public void onError() {
                try {
                    isShareToTencent = false;
                    tencentWeiboImageView.setImageResource(R.drawable.icon_upload_diary_t_weibo_normal);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }

            @Override
            public void onComplete(JSONObject response) {
                try {
                    isShareToTencent = true;
                    tencentWeiboImageView.setImageResource(R.drawable.icon_upload_diary_t_weibo_press);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * Checks run in a fixed order (images, then place name, then dish name), and each failure
     * shows a toast and returns before the draft is changed.
     */
    private void confirm() {
        if (diary.images.size() <= 0) {
            Toast.makeText(getApplicationContext(), "请选择日记图片", Toast.LENGTH_SHORT).show();
            return;
        }

        if (diary.location == null || Tools.isEmptyString(diary.location.name)) {
            Toast.makeText(getApplicationContext(), "请选择就餐地点", Toast.LENGTH_SHORT).show();
            placeTextView.startAnimation(shake); // 播放动画
            return;
        }

        String foodName = dishNameText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(foodName)) {
            Toast.makeText(getApplicationContext(), "请填写菜名", Toast.LENGTH_SHORT).show();
            dishNameText.startAnimation(shake); // 播放动画
            return;
        }

        // The rendered bitmap is stored before the draft fields are filled in.
        saveImageInMediaStore(mImageShow.getBitmap(true), true);

        diary.images.get(0).name = foodName;
        // The label list is replaced with an empty one and then refilled from the surface view.
        diary.images.get(0).cts = new ArrayList<Diaries.Cts>();
        setCtsToDiary();

        diary.author = new Users.UserBasic();
        // The author id is parsed from the stored user id string, so a non-numeric id throws here
        // before anything is saved or queued.
        diary.author.user_id = Integer.parseInt(UserInfo.getInstance(getApplicationContext()).userid);
        diary.author.nick = UserInfo.getInstance(getApplicationContext()).nick;
        diary.author.user_photo = UserInfo.getInstance(App.app).userPhoto;

        Date currentTime = Calendar.getInstance().getTime();
        // The pattern gives a 19-character local time on a 24-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        diary.publishtime = df.format(currentTime);
        diary.upload_state = 1;

        diary.showInProgressWidget = true;
        // 一些参数放在内存
        MemoryDataCache.setData("share_diary_" + diaryLocalId, new boolean[]{isShareToSina, isShareToQzone, isShareToTencent, isShareToWX});

        // Both repositories are saved before upload(true), so the draft is stored by the time the
        // id-based upload tasks are queued.
        DiaryDraftShowRepository.getInstance(context).saveDraft(diary);
        DiaryDraftRepository.getInstance(context).saveDraft(diary);
        
        Analytics.onEvent(App.app, 41, 0, 1, 0, 0, diary.images.get(0).filter_name);
        Analytics.onEvent(App.app, 41, diary.images.get(0).watermark.w_id, 4, 0, 0, "");

        // Uploading is started, the two broadcasts are sent and the activity finishes without
        // waiting for the queued work.
        upload(true);
        Intent intent = new Intent("com.cyveren.yummydiary.Intent.CLOSE_PHOTO_FILTER");
        context.sendBroadcast(intent);
        Intent intentUploadDiary = new Intent("action_confirm_upload_diary");
        context.sendBroadcast(intentUploadDiary);
        finish();
    }

    private int getNotifyCationId() {
        return String.valueOf(diaryLocalId).hashCode();
    }

    private void showNotification(String text, Diaries.Diary diary) {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon_f, text, System.currentTimeMillis());
        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(getText(R.string.app_name)).setContentText(text).setContentIntent(contentIntent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(getNotifyCationId(), notification);
    }

    @Override
    public void free() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The nearby-places request that is in flight; requestNearBy cancels it before starting a new
     * one, so only the latest reply can set locationBeans.
     */
    private Protocol getLocationsProtocol;
    /**
     * Nearby businesses for the place picker; null until requestNearBy succeeds, and set back to
     * null when it fails.
     */
    private Businesses.BusinessesBasic locationBeans = null;

    private void location() {
        locationBeans = null;
        LocationMgr.regist(locationObserver);
        LocationMgr.getInstance().requestLocation(getApplicationContext(), false);
    }

    /**
     * The query uses the coordinates cached in LocationMgr together with photoCityId, which
     * onGetAddress has just set.
     */
    private void requestNearBy() {
        double lat = LocationMgr.getInstance().getCache().lat;
        double lng = LocationMgr.getInstance().getCache().lon;
        if (getLocationsProtocol != null) {
            getLocationsProtocol.cancel();
            getLocationsProtocol = null;
        }
        getLocationsProtocol = WebAPI.locationsCityPOI(getApplicationContext(), "", "" + photoCityId, lat, lng, 0, 100);
        getLocationsProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.BusinessesBasic.class) {
            @Override
            public void onResult(Bean bean) {
                // Success stores the typed result for initPlace to forward; both outcomes dismiss
                // the progress indicator.
                locationBeans = (Businesses.BusinessesBasic) bean;
                Common.dismissProgress();
            }

            @Override
            public void onException(Exception e) {
                locationBeans = null;
                Common.dismissProgress();
            }
        });
    }

    /**
     * A key first goes to onPopupDismiss; if that does not consume it, a back press opens the exit
     * confirmation and any other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean response = true;
        if (!onPopupDismiss(keyCode, event)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                finishUploadDiary();
            } else {
                response = super.onKeyDown(keyCode, event);
            }
        }
        return response;
    }

    /**
     * Both prompts close only their dialog on cancel and finish the activity on OK; for any value
     * of from other than the two constants, no dialog appears and the activity stays open.
     */
    protected void finishUploadDiary() {
        if(from == FORM_DRAFT) {
            Common.builder(context).setTitle(R.string.warm_prompt).setMessage("确定要退出嘛亲？")
                    .setNegativeButton(R.string._cancel, null).setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else if (from == FORM_PHOTO_FILTER) {
            Common.builder(context).setTitle(R.string.warm_prompt).setMessage("已填写内容不会被保存，确定返回嘛亲？")
                    .setNegativeButton(R.string._cancel, null).setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }

    private void back() {
        Common.builder(context).setTitle("注意").setMessage("日记尚未发布，是否保存？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveTempDraft();
                DiaryDraftShowRepository.getInstance(context).saveDraft(diary);
                finish();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DiaryDraftRepository.getInstance(getApplicationContext()).deleteDraft(diaryLocalId);
                finish();
            }
        }).show();
    }

    /**
     * Converts each label's screen position into the coordinate space of the clipped picture. For
     * example, on a screen 1080 pixels wide with a clip length of 640 pixels, a label at x = 540
     * is stored as 540 * 640 / 1080 = 320; the multiplication comes before the division.
     */
    private void setCtsToDiary() {
        // Clearing first means repeated calls rebuild the list instead of appending duplicate
        // labels.
        diary.images.get(0).cts.clear();
        for (CtsCanvas ctsCanvas : mImageShow.getCtsCanvas()) {
            Diaries.Cts cts = new Diaries.Cts();
            cts.x = ctsCanvas.x * getResources().getDimensionPixelSize(R.dimen.upload_diary_clip_picture_length) / Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
            cts.y = ctsCanvas.y * getResources().getDimensionPixelSize(R.dimen.upload_diary_clip_picture_length) / Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
            cts.t = ctsCanvas.text;
            cts.d = ctsCanvas.direction;
            diary.images.get(0).cts.add(cts);
        }
    }

    /**
     * Writes the trimmed dish name and the current labels into the first image and saves the whole
     * draft; the text watchers and onPause call it, so the diary must already be loaded.
     */
    public void saveTempDraft() {
        // save text
        diary.images.get(0).name = dishNameText.getEditableText().toString().trim();
        diary.images.get(0).cts = new ArrayList<Diaries.Cts>();
        setCtsToDiary();
        DiaryDraftRepository.getInstance(context).saveDraft(diary);
    }

    /**
     * Gives the first image of the draft to the surface view, which renders it.
     */
    public void resetBitmap() {
        mImageShow.setDiaryImage(diary.images.get(0));
    }
}
