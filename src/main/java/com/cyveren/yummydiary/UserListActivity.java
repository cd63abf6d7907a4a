/*
 * Shows two tabs of users: the accounts a user follows and that user's fans, either for the
 * logged-in user or for another user passed in as a serialized bean. onCreate picks the mode,
 * builds one UserRecipeItemPage per tab, and wires a SegmentControl and a ViewPager that both
 * switch the current tab. requestFriend loads pages of users from WebAPI and posts each result to
 * the handler, which adds them with addUsers. Follow actions in list rows record pending edits in
 * three shared lists and update the follows count, and onFocus applies those edits to the cached
 * lists when a tab gains focus. free cancels requests and clears all cached data.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import com.cyveren.lib.view.ChangeFocusListener;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.SegmentControl;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.FanUsers;
import com.cyveren.yummydiary.bean.FollowUsers;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.bean.Users.UserBasic;
import com.cyveren.yummydiary.bean.Users.UsersBasic;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.ThirdFriendshipWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class UserListActivity extends BaseActivity {

	/**
	 * Index of the tab currently shown, 0 for follows and 1 for fans; onPageSelected uses its old
	 * value to restyle the tab being left.
	 */
	private int currIndex = 0;

	/**
	 * Number of users asked for per request; a response shorter than this ends paging for that
	 * tab.
	 */
	private int pageSize = 50;

	private SegmentControl segment;
	private ViewPager viewPager;

	/**
	 * Ids of users whose relationship is set to 2 in the fans list the next time the fans tab
	 * gains focus.
	 */
	private ArrayList<Integer> changeUsers = new ArrayList<Integer>();
	/**
	 * Ids unfollowed from any tab; they are removed from the follows list when the follows tab
	 * gains focus.
	 */
	private ArrayList<Integer> deleteUsers = new ArrayList<Integer>();
	/**
	 * Users newly followed from any tab; they are inserted at the top of the follows list when the
	 * follows tab gains focus.
	 */
	private ArrayList<UserBasic> addUsers = new ArrayList<UserBasic>();
	/**
	 * Holds the following count shown on tab 0, despite its name; row follow actions change it.
	 */
	private int friendsCount;
	/**
	 * Followers count shown on tab 1; nothing here changes it after onCreate.
	 */
	private int followsCount;
	/**
	 * Non-null only when another user's lists are shown; then pending follow edits are not merged
	 * into the follows list and counts are not saved to UserInfo.
	 */
	private Users.User userBean;
	/**
	 * User whose lists are requested from WebAPI.
	 */
	private int userId;
	
	
	/**
	 * For each tab, in order: label TextView id, count TextView id and selection indicator id. Row
	 * 0 is follows and row 1 is fans, matching the page indexes.
	 */
	final int[][] drawables = new int[][] {
			new int[] { R.id.user_follow_text, R.id.user_follow_num,
					R.id.follow_selected },
			new int[] { R.id.user_fans_text, R.id.user_fans_num,
					R.id.fans_selected }, };

	
	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_user_list);
		
		// Tab to open first: 0 unless the launching intent sets user_list_activity_index.
		int index = 0;
		if (getIntent().hasExtra("user_list_activity_index")) {
			index = getIntent().getIntExtra("user_list_activity_index", 0);
		}
		viewPager = (ViewPager) findViewById(R.id.step_list_pager);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// A diary_user extra means another user's lists are shown: a title bar with a back button,
		// with labels and counts taken from the passed bean.
		if(b != null && b.containsKey("diary_user")){
			userBean = (Users.User)b.getSerializable("diary_user");
			userId = userBean.user_id;
			
			TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
			titleBar.showBackView(context);
			TextView tv = (TextView)View.inflate(getApplicationContext(), R.layout.v_title_text, null);
			tv.setText("TA的好友");
			titleBar.addLeftView(tv);
			
			friendsCount = userBean.following_count;
			followsCount = userBean.followers_count;
			((TextView) findViewById(drawables[0][0])).setText("TA的关注");
			((TextView) findViewById(drawables[0][1])).setText("(" + friendsCount + ")");
			((TextView) findViewById(drawables[1][0])).setText("TA的粉丝");
			((TextView) findViewById(drawables[1][1])).setText("(" + followsCount + ")");
			
		}else{
			// Own lists: the user id comes from the user_id extra, defaulting to 0, and the title
			// bar is replaced with a search bar.
			userId = getIntent().getIntExtra("user_id", 0);
			
			findViewById(R.id.title_bar).setVisibility(View.GONE);
			(	(LinearLayout)  findViewById(R.id.search_title_layout)).setVisibility(View.VISIBLE);
			View back = findViewById(R.id.btn_back);
			ImageView search = (ImageView)findViewById(R.id.search_btn);
			TextView searchView = (TextView)findViewById(R.id.search_edittext);
			
			search.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The text is trimmed, and blank input shows a toast instead of opening the
					// search screen. The search screen receives the text and this user id.
					final String editString = searchView.getEditableText().toString().trim();
					if(editString != null && !editString.equals("")){
						Intent intent = new Intent(getApplicationContext(),SearchUsersActivity.class);
						intent.putExtra("search", editString);
						intent.putExtra("user_id",userId);
						startActivity(intent);
					}else
						Toast.makeText(getApplicationContext(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
					
				}
				
			});
			
			back.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}});
			
			// The counts are stored as strings in UserInfo; parseInt throws if either is not a
			// decimal integer.
			friendsCount = Integer.parseInt(UserInfo.getInstance(context).getUserFriendsCount());
			followsCount = Integer.parseInt(UserInfo.getInstance(context).getUserFollowersCount());
			((TextView) findViewById(drawables[0][0])).setText("我的关注");
			((TextView) findViewById(drawables[0][1])).setText("(" + friendsCount + ")");
			((TextView) findViewById(drawables[1][0])).setText("我的粉丝");
			((TextView) findViewById(drawables[1][1])).setText("(" + followsCount + ")");
		}

		// The pages must exist before changeFocus below, since onFocus reads their lists, footers
		// and adapters.
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new UserRecipeItemPage(i);
		}

		// 找到列表标题
		segment = (SegmentControl) findViewById(R.id.follow_fans_segment_control);
		segment.setChangeFocusListener(new ChangeFocusListener() {

			@Override
			public void onFocus(View segment, final int index) {
				// The focused tab's label and count turn red and its indicator shows; onBlur
				// undoes this for the tab losing focus.
				TextView textView1 = (TextView) findViewById(drawables[index][0]);
				TextView textView2 = (TextView) findViewById(drawables[index][1]);
				findViewById(drawables[index][2]).setVisibility(View.VISIBLE);
				
				textView1.setTextColor(getResources()
						.getColor(R.color.text_red));
				textView2.setTextColor(getResources()
						.getColor(R.color.text_red));
				
				// Pending edits made in either tab are applied to one's own follows list only when
				// this tab gains focus. Unfollowed ids are removed first, then new follows are inserted
				// at the top one by one, so the last one added ends up first. For example, adds
				// [A, B] give B, A, followed by the old list.
				if(index == 0){
					// Matching users are collected first and removed afterwards with removeAll, so
					// the list is not changed while it is being indexed. The pending lists are
					// cleared even when nothing was applied, for example when another user's lists
					// are shown.
					if(pages[index].userList != null && userBean == null){
						ArrayList<UserBasic> list = new ArrayList<UserBasic>();

						for(int i = 0;i < deleteUsers.size(); i ++){
							for(int j = 0;j < pages[index].userList.users.size(); j ++){
								if(deleteUsers.get(i).equals(pages[index].userList.users.get(j).user_id))
									list.add(pages[index].userList.users.get(j));
							}
						}
						pages[index].userList.users.removeAll(list);
						
						for(int i = 0; i < addUsers.size() ;i ++){
							pages[index].userList.users.add(0, addUsers.get(i));
						}
					}
					deleteUsers.clear();
					addUsers.clear();
				}else if(index == 1){
					// Each fan whose id is in changeUsers gets relationship 2, so the rebound row
					// reflects a change made elsewhere.
					if(pages[index].userList != null){
						for(int i = 0; i < changeUsers.size(); i ++){
							for(int j = 0;j < pages[index].userList.users.size(); j ++){
								if(changeUsers.get(i).equals(pages[index].userList.users.get(j).user_id))
									pages[index].userList.users.get(j).relationship = 2;
							}
						}
					}
					changeUsers.clear();
				}
				
				
				// After the edits, an empty or unloaded list shows the no-data message in the
				// footer; otherwise the footer offers more items.
				if (pages[index].userList != null && pages[index].userList.users.size() > 0) {
					pages[index].footer.showMoreItem();
				} else {
					pages[index].footer.showNoData("四处逛逛，结识有趣的吃货");
				}
				pages[index].adapter.notifyDataSetChanged();

				// Tapping a segment moves the pager to the same tab.
				currIndex = index;
				viewPager.setCurrentItem(currIndex);
			}

			@Override
			public void onBlur(View segment, int index) {

				TextView textView1 = (TextView) findViewById(drawables[index][0]);
				TextView textView2 = (TextView) findViewById(drawables[index][1]);

				textView1.setTextColor(getResources().getColor(
						R.color.deep_gray));
				textView2.setTextColor(getResources().getColor(
						R.color.deep_gray));
				// INVISIBLE keeps the indicator's space in the layout.
				findViewById(drawables[index][2]).setVisibility(View.INVISIBLE);

			}

		});

		// Focusing the start tab runs onFocus, which styles the tab and shows its page. Only tab 0
		// is requested here; tab 1 loads when onPageSelected finds its list still null.
		segment.changeFocus(index);
		if (index == 0) {
			requestFriend(index);
		}
	}

	/**
	 * In-flight request for each tab. A new request on the same tab cancels the old one, and free
	 * cancels both.
	 */
	private Protocol getFollowingsProtocol;
	private Protocol getFollowersProtocol;

	/**
	 * 每一个结构体为封装了每一个页的一些数据
	 */
	private UserRecipeItemPage[] pages = new UserRecipeItemPage[2];

	@Override
	public void onStart() {
		super.onStart();

		// Rebinds every row when the activity starts again, after onStop called
		// imageViewHolder.free; any exception is only logged.
		try {
			for (int i = 0; i < pages.length; i++) {
				pages[i].adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	@Override
	public void free() {
		// Clears pending edits and cached lists, cancels both requests and drops queued handler
		// callbacks, so result runnables still waiting in the queue do not run.
		try {
			changeUsers.clear();
			deleteUsers.clear();
			addUsers.clear();
			
			for (int i = 0; i < pages.length; i++) {
				pages[i].free();
			}
			if (getFollowingsProtocol != null) {
				getFollowingsProtocol.cancel();
				getFollowingsProtocol = null;
			}
			if (getFollowersProtocol != null) {
				getFollowersProtocol.cancel();
				getFollowersProtocol = null;
			}
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			Logger.w(e);
		}

	}

	/**
	 * State of one tab: its loaded users, paging offset, ListView, adapter, footer and auto-load
	 * scroll listener.
	 */
	private class UserRecipeItemPage {
		/**
		 * Null until the first successful response for this tab.
		 */
		public UsersBasic userList;

		/**
		 * 当前请求的开始位置
		 */
		public int startPosition = 0;

		/**
		 * 每个页面的 listview
		 */
		public ListView listView = (ListView) View.inflate(context,
				R.layout.v_user_list_viewpager_item, null);

		/**
		 * Calls requestFriend for this tab. Its flag is cleared while a request runs and is set
		 * again only when a full page arrives.
		 */
		private AutoLoadListScrollListener scrollListener;
		
		/**
		 * 每个页面的Adapter
		 */
		public BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View view, final ViewGroup arg2) {
				Logger.e("getView : " + position + " listView : " + listView.getVisibility() + " width : "
						+ listView.getWidth() + " height: " + listView.getHeight() + " convertView is : " + view);
				final int pos = position;
				ViewHolder holder = null;
				// A recycled view reuses the ViewHolder stored as its tag; a new view has its
				// child views looked up once.
				if (view != null) {
					holder = (ViewHolder)view.getTag();
				} else {
					holder = new ViewHolder();
					holder.view = View.inflate(getApplicationContext(),
							R.layout.v_user_list_item_simple, null);
					holder.headImage = ((ImageView) holder.view.findViewById(R.id.user_listitem_simple_img));
					holder.headMarkImage = ((ImageView) holder.view.findViewById(R.id.user_listitem_simple_img_mark));
					holder.nickName = ((TextView) holder.view.findViewById(R.id.user_listitem_simple_name));
					holder.friendshipWidget = ((FriendshipWidget) holder.view.findViewById(R.id.friendship_view));
					holder.thirdfriendship = ((ThirdFriendshipWidget) holder.view.findViewById(R.id.thirdfriendship_view));

					view = holder.view;
					view.setTag(holder);
				}

				
				// Binds the row's user by position, so getCount and userList must stay in step.
				holder.userBean = userList.users.get(pos);
				holder.thirdfriendship.setVisibility(View.GONE);

					// Without a photo URL the default photo is set directly; otherwise
					// imageViewHolder loads the URL, with the default drawable also passed.
					if(!Tools.isEmptyString(holder.userBean.user_photo))
						imageViewHolder.request(holder.headImage,R.drawable.default_user_photo,holder.userBean.user_photo);
					else
						holder.headImage.setImageResource(R.drawable.default_user_photo);
					// verified 0 hides the mark, and 1 and 2 show different mark drawables; any
					// other value leaves the mark view as it was.
					if (holder.userBean.verified == 0) {
						holder.headMarkImage.setVisibility(View.GONE);
					} else if (holder.userBean.verified == 1) {
						holder.headMarkImage.setVisibility(View.VISIBLE);
						holder.headMarkImage.setImageResource(R.drawable.presonal_mark);
					} else if (holder.userBean.verified == 2) {
						holder.headMarkImage.setVisibility(View.VISIBLE);
						holder.headMarkImage.setImageResource(R.drawable.business_mark);
					}
					
					holder.nickName.setText(holder.userBean.nick);
					holder.friendshipWidget.setUser(context,holder.userBean);
					// Following someone raises the follows count and queues the user for
					// insertion. A queued relationship change for the same id is dropped.
					holder.friendshipWidget.setAddFollowListener(new FriendshipWidget.AddFollowListener() {

						@Override
						public void onSuccess(UserBasic user) {
							friendsCount ++;
							changeFriendCount();
							
							addUsers.add(user);
							
							for(int i = 0; i < changeUsers.size() ;i ++){
								if(changeUsers.get(i).equals(user.user_id)){
									changeUsers.remove(i);
									break;
								}
							}
						}

						@Override
						public void onFailed() {}
					});
					holder.friendshipWidget.setUnfollowListener(new FriendshipWidget.UnfollowListener() {

						@Override
						public void onSuccess(UserBasic user) {
							// The count does not go below zero. The id is queued for removal, and
							// an unapplied pending add for the same id is dropped, so following
							// then unfollowing before a refocus inserts nothing.
							if(friendsCount > 0){
								friendsCount --;
							}
							changeFriendCount();
							
							deleteUsers.add(user.user_id);
							
							for(int i = 0;i < addUsers.size(); i ++){
								if(addUsers.get(i).user_id == user.user_id){
									addUsers.remove(i);
									break;
								}
							}
							
						}

						@Override
						public void onFailed() {}
					});

					// Lowers the follows count like an unfollow, and also queues the id for the
					// relationship change on the fans tab.
					holder.friendshipWidget.setTogetherListener(new FriendshipWidget.TogetherListener() {
						@Override
						public void onSuccess(UserBasic user) {
							if(friendsCount > 0){
								friendsCount --;
							}

							changeFriendCount();

							changeUsers.add(user.user_id);
							
							deleteUsers.add(user.user_id);
							
							for(int i = 0;i < addUsers.size(); i ++){
								if(addUsers.get(i).user_id == user.user_id){
									addUsers.remove(i);
									break;
								}
							}
						}

						@Override
						public void onFailed() {
						}
					});
				return view;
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
				// Zero rows until the first response creates userList.
				return userList == null ? 0 : userList.users.size();
			}
		};

		/**
		 * footer
		 */
		public NetWorkView footer = (NetWorkView) View.inflate(
				UserListActivity.this.getApplicationContext(),
				R.layout.v_net_work_view, null);

		/**
		 * Builds one tab and binds it to index for retries and auto-loading.
		 */
		UserRecipeItemPage(final int index) {
			footer.showMoreItem();
			// Tapping the footer retries, or loads the next page for this tab.
			footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
				@Override
				public void onClick(View v) {
					requestFriend(index);
				}
			});
			// The footer is added before setAdapter, which older Android versions require for
			// footers.
			listView.addFooterView(footer);
			listView.setAdapter(adapter);

			adapter.notifyDataSetChanged();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Shifts the position past any header rows. The user is read straight from
					// userList, since getItem returns null.
					if(listView.getHeaderViewsCount() > 0)
						position --;
					if (position >= 0) {
						Intent intent = new Intent(getApplicationContext(),UserInfoActivity.class);
						intent.putExtra("diary_user", userList.users.get(position));
						startActivity(intent);
					}
				}
			});


			viewPager.setAdapter(new UserListPageAdapter());
			viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
			viewPager.setCurrentItem(currIndex);

			scrollListener = new AutoLoadListScrollListener() {
				@Override
				public void request() {
					requestFriend(index);
				}
			};

			listView.setOnScrollListener(scrollListener);
		}

		/**
		 * Clears the loaded users but keeps userList, so onPageSelected treats the tab as loaded
		 * and does not request it again.
		 */
		public void free() {
			if (userList != null) {
				userList.users.clear();
			}
		}
	}

	private void requestFriend(final int index) {
		// The footer is removed when a tab runs out of data or a request fails, so it is added
		// back before progress is shown.
		if (pages[index].listView.getFooterViewsCount() == 0) {
			pages[index].listView.addFooterView(pages[index].footer);
		}
		pages[index].footer.showProgress();
		// Auto-loading stays off while this request runs.
		pages[index].scrollListener.setFlag(false);
		// Tab 0 pages by startPosition, which grows by pageSize on each success: 0, 50, 100. Tab 1
		// instead sends the number of fans already loaded as its offset.
		if (index == 0) {
			if (getFollowingsProtocol != null) {
				getFollowingsProtocol.cancel();
				getFollowingsProtocol = null;
			}
			// Passes both the listed user's id and the logged-in user's id from UserInfo.
			getFollowingsProtocol = WebAPI.getUserFollows(
					getApplicationContext(),
					userId,
					UserInfo.getInstance(getApplicationContext()).userid,
					pages[index].startPosition, pageSize);
			getFollowingsProtocol
					.startTrans(new Protocol.OnJsonProtocolResult(
							FollowUsers.class) {

						@Override
						public void onResult(final Bean result) {
							final FollowUsers ul = (FollowUsers) result;
							// List and view updates are posted to handler rather than done in the
							// callback. The isDestory check skips them once the activity is gone.
							handler.post(new Runnable() {

								@Override
								public void run() {

									try {
										if (!isDestory()) {

											addUsers(ul.users, index);
											UserRecipeItemPage page = pages[index];
											page.startPosition += pageSize;
											if (page.userList == null
													|| page.userList.users.size() == 0) {
												page.footer
												.showNoData("四处逛逛，结识有趣的吃货");
											} else {
												// With pageSize 50, a reply of 30 users means there
												// are no more pages, so the footer is removed. A
												// reply of 50 shows the footer and re-enables
												// auto-loading.
												if (ul.users.size() < pageSize) {
													page.listView
															.removeFooterView(page.footer);
												} else {
													page.footer
															.showMoreItem();
													page.scrollListener
															.setFlag(true);
												}
											}
											page.adapter.notifyDataSetChanged();
										}

									} catch (Exception e) {
										Logger.w(e);
									}

								}
							});
						}

						@Override
						public void onException(Exception e){
							handler.post(new Runnable() {

								@Override
								public void run() {

									try {
										// On failure an empty tab shows the no-data message.
										// Otherwise the footer is removed and auto-loading stays
										// off, so loading stops until requestFriend runs again.
										if (!isDestory()) {
											UserRecipeItemPage page = pages[index];
											if (page.userList == null
													|| page.userList.users.size() == 0) {
												page.footer
														.showNoData("四处逛逛，结识有趣的吃货");
											} else {

												page.listView
														.removeFooterView(page.footer);

											}

										}

									} catch (Exception e) {
										Logger.w(e);
									}

								}
							});
						}

					});
		} else {
			if (getFollowersProtocol != null) {
				getFollowersProtocol.cancel();
				getFollowersProtocol = null;
			}
			// The offset is the fan list size; for example, after 50 fans are loaded the next call
			// asks from 50. startPosition still grows below but is not sent for this tab.
			getFollowersProtocol = WebAPI.getUserFans(
					getApplicationContext(),
					userId,
					UserInfo.getInstance(getApplicationContext()).userid,
					pages[index].userList != null ? pages[index].userList.users
							.size() : 0, pageSize);
			getFollowersProtocol
					.startTrans(new Protocol.OnJsonProtocolResult(
							FanUsers.class) {

						@Override
						public void onResult(final Bean result) {
							final FanUsers ul = (FanUsers) result;
							handler.post(new Runnable() {

								@Override
								public void run() {

									try {
										if (!isDestory()) {
											addUsers(ul.users, index);
											UserRecipeItemPage page = pages[index];
											page.startPosition += pageSize;
											if (page.userList == null
													|| page.userList.users.size() == 0) {
												page.footer
												.showNoData("四处逛逛，结识有趣的吃货");
											} else {
												if (ul.users.size() < pageSize) {
													page.listView
															.removeFooterView(page.footer);
												} else {
													page.footer
															.showMoreItem();
													page.scrollListener
															.setFlag(true);
												}
											}
											page.adapter.notifyDataSetChanged();
										}

									} catch (Exception e) {
										Logger.w(e);
									}

								}
							});
						}

						@Override
						public void onException(Exception e){
							handler.post(new Runnable() {

								@Override
								public void run() {

									try {
										if (!isDestory()) {
											UserRecipeItemPage page = pages[index];
											if (page.userList == null
													|| page.userList.users.size() == 0) {
												page.footer
														.showNoData("四处逛逛，结识有趣的吃货");
											} else {

												page.listView
														.removeFooterView(page.footer);

											}

										}

									} catch (Exception e) {
										Logger.w(e);
									}

								}
							});

						}

					});
		}
	}

	
	/**
	 * 哪个page ，要添加 UserBasic
	 * 
	 * @param users
	 * @param index
	 */
	public void addUsers(ArrayList<UserBasic> users, int index) {
		// Creates the list on first use and appends users in response order. The method shares its
		// name with the addUsers field but works on a page's userList.
		UserRecipeItemPage page = pages[index];
		if (page.userList == null)
			page.userList = new UsersBasic();
		page.userList.users.addAll(users);
	}

	/**
	 * Views of one row, kept as the row's tag; userBean is the user last bound to that row.
	 */
	public class ViewHolder {
		private View view;
		private ImageView headImage;
		private ImageView headMarkImage;
		private TextView nickName;
		private FriendshipWidget friendshipWidget;
		private ThirdFriendshipWidget thirdfriendship;
		
		private UserBasic userBean;
	}
	
	/**
	 * The label and the stored count in UserInfo are updated only when showing one's own lists
	 * (no userBean).
	 */
	private void changeFriendCount() {
		if(userBean == null){
			((TextView) findViewById(drawables[0][0])).setText("我的关注");
			((TextView) findViewById(drawables[0][1])).setText("(" + friendsCount + ")");
			UserInfo.getInstance(context).setUserFriendsCount(getApplicationContext(), friendsCount);
		}
	}

	/**
	 * Each page is a tab's own ListView, which instantiateItem adds to the pager and returns as
	 * the page object. destroyItem leaves it attached, and no state is saved.
	 */
	private class UserListPageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View paramView, int paramInt,
				Object paramObject) {

		}

		@Override
		public void finishUpdate(View paramView) {

		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object instantiateItem(View paramView, int paramInt) {
			View v = pages[paramInt].listView;
			((ViewPager) paramView).addView(v, 0);
			return v;
		}

		@Override
		public boolean isViewFromObject(View paramView, Object paramObject) {
			// An identity check is enough because the page object is the view itself.
			return (paramView == paramObject);
		}

		@Override
		public void restoreState(Parcelable paramParcelable,
				ClassLoader paramClassLoader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View paramView) {
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int index) {
			Logger.e("-onPageScrollStateChanged------arg0 : " + index);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * currIndex still holds the old tab here, so that tab's styling is reset before currIndex
		 * moves. A tab is requested the first time it is shown with no list yet.
		 */
		@Override
		public void onPageSelected(int index) {
			((TextView) findViewById(drawables[currIndex][0]))
					.setTextColor(getResources().getColor(R.color.deep_gray));
			((TextView) findViewById(drawables[currIndex][1]))
					.setTextColor(getResources().getColor(R.color.deep_gray));
			// GONE drops the indicator's space, unlike the INVISIBLE used in onBlur.
			findViewById(drawables[currIndex][2]).setVisibility(View.GONE);

			currIndex = index;
			((TextView) findViewById(drawables[currIndex][0]))
					.setTextColor(getResources().getColor(R.color.text_red));
			((TextView) findViewById(drawables[currIndex][1]))
					.setTextColor(getResources().getColor(R.color.text_red));
			findViewById(drawables[currIndex][2])
					.setVisibility(View.VISIBLE);

			if(pages[index].userList == null ){
				requestFriend(index);
			}
		}
	}
	
	/**
	 * Created along with the activity, so runnables posted by the request callbacks run on the
	 * thread that created it.
	 */
	private Handler handler = new Handler();
}
