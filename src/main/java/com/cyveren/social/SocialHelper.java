/*
 * Posts activity notices for comments, likes, follows and registration to Sina Weibo and Tencent
 * Weibo, and reports whether a platform is authorized. Each sync method except syncRegist first
 * checks its SystemSetting switch, then builds the text and posts only to platforms for which
 * hasAuthorize returns true, adding a different f query marker per platform. The listeners used
 * here only log or ignore results, so no outcome is passed back to the caller.
 */
package com.cyveren.social;

import android.app.Activity;
import android.text.TextUtils;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Comments;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.ThirdUsers;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.SystemSetting;
import com.tencent.tauth.http.Callback;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class SocialHelper {
    /**
     * Platform codes taken by hasAuthorize and getsyncDiaryItemText; only the Weibo, Tencent Weibo
     * and QZone codes change behaviour there.
     */
    public static final int SHARE_WEIBO = 1;
    public static final int SHARE_QZONE = 2;
    public static final int SHARE_TECENTWEIBO = 5;
    public static final int SHARE_WEIXIN = 6;
    public static final int SHARE_WX_PENGYOU = 7;
    public static final int SHARE_EVERNOTE = 8;

    private static Callback callback = new Callback() {
        @Override
        public void onSuccess(Object o) {

        }

        @Override
        public void onFail(int i, String s) {

        }
    };

    private static void showNotice(Activity activity) {

    }

    /**
     * Returns false for any type without a branch and for the Evernote code, whose branch sets
     * nothing; the QZone check goes through the shared instance, which also swaps that instance's
     * activity.
     */
    public static boolean hasAuthorize(Activity activity, int type) {
        boolean hasAuthorized = false;

        if (type == SHARE_WEIBO) {
            hasAuthorized = SinaWeibo.isTokenCorrect(activity);
        } else if (type == SHARE_TECENTWEIBO) {
            TencentWeibo tencentWeibo = new TencentWeibo(activity);
            hasAuthorized = tencentWeibo.hasOAuthed();
        } else if (type == SHARE_EVERNOTE) {
        } else if (type == SHARE_QZONE) {
            hasAuthorized = QZone.getInstance(activity).satisfyConditions();
        }
        return hasAuthorized;
    }

    /**
     * Needs the diary to have at least one image, because the first image's thumbnail and name are
     * read for both posts.
     */
    public static void syncDiaryComment(Activity activity, Diaries.Diary diary, Comments.Comment comment) {
        showNotice(activity);
        if (SystemSetting.getInstance(activity).isBindComment()) {
            String url = "http://www.foodapp.example/diet/detail/" + diary.diary_id + ".html";

            if (hasAuthorize(activity, SHARE_WEIBO)) {
                Logger.e(">>>>>>diary.images.get(0).thumb_200_url  : " + diary.images.get(0).thumb_200_url);
                WeiboHelper.silenceUpdateStatus(activity, (getsyncDiaryItemText(diary, "评论", SHARE_WEIBO) + url + "?f=weibo").trim(), diary.images.get(0).thumb_200_url, new EmptyWeiboListener());
            }

            if (hasAuthorize(activity, SHARE_TECENTWEIBO)) {
                TencentWeibo tencentWeibo = new TencentWeibo(activity);
                tencentWeibo.sendMsg((getsyncDiaryItemText(diary, "评论", SHARE_TECENTWEIBO) + url + "?f=txwb").trim(), diary.images.get(0).thumb_200_url, new EmptyTencentWeiboListener());
            }
        }
    }

    /**
     * Same flow as syncDiaryComment, but gated by the like switch and using the like wording.
     */
    public static void syncDiaryPraise(Activity activity, Diaries.DiaryBasic diary) {
        showNotice(activity);
        if (SystemSetting.getInstance(activity).isBindLike()) {
            String url = "http://www.foodapp.example/diet/detail/" + diary.diary_id + ".html";
            if (hasAuthorize(activity, SHARE_WEIBO)) {

                WeiboHelper.silenceUpdateStatus(activity, (getsyncDiaryItemText(diary, "赞", SHARE_WEIBO) + url + "?f=weibo").trim(), diary.images.get(0).thumb_200_url, new EmptyWeiboListener());
            }

            if (hasAuthorize(activity, SHARE_TECENTWEIBO)) {
                TencentWeibo tencentWeibo = new TencentWeibo(activity);
                tencentWeibo.sendMsg((getsyncDiaryItemText(diary, "赞", SHARE_TECENTWEIBO) + url + "?f=txwb").trim(), diary.images.get(0).thumb_200_url, new EmptyTencentWeiboListener());
            }
        }
    }

    /**
     * Builds a fixed opener with the action word, then the author's handle on the target platform,
     * or the plain nick when that handle is empty or the platform has no branch, then the fixed
     * app phrase, the first image's name and as many tags as fit.
     */
    private static String getsyncDiaryItemText(Diaries.DiaryBasic diary, String type, int shate_type) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("我刚刚").append(type).append("了");

        String at_nick = "";
        if ((shate_type == SHARE_WEIBO)) {
            if (!Tools.isEmptyString(diary.author.weibo_nick)) {
                at_nick = "@" + diary.author.weibo_nick + " ";
            }
        } else if (shate_type == SHARE_TECENTWEIBO) {
            if (!Tools.isEmptyString(diary.author.qq_weibo_nick)) {
                at_nick = "@" + diary.author.qq_weibo_nick + " ";
            }
        } else if (shate_type == SHARE_QZONE) {
            if (!Tools.isEmptyString(diary.author.qzone_nick)) {
                at_nick = "@" + diary.author.qzone_nick + " ";
            }
        }

        if (TextUtils.isEmpty(at_nick)) {
            stringBuilder.append(diary.author.nick);
        } else {
            stringBuilder.append(at_nick);
        }

        stringBuilder.append("在@写食派 上的照片 ").append(diary.images.get(0).name).append(" ");

        ArrayList<Diaries.Cts> list = diary.images.get(0).cts;
        String url = ">>> ";
        // tags are appended while the text stays under 120 characters
        for (Diaries.Cts c : list) {
            // The check counts the tag text and the marker but not the added #, # and space.
            // Example: at length 110 a 5-character tag gives 110 + 5 + 4 = 119, so it is appended
            // and the text grows to 118; a following 2-character tag gives 124 and breaks, which
            // also drops every later tag, even shorter ones.
            if (stringBuilder.length() + c.t.length() + url.length() >= 120) {
                break;
            }
            stringBuilder.append("#").append(c.t).append("# ");
        }
        stringBuilder.append(url);
        Logger.e("food_app", "同步文案-->" + stringBuilder.toString().trim());
        // Trimming removes the marker's trailing space, so the caller's URL is joined straight
        // onto >>>.
        return stringBuilder.toString().trim();
    }

    /**
     * 分享关注
     *
     * @param activity 上下文对象
     * @param user     要关注的用户
     */
    public static void syncFollowUser(Activity activity, Users.UserBasic user) {
        showNotice(activity);
        if (SystemSetting.getInstance(activity).isBindFollow()) {
            // The profile URL ends the text, so the f marker added per platform lands on this URL;
            // the user's photo is attached as the image.
            String url = "http://www.foodapp.example/api/user/" + user.user_id;

            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("我刚刚在@写食派 关注了一枚吃货");
            stringBuilder.append(user.nick);
            stringBuilder.append("，热爱美食的你一定要来看一看喔～>>>").append(url);

            if (hasAuthorize(activity, SHARE_WEIBO)) {
                WeiboHelper.silenceUpdateStatus(activity, (stringBuilder.toString() + "?f=weibo").trim(), user.user_photo, new EmptyWeiboListener());
            }
            if (hasAuthorize(activity, SHARE_TECENTWEIBO)) {
                TencentWeibo tencentWeibo = new TencentWeibo(activity);
                tencentWeibo.sendMsg((stringBuilder.toString() + "?f=txwb").trim(), user.user_photo, new EmptyTencentWeiboListener());
            }
        }
    }

    /**
     * 分享关注
     *
     * @param activity 上下文对象
     * @param user     要关注的用户
     */
    public static void syncFollowUser(Activity activity, ThirdUsers.ThirdUser user) {
        showNotice(activity);
        if (SystemSetting.getInstance(activity).isBindFollow()) {
            // For a third-party user the id and photo come from the nested user, while the nick is
            // read from the third-party record itself.
            String url = "http://www.foodapp.example/api/user/" + user.user.user_id;

            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("我刚刚在@写食派 关注了一枚吃货");
            stringBuilder.append(user.nick);
            stringBuilder.append("，热爱美食的你一定要来看一看喔～>>>").append(url);

            if (hasAuthorize(activity, SHARE_WEIBO)) {
                WeiboHelper.silenceUpdateStatus(activity, (stringBuilder.toString() + "?f=weibo").trim(), user.user.user_photo, new EmptyWeiboListener());
            }
            if (hasAuthorize(activity, SHARE_TECENTWEIBO)) {
                TencentWeibo tencentWeibo = new TencentWeibo(activity);
                tencentWeibo.sendMsg((stringBuilder.toString() + "?f=txwb").trim(), user.user.user_photo, new EmptyTencentWeiboListener());
            }
        }
    }

    /**
     * No SystemSetting switch is checked and no image is sent; the f marker is appended to the
     * download URL read from resources.
     */
    public static void syncRegist(Activity activity) {
        String content = "我刚刚入驻了App@写食派 。一张图片，几个标签，讲述出吃饭那点事儿。一起加入吧～下载地址：" + App.app.getResources().getString(R.string.download_url);
        if (hasAuthorize(activity, SHARE_WEIBO)) {
            WeiboHelper.silenceUpdateStatus(activity, content + "?f=weibo", null, new EmptyWeiboListener());
        }

        if (hasAuthorize(activity, SHARE_TECENTWEIBO)) {
            TencentWeibo tencentWeibo = new TencentWeibo(activity);
            tencentWeibo.sendMsg(content + "?f=txwb", null, new EmptyTencentWeiboListener());
        }
    }

    /**
     * Discards both outcomes, so Tencent Weibo sync results are never reported.
     */
    private static class EmptyTencentWeiboListener implements TencentWeibo.TencentWeiboListener {

        @Override
        public void onError() {
        }

        @Override
        public void onComplete(JSONObject obj) {

        }
    }

    /**
     * Only logs the response or the exception; nothing is shown to the user.
     */
    private static class EmptyWeiboListener implements AsyncWeiboRunner.RequestListener {

        @Override
        public void onComplete(String response) {
            Logger.e("response: " + response);
        }

        @Override
        public void onIOException(IOException e) {
            Logger.w(e);
        }

        @Override
        public void onError(WeiboException e) {
            Logger.w(e);
        }

    }

}
