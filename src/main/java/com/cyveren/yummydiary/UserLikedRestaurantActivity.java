/*
 * Lists the restaurants a user has liked, paging through WebAPI.getUserRestaurant pageSize entries
 * at a time, and opens RestaurantDetailActivity when a row is tapped. onCreate, the footer tap and
 * the auto-load scroll listener call requestRestaurant(). It re-adds the footer if it was removed,
 * cancels any request in flight and starts a new one. Each result is handled on the main thread:
 * the page is kept in businessesBasic and merged into locationBeans, and then refreshData updates
 * the progress area, empty text, footer and startPosition. free() cancels the request and drops
 * everything posted to the handler.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.framgent.ProgressBarFragment;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.TitleBar;

public class UserLikedRestaurantActivity extends BaseActivity {

	private BaseAdapter baseAdapter;
	private ListView listView;
	public NetWorkView footer;
	/**
	 * Offset for the next page. It advances only in refreshData after a page is merged, so a
	 * failed request retries the same offset.
	 */
	private int startPosition = 0;
	/**
	 * A full page of 20 means more may follow; fewer ends paging.
	 */
	private int pageSize = 20;
	/**
	 * The most recent page only; refreshData compares its size with pageSize.
	 */
	private Businesses.BusinessesBasic businessesBasic;
	private ProgressBarFragment progressBarFragment;

	private AutoLoadListScrollListener scrollListener;

	private int userId = 0;
	private Protocol getUserRestaurantProtocol;
	private TextView no_reataurantText;
	/**
	 * All pages merged: the first result object itself, with later pages appended into its list.
	 * It is null until the first result, which getCount treats as zero rows.
	 */
	protected Businesses.BusinessesBasic locationBeans = null;

	private Handler handler = new Handler();

	/**
	 * Reads both locationBeans and businessesBasic, so it is run only from the result runnable
	 * after both are assigned.
	 */
	private Runnable refreshData = new Runnable() {

		@Override
		public void run() {
			try {
				if (!isDestory()) {
					if (getSupportFragmentManager().findFragmentById(R.id.progress_fragment) != null) {
						// commitAllowingStateLoss lets the removal go through even after the
						// activity's state was saved, where commit() would throw.
						getSupportFragmentManager().beginTransaction().remove(progressBarFragment).commitAllowingStateLoss();
						findViewById(R.id.progress_fragment).setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					// Checks the merged list, so the empty text shows only when no restaurant was
					// loaded at all.
					if (locationBeans.businessesBasic.size() == 0) {
						no_reataurantText.setVisibility(View.VISIBLE);
					} else {
						no_reataurantText.setVisibility(View.GONE);
					}
					// With 20 per page, a last page of 7 removes the footer; a full 20 keeps it
					// and turns auto-loading back on.
					if (businessesBasic.businessesBasic.size() != pageSize) {
						listView.removeFooterView(footer);
					} else {
						footer.showMoreItem();
						scrollListener.setFlag(true);
					}
					// Advanced after the merge: 0, then 20, then 40.
					startPosition += pageSize;
					baseAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Even when the update throws, the adapter is notified so the list matches the
				// merged data.
				baseAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Keeps the footer on failure as the retry button; auto-loading stays off until it is tapped.
	 */
	private Runnable handleException = new Runnable() {

		@Override
		public void run() {

			footer.showMoreItem();
			// Hides the progress area and shows the list even when no page has loaded yet.
			findViewById(R.id.progress_fragment).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), "网络不太好", Toast.LENGTH_SHORT).show();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_diary_like_restaurant);

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		leftView.setText("喜欢的餐厅");
		titleBar.addLeftView(leftView);
		no_reataurantText = (TextView) findViewById(R.id.no_restaurant_text);
		// Defaults to 0 when the intent carries no user_id.
		userId = getIntent().getIntExtra("user_id", 0);
		progressBarFragment = new ProgressBarFragment();
		// The progress fragment fills the progress area until refreshData removes it after the
		// first page.
		getSupportFragmentManager().beginTransaction().add(R.id.progress_fragment, progressBarFragment).commit();
		// initUI must run first, because requestRestaurant uses listView, footer and
		// scrollListener built there.
		initUI();
		requestRestaurant();
	}

	private void initUI() {
		baseAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// No rows until the first result sets locationBeans.
				return locationBeans == null ? 0 : locationBeans.businessesBasic.size();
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
				// A new row view is inflated on each call and filled from the business at this
				// position.
				Businesses.BusinessBasic bBasic = locationBeans.businessesBasic.get(position);
				View view = View.inflate(context, R.layout.v_diary_restaurant_like_list_item, null);
				TextView restaurantNameText = (TextView) view.findViewById(R.id.diary_like_restaurant_name);
				TextView restaurantAdressText = (TextView) view.findViewById(R.id.diary_like_restaurant_adress);
				TextView restaurantSignatureText = (TextView) view.findViewById(R.id.diary_like_restaurant_signature);
				restaurantNameText.setText(bBasic.location.name);
				restaurantAdressText.setText(bBasic.location.address);
				// Joins signature dishes with spaces: [A, B] becomes "A B ", and the last space is
				// cut below.
				StringBuffer stringBuffer = new StringBuffer();
				for (int i = 0; i < bBasic.signature_dishes.size(); i++) {
					stringBuffer.append(bBasic.signature_dishes.get(i)).append(" ");
				}
				if (stringBuffer.length() > 0) {
					// drop the trailing separator
					restaurantSignatureText.setText("特色菜：" + stringBuffer.toString().substring(0, stringBuffer.length() - 1));
				} else {
					// With no signature dishes the line is hidden rather than shown with an empty
					// label.
					restaurantSignatureText.setVisibility(View.GONE);
				}
				return view;
			}
		};
		listView = (ListView) findViewById(R.id.diary_like_restaurant_list);
		footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			@Override
			public void onClick(View v) {
				requestRestaurant();
			}
		});
		// Added before setAdapter; on older Android versions a footer cannot be added after the
		// adapter is set.
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, RestaurantDetailActivity.class);
				// position indexes locationBeans directly, as no header is added before the rows.
				intent.putExtra("diary_place", locationBeans.businessesBasic.get(position));
				startActivity(intent);
			}
		});

		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				requestRestaurant();
			}
		};
		listView.setOnScrollListener(scrollListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with onStart, which notifies the adapter again when the activity returns.
		imageViewHolder.free();
	}

	@Override
	public void free() {
		if (getUserRestaurantProtocol != null) {
			getUserRestaurantProtocol.cancel();
			getUserRestaurantProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	private void requestRestaurant() {
		// refreshData removes the footer after a short page; it is put back here so progress can
		// show again.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footer);
		}
		// Auto-loading is switched off until refreshData sees a full page.
		scrollListener.setFlag(false);
		footer.showProgress();
		if (getUserRestaurantProtocol != null) {
			getUserRestaurantProtocol.cancel();
			getUserRestaurantProtocol = null;
		}
		getUserRestaurantProtocol = WebAPI.getUserRestaurant(getApplicationContext(), userId, startPosition, pageSize);
		getUserRestaurantProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.BusinessesBasic.class) {

			@Override
			public void onResult(final Bean bean) {
				// The rows change on the UI thread, together with the list's notify.
				handler.post(new Runnable() {
					public void run() {
						// The first page becomes locationBeans itself, and later pages add their
						// entries to its list; with 20 per page, two results give 40 rows.
						businessesBasic = ((Businesses.BusinessesBasic) bean);
						if (locationBeans == null) {
							locationBeans = ((Businesses.BusinessesBasic) bean);
						} else {
							locationBeans.businessesBasic.addAll(((Businesses.BusinessesBasic) bean).businessesBasic);
						}
						refreshData.run();
					}
				});
			}

			@Override
			public void onException(Exception exception) {
				// handleException is posted instead of run here, so its view changes happen on the
				// main thread.
				handler.post(handleException);
			}
		});
	}

}
