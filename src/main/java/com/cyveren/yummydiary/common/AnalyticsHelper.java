/*
 * Holds integer codes that tag where an action started: which screen led to a login prompt, and
 * which entry point led to a recipe list or a recipe detail page.
 */
package com.cyveren.yummydiary.common;

public class AnalyticsHelper {
	/**
	 * Login source codes form one unbroken run from 1 to 25, with no value used twice within this
	 * group.
	 */
	public static final int LOGIN_SOURCE_HOME_LEFT = 1;
	public static final int LOGIN_SOURCE_HOME_CHANGE_PASS = 2;
	public static final int LOGIN_SOURCE_UNLOGIN_FAVORITES = 3;
	public static final int LOGIN_SOURCE_WAP_ACTIVITY = 4;
	public static final int LOGIN_SOURCE_HOME_FRIENDS_FEEDS = 5;
	public static final int LOGIN_SOURCE_FOLLOW_USER = 6;
	public static final int LOGIN_SOURCE_DISH_LIST_LIKE = 7;
	public static final int LOGIN_SOURCE_LIKE_PRODUCT = 8;
	public static final int LOGIN_SOURCE_RECIPE_COMMENT = 9;
	public static final int LOGIN_SOURCE_DISH_DETAIL_LIKE = 10;
	public static final int LOGIN_SOURCE_DISH_DETAIL_COMMENT = 11;
	public static final int LOGIN_SOURCE_RECIPE_DISHES_UPLOAD = 12;
	public static final int LOGIN_SOURCE_DISH_TAG_DETAIL_UPLOAD = 13;
	public static final int LOGIN_SOURCE_DISH_TAG_DETAIL_LIKE = 14;
	public static final int LOGIN_SOURCE_FRIENDS_FEEDS_SAVE_RECIPE = 15;
	public static final int LOGIN_SOURCE_FRIENDS_FEEDS_LIKE_DISH = 16;
	public static final int LOGIN_SOURCE_PRODUCT_DETAIL_ADD_COMMENT = 17;
	public static final int LOGIN_SOURCE_PRODUCT_DETAIL_BUY = 18;
	public static final int LOGIN_SOURCE_PRODUCT_COMMENT_ADD_COMMENT = 19;
	public static final int LOGIN_SOURCE_RECIPE_DETAIL_COMMENT = 20;
	public static final int LOGIN_SOURCE_RECIPE_DETAIL_UPLOAD_DISH = 21;
	public static final int LOGIN_SOURCE_RECIPE_STEP_UPLOAD_DISH = 22;
	public static final int LOGIN_SOURCE_RECIPE_DETAIL_SAVE_FOOTER = 23;
	public static final int LOGIN_SOURCE_RECIPE_DETAIL_SAVE_TOP = 24;
	public static final int LOGIN_SOURCE_HOME_REGIST = 25;


	/**
	 * Recipe list source codes are grouped by hundreds: 101 to 103 for the home screen, 200 for
	 * typed input, 201 to 204 for history, suggestion, hot and voice input, and 400 for category.
	 */
	public static final int RECIPE_LIST_SOURCE_TYPE_HOME_ING = 101;

	public static final int RECIPE_LIST_SOURCE_TYPE_HOME_REC = 102;
	public static final int RECIPE_LIST_SOURCE_TYPE_HOME_AD_POSITION = 103;
	public static final int RECIPE_LIST_SOURCE_TYPE_HISTORY = 201;
	public static final int RECIPE_LIST_SOURCE_TYPE_SUGGEST = 202;
	public static final int RECIPE_LIST_SOURCE_TYPE_HOT = 203;
	public static final int RECIPE_LIST_SOURCE_TYPE_CATEGORY = 400;
	public static final int RECIPE_LIST_SOURCE_TYPE_INPUT = 200;
	public static final int RECIPE_LIST_SOURCE_TYPE_VOICE_INPUT = 204;

	/**
	 * Recipe detail codes follow the home codes at 104, and the rest step by hundreds with a
	 * sub-number: 501 and 502 for MY_FAV and USER_FAV, 601 and 602 for MY_RECIPES and
	 * USER_RECIPES, and single entries from 701 up to 1401. No detail code repeats any recipe list
	 * code, so a value from either group names one source.
	 */
	public static final int RECIPE_DETAIL_SOURCE_TYPE_HOME_AD_POSITION = 104;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_MY_FAV = 501;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_USER_FAV = 502;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_FEEDS = 701;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_SHOPPING_LIST = 801;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_DISHES = 901;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_PUSH = 1001;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_MY_RECIPES = 601;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_USER_RECIPES = 602;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_MENU = 1101;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_MESSAGE = 1201;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_RANKING = 1301;
	public static final int RECIPE_DETAIL_SOURCE_TYPE_PRODUCT = 1401;

	public static String buildSpeedTestJSON(String clientId, String employee_id, String url, long requestStartTime,
			boolean succ, long connectedTime, long finishedWorkTime) {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}
}
