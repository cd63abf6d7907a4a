/*
 * Shows the diaries tied to one watermark in a pull-to-refresh list under a header that describes
 * the watermark, and the rows can switch between a per-diary list and a photo grid. request builds
 * a paged web call through getProtocol, which starts at 0 on reset and otherwise at the current
 * diary count. The result is posted to the main thread, where the page is merged into diaryList
 * and regrouped into listLineBeans. A single BaseAdapter reads mode to decide whether rows come
 * from diaryList or from listLineBeans. Pull-to-refresh, the footer button and the auto-load
 * scroll listener all lead into request, and while the fragment is resumed a broadcast receiver
 * offers to delete a listed diary once the user confirms.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.bean.Watermarks;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.HashMap;

public class WatermarkDiariesFragment extends BaseFragment {
    public static final int SHARE_TYPE_DIARY = 1;
    public static final int SHARE_TYPE_BUSINESS = 2;

    /**
     * Page size sent to the server. A page that returns at least this many diaries is taken to
     * mean more may exist, so the footer and auto-load stay on.
     */
    private final int PAGE_SIZE = 21;

    /**
     * Diaries accumulated across pages. It is null until the first response, replaced wholesale on
     * reset, and it is the source for list mode and for listLineBeans.
     */
    public Diaries diaryList;

    private View containerView;

    /**
     * The in-flight page request; request calls cancel on it and drops it before starting another.
     */
    private Protocol getDiariesProtocol;
    private BaseAdapter baseAdapter;
    private AutoLoadListScrollListener scrollListener;

    private int mScreenWidth;

    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int lastScrollState = scrollState;
    /**
     * Network callbacks post their UI and collection updates through this main-looper handler, so
     * the adapter's data changes on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private NetWorkView footer;
    /**
     * Diaries regrouped for grid mode. After every load or deletion they are rebuilt from the
     * whole of diaryList by free followed by add.
     */
    private ListLineBeans listLineBeans = new ListLineBeans();
    private PullToRefreshListView multiColumnListView;

    private View headerView;
    private RecyclingImageView watermarkBackground;
    private static final int MODE_LIST = 0;
    private static final int MODE_GRID = 1;
    private ImageView iconList;
    private ImageView iconGrid;

    private Watermarks.Watermark watermark;

    /**
     * Current display mode, MODE_LIST (0, the default) or MODE_GRID. The adapter's type and count
     * methods read it on every call.
     */
    private int mode;

    /**
     * Passed through to each list row widget, and kept across recreation through the saved state.
     */
    private int analysis;

    public WatermarkDiariesFragment() {
        super();
    }

    /**
     * A value set here survives recreation only because onSaveInstanceState stores it, since the
     * framework recreates fragments through the no-argument constructor.
     */
    public WatermarkDiariesFragment(int analysis) {
        super();
        this.analysis = analysis;
    }

    /**
     * Sets the watermark to show and starts a reset load. request touches scrollListener directly,
     * so this must be called after onCreateView has created it.
     */
    public void setWatermarkDetail(Watermarks.Watermark watermark) {
        this.watermark = watermark;

        request(false, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The watermark is stored as a Serializable so onCreate can restore it; the loaded diaries
        // are not kept here.
        outState.putSerializable("watermark", watermark);
        outState.putInt("analysis", analysis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            watermark = (Watermarks.Watermark) savedInstanceState.getSerializable("watermark");
            // Falls back to the constructor value when the key is absent.
            analysis = savedInstanceState.getInt("analysis", analysis);
        }

        // Screen width in pixels, which inflateHeaderView uses to size the background image.
        mScreenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
        // One adapter serves both modes. The collection it indexes depends on mode, so changeState
        // only has to notify it.
        baseAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View view, ViewGroup arg2) {

                // In grid mode each row is one ListLinePhotos bound to a listLineBeans entry. A
                // recycled view can be reused because the view types keep grid rows and list rows
                // apart.
                if (getItemViewType(position) == MODE_GRID) {
                    if (view == null) {
                        view = new ListLinePhotos(App.app.getApplicationContext(), 1);
                    }

                    ((ListLinePhotos) view).request(listLineBeans.listLineBeans.get(position), imageViewHolder);

                } else {
                    // List rows are delegated to HomeListDiaryItemWidget, which gets the view to
                    // reuse and the diary at this position.
                    view = HomeListDiaryItemWidget.getView(7,((BaseActivity) getActivity()), baseAdapter, position, view,
                            position, diaryList.diaries.get(position),analysis);
                }

                return view;
            }

            @Override
            public long getItemId(int position) {
                // Item ids and items are not consulted, because rows are bound straight from the
                // fragment's collections.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types, so the ListView never hands a list row to the grid branch or the
                // reverse.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // All rows share one type at a time, chosen from mode rather than from the
                // position.
                return mode == MODE_LIST ? MODE_LIST : MODE_GRID;
            }

            @Override
            public int getCount() {
                // List mode counts diaries, which is 0 before the first load; grid mode counts the
                // grouped lines in listLineBeans.
                return mode == MODE_LIST ? (diaryList == null ? 0 : diaryList.diaries.size()) : listLineBeans.listLineBeans
                        .size();
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.f_watermark_detail_list, null);
        inflateHeaderView();


        multiColumnListView = (PullToRefreshListView) containerView.findViewById(R.id.list_view);

        footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
        // The footer starts in its load-more state. request switches it to progress, and the
        // result handler sets it back to load-more or makes it invisible.
        footer.showMoreItem();

        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the footer loads the next page, appended after the diaries already held.
                request(false, false);
            }
        });

        multiColumnListView.addFooterView(footer);
        multiColumnListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refreshing stays disabled until the success or error handler turns it back on,
                // so a second pull cannot start while the reset load runs.
                multiColumnListView.setRefreshable(false);
                request(true, true);
            }
        });

        scrollListener = new AutoLoadListScrollListener() {

            @Override
            public void request() {
                // Auto-load asks for the next page. request clears the listener's flag, and the
                // result handler sets it again only when a full page arrives.
                WatermarkDiariesFragment.this.request(false, false);
            }
        };

        multiColumnListView.setAutoLoadListScrollListener(scrollListener);
        // The header is added before setAdapter, because on older platform versions ListView
        // rejects headers added after an adapter is set.
        multiColumnListView.addHeaderView(headerView);
        multiColumnListView.setAdapter(baseAdapter);



        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header needs both its views and a watermark, so this step is skipped until a
        // watermark has been set or restored.
        if (headerView != null && watermark != null) {
            refreshHeaderViews();
        }
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Calls free on the inherited image holder while the fragment is stopped. In onStart, the
        // header refresh and the adapter notify make the images get requested again.
        imageViewHolder.free();
    }

    /**
     * Public entry for redrawing the header. Any failure, such as a missing watermark, is logged
     * instead of thrown.
     */
    public void refresh() {
        try {
            refreshHeaderViews();
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    private void inflateHeaderView() {
        headerView = View.inflate(getActivity().getApplicationContext(), R.layout.v_watermark_detail_header, null);
        watermarkBackground = (RecyclingImageView) headerView.findViewById(R.id.watermark_background_image);

        // scale the background height from a 720px-wide design to the screen width
        int imageHeight = (int) (mScreenWidth / 720.0 * getResources().getDimension(
                R.dimen.watermark_activity_Image_height));

        // Worked example: on a 1080px-wide screen with a dimension of 400px, the height is 1080 /
        // 720.0 * 400 = 600.
        LinearLayout.LayoutParams backgroundImageLayoutParams = new LinearLayout.LayoutParams(mScreenWidth, imageHeight);
        watermarkBackground.setLayoutParams(backgroundImageLayoutParams);

        iconList = (ImageView) headerView.findViewById(R.id.list_mode_buttton);
        iconGrid = (ImageView) headerView.findViewById(R.id.grid_mode_buttton);
        // Tapping either mode area calls changeState, which swaps the icons and the adapter's data
        // source.
        headerView.findViewById(R.id.list_mode_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeState(MODE_LIST);
            }
        });

        headerView.findViewById(R.id.grid_mode_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changeState(MODE_GRID);
            }
        });
    }

    /**
     * 改变模板类型 进行切换
     *
     * @param state
     */
    private void changeState(int state) {
        mode=state;
        if (mode==MODE_GRID) {
            iconGrid.setImageResource(R.drawable.diary_tag_grid_selected);
            iconList.setImageResource(R.drawable.diary_tag_list_normal);
        } else if (mode==MODE_LIST) {
            iconGrid.setImageResource(R.drawable.diary_tag_grid_normal);
            iconList.setImageResource(R.drawable.diary_tag_list_selected);
        }
        // Both collections are kept current by every load, so notifying the adapter is enough to
        // switch the rows to the other source.
        baseAdapter.notifyDataSetChanged();
    }

    private void refreshHeaderViews() {
        // Passes watermark.b as the image source for the background, with a gray placeholder,
        // through the inherited image holder.
        imageViewHolder.request(watermarkBackground, R.color.app_gray, watermark.b);
        // The status badge is only ever made visible here, when s equals 1.
        if(1 == watermark.s){
            headerView.findViewById(R.id.watermark_status_new).setVisibility(View.VISIBLE);
        }
        ((TextView) headerView.findViewById(R.id.watermark_title)).setText(watermark.n);
        ((TextView) headerView.findViewById(R.id.watermark_detail)).setText(watermark.d);
        // The count row is hidden when l is zero or negative; otherwise it shows l as text.
        if(watermark.l <= 0){
            headerView.findViewById(R.id.watermark_count_layout).setVisibility(View.GONE);
        }else{
            headerView.findViewById(R.id.watermark_count_layout).setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.watermark_count_text)).setText("" + watermark.l);
        }
        headerView.findViewById(R.id.watermark_use_btn).setVisibility(View.GONE);
    }

    private Protocol getProtocol(boolean forceRequest, boolean isReset) {
        Protocol p = null;
        try {
            // Offset paging starts at 0 on reset or before any load, and otherwise at the number
            // of diaries held. For example, with 42 diaries loaded the next call starts at 42 and
            // asks for 21.
            int start_id = isReset || diaryList == null ? 0 : diaryList.diaries.size();

            // Without a watermark this throws. The exception is swallowed and null is returned, so
            // request then starts nothing.
            p = WebAPI.getWatermarkDiaries(App.app, watermark.w_id, start_id, PAGE_SIZE);

        } catch (Exception e) {
        }

        return p;
    }

    public void request(boolean forceRequest, final boolean isReset) {
        // Footer changes are posted to the main looper, and the try covers the case where the
        // footer view does not exist yet.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    footer.setVisibility(View.VISIBLE);
                    footer.showProgress();
                } catch (Exception e) {

                }
            }
        });
        // Auto-load is switched off until a full page arrives, so scrolling cannot queue a
        // duplicate page request.
        scrollListener.setFlag(false);

        if (getDiariesProtocol != null) {
            getDiariesProtocol.cancel();
            getDiariesProtocol = null;
        }
        getDiariesProtocol = getProtocol(forceRequest, isReset);
        if (getDiariesProtocol != null) {
            getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {
                @Override
                public void onResult(final Bean bean) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // On reset the old list is cleared and dropped, so the incoming
                                // page replaces it instead of being appended.
                                if (isReset) {
                                    if (diaryList != null) {
                                        diaryList.diaries.clear();
                                    }
                                    diaryList = null;
                                }
                                Diaries basic = (Diaries) bean;

                                // A new page is appended unless both lists are non-empty and end
                                // with the same diary_id. That check skips a page that repeats the
                                // tail already held, such as the same offset requested twice.
                                if (diaryList == null) {
                                    diaryList = basic;
                                } else if (diaryList.diaries.size() == 0 || basic.diaries.size() == 0
                                        || diaryList.diaries.get(diaryList.diaries.size() - 1).diary_id != basic.diaries.get(basic.diaries.size() - 1).diary_id) {
                                    diaryList.diaries.addAll(basic.diaries);
                                }
                                // The grid lines are rebuilt from the whole diary list, not only
                                // from the new page.
                                listLineBeans.free();

                                listLineBeans.add(diaryList.diaries);

                                // A page of 21 or more diaries means more may exist, so the footer
                                // shows load-more and auto-load is re-armed. A shorter page hides
                                // the footer and leaves auto-load off.
                                if (basic.diaries.size() >= PAGE_SIZE) {
                                    footer.showMoreItem();
                                    scrollListener.setFlag(true);
                                } else {
                                    footer.setVisibility(View.INVISIBLE);
                                }

                                multiColumnListView.setRefreshable(true);
                                multiColumnListView.onRefreshComplete();

                                // The tab line under the header is hidden while the current mode
                                // has no rows to show.
                                if(baseAdapter.getCount() == 0){
                                    containerView.findViewById(R.id.tab_line).setVisibility(View.GONE);
                                }else{
                                    containerView.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                                }
                                baseAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Logger.w(e);
                            }

                        }
                    });

                }

                @Override
                public void onException(final Exception e) {
                    Logger.w(e);
                    HashMap<String, String> m = new HashMap<String, String>();
                    m.put("log", e.getMessage());

                    // After a failure diaryList is no longer null, so the next success goes
                    // through the append branch instead of replacing it.
                    if (diaryList == null) {
                        diaryList = new Diaries();
                    }

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The footer goes back to load-more so the user can retry by
                                // tapping it; auto-load stays off after a failure.
                                footer.showMoreItem();
                                multiColumnListView.setRefreshable(true);
                                multiColumnListView.onRefreshComplete();
                                // Only I/O failures get a toast; other failures are only logged.
                                if (e instanceof IOException) {
                                    Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint,
                                            Toast.LENGTH_SHORT).show();
                                }
                                baseAdapter.notifyDataSetChanged();
                            } catch (Exception e) {

                            }
                        }
                    });

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            // The receiver is registered only while the fragment is resumed. onPause unregisters
            // it, and both calls swallow errors such as unregistering a receiver that was never
            // registered.
            intentFilter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
            getActivity().registerReceiver(receiver, intentFilter);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {

        }

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Shows a progress dialog and sends the delete request with the current user's id. The
        // local list changes only after the server reports success, and then by diary_id.
        private void delete(final int index, final int diary_id) {
            Common.showProgress(getActivity(), false);
            Protocol p = WebAPI.getDeleteDiary(App.app, diary_id, UserInfo.getInstance(App.app).userid);
            p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                @Override
                public void onResult(Bean bean) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Removes the diary by id and then rebuilds the grid lines, so the
                                // diary drops out of both modes.
                                diaryList.removeDiary(diary_id);
                                listLineBeans.free();
                                listLineBeans.add(diaryList.diaries);
                                baseAdapter.notifyDataSetChanged();
                                Toast.makeText(App.app, "删除成功", Toast.LENGTH_SHORT).show();
                                Common.dismissProgress();

                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });

                }

                @Override
                public void onException(Exception e) {
                    Logger.w(e);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // On failure nothing local changes: the progress dialog is dismissed
                            // and a failure toast is shown.
                            Common.dismissProgress();
                            Toast.makeText(App.app, "删除失败", Toast.LENGTH_SHORT).show();

                        }

                    });
                }
            });
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // diary_id defaults to 0 when the extra is missing. The scan looks for the first held
            // diary with that id and asks for confirmation only when one is found.
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DELETE_DEARY")) {
                final int diary_id = intent.getIntExtra("diary_id", 0);
                if (diaryList != null) {
                    int count = diaryList.diaries.size();
                    for (int i = 0; i < count; i++) {
                        Diaries.Diary d = diaryList.diaries.get(i);
                        if (d.diary_id == diary_id) {
                            // The index is captured when the broadcast arrives, and delete later
                            // removes the diary with that id once the server confirms.
                            final int index = i;
                            new AlertDialog.Builder(getActivity()).setTitle("温馨提醒").setMessage("确定要删除该日记嘛亲？")
                                    .setNegativeButton("取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete(index, diary_id);
                                }
                            }).show();

                            // The loop stops at the first match, so each broadcast opens at most
                            // one dialog.
                            break;
                        }
                    }

                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
