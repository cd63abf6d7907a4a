/*
 * Lets the user pick a restaurant or nearby place for a diary draft, then writes that place into
 * the draft and closes. onCreate chooses a start path from its extras: show a list passed in,
 * search near the photo's coordinates, reverse geocode them first, or locate the device. Location
 * and search results arrive on callbacks that hand their work to the main thread through the
 * handler. locationBeans holds the unfiltered nearby results, filtedLocations the shown subset,
 * and allBusiness the adapter rows; initData must rebuild the rows before each
 * notifyDataSetChanged. Choosing a row or returning from AddLocationActivity records the place in
 * history and calls next.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.common.LocationTool;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.UploadLocationNameHistoryRepository;
import com.cyveren.yummydiary.widget.NetWorkView;

import java.util.ArrayList;

/**
 * The location observer and the search callback read and write the same fields as the UI code, but
 * they post their view changes through the handler.
 */
public class RecordPlaceActivity extends BaseActivity {
    /**
     * Number of history rows shown before the expand row, unless showAllHistories is set.
     */
    private int SHOW_HISTORIES = 3;
    /**
     * Cap on stored history entries; once a list holds 10, addToHistory drops the last entry each
     * time it adds a new one.
     */
    private static final int MAX_HISTORIES = 10;
    public static final int REQUEST_CODE_ADD_LOCATION = 1;
    /**
     * Page size for each POI request; the offset sent is the current size of filtedLocations.
     */
    public static final int SEARCH_PAGE_SIZE = 100;

    /**
     * Null means no nearby results have arrived yet. searchByEditText does nothing while it is
     * null, and onGetAddress starts a request only while it is null.
     */
    private Businesses.BusinessesBasic locationBeans = null;// POI搜索返回的附近地点列表
    private Businesses.BusinessesBasic filtedLocations = new Businesses.BusinessesBasic();// 能用搜索框过滤后的附近地点列表
    /**
     * A value of 0 or less means the city is unknown. requestByCity then falls back to the cached
     * city, and onGetAddressFailed restarts location instead of closing.
     */
    private int photoCityId = -1;// 调用搜索接口需要传的城市编号
    /**
     * Adapter rows, mixing TitleBean, HistoryBean, MoreBean and plain BusinessBasic entries;
     * initData rebuilds the list.
     */
    private ArrayList<Bean> allBusiness = new ArrayList<Bean>();
    /**
     * Set to true only by the expand row; it lifts the SHOW_HISTORIES limit in initData.
     */
    private boolean showAllHistories = false;

    private NetWorkView netWorkView;
    private ListView placeList;
    private EditText placeName;
    private TextView addressText;
    private BaseAdapter adapter;
    /**
     * Coordinates written into the diary by next and passed to AddLocationActivity. They come from
     * the photo extras, the cached location or the observer.
     */
    private double lat, lon;
    private String address, cityName;
    private long diaryLocalId;
    private Diaries.Diary diary;
    /**
     * The search request in flight. requestByCity cancels the previous one first, so one search
     * runs at a time, and free cancels it.
     */
    private Protocol getLocationsProtocol;
    /**
     * Most recent first, as addToHistory inserts at index 0; initHistories replaces it with the
     * stored list.
     */
    private ArrayList<Businesses.BusinessBasic> histories = new ArrayList<Businesses.BusinessBasic>();

    /**
     * Observer and search callbacks post here so that view updates run on the thread that created
     * the activity.
     */
    private Handler handler = new Handler();
    private ImageView locationIcon;

    /**
     * Registered by startLocation or before reverseGeocode. Each callback except onLocationChanged
     * removes the listener before doing anything else.
     */
    private LocationMgr.LocationObserver locationObserver = new LocationMgr.LocationObserver() {
        @Override
        public void onLocationFailed() {
            // The listener is removed first so no more callbacks arrive; the toast, icon reset and
            // finish are then posted to the handler thread.
            LocationMgr.getInstance().removeLocationListener();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the view work if the screen was destroyed before the posted
                        // runnable ran.
                        if (!isDestory()) {
                            Toast.makeText(context, "定位失败,请稍侯再试", Toast.LENGTH_SHORT).show();
                            Common.dismissProgress();
                            locationIcon.setVisibility(View.VISIBLE);
                            finish();
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            });
        }

        @Override
        public void onLocationChanged(LocationMgr.LocationCacheBean location) {
            // Only stores the coordinates; the search happens later in onGetAddress, which passes
            // these fields.
            lat = location.lat;
            lon = location.lon;
        }

        @Override
        public void onGetAddressFailed() {
            LocationMgr.getInstance().removeLocationListener();
            // With no city id yet, a failed address lookup restarts device location. For example,
            // with photo coordinates but no photo_city_id the reverse geocode may fail while
            // photoCityId is still -1, so startLocation(false) runs. With a known city id the
            // screen shows a toast and closes.
            if (photoCityId <= 0) {
                startLocation(false);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                Common.dismissProgress();
                                Toast.makeText(context, "定位失败,请稍侯再试", Toast.LENGTH_SHORT).show();
                                locationIcon.setVisibility(View.VISIBLE);
                                finish();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        }

        @Override
        public void onGetAddress(final LocationMgr.LocationCacheBean location) {
            Logger.e("onGetAddress : " + lon);
            LocationMgr.getInstance().removeLocationListener();
            // cityId must be a decimal integer string; Integer.parseInt throws otherwise, before
            // any request starts.
            photoCityId = Integer.parseInt(location.cityId);
            // startLocation nulls locationBeans, so a relocation always reaches this request. When
            // a list was already supplied, no new request is made.
            if (null == locationBeans) {
                requestByCity(lat, lon, "");
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isDestory()) {
                            // address and cityName are kept for the AddLocationActivity extras.
                            address = location.address;
                            cityName = location.cityName;
                            addressText.setText("当前位置：" + location.address);
                            locationIcon.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_record_place);
        placeName = (EditText) findViewById(R.id.place_editText);
        addressText = (TextView) findViewById(R.id.location_address);
        locationIcon = (ImageView) findViewById(R.id.location_icon);

        // The icon stays hidden until a location callback shows it again; true is passed as the
        // choose flag to requestLocation.
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressText.setText("定位中...");
                locationIcon.setVisibility(View.GONE);
                startLocation(true);
            }
        });

        initTitle();

        placeList = (ListView) findViewById(R.id.place_list);
        // Rows come from allBusiness, plus one trailing create-place row while the edit text is
        // not empty. Example: 5 rows and the keyword "noodle" give a count of 6, and position 5
        // builds the create row.
        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new view is inflated on every call and convertView is ignored. Only views from
                // getLoctionView carry a tag, which the item click listener relies on.
                View v = null;
                if (position >= allBusiness.size()) {
                    final String keyword = placeName.getEditableText().toString();
                    v = View.inflate(App.app.getApplicationContext(), R.layout.v_record_item_add_location, null);
                    TextView tv = (TextView) v.findViewById(R.id.record_add_location_btn);
                    tv.setText(String.format("+创建新地点：“%s”", keyword));
                    v.findViewById(R.id.add_container).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addLocation();
                        }
                    });

                    // Hides the create row if the text became empty between getCount and this
                    // call.
                    if (Tools.isEmptyString(keyword)) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    Bean b = allBusiness.get(position);
                    if (b instanceof TitleBean) {
                        v = View.inflate(App.app.getApplicationContext(), R.layout.v_place_address_title_item, null);
                        TitleBean h = (TitleBean) b;
                        TextView tv = (TextView) v.findViewById(R.id.place_title);
                        tv.setText(h.title);
                    } else if (b instanceof MoreBean) {
                        v = View.inflate(App.app.getApplicationContext(), R.layout.v_place_address_more_item, null);
                        v.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Rebuilds the rows with the history limit lifted, so every stored
                                // history entry appears.
                                showAllHistories = true;
                                initData();
                                adapter.notifyDataSetChanged();

                            }
                        });
                    } else if (b instanceof HistoryBean) {
                        HistoryBean h = (HistoryBean) b;
                        // History entries use the same row layout, with the distance hidden.
                        v = getLoctionView(h.basic, true);
                    } else {
                        Businesses.BusinessBasic h = (Businesses.BusinessBasic) b;
                        v = getLoctionView(h, false);
                    }

                }
                return v;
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
            public int getCount() {
                // The edit text is read on each call, so the notifyDataSetChanged in
                // afterTextChanged is enough to show or hide the create row.
                String keyword = placeName.getEditableText().toString();
                int size = allBusiness.size();
                return (Tools.isEmptyString(keyword) ? 0 : 1) + size;
            }
        };

        // Footer that shows progress while a request runs; result, error and filtering paths
        // remove it. Its click listener does nothing.
        netWorkView = (NetWorkView) View.inflate(context, R.layout.v_net_work_view, null);
        netWorkView.showProgress();
        netWorkView.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The footer is added before the first load, so progress shows while the start path runs.
        placeList.addFooterView(netWorkView);
        placeList.setAdapter(adapter);
        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only place rows carry a tag (their BusinessBasic), so taps on title and expand
                // rows are ignored here. The create row handles its own click.
                Object o = view.getTag();
                if (o != null) {
                    Businesses.BusinessBasic loction = (Businesses.BusinessBasic) o;
                    // The place is stored in history before next saves the draft and closes the
                    // screen.
                    addToHistory(loction);
                    next(loction.location.name, loction.location.id, loction.location.city_name);
                }
            }

        });
        placeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                searchByEditText(str);

            }
        });

        // Runs only for a non-empty trimmed keyword. It clears the shown places, restores the
        // progress footer and searches the server near the cached device location with offset 0.
        // Keyword results do not enter locationBeans, so later typing filters the nearby list
        // again.
        findViewById(R.id.delect_picture_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyWord = placeName.getEditableText().toString().trim();
                if (!Tools.isEmptyString(keyWord)) {
                    filtedLocations.businessesBasic.clear();
                    initData();
                    adapter.notifyDataSetChanged();
                    // Checks the footer count so the footer is never added twice.
                    if (placeList.getFooterViewsCount() == 0) {
                        placeList.addFooterView(netWorkView);
                    }

                    netWorkView.showProgress();
                    requestByCity(LocationMgr.getInstance().getCache().lat, LocationMgr.getInstance().getCache().lon, keyWord);
                }
            }
        });

        // History loads and rows are built before the extras are read, so the history section
        // shows while nearby places load.
        initHistories();
        initData();

        Bundle b = getIntent().getExtras();
        double[] photoLatLon = null;
        if (b != null) {
            // next writes into this diary, so choosing a place needs the diary_record_id extra.
            if (b.containsKey("diary_record_id")) {
                diaryLocalId = b.getLong("diary_record_id");
                diary = DiaryDraftRepository.getInstance(getApplicationContext()).getDiary(diaryLocalId);
            }

            // A non-empty preloaded list is shown at once, with no request and no location lookup,
            // and the return skips the other paths.
            if (b.containsKey("locationBeans")) {
                locationBeans = (Businesses.BusinessesBasic) b.getSerializable("locationBeans");

                if (null != locationBeans && !locationBeans.businessesBasic.isEmpty()) {
                    filtedLocations.businessesBasic.addAll(locationBeans.businessesBasic);
                    LocationMgr.LocationCacheBean cache = LocationMgr.getInstance().getCache();
                    lat = cache.lat;
                    lon = cache.lon;
                    double[] passedLatLon = b.getDoubleArray("photo_lat_lon");
                    // A zero in either coordinate counts as missing. For example, {31.2, 0} keeps
                    // the cached coordinates.
                    if (passedLatLon != null && passedLatLon[0] != 0 && passedLatLon[1] != 0) {
                        lat = passedLatLon[0];
                        lon = passedLatLon[1];
                    }
                    placeList.removeFooterView(netWorkView);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }

            if (b.containsKey("photo_lat_lon")) {
                photoLatLon = b.getDoubleArray("photo_lat_lon");
            }

            if (b.containsKey("photo_city_id")) {
                photoCityId = b.getInt("photo_city_id");
            }
        }

        // With usable photo coordinates and a city id, the search starts at once. With coordinates
        // and no city id, reverse geocoding supplies the city and onGetAddress searches with these
        // lat and lon values. Otherwise the device is located.
        if (photoLatLon != null && photoLatLon[0] != 0 && photoLatLon[1] != 0) {
            lat = photoLatLon[0];
            lon = photoLatLon[1];
            if (photoCityId > 0) {
                requestByCity(lat, lon, "");
            } else {
                LocationMgr.regist(locationObserver);
                LocationMgr.getInstance().reverseGeocode(lat, lon);
            }
        } else {
            startLocation(false);
        }
    }

    private void initHistories() {
        // May give null; initData and addToHistory both allow for that.
        histories = UploadLocationNameHistoryRepository.getInstance(context).getHistories(context);
    }

    /**
     * Example with an empty keyword, 5 histories and showAllHistories false: history title, 3
     * history rows, expand row, nearby title, then the n places, giving 6 + n rows. With a
     * keyword, only the places appear.
     */
    private void initData() {
        allBusiness.clear();
        String keyWord = placeName.getEditableText().toString().trim();
        if (Tools.isEmptyString(keyWord)) {
            if (null != histories && !histories.isEmpty()) {
                allBusiness.add(new TitleBean("历史"));
                ArrayList<HistoryBean> hs = new ArrayList<RecordPlaceActivity.HistoryBean>();
                for (int i = 0; i < histories.size(); i++) {
                    HistoryBean hb = new HistoryBean();
                    hb.isHistory = true;
                    hb.basic = histories.get(i);
                    hs.add(hb);
                }
                if (hs.size() > SHOW_HISTORIES && !showAllHistories) {
                    allBusiness.addAll(hs.subList(0, SHOW_HISTORIES));
                    allBusiness.add(new MoreBean("显示全部"));
                } else {
                    allBusiness.addAll(hs);
                }
            }
            allBusiness.add(new TitleBean("正在以下餐厅或附近"));
        }

        allBusiness.addAll(filtedLocations.businessesBasic);
    }

    private void requestByCity(final double lat, final double lon, final String keyWord) {
        // A city id of 0 or less falls back to the city id of the cached device location.
        String cityId = photoCityId <= 0 ? LocationMgr.getInstance().getCache().cityId : String.valueOf(photoCityId);
        // Cancelling the old request keeps a late, stale result from being appended.
        if (getLocationsProtocol != null) {
            getLocationsProtocol.cancel();
            getLocationsProtocol = null;
        }
        // The offset is the current shown count, so results append after what is listed. After the
        // search label clears the list, or on a first load, the offset is 0.
        getLocationsProtocol = WebAPI.locationsCityPOI(context, keyWord, cityId, lat, lon, filtedLocations.businessesBasic.size(), SEARCH_PAGE_SIZE);
        getLocationsProtocol.startTrans(new Protocol.OnJsonProtocolResult(Businesses.BusinessesBasic.class) {
            @Override
            public void onResult(final Bean result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Businesses.BusinessesBasic locations = (Businesses.BusinessesBasic) result;

                            // Created on the first result, so typing can filter from then on.
                            if (null == locationBeans) {
                                locationBeans = new Businesses.BusinessesBasic();
                            }
                            // Nearby results go into both lists, so later local filtering in
                            // searchByEditText also sees them. Keyword results are only shown.
                            if (Tools.isEmptyString(keyWord)) {
                                locationBeans.businessesBasic.addAll(locations.businessesBasic);
                            }
                            filtedLocations.businessesBasic.addAll(locations.businessesBasic);
                            initData();
                            if (!isDestory()) {
                                if (locations.businessesBasic.isEmpty()) {
                                    placeList.removeFooterView(netWorkView);
                                } else {
                                    placeList.removeFooterView(netWorkView);
                                }
                                adapter.notifyDataSetChanged();
                                Common.dismissProgress();
                            }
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
                        try {
                            if (!isDestory()) {
                                // The "nothing found" toast appears only when no places are
                                // listed; in every case the footer is removed.
                                if (filtedLocations.businessesBasic.isEmpty()) {
                                    Toast.makeText(context, "没找到相关地点", Toast.LENGTH_SHORT).show();
                                }
                                placeList.removeFooterView(netWorkView);
                                adapter.notifyDataSetChanged();
                                Common.dismissProgress();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }
        });
    }

    private void initTitle() {
        LinearLayout leftAir = (LinearLayout) findViewById(R.id.left_area);
        leftAir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.left_text)).setText("选择餐厅");

    }

    /**
     * The tag holds the business so the item click can read it. Distance is hidden for history
     * rows and shows the unknown text when the cached device location has a zero coordinate.
     * Otherwise it joins the two strings that LocationTool.getRelativeDistance returns for
     * b.distance.
     */
    private View getLoctionView(Businesses.BusinessBasic b, boolean isHistory) {
        View convertView = View.inflate(App.app.getApplicationContext(), R.layout.v_place_address_list_item, null);
        convertView.setTag(b);
        TextView placeText = (TextView) convertView.findViewById(R.id.place_name);
        placeText.setText(b.location.name);
        TextView addressText = (TextView) convertView.findViewById(R.id.place_address);
        addressText.setText(b.location.address);
        LocationMgr.LocationCacheBean locationCache = LocationMgr.getInstance().getCache();
        TextView distanceView = (TextView) convertView.findViewById(R.id.place_distance);
        if (isHistory) {
            distanceView.setVisibility(View.GONE);
        } else {
            distanceView.setVisibility(View.VISIBLE);
            if (locationCache.lat == 0 || locationCache.lon == 0) {
                distanceView.setText("距离未知");
            } else {
                String[] ds = LocationTool.getRelativeDistance(b.distance);
                distanceView.setText(ds[0] + ds[1]);
            }
        }

        return convertView;
    }

    /**
     * Row type that the adapter shows as the expand-history row.
     */
    private class MoreBean extends Bean {
        private static final long serialVersionUID = 9086266152883140362L;
        public String name;

        public MoreBean(String name) {
            this.name = name;
        }
    }

    /**
     * Wraps a stored entry so the adapter can tell history rows from search results of the same
     * class.
     */
    private class HistoryBean extends Bean {
        public boolean isHistory;
        public Businesses.BusinessBasic basic;
    }

    /**
     * Section header row; the adapter shows only its title.
     */
    private class TitleBean extends Bean {
        private static final long serialVersionUID = 9086266152883140362L;
        public String title;

        public TitleBean(String title) {
            this.title = title;
        }
    }

    /**
     * A duplicate is an entry with exactly equal lat and lon; it returns without moving to the
     * front or saving. Example: 10 entries plus a new place gives 11, so index 10 is removed, then
     * the list is saved.
     */
    private void addToHistory(Businesses.BusinessBasic loction) {
        if (histories == null) {
            histories = new ArrayList<Businesses.BusinessBasic>();
        }
        for (int i = 0; i < histories.size(); i++) {
            Businesses.BusinessBasic r = histories.get(i);
            if (r.location.getLat() == loction.location.getLat() && r.location.getLon() == loction.location.getLon()) {
                return;
            }
        }

        histories.add(0, loction);
        if (histories.size() > MAX_HISTORIES) {
            histories.remove(histories.size() - 1);
        }

        UploadLocationNameHistoryRepository.getInstance(getApplicationContext()).saveRecord(getApplicationContext(), histories);
    }

    /**
     * Replaces the draft's location using the screen's lat and lon, not the chosen place's
     * coordinates. The third argument is the city name. Saving and finish follow.
     */
    private void next(String place, int id, String name) {
        diary.location = new Businesses.Location();
        diary.location.name = place;
        diary.location.baidu_lat = lat;
        diary.location.baidu_lon = lon;
        diary.location.id = id;
        diary.location.city_name = name;

        DiaryDraftRepository.getInstance(getApplicationContext()).saveDraft(diary);
        finish();
    }

    /**
     * Does nothing until locationBeans exists. Empty text restores the full nearby list; other
     * text keeps names containing it as a case-sensitive substring, so "Noodle" matches "Beef
     * Noodle House" but not "noodle bar".
     */
    private void searchByEditText(String str) {
        if (locationBeans != null) {
            synchronized (filtedLocations) {
                ArrayList<Businesses.BusinessBasic> beans = new ArrayList<Businesses.BusinessBasic>();
                if (Tools.isEmptyString(str)) {
                    filtedLocations.businessesBasic.clear();
                    filtedLocations.businessesBasic.addAll(locationBeans.businessesBasic);
                } else {
                    int total = locationBeans.businessesBasic.size();
                    for (int i = 0; i < total; i++) {
                        Businesses.BusinessBasic bean = locationBeans.businessesBasic.get(i);
                        if (bean.location.name.contains(str)) {
                            beans.add(bean);
                        }
                    }
                    filtedLocations.businessesBasic.clear();
                    filtedLocations.businessesBasic.addAll(beans);
                }

                if (!filtedLocations.businessesBasic.isEmpty()) {
                    // The footer is removed only when something matched; with no match, any footer
                    // already shown stays.
                    placeList.removeFooterView(netWorkView);
                }
                initData();
                adapter.notifyDataSetChanged();
                // Scrolls back to the top after the list changes.
                placeList.setSelection(0);

            }
        }
    }

    /**
     * Sends the current coordinates, typed name, address and city name. The result comes back in
     * onActivityResult under REQUEST_CODE_ADD_LOCATION.
     */
    private void addLocation() {
        Intent intent = new Intent(context, AddLocationActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("name", placeName.getEditableText().toString());
        intent.putExtra("address", address);
        intent.putExtra("cityName", cityName);
        startActivityForResult(intent, REQUEST_CODE_ADD_LOCATION);
    }

    private void startLocation(boolean choose) {
        // Clearing both lists lets onGetAddress start a fresh search. The view refresh is posted
        // because onGetAddressFailed can call this from a callback.
        locationBeans = null;
        filtedLocations.businessesBasic.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyDataSetChanged();
                    if (placeList.getFooterViewsCount() == 0) {
                        placeList.addFooterView(netWorkView);
                    }
                    netWorkView.showProgress();
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });

        // The observer is registered before the request so no callback is missed.
        LocationMgr.regist(locationObserver);
        LocationMgr.getInstance().requestLocation(context, choose);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A place created there is handled like a tapped row. The result needs the diary_location
        // extra.
        if (requestCode == REQUEST_CODE_ADD_LOCATION && resultCode == RESULT_OK) {
            Businesses.BusinessBasic location = (Businesses.BusinessBasic) data.getSerializableExtra("diary_location");
            Logger.e("WGW", "res name >:" + location.location.city_name);

            addToHistory(location);
            next(location.location.name, location.location.id, location.location.city_name);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void free() {
        LocationMgr.unregist(locationObserver);
        if (histories != null) {
            histories.clear();
        }
        if (filtedLocations != null) {
            filtedLocations.businessesBasic.clear();
        }
        if (getLocationsProtocol != null) {
            getLocationsProtocol.cancel();
            getLocationsProtocol = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

}
