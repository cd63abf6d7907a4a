/*
 * Reads the province and city tree from a raw JSON resource once, in the constructor, and keeps it
 * as provinces; both lists look up names in it by index. showCities refills the cityNames list
 * that cityAdapter wraps and remembers provinceIndex, so pickCity finds the tapped city within
 * that province. If the resource cannot be read or parsed, the tree is an empty array and the
 * popup opens with both lists empty. The listener is optional, and it is called only after the
 * popup has closed.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A popup with the provinces on the left and the cities of the chosen province on the right.
 * Tapping a city closes it and reports province and city with their ids (GB/T 2260 codes, from
 * raw/location_area).
 */
public class AreaPickerView {
	private OnPickCityListener onPickCityListener;
	private PopupWindow popupWindow;
	private JSONArray provinces;
	/**
	 * Province whose cities are showing; pickCity looks up the tapped city in this province, so
	 * showCities must set it before any city tap.
	 */
	private int provinceIndex;
	/**
	 * The adapter holds this same list object; showCities clears and refills it in place, because
	 * a new list would leave the adapter showing the old one.
	 */
	private ArrayList<String> cityNames = new ArrayList<String>();
	private ArrayAdapter<String> cityAdapter;

	public AreaPickerView(Context context) {
		ArrayList<String> provinceNames = new ArrayList<String>();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.location_area);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The whole resource is gathered first and then decoded as UTF-8 in one go, so a
			// multi-byte character split across two 4096-byte reads stays intact.
			provinces = new JSONArray(out.toString("UTF-8"));
			for (int i = 0; i < provinces.length(); i++) {
				provinceNames.add(provinces.getJSONObject(i).getString("name"));
			}
		} catch (Exception e) {
			Logger.w(e);
			// An empty tree keeps later lookups away from null; they throw instead and are logged.
			provinces = new JSONArray();
		}

		LinearLayout root = new LinearLayout(context);
		root.setBackgroundColor(Color.WHITE);
		ListView provinceList = new ListView(context);
		provinceList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, provinceNames));
		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCities(position);
			}
		});
		ListView cityList = new ListView(context);
		cityAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, cityNames);
		cityList.setAdapter(cityAdapter);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickCity(position);
			}
		});
		root.addView(provinceList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		root.addView(cityList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		// Full width and half the screen high; the last argument makes the popup focusable, so it
		// takes key input such as back.
		popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDisplayMetrics().heightPixels / 2, true);
		// With a background drawable set, the popup can close on an outside touch or the back key.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOutsideTouchable(true);
		// Fills the city list for the first province up front; with no provinces the lookup
		// throws, is logged, and the list stays empty.
		showCities(0);
	}

	private void showCities(int index) {
		provinceIndex = index;
		cityNames.clear();
		try {
			JSONArray cities = provinces.getJSONObject(index).getJSONArray("cities");
			for (int i = 0; i < cities.length(); i++) {
				cityNames.add(cities.getJSONObject(i).getString("name"));
			}
		} catch (Exception e) {
			Logger.w(e);
		}
		// Runs even after a failed lookup, so the cleared list shows as empty instead of keeping
		// old names.
		cityAdapter.notifyDataSetChanged();
	}

	private void pickCity(int index) {
		// Closed first, so the popup goes away even if the lookup below fails.
		popupWindow.dismiss();
		try {
			// Tapping row 2 after choosing province 5 reports the names and ids of provinces[5]
			// and of its cities[2].
			JSONObject province = provinces.getJSONObject(provinceIndex);
			JSONObject city = province.getJSONArray("cities").getJSONObject(index);
			if (onPickCityListener != null) {
				onPickCityListener.onPickCity(province.getString("name"), province.getInt("id"), city.getString("name"),
						city.getInt("id"));
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public void setOnPickCityListener(OnPickCityListener onPickCityListener) {
		this.onPickCityListener = onPickCityListener;
	}

	/**
	 * Shows the popup at the bottom of parent's window.
	 */
	public void show(View parent) {
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public interface OnPickCityListener {
		void onPickCity(String province, int provinceId, String city, int cityId);
	}
}
