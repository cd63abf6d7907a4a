/*
 * Shows the diaries of one topic in two tabs, switched by a SegmentControl. Each tab is a
 * TopicItemPage with its own pull-to-refresh list, adapter, footer and paging position. A page
 * loads its first page when it first gains focus or when the activity starts, and loads more on
 * scroll, footer tap or refresh. Requests go through WebAPI.getTopicDiaries; their callbacks post
 * the list updates through the shared handler. free() cancels outstanding requests and clears
 * pending posts. The requesting flag keeps at most one request per page in flight.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ChangeFocusListener;
import com.cyveren.lib.view.SegmentControl;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;

import java.util.ArrayList;

public class TopicDishesActivity extends BaseActivity {

	/**
	 * The first page asks for one item fewer than this.
	 */
	private static final int PAGESIZE = 30;

	/**
	 * Shared by both pages and overwritten by each request; each request keeps its own copy for
	 * its result callback to advance startPosition.
	 */
	private int pageSize = PAGESIZE; // 单页数量

	private String topicText; // 话题内容

	// listview布局ID
	private int[] listviewIds = new int[] { R.id.topic_dishes_gridview_new,
			R.id.topic_dishes_gridview_hot };

	// 分段切换头
	private SegmentControl segment;

	// 全部状态
	final int[][] drawables = new int[][] {
			{ R.id.topic_new_selected, R.id.topic_new_text },
			{ R.id.topic_hot_selected, R.id.topic_hot_text } };

	// 存放listview
	private TopicItemPage[] pages = new TopicItemPage[2];

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.a_topic_dishes);

		String topicTitle = "";

		// 获取headCenter的topic
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("topic_title")) {
				topicTitle = bundle.getString("topic_title");
			}
			if (bundle.containsKey("topic_content")) {
				topicText = bundle.getString("topic_content");
			}
		}

		// Without a usable title extra, the topic content itself becomes the title.
		if (Tools.isEmptyString(topicTitle)) {
			topicTitle = topicText;
		}

		// 返回按钮
		findViewById(R.id.title_bar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(topicTitle);

		initUI();
	}

	// 初始化新、热门
	private void initUI() {

		// Pages must exist before the listener below is set, since its callbacks index pages.
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new TopicItemPage(i);
		}

		segment = (SegmentControl) findViewById(R.id.topic_segment_control);

		// 监听segment切换
		segment.setChangeFocusListener(new ChangeFocusListener() {
			@Override
			public void onFocus(View v, int index) {
				ImageView line;
				line = (ImageView) findViewById(drawables[index][0]);
				line.setVisibility(View.VISIBLE);

				TextView textView;
				textView = (TextView) findViewById(drawables[index][1]);
				textView.setTextColor(getResources().getColor(
						R.color.text_red));

				pages[index].listView.setVisibility(View.VISIBLE);
				pages[index].show();
			}

			@Override
			public void onBlur(View v, int index) {
				ImageView line;
				line = (ImageView) findViewById(drawables[index][0]);
				line.setVisibility(View.GONE);

				TextView textView;
				textView = (TextView) findViewById(drawables[index][1]);
				textView.setTextColor(getResources().getColor(
						R.color.deep_gray));
				// Hiding a tab does not cancel its request, so a load started there still fills
				// its list.
				pages[index].listView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void free() {

		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i] != null) {
					pages[i].free();
				}

			}
		}

		// Drops any posted result runnables, so no list updates run after free().
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (pages != null) {
			try {
				// Re-shows the focused page on every start; any failure in the lookup is only
				// logged.
				TopicItemPage currentPage = pages[segment.getFocusIndex()];
				currentPage.show();
			} catch (Exception e) {
				Logger.w(e);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	/**
	 * TopicItem页
	 */
	private class TopicItemPage {
		private Protocol getTopicDiariesProtocol;
		/**
		 * True from the start of a request until its posted result or failure runnable runs;
		 * blocks overlapping requests.
		 */
		private boolean requesting;
		public PullToRefreshListView listView;
		public BaseAdapter baseAdapter;
		public NetWorkView footer;
		protected AutoLoadListScrollListener scrollListener;

		/**
		 * @param i
		 *            Index
		 */
		public TopicItemPage(int i) {
			index = i;
			listView = (PullToRefreshListView) findViewById(listviewIds[index]);
			baseAdapter = new BaseAdapter() {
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
				public View getView(int position, View convertView,
						ViewGroup parent) {
					ListLinePhotos listLinePhotos = null;
					// Recycled rows reuse the ListLinePhotos kept in their tag instead of building
					// a new one.
					if (convertView == null) {
						listLinePhotos = new ListLinePhotos(
								TopicDishesActivity.this, 1);
						convertView = listLinePhotos.getView();
						convertView.setTag(listLinePhotos);
					} else {
						listLinePhotos = (ListLinePhotos) convertView.getTag();
					}
					listLinePhotos.request(
							listLineBeans.listLineBeans.get(position),
							imageViewHolder);
					return convertView;
				}
			};

			// Tapping the footer loads the next page, appending to the list.
			footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
			footer.showMoreItem();
			footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

				@Override
				public void onClick(View v) {
					request(false);
				}
			});

			listView.setDivider(null);
			listView.setFastScrollEnabled(true);
			listView.addFooterView(footer);
			listView.setAdapter(baseAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

				}
			});

			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// Resets the paging position so that request(true) fetches the first page and
					// its result replaces the list.
					startPosition = 0;
					request(true);
				}
			});

			// Scrolling near the end loads the next page; request() turns this off until a full
			// page arrives.
			scrollListener = new AutoLoadListScrollListener() {

				@Override
				public void request() {
					TopicItemPage.this.request(false);
				}
			};
			listView.setAutoLoadListScrollListener(scrollListener);
		}

		private int getOrder() {
			// Tab 0 requests order 1 and tab 1 order 0.
			return index == 0 ? 1 : 0;
		}

		private int startPosition = 0;
		private ListLineBeans listLineBeans = new ListLineBeans();
		private int index;

		private void show() {
			// Loads only while nothing has been loaded and no request is running; otherwise it
			// just redraws. A failed first load leaves startPosition at 0, so the next show
			// retries.
			if (startPosition == 0 && !requesting) {
				request(true);
			} else if (baseAdapter != null) {
				baseAdapter.notifyDataSetChanged();
			}
		}

		public void free() {
			if (listLineBeans != null) {
				listLineBeans.free();
			}
			if (getTopicDiariesProtocol != null) {
				getTopicDiariesProtocol.cancel();
				getTopicDiariesProtocol = null;
			}
		}

		private void reset() {
			listLineBeans.free();
		}

		private void request(final boolean isListViewReset) {

			// Calls made while a request is outstanding are ignored.
			if (!requesting) {
				footer.showProgress();
				scrollListener.setFlag(false);
				listView.setRefreshable(false);
				requesting = true;

				// E.g. the first call asks for 29 from position 0 and moves startPosition to 29;
				// the next asks for 30 from 29, reaching 59.
				if (startPosition == 0) {
					pageSize = PAGESIZE - 1;
				} else {
					pageSize = PAGESIZE;
				}

				// Only one protocol per page is kept, so the previous one is cancelled before
				// replacing it.
				if (getTopicDiariesProtocol != null) {
					getTopicDiariesProtocol.cancel();
					getTopicDiariesProtocol = null;
				}

				getTopicDiariesProtocol = WebAPI.getTopicDiaries(context,
						topicText, getOrder(), startPosition, pageSize);

				getTopicDiariesProtocol
						.startTrans(new Protocol.OnJsonProtocolResult(
								Diaries.DiariesBasic.class) {

							boolean isReset = isListViewReset;
							// Snapshots of the reset flag and the size asked for; the shared
							// pageSize field may be overwritten by the other page before this
							// result arrives.
							int size = pageSize;

							@Override
							public void onResult(Bean o) {
								final Diaries.DiariesBasic diaryList = (Diaries.DiariesBasic) o;
								// List and view changes run on the handler's thread, not the
								// network callback thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											// After the activity is destroyed the result is
											// dropped and requesting is left true.
											if (!isDestory()) {
												if (isReset)
													reset();
												listLineBeans.addTopic(
														diaryList.diaries,
														topicText);
												// Advances by the size asked for, not by the number
												// of diaries returned.
												startPosition += size;

												baseAdapter
														.notifyDataSetChanged();

												listView.onRefreshComplete();
												listView.setRefreshable(true);
												// Any count other than the one asked for removes the
												// footer and leaves auto-load off; e.g. asking for
												// 29 and getting 12 ends paging.
												if (diaryList.diaries.size() != size) {
													listView.removeFooterView(footer);
												} else {
													footer.showMoreItem();
													scrollListener.setFlag(true);
												}
												requesting = false;
											}
										} catch (Exception e) {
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
											// On failure the paging position stays unchanged and
											// the footer is removed. Refresh is turned back on so
											// the user can retry.
											listLineBeans.addTopic(
													new ArrayList<>(),
													topicText);
											baseAdapter.notifyDataSetChanged();
											listView.removeFooterView(footer);
											listView.onRefreshComplete();
											listView.setRefreshable(true);
											requesting = false;
										} catch (Exception e) {
											Logger.w(e);
										}
									}
								});
							}
						});

			}
		}
	}
}
