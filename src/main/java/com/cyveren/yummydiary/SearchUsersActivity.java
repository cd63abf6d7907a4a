/*
 * Searches for users and shows the results as a paged list, with a footer row that loads more. The
 * search text comes from the search button or from a "search" intent extra. Otherwise a "user_id"
 * extra sets userId. requestUser asks for PAGESIZE rows starting at startPosition. Its result is
 * posted through handler, appended to friends, and startPosition then advances. Further pages come
 * from the scroll listener or a footer tap. A new search resets startPosition and friends before
 * it requests again.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.SearchUserBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.NetWorkView;

import java.util.ArrayList;

public class SearchUsersActivity extends BaseActivity {
	private TextView noUsersView;
	private ListView listView;
	private Protocol getUsersProtocol;
	public NetWorkView footer;
	private BaseAdapter baseAdapter;

	private AutoLoadListScrollListener scrollListener;
	/**
	 * Offset of the next page to request. It grows by PAGESIZE after each result and is reset to 0
	 * by a new search, so after two results it is 20.
	 */
	private int startPosition = 0;
	private int PAGESIZE = 10;
	private String query;
	/**
	 * Rows from every page loaded so far. The adapter's count and rows, and the item-click lookup,
	 * all read this list.
	 */
	private ArrayList<Users.UserBasic> friends = new ArrayList<Users.UserBasic>();
	/**
	 * Stays 0 unless the intent has "user_id" and no "search" extra.
	 */
	private int userId;
	/**
	 * Network callbacks post their UI work through this handler, and free() empties its queue.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_search_users);
		initUI();
		// The first request uses whatever query or userId initUI read from the intent, before any
		// button press.
		requestUser();
	}

	private void initUI() {
		// Hides the normal title bar and shows the search bar in its place.
		findViewById(R.id.title_bar).setVisibility(View.GONE);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.search_title_layout);
		searchLayout.setVisibility(View.VISIBLE);
		LinearLayout backButton = (LinearLayout) findViewById(R.id.btn_back);
		ImageView searchButton = (ImageView) findViewById(R.id.search_btn);
		final TextView searchView = (TextView) findViewById(R.id.search_edittext);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				query = searchView.getEditableText().toString().trim();
				if (Tools.isEmptyString(query)) {
					Toast.makeText(getApplicationContext(), "请输入搜索内容",
							Toast.LENGTH_SHORT).show();
				} else {
					// Paging restarts at 0, and old rows are cleared and redrawn away before the
					// new results arrive.
					startPosition = 0;
					friends.clear();
					baseAdapter.notifyDataSetChanged();

					requestUser();
				}
			}
		});

		// 获取传递过来的关键字信息
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// "search" is checked first, so when both extras are present userId stays 0.
		if (bundle != null && bundle.containsKey("search")) {
			query = bundle.getString("search");
			searchView.setText(query);
		} else if (bundle != null && bundle.containsKey("user_id")) {
			userId = intent.getIntExtra("user_id", 0);
		}

		noUsersView = (TextView) findViewById(R.id.no_search_user_list);
		listView = (ListView) findViewById(R.id.search_user_follow_list);

		// The footer shows progress while a request runs, and offers "more" when a full page came
		// back or a request failed; tapping it asks for the next page.
		footer = (NetWorkView) View.inflate(getApplicationContext(),
				R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View v) {
				requestUser();
			}
		});

		baseAdapter = new BaseAdapter() {

			@Override
			public long getItemId(int position) {
				// Neither getItemId nor getItem is used for data; item clicks read friends by
				// position.
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return 0;
			}

			@Override
			public int getCount() {
				return friends == null ? 0 : friends.size();
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				ViewHolder viewHolder;
				// A recycled row carries its ViewHolder in its tag, so the child views are only
				// looked up once, when the row is inflated.
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = new ViewHolder();
					convertView = View.inflate(getApplicationContext(),
							R.layout.v_user_list_item_simple, null);
					viewHolder.userImage = (ImageView) convertView
							.findViewById(R.id.user_listitem_simple_img);
					viewHolder.userHeadMarkImage = (ImageView) convertView
							.findViewById(R.id.user_listitem_simple_img_mark);
					viewHolder.userName = (TextView) convertView
							.findViewById(R.id.user_listitem_simple_name);

					viewHolder.friendshipWidget = (FriendshipWidget) convertView
							.findViewById(R.id.friendship_view);

					convertView.setTag(viewHolder);
				}
				viewHolder.searchUserBean = friends.get(position);
				viewHolder.userName.setText(viewHolder.searchUserBean.nick);
				// An empty photo URL shows the local default photo without a network request.
				if (!Tools.isEmptyString(viewHolder.searchUserBean.user_photo)) {
					imageViewHolder.request(viewHolder.userImage,
							R.drawable.image_default_color,
							viewHolder.searchUserBean.user_photo);
				} else {
					viewHolder.userImage
							.setImageResource(R.drawable.default_user_photo);
				}

				// 认证
				if (viewHolder.searchUserBean.verified == 0) {
					viewHolder.userHeadMarkImage.setVisibility(View.GONE);
				} else {
					if (viewHolder.searchUserBean.verified == 1) {
						viewHolder.userHeadMarkImage.setVisibility(View.VISIBLE);
						viewHolder.userHeadMarkImage
								.setImageResource(R.drawable.presonal_mark);
					} else if (viewHolder.searchUserBean.verified == 2) {
						viewHolder.userHeadMarkImage.setVisibility(View.VISIBLE);
						viewHolder.userHeadMarkImage
								.setImageResource(R.drawable.business_mark);
					}
				}
				viewHolder.friendshipWidget.setUser(context,
						viewHolder.searchUserBean);
				return convertView;
			}

		};

		// The footer is added before setAdapter; on older Android versions, adding a footer after
		// setAdapter throws.
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// 跳转到用户信息界面，显示该用户的详细信息
				Intent intent = new Intent(getApplicationContext(),
						UserInfoActivity.class);
				intent.putExtra("user_id", friends.get(pos).user_id);
				startActivity(intent);
			}
		});

		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestUser();
			}
		};
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * 查询用户请求
	 */
	private void requestUser() {
		// Puts the footer back when a short page or an earlier result removed it.
		if (listView.getFooterViewsCount() == 0)
			listView.addFooterView(footer);
		// Blocks scroll-triggered loads while this request is pending; only a full page turns them
		// back on.
		scrollListener.setFlag(false);
		footer.showProgress();
		// Cancels any earlier request, so only one protocol is held at a time.
		if (getUsersProtocol != null) {
			getUsersProtocol.cancel();
			getUsersProtocol = null;
		}
		getUsersProtocol = WebAPI.getSearchUser(getApplicationContext(), query,
				userId, startPosition, PAGESIZE);

		getUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(
				SearchUserBean.class) {

			@Override
			public void onResult(final Bean bean) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Skips the update once the activity is destroyed.
							if (!isDestory()) {
								SearchUserBean searchBean = (SearchUserBean) bean;
								friends.addAll(searchBean.searchBeans);
								// The empty-state text shows only when no rows exist across all
								// pages.
								if (friends.isEmpty()) {
									noUsersView.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								} else {
									listView.setVisibility(View.VISIBLE);
									noUsersView.setVisibility(View.GONE);
								}
								// A page shorter than PAGESIZE ends paging: with PAGESIZE 10, 7
								// rows remove the footer, while 10 rows show "more" and allow
								// scroll loading again.
								if (searchBean.searchBeans.size() != PAGESIZE) {
									listView.removeFooterView(footer);
								} else {
									footer.showMoreItem();
									scrollListener.setFlag(true);
								}
								// Advances by PAGESIZE whatever number of rows came back.
								startPosition += PAGESIZE;
								baseAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception exception) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// After a failure the footer goes back to "more", so a tap retries.
							// The scroll flag stays false, so scrolling does not retry.
							footer.showMoreItem();
							if (friends.isEmpty()) {
								noUsersView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else {
								listView.setVisibility(View.VISIBLE);
								noUsersView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	private class ViewHolder {
		private FriendshipWidget friendshipWidget;
		private ImageView userImage;
		private TextView userName;
		private ImageView userHeadMarkImage;
		private Users.UserBasic searchUserBean;
	}

	@Override
	public void free() {
		// Drops the rows, cancels the pending request and removes queued posts, so no callback
		// updates views afterwards.
		friends.clear();
		if (getUsersProtocol != null) {
			getUsersProtocol.cancel();
			getUsersProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (baseAdapter != null) {
			// Rebinds the visible rows, including their FriendshipWidget, when the screen returns.
			baseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Images freed here are requested again by getView when onStart triggers a redraw.
		imageViewHolder.free();
	}

}
