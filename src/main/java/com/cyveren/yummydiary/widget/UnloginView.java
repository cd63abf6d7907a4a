/*
 * A guest-mode screen that lists recommended diaries in a pull-to-refresh list, with register and
 * login entries. Pull-to-refresh, scroll-driven auto loading and footer clicks all lead to
 * request, which cancels any pending protocol, starts a new one and merges the parsed Diaries into
 * diaryList on the main looper. The adapter reads diaryList directly. setActivity must be called
 * before results arrive, because the result handler checks that activity and the item views use
 * it.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.LoginActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RegistByPhoneActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Diaries;

import java.io.IOException;
import java.util.HashMap;

public class UnloginView extends RelativeLayout {
	private final int PAGE_SIZE = 100;
	private NetWorkView footer;
	private AutoLoadListScrollListener scrollListener;

	public UnloginView(Context context) {
		super(context);
	}

	public UnloginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnloginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private BaseActivity activity;

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public PullToRefreshListView multiColumnPullToRefreshListView;

	/**
	 * Errors while wiring up children are logged rather than thrown, so inflation of the screen
	 * still completes.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			init();
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	private void init() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		View emptyView2 = View
				.inflate(App.app, R.layout.v_title_text_more, null);
		TextView titleBarName = (TextView) emptyView2
				.findViewById(R.id.title_mine_name);
		titleBarName.setText("精选推荐");
		titleBar.addLeftView(emptyView2);

		multiColumnPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view);
		multiColumnPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// Refresh stays disabled until the result or error handler turns it back
						// on.
						multiColumnPullToRefreshListView.setRefreshable(false);
						request(true, true);
					}
				});
		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				// Auto-load and footer clicks fetch without reset, so their result is appended to
				// the current list.
				UnloginView.this.request(false, false);
			}
		};
		multiColumnPullToRefreshListView
				.setAutoLoadListScrollListener(scrollListener);
		footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view,
				null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			public void onClick(View v) {
				request(false, false);
			}
		});
		multiColumnPullToRefreshListView.addFooterView(footer);
		multiColumnPullToRefreshListView.setAdapter(adapter);
		
		findViewById(R.id.regist_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(App.app , RegistByPhoneActivity.class);
				// Activities are started from BaseActivity.current rather than from this view's
				// context.
				BaseActivity.current.startActivity(intent);
			}
		});
		findViewById(R.id.login_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(App.app , LoginActivity.class);
				BaseActivity.current.startActivity(intent);
			}
		});
		
	}

	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int lastScrollState = scrollState;

	private Protocol getDiariesProtocol;

	public Diaries diaryList;

	private Handler handler = new Handler(Looper.getMainLooper());
	public BaseAdapter adapter = new BaseAdapter() {

		public long getItemId(int arg0) {
			return 0;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public int getCount() {
			// Returns zero rows while nothing has loaded, so getView never indexes a null list.
			return diaryList == null ? 0 : diaryList.diaries.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return HomeListDiaryItemWidget.getView(4,
					activity, adapter, 0, convertView, position,
							diaryList.diaries.get(position), 0);
		}
	};

	private Protocol getProtocol(boolean forceRequest, boolean isReset) {
		int position;
		if (isReset || diaryList == null)
			position = 0;
		else
			position = diaryList.diaries.size();
		Protocol p = WebAPI.getIntroDiaries(App.app);
		return p;
	}

	public void request(final boolean forceRequest, final boolean isReset) {
		handler.post(new Runnable() {
			public void run() {
				// Footer changes run on the main looper through the handler.
				footer.setVisibility(View.VISIBLE);
				footer.showProgress();

			}
		});
		// Auto-load stays off until a result with a full page turns it back on.
		scrollListener.setFlag(false);
		// Only one protocol is kept: an earlier one is cancelled and dropped before the new one
		// starts.
		if (getDiariesProtocol != null) {
			getDiariesProtocol.cancel();
			getDiariesProtocol = null;
		}
		getDiariesProtocol = getProtocol(forceRequest, isReset);
		getDiariesProtocol
				.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {
					public void onResult(final Bean bean) {
						handler.post(new Runnable() {
							public void run() {
								try {
									// Results for a destroyed activity are discarded before any
									// view is touched.
									if (activity.isDestory()) {
										return;
									}
									// On reset the old list is emptied and dropped, so the new
									// page replaces it entirely.
									if (isReset) {
										if (diaryList != null)
											diaryList.diaries.clear();
										diaryList = null;
									}
									Diaries basic = (Diaries) bean;
									if (diaryList == null)
										diaryList = basic;
									else {
										// A page is appended unless both lists are non-empty and
										// their last diary_id values match, which treats the page
										// as already loaded. Lists ending in ids 7 and 7 are left
										// alone, while 7 and 12 are merged.
										if (diaryList.diaries.size() == 0
												|| basic.diaries.size() == 0
												|| diaryList.diaries
														.get(diaryList.diaries
																.size() - 1).diary_id != basic.diaries
														.get(basic.diaries
																.size() - 1).diary_id)
											diaryList.diaries
													.addAll(basic.diaries);
									}

									// A page of at least 100 items means more may follow, so the
									// footer offers more and auto-load resumes; a shorter page
									// hides the footer.
									if (basic.diaries.size() >= PAGE_SIZE) {
										footer.showMoreItem();
										scrollListener.setFlag(true);
									} else {
										footer.setVisibility(View.INVISIBLE);
									}
									multiColumnPullToRefreshListView
											.setRefreshable(true);
									multiColumnPullToRefreshListView
											.onRefreshComplete();
									adapter.notifyDataSetChanged();

								} catch (Exception e) {
									Logger.w(e);
								}

							}
						});
					}

					public void onException(final Exception e) {
						Logger.w(e);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("log", e.getMessage());
						// diaryList is made non-null on failure, so a following non-reset result
						// is merged into it rather than assigned.
						if (diaryList == null)
							diaryList = new Diaries();
						handler.post(new Runnable() {
							public void run() {

								try {
									footer.showMoreItem();
									multiColumnPullToRefreshListView
											.setRefreshable(true);
									multiColumnPullToRefreshListView
											.onRefreshComplete();
									// On error the unfollow layout replaces the list area and the
									// nearby-empty layout is hidden; only an IOException also
									// shows a toast.
									findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.VISIBLE);
									findViewById(R.id.refresh_root).setVisibility(View.GONE);
									findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
									if (e instanceof IOException)
										Toast.makeText(
												App.app.getApplicationContext(),
												R.string.IOExceptionPoint,
												Toast.LENGTH_SHORT)
												.show();

									adapter.notifyDataSetChanged();
								} catch (Exception e1) {
								}
							}
						});
					}
				});
	}
}
