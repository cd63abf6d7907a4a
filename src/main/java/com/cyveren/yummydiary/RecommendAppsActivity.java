/*
 * Shows recommended apps as a pager of promo images, two per page, above a list of downloadable
 * apps that loads more entries one page at a time through a footer. onCreate sizes the pager and
 * calls request, which asks the web API for PAGE_SIZE entries from startPosition. The result is
 * posted through handler, appended to downloadApks and promoApks, and both adapters are notified.
 * Promo pages are built as AppImageView objects in initPages, and initNavigation redraws the page
 * dots. Tapping an app calls Tool.openApp; if that returns false, the download URL is opened at
 * once on Wi-Fi, otherwise only after a confirmation dialog.
 */
package com.cyveren.yummydiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.ApkBeanList;
import com.cyveren.yummydiary.bean.ApkBeanList.ApkBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.TitleBar;
import com.cyveren.yummydiary.widget.Tool;

import java.io.IOException;
import java.util.ArrayList;

public class RecommendAppsActivity extends BaseActivity {

    private ViewPager viewPager;
    private BaseAdapter appAdapter;

    public NetWorkView footer;
    private MyPagerAdapter myPagerAdapter;
    private ListView listView;
    private Protocol getExchangeApksProtocol;
    /**
     * Offset sent to the web API, advanced by PAGE_SIZE after each result, so requests ask for 0,
     * 15, 30 and so on.
     */
    private int startPosition = 0;
    /**
     * Entries asked for per request; a reply with any other count is taken as the last page and
     * the footer is removed.
     */
    private final int PAGE_SIZE = 15;
    /**
     * Feeds the pager: page p shows entries 2p and 2p+1.
     */
    private ArrayList<ApkBean> promoApks = new ArrayList<ApkBean>();
    private ArrayList<ApkBean> downloadApks = new ArrayList<ApkBean>();
    /**
     * One dot per pager page, in page order, so a page position indexes its dot directly.
     */
    private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();
    /**
     * Grows only, one page per two promo entries; initPages adds pages and nothing here removes
     * them.
     */
    private ArrayList<AppImageView> listPages = new ArrayList<AppImageView>();
    /**
     * Created with the activity, so network callbacks posted through it touch views on the
     * activity's thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_recommend_apps);
        TitleBar title_bar = (TitleBar) findViewById(R.id.title_bar);
        title_bar.showBackView(context);
        TextView title = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        title.setText("推荐应用");
        title_bar.addLeftView(title);

        initUI();

        viewPager = (ViewPager) findViewById(R.id.app_view_pager);
        int screenWidth = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
        int margin = Common.dp2Px(getApplicationContext(), 10.0f);
        // Two promo images share the width left after the margin. Example: 1080 px screen, 10 dp =
        // 30 px gives expectedWidth 525 and height 525*140/280 + 0.5 = 263.
        int expectedWidth = (screenWidth - margin) / 2;
        // keep the 280:140 aspect ratio of the promo images
        int height = (int) (expectedWidth * 140 / 280.0f + 0.5f);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // -1 is MATCH_PARENT; the pager always spans the full width and only its height is set.
        if (lp == null)
            lp = new LinearLayout.LayoutParams(-1, height);
        lp.width = -1;
        lp.height = height;
        viewPager.setLayoutParams(lp);

        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // With one page no dots exist, so the loop does nothing.
                for (int i = 0; i < pointViews.size(); i++) {

                    ImageView imgView = pointViews.get(i);
                    if (i == position)
                        imgView.setImageResource(R.drawable.recommend_app_point_focus);
                    else
                        imgView.setImageResource(R.drawable.recommend_app_point);

                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        viewPager.setCurrentItem(0);

        // Loads the first page; startPosition is still 0 here.
        request();

    }

    private void initUI() {

        appAdapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View contentView, ViewGroup parent) {
                // Rows are recycled: a new row caches its children in an AppViewHolder tag, a
                // reused row reads them back.
                AppViewHolder holder = null;
                if (contentView == null) {
                    contentView = View.inflate(getApplicationContext(), R.layout.v_app_list_item, null);
                    holder = new AppViewHolder();
                    contentView.setTag(holder);
                    holder.appName = (TextView) contentView.findViewById(R.id.app_name);
                    holder.appImage = (ImageView) contentView.findViewById(R.id.app_image);
                    holder.introducTextView = (TextView) contentView.findViewById(R.id.app_introduction);
                    holder.downloadButton = (Button) contentView.findViewById(R.id.app_btndownload);
                } else {
                    holder = (AppViewHolder) contentView.getTag();
                }
                // Position indexes downloadApks directly; the footer is handled by ListView and
                // never reaches getView.
                final ApkBean apkBean = downloadApks.get(position);
                holder.appName.setText(apkBean.name);
                holder.introducTextView.setText(apkBean.content);
                imageViewHolder.request(holder.appImage, R.drawable.icon_bg, apkBean.icon);
                // The listener is replaced on every bind because recycled rows would otherwise
                // keep the previous entry's position.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!Tool.openApp(context, apkBean.app_open_url)) {
                            if (Common.isWifi(getApplicationContext())) {
                                // The URL is trimmed before parsing so surrounding whitespace does
                                // not end up in the Uri.
                                Uri uri = Uri.parse(downloadApks.get(position).download_url.trim());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }else {
                                // Off Wi-Fi the download starts only from the positive button; the
                                // negative button has no listener and just dismisses.
                                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(downloadApks.get(position).download_url.trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }

                                };

                                Common.builder(context).setTitle("提示").setMessage("确认下载" + downloadApks.get(position).name + "？").setNegativeButton("取消", null)
                                .setPositiveButton("确定", pl).show();
                            }

                        }
                    }
                });
                return contentView;
            }

            @Override
            public long getItemId(int arg0) {
                // Items and ids are unused; getView reads downloadApks itself.
                return 0;
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public int getCount() {
                // The footer is not counted; ListView adds it around this count.
                return downloadApks.size();
            }
        };

        listView = (ListView) findViewById(R.id.app_list);
        // The footer first offers a more item; clicking it calls request for the next page at the
        // current startPosition.
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                request();
            }
        });
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        listView.addFooterView(footer);
        listView.setAdapter(appAdapter);
    }

    private void initPages() {

        // With no promo entries the pager and its dot row are hidden.
        if (promoApks.size() == 0) {
            viewPager.setVisibility(View.GONE);
            findViewById(R.id.app_navigation_container).setVisibility(View.GONE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            findViewById(R.id.app_navigation_container).setVisibility(View.VISIBLE);
            // Starts at the first entry not yet covered, so existing pages are kept. Example: 3
            // pages and 9 entries give i = 6 and 8, adding 2 pages for 5 in all.
            for (int i = listPages.size() * 2; i < promoApks.size(); i += 2) {
                AppImageView appImageView = new AppImageView();
                listPages.add(appImageView);
            }
        }

        // Runs on both branches; with no pages it draws nothing.
        initNavigation();
    }

    private void initNavigation() {
        // Dots appear only with two or more pages.
        if (listPages.size() > 1) {
            LinearLayout navigationContainer = (LinearLayout) findViewById(R.id.app_navigation_container);
            // Cleared and rebuilt so pointViews always matches listPages in size and order; the
            // first dot starts focused.
            navigationContainer.removeAllViews();
            pointViews.clear();
            for (int i = 0; i < listPages.size(); i++) {
                LinearLayout view = (LinearLayout) View.inflate(getApplicationContext(),
                        R.layout.v_recommend_page_navigation_item, null);
                ImageView imgView = (ImageView) view.findViewById(R.id.home_navigation_item_image);
                if (i == 0) {
                    imgView.setImageResource(R.drawable.recommend_app_point_focus);
                } else {
                    imgView.setImageResource(R.drawable.recommend_app_point);
                }
                pointViews.add(imgView);
                navigationContainer.addView(view);
            }
        }
    }

    private void request() {

        // A footer removed by an earlier result or error is re-added so the progress shows.
        if (listView.getFooterViewsCount() == 0)
            listView.addFooterView(footer);
        footer.showProgress();
        listView.setVisibility(View.VISIBLE);

        // Any request still in flight is cancelled so only one reply appends data for this
        // startPosition.
        if (getExchangeApksProtocol != null) {
            getExchangeApksProtocol.cancel();
            getExchangeApksProtocol = null;
        }

        getExchangeApksProtocol = WebAPI.getExchangeApkBean(getApplicationContext(), startPosition, PAGE_SIZE);
        getExchangeApksProtocol.startTrans(new Protocol.OnJsonProtocolResult(ApkBeanList.class) {

            @Override
            public void onResult(final Bean bean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApkBeanList list = (ApkBeanList) bean;
                        // Entries are appended with no de-duplication.
                        downloadApks.addAll(list.beans);
                        promoApks.addAll(list.promoBeans);
                        // Pages are added only when this reply carried promo entries.
                        if (list.promoBeans.size() != 0) {
                            initPages();
                        }
                        // Advanced even when the reply was short.
                        startPosition += PAGE_SIZE;
                        if (downloadApks.isEmpty()) {
                            listView.setVisibility(View.GONE);
                            listView.removeFooterView(footer);
                        } else {
                            // Example: 15 entries keep the more item; 7 entries end paging and the
                            // footer is removed.
                            if (list.beans.size() != PAGE_SIZE) {
                                listView.removeFooterView(footer);
                            } else {
                                footer.showMoreItem();
                            }
                        }
                        // Notifying the pager makes it rebuild its pages; the overridden
                        // getItemPosition returns -2 for every page.
                        myPagerAdapter.notifyDataSetChanged();
                        appAdapter.notifyDataSetChanged();

                    }
                });

            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An IOException hides the whole list, even entries already shown, and
                        // drops the footer; the toast text comes from a string resource.
                        if (e instanceof IOException) {
                            listView.setVisibility(View.GONE);
                            listView.removeFooterView(footer);
                            Toast.makeText(getApplicationContext(), getString(R.string.IOExceptionPoint), Toast.LENGTH_LONG)
                            .show();
                        } else {
                            // Other errors hide an empty list, or keep the loaded rows but remove
                            // the footer so no more pages load.
                            if (downloadApks.isEmpty()) {
                                listView.setVisibility(View.GONE);
                            } else {
                                listView.removeFooterView(footer);
                            }
                        }
                        myPagerAdapter.notifyDataSetChanged();
                        appAdapter.notifyDataSetChanged();
                    }
                });

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any exception from the framework save is logged with Logger.w and not passed on.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    @Override
    public void free() {
        downloadApks.clear();
        promoApks.clear();
        if (getExchangeApksProtocol != null) {
            getExchangeApksProtocol.cancel();
            getExchangeApksProtocol = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinding both adapters runs getView and instantiateItem again, which call
        // imageViewHolder.request for the images after imageViewHolder.free ran in onStop.
        if (appAdapter != null)
            appAdapter.notifyDataSetChanged();
            if (myPagerAdapter != null)
                myPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        imageViewHolder.free();
    }

    /**
     * Caches a list row's child views so getView does not look them up on every bind.
     */
    private class AppViewHolder {
        private ImageView appImage;
        private Button downloadButton;
        private TextView appName;
        private TextView introducTextView;
    }

    /**
     * One pager page showing two promo images side by side.
     */
    private class AppImageView {
        private View pageView;
        private ImageView appImageLeft;
        private ImageView appImageRight;

        /**
         * The inflated page is set to fill the pager.
         */
        private AppImageView() {
            this.pageView = View.inflate(getApplicationContext(), R.layout.v_recommend_apps_header, null);
            this.pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            appImageLeft = (ImageView) this.pageView.findViewById(R.id.app_viewpager_image_left);
            appImageRight = (ImageView) this.pageView.findViewById(R.id.app_viewpager_image_right);
        }

        /**
         * Same open-or-download flow as the list rows, for promo entry index; the dialog asks to
         * install instead of download.
         */
        private void dialog(final int index) {
            final ApkBean apkBean = promoApks.get(index);
            if (!Tool.openApp(context, apkBean.app_open_url)) {
                if (Common.isWifi(getApplicationContext())) {
                    Uri uri = Uri.parse(promoApks.get(index).download_url.trim());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }else {
                    DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(promoApks.get(index).download_url.trim());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    };

                    Common.builder(context).setTitle("提示").setMessage("确认安装" + promoApks.get(index).name + "？").setNegativeButton("取消", null)
                    .setPositiveButton("确定", pl).show();
                }


            }


        }

        private void request(int page) {

            // Page 1 shows entries 2 and 3.
            final int index = page * 2;
            // An image and its click are set only if the entry exists and has a non-empty icon;
            // with an odd count the last page leaves the right image unset.
            if ((index < promoApks.size()) && !Tools.isEmptyString(promoApks.get(index).icon)) {
                imageViewHolder.request(appImageLeft, R.drawable.half_translucent_background, promoApks.get(index).icon);
                appImageLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog(index);
                    }
                });
            }
            if (((index + 1) < promoApks.size()) && !Tools.isEmptyString(promoApks.get(index + 1).icon)) {
                imageViewHolder.request(appImageRight,R.drawable.half_translucent_background, promoApks.get(index + 1).icon);
                appImageRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog(index + 1);
                    }
                });
            }

        }

        private void free(int page) {

        }

    }

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // always recreate pages when the data set changes
            return -2;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        	// Guards positions past the end of listPages.
        	if(position < listPages.size()){
	            AppImageView appImageView = listPages.get(position);
	            appImageView.free(position);
	            ((ViewPager) container).removeView(appImageView.pageView);
	            appImageView.free(position);
        	}
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return listPages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            AppImageView appImageView = listPages.get(position);
            // Images are requested each time a page is created, so pages rebuilt after a data
            // change show current entries.
            appImageView.request(position);
            View view = appImageView.pageView;
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it gets.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getShowChildEdgeWidth() {
            return 0;
        }
    }

}
