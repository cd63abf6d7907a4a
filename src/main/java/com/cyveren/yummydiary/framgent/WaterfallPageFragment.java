/*
 * Shows one feed of diaries as a multi-column waterfall list, filled page by page from a network
 * request that currIndex selects: 0 uses the popular feed, 1 the friends feed, and any other value
 * the nearby feed. The host calls setArguments before onCreate. onCreateView runs init to wire up
 * the list, its topic header, its footer and its scroll listener. onPageSelected then loads the
 * first page, either from the disk cache or from the network, and index 2 first waits for a
 * location fix. request cancels any earlier call, fetches the page that starts at the current list
 * size, and posts the result to the main thread, where it is merged into diaryList and the adapter
 * is redrawn. The scroll listener and the adapter share scrollState: images are skipped while the
 * list flings and drawn again once the fling ends.
 */
package com.cyveren.yummydiary.framgent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.AddFriendActivity;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.DiaryDetailActivity;
import com.cyveren.yummydiary.BackgroundService;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RestaurantDetailActivity;
import com.cyveren.yummydiary.TopicDishesActivity;
import com.cyveren.yummydiary.UserInfoActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.TopicBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.LoginObserver;
import com.cyveren.yummydiary.repository.TopicRepository;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.ProgressImageView;
import com.cyveren.yummydiary.widget.TimeLinePointContainer;
import com.huewu.pla.lib.AutoLoadPLAListScrollListener;
import com.huewu.pla.lib.extra.MultiColumnPullToRefreshListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.HashMap;

/**
 * diaryList is the one model that the adapter reads and that request replaces or extends. Every
 * change to views and to diaryList that comes from a callback goes through the main-looper
 * handler.
 */
public class WaterfallPageFragment extends BaseFragment {
    // scroll state value reported while the list is flinging
    private static final int SCROLL_STATE_FLING = 2;

    /**
     * Holds the page request currently running. request cancels any earlier one before it starts
     * the next, so at most one is kept here.
     */
    private Protocol getDiariesProtocol;
    /**
     * Set only through setArguments. It picks the feed in getProtocol, and it decides whether the
     * login observer, the location observer and the empty-state layouts take part.
     */
    private int currIndex;

    public MultiColumnPullToRefreshListView multiColumnPullToRefreshListView;

    /**
     * Built in the constructor. getCount reads diaryList, but getItem returns null and every id is
     * 0, so code that needs a diary must index diaryList.diaries directly.
     */
    public BaseAdapter adapter;

    /**
     * Added as the list footer. It shows progress while a request runs and the "more" item after a
     * full page or an error, and it is hidden after a short page. A tap loads the next page.
     */
    private NetWorkView footer;
    private View root;


    private LinearLayout loading;


    /**
     * Receives one point per visible child in onScroll and is redrawn on every scroll callback.
     */
    private TimeLinePointContainer timeLineContainer;
    /**
     * Visible only while the list reports visible items.
     */
    private View timeLineBack;
    /**
     * Added as the first header, so headers shift list positions away from adapter positions by at
     * least one.
     */
    private View topicHeaderView;
    private View topicContainer;
    /**
     * request clears its flag before loading and sets it again only after a full page, so
     * autoRequest is gated between pages.
     */
    private AutoLoadPLAListScrollListener scrollListener;


    /**
     * Set by setArguments and used only for index 0, to reset the unread count after a page loads.
     */
    private HomeFragment homeFragment;

    /**
     * Stays null until a cache load or the first response. A refresh drops it so the new result
     * replaces it, and onException creates an empty one so the empty-state checks can read its
     * size.
     */
    public Diaries.DiariesBasic diaryList;
    /**
     * Only index 2 registers this observer, from onInstantiateItem. A fix unregisters it and
     * forces a load from the start. A failure loads anyway but leaves it registered until a later
     * callback or onDestroy unregisters it.
     */
    private LocationMgr.LocationObserver locationOb = new LocationMgr.LocationObserver() {
        @Override
        public void onLocationFailed() {
            // getProtocol still reads LocationMgr's cached location for the nearby request.
            request(false, false);
        }

        @Override
        public void onLocationChanged(LocationMgr.LocationCacheBean location) {
            LocationMgr.unregist(locationOb);
            request(true, false);
        }

        @Override
        public void onGetAddressFailed() {
            LocationMgr.unregist(locationOb);
        }

        @Override
        public void onGetAddress(LocationMgr.LocationCacheBean location) {
            LocationMgr.unregist(locationOb);
        }
    };

    public void onViewPageGetItem(){

    }

    /**
     * Sets the size of each request and also the threshold for "more may exist": a result with 50
     * or more diaries re-enables paging, and a shorter one ends it.
     */
    private final int PAGE_SIZE = 50;

    /**
     * The application context, assigned in the constructor and again in onCreate. It is used for
     * inflation, resources and building intents.
     */
    private Context context;

    public WaterfallPageFragment() {
        // getView reads context and diaryList when it runs, so assigning context after this
        // adapter is created still works.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return diaryList == null ? 0 : diaryList.diaries.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View v, ViewGroup parent) {
                WaterFallItemViewHolder holder;
                if (v == null) {
                    v = View.inflate(context, R.layout.v_waterfall_diary_item, null);
                    holder = new WaterFallItemViewHolder();
                    holder.imageView = (ProgressImageView) v.findViewById(R.id.image_view);
                    holder.imageContainer = (ViewGroup) v.findViewById(R.id.image_container);
                    holder.headerImage = (ImageView) v.findViewById(R.id.header);
                    holder.verifiedIcon = (ImageView) v.findViewById(R.id.diary_avatar_image_mark);
                    holder.locationCantainer = (LinearLayout) v.findViewById(R.id.location_container);
                    holder.locationName = (TextView) v.findViewById(R.id.location_name);
                    holder.locationIcon = (ImageView) v.findViewById(R.id.location_icon);
                    holder.likeCount = (TextView) v.findViewById(R.id.like_count);
                    holder.leftTimeTextView = (TextView) v.findViewById(R.id.left);
                    holder.rightTimeTextView = (TextView) v.findViewById(R.id.right);
                    holder.nameTextView = (TextView) v.findViewById(R.id.diary_name);
                    v.setTag(holder);
                } else {
                    holder = (WaterFallItemViewHolder) v.getTag();
                }
                // The diary is captured as a final so the click listeners below act on this row's
                // diary even after the view is recycled.
                final Diaries.DiaryBasic diary = diaryList.diaries.get(position);
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A click on an ad row reports an analytics event before the detail screen
                        // opens with the whole diary as an extra.
                        if (diary != null && diary.isAd()) {
                            Analytics.onEvent(context, 2, diary.diary_id, 1, 1, 0, "");
                        }
                        Intent intent = new Intent(context, DiaryDetailActivity.class);
                        intent.putExtra("diary_detail", diary);
                        startActivity(intent);
                    }
                });
                // List positions count headers and adapter positions do not, so the header count
                // is added first. With one topic header, position 0 is list position 1. Column 0
                // shows the time in the right text view, and every other column shows it in the
                // left one.
                int column = multiColumnPullToRefreshListView.getColumnIndex(multiColumnPullToRefreshListView.getHeaderViewsCount() + position);
                if (column == 0) {
                    holder.rightTimeTextView.setVisibility(View.VISIBLE);
                    holder.rightTimeTextView.setText(Common.getRelativeTime(diary.publishtime));
                    holder.leftTimeTextView.setVisibility(View.GONE);
                } else {
                    holder.leftTimeTextView.setVisibility(View.VISIBLE);
                    holder.leftTimeTextView.setText(Common.getRelativeTime(diary.publishtime));
                    holder.rightTimeTextView.setVisibility(View.GONE);
                }

                final Businesses.Location location = diary.location;
                if (location != null) {
                    // An empty name is replaced with a fixed place name on the diary object
                    // itself, so the replacement persists for later binds.
                    if (Tools.isEmptyString(location.name)) {
                        location.name = "家中";
                    }
                    holder.locationName.setText(location.name);
                    // A latitude or longitude of exactly 0 counts as having no coordinates. The
                    // row then gets the grey disabled flag and no click. Otherwise the row is
                    // drawn red and opens the restaurant detail with location.id.
                    if (location.getLat() == 0 || location.getLon() == 0) {
                        holder.locationCantainer.setBackgroundResource(R.color.transparent);
                        holder.locationIcon.setImageResource(R.drawable.ico_flag_disable);
                        holder.locationName.setTextColor(context.getResources().getColor(R.color.text_gray));
                        holder.locationCantainer.setOnClickListener(null);
                    } else {
                        holder.locationIcon.setImageResource(R.drawable.ico_flag_normal);
                        holder.locationCantainer.setBackgroundResource(R.drawable.home_location_bg);
                        holder.locationName.setTextColor(context.getResources().getColor(R.color.text_red));
                        holder.locationCantainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, RestaurantDetailActivity.class);
                                intent.putExtra("diary_place_id", location.id);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    // A diary with no location gets the same disabled look plus the fallback name.
                    holder.locationCantainer.setBackgroundResource(R.color.transparent);
                    holder.locationIcon.setImageResource(R.drawable.ico_flag_disable);
                    holder.locationName.setTextColor(context.getResources().getColor(R.color.text_gray));
                    holder.locationName.setText("家中");
                    holder.locationCantainer.setOnClickListener(null);
                }

                // commentCount is looked up on every bind because it is not filled when the holder
                // is created.
                holder.commentCount = (TextView) v.findViewById(R.id.comment_count);
                // Negative counts are shown as "0". A count of 12 shows as "12".
                holder.commentCount.setText(diary.comments_count < 0 ? "0" : diary.comments_count + "");
                holder.likeCount.setText(diary.likes_count < 0 ? "0" : diary.likes_count + "");
                // A like_state of 0 shows an enabled, unliked counter. Any other value shows a
                // disabled, liked one. The click listener below only acts when like_state is not
                // 1.
                if (diary.like_state == 0) {
                    holder.likeCount.setEnabled(true);
                    holder.likeCount.setBackgroundResource(R.drawable.home_unlike);
                    holder.likeCount.setTextColor(context.getResources().getColor(R.color.red));
                } else {
                    holder.likeCount.setEnabled(false);
                    holder.likeCount.setBackgroundResource(R.drawable.home_like);
                    holder.likeCount.setTextColor(context.getResources().getColor(R.color.white));
                }
                // Rows whose diary has no images skip this whole block, including the name, the
                // image sizing, the like listener, the avatar and the verified mark.
                if (!diary.images.isEmpty()) {
                    holder.nameTextView.setText(diary.images.get(0).name);
                    // An ad impression is logged every time an ad row with images is bound, so
                    // scrolling back to the row logs it again.
                    if (diary != null && diary.isAd()) {
                        Analytics.onEvent(context, 2, diary.diary_id, 0, 1, 0, "");
                    }
                    // A missing width falls back to 400 and a missing height to the width, giving
                    // a square. For example, 320×0 becomes 320×320 and 0×0 becomes 400×400.
                    int picWidth = diary.images.isEmpty() ? 0 : diary.images.get(0).thumb_320_width;
                    if (picWidth == 0) {
                        picWidth = 400;
                    }
                    int picHeight = diary.images.isEmpty() ? 0 : diary.images.get(0).thumb_320_height;
                    if (picHeight == 0) {
                        picHeight = picWidth;
                    }
                    // The height is scaled to the container's width with integer division. A 540
                    // px container and a 320×480 image give 540*480/320 = 810. Before layout the
                    // width is 0, so wrap_content is used instead.
                    if (holder.imageContainer.getWidth() > 0) {
                        int height = holder.imageContainer.getWidth() * picHeight / picWidth;
                        holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(holder.imageContainer.getWidth(), height));
                    } else {
                        holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    }
                    // setImageSize receives the unscaled thumbnail dimensions, while the layout
                    // params carry the scaled ones.
                    holder.imageView.setImageSize(picWidth, picHeight);
                    holder.imageLayout = (RelativeLayout) v.findViewById(R.id.diary_content_container);
                    // More than one image selects the stacked "more" background.
                    if (diary.images.size() > 1) {
                        holder.imageLayout.setBackgroundResource(R.drawable.home_diary_image_more_bg);
                    } else {
                        holder.imageLayout.setBackgroundResource(R.drawable.home_diary_image_bg);
                    }

                    // While the list flings, the image is released, the avatar is cleared, the
                    // mark is hidden and no like listener is set. The adapter refresh when the
                    // fling ends rebinds the row in full.
                    if (scrollState == SCROLL_STATE_FLING) {
                        holder.imageView.free();
                        holder.headerImage.setImageDrawable(null);
                        holder.verifiedIcon.setVisibility(View.GONE);
                    } else {
                        holder.likeCount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The like is shown locally at once, before the server replies. A
                                // negative count becomes 1 and any other count goes up by one, so
                                // -1 becomes 1 and 5 becomes 6. When the request succeeds and the
                                // activity is still attached, the like is synced through
                                // SocialHelper.
                                if (diary.like_state != 1) {
                                    TextView likeCount = (TextView) v;
                                    likeCount.setEnabled(false);
                                    diary.like_state = 1;
                                    if (diary.likes_count < 0) {
                                        diary.likes_count = 1;
                                    } else {
                                        diary.likes_count++;
                                    }
                                    likeCount.setText(diary.likes_count + "");
                                    likeCount.setBackgroundResource(R.drawable.home_like);
                                    likeCount.setTextColor(context.getResources().getColor(R.color.white));
                                    Protocol p = WebAPI.getDoLikeDiary(context, diary.diary_id, UserInfo.getInstance(context).userid);
                                    p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                                        @Override
                                        public void onResult(Bean o) {
                                            if (getActivity() != null) {
                                                SocialHelper.syncDiaryPraise(getActivity(), diary);
                                            }
                                        }

                                        @Override
                                        public void onException(Exception e) {

                                        }
                                    });
                                }
                            }
                        });

                        // An image is requested only when the 320 thumbnail URL is non-empty, and
                        // picWidth is passed along as the requested width.
                        if (!Tools.isEmptyString(diary.images.get(0).thumb_320_url)) {
                            holder.imageView.requestImage(imageViewHolder, diary.images.get(0).thumb_320_url, picWidth, false);
                        }

                        // An empty photo URL shows the default avatar. Otherwise the photo is
                        // loaded with the default as its placeholder.
                        if (Tools.isEmptyString(diary.author.user_photo)) {
                            holder.headerImage.setImageResource(R.drawable.default_user_photo);
                        } else {
                            imageViewHolder.request(holder.headerImage, R.drawable.default_user_photo, diary.author.user_photo);
                        }

                        // A user_id of 0 gives the avatar no profile link. Any other id opens
                        // UserInfoActivity with the author.
                        if (diary.author.user_id != 0) {
                            holder.headerImage.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, UserInfoActivity.class);
                                    i.putExtra("diary_user", diary.author);
                                    startActivity(i);
                                }
                            });
                        } else {
                            holder.headerImage.setOnClickListener(null);
                        }

                        // A value of 1 selects the personal mark and 2 the business mark. Any
                        // other positive value makes the icon visible but leaves its image
                        // unchanged.
                        if (diary.author.verified > 0) {
                            holder.verifiedIcon.setVisibility(View.VISIBLE);
                            if (diary.author.verified == 1) {
                                holder.verifiedIcon.setImageResource(R.drawable.home_mark_presonal);
                            } else if (diary.author.verified == 2) {
                                holder.verifiedIcon.setImageResource(R.drawable.home_mark_business);
                            }
                        } else {
                            holder.verifiedIcon.setVisibility(View.GONE);
                        }
                    }
                }
                return v;
            }
        };
        context = App.app.getApplicationContext();
    }

    /**
     * An overload, not Fragment's Bundle version. It must run before onCreate, because onCreate
     * reads currIndex to decide on the login observer. Both values live only in fields, and
     * onSaveInstanceState does not store them.
     */
    public void setArguments(HomeFragment homeFragment,int currIndex){
        this.currIndex = currIndex;
        this.homeFragment = homeFragment;
    }

    /**
     * Needs root, so it runs from onCreateView. It wires pull-to-refresh, the topic header, the
     * scroll listener, the footer and the follow button, then sets the adapter.
     */
    private void init() {
        timeLineBack = root.findViewById(R.id.time_line_back);
        multiColumnPullToRefreshListView = (MultiColumnPullToRefreshListView) root.findViewById(R.id.muti_listview);
        multiColumnPullToRefreshListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        multiColumnPullToRefreshListView.setOnRefreshListener(new MultiColumnPullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling is disabled until the response or error handler re-enables it.
                multiColumnPullToRefreshListView.setRefreshable(false);
                // A pull forces a fresh load from position 0 that replaces the list.
                request(true, true);
            }
        });
        topicHeaderView = View.inflate(context, R.layout.v_waterfall_header_topic, null);
        multiColumnPullToRefreshListView.addHeaderView(topicHeaderView);
        topicContainer = topicHeaderView.findViewById(R.id.topic_container);
        scrollListener = new AutoLoadPLAListScrollListener() {
            @Override
            public void autoRequest() {
                request(false, false);
            }

            @Override
            public void onScrollStateChanged(PLA_AbsListView view, int s) {
                // The previous state is kept so that only the change out of flinging triggers a
                // redraw, and the other two branches do nothing.
                super.onScrollStateChanged(view, s);
                lastScrollState  = scrollState;
                scrollState = s;

                // images are skipped while flinging, so redraw once the fling ends
                if (lastScrollState != SCROLL_STATE_FLING && scrollState == SCROLL_STATE_FLING) {

                } else if (lastScrollState == scrollState && scrollState == SCROLL_STATE_FLING) {

                } else if (lastScrollState == SCROLL_STATE_FLING && scrollState != SCROLL_STATE_FLING) {
                    // Rebinds visible rows, so those bound during the fling now load their images
                    // and listeners.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int pageCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, pageCount, totalItemCount);
                // pageCount is the number of visible children, including the header and footer.
                // All points are rebuilt on each call.
                if (totalItemCount > 0 && pageCount > 0) {
                    timeLineContainer.reset();
                    int headerCount = multiColumnPullToRefreshListView.getHeaderViewsCount();
                    for (int i = 0; i < pageCount; i++) {
                        try {
                            View item = view.getChildAt(i);
                            // Children without a time_container, such as the header and footer,
                            // are skipped, but they still use up a point slot index.
                            if (item == null || item.findViewById(R.id.time_container) == null) {
                                continue;
                            }
                            // The point is the vertical middle of the time label inside the list.
                            // An item top of 100 and a label height of 40 give 120.
                            float top = item.getTop() + item.findViewById(R.id.time_container).getHeight() / 2;
                            // firstVisibleItem already counts headers, so no header offset is
                            // added here, unlike in getView.
                            int column = multiColumnPullToRefreshListView.getColumnIndex(firstVisibleItem + i);
                            timeLineContainer.setPoint(i, (int) top, column);
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }

                    timeLineContainer.invalidate();
                    if (timeLineBack.getVisibility() != View.VISIBLE) {
                        timeLineBack.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (timeLineBack.getVisibility() == View.VISIBLE) {
                        timeLineBack.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        multiColumnPullToRefreshListView.setOnScrollListener(scrollListener);
        footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
        // The footer starts out showing "more", and a tap on it requests the next page.
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View v) {
                request(false, false);
            }
        });
        multiColumnPullToRefreshListView.addFooterView(footer);
        root.findViewById(R.id.follow_friend_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,AddFriendActivity.class);
                intent.putExtra("intent_sourse","HomeActivity");
                startActivity(intent);
            }
        });
        // The loading view is hidden here, and no other code in this class shows it.
        loading = (LinearLayout) root.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        timeLineContainer = (TimeLinePointContainer) root.findViewById(R.id.time_line_container);
        multiColumnPullToRefreshListView.setAdapter(adapter);
    }

    /**
     * Does nothing once diaries exist. Index 2 waits for a location fix. Other indices first try
     * the disk cache of the first-page protocol: a non-empty cache is shown and, for index 0, its
     * top id is published; otherwise a forced network load runs.
     */
    private void onInstantiateItem() {
        if (diaryList == null || diaryList.diaries.isEmpty()) {
            if (currIndex == 2) {
                LocationMgr.regist(locationOb);
                LocationMgr.getInstance().requestLocation(context, false);
            } else {
                Protocol p = getProtocol(false, false);
                diaryList = (Diaries.DiariesBasic) p.getCacheByDisk();
                if (diaryList != null && !diaryList.diaries.isEmpty()) {
                    multiColumnPullToRefreshListView.setRefreshable(true);
                    multiColumnPullToRefreshListView.onRefreshComplete();
                    adapter.notifyDataSetChanged();
                    if (0 == currIndex) {
                        BackgroundService.setTopId(getFirstDiaryId());
                    }
                } else {
                    request(true, false);
                }
            }
        }
    }

    /**
     * Returns the id of the first diary that is not an ad, or 0 when the list is null, empty or
     * all ads. For example, [ad 9, diary 42, diary 40] gives 42.
     */
    private int getFirstDiaryId() {
        if (diaryList == null || diaryList.diaries.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < diaryList.diaries.size(); i++) {
            if (!diaryList.diaries.get(i).isAd()) {
                return diaryList.diaries.get(i).diary_id;
            }
        }
        return 0;
    }

    /**
     * Without refresh, the start position is the current list size, so with 100 diaries loaded the
     * next page starts at 100. A refresh or a null list starts at 0. Later pages also pass the
     * first non-ad id, and the first page passes 0. The nearby feed adds two 0D values and the
     * cached latitude and longitude.
     */
    private Protocol getProtocol(boolean forceRefresh, boolean refresh) {
        int startPosition = !refresh && diaryList != null ? diaryList.diaries.size() : 0;
        Protocol p;
        if (0 == currIndex) {
            p = WebAPI.getPopularDiaries(context, forceRefresh, startPosition, PAGE_SIZE, startPosition == 0 ? 0 : getFirstDiaryId());

        } else if (1 == currIndex) {
            p = WebAPI.getFriendsDiaries(context, forceRefresh, startPosition, PAGE_SIZE, startPosition == 0 ? 0 : getFirstDiaryId());

        } else {
            LocationMgr.LocationCacheBean location = LocationMgr.getInstance().getCache();
            p = WebAPI.getNearbyDiaries(context, forceRefresh, startPosition, PAGE_SIZE, startPosition == 0 ? 0 : getFirstDiaryId(), 0D, 0D, location.lat, location.lon);
        }
        return p;
    }

    /**
     * Bound to the main looper, so posted work touches views and diaryList on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts loading one page. forceRefresh is passed to the protocol, and refresh makes the page
     * start at 0 and replace the list instead of extending it.
     */
    public void request(final boolean forceRefresh, final boolean refresh) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                footer.setVisibility(View.VISIBLE);
                footer.showProgress();
            }
        });
        // Clears the auto-load flag so scrolling cannot start another load while this one runs.
        scrollListener.setFlag(false);
        if (getDiariesProtocol != null) {
            getDiariesProtocol.cancel();
            getDiariesProtocol = null;
        }
        getDiariesProtocol = getProtocol(forceRefresh, refresh);
        getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.DiariesBasic.class) {
            public void onResult(final Bean o) {
                // Results that arrive after the fragment left its activity are ignored. isDestory
                // is checked again inside the post, because the fragment can be destroyed before
                // the runnable runs.
                if (getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestory()) {
                                return;
                            }
                            // The old list is cleared and dropped so the next step stores the
                            // result as the new list.
                            if (refresh) {
                                if (diaryList != null) {
                                    diaryList.diaries.clear();
                                }
                                diaryList = null;
                            }
                            Diaries.DiariesBasic result = (Diaries.DiariesBasic) o;
                            try {
                                if (diaryList == null) {
                                    diaryList = result;
                                } else {

                                    // A page is not appended when its last id equals the current
                                    // last id, which treats it as the same page twice. For
                                    // example, a list ending in 77 and a result ending in 77 are
                                    // left as they are. Appending to or from an empty list is
                                    // always allowed.
                                    if (diaryList.diaries.size() == 0 || result.diaries.size() == 0 || diaryList.diaries.get(diaryList.diaries.size()-1).diary_id != result.diaries.get(result.diaries.size()-1).diary_id) {
                                        diaryList.diaries.addAll(result.diaries);
                                    }
                                }
                                // A page of 50 or more shows "more" and re-enables auto-load. A
                                // shorter page hides the footer and leaves auto-load off, which
                                // ends paging.
                                if (result.diaries.size() >= PAGE_SIZE) {
                                    footer.showMoreItem();
                                    scrollListener.setFlag(true);
                                } else {
                                    footer.setVisibility(View.INVISIBLE);
                                }

                                if (root!=null) {
                                    // Index 1 with zero friends and no diaries shows the follow
                                    // prompt. Index 2 with no diaries shows the nothing-nearby
                                    // layout. Every other case shows the list.
                                    if (Integer.parseInt(UserInfo.getInstance(context).getUserFriendsCount()) == 0 && currIndex == 1 && diaryList.diaries.size() == 0) {
                                        root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.VISIBLE);
                                        root.findViewById(R.id.refresh_root).setVisibility(View.GONE);
                                        root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                                    } else {
                                        root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.GONE);
                                        if (currIndex == 2 && diaryList.diaries.size() == 0) {
                                            root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.VISIBLE);
                                            root.findViewById(R.id.refresh_root).setVisibility(View.GONE);
                                        }else {
                                            root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                                            root.findViewById(R.id.refresh_root).setVisibility(View.VISIBLE);
                                        }
                                    }
                                    multiColumnPullToRefreshListView.setRefreshable(true);
                                    multiColumnPullToRefreshListView.onRefreshComplete();
                                    adapter.notifyDataSetChanged();
                                    // For the popular feed, the unread badge is reset and the top
                                    // id published is the first diary whose ad_url is empty, or 0
                                    // if there is none.
                                    if (0 == currIndex) {
                                        homeFragment.showUnreadNum(0);
                                        int topId = 0;
                                        for (int i = 0; i < diaryList.diaries.size(); i++) {
                                            if (Tools.isEmptyString(diaryList.diaries.get(i).ad_url)) {
                                                topId = diaryList.diaries.get(i).diary_id;
                                                break;
                                            }
                                        }
                                        BackgroundService.setTopId(topId);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

            // Runs when the request fails. The empty list is created before the post so that the
            // checks inside can read its size. The footer returns to "more" so a tap can retry,
            // while auto-load stays off.
            public void onException(Exception e) {

                Logger.w(e);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("log", e.getMessage());

                if (getActivity() != null) {
                    if (diaryList == null) {
                        diaryList = new Diaries.DiariesBasic();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                footer.showMoreItem();
                                multiColumnPullToRefreshListView.setRefreshable(true);
                                multiColumnPullToRefreshListView.onRefreshComplete();
                                if (Integer.parseInt(UserInfo.getInstance(context).getUserFriendsCount()) == 0 && currIndex == 1 && diaryList.diaries.size() == 0) {
                                    root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.VISIBLE);
                                    root.findViewById(R.id.refresh_root).setVisibility(View.GONE);
                                    root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                                } else {
                                    root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.GONE);
                                    if (currIndex == 2 && diaryList.diaries.size() == 0) {
                                        root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.VISIBLE);
                                        root.findViewById(R.id.refresh_root).setVisibility(View.GONE);
                                    }else {
                                        root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                                        root.findViewById(R.id.refresh_root).setVisibility(View.VISIBLE);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Shows the topic header only when the repository has a bean with content and an image URL,
     * and hides it otherwise. The title prefers appearance and falls back to content. A tap opens
     * TopicDishesActivity with both values. It does nothing before init has created the header.
     */
    public void refreshTopicUI() {
        final TopicBean bean = TopicRepository.getInstance(App.app.getApplicationContext()).geTopicBean();
        if (topicContainer != null) {
            if (bean == null || bean.content == null || Tools.isEmptyString(bean.image_url)) {
                topicContainer.setVisibility(View.GONE);
            } else {

                topicContainer.setVisibility(View.VISIBLE);
                topicContainer.findViewById(R.id.topic_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TopicDishesActivity.class);
                        intent.putExtra("topic_title", bean.appearance);
                        intent.putExtra("topic_content", bean.content);
                        startActivity(intent);
                    }
                });
                TextView textView = (TextView) topicContainer.findViewById(R.id.topic_title);
                if (Tools.isEmptyString(bean.appearance)) {
                    textView.setText(bean.content);
                } else {
                    textView.setText(bean.appearance);
                }
                if (!Tools.isEmptyString(bean.image_url)) {
                    ImageView imageView = (ImageView) topicContainer.findViewById(R.id.topic_image);
                    imageViewHolder.request(imageView, R.drawable.image_default_color, bean.image_url);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = App.app.getApplicationContext();

        if (currIndex == 1) {
            LoginManager.addObserver(observer);
        }
    }

    /**
     * Shared by the scroll listener, which writes it, and getView, which reads it. It starts at 0,
     * which does not count as flinging.
     */
    private  int scrollState=0;
    private  int lastScrollState = scrollState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout of its own: HomeDiaryListFragment's v_waterfall_pager_item holds its PullToRefreshListView.
        root = View.inflate(context, R.layout.v_waterfall_pla_pager_item, null);
        init();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Entry point for the host when this page is shown. Failures are logged so they do not reach
     * the caller.
     */
    public void onPageSelected() {
            try {
                onInstantiateItem();
            } catch (Exception e) {
                Logger.w(e);
            }
    }

    @Override
    public void onStart() {
        // Each start redraws the rows and the topic header, which restores images that free
        // released in onStop.
        super.onStart();
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        free();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the diaries and the first visible position only when a list exists.
        super.onSaveInstanceState(outState);
        if (diaryList != null) {
            outState.putSerializable("diaries", diaryList);
            outState.putInt("firstIndex", multiColumnPullToRefreshListView.getFirstVisiblePosition());
        }
    }


    @Override
    public void onDestroy() {
        // Clears the diaries in place and detaches the login and location observers, so their
        // callbacks no longer reach this fragment. It also unbinds the topic header's drawables.
        super.onDestroy();
        if (diaryList != null) {
            diaryList.diaries.clear();
        }
        if (currIndex == 1) {
            LoginManager.removeObserver(observer);
        }
        LocationMgr.unregist(locationOb);
        if (topicContainer != null) {
            BaseActivity.unbindDrawables(topicContainer);
        }
    }


    /**
     * A delay of 0 still defers the work to the handler, so it runs after the current main-thread
     * task rather than inline.
     */
    public void reload() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                refreshTopicUI();
            }
        }, 0);
    }

    /**
     * Releases the images held by imageViewHolder. Called from onStop, and reload rebinds the rows
     * on the next start.
     */
    public void free() {
        imageViewHolder.free();
    }

    /**
     * Caches one row's views. commentCount and imageLayout are filled during binding instead of at
     * inflation.
     */
    private static class WaterFallItemViewHolder {
        private ProgressImageView imageView;
        private ImageView headerImage;
        private LinearLayout locationCantainer;
        private RelativeLayout imageLayout;
        private TextView leftTimeTextView;
        private TextView rightTimeTextView;
        private TextView nameTextView;
        private ImageView verifiedIcon;
        private ImageView locationIcon;
        private TextView locationName;
        private ViewGroup imageContainer;
        private TextView likeCount;
        private TextView commentCount;
    }

    /**
     * Acts only for index 1. Logout empties the friends feed. Login asks the list to refresh, but
     * only when nothing is loaded. Exceptions in either callback are caught and dropped.
     */
    private LoginObserver observer = new LoginObserver() {

        @Override
        public void logOut() {
            try {
                if (currIndex == 1) {
                    if (null != diaryList) {
                        diaryList.diaries.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void logIn() {
            try {
                if (currIndex == 1) {
                    if (null == diaryList || diaryList.diaries.isEmpty()) {
                        multiColumnPullToRefreshListView.refresh();
                    }
                }
            } catch (Exception e) {
            }
        }
    };
}
