/*
 * Lets the user find friends through the phone's address book: it reads the device contacts, sends
 * them to the server, and lists matched accounts first, then the remaining contacts with invite
 * buttons. In guide state a phone-number pane is shown first, and its button starts the lookup; in
 * common state the lookup starts as soon as the screen is created. request() moves matched entries
 * out of contacts into users, then refreshes the single adapter, whose positions span both lists
 * in that order. invitedNumbers is loaded from and saved to a repository so invite labels persist,
 * and free() cancels pending work.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.ContactBean;
import com.cyveren.yummydiary.bean.ContactsMembersBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.PhoneContract;
import com.cyveren.yummydiary.repository.PhoneContactRespository;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class ContactUserActivity extends BaseActivity {
	
	/**
	 * Values of the "contact_activity_state" extra; guide state shows the phone-number pane and a
	 * next-page arrow instead of a back button.
	 */
	public static final int STAET_CONTACT_STATE_COMMON = 0; //联系人找朋友普通状态
	public static final int STATE_CONTACT_STATE_GUIDE = 1; //联系人找朋友指导状态
	
	/**
	 * Device contacts not yet matched to an account; request() removes matched entries, so each
	 * person appears in only one list.
	 */
	private ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
	
	/**
	 * Mobiles that have already been sent an invite; the adapter uses it to label the button
	 * "再次邀请" instead of "邀请".
	 */
	private ArrayList<String> invitedNumbers = new ArrayList<String>();
	
	/**
	 * Matched accounts, shown above the contacts; adapter positions below users.size() index into
	 * this list.
	 */
	private ArrayList<Users.UserBasic> users = new ArrayList<Users.UserBasic>();
	
	/**
	 * Kept so free() can cancel a lookup still in flight.
	 */
	private Protocol getFriendsProtocol;
	private BaseAdapter adapter;
	private ListView userListView;
	private int state = STAET_CONTACT_STATE_COMMON;
	private Button findContactUserButton;
	private EditText phoneNumText;
	private LinearLayout listContainer;
	private LinearLayout guideContainer;
	
	/**
	 * Built with the activity on the main thread, so network callbacks post through it to touch
	 * views safely.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_contact_users);
		PhoneContract pc = new PhoneContract();
		contacts = pc.getPhoneContacts(context);
		invitedNumbers = PhoneContactRespository.getInstance(getApplicationContext()).getContacts(context);
		// The repository may return null; an empty list keeps the later contains and add calls
		// from throwing.
		if (invitedNumbers == null) invitedNumbers = new ArrayList<String>();
		Bundle bundle = getIntent().getExtras();
		// Overwrites the field default, so a missing extra means guide state, not common state.
		state = STATE_CONTACT_STATE_GUIDE;
		if(bundle != null && bundle.containsKey("contact_activity_state"))
			state = bundle.getInt("contact_activity_state");
		TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
		TextView leftView = (TextView) View.inflate(this, R.layout.v_title_text, null);
		leftView.setText("通讯录找好友");
		titleBar.addLeftView(leftView);
		if(state == STATE_CONTACT_STATE_GUIDE)
		{
			ImageView rightView = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
			rightView.setImageResource(R.drawable.next_page);
			titleBar.addRightView(rightView);
			rightView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The arrow is only added in guide state; moving on replaces this screen with
					// the next one rather than stacking it.
					if(state == STATE_CONTACT_STATE_GUIDE){
						Intent intent = new Intent(ContactUserActivity.this, NoteWorthyFollowActivity.class);
						ContactUserActivity.this.startActivity(intent);
						ContactUserActivity.this.finish();
					}
				}
			});
		}else {
			titleBar.showBackView(context);
		}
		guideContainer = (LinearLayout) findViewById(R.id.guide_container);
		guideContainer.setVisibility(View.VISIBLE);
		findContactUserButton = (Button) findViewById(R.id.find_contact_button);
		phoneNumText = (EditText)findViewById(R.id.phone_number_text);
		// Stays disabled until the watcher below sees exactly eleven characters.
		findContactUserButton.setEnabled(false);
		phoneNumText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Counts the raw text, so "1380000000" (10 characters) keeps the button disabled
				// and greyed, while an 11th character enables it.
				if(s.length() == 11)
				{
					findContactUserButton.setBackgroundResource(R.drawable.btn_red_drawable);
					findContactUserButton.setEnabled(true);
				}else{
					findContactUserButton.setBackgroundResource(R.drawable.btn_bg_red_press);
					findContactUserButton.setEnabled(false);
				}
			}
		});
		
		listContainer = (LinearLayout)findViewById(R.id.list_container);
		userListView = (ListView)findViewById(R.id.user_list);
		// Positions run users first, then contacts. With 3 users and 5 contacts getCount() is 8,
		// and position 5 maps to contacts index 5 - 3 = 2.
		adapter = new BaseAdapter() {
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
				return users.size() + contacts.size();
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolderFriend holder;
				//都转为ViewHolderFriend里面，针对不同情况展示不同布局
				if(convertView == null)
				{
					holder = new ViewHolderFriend();
					holder.view = View.inflate(getApplicationContext(), R.layout.v_contact_item, null);
					holder.headerImage = (ImageView)holder.view.findViewById(R.id.contact_item_image);
					holder.headerHolder = new DiaryImageViewHolder(getApplicationContext());
					holder.verifiedIcon = (ImageView)holder.view.findViewById(R.id.contact_item_image_mark);
					holder.name = (TextView)holder.view.findViewById(R.id.contact_item_name);
					holder.text = (TextView)holder.view.findViewById(R.id.contact_item_number);
					holder.friendshipWidget = (FriendshipWidget)holder.view.findViewById(R.id.friendship_view);
					holder.inviteButton = (Button)holder.view.findViewById(R.id.contact_item_invite);
					holder.allTextView = (TextView)holder.view.findViewById(R.id.contact_all_text);
					holder.allInviteButton = (Button) holder.view.findViewById(R.id.contact_all_invite);
					holder.allFollowButton = (Button) holder.view.findViewById(R.id.contact_all_follow);
					holder.allInviteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sends the invite text to every remaining contact in turn; these
							// numbers are not added to invitedNumbers.
							for(int i=0;i<contacts.size();i++)
							{
								ContactBean bean = contacts.get(i);
								Common.sendMessage(context, bean.mobile, SNSHelper.buildInviteSentence(2, ""));
							}
						}
					});
					holder.allFollowButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.showProgress(context, false);
							// One request follows all matched users; on success each local
							// relationship is updated so the rows redraw without a reload.
							WebAPI.getDoMultipleFollow(getApplicationContext(), users).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
								@Override
								public void onResult(Bean b) {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Relationship 2 becomes 3 and 0 becomes 1; any other
											// value is left as it is.
											for(Users.UserBasic user : users)
											{
												if(user.relationship == 2){
													user.relationship = 3;
												}else if (user.relationship == 0) {
													user.relationship = 1;
												}
											}
											adapter.notifyDataSetChanged();
											Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
											Common.dismissProgress();
										}
									});
								}
								@Override
								public void onException(Exception e) {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
											Common.dismissProgress();
										}
									});
								}
							});
						}
					});
					convertView = holder.view;
					convertView.setTag(holder);
				}else {
					holder = (ViewHolderFriend) convertView.getTag();
				}
				
				// Every branch sets the header's visibility because rows are recycled. With 2
				// users, position 0 shows "找到2位好友" with follow-all, and position 2, the first
				// contact, shows the invite header. With no users, position 0 falls to the second
				// branch, so only the invite header appears.
				if(position == 0 && users.size() > 0){
					holder.view.findViewById(R.id.contact_all_container).setVisibility(View.VISIBLE);
					holder.allTextView.setText(String.format("找到%d位好友", users.size()));
					holder.allFollowButton.setVisibility(View.VISIBLE);
					holder.allInviteButton.setVisibility(View.GONE);
				}else if(position == users.size()){
					holder.view.findViewById(R.id.contact_all_container).setVisibility(View.VISIBLE);
					holder.allTextView.setText("邀请好友");
					holder.allFollowButton.setVisibility(View.GONE);
					holder.allInviteButton.setVisibility(View.VISIBLE);
				}else {
					holder.view.findViewById(R.id.contact_all_container).setVisibility(View.GONE);
				}
				
				// Account rows show the contact-name line and the friendship widget and hide the
				// invite button; the contact branch reverses each of these settings.
				if( position < users.size()){//多添加一种列表项--关注
					//好友样式
					holder.inviteButton.setVisibility(View.GONE);
					holder.view.findViewById(R.id.contact_item_mark).setVisibility(View.VISIBLE);
					holder.text.setVisibility(View.VISIBLE);
					holder.userBean = users.get(position);
					if(!Tools.isEmptyString(holder.userBean.user_photo))
						holder.headerHolder.request(holder.headerImage, R.drawable.image_default_color , holder.userBean.user_photo);
					else
						holder.headerImage.setImageResource(R.drawable.default_user_photo);
					// Only verified values 1 and 2 pick an icon; another positive value shows the
					// icon view with whatever image it last held.
					if(holder.userBean.verified > 0){ //根据用户身份添加标志
						holder.verifiedIcon.setVisibility(View.VISIBLE);
						if(holder.userBean.verified == 1){//个人
							holder.verifiedIcon.setImageResource(R.drawable.presonal_mark);
						}else if(holder.userBean.verified == 2){//公司
							holder.verifiedIcon.setImageResource(R.drawable.business_mark);
						}
					}else {
						holder.verifiedIcon.setVisibility(View.GONE);
					}
					holder.name.setText(holder.userBean.nick);
					//显示联系人名字
					holder.text.setText(holder.userBean.phone_contact_name);
					holder.friendshipWidget.setVisibility(View.VISIBLE);
					holder.friendshipWidget.setUser(context, holder.userBean);
				}else {
					// Rebases the position onto the contacts list; the header logic above has
					// already used the original value.
					position = position - users.size();
					//非好友样式
					holder.headerImage.setImageResource(R.drawable.contact_default_img);
					holder.verifiedIcon.setVisibility(View.GONE);
					holder.view.findViewById(R.id.contact_item_mark).setVisibility(View.GONE);
					holder.text.setVisibility(View.GONE);
					holder.friendshipWidget.setVisibility(View.INVISIBLE);
					holder.inviteButton.setVisibility(View.VISIBLE);
					ContactBean bean = contacts.get(position);
					holder.name.setText(bean.name);
					if(invitedNumbers.contains(bean.mobile))
						holder.inviteButton.setText("再次邀请");
					else
						holder.inviteButton.setText("邀请");
					// The tag carries this row's contact, because the listener is reattached on
					// recycled buttons and must read the current row, not a captured one.
					holder.inviteButton.setTag(bean);
					holder.inviteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ContactBean bean = (ContactBean) v.getTag();
							Common.sendMessage(context, bean.mobile, SNSHelper.buildInviteSentence(2, ""));
							// Only new numbers are stored, so repeated invites do not add
							// duplicates to the saved list.
							if(!invitedNumbers.contains(bean.mobile))
							{
								invitedNumbers.add(bean.mobile);
								PhoneContactRespository.getInstance(getApplicationContext()).saveContacts(context, invitedNumbers);
							}
							((Button)v).setText("再次邀请");
						}
					});
				}
				return convertView;
			}
		};
		userListView.setAdapter(adapter);
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//只有好友项才能打开用户页，其余为通讯录联系人
				if(position < users.size() && users.get(position).user_id != 0){
					Intent i = new Intent(context, UserInfoActivity.class);
					i.putExtra("user_id", users.get(position).user_id);
					startActivity(i);
				}
			}
		});
		
		findContactUserButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The typed number only controls whether request() runs; the lookup itself sends
				// the address-book contacts.
				String phoneString = phoneNumText.getEditableText().toString().trim();
				if(phoneString.length() == 11)
				{
					request();
				}else{
					Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Guide state waits for the button; common state shows the list pane and starts the lookup
		// at once.
		if(state == STATE_CONTACT_STATE_GUIDE){
			listContainer.setVisibility(View.GONE);
			guideContainer.setVisibility(View.VISIBLE);
		}else{
			listContainer.setVisibility(View.VISIBLE);
			guideContainer.setVisibility(View.GONE);
			request();
		}
	}
	
	/**
	 * Shows a progress dialog and posts the full contact list to the server; both outcomes run on
	 * the main thread through handler and always end by showing the list pane and dismissing
	 * progress.
	 */
	private void request()
	{
		Common.showProgress(context, false);
		getFriendsProtocol = WebAPI.getContactFriends(context, contacts);
		getFriendsProtocol.startTrans(new Protocol.OnJsonProtocolResult(ContactsMembersBean.class) {
			@Override
			public void onResult(final Bean b) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The activity may be gone by the time the response arrives; in that case
						// its views and lists are left untouched.
						if(isDestory())
							return;
						try{
							ContactsMembersBean members = (ContactsMembersBean) b;
							if(members != null && members.users.size() != 0)
							{
								for(int i=0; i< members.users.size(); i++) //所有服务器查询到的好友
								{
									ContactBean member = members.users.get(i);
									// Matching relies on ContactBean.equals; a match copies the
									// local name, sort name and mobile onto the server entry.
									int index = contacts.indexOf(member);
									if(index >= 0) //这个在通讯录中是好友
									{
										ContactBean bean = contacts.get(index);
										// Removes the "+86" prefix from the stored contact, so
										// "+8613800000000" becomes "13800000000" both there and on
										// the member.
										bean.mobile = bean.mobile.replace("+86", "");
										member.cnCharactName = bean.cnCharactName;
										member.mobile = bean.mobile;
										member.phone_contact_name = bean.name;
										member.isFriend = true;
									}
								}
								// Done after the loop so indexOf sees the full list throughout;
								// this moves matches from contacts into users.
								contacts.removeAll(members.users);
								users.addAll(members.users);
							}else
								Toast.makeText(context, "没有找到好友", Toast.LENGTH_SHORT).show();
							if(listContainer.getVisibility() != View.VISIBLE){
								guideContainer.setVisibility(View.GONE);
								listContainer.setVisibility(View.VISIBLE);
							}
							adapter.notifyDataSetChanged();
							Common.dismissProgress();
						}catch(Exception e)
						{
							Logger.w(e);
							if(listContainer.getVisibility() != View.VISIBLE){
								guideContainer.setVisibility(View.GONE);
								listContainer.setVisibility(View.VISIBLE);
							}
							Common.dismissProgress();
						}
					}
				});
			}
			
			@Override
			public void onException(Exception e) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try{
							if(listContainer.getVisibility() != View.VISIBLE){
								guideContainer.setVisibility(View.GONE);
								listContainer.setVisibility(View.VISIBLE);
							}
							Common.dismissProgress();
						}catch(Exception e)
						{
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	@Override
	public void free() {
		contacts.clear();
		invitedNumbers.clear();
		users.clear();
		if(getFriendsProtocol != null)
		{
			getFriendsProtocol.cancel();
			getFriendsProtocol = null;
		}
		// A null token removes every callback and message queued on this handler.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Caches one row's views so getView skips repeated findViewById calls; one layout serves both
	 * account and contact rows.
	 */
	private class ViewHolderFriend{
		private View view;
		private ImageView headerImage;
		private DiaryImageViewHolder headerHolder;
		private ImageView verifiedIcon;
		private TextView name;
		private TextView text;
		private FriendshipWidget friendshipWidget;
		/**
		 * Set only for account rows; contact rows leave the earlier value in place.
		 */
		private Users.UserBasic userBean;
		private Button inviteButton;
		private TextView allTextView;
		private Button allFollowButton;
		private Button allInviteButton;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Calls free() on the inherited imageViewHolder each time the screen stops.
		imageViewHolder.free();
	}
	
	
}
