/*
 * Shows and changes the follow relationship between the signed-in user and one ThirdUser through
 * three tappable areas plus a loading bar. setUser turns the user's relationship code into a
 * FRIENDSHIP state, and update posts a runnable to the main thread that shows the matching button
 * and area and hides the rest. A tap switches to the loading state, cancels any request held in
 * the same field and starts a follow or unfollow request. Its callbacks rewrite the code on
 * success, call setUser again to redraw, and post the optional listener for that area. Views are
 * looked up in onFinishInflate, and onDetachedFromWindow cancels held requests and queued posts.
 */
package com.cyveren.yummydiary.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.ThirdUsers.ThirdUser;

public class ThirdFriendshipWidget extends RelativeLayout {

    /**
     * Kept from the last setUser call; passed to SocialHelper after a follow and back into setUser
     * from the request callbacks.
     */
    private Activity activityContext;

    /**
     * Bound to the main looper, so its posts run on the UI thread whatever thread calls update or
     * the request callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A new request in either field first cancels the one held there, and detaching cancels both.
     */
    private Protocol followUserProtocol, unfollowUserProtocol;

    /**
     * update toggles each btn view between VISIBLE and INVISIBLE, so it keeps its space, and each
     * view area, which carries the click listener, between VISIBLE and GONE.
     */
    private View btnAddfollow, btnFollowed, btnTogether;
    private View viewAddfollow, viewFollowed, viewTogether;

    private ProgressBar loadingBar;

    public ThirdFriendshipWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // update dereferences all seven views found here, so setUser must come after inflation has
        // finished.
        try {
            loadingBar = (ProgressBar) this.findViewById(R.id.friendship_loading);

            btnAddfollow = this.findViewById(R.id.friendship_btn_addfollow);
            btnFollowed = this.findViewById(R.id.friendship_btn_followed);
            btnTogether = this.findViewById(R.id.friendship_btn_together);

            viewAddfollow = this.findViewById(R.id.friendship_view_addfollow);
            viewFollowed = this.findViewById(R.id.friendship_view_followed);
            viewTogether = this.findViewById(R.id.friendship_view_together);

            // Only the view areas get click listeners; none are set on the btn views here.
            viewAddfollow.setOnClickListener(new AddFollowClickListener());
            viewFollowed.setOnClickListener(new UnfollowClickListener());
            viewTogether.setOnClickListener(new TogetherfollowClickListener());

        } catch (Exception e) {
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (unfollowUserProtocol != null) {
            unfollowUserProtocol.cancel();
            unfollowUserProtocol = null;
        }
        if (followUserProtocol != null) {
            followUserProtocol.cancel();
            followUserProtocol = null;
        }

        // Drops visibility updates and listener calls already queued on the handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * View states for update; LOADING is set only by the click listeners, and the others come from
     * setUser.
     */
    public final static int FRIENDSHIP_LOADING = 0;
    public final static int FRIENDSHIP_UNFOLLOW = 1;
    public final static int FRIENDSHIP_FOLLOWED = 2;
    public final static int FRIENDSHIP_TOGETHER = 3;
    public final static int FRIENDSHIP_MYSELF = 4;

    /**
     * Read by the runnable when it runs, not when it is posted, so several queued updates all show
     * the latest state.
     */
    private int relationshipId;

    private ThirdUser user;

    public void setUser(final Activity activity, final ThirdUser u) {

        activityContext = activity;
        user = u;

        // Codes 0 and 2 both show the add-follow area, 1 the followed area and 3 the together
        // area; any other code, such as -1 or 4, hides all three areas and the loading bar.
        if (u.relationship == 0 || u.relationship == 2)
            relationshipId = FRIENDSHIP_UNFOLLOW;
        else if (u.relationship == 1)
            relationshipId = FRIENDSHIP_FOLLOWED;
        else if (u.relationship == 3)
            relationshipId = FRIENDSHIP_TOGETHER;
        else
            relationshipId = FRIENDSHIP_MYSELF;

        update();
    }

    private void update() {
        // A state outside the five constants matches no branch and leaves every view as it was.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (relationshipId == FRIENDSHIP_LOADING) {
                    loadingBar.setVisibility(View.VISIBLE);

                    btnAddfollow.setVisibility(View.INVISIBLE);
                    btnFollowed.setVisibility(View.INVISIBLE);
                    btnTogether.setVisibility(View.INVISIBLE);

                    viewAddfollow.setVisibility(View.GONE);
                    viewFollowed.setVisibility(View.GONE);
                    viewTogether.setVisibility(View.GONE);

                } else if (relationshipId == FRIENDSHIP_UNFOLLOW) {
                    loadingBar.setVisibility(View.INVISIBLE);

                    btnAddfollow.setVisibility(View.VISIBLE);
                    btnFollowed.setVisibility(View.INVISIBLE);
                    btnTogether.setVisibility(View.INVISIBLE);

                    viewAddfollow.setVisibility(View.VISIBLE);
                    viewFollowed.setVisibility(View.GONE);
                    viewTogether.setVisibility(View.GONE);

                } else if (relationshipId == FRIENDSHIP_FOLLOWED) {
                    loadingBar.setVisibility(View.INVISIBLE);

                    btnAddfollow.setVisibility(View.INVISIBLE);
                    btnFollowed.setVisibility(View.VISIBLE);
                    btnTogether.setVisibility(View.INVISIBLE);

                    viewAddfollow.setVisibility(View.GONE);
                    viewFollowed.setVisibility(View.VISIBLE);
                    viewTogether.setVisibility(View.GONE);

                } else if (relationshipId == FRIENDSHIP_TOGETHER) {
                    loadingBar.setVisibility(View.INVISIBLE);

                    btnAddfollow.setVisibility(View.INVISIBLE);
                    btnFollowed.setVisibility(View.INVISIBLE);
                    btnTogether.setVisibility(View.VISIBLE);

                    viewAddfollow.setVisibility(View.GONE);
                    viewFollowed.setVisibility(View.GONE);
                    viewTogether.setVisibility(View.VISIBLE);

                } else if (relationshipId == FRIENDSHIP_MYSELF) {
                    loadingBar.setVisibility(View.INVISIBLE);

                    btnAddfollow.setVisibility(View.INVISIBLE);
                    btnFollowed.setVisibility(View.INVISIBLE);
                    btnTogether.setVisibility(View.INVISIBLE);

                    viewAddfollow.setVisibility(View.GONE);
                    viewFollowed.setVisibility(View.GONE);
                    viewTogether.setVisibility(View.GONE);

                }
            }
        });
    }

    private class AddFollowClickListener implements OnClickListener, OnTouchListener {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return false;
        }

        public void onClick(View v) {

            // All three areas go GONE while loading, so none can be tapped again until the request
            // ends.
            relationshipId = FRIENDSHIP_LOADING;
            update();

            // Cancels a follow request still held from an earlier tap before the new one takes its
            // place.
            if (followUserProtocol != null) {
                followUserProtocol.cancel();
                followUserProtocol = null;
            }

            // Uses the signed-in user id from UserInfo and the target id from the ThirdUser given
            // to setUser, so setUser must have run first.
            followUserProtocol = WebAPI.getDoFollow(getContext(),
                    UserInfo.getInstance(getContext()).userid, user.user.user_id);
            followUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean bean) {
                    // Follow success moves 0 to 1 and 2 to 3; other codes stay as they are, and
                    // setUser then redraws from the new code.
                    if (user.relationship == 0)
                        user.relationship = 1;
                    else if (user.relationship == 2)
                        user.relationship = 3;

                    setUser(activityContext, user);

                    // setUser posted its update first and the handler runs posts in order, so the
                    // listener sees the widget already redrawn.
                    if (addFollowListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {

                                    addFollowListener.onSuccess(user);

                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }

                    // Called directly in the callback, not posted to the handler.
                    SocialHelper.syncFollowUser(activityContext, user);
                }

                @Override
                public void onException(Exception e) {
                    // On failure the relationship code is untouched, so setUser restores the state
                    // shown before the tap.
                    setUser(activityContext, user);

                    if (addFollowListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    addFollowListener.onFailed();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    private class UnfollowClickListener implements OnClickListener, OnTouchListener {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return false;
        }

        public void onClick(View v) {

            relationshipId = FRIENDSHIP_LOADING;
            update();

            if (unfollowUserProtocol != null) {
                unfollowUserProtocol.cancel();
                unfollowUserProtocol = null;
            }

            unfollowUserProtocol = WebAPI.getDoUnfollow(getContext(),
                    UserInfo.getInstance(getContext()).userid, user.user.user_id);
            unfollowUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean bean) {
                    // Unfollow success resets the code to 0, which setUser shows as the add-follow
                    // state.
                    user.relationship = 0;
                    setUser(activityContext, user);
                    if (unfollowListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    unfollowListener.onSuccess(user);
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onException(Exception e) {
                    setUser(activityContext, user);

                    if (unfollowListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    unfollowListener.onFailed();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Sends the same unfollow request as UnfollowClickListener and shares its field, so a tap here
     * cancels an unfollow still held from the followed area, and the other way round.
     */
    private class TogetherfollowClickListener implements OnClickListener, OnTouchListener {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return false;
        }

        public void onClick(View v) {

            relationshipId = FRIENDSHIP_LOADING;
            update();

            if (unfollowUserProtocol != null) {
                unfollowUserProtocol.cancel();
                unfollowUserProtocol = null;
            }

            unfollowUserProtocol = WebAPI.getDoUnfollow(getContext(),
                    UserInfo.getInstance(getContext()).userid, user.user.user_id);
            unfollowUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean bean) {
                    // After an unfollow from the together state the code becomes 2, which shows
                    // the add-follow area; a later follow then moves it to 3.
                    user.relationship = 2;
                    setUser(activityContext, user);
                    if (togetherListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    togetherListener.onSuccess(user);
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onException(Exception e) {
                    setUser(activityContext, user);

                    if (togetherListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    togetherListener.onFailed();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Each listener is optional and runs on the main thread after its request succeeds or fails;
     * exceptions it throws are logged, not rethrown.
     */
    private AddFollowListener addFollowListener;

    private UnfollowListener unfollowListener;

    private TogetherListener togetherListener;

    /**
     * onSuccess receives the same ThirdUser object given to setUser, with its relationship code
     * already updated.
     */
    private interface RequestListener {
        void onSuccess(ThirdUser friend);

        void onFailed();
    }

    public interface AddFollowListener extends RequestListener {}

    public void setAddFollowListener(AddFollowListener l) {
        this.addFollowListener = l;
    }

    public interface UnfollowListener extends RequestListener {}

    public void setUnfollowListener(UnfollowListener l) {
        this.unfollowListener = l;
    }

    public interface TogetherListener extends RequestListener {}

    public void setTogetherListener(TogetherListener l) {
        this.togetherListener = l;
    }
}
