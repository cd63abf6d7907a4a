/*
 * Shows one restaurant's details and lets the user share it. The launching intent supplies either
 * a whole place record, shown at once in the detail list fragment, or just an id, shown with a
 * progress fragment. In both cases the full record is then fetched from the web API. A result is
 * posted back through the handler, swaps in the list fragment if needed and refreshes it. A
 * failure closes the screen only when nothing was loaded. The title-bar share button toggles a
 * full-screen popup: the Weixin targets send directly, and the others open ShareToSNSActivity with
 * the loaded record.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.framgent.ProgressBarFragment;
import com.cyveren.yummydiary.framgent.RestaurantDetailListFragment;
import com.cyveren.yummydiary.repository.UploadLocationNameHistoryRepository;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

/**
 * Holds the loaded record in locationBean, which the fetch, the share actions and the camera
 * button all read, and keeps the request and handler so free() can stop them.
 */
public class RestaurantDetailActivity1 extends BaseActivity {
    /**
     * Share kinds compared against shareType in gotoShare.
     */
    public static final int SHARE_TYPE_DIARY = 1;
    public static final int SHARE_TYPE_BUSINESS = 2;
    private RestaurantDetailListFragment fragment;
    private ProgressBarFragment progressFragment;
    private Businesses.BusinessBasic basic;
    private int locationId;
    private Businesses.Business locationBean;
    private ImageView shareBtn;
    private View popupView;
    private PopupWindow window;
    private final int MAX_HISTORIES = 3;
    /**
     * Never reassigned in this class, so gotoShare always takes the business branch.
     */
    private int shareType = SHARE_TYPE_BUSINESS;
    /**
     * Created with the activity, so it runs posted work on the activity's thread; the protocol
     * callbacks go through it before touching views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_restaurant_detail_fragment);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);

        TextView tv = (TextView) View.inflate(context, R.layout.v_title_text, null);
        tv.setText("餐厅信息");
        titleBar.addLeftView(tv);

        shareBtn = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
        shareBtn.setImageResource(R.drawable.title_share);
        titleBar.addRightView(shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the popup: a tap while it is open closes it, otherwise it opens below
                // the button.
                if (window.isShowing()) {
                    hideView();
                } else {
                    showView();
                }
            }
        });

        final ImageView addBtn = (ImageView) View.inflate(context, R.layout.v_title_btn, null);
        // Hidden here, and nothing in this class makes it visible again.
        addBtn.setVisibility(View.GONE);
        titleBar.addRightView(addBtn);
        addBtn.setImageResource(R.drawable.btn_camera_white);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the place in the upload history first, then passes it to the camera under
                // "upload_diary_position".
                addToHistory(locationBean);
                Intent intent = new Intent();
                intent.putExtra("upload_diary_position", locationBean);
                openCamera(intent);
            }
        });

        // Only the two keys below are handled; with neither, no fragment is added and the request
        // still runs with the default locationId.
        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey("diary_place")) {
            basic = (Businesses.BusinessBasic) bundle.getSerializable("diary_place");
            if (locationBean == null) {
                locationBean = new Businesses.Business();
            }
            // Copies the basic fields into a full Business so the list can render before the
            // request returns; the id is read from the copied location.
            basic.cloneTo(locationBean);
            locationId = locationBean.location.id;
            fragment = new RestaurantDetailListFragment(0);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.list_container, fragment);
            ft.commit();

            // The transaction is committed asynchronously, so the data is handed to the fragment
            // object directly rather than after it attaches.
            fragment.setRestaurantDetail(locationBean);
        } else if (bundle.containsKey("diary_place_id")) {
            locationId = bundle.getInt("diary_place_id");
            // Placeholder only; the result handler replaces it because fragment is still null on
            // this path.
            progressFragment = new ProgressBarFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.list_container, progressFragment);
            ft.commit();
        }

        initPopupView();
        // Runs on both paths, so a preloaded basic record is later overwritten by the full one.
        requestRestaurantDetail();
    }

    /**
     * The in-flight detail request, kept so a newer request or free() can cancel it.
     */
    private Protocol getLocationDetailProtocol;

    private void requestRestaurantDetail() {
        // Cancels any earlier request so only one result can arrive.
        if (getLocationDetailProtocol != null) {
            getLocationDetailProtocol.cancel();
            getLocationDetailProtocol = null;
        }
        getLocationDetailProtocol = WebAPI.getLocationDetail(context, locationId);
        getLocationDetailProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.Business.class) {

            @Override
            public void onResult(Bean bean) {
                Businesses.Business b = (Businesses.Business) bean;

                // Set before posting, so the failure path's null check sees it even if the UI
                // update has not run yet.
                locationBean = b;

                handler.post(new Runnable() {
                    public void run() {
                        // Skips all view work once the activity is being torn down.
                        if (!isDestory()) {
                            try {
                                // Null only on the id path; replace removes the progress fragment,
                                // and commitAllowingStateLoss lets the commit go through even
                                // after the state has been saved.
                                if (fragment == null) {
                                    fragment = new RestaurantDetailListFragment(0);
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.replace(R.id.list_container, fragment);
                                    ft.commitAllowingStateLoss();
                                }
                                fragment.setRestaurantDetail(locationBean);
                                // Refreshes the list 800 ms after handing it the new record.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        fragment.refresh();
                                    }
                                }, 800);

                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception ex) {
                handler.post(new Runnable() {
                    public void run() {
                        if (!isDestory()) {
                            try {
                                Common.dismissProgress();
                                // Closes only when there is nothing to show; a preloaded record or
                                // an earlier result keeps the screen open after a failed fetch.
                                if (locationBean == null) {
                                    Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        });
    }

    private void initPopupView() {
        popupView = View.inflate(context, R.layout.v_popup_view_share, null);
        // Fills the screen and is created non-focusable, so the back key reaches onKeyDown, which
        // dismisses it.
        window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        // A touch on the popup dismisses it; returning false leaves the event unconsumed.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideView();
                return false;
            }
        });
        popupView.findViewById(R.id.popup_share_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
                // share_type codes as wired here: Sina 0, QQ Weibo 1, QZone 2.
                gotoShare(0);
            }
        });
        popupView.findViewById(R.id.popup_share_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
                gotoShare(2);
            }
        });
        popupView.findViewById(R.id.popup_share_qqweibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
                gotoShare(1);
            }
        });
        popupView.findViewById(R.id.popup_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
                shareToWeixin();
            }
        });
        popupView.findViewById(R.id.popup_share_wfriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
                shareToWFriend();
            }
        });
        popupView.findViewById(R.id.popup_share_youdao_layout).setVisibility(View.GONE);
    }

    private void hideView() {
        if (window != null)
            window.dismiss();
    }

    private void showView() {
        if (window != null)
            window.showAsDropDown(shareBtn);
    }

    private void shareToWeixin() {
        if (locationBean != null && locationBean.location != null) {
            String title = locationBean.location.name;
            // The link is built from locationId, for example id 42 gives the path store/42.html.
            String url = "http://m.recipes.example/store/" + locationId + ".html";
            String content = locationBean.location.address;
            // The app icon is decoded on each share and sent as the thumbnail.
            Bitmap bitMap = BitmapFactory.decodeResource(RestaurantDetailActivity1.this.getResources(), R.drawable.icon_f);
            WXHelper.sendToWX(context, bitMap, title, url, content, null);
        }
    }

    private void shareToWFriend() {
        if (locationBean != null && locationBean.location != null) {
            String title = locationBean.location.name;
            String url = "http://m.recipes.example/store/" + locationId + ".html";
            String content = locationBean.location.address;
            Bitmap bitMap = BitmapFactory.decodeResource(RestaurantDetailActivity1.this.getResources(), R.drawable.icon_f);
            // Same content as shareToWeixin, sent through sendToPengYouQuan instead.
            WXHelper.sendToPengYouQuan(context, bitMap, title, url, content, null);
        }
    }

    private void gotoShare(int type) {
        // Does nothing until a record has loaded.
        if (locationBean != null) {
            Intent intent = new Intent(context, ShareToSNSActivity.class);
            intent.putExtra("share_type", type);
            if (shareType == SHARE_TYPE_BUSINESS) {
                intent.putExtra("business", locationBean);
            }
            startActivity(intent);
        }
    }

    /**
     * Keeps the most recent upload places, newest first, capped at MAX_HISTORIES. Example: history
     * [A,B,C] plus a new D becomes [D,A,B,C], then the last entry is dropped, leaving [D,A,B].
     */
    private void addToHistory(Businesses.BusinessBasic b) {
        if (b == null)
            return;
        ArrayList<Businesses.BusinessBasic> bs = UploadLocationNameHistoryRepository.getInstance(context).getHistories(context);
        if (bs == null) {
            bs = new ArrayList<Businesses.BusinessBasic>();
        }
        for (int i = 0; i < bs.size(); i++) {
            Businesses.BusinessBasic oldB = bs.get(i);
            if (oldB == null) {
                // A null entry ends the method without saving anything.
                return;
            }
            // Duplicates are detected by exact latitude and longitude equality, not by id; a match
            // leaves the history unchanged.
            if (oldB.location.getLat() == b.location.getLat() && oldB.location.getLon() == b.location.getLon()) {
                return;//already in history, no need to add again, return.
            }
        }
        bs.add(0, b);
        if (bs.size() > MAX_HISTORIES) {
            bs.remove(bs.size() - 1);
        }
        UploadLocationNameHistoryRepository.getInstance(getApplicationContext()).saveRecord(context, bs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only to close an open popup; otherwise it falls through to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK && window != null && window.isShowing()) {
                hideView();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void free() {
        if (locationBean != null) {
            locationBean.comments.clear();
            locationBean.diaries.clear();
        }
        if (getLocationDetailProtocol != null) {
            getLocationDetailProtocol.cancel();
            getLocationDetailProtocol = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (popupView != null) {
            unbindDrawables(popupView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // imageViewHolder is inherited from BaseActivity and is released every time the screen
        // stops.
        imageViewHolder.free();
    }

}
