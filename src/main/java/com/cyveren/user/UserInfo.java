/*
 * Holds the signed-in user's profile, counts and message switches in one process-wide instance
 * that mirrors SharePersistent. getInstance() builds the instance on first use by reading the keys
 * named in Keys. Callers then change public fields and call save(Context), while count setters and
 * setRequestedEmail write their single key at once. logout() removes stored keys, clears the
 * fields and drops other per-user state: the RenrenOAuthObject session, one notification, cached
 * feedback text and MessageRepository. saveSocialTokens() hands tokens from a login response to
 * each channel's own storage.
 */
package com.cyveren.user;

import android.app.NotificationManager;
import android.content.Context;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.bean.SocialTokenBean;
import com.cyveren.yummydiary.repository.MessageRepository;
import com.weibo.net.Token;

import java.util.ArrayList;

public class UserInfo implements java.io.Serializable{
	private static final long serialVersionUID = -2157665543254119884L;
	/**
	 * Public and static, so it can be replaced from outside; getInstance() only creates it when it
	 * is null.
	 */
	public static UserInfo instance;
	
	/*
	 * 消息开关设置，每项用独立的 key 保存
	 */
	private final String[] keysSwitch = new String[]{"setting_bind_comment_msg","setting_bind_favor_msg" ,"setting_bind_follow_msg","setting_bind_notification_msg"};
	
	/**
	 * Reads the stored values once, so the fields reflect storage as it was at the first
	 * getInstance() call.
	 */
	protected UserInfo(Context context) {
		this.context = context;
		email = (String) SharePersistent.getInstance().getPerference(context,
				Keys.USER_EMAIL);
		password = (String) SharePersistent.getInstance().getPerference(context,
				Keys.USER_PASSWORD);
		nick = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_NICK);
		userPhoto = (String) SharePersistent.getInstance().getPerference(context,
				Keys.USER_PHOTO);
		user_large_photo = (String) SharePersistent.getInstance().getPerference(
				context, Keys.USER_LARGE_PHOTO);
		gender = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_GENDER);
		userid = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_ID);
		mobile = (String)  SharePersistent.getInstance().getPerference(context,
				Keys.USER_MOBILE);
		location = (String) SharePersistent.getInstance().getPerference(context,
				Keys.USER_LOCATION);
		userCover = SharePersistent.getInstance().getPerference(context,
				Keys.USER_COVER);
		introduction = SharePersistent.getInstance().getPerference(context,
				Keys.USER_INTRODUCTION);
		birthday = SharePersistent.getInstance().getPerference(context,
				Keys.USER_BIRTHDAY);
		// point and verified share one try: if the stored point is missing or not a number,
		// verified is never parsed and both keep the int default 0; if only verified fails, point
		// keeps its value.
		try {
			point = Integer.parseInt(SharePersistent.getInstance().getPerference(
					context, Keys.USER_POINT));
			verified = Integer.parseInt(SharePersistent.getInstance().getPerference(
					context, Keys.USER_VERIFIED));
		} catch (Exception e) {
		}
		// fc and setted_email fall back to 0 on their own when the stored text is missing or not a
		// number.
		try {
			fc = Integer.parseInt(SharePersistent.getInstance().getPerference(
					context, Keys.USER_REGIST_CHANNEL));
		} catch (Exception e) {
			fc = 0;
		}
		sign = SharePersistent.getInstance()
				.getPerference(context, Keys.USER_SIGN);
		try {
			setted_email = Integer.parseInt(SharePersistent.getInstance()
					.getPerference(context, Keys.USER_SETTED_EMAIL));
		} catch (Exception e) {
			setted_email = 0;
		}
		requested_email = (String) SharePersistent.getInstance().getPerference(
				context, Keys.REQUESTED_EMAIL);
		createRecipeCount = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_CREATE_RECIPE_COUNT);
		userFootprintCount = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_FOOTPRINT_COUNT);
		userFriendCount = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_FOLLOWING);
		userDiaryCount = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_DIARY_COUNT);
		userFollowerCount = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_FOLLOWER_COUNT);
		userUnreadMessageCount = (String) SharePersistent.getInstance()
				.getPerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
		userFavorLocationsCount = SharePersistent.getInstance().getPerference(
				context, Keys.USER_FAVOR_LOCATIONS_COUNT);
		userFavorDiariesCount = SharePersistent.getInstance().getPerference(
				context, Keys.USER_FAVOR_DIARIES_COUNT);
	}

	/**
	 * Creates the instance with the first caller's context; later calls return the same object and
	 * ignore their context argument.
	 */
	public static UserInfo getInstance(Context context) {
		if (instance == null)
			instance = new UserInfo(context);
		return instance;
	}

	/**
	 * These fields are written directly by callers such as LoginModel.save(); changes stay in
	 * memory until save(Context) writes them.
	 */
	public String email;
	public String mobile;
	public String password;
	public String nick;
	public String userPhoto;
	public String user_large_photo;
	public String gender;
	public String userid;
	public String location;
	public String userCover;
	public String introduction;
	public String birthday;
	public String sign;
	/**
	 * The int fields are stored as decimal strings and parsed back in the constructor.
	 */
	public int verified;
	public int point;
	public int setted_email;
	public int fc;

	/**
	 * Kept as the strings found in storage; the count getters map empty or "null" to "0", and the
	 * setters store clamped decimal values.
	 */
	private String requested_email;
	private String createRecipeCount;
	private String userFootprintCount;
	private String userFriendCount;
	private String userDiaryCount;
	private String userFollowerCount;
	private String userUnreadMessageCount;
	private String userFavorLocationsCount;
	private String userFavorDiariesCount;
	
	/**
	 * Context from the first getInstance() call; delete(), logout(), the message switch methods
	 * and saveSocialTokens use it, while save and the count setters use the context passed to
	 * them.
	 */
	private Context context;

	/**
	 * 用户是否登录
	 * <br>true为已登录
	 * <br>false为未登录
	 * @return
	 */
	public boolean hasLogin() {
		// A null, empty or "0" id counts as logged out; "0" matches the placeholder
		// LoginModel.login() sends when no id is stored.
		return !Tools.isEmptyString(userid) && !userid.equals("0");
	}
	
	/**
	 * 保存用户数据到SharePersistent
	 * @param context
	 */
	public void save(Context context) {
		// Writes every field, including the private counts and requested_email; ints go out as
		// decimal strings, e.g. point 35 as "35", which the constructor parses back.
		SharePersistent.getInstance().savePerference(context, Keys.USER_EMAIL,
				email);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_PASSWORD, password);
		SharePersistent.getInstance().savePerference(context, Keys.USER_NICK,
				nick);
		SharePersistent.getInstance().savePerference(context, Keys.USER_PHOTO,
				userPhoto);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_LARGE_PHOTO, user_large_photo);
		SharePersistent.getInstance().savePerference(context, Keys.USER_GENDER,
				gender);
		SharePersistent.getInstance().savePerference(context, Keys.USER_ID,
				userid);
		SharePersistent.getInstance().savePerference(context, Keys.USER_MOBILE,
				mobile);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_LOCATION, location);
		SharePersistent.getInstance().savePerference(context, Keys.USER_COVER,
				userCover);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_BIRTHDAY, birthday);
		SharePersistent.getInstance().savePerference(context, Keys.USER_SIGN,
				sign);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_INTRODUCTION, introduction);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_VERIFIED, verified + "");
		SharePersistent.getInstance().savePerference(context, Keys.USER_POINT,
				point + "");
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_REGIST_CHANNEL, fc + "");
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_SETTED_EMAIL, setted_email + "");
		SharePersistent.getInstance().savePerference(context,
				Keys.REQUESTED_EMAIL, requested_email);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FOLLOWING, userFriendCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_DIARY_COUNT, userDiaryCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FOLLOWER_COUNT, userFollowerCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_UNREAD_MESSAGE_COUNT, userUnreadMessageCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FAVOR_LOCATIONS_COUNT, userFavorLocationsCount);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FAVOR_DIARIES_COUNT, userFavorDiariesCount);
	}

	private void delete() {
		// Removes each profile key first and then, in the loop below, each message switch key.
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_EMAIL);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_NICK);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_PASSWORD);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_PHOTO);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_LARGE_PHOTO);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_GENDER);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_ID);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_MOBILE);
		SharePersistent.getInstance()
				.deletePerference(context, Keys.USER_LOCATION);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_COVER);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_SIGN);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_CREATE_RECIPE_COUNT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_FOOTPRINT_COUNT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_FOLLOWING);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_FOLLOWER_COUNT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_DIARY_COUNT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_UNREAD_MESSAGE_COUNT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_FAVOR_LOCATIONS_COUNT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_VERIFIED);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_SETTED_EMAIL);
		SharePersistent.getInstance().deletePerference(context,
				Keys.REQUESTED_EMAIL);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_BIRTHDAY);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_INTRODUCTION);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_POINT);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_REGIST_CHANNEL);
		SharePersistent.getInstance().deletePerference(context,
				Keys.USER_FAVOR_DIARIES_COUNT);
		
		for(int i=0;i < keysSwitch.length;i++)
			SharePersistent.getInstance().deletePerference(context, keysSwitch[i]);

		// The fields are cleared as well because the same singleton stays in use after logout, and
		// it would otherwise still hold the old user's values.
		email = null;
		password = null;
		nick = null;
		userid = null;
		userPhoto = null;
		user_large_photo = null;
		gender = null;
		mobile = null;
		location = null;
		userCover = null;
		birthday = null;
		sign = null;
		verified = 0;
		point = 0;
		setted_email = 0;
		fc = 0;
		requested_email = null;
		introduction = null;
		userUnreadMessageCount = null;
		createRecipeCount = null;
		userFootprintCount = null;
		userFriendCount = null;
		userDiaryCount = null;
		userFollowerCount = null;
		userFavorLocationsCount = null;
		userFavorDiariesCount = null;
	}

	public void logout() {
		// Stored profile data is removed first; the steps below clear per-user state kept outside
		// this class, and the instance itself is kept for reuse.
		delete();
		
		//清除人人网登录信息
		RenrenOAuthObject obj = new RenrenOAuthObject(context);
		obj.clearSession(context);
		
		//清除通知
		NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		nm.cancel(1034821);
		
		//清除意见反馈缓存
		SharePersistent.getInstance().deletePerference(context, "feedback_content");
		SharePersistent.getInstance().deletePerference(context, "feedback_email");
		
		MessageRepository.free();
	}

	// Cache set functions for counts
	
	public void setUserCreateRecipeCount(Context context, int count) {
		// Negative counts are clamped, so -2 is stored as "0" and 17 as "17"; each count setter
		// updates its field and key together, without waiting for save(Context).
		createRecipeCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
	}

	public void setUserFootprintCount(Context context, int count) {
		userFootprintCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
	}

	public void setUserFriendsCount(Context context, int count) {
		userFriendCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FOLLOWING, userFriendCount);
	}

	public void setUserFollowerCount(Context context, int count) {
		userFollowerCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FOLLOWER_COUNT, userFollowerCount);
	}

	public void setUserDiaryCount(Context context, int count) {
		userDiaryCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_DIARY_COUNT, userDiaryCount);
	}

	public void setUserFavorLocationsCount(Context context, int count) {
		userFavorLocationsCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FAVOR_LOCATIONS_COUNT, userFavorLocationsCount);
	}

	public void setUserFavorDiariesCount(Context context, int count) {
		userFavorDiariesCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context,
				Keys.USER_FAVOR_DIARIES_COUNT, userFavorDiariesCount);
	}

	// Cache get functions for counts
	
	public String getUserCreateRecipeCount() {
		// Returns "0" for a null or empty value or the literal text "null", so callers can show
		// the result directly: null gives "0", "null" gives "0", "8" gives "8".
		return (Tools.isEmptyString(createRecipeCount)
				|| createRecipeCount.equals("null")) ? "0"
				: createRecipeCount;
	}
	
	public String getUserFriendsCount() {
		return (Tools.isEmptyString(userFriendCount) || userFriendCount
				.equals("null")) ? "0" : userFriendCount;
	}

	public String getUserFollowersCount() {
		return (Tools.isEmptyString(userFollowerCount) || userFollowerCount
				.equals("null")) ? "0" : userFollowerCount;
	}

	public String getUserFootprintCount() {
		return (Tools.isEmptyString(userFootprintCount) || userFootprintCount
				.equals("null")) ? "0" : userFootprintCount;
	}

	public String getUserDiaryCount() {
		return (Tools.isEmptyString(userDiaryCount) || userDiaryCount
				.equals("null")) ? "0" : userDiaryCount;
	}

	public String getUserFavorLocationsCount() {
		return (Tools.isEmptyString(userFavorLocationsCount) || userFavorLocationsCount
				.equals("null")) ? "0" : userFavorLocationsCount;
	}

	public String getUserFavorDiariesCount() {
		return (Tools.isEmptyString(userFavorDiariesCount) || userFavorDiariesCount
				.equals("null")) ? "0" : userFavorDiariesCount;
	}

	public boolean hasRequestedEmail() {
		// Any non-empty text other than "null" counts as requested; setRequestedEmail stores "1",
		// and delete() removes the key.
		return !Tools.isEmptyString(requested_email)
				&& !requested_email.equals("null");
	}

	/**
	 * Updates the field and its key at once, so the flag is kept even without a later
	 * save(Context).
	 */
	public void setRequestedEmail(Context context) {
		requested_email = "1";
		SharePersistent.getInstance().savePerference(context,
				Keys.REQUESTED_EMAIL, "1");
	}
	
	/**
	 * @return 消息开关
	 * <br>index 0--评论
	 * <br>index 1--收藏
	 * <br>index 2--关注
	 *  <br>index 3--通知
	 */
	public int[] getMsgSwitch(){
		// Each switch defaults to 1 when its key holds nothing; a stored value replaces it at the
		// index of its key in keysSwitch.
		int[] values = new int[]{1, 1,1,1};
		for(int i = 0;i<keysSwitch.length;i++){
			String aString = SharePersistent.getInstance().getPerference(context, keysSwitch[i]);
			if(!Tools.isEmptyString(aString))
			 values[i] = Integer.parseInt(aString);
		}
		return values;
	}
	
	/**
	 * values needs at least as many entries as keysSwitch; entry i is stored as decimal text under
	 * keysSwitch[i], so {1,0,1,1} turns off the switch at index 1, stored under
	 * setting_bind_favor_msg.
	 */
	public void setMsgSwitch(int[] values){
		for(int i =0 ;i<keysSwitch.length;i++)
			SharePersistent.getInstance().savePerference(context, keysSwitch[i], values[i]+"");
	}
	
	/**
	 * 保存绑定的社交账号令牌
	 * @param list
	 */
	public void saveSocialTokens(ArrayList<SocialTokenBean> list){
		// list must not be null; each token goes to the storage of its channel, and channels 3 and
		// 4, or any other value, store nothing.
		for(SocialTokenBean bean : list){
			if(bean.channel == 1){ //1 新浪微博
				SinaWeibo.userId = bean.auid;
				SinaWeibo.userNick = bean.nick;
				Token token = new Token(bean.token, "");
				token.setExpiresTime(bean.expire_in * 1000); // the server keeps seconds, the token ms
				SinaWeibo.setToken(token);
				SinaWeibo.saveToken(context);
			}else if(bean.channel == 5){ // 5 腾讯微博
				// Built with BaseActivity.current instead of the stored context, and given
				// expire_in unscaled, as text.
				TencentWeibo tencentWeibo = new TencentWeibo(BaseActivity.current);
				tencentWeibo.saveToken(bean.token, bean.auid, bean.expire_in+"");
			}else if(bean.channel == 2){ // 2 QQ空间
				QZone.saveToken(context, bean.auid, bean.token);
				// Scaled like the channel 1 expiry, so 7200 becomes 7200000.
				QZone.saveExpiresin(context, bean.expire_in * 1000);
			}else if(bean.channel == 3){
			}else if(bean.channel == 4){
			}
		}
	}

	/**
	 * 存储用的键名
	 *
	 */
	protected static class Keys {
		
		
		/**
		 * The values are the names under which data sits in storage, so renaming one leaves
		 * earlier saved data under the old name; note that USER_FOLLOWING holds the following
		 * count and USER_FOLLOWER_COUNT the follower count, as the setters use them.
		 */
		public static final String USER_EMAIL = "user_email";
		public static final String USER_PASSWORD = "user_password";
		public static final String USER_NICK = "user_nick";
		public static final String USER_PHOTO = "user_photo";
		public static final String USER_LARGE_PHOTO = "user_large_photo";
		public static final String USER_GENDER = "gender";
		public static final String USER_ID = "user_id";
		public static final String USER_MOBILE = "user_mobile";
		public static final String USER_LOCATION = "user_location";
		public static final String USER_COVER = "user_cover";
		public static final String USER_BIRTHDAY = "user_birthday";
		public static final String USER_SIGN = "user_sign";
		public static final String USER_INTRODUCTION = "user_introduction";
		public static final String USER_UNREAD_MESSAGE_COUNT = "user_unread_message_count";
		public static final String USER_VERIFIED = "user_verified";
		public static final String USER_POINT = "user_point";
		public static final String USER_REGIST_CHANNEL = "user_regist_channel";
		public static final String USER_SETTED_EMAIL = "setted_email";
		public static final String REQUESTED_EMAIL = "requested_email";
		
		public static final String USER_CREATE_RECIPE_COUNT = "user_create_recipe_count";
		public static final String USER_DIARY_COUNT = "user_diary_count";
		public static final String USER_FOOTPRINT_COUNT = "user_footprint_count";
		public static final String USER_FOLLOWING = "user_following";
		public static final String USER_FOLLOWER_COUNT = "user_following_count";
		public static final String USER_FAVOR_LOCATIONS_COUNT = "favor_locations_count";
		public static final String USER_FAVOR_DIARIES_COUNT = "favor_diaries_count";
		
		public static final String USER_LAST_LOGIN_TIME = "user_last_login_time";
		
		public static final String USER_FEATURES = "user_features";
		public static final String USER_FLAVORS = "user_flavors";
	
	}

}
