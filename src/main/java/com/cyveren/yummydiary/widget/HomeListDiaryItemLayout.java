/*
 * Renders one diary entry in a list as a self-contained row: a square image pager with tappable
 * tag overlays, location, watermark or tag text, author, like state with avatars of likers, recent
 * comments, and comment, share and like buttons. Inflation triggers init, which finds the child
 * views once, installs the listeners that do not depend on a diary, and stores a
 * DiaryItemViewHolder as the view's tag. Each later call to request binds one diary into that
 * holder. Most listeners read the diary from view tags or from the holder at click time, so one
 * set of listeners serves every rebind. Clicks that need an account send a user who is not logged
 * in to the registration screen, and every navigation goes through BaseActivity.current.
 */
package com.cyveren.yummydiary.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.AllCommentActivity;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.LikeUsersActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RegistActivity;
import com.cyveren.yummydiary.RestaurantDetailActivity;
import com.cyveren.yummydiary.TagDiariesActivity;
import com.cyveren.yummydiary.UserInfoActivity;
import com.cyveren.yummydiary.WatermarkDiariesActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Comments;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Built only from XML, since both constructors take an AttributeSet. The row stays blank until
 * request is called with a diary.
 */
public class HomeListDiaryItemLayout extends FrameLayout {
    /**
     * One handler shared by all rows, created on the thread that loads the class. It removes the
     * like-animation image and resets the comment-row highlight after a delay.
     */
    @SuppressLint("HandlerLeak")
    final static Handler handler = new Handler();

    /**
     * Screen identifiers. A caller passes one as the analysis argument of request, and each click
     * handler forwards it unchanged to Analytics.onEvent.
     */
    public static final int ANALY_RECOMMENDED_TAB = 1;//推荐
    public static final int ANALY_ALL_TAB = 2;//全部
    public static final int ANALY_FOLLOW_TAB = 3;//关注
    public static final int ANALY_RESTAURANT_DETAIL = 4;
    public static final int ANALY_WATERMARK_DEATAIL = 5;
    public static final int ANALY_TAG_DEATAIL = 6;
    public static final int ANALY_DIARY_DEATAIL = 7;

    /**
     * Created in init and never replaced, so closures and the view tag all refer to the same
     * holder.
     */
    private DiaryItemViewHolder holder;
    private int scrollState;
    /**
     * Set on every request and read when a click happens, so events carry the value from the most
     * recent bind.
     */
    private int analysis;

    /**
     * Layout types passed to request. They choose whether the friend widget, the relative time or
     * the distance is shown. TAG, RESTAURANT and WATERMARK also turn off the link that would
     * reopen the screen already showing.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_FOLLOWS = 1;//关注
    public static final int TYPE_LOCATION = 2;//附近
    public static final int TYPE_DETAIL = 3;//详情
    public static final int TYPE_UNLOGIN = 4;//未登录
    public static final int TYPE_TAG = 5;//tag
    public static final int TYPE_RESTAURANT = 6;//餐厅
    public static final int TYPE_WATERMARK = 7;//水印


    public HomeListDiaryItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeListDiaryItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Children exist only once inflation has finished, so init must run here and not in a
     * constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }


    private void init() {
        holder = new DiaryItemViewHolder();
        // Setting a listener makes the row clickable, so it takes taps on its own background even
        // though the listener does nothing.
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        holder.titleTextView = (TextView) findViewById(R.id.title);
        holder.diaryImageViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Makes the pager square with the side equal to the screen width. Using RelativeLayout
        // params assumes the pager's parent in the layout is a RelativeLayout.
        holder.diaryImageViewPager.setLayoutParams(new RelativeLayout.LayoutParams(Device.getInstance(App.app)
                .getDisplayMetrics().widthPixels, Device.getInstance(App.app).getDisplayMetrics().widthPixels));
        // Every method reads holder.diary when it runs, so after request swaps the diary,
        // notifyDataSetChanged makes the pager show the new images.
        holder.diaryImagePagerAdapter = new com.cyveren.lib.view.PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                // Before the first request there is no diary and the pager is empty.
                return holder.diary == null ? 0 : holder.diary.images.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                // The page view is detached but stays in diaryImageViewMap, so the same index
                // reuses it later. isDraw is cleared so it stops drawing tag overlays while off
                // screen.
                ProgressImageView headImageView = holder.diaryImageViewMap.get(position);
                if (headImageView != null) {
                    headImageView.imageView.isDraw = false;
                    ((ViewPager) container).removeView(headImageView);
                }
            }

            @Override
            public void finishUpdate(View container) {
            }

            @Override
            public Object instantiateItem(View container, final int position) {
                // Page views are cached by index, so index 0 of any diary bound to this row reuses
                // the same ProgressImageView.
                final ProgressImageView headImageView = holder.diaryImageViewMap.get(position);
                Logger.e("SLOW", "holder.diaryImageViewMap： " + holder.diaryImageViewMap.size() + " headImageView: "
                        + headImageView);
                ProgressImageView temp;
                if (headImageView == null) {
                    temp = (ProgressImageView) View.inflate(App.app, R.layout.v_progress_image_view,
                            null);
                    // A tap first checks the tag overlays at the last touch point recorded by the
                    // touch listener. A hit opens that tag's diaries, or registration if there is
                    // no login. A miss, or any exception, falls through and toggles whether the
                    // overlays are shown.
                    temp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (((ProgressImageView) v).imageView.isShowCts
                                        && ((ProgressImageView) v).imageView.ctsCanvasArr != null) {
                                    for (CtsCanvas ctsCanvas : ((ProgressImageView) v).imageView.ctsCanvasArr) {
                                        if (ctsCanvas.isTouch(((ProgressImageView) v).imageView.x,
                                                ((ProgressImageView) v).imageView.y)) {
                                            if (!UserInfo.getInstance(App.app).hasLogin()) {
                                                Intent intent = new Intent(App.app, RegistActivity.class);
                                                BaseActivity.current.startActivity(intent);
                                                return;
                                            } else {
                                                // Short-circuiting means the cast to
                                                // TagDiariesActivity runs only when type is
                                                // TYPE_TAG. On a tag screen, tapping that screen's
                                                // own tag is not a navigation, so the tap toggles
                                                // the overlays instead.
                                                if (holder.type != TYPE_TAG
                                                        || !((TagDiariesActivity) holder.activity).tag
                                                        .equals(ctsCanvas.text)) {
                                                    Analytics.onEvent(App.app, 38, ctsCanvas.id,
                                                            8, 0, analysis, "");
                                                    Intent i = new Intent(App.app, TagDiariesActivity.class);
                                                    i.putExtra("diary_tag", ctsCanvas.text);
                                                    BaseActivity.current.startActivity(i);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                //报错  不作处理
                            }

                            ((ProgressImageView) v).imageView.isShowCts = !((ProgressImageView) v).imageView.isShowCts;
                        }
                    });
                    // Stores the touch coordinates for the click listener and returns false, so
                    // the touch still goes on to produce the click.
                    temp.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            ((ProgressImageView) v).imageView.x = event.getX();
                            ((ProgressImageView) v).imageView.y = event.getY();
                            return false;
                        }
                    });
                    final ProgressImageView finalTemp = temp;
                    // Runs once. It forces the page to the same square size as the pager, removes
                    // itself, and returns false to cancel this draw so the next pass uses the new
                    // size.
                    temp.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewGroup.LayoutParams lp = finalTemp.getLayoutParams();
                            lp.width = Device.getInstance(App.app).getDisplayMetrics().widthPixels;
                            lp.height = Device.getInstance(App.app).getDisplayMetrics().widthPixels;
                            finalTemp.setLayoutParams(lp);
                            finalTemp.getViewTreeObserver().removeOnPreDrawListener(this);
                            return false;
                        }
                    });
                    holder.diaryImageViewMap.put(position, temp);
                } else {
                    temp = holder.diaryImageViewMap.get(position);
                }
                // The URL is stored on the image view and requested through the activity's shared
                // image loader. The diary goes into the tag for later lookups.
                temp.imageView.imageUrl = holder.diary.images.get(position).dish_image_url;
                temp.setTag(holder.diary);
                temp.requestImage(((BaseActivity) holder.activity).imageViewHolder,
                        holder.diary.images.get(position).dish_image_url, -1, false);
                final ProgressImageView finalTemp1 = temp;
                // The page's own image is held, so a load that finishes after the item is rebound
                // cannot index past the new diary's images.
                final Diaries.DiaryImage pageImage = holder.diary.images.get(position);
                // When loading finishes, the overlays are rebuilt from the page's own image and
                // shown by default. This replaces any list left from a diary this page view showed
                // before.
                temp.setRequestImageListener(new ProgressImageView.ProgressRequestImageListener() {
                    @Override
                    public void onFinish() {
                        finalTemp1.imageView.isShowCts = true;
                        finalTemp1.imageView.isDraw = true;
                        finalTemp1.imageView.ctsCanvasArr = new ArrayList<CtsCanvas>();
                        // Each entry whose text is not blank after trimming becomes a CtsCanvas
                        // with its own Paint. An empty cts list leaves an empty overlay list.
                        for (Diaries.Cts cts : pageImage.cts) {
                            if (!TextUtils.isEmpty(cts.t.trim())) {
                                CtsCanvas ctsCanvas = new CtsCanvas(cts, new Paint());
                                finalTemp1.imageView.ctsCanvasArr.add(ctsCanvas);
                            }
                        }

                    }
                });
                // The returned key is the view itself, which matches the identity check in
                // isViewFromObject.
                View view = temp;
                ((ViewPager) container).addView(view);
                return view;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }

            // No pager state is saved, and restoreState ignores its input, so after a restore the
            // pager rebuilds from holder.diary.
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(View container) {
            }

            @Override
            public int getItemPosition(Object object) {
                // always recreate pages on notifyDataSetChanged
                return -2;
            }
        };
        holder.diaryImageViewPager.setAdapter(holder.diaryImagePagerAdapter);

        // The time and distance text views are looked up inside their own containers. The
        // containers' visibility is switched per type in request.
        holder.tagTextView = (TextView) findViewById(R.id.tag);
        holder.authorNameTextView = (TextView) findViewById(R.id.nick);
        holder.headerImage = (ImageView) findViewById(R.id.user_photo);
        holder.verifiedIcon = (ImageView) findViewById(R.id.user_photo_img_mark);
        holder.locationCantainer = (LinearLayout) findViewById(R.id.location_container);
        holder.locationName = (TextView) findViewById(R.id.location_name);
        holder.locationIcon = (ImageView) findViewById(R.id.location_icon);
        holder.friendWidget = (FriendshipWidget2) findViewById(R.id.friend_ship);
        holder.timeLayout = (LinearLayout) findViewById(R.id.time_layout);
        holder.timeTextView = (TextView) holder.timeLayout.findViewById(R.id.time_text);
        holder.distanceLayout = (LinearLayout) findViewById(R.id.distance_layout);
        holder.distanceTextView = (TextView) holder.distanceLayout.findViewById(R.id.distance_text);
        holder.likeButton = (LinearLayout) findViewById(R.id.like_layout);
        holder.likeTextView = (TextView) findViewById(R.id.like_text);
        holder.likeIcon = (ImageView) findViewById(R.id.like_icon);
        holder.commentButton = (LinearLayout) findViewById(R.id.comment_layout);

        holder.shareButton = (LinearLayout) findViewById(R.id.share_layout);
        holder.diaryImageCount = (TextView) findViewById(R.id.image_count);


        // This listener is set once, and the diary comes from the button's tag, which request sets
        // on each bind. Failures, such as a missing tag, are only logged.
        holder.commentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!UserInfo.getInstance(App.app).hasLogin()) {
                    Intent intent = new Intent(App.app, RegistActivity.class);
                    BaseActivity.current.startActivity(intent);
                } else {
                    try {
                        Diaries.Diary d = (Diaries.Diary) v.getTag();
                        Analytics.onEvent(App.app, 38, d.diary_id, 4, 0, analysis, "");
                        Intent intent = new Intent(App.app, AllCommentActivity.class);
                        intent.putExtra("diary_detail", d);
                        BaseActivity.current.startActivity(intent);
                    } catch (Exception e) {
                        //报错  不处理
                        Logger.w(e);
                    }
                }
            }
        });

        holder.commentCountText = (TextView) findViewById(R.id.comment_count_text);
        // Same target screen as the comment button, but it passes can_show_keyboard false. Unlike
        // the comment button, there is no try block, so a missing tag throws.
        holder.commentCountText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!UserInfo.getInstance(App.app).hasLogin()) {
                    Intent intent = new Intent(App.app, RegistActivity.class);
                    BaseActivity.current.startActivity(intent);
                } else {
                    Diaries.Diary d = (Diaries.Diary) v.getTag();
                    Analytics.onEvent(App.app, 38, d.diary_id, 6, 0, analysis, "");
                    Intent intent = new Intent(App.app, AllCommentActivity.class);
                    intent.putExtra("can_show_keyboard", false);
                    intent.putExtra("diary_detail", d);
                    BaseActivity.current.startActivity(intent);
                }
            }
        });

        holder.likeUsersContainer = (RelativeLayout) findViewById(R.id.like_users);
        holder.likeUsersAvatarContainer = (LinearLayout) holder.likeUsersContainer.findViewById(R.id.photo_container);

        // Sharing does not start an activity. It sends a broadcast with the fixed action string
        // and the diary as an extra.
        holder.shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (!UserInfo.getInstance(App.app).hasLogin()) {
                        Intent intent = new Intent(App.app, RegistActivity.class);
                        BaseActivity.current.startActivity(intent);
                    } else {
                        Diaries.Diary d = (Diaries.Diary) v.getTag();
                        Analytics.onEvent(App.app, 38, d.diary_id, 9, 0,
                                analysis, "");
                        Intent intent = new Intent("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
                        intent.putExtra("diary_detail", d);
                        BaseActivity.current.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    //取不到数据 不处理
                    Logger.w(e);
                }

            }
        });


        // Builds the fixed row of avatar slots once per row view, since their number depends only
        // on screen width.
        holder.initLikeUsersContainer();

        this.setTag(holder);
    }


    /**
     * Binds one diary into the holder and child views. It must come after inflation, because it
     * uses views found in init. The scrollState argument decides whether the costly parts run.
     */
    public void request(final int type, final BaseActivity activity, final BaseAdapter adapter, int scrollState,
            View convertView, int position, final Diaries.Diary diary, final int analysis) {

        final Businesses.Location location = diary.location;
        holder.diary = diary;
        holder.activity = activity;
        holder.listvViewAdapter = adapter;
        holder.type = type;
        this.analysis = analysis;
        // Final copy of the holder for the pre-draw listener below. It is the same object as the
        // holder field.
        final DiaryItemViewHolder holderRef = holder;

        // These tags are how the listeners created in init find the current diary.
        holder.commentButton.setTag(diary);
        holder.commentCountText.setTag(diary);

        holder.shareButton.setTag(diary);

        if (location != null) {
            // A blank place name is replaced with fixed text directly in the diary's location
            // object, so the change persists in the data.
            if (Tools.isEmptyString(location.name)) {
                location.name = "家中";
            }
            // With a city the label reads "city • name", for example "CityName • PlaceName".
            // Without one it is just the name.
            if (location.city_name != null && !Tools.isEmptyString(location.city_name)) {
                holder.locationName.setText(location.city_name + " • " + location.name);
            } else {
                holder.locationName.setText(location.name);
            }
            // A zero latitude or longitude counts as no coordinates: grey icon, grey text, and no
            // click target.
            if (location.getLat() == 0 || location.getLon() == 0) {
                holder.locationCantainer.setOnClickListener(null);
                holder.locationIcon.setImageResource(R.drawable.ico_flag_disable);
                holder.locationName.setTextColor(App.app.getResources().getColor(R.color.text_gray));
            } else {
                holder.locationIcon.setImageResource(R.drawable.home_list_item_location_icon);
                holder.locationName.setTextColor(App.app.getResources().getColor(R.color.app_red));
                holder.locationCantainer.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!UserInfo.getInstance(App.app).hasLogin()) {
                            Intent intent = new Intent(App.app, RegistActivity.class);
                            BaseActivity.current.startActivity(intent);
                        } else if (type != TYPE_RESTAURANT) {
                            Analytics.onEvent(App.app, 38, location.id, 5, 0,
                                    analysis, "");
                            Intent i = new Intent(App.app, RestaurantDetailActivity.class);
                            i.putExtra("diary_place_id", location.id);
                            BaseActivity.current.startActivity(i);
                        }

                    }
                });
            }
        } else {
            // No location at all: transparent background, no click target, grey styling and the
            // same fixed fallback text.
            holder.locationCantainer.setBackgroundResource(R.color.transparent);
            holder.locationCantainer.setOnClickListener(null);

            holder.locationIcon.setImageResource(R.drawable.ico_flag_disable);
            holder.locationName.setTextColor(App.app.getResources().getColor(R.color.text_gray));
            holder.locationName.setText("家中");

        }
        holder.diaryImageCount.setTag(diary);

        // The count badge only appears for two or more images, for example 3 images shows "3"
        // followed by the unit character.
        if (diary.images.size() <= 1) {
            holder.diaryImageCount.setVisibility(View.GONE);
        } else {
            holder.diaryImageCount.setVisibility(View.VISIBLE);
            holder.diaryImageCount.setText(diary.images.size() + "张");
        }
        holder.diaryImageViewPager.setTag(diary);
        // If the first image has a named watermark, the tag line shows it as "#name#" in red and
        // links to that watermark's diaries. Otherwise the line shows the diary's tags and friend
        // names in grey with no link.
        if (!diary.images.isEmpty() && diary.images.get(0).watermark != null
                && !TextUtils.isEmpty(diary.images.get(0).watermark.n)) {
            holder.tagTextView.setVisibility(View.VISIBLE);
            holder.tagTextView.setText("#" + diary.images.get(0).watermark.n + "#");
            holder.tagTextView.setTextColor(App.app.getResources().getColor(R.color.text_red));
            if (type == TYPE_WATERMARK) {
                holder.tagTextView.setOnClickListener(null);
            } else {
                holder.tagTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The watermark is read again from the diary at click time. It is the
                        // diary captured when this listener was created.
                        Analytics.onEvent(App.app, 38, diary.images.get(0).watermark.w_id, 7, 0,
                                analysis, "");
                        Intent intent = new Intent();
                        intent.setClass(App.app, WatermarkDiariesActivity.class);
                        intent.putExtra("watermark_id", diary.images.get(0).watermark.w_id);
                        BaseActivity.current.startActivity(intent);
                    }
                });
            }

        } else {

            // Tags go on their own line, then the friend name. The final trim drops the trailing
            // newline when there is no friend name, and an empty result hides the line.
            final StringBuilder tagAndFriend = new StringBuilder();
            final String tags = diary.getTagText();
            if (!TextUtils.isEmpty(tags)) {
                tagAndFriend.append("标签：").append(tags).append("\n");
            }
            String withFriendName = diary.getWithFriendName();
            if (!TextUtils.isEmpty(withFriendName)) {
                tagAndFriend.append(withFriendName);
            }
            String tagAndFriendString = tagAndFriend.toString().trim();
            if (TextUtils.isEmpty(tagAndFriendString)) {
                holder.tagTextView.setVisibility(View.GONE);
            } else {
                holder.tagTextView.setTextColor(App.app.getResources().getColor(R.color.text_gray));
                holder.tagTextView.setVisibility(View.VISIBLE);
                holder.tagTextView.setText(tagAndFriendString);
                holder.tagTextView.setOnClickListener(null);
            }

        }
        holder.tagTextView.setTag(diary);
        try {
            // If the author or nick is missing, the exception is swallowed and the name view keeps
            // its previous text.
            holder.authorNameTextView.setText(diary.author.nick);
        } catch (Exception e) {
            //取不到数据  不处理
        }
        // One branch per layout type. TYPE_DETAIL matches none of these branches and is handled by
        // the separate check after the chain.
        if (type == TYPE_DEFAULT) {
            holder.friendWidget.setVisibility(View.VISIBLE);
            holder.distanceLayout.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.GONE);
            try {
                holder.friendWidget.setUser(activity, diary.author);
            } catch (Exception e) {
                //取不到数据  不处理
            }
        } else if (type == TYPE_FOLLOWS || type == TYPE_TAG || type == TYPE_RESTAURANT || type == TYPE_WATERMARK) {
            holder.timeLayout.setVisibility(View.VISIBLE);
            holder.friendWidget.setVisibility(View.GONE);
            holder.distanceLayout.setVisibility(View.GONE);
            holder.timeTextView.setText(Common.getRelativeTime(diary.publishtime));
        } else if (type == TYPE_LOCATION) {
            holder.distanceLayout.setVisibility(View.VISIBLE);
            holder.friendWidget.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.GONE);
            LocationMgr.LocationCacheBean cache = LocationMgr.getInstance().getCache();
            if (cache != null && diary.location != null) {
                float[] results = new float[3];
                // results[0] is the distance in metres, shown unformatted, e.g. "1234.5678米". If
                // there is no cached location, or the diary has none, the previous text stays.
                Location.distanceBetween(cache.lat, cache.lon, diary.location.lat, diary.location.lon, results);
                holder.distanceTextView.setText(String.valueOf(results[0]) + "米");
            }
        } else if (type == TYPE_UNLOGIN) {
            holder.distanceLayout.setVisibility(View.GONE);
            holder.friendWidget.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.GONE);
        }
        if (type == TYPE_DETAIL) {
            holder.timeLayout.setVisibility(View.VISIBLE);
            holder.friendWidget.setVisibility(View.GONE);
            holder.distanceLayout.setVisibility(View.GONE);
            holder.timeTextView.setText(Common.getRelativeTime(diary.publishtime));
        }

        // A negative count is treated as 0. For example, 5 comments shows the link with 5, and 3
        // comments hides it.
        int comments_count = diary.comments_count <= 0 ? 0 : diary.comments_count;
        // the "view all comments" link only shows for more than three comments
        if (comments_count > 3) {
            holder.commentCountText.setVisibility(View.VISIBLE);
            holder.commentCountText.setText("查看全部" + comments_count + "条评论");
        } else {
            holder.commentCountText.setVisibility(View.GONE);
        }

        // A diary with no images stops here. The title, likes, comments, avatar and the like and
        // header listeners keep whatever the previous bind set.
        if (diary.images.isEmpty()) {
            return;
        }
        holder.titleTextView.setText(diary.images.get(0).name);

        // An ad diary logs an event every time it is bound, so each rebind while scrolling counts
        // again.
        if (diary != null && diary.isAd()) {
            Analytics.onEvent(App.app, 2, diary.diary_id, 0, 1, 0, "");
        }
        holder.likeButton.setTag(diary);
        // Fills the liker avatar slots for the current diary. The returned container is not used
        // here.
        holder.getLikeUsersView(analysis);
        // Removes the comment rows from the previous bind. layout stays null until a diary with
        // recent_comments has been bound at least once.
        if (holder.layout != null) {
            holder.layout.removeAllViews();
        }
        if (diary.recent_comments != null) {
            holder.layout = (LinearLayout) findViewById(R.id.comment_linear_layout);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each comment gets a full-width wrapper holding a two-line TextView. The wrapper
            // opens the reply screen, and the spans inside the text handle taps on the name and on
            // the comment.
            for (int i = 0; i < diary.recent_comments.size(); i++) {
                final Comments.Comment comment = diary.recent_comments.get(i);
                TextView textView = new TextView(App.app);
                textView.setLayoutParams(lp);
                final LinearLayout inlayout = new LinearLayout(App.app);
                inlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                String text = comment.user.nick + ": " + comment.content;
                textView.setMaxLines(2);
                textView.setTextSize(14);
                textView.setLineSpacing(2, 1.3f);
                inlayout.addView(textView);
                holder.layout.addView(inlayout);
                layoutOnClick(inlayout, comment, diary);
                textOnClick(textView, text, diary, comment, inlayout);
            }
        }
        // Liked state. The pre-draw listener plays the floating like animation only when
        // isStartAnimation was set by a like tap, then clears the flag so later binds do not
        // replay it.
        if (diary.like_state == 1) {
            holder.likeIcon.setImageResource(R.drawable.home_list_item_liked);
            holder.likeButton.setBackgroundResource(R.drawable.corners_bg_gray);
            holder.likeTextView.setText("已赞");
            holder.likeTextView.setTextColor(App.app.getApplicationContext().getResources()
                    .getColor(R.color.text_gray));
            holder.likeIcon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (diary.isStartAnimation) {
                        diary.isStartAnimation = false;
                        int[] location = new int[2];
                        // The animation image's margins are the icon's window position minus this
                        // row's screen position. For example, an icon at (300, 900) in a row at
                        // (0, 700) gives margins 300 and 200.
                        holderRef.likeIcon.getLocationInWindow(location);
                        int[] mLocatoion = new int[2];
                        getLocationOnScreen(mLocatoion);
                        final RecyclingImageView imageView = new RecyclingImageView(App.app);
                        imageView.setBackgroundResource(R.drawable.home_list_item_liked);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.leftMargin = location[0] - mLocatoion[0];
                        lp.topMargin = location[1] - mLocatoion[1];
                        addView(imageView, lp);
                        Animation set = AnimationUtils.loadAnimation(App.app, R.anim.set_praise);
                        imageView.startAnimation(set);
                        // The animation image is removed from the row after 1000 ms. Any error
                        // during removal is ignored.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HomeListDiaryItemLayout.this.removeView(imageView);
                                } catch (Exception e) {
                                    //取不到数据 不处理
                                }
                            }
                        }, 1000);
                    }
                    // Removes itself, so each bind checks the flag at most once. Returning false
                    // cancels this frame, so the next draw includes the newly added image.
                    holderRef.likeIcon.findViewById(R.id.like_icon).getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        } else {
            holder.likeIcon.setImageResource(R.drawable.home_list_item_like);
            holder.likeButton.setBackgroundResource(R.drawable.corners_bg_pink);
            holder.likeTextView.setText("赞");
            holder.likeTextView.setTextColor(App.app.getApplicationContext().getResources()
                    .getColor(R.color.app_white));
        }
        // While flinging, the avatar is cleared and the pager refresh and listener rebinding are
        // skipped. Those views keep the previous bind's state until the next non-fling bind.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            holder.headerImage.setImageDrawable(null);
            holder.verifiedIcon.setVisibility(View.GONE);
        } else {
            // getItemPosition returns -2, so this rebuilds every page for the new diary.
            holder.diaryImageViewPager.getAdapter().notifyDataSetChanged();
            // Likes are applied to the diary before the request is sent: state, count and liker
            // list change, then the list is redrawn. For example, 10 likes becomes 11 with the
            // user first in the list. A network failure is ignored, so the local change stays.
            holder.likeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserInfo.getInstance(App.app).hasLogin()) {
                        Intent intent = new Intent(App.app, RegistActivity.class);
                        BaseActivity.current.startActivity(intent);
                    } else {
                        final Diaries.Diary diary = (Diaries.Diary) v.getTag();
                        final Users.UserBasic basic = new Users.UserBasic();
                        basic.nick = UserInfo.getInstance(App.app).nick;
                        basic.user_photo = UserInfo.getInstance(App.app).userPhoto;
                        basic.verified = UserInfo.getInstance(App.app).verified;
                        // userid must parse as a decimal integer, or parseInt throws inside the
                        // click.
                        basic.user_id = Integer.parseInt(UserInfo.getInstance(App.app).userid);
                        Analytics.onEvent(App.app, 38, diary.diary_id, 2, 0, analysis, "");
                        if (diary.like_state == 1) {
                            diary.like_state = 0;
                            diary.likes_count--;

                            // List.remove uses equals, so this freshly built UserBasic removes an
                            // entry only if UserBasic equality matches it to the stored one.
                            diary.like_users.remove(basic);
                            holder.listvViewAdapter.notifyDataSetChanged();
                            Protocol p = WebAPI.getDoUnlikeDiary(App.app, diary.diary_id,
                                    UserInfo.getInstance(App.app).userid);
                            p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                                @Override
                                public void onResult(Bean bean) {
                                    if (BaseActivity.current == null) {
                                        return;
                                    }
                                }

                                @Override
                                public void onException(Exception e) {
                                    //取消赞 不处理
                                }

                            });
                        } else {
                            diary.like_state = 1;
                            diary.likes_count++;

                            diary.like_users.add(0, basic);
                            // Read by the pre-draw listener in the next bind, which
                            // notifyDataSetChanged on the next line triggers.
                            diary.isStartAnimation = true;
                            holder.listvViewAdapter.notifyDataSetChanged();
                            Protocol p = WebAPI.getDoLikeDiary(App.app, diary.diary_id,
                                    UserInfo.getInstance(App.app).userid);
                            p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                                @Override
                                public void onResult(Bean bean) {
                                    if (BaseActivity.current == null) {
                                        return;
                                    }

                                    // The like is synced to the social module only after the
                                    // server accepts it, and only while an activity is current.
                                    SocialHelper.syncDiaryPraise(BaseActivity.current, diary);
                                }

                                @Override
                                public void onException(Exception e) {
                                    //喜欢 不处理
                                }
                            });
                        }
                    }
                }
            });
            if (Tools.isEmptyString(diary.author.user_photo)) {
                holder.headerImage.setImageResource(R.drawable.default_user_photo);
            } else {
                activity.imageViewHolder.request(holder.headerImage, R.drawable.default_user_photo,
                        diary.author.user_photo);
            }

            // user_id 0 removes the avatar click, so there is no profile to open. The name click
            // below is set either way and sends no analytics event.
            if (diary.author.user_id != 0) {
                holder.headerImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!UserInfo.getInstance(App.app).hasLogin()) {
                            Intent intent = new Intent(App.app, RegistActivity.class);
                            BaseActivity.current.startActivity(intent);
                        } else {
                            Analytics.onEvent(App.app, 38, diary.author.user_id,
                                    1, 0, analysis, "");
                            Intent i = new Intent(App.app, UserInfoActivity.class);
                            i.putExtra("diary_user", diary.author);
                            BaseActivity.current.startActivity(i);
                        }

                    }
                });
            } else {
                holder.headerImage.setOnClickListener(null);
            }
            holder.authorNameTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserInfo.getInstance(App.app).hasLogin()) {
                        Intent intent = new Intent(App.app, RegistActivity.class);
                        BaseActivity.current.startActivity(intent);
                    } else {
                        Intent i = new Intent(App.app, UserInfoActivity.class);
                        i.putExtra("diary_user", diary.author);
                        BaseActivity.current.startActivity(i);
                    }
                }
            });

            // Any positive verified value shows the mark. Value 1 and value 2 each pick their own
            // drawable, and other positive values keep the previous image.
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

    /**
     * 评论点击事件
     */
    private static void textOnClick(final TextView textView, String text, final Diaries.Diary diary,
            final Comments.Comment comment, final LinearLayout layout) {
        // Both spans are applied to the same SpannableString. Text matched by the name pattern is
        // red and opens the commenter's profile, and text matched by the comment pattern is black
        // and opens the reply screen for this comment.
        SpannableString ss = new SpannableString(text);
        TextClickableSpan.setKeywordClickable(textView, ss, TextClickableSpan.getNamePattern(),
                new TextClickableSpan(new TextClickableSpan.OnTextViewClickListener() {
                    @Override
                    public void setStyle(TextPaint ds) {
                        ds.setColor(App.app.getResources().getColor(R.color.text_red));
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void click(View widget) {
                        Intent intent = new Intent(App.app, UserInfoActivity.class);
                        intent.putExtra("user_id", comment.user.user_id);
                        BaseActivity.current.startActivity(intent);
                    }
                }));

        TextClickableSpan.setKeywordClickable(textView, ss, TextClickableSpan.getCommentPattern(),
                new TextClickableSpan(new TextClickableSpan.OnTextViewClickListener() {
                    @Override
                    public void setStyle(TextPaint ds) {

                        ds.setColor(App.app.getResources().getColor(R.color.text_black));
                    }

                    @Override
                    public void click(View widget) {
                        // Flashes the comment background and resets it after 5 ms, then opens the
                        // reply screen.
                        layout.setBackgroundResource(R.color.bg_comment);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layout.setBackgroundResource(R.color.transparent);
                            }
                        }, 5);

                        Intent intent = new Intent(App.app, AllCommentActivity.class);
                        intent.putExtra("diary_detail", diary);
                        intent.putExtra("reply_comment", comment);
                        BaseActivity.current.startActivity(intent);
                    }
                }));

    }

    /**
     * Tapping the row outside the spans sets a selected background, which is not reset here, and
     * opens the reply screen with the diary and this comment.
     */
    private static void layoutOnClick(final LinearLayout layout, final Comments.Comment comment,
            final Diaries.Diary diary) {
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setBackgroundResource(R.drawable.view_shadow_select);
                Intent intent = new Intent(App.app, AllCommentActivity.class);
                intent.putExtra("diary_detail", diary);
                intent.putExtra("reply_comment", comment);
                BaseActivity.current.startActivity(intent);
            }
        });
    }

    /**
     * One per row view. It holds the child views found in init together with the state of the
     * current bind: diary, activity, list adapter and type.
     */
    private static class DiaryItemViewHolder {
        private TextView titleTextView;
        public BaseAdapter listvViewAdapter;
        private TextView authorNameTextView;
        private ImageView verifiedIcon;
        private TextView distanceTextView;
        private ImageView headerImage;
        public BaseActivity activity;
        private TextView tagTextView;
        private TextView commentCountText;
        private LinearLayout locationCantainer;
        private TextView locationName;
        private ImageView locationIcon;
        private FriendshipWidget2 friendWidget;
        private LinearLayout timeLayout;
        private TextView timeTextView;
        private LinearLayout distanceLayout;
        private LinearLayout likeButton;
        private TextView likeTextView;
        private ImageView likeIcon;
        private LinearLayout commentButton;
        private LinearLayout shareButton;

        private TextView diaryImageCount;
        /**
         * Together with maxAvatarCount and the interval, this fixes the avatar layout for the
         * lifetime of this holder.
         */
        private int likeUsersAvatarContainerWidth;
        private int likeUserAvatarIntervalW;
        private int maxAvatarCount;
        private ArrayList<View> likeUserAvartar = new ArrayList<View>();
        private RelativeLayout likeUsersContainer;
        private LinearLayout likeUsersAvatarContainer;
        private com.cyveren.lib.view.PagerAdapter diaryImagePagerAdapter;

        /**
         * Maps pager page index to a reusable page view. It is filled lazily by instantiateItem
         * and never cleared.
         */
        private HashMap<Integer, ProgressImageView> diaryImageViewMap = new HashMap<Integer, ProgressImageView>();
        public Diaries.Diary diary;
        private ViewPager diaryImageViewPager;
        private LinearLayout layout;
        public int type;//布局样式

        private void initLikeUsersContainer() {
            likeUsersAvatarContainer = (LinearLayout) likeUsersContainer.findViewById(R.id.photo_container);
            // The row is screen width minus 10 dp on each side. The slot count is that width
            // divided by the avatar size, rounded down, and the leftover pixels are shared as gaps
            // between slots. For example, 1020 px and 120 px avatars give 8 slots and a gap of
            // 60/7, which is 8 px.
            likeUsersAvatarContainerWidth = Device.getInstance(App.app).getDisplayMetrics().widthPixels
                    - Common.dp2Px(App.app, 10) * 2;
            int avatarW = App.app.getResources().getDimensionPixelSize(R.dimen.comment_item_avator_outside_circle_size);
            maxAvatarCount = likeUsersAvatarContainerWidth / avatarW;

            likeUserAvatarIntervalW = (likeUsersAvatarContainerWidth - maxAvatarCount * avatarW) / (maxAvatarCount - 1);
            BaseActivity.unbindDrawables(likeUsersAvatarContainer);
            // Every slot except the first gets the gap as its left margin, so the slots span the
            // row from edge to edge.
            for (int i = 0; i < maxAvatarCount; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarW, avatarW);
                if (i > 0) {
                    lp.leftMargin = likeUserAvatarIntervalW;
                }
                View likeUserView = View.inflate(App.app, R.layout.v_like_diary_user, null);
                likeUserView.setLayoutParams(lp);
                likeUsersAvatarContainer.addView(likeUserView);
                likeUserAvartar.add(likeUserView);
            }
        }

        /**
         * Refreshes the avatar slots and returns the container that holds them.
         */
        private View getLikeUsersView(int analysis) {
            requestLikeUserAvatars(analysis);
            return likeUsersContainer;
        }

        private void requestLikeUserAvatars(final int analysis) {
            // Zero likes hides the whole liker row. Any other count shows it.
            if (diary.likes_count == 0) {
                likeUsersContainer.setVisibility(View.GONE);
                return;
            }
            likeUsersContainer.setVisibility(View.VISIBLE);

            // For each slot, slots beyond like_users are hidden. The last slot shows the total
            // count instead of an avatar when likes_count exceeds the slot count. For example, 8
            // slots, 20 likes and 8 users gives 7 avatars and "20".
            int avartarSize = likeUserAvartar.size();
            for (int i = 0; i < avartarSize; i++) {
                View user = likeUserAvartar.get(i);
                if (i >= diary.like_users.size()) {
                    ((ImageView) user.findViewById(R.id.user_photo)).setImageDrawable(null);
                    user.setVisibility(View.INVISIBLE);
                    continue;
                }
                user.setVisibility(View.VISIBLE);
                if (i == avartarSize - 1 && diary.likes_count > maxAvatarCount) {
                    user.findViewById(R.id.user_photo).setVisibility(View.INVISIBLE);
                    TextView numText = (TextView) user.findViewById(R.id.num);
                    numText.setText("" + diary.likes_count);
                    numText.setVisibility(View.VISIBLE);
                    // Tapping the count opens the full liker list for this diary.
                    numText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!UserInfo.getInstance(App.app).hasLogin()) {
                                Intent intent = new Intent(App.app, RegistActivity.class);
                                BaseActivity.current.startActivity(intent);
                            } else {
                                Intent intent = new Intent(App.app, LikeUsersActivity.class);
                                intent.putExtra("like_users_object", diary);
                                BaseActivity.current.startActivity(intent);
                            }
                        }
                    });
                    continue;
                }
                user.findViewById(R.id.user_photo).setVisibility(View.VISIBLE);
                Users.UserBasic userBean = diary.like_users.get(i);


                user.findViewById(R.id.num).setVisibility(View.INVISIBLE);
                ImageView userPhotoView = (ImageView) user.findViewById(R.id.user_photo);
                UserPhotoHelper.setVerifiedMark(user.findViewById(R.id.photo_mark), userBean);


                // The user goes into the tag so the shared click listener below can read the id
                // when tapped.
                user.setTag(userBean);
                user.findViewById(R.id.photo_mark).setVisibility(View.VISIBLE);


                // Users without a photo get the default image, so a recycled slot does not keep an
                // old avatar.
                if (user != null && !TextUtils.isEmpty(userBean.user_photo)) {
                    ((BaseActivity) activity).imageViewHolder.request(userPhotoView, R.drawable.default_user_photo,
                            userBean.user_photo);
                } else {
                    userPhotoView.setImageResource(R.drawable.default_user_photo);
                }


                user.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!UserInfo.getInstance(App.app).hasLogin()) {
                            Intent intent = new Intent(App.app, RegistActivity.class);
                            BaseActivity.current.startActivity(intent);
                        } else {
                            Analytics.onEvent(App.app, 38, ((Users.UserBasic) v.getTag()).user_id,
                                    3, 0, analysis, "");
                            Intent intent = new Intent(App.app, UserInfoActivity.class);
                            intent.putExtra("user_id", ((Users.UserBasic) v.getTag()).user_id);
                            // Unlike the other handlers, this one starts the activity through the
                            // holder's bound activity rather than BaseActivity.current.
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

}
