/*
 * Builds and drives a user profile screen: a header with cover, avatar, name, location, points,
 * verification mark, follow button and a row of count buttons, placed above a paged list of that
 * user's diaries. The constructor picks the starting user from the activity's extras. With a bare
 * id it waits for the server. With a passed basic user it draws at once. With no extras it uses
 * the signed-in user from the local UserInfo store. It then calls requestUserInfo, whose reply
 * replaces userBean, builds the UI if it is not built yet, redraws the header and starts the first
 * diary page through request. Network callbacks hand view work to a Handler created on the
 * constructing thread. Each Protocol field holds the one call of its kind in flight, and free
 * cancels all of them.
 */
package com.cyveren.yummydiary.widget;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.UserInfoActivity;
import com.cyveren.yummydiary.UserLikedDishesActivity;
import com.cyveren.yummydiary.UserLikedRestaurantActivity;
import com.cyveren.yummydiary.UserListActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.WebViewActivity;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.EditUserInfoBean;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.bean.UploadUserCoverBean;
import com.cyveren.yummydiary.bean.UserDiaries;
import com.cyveren.yummydiary.bean.UserInfoBean;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;

public class UserInfoWidget {
	protected final int diaryPageSize = 10;
	protected final int restaurantPageSize = 15;

	protected Businesses.BusinessesBasic locationBeans;
	/**
	 * The profile being shown. The user info reply and updateMine replace it whole, and the follow
	 * and unfollow results edit it in place. refreshUI, the adapter and the button listener all
	 * read it.
	 */
	public Users.User userBean;
	protected ListView listView;
	/**
	 * Rows for the adapter. It stays null until the first diary reply and again after reset, and
	 * the adapter's getCount reads null as zero rows.
	 */
	protected ListLineBeans listLineBeans;
	protected BaseAdapter adapter;
	public View headerView;
	protected NetWorkView footer;
	protected AutoLoadListScrollListener scrollListener;
	/**
	 * Index of the next diary to fetch. It grows by 10 with each diary reply and returns to 0 only
	 * in reset.
	 */
	protected int offset;
	private View root;
	private int userId;

	private DiaryImageViewHolder imageViewHolder;
	/**
	 * Set at the start of initUI. refreshUI does nothing while it is false, and the user info
	 * reply builds the UI only while it is still false, so initUI runs at most once per widget.
	 */
	private boolean hasInitUI = false;
	private BaseActivity context;
	private TextView diaryCountTextView;

	/**
	 * Each of these holds the latest call of its kind. Starting a new one cancels the old one
	 * first, and free cancels whatever is left.
	 */
	private Protocol getUserDiriesProtocol;
	private Protocol editUserInfoProtocol;
	private Protocol getUserInfoProtocol;
	private Protocol followUserProtocol;
	private Protocol unfollowUserProtocol;
	private Protocol editCoverProtocol;

	/**
	 * Created in the constructor, so posted runnables run on the thread that built the widget.
	 * Every network callback routes view changes through it.
	 */
	private Handler handler;

	private ImageView headerImageView, coverImageView;

	/**
	 * Records which picture the next refreshImage replaces. The cover and avatar clicks on the
	 * user's own profile set it just before showing the picker dialog.
	 */
	private int type;
	private final int coverImage = 0, avatarImage = 1;

	private final int ANALY_FOLLOW = 4, ANALY_FANS = 5, ANALY_FOOTMARK = 6, ANALY_FAV_DIARY = 7, ANALY_FAV_REATAURANT = 8;

	public UserInfoWidget(BaseActivity context, View root) {
		super();
		this.context = context;
		this.root = root;
		this.handler = new Handler();
		imageViewHolder = context.imageViewHolder;
		Intent intent = context.getIntent();
		Bundle bundle = intent.getExtras();
		// With only an id, nothing is drawn yet. The progress shown here is dismissed when the
		// user info reply arrives or fails.
		if (bundle != null && bundle.containsKey("user_id")) {
			userId = bundle.getInt("user_id");
			Common.showProgress(context, true);
		} else if (bundle != null && bundle.containsKey("diary_user")) {
			// A passed basic user lets the header draw before the server answers. userBean is
			// still null at this point, so a new User receives the copy.
			Users.UserBasic userBasicBean = (Users.UserBasic) bundle.getSerializable("diary_user");
			if (userBean == null) {
				userBean = new Users.User();
			}
			userBasicBean.cloneTo(userBean);
			userId = userBean.user_id;
			initUI();
		} else {
			// With no extras the screen shows the signed-in user from the local store.
			// Integer.parseInt throws NumberFormatException if the stored id or any stored count
			// is not a number, and the constructor then fails.
			userBean = new Users.User();
			userBean.nick = UserInfo.getInstance(context).nick;
			userBean.user_photo = UserInfo.getInstance(context).userPhoto;
			userBean.user_cover = UserInfo.getInstance(context).userCover;
			userBean.user_id = Integer.parseInt((UserInfo.getInstance(context).userid));
			userBean.point = UserInfo.getInstance(context).point;

			// refreshUI shows the follow layout only for relationship 0 or 2, so the value 4 set
			// here keeps it hidden.
			userBean.relationship = 4;
			userBean.verified = UserInfo.getInstance(context).verified;
			userBean.diaries_count = Integer.parseInt(UserInfo.getInstance(context).getUserDiaryCount());
			userBean.followers_count = Integer.parseInt(UserInfo.getInstance(context).getUserFollowersCount());
			userBean.following_count = Integer.parseInt(UserInfo.getInstance(context).getUserFriendsCount());
			userBean.footprints_count = Integer.parseInt(UserInfo.getInstance(context).getUserFootprintCount());
			userBean.favor_locations_count = Integer.parseInt(UserInfo.getInstance(context).getUserFavorLocationsCount());
			userBean.favor_diaries_count = Integer.parseInt(UserInfo.getInstance(context).getUserFavorDiariesCount());
			userId = userBean.user_id;
			initUI();
			refreshUI();
		}
		// Runs on every path, so even a profile drawn from local data is refreshed from the
		// server. Its reply also starts the first diary page.
		requestUserInfo();
	}

	/**
	 * Rebuilds userBean from the local store and fetches the diary page at the current offset.
	 * offset is left as is, so without a prior reset the fetch continues after the rows already
	 * loaded.
	 */
	public void refreshWidget() {
		updateMine();
		request();
	}

	/**
	 * Sends a picked image to the cover or avatar upload, chosen by whichever image was last
	 * tapped. A type equal to neither value does nothing.
	 */
	public void refreshImage(final String path) {
		if (type == coverImage) {
			refreshCoverImage(path);
		} else if (type == avatarImage) {
			refreshHeaderImage(path);
		}

	}

	/**
	 * Cancels any cover upload in flight before starting a new one, so only the latest pick
	 * reports back. The progress shown here is dismissed in either callback.
	 */
	private void refreshCoverImage(final String path) {
		Common.showProgress(context, false);
		if (editCoverProtocol != null) {
			editCoverProtocol.cancel();
			editCoverProtocol = null;
		}
		editCoverProtocol = WebAPI.editUserCover(context, path);
		editCoverProtocol.startTrans(new Protocol.OnJsonProtocolResult(UploadUserCoverBean.class) {

			@Override
			public void onResult(Bean b) {
				UploadUserCoverBean uBean = (UploadUserCoverBean) b;
				// The server's cover address is stored for later loads. The view below shows the
				// local file at path.
				UserInfo.getInstance(context.getApplicationContext()).userCover = uBean.user_cover;
				UserInfo.getInstance(context.getApplicationContext()).save(context.getApplicationContext());
				handler.post(new Runnable() {
					public void run() {
						try {
							imageViewHolder.request(coverImageView, R.drawable.default_cover, path);
							Common.dismissProgress();
							Toast.makeText(context, "封面设置成功", Toast.LENGTH_SHORT).show();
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
					public void run() {
						try {
							Common.dismissProgress();
							imageViewHolder.request(coverImageView, R.drawable.default_cover, path);
							Toast.makeText(context, "修改封面失败", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}
		});
	}

	/**
	 * Uploads the avatar through the general profile edit call. Only path and the stored gender
	 * carry values; the other arguments are empty strings or -1. An earlier edit call still
	 * running is cancelled first.
	 */
	private void refreshHeaderImage(final String path) {
		Common.showProgress(context, false);
		if (editUserInfoProtocol != null) {
			editUserInfoProtocol.cancel();
			editUserInfoProtocol = null;
		}
		int pointStatus = -1;
		int expertStatus = -1;
		editUserInfoProtocol = WebAPI.editUserInfo(context, path, "", UserInfo.getInstance(context).gender, "", pointStatus, expertStatus,
				"");
		editUserInfoProtocol.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {

			@Override
			public void onResult(Bean b) {
				EditUserInfoBean bean = (EditUserInfoBean) b;
				// The server's photo address goes to the local store, which the constructor's
				// no-extras path and updateMine read. The view below loads the local path.
				UserInfo.getInstance(context.getApplicationContext()).userPhoto = bean.user_photo;
				UserInfo.getInstance(context.getApplicationContext()).save(context.getApplicationContext());
				handler.post(new Runnable() {
					public void run() {
						try {
							imageViewHolder.request(headerImageView, R.drawable.default_user_photo, path);
							Common.dismissProgress();
							Toast.makeText(context, "头像设置成功", Toast.LENGTH_SHORT).show();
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
					public void run() {
						try {
							Common.dismissProgress();
							imageViewHolder.request(headerImageView, R.drawable.default_user_photo, path);
							Toast.makeText(context, "修改头像失败", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Redraws the header from userBean. It returns at once until initUI has built the views, and
	 * also when userBean is null. Any exception is logged and swallowed, so a missing view stops
	 * the redraw partway instead of crashing.
	 */
	private void refreshUI() {
		try {
			if (!hasInitUI || userBean == null)
				return;
			if (!Tools.isEmptyString(userBean.user_cover)) {
				imageViewHolder.request(coverImageView, R.drawable.image_default_color, userBean.user_cover);
			} else {
				coverImageView.setImageResource(R.drawable.default_cover);
			}
			if (!Tools.isEmptyString(userBean.user_photo)) {
				imageViewHolder.request(headerImageView, R.drawable.default_user_photo, userBean.user_photo);
			} else {
				headerImageView.setImageResource(R.drawable.default_user_photo);
			}

			((TextView) headerView.findViewById(R.id.mine_auther_name)).setText(userBean.nick);
			// A location that is empty or only blanks hides the location line. Otherwise the
			// trimmed text is shown.
			if (Tools.isEmptyString(userBean.location) || Tools.isEmptyString(userBean.location.trim())) {
				headerView.findViewById(R.id.user_location).setVisibility(View.GONE);
			} else {
				headerView.findViewById(R.id.user_location).setVisibility(View.VISIBLE);
				((TextView) headerView.findViewById(R.id.user_location)).setText(userBean.location.trim());
			}
			((TextView) headerView.findViewById(R.id.additional_menu_score_num)).setText(String.format("%d积分",
					userBean.point));
			// followUser moves relationship 0 to 1 and 2 to 3, so after a successful follow this
			// branch hides the layout on the next redraw.
			if (userBean.relationship == 0 || userBean.relationship == 2) {
				headerView.findViewById(R.id.mine_follow_layout).setVisibility(View.VISIBLE);
			} else {
				headerView.findViewById(R.id.mine_follow_layout).setVisibility(View.GONE);
			}
			ImageView headMarkView = ((ImageView) headerView.findViewById(R.id.mine_auther_image_mark));
			// 0 hides the mark, and 1 and 2 choose between two mark images. Any other value leaves
			// the mark as it was.
			if (userBean.verified == 0) {
				headMarkView.setVisibility(View.GONE);
			} else if (userBean.verified == 1) {
				headMarkView.setImageResource(R.drawable.presonal_mark_big);
				headMarkView.setVisibility(View.VISIBLE);
			} else if (userBean.verified == 2) {
				headMarkView.setImageResource(R.drawable.business_mark_big);
				headMarkView.setVisibility(View.VISIBLE);
			}
			refreshButtons();
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Builds the title bar, header, footer, adapter and scroll listener. It must run before
	 * request, reset, refreshButtons or onActivityStart, which use the views it assigns. Comparing
	 * the signed-in id with userBean.user_id chooses between the own-profile behaviour (camera
	 * button, tap to replace cover or avatar) and the visitor behaviour (tap to view large
	 * images).
	 */
	private void initUI() {
		hasInitUI = true;
		// id stays 0 if the stored id is missing or not a number. The own-profile branches then
		// match only a user id of 0.
		int id = 0;
		try {
			id = Integer.parseInt(UserInfo.getInstance(context.getApplicationContext()).userid);
		} catch (Exception e1) {
		}
		TitleBar titleBar = (TitleBar) root.findViewById(R.id.title_bar);
		titleBar.showBackView(context);

		TextView leftView = (TextView) View.inflate(context, R.layout.v_title_text, null);
		leftView.setText("主页");
		titleBar.addLeftView(leftView);

		ImageView rightView = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
		if (userBean.user_id == id)
			rightView.setVisibility(View.VISIBLE);
		else
			rightView.setVisibility(View.GONE);
		titleBar.addRightView(rightView);

		// diary add btn
		rightView.setImageResource(R.drawable.btn_camera_white);
		rightView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.openCamera(new Intent());
			}
		});
		headerView = View.inflate(context, R.layout.v_user_info_header_mine, null);
		((TextView) headerView.findViewById(R.id.mine_auther_name)).setText(userBean.nick);
		((TextView) headerView.findViewById(R.id.additional_menu_score_num)).setText(String.format("%d积分", userBean.point));
		((LinearLayout) headerView.findViewById(R.id.additional_menu_score_num_layout)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://m.foodapp.example/special/jifen/";
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("web_view_url", url);
				intent.putExtra("web_view_title", "积分");
				context.startActivity(intent);
			}
		});

		headerImageView = (ImageView) headerView.findViewById(R.id.mine_auther_image);

		ViewGroup coverContainer = (ViewGroup) headerView.findViewById(R.id.user_cover_container);
		// The cover area is full screen width at a 4:3 ratio. For example, a 1080 px wide screen
		// gives 1080 * 3 / 4 = 810 px high, and the integer division rounds down.
		int w = Device.getInstance(context).getDisplayMetrics().widthPixels;
		int h = w * 3 / 4;
		coverContainer.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		coverImageView = (ImageView) headerView.findViewById(R.id.mine_cover_image);
		if (userBean.user_id == id) {
			coverImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// refreshImage reads type to choose the upload for whatever image the dialog
					// later yields.
					type = coverImage;
					context.showDialog("设置封面", false);
				}
			});
			headerImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					type = avatarImage;
					context.showDialog("设置头像", false);
				}
			});
		} else {
			headerImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!Tools.isEmptyString(userBean.user_photo)) {
							// The large viewer comes from the hosting activity, so this branch
							// needs context to be a UserInfoActivity; otherwise the cast throws
							// and the tap is only logged. A viewer that is already showing makes
							// the tap do nothing. The large photo is used when present, and the
							// normal photo otherwise.
							LargeSingleImageViewer largeImageView = ((UserInfoActivity) context).getLargeImageViewer();
							if (largeImageView != null && largeImageView.isWindowShowing())
								return;
							if (Tools.isEmptyString(userBean.user_large_photo)) {
								largeImageView.requestImage(userBean.user_photo);
							} else {
								largeImageView.requestImage(userBean.user_large_photo);
							}

							largeImageView.show(headerView.findViewById(R.id.root));
						}
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			});

			coverImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!Tools.isEmptyString(userBean.user_cover)) {
							// Same flow as the avatar tap, for the cover image. There is no larger
							// variant here, so the cover address itself is requested.
							LargeSingleImageViewer largeImageView = ((UserInfoActivity) context).getLargeImageViewer();
							if (largeImageView != null && largeImageView.isWindowShowing())
								return;
							if (!Tools.isEmptyString(userBean.user_cover))
								largeImageView.requestImage(userBean.user_cover);
							largeImageView.show(headerView.findViewById(R.id.root));
						}
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			});

		}

		// This is the same view as headerImageView. It is loaded here with a plain colour
		// placeholder, while refreshUI uses the default photo placeholder.
		ImageView avatarImage = (ImageView) headerView.findViewById(R.id.mine_auther_image);
		if (!Tools.isEmptyString(userBean.user_photo)) {
			imageViewHolder.request(avatarImage, R.drawable.image_default_color, userBean.user_photo);
		} else
			avatarImage.setImageResource(R.drawable.default_user_photo);
		ImageView headMarkView = ((ImageView) headerView.findViewById(R.id.mine_auther_image_mark));
		if (userBean.verified == 0) {
			headMarkView.setVisibility(View.GONE);
		} else if (userBean.verified == 1) {
			headMarkView.setVisibility(View.VISIBLE);
			headMarkView.setImageResource(R.drawable.presonal_mark_big);
		} else if (userBean.verified == 2) {
			headMarkView.setVisibility(View.VISIBLE);
			headMarkView.setImageResource(R.drawable.business_mark_big);
		}
		// Tapping follow swaps the button for a spinner before the request. Only the failure
		// callback swaps them back; on success the redraw hides the whole follow layout.
		headerView.findViewById(R.id.mine_author_unfollow_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				headerView.findViewById(R.id.mine_author_unfollow_loading).setVisibility(View.VISIBLE);
				headerView.findViewById(R.id.mine_author_unfollow_btn).setVisibility(View.INVISIBLE);
				followUser();
			}
		});

		buttonsContainer = (LinearLayout) headerView.findViewById(R.id.buttons_container);

		diaryCountTextView = (TextView) headerView.findViewById(R.id.diary_count);
		diaryCountTextView.setText(String.format("全部%d篇日记", userBean.diaries_count));

		// The footer starts in its progress state. Tapping it calls request, which is the only way
		// to fetch again after a failed page.
		footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
		footer.showProgress();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			public void onClick(View v) {
				request();

			}
		});

		listView = (ListView) context.findViewById(R.id.user_customlistview);
		listView.addHeaderView(headerView);
		listView.addFooterView(footer);
		listView.setDivider(null);
		listView.setFastScrollEnabled(true);
		// Each row is a ListLinePhotos built with the relationship current at creation. A recycled
		// row keeps that relationship and only receives new data.
		adapter = new BaseAdapter() {
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ListLinePhotos(context, userBean.relationship);
				}
				((ListLinePhotos) convertView).request(listLineBeans.listLineBeans.get(position), imageViewHolder);
				return convertView;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return null;
			}

			// Zero rows while listLineBeans is null, so the list shows only header and footer
			// before the first page.
			public int getCount() {
				return listLineBeans == null ? 0 : listLineBeans.listLineBeans.size();
			}
		};
		listView.setAdapter(adapter);
		// request sets this listener's flag false before fetching, and only a full page sets it
		// true again. This keeps scroll-triggered fetches from stacking up.
		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				UserInfoWidget.this.request();
			}

		};
		listView.setOnScrollListener(scrollListener);

	}

	/**
	 * Fetches the next 10 diaries from offset and appends them. An earlier diary call still
	 * running is cancelled, so triggers from scrolling, the footer and the user info reply leave
	 * only the latest in flight. The footer is added back if a short page removed it earlier.
	 */
	public void request() {

		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footer);
		}
		scrollListener.setFlag(false);
		footer.showProgress();
		if (getUserDiriesProtocol != null) {
			getUserDiriesProtocol.cancel();
			getUserDiriesProtocol = null;
		}
		getUserDiriesProtocol = WebAPI.getUserDiaries(context, userBean.user_id, offset, 10);
		getUserDiriesProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserDiaries.class) {

			@Override
			public void onResult(Bean b) {
				if (listLineBeans == null) {
					listLineBeans = new ListLineBeans();
				}
				final UserDiaries groupedDiaries = (UserDiaries) b;
				// offset is bumped here in the callback, before the rows are added on the UI
				// thread. For example, after two full pages offset is 20 and the next request asks
				// from 20.
				offset = offset + 10;
				handler.post(new Runnable() {
					public void run() {
						try {
							// The rows change on the UI thread, together with the list's notify.
							listLineBeans.add(groupedDiaries);
							// A page with other than 10 diaries ends paging. With no rows at all
							// the footer shows the empty message; otherwise it is removed and auto
							// load stays off. For example, 23 diaries load as 10, 10 and 3, and
							// the third reply removes the footer. With exactly 20 diaries, the
							// third page is empty, and since rows already exist the footer is
							// removed.
							if (groupedDiaries.userdiries.size() != 10) {
								if (listLineBeans.listLineBeans.size() == 0) {
									footer.showNoData(context.getString(R.string.noDiaryPoint));
								} else
									listView.removeFooterView(footer);

							} else {
								footer.showMoreItem();
								scrollListener.setFlag(true);

							}
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							Logger.w(e);
						}

					}
				});

			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				// On failure the footer stays with its tap item and auto-load stays off. Only an
				// explicit request(), such as a tap on the footer, fetches again.
				if (listLineBeans == null) {
					listLineBeans = new ListLineBeans();
				}
				handler.post(new Runnable() {
					public void run() {
						try {
							footer.showMoreItem();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});

	}

	/**
	 * Clears the rows and returns offset to 0 without fetching, so the next request starts at the
	 * first page. adapter must exist already, so initUI has to have run.
	 */
	public void reset() {
		offset = 0;
		if (listLineBeans != null) {
			listLineBeans.listLineBeans.clear();
			listLineBeans = null;
		}
		adapter.notifyDataSetChanged();
	}

	private LinearLayout buttonsContainer;

	/**
	 * The first time it creates five equal-weight buttons tagged 0 to 4; every call then fills all
	 * the children from userBean. Tags 0 and 1 show following_count and followers_count. Tags 3
	 * and 4 show favor_diaries_count and favor_locations_count. Tag 2 is hidden.
	 */
	private void refreshButtons() {
		int count = buttonsContainer.getChildCount();

		if (count == 0)
			for (int i = 0; i < 5; i++) {
				View view = View.inflate(context, R.layout.v_two_textviews_layout, null);
				view.setTag(Integer.valueOf(i));
				view.setOnClickListener(buttonClickListener);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				// Each button but the last gets a 3 dp right margin, so gaps fall only between
				// buttons.
				if (i < 4) {
					lp.rightMargin = Common.dp2Px(context, 3);
				} else {
					lp.rightMargin = 0;
				}
				view.setLayoutParams(lp);
				buttonsContainer.addView(view);
			}

		count = buttonsContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = buttonsContainer.getChildAt(i);
			view.setOnClickListener(buttonClickListener);
			TextView number = (TextView) view.findViewById(R.id.first_text);
			TextView text = (TextView) view.findViewById(R.id.second_text);
			Integer index = (Integer) view.getTag();
			if (index == 0) {
				number.setText(String.valueOf(userBean.following_count));
				text.setText("关注");
			} else if (index == 1) {
				number.setText(String.valueOf(userBean.followers_count));
				text.setText("粉丝");
			} else if (index == 2) {
				view.setVisibility(View.GONE);
			} else if (index == 3) {
				number.setText(String.valueOf(userBean.favor_diaries_count));
				text.setText("喜欢日记");
			} else if (index == 4) {
				number.setText(String.valueOf(userBean.favor_locations_count));
				text.setText("喜欢餐厅");
			}
		}
	}

	/**
	 * Opens a screen chosen by the tapped button's tag. For tags 0 and 1, the user's own profile
	 * passes just user_id, while another user's profile passes the whole userBean as diary_user;
	 * these are the same extra keys the constructor reads. user_list_activity_index carries the
	 * tag.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = 0;
			try {
				id = Integer.parseInt(UserInfo.getInstance(context.getApplicationContext()).userid);
			} catch (Exception e) {
				Logger.w(e);
			}
			Integer index = (Integer) v.getTag();
			if (index == 0) {
				if (userBean.user_id == id) {// 同一个的话
					Intent intent = new Intent(context, UserListActivity.class);
					intent.putExtra("user_id", userBean.user_id);
					intent.putExtra("user_list_activity_index", 0);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, UserListActivity.class);
					intent.putExtra("diary_user", userBean);
					intent.putExtra("user_list_activity_index", 0);
					context.startActivity(intent);
				}
			} else if (index == 1) {
				if (userBean.user_id == id) {// 同一个的话
					Intent intent = new Intent(context, UserListActivity.class);
					intent.putExtra("user_id", userBean.user_id);
					intent.putExtra("user_list_activity_index", 1);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, UserListActivity.class);
					intent.putExtra("diary_user", userBean);
					intent.putExtra("user_list_activity_index", 1);
					context.startActivity(intent);
				}
			} else if (index == 2) {

			} else if (index == 3) {
				Intent i = new Intent(context, UserLikedDishesActivity.class);
				i.putExtra("user_id", userBean.user_id);
				context.startActivity(i);
			} else if (index == 4) {
				Intent i = new Intent(context, UserLikedRestaurantActivity.class);
				i.putExtra("user_id", userBean.user_id);
				context.startActivity(i);
			}

			// Analytics gets the tag plus one, so tags 0 to 4 are reported as 1 to 5. It runs for
			// every tag, including 2, whose branch is empty.
			Analytics.onEvent(context, 43, userBean.user_id, index + 1, 0, 0, "");
		}
	};

	/**
	 * Asks the server for userId's profile and passes the signed-in id as well. An earlier call
	 * still running is cancelled.
	 */
	private void requestUserInfo() {

		if (getUserInfoProtocol != null) {
			getUserInfoProtocol.cancel();
			getUserInfoProtocol = null;
		}

		getUserInfoProtocol = WebAPI.getUserInfo(context, userId, UserInfo.getInstance(context).userid);
		getUserInfoProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {
			@Override
			public void onResult(Bean b) {
				UserInfoBean userInfoBean = (UserInfoBean) b;
				// The screen's userBean takes the server's copy on the UI thread, below, where
				// updateMine also writes it.
				final Users.User userBean = userInfoBean.userBean;
				// The id is compared as text with the stored id. When the profile is the signed-in
				// user's own, its fields and counts are written to the local store here in the
				// callback, before the UI post.
				if (String.valueOf(userBean.user_id).equals(UserInfo.getInstance(context
						.getApplicationContext()).userid)) {
					UserInfo.getInstance(context).nick = userBean.nick;
					UserInfo.getInstance(context).userPhoto = userBean.user_photo;
					UserInfo.getInstance(context).location = userBean.location;
					UserInfo.getInstance(context).point = userBean.point;
					UserInfo.getInstance(context).mobile = userBean.mobile;
					UserInfo.getInstance(context).userCover = userBean.user_cover;
					UserInfo.getInstance(context).verified = userBean.verified;

					UserInfo.getInstance(context.getApplicationContext()).save(
							context.getApplicationContext());

					UserInfo.getInstance(context).setUserCreateRecipeCount(context.getApplicationContext(),
							userBean.recipes_count);
					UserInfo.getInstance(context).setUserDiaryCount(context.getApplicationContext(),
							userBean.diaries_count);
					UserInfo.getInstance(context).setUserFollowerCount(context.getApplicationContext(),
							userBean.followers_count);
					UserInfo.getInstance(context).setUserFootprintCount(context.getApplicationContext(),
							userBean.footprints_count);
					UserInfo.getInstance(context).setUserFriendsCount(context.getApplicationContext(),
							userBean.following_count);
					UserInfo.getInstance(context).setUserFavorLocationsCount(context.getApplicationContext(),
							userBean.favor_locations_count);
					UserInfo.getInstance(context).setUserFavorDiariesCount(context.getApplicationContext(),
							userBean.favor_diaries_count);

				}

				handler.post(new Runnable() {
					public void run() {
						try {
							// initUI reads userBean throughout, so on the id-only path it can run
							// only after this assignment. This is also where the first diary page
							// is requested.
							UserInfoWidget.this.userBean = userBean;
							if (!hasInitUI)
								initUI();
							refreshUI();
							UserInfoWidget.this.request();
							Common.dismissProgress();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					public void run() {
						try {
							Common.dismissProgress();
							// This userBean is the field. With no profile drawn yet (the id-only
							// path), a failure closes the screen. When a profile is already
							// showing, it stays without the server update.
							if (userBean == null) {
								Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
								context.finish();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});

	}

	/**
	 * Asks the server to make the signed-in user follow userBean, after cancelling any earlier
	 * follow call. On success the relationship and follower count change locally, the header
	 * redraws and the user is passed to SocialHelper.
	 */
	private void followUser() {
		if (followUserProtocol != null) {
			followUserProtocol.cancel();
			followUserProtocol = null;
		}
		followUserProtocol = WebAPI
				.getDoFollow(context, UserInfo.getInstance(context).userid, userBean.user_id);
		followUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean b) {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (userBean.relationship == 0)
								userBean.relationship = 1;
							else if (userBean.relationship == 2)
								userBean.relationship = 3;
							// The count is raised locally rather than fetched again, so it shows
							// the last server value plus one.
							userBean.followers_count++;
							Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
							refreshUI();
							SocialHelper.syncFollowUser(context, userBean);
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					public void run() {
						try {
							Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
							headerView.findViewById(R.id.mine_author_unfollow_loading).setVisibility(View.INVISIBLE);
							headerView.findViewById(R.id.mine_author_unfollow_btn).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});

	}

	/**
	 * Mirror of followUser. On success relationship 1 becomes 0 and 3 becomes 2, which shows the
	 * follow layout again on redraw, and followers_count drops by one. On failure only the
	 * progress is dismissed.
	 */
	private void unfollowUser() {
		Common.showProgress(context, false);
		if (unfollowUserProtocol != null) {
			unfollowUserProtocol.cancel();
			unfollowUserProtocol = null;
		}
		unfollowUserProtocol = WebAPI.getDoUnfollow(context, UserInfo.getInstance(context).userid, userBean.user_id);
		unfollowUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean b) {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (userBean.relationship == 1)
								userBean.relationship = 0;
							else if (userBean.relationship == 3)
								userBean.relationship = 2;
							userBean.followers_count--;
							refreshUI();
							Common.dismissProgress();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					public void run() {
						try {
							Common.dismissProgress();
							Toast.makeText(context, "取消关注失败", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});

	}

	/**
	 * Drops posted runnables first, so none queued before this point touches the views. It then
	 * cancels every call in flight and detaches the header and footer from the list.
	 */
	public void free() {
		handler.removeCallbacksAndMessages(null);
		if (editCoverProtocol != null) {
			editCoverProtocol.cancel();
			editCoverProtocol = null;
		}

		if (editUserInfoProtocol != null) {
			editUserInfoProtocol.cancel();
			editUserInfoProtocol = null;
		}

		if (getUserDiriesProtocol != null) {
			getUserDiriesProtocol.cancel();
			getUserDiriesProtocol = null;
		}

		if (getUserInfoProtocol != null) {
			getUserInfoProtocol.cancel();
			getUserInfoProtocol = null;
		}

		if (followUserProtocol != null) {
			followUserProtocol.cancel();
			followUserProtocol = null;
		}

		if (unfollowUserProtocol != null) {
			unfollowUserProtocol.cancel();
			unfollowUserProtocol = null;
		}

		try {
			if (listView != null) {
				if (headerView != null) {
					listView.removeHeaderView(headerView);
				}
				if (footer != null) {
					listView.removeFooterView(footer);
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Calls free on the shared image holder when the activity stops. Exceptions are logged so the
	 * stop is not interrupted.
	 */
	public void onActivityStop() {
		try {
			imageViewHolder.free();
		} catch (Exception e) {
			Logger.w(e);
		}

	}

	/**
	 * Redraws the header and rebinds every visible row, which requests their images from the
	 * holder again after onActivityStop.
	 */
	public void onActivityStart() {
		refreshUI();
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Rebuilds userBean from the local store as the constructor's no-extras path does, and also
	 * copies location. relationship 4 keeps the follow layout hidden. It does not call initUI, so
	 * refreshUI draws only once the UI has been built.
	 */
	public void updateMine() {
		userBean = new Users.User();
		userBean.nick = UserInfo.getInstance(context).nick;
		userBean.location = UserInfo.getInstance(context).location;
		userBean.point = UserInfo.getInstance(context).point;

		userBean.user_photo = UserInfo.getInstance(context).userPhoto;
		userBean.user_cover = UserInfo.getInstance(context).userCover;
		userBean.user_id = Integer.parseInt((UserInfo.getInstance(context).userid));
		userBean.relationship = 4;
		userBean.verified = UserInfo.getInstance(context).verified;
		userBean.diaries_count = Integer.parseInt(UserInfo.getInstance(context).getUserDiaryCount());
		userBean.followers_count = Integer.parseInt(UserInfo.getInstance(context).getUserFollowersCount());
		userBean.following_count = Integer.parseInt(UserInfo.getInstance(context).getUserFriendsCount());
		userBean.footprints_count = Integer.parseInt(UserInfo.getInstance(context).getUserFootprintCount());
		userBean.favor_locations_count = Integer.parseInt(UserInfo.getInstance(context).getUserFavorLocationsCount());
		userBean.favor_diaries_count = Integer.parseInt(UserInfo.getInstance(context).getUserFavorDiariesCount());
		refreshUI();
	}
}
