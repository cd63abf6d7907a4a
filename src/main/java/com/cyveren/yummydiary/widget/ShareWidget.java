package com.cyveren.yummydiary.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.ShareToSNSActivity;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.QQHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bottom sheet with share, report, delete and save icons. It starts hidden. Call setActivity and
 * setDataBean before show(), because icon state and the share actions read activityContext and
 * diary.
 */
public class ShareWidget extends LinearLayout {
    public static final int SHARE_TYPE_DIARY_REPORT = 1; // 日记举报
    public static final int SHARE_TYPE_DIARY_DELETE = 2; //日记删除

    private Activity activityContext;
    private boolean animationing;
    private View animationRoot;
    private Diaries.Diary diary;
    private OnShareItemClickListener shareListener;
    /**
     * These values index SHARE_RES_TEXT and form the drawable names share_<n>_bind and
     * share_<n>_unbind. Renumbering one changes both its label and its icon.
     */
    private static int SHARE_WEIBO = 0;
    private static int SHARE_QZONE = 1;
    private static int SHARE_TECENTWEIBO = 2;
    private static int SHARE_WEIXIN = 3;
    private static int SHARE_WX_PENGYOU = 4;
    private static int SHARE_QQ_FRIEND = 5;
    private static int REPORT = 6;
    private static int DELETE = 7;
    private static int SAVE = 8;
    private int shareType = SHARE_TYPE_DIARY_REPORT;
    /**
     * Entry i is the label for the constant whose value is i, so this order must follow the
     * constants above.
     */
    private final String[] SHARE_RES_TEXT = {"新浪微博", "QQ空间", "腾讯微博", "微信", "朋友圈", "QQ好友", "举报","删除","保存图片"};
    /**
     * Order in which icons are laid out, four per row, for a diary that can be deleted.
     */
    private static int[] SHARE_TYPE_DELETE= {SHARE_WEIXIN,SHARE_WX_PENGYOU,SHARE_WEIBO,SHARE_TECENTWEIBO,SAVE,DELETE};
    private static int[] SHARE_TYPE_REPORT= {SHARE_WEIXIN,SHARE_WX_PENGYOU,SHARE_WEIBO,SHARE_TECENTWEIBO,SAVE,REPORT};
    /**
     * Points at one of the two static arrays and is only ever reassigned, never written into.
     */
    private int[] SHARE = SHARE_TYPE_REPORT;
    /**
     * Width 0 with weight 1 splits each row evenly between its four cells. This one instance is
     * shared by every icon.
     */
    private final LinearLayout.LayoutParams ICON_LP = new LinearLayout.LayoutParams(0, -2, 1f);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {

            animationRoot = findViewById(R.id.animation_root);
            setOrientation(LinearLayout.VERTICAL);
            setVisibility(View.GONE);
            // A tap on the widget itself, outside the icons, dismisses the sheet.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            findViewById(R.id.re_camera).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Any other shareType leaves SHARE and diary as they were. bean must be a Diaries.Diary or the
     * cast throws.
     */
    public void setDataBean(int shareType, Bean bean) {
        this.shareType = shareType;
        if(shareType == SHARE_TYPE_DIARY_REPORT) {
            this.diary = (Diaries.Diary) bean;
            SHARE = SHARE_TYPE_REPORT;
        }else if(shareType == SHARE_TYPE_DIARY_DELETE) {
            SHARE = SHARE_TYPE_DELETE;
            this.diary = (Diaries.Diary) bean;
        }
    }

    private void addIcons() {

        ViewGroup cointer = (ViewGroup) findViewById(R.id.icon_container);
        cointer.removeAllViews();
        ShareIcon shareicon = null;
        LinearLayout containerLayout = null;
        // 图标按每行4个补齐
        int length = (SHARE.length % 4 == 0) ? SHARE.length : Math.max((SHARE.length / 4 + 1) * 4, SHARE.length);
        for (int i = 0; i < length; i++) {
            if (i % 4 == 0) {
                LinearLayout container = new LinearLayout(getContext());
                containerLayout = container;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                // Only rows after the first get the 20dp gap above them.
                if (i / 4 > 0) {
                    lp.topMargin = Common.dp2Px(App.app, 20);
                }

                container.setLayoutParams(lp);
                cointer.addView(container);
            }
            shareicon = (ShareIcon) View.inflate(activityContext, R.layout.v_share_icon_widget, null);
            shareicon.setLayoutParams(ICON_LP);
            containerLayout.addView(shareicon);
            // Padding cells are INVISIBLE rather than GONE, so they still take their share of the
            // row and the last row lines up.
            if (i >= SHARE.length) {
                shareicon.setVisibility(View.INVISIBLE);
            } else {
                Logger.e("i : " + i + " Name: " + SHARE_RES_TEXT[SHARE[i]]);
                ShareIcon.ShareIconData iconData = buildIconData(SHARE[i]);
                shareicon.setTag(iconData);
                shareicon.setData(iconData);

                // Only the inner icon view takes clicks, not the whole cell.
                shareicon.findViewById(R.id.icon).setOnClickListener(new OnIconClickListener(SHARE[i]));
            }

        }

    }

    /**
     * 按名称获取指定的图标资源
     */
    private ShareIcon.ShareIconData buildIconData(int index) {
            Resources resources = getResources();
            // Drawables are looked up by name from the constant's value; a missing name yields 0.
            int bind = resources.getIdentifier(String.format("share_%d_bind", index), "drawable", getContext().getPackageName());
            int unbind = resources.getIdentifier(String.format("share_%d_unbind", index), "drawable", getContext().getPackageName());
            ShareIcon.ShareIconData iconData = new ShareIcon.ShareIconData(bind, unbind, SHARE_RES_TEXT[index], hasBind(index));
            return iconData;
    }

    public void setActivity(Activity context) {
        this.activityContext = context;

    }

    /**
     * Routes an icon tap to its action. Every branch is followed by hide().
     */
    private class OnIconClickListener implements OnClickListener {
        public int index;

        public OnIconClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (index == SHARE_WEIBO) {
                weibo();
            } else if (index == SHARE_QZONE) {
                shareToQZone();
            } else if (index == SHARE_WEIXIN) {
                shareToWeixin();
            } else if (index == SHARE_WX_PENGYOU) {
                shareToWFriend();
            } else if (index == SHARE_TECENTWEIBO) {
                shareToTencentWeibo();
            } else if (index == SHARE_QQ_FRIEND) {
                shareToQQFriend();
            } else if(index == DELETE){
                if(shareListener != null) {
                    shareListener.onDelete(diary);
                }
            } else if(index == SAVE){
                if(shareListener != null) {
                    shareListener.onSave(diary);
                }
            }else if(index == REPORT){
                if(shareListener != null) {
                    shareListener.onReport(diary);
                }
            }
            hide();
        }
    }

    /**
     * Report, delete and save always count as unbound; both WeChat targets always count as bound.
     */
    private boolean hasBind(int index) {
        boolean result = true;
        if (index == SHARE_WEIBO) {
            result = SinaWeibo.isTokenCorrect(getContext());
        } else if (index == SHARE_QZONE) {
            // Uses activityContext, so setActivity must already have been called.
            result = QZone.getInstance(activityContext).satisfyConditions();
        } else if (index == SHARE_WEIXIN || index == SHARE_WX_PENGYOU) {
            result = true;
        } else if (index == SHARE_TECENTWEIBO) {
            TencentWeibo tencentWeibo = new TencentWeibo(activityContext);
            return tencentWeibo.hasOAuthed();
        } else if (index == SHARE_QQ_FRIEND) {
            result = QQHelper.hasOAuthed(activityContext);
        } else {
            result = false;
        }
        return result;
    }

    public ShareWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnShareItemClickListener {

        void onDelete(Diaries.Diary diary);

        void onReport(Diaries.Diary diary);

        void onSave(Diaries.Diary diary);
    }

    public void setShareListener(OnShareItemClickListener listener) {
        this.shareListener = listener;
    }

    /**
     * 展示share widget
     */
    public void show() {
        // While either animation runs, show and hide both do nothing. A hide tapped during the
        // slide-in is dropped, not queued.
        if (animationing) {
            return;
        }
        // Icons are rebuilt on every show so their bind state is read fresh each time.
        addIcons();
        setVisibility(View.VISIBLE);
        animationing = true;

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationing = false;
                Logger.e("onAnimationEnd : ");
            }
        });
        Logger.e("startAnimation : ");
        // Only animationRoot slides. The widget is already VISIBLE, so its background appears at
        // once.
        animationRoot.startAnimation(animation);

    }

    /**
     * 隐藏这个share
     */
    public void hide() {
        if (animationing) {
            return;
        }
        animationing = true;
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
        animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.anticipate_interpolator));

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationing = false;
                // GONE is set only after the slide-out ends, so the content stays on screen while
                // it moves.
                setVisibility(View.GONE);
            }
        });
        animationRoot.startAnimation(animation);

    }

    /**
     * 分享到QQ好友
     */
    private void shareToQQFriend() {
        new IUiListener() {

            @Override
            public void onError(UiError arg0) {
                Logger.w("errorCode : " + arg0.errorCode + " , errorMessage : " + arg0.errorMessage + " , errorDetail : " + arg0.errorDetail);
                activityContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activityContext, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onComplete(JSONObject response) {
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activityContext, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        };
    }

    /**
     * 分享到微信好友
     */
    private void shareToWeixin() {
        Bitmap bmp = getWeixinShareBiamap();
        String[] info = getWeixinShareText();
        // info holds title, link and body, in that order (see getWeixinShareText).
        WXHelper.sendRequest(activityContext, bmp, info[0], info[1], info[2], null, 0);
    }

    /**
     * 分享到微信朋友圈
     */
    private void shareToWFriend() {
        Bitmap bmp = getWeixinShareBiamap();
        String[] info = getWeixinShareText();
        WXHelper.sendToPengYouQuan(activityContext, bmp, info[0], info[1], info[2], null);
    }

    private Bitmap getWeixinShareBiamap() {
        // Needs at least one image in diary.images. Reads the first image's cached file, bounded
        // by the screen width on both sides; without that file the share goes without a picture.
        Bitmap bm = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(App.app.getApplicationContext(), diary.images.get(0).dish_image_url), Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels, Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels);
        if (bm == null) {
            return null;
        }

        int screenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own to the screen width. On a 720px screen a 480x360 image
        // scales by 1.5 and 2.0 and ends up 720x720.
        float scaleWidth = ((float) screenWidth / (float) bm.getWidth());
        float scaleHeight = ((float) screenWidth / (float) bm.getHeight());
        matrix.setScale(scaleWidth, scaleHeight);
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        Bitmap cornerMarkBackground = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_left);
        NinePatch cornerMarkBackgroundNinePath = new NinePatch(cornerMarkBackground, cornerMarkBackground.getNinePatchChunk(), null);
        Bitmap cornerMarkBackgroundRight = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_right);
        NinePatch cornerMarkBackgroundRightNinePath = new NinePatch(cornerMarkBackgroundRight, cornerMarkBackgroundRight.getNinePatchChunk(), null);
        // A fresh ARGB_8888 bitmap is mutable, so a Canvas can draw the tag labels onto it.
        Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);


        canvas.drawBitmap(bm, 0, 0, null);

        int ctsSize = diary.images.get(0).cts.size();
        for (int i = 0; i < ctsSize; i++) {
            // Null tag entries are skipped.
            if (diary.images.get(0).cts.get(i) != null) {
                Paint paint = new Paint();
                CtsCanvas cc = new CtsCanvas(diary.images.get(0).cts.get(i), paint);
                cc.draw(canvas, cornerMarkBackgroundNinePath, cornerMarkBackgroundRightNinePath, false, 0);
            }
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        return bitmap;
    }

    private String[] getWeixinShareText() {
        String[] sendTexts = new String[3];

        // Stays 0 if the stored user id is missing or not a number. The title then uses the
        // author's nickname unless the author's id is also 0.
        int userId =0;

        try {
           userId = Integer.parseInt(UserInfo.getInstance(App.app).userid);
        } catch (Exception e){
            Logger.w(e);
        }
        /**
         * 分享标题
         */
        if (diary.author.user_id == userId) {
            sendTexts[0] = "我在写食派里的美食";
        } else {
            sendTexts[0] = diary.author.nick + "在写食派里的美食";
        }
        /**
         * 分享地址。点击后打开
         */
        sendTexts[1] = "http://m.recipes.example/diet/detail/" + diary.diary_id + ".html";
        /**
         *分享正文
         */
        StringBuilder sb = new StringBuilder();
        // Body is the first image's name followed by its tags. Name "A" with tags x and y gives "A
        // #x# #y#"; trim drops the trailing space.
        ArrayList<Diaries.Cts> cts_list = diary.images.get(0).cts;
        sb.append(diary.images.get(0).name).append(" ");
        for(Diaries.Cts c : cts_list){
            if (c != null) {
                sb.append("#").append(c.t).append("# ");
            }
        }
        sendTexts[2] = sb.toString().trim();
        return sendTexts;
    }

    /**
     * 分享到新浪微博
     */
    private void weibo() {
        // The codes passed to ShareToSNSActivity differ from the SHARE_ constants: Sina Weibo 0,
        // Tencent Weibo 1, QZone 2.
        gotoShare(0);

    }

    /**
     * 分享到QQ空间
     */
    private void shareToQZone() {
        gotoShare(2);
    }

    private void shareToTencentWeibo() {
        gotoShare(1);
    }

    /**
     * Leaves the actual posting to ShareToSNSActivity, which receives the share code and the whole
     * diary.
     */
    private void gotoShare(int type) {
        Intent intent = new Intent(activityContext, ShareToSNSActivity.class);
        intent.putExtra("share_type", type);
        intent.putExtra("diary_detail", diary);
        activityContext.startActivity(intent);
    }
}
