/*
 * Shows the first image of a locally saved diary draft in a square GPU preview and lets the user
 * pick a colour preset or one watermark from a horizontal strip, rotate the picture, and then save
 * the result as a JPEG before moving on to RecordDiaryActivity. onCreate loads the draft, the
 * watermark list and the filter presets. A pre-draw listener then builds the strip once the scroll
 * view has a measured height: watermark tiles come first, filter tiles after, and every tile is
 * kept in filterItems. A filter tap goes through setGPUImageFilter, which rebuilds the filter
 * chain and records mFilterName. A watermark tap opens a popup whose use button sets usedWatermark
 * and places the bitmap on watermarkView, and the ok button reads these back when composing the
 * saved picture. A broadcast receiver registered in onResume lets another component close this
 * screen.
 */
package com.cyveren.yummydiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.bean.Watermarks;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.gpuimage.FilterParameter;
import com.cyveren.yummydiary.gpuimage.GPUImageContrastFilter;
import com.cyveren.yummydiary.gpuimage.GPUImageFilter;
import com.cyveren.yummydiary.gpuimage.GPUImageFilterGroup;
import com.cyveren.yummydiary.gpuimage.GPUImageSaturationFilter;
import com.cyveren.yummydiary.gpuimage.GPUImageToneCurveFilter;
import com.cyveren.yummydiary.gpuimage.GPUImageView;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;
import com.cyveren.yummydiary.repository.WatermarkLabRepository;
import com.cyveren.yummydiary.widget.WatermarkView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The fixed buttons registered in onCreate all route to the single onClick switch below, while
 * strip tiles and the popup's use button get their own listeners.
 */
public class PhotoFilterActivity extends BaseActivity implements View.OnClickListener {
    private ImageViewHolder imageViewHolder;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Local draft key read from the diary_record_id extra; it is passed on unchanged to
     * RecordDiaryActivity after a successful save.
     */
    private long mDiaryLocalId;
    /**
     * Draft loaded by that key; the image fields are updated in place and the whole draft is
     * written back to DiaryDraftRepository after saving.
     */
    public Diaries.Diary mDiary;
    private Bundle mBundle;
    /**
     * Display width in pixels; the preview, the watermark layer and the saved canvas are all this
     * many pixels on each side, and strip scrolling treats it as the visible strip width.
     */
    private int mScreenWidth;
    private GPUImageView mImageShow;
    /**
     * onCreate assumes the draft holds at least one image; this image's paths and filter_name
     * decide which file is loaded and where the result is written.
     */
    private Diaries.DiaryImage mDiaryImage;
    /**
     * mBitmap holds the picture loaded in resetBitmap; mShowBitmap is the mutable copy on screen,
     * which rotation replaces and onDestroy recycles.
     */
    private Bitmap mBitmap, mShowBitmap;
    /**
     * Every strip tile in insertion order, watermark tiles first and then filter tiles; the
     * pre-draw listener reads its emptiness to tell whether the strip is already built, and
     * setGPUImageFilter greys all of them.
     */
    private List<FrameLayout> filterItems;
    /**
     * Name of the preset last applied; it is stored on the image only when saving succeeds.
     */
    private String mFilterName;
    private List<FilterParameter.FilterModel> filterParameters;
    private List<Watermarks.Watermark> watermarks;
    private WatermarkView watermarkView;
    
    /**
     * Watermark whose use button was pressed; save copies it onto the image only while
     * watermarkView still holds a watermark.
     */
    private Watermarks.Watermark usedWatermark; 
    
    private LinearLayout watermarkInformationPopupView;
    private RecyclingImageView  watermarkBackgroundImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Each entry whose t is 0 later becomes a tile; a null list skips watermark tiles
        // entirely.
        watermarks = WatermarkLabRepository.getInstance(current).getWatermarkLab();
        
        filterParameters = new FilterParameter().mFilterParameters;
        
        filterItems = new ArrayList<FrameLayout>(); 
        
        // The starting intent must carry extras that include diary_record_id, since mBundle is
        // read without a null check.
        mBundle = getIntent().getExtras();
        
        mDiaryLocalId = mBundle.getLong("diary_record_id");
        
        mDiary = DiaryDraftRepository.getInstance(App.app.getApplicationContext()).getDiary(mDiaryLocalId);
        
        mScreenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
        
        mDiaryImage = mDiary.images.get(0);
        
        // The layout must be set before the findViewById calls below and before resetBitmap, which
        // needs mImageShow.
        setContentView(R.layout.a_photo_filter);
        
        findViewById(R.id.turn_right_90).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.re_camera).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.watermark_information_popup_view).setOnClickListener(this);
        // Setting a listener, even a null one, makes the detail view clickable, so taps on it are
        // consumed and don't reach the popup background that closes it.
        findViewById(R.id.watermark_information_detail_view).setOnClickListener(null);
        watermarkInformationPopupView = (LinearLayout)findViewById(R.id.watermark_information_popup_view);
        watermarkBackgroundImage = (RecyclingImageView) findViewById(R.id.watermark_background_image);
        
        // The popup image is sized from dimension resources; if the view has no layout params yet,
        // it keeps its layout size.
        ViewGroup.LayoutParams layoutParams = watermarkBackgroundImage.getLayoutParams();
        if(layoutParams != null){
            layoutParams.width = (int) this.getResources().getDimension(R.dimen.watermark_mark_Image_width);
            layoutParams.height = (int)this.getResources().getDimension(R.dimen.watermark_mark_Image_height);
            watermarkBackgroundImage.setLayoutParams(layoutParams);
        }
        findViewById(R.id.watermark_use_btn).setOnClickListener(this);
        
        TextView tv_ok = (TextView) findViewById(R.id.ok);
        tv_ok.setText("下一步");
        
        imageViewHolder = new ImageViewHolder(this);
        
        mImageShow = (GPUImageView) findViewById(R.id.show_bitmap);
        watermarkView = (WatermarkView) findViewById(R.id.watermark_view);
        
        // One square layout params object is shared by the GPU view and the watermark layer, so
        // both cover the same screen-width square.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mScreenWidth, mScreenWidth);
        
        mImageShow.setLayoutParams(lp);
        watermarkView.setLayoutParams(lp);
        
        // Called only after mImageShow is found, because it hands the loaded picture to that view.
        resetBitmap();
        
        final HorizontalScrollView filterScrollView = (HorizontalScrollView) findViewById(R.id.filter_scroll_view);
        final LinearLayout filterLayout = (LinearLayout) findViewById(R.id.filter_layout);
        
        // A pre-draw listener is used because the strip's height is known only once it is
        // measured. Returning false cancels each frame it sees, so the first pass builds the tiles
        // and a later pass, finding filterItems filled, scrolls and unregisters.
        filterScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!filterItems.isEmpty()) {
                    // Items are built: scroll to the item that follows the watermark entries, then stop listening
                    if(watermarks != null){
                        // Counts the tiles built from watermark entries, so that the index lands
                        // on the first filter tile. For example, two entries with t 0 and one with
                        // t 1 give index 2, the first filter tile.
                        int watermarkTileCount = 0;
                        for (Watermarks.Watermark w : watermarks) {
                            if (w.t == 0) {
                                watermarkTileCount++;
                            }
                        }
                        // Scrolls so the left edge of that tile sits at the middle of the screen.
                        filterScrollView.scrollTo(filterItems.get(watermarkTileCount).getLeft() - mScreenWidth / 2, 0);
                    }
                    filterLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                } else {
                    int height = filterScrollView.getMeasuredHeight();
                    // Tile width keeps a 136 to 212 ratio to the strip height; for example, a
                    // measured height of 318 gives (int)(318 * 136 / 212.0f) = 204.
                    int width = (int) (height * 136 / 212.0f);
                    int betweenSpace = (int) getApplicationContext().getResources().getDimension(R.dimen.filter_space_between);
                    
                    if(watermarks != null){
                        for( final Watermarks.Watermark watermark : watermarks) {
                            if(watermark.t == 0) {
                                // getFilter adds the tile to the strip and to filterItems at once,
                                // so tile order follows the watermark list even though the images
                                // arrive later.
                                FrameLayout watermarkFilterItem = getFilter(filterLayout, width, height, betweenSpace);
                                // When s is 1, the status badge is shown and sized to a third of
                                // the tile width, e.g. 68 px for a 204 px tile.
                                if(1 == watermark.s){
                                    View view = watermarkFilterItem.findViewById(R.id.watermark_status_new);
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                                    if(lp == null){
                                        lp = new FrameLayout.LayoutParams(width / 3, width / 3);
                                    }else {
                                        lp.width = width / 3;
                                        lp.height = width / 3;
                                    }
                                    lp.gravity =  0x35;
                                    view.setLayoutParams(lp);
                                    
                                    view.setVisibility(View.VISIBLE);
                                }
                                
                                // The tile's picture and its click listener are set only inside
                                // onRecieve, so until that runs the tile shows no image and
                                // ignores taps; onProgress and onException do nothing.
                                ImageCacheProtocol protocol = new ImageCacheProtocol(App.app, watermark.url);
                                protocol.startTrans(new ImageCacheProtocol.Reciever() {
                                    
                                    @Override
                                    public boolean receiving() {
                                        return true;
                                    }
                                    
                                    @Override
                                    public void onRecieve(String key, BitmapDrawable d) {
                                        // The same bitmap that fills the tile is the one later
                                        // handed to watermarkView when the watermark is used.
                                        final Bitmap bitmap = d.getBitmap();
                                        ((RecyclingImageView) watermarkFilterItem.findViewById(R.id.filter_picture)).setImageBitmap(bitmap);
                                        
                                        watermarkFilterItem.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                smoothScrollToX(filterScrollView, v, width, betweenSpace);
                                                // Only one watermark may be placed; while
                                                // watermarkView holds one, a tap shows a toast
                                                // instead of opening the popup.
                                                if(watermarkView.getWatermark() != null){
                                                    Toast.makeText(App.app, "最多只能添加一个水印喔", Toast.LENGTH_SHORT).show();
                                                }else {
                                                    findViewById(R.id.watermark_information_popup_view).setVisibility(View.VISIBLE);
                                                    findViewById(R.id.watermark_information_detail_view).startAnimation(AnimationUtils.loadAnimation(App.app, R.anim.watermark_information_in));
                                                    
                                                    // Loads the image at watermark.c into the popup
                                                    // through imageViewHolder, with app_gray passed as
                                                    // the colour resource.
                                                    imageViewHolder.request(watermarkBackgroundImage, R.color.app_gray, watermark.c);
                                                    
                                                    if(1 == watermark.s){
                                                        watermarkInformationPopupView.findViewById(R.id.watermark_status_new).setVisibility(View.VISIBLE);
                                                    }else {
                                                        watermarkInformationPopupView.findViewById(R.id.watermark_status_new).setVisibility(View.GONE);
                                                    }
                                                    
                                                    ((TextView) findViewById(R.id.watermark_title)).setText(watermark.n);
                                                    ((TextView) findViewById(R.id.watermark_detail)).setText(watermark.d);
                                                    // The count row is hidden when l is 0 or negative,
                                                    // and shows l otherwise.
                                                    if(watermark.l <= 0){
                                                        findViewById(R.id.watermark_count_layout).setVisibility(View.GONE);
                                                    }else {
                                                        findViewById(R.id.watermark_count_layout).setVisibility(View.VISIBLE);
                                                        ((TextView) findViewById(R.id.watermark_count_text)).setText(watermark.l+"");
                                                    }
                                                    findViewById(R.id.watermark_use_btn).setVisibility(View.VISIBLE);
                                                    // Only an l of exactly 0 disables the use button.
                                                    // For example, an l of -1 hides the count row but
                                                    // leaves the red button active.
                                                    if(watermark.l == 0){
                                                        ((Button)findViewById(R.id.watermark_use_btn)).setText(R.string.watermark_invalid_btn_text);
                                                        findViewById(R.id.watermark_use_btn).setBackgroundResource(R.drawable.btn_gray_normal);
                                                        findViewById(R.id.watermark_use_btn).setOnClickListener(null);
                                                    }else {
                                                        ((Button)findViewById(R.id.watermark_use_btn)).setText(R.string.watermark_available_btn_text);
                                                        findViewById(R.id.watermark_use_btn).setBackgroundResource(R.drawable.btn_red_drawable);
                                                        // The listener is replaced each time the popup
                                                        // opens, so it captures this tile's watermark and
                                                        // bitmap instead of an earlier tile's.
                                                        findViewById(R.id.watermark_use_btn).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                findViewById(R.id.watermark_information_popup_view).setVisibility(View.GONE);
                                                                // usedWatermark is set together with the layer, so
                                                                // that save can record which entry was drawn.
                                                                usedWatermark = watermark;
                                                                watermarkView.setWatermark(bitmap, watermark.w, 0.0f);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    
                                    @Override
                                    public void onProgress(String key, int progress) {
                                    }
                                    
                                    @Override
                                    public void onException(String key, Exception e) {
                                    }
                                });
                                
                                watermarkFilterItem.findViewById(R.id.filter_name).setVisibility(View.GONE);
                            }
                        }
                    }
                    
                    // Filter tiles follow the watermark tiles, one for each preset in the order
                    // FilterParameter lists them.
                    int count = filterParameters.size();
                    for(int i = 0; i < count; i++) {
                        final FilterParameter.FilterModel filterModel = filterParameters.get(i);
                        
                        final FrameLayout filterItem = getFilter(filterLayout, width, height, betweenSpace);
                        
                        RecyclingImageView filterPicture = (RecyclingImageView) filterItem.findViewById(R.id.filter_picture);
                        // The preset's sample is set as the background, and the picture gets
                        // square width by width params inside a tile that is height pixels tall.
                        filterPicture.setBackgroundResource(filterModel.mExampleId);
                        
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, width);
                        filterPicture.setLayoutParams(linearParams);
                        
                        TextView filterName = (TextView) filterItem.findViewById(R.id.filter_name);
                        filterName.setText(filterModel.mName);
                        
                        // The first preset is applied while the strip is built, so the preview
                        // starts filtered with its tile highlighted, and mFilterName is set even
                        // if the user taps nothing.
                        if(i == 0) {
                            setGPUImageFilter(filterItem, filterModel);
                        }
                        
                        filterItem.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                smoothScrollToX(filterScrollView, v, width, betweenSpace);
                                setGPUImageFilter(v, filterModel);
                            }
                        });
                    }
                }
                
                // False cancels this frame, so the listener runs again on the next pass, when the
                // new tiles are laid out.
                return false;
            }
        });
    }
    
    /**
     * Inflates one tile with no parent, gives it the tile size plus a right margin of
     * betweenSpace, and appends it both to the strip and to filterItems before returning it for
     * the caller to fill.
     */
    private FrameLayout getFilter(LinearLayout filterLayout, int width, int height, int betweenSpace) {
        FrameLayout filterItem = (FrameLayout) View.inflate(getApplicationContext(), R.layout.v_upload_diary_filter_item, null);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.rightMargin = betweenSpace;
        filterItem.setLayoutParams(lp);
        
        filterLayout.addView(filterItem);
        
        filterItems.add(filterItem);
        return filterItem;
    }
    
    /**
     * Builds a fresh chain from the preset: a tone curve, which also reads the raw curve resource,
     * then saturation, then contrast, in that order. It sets the chain on the preview and requests
     * a render. It then greys every tile and clears the tapped one's background to mark it as
     * selected.
     */
    private void setGPUImageFilter(View view, FilterParameter.FilterModel filterModel) {
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter(
                filterModel.mRedControlPoints, filterModel.mGreenControlPoints,
                filterModel.mBlueControlPoints, filterModel.mRgbCompositeControlPoints);
        toneCurveFilter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.tone_cuver_sample));
        filters.add(toneCurveFilter);
        
        filters.add(new GPUImageSaturationFilter(filterModel.saturation));
        filters.add(new GPUImageContrastFilter(filterModel.contrast));
        
        GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup(filters);
        
        mImageShow.setFilter(gpuImageFilterGroup);
        mImageShow.requestRender();
        
        for(FrameLayout layout : filterItems) {
            layout.setBackgroundResource(R.color.bg_gray_filter);
        }
        view.setBackgroundResource(R.color.transparent);
        
        mFilterName = filterModel.mName;
    }
    
    /**
     * Scrolls only when the tapped tile is near an edge of the visible strip, and leaves the
     * position alone otherwise; any exception is swallowed.
     */
    private void smoothScrollToX(HorizontalScrollView filterScrollView, View view, int width, int betweenSpace) {
        try {
            int currentX = view.getLeft();
            
            int x = 0;
            boolean isChange = false;
            
            // Left case: if the tile's position relative to the scroll is under half a tile plus a
            // gap, scroll back so that much space shows before it. Right case, e.g. width 200, gap
            // 10, screen 1080, tile left 1000, scroll 0: 80 px remain to the right, which is under
            // 310, so x = 1000 + 300 + 10 - 1080 = 230.
            if((currentX - filterScrollView.getScrollX()) < (width * 0.5 + betweenSpace)) {
                x = (int) (currentX - width * 0.5 - betweenSpace);
                isChange = true;
            } else if ((mScreenWidth - (currentX - filterScrollView.getScrollX())) < (width * 1.5 + betweenSpace)) {
                x = (int) (currentX + width * 1.5 + betweenSpace - mScreenWidth);
                isChange = true;
            }
            
            if(isChange) {
                filterScrollView.smoothScrollTo(x, 0);
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finishUploadDiary();
                
                break;
            // Rotates the shown copy 90 degrees about its centre. createBitmap with this matrix
            // returns a new bitmap sized to the rotated bounds, so width and height swap, and each
            // tap rotates the previous result again.
            case R.id.turn_right_90:
                Matrix matrix = new Matrix();
                matrix.setRotate(90f, mShowBitmap.getWidth() / 2, mShowBitmap.getHeight() / 2);
                mShowBitmap = Bitmap.createBitmap(mShowBitmap, 0, 0, mShowBitmap.getWidth(),
                        mShowBitmap.getHeight(), matrix, true);
                
                mImageShow.setImage(mShowBitmap);
                
                break;
            case R.id.watermark_information_popup_view:
                findViewById(R.id.watermark_information_popup_view).setVisibility(View.GONE);
                break;
            // Opens the camera through the inherited openCamera with an empty intent, then closes
            // this screen.
            case R.id.re_camera:
                Intent intent = new Intent();
                openCamera(intent);
                finish();
                break;
            case R.id.ok:
                // saved turns true only after compress reports success; every exception path
                // leaves it false, so the toast shows and the screen stays open.
                boolean saved = false;
                try {
                    String photoPath = mDiaryImage.local_image_url;
                    
                    // An image with no filter_name has not been saved from this screen yet, so the
                    // result goes to a temporary clip path instead of overwriting local_image_url;
                    // resetBitmap follows the same rule when choosing what to load.
                    if(TextUtils.isEmpty(mDiaryImage.filter_name)) {
                        photoPath = getTempClipPath();
                    }
                    
                    File file = new File(photoPath);
                    if(!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // The stream below writes the file whether or not it already existed.
                    file.createNewFile();
                    
                    // The canvas is a screen-width square, and the preview picture is scaled
                    // uniformly by screen width over its own width; for example, a 900 px wide
                    // picture on a 1080 px screen gets s = 1.2.
                    Bitmap bmp = Bitmap.createBitmap(mScreenWidth, mScreenWidth, Bitmap.Config.ARGB_8888);
                    Bitmap bitmap = mImageShow.getImage().getBitmap();
                    
                    Canvas canvas = new Canvas(bmp);
                    
                    Matrix matrix_ = new Matrix();
                    
                    float s = (float) mScreenWidth / bitmap.getWidth();
                    matrix_.setScale(s, s);
                    
                    canvas.drawBitmap(bitmap, matrix_, null);
                    
                    if(watermarkView.getWatermark() != null) {
                        // getData is given the picture's width and returns the watermark bitmap at
                        // index 0 and its placement matrix at index 1; both are drawn over the
                        // scaled picture.
                        Object[] objects = watermarkView.getData(bitmap.getWidth());
                        canvas.drawBitmap((Bitmap) objects[0], (Matrix) objects[1], null);
                        mDiaryImage.watermark = usedWatermark;
                    }else {
                        // Without a watermark, the image gets an empty Watermark object rather
                        // than null.
                        mDiaryImage.watermark = new Watermarks.Watermark();
                    }
                    
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    
                    // The square composition is scaled on both sides to the
                    // upload_diary_clip_picture_length dimension and then compressed at JPEG
                    // quality 100.
                    int resultBitmapWidth = (int) getResources().getDimension(R.dimen.upload_diary_clip_picture_length);
                    Bitmap resultBitmap = resizeBitmap(bmp, resultBitmapWidth, resultBitmapWidth);
                    
                    // The stream is closed in finally, so a compress that throws still releases
                    // the file; the boolean that compress returns decides success.
                    FileOutputStream out = new FileOutputStream(file);
                    boolean written;
                    try {
                        written = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        out.close();
                    }
                    
                    // Both working bitmaps are freed whatever the result, because only the file is
                    // kept.
                    bmp.recycle();
                    resultBitmap.recycle();
                    
                    if (written) {
                        // The shown picture is freed only once saved, as a failure keeps this screen.
                        bitmap.recycle();
                        mDiaryImage.local_image_url = photoPath;
                        mDiaryImage.isOptimized = true;
                        mDiaryImage.filter_name = mFilterName;
                        saved = true;
                    }
                } catch(OutOfMemoryError oofe) {
                    Logger.w(oofe);
                } catch (FileNotFoundException e) {
                    Logger.w(e);
                } catch (IOException e) {
                    Logger.w(e);
                } catch(Exception e) {
                    Logger.w(e);
                }
                
                if (!saved) {
                    Toast.makeText(App.app, "保存图片失败", Toast.LENGTH_SHORT).show();
                    break;
                }
                
                // The draft is saved only after the file is written. RecordDiaryActivity then
                // opens with the same id and open_record_diary_page_from set to 1, and this
                // activity is not finished here.
                DiaryDraftRepository.getInstance(getApplicationContext()).saveDraft(
                        mDiary);
                Intent intent_ = new Intent(getApplicationContext(), RecordDiaryActivity.class);
                intent_.putExtra("diary_record_id", mDiaryLocalId);
                intent_.putExtra("open_record_diary_page_from", 1);
                
                startActivity(intent_);
                break;
            default:
                break;
        }
    }

    /**
     * Scales to exactly w by h with separate x and y factors, so the aspect ratio changes when
     * they differ, and it returns null for a null input. For example, 1080 by 1080 to 640 by 640
     * uses about 0.5926 on both axes.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
        Bitmap newbmp = null;
      if (bitmap != null) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = w;
        int newHeight = h;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
      }
      return newbmp;
    }

    
    public void resetBitmap() {
        // If the image already has a filter name, the last saved result is loaded again; otherwise
        // the original source is used. Either way it is loaded through Common.transImage with 900
        // and 1200, and a mutable ARGB_8888 copy is shown, while mBitmap keeps the loaded bitmap.
        String photoPath = mDiaryImage.local_image_url;
        
        if(TextUtils.isEmpty(mDiaryImage.filter_name)) {
            photoPath = mDiaryImage.local_src_image_url;
        }
        
        mBitmap = Common.transImage(context, photoPath, 900, 1200);
        mShowBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mImageShow.setImage(mShowBitmap);
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        
        // onPopupDismiss sees the key first. If it doesn't consume it, a back press closes the
        // watermark popup when visible or else asks to close the screen, and any other key goes to
        // the superclass.
        if (!onPopupDismiss(keyCode, event)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                if(findViewById(R.id.watermark_information_popup_view).getVisibility() == View.VISIBLE){
                    findViewById(R.id.watermark_information_popup_view).setVisibility(View.GONE);
                }else{
                    finishUploadDiary();
                }
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        }
        
        return flag;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        try {
            // Drop the receiver of an earlier resume so only one stays registered
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
            
            // Any broadcast carrying this action finishes the activity.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveren.yummydiary.Intent.CLOSE_PHOTO_FILTER");

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };

            registerReceiver(broadcastReceiver, filter);
        } catch (Exception e) {
            Logger.w(e);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onResume, then recycles the shown copy; the isRecycled
        // check keeps a bitmap that was already recycled from being recycled again.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
       
        if(mShowBitmap != null && !mShowBitmap.isRecycled()) {
            mShowBitmap.recycle();
        }
        
        super.onDestroy();
    }

    /**
     * Members of the dynamic watermark view: the request code of its place edit, the focus flag
     * of its text editor, the place it picked and the keyboard.
     */
    public static final int REQUEST_EDIT = 9353;
    public Editor edtier = new Editor();
    public Businesses.BusinessBasic locationBean;

    /**
     * Holds only the focus flag: serFocus sets it and hideKeyboard clears it.
     */
    public static class Editor {
        public boolean hasFoucs;
    }

    public void serFocus() {
        edtier.hasFoucs = true;
    }

    /**
     * Delegates to Common.showKeyboard and leaves the focus flag unchanged.
     */
    public void showKeyboard(View v) {
        Common.showKeyboard(v);
    }

    public void hideKeyboard(Context c, View v) {
        edtier.hasFoucs = false;
        Common.hideKeyboard(c, v);
    }

    /**
     * Both back paths end here. The dialog from Common.builder finishes the activity only from its
     * positive button, while the cancel button just dismisses it.
     */
    protected void finishUploadDiary() {
        Common.builder(context).setTitle(R.string.warm_prompt).setMessage("确定关闭嘛亲？")
                .setNegativeButton(R.string._cancel, null).setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }
}
