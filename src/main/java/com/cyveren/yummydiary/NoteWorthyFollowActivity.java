/*
 * Fetches a list of recommended users from WebAPI.getNoteWorthy and shows each one as a list row
 * with avatar, verification mark, follow control and a strip of diary photos. followCount starts
 * from the stored friend count and follow or unfollow callbacks from the rows move it up or down.
 * The finish button uses that count either to ask whether to skip following or to save it and open
 * MainActivity on tab 1. Network callbacks post their view work onto the handler and check
 * isDestory first, and free cancels the request and drops queued posts.
 */
package com.cyveren.yummydiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.bean.NoteWorthyUsers;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.TitleBar;

public class NoteWorthyFollowActivity extends BaseActivity {

    private ListView listView;
    private TextView noRecommendView;
    private BaseAdapter baseAdapter;
    private NoteWorthyUsers noteWorthyUsers;
    private Protocol getUsersProtocol;
    /**
     * Running follow total: set from the stored friend count, raised by each successful follow and
     * lowered by unfollow or together, never below 0.
     */
    private int followCount;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_noteworthy_follow);
        // 初始化图片加载
        imageViewHolder = new DiaryImageViewHolder(getApplicationContext());

        // The stored count is a string, so "3" becomes 3; a non-numeric value makes parseInt throw
        // NumberFormatException.
        followCount = Integer.parseInt(UserInfo.getInstance(getApplicationContext()).getUserFriendsCount());

        noRecommendView = (TextView) findViewById(R.id.no_noteworthy_follow_list);
        listView = (ListView) findViewById(R.id.noteworthy_follow_list);
        initUI();
        requestRecommend();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        TextView leftTextView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        leftTextView.setText("推荐关注");
        titleBar.addLeftView(leftTextView);

        ImageView finishView = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
        finishView.setImageResource(R.drawable.recommend_finish);
        titleBar.addRightView(finishView);
        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero follows asks for confirmation through skip(); otherwise the count is saved
                // first, so a count of 2 is stored before MainActivity opens.
                if (followCount == 0) {
                    skip();
                } else {
                    UserInfo.getInstance(getApplicationContext()).setUserFriendsCount(getApplicationContext(), followCount);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("tab_bar_index", 1);
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
                    // activities above it removed and gets this intent through onNewIntent,
                    // instead of a second copy starting.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // getCount reports 0 until a result has arrived, so getView is never called while
        // noteWorthyUsers is still null.
        baseAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A new row builds its views once and stores the holder as the view's tag; a
                // recycled row gets it back from the tag and only rebinds data.
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    viewHolder.view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.v_noteworthy_follow_list_item, null);
                    viewHolder.headView = (ImageView) viewHolder.view.findViewById(R.id.update_head_photo);
                    viewHolder.headMarkView = (ImageView) viewHolder.view.findViewById(R.id.update_head_photo_mark);
                    // Each row loads its avatar through its own DiaryImageViewHolder, while the
                    // photo strip below uses the activity-wide imageViewHolder.
                    viewHolder.headViewHolder = new DiaryImageViewHolder(getApplicationContext());
                    viewHolder.nameView = (TextView) viewHolder.view.findViewById(R.id.noteworthy_follow_name_text);
                    viewHolder.addressView = (TextView) viewHolder.view.findViewById(R.id.noteworthy_follow_address_text);
                    viewHolder.friendshipWidget = (FriendshipWidget) viewHolder.view.findViewById(R.id.friendship_view);
                    viewHolder.photoContainer = (LinearLayout) viewHolder.view.findViewById(R.id.noteworthy_follow_image_layout);
                    // The photo strip is added to its container only when the row is created, so
                    // recycled rows reuse it and do not stack copies.
                    viewHolder.listLinePhotos = new ListLinePhotos(context, 0);
                    viewHolder.photoContainer.addView(viewHolder.listLinePhotos.getView());
                    viewHolder.view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.user = noteWorthyUsers.users.get(position);
                viewHolder.nameView.setText(viewHolder.user.nick);
                viewHolder.addressView.setText(viewHolder.user.location);

                // An empty photo string shows the default avatar instead of starting a load.
                if (!Tools.isEmptyString(viewHolder.user.user_photo)) {
                    viewHolder.headViewHolder.request(viewHolder.headView, R.drawable.image_default_color, viewHolder.user.user_photo);
                } else {
                    viewHolder.headView.setImageResource(R.drawable.default_user_photo);
                }

                // verified 0 hides the mark, 1 shows the personal mark and 2 the business mark;
                // any other value leaves the mark unchanged.
                if (viewHolder.user.verified == 0) {
                    viewHolder.headMarkView.setVisibility(View.GONE);
                } else if (viewHolder.user.verified == 1) {
                    viewHolder.headMarkView.setVisibility(View.VISIBLE);
                    viewHolder.headMarkView.setImageResource(R.drawable.presonal_mark);
                } else if (viewHolder.user.verified == 2) {
                    viewHolder.headMarkView.setVisibility(View.VISIBLE);
                    viewHolder.headMarkView.setImageResource(R.drawable.business_mark);
                }

                viewHolder.friendshipWidget.setUser(context, viewHolder.user);
                // Listeners are set again on every bind, so a recycled row reports events for its
                // current user; each one changes only followCount.
                viewHolder.friendshipWidget.setAddFollowListener(new FriendshipWidget.AddFollowListener() {
                    @Override
                    public void onSuccess(Users.UserBasic userBean) {
                        followCount++;
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                viewHolder.friendshipWidget.setUnfollowListener(new FriendshipWidget.UnfollowListener() {
                    @Override
                    public void onSuccess(Users.UserBasic userBean) {
                        // The floor at zero keeps the count from going negative when the row's
                        // user was not counted before.
                        if (followCount > 0) {
                            followCount--;
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                // A together success is treated like an unfollow and takes one from the count.
                viewHolder.friendshipWidget.setTogetherListener(new FriendshipWidget.TogetherListener() {
                    @Override
                    public void onSuccess(Users.UserBasic userBean) {
                        if (followCount > 0) {
                            followCount--;
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                // The user's diaries are wrapped into ListLineBeans and only the first line is
                // shown, with cells disabled.
                ListLineBeans lineBeans = new ListLineBeans();
                lineBeans.add(viewHolder.user.diaries);

                viewHolder.listLinePhotos.setCellEnable(false);
                viewHolder.listLinePhotos.request(lineBeans.listLineBeans.get(0), imageViewHolder);
                return viewHolder.view;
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
                return noteWorthyUsers == null ? 0 : noteWorthyUsers.users.size();
            }
        };
        listView.setAdapter(baseAdapter);
    }

    private void requestRecommend() {
        Common.showProgress(context, true);
        // Any request still running is cancelled first, so only the newest request can deliver a
        // result.
        if (getUsersProtocol != null) {
            getUsersProtocol.cancel();
            getUsersProtocol = null;
        }
        getUsersProtocol = WebAPI.getNoteWorthy(context);
        getUsersProtocol.startTrans(new Protocol.OnJsonProtocolResult(NoteWorthyUsers.class) {
            @Override
            public void onResult(Bean bean) {
                // The result is stored on the callback's thread, but the views change only in the
                // posted runnable; an empty list swaps the list for the no-recommendation text.
                noteWorthyUsers = (NoteWorthyUsers) bean;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestory()) {
                            try {
                                if (noteWorthyUsers.users.isEmpty()) {
                                    noRecommendView.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                } else {
                                    listView.setVisibility(View.VISIBLE);
                                }
                                baseAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    }
                });
                // On success the progress dialog is closed here without waiting for the posted
                // view update, while on failure it is closed inside the runnable.
                Common.dismissProgress();
            }

            @Override
            public void onException(Exception ex) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestory()) {
                            try {
                                // The null check is needed because a failure can come before any
                                // result has been stored.
                                if (noteWorthyUsers == null || noteWorthyUsers.users.isEmpty()) {
                                    noRecommendView.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                } else {
                                    listView.setVisibility(View.VISIBLE);
                                }
                                Common.dismissProgress();
                            } catch (Exception e) {
                                Logger.w(e);
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Only the negative button leaves for MainActivity tab 1; the positive button closes the
     * dialog and stays on this screen.
     */
    private void skip() {
        Common.builder(context).setMessage("真的不想关注任何人嘛亲？ ").setPositiveButton("否", null).setNegativeButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("tab_bar_index", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void free() {
        // Clearing the list makes getCount return 0, so no row binds stale data after the activity
        // is released.
        if (noteWorthyUsers != null) {
            noteWorthyUsers.users.clear();
        }
        if (getUsersProtocol != null) {
            getUsersProtocol.cancel();
            getUsersProtocol = null;
        }
        // A null token removes every pending callback and message, so no queued result or progress
        // runnable runs after this.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Per-row holder stored as the row view's tag; user is the entry bound to the row at the
     * moment.
     */
    private class ViewHolder {
        public View view;
        public ImageView headView;
        public ImageView headMarkView;
        public DiaryImageViewHolder headViewHolder;
        public TextView nameView;
        public TextView addressView;
        private FriendshipWidget friendshipWidget;
        public LinearLayout photoContainer;
        public NoteWorthyUsers.NoteWorthyUser user;
        public ListLinePhotos listLinePhotos;
    }
}
