/*
 * Shows the diaries for one tag in a pull-to-refresh list that switches between one diary per row
 * and rows of photos. onCreate takes the tag id and tag text from intent extras or from an "id"
 * query parameter. When the tag text is empty, requestTagInformation fetches it first; then
 * initHeader builds the list and request loads pages. Each page is appended to diaryList,
 * listLineBeans is rebuilt from it, and one adapter picks its row source by mode. Broadcasts and a
 * ShareWidget handle sharing, saving the first photo with its labels, reporting and deleting.
 */
package com.cyveren.yummydiary;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.AutoLoadListScrollListener;
import com.cyveren.yummydiary.widget.CtsCanvas;
import com.cyveren.yummydiary.widget.HomeListDiaryItemWidget;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.PullToRefreshListView;
import com.cyveren.yummydiary.widget.ShareWidget;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;
import java.util.HashMap;

public class TagDiariesActivity extends BaseActivity {
    private ShareWidget shareWidget;
    private String tagId;
    public String tag;
    private TextView tagTextView;
    public PullToRefreshListView multiColumnPullToRefreshListView;
    private View header;
    private ImageView iconList;
    private ImageView iconGrid;
    /**
     * A page of at least 21 diaries is taken to mean more may follow and turns auto-loading back
     * on. A shorter page leaves it off.
     */
    private final int PAGE_SIZE = 21;
    private Protocol getDiariesProtocol;
    private Protocol getCommentTagProtocol;
    /**
     * Protocol callbacks are not assumed to arrive on the UI thread, so every view and toast
     * change is posted through this main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first page arrives or a failure replaces it with an empty Diaries. Later
     * pages are appended to it, and a reset sets it back to null.
     */
    public Diaries diaryList;
    private static final int MODE_LIST = 0;
    private static final int MODE_GRID = 1;
    /**
     * Starts at 0, the int default, which is MODE_LIST.
     */
    private int mode;
    /**
     * Grid-mode rows, rebuilt from the whole diaryList after each successful page.
     */
    private ListLineBeans listLineBeans = new ListLineBeans();
    private NetWorkView footer;
    private AutoLoadListScrollListener scrollListener;
    private final int ANALYSIS = 6;
    /**
     * Serves both modes from one adapter: the row count and view type depend only on mode, so
     * changeState just needs notifyDataSetChanged.
     */
    public BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                // In list mode each row is the diary at the same position; the widget decides how
                // to reuse convertView.
                return HomeListDiaryItemWidget.getView(5, TagDiariesActivity.this, adapter, position, convertView, position, diaryList.diaries.get(position), ANALYSIS);
            } else {
                // getViewTypeCount is 2 and the type follows the mode, so the ListView only passes
                // back a ListLinePhotos here, which keeps the cast below valid.
                if (convertView == null) {
                    convertView = new ListLinePhotos(context, 1);
                }
                ((ListLinePhotos) convertView).request(listLineBeans.listLineBeans.get(position), imageViewHolder);
                return convertView;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids and items are not used by this screen; anything calling getItem gets null.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row in one pass has the same type, because the type comes from mode rather
            // than position.
            return mode == MODE_LIST ? 0 : 1;
        }

        @Override
        public int getCount() {
            // List mode counts diaries, or 0 before the first load. Grid mode counts photo rows,
            // which are empty until a page arrives.
            return mode == MODE_LIST ? diaryList == null ? 0 : diaryList.diaries.size() : listLineBeans.listLineBeans.size();
        }
    };

    @Override
    protected void onRegisterReceiverAction(IntentFilter filter) {
        // Both actions are handled in onHandleReceiveBroadcast; only these two reach this
        // activity.
        filter.addAction("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET");
        filter.addAction("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT");
    }

    @Override
    protected void onHandleReceiveBroadcast(Intent intent) {
        Logger.e("onHandleReceiveBroadcast : " + intent.getAction());

        if (intent.getAction().equals("com.cyveren.yummydiary.Intent.SHOW_SHARE_WIDGET")) {
            Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
            // Type 2 is used when the diary's author is the signed-in user and 1 otherwise.
            // Integer.parseInt throws NumberFormatException if userid is not numeric.
            if (d.author.user_id == Integer.parseInt(UserInfo.getInstance(App.app).userid))
                showShareWidget(2, d);
            else
                showShareWidget(1, d);
        } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.DIARY_LIST_ITEM_COMMENT")) {
            Diaries.Diary d = (Diaries.Diary) intent.getSerializableExtra("diary_detail");
            // Opens the diary detail with show_soft_input set to 1, so the detail screen is asked
            // to bring up the keyboard for commenting.
            Intent intent2 = new Intent(App.app, DiaryDetailActivity.class);
            intent2.putExtra("diary_detail", d);
            intent2.putExtra("show_soft_input", 1);
            startActivity(intent2);
        }
    }

    public void showShareWidget(int type, Diaries.Diary d) {
        shareWidget.setDataBean(type, d);
        shareWidget.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_comment_tag_diaries);
        shareWidget = (ShareWidget) this.findViewById(R.id.share_widget);
        shareWidget.setActivity(this);
        shareWidget.setShareListener(new ShareWidget.OnShareItemClickListener() {

            @Override
            public void onSave(Diaries.Diary data) {
                ContentResolver cr = getContentResolver();
                // Saving only happens when the first image is already in the image cache;
                // otherwise the tap does nothing and shows no toast.
                if (ImageCacheProtocol.contains(App.app, data.images.get(0).dish_image_url)) {
                    try {
                        // Decodes the cached file bounded by the screen width in both directions,
                        // to limit memory before scaling.
                        Bitmap srcBitmap = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(getApplicationContext(), data.images.get(0).dish_image_url), Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels, Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels);

                        int WIDTH = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
                        Matrix matrix = new Matrix();
                        // Scales x and y separately to the screen width, so the result is square:
                        // a 540x720 source on a 1080-pixel-wide screen scales by 2.0 and 1.5 to
                        // 1080x1080.
                        matrix.setScale((float) WIDTH / srcBitmap.getWidth(), (float) WIDTH / srcBitmap.getHeight());
                        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
                        if (srcBitmap != null) {
                            // The left and right nine-patch label images are handed to CtsCanvas
                            // to draw each tag label.
                            Bitmap srcBitmapCtsL = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_left);
                            NinePatch drawableCtsLeft = new NinePatch(srcBitmapCtsL, srcBitmapCtsL.getNinePatchChunk(), null);
                            Bitmap srcBitmapCtsR = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_right);
                            NinePatch drawableCtsRight = new NinePatch(srcBitmapCtsR, srcBitmapCtsR.getNinePatchChunk(), null);
                            // A separate mutable ARGB_8888 bitmap is drawn into, because the photo
                            // is first copied onto it and the labels are then painted over it.
                            Bitmap saveBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(saveBitmap);
                            canvas.drawBitmap(srcBitmap, 0f, 0f, null);
                            // draw the tag labels on top of the photo
                            int listSize = data.images.get(0).cts.size();
                            // Null label entries are skipped rather than drawn.
                            for (int i = 0; i < listSize; i++) {
                                if (data.images.get(0).cts.get(i) != null) {
                                    CtsCanvas ctsCanvas = new CtsCanvas(data.images.get(0).cts.get(i), new Paint());
                                    ctsCanvas.draw(canvas, drawableCtsLeft, drawableCtsRight, false, 0);
                                }
                            }
                            canvas.save(Canvas.ALL_SAVE_FLAG);
                            // insertImage returns null when it fails, so the success toast appears
                            // only when a gallery entry was created. The current time in
                            // milliseconds is used as the title.
                            if (MediaStore.Images.Media.insertImage(cr, saveBitmap, System.currentTimeMillis() + "", "From cyveren YummyDiary") != null) {
                                Toast.makeText(App.app, "成功保存到相册", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Logger.w(e);
                    } catch (OutOfMemoryError e) {
                        Logger.w(e);
                    }
                }

            }

            @Override
            public void onReport(Diaries.Diary data) {
                // A report is sent through the feedback API, with the diary id inside the feedback
                // text and the user's email and id attached.
                Protocol protocol = WebAPI.getCommitFeedBack(App.app, UserInfo.getInstance(App.app).email, "举报日记 " + data.diary_id, UserInfo.getInstance(App.app).userid);
                protocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
                    @Override
                    public void onResult(Bean result) {
                        // The success toast is posted to the main thread; this result callback is
                        // not assumed to run there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(getApplicationContext(), "举报成功", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips all UI work once the activity is destroyed, because the
                                // request can finish after the user has left.
                                if (!isDestory()) {
                                    try {
                                        Common.dismissProgress();
                                        // A WebAPIException carries a server message, which is
                                        // shown as is; any other failure gets a generic
                                        // network-error toast.
                                        if (e instanceof WebAPIException) {
                                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "信号不小心被吃掉了,再试一次吧。", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ee) {
                                        Logger.w(ee);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDelete(Diaries.Diary data) {
                // Deletion is only announced by broadcast. This activity does not register
                // DELETE_DEARY, so it does not react to it here.
                Intent intent = new Intent("com.cyveren.yummydiary.Intent.DELETE_DEARY");
                intent.putExtra("diary_id", data.diary_id);
                sendBroadcast(intent);
            }
        });
        // The title bar is set up before the intent is read, so it shows even when the link is bad
        // and finish is called.
        init();
        Intent intent = getIntent();
        if (intent != null) {
            // With extras, the tag id comes from an int extra turned into text. A missing key
            // leaves that value as an empty string.
            Bundle bundler = intent.getExtras();
            if (bundler != null) {
                if (intent.hasExtra("diary_tag_id")) {
                    tagId = String.valueOf(intent.getIntExtra("diary_tag_id", 0));
                } else {
                    tagId = "";
                }
                if (intent.hasExtra("diary_tag")) {
                    tag = intent.getStringExtra("diary_tag");
                } else {
                    tag = "";
                }
            } else {
                // Without extras, the screen is assumed to be opened by a URI. A missing URI
                // throws inside this try and closes the screen.
                try {
                    String tagData = getIntent().getData().getQueryParameter("id");
                    if (!Tools.isEmptyString(tagData)) {
                        tagId = tagData;
                        tag = "";
                        Logger.e("WGW", "tagId>>" + tagId);
                    }
                } catch (Exception e) {
                    finish();
                    return;
                }
            }
        }
        // An empty tag text means it must be fetched first; the header and the first page load
        // wait until that fetch succeeds.
        if ("".equals(tag)) {
            requestTagInformation();
        } else {
            initHeader();
            request(false, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds the rows on every start, so diaries changed on other screens are redrawn when
        // the user comes back.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees the images held by imageViewHolder, the same holder the grid rows load into, once
        // the screen is no longer visible.
        imageViewHolder.free();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run before any call to request, which uses footer, scrollListener and the list view
     * created here.
     */
    private void initHeader() {
        header = View.inflate(getApplicationContext(), R.layout.v_diary_tag_diaries_header, null);
        tagTextView = (TextView) header.findViewById(R.id.tag_name);
        tagTextView.setText(tag);

        iconList = (ImageView) header.findViewById(R.id.list_mode_buttton);
        iconGrid = (ImageView) header.findViewById(R.id.grid_mode_buttton);
        header.findViewById(R.id.list_mode_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeState(MODE_LIST);
            }
        });
        header.findViewById(R.id.grid_mode_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeState(MODE_GRID);
            }
        });

        multiColumnPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view);
        multiColumnPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pulling is disabled until the response or failure turns it back on, so a refresh
                // cannot start twice. request(true, true) reloads from offset 0.
                multiColumnPullToRefreshListView.setRefreshable(false);
                request(true, true);
            }
        });
        // The scroll listener loads the next page when the end is reached. Its flag is cleared by
        // request and set again only after a full page.
        scrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                TagDiariesActivity.this.request(false, false);
            }
        };
        multiColumnPullToRefreshListView.setAutoLoadListScrollListener(scrollListener);
        // The footer shows a progress bar while a page loads. Tapping it retries the same append
        // request.
        footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View view) {
                request(false, false);
            }
        });
        multiColumnPullToRefreshListView.addFooterView(footer);
        // The header and footer are added before setAdapter, the order older ListView versions
        // require.
        multiColumnPullToRefreshListView.addHeaderView(header);

        multiColumnPullToRefreshListView.setAdapter(adapter);
    }

    /**
     * Only swaps the icons and rebinds. Both row sources are already filled, so switching modes
     * never triggers a network call.
     */
    private void changeState(int state) {
        mode = state;
        if (mode == MODE_GRID) {
            iconGrid.setImageResource(R.drawable.diary_tag_grid_selected);
            iconList.setImageResource(R.drawable.diary_tag_list_normal);
        } else if (mode == MODE_LIST) {
            iconGrid.setImageResource(R.drawable.diary_tag_grid_normal);
            iconList.setImageResource(R.drawable.diary_tag_list_selected);
        }
        adapter.notifyDataSetChanged();
    }

    private void init() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.showBackView(context);
        View view = View.inflate(App.app, R.layout.v_title_text_more, null);
        ((TextView) view.findViewById(R.id.title_mine_name)).setText("标签详情");
        titleBar.addLeftView(view);
    }

    /**
     * Returns the id of the first diary that is not an ad, or 0 when the list is null, empty or
     * made only of ads.
     */
    private int getFirstDiaryId() {
        if (diaryList != null && !diaryList.diaries.isEmpty()) {
            int id = 0;
            // first entry that is not an advertisement
            for (int i = 0; i < diaryList.diaries.size(); i++) {
                if (!diaryList.diaries.get(i).isAd()) {
                    id = diaryList.diaries.get(i).diary_id;
                    break;
                }
            }
            return id;
        } else {
            return 0;
        }
    }

    /**
     * Fetches the tag's details by tagId. On success, the tag text becomes the title and the first
     * page is loaded.
     */
    public void requestTagInformation() {
        getCommentTagProtocol = WebAPI.getCommentTag(context, tagId);
        getCommentTagProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.Cts.class) {
            @Override
            public void onResult(final Bean bean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                Diaries.Cts cts = (Diaries.Cts) bean;
                                // The header is built here, after tag is set, so the header text
                                // shows the fetched tag.
                                tag = cts.t;
                                initHeader();
                                request(false, false);
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestory()) {
                            try {
                                Common.dismissProgress();
                                // A failure closes the screen only while no tag text is known,
                                // since nothing could be shown.
                                if ("".equals(tag)) {
                                    Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                if (isDestory()) {
                    return;
                }
            }
        });
    }

    /**
     * The offset is 0 on reset or before anything is loaded, and otherwise the number of diaries
     * already held. For example, after 21 loaded, start is 21 and the first non-ad diary id is
     * sent along; page one sends 0.
     */
    private Protocol getDiariesProtocol(boolean isRefresh, boolean isReset) {
        int start = 0;
        if (isReset || diaryList == null) {
        } else {
            start = diaryList.diaries.size();
        }
        Protocol p = WebAPI.getCommentTagDiaries(context, tagId, tag, start, PAGE_SIZE, start == 0 ? 0 : getFirstDiaryId());
        return p;
    }

    public void request(boolean isRefresh, final boolean isReset) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                footer.setVisibility(View.VISIBLE);
                footer.showProgress();
            }
        });
        // Auto-loading is off while a request is in flight, so scrolling cannot queue duplicate
        // pages.
        scrollListener.setFlag(false);
        // Any earlier request is cancelled, so a slower old page cannot be appended after the new
        // one.
        if (getDiariesProtocol != null) {
            getDiariesProtocol.cancel();
            getDiariesProtocol = null;
        }
        getDiariesProtocol = getDiariesProtocol(isRefresh, isReset);
        getDiariesProtocol.startTrans(new Protocol.OnJsonProtocolResult(Diaries.class) {
            @Override
            public void onResult(final Bean bean) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                // A reset clears old rows only when the new page arrives, so a
                                // failed refresh keeps what was shown.
                                if (isReset) {
                                    if (diaryList != null) {
                                        diaryList.diaries.clear();
                                    }
                                    diaryList = null;
                                }
                                Diaries diaries = (Diaries) bean;
                                if (diaryList == null) {
                                    diaryList = diaries;
                                } else {
                                    // skip the page if its last diary matches the one already loaded last
                                    if (diaryList.diaries.size() == 0 || diaries.diaries.size() == 0 || diaryList.diaries.get(diaryList.diaries.size() - 1).diary_id != diaries.diaries.get(diaries.diaries.size() - 1).diary_id) {
                                        diaryList.diaries.addAll(diaries.diaries);
                                    }
                                }
                                // Grid rows are rebuilt from the whole list rather than appended,
                                // so row grouping stays consistent after each page.
                                listLineBeans.free();
                                listLineBeans.add(diaryList.diaries);

                                // Only a full page re-enables auto-loading. After a short page the
                                // flag stays false and no further pages load by scrolling.
                                if (diaries.diaries.size() >= PAGE_SIZE) {
                                    footer.showMoreItem();
                                    scrollListener.setFlag(true);
                                }
                                footer.setVisibility(View.INVISIBLE);
                                multiColumnPullToRefreshListView.setRefreshable(true);
                                multiColumnPullToRefreshListView.onRefreshComplete();

                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                Logger.w(e);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("log", e.getMessage());
                // After a failure diaryList is no longer null, so a later non-reset request takes
                // its offset from its size.
                if (diaryList == null) {
                    diaryList = new Diaries();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The footer offers a tap to retry. Because the scroll flag stays
                            // false, only a tap or a pull starts another request.
                            footer.showMoreItem();
                            multiColumnPullToRefreshListView.setRefreshable(true);
                            multiColumnPullToRefreshListView.onRefreshComplete();
                            // Only I/O failures get a toast; other exceptions just end the loading
                            // state quietly.
                            if (e instanceof IOException) {
                                Toast.makeText(App.app.getApplicationContext(), R.string.IOExceptionPoint, Toast.LENGTH_SHORT).show();
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back first closes a visible share widget and consumes the key; otherwise normal back
        // handling runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
                shareWidget.hide();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
