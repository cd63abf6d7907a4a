/*
 * Shows a follow, followed or mutual-follow button for one user and sends follow or unfollow
 * requests when the buttons are clicked. setUser maps the user's relationship code to a display
 * state, and update draws that state on the UI thread through the bound activity. A follow click
 * first checks login and opens the login screen if nobody is logged in. Otherwise each click shows
 * the loading bar and sends a WebAPI request. On reply it writes the new code into the bound user,
 * rebinds it and calls the matching listener.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyveren.lib.net.Protocol;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.LoginActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Users;

/**
 * Widget用于关注/取消关注
 */
public class FriendshipWidget2 extends RelativeLayout {
    /**
     * Display states stored in relationshipId, separate from the server codes that setUser maps
     * onto them. The field starts at 0, the loading state, until setUser runs.
     */
    public final static int FRIENDSHIP_LOADING = 0;
    public final static int FRIENDSHIP_UNFOLLOW = 1;
    public final static int FRIENDSHIP_FOLLOWED = 2;
    public final static int FRIENDSHIP_TOGETHER = 3;
    public final static int FRIENDSHIP_MYSELF = 4;
    /**
     * Drawn like UNFOLLOW, so a user with code -1 sees the add-follow button; clicking it then
     * opens login if nobody is logged in.
     */
    public final static int FRIENDSHIP_UNLOGIN = -1;
    private ProgressBar loadingBar;

    /**
     * Each button is both the visible state and the click target, so setting it INVISIBLE also
     * stops its clicks while its space stays reserved.
     */
    private RelativeLayout btnAddfollow;
    private RelativeLayout btnFollowed;
    private RelativeLayout btnTogether;

    /**
     * Set by setUser; update reaches the UI thread through it, so nothing is drawn until setUser
     * has been called.
     */
    private BaseActivity activityContext;
    private Users.UserBasic user;
    private int relationshipId;
    private AddFollowListener addFollowListener;
    private UnfollowListener unfollowListener;
    private TogetherListener togetherListener;

    public FriendshipWidget2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            loadingBar = (ProgressBar) findViewById(R.id.friendship_loading);
            btnAddfollow = (RelativeLayout) findViewById(R.id.friendship_btn_addfollow);
            btnFollowed = (RelativeLayout) findViewById(R.id.friendship_btn_followed);
            btnTogether = (RelativeLayout) findViewById(R.id.friendship_btn_together);

            btnAddfollow.setOnClickListener(new AddFollowClickListener());
            btnFollowed.setOnClickListener(new UnfollowClickListener());
            btnTogether.setOnClickListener(new TogetherfollowClickListener());
        } catch (Exception e) {
        }
    }


    private interface RequestListener {

        void onSuccess(Users.UserBasic user);

        void onFailed();

    }

    public interface AddFollowListener extends RequestListener {

    }

    public interface UnfollowListener extends RequestListener {

    }

    public interface TogetherListener extends RequestListener {

    }

    /**
     * 0 and 2 give UNFOLLOW, 1 gives FOLLOWED, 3 gives TOGETHER, -1 gives UNLOGIN and any other
     * value gives MYSELF. For example, code 3 shows only the together button.
     */
    public void setUser(BaseActivity activity, Users.UserBasic user) {
        this.activityContext = activity;
        this.user = user;
        if (user.relationship == 0 || user.relationship == 2) {//未关注
            relationshipId = FRIENDSHIP_UNFOLLOW;
        } else if (user.relationship == 1) {
            relationshipId = FRIENDSHIP_FOLLOWED;
        } else if (user.relationship == 3) {
            relationshipId = FRIENDSHIP_TOGETHER;
        } else if (user.relationship == -1) {
            relationshipId = FRIENDSHIP_UNLOGIN;
        } else {
            relationshipId = FRIENDSHIP_MYSELF;
        }
        update();
    }

    private void update() {
        try {
            // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
            // otherwise, so it draws whichever state is current when it runs.
            activityContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (relationshipId == FRIENDSHIP_LOADING) {//加载过度时
                        loadingBar.setVisibility(VISIBLE);
                        btnAddfollow.setVisibility(INVISIBLE);
                        btnFollowed.setVisibility(INVISIBLE);
                        btnTogether.setVisibility(INVISIBLE);
                    } else if (relationshipId == FRIENDSHIP_UNFOLLOW || relationshipId == FRIENDSHIP_UNLOGIN) {//未关注
                        loadingBar.setVisibility(INVISIBLE);
                        btnAddfollow.setVisibility(VISIBLE);
                        btnFollowed.setVisibility(INVISIBLE);
                        btnTogether.setVisibility(INVISIBLE);
                    } else if (relationshipId == FRIENDSHIP_FOLLOWED) {//已经关注
                        loadingBar.setVisibility(INVISIBLE);
                        btnAddfollow.setVisibility(INVISIBLE);
                        btnFollowed.setVisibility(VISIBLE);
                        btnTogether.setVisibility(INVISIBLE);
                    } else if (relationshipId == FRIENDSHIP_TOGETHER) {//互相关注
                        loadingBar.setVisibility(INVISIBLE);
                        btnAddfollow.setVisibility(INVISIBLE);
                        btnFollowed.setVisibility(INVISIBLE);
                        btnTogether.setVisibility(VISIBLE);
                    } else if (relationshipId == FRIENDSHIP_MYSELF) {

                        loadingBar.setVisibility(INVISIBLE);
                        btnAddfollow.setVisibility(INVISIBLE);
                        btnFollowed.setVisibility(INVISIBLE);
                        btnTogether.setVisibility(INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public void setAddFollowListener(AddFollowListener addFollowListener) {
        this.addFollowListener = addFollowListener;
    }

    public void setUnfollowListener(UnfollowListener unfollowListener) {
        this.unfollowListener = unfollowListener;
    }

    public void setTogetherListener(TogetherListener togetherListener) {
        this.togetherListener = togetherListener;
    }

    //关注
    private class AddFollowClickListener implements OnClickListener, OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {
            //未登录则出现登录界面
            if (!UserInfo.getInstance(activityContext).hasLogin()) {
                Intent i = new Intent(App.app, LoginActivity.class);
                BaseActivity.current.startActivity(i);
            } else {
                relationshipId = FRIENDSHIP_LOADING;
                update();
                if (user != null) {
                    WebAPI.getDoFollow(getContext(), UserInfo.getInstance(getContext()).userid,
                            user.user_id).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                        @Override
                        public void onResult(Bean arg0) {
                            // A follow turns 0, or -1 set while logged out, into 1 and 2 into 3.
                            // Other codes stay unchanged.
                            if (user.relationship == 0 || user.relationship == -1) {
                                user.relationship = 1;
                            } else if (user.relationship == 2) {
                                user.relationship = 3;
                            }
                            // Rebinding replaces the loading state with the one derived from the
                            // new code; for example, 2 becomes 3 and shows the together button.
                            setUser(activityContext, user);

                            // Listener calls run directly on the thread that delivers the reply;
                            // only the redraw goes through runOnUiThread.
                            if (addFollowListener != null) {
                                addFollowListener.onSuccess(user);
                            }
                            
                            // Runs after the listener, with the already updated user.
                            SocialHelper.syncFollowUser(activityContext, user);
                        }

                        @Override
                        public void onException(Exception arg0) {
                            // The code is unchanged on failure, so this redraws the state that was
                            // shown before the click.
                            setUser(activityContext, user);
                            if (addFollowListener != null) {
                                addFollowListener.onFailed();

                            }
                        }
                    });
                }
            }
        }
    }

    //取消关注
    private class UnfollowClickListener implements OnClickListener, OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {

            relationshipId = FRIENDSHIP_LOADING;
            update();
            // Unfollows the bound user for the logged-in user id; the callbacks read the user
            // field when the reply arrives.
            WebAPI.getDoUnfollow(getContext(), UserInfo.getInstance(getContext()).userid,
                    user.user_id).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean arg0) {
                    // Any code becomes 0 on success, which setUser shows as the add-follow button.
                    user.relationship = 0;
                    setUser(activityContext, user);
                    if (unfollowListener != null) {
                        unfollowListener.onSuccess(user);
                    }
                }

                @Override
                public void onException(Exception arg0) {
                    setUser(activityContext, user);
                    if (unfollowListener != null) {
                        unfollowListener.onFailed();
                    }
                }
            });
        }
    }

    //互相关注时取消关注
    private class TogetherfollowClickListener implements OnClickListener, OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {

            relationshipId = FRIENDSHIP_LOADING;
            update();

            // Sends the same unfollow request as the followed button, but the reply handling below
            // sets a different code.
            WebAPI.getDoUnfollow(getContext(), UserInfo.getInstance(getContext()).userid,
                    user.user_id).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean arg0) {
                    // The other user still follows after our side is removed, so the code becomes
                    // 2, which is shown as the add-follow button; following again turns it into 3.
                    user.relationship = 2;
                    setUser(activityContext, user);
                    if (togetherListener != null) {
                        togetherListener.onSuccess(user);
                    }
                }

                @Override
                public void onException(Exception arg0) {
                    setUser(activityContext, user);
                    if (togetherListener != null) {
                        togetherListener.onFailed();
                    }
                }
            });
        }
    }
}
