/*
 * Lets the user pick which people a diary draft will notify, from two tabbed lists: followed
 * accounts fetched from a web API and cached on external storage, and phone contacts read on a
 * worker thread. The draft is loaded by the "diary_record_id" extra, and its recipients seed one
 * selection list that rows in both tabs toggle by user_id, capped at 10. The segment control swaps
 * the visible page, the search box refilters the current page, and the side bar jumps to a
 * letter's first row. On confirm, the selection is split by the sign of user_id into account and
 * contact recipients, both histories are saved, and the draft is written back.
 */
package com.cyveren.yummydiary;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ChangeFocusListener;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.lib.view.SegmentControl;
import com.cyveren.lib.view.SideBar;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.FollowUsers;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.bean.Users.User;
import com.cyveren.yummydiary.bean.Users.UserBasic;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.PhoneContract;
import com.cyveren.yummydiary.common.PinyinToolkit;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.LastChoseContactUsersRespository;
import com.cyveren.yummydiary.repository.LastChoseFriendsRespository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ChoseFirendsActivity extends BaseActivity {

	/**
	 * Draft being edited; it is loaded only when the intent carries "diary_record_id", otherwise
	 * it stays null.
	 */
	private Diaries.Diary diary;
	private long diaryLocalId;

	/**
	 * Selection shared by both pages: every row's click handler checks and toggles against this
	 * list by user_id, so the limit of 10 counts accounts and contacts together.
	 */
	private ArrayList<Users.UserBasic> selectedUsers = new ArrayList<Users.UserBasic>();

	private FriendsListPage friendsListPage;
	private ContactsListPage contactsListPage;
	private SegmentControl segmentControl;

	/**
	 * Page that the search box, side bar and segment callbacks act on; onFocus of the segment
	 * control switches it.
	 */
	private Page currentPage;
	/**
	 * Created on the main thread; worker threads and network callbacks post adapter updates
	 * through it, and free() drops any still pending.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("diary_record_id")) {
				diaryLocalId = extras.getLong("diary_record_id");
				diary = DiaryDraftRepository.getInstance(getApplicationContext()).getDiary(diaryLocalId);
			}
		}
		// Any exception while copying recipients is swallowed, so the picker still opens with
		// whatever was copied so far.
		try {
			if (diary.to_users != null) {
				for (int i = 0; i < diary.to_users.size(); i++) {
					selectedUsers.add(diary.to_users.get(i));
				}
				// Contacts are copied only inside the non-null to_users branch.
				for (int j = 0; j < diary.toContacts.size(); j++) {
					selectedUsers.add(diary.toContacts.get(j));
				}
			}
		} catch (Exception e) {
		}
		setContentView(R.layout.a_chose_friends);
		initTitle();
		segmentControl = (SegmentControl) findViewById(R.id.segment_control);
		segmentControl.setChangeFocusListener(new ChangeFocusListener() {

			@Override
			public void onFocus(View v, int position) {
				// ID[position] holds the tab's title text id and its selection marker id; position
				// 0 is the accounts tab, 1 the contacts tab.
				TextView title = (TextView) findViewById(ID[position][0]);
				title.setTextColor(App.app.getResources().getColor(R.color.red));
				findViewById(ID[position][1]).setVisibility(View.VISIBLE);
				if (position == 0) {
					currentPage = friendsListPage;
				} else {
					currentPage = contactsListPage;
				}
				// Reapplies the current search text to the newly shown page, so both tabs filter
				// by the same keyword.
				String name = nameEditText.getEditableText().toString();
				currentPage.searchByEditText(name);
				currentPage.onSegmentControlFocus();

			}

			@Override
			public void onBlur(View v, int position) {
				// On the first switch the old page gets its blur before currentPage is reassigned
				// in onFocus.
				if (currentPage != null) {
					currentPage.onSegmentControlBlur();
				}
				TextView title = (TextView) findViewById(ID[position][0]);
				title.setTextColor(App.app.getResources().getColor(R.color.deep_gray));
				findViewById(ID[position][1]).setVisibility(View.INVISIBLE);
			}
		});
		nameEditText = (EditText) findViewById(R.id.friend_name_editText);
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = s.toString();
				// Every edit refilters the current page right away.
				currentPage.searchByEditText(name);
			}
		});

		// One weighted label per entry of CHARS, giving 27 equal-height labels: "#" then A to Z.
		SideBar.Adapter sideBarAdapter = new SideBar.Adapter() {

			@Override
			public View getSectionView(int index) {
				TextView v = new TextView(App.app);
				// Zero height with weight 1 splits the bar's height evenly among labels.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
				v.setLayoutParams(params);
				v.setTextColor(0xFF333333);
				v.setGravity(Gravity.CENTER);
				v.setText(CHARS[index]);
				v.setTextSize(10);
				return v;
			}

			@Override
			public int getSectionCount() {
				return CHARS.length;
			}

			@Override
			public Object[] getSections() {
				return null;
			}

			@Override
			public int getPositionForSection(int section) {
				// Section 0 ("#") always scrolls to the very top, history header included.
				if (section == 0) {
					return 0;
				}
				// Linear scan for the first shown user whose uppercased initials start with the
				// section letter; the index is offset by the header count because ListView
				// positions include headers. Example: with the history header attached (1 header)
				// and the first "C" user at index 4, the result is 5. Returns -1 when no user
				// starts with that letter.
				for (int i = 0; i < currentPage.filtedUsers.size(); i++) {
					Users.UserBasic u = currentPage.filtedUsers.get(i);
					char char1 = u.cnCharactName.toUpperCase().charAt(0);
					if (char1 == CHARS[section].charAt(0)) {
						return i + currentPage.userListView.getHeaderViewsCount();
					}
				}
				return -1;
			}

			@Override
			public int getSectionForPosition(int position) {
				return 0;
			}
		};

		SideBar indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setAdapter(sideBarAdapter);
		indexBar.setBackgroundColor(0xc0dfdedb);
		indexBar.setOnSelectedListener(new SideBar.OnSelectedListener() {

			@Override
			public void onSelected(int section, int position) {
				// Scrolls the current page's list to the position reported by the side bar.
				currentPage.setSelection(position);
			}
		});
		// Pages are built once the listeners exist; each constructor sets up its adapter, history
		// header and list. Focusing the accounts page first starts its load, since its users list
		// is still empty.
		friendsListPage = new FriendsListPage(this, diary, (ListView) findViewById(R.id.cyveren_friends_list));
		contactsListPage = new ContactsListPage(this, diary, (ListView) findViewById(R.id.contact_friends_list));
		currentPage = friendsListPage;
		currentPage.onSegmentControlFocus();

	}

	private void initTitle() {
		// Back closes without touching the draft.
		findViewById(R.id.left_area).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.left_text)).setText("提醒谁看");
		findViewById(R.id.right_area).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					// Recipient fields are rebuilt from scratch on each confirm, so deselected
					// people are dropped from the draft.
					diary.toContacts = new ArrayList<User>();
					diary.to_users = new ArrayList<UserBasic>();
					diary.to_contacts = new ArrayList<String>();
					if (selectedUsers.size() != 0) {
						for (int i = 0; i < selectedUsers.size(); i++) {
							UserBasic userBasic = selectedUsers.get(i);

							// negative ids mark phone contacts
							if (userBasic.user_id < 0) {
								// Entries with negative ids must be User instances for this cast;
								// their nick is also kept as a plain string in to_contacts.
								User user = (User) userBasic;
								diary.toContacts.add(user);
								diary.to_contacts.add(user.nick);
							} else {
								diary.to_users.add(userBasic);

							}
						}
						// Histories are updated only when at least one person is selected.
						if (friendsListPage != null) {
							friendsListPage.onSaveHistory(diary.to_users);
						}
						if (contactsListPage != null) {
							contactsListPage.onSaveHistory(diary.toContacts);
						}
					} else {
						diary.toContacts.clear();
						diary.to_users.clear();
						diary.to_contacts.clear();
					}

					// Drops repeated names from to_contacts, keeping the first; the inner loop
					// walks backward from the end so removals don't shift indices still to visit.
					// Example: ["A","B","A","A"] at i=0 removes indices 3 then 2, leaving
					// ["A","B"]. toContacts itself keeps every entry.
					for (int i = 0; i < diary.to_contacts.size() - 1; i++) {
						String userName = diary.to_contacts.get(i);
						for (int j = diary.to_contacts.size() - 1; j > i; j--) {
							String addUserName = diary.to_contacts.get(j);
							if (addUserName.equals(userName)) {
								diary.to_contacts.remove(j);
							}
						}
					}
					// Saves and closes; any failure in the handler is logged and the activity
					// stays open.
					DiaryDraftRepository.getInstance(ChoseFirendsActivity.this.getApplicationContext()).saveDraft(diary);
					finish();

				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});
		((ImageView) findViewById(R.id.right_image)).setBackgroundResource(R.drawable.photo_filter_confirm);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Side bar labels; index 0 catches initials that are not A to Z.
	 */
	private static final String[] CHARS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private EditText nameEditText;
	/**
	 * Per tab: title text id and selection marker id.
	 */
	private static final int[][] ID = { { R.id.cyveren_friends_text, R.id.cyveren_selected }, { R.id.contact_friends_text, R.id.contact_selected } };
	private int selectedUsersHeight = 0;

	/**
	 * Matches by user_id only, so two different objects for the same person count as the same
	 * selection.
	 */
	public static boolean contains(int user_id, List<Users.UserBasic> users) {
		for (Users.UserBasic u : users) {
			if (u.user_id == user_id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first entry with that id and returns at once, so the for-each never
	 * continues over the list it just changed.
	 */
	public static void remove(int user_id, List<Users.UserBasic> users) {
		for (Users.UserBasic u : users) {
			if (u.user_id == user_id) {
				users.remove(u);
				return;
			}
		}
	}

	/**
	 * One tab's list: users holds the full sorted list, filtedUsers is what the adapter shows, and
	 * histories are recently picked people shown in a header above the rows. Subclasses call
	 * initAdapter, initHistory, then initListView, so the header is added before the adapter is
	 * set.
	 */
	public static abstract class Page {
		public BaseAdapter adapter;
		public ArrayList<UserBasic> filtedUsers = new ArrayList<UserBasic>();
		public ArrayList<UserBasic> users = new ArrayList<UserBasic>();
		public ArrayList<UserBasic> histories = new ArrayList<UserBasic>();
		private LinearLayout headerView;
		private Diaries.Diary diary;
		protected ChoseFirendsActivity activity;
		public ListView userListView;

		public abstract String getCacheKey();

		public abstract ArrayList<UserBasic> getHistory();

		public Page(ChoseFirendsActivity activity, Diaries.Diary diary, ListView userListView) {
			this.diary = diary;
			this.activity = activity;
			this.userListView = userListView;
		}

		/**
		 * Shows the list and redraws its rows; subclasses also start a load while their users list
		 * is empty.
		 */
		public void onSegmentControlFocus() {
			if (userListView != null) {
				userListView.setVisibility(View.VISIBLE);
			}
			if (adapter != null) {
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		}

		public void onSegmentControlBlur() {
			if (userListView != null) {
				userListView.setVisibility(View.INVISIBLE);
			}

		}

		/**
		 * Clears shown rows and history but not users.
		 */
		public void free() {
			filtedUsers.clear();
			histories.clear();
		}

		/**
		 * Empty keyword restores the full list and reattaches the history header; otherwise a user
		 * matches, case-insensitively, when the nick contains the keyword, the full spelling
		 * starts with it, or the initials contain it. Example: "zs" matches a user whose
		 * cnCharactName is "ZSA" even if the nick lacks it. Runs on the main thread.
		 */
		public void searchByEditText(String keyword) {
			if (filtedUsers != null) {
				synchronized (filtedUsers) {
					ArrayList<UserBasic> tmp = new ArrayList<UserBasic>();
					if (Tools.isEmptyString(keyword)) {
						filtedUsers.clear();
						if (users != null && !users.isEmpty()) {
							filtedUsers.addAll(users);
						}
						// Reattached only when no header is present, so it is never added twice;
						// headerView stays null when there was no history.
						if (headerView != null && userListView.getHeaderViewsCount() == 0) {
							userListView.addHeaderView(headerView);
						}
					} else {
						int c = users.size();
						for (int i = 0; i < c; i++) {
							UserBasic u = (UserBasic) users.get(i);
							keyword = keyword.toLowerCase();
							if (u.nick.toLowerCase().contains(keyword) || (!Tools.isEmptyString(u.cnFullCharactName) && u.cnFullCharactName.toLowerCase().startsWith(keyword)) || (!Tools.isEmptyString(u.cnCharactName) && u.cnCharactName.toLowerCase().contains(keyword))) {
								tmp.add(u);
							}
						}
						filtedUsers.clear();
						filtedUsers.addAll(tmp);
						// While searching the header is removed, so matches start at position 0
						// and history rows are hidden.
						if (headerView != null && userListView.getHeaderViewsCount() > 0) {
							userListView.removeHeaderView(headerView);
						}
					}
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						Logger.w(e);
					}
					// Every refilter jumps back to the top.
					userListView.setSelection(0);
				}
			}
		}

		public void setSelection(int position) {
			userListView.setSelection(position);
		}

		/**
		 * Builds one row per saved history entry into a vertical layout used as the list header;
		 * only the first row shows the section title. The header exists only when history is
		 * non-empty.
		 */
		protected void initHistory() {
			histories = getHistory();
			if (histories == null) {
				histories = new ArrayList<UserBasic>();
			}
			if (!histories.isEmpty()) {
				headerView = new LinearLayout(App.app);
				headerView.setOrientation(LinearLayout.VERTICAL);
				userListView.addHeaderView(headerView);
				for (int i = 0; i < histories.size(); i++) {
					final UserBasic user = histories.get(i);
					Logger.e("History =======> " + user.user_id + "   " + user.nick);
					View v = View.inflate(App.app, R.layout.v_chose_friends_item, null);

					View friendContainer = v.findViewById(R.id.contact_friend_container);
					final CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
					ImageView header = (ImageView) v.findViewById(R.id.header);
					DiaryImageViewHolder headerHolder = new DiaryImageViewHolder(App.app);
					ImageView varifiedIcon = (ImageView) v.findViewById(R.id.avatar_image_mark);
					TextView nickText = (TextView) v.findViewById(R.id.user_name);
					View titleLabel = v.findViewById(R.id.contact_header_container);
					TextView titleText = (TextView) v.findViewById(R.id.contact_header_text);
					if (i == 0) {
						titleLabel.setVisibility(View.VISIBLE);
						titleText.setText("常用联系人");
					} else {
						titleLabel.setVisibility(View.GONE);
					}
					nickText.setText(user.nick);
					// A null photo hides the avatar, an empty one shows the default image, and
					// anything else is loaded from that address.
					if (user.user_photo == null) {
						header.setVisibility(View.GONE);
						v.findViewById(R.id.head_container).setVisibility(View.GONE);
					} else {
						if (!Tools.isEmptyString(user.user_photo)) {
							headerHolder.request(header, R.drawable.image_default_color, user.user_photo);
						} else {
							header.setImageResource(R.drawable.default_user_photo);
						}
					}

					// verified 1 shows the personal badge, 2 the business badge; other positive
					// values show the icon without setting an image.
					if (user.verified > 0) {
						varifiedIcon.setVisibility(View.VISIBLE);
						if (user.verified == 1) {
							varifiedIcon.setImageResource(R.drawable.presonal_mark);
						} else if (user.verified == 2) {
							varifiedIcon.setImageResource(R.drawable.business_mark);
						}

					}
					// Check state is read from the shared selection once, when the row is built.
					checkBox.setChecked(contains(user.user_id, activity.selectedUsers));
					checkBox.setTag(user);
					friendContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UserBasic u = (UserBasic) checkBox.getTag();
							// Toggle rule: a selected user is deselected; with 10 already selected
							// a toast is shown and the box stays unchecked; otherwise the user is
							// added.
							if (contains(u.user_id, activity.selectedUsers)) {
								remove(u.user_id, activity.selectedUsers);
								checkBox.setChecked(false);
							} else if (activity.selectedUsers.size() >= 10) {
								Toast.makeText(App.app, "抱歉，最多只能@10个好友", Toast.LENGTH_SHORT).show();
								checkBox.setChecked(false);
							} else {
								checkBox.setChecked(true);
								activity.selectedUsers.add(u);
							}
						}
					});
					headerView.addView(v);
				}
			}
		}

		/**
		 * Adapter over filtedUsers; getItem and getItemId are not used by this class's rows.
		 */
		protected void initAdapter() {
			adapter = new BaseAdapter() {

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Reuses the inflated row and its looked-up views through the tag, so
					// findViewById runs only for new rows.
					ViewHolder holder = null;
					if (convertView == null) {
						convertView = View.inflate(App.app, R.layout.v_chose_friends_item, null);
						holder = new ViewHolder();
						holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
						holder.header = (ImageView) convertView.findViewById(R.id.header);
						holder.varifiedIcon = (ImageView) convertView.findViewById(R.id.avatar_image_mark);
						holder.nickText = (TextView) convertView.findViewById(R.id.user_name);
						holder.title = convertView.findViewById(R.id.contact_header_container);
						holder.titleText = (TextView) convertView.findViewById(R.id.contact_header_text);
						holder.headerContainer = convertView.findViewById(R.id.head_container);
						holder.friendContainer = convertView.findViewById(R.id.contact_friend_container);
						holder.editCheckBox = (EditText) convertView.findViewById(R.id.edittext_check_box);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					UserBasic u = (UserBasic) filtedUsers.get(position);
					UserBasic pre = null;
					if (position > 0) {
						pre = (UserBasic) filtedUsers.get(position - 1);
					}
					// Section title comes from the uppercased first initial, or '#' when there are
					// none; a row shows a title only when its letter differs from the previous
					// row's. Example: previous "L", current "LW" shows none; next "M" shows "M".
					char preChar1 = 0;
					char char1 = '#';
					if (Tools.isEmptyString(u.cnCharactName)) {
						char1 = '#';
					} else {
						char1 = u.cnCharactName.toUpperCase(Locale.ENGLISH).charAt(0);
					}
					if (pre == null) {
						preChar1 = 0;
					} else {
						if (Tools.isEmptyString(pre.cnCharactName)) {
							preChar1 = '#';
						} else {
							preChar1 = pre.cnCharactName.toUpperCase(Locale.ENGLISH).charAt(0);
						}
					}
					if (pre != null && char1 == preChar1) {
						holder.title.setVisibility(View.GONE);
					} else {
						TextView tx = holder.titleText;
						// Initials outside A to Z, such as '-' or '#', get a "#" title only on the
						// first row.
						if (char1 >= 'A' && char1 <= 'Z') {
							tx.setText("" + char1);
							holder.title.setVisibility(View.VISIBLE);
						} else {
							if (position == 0) {
								tx.setText("" + ChoseFirendsActivity.CHARS[0]);
								holder.title.setVisibility(View.VISIBLE);
							} else {
								holder.title.setVisibility(View.GONE);
							}
						}
					}
					final CheckBox cb = holder.checkBox;
					// The tag is reset on each bind so the click handler of a recycled row acts on
					// the user now shown.
					cb.setChecked(contains(u.user_id, activity.selectedUsers));
					cb.setTag(u);
					// Clicks on this field are consumed and do nothing.
					holder.editCheckBox.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
					// Same toggle rule as the history rows, against the shared selection.
					holder.friendContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UserBasic u = (UserBasic) cb.getTag();
							if (contains(u.user_id, activity.selectedUsers)) {
								remove(u.user_id, activity.selectedUsers);
								cb.setChecked(false);
							} else if (activity.selectedUsers.size() >= 10) {
								Toast.makeText(App.app, "抱歉，最多只能@10个好友", Toast.LENGTH_SHORT).show();
								cb.setChecked(false);
							} else {
								cb.setChecked(true);
								activity.selectedUsers.add(u);
							}
						}
					});
					holder.nickText.setText(u.nick);
					if (u.user_photo == null) {
						holder.headerContainer.setVisibility(View.GONE);
					} else {
						if (!Tools.isEmptyString(u.user_photo)) {
							((ChoseFirendsActivity) activity).imageViewHolder.request(holder.header, R.drawable.image_default_color, u.user_photo);
						} else {
							holder.header.setImageResource(R.drawable.default_user_photo);
						}
					}

					// Badges as in the history rows; unverified users hide the icon, which a
					// recycled row may have shown.
					if (u.verified > 0) {
						holder.varifiedIcon.setVisibility(View.VISIBLE);
						if (u.verified == 1) {
							holder.varifiedIcon.setImageResource(R.drawable.presonal_mark);
						} else if (u.verified == 2) {
							holder.varifiedIcon.setImageResource(R.drawable.business_mark);
						}

					} else {
						holder.varifiedIcon.setVisibility(View.GONE);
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
					// Only filtered users count; header views are added on top by the ListView.
					return filtedUsers.size();
				}
			};
		}

		protected void initListView() {
			userListView.setAdapter(adapter);
		}

	}

	/**
	 * Followed accounts of the signed-in user, shown from a disk cache first and then refreshed
	 * from the network.
	 */
	public static class FriendsListPage extends Page {
		private Protocol getUsersProtocol;
		public Repository cache;

		public FriendsListPage(ChoseFirendsActivity activity, Diaries.Diary diary, ListView userListView) {
			super(activity, diary, userListView);
			cache = new Repository(getCacheKey());
			initAdapter();
			initHistory();
			initListView();
		}

		public String getCacheKey() {
			// Path under external storage per package and user id, so each signed-in account has
			// its own cache.
			return Environment.getExternalStorageDirectory() + "/cyveren/" + App.app.getPackageName() + "/diary/followings/" + UserInfo.getInstance(App.app).userid + "/";
		}

		/**
		 * Loads only while nothing has been loaded yet.
		 */
		public void onSegmentControlFocus() {
			super.onSegmentControlFocus();
			if (users == null || users.isEmpty()) {
				request();
			}
		}

		/**
		 * Prepends each recipient not already in history (by equals) and keeps at most 10 by
		 * dropping index 10. Example: with 10 entries, adding one makes 11, and the entry now at
		 * index 10, the oldest, is removed.
		 */
		public void onSaveHistory(ArrayList<UserBasic> userList) {
			for (int i = 0; i < userList.size(); i++) {
				UserBasic user = userList.get(i);
				if (!histories.contains(user)) {
					histories.add(0, user);
					final int max = 10;
					if (histories.size() > max) {
						histories.remove(max);
					}
				}
			}
			LastChoseFriendsRespository.getInstance(App.app).saveHistory(App.app, histories);
		}

		/**
		 * Shows the cached list at once, then fetches the follow list; the fresh result is
		 * normalized, sorted, filtered and cached, and is shown only if nothing had been shown
		 * before.
		 */
		@SuppressWarnings("unchecked")
		private void request() {

			final int id = Integer.parseInt(UserInfo.getInstance(App.app).userid);
			Logger.w("WGW", "request()");

			try {
				// A failed read is logged and users keeps its previous value; a missing entry may
				// set it to null.
				users = (ArrayList<UserBasic>) cache.getEntry(getCacheKey());
			} catch (Exception e) {
				Logger.w(e);
			}
			if (users != null) {

				// Removes users already in the history header so each person appears once on the
				// page.
				for (int i = 0; i < histories.size(); i++) {
					UserBasic u = histories.get(i);
					for (int j = 0; j < users.size(); j++) {
						UserBasic addU = users.get(j);
						if (addU.user_id == u.user_id) {
							users.remove(j);
							break;
						}
					}
				}
				// Keeps the first user for each nick and also drops later entries whose nick is
				// "null" or empty; walks backward from the end so removals don't skip entries.
				for (int i = 0; i < users.size() - 1; i++) {
					UserBasic deleteUserbasic = users.get(i);
					for (int j = users.size() - 1; j > i; j--) {
						UserBasic userbasic = users.get(j);
						if (userbasic.nick.equals(deleteUserbasic.nick) || userbasic.nick.equals("null") || userbasic.nick.length() == 0) {
							users.remove(j);
						}
					}
				}

				filtedUsers.addAll(users);
			}

			// The progress indicator appears only when there is nothing cached to show.
			if (filtedUsers.isEmpty()) {
				Common.showProgress(activity, false);
			}
			activity.handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			});
			getUsersProtocol = WebAPI.getUserFollows(App.app, id, "" + id, 0, 2000);
			getUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(FollowUsers.class) {

				@Override
				public void onResult(Bean bean) {
					try {
						// Results arriving after the activity is destroyed are ignored.
						if (!activity.isDestory()) {
							FollowUsers users = (FollowUsers) bean;
							if (users.users.isEmpty()) {
								Common.dismissProgress();
							} else {
								// Captured before processing: when the cache already filled the
								// list, the fresh result only updates the cache.
								boolean needInit = (FriendsListPage.this.users == null || FriendsListPage.this.users.isEmpty());
								for (UserBasic user : users.users) {
									if (user != null) {
										// An empty photo makes the row show the default avatar
										// instead of hiding it.
										if (user.user_photo == null) {
											user.user_photo = "";
										}
										if (!Tools.isEmptyString(user.nick)) {
											// Initials and full spelling drive sorting, section
											// titles, the side bar and search; both are
											// uppercased, "-" stands in when conversion yields
											// nothing, and an empty nick gets "#".
											user.cnCharactName = PinyinToolkit.cn2FirstSpell(user.nick);
											if (Tools.isEmptyString(user.cnCharactName)) {
												user.cnCharactName = "-";
											}
											user.cnCharactName = user.cnCharactName.toUpperCase();
											user.cnFullCharactName = PinyinToolkit.cn2Spell(user.nick);
											if (Tools.isEmptyString(user.cnFullCharactName)) {
												user.cnFullCharactName = "-";
											}
											user.cnFullCharactName = user.cnFullCharactName.toUpperCase();
										} else {
											user.cnCharactName = "#";
											user.cnFullCharactName = "#";
										}
									}
								}
								// Sorts by initials; a null value sorts first.
								Collections.sort(users.users, new Comparator<UserBasic>() {
									@Override
									public int compare(UserBasic lhs, UserBasic rhs) {
										if (lhs.cnCharactName == null) {
											return -1;
										}
										if (rhs.cnCharactName == null) {
											return 1;
										}
										return lhs.cnCharactName.compareTo(rhs.cnCharactName);
									}
								});
								for (int i = 0; i < histories.size(); i++) {
									UserBasic u = histories.get(i);
									for (int j = 0; j < users.users.size(); j++) {
										UserBasic addU = users.users.get(j);
										if (addU.user_id == u.user_id) {
											users.users.remove(j);
											break;
										}
									}
								}
								for (int i = 0; i < users.users.size() - 1; i++) {
									UserBasic deleteUserbasic = users.users.get(i);
									for (int j = users.users.size() - 1; j > i; j--) {
										UserBasic userbasic = users.users.get(j);
										if (userbasic.nick.equals(deleteUserbasic.nick) || userbasic.nick.equals("null") || userbasic.nick.length() == 0) {
											users.users.remove(j);
										}
									}
								}

								cache.addEntry(getCacheKey(), users.users);
								if (needInit) {
									FriendsListPage.this.users = users.users;
									// A copy is handed to the main thread, which replaces the
									// shown rows and dismisses progress.
									final ArrayList<UserBasic> loaded = new ArrayList<UserBasic>(FriendsListPage.this.users);
									activity.handler.post(new Runnable() {

										@Override
										public void run() {
											if (!activity.isDestory()) {
												try {
													filtedUsers.clear();
													filtedUsers.addAll(loaded);
													adapter.notifyDataSetChanged();
													Common.dismissProgress();
												} catch (Exception e) {
													Logger.w(e);
												}
											}
										}
									});

								}
							}
						}
					} catch (Exception e) {
						Logger.w(e);
					}
				}

				@Override
				public void onException(Exception e) {
					// Failures dismiss progress and show a toast on the main thread.
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Common.dismissProgress();
								Toast.makeText(App.app, "获取数据失败", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}
			});
		}

		/**
		 * Cancels a pending request; lists are left as they are.
		 */
		public void free() {
			if (getUsersProtocol != null) {
				getUsersProtocol.cancel();
				getUsersProtocol = null;
			}

		}

		@Override
		public ArrayList<UserBasic> getHistory() {
			return LastChoseFriendsRespository.getInstance(App.app).getHistory(App.app);
		}

	}

	/**
	 * Phone contacts, read with no disk cache, each time the tab is focused while its list is
	 * empty.
	 */
	public static class ContactsListPage extends Page {
		public void onSegmentControlFocus() {
			super.onSegmentControlFocus();
			if (users == null || users.isEmpty()) {
				getContacts();
			}

		}

		/**
		 * Same history rule as accounts, capped at 10, but duplicates are detected by user_id.
		 */
		public void onSaveHistory(ArrayList<User> userList) {
			for (int i = 0; i < userList.size(); i++) {
				UserBasic user = userList.get(i);
				if (!contains(user.user_id, histories)) {
					histories.add(0, user);
					final int max = 10;
					if (histories.size() > max) {
						histories.remove(max);
					}
				}
			}

			LastChoseContactUsersRespository.getInstance(App.app).saveHistory(App.app, histories);

		}

		private void getContacts() {

			Common.showProgress(activity, false);
			new Thread() {
				public void run() {
					// Captured before users is replaced by the fresh read.
					final boolean needInit = (ContactsListPage.this.users == null || ContactsListPage.this.users.isEmpty());
					PhoneContract pc = new PhoneContract();
					ContactsListPage.this.users = pc.getPhoneUsers(App.app);
					if (ContactsListPage.this.users.isEmpty()) {
						Common.dismissProgress();
					} else {
						if (ContactsListPage.this.users != null) {

							// Keeps the first contact for each nick, then removes contacts already
							// in the history header.
							for (int i = 0; i < ContactsListPage.this.users.size()-1; i++) {
								UserBasic user = ContactsListPage.this.users.get(i);
								for (int j = ContactsListPage.this.users.size()-1; j >i; j--) {
									UserBasic userCompare = ContactsListPage.this.users.get(j);
									if (userCompare.nick.equals(user.nick)) {
										ContactsListPage.this.users.remove(j);
									}

								}
							}

							for (int i = 0; i < ContactsListPage.this.histories.size(); i++) {
								UserBasic userBasic = ContactsListPage.this.histories.get(i);
								for (int j = 0; j < ContactsListPage.this.users.size(); j++) {
									UserBasic addUser = ContactsListPage.this.users.get(j);
									if (addUser.user_id == userBasic.user_id) {
										ContactsListPage.this.users.remove(j);
										break;
									}
								}
							}

						}

						// Contacts show no avatar; an empty nick gets "#" so it sorts and files
						// under that section.
						for (UserBasic user : ContactsListPage.this.users) {
							if (user != null) {
								user.user_photo = null;
								if (Tools.isEmptyString(user.nick)) {
									user.cnCharactName = "#";
									user.cnFullCharactName = "#";
								}
							}

						}
						// Same ordering as accounts: by initials, null first.
						Collections.sort(ContactsListPage.this.users, new Comparator<UserBasic>() {
							@Override
							public int compare(UserBasic lhs, UserBasic rhs) {
								if (lhs.cnCharactName == null) {
									return -1;
								}
								if (rhs.cnCharactName == null) {
									return 1;
								}
								return lhs.cnCharactName.compareTo(rhs.cnCharactName);
							}
						});
						// A copy is posted to the main thread, which replaces the shown rows and
						// dismisses progress.
						if (needInit) {
							final ArrayList<UserBasic> loaded = new ArrayList<UserBasic>(ContactsListPage.this.users);
							activity.handler.post(new Runnable() {

								@Override
								public void run() {
									if (!activity.isDestory()) {
										try {
											filtedUsers.clear();
											filtedUsers.addAll(loaded);
											adapter.notifyDataSetChanged();
											Common.dismissProgress();
										} catch (Exception e) {
											Logger.w(e);
										}
									}
								}
							});

						}
					}
				}
			}.start();
		}

		public ContactsListPage(ChoseFirendsActivity activity, Diaries.Diary diary, ListView userListView) {
			super(activity, diary, userListView);

			initAdapter();
			initHistory();
			initListView();

		}

		public String getCacheKey() {
			return null;
		}

		@Override
		public ArrayList<UserBasic> getHistory() {

			return LastChoseContactUsersRespository.getInstance(App.app).getHistory(App.app);
		}

	}

	/**
	 * Clears the selection, drops pending posts, cancels the accounts request and frees both pages
	 * and the image loader.
	 */
	@Override
	public void free() {
		selectedUsers.clear();
		handler.removeCallbacksAndMessages(null);

		if (friendsListPage != null) {
			friendsListPage.free();
		}
		if (contactsListPage != null) {
			contactsListPage.free();
		}

		imageViewHolder.free();
	}

	/**
	 * Cached row views, stored in each row's tag by the adapter.
	 */
	private static class ViewHolder {
		private CheckBox checkBox;
		private ImageView header;
		private ImageView varifiedIcon;
		private TextView nickText;
		private View title;
		private TextView titleText;
		private View headerContainer;
		private View friendContainer;
		private EditText editCheckBox;
	}
}
