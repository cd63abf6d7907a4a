/*
 * Models the diary data the server returns as JSON, along with helpers used when drafting or
 * showing diaries. Each class extends Bean and fills itself in onParseJson, mostly by copying
 * matching keys into public fields through ReflectionFactory. The outer Diaries and DiariesBasic
 * parse a result.diaries list item by item and keep only diaries with at least one image. Each
 * item goes through DiaryBasic.onParseJson, which builds the tags, the DiaryImage list with their
 * Cts and watermark, the location and the author. Diary adds detail fields on top by parsing a
 * temporary DiaryBasic and copying it in with cloneTo.
 */
package com.cyveren.yummydiary.bean;

import android.text.TextUtils;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Diaries extends Bean {

    private static final long serialVersionUID = -8057969533434372861L;

    /**
     * 标签
     */
    public static class Cts extends Bean {

        public static final long serialVersionUID = 1366643092650244119L;
        public int d;
        public String t;
        public double x;
        public double y;
        public int id;

        /**
         * Unwraps a "result" object and then a "commenttag" object when either key is present, so
         * the same bean fills from a full response or a bare tag object; the fields are then
         * copied by reflection.
         */
        @Override
        protected void onParseJson(JSONObject result) throws Exception {

            if (result.has("result")) {
                result = result.getJSONObject("result");
            }

            JSONObject root = result.has("commenttag") ? result.getJSONObject("commenttag") : result;
            ReflectionFactory.fillProperty(root, this);
        }
    };

    /**
     * One picture of a diary, holding server URLs and sizes, local file paths, its tags and
     * watermark, and a back link to the diary it belongs to.
     */
    public static class DiaryImage extends Bean {

        private static final long serialVersionUID = 2119010897532265334L;

        public String ori_url;
        public String dish_image_url;

        /** 图片宽高 */
        public int image_width, image_height;
        public String thumb_320_url;
        public int thumb_320_width, thumb_320_height;
        public String thumb_200_url;
        public String filter_name;
        public String name;
        public int degree;
        /**
         * Set during parsing to the diary that owns this image; Diary.onParseJson resets it so it
         * points at the Diary and not the temporary DiaryBasic.
         */
        public DiaryBasic parentDiary;
        /**
         * Position in the server's images array, not in the parent's images list, so skipped
         * images leave gaps in the numbering.
         */
        public int indexAtParent;
        /** 本地地址 */
        public String local_image_url;
        public String local_src_image_url;
        /**
         * Never null after DiaryBasic parsing, because an empty Watermark is created when the JSON
         * has none.
         */
        public Watermarks.Watermark watermark;
        public ArrayList<Cts> cts = new ArrayList<Cts>();
        public boolean isOptimized = false;

        /**
         * Prefers local_image_url, falls back to local_src_image_url, and returns "" instead of
         * null when both are empty.
         */
        public String getLocalImageUrl() {
            return !TextUtils.isEmpty(local_image_url) ? local_image_url : !TextUtils.isEmpty(local_src_image_url) ? local_src_image_url : "";
        }
    }

    /**
     * Fields shared by every diary view; onParseJson fills scalar fields by reflection and builds
     * the nested lists and objects by hand.
     */
    public static class DiaryBasic extends Bean {
        private static final long serialVersionUID = -8498722626720401506L;

        /** 广告链接 */
        public String ad_url;
        /** id */
        public int diary_id;
        public String cost;
        /** 发布时间 */
        public String publishtime;
        /** 喜爱状态 */
        public int like_state;
        /** 喜爱数目 */
        public int likes_count;
        public String description;
        public int comments_count;
        public int views_count;
        /** 标签 */
        public ArrayList<String> tags = new ArrayList<String>();
        /** 标签 */
        public String tagText;
        /** 图片信息 */
        public ArrayList<Diaries.DiaryImage> images = new ArrayList<Diaries.DiaryImage>();
        /** 位置 */
        public Businesses.Location location;
        /** 作者 */
        public Users.UserBasic author;
        public boolean isFromLocation;

        /**
         * A diary counts as an ad whenever ad_url is non-empty by Tools.isEmptyString.
         */
        public boolean isAd() {

            return !Tools.isEmptyString(ad_url);
        }

        /**
         * Adds one per image for a non-empty dish_image_url and one more for a non-empty ori_url,
         * skipping null entries; two images, one with both URLs and one with only dish_image_url,
         * give 3.
         */
        public int getLocalUploadedCount() {
            int count = 0;
            for (int i = 0; i < images.size(); i++) {
                if (null != images.get(i) && !TextUtils.isEmpty(images.get(i).dish_image_url))
                    count++;
                if (null != images.get(i) && !TextUtils.isEmpty(images.get(i).ori_url))
                    count++;
            }
            return count;
        }

        /**
         * Builds the text from the tags list, not from the tagText field; each tag is followed by
         * two spaces, so ["a","b"] gives "a  b  " with trailing spaces, and no tags give "".
         */
        public String getTagText() {
            StringBuilder sb = new StringBuilder();
            for (String t : tags) {
                sb.append(t).append("  ");
            }
            return sb.toString();
        }

        /**
         * Appends to tags and images without clearing them, so parsing the same object twice
         * duplicates entries.
         */
        @Override
        protected void onParseJson(JSONObject diaryObj) throws Exception {
            ReflectionFactory.fillProperty(diaryObj, this);
            // The "tags", "images", "location" and "author" keys are all required; getJSONArray
            // and getJSONObject throw when a key is missing, which aborts the whole parse.
            JSONArray tagArray = diaryObj.getJSONArray("tags");
            /* 标签 */
            for (int m = 0; m < tagArray.length(); m++) {
                tags.add(tagArray.getString(m));
            }
            JSONArray imageArray = diaryObj.getJSONArray("images");
            /* 所有图片 */
            for (int j = 0; j < imageArray.length(); j++) {
                JSONObject imageObj = imageArray.getJSONObject(j);
                DiaryImage image = (DiaryImage) ReflectionFactory.create(imageObj, DiaryImage.class);
                // Images without a dish_image_url are dropped entirely, so a diary whose images
                // all lack it ends up with an empty list and is filtered out by the list parsers.
                if (Tools.isEmptyString(image.dish_image_url)) {
                    continue;
                }

                // 标签
                if (imageObj.has("cts")) {
                    JSONArray ctsArray = imageObj.getJSONArray("cts");
                    for (int m = 0, n = ctsArray.length(); m < n; m++) {
                        Cts cts = (Cts) ReflectionFactory.create(ctsArray.getJSONObject(m), Cts.class);
                        image.cts.add(cts);
                    }
                }
                // 水印
                if (imageObj.has("watermark")) {
                    JSONObject watermarkObj = imageObj.getJSONObject("watermark");
                    image.watermark = (Watermarks.Watermark) ReflectionFactory.create(watermarkObj, Watermarks.Watermark.class);
                } else {
                    image.watermark = new Watermarks.Watermark();
                }
                image.parentDiary = this;
                // Uses the raw array index j: if the image at index 1 is skipped, the kept images
                // get 0 and 2.
                image.indexAtParent = j;
                images.add(image);
            }

            // 位置
            location = new Businesses.Location();
            // Location parses itself from the nested object rather than through reflection.
            location.onParseJson(diaryObj.getJSONObject("location"));
            // 用户
            JSONObject authorObj = diaryObj.getJSONObject("author");
            author = (Users.UserBasic) ReflectionFactory.create(authorObj, Users.UserBasic.class);

        }

        /**
         * Copies field references, so the target shares the same images, tags and author objects;
         * like_state and isFromLocation are not copied, and Diary.onParseJson reads like_state
         * itself.
         */
        public void cloneTo(Diary diary) {
            diary.cost = this.cost;
            diary.author = this.author;
            diary.images = this.images;
            diary.location = this.location;
            diary.diary_id = this.diary_id;
            diary.tags = this.tags;
            diary.tagText = this.tagText;
            diary.publishtime = this.publishtime;
            diary.description = this.description;
            diary.likes_count = this.likes_count;
            diary.comments_count = this.comments_count;
            diary.views_count = this.views_count;
            diary.ad_url = this.ad_url;

        }
    }

    public static class DiariesBasic extends Bean {

        private static final long serialVersionUID = -6926984879498673671L;

        public ArrayList<DiaryBasic> diaries = new ArrayList<DiaryBasic>();

        /**
         * Requires result.diaries and keeps only diaries whose images list is non-empty after
         * DiaryBasic filtering.
         */
        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            JSONObject root = result.getJSONObject("result");
            JSONArray diariesArray = root.getJSONArray("diaries");
            /* 所有有图片的diary */
            for (int i = 0; i < diariesArray.length(); i++) {
                JSONObject diaryObj = diariesArray.getJSONObject(i);
                DiaryBasic diary = new DiaryBasic();
                diary.onParseJson(diaryObj);
                if (!diary.images.isEmpty())
                    diaries.add(diary);
            }
        }
    }

    /**
     * A full diary with social data (likers, companions, recent comments) and local draft or
     * upload state on top of DiaryBasic.
     */
    public static class Diary extends DiaryBasic {

        private static final long serialVersionUID = -8088301515516098188L;

        public boolean change_location = true;
        public long local_id;
        public long createTime;

        public String upload_ex_msg;
        /** 点赞用户 */
        public ArrayList<Users.UserBasic> like_users = new ArrayList<Users.UserBasic>();
        /** 与谁一起吃 */
        public ArrayList<Users.UserBasic> to_users = new ArrayList<Users.UserBasic>();
        @Deprecated
        public ArrayList<Integer> toUsers1 = new ArrayList<Integer>();
        @Deprecated
        public String to_users_name1;
        /** 与谁一起吃 */
        public ArrayList<Users.User> toContacts = new ArrayList<Users.User>();
        /** 与谁一起吃 */
        public ArrayList<String> to_contacts = new ArrayList<String>();
        /** modify_time */
        public String modify_time;
        public int upload_state;
        public int upload_progress;

        public boolean isStartAnimation = false;
        public boolean showInProgressWidget;

        /** recent_comments */
        public ArrayList<Comments.Comment> recent_comments = new ArrayList<Comments.Comment>();
        public int day;
        public int month;
        public int year;
        public double[] latLon;

        /**
         * Accepts either a detail response or one item from a list; basic fields come from a
         * temporary DiaryBasic that is then copied in.
         */
        @Override
        protected void onParseJson(JSONObject diaryObj) throws Exception {

            // A detail response wraps the diary in result.diary; when that path is absent the
            // exception is ignored and the object is used as given.
            try {
                diaryObj = diaryObj.getJSONObject("result").getJSONObject("diary");
            } catch (Exception e) {
            }

            try {
                DiaryBasic db = new DiaryBasic();
                // The basic fields sit either under a nested "diary_basic" object or directly in
                // the diary object.
                if (diaryObj.has("diary_basic")) {
                    db.onParseJson(diaryObj.getJSONObject("diary_basic"));
                }else {
                    db.onParseJson(diaryObj);
                }
                // If basic parsing throws, the exception is swallowed and cloneTo never runs, so
                // this diary keeps its empty images list and the list parser drops it.
                db.cloneTo(this);
                // The images were parsed with db as their parent, so each back link is repointed
                // to this Diary.
                for (DiaryImage image : images) {
                    image.parentDiary = this;
                }
            } catch (Exception e) {
            }

            // Unlike the optional lists below, like_state is required, and a missing key throws
            // out of this method.
            like_state = diaryObj.getInt("like_state");
            // 点赞用户
            if (diaryObj.has("like_users")) {
                JSONArray likeUsersArray = diaryObj.getJSONArray("like_users");
                for (int i = 0; i < likeUsersArray.length(); i++) {
                    Users.UserBasic user = (Users.UserBasic) ReflectionFactory.create(likeUsersArray.getJSONObject(i), Users.UserBasic.class);
                    like_users.add(user);
                }
            }
            // 与谁一起吃 ——to_users
            if (diaryObj.has("to_users")) {
                JSONArray toUsersArray = diaryObj.getJSONArray("to_users");
                for (int i = 0; i < toUsersArray.length(); i++) {
                    Users.UserBasic user = (Users.UserBasic) ReflectionFactory.create(toUsersArray.getJSONObject(i), Users.UserBasic.class);
                    to_users.add(user);
                }
            }
            // ——to_contacts
            if (diaryObj.has("to_contacts")) {
                JSONArray toContactsArray = diaryObj.getJSONArray("to_contacts");
                for (int i = 0; i < toContactsArray.length(); i++) {
                    to_contacts.add(toContactsArray.getString(i));
                }
            }
            // 评论
            if (diaryObj.has("recent_comments")) {
                JSONArray commentArray = diaryObj.getJSONArray("recent_comments");
                for (int i = 0; i < commentArray.length(); i++) {
                    Comments.Comment comment = new Comments.Comment();
                    comment.onParseJson(commentArray.getJSONObject(i));
                    recent_comments.add(comment);
                }
            }
        }

        /**
         * Creates an empty local diary: local_id is the current time in milliseconds, createTime
         * the current time in seconds, and modify_time the current local time as "yyyy-MM-dd
         * HH:mm:ss".
         */
        public static Diary buildDraft() {
            Diary diary = new Diary();
            diary.local_id = System.currentTimeMillis();
            diary.createTime = System.currentTimeMillis()/1000;
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            diary.modify_time = simpleDateFormat.format(date);
            return diary;
        }

        public String getWithFriendName(){
            StringBuilder sb=new StringBuilder();
            for(Users.UserBasic ub:to_users) {

                sb.append("@").append(ub.nick).append("  ");
            }

            for(String s:to_contacts) {

                sb.append(s).append("  ");
            }
            return sb.toString().trim();
        }
    };

    /** 日记 */
    public ArrayList<Diary> diaries = new ArrayList<Diaries.Diary>();

    /** Removes the first listed diary with this server id, if any. */
    public void removeDiary(int diaryId) {
        for (int i = 0; i < diaries.size(); i++) {
            if (diaries.get(i).diary_id == diaryId) {
                diaries.remove(i);
                // Stopping right after the removal removes only one match and avoids reading past
                // the shifted list.
                break;
            }
        }
    }

    /**
     * Same filtering as DiariesBasic but builds full Diary objects; list items have no
     * result.diary, so Diary.onParseJson parses each one as given.
     */
    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject root = result.getJSONObject("result");
        JSONArray diariesArray = root.getJSONArray("diaries");
        /* 所有有图片的diary */
        for (int i = 0; i < diariesArray.length(); i++) {
            JSONObject diaryObj = diariesArray.getJSONObject(i);
            Diary diary = new Diary();
            diary.onParseJson(diaryObj);
            if (!diary.images.isEmpty())
                diaries.add(diary);
        }
    }
}
