/*
 * Shows the signed-in Sina Weibo user's friends in one list with two sections: friends already
 * registered in the app first, then Weibo friends not yet joined, each with an invite button.
 * onCreate reads an optional mode from the intent, builds the title bar and adapter in initUI,
 * then calls getFriends. getFriends loads the Weibo friend list and shows all of it as invitable.
 * It then sends the friend ids to the app server, and on reply moves matched friends out of the
 * invite section into the joined section. Every list update and toast is posted through the shared
 * handler; free cancels the server request, drops queued posts and empties both lists.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.UserMessage;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.SocialfriendList;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.ThirdFriendshipWidget;
import com.cyveren.yummydiary.widget.TitleBar;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaFriendsActivity extends BaseActivity {

	/**
	 * 微博
	 */
	public static final int STAET_STATE_COMMON = 0;
	/**
	 * 引导时
	 */
	public static final int STATE_STATE_GUIDE = 1;
	
	/**
	 * Set from the "sina_activity_state" extra. STATE_STATE_GUIDE swaps the back button for a next
	 * arrow and is passed as the last argument of submitFriends.
	 */
	private int state = STAET_STATE_COMMON ;

	private ListView listView;
	
	/**
	 * Kept only so free can cancel the request if it is still pending.
	 */
	private Protocol getUsersProtocol;
	
	/**
	 * Joined section, replaced wholesale by the server reply; userMessages is the invite section
	 * and always follows it in the list.
	 */
	private ArrayList<Users.UserBasic> users = new ArrayList<Users.UserBasic>();
	private ArrayList<UserMessage> userMessages = new ArrayList<UserMessage>();
	
	private BaseAdapter adapter;
	/**
	 * Created during construction on the main thread, so posted runnables run there and may touch
	 * views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_sina_friends);
		Bundle bundle = getIntent().getExtras();
		// Defaults to the common mode when the intent has no extras or no state key.
		state  = STAET_STATE_COMMON;
		if(bundle!=null){
			if(bundle.containsKey("sina_activity_state")){
				state = bundle.getInt("sina_activity_state");
			}
		}
		initUI();
		getFriends();
	}

	private void initUI() {
		TitleBar title = (TitleBar) findViewById(R.id.title_bar);
		if(state == STAET_STATE_COMMON){
			title.showBackView(context);
		}else {
			// In guide mode the next arrow opens NoteWorthyFollowActivity and finishes this
			// screen, so it leaves the back stack.
			ImageView rightView = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
			rightView.setImageResource(R.drawable.next_page);
			title.addRightView(rightView);
			rightView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, NoteWorthyFollowActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}

		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		leftView.setText("新浪微博好友");
		title.addLeftView(leftView);
		

		// Rows 0 to users.size()-1 show users; later rows show userMessages at position -
		// users.size(). With 3 users and 5 invitees, getCount is 8 and position 4 shows invitee 1.
		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolderFriend viewHolderFriend = null;
				// Rows are recycled through the tag holder, so each branch below sets every
				// visibility it relies on.
				if (convertView == null) {
					viewHolderFriend = new ViewHolderFriend();
					viewHolderFriend.view = View.inflate(getApplicationContext(), R.layout.v_sinafriend_list_item, null);

					viewHolderFriend.headerTextView = (TextView) viewHolderFriend.view.findViewById(R.id.user_listitem_simple_header);
					viewHolderFriend.headerImage = (ImageView) viewHolderFriend.view.findViewById(R.id.user_listitem_simple_img);
					viewHolderFriend.verifiedIcon = (ImageView) viewHolderFriend.view.findViewById(R.id.user_listitem_simple_img_mark);
					viewHolderFriend.name = (TextView) viewHolderFriend.view.findViewById(R.id.user_listitem_simple_name);
					viewHolderFriend.friendshipWidget = (FriendshipWidget) viewHolderFriend.view.findViewById(R.id.friendship_view);
					viewHolderFriend.thirdFriendshipWidget = (ThirdFriendshipWidget) viewHolderFriend.view.findViewById(R.id.thirdfriendship_view);
					viewHolderFriend.inviteButton = (Button) viewHolderFriend.view.findViewById(R.id.user_listitem_simple_invite);
					convertView = viewHolderFriend.view;
					convertView.setTag(viewHolderFriend);
				} else {
					viewHolderFriend = (ViewHolderFriend) convertView.getTag();
				}
				// The third-party friendship widget is hidden on every row.
				viewHolderFriend.thirdFriendshipWidget.setVisibility(View.GONE);
				if (position < users.size()) {
					// Only the first row of each section shows its header text.
					if (position == 0) {
						viewHolderFriend.headerTextView.setVisibility(View.VISIBLE);
						viewHolderFriend.headerTextView.setText("已加入的新浪微博好友");
					} else {
						viewHolderFriend.headerTextView.setVisibility(View.GONE);
					}

					viewHolderFriend.inviteButton.setVisibility(View.GONE);
					viewHolderFriend.verifiedIcon.setVisibility(View.VISIBLE);
					final Users.UserBasic userBean = users.get(position);
					viewHolderFriend.userBean = userBean;
					viewHolderFriend.view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, UserInfoActivity.class);
							intent.putExtra("diary_user", userBean);
							startActivity(intent);
						}
					});

					if (!Tools.isEmptyString(viewHolderFriend.userBean.user_photo)) {
						imageViewHolder.request(viewHolderFriend.headerImage, R.drawable.image_default_color, viewHolderFriend.userBean.user_photo);
					} else {
						viewHolderFriend.headerImage.setImageResource(R.drawable.default_user_photo);
					}
					// 1 selects the personal mark and 2 the business mark; 0 or less hides the
					// icon.
					if(viewHolderFriend.userBean.verified>0){
						viewHolderFriend.verifiedIcon.setVisibility(View.VISIBLE);
						if(viewHolderFriend.userBean.verified ==1){
							viewHolderFriend.verifiedIcon.setImageResource(R.drawable.presonal_mark);
						}else if(viewHolderFriend.userBean.verified ==2){
							viewHolderFriend.verifiedIcon.setImageResource(R.drawable.business_mark);
						}
					}else{
						viewHolderFriend.verifiedIcon.setVisibility(View.GONE);
					}
					viewHolderFriend.name.setText(viewHolderFriend.userBean.nick);
					viewHolderFriend.friendshipWidget.setVisibility(View.VISIBLE);
					viewHolderFriend.friendshipWidget.setUser(context, viewHolderFriend.userBean);
				} else {
					// Index into userMessages after skipping the joined rows.
					int index = position - users.size();
					if (index == 0) {
						viewHolderFriend.headerTextView.setVisibility(View.VISIBLE);
						viewHolderFriend.headerTextView.setText("邀请新浪微博好友加入");
					} else {
						viewHolderFriend.headerTextView.setVisibility(View.GONE);
					}

					viewHolderFriend.verifiedIcon.setVisibility(View.GONE);
					viewHolderFriend.verifiedIcon.setVisibility(View.GONE);
					viewHolderFriend.friendshipWidget.setVisibility(View.GONE);
					viewHolderFriend.inviteButton.setVisibility(View.VISIBLE);

					final UserMessage bean = userMessages.get(index);

					if (!Tools.isEmptyString(bean.profile_image_url)) {
						imageViewHolder.request(viewHolderFriend.headerImage, R.drawable.default_user_photo, bean.profile_image_url);
					} else {
						viewHolderFriend.headerImage.setImageResource(R.drawable.default_user_photo);
					}
					viewHolderFriend.view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
					viewHolderFriend.name.setText(bean.screen_name);
					viewHolderFriend.inviteButton.setTag(bean);
					// Invites by posting a sentence built by SNSHelper that mentions the friend's
					// @screen_name; every result callback toasts through handler.
					viewHolderFriend.inviteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							WeiboHelper.invite(context, SNSHelper.buildInviteSentence(0," @"+bean.screen_name+" "), new AsyncWeiboRunner.RequestListener() {
								
								@Override
								public void onIOException(IOException e) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											// An exception from showing the toast is logged rather
											// than thrown.
											try{
												Toast.makeText(context, "邀请失败", Toast.LENGTH_SHORT).show();
											}catch(Exception e){
												Logger.w(e);
											}
										}
									});
								}
								
								@Override
								public void onError(WeiboException e) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											try{
												Toast.makeText(context, "邀请失败", Toast.LENGTH_SHORT).show();
											}catch(Exception e){
												Logger.w(e);
											}
										}
									});
								}
								
								@Override
								public void onComplete(String response) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											try{
												Toast.makeText(context, "邀请成功", Toast.LENGTH_SHORT).show();
											}catch(Exception e){
												Logger.w(e);
											}
										}
									});
									
								}
							});

						}
					});
				}

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// Rows are bound straight from the two lists by position, so no item id or item
				// object is supplied.
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// Total of both sections; notifyDataSetChanged after either list changes picks up
				// the new split point.
				return users.size() + userMessages.size();
			}
		};

		listView = (ListView) findViewById(R.id.user_list);
		listView.setAdapter(adapter);
	}

	private void getFriends() {
		WeiboHelper.getFriends(context, new AsyncWeiboRunner.RequestListener() {

			@Override
			public void onComplete(String response) {
				try {

					// One {"id": ...} object per Weibo friend, sent to the server as a JSON
					// string.
					JSONArray ids = new JSONArray();
					JSONArray jsonArray = new JSONObject(response).getJSONArray("users");
					final ArrayList<UserMessage> friends = new ArrayList<UserMessage>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each JSON user is mapped onto a UserMessage by ReflectionFactory.
						UserMessage bean = (UserMessage) ReflectionFactory.create(jsonArray.getJSONObject(i), UserMessage.class);
						JSONObject idObject = new JSONObject();
						idObject.put("id", bean.id);
						ids.put(idObject);
						friends.add(bean);
					}
					// Shows every Weibo friend as invitable before the server answers; after this
					// post userMessages and friends are the same list object.
					handler.post(new Runnable() {

						@Override
						public void run() {
							userMessages = friends;
							adapter.notifyDataSetChanged();
						}
					});

					// The current Weibo nick is sent with the ids.
					final String nick = SinaWeibo.userNick;
					// No progress dialog or server request is started once the screen is
					// destroyed.
					if (!isDestory()) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Common.showProgress(context, true);
							}
						});

						getUsersProtocol = WebAPI.submitFriends(context, nick, ids.toString(), 1, state == STATE_STATE_GUIDE);
						getUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(SocialfriendList.class) {

							@Override
							public void onResult(Bean o) {
								if (!isDestory()) {
									final SocialfriendList sf = (SocialfriendList) o;
									// Ids of Weibo friends who already use the app.
									final ArrayList<String> aids = sf.auids;
									handler.post(new Runnable() {

										@Override
										public void run() {
											try{
												// For each aid, removes the first friend with an
												// equal id. Because friends is the list userMessages
												// holds (posted earlier on the same handler), this
												// shrinks the invite section in place. Cost is aids
												// times friends comparisons.
												for (int i = 0; i < aids.size(); i++) {
													for (int j = 0; j < friends.size(); j++) {
														if (friends.get(j).id.equals(aids.get(i))) {
															friends.remove(j);
															break;
														}
													}
												}
												// The joined section takes the server's user list,
												// which the adapter now draws before the invitees.
												users = sf.users;
												Common.dismissProgress();
												adapter.notifyDataSetChanged();
											}catch(Exception e){
												Logger.w(e);
											}
										}
									});
								}
							}

							@Override
							public void onException(Exception e) {
								// On failure the joined section stays empty and every Weibo friend
								// remains invitable.
								handler.post(new Runnable() {

									@Override
									public void run() {
										try{
											Common.dismissProgress();
											adapter.notifyDataSetChanged();
										}catch(Exception e){
											Logger.w(e);
										}
									}
								});
							}
						});
					}
				} catch (JSONException e) {
					finish();
				} catch (Exception e) {
					finish();
				}
			}

			@Override
			public void onError(WeiboException arg0) {
				// Weibo request errors close the screen after a toast; the dismiss covers a
				// progress dialog that may still be showing.
				handler.post(new Runnable() {

					@Override
					public void run() {
						try{
							Common.dismissProgress();
							Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
							finish();
						}catch(Exception e){
							Logger.w(e);
						}
					}
				});

			}

			@Override
			public void onIOException(IOException arg0) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						try{
							Common.dismissProgress();
							Toast.makeText(context, "新浪微博授权失败", Toast.LENGTH_SHORT).show();
							finish();
						}catch(Exception e){
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Views of one recycled row, stored in its tag.
	 */
	private class ViewHolderFriend {
		private TextView headerTextView;
		private ImageView headerImage;
		private ImageView verifiedIcon;
		private TextView name;
		private Button inviteButton;
		/**
		 * The joined user currently bound to this row; unused on invite rows.
		 */
		private Users.UserBasic userBean;
		private FriendshipWidget friendshipWidget;
		private ThirdFriendshipWidget thirdFriendshipWidget;
		private View view;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws visible rows each time the screen starts, so FriendshipWidget.setUser runs again
		// for the bound users.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}
	@Override
	protected void onStop() {
		super.onStop();
		// getView loads row photos through this inherited holder, which is freed whenever the
		// screen stops.
		imageViewHolder.free();
	}

	@Override
	public void free() {
		// Cancels a pending server request so its result is not delivered to this screen.
		if (getUsersProtocol != null) {
			getUsersProtocol.cancel();
			getUsersProtocol = null;
		}
		// Drops queued list updates and toasts that have not run yet.
		handler.removeCallbacksAndMessages(null);
		users.clear();
		userMessages.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to the Weibo SDK so its authorization flow can finish; super is not
		// called.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
	}
}
