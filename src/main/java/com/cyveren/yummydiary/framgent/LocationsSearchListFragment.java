/*
 * Shows a paged, pull-to-refresh list of restaurants from the web API and opens a restaurant's
 * detail screen when a row is tapped. setData must run before the view is created, because init
 * sends the first request at once, and type and id choose which API call is made. request asks
 * getProtocol for the next page, which starts at the number of items already in merchants. Results
 * are posted through handler, then appended or, on a refresh, made the new list. The scroll
 * listener's flag is cleared while a request runs and set again only after a full page arrives; an
 * empty result shows a message and a city-search or upload button.
 */
package com.cyveren.yummydiary.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RestaurantDetailActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.common.LocationTool;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class LocationsSearchListFragment extends BaseFragment {
	private PullToRefreshListView multiColumnListView;
	private ArrayList<Businesses.BusinessBasic> merchants = new ArrayList<Businesses.BusinessBasic>();
	private NetWorkView footer;
	private LocationsAdapter adapter;
	/**
	 * Items asked for per request; a reply holding at least this many is taken to mean another
	 * page may follow.
	 */
	private final int PAGE_SIZE = 21;
	private AutoLoadListScrollListener scrollListener;
	/**
	 * In getProtocol, 1 selects the nearby-locations call and 3 the ranking call; it also picks
	 * the empty-list message.
	 */
	private int type;
	/**
	 * Passed to the API call, and for type 1 compared with "1" and "2" to pick the empty-list
	 * message.
	 */
	private String id;
	// 0 searches nearby; set to -1 to widen the search to the whole city
	private int distance=0;
	private Button searchCityBtn;
	private Button uploadRecordBtn;
	private LinearLayout noReataurantLayout;
	private TextView noReataurantText;

	/**
	 * Call before onCreateView, since init requests the first page right away using these values.
	 */
	public void setData(int type,String id) {
		this.type = type;
		this.id = id;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment;
	 * protocol results are posted here before views are touched.
	 */
	private Handler handler = new Handler();
	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.f_locations_search_list, container, false);
		init();
		return root;
	}

	private void init() {
		noReataurantLayout = (LinearLayout) root.findViewById(R.id.no_restaurant_layout);
		noReataurantText = (TextView) root.findViewById(R.id.no_restaurant_text);
		searchCityBtn = (Button) root.findViewById(R.id.btn_search_city);
		uploadRecordBtn = (Button) root.findViewById(R.id.btn_upload_record);
		multiColumnListView = (PullToRefreshListView) root.findViewById(R.id.restaurant_list);
		adapter = new LocationsAdapter();
		// Inflated without a parent because the list attaches it as a footer view.
		footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
		footer.showProgress();
		// Tapping the footer retries: it brings the list back, hides the empty layout and asks for
		// the next page without a reset.
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			public void onClick(View v) {
				footer.showProgress();
				multiColumnListView.setVisibility(View.VISIBLE);
				noReataurantLayout.setVisibility(View.GONE);
				request(false);
			}
		});
		multiColumnListView.addFooterView(footer);
		multiColumnListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Refresh stays off until a reply arrives; a non-empty result or a failure turns
				// it back on, and request(true) restarts at position 0.
				multiColumnListView.setRefreshable(false);
				request(true);
			}
		});

		// Scrolling near the end calls back into the fragment's request to load the next page;
		// request switches this listener on and off through setFlag.
		scrollListener = new AutoLoadListScrollListener(getActivity()) {
			@Override
			public void request() {
				LocationsSearchListFragment.this.request(false);
			}
		};

		multiColumnListView.setAutoLoadListScrollListener(scrollListener);

		multiColumnListView.setAdapter(adapter);

		multiColumnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(getActivity(), RestaurantDetailActivity.class);
				// position is offset by the pull-to-refresh header
				it.putExtra("diary_place", (Serializable) merchants.get(position-1));
				getActivity().startActivity(it);
			}
		});
		
		// After an empty nearby result, onResult has already set distance to -1, so this repeat
		// request goes out widened and starts at offset 0 of the empty list.
		searchCityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request(false);
			}
		});
		
		// Hands an empty Intent to the host's openCamera; the cast requires the hosting activity
		// to be a BaseActivity.
		uploadRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).openCamera(new Intent());
				
			}
		});
		
		request(false);

	}

	/**
	 * Example: with 42 items held, request(false) asks for items starting at 42; request(true)
	 * starts at 0 and the reply replaces the list.
	 */
	private void request(final boolean isReset) {
		// Cleared first so scrolling cannot start a second request for the same page while this
		// one is running.
		scrollListener.setFlag(false);
		Protocol p = getProtocol(isReset);
		p.startTrans(new Protocol.OnJsonProtocolResult(Businesses.BusinessesBasic.class) {

			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							// On reset the old list is emptied and dropped, so the page below
							// becomes merchants itself instead of being appended.
							if (isReset) {
								if (merchants!=null) {
									merchants.clear();
								}
								merchants = null;
							}
							Businesses.BusinessesBasic locations = (Businesses.BusinessesBasic) bean;
							if (merchants == null) {
								merchants = locations.businessesBasic;
							} else {
								merchants.addAll(locations.businessesBasic);
							}
							// Example: 21 items back means more may exist, so the footer keeps
							// spinning and auto-load resumes; 15 items mean the end, so the footer
							// is hidden and auto-load stays off.
							if (locations.businessesBasic.size() >= PAGE_SIZE) {
								footer.showProgress();
								scrollListener.setFlag(true);
							} else {
								footer.setVisibility(View.INVISIBLE);
								scrollListener.setFlag(false);
							}
							if (merchants.isEmpty()) {
								multiColumnListView.setVisibility(View.GONE);
								noReataurantLayout.setVisibility(View.VISIBLE);
								if (type == 1) {
									if (id.equals("1")) {
										// The first empty nearby result offers a city-wide search
										// and sets distance to -1 for the button's request; if
										// that is also empty, the final message shows with no
										// button.
										if (distance ==0) {
											noReataurantText.setText("附近没有找到餐厅哦, 搜索全城试试吧! ");
											searchCityBtn.setVisibility(View.VISIBLE);
											uploadRecordBtn.setVisibility(View.GONE);
											distance=-1;
										} else {
											noReataurantText.setText("没有找到附近的餐厅哦~ ");
											searchCityBtn.setVisibility(View.GONE);
											uploadRecordBtn.setVisibility(View.GONE);
										}
									} else if (id.equals("2")) {
										// Same two-step flow as id "1", except that once the wider
										// search also comes back empty, the upload button is
										// offered.
										if (distance==0) {
											noReataurantText.setText("附近没有找到人气餐厅哦， 搜索全城试试吧! ");
											searchCityBtn.setVisibility(View.VISIBLE);
											uploadRecordBtn.setVisibility(View.GONE);
											distance=-1;
										} else {
											noReataurantText.setText("没有找到附近的人气餐厅哦，上传美食照片为你去过的餐厅增加点人气吧！");
											searchCityBtn.setVisibility(View.GONE);
											uploadRecordBtn.setVisibility(View.VISIBLE);
										}
									}
								} else if (type  == 3) {
									noReataurantText.setText("这里空空如也~你去过哪些美味的餐厅，把照片发出来分享一下吧！");
									searchCityBtn.setVisibility(View.GONE);
									uploadRecordBtn.setVisibility(View.VISIBLE);
								}
							} else {
								multiColumnListView.setVisibility(View.VISIBLE);
								noReataurantLayout.setVisibility(View.GONE);
								// Only a non-empty result re-enables pulling and resets the
								// refresh header before the adapter redraws.
								multiColumnListView.setRefreshable(true);
								multiColumnListView.onRefreshComplete();
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
						
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				Logger.w(e);
				// Gives merchants a list again so that its size can be read after a failure.
				if (merchants == null) {
					merchants = new ArrayList<Businesses.BusinessBasic>();
				}
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							scrollListener.setFlag(false);
							// On failure auto-load stops, the footer is taken off and pulling is
							// allowed again; only an IOException also shows a toast, other
							// exceptions are just logged.
							multiColumnListView.removeFooterView(footer);
							multiColumnListView.setRefreshable(true);
							multiColumnListView.onRefreshComplete();
							if (e instanceof IOException) {
								Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e2) {
						}
					}
				});
			}
		});
	}

	/**
	 * Offset is the number of items held unless resetting. Example: 21 held, isReset false, gives
	 * startPosition 21. City and coordinates come from LocationMgr's cache; type 1 sends distance,
	 * type 3 sends the user id.
	 */
	private Protocol getProtocol(boolean isReset) {
		Protocol p = null;
		int startPosition = 0;
		if ((!isReset) && merchants != null) {
			startPosition = merchants.size();
		}
		LocationMgr.LocationCacheBean locationCacheBean = LocationMgr.getInstance().getCache();
		if (type == 1) {
			p = WebAPI.getNearbyLocations(getActivity(), startPosition, PAGE_SIZE, locationCacheBean.cityId, locationCacheBean.lat, locationCacheBean.lon, 0, distance,id);
		} else if (type == 3) {
			p = WebAPI.getRankingLocations(getActivity(),UserInfo.getInstance(getActivity()).userid, startPosition, PAGE_SIZE, locationCacheBean.cityId,locationCacheBean.lat, locationCacheBean.lon,1,id);
		}
		return p;
	}


	/**
	 * Reads merchants directly, so the row count is always the current list size.
	 */
	private class LocationsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return merchants.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v_restaurant_list_item_other, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Businesses.BusinessBasic locationBean = merchants.get(position);
			holder.nameView.setText(locationBean.location.name);
			holder.adressView.setText(locationBean.location.address);
			// Dishes are joined with a trailing space that substring removes: ["a","b"] builds "a
			// b " of length 4, cut to "a b". No dishes leaves sb empty and hides the dish text and
			// its separator.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < locationBean.signature_dishes.size(); i++) {
				 sb.append(locationBean.signature_dishes.get(i)).append(" ");
				}
			if (sb.length()>0) {
				holder.specialView.setText("特色菜： " +sb.toString().substring(0, sb.length()-1));
				convertView.findViewById(R.id.restaurant_list_item_line).setVisibility(View.VISIBLE);
				holder.specialView.setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.restaurant_list_item_line).setVisibility(View.GONE);
				holder.specialView.setVisibility(View.GONE);
			}
			// Zero or negative cost shows placeholder text instead of a price.
			if (locationBean.cost<=0.0) {
				holder.presonpriceView.setText("暂无");
			} else {
				holder.presonpriceView.setText(locationBean.cost + "元");
			}
			LocationMgr.LocationCacheBean locationCache = LocationMgr.getInstance().getCache();
			// Distance is shown only when the cached location has nonzero latitude and longitude;
			// the two strings from getRelativeDistance are joined as they are.
			if (locationCache.lat!=0.0&&locationCache.lon!=0.0) {
				String[] data = LocationTool.getRelativeDistance(locationBean.distance); 
				holder.distanceView.setText(data[0] + data[1]);
			} else{
				holder.distanceView.setText("距离未知");
			}
			int visitCount = locationBean.visits_count;
			holder.visitsCount.setText(visitCount +"人去过");
			// INVISIBLE rather than GONE keeps the row's layout the same height whether or not
			// anyone has visited.
			if (visitCount == 0) {
				holder.visitContainer.setVisibility(View.INVISIBLE);
			} else {
				holder.visitContainer.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		/**
		 * Holds the row's views, found once when the row is inflated and reused when the row is
		 * recycled; the separator line is still looked up on every bind.
		 */
		private class ViewHolder {
			TextView nameView;
			TextView adressView;
			TextView specialView;
			TextView presonpriceView;
			TextView visitsCount;
			TextView distanceView;
			LinearLayout visitContainer;
			ViewHolder(View view) {
				nameView = (TextView) view.findViewById(R.id.restaurant_list_name);
				adressView = (TextView) view.findViewById(R.id.restaurant_list_adress);
				specialView = (TextView) view.findViewById(R.id.restaurant_list_special);
				presonpriceView = (TextView) view.findViewById(R.id.restaurant_list_presonprice);
				visitsCount = (TextView) view.findViewById(R.id.restaurant_list_visitor_count);
				distanceView = (TextView) view.findViewById(R.id.restaurant_list_distance);
				visitContainer = (LinearLayout) view.findViewById(R.id.container_visitor);
			}
		}
	}
	
}
