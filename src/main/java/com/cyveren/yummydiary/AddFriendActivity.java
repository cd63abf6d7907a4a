/*
 * Builds an add-friend screen whose list has two sections: friends found through linked social
 * accounts, then verified users. On create, the phone contacts are read and uploaded. Only after
 * that upload succeeds is one page of social-account friends requested, and only after that page
 * arrives are verified users requested, so the three calls run in this order. Each success appends
 * to its list and refreshes one shared adapter; the last success or any failure removes the
 * progress footer. A list header links to the contact screen and two social-network friend
 * screens.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.bean.ContactBean;
import com.cyveren.yummydiary.bean.ThirdUsers;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.bean.VerifiedUsers;
import com.cyveren.yummydiary.common.PhoneContract;
import com.cyveren.yummydiary.widget.FriendshipWidget;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.ThirdFriendshipWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class AddFriendActivity extends BaseActivity {

    private BaseAdapter baseAdapter;
    private ListView listView;
    private NetWorkView footer;
    private View headerView;
    /**
     * Verified users; stays null until requestFriend first succeeds, and getCount uses that null
     * to count only the social section.
     */
    private VerifiedUsers userList;
    /**
     * Accumulates social-account friend pages; created lazily on the first result.
     */
    private ThirdUsers thirdsUserList;
    /**
     * After the first page arrives this points at the same list object as thirdsUserList.users, so
     * its size bounds the social section in getView and getCount.
     */
    private ArrayList<ThirdUsers.ThirdUser> usersSNS = new ArrayList<ThirdUsers.ThirdUser>();
    /**
     * Phone contacts read in uploadContact and sent to the server.
     */
    private ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the UI thread.
     */
    private Handler handler;

    /**
     * Page index and size sent with the social-friend request; with these values the single
     * request asks for page 0 with 50 entries.
     */
    private int startPage = 0;
    private static final int PAGESIZE = 50;
    private int pageSize = PAGESIZE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_friend);
        // Kept so getView can hide the recommended-section header when the screen was opened with
        // any extras.
        final Bundle bundle = getIntent().getExtras();
        handler = new Handler();
        initHeader();
        // Shows progress while the request chain runs and is removed when the chain ends or fails.
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Adapter for both sections; ListView wraps it with the header and footer, so the
        // positions it receives exclude the header view.
        baseAdapter = new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder = null;
                Users.UserBasic basic;
                // Inflates the row and looks up its child views once; recycled rows reuse the
                // holder stored in the view's tag.
                if (convertView == null) {
                    viewHolder = new ViewHolder();

                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.v_user_list_item_simple, null);
                    viewHolder.view = convertView;
                    viewHolder.headerTextView = (TextView) viewHolder.view.findViewById(R.id.user_listitem_simple_header);
                    viewHolder.headImage = (ImageView) viewHolder.view.findViewById(R.id.user_listitem_simple_img);
                    viewHolder.headMarkImage = (ImageView) viewHolder.view.findViewById(R.id.user_listitem_simple_img_mark);
                    viewHolder.nickName = (TextView) viewHolder.view.findViewById(R.id.user_listitem_simple_name);
                    // Each row owns its own image loader, created with the application context.
                    viewHolder.headImageViewHolder = new DiaryImageViewHolder(App.app.getApplicationContext());
                    viewHolder.friendshipWidget = (FriendshipWidget) viewHolder.view.findViewById(R.id.friendship_view);
                    viewHolder.nickNameView = viewHolder.view.findViewById(R.id.layout_name);

                    viewHolder.snsNickNameView = viewHolder.view.findViewById(R.id.layout_name_and_friendsfrom);
                    viewHolder.thirdFriendshipWidget = (ThirdFriendshipWidget) viewHolder.view.findViewById(R.id.thirdfriendship_view);
                    viewHolder.snsNickName = (TextView) viewHolder.view.findViewById(R.id.user_listitem_simple_friendsname);
                    viewHolder.friendsFrom = (TextView) viewHolder.view.findViewById(R.id.user_listitem_simple_friends_from);
                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Positions below the social count are social friends. The row reads
                // thirdsUserList.users, which is the same list as usersSNS once loaded.
                if (position < usersSNS.size()) {
                    viewHolder.thirdUser = thirdsUserList.users.get(position);
                    if (!Tools.isEmptyString(viewHolder.thirdUser.user.user_photo))
                        viewHolder.headImageViewHolder.request(viewHolder.headImage, R.drawable.image_default_color,
                                viewHolder.thirdUser.user.user_photo);
                    else
                        viewHolder.headImage.setImageResource(R.drawable.default_user_photo);
                    // verified 0 hides the badge, 1 shows the personal badge and 2 shows the
                    // business badge.
                    if (viewHolder.thirdUser.user.verified == 0) {
                        viewHolder.headMarkImage.setVisibility(View.GONE);
                    } else if (viewHolder.thirdUser.user.verified == 1) {
                        viewHolder.headMarkImage.setVisibility(View.VISIBLE);
                        viewHolder.headMarkImage.setImageResource(R.drawable.presonal_mark);
                    } else if (viewHolder.thirdUser.user.verified == 2) {
                        viewHolder.headMarkImage.setVisibility(View.VISIBLE);
                        viewHolder.headMarkImage.setImageResource(R.drawable.business_mark);
                    }
                    viewHolder.snsNickName.setText(viewHolder.thirdUser.user.nick);
                    // The channel number is turned into a "your ... friend" label by
                    // getSNSChannel.
                    viewHolder.friendsFrom.setText(getSNSChannel(viewHolder.thirdUser.channel));
                    // Both widget kinds live in one layout; each branch shows its own and hides
                    // the other, because a recycled row may last have shown the other section.
                    viewHolder.friendshipWidget.setVisibility(View.GONE);
                    viewHolder.thirdFriendshipWidget.setVisibility(View.VISIBLE);
                    viewHolder.thirdFriendshipWidget.setUser(context, viewHolder.thirdUser);
                    basic = viewHolder.thirdUser.user;
                    // Only the first social row carries the section header.
                    if (position == 0) {
                        viewHolder.headerTextView.setVisibility(View.VISIBLE);
                        viewHolder.headerTextView.setText("新的好友");
                    } else {
                        viewHolder.headerTextView.setVisibility(View.GONE);
                    }
                    viewHolder.nickNameView.setVisibility(View.GONE);
                    viewHolder.snsNickNameView.setVisibility(View.VISIBLE);
                } else {
                    // Shifts into the verified list: with 3 social users, position 3 gives index 0
                    // and position 5 gives index 2.
                    int positionT = position - usersSNS.size();
                    // The section header shows only on the first verified row and only when the
                    // activity was started without extras.
                    if (positionT == 0 && bundle == null) {
                        viewHolder.headerTextView.setVisibility(View.VISIBLE);
                        viewHolder.headerTextView.setText("推荐关注");
                    } else {
                        viewHolder.headerTextView.setVisibility(View.GONE);
                    }
                    viewHolder.user = userList.users.get(positionT);
                    if (!Tools.isEmptyString(viewHolder.user.user_photo))
                        viewHolder.headImageViewHolder.request(viewHolder.headImage, R.drawable.image_default_color,
                                viewHolder.user.user_photo);
                    else
                        viewHolder.headImage.setImageResource(R.drawable.default_user_photo);
                    if (viewHolder.user.verified == 0) {
                        viewHolder.headMarkImage.setVisibility(View.GONE);
                    } else if (viewHolder.user.verified == 1) {
                        viewHolder.headMarkImage.setVisibility(View.VISIBLE);
                        viewHolder.headMarkImage.setImageResource(R.drawable.presonal_mark);
                    } else if (viewHolder.user.verified == 2) {
                        viewHolder.headMarkImage.setVisibility(View.VISIBLE);
                        viewHolder.headMarkImage.setImageResource(R.drawable.business_mark);
                    }
                    viewHolder.nickName.setText(viewHolder.user.nick);
                    viewHolder.thirdFriendshipWidget.setVisibility(View.GONE);
                    viewHolder.friendshipWidget.setVisibility(View.VISIBLE);
                    viewHolder.friendshipWidget.setUser(context, viewHolder.user);
                    basic = viewHolder.user;
                    viewHolder.snsNickNameView.setVisibility(View.GONE);
                    viewHolder.nickNameView.setVisibility(View.VISIBLE);
                }
                // Captured per call, so the click listener opens the profile of the user bound on
                // this pass, not whatever the recycled holder holds later.
                final Users.UserBasic user = basic;
                viewHolder.view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
                        intent.putExtra("diary_user", user);
                        startActivity(intent);
                    }
                });

                return convertView;
            }

            @Override
            public int getCount() {
                // Before verified users load only social rows are counted; with 4 social and 10
                // verified users the count is 14.
                return (userList == null ? usersSNS.size() : usersSNS.size() + userList.users.size());
            }

        };

        listView = (ListView) findViewById(R.id.add_friend_list);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);
        TextView textView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        titleBar.addLeftView(textView);
        // Header and footer are added before setAdapter, which older Android versions require.
        listView.addHeaderView(headerView);
        textView.setText("添加好友");

        listView.addFooterView(footer);
        listView.setAdapter(baseAdapter);
        // Starts the contact upload, which begins the request chain.
        uploadContact();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds visible rows each time the screen returns to the foreground, calling setUser on
        // their friendship widgets again.
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the list header with three shortcuts: the contact screen opened with state 0, and
     * two social-network friend screens.
     */
    private void initHeader() {
        headerView = View.inflate(getApplicationContext(), R.layout.v_add_friend_header, null);
        headerView.findViewById(R.id.contact_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ContactUserActivity.class);
                intent.putExtra("contact_activity_state", 0);
                startActivity(intent);
            }
        });
        headerView.findViewById(R.id.sina_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SinaFriendsActivity.class));
            }
        });
        headerView.findViewById(R.id.renren_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RenrenFriendsActivity.class));
            }
        });
    }

    /**
     * Reads the phone contacts and uploads them; on success it moves on to requestThirdFriends, on
     * failure it removes the footer and shows a toast, which ends the chain.
     */
    private void uploadContact() {
        footer.showProgress();
        PhoneContract pc = new PhoneContract();
        contacts = pc.getPhoneContacts(context);

        final Protocol protocol = WebAPI.getContactFriends(context, contacts);

        protocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
            @Override
            public void onResult(Bean result) {
                try {
                    //                成功之后进行好友的 获取吧
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            requestThirdFriends();
                        }
                    });

                } catch (Exception e) {

                }
            }

            @Override
            public void onException(Exception e) {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listView.removeFooterView(footer);
                        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * Appends the page to thirdsUserList, redraws the list and then requests verified users.
     */
    private void requestThirdFriends() {

        final Protocol protocol = WebAPI.getThirdFriends(current, startPage, pageSize);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(ThirdUsers.class) {

            @Override
            public void onResult(Bean result) {
                final ThirdUsers users = (ThirdUsers) result;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Created lazily on the first page; later pages would append to the same
                        // list.
                        if (thirdsUserList == null) {
                            thirdsUserList = new ThirdUsers();
                        }
                        thirdsUserList.users.addAll(users.users);
                        // Aliasing keeps usersSNS and thirdsUserList.users as one list, so the
                        // size check in getView matches the list it indexes.
                        usersSNS = thirdsUserList.users;
                        baseAdapter.notifyDataSetChanged();
                        // Verified users are requested only after the social page has been added.
                        requestFriend();
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.removeFooterView(footer);
                        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * Last step of the chain: appends verified users, redraws the list and removes the footer; on
     * failure it removes the footer and shows a toast.
     */
    private void requestFriend() {

        Protocol protocol = WebAPI.getVerifiedUser(getApplicationContext());

        protocol.startTrans(new Protocol.OnJsonProtocolResult(VerifiedUsers.class) {

            @Override
            public void onResult(Bean result) {
                final VerifiedUsers users = (VerifiedUsers) result;
                // Uses runOnUiThread instead of handler; both run the update on the UI thread.
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (userList == null) {
                            userList = new VerifiedUsers();
                        }
                        userList.users.addAll(users.users);
                        baseAdapter.notifyDataSetChanged();
                        listView.removeFooterView(footer);

                    }
                });
            }

            @Override
            public void onException(Exception e) {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listView.removeFooterView(footer);
                        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * Row cache kept in the row view's tag; thirdUser and user hold the item last bound to that
     * row.
     */
    private class ViewHolder {
        private View view;
        //        新的好友
        private TextView headerTextView;
        private DiaryImageViewHolder headImageViewHolder;
        private ImageView headImage;
        private ImageView headMarkImage;
        private TextView nickName;
        private FriendshipWidget friendshipWidget;
        private View nickNameView, snsNickNameView;

        private ThirdFriendshipWidget thirdFriendshipWidget;
        private TextView snsNickName;
        private TextView friendsFrom;
        private ThirdUsers.ThirdUser thirdUser;
        private Users.UserBasic user;

    }

    /**
     * Maps a 1-based channel to a label: channel 1 uses the first of the nine names and channel 9
     * the last, while 0, negatives and 10 or more give an empty string.
     */
    private String getSNSChannel(int channel) {
        String name[] = {"新浪微博", "QQ空间", "人人网", "网易微博", "腾讯微博", "微信", "朋友圈", "QQ好友", "手机通讯录"};
        if (channel < 1 || channel > name.length) {
            return "";
        } else {
            return "你的" + name[channel - 1] + "好友";
        }
    }

    @Override
    public void free() {
        // Clears the shared list, which also empties thirdsUserList.users once the two are
        // aliased.
        usersSNS.clear();
    }
}
