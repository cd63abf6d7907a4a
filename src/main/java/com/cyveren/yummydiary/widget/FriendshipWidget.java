/*
 * Shows a follow button for one user and sends follow or unfollow requests when its views are
 * clicked. setUser turns the user's relationship code into one of five display states held in
 * relationshipId. update then posts a Runnable to the main looper that shows the matching button
 * and clickable view and hides the rest. Each click switches to the loading state and starts a
 * request through WebAPI; on reply it writes the new code into the clicked user, rebinds that user
 * if it is still shown, and reports to a listener on the main thread. Detaching cancels pending
 * requests and drops queued posts.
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
import com.cyveren.yummydiary.bean.Users;

public class FriendshipWidget extends RelativeLayout {
    /**
     * Display states kept in relationshipId, separate from the server relationship codes that
     * setUser maps onto them. The field starts at 0, the loading state, but nothing is drawn until
     * setUser calls update.
     */
    public final static int FRIENDSHIP_LOADING = 0;
    public final static int FRIENDSHIP_UNFOLLOW = 1;
    public final static int FRIENDSHIP_FOLLOWED = 2;
    public final static int FRIENDSHIP_TOGETHER = 3;
    public final static int FRIENDSHIP_MYSELF = 4;

    private ProgressBar loadingBar;

    /**
     * These views only change visibility; clicks are taken by the matching view fields that
     * onFinishInflate wires up.
     */
    private View btnAddfollow;
    private View btnFollowed;
    private View btnTogether;

    /**
     * The request in flight for each kind, kept so a repeated click or a detach can cancel it. The
     * together click also stores its unfollow request in unfollowUserProtocol, so it and a plain
     * unfollow click cancel each other's pending request.
     */
    private Protocol followUserProtocol;
    private Protocol unfollowUserProtocol;
    /**
     * Bound to the main looper, so update and the listener calls run on the UI thread whatever
     * thread delivers the request callbacks; onDetachedFromWindow clears its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Activity activityContext;
    /**
     * The user currently shown; request callbacks compare the user they captured with this field
     * by identity before redrawing.
     */
    private Users.UserBasic user;
    private int relationshipId;
    private AddFollowListener addFollowListener;
    private UnfollowListener unfollowListener;
    private TogetherListener togetherListener;

    public FriendshipWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clickable counterparts of the btn views. update toggles them between VISIBLE and GONE, while
     * the btn views go INVISIBLE and so keep their layout space.
     */
    private View viewAddfollow;
    private View viewFollowed;
    private View viewTogether;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            loadingBar = (ProgressBar) findViewById(R.id.friendship_loading);
            btnAddfollow = findViewById(R.id.friendship_btn_addfollow);
            btnFollowed = findViewById(R.id.friendship_btn_followed);
            btnTogether = findViewById(R.id.friendship_btn_together);

            viewAddfollow = findViewById(R.id.friendship_view_addfollow);
            viewFollowed = findViewById(R.id.friendship_view_followed);
            viewTogether = findViewById(R.id.friendship_view_together);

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
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The three public listener types share onSuccess and onFailed, and each is called only by its
     * own click handler; onSuccess receives the user object with its relationship code already
     * updated.
     */
    public interface AddFollowListener extends RequestListener {

    }

    public interface UnfollowListener extends RequestListener {

    }

    public interface TogetherListener extends RequestListener {

    }

    /**
     * Maps the relationship code: 0 and 2 give UNFOLLOW, 1 gives FOLLOWED, 3 gives TOGETHER, and
     * any other value gives MYSELF. For example, a user with code 2 shows the add-follow pair.
     * user must not be null, since its code is read at once.
     */
    public void setUser(Activity activity, Users.UserBasic user) {
        this.activityContext = activity;
        this.user = user;
        if (user.relationship == 0 || user.relationship == 2) {
            relationshipId = FRIENDSHIP_UNFOLLOW;
        } else if (user.relationship == 1) {
            relationshipId = FRIENDSHIP_FOLLOWED;
        } else if (user.relationship == 3) {
            relationshipId = FRIENDSHIP_TOGETHER;
        } else {
            relationshipId = FRIENDSHIP_MYSELF;
        }
        update();
    }

    private void update() {
        // The Runnable reads relationshipId when it runs, not when it is posted, so if several
        // updates queue up each one draws the latest state. The three relationship states each
        // show exactly one button/view pair, loading shows only the progress bar, and MYSELF hides
        // everything.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (relationshipId == FRIENDSHIP_LOADING) {
                    loadingBar.setVisibility(VISIBLE);
                    btnAddfollow.setVisibility(INVISIBLE);
                    btnFollowed.setVisibility(INVISIBLE);
                    btnTogether.setVisibility(INVISIBLE);
                    viewAddfollow.setVisibility(GONE);
                    viewFollowed.setVisibility(GONE);
                    viewTogether.setVisibility(GONE);
                } else if (relationshipId == FRIENDSHIP_UNFOLLOW) {
                    loadingBar.setVisibility(INVISIBLE);
                    btnAddfollow.setVisibility(VISIBLE);
                    btnFollowed.setVisibility(INVISIBLE);
                    btnTogether.setVisibility(INVISIBLE);
                    viewAddfollow.setVisibility(VISIBLE);
                    viewFollowed.setVisibility(GONE);
                    viewTogether.setVisibility(GONE);
                } else if (relationshipId == FRIENDSHIP_FOLLOWED) {
                    loadingBar.setVisibility(INVISIBLE);
                    btnAddfollow.setVisibility(INVISIBLE);
                    btnFollowed.setVisibility(VISIBLE);
                    btnTogether.setVisibility(INVISIBLE);
                    viewAddfollow.setVisibility(GONE);
                    viewFollowed.setVisibility(VISIBLE);
                    viewTogether.setVisibility(GONE);
                } else if (relationshipId == FRIENDSHIP_TOGETHER) {
                    loadingBar.setVisibility(INVISIBLE);
                    btnAddfollow.setVisibility(INVISIBLE);
                    btnFollowed.setVisibility(INVISIBLE);
                    btnTogether.setVisibility(VISIBLE);
                    viewAddfollow.setVisibility(GONE);
                    viewFollowed.setVisibility(GONE);
                    viewTogether.setVisibility(VISIBLE);
                } else if (relationshipId == FRIENDSHIP_MYSELF) {
                    loadingBar.setVisibility(INVISIBLE);
                    btnAddfollow.setVisibility(INVISIBLE);
                    btnFollowed.setVisibility(INVISIBLE);
                    btnTogether.setVisibility(INVISIBLE);
                    viewAddfollow.setVisibility(GONE);
                    viewFollowed.setVisibility(GONE);
                    viewTogether.setVisibility(GONE);
                }
            }
        });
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

    private class AddFollowClickListener implements OnClickListener, OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {
            // Loading is drawn before the request starts, which sets the follow view to GONE so it
            // takes no further clicks until a reply or a setUser call redraws.
            relationshipId = FRIENDSHIP_LOADING;
            update();
            // A leftover follow request is cancelled so only the newest one can report back.
            if (followUserProtocol != null) {
                followUserProtocol.cancel();
                followUserProtocol = null;
            }
            // The callbacks act on the user clicked, even if the widget is rebound meanwhile.
            final Users.UserBasic target = user;
            // Follows the target on behalf of the user id that UserInfo holds for the logged-in
            // account.
            followUserProtocol = WebAPI.getDoFollow(getContext(), UserInfo.getInstance(getContext()).userid,
                    target.user_id);
            followUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean arg0) {
                    // Following adds our side, so 0 becomes 1 and 2 becomes 3; other codes, such
                    // as 1 for already followed, stay as they are.
                    if (target.relationship == 0) {
                        target.relationship = 1;
                    } else if (target.relationship == 2) {
                        target.relationship = 3;
                    }
                    // Redraws only if the widget still shows this same object; setUser re-derives
                    // the state and so replaces LOADING.
                    if (target == user) {
                        setUser(activityContext, target);
                    }
                    // The listener field is read when the reply comes, so whichever listener is
                    // set at that moment is called; an exception it throws is logged and goes no
                    // further.
                    if (addFollowListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    addFollowListener.onSuccess(target);
                                } catch (Exception e) {
                                    Logger.w(e);
                                }

                            }
                        });

                    }
                    // Runs on the thread that delivers the reply, right after the listener call
                    // has been posted but not necessarily run.
                    SocialHelper.syncFollowUser(activityContext, target);
                }

                @Override
                public void onException(Exception arg0) {
                    // On failure the code is left unchanged, so rebinding restores the state that
                    // was shown before the click.
                    if (target == user) {
                        setUser(activityContext, target);
                    }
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
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {

            // Same loading, cancel and capture steps as the follow click, using the unfollow
            // request field.
            relationshipId = FRIENDSHIP_LOADING;
            update();
            if (unfollowUserProtocol != null) {
                unfollowUserProtocol.cancel();
                unfollowUserProtocol = null;
            }
            final Users.UserBasic target = user;
            unfollowUserProtocol = WebAPI.getDoUnfollow(getContext(), UserInfo.getInstance(getContext()).userid,
                    target.user_id);
            unfollowUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean arg0) {
                    // Any code becomes 0 on success, which setUser shows as the add-follow pair.
                    target.relationship = 0;
                    if (target == user) {
                        setUser(activityContext, target);
                    }
                    if (unfollowListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    unfollowListener.onSuccess(target);
                                } catch (Exception e) {
                                    Logger.w(e);
                                }

                            }
                        });

                    }
                }

                @Override
                public void onException(Exception arg0) {
                    if (target == user) {
                        setUser(activityContext, target);
                    }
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
     * Handles clicks on the mutual-follow view by sending an unfollow request for the bound user.
     */
    private class TogetherfollowClickListener implements OnClickListener, OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onClick(View v) {

            relationshipId = FRIENDSHIP_LOADING;
            update();
            // This shares unfollowUserProtocol with UnfollowClickListener, so starting here also
            // cancels a pending plain unfollow request.
            if (unfollowUserProtocol != null) {
                unfollowUserProtocol.cancel();
                unfollowUserProtocol = null;
            }
            final Users.UserBasic target = user;
            unfollowUserProtocol = WebAPI.getDoUnfollow(getContext(), UserInfo.getInstance(getContext()).userid,
                    target.user_id);
            unfollowUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

                @Override
                public void onResult(Bean arg0) {
                    // After our side of a mutual follow is removed the other user still follows,
                    // so the code becomes 2; setUser shows 2 as the add-follow pair, and a later
                    // follow turns it back into 3.
                    target.relationship = 2;
                    if (target == user) {
                        setUser(activityContext, target);
                    }
                    if (togetherListener != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    togetherListener.onSuccess(target);
                                } catch (Exception e) {
                                    Logger.w(e);
                                }

                            }
                        });

                    }
                }

                @Override
                public void onException(Exception arg0) {
                    if (target == user) {
                        setUser(activityContext, target);
                    }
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
     * Declares the two callbacks that the three public listener interfaces inherit; onFailed
     * carries no detail about the error.
     */
    private interface RequestListener {

        void onSuccess(Users.UserBasic user);

        void onFailed();

    }
}
