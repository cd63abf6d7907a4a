/*
 * Holds dish data as a list of RestaurantFeatureDishesBean groups, each with a string t and a list
 * of RestaurantDishBean entries. None of the three onParseJson methods reads its JSON, so the
 * public fields keep their initial values unless other code assigns them.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONObject;

public class RestaurantDishesBean extends Bean {

	private static final long serialVersionUID = 8273356783868069819L;

	public ArrayList<RestaurantFeatureDishesBean> dishes = new ArrayList<RestaurantFeatureDishesBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
	}

	public static class RestaurantFeatureDishesBean extends Bean {

		private static final long serialVersionUID = -5514562785291745287L;

		public String t;
		/**
		 * Starts as an empty list, so code that adds to it needs no null check.
		 */
		public ArrayList<RestaurantDishBean> ts = new ArrayList<RestaurantDishesBean.RestaurantDishBean>();

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
		}
	}

	public static class RestaurantDishBean extends Bean {

		private static final long serialVersionUID = 5877275872149063173L;

		public String t;

		@Override
		protected void onParseJson(JSONObject result) throws Exception {
		}

	}
}
