/*
 * Parses the ad section of a server reply, taken from its "result" object, into one splash ad, one
 * recommendation and five carousel lists, each entry built from its JSON object through
 * ReflectionFactory. Expired ads are dropped while parsing, so callers only see live entries or
 * null. AdBean also keeps a per-day display count: showTimes adds shows for the current calendar
 * day, and isExceed compares that count with max_exp. isEffect tells whether an ad's start time
 * has passed.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsBean extends Bean {

	private static final long serialVersionUID = 8980069753124603423L;

	/**
	 * Null when the reply has no splash key, when its first entry is expired, or when building it
	 * failed.
	 */
	public AdBean splash;
	public RecommBean recomm;
	/**
	 * Each carousel list keeps the server order of its non-expired entries and stays empty when
	 * its key is absent.
	 */
	public ArrayList<AdBean> carousel_home = new ArrayList<AdBean>();
	public ArrayList<AdBean> carousel_list = new ArrayList<AdBean>();
	public ArrayList<AdBean> carousel_detail = new ArrayList<AdBean>();
	public ArrayList<AdBean> carousel_cate = new ArrayList<AdBean>();
	public ArrayList<AdBean> carousel_dishes = new ArrayList<AdBean>();

	@Override
	protected void onParseJson(JSONObject Json) throws Exception {

		// Throws when there is no "result" object, which aborts the whole parse before any field
		// is set.
		JSONObject result = Json.getJSONObject("result");
		// A failure in splash or recomm is logged and swallowed without skipping the other. Failures
		// in the carousel loops below are not caught here.
		try {
			if (result.has("splash")) {
				// Only the first element of the array is used; an empty array throws and is caught
				// below, leaving splash null.
				splash = (AdBean) ReflectionFactory.create(result.getJSONArray("splash").getJSONObject(0), AdBean.class);
				if (splash.isExpire()) {
					splash = null;
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}

		try {
			if (result.has("recomm")) {
				recomm = (RecommBean) ReflectionFactory.create(result.getJSONArray("recomm").getJSONObject(0), RecommBean.class);
				if (recomm.isExpire()) {
					recomm = null;
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}

		// Each carousel loop skips expired entries; a malformed entry throws out of onParseJson,
		// so later carousels stay empty while earlier ones keep what was already added.
		if (result.has("carousel_home")) {
			JSONArray carouselHome = result.getJSONArray("carousel_home");
			for (int i = 0; i < carouselHome.length(); i++) {
				JSONObject tag = carouselHome.getJSONObject(i);
				AdBean carousel = (AdBean) ReflectionFactory.create(tag, AdBean.class);
				if (!carousel.isExpire()) {
					carousel_home.add(carousel);
				}
			}
		}
		if (result.has("carousel_list")) {
			JSONArray carouselList = result.getJSONArray("carousel_list");
			for (int i = 0; i < carouselList.length(); i++) {
				JSONObject tag = carouselList.getJSONObject(i);
				AdBean carousel = (AdBean) ReflectionFactory.create(tag, AdBean.class);
				if (!carousel.isExpire()) {
					carousel_list.add(carousel);
				}
			}
		}
		if (result.has("carousel_detail")) {
			JSONArray carouselDetail = result.getJSONArray("carousel_detail");
			for (int i = 0; i < carouselDetail.length(); i++) {
				JSONObject tag = carouselDetail.getJSONObject(i);
				AdBean carousel = (AdBean) ReflectionFactory.create(tag, AdBean.class);
				if (!carousel.isExpire()) {
					carousel_detail.add(carousel);
				}
			}
		}
		if (result.has("carousel_cate")) {
			JSONArray carouselCate = result.getJSONArray("carousel_cate");
			for (int i = 0; i < carouselCate.length(); i++) {
				JSONObject tag = carouselCate.getJSONObject(i);
				AdBean carousel = (AdBean) ReflectionFactory.create(tag, AdBean.class);
				if (!carousel.isExpire()) {
					carousel_cate.add(carousel);
				}
			}
		}
		if (result.has("carousel_dishes")) {
			JSONArray carouselDishes = result.getJSONArray("carousel_dishes");
			for (int i = 0; i < carouselDishes.length(); i++) {
				JSONObject tag = carouselDishes.getJSONObject(i);
				AdBean carousel = (AdBean) ReflectionFactory.create(tag, AdBean.class);
				if (!carousel.isExpire()) {
					carousel_dishes.add(carousel);
				}
			}
		}
	}

	public static class AdBean extends Bean {
		private static final long serialVersionUID = -4368173148637651790L;
		public int id;
		public String thumb_url;
		public String image_url;
		public String jump_url;
		public long duration;
		public String title;
		public String des;
		public String expire_date;
		public String effect_date;
		public int max_exp;

		/**
		 * Day of the last recorded show in yyyy-MM-dd form, and the number of shows counted on
		 * that day.
		 */
		public String showDate;
		public int d_exp = 0;

		@Override
		protected void onParseJson(JSONObject jsonNode) throws Exception {
			super.onParseJson(jsonNode);
		}

		/**
		 * 是否过期
		 * 
		 * @return
		 */
		public boolean isExpire() {
			// An empty expire_date means the ad never expires; a value that does not match
			// yyyy-MM-dd HH:mm:ss is logged and the ad counts as expired, so the parser drops it.
			if (Tools.isEmptyString(expire_date)) {
				return false;
			}
			Date destDate = null;
			SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			try {
				destDate = formatDay.parse(expire_date);
				return System.currentTimeMillis() > destDate.getTime();
			} catch (ParseException e) {
				Logger.w(e);
			}
			return true;
		}

		/**
		 * 是否生效
		 * 
		 * @return
		 */
		public boolean isEffect() {
			// An empty effect_date counts as already in effect, and an unparsable one falls
			// through to the same answer, the opposite fallback from isExpire.
			if (Tools.isEmptyString(effect_date)) {
				return true;
			}
			Date destDate = null;
			SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			try {
				destDate = formatDay.parse(effect_date);
				// The ad is in effect only once the current time is strictly after the start time.
				return System.currentTimeMillis() > destDate.getTime();
			} catch (ParseException e) {
				Logger.w(e);
			}
			return true;
		}

		/**
		 * 是否过多
		 * 
		 * @return
		 */
		public boolean isExceed() {
			// A max_exp of zero or less means there is no cap; with max_exp 3, a d_exp of 3
			// already counts as exceeded.
			return max_exp > 0 && d_exp >= max_exp;
		}

		public void showTimes(int times) {
			Date curDate = Calendar.getInstance().getTime();
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			String today = dt.format(curDate);
			// Counts per calendar day: the first call or a call on the same day adds times, and a
			// new day restarts the count at times. For example, showDate yesterday with d_exp 5,
			// then showTimes(2), gives showDate today and d_exp 2.
			if (Tools.isEmptyString(showDate)) {
				showDate = today;
				d_exp += times;
			} else if (!showDate.equals(today)) {
				showDate = today;
				d_exp = times;
			} else {
				d_exp += times;
			}
		}
	}

	/**
	 * Has the same fields and expiry rules as AdBean, plus pos, and hands parsing unchanged to
	 * AdBean.
	 */
	public static class RecommBean extends AdBean {
		private static final long serialVersionUID = -2817481407738560701L;
		public int pos;

		@Override
		protected void onParseJson(JSONObject Json) throws Exception {
			super.onParseJson(Json);
		}
	}
}
