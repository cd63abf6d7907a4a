/*
 * Shows a list of cities fetched from the web API and lets the user pick one. The last chosen id
 * is read from SharePersistent and its row is shown with a check mark. Tapping a row saves that
 * city's id as the new last choice and returns its CityBean to the calling activity in the
 * "chose_city" result extra. A progress indicator is shown before the request and dismissed in
 * both callbacks.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.CityBeans;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

public class ChoseCities extends BaseActivity {

	private static final String KEY_LAST_CHOSE_CITY = "last_chose_city";
	private ListView listView;
	private CityBeans cities;
	/**
	 * Reads cities directly, so its count stays 0 until the request succeeds.
	 */
	private BaseAdapter baseAdapter;
	private String lastCityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_chose_cities);

		TitleBar title = ((TitleBar) findViewById(R.id.title_bar));
		title.showBackView(context);

		TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		centerView.setText("选择城市");
		title.addLeftView(centerView);

		lastCityId = SharePersistent.getInstance()
				.getPerference(getApplicationContext(), KEY_LAST_CHOSE_CITY);

		// With no saved choice, or a saved "0", city id "1" gets the check mark.
		if (Tools.isEmptyString(lastCityId) || lastCityId.equals("0")) lastCityId = "1";

		baseAdapter = new BaseAdapter() {
			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				if (view == null) {
					view = View.inflate(getApplicationContext(), R.layout.v_chose_city_item, null);
				}
				CityBeans.CityBean city = cities.cities.get(i);
				TextView text = (TextView) view.findViewById(R.id.name);
				text.setText(city.city);
				// Both branches set visibility because recycled rows keep the check state of the
				// city they showed before.
				if (city.id.equals(lastCityId)) {
					ImageView checkView = (ImageView) view.findViewById(R.id.check);
					checkView.setVisibility(View.VISIBLE);
					checkView.setImageResource(R.drawable.popup_order_select);
				} else {
					view.findViewById(R.id.check).setVisibility(View.GONE);
				}
				return view;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public Object getItem(int i) {
				return null;
			}

			@Override
			public int getCount() {
				return cities == null ? 0 : cities.cities.size();
			}
		};

		listView = (ListView) findViewById(R.id.cities_list);
		listView.setAdapter(baseAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// List positions map one-to-one onto cities.cities, so the row index selects the
				// tapped city.
				CityBeans.CityBean cityBean = cities.cities.get(i);
				SharePersistent.getInstance()
						.savePerference(getApplicationContext(), KEY_LAST_CHOSE_CITY,
								cityBean.id);
				Intent intent = new Intent(context, ChoseDistricts.class);
				intent.putExtra("chose_city", cityBean);
				// The intent is used only to carry the chosen city back as result data.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Common.showProgress(context, false);
		request();
	}

	private void request() {
		Protocol protocol = WebAPI.getCities(getApplicationContext());
		protocol.startTrans(new Protocol.OnJsonProtocolResult(CityBeans.class) {
			@Override
			public void onResult(Bean bean) {
				// cities is assigned on the UI thread together with the adapter refresh.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cities = (CityBeans) bean;
						baseAdapter.notifyDataSetChanged();
						Common.dismissProgress();
					}
				});
			}

			@Override
			public void onException(Exception e) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// cities is still null on failure, so the list stays empty.
						baseAdapter.notifyDataSetChanged();
						Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
						Common.dismissProgress();
					}
				});
			}
		});
	}

	@Override
	public void free() {
		// Empties the fetched list; the null check covers a request that never succeeded.
		if (cities != null) cities.cities.clear();
	}
}
