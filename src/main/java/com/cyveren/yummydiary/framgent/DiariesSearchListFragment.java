/*
 * Shows a paged, pull-to-refresh list of diaries fetched from a web API: nearby diaries when type
 * is 2, ranked diaries when type is 4. setData supplies the type and id, which getProtocol reads
 * as soon as init issues the first request. request starts a protocol whose start offset is the
 * number of diaries already held. Its callbacks post back through handler to merge each page into
 * diaryList, which the inner adapter reads directly. A full page keeps the footer spinner and
 * auto-loading on, and a short page turns both off; refreshData deletes diaries by id from the
 * same shared list.
 */
package com.cyveren.yummydiary.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

public class DiariesSearchListFragment extends BaseFragment {

    /**
     * 2: nearby diaries 4: ranking diaries
     */
    private int type, analysis = 0;
    private String id;

    private View root;
    private NetWorkView footer;
    private LinearLayout noReataurantLayout;
    private TextView noReataurantText;
    private Button uploadRecordBtn;
    private PullToRefreshListView multiColumnListView;
    private DiariesAdatper adapter;
    private Diaries diaryList;
    private AutoLoadListScrollListener scrollListener;
    /**
     * A page of exactly 21 items is treated as a sign that more may follow; fewer means the end
     * was reached.
     */
    private final int PAGE_SIZE = 21;
    /**
     * Passed unchanged to the nearby request; nothing in this class changes it from 0.
     */
    private int distance = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted network results
     * and refreshData run on that thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Only stores the values; they take effect on the next request, so for the first page they
     * must be set before onCreateView runs init.
     */
    public void setData(int type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.f_locations_search_list, container, false);
        init();
        return root;
    }

    private void init() {
        noReataurantLayout = (LinearLayout) root.findViewById(R.id.no_restaurant_layout);
        noReataurantText = (TextView) root.findViewById(R.id.no_restaurant_text);
        uploadRecordBtn = (Button) root.findViewById(R.id.btn_upload_record);
        multiColumnListView = (PullToRefreshListView) root.findViewById(R.id.restaurant_list);
        adapter = new DiariesAdatper();
        // The footer shows a spinner while a page loads, and clicking it retries the load.
        footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
        footer.showProgress();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                footer.showProgress();
                multiColumnListView.setVisibility(View.VISIBLE);
                noReataurantLayout.setVisibility(View.GONE);
                // A retry is a non-reset request, so it asks for the page that starts after the
                // diaries already held.
                request(false);
            }

        });
        multiColumnListView.addFooterView(footer);
        multiColumnListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh stays disabled until a result or an error turns it back on, so a second
                // pull cannot start while a reset request is in flight.
                multiColumnListView.setRefreshable(false);
                request(true);
            }

        });
        // The auto-load hook fetches the next page; request's callbacks turn its flag on after a
        // full page and off after a short page or an error.
        scrollListener = new AutoLoadListScrollListener(getActivity()) {

            @Override
            public void request() {
                DiariesSearchListFragment.this.request(false);
            }
        };
        multiColumnListView.setAutoLoadListScrollListener(scrollListener);
        multiColumnListView.setAdapter(adapter);
        uploadRecordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).openCamera(new Intent());
            }
        });
        // diaryList is still null here, so this first request starts at offset 0.
        request(false);

    }

    /**
     * isReset is true only for pull-to-refresh: the request starts at 0, and on success the new
     * page replaces everything held.
     */
    private void request(final boolean isReset) {

        Protocol getDiariesProtocol = getProtocol(isReset);
        getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {
            @Override
            public void onResult(final Bean o) {
                // Work moves onto handler's thread, because diaryList, the adapter and the views
                // are changed together there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The old list is dropped only once the new page has arrived, so a
                            // failed refresh keeps the previous items on screen.
                            if (isReset) {
                                if (diaryList != null) {
                                    diaryList.diaries.clear();
                                }
                                diaryList = null;
                            }
                            Diaries basic = (Diaries) o;
                            // 最后一条相同时不再追加，避免重复
                            if (diaryList == null) {
                                // The first page, or the first page after a reset, becomes the
                                // held list itself.
                                diaryList = basic;
                            } else if (diaryList.diaries.size() == 0 || basic.diaries.size() == 0
                                    || diaryList.diaries.get(diaryList.diaries.size() - 1).diary_id
                                            != basic.diaries.get(basic.diaries.size() - 1).diary_id) {
                                // Example: if the held list ends with diary_id 57 and the incoming
                                // page also ends with 57, the page is skipped; if either list is
                                // empty, the page is always appended.
                                diaryList.diaries.addAll(basic.diaries);
                            }
                            // Example: 21 diaries returned keeps the spinner and auto-load on; 20
                            // returned hides the footer and stops further loads.
                            if (basic.diaries.size() >= PAGE_SIZE) {
                                footer.showProgress();
                                scrollListener.setFlag(true);
                            } else {
                                footer.setVisibility(View.INVISIBLE);
                                scrollListener.setFlag(false);
                            }
                            // Only the nearby type swaps in the empty-state layout with an upload
                            // button; an empty ranking list just stays visible with no rows.
                            if (diaryList.diaries.isEmpty()) {
                                if (type == 2) {
                                    multiColumnListView.setVisibility(View.GONE);
                                    noReataurantLayout.setVisibility(View.VISIBLE);
                                    noReataurantText.setText("附近没有美食哦，赶紧上传一些吧，还有可能获得推荐呢~");
                                    uploadRecordBtn.setVisibility(View.VISIBLE);
                                }
                            } else {
                                multiColumnListView.setVisibility(View.VISIBLE);
                                noReataurantLayout.setVisibility(View.GONE);
                            }
                            // Refresh is re-enabled and the pull header closed whether or not
                            // there are items to show.
                            multiColumnListView.setRefreshable(true);
                            multiColumnListView.onRefreshComplete();
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Any failure while merging is logged and swallowed, so the view is
                            // left in whatever state it had reached.
                            Logger.w(e);
                        }
                    }
                });

            }

            @Override
            public void onException(final Exception e) {
                Logger.w(e);
                // Making sure diaryList is non-null here means a later request computes its offset
                // from this object instead of starting at 0.
                if (diaryList == null)
                    diaryList = new Diaries();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On failure auto-load stops, the footer leaves the list and refresh
                            // is re-enabled; only an IOException also shows a toast.
                            scrollListener.setFlag(false);
                            multiColumnListView.removeFooterView(footer);
                            multiColumnListView.setRefreshable(true);
                            multiColumnListView.onRefreshComplete();
                            if (e instanceof IOException) {
                                Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e1) {

                        }
                    }
                });

            }
        });

    }

    /**
     * Returns null for any type other than 2 or 4. Example: with 42 diaries held, a normal request
     * starts at 42, while a reset starts at 0. City and coordinates come from LocationMgr's cached
     * location.
     */
    private Protocol getProtocol(boolean isReset) {
        Protocol p = null;

        int startPosition = 0;
        if (!isReset && diaryList != null) {
            startPosition = diaryList.diaries.size();
        }
        LocationMgr.LocationCacheBean locationCacheBean = LocationMgr.getInstance().getCache();
        if (type == 2) {
            p = WebAPI.getNBDiaries(getActivity(), startPosition, PAGE_SIZE, locationCacheBean.cityId,
                    locationCacheBean.lat, locationCacheBean.lon, 1, distance, id);
        } else if (type == 4) {
            p = WebAPI.getRankingDiaries(getActivity(), startPosition, PAGE_SIZE, locationCacheBean.cityId,
                    locationCacheBean.lat, locationCacheBean.lon, 1, id);
        }
        return p;
    }

    /**
     * Removes every diary whose id matches, then redraws the list. The removal runs later on
     * handler's thread and expects diaryList to be loaded by then.
     */
    public void refreshData(final int diaryId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ArrayList<Diaries.Diary> diaries = diaryList.diaries;
                for (int i = 0; i < diaries.size(); i++) {
                    Diaries.Diary diary = diaries.get(i);
                    if (diary.diary_id == diaryId) {
                        diaryList.diaries.remove(i);
                        // Stepping back keeps the loop on the element that shifted into slot i.
                        // Example: ids [5,9,9,3] with 9 removed become [5,3], and both 9s are
                        // caught.
                        i--;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private class DiariesAdatper extends BaseAdapter {

        public DiariesAdatper() {

        }

        @Override
        public int getCount() {
            // Reports no rows until the first page has been stored.
            return diaryList == null ? 0 : diaryList.diaries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is built by the shared widget from the diary at this position, with this
            // adapter passed in and the fragment's analysis value.
            return HomeListDiaryItemWidget.getView(3, (BaseActivity) getActivity(), adapter,
                    position, convertView, position, diaryList.diaries.get(position), analysis);
        }
    }

}
