/*
 * Lists the users in the week ranking returned by WebAPI.getWeekRank. onCreate binds the list and
 * empty-state views, initUI builds an inline adapter over userList, and requestGastronome fetches
 * rank data and merges it on the handler. An AutoLoadListScrollListener calls requestGastronome
 * again when scrolling triggers it. Tapping a row opens UserInfoActivity for that user, and free()
 * clears the data, cancels the transfer and drops any posted callbacks.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.WeekRecordRankUsers;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.TitleBar;

public class WeekDaRenActivity extends BaseActivity {
	private Handler handler = new Handler();
	private ListView listView;
	private BaseAdapter baseAdapter;
	/**
	 * Null until the first response arrives; the adapter counts null as zero rows.
	 */
	public WeekRecordRankUsers userList;
	/**
	 * Kept so that a new request or free() can cancel the transfer still in flight.
	 */
	private Protocol getWeekRankProtocol;
	private TextView noGastronomeView;
	private AutoLoadListScrollListener scrollListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_gastronome);
		listView = (ListView) findViewById(R.id.gastronome_list);
		noGastronomeView = (TextView) findViewById(R.id.no_gastronome_list);
		initUI();
	}

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView view = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		view.setText("7天记录达人榜");
		titleBar.addLeftView(view);
		
		baseAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return userList == null ? 0 : userList.users.size();
			}

			@Override
			public Object getItem(int position) {
				// Rows are read directly from userList.users by position, so getItem and getItemId
				// return fixed values.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder h = null;
				// Inflation and view lookups happen only for a new row; a recycled row reuses the
				// ViewHolder stored in its tag.
				if (convertView == null) {
					h = new ViewHolder();
					h.view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.v_user_list_item, null);
					h.headImage = (ImageView) h.view.findViewById(R.id.user_listitem_img);
					h.headMarkImage = (ImageView)h.view.findViewById(R.id.user_listitem_img_mark);
					h.nickName = (TextView) h.view.findViewById(R.id.user_listitem_name);
					h.addressView = (TextView) h.view.findViewById(R.id.user_listitem_address);
					h.contentView = (TextView) h.view.findViewById(R.id.user_listitem_content);
					h.friendshipWidget = (FriendshipWidget) h.view.findViewById(R.id.friendship_view);
					h.view.setTag(h);
				} else {
					h = (ViewHolder) convertView.getTag();
				}
				h.user = userList.users.get(position);
				if (!Tools.isEmptyString(h.user.user_photo)) {
					// With a photo URL, the load goes through imageViewHolder with
					// default_user_photo passed along. Without one, the default image is set
					// directly.
					imageViewHolder.request(h.headImage, R.drawable.default_user_photo, h.user.user_photo);
				} else {
					h.headImage.setImageResource(R.drawable.default_user_photo);
				}

				// A verified value of 0 hides the badge, 1 shows the personal mark and 2 the
				// business mark. Any other value leaves a recycled row's previous badge as it was.
				if (h.user.verified == 0) {
					h.headMarkImage.setVisibility(View.GONE);	
				} else if (h.user.verified == 1) {
					h.headMarkImage.setVisibility(View.VISIBLE);
					h.headMarkImage.setImageResource(R.drawable.presonal_mark);
					
				} else if (h.user.verified == 2) {
					h.headMarkImage.setVisibility(View.VISIBLE);
					h.headMarkImage.setImageResource(R.drawable.business_mark);
					
				}
				
				h.nickName.setText(h.user.nick);

					// The content line is hidden for every row in this list.
					h.contentView.setVisibility(View.GONE);
				// A location with non-space text goes before the diary count, separated by a
				// comma; a location that trims to empty shows only the count text. With count 12,
				// %d becomes 12.
				if(!Tools.isEmptyString(h.user.location.toString().trim())){
					h.addressView.setText(h.user.location+","+String.format("记录了%d条日记", h.user.count));
					h.addressView.setVisibility(View.VISIBLE);
					}else if(h.user.location.toString().trim().equals("")){
					h.addressView.setText(String.format("记录了%d条日记", h.user.count));
					h.addressView.setVisibility(View.VISIBLE);
				}else{
					h.addressView.setVisibility(View.GONE);
				}
				// setUser is called on every bind so that a recycled row's friendship widget
				// follows the user now shown.
				h.friendshipWidget.setUser(context, h.user);
				return h.view;
			}
		};
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
				// The clicked position indexes userList.users directly, the same way getView does.
				intent.putExtra("user_id", userList.users.get(position).user_id);
				startActivity(intent);
			}

		});
		// The listener's request() hook reloads through requestGastronome.
		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestGastronome();
			}
		};
		listView.setOnScrollListener(scrollListener);
		// The progress dialog is shown once here. Later scroll-triggered loads run without it,
		// although each success still calls dismissProgress.
		Common.showProgress(context, false);
		requestGastronome();
	}

	private void requestGastronome() {

		// Every load first clears the scroll listener's flag and then cancels an unfinished
		// transfer, so this activity has at most one rank request in flight.
		scrollListener.setFlag(false);
		if (getWeekRankProtocol != null) {
			getWeekRankProtocol.cancel();
			getWeekRankProtocol = null;
		}
		// Every call passes 1, and the users in each response are appended to userList rather than
		// replacing it.
		getWeekRankProtocol = WebAPI.getWeekRank(getApplicationContext(), 1);
		getWeekRankProtocol.startTrans(new Protocol.OnJsonProtocolResult(WeekRecordRankUsers.class) {

			@Override
			public void onResult(Bean b) {
				// The list is merged on the main thread, together with the adapter's notify.
				final WeekRecordRankUsers b2 = (WeekRecordRankUsers) b;
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (!isDestory()) {
								if (userList == null) {
									userList = new WeekRecordRankUsers();
								}
								// If the merged list is empty, the empty view replaces the list.
								// The else branch shows the list again but does not hide the empty
								// view.
								userList.users.addAll(b2.users);
								if (userList.users.isEmpty()) {
									noGastronomeView.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								} else {
									listView.setVisibility(View.VISIBLE);
								}
								baseAdapter.notifyDataSetChanged();
								Common.dismissProgress();
							}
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
							if (!isDestory()) {
								Common.dismissProgress();
								Toast.makeText(context, "获取数据失败", 0).show();
								// Any failure, first or later, shows a toast and closes the
								// activity.
								WeekDaRenActivity.this.finish();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Rebinding the rows makes getView request the avatars again after onStop has freed
		// imageViewHolder.
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}
	@Override
	public void free() {
		if (userList != null) {
			userList.users.clear();
		}
		if (getWeekRankProtocol != null) {
			getWeekRankProtocol.cancel();
			getWeekRankProtocol = null;
		}
		// Removing every posted callback keeps a pending result from touching views after free()
		// has run.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Per-row cache kept in the row view's tag; user is reassigned on every bind so the row's data
	 * matches its position.
	 */
	public class ViewHolder {

		private WeekRecordRankUsers.WeekRecordRankUser user;
		private View view;
		private ImageView headImage;
		private ImageView headMarkImage;
		private TextView nickName;
		private TextView addressView;
		private TextView contentView;
		
		private FriendshipWidget friendshipWidget;
	}
}
