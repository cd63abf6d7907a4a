/*
 * Shows one restaurant's detail screen: a header with its name, price, address, phones, menu
 * entry, like button and a row of liker avatars, above a paged list of diaries written there that
 * can be shown as single rows or as a photo grid. setRestaurantDetail stores the business and
 * starts a reset load. request cancels any running diary query and asks for PAGE_SIZE diaries from
 * the current count; on the main-thread handler it merges them into diaryList and rebuilds
 * listLineBeans, which the grid rows are drawn from. The adapter reads mode, diaryList and
 * listLineBeans directly, so changes to them are followed by notifyDataSetChanged. Liking updates
 * locationBean in place before the server call, and a receiver registered between onResume and
 * onPause handles diary deletes.
 */
package com.cyveren.yummydiary.framgent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.LikeUsersActivity;
import com.cyveren.yummydiary.LocationMapActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RestaurantMenuActivity;
import com.cyveren.yummydiary.UserInfoActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.repository.UploadLocationNameHistoryRepository;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;
import com.cyveren.yummydiary.widget.UserPhotoHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RestaurantDetailListFragment extends BaseFragment {

    /**
     * Values stored in mode; the adapter maps MODE_LIST to view type 0 and anything else to view
     * type 1, and mode starts at MODE_LIST because an int field defaults to 0.
     */
    private static final int MODE_LIST = 0;
    private static final int MODE_GRID = 1;

    /**
     * Number of diaries asked for per page; a reply with at least this many keeps paging on, a
     * shorter one is taken as the last page.
     */
    private final int PAGE_SIZE = 21;
    private View containerView;
    private View headerView;
    private PullToRefreshListView multiColumnListView;
    private NetWorkView footer;
    private BaseAdapter baseAdapter;
    /**
     * All diaries loaded so far, in server order; null until the first reply, and the source for
     * both list rows and the grid lines in listLineBeans.
     */
    public Diaries diaryList;
    private int scrollState = 0;
    private int lastScrollState = scrollState;
    private AutoLoadListScrollListener scrollListener;
    private Protocol getDiariesProtocol;
    private Protocol getLikedUsersProtocol;
    private Protocol getUnLikedUsersProtocol;
    private ImageView iconList;
    private ImageView iconGrid;
    /**
     * Current display mode, read by the adapter on every getCount and getItemViewType call.
     */
    private int mode;
    /**
     * Passed unchanged to HomeListDiaryItemWidget for each list row, and kept across recreation
     * through the saved state.
     */
    private int analysis;
    private String tag;
    /**
     * Network callbacks post here so all view and list changes run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static final int SHARE_TYPE_DIARY = 1;
    public static final int SHARE_TYPE_BUSINESS = 2;

    public RestaurantDetailListFragment() {
    }

    /**
     * The framework recreates fragments through the no-argument constructor, so analysis set here
     * survives only because onSaveInstanceState stores it and onCreate reads it back.
     */
    public RestaurantDetailListFragment(int analysis) {
        this.analysis = analysis;
    }

    /**
     * Listens for diary delete broadcasts while the fragment is resumed; it asks the user to
     * confirm and then deletes through the server.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the delete action is registered in onResume, so other actions are not expected
            // here.
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DELETE_DEARY")) {
                // A missing extra gives 0, which matches a diary only if one has id 0.
                final int diaryId = intent.getIntExtra("diary_id", 0);
                if (diaryList != null) {
                    // Linear search by id; the loop stops at the first match, so one dialog opens
                    // at most per broadcast.
                    int cnt = diaryList.diaries.size();
                    for (int i = 0; i < cnt; i++) {
                        final Diaries.Diary d = diaryList.diaries.get(i);
                        if (d.diary_id == diaryId) {
                            // The index is captured when the dialog opens; the diary is found
                            // again by id after the server confirms the delete.
                            final int index = i;
                            // The dialog is built on the fragment's activity, so the broadcast
                            // must arrive while the fragment is attached; cancel just closes it.
                            AlertDialog alertDialog = new AlertDialog.Builder(RestaurantDetailListFragment.this.getActivity()).setTitle("温馨提醒").setMessage("确定要删除该日记嘛亲？")
                                    .setNegativeButton("取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            delete(index, diaryId);
                                        }
                                    }).show();
                            break;
                        }
                    }
                    // Runs whether or not a matching diary was found, and before the user answers
                    // the dialog.
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }

        // Shows a progress indicator, asks the server to delete the diary for the current user,
        // and on a reply updates the local list on the main thread.
        private void delete(final int index, final int diaryId) {
            Common.showProgress(RestaurantDetailListFragment.this.getActivity(), false);
            // The reply is parsed as a SimpleBean; onResult does not inspect it, so any parsed
            // reply is treated as a completed delete.
            WebAPI.getDeleteDiary(App.app, diaryId, UserInfo.getInstance(App.app).userid).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean bean) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Common.dismissProgress();
                                // Removes by id rather than by the captured index, since the list
                                // may have been reloaded while the dialog or request was open.
                                diaryList.removeDiary(diaryId);
                                // The grid lines are rebuilt from the full diary list because
                                // removing one diary shifts every later photo in the grid.
                                listLineBeans.free();
                                listLineBeans.add(diaryList.diaries);
                                baseAdapter.notifyDataSetChanged();
                                Toast.makeText(App.app, "删除成功", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                // On failure only the progress indicator is closed; the diary stays in the list.
                public void onException(Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.dismissProgress();
                        }
                    });
                };
            });
        }
    };
    /**
     * The restaurant being shown; header views, the like state and the diary query all read it,
     * and it is saved and restored with the instance state.
     */
    private Businesses.Business locationBean;
    /**
     * Avatar slot views already added to the avatar container; refreshAvatars creates only missing
     * slots and reuses these on later calls.
     */
    private ArrayList<View> likeUserAvartar = new ArrayList<>();
    /**
     * Horizontal gap in pixels between avatar slots, computed once in inflateHeaderView.
     */
    private int likeUserAvatarIntervalW;
    /**
     * How many whole avatars fit in the container width; refreshAvatars recomputes the same value
     * locally.
     */
    private int maxAvatarCount;
    /**
     * Set when the user likes the restaurant, and cleared by the next pre-draw pass after it
     * starts the like animation, so each like plays it once.
     */
    private boolean isStartAnimation = false;
    /**
     * Diaries grouped into rows for the grid mode; rebuilt with free() then add() whenever
     * diaryList changes.
     */
    private ListLineBeans listLineBeans = new ListLineBeans();
    private ArrayList<ImageView> userPhotoViews = new ArrayList<>();
    /**
     * Screen width minus a 10dp margin on each side, used for the avatar layout.
     */
    private int likeUsersAvatarContainerWidth;
    private TextView restaurantName;
    private TextView restaurantMsgAdress;
    private TextView restaurantmsgtelephone;
    private TextView restaurantPrice;
    private LinearLayout restaurantMenu;
    private LinearLayout likeUsersAvatarContainer;

    /**
     * Must be called after onCreateView, because request uses scrollListener and footer created
     * there; the load starts from offset zero and replaces any earlier list.
     */
    public void setRestaurantDetail(Businesses.Business business) {
        locationBean = business;
        request(false, true);
    }

    /**
     * Stores the restaurant and analysis under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("locationBean", locationBean);
        outState.putInt("analysis", analysis);
    }

    /**
     * Restores the restaurant and analysis when recreated, then builds the adapter, which reads
     * the fragment's fields on each call instead of holding its own copy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            locationBean = (Businesses.Business) savedInstanceState.getSerializable("locationBean");
            analysis = savedInstanceState.getInt("analysis");
        }
        baseAdapter = new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            // Two view types so list rows and grid rows are never recycled into each other when
            // the mode changes.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            // The type depends only on mode, so all rows share one type at a time.
            @Override
            public int getItemViewType(int position) {
                return mode == MODE_LIST ? 0 : 1;
            }

            // List mode counts diaries, grid mode counts grid lines; with diaryList null the list
            // count is 0.
            @Override
            public int getCount() {
                return mode == MODE_LIST ? (diaryList == null ? 0 : diaryList.diaries.size()) : listLineBeans.listLineBeans.size();
            }

            // List rows are built by HomeListDiaryItemWidget; grid rows reuse a ListLinePhotos
            // view and ask it to load the photos of that line through imageViewHolder.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (getItemViewType(position) == 0) {
                    return HomeListDiaryItemWidget.getView(6, (BaseActivity) getActivity(), baseAdapter, position, convertView, position, diaryList.diaries.get(position), analysis);
                } else {
                    // A recycled view of type 1 is always a ListLinePhotos, so only a null
                    // convertView needs a new one.
                    if (convertView == null) {
                        convertView = new ListLinePhotos(App.app.getApplicationContext(), 1);
                    }
                    ((ListLinePhotos) convertView).request(listLineBeans.listLineBeans.get(position), imageViewHolder);
                    return convertView;
                }
            }
        };
    }

    /**
     * The header must exist before it is added to the list, so it is inflated first; the footer,
     * refresh listener, auto-load listener and adapter are then wired to request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.f_restaurant_detail_list, null);
        inflateHeaderView();
        multiColumnListView = (PullToRefreshListView) containerView.findViewById(R.id.list_view);
        // The footer shows either a progress state or a tappable "more" state; tapping it loads
        // the next page.
        footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                request(false, false);
            }
        });
        multiColumnListView.addFooterView(footer);
        multiColumnListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull refresh is turned off until the reply or error handler turns it back on,
                // which keeps a second refresh from starting meanwhile.
                multiColumnListView.setRefreshable(false);
                request(true, true);
            }
        });
        // Called by the scroll listener near the end of the list to load the next page; request
        // turns its flag off and turns it on again only after a full page.
        scrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                RestaurantDetailListFragment.this.request(false, false);
            }

        };
        multiColumnListView.setAutoLoadListScrollListener(scrollListener);
        // The header is added before setAdapter so it is part of the list from the first layout.
        multiColumnListView.addHeaderView(headerView);
        multiColumnListView.setAdapter(baseAdapter);

        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Redraws the avatars when returning to the screen, since the like state may have changed
     * elsewhere while it was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (headerView != null && locationBean != null) {
            refreshAvatars();
        }
        if (baseAdapter != null)
            baseAdapter.notifyDataSetChanged();
    }

    /**
     * Frees the images loaded through imageViewHolder while the fragment is not visible; onStart's
     * redraw requests the avatars again.
     */
    @Override
    public void onStop() {
        super.onStop();
        imageViewHolder.free();
    }

    /**
     * Redraws the whole header from locationBean; any error, such as a null restaurant, is logged
     * rather than thrown.
     */
    public void refresh() {
        try {
            refreshHeaderViews();
            refreshAvatars();
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * 引入头布局
     */
    @SuppressWarnings("deprecation")
    private void inflateHeaderView() {
        // Inflates the header once, caches its text and layout views, computes the avatar layout,
        // and wires the like, diary, list-mode and grid-mode buttons.
        headerView = View.inflate(getActivity().getApplicationContext(), R.layout.v_restaurant_detail_header, null);
        restaurantName = (TextView) headerView.findViewById(R.id.restaurant_name);
        restaurantMsgAdress = (TextView) headerView.findViewById(R.id.restaurant_address);
        restaurantmsgtelephone = (TextView) headerView.findViewById(R.id.restaurant_telephone);
        restaurantPrice = (TextView) headerView.findViewById(R.id.restaurant_price);
        restaurantMenu = (LinearLayout) headerView.findViewById(R.id.restaurant_msg_menu_layout);
        likeUsersAvatarContainer = (LinearLayout) headerView.findViewById(R.id.user_photo_container);
        // The 10dp margin is taken on both sides; for example a 1080px-wide screen at density 3
        // gives 1080 − 30 × 2 = 1020px.
        likeUsersAvatarContainerWidth = Device.getInstance(App.app).getDisplayMetrics().widthPixels - Common.dp2Px(App.app, 10) * 2;
        int avatarW = App.app.getResources().getDimensionPixelSize(R.dimen.comment_item_avator_outside_circle_size);
        // Integer division keeps only whole avatars; with 1020px and a 120px avatar, 1020 / 120 =
        // 8.
        maxAvatarCount = likeUsersAvatarContainerWidth / avatarW;
        // Spreads the leftover width evenly over the gaps between slots; with the numbers above,
        // (1020 − 8 × 120) / 7 = 60 / 7 = 8px per gap.
        likeUserAvatarIntervalW = (likeUsersAvatarContainerWidth - maxAvatarCount * avatarW) / (maxAvatarCount - 1);
        BaseActivity.unbindDrawables(likeUsersAvatarContainer);
        // Toggles the like on the local restaurant object first, then sends the matching server
        // call, so the header updates at once.
        headerView.findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (locationBean != null) {
                    // The current user is built as a like entry so it can be inserted into or
                    // removed from like_users.
                    Users.UserBasic userBean = new Users.UserBasic();
                    userBean.user_id = Integer.parseInt(UserInfo.getInstance(getActivity().getApplicationContext()).userid);
                    userBean.user_photo = UserInfo.getInstance(getActivity().getApplicationContext()).userPhoto;
                    userBean.nick = UserInfo.getInstance(getActivity().getApplicationContext()).nick;
                    userBean.relationship = 4;
                    userBean.verified = UserInfo.getInstance(getActivity().getApplicationContext()).verified;
                    if (locationBean.like_state == 1) {// 已赞
                        locationBean.like_state = 0;
                        locationBean.likes_count--;
                        // List.remove uses equals, so the entry is dropped only if UserBasic
                        // equality matches the stored entry for this user.
                        locationBean.like_users.remove(userBean);
                        // A pending unlike call is cancelled before a new one starts, so at most
                        // one unlike request per fragment is in flight.
                        if (getUnLikedUsersProtocol != null) {
                            getUnLikedUsersProtocol.cancel();
                            getUnLikedUsersProtocol = null;
                        }
                        // The server replies are ignored; the local like state and count stay as
                        // set above whatever the outcome.
                        getUnLikedUsersProtocol = WebAPI.getLocationUnLike(App.app.getApplicationContext(), UserInfo.getInstance(getActivity().getApplicationContext()).userid, locationBean.location.id);
                        getUnLikedUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                            @Override
                            public void onResult(Bean bean) {

                            }

                            @Override
                            public void onException(Exception e) {

                            }
                        });
                    } else {
                        locationBean.like_state = 1;
                        // A negative count becomes 1 instead of being incremented; for example −1
                        // gives 1 and 4 gives 5.
                        if (locationBean.likes_count < 0) {
                            locationBean.likes_count = 1;
                        } else {
                            locationBean.likes_count++;
                        }
                        // The current user goes first, so the new avatar takes the first slot.
                        locationBean.like_users.add(0, userBean);
                        // Read by the pre-draw listener in refreshAvatars to play the like
                        // animation once.
                        isStartAnimation = true;
                        if (getLikedUsersProtocol != null) {
                            getLikedUsersProtocol.cancel();
                            getLikedUsersProtocol = null;
                        }
                        getLikedUsersProtocol = WebAPI.getLocationLike(App.app.getApplicationContext(), UserInfo.getInstance(getActivity().getApplicationContext()).userid, locationBean.location.id);
                        getLikedUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                            @Override
                            public void onResult(Bean bean) {

                            }

                            @Override
                            public void onException(Exception e) {

                            }
                        });
                    }

                    // Avatars are redrawn before the header; refreshAvatars sets the liked look,
                    // while refreshHeaderViews resets the unliked look.
                    refreshAvatars();
                    refreshHeaderViews();
                }

            }
        });
        // Writing a diary here first records this restaurant in a history of at most three recent
        // places, then opens the camera with the restaurant attached.
        headerView.findViewById(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationBean != null) {
                    // A missing history is treated as an empty list.
                    ArrayList<Businesses.BusinessBasic> histories = UploadLocationNameHistoryRepository.getInstance(App.app.getApplicationContext()).getHistories(App.app.getApplicationContext());
                    if (histories == null) {
                        histories = new ArrayList<Businesses.BusinessBasic>();
                    }
                    // flag ends true when the restaurant is already in the history; a null entry
                    // also sets it, so nothing is added then.
                    boolean flag = false;
                    for (int i = 0; i < histories.size(); i++) {
                        Businesses.BusinessBasic history = histories.get(i);
                        if (history == null) {
                            flag = true;
                            break;
                        } else if (history != null) {
                            // Entries match only on exactly equal latitude and longitude.
                            if (history.location.getLat() == locationBean.location.getLat() && history.location.getLon() == locationBean.location.getLon()) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    // New places go to the front and the oldest is dropped past three; for example
                    // [A, B, C] plus D gives [D, A, B].
                    if (!flag) {
                        histories.add(0, locationBean);
                        if (histories.size() > 3) {
                            histories.remove(histories.size() - 1);
                        }
                    }
                    // Saved even when unchanged.
                    UploadLocationNameHistoryRepository.getInstance(App.app.getApplicationContext()).saveRecord(App.app.getApplicationContext(), histories);
                    Intent i = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("upload_diary_position", locationBean);
                    i.putExtras(bundle);
                    // The location travels in the extras under "upload_diary_position" so the
                    // camera flow can prefill it.
                    BaseActivity.current.openCamera(i);
                }
            }
        });
        iconList = (ImageView) headerView.findViewById(R.id.list_mode_buttton);
        iconGrid = (ImageView) headerView.findViewById(R.id.grid_mode_buttton);
        // The mode buttons only switch the presentation; no new request is made because both modes
        // draw from the same loaded diaries.
        headerView.findViewById(R.id.list_mode_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeState(MODE_LIST);
            }
        });
        headerView.findViewById(R.id.grid_mode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(MODE_GRID);
            }
        });
    }

    /**
     * Sets the mode, swaps the selected icon between the two buttons, and redraws; values other
     * than the two modes leave the icons as they were.
     */
    private void changeState(int state) {
        mode = state;
        if (mode == MODE_GRID) {
            iconGrid.setImageResource(R.drawable.diary_tag_grid_selected);
            iconList.setImageResource(R.drawable.diary_tag_list_normal);
        } else if (mode == MODE_LIST) {
            iconGrid.setImageResource(R.drawable.diary_tag_grid_normal);
            iconList.setImageResource(R.drawable.diary_tag_list_selected);
        }
        // Needed because getCount and getItemViewType read mode, so the list must rebuild every
        // row.
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the like button state and fills the avatar row from locationBean; requires
     * inflateHeaderView to have run and locationBean to be non-null.
     */
    private void refreshAvatars() {
        headerView.findViewById(R.id.avatars_layout).setVisibility(View.VISIBLE);
        // Zero likes hides the avatars; the like button itself is left as it was.
        if (locationBean.likes_count == 0) {
            likeUsersAvatarContainer.setVisibility(View.GONE);
        } else {
            int avatarW = App.app.getResources().getDimensionPixelSize(R.dimen.comment_item_avator_outside_circle_size);
            // Same value as the maxAvatarCount field, recomputed from the same width and size.
            int maxAvatarCount = likeUsersAvatarContainerWidth / avatarW;
            likeUsersAvatarContainer.setVisibility(View.VISIBLE);
            // Liked state: shows the liked icon and gray style, and registers a one-shot pre-draw
            // listener on the icon for the like animation.
            if (locationBean.like_state == 1) {
                ((ImageView) headerView.findViewById(R.id.like_icon)).setImageResource(R.drawable.home_list_item_liked);
                ((TextView) headerView.findViewById(R.id.like_text)).setText("已赞");
                ((TextView) headerView.findViewById(R.id.like_text)).setTextColor(App.app.getApplicationContext().getResources().getColor(R.color.text_gray));
                // A pre-draw listener is used so the icon has been laid out and
                // getLocationInWindow gives its final position.
                headerView.findViewById(R.id.like_icon).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Only a like made in this session plays the animation; a liked state
                        // loaded from the server or restored on onStart does not.
                        if (isStartAnimation) {
                            isStartAnimation = false;
                            int[] likeIconLocation = new int[2];
                            headerView.findViewById(R.id.like_icon).getLocationInWindow(likeIconLocation);
                            int[] rootLocation = new int[2];
                            // !!!!!!!如果布局改变到根结构里，会造成报错
                            containerView.findViewById(R.id.refresh_root).getLocationOnScreen(rootLocation);
                            RecyclingImageView imageView = new RecyclingImageView(App.app);
                            imageView.setBackgroundResource(R.drawable.home_list_item_liked);
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            // The floating icon is placed in the refresh_root frame at the like
                            // icon's offset from that frame.
                            lp.leftMargin = likeIconLocation[0] - rootLocation[0];
                            lp.topMargin = likeIconLocation[1] - rootLocation[1];
                            ((FrameLayout) containerView.findViewById(R.id.refresh_root)).addView(imageView, lp);
                            imageView.startAnimation(AnimationUtils.loadAnimation(App.app, R.anim.set_praise));
                            // The floating icon is removed after 1000ms; any error during removal,
                            // such as the view being gone, is swallowed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((FrameLayout) containerView.findViewById(R.id.refresh_root)).removeView(imageView);
                                    } catch (Exception e) {
                                    }
                                }
                            }, 1000);
                        }
                        // The listener removes itself so it runs once per registration; returning
                        // false cancels that one draw pass.
                        headerView.findViewById(R.id.like_icon).getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
                headerView.findViewById(R.id.like_layout).setBackgroundResource(R.drawable.corners_bg_gray);
            } else {
                ((ImageView) headerView.findViewById(R.id.like_icon)).setImageResource(R.drawable.home_list_item_like);
                ((TextView) headerView.findViewById(R.id.like_text)).setText("赞");
                ((TextView) headerView.findViewById(R.id.like_text)).setTextColor(App.app.getApplicationContext().getResources().getColor(R.color.app_white));
                headerView.findViewById(R.id.like_layout).setBackgroundResource(R.drawable.corners_bg_pink);
            }
            // Creates only the slots still missing up to maxAvatarCount; on later calls
            // likeUserAvartar already holds them and the loop does nothing.
            for (int i = likeUserAvartar.size(); i < maxAvatarCount; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarW, avatarW);
                // The first slot has no left margin, so gaps fall only between slots.
                if (i > 0) {
                    lp.leftMargin = likeUserAvatarIntervalW;
                }
                View likeUserView = View.inflate(App.app, R.layout.v_like_diary_user, null);
                likeUserView.setLayoutParams(lp);
                likeUsersAvatarContainer.addView(likeUserView);
                likeUserAvartar.add(likeUserView);
            }
            // Each slot shows a liker, the total count, or nothing; extra slots are made INVISIBLE
            // rather than GONE so spacing stays fixed.
            int cnt = likeUserAvartar.size();
            for (int i = 0; i < cnt; i++) {
                View user = likeUserAvartar.get(i);
                if (i >= locationBean.like_users.size()) {
                    ((ImageView) user.findViewById(R.id.user_photo)).setImageDrawable(null);
                    user.setVisibility(View.INVISIBLE);
                } else {
                    user.setVisibility(View.VISIBLE);
                    // 头像位放不下全部赞的人时，最后一位显示总赞数
                    if (i == cnt - 1 && locationBean.likes_count > maxAvatarCount) {
                        // For example with 8 slots, 12 likes and at least 8 users in like_users,
                        // slots 0–6 show avatars and slot 7 shows 12, which opens the full liker
                        // list.
                        user.findViewById(R.id.user_photo).setVisibility(View.INVISIBLE);
                        final TextView numText = (TextView) user.findViewById(R.id.num);
                        numText.setText(locationBean.likes_count + "");
                        numText.setVisibility(View.VISIBLE);
                        numText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(App.app, LikeUsersActivity.class);
                                intent.putExtra("like_users_object", locationBean);
                                startActivity(intent);
                            }
                        });
                    } else {
                        user.findViewById(R.id.user_photo).setVisibility(View.VISIBLE);
                        // The user is stored as the view's tag so the shared click listener can
                        // read the id from whichever slot was tapped.
                        Users.UserBasic userBean = locationBean.like_users.get(i);
                        user.findViewById(R.id.num).setVisibility(View.INVISIBLE);
                        ImageView userPhotoView = (ImageView) user.findViewById(R.id.user_photo);
                        UserPhotoHelper.setVerifiedMark(user.findViewById(R.id.photo_mark), userBean);
                        user.setTag(userBean);
                        user.findViewById(R.id.photo_mark).setVisibility(View.VISIBLE);
                        // A user with no photo URL gets the default image directly instead of a
                        // request.
                        if (user != null && !TextUtils.isEmpty(userBean.user_photo)) {
                            imageViewHolder.request(userPhotoView, R.drawable.default_user_photo, userBean.user_photo);
                        } else {
                            userPhotoView.setImageResource(R.drawable.default_user_photo);
                        }
                        userPhotoViews.add(userPhotoView);
                        user.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(App.app, UserInfoActivity.class);
                                intent.putExtra("user_id", ((Users.UserBasic) v.getTag()).user_id);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * 刷新头布局信息
     */
    @SuppressWarnings("deprecation")
    private void refreshHeaderViews() {
        // Rebuilds the text rows of the header; each optional row is hidden when its value is
        // missing.
        restaurantName.setText(locationBean.location.name);
        StringBuilder builder = new StringBuilder();
        // A cost of 0 leaves the builder empty, which hides the price row below.
        if (locationBean.cost != 0) {
            builder.append("人均:" + locationBean.cost + "元");
        } else {
            builder.append("");
        }
        // Only the unliked look is set here; the liked look is set by refreshAvatars.
        if (locationBean.like_state == 0) {
            ((ImageView) headerView.findViewById(R.id.like_icon)).setImageResource(R.drawable.home_list_item_like);
            ((TextView) headerView.findViewById(R.id.like_text)).setText("赞");
            ((TextView) headerView.findViewById(R.id.like_text)).setTextColor(App.app.getApplicationContext().getResources().getColor(R.color.app_white));
            headerView.findViewById(R.id.like_layout).setBackgroundResource(R.drawable.corners_bg_pink);
        }
        if (builder.length() == 0) {
            headerView.findViewById(R.id.restaurant_msg_price_layout).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.restaurant_msg_price_layout).setVisibility(View.VISIBLE);
            restaurantPrice.setText(builder);
        }
        // The address row opens the map only when an address exists.
        if (!Tools.isEmptyString(locationBean.location.address)) {
            headerView.findViewById(R.id.restaurant_msg_address_layout).setVisibility(View.VISIBLE);
            restaurantMsgAdress.setText(locationBean.location.address);
            headerView.findViewById(R.id.restaurant_msg_address_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMap();
                }
            });
        } else {
            headerView.findViewById(R.id.restaurant_msg_address_layout).setVisibility(View.GONE);
        }
        if (!Tools.isEmptyString(locationBean.telephone)) {
            headerView.findViewById(R.id.restaurant_msg_telephone_layout).setVisibility(View.VISIBLE);
            restaurantmsgtelephone.setText(locationBean.telephone);
            headerView.findViewById(R.id.restaurant_msg_telephone_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Several numbers are expected to be separated by single spaces; for example
                    // "123 456" gives two numbers.
                    String[] arrays = locationBean.telephone.split(" ");
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    if (arrays.length == 1) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + locationBean.telephone));
                        startActivity(intent);
                    } else {
                        // The menu has one extra slot for a cancel item; for "123 456" it becomes
                        // [123, 456, cancel].
                        String[] menu = new String[arrays.length + 1];
                        int i = 0;
                        for (i = 0; i < arrays.length; i++) {
                            menu[i] = arrays[i];
                        }
                        menu[i] = "取消";
                        final String[] menuItem = menu;
                        try {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("").setItems(menuItem, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The last item is the cancel entry, so choosing it does
                                    // nothing.
                                    if (which != menuItem.length - 1) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + menuItem[which]));
                                        startActivity(intent);
                                    }
                                }
                            }).show();
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                }
            });
        } else {
            headerView.findViewById(R.id.restaurant_msg_telephone_layout).setVisibility(View.GONE);
        }
        // The menu entry shows only when the restaurant has at least one dish, and passes the
        // whole restaurant to the menu screen.
        if (locationBean.location.dishes.size() != 0) {
            restaurantMenu.setVisibility(View.VISIBLE);
            restaurantMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), RestaurantMenuActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("restaurant_dishes", locationBean);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        } else {
            restaurantMenu.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the map for the restaurant; nothing starts when locationBean is null.
     */
    private void goToMap() {
        Intent intent = new Intent(App.app.getApplicationContext(), LocationMapActivity.class);
        if (locationBean != null) {
            intent.putExtra("diary_location", locationBean);
            startActivity(intent);
        }
    }

    /**
     * Builds the diary page query; forceRequest is not used here, and any error, such as a null
     * restaurant, yields null.
     */
    private Protocol getProtocol(final boolean forceRequest, boolean isReset) {
        Protocol protocol = null;
        try {

            // A reset starts at 0; otherwise the offset is the count already loaded, for example
            // 42 diaries loaded gives start_from 42.
            int start_from = 0;
            if (!isReset) {
                if (diaryList != null) {
                    start_from = diaryList.diaries.size();
                }
            }
            protocol = WebAPI.getRestaurantDiaries(App.app, locationBean.location.id, start_from, PAGE_SIZE);

        } catch (Exception e) {
        }
        return protocol;
    }

    /**
     * Loads one page of diaries: a reset replaces the list, otherwise the page is appended; the
     * footer and pull-to-refresh state are restored on every outcome.
     */
    public void request(final boolean forceRequest, final boolean isReset) {
        // Footer updates are posted so they run on the main thread even when request is called
        // from elsewhere.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    footer.setVisibility(View.VISIBLE);
                    footer.showProgress();
                } catch (Exception e) {

                }
            }
        });
        // Auto-load is switched off until a full page arrives, so scrolling cannot start
        // overlapping page loads.
        scrollListener.setFlag(false);
        // Cancelling the previous query means only the latest request's reply changes the list.
        if (getDiariesProtocol != null) {
            getDiariesProtocol.cancel();
            getDiariesProtocol = null;
        }
        getDiariesProtocol = getProtocol(forceRequest, isReset);
        if (getDiariesProtocol != null) {
            getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {

                @Override
                public void onResult(Bean bean) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The old list is dropped only once the reset reply arrives, so
                                // the screen keeps showing it until then.
                                if (isReset) {
                                    if (diaryList != null) {
                                        diaryList.diaries.clear();
                                    }
                                    diaryList = null;
                                }
                                Diaries basic = (Diaries) bean;
                                if (diaryList == null) {
                                    diaryList = basic;
                                } else {
                                    // A page whose last id equals the current last id is not
                                    // appended; for example a current last id of 900 and a page
                                    // ending in 900 adds nothing, which stops the same page being
                                    // added twice.
                                    if (diaryList.diaries.size() == 0 || basic.diaries.size() == 0
                                            || (diaryList.diaries.get(diaryList.diaries.size() - 1).diary_id != basic.diaries.get(basic.diaries.size() - 1).diary_id)) {
                                        diaryList.diaries.addAll(basic.diaries);
                                    }
                                }
                                // The grid lines are rebuilt from all diaries, not just the new
                                // page, because a page can finish a grid line left partly filled.
                                listLineBeans.free();
                                listLineBeans.add(diaryList.diaries);

                                // A full page of 21 or more means more may follow, so the "more"
                                // footer and auto-load come back; for example a page of 15 hides
                                // the footer and stops paging.
                                if (basic.diaries.size() >= PAGE_SIZE) {
                                    footer.showMoreItem();
                                    scrollListener.setFlag(true);
                                } else {
                                    footer.setVisibility(View.INVISIBLE);
                                }
                                multiColumnListView.setRefreshable(true);
                                multiColumnListView.onRefreshComplete();
                                // The empty text and the tab line swap depending on whether the
                                // current mode has any rows.
                                if (baseAdapter.getCount() == 0) {
                                    containerView.findViewById(R.id.no_restaurant_text).setVisibility(View.VISIBLE);
                                    containerView.findViewById(R.id.tab_line).setVisibility(View.GONE);
                                } else {
                                    containerView.findViewById(R.id.no_restaurant_text).setVisibility(View.GONE);
                                    containerView.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                                }
                                baseAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                @Override
                public void onException(final Exception e) {
                    Logger.w(e);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("log", e.getMessage());
                    // An empty list object replaces null so later offsets start from a non-null
                    // list.
                    if (diaryList == null) {
                        diaryList = new Diaries();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                footer.showMoreItem();
                                multiColumnListView.setRefreshable(true);
                                multiColumnListView.onRefreshComplete();
                                // Only network I/O errors get a toast; other errors just restore
                                // the footer and refresh state.
                                if (e instanceof IOException) {
                                    Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
                                }
                                baseAdapter.notifyDataSetChanged();
                            } catch (Exception e1) {
                            }
                        }
                    });

                }
            });
        } else {
            // No query could be built, so the footer and refresh state are restored without a
            // request.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        footer.showMoreItem();
                        multiColumnListView.setRefreshable(true);
                        multiColumnListView.onRefreshComplete();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Registers the delete receiver while resumed; a failure, such as no activity, is swallowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
            getActivity().registerReceiver(receiver, filter);
        } catch (Exception e) {
        }

    }

    /**
     * Unregistering throws if the receiver is not registered, for example after a failed register,
     * so the exception is swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }

    }
}
