/*
 * Displays a single diary as the only row of a ListView, as one page of a view pager activity. The
 * diary arrives through setDiary. When it is still missing, onPageSelected asks the hosting
 * DiaryDetailViewPagerActivity to load it. Both adapters report one row while diaryBean is set and
 * none otherwise, so free makes the row disappear by clearing the diary and notifying. The image
 * holder made in onCreate is freed in onStop, and pending handler work is cleared in onDestroy.
 */
package com.cyveren.yummydiary.framgent;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.DiaryDetailViewPagerActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Users;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;

/**
 * 日记详情页-单一日记
 */
public class DiaryDetailViewPagerFragment extends BaseFragment {

    private ListView listView;

    private BaseAdapter adapter;

    private Diaries.Diary diaryBean;

    private DiaryImageViewHolder imageViewHolder;

    private Handler handler = new Handler();

    /**
     * Passed unchanged to the row widget; setAnaly sets it.
     */
    private int analysis = 0;

    public void setAnaly(int analysis) {
        this.analysis = analysis;
    }

    /**
     * Only stores the reference; the row reflects it when the adapter next redraws, for example
     * after setDefaultIndex notifies it.
     */
    public void setDiary(Diaries.Diary diary) {
        diaryBean = diary;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps one holder per fragment instance if onCreate runs again.
        if (imageViewHolder == null)
            imageViewHolder = new DiaryImageViewHolder(App.app.getApplicationContext());
        // onCreateView builds an equivalent adapter that replaces this one before the list is
        // shown.
        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Item position is always passed as 0, because the single row always holds
                // diaryBean.
                return HomeListDiaryItemWidget.getView(3,
                        (BaseActivity) getActivity(), adapter, 0, convertView, position, diaryBean, analysis);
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
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public int getCount() {
                return diaryBean == null ? 0 : 1;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.f_diary_detail_list, container, false);

        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return HomeListDiaryItemWidget.getView(3,
                        (BaseActivity) getActivity(), adapter, 0, convertView, position, diaryBean, analysis);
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
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public int getCount() {
                return diaryBean == null ? 0 : 1;
            }
        };
        listView = (ListView) containerView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks up the same list view again and sets the adapter that onCreateView built on it.
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void refresh() {
        try {
            if (null != diaryBean) {
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (i = 0; i < diaryBean.to_users.size(); i++) {
                    Users.UserBasic userBasic = diaryBean.to_users.get(i);
                    sb.append("@" + userBasic.nick);
                    sb.append(" ");
                }
                for (i = 0; i < diaryBean.to_contacts.size(); i++) {
                    sb.append(diaryBean.to_contacts.get(i));
                    sb.append(" ");
                }
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * The index is not used; the call only redraws the row when an adapter exists.
     */
    public void setDefaultIndex(int index) {
        if (null != adapter)
            adapter.notifyDataSetChanged();
    }

    public void onPageSelected(boolean needDialog) {

        Logger.e("WGW", "onPageSelected request");
        // Failures while asking for the diary are logged and do not reach the pager.
        try {
            onInstantiateItem(needDialog);
        } catch (Exception e) {
            Logger.w(e);
        }

    }

    // 日记尚未加载时由所在 Activity 请求
    private void onInstantiateItem(boolean needDialog) {

        // No request is made once the diary is present or when the fragment is not attached; the
        // cast requires the host to be a DiaryDetailViewPagerActivity.
        if (diaryBean == null && getActivity() != null)
            ((DiaryDetailViewPagerActivity) getActivity()).requestDiary(needDialog);
    }

    /**
     * Clearing diaryBean drops the adapter's count to 0, so the notify removes the row.
     */
    public void free() {
        if (diaryBean != null) {
            diaryBean = null;
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // refresh runs each time the fragment becomes visible again.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The holder is created in onCreate, which runs before onStop, so it is not null here.
        imageViewHolder.free();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every runnable and message still queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
