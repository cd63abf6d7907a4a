/*
 * Holds the app's shared string constants. Lowercase names serve as keys, and action strings
 * follow under the broadcast heading. Every field is a public static final String set from a
 * literal, so Java treats it as a compile-time constant and copies its value into each class that
 * uses it. Only the value is matched at run time, never the field name. Two fields with the same
 * value therefore address the same entry, and changing a value changes what every user of that
 * constant reads or writes.
 */
package com.cyveren.yummydiary.common;

/**
 * There are no methods and no instance state, so the class needs no instantiation. After a value
 * changes, every class that uses it has to be recompiled, because each one holds its own copy of
 * the literal.
 */
public class Keys {
    /**
     * These lookup strings are case-sensitive, so "can_show_keyboard" and "Can_Show_Keyboard"
     * would be different keys.
     */
    public static final String CAN_SHOW_KEYBOARD = "can_show_keyboard";
    public static final String TITLE = "title";
    public static final String DAY_TYPE = "day_type";
    public static final String TAB_BAR_INDEX = "tab_bar_index";
    public static final String POSITION = "position";

    public static final String IS_FIRST = "is_first";
    public static final String USER_ID = "user_id";
    public static final String WEIBO_IMAGE = "weibo_image";
    public static final String WEIBO_MESSAGE = "weibo_message";

    public static final String NEW_MESSAGE_CONTENT = "new_message_content";
    public static final String HOME_UNREAD_CONTENT = "home_unread_content";
    public static final String LUCKY_COLOR_INGREDIENT = "lucky_color_ingredient";
    /**
     * The value "pick_request_code" leaves out "image", so a search for the value will not find
     * the field name.
     */
    public static final String PICK_IMAGE_REQUEST_CODE = "pick_request_code";
    public static final String CHANGED_USER_PHOTO = "changed_user_photo";
    public static final String USER_PHOTO_PATH = "user_photo_path";
    public static final String USER_PHOTO = "user_photo";
    public static final String USER_NICK = "user_nick";
    public static final String USER_MOBILE = "user_mobile";
    public static final String USER_EMAIL = "user_email";

    public static final String DIARY_LAT = "diary_lat";
    public static final String DIARY_LON = "diary_lon";
    public static final String WATERMARK_ID = "watermark_id";
    public static final String WEB_VIEW_URL = "web_view_url";
    public static final String WEB_VIEW_TITLE = "web_view_title";
    public static final String WEB_VIEW_SIGN = "web_view_sign";
    public static final String REGIST_MOBILE = "regist_mobile";
    public static final String RESET_PASSWORD_ACCOUNT = "reset_password_account";
    public static final String ACTIVE_SN = "active_sn";
    public static final String DIARY_ID = "diary_id";
    public static final String UPLOAD_DIARY = "upload_diary";
    /**
     * The value ends in "position" although the field name ends in LOCATION; code that writes the
     * raw string must use "upload_diary_position".
     */
    public static final String UPLOAD_DIARY_LOCATION = "upload_diary_position";
    public static final String DIARY_LOCATION_ID = "diary_location_id";
    public static final String DIARY_LOCATION = "diary_location";
    public static final String DIARY_TAG_ID = "diary_tag_id";
    public static final String DIARY_TAG = "diary_tag";
    public static final String DIARY_COMMENT_LIST = "diary_comments";
    public static final String DIARY_DETAIL_ID = "diary_detail_id";
    /**
     * DIARY_COMMENT_DETAIL below holds the same value "diary_detail", so writing through either
     * name overwrites what was stored through the other.
     */
    public static final String DIARY_DETAIL = "diary_detail";
    /**
     * This shares "diary_detail" with DIARY_DETAIL. It is one of only two pairs in this class
     * whose values coincide.
     */
    public static final String DIARY_COMMENT_DETAIL = "diary_detail";
    public static final String LAT_LON = "lat_lon";
    public static final String DIARY_COMMENT = "diary_comment";
    public static final String REPLY_COMMENT = "reply_comment";
    public static final String RECIPE_DETAIL_INDEX = "recipe_detail_index";
    public static final String RECIPE_LIST = "recipe_list";
    public static final String USER_FOLLOWS = "user_follows";
    public static final String BUSINESS = "business";
    public static final String LOGO_SHOW_TIME = "logo_show_time";
    public static final String JUMP_ACTIVITY_CLASS = "jump_activity_class";
    public static final String HAS_SYS_FAVORITE = "has_sys_favorite";
    public static final String TEXT_SIZE = "text_size";
    public static final String DOWNLOAD_PICTURE = "download_picture";
    /**
     * The value is "recipe_list_title", without "activity", while the field name includes
     * ACTIVITY.
     */
    public static final String RECIPE_LIST_ACTIVITY_TITLE = "recipe_list_title";
    public static final String USER_LIST_ACTIVITY_INDEX = "user_list_activity_index";
    public static final String USER_LIST_TITLE = "user_list_title";
    public static final String RECIPE_LIST_SEARCH_KEY = "recipe_list_search_key";
    public static final String SELECTED_COUNT = "selected_count";
    public static final String SELECTED_IMAGES = "selected_images";
    public static final String LOOP_EXIT = "loop_exit";
    public static final String SELECTED_PIC_FOLDER_HISTORY = "selected_images_folder_history";
    public static final String FOLDER_NAME = "folder_name";
    public static final String FOLDER_FILES = "folder_files";
    public static final String TOPIC_TITLE = "topic_title";
    public static final String TOPIC_NAME = "topic_name";
    public static final String TOPIC_CONTENT = "topic_content";
    public static final String SEARCH = "search";
    public static final String SEARCH_TITLE_MENU_INDEX = "search_title_menu_index";
    public static final String OPEN_RECORD_DIARY_PAGE_FROM = "open_record_diary_page_from";
    /**
     * The value reverses the name's word order, so it is "not_read_message_count";
     * MESSAGE_NO_READ_TYPE below follows the same pattern.
     */
    public static final String MESSAGE_NO_READ_COUNT = "not_read_message_count";
    public static final String MESSAGE_NO_READ_TYPE = "not_read_message_type";
    public static final String IS_SYN_USER_COLLECTS = "is_syn_user_collects";
    public static final String KEYWORD = "keyword";
    public static final String LIKE_USERS_OBJECT = "like_users_object";
    public static final String RECIPE_LIST_BY_CATALOG = "recipe_list_by_catalog";
    public static final String ANALYSIS_TYPE = "analysis_type";// 分析资料的数据类型
    public static final String CLIP_PHOTO_IN_PATH = "clip_photo_in_path";
    public static final String CLIP_PHOTO_OUT_PATH = "clip_photo_out_path";
    /**
     * Unlike the other user fields, the value has no "user_" prefix; it is just "gender".
     */
    public static final String USER_GENDER = "gender";
    public static final String LOGIN_AUID = "login_auid";
    public static final String LOGIN_MODEL_KEY = "login_model_key";
    public static final String REGIST_BY_SINA = "regist_by_sina";
    public static final String DIARY_DETAIL_DEFAULT_INDEX = "diary_detail_default_index";
    /**
     * This holds "record_dish_tag_name", the same value as DISH_TAG, so both names refer to one
     * entry.
     */
    public static final String AUTO_OPEN_CAMERA = "record_dish_tag_name";
    public static final String LOGIN_CHANNEL = "login_channel";
    public static final String SHARE_TYPE = "share_type";
    public static final String MAIN_INDEX_KEY = "main_index_key";
    public static final String DIARY_LIKE_NUM = "diary_like_num";
    public static final String SINA_WEIBO_USERNAME = "sina_weibo_user_name";
    public static final String SINA_WEIBO_PASSWORD = "sina_weibo_password";
    /**
     * The value is "recipe_list_type"; code that looks up the raw string must use that spelling,
     * not the field's.
     */
    public static final String RECILE_LIST_TYPE = "recipe_list_type";
    public static final String CHOSE_CITY = "chose_city";
    public static final String CHOSE_DISTRICT = "chose_district";
    public static final String RESTAURANT_SPECIAL = "restaurant_special";
    public static final String RESTAURANT_DISHES = "restaurant_dishes";
    public static final String PHOTO_LAT_LON = "photo_lat_lon";
    /**
     * The value adds "_activity_state", like SINA_STATE and RENREN_STATE, so the three read as one
     * group by value.
     */
    public static final String CONTACT_STATE = "contact_activity_state";
    public static final String SINA_STATE = "sina_activity_state";
    /**
     * This is the only mixed-case value in the class, and case-sensitive matching means
     * "locationbeans" would not find it.
     */
    public static final String LOCATIONBEANS = "locationBeans";
    public static final String RENREN_STATE = "renren_activity_state";
    public static final String USER_LIST_ITEM_ID = "user_list_item_id";
    public static final String PHOTO_CITY_ID = "photo_city_id";
    public static final String DIARY_DATE = "diary_date";
    public static final String DIARY_PLACE = "diary_place";
    public static final String DIARY_PLACE_ID = "diary_place_id";
    public static final String DIARY_LOCAL_ID = "diary_local_id";
    public static final String SHAKE_INDEX = "shake_index";
    /**
     * The value is "notify_cation_id", which differs from the field name DIARY_NOTIFY_ID.
     */
    public static final String DIARY_NOTIFY_ID = "notify_cation_id";
    public static final String DIARY_RECORD_FROM_NOTIFYCATION = "diary_record_from_notifycation";
    public static final String FEEDBACK_CONTENT = "feedback_content";
    public static final String FEEDBACK_EMAIL = "feedback_email";
    public static final String DIARY_USER = "diary_user";
    public static final String DIARY_SHARE_SNS = "diary_share_sns";
    public static final String DIARY_PUBLISH_TYPE = "diary_publish_type";
    /**
     * This shares "record_dish_tag_name" with AUTO_OPEN_CAMERA above. Renaming either value
     * separates the two entries, which affects every reader of either name.
     */
    public static final String DISH_TAG = "record_dish_tag_name";
    /**
     * The SETTING_BING_ fields all hold values that start with "setting_bind_", so the value
     * prefix, not the field prefix, is what gets matched.
     */
    public static final String SETTING_BING_FOLLOW = "setting_bind_follow";
    public static final String SETTING_BING_COMMENT = "setting_bind_comment";
    public static final String SETTING_BING_LIKE = "setting_bind_like";
    public static final String SETTING_BING_COLLECT = "setting_bind_collect";
    public static final String SETTING_BING_NOTICE_SHOW = "setting_bind_notice_show";
    public static final String USER_FANS = "user_fans";
    public static final String USER_FEATURES = "user_features";
    public static final String USER_LIST = "user_list";// 片段数据通用Key
    public static final String USER_LIST_STATE = "user_list_state";// 跟关注者相关的数据状态
    public static final String USER_FLAVORS = "user_flavors";
    public static final String USER_PASSWORD = "user_password";
    public static final String RECIPE_ID = "recipe_id";
    /**
     * The value is "favorite_button", which differs from the field name's spelling.
     */
    public static final String FAVORIYE_BUTTON = "favorite_button";
    /**
     * The value follows the field name as "business_share_type", whose spelling differs from the
     * field name.
     */
    public static final String BUINESS_SHARE_TYPE = "business_share_type";
    public static final String DIARY_PICTURE_BITMAP = "diary_picture_bitmap";
    public static final String DIARY_RECORD_ID = "diary_record_id";
    public static final String DIARY_RECORD_ACTION = "diary_record_action";

    // 广播
    /**
     * 点击消息栏读取主页内容为1条或0条
     */
    public static final String ACTION_HOME_UNREAD = "com.cyveren.yummydiary.Intent.ACTION_ACTION_HOME_UNREAD_NOTIFICATION";
    /**
     * 点击消息栏读取主页内容
     */
    public static final String ACTION_NEW_MESSAGE = "com.cyveren.yummydiary.Intent.ACTION_NEW_MESSAGE_NOTIFICATION";
    /**
     * 添加评论
     */
    public static final String ACTION_DIARY_LIST_ITEM_COMMENT = "com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT";
    /**
     * 关闭照片滤镜
     */
    public static final String ACTION_CLOSE_PHOTO_FILTER = "com.cyveren.yummydiary.Intent.CLOSE_PHOTO_FILTER";
    /**
     * 登陆
     */
    public static final String ACTION_USER_LOG_IN = "com.cyveren.yummydiary.Intent.USER_LOG_IN";
    /**
     * 登出
     */
    public static final String ACTION_USER_LOG_OUT = "com.cyveren.yummydiary.Intent.USER_LOG_OUT";
    /**
     * 删除日记
     */
    public static final String ACTION_DELETE_DIARY = "com.cyveren.yummydiary.Intent.DELETE_DEARY";

    /**
     * 显示日记分享控件
     */
    public static final String ACTION_SHOW_DIARY_SHARE_WIDGET = "com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET";

    /**
     * 上传开始
     */
    public static final String ACTION_UPLOAD_START = "com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START";

    /**
     * 上传日记文字内容成功后接受此广播
     */
    public static final String ACTION_UPLOAD_SUCCESS = "com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS";

    /**
     * 点击图片上传到日记
     */
    public static final String ACTION_CONFIRM_UPLOAD_DIARY = "action_confirm_upload_diary";

    /**
     * 上传失败的广播
     */
    public static final String ACTION_UPLOAD_FAILED = "com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED";

    /**
     * 正在上传图片到日记结束
     */
    public static final String ACTION_UPLOAD_IMAGE_SUCCESS = "com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS";

    /**
     * 开始上传图片到日记
     */
    public static final String ACTION_UPLOAD_IMAGE_START = "com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_START";

    /**
     * 上传日记到日记结束
     */
    public static final String ACTION_DIARY_UPLOAD_SUCCESS = "action_diary_upload_success";

    /**
     * 取消上传失败的任务
     */
    public static final String ACTION_CANCEL_UPLOAD_FAILED_TASK = "com.cyveren.yummydiary.Intent.ACTION_REFRESH_UPLOAD_STATE";

    /**
     * 工具栏 相机 相册 返回日记首页待上传
     */
    public static final String ACTION_UPLOAD = "action_upload";

    /**
     * 控制器
     */
    public static final String ACTION_GUIDE_FROM = "action_guide_from";
}
