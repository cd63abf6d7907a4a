/*
 * Builds one Protocol request object per server endpoint for the diary, location, message, social
 * and account features of the app. Each factory joins the inherited HOST with an endpoint path,
 * and some paths carry ids, offsets, pages or counts as segments. The body starts from
 * getPostParam, so it holds the user_id from UserInfo. Fields for the endpoint are then appended
 * as strings, and everything goes with getHeader(context) to CyverenProtocol, or to
 * CyverenUploadProtocol when image files travel as form parts. Lists such as contacts, follow ids
 * and mentioned users are turned into JSON array text before being appended. WebAPI keeps no
 * mutable state of its own, so the factories can be called in any order.
 */
package com.cyveren.yummydiary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenProtocol;
import com.cyveren.webapi.CyverenUploadProtocol;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.yummydiary.bean.ContactBean;
import com.cyveren.yummydiary.bean.Users;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use WebAPI.method(context, ...) with no instance. HOST,
 * getHeader and CLIENT_ID are not declared here, so they come from CyverenWebAPI by inheritance.
 */
public class WebAPI extends CyverenWebAPI {
    /**
     * Numeric client ids. The literal "5" that the login and bind calls send equals
     * CLIENT_ID_YUMMY_DIARY. The comment and diary upload calls send the inherited CLIENT_ID
     * instead.
     */
    public final static int CLIENT_ID_RECIPE = 4;
    public final static int CLIENT_ID_YUMMY_DIARY = 5;

    /**
     * Makes a fresh Param on every call, so fields appended for one request never leak into
     * another. The userid is read from UserInfo.getInstance(context) at call time, so it reflects
     * whatever UserInfo holds at that moment.
     */
    protected static Param getPostParam(Context context) {
        return new Param().append("user_id", UserInfo.getInstance(context).userid);
    }

    /**
     * Sends the caller's contacts as one JSON array. Each entry is an object with the contact's
     * mobile and name, the name sent under the key "nick", in list order.
     */
    public static Protocol getContactFriends(Context context, ArrayList<ContactBean> needTofriends) {
        JSONArray addreess_book = new JSONArray();
        ContactBean cb = null;
        int len = needTofriends.size();
        for (int i = 0; i < len; i++) {
            cb = needTofriends.get(i);
            JSONObject jo = new JSONObject();
            // With org.json, put with a null value drops the key, so a contact with a null mobile
            // or name yields an object missing that key. A JSONException here is swallowed and the
            // loop goes on.
            try {
                jo.put("mobile", cb.mobile);
                jo.put("nick", cb.name);
            } catch (JSONException e) {

            }
            // The object is added even if both puts failed, so the array always has exactly one
            // entry per contact, possibly {}.
            addreess_book.put(jo);
        }
        // Example: two contacts become
        // addressbook=[{"mobile":"1","nick":"A"},{"mobile":"2","nick":"B"}]. An empty list sends
        // "[]".
        return new CyverenProtocol(context, HOST + "/user/setaddressbook", getPostParam(context).append("addressbook", addreess_book.toString()), getHeader(context), true, 2);
    }

    /**
     * Page and page_size go in the path, so page 2 with size 20 gives HOST +
     * "/locations/city/2/20". The dish text goes as query, and location_type is fixed to "0". The
     * cityId + "" step turns a null id into the text "null".
     */
    public static Protocol locationsCityByDish(Context context, String dish, String cityId, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/locations/city/" + page + "/" + page_size, getPostParam(context).append("location_type", "0").append("query", dish).append("city_id", cityId + ""), getHeader(context), true, 0);

    }

    public static Protocol getMsgSwitch(Context context) {
        return new CyverenProtocol(context, HOST + "/user/getmsgswitch", getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * The switches string is sent exactly as given; its format is set by the caller and the
     * server, not checked here.
     */
    public static Protocol setMsgSwitch(Context context, String switches) {
        return new CyverenProtocol(context, HOST + "/user/setmsgswitch", getPostParam(context).append("switches", switches), getHeader(context), true, 0);
    }

    /**
     * Only offset and num go into the path; every other filter goes in the body as text. Doubles
     * are stringified with Double.toString, so 31.23 becomes "31.23" but 0.0001 becomes "1.0E-4".
     * Unlike the dish search, this call sends loca_t "0" rather than location_type.
     */
    public static Protocol locationsCityByLocationName(Context context, String query, String cityId, int districtId, double lat, double lon, int offset, int num, int order, int distance, int descending) {
        return new CyverenProtocol(context, HOST + "/locations/search/" + offset + "/" + num, getPostParam(context).append("query", query).append("city_id", cityId).append("lat", lat + "").append("lon", lon + "").append("order", order + "").append("district_id", districtId + "").append("distance", distance + "").append("loca_t", "0").append("descending", descending + ""), getHeader(context), true, 0);
    }

    /**
     * Same paging-in-path shape as the dish search. It adds lat and lon and sends loca_t "0" in
     * place of location_type.
     */
    public static Protocol locationsCityPOI(Context context, String dish, String cityId, double lat, double lon, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/locations/poi/" + page + "/" + page_size, getPostParam(context).append("query", dish).append("city_id", cityId).append("lat", lat + "").append("loca_t", "0").append("lon", lon + ""), getHeader(context), true, 0);
    }

    /**
     * Hits the same /user/allmsg/ path as getUserMessages, and adds a type field to the body.
     */
    public static Protocol getUserMessagesOld(Context context, int type, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/user/allmsg/" + page + "/" + page_size, getPostParam(context).append("type", type + ""), getHeader(context), true, 2);
    }

    /**
     * Uses the separate /user/allmessages/ path with a type field, paged by page and page_size in
     * the path.
     */
    public static Protocol getUserAllMessages(Context context, int type, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/user/allmessages/" + page + "/" + page_size, getPostParam(context).append("type", type + ""), getHeader(context), true, 2);
    }

    public static Protocol getUserMessages(Context context, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/user/allmsg/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The path ends with a slash and carries no id; which messages are cleared is chosen only by
     * type in the body.
     */
    public static Protocol emptyMessage(Context context, int type) {
        return new CyverenProtocol(context, HOST + "/user/emptymsg/", getPostParam(context).append("type", type + ""), getHeader(context), true, 0);
    }

    /**
     * The message id is concatenated into the path as is, so a null id yields
     * ".../deletemsg/null".
     */
    public static Protocol deleteMessage(Context context, String msgID) {
        return new CyverenProtocol(context, HOST + "/user/deletemsg/" + msgID, getPostParam(context), getHeader(context), true, 0);
    }

    public static Protocol getUnreadMsgsCount(Context context) {
        return new CyverenProtocol(context, HOST + "/user/unreadmsg/", getPostParam(context), getHeader(context), true, 0);
    }

    public static Protocol readMessage(Context context, String msgID) {
        return new CyverenProtocol(context, HOST + "/user/readmsg/" + msgID, getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * One of the few factories that passes false for the boolean argument where most pass true;
     * getUserDiaries and the city and district lookups do the same.
     */
    public static Protocol getRecipeDetail(Context context, int recipe_id) {
        return new CyverenProtocol(context, HOST + "/recipe/recipedetail/" + recipe_id, getPostParam(context), getHeader(context), false, 2);
    }

    /**
     * The current user id goes out twice: as user_id from getPostParam and again under the key
     * userid, read from the same UserInfo. The caller's auserid goes as auid and sinaNick as nick.
     */
    public static Protocol getThirdPartLogin(Context context, String auserid, String sinaNick, String auseraccount, String channel, String gender) {
        return new CyverenProtocol(context, HOST + "/user/sinaSignIn", getPostParam(context).append("auid", auserid).append("userid", UserInfo.getInstance(context).userid).append("account", auseraccount).append("nick", sinaNick).append("gender", gender).append("client", "5").append("channel", channel), getHeader(context), true, 0);
    }

    /**
     * The account argument is sent under the key "email" and head_img_url as user_photo, together
     * with the fixed client "5".
     */
    public static Protocol bindOldAccount(Context context, String auserid, String channel, String account, String pwd, String head_img_url, String location, String gender) {
        return new CyverenProtocol(context, HOST + "/user/bindoldaccount", getPostParam(context).append("auid", auserid).append("email", account).append("password", pwd).append("location", location).append("user_photo", head_img_url).append("client", "5").append("gender", gender).append("channel", channel), getHeader(context), true, 0);
    }

    /**
     * Same fields as bindOldAccount, plus nick, sent to the bindnewaccount endpoint.
     */
    public static Protocol bindNewAccount(Context context, String auserid, String channel, String account, String pwd, String nick, String head_img_url, String location, String gender) {
        return new CyverenProtocol(context, HOST + "/user/bindnewaccount", getPostParam(context).append("auid", auserid).append("email", account).append("password", pwd).append("nick", nick).append("location", location).append("user_photo", head_img_url).append("client", "5").append("gender", gender).append("channel", channel), getHeader(context), true, 0);
    }

    /**
     * Sends only the external id as auid and the channel, beside the user_id every call carries.
     */
    public static Protocol checkHasBinding(Context context, String auserid, String channel) {
        return new CyverenProtocol(context, HOST + "/user/checkauid", getPostParam(context).append("auid", auserid).append("channel", channel), getHeader(context), true, 0);
    }

    public static Protocol bindEmail(Context context, String email, String pwd) {
        return new CyverenProtocol(context, HOST + "/user/bindemail", getPostParam(context).append("email", email).append("password", pwd), getHeader(context), true, 0);
    }

    public static Protocol checkEmail(Context context) {
        return new CyverenProtocol(context, HOST + "/user/checkemail", getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * user_id is appended a second time with the caller's userid after the one getPostParam put
     * in. How a repeated key is sent is decided inside Param.
     */
    public static Protocol getAppBasic(Context context, String userid, String sign_code) {
        return new CyverenProtocol(context, HOST + "/app/basic", getPostParam(context).append("user_id", userid).append("sign_code", sign_code), getHeader(context), true, 0);
    }

    /**
     * The caller's flush value takes the boolean slot that most factories fill with true. Example:
     * offset 0, number 20 and topDiaryID 0 give "/diaries/dpopular/0/20/0".
     */
    public static Protocol getPopularDiaries(Context context, boolean flush, int offset, int number, int topDiaryID) {
        return new CyverenProtocol(context, HOST + "/diaries/dpopular/" + offset + "/" + number + "/" + topDiaryID, getPostParam(context), getHeader(context), flush, 2);

    }

    /**
     * topDiaryID goes in the path, while tagId goes in the body under the key top_id, beside tag.
     */
    public static Protocol getCommentTagDiaries(Context context, String tagId, String tag, int offset, int number, int topDiaryID) {
        return new CyverenProtocol(context, HOST + "/diaries/commenttag/" + offset + "/" + number + "/" + topDiaryID, getPostParam(context).append("top_id", tagId).append("tag", tag), getHeader(context), true, 2);

    }

    /**
     * Sends two coordinate pairs. latitude and longitude go as lat and lon, and the origin pair
     * goes as baidu_lat and baidu_lon, all via Double.toString.
     */
    public static Protocol getNearbyDiaries(Context context, boolean flush, int offset, int number, int topDiaryID, double latitude, double longitude, double originLatitude, double originLongitude) {
        return new CyverenProtocol(context, HOST + "/diaries/dnearby/" + offset + "/" + number + "/" + topDiaryID, getPostParam(context).append("lat", latitude + "").append("lon", longitude + "").append("baidu_lat", originLatitude + "").append("baidu_lon", originLongitude + ""), getHeader(context), flush, 2);

    }

    /**
     * Same path shape and flush pass-through as getPopularDiaries, against the friends feed.
     */
    public static Protocol getFriendsDiaries(Context context, boolean flush, int offset, int number, int topDiaryID) {
        return new CyverenProtocol(context, HOST + "/diaries/dfriends/" + offset + "/" + number + "/" + topDiaryID, getPostParam(context), getHeader(context), flush, 2);

    }

    /**
     * Only two path segments here, a cursor id and a count, rather than offset, number and top id.
     */
    public static Protocol getRecommendedDiaries(Context context, boolean flush, int topCursorId, int tmpCount) {
        return new CyverenProtocol(context, HOST + "/diaries/collection/" + topCursorId + "/" + tmpCount, getPostParam(context), getHeader(context), flush, 2);
    }

    /**
     * Diary id, page and page size are all path segments, e.g. diary 7, page 1, size 10 gives
     * "/diary/comments/7/1/10".
     */
    public static Protocol getDiaryComments(Context context, int diaryID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/diary/comments/" + diaryID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    public static Protocol getLocationComments(Context context, int locationID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/location/comments/" + locationID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The three ids are stringified ints, while toUserId goes as given. client carries the
     * inherited CLIENT_ID, not the literal "5" used by the account calls.
     */
    public static Protocol getAddComment(Context context, int replyID, int postID, int diaryID, String userID, String content, String toUserId) {
        return new CyverenProtocol(context, HOST + "/diary/comment", getPostParam(context).append("reply_id", replyID + "").append("post_id", postID + "").append("diary_id", diaryID + "").append("content", content).append("client", CLIENT_ID + "").append("to_user_id", toUserId), getHeader(context), true, 0);
    }

    /**
     * Only comment_id is added; the acting user is identified by the user_id from getPostParam.
     */
    public static Protocol getDeleteComment(Context context, String userID, int commentID) {
        return new CyverenProtocol(context, HOST + "/diary/delComment", getPostParam(context).append("comment_id", commentID + ""), getHeader(context), true, 0);
    }

    /**
     * The diary id goes in the body under "id", and the path keeps its trailing slash. Delete and
     * unlike below follow the same shape.
     */
    public static Protocol getDoLikeDiary(Context context, int diaryID, String userID) {
        return new CyverenProtocol(context, HOST + "/diary/like/", getPostParam(context).append("id", diaryID + ""), getHeader(context), true, 0);

    }

    public static Protocol getDeleteDiary(Context context, int blogPostId, String userID) {
        return new CyverenProtocol(context, HOST + "/diary/delete/", getPostParam(context).append("id", blogPostId + ""), getHeader(context), true, 0);

    }

    public static Protocol getDoUnlikeDiary(Context context, int blogPostId, String userID) {
        return new CyverenProtocol(context, HOST + "/diary/unlike/", getPostParam(context).append("id", blogPostId + ""), getHeader(context), true, 0);

    }

    /**
     * Diary id, page and page size in the path; the location version below differs only in its
     * path prefix.
     */
    public static Protocol getDiaryLikes(Context context, int diaryID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/diary/likes/" + diaryID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    public static Protocol getLocationLikes(Context context, int locationID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/location/likes/" + locationID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The int userID is the path segment naming whose liked diaries to list.
     */
    public static Protocol getUserLikedDiary(Context context, int userID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/diaries/liked/" + userID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * fan_id, start and count form the path; the body holds only the user_id from getPostParam.
     */
    public static Protocol getUserFans(Context context, int fan_id, String userID, int start, int count) {
        return new CyverenProtocol(context, HOST + "/user/followers/" + fan_id + "/" + start + "/" + count, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * Same shape as getUserFans against the following path.
     */
    public static Protocol getUserFollows(Context context, int follow_id, String userID, int start, int count) {
        return new CyverenProtocol(context, HOST + "/user/following/" + follow_id + "/" + start + "/" + count, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The id to follow goes as fid; getDoUnfollow below sends the same field to the unfollow path.
     */
    public static Protocol getDoFollow(Context context, String userID, int followed_id) {
        return new CyverenProtocol(context, HOST + "/user/follow", getPostParam(context).append("fid", followed_id + ""), getHeader(context), true, 0);
    }

    public static Protocol getDoUnfollow(Context context, String userID, int followed_id) {
        return new CyverenProtocol(context, HOST + "/user/unfollow", getPostParam(context).append("fid", followed_id + ""), getHeader(context), true, 0);
    }

    /**
     * Collects the user_id of each entry into one JSON array and sends it as fids.
     */
    public static Protocol getDoMultipleFollow(Context context, ArrayList<Users.UserBasic> follows) {
        JSONArray jfollows = new JSONArray();
        for (int i = 0, len = follows.size(); i < len; i++) {
            // Ids keep list order, and an empty list sends "[]".
            jfollows.put(follows.get(i).user_id);
        }
        return new CyverenProtocol(context, HOST + "/user/multiplefollow", getPostParam(context).append("fids", jfollows.toString()), getHeader(context), true, 0);
    }

    /**
     * The numeric userID is the path segment; spUserID is not added to the request.
     */
    public static Protocol getUserInfo(Context context, int userID, String spUserID) {
        return new CyverenProtocol(context, HOST + "/user/info/" + userID, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * start and count form the path, and userName goes in the body as query.
     */
    public static Protocol getSearchUser(Context context, String userName, int pageNo, int start, int count) {
        return new CyverenProtocol(context, HOST + "/user/search/" + start + "/" + count, getPostParam(context).append("query", userName), getHeader(context), true, 2);
    }

    /**
     * Cursor and count go in the path, and like getRecipeDetail this passes false for the boolean
     * argument.
     */
    public static Protocol getUserDiaries(Context context, int userID, int topCursorId, int tmpCount) {
        return new CyverenProtocol(context, HOST + "/diaries/user/" + userID + "/" + topCursorId + "/" + tmpCount, getPostParam(context), getHeader(context), false, 2);
    }

    /**
     * address_book_str.toString() is called on it directly, so it must not be null or this throws
     * before the request is built. The three social ids are appended as given.
     */
    public static Protocol getProtentialFriends(Context context, String userid, String address_book_str, String weibo_id, String tencent_id, String renren_id) {
        return new CyverenProtocol(context, HOST + "/user/protentialfriends", getPostParam(context).append("address_book", address_book_str.toString()).append("weibo_id", weibo_id).append("tencent_id", tencent_id).append("renren_id", renren_id), getHeader(context), true, 0);
    }

    public static Protocol getRestaurantDiaries(Context context, int restaurant_id, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/diaries/dlocation/" + restaurant_id + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The location id goes in the body as "id". want and visit pass 0 as the last argument, while
     * like and unlike below pass 2.
     */
    public static Protocol getLocationWant(Context context, String userID, int locationID) {
        return new CyverenProtocol(context, HOST + "/location/want", getPostParam(context).append("id", locationID + ""), getHeader(context), true, 0);
    }

    public static Protocol getLocationVisit(Context context, String userID, int locationID) {
        return new CyverenProtocol(context, HOST + "/location/visit", getPostParam(context).append("id", locationID + ""), getHeader(context), true, 0);
    }

    public static Protocol getLocationLike(Context context, String userID, int locationID) {
        return new CyverenProtocol(context, HOST + "/location/like", getPostParam(context).append("id", locationID + ""), getHeader(context), true, 2);
    }

    public static Protocol getLocationUnLike(Context context, String userID, int locationID) {
        return new CyverenProtocol(context, HOST + "/location/unlike", getPostParam(context).append("id", locationID + ""), getHeader(context), true, 2);
    }

    public static Protocol getDiaryDetail(Context context, int diaryID, String userID) {
        return new CyverenProtocol(context, HOST + "/diary/detail/" + diaryID, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The city argument is sent under the key city_id; coordinates go as lat and lon via
     * Double.toString.
     */
    public static Protocol addLocation(Context context, String name, double lat, double lon, String city, String address, String tel) {
        return new CyverenProtocol(context, HOST + "/location/add/", getPostParam(context).append("name", name).append("lat", lat + "").append("lon", lon + "").append("city_id", city).append("address", address).append("tel", tel), getHeader(context), true, 0);
    }

    /**
     * No parameters beyond user_id, and false for the boolean argument, as with the district and
     * city-check calls.
     */
    public static Protocol getCities(Context context) {
        return new CyverenProtocol(context, HOST + "/location/citylist", getPostParam(context), getHeader(context), false, 0);
    }

    /**
     * The city id goes in the body under city_id, not in the path.
     */
    public static Protocol getDistricts(Context context, String cityId) {
        return new CyverenProtocol(context, HOST + "/location/districtlist", getPostParam(context).append("city_id", cityId), getHeader(context), false, 0);
    }

    /**
     * Sends a city name and a country name as plain text for the server to match.
     */
    public static Protocol getCheckCity(Context context, String cityName, String countryName) {
        return new CyverenProtocol(context, HOST + "/location/checkcity", getPostParam(context).append("city_name", cityName).append("country_name", countryName), getHeader(context), false, 0);
    }

    /**
     * Location id in the path, with 2 as the last argument like the other detail calls.
     */
    public static Protocol getLocationDetail(Context context, int locationID) {
        return new CyverenProtocol(context, HOST + "/location/detail/" + locationID, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * parentID is sent under post_id, the same key the diary comment call uses for its postID.
     * toUserId is an int here, stringified.
     */
    public static Protocol addLocationComment(Context context, int replyID, int parentID, int locationID, String userID, String content, int toUserId) {
        return new CyverenProtocol(context, HOST + "/location/comment", getPostParam(context).append("reply_id", replyID + "").append("post_id", parentID + "").append("location_id", locationID + "").append("content", content).append("client", CLIENT_ID + "").append("to_user_id", toUserId + ""), getHeader(context), true, 0);
    }

    /**
     * Only comment_id is sent, mirroring getDeleteComment against the location path.
     */
    public static Protocol deleteLocationComment(Context context, String userID, int commmentID) {
        return new CyverenProtocol(context, HOST + "/location/delComment", getPostParam(context).append("comment_id", commmentID + ""), getHeader(context), true, 0);
    }

    /**
     * The number is sent as given under the key mobile.
     */
    public static Protocol setMobile(Context context, String number) {
        return new CyverenProtocol(context, HOST + "/user/setmobile", getPostParam(context).append("mobile", number), getHeader(context), true, 0);
    }

    /**
     * User id, page and page size are path segments for the user's locations list.
     */
    public static Protocol getUserRestaurant(Context context, int userID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/locations/user/" + userID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The string userID is concatenated into the path under /user/compatibility/.
     */
    public static Protocol getUserSimilar(Context context, String userID) {
        return new CyverenProtocol(context, HOST + "/user/compatibility/" + userID, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The diaryID string forms the path along with page and page_size.
     */
    public static Protocol getDiaryLikeUsers(Context context, String diaryID, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/user/diary/" + diaryID + "/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * Paging goes in the path; no location is sent, only the user_id.
     */
    public static Protocol getSearchTopwords(Context context, int page, int page_size) {
        return new CyverenProtocol(context, HOST + "/topwords/nearby/" + page + "/" + page_size, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The page segments are fixed to "/0/0", so callers cannot page this list.
     */
    public static Protocol getUserVisit(Context context, String userID) {
        return new CyverenProtocol(context, HOST + "/locations/uservisit/" + userID + "/0/0", getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * Unlike most location calls, the keys are the full words latitude and longitude rather than
     * lat and lon.
     */
    public static Protocol getWaitState(Context context, double latitude, double longitude) {
        return new CyverenProtocol(context, HOST + "/user/lookingaround", getPostParam(context).append("latitude", latitude + "").append("longitude", longitude + ""), getHeader(context), true, 2);
    }

    /**
     * Sends the external uid as auid with channel and nick.
     */
    public static Protocol getBindSocial(Context context, String uid, String channel, String nick) {
        return new CyverenProtocol(context, HOST + "/user/bindsocial", getPostParam(context).append("auid", uid).append("channel", channel).append("nick", nick), getHeader(context), true, 0);
    }

    /**
     * Each value gets + "", which turns a null String into the text "null" rather than leaving it
     * null. expire goes as expire_in and nick as anick.
     */
    public static Protocol getBindSocialAccount(Context context, String spChannel, String spUid, String token, String expire, String nick) {
        return new CyverenProtocol(context, HOST + "/user/bindsocialaccount", getPostParam(context).append("channel", spChannel + "").append("auid", spUid + "").append("token", token + "").append("expire_in", expire + "").append("anick", nick + ""), getHeader(context), true, 0);
    }

    /**
     * Sends the same auid and channel pair as getBindSocial, to the unbind path.
     */
    public static Protocol getUnbindSocial(Context context, String uid, String channel) {
        return new CyverenProtocol(context, HOST + "/user/unbindsocial", getPostParam(context).append("auid", uid).append("channel", channel), getHeader(context), true, 0);
    }

    /**
     * The rank type is a path segment here, whereas getTopDiaries below sends its type in the
     * body.
     */
    public static Protocol getWeekRank(Context context, int type) {
        return new CyverenProtocol(context, HOST + "/diaries/rank/" + type, getPostParam(context), getHeader(context), true, 2);
    }

    public static Protocol getTopDiaries(Context context, int type) {
        return new CyverenProtocol(context, HOST + "/diaries/topdiaries", getPostParam(context).append("type", type + ""), getHeader(context), true, 2);
    }

    public static Protocol getNoteWorthy(Context context) {
        return new CyverenProtocol(context, HOST + "/user/noteworthy", getPostParam(context), getHeader(context), true, 2);
    }

    public static Protocol getVerifiedUser(Context context) {
        return new CyverenProtocol(context, HOST + "/user/verified", getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * page and limit are path segments.
     */
    public static Protocol getThirdFriends(Context context, int page, int limit) {
        return new CyverenProtocol(context, HOST + "/user/thirdfriends/" + page + "/" + limit, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The coordinates go as latitude and longitude, and the duration int is stringified.
     */
    public static Protocol getUserNearby(Context context, double latitude, double longitude, int duration) {
        return new CyverenProtocol(context, HOST + "/user/nearby", getPostParam(context).append("latitude", latitude + "").append("longitude", longitude + "").append("duration", duration + ""), getHeader(context), true, 2);
    }

    /**
     * The flag becomes "1" when true and "0" when false, and the channel int is stringified.
     */
    public static Protocol submitFriends(Context context, String spNick, String ids, int channel, boolean needSendMsg) {
        return new CyverenProtocol(context, HOST + "/user/socialfriends", getPostParam(context).append("ids", ids).append("anick", spNick).append("channel", channel + "").append("send_msg", needSendMsg ? "1" : "0"), getHeader(context), true, 2);
    }

    /**
     * pwd + "" turns a null password into "null"; the email goes as given.
     */
    public static Protocol getEditAccount(Context context, String eMail, String pwd) {
        return new CyverenProtocol(context, HOST + "/user/editaccount", getPostParam(context).append("email", eMail).append("password", pwd + ""), getHeader(context), true, 2);
    }

    /**
     * Reads the app's channel value from its own package metadata and sends it with the share
     * details. The caller's userId is appended as user_id after the one getPostParam already
     * added.
     */
    public static Protocol submitShareWeiboUser(Context context, String userId, String userNick, String weiboNick, String diaryId) {
        // Distribution channel is read from the manifest meta-data
        String market = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data entries, and the resulting
            // NullPointerException is caught, keeping "". If entries exist but not this key,
            // Bundle.getString returns null, so market becomes null.
            market = ai.metaData.getString("UMENG_CHANNEL");
            // Logged at error level on every call, even on success.
            Logger.e("channel : " + market);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return new CyverenProtocol(context, HOST + "/user/shareweibo", getPostParam(context).append("user_id", userId).append("user_nick", userNick).append("weibo_nick", weiboNick).append("diary_id", diaryId).append("channel", market), getHeader(context), true, 2);
    }

    /**
     * Builds a multipart upload whose only file part, if any, is the image at bitmapPath under the
     * form field user_cover.
     */
    public static Protocol editUserCover(Context context, String bitmapPath) {
        Logger.e("bitmapPath : " + bitmapPath);
        List<FormFile> forms = new ArrayList<FormFile>();
        // A null or empty path skips the file part entirely, and the upload protocol is still
        // built with an empty form list.
        if ((bitmapPath != null) && (bitmapPath.length() > 0)) {
            try {
                ImageItem imgItem = new ImageItem(bitmapPath, "user_cover");
                forms.add(imgItem);
            } catch (Exception e) {
                Logger.w(e);
            } catch (Error err) {
                Logger.w(err);
            }
        }
        // The form list is passed even when empty, so callers always get a CyverenUploadProtocol
        // back.
        Protocol up = new CyverenUploadProtocol(context, HOST + "/user/uploadusercover", getPostParam(context), getHeader(context), forms, true, 0);
        return up;
    }

    /**
     * The diary id in the path is the reference point for the unread count.
     */
    public static Protocol getNewcount(Context context, int blogPostId) {
        return new CyverenProtocol(context, HOST + "/diaries/unreadcount/" + blogPostId, getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * The viewed user's id goes as visit_user_id, while user_id stays the current one from
     * getPostParam.
     */
    public static Protocol getUserFootprints(Context context, int userId) {
        return new CyverenProtocol(context, HOST + "/diaries/footprints", getPostParam(context).append("visit_user_id", String.valueOf(userId)), getHeader(context), true, 2);
    }

    public static Protocol getTopic(Context context) {
        return new CyverenProtocol(context, HOST + "/diaries/topic", getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * start_from and contains_recipe_count are path segments; the topic text and the stringified
     * order go in the body.
     */
    public static Protocol getTopicDiaries(Context context, String topic, int order, int start_from, int contains_recipe_count) {
        return new CyverenProtocol(context, HOST + "/diaries/topicdiaries/" + start_from + "/" + contains_recipe_count, getPostParam(context).append("topic", topic).append("order", order + ""), getHeader(context), true, 2);
    }

    public static Protocol getPushMessage(Context context) {
        return new CyverenProtocol(context, HOST + "/app/push", getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * The log text goes under "log" to the statistics path, whose URL keeps a trailing slash.
     */
    public static Protocol getAnalytics(Context context, String log) {
        return new CyverenProtocol(context, HOST + "/app/statistics/", getPostParam(context).append("log", log), getHeader(context), true, 0);
    }

    /**
     * The text is sent under the key "info", not "log" as in getAnalytics.
     */
    public static Protocol getAppLog(Context context, String logs) {
        return new CyverenProtocol(context, HOST + "/app/log", getPostParam(context).append("info", logs), getHeader(context), true, 0);
    }

    /**
     * Builds a one-image diary upload: the picture becomes the form part "image", and the diary
     * fields, mentioned user ids and client id go as text fields.
     */
    public static Protocol uploadDiary(Context context, String cityID, String rts, String rid, String dishname, String price, String tags, String content, String pic, String user_id, ArrayList<Integer> atUsers) {
        List<FormFile> forms = new ArrayList<FormFile>();
        DataInputStream dis = null;
        try {
            // A null pic makes new File throw NullPointerException, which the catch below logs.
            // The request is then built with no image part rather than failing.
            File f = new File(pic);
            // The full path is passed, as editUserCover and uploadDiaryImage do.
            ImageItem imgItem = new ImageItem(f.getAbsolutePath(), "image");
            forms.add(imgItem);
        } catch (

                Exception e

                )

        {
            Logger.w(e);
        } catch (Error err) {
            Logger.w(err);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Logger.w(e);
                }
            }
        }

        // The mentioned ids are copied in list order; a null list sends "[]".
        JSONArray to_users = new JSONArray();

        if (atUsers != null) {
            for (int i = 0; i < atUsers.size(); i++) {
                to_users.put(atUsers.get(i));
            }
        }
        // Field order follows the appends. user_id already comes from getPostParam and is appended
        // again with the caller's user_id further down; how a repeated key is sent is up to Param.
        Param postParam = getPostParam(context);
        postParam.append("location_id", rid);
        postParam.append("location_name", rts);
        postParam.append("city_id", cityID);
        postParam.append("cost", price);
        postParam.append("tags", tags);
        // The dish name is its own field here; the multi-image upload instead sends dishes as one
        // JSON array.
        postParam.append("dish_name", dishname);
        postParam.append("description", content);
        postParam.append("user_id", user_id);
        postParam.append("to_users", to_users.toString());
        postParam.append("client", CLIENT_ID + "");
        // Unlike uploadMultiImgsDiary, this goes through CyverenUploadProtocol so the image
        // travels as a form part.
        return new CyverenUploadProtocol(context, HOST + "/diary/upload", postParam, getHeader(context), forms, true, 0);
    }

    /**
     * Uploads one image under the form field "image", skipping the file part when the path is null
     * or empty, just as editUserCover does.
     */
    public static Protocol uploadDiaryImage(Context context, String bitmapPath, int width, int height, int quality) {
        Logger.e("bitmapPath : " + bitmapPath);
        List<FormFile> forms = new ArrayList<FormFile>();
        if ((bitmapPath != null) && (bitmapPath.length() > 0)) {
            try {
                ImageItem imgItem = new ImageItem(bitmapPath, "image");
                forms.add(imgItem);
            } catch (Exception e) {
                Logger.w(e);
            } catch (Error err) {
                Logger.w(err);
            }
        }

        // Appending "?t=" plus the current millisecond time gives each call a distinct URL, e.g.
        // "/diary/uploaddiaryimage?t=1000" for a clock value of 1000.
        Protocol up = new CyverenUploadProtocol(context, HOST + "/diary/uploaddiaryimage" + "?t=" + System.currentTimeMillis(), getPostParam(context), getHeader(context), forms, true, 0);
        return up;
    }

    /**
     * Sends diary text, mentions and dish entries as text fields only. dishes.toString() is called
     * unconditionally, so dishes must not be null.
     */
    public static Protocol uploadMultiImgsDiary(Context context, String rts, String rid, String cityID, String price, String tags, String content, long createTime, ArrayList<Integer> atUserIds, ArrayList<Users.User> atContects, JSONArray dishes) {
        JSONArray to_users = new JSONArray();

        // A null id list leaves to_users as "[]".
        if (atUserIds != null) {
            for (int i = 0; i < atUserIds.size(); i++) {
                to_users.put(atUserIds.get(i));
            }
        }
        JSONArray to_contacts = new JSONArray();

        // Each mentioned contact becomes an object with name, taken from nick, and mobile. A null
        // list sends "[]".
        if (atContects != null) {
            for (int i = 0; i < atContects.size(); i++) {
                JSONObject obj = new JSONObject();
                // A null nick or mobile drops that key from the object, and a JSONException is
                // only logged; the object is added either way, so there is one entry per contact.
                try {
                    obj.put("name", atContects.get(i).nick);
                    obj.put("mobile", atContects.get(i).mobile);
                } catch (JSONException e) {
                    Logger.w(e);
                }
                to_contacts.put(obj);

            }
        }

        Param postParam = getPostParam(context);
        postParam.append("location_id", rid);
        postParam.append("location_name", rts);
        postParam.append("city_id", cityID);
        postParam.append("cost", price);
        postParam.append("tags", tags);
        postParam.append("description", content);
        postParam.append("dishes", dishes.toString());
        postParam.append("to_users", to_users.toString());
        postParam.append("to_contacts", to_contacts.toString());
        // The long is stringified in full, e.g. 1500 becomes "1500"; no unit conversion is done
        // here.
        postParam.append("create_time", createTime + "");
        // The body is a fresh getPostParam with all of postParam appended, and postParam itself
        // was started by getPostParam, so the current user_id goes through append twice. This
        // upload uses CyverenProtocol with no form files, so the request carries no image part of
        // its own; dishes goes only as its JSON text.
        return new CyverenProtocol(context, HOST + "/diary/uploadmultiimgsdiary", getPostParam(context).append(postParam), getHeader(context), true, 0);
    }

    /**
     * page and limit are path segments; the location id and query go in the body.
     */
    public static Protocol searchDiaryNames(Context context, int rid, String query, int page, int limit) {
        return new CyverenProtocol(context, HOST + "/location/searchdiarynames/" + page + "/" + limit, getPostParam(context).append("location_id", rid + "").append("query", query), getHeader(context), true, 0);
    }

    /**
     * Sends the partial text as query and passes 2 as the last argument, where the diary
     * suggestion call below passes 0.
     */
    public static Protocol getRecipeSuggests(Context context, String query) {
        return new CyverenProtocol(context, HOST + "/recipe/suggests", getPostParam(context).append("query", query), getHeader(context), true, 2);
    }

    public static Protocol getDiaryCtsuggests(Context context, String query) {
        return new CyverenProtocol(context, HOST + "/diary/ctsuggests", getPostParam(context).append("query", query), getHeader(context), true, 0);
    }

    /**
     * Offset 0 and count 20 are fixed in the path, so this always asks for the same first page.
     */
    public static Protocol getIntroDiaries(Context context) {
        return new CyverenProtocol(context, HOST + "/diaries/intro/0/20", getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * No parameters beyond user_id; getDWatermarks below adds offset and count in the path.
     */
    public static Protocol getWatermarks(Context context) {
        return new CyverenProtocol(context, HOST + "/diaries/watermarks", getPostParam(context), getHeader(context), true, 0);
    }

    public static Protocol getDWatermarks(Context context, int offset, int num) {
        return new CyverenProtocol(context, HOST + "/diaries/dwatermarks/" + offset + "/" + num, getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * offset and num form the path, and the filters go in the body as text. The id string is
     * appended as given, so a null id reaches Param as null.
     */
    public static Protocol getNBDiaries(Context context, int offset, int num, String cityId, double lat, double lon, int order, int distance, String id) {
        return new CyverenProtocol(context, HOST + "/diaries/nbdiaries/" + offset + "/" + num, getPostParam(context).append("city_id", cityId).append("lat", lat + "").append("lon", lon + "").append("order", order + "").append("distance", distance + "").append("id", id), getHeader(context), true, 2);
    }

    /**
     * Same fields as getNBDiaries except distance, against the ranking path.
     */
    public static Protocol getRankingDiaries(Context context, int offset, int num, String cityId, double lat, double lon, int order, String id) {
        return new CyverenProtocol(context, HOST + "/diaries/ranking/" + offset + "/" + num, getPostParam(context).append("city_id", cityId).append("lat", lat + "").append("lon", lon + "").append("order", order + "").append("id", id), getHeader(context), true, 2);
    }

    /**
     * No extra fields; the endpoint is fixed to /locations/home.
     */
    public static Protocol locationsHome(Context context) {
        return new CyverenProtocol(context, HOST + "/locations/home", getPostParam(context), getHeader(context), true, 2);
    }

    /**
     * Same body fields as getNBDiaries but sent to the locations path, with 0 as the last argument
     * where getNBDiaries passes 2.
     */
    public static Protocol getNearbyLocations(Context context, int offset, int num, String cityId, double lat, double lon, int order, int distance, String id) {
        return new CyverenProtocol(context, HOST + "/locations/nearby/" + offset + "/" + num, getPostParam(context).append("city_id", cityId).append("lat", lat + "").append("lon", lon + "").append("order", order + "").append("distance", distance + "").append("id", id), getHeader(context), true, 0);
    }

    public static Protocol getRankingLocations(Context context, String userID, int offset, int num, String cityId, double lat, double lon, int order, String id) {
        // Like the other user calls, the body's user_id is the signed-in user's from getPostParam.
        return new CyverenProtocol(context, HOST + "/locations/ranking/" + offset + "/" + num, getPostParam(context).append("city_id", cityId).append("lat", lat + "").append("lon", lon + "").append("order", order + "").append("id", id), getHeader(context), true, 0);
    }

    /**
     * The watermark id is the only path segment.
     */
    public static Protocol getWatermark(Context context, int watermarkId) {
        return new CyverenProtocol(context, HOST + "/diaries/watermark/" + watermarkId, getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * The watermark id, first page and limit are all path segments.
     */
    public static Protocol getWatermarkDiaries(Context context, int watermarkId, int firstPage, int limit) {
        return new CyverenProtocol(context, HOST + "/diaries/watermarkdiaries/" + watermarkId + "/" + firstPage + "/" + limit, getPostParam(context), getHeader(context), true, 0);
    }

    /**
     * The dishID string is concatenated into the path, so a null id yields
     * ".../commenttaginfo/null".
     */
    public static Protocol getCommentTag(Context context, String dishID) {
        return new CyverenProtocol(context, HOST + "/diaries/commenttaginfo/" + dishID, getPostParam(context), getHeader(context), true, 0);
    }
}
