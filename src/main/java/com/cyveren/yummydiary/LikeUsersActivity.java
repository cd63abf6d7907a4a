/*
 * Lists the users who liked a diary entry or a business, thirty at a time, with each row linking
 * to that user's profile. The serialized bean in the intent decides which list is fetched and
 * supplies the total shown in the title. requestUsers cancels any request still running, asks for
 * the page at the current offset, advances the offset, and posts the result to the UI thread,
 * where rows are appended and the footer is either kept for another load or removed. A short page
 * or an error ends paging; free cancels the request and drops pending posts.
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

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class LikeUsersActivity extends BaseActivity{
	
	private ListView listView;
	private BaseAdapter baseAdapter;
	/**
	 * Used both as the request size and as the end test: a reply with fewer rows than this means
	 * no more pages.
	 */
	private final int pageSize = 30;
	/**
	 * Offset of the next page; it grows by pageSize after every successful reply, e.g. 0, then 30,
	 * then 60.
	 */
	private int startPosition = 0;
	private ArrayList<Users.UserBasic> basics = new ArrayList<Users.UserBasic>();
	private Handler handler = new Handler();
	private NetWorkView footer;
	private Diaries.Diary diaryBean;
	private Businesses.Business business;
	private Protocol getUsersProtocols;
	private AutoLoadListScrollListener scrollListener;
	private int type;
	private int totalCount;
	public static final int TYPE_DIARY = 0 ;
	public static final int TYPE_BUSINESS = 1 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_diary_like_list);
		Bundle bundle = getIntent().getExtras();
		// Without the bean there is nothing to list, so the activity closes before any view or
		// request is set up.
		if(bundle == null || !bundle.containsKey("like_users_object")){
			finish();
			return;
		}
		Bean bean = (Bean) bundle.getSerializable("like_users_object");
		if(bean instanceof Businesses.Business){
			business = (Businesses.Business) bean;
			type = TYPE_BUSINESS;
			totalCount = business.likes_count;
		}else if(bean instanceof Diaries.Diary){
			diaryBean = (Diaries.Diary) bean;
			type = TYPE_DIARY;
			totalCount = diaryBean.likes_count;
		}
		initUI();
		requestUsers();
	}

	private void initUI(){
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		View  leftView = View.inflate(context,R.layout.v_title_text_more,null);
		TextView titleTextView = (TextView) leftView.findViewById(R.id.title_mine_name);
		// Shows the like count from the bean, e.g. 12 gives "12人喜欢", not the number of rows loaded
		// so far.
		titleTextView.setText(totalCount + "人喜欢");
		titleBar.addLeftView(leftView); 
		leftView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		baseAdapter = new BaseAdapter(){
			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				ViewHolder viewHodler;
				// Rows are recycled: child lookups happen once per new row view and are cached in
				// its tag.
				if (view == null) {
					viewHodler = new ViewHolder();
					view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.v_diary_like_list_item, null);
					
					viewHodler.userPhoto = (ImageView) view.findViewById(R.id.diary_like_avatar);
					viewHodler.userPhotoMark = (ImageView) view.findViewById(R.id.diary_like_avatar_mark);
					viewHodler.userName = (TextView) view.findViewById(R.id.diary_like_name);
					viewHodler.userFollow = (TextView) view.findViewById(R.id.diary_like_follow);
					viewHodler.friendshipWidget = (FriendshipWidget) view.findViewById(R.id.friendship_view);
					view.setTag(viewHodler);
				} else {
					viewHodler = (ViewHolder) view.getTag();
				}
				final Users.UserBasic userBasic = basics.get(i);
				// An empty photo URL shows the default avatar directly; otherwise the default
				// stays as placeholder while the photo loads.
				if (!Tools.isEmptyString(userBasic.user_photo)) {
					imageViewHolder.request(viewHodler.userPhoto,R.drawable.default_user_photo, userBasic.user_photo);
				} else {
					viewHodler.userPhoto.setImageResource(R.drawable.default_user_photo);
				}
				
				// Verified 0 hides the badge, 1 shows the personal badge, 2 the business badge;
				// any other value leaves the badge as the recycled row last had it.
				if(userBasic.verified == 0){
					viewHodler.userPhotoMark.setVisibility(View.GONE);
				}else if(userBasic.verified == 1){
					viewHodler.userPhotoMark.setVisibility(View.VISIBLE);
					viewHodler.userPhotoMark.setImageResource(R.drawable.presonal_mark);
				}else if(userBasic.verified == 2){
					viewHodler.userPhotoMark.setVisibility(View.VISIBLE);
					viewHodler.userPhotoMark.setImageResource(R.drawable.business_mark);
				}
				
				viewHodler.userName.setText(userBasic.nick);
				viewHodler.userFollow.setText("日记:" + userBasic.diaries_count + "  粉丝:" + userBasic.followers_count);
				viewHodler.userPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
						intent.putExtra("user_id", userBasic.user_id);
						startActivity(intent);
					}
				});
				
				viewHodler.friendshipWidget.setUser(context, userBasic);
				return view;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public int getCount() {
				return basics.size() == 0 ? 0 : basics.size();
			}
		};
		listView = (ListView) findViewById(R.id.diary_like_listview);
		// The footer doubles as a progress indicator and a tap target that loads the next page.
		footer = (NetWorkView) View.inflate(getApplicationContext(),R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View arg0) {
				requestUsers();
			}
		});
		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestUsers();
			}
		};
		listView.setOnScrollListener(scrollListener);
		// The footer is added before the adapter is set, which older Android versions require.
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
									int position, long id) {
				Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
				intent.putExtra("user_id", basics.get(position).user_id);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows progress and turns the auto-load flag off while this request runs, so scrolling does
	 * not start a second load.
	 */
	private void requestUsers() {
		footer.showProgress();
		scrollListener.setFlag(false);
		// Cancelling the earlier request keeps a single request in flight, so one page cannot be
		// appended twice.
		if (getUsersProtocols != null) {
			getUsersProtocols.cancel();
			getUsersProtocols = null;
		}
		// A business is queried by its location id, a diary by its diary id; both use the same
		// offset and page size.
		if(type == TYPE_BUSINESS)getUsersProtocols = WebAPI.getLocationLikes(getApplicationContext(),business.location.id,startPosition, pageSize);
		else getUsersProtocols = WebAPI.getDiaryLikes(getApplicationContext(),diaryBean.diary_id, startPosition, pageSize);
		getUsersProtocols.startTrans(new Protocol.OnJsonProtocolResult(Users.UsersBasic.class) {
			@Override
			public void onResult(Bean o) {
				final Users.UsersBasic users = (Users.UsersBasic) o;
				// Advanced on the callback's thread before the UI post, so the next request
				// already asks for the following page.
				startPosition += pageSize;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							// The post may run after the activity is torn down, so views are
							// touched only while it is still alive.
							if (!isDestory()) {
								// The rows change on the UI thread, together with the list's notify.
								basics.addAll(users.users);
								// E.g. 12 rows ends paging and removes the footer; exactly 30
								// keeps it, so a total that is a multiple of 30 ends with one
								// extra request that returns fewer rows.
								if (users.users.size() != pageSize) {
									listView.removeFooterView(footer);
								} else {
									footer.showMoreItem();
									scrollListener.setFlag(true);
								}
								baseAdapter.notifyDataSetChanged();
							}
						}catch (Exception e) {Logger.w(e);}
					}
				});
			}
			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							if (!isDestory()) {
								listView.removeFooterView(footer);
								baseAdapter.notifyDataSetChanged();
							}
						}catch (Exception e) {Logger.w(e);}
					}
				});
			}
		});
	}
	
	@Override
	public void free(){
		// Cancels the running request and clears queued posts so no callback updates the list
		// after teardown.
		if (getUsersProtocols != null){
			getUsersProtocols.cancel();
			getUsersProtocols = null;
		}
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// baseAdapter is null when onCreate finished early; otherwise rebinding reruns getView,
		// which requests the row images again.
		if(baseAdapter != null)baseAdapter.notifyDataSetChanged();
	}
	@Override protected void onStop() {
		super.onStop();
		// Releases the image loader while hidden; the refresh in onStart restores the images on
		// return.
		imageViewHolder.free();
	}
	
	private class ViewHolder{
		private ImageView userPhoto;
		private TextView userName;
		private TextView userFollow;
		private FriendshipWidget friendshipWidget;
		private ImageView userPhotoMark;
	}
	
}
