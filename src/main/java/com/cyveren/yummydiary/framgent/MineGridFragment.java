package com.cyveren.yummydiary.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.user.UserInfo;
import com.cyveren.yummydiary.AddFriendActivity;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.DayWelcomeListActivity;
import com.cyveren.yummydiary.DraftActivity;
import com.cyveren.yummydiary.FeedbackActivity;
import com.cyveren.yummydiary.MessageActivity;
import com.cyveren.yummydiary.MineInfoActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RecommendAppsActivity;
import com.cyveren.yummydiary.SettingActivity;
import com.cyveren.yummydiary.WeekDaRenActivity;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.UnreadMessagesBean;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;
import com.cyveren.yummydiary.repository.MessageRepository;

import java.util.ArrayList;

/**
 * Header with the user's nick, photo and verification mark above a fixed twelve-cell grid of entry
 * points. Both are refreshed on resume and whenever the hidden state changes.
 */
public class MineGridFragment extends Fragment {
    private GridView gridView;
    private BaseAdapter listAdapter;

    private TextView mineInfoName;
    private ImageView mineInfoImage;
    private TextView mineMessageNum;
    private TextView mineDraftNum;
    private ImageView userPhotoImageMark;
    private DiaryImageViewHolder holder;
    /**
     * Created on the thread that builds the fragment. updateMessage and setMessageBean post
     * through it, so their view updates run on that thread's looper.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the layout's root are not applied against
        // the container.
        return inflater.inflate(R.layout.a_mine_gridview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout addFriendLayout = (LinearLayout) view.findViewById(R.id.mine_add_friend_layout);
        addFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity().getApplicationContext(), AddFriendActivity.class));
            }
        });
        LinearLayout settingLayout = (LinearLayout) view.findViewById(R.id.mine_setting_layout);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity().getApplicationContext(), SettingActivity.class), 273);
            }
        });
        mineInfoName = (TextView) view.findViewById(R.id.mine_top_name);
        mineInfoImage = (ImageView) view.findViewById(R.id.mine_top_user_image);
        holder = new DiaryImageViewHolder(App.app.getApplicationContext());
        userPhotoImageMark = (ImageView) view.findViewById(R.id.mine_top_user_image_mark);
        LinearLayout mineInfoLayout = (LinearLayout) view.findViewById(R.id.mine_info_layout);
        // Same header fill as in setMessageBean; keep the two in step when either changes.
        mineInfoName.setText(UserInfo.getInstance(getActivity().getApplicationContext()).nick);
        if (!Tools.isEmptyString(UserInfo.getInstance(getActivity().getApplicationContext()).userPhoto)) {
            holder.request(mineInfoImage, R.drawable.default_user_photo,
                    UserInfo.getInstance(getActivity().getApplicationContext()).userPhoto, 70, false);
        } else {
            mineInfoImage.setImageResource(R.drawable.default_user_photo);
        }
        // Verified values other than 0, 1 and 2 leave the mark with whatever visibility and image
        // it already had.
        if (UserInfo.getInstance(getActivity().getApplicationContext()).verified == 0) {
            userPhotoImageMark.setVisibility(View.GONE);
        } else if (UserInfo.getInstance(getActivity().getApplicationContext()).verified == 1) {
            userPhotoImageMark.setVisibility(View.VISIBLE);
            userPhotoImageMark.setImageResource(R.drawable.presonal_mark);
        } else if (UserInfo.getInstance(getActivity().getApplicationContext()).verified == 2) {
            userPhotoImageMark.setVisibility(View.VISIBLE);
            userPhotoImageMark.setImageResource(R.drawable.business_mark);
        }
        mineInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), MineInfoActivity.class);
                startActivity(intent);
            }
        });
        gridView = (GridView) view.findViewById(R.id.mine_gridview);
        // The cell count is fixed at 12. Positions 0 to 2 and 10 fall through to the last branch
        // as blank, disabled cells. Every call inflates a fresh view and ignores the recycled one,
        // so listeners and badge fields are set again each time.
        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return 12;
            }

            @Override
            public View getView(final int pos, View arg1, ViewGroup arg2) {
                View view;
                view = View.inflate(getActivity().getApplicationContext(), R.layout.v_mine_gridview_item, null);
                TextView mineName = (TextView) view.findViewById(R.id.mine_name);
                ImageView mineImage = (ImageView) view.findViewById(R.id.mine_image);
                // Positions decide both content and click target, so moving an entry means
                // changing its branch here, not a data list.
                if (pos == 3) {
                    mineName.setText("7天记录达人榜");
                    mineImage.setImageResource(R.drawable.mine_gridview_week_list);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.onEvent(getActivity(), 42, 0, 1, 0, 0, "");
                            startActivity(new Intent(getActivity().getApplicationContext(), WeekDaRenActivity.class));
                        }
                    });
                } else if (pos == 4) {
                    mineName.setText("24h最火日记榜");
                    mineImage.setImageResource(R.drawable.mine_gridview_welcome_list);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.onEvent(getActivity(), 42, 0, 2, 0, 0, "");
                            Intent intent = new Intent(getActivity().getApplicationContext(), DayWelcomeListActivity.class);
                            intent.putExtra("day_type", 0);
                            startActivity(intent);
                        }
                    });
                } else if (pos == 5) {
                    mineName.setText("24h热评日记榜");
                    mineImage.setImageResource(R.drawable.mine_gridview_hot_list);
                    // Cells 5, 8 and 11 hide their divider line; the others keep it.
                    view.findViewById(R.id.mine_gridview_line).setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.onEvent(getActivity(), 42, 0, 3, 0, 0, "");
                            Intent intent = new Intent(getActivity().getApplicationContext(), DayWelcomeListActivity.class);
                            intent.putExtra("day_type", 1);
                            startActivity(intent);
                        }
                    });
                } else if (pos == 6) {
                    // updateMessage writes to this field. It is only set once the grid has built
                    // cell 6, so updates that come earlier end up in that method's empty catch.
                    mineMessageNum = (TextView) view.findViewById(R.id.mine_message_num);
                    mineName.setText("消息提醒");
                    mineImage.setImageResource(R.drawable.mine_gridview_message);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.onEvent(getActivity(), 42, 0, 4, 0, 0, "");
                            Intent intent = new Intent(getActivity().getApplicationContext(), MessageActivity.class);
                            startActivity(intent);
                            // The badge is hidden on tap straight away. The next updateMessage
                            // shows it again if the bean is still non-null.
                            mineMessageNum.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (pos == 7) {
                    // The draft cell uses the same mine_message_num view as its own counter, read
                    // from this cell's layout.
                    mineDraftNum = (TextView) view.findViewById(R.id.mine_message_num);
                    mineName.setText("草稿箱");
                    mineImage.setImageResource(R.drawable.mine_gridview_draft);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity().getApplicationContext(), DraftActivity.class));
                            mineDraftNum.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (pos == 8) {
                    mineName.setText("意见反馈");
                    mineImage.setImageResource(R.drawable.mine_gridview_feedback);
                    view.findViewById(R.id.mine_gridview_line).setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity().getApplicationContext(), FeedbackActivity.class));
                        }
                    });
                } else if(pos == 9){
                    // When App.hideOtherExchanges is set, cell 9 is blanked and given no click
                    // listener. When it is clear, visibility is restored explicitly.
                    if(App.hideOtherExchanges){
                        mineName.setVisibility(View.INVISIBLE);
                        mineImage.setVisibility(View.INVISIBLE);
                        view.setBackgroundResource(R.color.bg_normal);
                    }else {
                        mineName.setVisibility(View.VISIBLE);
                        mineImage.setVisibility(View.VISIBLE);

                        mineName.setText("推荐应用");
                        mineImage.setImageResource(R.drawable.mine_gridview_recommend);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(getActivity().getApplicationContext(), RecommendAppsActivity.class));
                            }
                        });
                    }
                } else if (pos == 11) {
                    view.findViewById(R.id.mine_gridview_line).setVisibility(View.GONE);
                    view.setBackgroundResource(R.color.bg_normal);
                    // Disabled cells take no clicks; only the listeners set on the entry cells
                    // open screens.
                    view.setEnabled(false);
                } else {
                    view.setBackgroundResource(R.color.bg_normal);
                    view.setEnabled(false);
                }
                return view;
            }

            @Override
            public Object getItem(int arg0) {
                // No item or id is exposed. Clicks are handled by each cell's own listener, not by
                // the grid.
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }
        };
        gridView.setVisibility(View.VISIBLE);
        gridView.setAdapter(listAdapter);
    }

    /**
     * Posted, so it can be called from any thread. A null bean hides the message badge. Any
     * non-null bean shows unread_count as is, 0 included. The draft count is read fresh from the
     * repository: a null list leaves the draft badge unchanged, and an empty one hides it. Any
     * exception inside is discarded.
     */
    public void updateMessage(final UnreadMessagesBean unreadMessagesBean) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (unreadMessagesBean != null) {
                        mineMessageNum.setText(unreadMessagesBean.unread_count + "");
                        mineMessageNum.setVisibility(View.VISIBLE);
                    } else {
                        mineMessageNum.setVisibility(View.INVISIBLE);
                    }
                    ArrayList<Diaries.Diary> drafts = DiaryDraftShowRepository.getInstance(App.app).getDrafts();
                    if (drafts != null) {
                        int draftsCount = drafts.size();
                        if (draftsCount > 0) {
                            mineDraftNum.setText(draftsCount + "");
                            mineDraftNum.setVisibility(View.VISIBLE);
                        } else {
                            mineDraftNum.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public String getViewTitle() {
        return "个人主页";
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header and badges each time the fragment comes back to the foreground, for
        // example after returning from the info or settings screens.
        setMessageBean();
    }

    /**
     * Two-step post: the header is updated in this runnable, while updateMessage posts again. The
     * badges therefore change one loop turn after the header.
     */
    public void setMessageBean() {
        handler.post(new Runnable() {
            public void run() {
                mineInfoName.setText(UserInfo.getInstance(getActivity().getApplicationContext()).nick);
                if (!Tools.isEmptyString(UserInfo.getInstance(getActivity().getApplicationContext()).userPhoto)) {
                    holder.request(mineInfoImage, R.drawable.default_user_photo,
                            UserInfo.getInstance(getActivity().getApplicationContext()).userPhoto, 70, false);
                } else {
                    mineInfoImage.setImageResource(R.drawable.default_user_photo);
                }
                if (UserInfo.getInstance(getActivity().getApplicationContext()).verified == 0) {
                    userPhotoImageMark.setVisibility(View.GONE);
                } else if (UserInfo.getInstance(getActivity().getApplicationContext()).verified == 1) {
                    userPhotoImageMark.setVisibility(View.VISIBLE);
                    userPhotoImageMark.setImageResource(R.drawable.presonal_mark);
                } else if (UserInfo.getInstance(getActivity().getApplicationContext()).verified == 2) {
                    userPhotoImageMark.setVisibility(View.VISIBLE);
                    userPhotoImageMark.setImageResource(R.drawable.business_mark);
                }
                UnreadMessagesBean unreadMessagesBean = MessageRepository.getInstance(getActivity()
                        .getApplicationContext()).getUnreadMessageBean();
                updateMessage(unreadMessagesBean);
            }
        });
    }

    /**
     * Runs on both hide and show, so the badges are recomputed either way.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        UnreadMessagesBean unreadMessagesBean = MessageRepository.getInstance(App.app.getApplicationContext()).getUnreadMessageBean();
        updateMessage(unreadMessagesBean);
    }
}
