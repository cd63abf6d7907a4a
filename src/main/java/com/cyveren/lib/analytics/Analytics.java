/*
 * Records app usage events as AnalyticsBean objects, each saved through an
 * AddupAnalyticsRepository whose directory is chosen by the event type. Activity and fragment
 * lifecycle hooks log a page-reference event with data1 set to 1 on resume and 2 on pause, and on
 * pause also log the dwell time in seconds, measured from static resume timestamps. onResume also
 * moves queued HTTP timing records into storage on a background thread and starts SendLogData when
 * 15 minutes have passed since the stored time stamp. onUpload gathers stored beans into a
 * JSONArray, and onDelete clears the same directories.
 */
package com.cyveren.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.cyveren.lib.net.HttpSpeedMonitor;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.CyverenWebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {
	private static final String TIME_STAMP_KEY = "analytics_send_time_stamp";
	/**
	 * Set on the first onResume. The ad store path in onDelete and getAdStat is built from it, so
	 * those rely on an earlier onResume.
	 */
	private static String ANALYTICS_PATH;
	public static final int PAGE_REFERENCE = 37;
	public static final int TYPE_AD = 1;
	public static final int TYPE_APP_PUSH = 3;
	public static final int TYPE_APP_START = 4;
	public static final int TYPE_FOCUS_IMAGE = 5;
	public static final int TYPE_HOT_DISHES_ENTRY = 6;
	public static final int TYPE_RECOMMEND_ENTRY = 7;
	public static final int TYPE_HOT_INGREDIENTS_ENTRY = 8;
	public static final int TYPE_HOT_KEYWORDS = 9;
	public static final int TYPE_RECIPE_CATALOG_ENTRY = 10;
	public static final int TYPE_PAGE_DETENTION_TIME = 24;
	public static final int TYPE_HOT_DISHES_CLICK = 12;
	public static final int TYPE_RECOMMEND_CLICK = 13;
	public static final int TYPE_RECOMMEND_SHAKE = 14;
	public static final int TYPE_RECIPE_BACK = 15;
	public static final int TYPE_RECIPE_CLICK = 16;
	public static final int TYPE_RECIPE_COMMENT = 17;
	public static final int TYPE_COMMENTS_ADD = 18;
	public static final int TYPE_DISHLIST_CLICK = 19;
	public static final int TYPE_DISHLIST_BACK = 20;
	public static final int TYPE_RECIPE_STEP_REMAIN_TIME = 21;
	public static final int TYPE_BIND_APP_INSTALL = 22;
	public static final int TYPE_YOUDAO_OPEN = 23;
	public static final int TYPE_HOME_SEARCH = 25;
	public static final int TYPE_HOME_TABBAR = 26;
	public static final int TYPE_RECIPE_LIST_SOURCE = 27;
	public static final int TYPE_RECIPE_DETAIL_SOURCE = 28;
	public static final int TYPE_RECIPE_STEP_MODEL_CLICK = 29;
	public static final int TYPE_CREATE_DISH_SOURCE = 30;
	public static final int TYPE_JSON_HTTP_MONITOR = 31;
	public static final int TYPE_IMAGE_HTTP_MONITOR = 32;
	public static final int TYPE_LOGIN_SOURCE = 33;
	public static final int TYPE_REGIST_SOURCE = 34;
	public static final int TYPE_REGIST_RESULT = 35;
	public static final int TYPE_MALL_HEADLINE = 36;
	public static final int TYPE_DIARY_ALL_DIARES_LIST_ITEM_CLICK = 38;
	public static final int TYPE_NAVIGATION_TAB_CLICK = 39;
	public static final int TYPE_RESTAURANT_SEARCH = 40;
	public static final int TYPE_UPLOAD_DIARY = 41;
	public static final int TYPE_MINE_NAVIGATION = 42;
	public static final int TYPE_USERINFO = 43;
	/**
	 * Lists the type directories that onUpload reads and onDelete clears. Events saved under a
	 * type not listed here, such as TYPE_USERINFO, are written but not read by these two methods.
	 */
	private static final int[] TYPE = { TYPE_APP_START, TYPE_FOCUS_IMAGE,
			TYPE_HOT_DISHES_ENTRY, TYPE_HOT_INGREDIENTS_ENTRY,
			TYPE_RECOMMEND_ENTRY, TYPE_HOT_KEYWORDS, TYPE_RECIPE_CATALOG_ENTRY,
			TYPE_PAGE_DETENTION_TIME, TYPE_HOT_DISHES_CLICK, TYPE_RECOMMEND_CLICK,
			TYPE_RECOMMEND_SHAKE, TYPE_RECIPE_BACK, TYPE_RECIPE_CLICK,
			TYPE_RECIPE_COMMENT, TYPE_COMMENTS_ADD, TYPE_DISHLIST_CLICK,
			TYPE_DISHLIST_BACK, TYPE_RECIPE_STEP_REMAIN_TIME, TYPE_BIND_APP_INSTALL, TYPE_YOUDAO_OPEN,
			TYPE_HOME_SEARCH, TYPE_HOME_TABBAR, TYPE_RECIPE_LIST_SOURCE, TYPE_RECIPE_DETAIL_SOURCE,
			TYPE_RECIPE_STEP_MODEL_CLICK, TYPE_CREATE_DISH_SOURCE, TYPE_JSON_HTTP_MONITOR, TYPE_IMAGE_HTTP_MONITOR,
			TYPE_LOGIN_SOURCE, TYPE_REGIST_SOURCE, PAGE_REFERENCE,
			TYPE_DIARY_ALL_DIARES_LIST_ITEM_CLICK };
	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	private static final int PAST_TIME = 15 * 60 * 1000;
	private static long activityResumeTime;
	private static long fragmentResumeTime;
	/**
	 * Set while the recording thread runs, so a second onResume does not start another thread.
	 */
	private static volatile boolean isRecord = false;

	public static void onResume(Activity activity) {
		activityResumeTime = System.currentTimeMillis();
		// The item id is the hash of the activity's simple class name, which also goes in data4 so
		// the page can be read back.
		onEvent(activity, PAGE_REFERENCE,
				activity.getClass().getSimpleName().hashCode(), 1, 0, 0,
				activity.getClass().getSimpleName());
		if ((Tools.isEmptyString(ANALYTICS_PATH))) {
			ANALYTICS_PATH = Environment.getExternalStorageDirectory()
					+ "/recipeapp/" + activity.getPackageName() + "/ANALYTICS/";
		}
		// A missing or unparsable stored stamp leaves lgTimelong at 0, which sends at once.
		String lgTime = SharePersistent.getInstance().getPerference(activity,
				TIME_STAMP_KEY);
		long lgTimelong = 0;
		long nowTime = System.currentTimeMillis();
		try {
			if (!Tools.isEmptyString(lgTime)) {
				lgTimelong = Long.parseLong(lgTime);
			}
		} catch (Exception e) {
		}

		Logger.e("now - lastTime : " + (nowTime - lgTimelong));
		recordHttpRecords(activity.getApplicationContext());
		// Example: a stamp saved 10 minutes ago gives 600000 ms, below 900000, so nothing is sent.
		// At 15 minutes or more, the new time is stored before sending starts.
		if (lgTimelong == 0 || nowTime - lgTimelong >= PAST_TIME) {
			SharePersistent.getInstance().savePerference(activity,
					TIME_STAMP_KEY, "" + nowTime);
			sendLog(activity.getApplicationContext());
		}
	}

	private static void sendLog(Context context) {
		SendLogData.getInstance().start(context);
	}

	public static void onPause(Activity activity) {
		long pauseTime = System.currentTimeMillis();
		// Uses the last resume of any activity, as activityResumeTime is one static field. For
		// example, 65400 ms is logged as 65 seconds.
		long time = pauseTime - activityResumeTime;
		onEvent(activity, TYPE_PAGE_DETENTION_TIME, activity.getClass()
				.getSimpleName().hashCode(), (int) (time / 1000), 0, 0,
				activity.getClass().getSimpleName());
		onEvent(activity, PAGE_REFERENCE, activity.getClass().getSimpleName()
				.hashCode(), 2, 0, 0, activity.getClass().getSimpleName());
	}

	/**
	 * Fragment events are keyed by the context's class name, the same way as the activity hooks,
	 * and share one static fragmentResumeTime.
	 */
	public static void onFragmentResume(Context context, Fragment fragment) {
		fragmentResumeTime = System.currentTimeMillis();
		onEvent(context, PAGE_REFERENCE,
				context.getClass().getSimpleName().hashCode(), 1, 0, 0,
				context.getClass().getSimpleName());
	}

	public static void onFragmentPause(Context context, Fragment fragment) {
		long pauseTime = System.currentTimeMillis();
		long time = pauseTime - fragmentResumeTime;
		onEvent(context, TYPE_PAGE_DETENTION_TIME, context.getClass()
				.getSimpleName().hashCode(), (int) (time / 1000), 0, 0,
				context.getClass().getSimpleName());
		onEvent(context, PAGE_REFERENCE, context.getClass().getSimpleName()
				.hashCode(), 2, 0, 0, context.getClass().getSimpleName());
	}

	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the default locale, with a new formatter
	 * per call.
	 */
	private static String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Copies the shared HttpSpeedMonitor list so it can be iterated while other code adds to the
	 * original. Each record is then stored as a JSON string in data4 of a monitor-type bean.
	 */
	private static void recordHttpRecords(final Context context) {
		if (!isRecord) {
			isRecord = true;
			new Thread() {
				public void run() {
					try {
						isRecord = true;
						ArrayList<HttpSpeedMonitor> records = new ArrayList<HttpSpeedMonitor>();
						records.addAll(HttpSpeedMonitor.speedMonitors);
						int count = 0;
						for (HttpSpeedMonitor m : records) {
							try {
								// past this many records the rest are dropped
								if (count <= 300) {
									AnalyticsBean analyticsBean = new AnalyticsBean();
									analyticsBean.ver = CyverenWebAPI.versionName;
									JSONObject obj = new JSONObject();
									// Phase durations are differences of the monitor's timestamps:
									// connect minus start, received minus connected, and JSON
									// handled minus received.
									obj.put("c_t", m.connectedTime - m.startTime);
									obj.put("r_t", m.receivedTime
											- m.connectedTime);
									obj.put("f_t", m.handleJSONTime
											- m.receivedTime);
									obj.put("err", m.exception);
									obj.put("ok", m.success);
									obj.put("n_t", m.netType);
									obj.put("url", m.url);
									// Requests to the API hosts count as JSON monitoring. Every
									// other URL is filed as image monitoring.
									if (m.url.contains("api.recipeapp.example")
											|| m.url.contains("api.devrecipeapp.example")) {
										analyticsBean.type = TYPE_JSON_HTTP_MONITOR;
									} else {
										analyticsBean.type = TYPE_IMAGE_HTTP_MONITOR;
									}
									analyticsBean.item_id = 0;
									analyticsBean.time = getTime();
									analyticsBean.data1 = 0;
									analyticsBean.data2 = 0;
									analyticsBean.data3 = 0;
									analyticsBean.data4 = obj.toString();
									Logger.e(analyticsBean.data4);
									save(context, analyticsBean);
									count++;
								} else {
									// Once 301 records (count 0 through 300) are saved, the shared
									// list is emptied and the loop stops.
									HttpSpeedMonitor.speedMonitors.clear();
									break;
								}
							} catch (Exception exception) {
								Logger.w(exception);
							} finally {
								// Each handled record, saved or failed, leaves the shared list so
								// the next run does not store it again.
								synchronized (HttpSpeedMonitor.speedMonitors) {
									HttpSpeedMonitor.speedMonitors.remove(m);
								}
							}
						}
						records.clear();
						isRecord = false;
					} catch (Exception e) {
						Logger.w(e);
					}
				};
			}.start();
		}

	}

	/**
	 * Fills a bean with the current formatted time and app version, then saves it under its type's
	 * directory. Failures are logged, not thrown.
	 */
	public static void onEvent(Context context, int type, int id, int data1,
			int data2, int data3, String data4) {
		try {
			AnalyticsBean analyticsBean = new AnalyticsBean();
			analyticsBean.type = type;
			analyticsBean.item_id = id;
			analyticsBean.time = getTime();
			analyticsBean.data1 = data1;
			analyticsBean.data2 = data2;
			analyticsBean.data3 = data3;
			analyticsBean.data4 = data4;
			analyticsBean.ver = CyverenWebAPI.versionName;
			save(context, analyticsBean);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Ad beans come first, then each type in TYPE order. Null beans and beans whose toJSON returns
	 * null are skipped, and stored data is left in place.
	 */
	public static JSONArray onUpload(Context context) {
		ArrayList<AnalyticsBean> beans = new ArrayList<AnalyticsBean>();
		beans.addAll(getAdStat(context));
		for (int i = 0; i < TYPE.length; i++) {
			AddupAnalyticsRepository repository = new AddupAnalyticsRepository(
					context, TYPE[i]);
			beans.addAll(repository.getBeans(context));
		}
		JSONArray jsonArray = new JSONArray();
		for (AnalyticsBean b : beans) {
			if (b != null) {
				JSONObject jsonObject = b.toJSON();
				if (jsonObject != null) {
					jsonArray.put(jsonObject);
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Clears the ad store and every TYPE directory, the same set that onUpload reads.
	 */
	public static void onDelete(Context context) {
		String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/1/";
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context,
				AD_ANALYTICS_PATH);
		repository.removeAll();
		for (int i = 0; i < TYPE.length; i++) {
			AddupAnalyticsRepository r = new AddupAnalyticsRepository(context,
					TYPE[i]);
			r.removeAll();
		}
	}

	/**
	 * Opens a new repository per call, so every event goes through the plain time-keyed save
	 * rather than saveOld.
	 */
	private static void save(Context context, AnalyticsBean analyticsBean) {
		AddupAnalyticsRepository r = new AddupAnalyticsRepository(context,
				analyticsBean.type);
		r.save(analyticsBean);
	}

	private static boolean[] getIncre(int type) {
		boolean[] isIncre = new boolean[3];
		switch (type) {
		case TYPE_PAGE_DETENTION_TIME:
		case TYPE_RECIPE_STEP_REMAIN_TIME:
		case TYPE_RECIPE_LIST_SOURCE:
		case TYPE_RECIPE_DETAIL_SOURCE:
		case TYPE_IMAGE_HTTP_MONITOR:
		case TYPE_JSON_HTTP_MONITOR:
			isIncre[1] = false;
			break;
		default:
			isIncre[1] = true;
			break;
		}
		return isIncre;
	}

	private static void saveAdStat(Context context, AnalyticsBean analyticsBean) {
		String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/1/";
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context,
				AD_ANALYTICS_PATH);
		repository.save(analyticsBean);
	}

	private static ArrayList<AnalyticsBean> getAdStat(Context context) {
		String AD_ANALYTICS_PATH = ANALYTICS_PATH + "/1/";
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context,
				AD_ANALYTICS_PATH);
		ArrayList<AnalyticsBean> beans = repository.getBeans(context);
		return beans;
	}

}
