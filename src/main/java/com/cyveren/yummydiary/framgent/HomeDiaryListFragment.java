/*
 * Shows one tab of a home diary feed in a pull-to-refresh list, with currIndex choosing the
 * recommended, popular or friends feed. Pages of 20 come from a Protocol built by WebAPI, and
 * request cancels the previous protocol before starting a new one. Its callbacks post to a
 * main-looper handler that merges the page into diaryList and notifies the one shared adapter. On
 * the all tab the adapter lists uploading drafts from uploadingTask ahead of the diaries, and a
 * broadcast receiver keeps those rows up to date; a second receiver confirms and deletes diaries.
 * setArguments must run before onCreate, because onCreate reads currIndex to decide whether to
 * register the login observer.
 */
package com.cyveren.yummydiary.framgent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.AddFriendActivity;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BackgroundService;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.common.LoginObserver;
import com.cyveren.yummydiary.repository.DiaryDraftShowRepository;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;
import com.cyveren.yummydiary.widget.UploadProgressBar;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HomeDiaryListFragment extends BaseFragment {

    /**
     * Page length sent with every request. A reply with fewer diaries than this is taken as the
     * last page: the footer is hidden and auto-load stays off.
     */
    private final int PAGE_SIZE = 20;
    /**
     * Tab indexes compared with currIndex. Some code compares with the literal 1, which is the
     * same value as TAB_ALL.
     */
    private final int TAB_RECOMMEND = 0;
    private final int TAB_ALL = 1;
    private final int TAB_FOLLOW = 2;
    private int scrollState = 0;
    private int lastScrollState = scrollState;

    /**
     * Protocol callbacks and delayed upload steps post here, so list data, adapter and views are
     * changed on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tab index set by setArguments. It selects the web call, the adapter layout, which receiver
     * actions are registered and whether the login observer is used.
     */
    private int currIndex;

    public PullToRefreshListView multiColumnPullToRefreshListView;

    /**
     * The loaded feed. It is null until the first result or a disk-cache hit, set back to null on
     * a reset, and shared by the adapter, both receivers and the login observer.
     */
    public Diaries diaryList;

    private NetWorkView footer;
    private LinearLayout loading;

    /**
     * The request currently kept by request(); any earlier one is cancelled and replaced before a
     * new one starts.
     */
    private Protocol getDiariesProtocol;

    private HomeFragment homeFragment;
    /**
     * Application context, assigned again in onCreate; used for inflation, WebAPI calls, toasts
     * and broadcasts.
     */
    private Context context = App.app.getApplicationContext();
    private View root;

    /**
     * Its flag gates auto-loading at the list end: request() turns it off, and only a full page
     * turns it back on.
     */
    private AutoLoadListScrollListener scrollListener;


    public void onViewPageGetItem() {
    }


    /**
     * Stores the owning HomeFragment and the tab index. Call this before onCreate, since onCreate
     * reads currIndex to register the login observer.
     */
    public void setArguments(HomeFragment homeFragment, int currIndex) {
        this.currIndex = currIndex;
        this.homeFragment = homeFragment;
    }

    /**
     * Wires the list, refresh and scroll listeners, footer and adapter to views under root. It
     * must run after root is inflated and before request(), which uses footer and scrollListener.
     */
    private void init() {

        multiColumnPullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.muti_listview);
        multiColumnPullToRefreshListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        multiColumnPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // Pull-to-refresh stays disabled until the result or exception handler calls
                // setRefreshable(true), so a second pull cannot start while this reset request
                // runs.
                multiColumnPullToRefreshListView.setRefreshable(false);
                // A pull asks for a reset, so the reply replaces the list instead of being
                // appended.
                request(true, true);
            }
        });
        // Reaching the list end loads the next page without a reset, offset by the current list
        // size.
        scrollListener = new AutoLoadListScrollListener() {
            public void request() {
                HomeDiaryListFragment.this.request(false, false);
            }
        };
        multiColumnPullToRefreshListView.setAutoLoadListScrollListener(scrollListener);

        // The footer also works as a load-more button, so tapping it after an error retries the
        // next page.
        footer = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            public void onClick(View v) {
                HomeDiaryListFragment.this.request(false, false);
            }
        });
        multiColumnPullToRefreshListView.addFooterView(footer);
        multiColumnPullToRefreshListView.setAdapter(adapter);
        root.findViewById(R.id.follow_friend_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent=new Intent(context, AddFriendActivity.class);
                startActivity(intent);
            }
        });
        loading = (LinearLayout) root.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

    }

    /**
     * Returns the id of the first non-ad diary, used as the paging anchor and as the top id. For
     * example [ad, 57, 42] gives 57; an empty or all-ad list gives 0.
     */
    private int getFirstDiaryId() {
        if (diaryList == null || diaryList.diaries.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < diaryList.diaries.size(); i++) {
            if (!diaryList.diaries.get(i).isAd())
                return diaryList.diaries.get(i).diary_id;
        }
        return 0;
    }

    /**
     * start_key is the number of diaries already held, or 0 on a reset. For example, with 40
     * loaded and reset false, the popular and friends calls get offset 40 plus the first non-ad id
     * as an anchor; with offset 0 the anchor is 0. The recommended call gets no anchor. Any index
     * other than 1 or 2 falls to recommended.
     */
    private Protocol getProtocol(boolean anlywsRequest, boolean reset) {
        int start_key = 0;
        if (!reset && diaryList != null) {
            start_key = diaryList.diaries.size();//start_key实际是一个位置参数
        }
        Protocol p;
        if (currIndex == TAB_ALL) {
            p = WebAPI.getPopularDiaries(context, anlywsRequest, start_key, PAGE_SIZE, (start_key != 0 ? getFirstDiaryId() : 0));
        }
        else if(currIndex==TAB_FOLLOW){
            p = WebAPI.getFriendsDiaries(context, anlywsRequest, start_key, PAGE_SIZE, (start_key != 0 ? getFirstDiaryId() : 0));
        }
        else {
            p = WebAPI.getRecommendedDiaries(context, anlywsRequest, start_key, PAGE_SIZE);
        }
        return p;
    }

    /**
     * Scrolls to the top, then starts the list's own refresh.
     */
    public void refreshList() {
        if (multiColumnPullToRefreshListView != null) {
            multiColumnPullToRefreshListView.setSelection(0);
            multiColumnPullToRefreshListView.refresh();
        }
    }

    /**
     * Shows footer progress, turns off auto-load, cancels the previous protocol and starts a new
     * one. reset decides whether the reply replaces or extends diaryList.
     */
    public void request(final boolean anlywsRequest, final boolean reset) {

        // Exceptions here are only logged, so a footer that is not set yet does not stop the
        // request itself.
        handler.post(new Runnable() {
            public void run() {
                try {
                    footer.setVisibility(View.VISIBLE);
                    footer.showProgress();
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });

        // Auto-load stays off while this request runs, so further scrolling cannot send a second
        // request for the same offset.
        scrollListener.setFlag(false);
        if (getDiariesProtocol != null) {
            getDiariesProtocol.cancel();
            getDiariesProtocol = null;
        }

        getDiariesProtocol = getProtocol(anlywsRequest, reset);
        getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {
            public void onResult(final Bean bean) {

                // A detached fragment drops the result without touching the list.
                if (getActivity() == null) {
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {

                        // Checked again inside the runnable because the fragment can be destroyed
                        // between the post and its run.
                        if (isDestory())
                            return;

                        // On a reset the old list object is cleared and dropped, so the reply
                        // below becomes the whole list.
                        if (reset) {
                            if (diaryList != null) {
                                diaryList.diaries.clear();
                            }
                            diaryList = null;
                        }

                        Diaries basic = (Diaries) bean;

                        try {
                            if (diaryList == null) {
                                diaryList = basic;

                            } else {
                                //最后一条相同说明是重复的一页，不再追加
                                if (diaryList.diaries.size() == 0 || basic.diaries.size() == 0 || diaryList.diaries.get(diaryList.diaries.size() - 1).diary_id != basic.diaries.get(basic.diaries.size() - 1).diary_id) {
                                    // Either list being empty always appends. For example, a list
                                    // ending in id 42 with a reply ending in 42 is skipped, while
                                    // a reply ending in 17 is appended.
                                    diaryList.diaries.addAll(basic.diaries);
                                }
                            }
                            // Exactly PAGE_SIZE or more items means another page may exist: 20
                            // shows the more-item footer and re-enables auto-load, while 12 hides
                            // the footer and leaves auto-load off.
                            if (basic.diaries.size() >= PAGE_SIZE) {
                                footer.showMoreItem();
                                scrollListener.setFlag(true);
                            } else {
                                footer.setVisibility(View.INVISIBLE);
                            }

                            if (root == null) return;
                            // Follow-tab empty state: no friends and no diaries shows the unfollow
                            // layout in place of the list. If the friends count fails parseInt,
                            // the outer catch skips every later step, including the refresh reset.
                            if (Integer.parseInt(UserInfo.getInstance(context).getUserFriendsCount()) == 0 && currIndex == TAB_FOLLOW && diaryList.diaries.size() == 0) {
                                root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.VISIBLE);
                                root.findViewById(R.id.refresh_root).setVisibility(View.GONE);
                                root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                            }
                            else {
                                root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.GONE);
                                root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                                root.findViewById(R.id.refresh_root).setVisibility(View.VISIBLE);
                            }
                            // Re-enables the pull that onRefresh disabled and ends the refresh
                            // animation.
                            multiColumnPullToRefreshListView.setRefreshable(true);
                            multiColumnPullToRefreshListView.onRefreshComplete();

                            adapter.notifyDataSetChanged();

                            if (currIndex == TAB_ALL) {
                                // The all tab clears the owner's unread count, then hands
                                // BackgroundService the first diary with an empty ad_url, or 0 if
                                // none.
                                homeFragment.showUnreadNum(0);
                                int topId = 0;
                                for (int i = 0; i < diaryList.diaries.size(); i++) {
                                    if (Tools.isEmptyString(diaryList.diaries.get(i).ad_url)) {
                                        topId = diaryList.diaries.get(i).diary_id;
                                        break;
                                    }

                                }
//设置第一条非广告日记的id
                                BackgroundService.setTopId(topId);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Logs the error, gives diaryList an empty object if it was null, then on the main
            // thread restores the footer as a retry button, re-enables pulling and applies the
            // same empty-state choice as a success.
            public void onException(final Exception e) {
                Logger.w(e);


                HashMap<String, String> map = new HashMap<String, String>();
                map.put("log", e.getMessage());

                if (getActivity() == null) {
                    return;
                }
                // diaryList is set here so that it is not null when the posted runnable below
                // reads it.
                if (diaryList == null) {
                    diaryList = new Diaries();
                }

                handler.post(new Runnable() {
                    public void run() {

                        try {
                            footer.showMoreItem();
                            multiColumnPullToRefreshListView.setRefreshable(true);
                            multiColumnPullToRefreshListView.onRefreshComplete();
                            if (Integer.parseInt( UserInfo.getInstance(context).getUserFriendsCount()) == 0 && currIndex == TAB_FOLLOW && diaryList.diaries.size() == 0) {
                                root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.VISIBLE);
                                root.findViewById(R.id.refresh_root).setVisibility(View.GONE);
                                root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                            }
                            else {
                                root.findViewById(R.id.waterfall_unfollow_layout).setVisibility(View.GONE);
                                root.findViewById(R.id.waterfall_nonearby_layout).setVisibility(View.GONE);
                                root.findViewById(R.id.refresh_root).setVisibility(View.VISIBLE);
                            }


                            // Only an IOException shows a toast; other failures just restore the
                            // list state.
                            if (e instanceof IOException) {
                                Toast.makeText(context, R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
                            }

                            adapter.notifyDataSetChanged();
                        } catch (Exception e1) {
                        }
                    }
                });
            }
        });
    }

    /**
     * The observer is added only on the follow tab, matching its removal in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = App.app.getApplicationContext();
        if (currIndex == TAB_FOLLOW) {
            LoginManager.addObserver(observer);
        }
    }


    /**
     * Positions on the all tab are uploading drafts first, then diaries. For example, 2 uploads
     * and 30 diaries give a count of 32, with positions 0–1 as progress rows and position 5
     * mapping to diary 3; other tabs map positions straight to diaries.
     */
    public BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getViewTypeCount() {
            // Two view types only on tab 1, so a recycled progress-bar view is never handed to the
            // diary widget, or the other way round.
            return currIndex == 1 ? 2 : 1;

        }

        @Override
        public int getItemViewType(int position) {

            // Type 1, a progress row, applies only to positions below the upload count on tab 1.
            if(currIndex==1){
                final int topCount = uploadingTask.size();
                final int botCount = diaryList.diaries.size();
                boolean isUpload = position < topCount;

                return isUpload ? 1 : 0;
            }
            else
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {

            // Uploads are offset only on the all tab, the same tab where getCount adds them.
            if (currIndex == TAB_ALL) {
                final int topCount = uploadingTask.size();
                final int botCount = diaryList.diaries.size();
                Object item = null;
                boolean isUpload = position < topCount;

                if (isUpload)
                    item = uploadingTask.get(position);
                else
                    item = diaryList.diaries.get(position - topCount);
                return item;
            } else {
                return diaryList.diaries.get(position);
            }
        }


        // Returns 0 while diaryList is null or empty, even with uploads pending, so progress rows
        // appear only once at least one diary is loaded.
        public int getCount() {
            int count = 0;

            if (diaryList == null || diaryList.diaries.isEmpty())
                count = 0;
            else {
                final int topCount = uploadingTask.size();
                final int botCount = diaryList.diaries.size();
                count = botCount;
                if (currIndex == TAB_ALL) {
                    count += topCount;
                }
            }

            return count;
        }


        // Type 1 rows become progress bars. Other rows go to HomeListDiaryItemWidget with
        // fromwhere 1, 2 or 3 for the recommend, all and follow tabs.
        public View getView(int position, View convertView, ViewGroup parent) {

            View returnView = null;

            if (getItemViewType(position) == 1) {
                Diaries.Diary draft = (Diaries.Diary) getItem(position);
                returnView = getUploadProgressBar(convertView, position, draft);
            } else {

                int fromwhere = 3;
                if (currIndex == TAB_RECOMMEND) {
                    fromwhere = 1;
                } else if (currIndex == TAB_ALL) {
                    fromwhere = 2;
                }

                Diaries.Diary item = (Diaries.Diary) getItem(position);

                returnView = HomeListDiaryItemWidget.getView(1, (BaseActivity) getActivity(), this, position, convertView, position, item, fromwhere);
            }


            return returnView;
        }


    };

    /**
     * Drafts shown as progress rows on the all tab, matched by local_id. It is rebuilt on resume
     * and changed by the upload receiver.
     */
    private ArrayList<Diaries.Diary> uploadingTask = new ArrayList<Diaries.Diary>();
    /**
     * Casts convertView without checking, which relies on view type 1 recycling only progress-bar
     * views.
     */
    private View getUploadProgressBar(View convertView, int position, Diaries.Diary draft) {
        if (convertView == null) {
            convertView = (UploadProgressBar) View.inflate(getActivity(), R.layout.v_upload_progressbar, null);
        }

        UploadProgressBar v = (UploadProgressBar) convertView;
        v.setDiary(draft);
        return convertView;
    }


    /**
     * Loads only when nothing is held. It first tries the disk cache of the same protocol (offset
     * 0, since the list is empty), and only a cache miss makes a network request. On a hit, tab 1
     * also records the first non-ad id as the top id.
     */
    private void onInstantiateItem() {
        if (diaryList == null || diaryList.diaries.isEmpty()) {

            Protocol p = getProtocol(false, false);
            diaryList = (Diaries) p.getCacheByDisk();

            if (diaryList == null || diaryList.diaries.isEmpty()) {
                request(true, false);
            } else {
                multiColumnPullToRefreshListView.setRefreshable(true);
                multiColumnPullToRefreshListView.onRefreshComplete();
                adapter.notifyDataSetChanged();
                if (currIndex == 1) {

                    BackgroundService.setTopId(getFirstDiaryId());
                }
            }
        }
    }


    /**
     * Inflates the page with the application context, then wires it up through init.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = View.inflate(context, R.layout.v_waterfall_pager_item, null);
        init();
        return root;
    }


    /**
     * The recommend tab loads at once; the other tabs wait for onPageSelected. The upload receiver
     * is registered on every tab, but its filter has actions only on the all tab.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (currIndex == TAB_RECOMMEND)
            onInstantiateItem();


        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
            getActivity().registerReceiver(receiver, filter);

            IntentFilter uploadProgressfilter = new IntentFilter();
            if (currIndex == TAB_ALL) {
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS");
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS");
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED");
                // The delete action is also listed here, but uploadProgressReceiver has no branch
                // for it; the other receiver handles deletion.
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_START");
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START");
                uploadProgressfilter.addAction("com.cyveren.yummydiary.Intent.ACTION_REFRESH_UPLOAD_STATE");
            }
            getActivity().registerReceiver(uploadProgressReceiver, uploadProgressfilter);
            //上传监听
        } catch (Exception e) {
        }
    }

    /**
     * Loads this tab on demand. Failures, such as being called before the view exists, are only
     * logged.
     */
    public void onPageSelected() {
        try {
            onInstantiateItem();
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    public void onStart() {
        super.onStart();
        // Rebinds visible rows when the fragment becomes visible again.
        reload();
    }

    public void onStop() {
        super.onStop();
        // Releases imageViewHolder whenever the fragment stops.
        free();
    }

    public void onResume() {
        super.onResume();
        // On the all tab the upload rows are rebuilt from saved drafts, since broadcasts sent
        // while paused may have been missed.
        if (currIndex == 1) {
            resetUploadTaskList();
            reload();
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Both receivers were registered in onViewCreated; failures are ignored, for example
            // when registration had failed.
            getActivity().unregisterReceiver(receiver);
            getActivity().unregisterReceiver(uploadProgressReceiver);
        } catch (Exception e) {
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        super.onDestroy();
        // Clears the held diaries and, on the follow tab, removes the observer added in onCreate.
        if (diaryList != null) {
            diaryList.diaries.clear();
        }
        if (currIndex == TAB_FOLLOW) {
            LoginManager.removeObserver(observer);
        }
    }

    public void reload() {
        // A zero delay still defers the notify until the main thread's current work is done.
        handler.postDelayed(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 0);
    }

    public void free() {
        imageViewHolder.free();
    }



    /**
     * Logging in refreshes an empty follow tab; logging out clears the follow list so one
     * account's feed does not show for the next.
     */
    private LoginObserver observer = new LoginObserver() {
        public void logIn() {
            try {
                if (currIndex == TAB_FOLLOW && (diaryList == null || diaryList.diaries.isEmpty())) {
                    multiColumnPullToRefreshListView.refresh();
                }
            } catch (Exception e) {
            }
        }

        public void logOut() {
            try {
                if (currIndex == TAB_FOLLOW && diaryList != null) {
                    diaryList.diaries.clear();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * On a delete broadcast carrying diary_id, finds that diary's position and, if it is present,
     * asks for confirmation before deleting. The adapter is notified either way.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DELETE_DEARY")) {
                if (intent.hasExtra("diary_id")) {
                    final int diaryId = intent.getIntExtra("diary_id", 0);
                    if (diaryList != null) {
                        int index = -1;
                        for (int i = 0; i < diaryList.diaries.size(); i++) {
                            Diaries.Diary d = diaryList.diaries.get(i);
                            if (d.diary_id == diaryId) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {

                            final int start = index;
                            new AlertDialog.Builder(getActivity()).setTitle("温馨提醒").setMessage("确定要删除该日记嘛亲？").setNegativeButton("取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    delete(start, diaryId);
                                }
                            }).show();
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }

        // Shows a progress dialog and calls the delete API with the current user id. On success it
        // removes the diary by id through removeDiary and toasts; both paths dismiss the progress
        // dialog.
        private void delete(final int index, final int diaryId) {
            Common.showProgress(getActivity(), false);
            Protocol p = WebAPI.getDeleteDiary(App.app, diaryId, UserInfo.getInstance(App.app).userid);
            p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                public void onResult(Bean bean) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                diaryList.removeDiary(diaryId);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(App.app, "删除成功", Toast.LENGTH_SHORT).show();
                                Common.dismissProgress();
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                public void onException(Exception e) {
                    handler.post(new Runnable() {
                        public void run() {
                            Common.dismissProgress();
                        }
                    });
                }
            });
        }
    };


    /**
     * Keeps only non-null drafts flagged showInProgressWidget, replacing the whole upload list
     * before notifying.
     */
    private void resetUploadTaskList() {

        ArrayList<Diaries.Diary> drafts = DiaryDraftShowRepository.getInstance(App.app).getDrafts();
        uploadingTask.clear();
        for (int i = 0; i < drafts.size(); i++) {
            Diaries.Diary d = drafts.get(i);
            if (d != null && d.showInProgressWidget)
                uploadingTask.add(d);
        }
        handler.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes only the first row with a matching local_id; with no match the list is unchanged but
     * still notified.
     */
    private void removeUploadTask(Diaries.Diary diary) {
        for (int i = 0; i < uploadingTask.size(); i++) {
            Diaries.Diary d = uploadingTask.get(i);
            if (d.local_id == diary.local_id) {
                uploadingTask.remove(i);
                break;
            }

        }
        handler.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the row with the same local_id, keeping its position, or appends a new row when
     * none matches.
     */
    private void updateUploadTaskList(Diaries.Diary diary) {
        boolean handled = false;
        for (int i = 0; i < uploadingTask.size(); i++) {
            Diaries.Diary d = uploadingTask.get(i);
            if (d.local_id == diary.local_id) {
                uploadingTask.set(i, diary);
                handled = true;
                break;
            }
        }
        if (!handled) {
            uploadingTask.add(diary);
        }
        handler.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each upload action sets upload_progress and upload_state (1 uploading, 2 done, 3 failed) on
     * the diary from the intent, then changes its progress row.
     */
    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Logger.e("progress", "intent.getAction()-> " + intent.getAction());
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS")) {
                try {
                    final Diaries.Diary diary = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
                    // The row shows 100% in the done state for a second before it is removed and
                    // the diary is placed at the top of the feed.
                    diary.upload_progress = 100;
                    diary.upload_state = 2;
                    updateUploadTaskList(diary);
                    //handler里面的代码会在1秒后执行
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            removeUploadTask(diary);
                            if (diaryList != null) {
                                // publishtime is set to the current time in the full date-time
                                // format of the China locale.
                                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                                SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
                                diary.publishtime = df.format(curDate);
                                diaryList.diaries.add(0, diary);
                                // At once: a layout before a posted notify would rebind the
                                // progress row's view to the diary at its position.
                                adapter.notifyDataSetChanged();
                                // Broadcasts action_diary_upload_success through the stored
                                // application context once the diary is in the feed.
                                Intent intent = new Intent();
                                intent.setAction("action_diary_upload_success");
                                HomeDiaryListFragment.this.context.sendBroadcast(intent);
                            }
                        }
                    }, 1000);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED")) {
                try {
                    Diaries.Diary diary = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
                    diary.upload_progress = 0;
                    diary.upload_state = 3;
                    Logger.e("progress", diary.local_id + " failed Progress: " + diary.upload_progress);
                    // The failed state is saved through the draft repository, which
                    // resetUploadTaskList reads on the next resume.
                    DiaryDraftShowRepository.getInstance(App.app).saveDraft(diary);
                    updateUploadTaskList(diary);

                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS")) {
                try {
                    Diaries.Diary diary = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
                    // Progress over images×2+1 steps: for example 3 images give 7 steps, and 2
                    // uploaded give 200/7 = 28.57, truncated to 28.
                    int size = diary.images.size() * 2 + 1;
                    int progress = (int) ((diary.getLocalUploadedCount() * 100.0f) / size);
                    diary.upload_progress = progress;
                    diary.upload_state = 1;
                    Logger.e("progress", diary.local_id + " image succes Progress: " + diary.upload_progress);
                    updateUploadTaskList(diary);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START")) {
                try {
                    Diaries.Diary diary = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
                    // Progress over images+1 steps: for example 3 images give 4 steps, and 2
                    // uploaded give 50.
                    int size = diary.images.size() + 1;
                    int progress = (int) ((diary.getLocalUploadedCount() * 100.0f) / size);
                    diary.upload_progress = progress;
                    diary.upload_state = 1;
                    Logger.e("progress", diary.local_id + " start Progress: " + diary.upload_progress);
                    updateUploadTaskList(diary);
                } catch (Exception e) {
                    Logger.w(e);
                }
            } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_REFRESH_UPLOAD_STATE")) {
                try {
                    Diaries.Diary diary = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
                    // Hides the draft from the progress widget, saves that flag so resume does not
                    // bring the row back, then removes the row.
                    diary.showInProgressWidget = false;
                    DiaryDraftShowRepository.getInstance(App.app).saveDraft(diary);
                    removeUploadTask(diary);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        }
    };
}
