/*
 * Shows the user's friends from the social network in two groups: friends already on this app and
 * friends who can be invited. onCreate reads the launch state, then getFriends either starts
 * authorization through OAuthWebActivity, which resumes in onActivityResult, or runs
 * getRenrenUserInfo on a background thread. getRenrenUserInfo saves the account nick and calls
 * getRenrenFriends, which loads the friend list and submits the friend ids to the server. The
 * server's answer fills users and removes matched ids from renrenUsers. Both lists are replaced
 * only inside handler posts, so the adapter always reads them on the UI thread.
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
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.renren.RenrenUserBean;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.SocialfriendList;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenrenFriendsActivity extends BaseActivity {

	/**
	 * Launch states come from the "renren_activity_state" extra. COMMON shows a back button. GUIDE
	 * shows a next button to NoteWorthyFollowActivity and also sets the guide flag sent with the
	 * friend ids.
	 */
	public final static int STAET_STATE_COMMON = 0;
	public final static int STATE_STATE_GUIDE = 1;

	private BaseAdapter adapter;
	private ListView listView;
	private RenrenOAuthObject renren;

	/**
	 * Pending submit request, kept so free can cancel it.
	 */
	private Protocol getSubmitFriendsProtocol;

	/**
	 * Friends already on the app, shown as rows 0 to users.size()-1 and filled from the server's
	 * answer.
	 */
	private ArrayList<Users.UserBasic> users = new ArrayList<Users.UserBasic>();
	/**
	 * Invitable friends shown after users; an entry is removed once the server lists its id in
	 * auids.
	 */
	private ArrayList<RenrenUserBean> renrenUsers = new ArrayList<RenrenUserBean>();

	private Handler handler = new Handler();

	/**
	 * Stays COMMON when the extra is absent.
	 */
	private int state = STAET_STATE_COMMON;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.a_sina_friends);

		Bundle bundle = getIntent().getExtras();
		state = STAET_STATE_COMMON;
		if (bundle != null) {
			if (bundle.containsKey("renren_activity_state")) {
				state = bundle.getInt("renren_activity_state");
			}
		}

		renren = new RenrenOAuthObject(getApplicationContext());

		initUI();

		getFriends();
	}

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		if (state == STAET_STATE_COMMON) {
			titleBar.showBackView(context);
		} else {
			// In guide mode the back button is replaced by a next button that opens the next
			// screen and finishes this one.
			ImageView button = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
			button.setImageResource(R.drawable.next_page);
			titleBar.addRightView(button);
			button.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, NoteWorthyFollowActivity.class);
					RenrenFriendsActivity.this.startActivity(intent);
					RenrenFriendsActivity.this.finish();
				}
			});
		}
		TextView text = (TextView) View.inflate(context, R.layout.v_title_text, null);
		text.setText("人人网好友");
		titleBar.addLeftView(text);

		// Maps one list onto two sections. Positions below users.size() show users; later
		// positions show renrenUsers, offset by users.size(). Example: 3 users and 5 invitable
		// friends give 8 rows, and row 4 shows renrenUsers.get(1). The first row of each section,
		// here rows 0 and 3, shows the section header.
		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ViewHolderFriend holder;

				// Rows are recycled between sections, so each branch below sets the visibility of
				// every part it uses.
				if (convertView == null) {
					holder = new ViewHolderFriend();

					holder.view = View.inflate(getApplicationContext(), R.layout.v_user_list_item_simple, null);
					holder.headerTextView = (TextView) holder.view.findViewById(R.id.user_listitem_simple_header);
					holder.headerImage = (ImageView) holder.view.findViewById(R.id.user_listitem_simple_img);
					holder.headerHolder = new DiaryImageViewHolder(getApplicationContext());
					holder.verifiedIcon = (ImageView) holder.view.findViewById(R.id.user_listitem_simple_img_mark);
					holder.name = (TextView) holder.view.findViewById(R.id.user_listitem_simple_name);
					holder.friendshipWidget = (FriendshipWidget) holder.view.findViewById(R.id.friendship_view);
					holder.inviteButton = (Button) holder.view.findViewById(R.id.user_listitem_simple_invite);

					convertView = holder.view;

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderFriend) convertView.getTag();
				}

				if (position < users.size()) {
					if (position == 0) {
						holder.headerTextView.setVisibility(View.VISIBLE);
						holder.headerTextView.setText("已加入的人人网好友");
					} else {
						holder.headerTextView.setVisibility(View.GONE);
					}

					holder.inviteButton.setVisibility(View.GONE);

					holder.verifiedIcon.setVisibility(View.VISIBLE);
					final Users.UserBasic userBean = users.get(position);
					holder.userBean = userBean;

					holder.view.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, UserInfoActivity.class);
							intent.putExtra("diary_user", userBean);
							RenrenFriendsActivity.this.startActivity(intent);

						}
					});

					// An empty photo URL gets the default picture instead of a network request.
					if (!Tools.isEmptyString(holder.userBean.user_photo)) {
						holder.headerHolder.request(holder.headerImage, R.drawable.image_default_color, holder.userBean.user_photo);
					} else {
						holder.headerImage.setImageResource(R.drawable.default_user_photo);
					}

					// Value 1 picks the personal mark and value 2 the business mark; a value of 0
					// or less hides the icon.
					if (holder.userBean.verified > 0) {
						holder.verifiedIcon.setVisibility(View.VISIBLE);
						if (holder.userBean.verified == 1) {
							holder.verifiedIcon.setImageResource(R.drawable.presonal_mark);
						} else if (holder.userBean.verified == 2) {
							holder.verifiedIcon.setImageResource(R.drawable.business_mark);
						}
					} else {
						holder.verifiedIcon.setVisibility(View.GONE);
					}

					holder.name.setText(holder.userBean.nick);
					holder.friendshipWidget.setVisibility(View.VISIBLE);
					holder.friendshipWidget.setUser(context, holder.userBean);
				} else {
					// Rebases the position into renrenUsers, so the first invitable row becomes
					// index 0.
					position = position - users.size();
					if (position == 0) {
						holder.headerTextView.setVisibility(View.VISIBLE);
						holder.headerTextView.setText("邀请人人网好友加入");
					} else {
						holder.headerTextView.setVisibility(View.GONE);
					}
					holder.verifiedIcon.setVisibility(View.GONE);

					holder.verifiedIcon.setVisibility(View.GONE);
					holder.friendshipWidget.setVisibility(View.INVISIBLE);
					holder.inviteButton.setVisibility(View.VISIBLE);

					RenrenUserBean bean = (RenrenUserBean) renrenUsers.get(position);

					// Sets a no-op click listener, so a recycled row no longer opens the profile
					// of the user it showed before.
					holder.view.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
					if (!Tools.isEmptyString(bean.tinyurl)) {
						holder.headerHolder.request(holder.headerImage, R.drawable.image_default_color, bean.tinyurl);
					} else {
						holder.headerImage.setImageResource(R.drawable.default_user_photo);
					}
					holder.name.setText(bean.name);

					// The friend is stored as the button's tag, so the click reads the bean bound
					// at click time rather than at listener creation.
					holder.inviteButton.setTag(bean);
					holder.inviteButton.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							send((RenrenUserBean) v.getTag());
						}
					});
				}

				return convertView;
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
				// The row count covers both sections; getItem and getItemId are not used for this
				// lookup.
				return users.size() + renrenUsers.size();
			}
		};

		listView = (ListView) this.findViewById(R.id.user_list);
		listView.setAdapter(adapter);
	}

	private void send(final RenrenUserBean bean) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					String response = renren.updateStatus(context, SNSHelper.buildInviteSentence(1, " @" + bean.name + "(" + bean.id + ") "));
					JSONObject object = new JSONObject(response);
					int result = object.getInt("result");
					if (result == 1) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context, "邀请成功", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						onFailed("邀请失败", false);
					}
				} catch (Exception e) {
					Logger.w(e);
					onFailed("邀请失败", false);
				}
			}
		}).start();
	}

	/**
	 * Posts the toast to the UI thread because callers run on worker threads. finish is true only
	 * for connection failures, which close the screen.
	 */
	private void onFailed(final String content, final boolean finish) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
				if (finish) {
					RenrenFriendsActivity.this.finish();
				}
			}
		});

	}

	/**
	 * Runs on the worker thread started from getRenrenUserInfo. It parses each friend with
	 * ReflectionFactory and collects {"id": ...} objects in the same order. The list is handed to
	 * the UI thread in a post before the submit starts. The request then sends the saved nick,
	 * type 3 and the guide flag.
	 */
	private void getRenrenFriends() {
		try {

			String response = renren.getFriends(context);

			try {
				JSONArray id_array = new JSONArray();
				JSONArray array = new JSONArray(response);

				final ArrayList<RenrenUserBean> loaded = new ArrayList<RenrenUserBean>();
				for (int i = 0; i < array.length(); i++) {
					RenrenUserBean bean = (RenrenUserBean) ReflectionFactory.create(array.getJSONObject(i), RenrenUserBean.class);
					JSONObject object = new JSONObject();
					object.put("id", bean.id);
					id_array.put(object);
					loaded.add(bean);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						renrenUsers = loaded;
						adapter.notifyDataSetChanged();
					}
				});

				// The nick was saved by getRenrenUserInfo just before this call.
				String anick = SharePersistent.getInstance().getPerference(getApplicationContext(), "renren_anick");

				// Skips the request if the activity is already destroyed.
				if (!isDestory()) {
					getSubmitFriendsProtocol = WebAPI.submitFriends(context, anick, id_array.toString(), 3, (state == STATE_STATE_GUIDE));
					getSubmitFriendsProtocol.startTrans(new Protocol.OnJsonProtocolResult(SocialfriendList.class) {
						@Override
						public void onResult(Bean r) {
							if (!isDestory()) {
								final SocialfriendList friendbean = (SocialfriendList) r;
								final ArrayList<String> ids = friendbean.auids;

								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											// Posts run in order, so renrenUsers already holds the
											// list posted above. Each server id removes the first
											// friend with an equal id. Example: ids ["7"] and
											// friend ids 5, 7, 9 leave 5 and 9.
											for (int i = 0; i < ids.size(); i++) {
												for (int j = 0; j < renrenUsers.size(); j++) {
													if (renrenUsers.get(j).id.equals(ids.get(i))) {
														renrenUsers.remove(j);
														break;
													}
												}
											}

											users = friendbean.users;
											Common.dismissProgress();
											adapter.notifyDataSetChanged();
										} catch (Exception e) {
											Logger.w(e);
										}
									}
								});
							}
						}

						// On failure only the progress closes; the invitable friends posted
						// earlier stay listed.
						@Override
						public void onException(Exception e) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										Common.dismissProgress();
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});
						}
					});
				}
			} catch (Exception e) {
				Logger.w(e);
				onFailed("连接人人失败，请稍后重试", true);
			}
		} catch (Exception e) {
			Logger.w(e);
			onFailed("连接人人失败，请稍后重试", true);
		}
	}

	/**
	 * Shows progress first. A valid session loads on a new thread, because the network calls
	 * block. Otherwise authorization starts, and loading continues in onActivityResult.
	 */
	private void getFriends() {
		Common.showProgress(context, true);
		if (renren.isSessionKeyValid(getApplicationContext())) {
			new Thread() {
				@Override
				public void run() {
					getRenrenUserInfo();
				}
			}.start();
		} else {
			renren.startAuth(context, OAuthWebActivity.class);
		}
	}

	/**
	 * Blocking call for a worker thread. It takes "name" from the first array element, stores it
	 * as "renren_anick" and then loads friends on the same thread. Any failure closes the screen
	 * with a toast.
	 */
	private void getRenrenUserInfo() {
		try {
			String response = renren.getUserInfo(getApplicationContext());

			try {
				JSONArray array = new JSONArray(response);
				JSONObject object = array.getJSONObject(0);

				String nick = object.getString("name");

				SharePersistent.getInstance().savePerference(getApplicationContext(), "renren_anick", nick);

				getRenrenFriends();

			} catch (Exception e) {
				Logger.w(e);
				onFailed("连接人人失败，请稍后重试", true);
			}
		} catch (Exception e) {
			Logger.w(e);
			onFailed("连接人人失败，请稍后重试", true);
		}
	}

	/**
	 * Redraws rows when the screen returns, for example after a profile opened from a row.
	 */
	protected void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void onStop() {
		super.onStop();

		imageViewHolder.free();
	}

	/**
	 * Cancels the pending submit and drops queued handler posts, so no late callback touches the
	 * adapter. Then it empties both lists.
	 */
	@Override
	public void free() {
		if (getSubmitFriendsProtocol != null) {
			getSubmitFriendsProtocol.cancel();
			getSubmitFriendsProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
		users.clear();
		renrenUsers.clear();
	}

	/**
	 * Handles only the authorization request code; -1 is Activity.RESULT_OK. A cancel or a failed
	 * callback closes the screen. On success, user info loads on a new thread, after the secondary
	 * authorization when one is needed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (renren != null && renren.getRequestCode() == requestCode) {
			if (resultCode == -1) {
				boolean result = renren.onAuthorizeCallBack(requestCode, resultCode, data);
				if (!result) {
					Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (renren.needSecondaryAuthorize()) {
						new Thread() {
							@Override
							public void run() {
								renren.onSecondaryAuthorize(getApplicationContext());
								getRenrenUserInfo();
							}
						}.start();
					} else {
						new Thread() {
							@Override
							public void run() {
								getRenrenUserInfo();
							}
						}.start();
					}
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Caches one row's views, stored as the row's tag; userBean is set only for rows in the users
	 * section.
	 */
	private class ViewHolderFriend {
		private View view;
		private TextView headerTextView;
		private ImageView headerImage;
		private DiaryImageViewHolder headerHolder;
		private ImageView verifiedIcon;
		private TextView name;
		private FriendshipWidget friendshipWidget;
		private com.cyveren.yummydiary.bean.Users.UserBasic userBean;
		private Button inviteButton;
	}

}
