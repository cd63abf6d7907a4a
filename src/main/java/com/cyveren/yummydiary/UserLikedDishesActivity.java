/*
 * Shows a user's liked diaries as a paged list of photo rows, loading pageSize entries at a time
 * from WebAPI.getUserLikedDiary for the user_id passed in the intent. onCreate, the footer tap and
 * the auto-load scroll listener all call request(), which cancels any request still running before
 * it starts the next one. Each result is posted to the main-thread handler. The handler's runnable
 * appends the rows, swaps the progress fragment for the list on the first page, and then either
 * turns auto-loading back on or removes the footer when a page comes back short.
 */
package com.cyveren.yummydiary;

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
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.framgent.ProgressBarFragment;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.TitleBar;

public class UserLikedDishesActivity extends BaseActivity {

	private BaseAdapter adapter;
	private ListView dishList;
	private NetWorkView footer;
	/**
	 * Offset of the next page to request. It advances in onResult only, so it goes 0, 30, 60 on
	 * successes and stays put after a failure.
	 */
	private int startPosition = 0;
	/**
	 * Sent as the page size and also used to detect the end: only a page of exactly 30 entries
	 * keeps paging alive.
	 */
	private int pageSize = 30;
	private ProgressBarFragment progressBarFragment;
	/**
	 * Accumulates every loaded page; getCount and getView read its inner list, and free() releases
	 * it.
	 */
	private ListLineBeans listLineBeans = new ListLineBeans();
	private Handler handler = new Handler();
	/**
	 * Its flag gates auto-loading: request() clears it, and only a full page sets it again.
	 */
	private AutoLoadListScrollListener scrollListener;
	private int userId;
	/**
	 * The request in flight, kept so the next request() can cancel it first.
	 */
	private Protocol getUserLikedDiaryProtocol;
	private TextView no_diaryText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_restaurant_dishes);
		progressBarFragment = new ProgressBarFragment();
		no_diaryText = (TextView) findViewById(R.id.no_diary_text);
		getSupportFragmentManager().beginTransaction().add(R.id.progress_fragment, progressBarFragment).commit();
		// Defaults to 0 when the intent carries no user_id.
		userId = getIntent().getIntExtra("user_id", 0);
		// initUI must run before request(), which uses the footer and scrollListener built there.
		initUI();
		request();
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		leftView.setText("喜欢的日记");
		titleBar.addLeftView(leftView);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return listLineBeans.listLineBeans.size();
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
				// A row is created only when there is none to recycle; a reused one is re-bound to
				// this position's bean through request().
				if (convertView == null) {
					convertView = new ListLinePhotos(context, 1);
				}
				((ListLinePhotos) convertView).request(listLineBeans.listLineBeans.get(position), imageViewHolder);
				return convertView;
			}
		};
		footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
		dishList = (ListView) findViewById(R.id.dishes_gridview);
		// Added before setAdapter; on older Android versions a footer cannot be added after the
		// adapter is set.
		dishList.addFooterView(footer);
		// Tapping the footer retries or loads the next page through the same request() path.
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			@Override
			public void onClick(View v) {
				request();
			}
		});
		dishList.setAdapter(adapter);
		dishList.setDivider(null);
		dishList.setFastScrollEnabled(true);
		dishList.setAdapter(adapter);
		dishList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				UserLikedDishesActivity.this.request();
			}
		};
		dishList.setOnScrollListener(scrollListener);
	}

	private void request() {
		// Progress shows in the footer and auto-loading stays off until this page's result decides
		// whether more may load.
		footer.showProgress();
		scrollListener.setFlag(false);
		// A pending request is cancelled and dropped before a new one starts, so only one is kept
		// at a time.
		if (getUserLikedDiaryProtocol != null) {
			getUserLikedDiaryProtocol.cancel();
			getUserLikedDiaryProtocol = null;
		}
		getUserLikedDiaryProtocol = WebAPI.getUserLikedDiary(context, userId, startPosition, pageSize);
		getUserLikedDiaryProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.DiariesBasic.class) {

			@Override
			public void onResult(Bean bean) {
				final Diaries.DiariesBasic diaries = (Diaries.DiariesBasic) bean;
				// Runs before the UI post, so a following request already asks for the next
				// offset, e.g. 0 becomes 30.
				startPosition += pageSize;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Posted runnables can still run after the activity is gone, so all
							// view work is skipped then.
							if (!isDestory()) {
								// The rows change on the UI thread, together with the list's notify.
								listLineBeans.add(diaries.diaries);
								// The progress fragment is only present before the first result,
								// so this block runs once.
								if (getSupportFragmentManager().findFragmentById(R.id.progress_fragment) != null) {
									getSupportFragmentManager().beginTransaction().remove(progressBarFragment).commit();
									findViewById(R.id.progress_fragment).setVisibility(View.GONE);
									dishList.setVisibility(View.VISIBLE);
								}
								// The no-diary text shows only while no row has been loaded at
								// all.
								if (listLineBeans.listLineBeans.size() == 0) {
									no_diaryText.setVisibility(View.VISIBLE);
								} else {
									no_diaryText.setVisibility(View.GONE);
								}
								// With 30 per page, a reply of 12 removes the footer and ends
								// paging. A full 30 keeps the footer and turns auto-loading back
								// on. If the last page holds exactly 30, the next reply of 0 ends
								// it.
								if (diaries.diaries.size() != pageSize) {
									dishList.removeFooterView(footer);
								} else {
									scrollListener.setFlag(true);
									footer.showMoreItem();
								}
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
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
							if (!isDestory()) {
								// On failure the footer and progress area are hidden and a toast
								// is shown; rows already loaded stay.
								dishList.removeFooterView(footer);
								findViewById(R.id.progress_fragment).setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), "网络不太好", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
						}
					}
				});
			}
		});
	}

	@Override
	public void free() {
		if (listLineBeans != null) {
			listLineBeans.free();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

}
