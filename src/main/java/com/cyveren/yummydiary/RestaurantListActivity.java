/*
 * Shows a paged list of restaurants matching a search keyword and lets the user narrow it by
 * radius around the cached location, or by a city district, and re-sort it by distance or price.
 * Whether a district arrived in the launch extras decides the mode: without one the left header
 * opens a radius popup, with one it opens a district popup backed by a separately fetched district
 * list. Every filter or sort change clears the shared merchants list and calls requestByCity,
 * which uses the list's size as the page offset and appends results on the UI thread through the
 * handler. Empty and failed results swap the list for a message with a button to widen the search
 * or to add a restaurant.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.CityBeans;
import com.cyveren.yummydiary.bean.Districts;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.common.LocationTool;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.Serializable;
import java.util.ArrayList;

public class RestaurantListActivity extends BaseActivity
{
	private BaseAdapter baseAdapter;
	private ListView listView;
	private PopupWindow distanceMenuPopup;
	private PopupWindow sortMenuPopup;
	private PopupWindow districtsMenuPopup;
	private Protocol getLocationsProtocol;
	private Protocol getDistrictsProtocol;
	private BaseAdapter districtsAdapter;
	private LinearLayout no_reataurantLayout;
	private NetWorkView footer;
	
	private Button createBtn;
	private Button searchCityBtn;
	private TextView no_reataurantText;
	private LinearLayout leftLayout;
	private TextView leftTextView;
	
	private LinearLayout rightLayout;
	private TextView rightTextView;
	/**
	 * These four distance arrays and DISTANCE_VIEW are parallel and indexed by distanceIndex; the
	 * last slot is the whole-city choice with radius -1, and code elsewhere tests for it as
	 * DISTANCE_TEXT.length - 1.
	 */
	private final String DISTANCE_TEXT[] = { "500m", "1km", "2km", "5km", "全城" };
	private final static int DISTANCE_VALUES[] = { 500, 1000, 2000, 5000, -1 };
	private final int DISTANCE_LAYOUT_RID[] = { R.id.distance1_layout, R.id.distance2_layout, R.id.distance3_layout, R.id.distance4_layout, R.id.distance5_layout };
	private final int DISTANCE_IMAGE_RID[] = { R.id.distance1_image, R.id.distance2_image, R.id.distance3_image, R.id.distance4_image, R.id.distance5_image };
	private final DistanceLayoutViewHolder DISTANCE_VIEW[] = new DistanceLayoutViewHolder[DISTANCE_VALUES.length];

	/**
	 * SORT_TEXT, SORT_LAYOUT_RID, SORT_IMAGE_RID and SORT_VIEW are parallel; the click handler
	 * maps index 0 to distance ascending, 1 to price ascending and 2 to price descending.
	 */
	private final static String SORT_TEXT[] = { "距离最近", "人均低至高", "人均高至低" };
	private final int SORT_LAYOUT_RID[] = { R.id.sort1, R.id.sort3, R.id.sort4 };
	private final int SORT_IMAGE_RID[] = { R.id.sort1_arrow, R.id.sort3_arrow, R.id.sort4_arrow };
	private final SortLayoutViewHolder SORT_VIEW[] = new SortLayoutViewHolder[SORT_TEXT.length];

	/**
	 * Supplies the city id for requests in district mode; loaded or defaulted in
	 * initPopupViewDistricts, so it is set before the first request.
	 */
	private CityBeans.CityBean cityBean;
	private Districts districts;
	/**
	 * Non-null means district mode: requests send this district's id with radius 0 instead of a
	 * radius from DISTANCE_VALUES.
	 */
	private Districts.District selectDistrict;
	private AutoLoadListScrollListener scrollListener;
	/**
	 * Both the page size sent to the server and the threshold for "no more pages": a reply shorter
	 * than this removes the footer.
	 */
	private final int SEARCH_PAGE_SIZE = 7;
	private final int ORDER_DISTANCE = 0;
	private final int ORDER_PRICE = 2;
	private final int ORDER_ASCENDING = 0;
	private final int ORDER_DESCENDING = 1;
	/**
	 * order and sort keep the field default 0 (distance, ascending) when the intent carries no
	 * extras.
	 */
	private int order, sort, screenWidth;
	
	/**
	 * Starts at 0, the 500 m radius, matching the header text set in initPopupViewSort.
	 */
	private int distanceIndex = 0;
	
	private String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_restaurant_list);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// Mode is fixed from the launch extras; a district entry switches to district mode with
		// price ascending, matching SORT_VIEW index 1 checked later.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			if(bundle.containsKey("keyword"))
				keyword = bundle.getString("keyword");
			if (bundle.containsKey("chose_district")) {
				// 按人均排序
				selectDistrict = (Districts.District) bundle.getSerializable("chose_district");
				order = ORDER_PRICE;
				sort = ORDER_ASCENDING;
			} else {
				// 按距离排序
				selectDistrict = null;
				order = ORDER_DISTANCE;
				sort = ORDER_ASCENDING;
			}
		}
		
		// Must run before requestByCity, which uses listView, footer, scrollListener and, in
		// district mode, cityBean, all created here.
		initUI();
		
		requestByCity(keyword, true);
		
		// In district mode the district list is fetched up front so the popup already has entries
		// when first opened.
		if (selectDistrict != null)
			requestDistricts();
	}

	private void initUI() {
		final TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		final TextView leftView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		leftView.setText(keyword);
		titleBar.addLeftView(leftView);
		
		no_reataurantLayout = (LinearLayout) findViewById(R.id.no_restaurant_layout);
		no_reataurantText = (TextView) findViewById(R.id.no_restaurant_text);
		searchCityBtn = (Button) findViewById(R.id.btn_search_city);
		// Widens a fruitless radius search to the whole city: moves the checkmark to the last
		// distance row, updates the header and searches again.
		searchCityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setVisibility(View.VISIBLE);
				no_reataurantLayout.setVisibility(View.GONE);

				// At most one checkmark is visible at a time, so the loop stops after clearing the
				// first one found.
				for(int i = 0;i < DISTANCE_VIEW.length;i++) {
					if(DISTANCE_VIEW[i].selectedView.getVisibility() == View.VISIBLE) {
						DISTANCE_VIEW[i].selectedView.setVisibility(View.GONE);
						break;
					}
				}
				
				final int index = DISTANCE_TEXT.length - 1;
				DISTANCE_VIEW[index].selectedView.setVisibility(View.VISIBLE);
				distanceIndex = index;
				leftTextView.setText(DISTANCE_TEXT[index]);
				
				requestByCity(keyword, true);
			}
		});

		createBtn = (Button) findViewById(R.id.btn_create_restaurant);
		// Opens the add-restaurant screen prefilled with the keyword as name, zero coordinates and
		// an empty address.
		createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddLocationActivity.class);
				intent.putExtra("lat", 0);
				intent.putExtra("lon", 0);
				intent.putExtra("name", keyword);
				intent.putExtra("address", "");
				startActivity(intent);
			}
		});

		leftLayout = (LinearLayout) findViewById(R.id.select_left_layout);
		leftTextView = (TextView) findViewById(R.id.select_left_text);

		rightLayout = (LinearLayout) findViewById(R.id.select_right_layout);
		rightTextView = (TextView) findViewById(R.id.select_right_text);

		// Toggles the left popup; which popup depends on the mode, and the sort popup is closed
		// first so only one is open.
		leftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSortMenuPopup();
				if (selectDistrict == null) {
					if (distanceMenuPopup.isShowing())
						hideDistanceMenuPopup();
					else {
						final int location[] = new int[2];
						v.getLocationOnScreen(location);
						distanceMenuPopup.showAsDropDown(v, location[0] - screenWidth, 0);
						leftLayout.setBackgroundResource(R.drawable.select_left_press);
					}
				} else {
					// If the district list has not arrived yet it is requested here; the popup
					// still opens, empty until the result refreshes districtsAdapter.
					if (districts == null)
						requestDistricts();
					if (districtsMenuPopup.isShowing())
						hideDistrictMenuPopup();
					else {
						final int location[] = new int[2];
						v.getLocationOnScreen(location);
						districtsAdapter.notifyDataSetChanged();
						districtsMenuPopup.showAsDropDown(v, location[0] - screenWidth, 0);

						leftLayout.setBackgroundResource(R.drawable.select_left_press);
					}
				}
			}
		});

		// Closes both left-side popups before toggling the sort popup, keeping at most one menu
		// open.
		rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDistanceMenuPopup();
				hideDistrictMenuPopup();

				if (sortMenuPopup.isShowing())
					hideSortMenuPopup();
				else {
					final int location[] = new int[2];
					v.getLocationOnScreen(location);
					sortMenuPopup.showAsDropDown(v, location[0] - screenWidth, 0);
					rightLayout.setBackgroundResource(R.drawable.select_right_press);
				}
			}
		});
		
		// The footer doubles as a "load more" button and a progress/retry indicator; tapping it
		// asks for the next page without clearing loaded rows.
		footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View v) {
				requestByCity(keyword, false);
			}
		});

		// Backed directly by merchants; getItem returns null, so the item click handler reads
		// merchants by position.
		baseAdapter = new BaseAdapter() {
			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return merchants.size();
			}

			@Override
			public View getView(int position, View convert, ViewGroup parent) {
				final Businesses.BusinessBasic locationBean = merchants.get(position);
				// Reuses the recycled row view but looks up its child views on every bind.
				if (convert == null) {
					convert = View.inflate(context, R.layout.v_restaurant_list_item, null);
				}
				final TextView nameView = (TextView) convert.findViewById(R.id.restaurant_list_name);
				final TextView adressView = (TextView) convert.findViewById(R.id.restaurant_list_adress);
				final TextView specialView = (TextView) convert.findViewById(R.id.restaurant_list_special);
				final TextView presonpriceView = (TextView) convert.findViewById(R.id.restaurant_list_presonprice);
				nameView.setText(locationBean.location.name);
				adressView.setText(locationBean.location.address);

				// 特色菜
				StringBuffer stringBuffer = new StringBuffer();
				// Joins dishes with a trailing space and then cuts the last character, e.g.
				// ["a","b"] builds "a b " and shows "a b"; with no dishes the label and its
				// divider line are hidden.
				for (int i = 0; i < locationBean.signature_dishes.size(); ++i) {
					stringBuffer.append(locationBean.signature_dishes.get(i)).append(" ");
				}
				if (stringBuffer.length() > 0) {
					specialView.setText("特色菜： " + stringBuffer.toString().substring(0, stringBuffer.length() - 1));
					convert.findViewById(R.id.restaurant_list_item_line).setVisibility(View.VISIBLE);
					specialView.setVisibility(View.VISIBLE);
				} else {
					convert.findViewById(R.id.restaurant_list_item_line).setVisibility(View.GONE);
					specialView.setVisibility(View.GONE);
				}

				// 人均
				if (locationBean.cost <= 0.0)
					presonpriceView.setText("暂无");
				else
					presonpriceView.setText(locationBean.cost + "元");

				LocationMgr.LocationCacheBean locationCache = LocationMgr.getInstance().getCache();

				// 距离
				final TextView distanceView = (TextView) convert.findViewById(R.id.restaurant_list_distance);
				// A cached latitude or longitude of exactly 0.0 is treated as no fix, so the
				// server-side distance is not shown.
				if (locationCache.lat == 0.0 || locationCache.lon == 0.0)
					distanceView.setText("距离未知");
				else {
					// getRelativeDistance returns the number and its unit as two strings, shown
					// joined.
					final String data[] = LocationTool.getRelativeDistance(locationBean.distance);
					distanceView.setText(data[0] + data[1]);
				}

				return convert;
			}
		};
		listView = (ListView) findViewById(R.id.restaurant_list);
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, RestaurantDetailActivity.class);
				intent.putExtra("diary_place", (Serializable) merchants.get(position));
				context.startActivity(intent);
			}
		});
		// scrollListener is kept so requestByCity can switch its flag: off at the start of each
		// request and back on only after a full page arrives.
		listView.setOnScrollListener(scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestByCity(keyword, false);
			}
		});

		// Districts must be set up before the sort popup, because initPopupViewSort reads
		// selectDistrict and writes both header texts, and before any request needs cityBean.
		initPopupViewDistricts();
		initPopupViewDistance();
		initPopupViewSort();
	}

	/**
	 * Fetches one page starting at merchants.size(), so callers that start a new search clear
	 * merchants first; the UI is reset to the list with a progress footer, re-adding the footer if
	 * an earlier short page removed it.
	 */
	private void requestByCity(String query, boolean isNew) {
		listView.setVisibility(View.VISIBLE);
		no_reataurantLayout.setVisibility(View.GONE);
		if (listView.getFooterViewsCount() == 0)
			listView.addFooterView(footer);
		footer.showProgress();

		scrollListener.setFlag(false);

		final LocationMgr.LocationCacheBean locationCacheBean = LocationMgr.getInstance().getCache();
		// Cancels any earlier location request so a newer filter replaces it rather than running
		// alongside it.
		if (getLocationsProtocol != null) {
			getLocationsProtocol.cancel();
			getLocationsProtocol = null;
		}
		// City mode sends the cached city id, district -1 and the chosen radius; district mode
		// sends cityBean's id, the district id and radius 0; coordinates always come from the
		// location cache.
		getLocationsProtocol = WebAPI.locationsCityByLocationName(context, query, selectDistrict == null ? locationCacheBean.cityId : cityBean.id, selectDistrict == null ? -1 : selectDistrict.id, locationCacheBean.lat, locationCacheBean.lon,
				merchants.size(), SEARCH_PAGE_SIZE, order, selectDistrict == null ? DISTANCE_VALUES[distanceIndex] : 0, sort);
		getLocationsProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.BusinessesBasic.class) {
			@Override
			public void onResult(Bean bean) {
				final Businesses.BusinessesBasic locations = (Businesses.BusinessesBasic) bean;
				// The result arrives off the UI thread, so list and view changes are posted to the
				// handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							merchants.addAll(locations.businessesBasic);
							if (isDestory())
								return;

							if (merchants.isEmpty()) {
								listView.setVisibility(View.GONE);
								no_reataurantLayout.setVisibility(View.VISIBLE);

								// With a radius filter below whole city the message offers a
								// whole-city search; in whole-city or district mode it offers
								// creating the restaurant instead.
								if (selectDistrict == null && distanceIndex != DISTANCE_TEXT.length - 1) {
									no_reataurantText.setVisibility(View.VISIBLE);
									no_reataurantText.setText("附近没有找到这家餐厅");
									searchCityBtn.setVisibility(View.VISIBLE);
									createBtn.setVisibility(View.GONE);
								} else {
									no_reataurantText.setVisibility(View.VISIBLE);
									no_reataurantText.setText("没有找到这家餐厅");
									searchCityBtn.setVisibility(View.GONE);
									createBtn.setVisibility(View.VISIBLE);
								}

								Common.dismissProgress();
							} else {
								listView.setVisibility(View.VISIBLE);
								no_reataurantLayout.setVisibility(View.GONE);

								// A short page means the end of results, e.g. 14 loaded and 3
								// returned removes the footer; a full page of 7 re-enables
								// auto-loading.
								if (locations.businessesBasic.size() < SEARCH_PAGE_SIZE)
									listView.removeFooterView(footer);
								else {
									footer.showMoreItem();
									scrollListener.setFlag(true);
								}
								baseAdapter.notifyDataSetChanged();
								Common.dismissProgress();
							}
						} catch (final Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isDestory())
								return;

							listView.removeFooterView(footer);

							if(merchants.isEmpty()) {
								no_reataurantLayout.setVisibility(View.VISIBLE);
								no_reataurantText.setText("没有找到这家餐厅");
								searchCityBtn.setVisibility(View.GONE);
								createBtn.setVisibility(View.GONE);
								listView.setVisibility(View.GONE);
							}

							Common.dismissProgress();
						} catch (final Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Row holder for the district popup, kept in the row's tag so the click handler knows which
	 * district the row shows.
	 */
	private class DistrictsViewHolder {
		private TextView name;
		private Districts.District districtBean;
		private ImageView selectedView;
	}

	/**
	 * Builds the full-screen sort popup, where a tap outside the rows closes it, then sets the
	 * initial checkmark and both header texts for the current mode.
	 */
	private void initPopupViewSort() {
		final View sortMenuView = View.inflate(getApplicationContext(), R.layout.v_pop_sort, null);
		sortMenuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSortMenuPopup();
			}
		});

		sortMenuPopup = new PopupWindow(sortMenuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);
		for (int i = 0; i < SORT_TEXT.length; ++i) {
			SORT_VIEW[i] = new SortLayoutViewHolder();
			SORT_VIEW[i].layout = (RelativeLayout) sortMenuView.findViewById(SORT_LAYOUT_RID[i]);
			SORT_VIEW[i].index = i;
			SORT_VIEW[i].selectedView = (ImageView) sortMenuView.findViewById(SORT_IMAGE_RID[i]);
			SORT_VIEW[i].layout.setTag(SORT_VIEW[i]);
			// Changing sort clears the list and the adapter before requesting page one, so the
			// offset restarts at 0.
			SORT_VIEW[i].layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int i = 0;i < SORT_VIEW.length;i++) {
						if(SORT_VIEW[i].selectedView.getVisibility() == View.VISIBLE) {
							SORT_VIEW[i].selectedView.setVisibility(View.GONE);
							break;
						}
					}
					final SortLayoutViewHolder viewHolder = (SortLayoutViewHolder) v.getTag();
					rightTextView.setText(SORT_TEXT[viewHolder.index]);
					viewHolder.selectedView.setVisibility(View.VISIBLE);
					hideSortMenuPopup();
					merchants.clear();
					baseAdapter.notifyDataSetChanged();
					// Index 1 and 2 share ORDER_PRICE and differ only in direction.
					if (viewHolder.index == 0) {
						order = ORDER_DISTANCE;
						sort = ORDER_ASCENDING;
					} else if (viewHolder.index == 1) {
						order = ORDER_PRICE;
						sort = ORDER_ASCENDING;
					} else if (viewHolder.index == 2) {
						order = ORDER_PRICE;
						sort = ORDER_DESCENDING;
					}
					requestByCity(keyword, true);
				}
			});
		}

		// City mode checks "nearest" and shows the first radius; district mode checks price
		// ascending and shows the district name, matching the order set in onCreate.
		if (selectDistrict == null) {
			SORT_VIEW[0].selectedView.setVisibility(View.VISIBLE);
			SORT_VIEW[1].selectedView.setVisibility(View.GONE);
			rightTextView.setText(SORT_TEXT[0]);
			leftTextView.setText(DISTANCE_TEXT[0]);
		} else {
			SORT_VIEW[1].selectedView.setVisibility(View.VISIBLE);
			SORT_VIEW[0].selectedView.setVisibility(View.GONE);
			rightTextView.setText(SORT_TEXT[1]);
			leftTextView.setText(selectDistrict.name);
		}
	}

	/**
	 * Builds the radius popup; each row's holder is stored as its tag so the shared handler can
	 * read the chosen index.
	 */
	private void initPopupViewDistance() {
		final View distanceMenuView = View.inflate(getApplicationContext(), R.layout.v_pop_distance, null);
		distanceMenuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDistanceMenuPopup();
			}
		});

		distanceMenuPopup = new PopupWindow(distanceMenuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);

		for (int i = 0; i < DISTANCE_VALUES.length; ++i) {
			DISTANCE_VIEW[i] = new DistanceLayoutViewHolder();
			DISTANCE_VIEW[i].layout = (RelativeLayout) distanceMenuView.findViewById(DISTANCE_LAYOUT_RID[i]);
			DISTANCE_VIEW[i].index = i;
			DISTANCE_VIEW[i].selectedView = (ImageView) distanceMenuView.findViewById(DISTANCE_IMAGE_RID[i]);
			DISTANCE_VIEW[i].layout.setTag(DISTANCE_VIEW[i]);
			DISTANCE_VIEW[i].layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int i = 0;i < DISTANCE_VIEW.length;i++) {
						if(DISTANCE_VIEW[i].selectedView.getVisibility() == View.VISIBLE) {
							DISTANCE_VIEW[i].selectedView.setVisibility(View.GONE);
							break;
						}
					}
					final DistanceLayoutViewHolder viewHolder = (DistanceLayoutViewHolder) v.getTag();
					leftTextView.setText(DISTANCE_TEXT[viewHolder.index]);
					viewHolder.selectedView.setVisibility(View.VISIBLE);
					hideDistanceMenuPopup();
					// Clears loaded rows and saves the new index before requesting, because
					// requestByCity reads both the list size and distanceIndex.
					merchants.clear();
					baseAdapter.notifyDataSetChanged();
					
					distanceIndex = viewHolder.index;
					requestByCity(keyword, true);
				}
			});
		}
	}

	private class DistanceLayoutViewHolder {
		private RelativeLayout layout;
		private int index;
		private ImageView selectedView;
	}

	private class SortLayoutViewHolder {
		private RelativeLayout layout;
		private int index;
		private ImageView selectedView;
	}
	
	/**
	 * Restores the saved city from the external storage repository; if the entry is missing or
	 * reading throws, a built-in city with id "1" is used, so cityBean is never null afterwards.
	 */
	private void initPopupViewDistricts() {
		Repository repository = new Repository(Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName() + "/diary/city/");
		try {
			cityBean = (CityBeans.CityBean) repository.getEntry("chose_city");
		} catch (final Exception e) {
			Logger.w(e);
		}

		if (cityBean == null) {
			cityBean = new CityBeans.CityBean();
			cityBean.city = "北京";
			cityBean.id = "1";
		}

		final View districtsMenuView = View.inflate(getApplicationContext(), R.layout.v_pop_districts, null);
		districtsMenuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDistrictMenuPopup();
			}
		});

		districtsMenuPopup = new PopupWindow(districtsMenuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);

		districtsAdapter = new BaseAdapter() {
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
				// Reports zero rows until requestDistricts has stored a result.
				return districts == null ? 0 : districts.districts.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DistrictsViewHolder viewHolder = null;
				if (convertView != null)
					viewHolder = (DistrictsViewHolder) convertView.getTag();
				else {
					viewHolder = new DistrictsViewHolder();
					convertView = View.inflate(getApplicationContext(), R.layout.v_pop_chose_city_item, null);
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.selectedView = (ImageView) convertView.findViewById(R.id.check);
					convertView.setTag(viewHolder);
				}
				viewHolder.districtBean = districts.districts.get(position);
				viewHolder.name.setText(viewHolder.districtBean.name);

				// Needs selectDistrict to be non-null, which holds because this popup only opens
				// in district mode.
				if (selectDistrict.id == viewHolder.districtBean.id) {
					viewHolder.selectedView.setVisibility(View.VISIBLE);
					viewHolder.selectedView.setImageResource(R.drawable.popup_order_select);
				} else
					viewHolder.selectedView.setVisibility(View.GONE);

				// The listener is set on each bind and reads the holder from the tag, so it always
				// acts on the district currently shown in that row.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DistrictsViewHolder holder = (DistrictsViewHolder) v.getTag();
						leftTextView.setText(holder.districtBean.name);
						hideDistrictMenuPopup();
						merchants.clear();
						baseAdapter.notifyDataSetChanged();
						// Switching district keeps district mode and restarts paging from an empty
						// list.
						selectDistrict = holder.districtBean;
						requestByCity(keyword, true);
					}
				});
				return convertView;
			}
		};
		final ListView districtsListView = (ListView) districtsMenuView.findViewById(R.id.pop_cities_list);
		districtsListView.setAdapter(districtsAdapter);
	}

	/**
	 * Each hide method also restores its header's normal background, which the open handlers set
	 * to the pressed state.
	 */
	private void hideSortMenuPopup() {
		rightLayout.setBackgroundResource(R.drawable.select_right_normal);
		sortMenuPopup.dismiss();
	}

	private void hideDistanceMenuPopup() {
		leftLayout.setBackgroundResource(R.drawable.select_left_normal);
		distanceMenuPopup.dismiss();
	}

	private void hideDistrictMenuPopup() {
		leftLayout.setBackgroundResource(R.drawable.select_left_normal);
		districtsMenuPopup.dismiss();
	}
	
	/**
	 * Replaces any pending district request with a new one for cityBean's id; results are applied
	 * on the UI thread, and a failure refreshes the adapter and shows a short toast.
	 */
	private void requestDistricts() {
		if (getDistrictsProtocol != null) {
			getDistrictsProtocol.cancel();
			getDistrictsProtocol = null;
		}

		getDistrictsProtocol = WebAPI.getDistricts(getApplicationContext(), cityBean.id);
		getDistrictsProtocol.startTrans(new Protocol.OnJsonProtocolResult(Districts.class) {
			@Override
			public void onResult(Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// districts is only written here, on the UI thread, so the adapter
							// never sees it change mid-layout.
							districts = (Districts) bean;
							districtsAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							districtsAdapter.notifyDataSetChanged();
							Toast.makeText(context, "获取商圈数据失败", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (distanceMenuPopup != null && distanceMenuPopup.isShowing())
				hideDistanceMenuPopup();
			else if (sortMenuPopup != null && sortMenuPopup.isShowing())
				hideSortMenuPopup();
			else if (districtsMenuPopup != null && districtsMenuPopup.isShowing())
				hideDistrictMenuPopup();
			else
				return super.onKeyDown(keyCode, event);
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean canBack() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void free() {
		merchants.clear();
		if(districts != null)
			districts.districts.clear();
		
		if (getLocationsProtocol != null) {
			getLocationsProtocol.cancel();
			getLocationsProtocol = null;
		}
		if (getDistrictsProtocol != null) {
			getDistrictsProtocol.cancel();
			getDistrictsProtocol = null;
		}
		
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The shared result list: the adapter's data, the paging offset and the source for item
	 * clicks; it only grows by appended pages until a filter change clears it.
	 */
	private ArrayList<Businesses.BusinessBasic> merchants = new ArrayList<Businesses.BusinessBasic>();
	/**
	 * Created on the thread that builds the activity and used to move network callbacks onto it
	 * before touching views.
	 */
	private Handler handler = new Handler();
}
