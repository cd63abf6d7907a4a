/*
 * Keyword restaurant search with paging, pull-to-refresh and auto-load. onCreate reads the
 * "keyword" extra, builds the views, and requests the first page. Every trigger (the city-wide
 * button, the footer, pull-to-refresh and scrolling) goes through requestByCity. It cancels any
 * request still running and asks WebAPI for SEARCH_PAGE_SIZE results, starting at offset 0 for a
 * new search or merchants.size() for the next page. Results and errors are posted through the
 * handler. There the merchants list, the footer, the scroll flag and the empty-result panel are
 * updated before the adapter is notified. free() clears the list, cancels the request and drops
 * posted work.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses.BusinessBasic;
import com.cyveren.yummydiary.bean.Businesses.BusinessesBasic;
import com.cyveren.yummydiary.bean.CityBeans.CityBean;
import com.cyveren.yummydiary.bean.Districts;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.common.LocationMgr.LocationCacheBean;
import com.cyveren.yummydiary.common.LocationTool;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.NetWorkView.NetWorkViewClickListener;
import com.cyveren.yummydiary.widget.PullToRefreshListView;
import com.cyveren.yummydiary.widget.PullToRefreshListView.OnRefreshListener;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;

public class RestaurantListOtherActivity extends BaseActivity {

	/**
	 * A page shorter than this is treated as the last one and the footer is removed.
	 */
	private final int SEARCH_PAGE_SIZE = 7;

	/**
	 * distance 0 is the nearby search; after an empty nearby result it becomes -1, and every later
	 * request from this screen sends -1.
	 */
	private int order = 0, sort = 0, distance = 0;
	private String keyword = "";
	private CityBean cityBean;
	private Districts.District selectDistrict;

	/**
	 * The adapter's data and the paging offset both come from this list, so its size is the count
	 * of rows already loaded.
	 */
	private ArrayList<BusinessBasic> merchants = new ArrayList<BusinessBasic>();

	private LinearLayout no_reataurantLayout;
	private TextView no_reataurantText;
	private Button searchCityBtn;

	private PullToRefreshListView listView;

	private AutoLoadListScrollListener scrollListener;

	private BaseAdapter baseAdapter;
	private NetWorkView footer;

	/**
	 * Created with the activity; protocol callbacks post their view updates through it, and free()
	 * empties its queue.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_restaurant_list_other);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Bundle bl = getIntent().getExtras();
		if (bl != null) {
			if (bl.containsKey("keyword")) {
				this.keyword = bl.getString("keyword");
			}
		}

		initUI();
		// keyword stays "" when the extra is absent, so the first request and the title then use
		// an empty string.
		requestByCity(keyword, true);
	}

	private Protocol getLocationsProtocol;

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		leftView.setText(keyword);
		titleBar.addLeftView(leftView);

		no_reataurantLayout = (LinearLayout) findViewById(R.id.no_restaurant_layout);
		no_reataurantText = (TextView) findViewById(R.id.no_restaurant_text);
		searchCityBtn = (Button) findViewById(R.id.btn_search_city);
		// Reached only from the empty-result panel; the nearby branch has already set distance to
		// -1, so this repeats the search city-wide from offset 0.
		searchCityBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listView.setVisibility(View.VISIBLE);
				no_reataurantLayout.setVisibility(View.GONE);
				requestByCity(keyword, true);
			}
		});

		footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkViewClickListener() {
			public void onClick(View v) {
				footer.showProgress();
				requestByCity(keyword, false);
			}
		});

		baseAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return merchants.size();
			}

			@Override
			public Object getItem(int arg0) {
				// Items are not exposed here; the click handler reads merchants directly.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convert, ViewGroup parent) {
				BusinessBasic locationBean = merchants.get(position);
				if (convert == null) {
					convert = View.inflate(context, R.layout.v_restaurant_list_item_other, null);
				}

				TextView name = (TextView) convert.findViewById(R.id.restaurant_list_name);
				TextView adress = (TextView) convert.findViewById(R.id.restaurant_list_adress);
				TextView special = (TextView) convert.findViewById(R.id.restaurant_list_special);
				TextView visitorCount = (TextView) convert.findViewById(R.id.restaurant_list_visitor_count);
				TextView presonprice = (TextView) convert.findViewById(R.id.restaurant_list_presonprice);
				LinearLayout visitContainer = (LinearLayout) convert.findViewById(R.id.container_visitor);

				name.setText(locationBean.location.name);
				adress.setText(locationBean.location.address);
				StringBuffer sb = new StringBuffer();
				// Each dish is followed by a space, and the last space is cut below: ["a","b"]
				// builds "a b " and shows "a b".
				for (int i = 0; i < locationBean.signature_dishes.size(); i++) {
					sb.append((locationBean.signature_dishes.get(i))).append(" ");
				}

				if (sb.length() > 0) {
					special.setText("特色菜： " + sb.toString().substring(0, sb.length() - 1));
					convert.findViewById(R.id.restaurant_list_item_line).setVisibility(View.VISIBLE);
					special.setVisibility(View.VISIBLE);
				} else {
					convert.findViewById(R.id.restaurant_list_item_line).setVisibility(View.GONE);
					special.setVisibility(View.GONE);
				}

				if (locationBean.cost <= 0) {
					presonprice.setText("暂无");
				} else {
					presonprice.setText(locationBean.cost + "元");
				}

				LocationCacheBean locationCache = LocationMgr.getInstance().getCache();
				TextView distance = (TextView) convert.findViewById(R.id.restaurant_list_distance);
				// Distance is shown only when both cached coordinates are non-zero; otherwise a
				// fixed "unknown" text is used.
				if (locationCache.lat != 0 && locationCache.lon != 0) {
					String[] data = LocationTool.getRelativeDistance(locationBean.distance);

					distance.setText(data[0] + data[1]);
				} else {
					distance.setText("距离未知");
				}

				int visitCount = locationBean.visits_count;
				visitorCount.setText(visitCount + "人去过");
				if(visitCount == 0){
					// INVISIBLE rather than GONE, so rows with and without visitors keep the same
					// layout.
					visitContainer.setVisibility(View.INVISIBLE);
				}else{
					visitContainer.setVisibility(View.VISIBLE);
				}
				return convert;
			}

		};

		listView = (PullToRefreshListView) this.findViewById(R.id.restaurant_list);
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to show.
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh is disabled until the result or error handler enables it again, so a
				// second pull cannot overlap.
				listView.setRefreshable(false);
				requestByCity(keyword, true);
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, RestaurantDetailActivity.class);
				// Position is shifted by one, so row 1 opens merchants[0].
				intent.putExtra("diary_place", merchants.get(position - 1));
				context.startActivity(intent);
			}

		});

		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				// Fires only while the listener's flag is true; requestByCity clears the flag and
				// sets it again only after a full page.
				requestByCity(keyword, false);
			}

		};

		listView.setOnScrollListener(scrollListener);
	}

	private void requestByCity(String searchWords, final boolean isNew) {
		listView.setVisibility(View.VISIBLE);
		no_reataurantLayout.setVisibility(View.GONE);

		/* 使“加载更多”栏能够显示 */
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footer);
		}

		footer.showProgress();

		// Auto-load stays off while this request is running.
		scrollListener.setFlag(false);

		LocationCacheBean locationCacheBean = LocationMgr.getInstance().getCache();
		// Only one request is live at a time; an earlier one is cancelled before it can post stale
		// rows.
		if (getLocationsProtocol != null) {
			getLocationsProtocol.cancel();
			getLocationsProtocol = null;
		}
		// Without a selected district, the cached city id and district -1 are sent. Offset
		// example: with 14 rows loaded, a next-page request sends 14 and a new search sends 0.
		getLocationsProtocol = WebAPI.locationsCityByLocationName(context, searchWords,
				selectDistrict == null ? locationCacheBean.cityId : cityBean.id,
				selectDistrict == null ? -1 : selectDistrict.id, locationCacheBean.lat, locationCacheBean.lon,
				isNew ? 0 : merchants.size(), SEARCH_PAGE_SIZE, order, distance, sort);

		getLocationsProtocol.startTrans(new OnJsonProtocolResult(BusinessesBasic.class) {

			@Override
			public void onResult(Bean o) {
				final BusinessesBasic locations = (BusinessesBasic) o;

				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Clearing happens only for a new search and only after the response
							// arrives, so old rows stay visible while it loads.
							if (isNew) {
								merchants.clear();
							}
							merchants.addAll(locations.businessesBasic);
							// The list is updated even after destruction, but views are left alone
							// from here on.
							if (isDestory()) {
								return;
							}

							/* 查询时，根据“查询无结果”视图的可见性来显示不同布局 */
							if (merchants.isEmpty()) {
								listView.setVisibility(View.GONE);
								no_reataurantLayout.setVisibility(View.VISIBLE);
								// distance == 0 表示当前为附近范围内的搜索
								if (distance == 0) {
									distance = -1;
									no_reataurantText.setVisibility(View.VISIBLE);
									no_reataurantText.setText("附近没有发现 “" + keyword + "” 哦，搜索全城试试！");
									searchCityBtn.setVisibility(View.VISIBLE);
								} else {
									no_reataurantText.setVisibility(View.VISIBLE);
									no_reataurantText.setText("没有找到符合 “" + keyword + "” 的餐厅哦,换个关键词试试？");
									searchCityBtn.setVisibility(View.GONE);
								}
								Common.dismissProgress();
								return;
							} else {
								listView.setVisibility(View.VISIBLE);
								no_reataurantLayout.setVisibility(View.GONE);
							}

							/* 查询Footer最后一项“加载更多”是否可见 */
							if (locations.businessesBasic.size() < SEARCH_PAGE_SIZE) {
								listView.removeFooterView(footer);
							} else {
								footer.showMoreItem();
								scrollListener.setFlag(true);
							}
							listView.setRefreshable(true);
							listView.onRefreshComplete();
							baseAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}

			@Override
			public void onException(final Exception e) {
				Logger.w(e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// On any failure the footer is removed and auto-load is stopped. An
							// IOException only shows a toast and keeps the current rows. Other
							// errors show the no-result panel, but only when nothing is loaded.
							listView.removeFooterView(footer);
							listView.setRefreshable(true);
							listView.onRefreshComplete();
							scrollListener.setFlag(false);

							if (e instanceof IOException) {
								Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint,
										Toast.LENGTH_SHORT).show();
							} else {
								if (isDestory()) {
									return;
								}

								if (merchants.isEmpty()) {
									no_reataurantLayout.setVisibility(View.VISIBLE);
									no_reataurantText.setText("抱歉没找到符合 “" + keyword + "” 的餐厅。换个关键词试试？");
									searchCityBtn.setVisibility(View.GONE);
									listView.setVisibility(View.GONE);
								}
							}
							Common.dismissProgress();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}

		});
	}

	protected boolean canBack() {
		return true;
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Once the request is cancelled and pending runnables are removed, no queued result can touch
	 * the list after this.
	 */
	public void free() {
		merchants.clear();

		if (getLocationsProtocol != null) {
			getLocationsProtocol.cancel();
			getLocationsProtocol = null;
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

}
