/*
 * Composes a share message about either a restaurant or a diary photo, lets the user edit it
 * within 140 characters, and posts it to Sina Weibo, Tencent Weibo or QZone. onCreate reads the
 * target service and the bean from the intent extras. initData turns that bean into the shared
 * fields content, imagePath, url and title, and initUI puts content into the editor. The submit
 * button sends to the chosen service through weibo(), shareToTencentWeibo() or shareToQZone().
 * Results come back as toasts and analytics events, mostly posted through the handler. For a
 * diary, getShareBitmapPath renders the photo with its labels into a local PNG and that file
 * becomes imagePath.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.TitleBar;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class ShareToSNSActivity extends BaseActivity {
    /**
     * Text to post. initData fills it with a generated message, and the submit handler replaces it
     * with the trimmed editor text.
     */
    private String content;

    private EditText editText;

    /**
     * Limit checked on submit and used by the remaining-characters counter.
     */
    private final int maxLength = 140;

    private TextView numTextView;

    /**
     * Chooses the target service and also shapes the generated text: which author nickname is
     * mentioned and which "?f=" link suffix is appended.
     */
    private int type = SHARE_TYPE_SINA_WEIBO;// 默认SINA
    public static final int SHARE_TYPE_SINA_WEIBO = 0;
    public static final int SHARE_TYPE_TENCENT_WEIBO = 1;
    public static final int SHARE_TYPE_QZONE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_share_to_sns);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("share_type")) {
                type = extras.getInt("share_type");
            }
            // Business is checked first, so when both extras are present only the business is read
            // and the diary stays null.
            if (extras.containsKey("business")) {
                business = (Businesses.Business) extras.getSerializable("business");
            } else if (extras.containsKey("diary_detail")) {
                diary = (Diaries.Diary) extras.getSerializable("diary_detail");
            }
        }
        // Must run before initUI, which calls editText.setText(content) and content.length();
        // initData always assigns content, empty when neither bean is present.
        initData();
        initUI();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);

        TextView title = (TextView) View.inflate(context, R.layout.v_title_text, null);
        title.setText("分享");
        titleBar.addLeftView(title);

        ImageView submit = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
        submit.setImageResource(R.drawable.title_submit);
        titleBar.addRightView(submit);

        submit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The check below counts Java chars of the trimmed text, so text of 141 chars is
                // rejected and 140 is accepted.
                content = editText.getEditableText().toString().trim();
                if (content.length() > maxLength) {
                    Toast.makeText(ShareToSNSActivity.this, "字数不能超过" + maxLength + "个喔", 0).show();
                } else {

                    // An emptied editor falls back to the generated message. This reruns initData,
                    // which recomputes imagePath and, for a diary, renders and writes the share
                    // bitmap again.
                    if (Tools.isEmptyString(content)) {
                        initData();
                    }
                    if (type == SHARE_TYPE_SINA_WEIBO) {
                        weibo();
                        // weibo() has already been started. The screen closes here only with a
                        // valid token; the success callback also calls finish().
                        if (SinaWeibo.isTokenCorrect(context)) {
                            finish();
                        }
                    } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                        shareToTencentWeibo();
                        TencentWeibo tencentWeibo = new TencentWeibo(context);
                        if (tencentWeibo.hasOAuthed()) {
                            finish();
                        }
                    } else if (type == SHARE_TYPE_QZONE) {
                        // Finishes at once even if QZone authorization is still pending; later
                        // toasts are posted through the handler.
                        shareToQZone();
                        finish();
                    }
                }
            }
        });
        numTextView = (TextView) findViewById(R.id.share_textview_num);
        editText = (EditText) findViewById(R.id.share_edittext_content);
        editText.addTextChangedListener(new TextWatcher() {

            // Set in onTextChanged and read in afterTextChanged. With 150 characters the counter
            // shows 140 - 150 = -10.
            int inputLength = 0;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputLength = s.length();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                numTextView.setText("" + (maxLength - inputLength));
            }
        });
        // Setting the text fires the watcher, so the counter starts at the right value, and the
        // cursor moves to the end.
        editText.setText(content);
        editText.setSelection(content.length());
        findViewById(R.id.share_img_delwords).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    /**
     * These three fields are filled by initData and read by all three share paths. imagePath holds
     * a remote URL for a business and a local file path for a diary.
     */
    private String imagePath = "";
    private String url = "";
    private String title = "";

    private void initData() {
        StringBuilder b = new StringBuilder();
        if (business != null) {
            // Businesses share one fixed image rather than a photo of their own.
            imagePath = "http://images.example/img/ma.png";
            url = "http://www.share.example/store/" + business.location.id + ".html";
            title = business.location.name;
            String add = business.location.address;
            int price = business.cost;
            b.append("我在@写食派 发现一家餐厅，求陪同！");
            if (!TextUtils.isEmpty(title)) {
                b.append(title);
            }
            if (!TextUtils.isEmpty(add)) {
                b.append("，").append(add);
            }
            if (price > 0) {
                b.append("，人均").append(price).append("元");
            }

            // The link suffix marks the source service. QZone gets no link in the text because url
            // is passed to qzone.share separately.
            if (type == SHARE_TYPE_SINA_WEIBO) {
                b.append("。更多详情>>> " + url + "?f=weibo");
            } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                b.append("。更多详情>>> " + url + "?f=txwb");
            } else if (type == SHARE_TYPE_QZONE) {
            }

        } else if (diary != null) {
            // Only the first image is used, read without a size check, so a diary is expected to
            // have at least one image. This value is replaced at the end of the branch.
            imagePath = diary.images.get(0).dish_image_url;
            url = "http://www.share.example/diet/detail/" + diary.diary_id;
            title = diary.images.get(0).name;
            ArrayList<Diaries.Cts> cList = diary.images.get(0).cts;
            b.append("推荐一张");
            // Stays 0 when the stored user id is missing or not numeric, so the "own diary" check
            // then compares the author against 0.
            int loginId = 0;
            try {
                loginId = Integer.parseInt(UserInfo.getInstance(App.app).userid);
            } catch (Exception e) {
                Logger.w(e);
            }
            // On the user's own diary the text says "I, at"; otherwise it mentions the author's
            // nickname on the chosen service. An empty nickname leaves out the attribution.
            if (diary.author.user_id == loginId) {
                b.append("我在");
            } else if (type == SHARE_TYPE_SINA_WEIBO) {
                if (!Tools.isEmptyString(diary.author.weibo_nick))
                    b.append("@").append(diary.author.weibo_nick).append(" 在");
            } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                if (!Tools.isEmptyString(diary.author.qq_weibo_nick))
                    b.append("@").append(diary.author.qq_weibo_nick).append(" 在");
            } else if (type == SHARE_TYPE_QZONE) {
                if (!Tools.isEmptyString(diary.author.qzone_nick))
                    b.append("@").append(diary.author.qzone_nick).append(" 在");
            }
            b.append("@写食派 上的照片 ").append(title).append(" ");
            // Each label text on the first image becomes a #tag# topic.
            for (Diaries.Cts c : cList) {
                b.append("#").append(c.t).append("# ");
            }
            if (type == SHARE_TYPE_SINA_WEIBO) {
                b.append(">>> " + url + "?f=weibo");
            } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                b.append(">>> " + url + "?f=txwb");
            } else if (type == SHARE_TYPE_QZONE) {
            }

            // Replaces the remote URL with a local PNG that also shows the labels, so the share
            // carries the annotated photo.
            imagePath = getShareBitmapPath(diary.images.get(0).dish_image_url);
        }
        content = b.toString();
    }

    /**
     * Posts content and imagePath through WeiboHelper. Every callback goes through the handler to
     * show a toast and log "share_weibo" with "0" on success or "1" on failure; only success
     * finishes the activity.
     */
    private void weibo() {
        WeiboHelper.updateStatus(context, content, imagePath, new AsyncWeiboRunner.RequestListener() {

            public void onIOException(IOException e) {
                Logger.w(e);
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            Toast.makeText(context, "分享失败", 0).show();
                            MobclickAgent.onEvent(context.getApplicationContext(), "share_weibo", "1");
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            public void onError(WeiboException e) {
                Logger.w(e);
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            Toast.makeText(context, "分享失败", 0).show();
                            MobclickAgent.onEvent(context.getApplicationContext(), "share_weibo", "1");
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            public void onComplete(String arg0) {
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            Toast.makeText(context, "分享成功", 0).show();
                            MobclickAgent.onEvent(context.getApplicationContext(), "share_weibo", "0");
                            finish();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * When QZone's conditions are not met, it authorizes first and shares from the completion
     * callback. onFailed is empty, so a failed authorization shares nothing and shows no message.
     */
    protected void shareToQZone() {
        final QZone qzone = QZone.getInstance(context);
        final com.tencent.tauth.http.Callback callback = new com.tencent.tauth.http.Callback() {

            public void onSuccess(Object paramObject) {
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            Toast.makeText(context, "分享成功", 0).show();
                            MobclickAgent.onEvent(context, "share_qzone", "0");
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            public void onFail(int paramInt, final String retMsg) {
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            Toast.makeText(context, "分享失败：" + retMsg, 0).show();
                            MobclickAgent.onEvent(context, "share_qzone", "1");
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        };

        if (!qzone.satisfyConditions()) {
            qzone.auth(new QZone.OAuthListener() {

                public void onFailed() {
                }

                public void onCompelete() {
                    try {
                        qzone.share(title, url, "", content, imagePath, callback);
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            });
        } else {
            qzone.share(title, url, "", content, imagePath, callback);
        }
    }

    /**
     * When already authorized it sends directly. Otherwise it starts the implicit OAuth grant,
     * whose result arrives in onActivityResult, and that calls this method again after a
     * successful authorization. These callbacks show toasts directly, not through the handler.
     */
    private void shareToTencentWeibo() {
        TencentWeibo tencentWeibo = new TencentWeibo(context);
        if (tencentWeibo.hasOAuthed()) {
            tencentWeibo.sendMsg(content, imagePath, new TencentWeibo.TencentWeiboListener() {

                public void onError() {
                    try {
                        Toast.makeText(context, "分享到腾讯微博失败", 0).show();
                        MobclickAgent.onEvent(context.getApplicationContext(), "share_qq_weibo", "1");
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }

                public void onComplete(JSONObject json) {
                    try {
                        Toast.makeText(context, "分享到腾讯微博成功", 0).show();
                        MobclickAgent.onEvent(context.getApplicationContext(), "share_qq_weibo", "0");
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            });
        } else {
            tencentWeibo.getOAuthV2ImplicitGrant();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);

        TencentWeibo tencentWeibo = new TencentWeibo(context);
        tencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {

            public void onError() {
                try {
                    Toast.makeText(context, "授权失败", 0).show();
                } catch (Exception e) {
                    Logger.w(e);
                }
            }

            public void onComplete(JSONObject json) {
                try {
                    shareToTencentWeibo();
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
        // Runs right after the callbacks are handed over, so the activity finishes whatever the
        // authorization result.
        finish();
    }

    @Override
    public void free() {
    }

    /**
     * Restaurant being shared; null when a diary is shared.
     */
    Businesses.Business business;

    private Diaries.Diary diary;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     */
    private Handler handler = new Handler();

    /**
     * Loads the cached copy of imgPath at screen width and stretches it to a square of screen
     * width. It draws every non-null label of the first diary image over it and writes the result
     * as a PNG to the temp clip path. The path is returned even when writing failed.
     */
    private String getShareBitmapPath(String imgPath) {
        /** 处理图片加载缩放 */
        Bitmap bitmap = BitmapTools.getBitmap(
                ImageCacheProtocol.getCachePath(App.app.getApplicationContext(), imgPath),
                Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels,
                Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels);
        // Both axes use the screen width, so the output is square and the aspect ratio is not
        // kept.
        int bitmap_width = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
        Matrix matrix = new Matrix();
        // Example: on a 1080-pixel-wide screen a 540x720 bitmap scales by 2.0 and 1.5 and becomes
        // 1080x1080.
        matrix.setScale(bitmap_width / (float) bitmap.getWidth(),
                bitmap_width / (float) bitmap.getHeight());
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);

        // The left and right nine-patch backgrounds are passed to CtsCanvas to frame each label.
        Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(getResources(),
                R.drawable.upload_diary_picture_label_left);
        NinePatch ninePatchLeft = new NinePatch(labelBackgroundBitmapLeft,
                labelBackgroundBitmapLeft.getNinePatchChunk(), null);
        Bitmap labelBackgroundBitmapRight = BitmapFactory.decodeResource(getResources(),
                R.drawable.upload_diary_picture_label_right);
        NinePatch ninePatchRight = new NinePatch(labelBackgroundBitmapRight,
                labelBackgroundBitmapRight.getNinePatchChunk(), null);

        // A separate mutable ARGB_8888 bitmap of the same size, because labels cannot be drawn
        // onto a bitmap that may be immutable.
        Bitmap shareBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shareBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        int size = diary.images.get(0).cts.size();
        for (int i = 0; i < size; i++) {
            if (diary.images.get(0).cts.get(i) != null) {
                new CtsCanvas(diary.images.get(0).cts.get(i), new Paint()).draw(canvas,
                        ninePatchLeft, ninePatchRight, false, 0);
            }
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);

        String clipPath = getTempClipPath();
        try {
            File temp = new File(clipPath);
            // The temp file's directory may not exist yet, so it is created before the file.
            if (!temp.getParentFile().exists()) {
                temp.getParentFile().mkdirs();
            }
            temp.createNewFile();
            FileOutputStream imageFileOS = new FileOutputStream(temp);
            try {
                // The PNG is encoded into memory first and then written in one call; quality 100
                // has no effect on PNG.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] buffer = baos.toByteArray();
                imageFileOS.write(buffer);
                imageFileOS.flush();
            } finally {
                imageFileOS.close();
            }
            shareBitmap.recycle();
            bitmap.recycle();
        } catch (Exception e) {
            Logger.w(e);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return clipPath;
    }
}
