/*
 * Lets the user pick a district of a city and returns it as this activity's result. The city is
 * read from a repository entry under external storage; if that fails, a default city with id "1"
 * is used. WebAPI.getDistricts is called with the city id, and its callbacks move to the UI thread
 * to store the result and refresh the list. Tapping a row saves its id as the last choice, adds
 * the city id and name to the district, and finishes with it under "chose_district". Tapping the
 * current-city row opens ChoseCities; the returned city is stored, and refresh clears the list and
 * fetches again.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.CityBeans;
import com.cyveren.yummydiary.bean.Districts;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

public class ChoseDistricts extends BaseActivity {

	/**
	 * Replaced in onActivityResult; its id is parsed as an int on row click, so it must hold
	 * digits.
	 */
	private CityBeans.CityBean city;
	private BaseAdapter baseAdapter;
	/**
	 * Null until the first successful response and set back to null by refresh; getCount treats
	 * null as an empty list.
	 */
	private Districts districts;
	private final int REQUEST_CODE_CHOSE_CITY = 10123;
	private ListView listView;
	/**
	 * Compared as a string with each district id to show the check mark; if nothing was saved, no
	 * row matches.
	 */
	private String lastDistrictId;
	private final String KEY_LAST_CHOSE_DISTRICT = "last_chose_district"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_chose_districts);
		// 初始化默认city
		Repository repository = new Repository(Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/diary/city/");
		try {
			// A failed read is only logged, leaving city null so the default below applies.
			city = (CityBeans.CityBean) repository.getEntry("chose_city");
		} catch (Exception e) {
			Logger.w(e);
		}
		if (city == null) {
			city = new CityBeans.CityBean();
			city.city = "北京";
			city.id = "1";
		}

		TitleBar title = (TitleBar) findViewById(R.id.title_bar);
		title.showBackView(context);
		TextView centerView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		centerView.setText("选择商圈");
		title.addLeftView(centerView);

		// Read before the adapter is built so the first getView calls can mark the previous
		// choice.
		lastDistrictId = SharePersistent.getInstance().getPerference(getApplicationContext(), KEY_LAST_CHOSE_DISTRICT);

		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Rows are reused, so both branches below set the check view's visibility,
				// otherwise a reused row could keep a stale mark.
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(), R.layout.v_chose_city_item, null);
				}
				Districts.District district = districts.districts.get(position);

				TextView text = (TextView) convertView.findViewById(R.id.name);
				text.setText(district.name);
				if (String.valueOf(district.id).equals(lastDistrictId)) {
					ImageView checkView = (ImageView) convertView.findViewById(R.id.check);
					checkView.setVisibility(View.VISIBLE);
					checkView.setImageResource(R.drawable.popup_order_select);
				} else {
					convertView.findViewById(R.id.check).setVisibility(View.GONE);
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// Returns zero while a request is pending, so getView is never asked to index a
				// null list.
				return districts == null ? 0 : districts.districts.size();
			}
		};
		listView = (ListView) findViewById(R.id.cities_list);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Districts.District district = districts.districts.get(position);
				SharePersistent.getInstance().savePerference(getApplicationContext(), KEY_LAST_CHOSE_DISTRICT, ""+district.id);
				Intent intent = new Intent();
				// For the default id "1" this gives 1; an id that is not a number throws
				// NumberFormatException here.
				district.city_id = Integer.parseInt(city.id);
				district.city_name = city.city;
				intent.putExtra("chose_district", district);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		View currentCityItem = findViewById(R.id.current_city_item);
		TextView text = (TextView) currentCityItem.findViewById(R.id.name);
		text.setText(city.city);
		currentCityItem.findViewById(R.id.check).setVisibility(View.VISIBLE);
		currentCityItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChoseCities.class);
				startActivityForResult(intent, REQUEST_CODE_CHOSE_CITY);
			}
		});
		// Both request callbacks dismiss this progress, whether the fetch succeeds or fails.
		Common.showProgress(context, false);
		request();
	}

	/**
	 * Repeats the current-city setup from onCreate for the new city, then empties the list so the
	 * old city's districts are not shown while the new ones load.
	 */
	private void refresh() {
		View currentCityItem = findViewById(R.id.current_city_item);
		TextView text = (TextView) currentCityItem.findViewById(R.id.name);
		text.setText(city.city);
		currentCityItem.findViewById(R.id.check).setVisibility(View.VISIBLE);
		currentCityItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChoseCities.class);
				startActivityForResult(intent, REQUEST_CODE_CHOSE_CITY);
			}
		});
		districts = null;
		baseAdapter.notifyDataSetChanged();
		Common.showProgress(context, false);
		request();
	}

	private void request() {
		Protocol protocol = WebAPI.getDistricts(getApplicationContext(), city.id);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(Districts.class) {
			@Override
			public void onResult(Bean bean) {
				// The adapter and its views are changed on the UI thread through runOnUiThread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						districts = (Districts) bean;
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
						// On failure districts is left as it was, which after refresh is null, so
						// the list stays empty.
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
		if (districts != null)
			districts.districts.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled city pick leaves the current city and list unchanged.
		if (requestCode == REQUEST_CODE_CHOSE_CITY && resultCode == RESULT_OK) {
			city = (CityBeans.CityBean) data.getSerializableExtra("chose_city");

			Repository repository = new Repository(Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/diary/city/");
			// Saved so the next onCreate starts with this city instead of the default.
			repository.addEntry("chose_city", city);
			refresh();
		}
	}
}
