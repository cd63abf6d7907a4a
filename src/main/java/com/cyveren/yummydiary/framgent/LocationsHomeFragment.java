/*
 * Builds a restaurant-finding home screen with a location header, a keyword search box and a list
 * of suggestion rows fetched from the server. When the view is created, the UI is wired and a
 * location lookup starts through LocationMgr. The observer callbacks move onto the UI thread and
 * fill the shared locationBean and isGetLocationFailed state. Search clicks and row clicks read
 * that state and proceed only after a location has arrived and the last attempt did not fail.
 * Suggestions load lazily: onPageSelected calls request() only while locationHomeBean is null, and
 * the refresh button calls it again.
 */
package com.cyveren.yummydiary.framgent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.DiaryImageViewHolder;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RestaurantListOtherActivity;
import com.cyveren.yummydiary.WebAPI;
import com.cyveren.yummydiary.bean.LocationsHomeBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class LocationsHomeFragment extends Fragment {

    private Activity context;
    private View root;

    private ListView list;

    /**
     * Rows that back the adapter. Null means no result has been stored yet, which onPageSelected
     * takes as its cue to load, and request() replaces the reference with the server's list.
     */
    ArrayList<LocationsHomeBean.LocationHomeBean> locationHomeBean;

    private Button refreshSuggestList;

    private SuggestAdatper adapter;

    private TextView addressText;

    /**
     * Last location the observer delivered: null while a lookup is pending, and an empty bean
     * after onLocationFailed.
     */
    private LocationMgr.LocationCacheBean locationBean;

    private LinearLayout netwrokErrorLayout;

    /**
     * Set by onLocationFailed and cleared when the user relocates. It is checked after
     * locationBean before a search runs or a row link opens.
     */
    private boolean isGetLocationFailed = false;

    private ImageView locationIcon;
    private ImageView refreshLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The image loader must exist before any row is bound, because getView uses it for every
        // row that has an image URL.
        imageViewHolder = new DiaryImageViewHolder(context);
        root = inflater.inflate(R.layout.f_locations_home, container, false);
        // Every init step looks up views in root, so the layout has to be inflated first.
        initUI();
        return root;
    }

    private void initUI() {
        initTitleBar();
        initSearch();
        initRefreshSuggestList();
        intiSuggestList();
        initGetLocation();
    }

    private void initRefreshSuggestList() {
        netwrokErrorLayout = (LinearLayout) root.findViewById(R.id.network_error_layout);
        refreshSuggestList = (Button) root.findViewById(R.id.btn_refresh_suggest);
        refreshSuggestList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null list here also means a later onPageSelected will not start a second
                // request.
                if (locationHomeBean == null) {
                    locationHomeBean = new ArrayList<>();
                }
                // Shows the list optimistically before refetching; request() switches back to the
                // error panel if the result is empty or the call fails.
                list.setVisibility(View.VISIBLE);
                netwrokErrorLayout.setVisibility(View.GONE);
                request();
            }
        });
    }

    private void initGetLocation() {
        addressText = (TextView) root.findViewById(R.id.location_address);
        locationIcon = (ImageView) root.findViewById(R.id.location_icon);
        refreshLocation = (ImageView) root.findViewById(R.id.refresh_location);
        refreshLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With locationBean cleared, search and row clicks show the locating message until
                // the observer supplies a new address.
                locationBean = null;
                addressText.setText(context.getResources().getString(R.string.location_prompt));
                locationIcon.setVisibility(View.GONE);
                // Passes true, whereas the startup call at the end of this method passes false;
                // what the flag does is left to LocationMgr.requestLocation.
                startLocation(true);
                isGetLocationFailed = false;
            }
        });
        // refreshLocation is looked up above, before startLocation hides it.
        startLocation(false);
    }

    private void intiSuggestList() {
        list = (ListView) root.findViewById(R.id.suggest_list);
        adapter = new SuggestAdatper();
        list.setAdapter(adapter);
    }

    private void initSearch() {
        final EditText searchName = (EditText) root.findViewById(R.id.searh_input);
        root.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = searchName.getEditableText().toString().trim();
                // The guards run in order: empty keyword, then no location yet, then a failed
                // location. Only when all three pass is the event logged and the list screen
                // opened.
                if (TextUtils.isEmpty(key)) {
                    Toast.makeText(getActivity(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
                } else if (locationBean == null) {
                    Toast.makeText(context, "正在定位，定位成功后再试吧~", Toast.LENGTH_SHORT).show();
                } else if (isGetLocationFailed) {
                    Toast.makeText(context, "定位失败，重新定位后再试吧~", Toast.LENGTH_SHORT).show();
                } else {
                    Analytics.onEvent(getActivity(), 40, 0, 1, 0, 0, key);
                    search(key);
                }
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) root.findViewById(R.id.title_bar);
        View leftView = View.inflate(getActivity(), R.layout.v_title_text_more, null);
        ((TextView) leftView.findViewById(R.id.title_mine_name)).setText("找餐厅");
        titleBar.addLeftView(leftView);
    }

    /**
     * The keyword travels as the extra named keyword; the location is not put into the intent.
     */
    private void search(String keyword) {
        Intent intent = new Intent(context, RestaurantListOtherActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    /**
     * One observer, registered by startLocation and unregistered in onDestroy. Its callbacks route
     * field and view updates through runOnUiThread.
     */
    private LocationMgr.LocationObserver locationObserver = new LocationMgr.LocationObserver() {

        @Override
        public void onGetAddress(final LocationMgr.LocationCacheBean location) {
            // Removing the listener once an address is known keeps this address until the user
            // relocates.
            LocationMgr.getInstance().removeLocationListener();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    locationBean = location;
                    addressText.setText("当前位置：" + locationBean.address);
                    locationIcon.setVisibility(View.VISIBLE);
                    // Shows the relocate button again, since startLocation hid it.
                    refreshLocation.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onGetAddressFailed() {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LocationMgr.getInstance().removeLocationListener();
                    refreshLocation.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onLocationChanged(final LocationMgr.LocationCacheBean location) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            locationBean = location;
                        }
                    });
                }
            });

        }

        @Override
        public void onLocationFailed() {
            LocationMgr.getInstance().removeLocationListener();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isGetLocationFailed = true;
                    // An empty bean rather than null, so click guards pass the null check and show
                    // the failure message instead of the locating one.
                    locationBean = new LocationMgr.LocationCacheBean();
                    refreshLocation.setVisibility(View.VISIBLE);
                    addressText.setText("定位失败，请重新定位");
                    locationIcon.setVisibility(View.VISIBLE);

                }
            });
        }
    };

    /**
     * The relocate button stays hidden during the lookup; onGetAddress, onGetAddressFailed and
     * onLocationFailed each show it again.
     */
    private void startLocation(boolean forceRequest) {
        refreshLocation.setVisibility(View.GONE);
        // The observer is registered before the request so callbacks that requestLocation triggers
        // reach it.
        LocationMgr.regist(locationObserver);
        LocationMgr.getInstance().requestLocation(context, forceRequest);
    }

    DiaryImageViewHolder imageViewHolder;

    /**
     * Binds locationHomeBean rows to recycled views, caching a ViewHolder in each view's tag to
     * skip repeated findViewById calls.
     */
    private class SuggestAdatper extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until a request has stored a list.
            return locationHomeBean == null ? 0 : locationHomeBean.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index rather than the bean; getView reads locationHomeBean directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.v_search_suggest_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final LocationsHomeBean.LocationHomeBean bean = locationHomeBean.get(position);
            String url = bean.img;
            if (!Tools.isEmptyString(url)) {
                // Rows with an empty URL clear the drawable so a recycled view does not keep the
                // previous row's picture.
                imageViewHolder.request(holder.icon, 0, url);
            } else {
                holder.icon.setImageDrawable(null);
            }
            String title = bean.n;
            if (!Tools.isEmptyString(title)) {
                holder.title.setText(title);
            } else {
                // An empty title is written explicitly for the same reason, so text from a
                // recycled row does not stay visible.
                holder.title.setText("");
            }

            // Rows without an action link have any earlier click listener cleared.
            final String openurl = bean.ac;
            if (!Tools.isEmptyString(openurl)) {
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Same location guards as the search button; the link opens only after
                            // a successful location.
                            if (locationBean == null) {
                                Toast.makeText(context, "正在定位，定位成功后再试吧~", Toast.LENGTH_SHORT).show();
                            } else if (isGetLocationFailed) {
                                Toast.makeText(context, "定位失败，重新定位后再试吧~", Toast.LENGTH_SHORT).show();
                            } else {
                                // ACTION_VIEW with the row's link as data lets the system choose
                                // the activity that handles it.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(openurl));
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // no activity can handle the link; ignore the click
                        }
                    }
                });
            } else {
                holder.root.setOnClickListener(null);
            }
            return convertView;
        }

        private class ViewHolder {

            TextView title;
            ImageView icon;
            View root;

            ViewHolder(View v) {
                title = (TextView) v.findViewById(R.id.suggest_title);
                icon = (ImageView) v.findViewById(R.id.suggest_icon);
                root = v.findViewById(R.id.root);
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; request() posts its results
     * through it so views are touched on that thread.
     */
    Handler handler = new Handler();

    private void request() {
        // Both the result path and the exception path dismiss this progress indicator.
        Common.showProgress(context, false);
        Protocol getLocationsProtocol = WebAPI.locationsHome(context);
        getLocationsProtocol.startTrans(new Protocol.OnJsonProtocolResult(LocationsHomeBean.class) {
            @Override
            public void onResult(final Bean result) {
               handler.post(new Runnable() {
                   @Override
                   public void run() {
                       LocationsHomeBean homeBean = (LocationsHomeBean) result;
                       // The old list is emptied before the field is pointed at the new suggests
                       // list.
                       if (locationHomeBean != null) {
                           locationHomeBean.clear();
                       }

                       locationHomeBean = homeBean.suggests;
                       // An empty suggestion list is shown with the same error panel as a network
                       // failure, which keeps the refresh button in reach.
                       if (locationHomeBean.isEmpty()) {
                           netwrokErrorLayout.setVisibility(View.VISIBLE);
                           list.setVisibility(View.GONE);
                       } else {
                           list.setVisibility(View.VISIBLE);
                           netwrokErrorLayout.setVisibility(View.GONE);
                       }

                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }

                       Common.dismissProgress();
                   }
               });
            }

            @Override
            public void onException(Exception e) {
                // locationHomeBean is left unchanged on failure; if it is still null, the next
                // onPageSelected tries again.
                Logger.w(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            netwrokErrorLayout.setVisibility(View.VISIBLE);
                            list.setVisibility(View.GONE);
                            Common.dismissProgress();

                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests only while no list is stored, so repeated calls after a successful load do nothing.
     * Exceptions are logged rather than thrown to the caller.
     */
    public void onPageSelected() {
        try {
            if (locationHomeBean == null) {
                request();
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer, whose callbacks reach this fragment's views, when the fragment
        // is destroyed.
        LocationMgr.unregist(locationObserver);
    }

}
