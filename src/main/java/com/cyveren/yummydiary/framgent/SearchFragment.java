/*
 * Shows a search screen with a keyword box, a location line, a popup menu and a three-page pager
 * of category tiles. Typed text and tile taps both end in search(), which opens
 * RestaurantListActivity with the keyword and, if one is set, the chosen district. startLocation
 * clears that district, registers the location observer and asks LocationMgr for a fix. The
 * observer posts the resulting address or failure text back onto the views. The observer is
 * registered again in onResume and removed in onPause. onAttach must run before onCreateView,
 * because mActivity supplies the context and the display metrics.
 */
package com.cyveren.yummydiary.framgent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.ChoseDistricts;
import com.cyveren.yummydiary.MainActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.RestaurantListActivity;
import com.cyveren.yummydiary.bean.Districts;
import com.cyveren.yummydiary.common.LocationMgr;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

  /**
   * Ties the startActivityForResult call for ChoseDistricts to the check in onActivityResult.
   */
  private final int REQUEST_CODE_CHOSE_DISTRICT = 12310;

  private MainActivity mActivity;

  private View root;

  /**
   * Set at the start of onCreateView so the logged cost is the time spent inflating and building
   * the UI.
   */
  long start;

  private Context context;

  private ViewPager viewPager;

  /**
   * Rebuilt in initUI with three pages, each given this fragment so its tile taps reach search().
   */
  private ArrayList<SearchPageFragment> listPages = new ArrayList<SearchPageFragment>();

  private LinearLayout navigationContainer;

  /**
   * One indicator image per page, in the same order as listPages; the selected page's image is red
   * and the others are cleared.
   */
  private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();

  /**
   * Width in pixels, read in onCreateView, used only to offset the popup menu.
   */
  private int screenWidth;

  private View menuView;

  public PopupWindow menuPopup;

  private TextView addressText;

  private ImageView locationIcon;

  /**
   * District picked in ChoseDistricts; null means none is picked. startLocation resets it, so a
   * new location request drops an earlier pick.
   */
  private Districts.District districtBean;

  @Override
  public void onAttach(Activity activity) {
    // Assumes the host is a MainActivity; the cast fails with any other host.
    mActivity = (MainActivity) activity;
    super.onAttach(activity);
  }

  /**
   * The popup is created non-focusable and offers two actions: pick a district, or locate again.
   */
  private void initPopupView() {
    menuView = View.inflate(context, R.layout.v_popup_search_menu, null);
    menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    View choseDistrict = menuView.findViewById(R.id.chose_district_button);
    choseDistrict.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = new Intent(context, ChoseDistricts.class);
          startActivityForResult(intent, REQUEST_CODE_CHOSE_DISTRICT);
          menuPopup.dismiss();
        }
      });

    View locationRefresh = menuView.findViewById(R.id.location_button);
    locationRefresh.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          addressText.setText("定位中...");
          locationIcon.setVisibility(View.GONE);
          // A forced request, unlike the unforced one made when the view is first created.
          startLocation(true);
          menuPopup.dismiss();
        }
      });

  }

  private void initUI() {
    // Must come first, since the listeners set below call menuPopup.isShowing().
    initPopupView();
    // Tapping any free part of the screen closes an open popup.
    root.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (menuPopup.isShowing())
            menuPopup.dismiss();
        }
      });

    View searchContainerView = root.findViewById(R.id.search_container);
    // The listener makes the container clickable, so taps on it stop there instead of reaching
    // root's dismiss handler.
    searchContainerView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
      });

    View moreBtn = root.findViewById(R.id.more_button);
    moreBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (!menuPopup.isShowing()) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // X offset: for a button at x=600 on a 720px screen, 600 - 720 - 40 = -160, so the
            // popup opens 160px left of the button's left edge.
            menuPopup.showAsDropDown(v, location[0] - screenWidth - 40, 0);
          } else {
            menuPopup.dismiss();
          }
        }
      });

    searchName = (EditText) root.findViewById(R.id.search_editText);
    searchName.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (menuPopup.isShowing())
            menuPopup.dismiss();
          // Returning false lets the EditText still take the touch for focus and cursor placement.
          return false;
        }
      });

    root.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Trimmed before the emptiness check, so surrounding spaces never reach analytics or the
          // search.
          String searchText = searchName.getEditableText().toString().trim();

          if (Tools.isEmptyString(searchText)) {
            Toast.makeText(context, "请输入搜索内容", Toast.LENGTH_SHORT).show();
          } else {
            Analytics.onEvent(getActivity(), 40, 0, 1, 0, 0, searchText);
            search(searchText);
          }
        }
      });

    addressText = (TextView) root.findViewById(R.id.location_address);
    locationIcon = (ImageView) root.findViewById(R.id.location_icon);
    locationIcon.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          addressText.setText("定位中...");
          locationIcon.setVisibility(View.GONE);
          startLocation(true);
        }
      });

    // Both lists are fields that outlive the view, so they are cleared before rebuilding to avoid
    // piling up pages from an earlier view.
    listPages.clear();
    for (int i = 0; i < 3; i++) {
      SearchPageFragment page = new SearchPageFragment();
      // Index i (0 to 2) chooses which page of SearchPageFragment's image and label tables is
      // shown.
      page.setArguments(SearchFragment.this, i);
      listPages.add(page);
    }

    viewPager = (ViewPager) root.findViewById(R.id.search_view_pager);
    viewPager.setAdapter(new Adapter(mActivity.getSupportFragmentManager()));
    // A limit equal to the page count keeps all three pages created while swiping.
    viewPager.setOffscreenPageLimit(listPages.size());
    viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

    navigationContainer = (LinearLayout) root.findViewById(R.id.navigation_container);

    pointViews.clear();
    for (int i = 0; i < listPages.size(); i++) {
      LinearLayout view = (LinearLayout) View.inflate(context, R.layout.v_search_page_navigation_item, null);
      ImageView imgView = (ImageView) view.findViewById(R.id.search_navigation_item_image);
      if (i == 0) {
        imgView.setImageResource(R.drawable.point_red);
      }
      pointViews.add(imgView);
      navigationContainer.addView(view);
    }
  }

  private EditText searchName;

  /**
   * Called by the search button and by SearchPageFragment tiles. The district extra is added only
   * when a district was picked after the last location request.
   */
  public void search(String keyword) {
    Intent intent = new Intent(context, RestaurantListActivity.class);
    intent.putExtra("keyword", keyword);
    if (districtBean != null)
      intent.putExtra("chose_district", districtBean);
    startActivity(intent);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    start = System.currentTimeMillis();

    // The application context is used for inflation and toasts, while mActivity is still needed
    // for display metrics and runOnUiThread.
    context = mActivity.getApplicationContext();
    root = View.inflate(context, R.layout.a_search, null);

    DisplayMetrics dm = new DisplayMetrics();
    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    screenWidth = dm.widthPixels;

    initUI();
    Logger.e(getClass().getSimpleName() + " onCreateView Cost Time: " + (System.currentTimeMillis() - start));

    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // First location request is unforced and runs once the view exists, so addressText and
    // locationIcon are ready for the observer.
    startLocation(false);
  }

  /**
   * Each callback changes views only through mActivity.runOnUiThread.
   */
  private LocationMgr.LocationObserver locationObserver = new LocationMgr.LocationObserver() {
    @Override
    public void onGetAddress(final LocationMgr.LocationCacheBean location) {
      // Listening is stopped as soon as an address arrives, so one request yields one update.
      LocationMgr.getInstance().removeLocationListener();
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          addressText.setText("当前位置：" + location.address);
          // Shows the icon again, since it was hidden when locating started.
          locationIcon.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void onGetAddressFailed() {
      LocationMgr.getInstance().removeLocationListener();
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          addressText.setText("定位失败");
          locationIcon.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void onLocationChanged(LocationMgr.LocationCacheBean location) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
          });
        }
      });
    }

    @Override
    public void onLocationFailed() {
      LocationMgr.getInstance().removeLocationListener();
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
          locationIcon.setVisibility(View.VISIBLE);
        }
      });
    }
  };

  private void startLocation(boolean forceRequest) {
    // Clearing the pick makes later searches use the located position, not the earlier district.
    districtBean = null;
    LocationMgr.regist(locationObserver);
    LocationMgr.getInstance().requestLocation(context, forceRequest);
  }


  public String getViewTitle() {
    return "找餐厅";
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    listPages.clear();
    pointViews.clear();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with onPause, so the observer is registered only while resumed; startLocation also
    // registers it.
    LocationMgr.regist(locationObserver);
  }

  @Override
  public void onPause() {
    super.onPause();
    LocationMgr.unregist(locationObserver);
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_CHOSE_DISTRICT && resultCode == Activity.RESULT_OK) {
      // Reads the extra set by ChoseDistricts; the label joins city_name and name with no
      // separator.
      districtBean = (Districts.District) data.getSerializableExtra("chose_district");
      addressText.setText("当前位置：" + districtBean.city_name + districtBean.name);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Moves the red dot to the selected page and clears the image on every other dot.
   */
  private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

    public void onPageSelected(int selectedIndex) {
      ImageView imgView;
      for (int i = 0; i < pointViews.size(); i++) {
        imgView = pointViews.get(i);
        if (i == selectedIndex) {
          imgView.setImageResource(R.drawable.point_red);
        } else {
          imgView.setImageDrawable(null);
        }
      }
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageScrollStateChanged(int arg0) {
    }
  }

  /**
   * Serves pages straight from listPages, so its count follows that list.
   */
  private class Adapter extends FragmentPagerAdapter {

    public Adapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return listPages.size();
    }

    @Override
    public Fragment getItem(int position) {
      return listPages.get(position);
    }

  }

}
