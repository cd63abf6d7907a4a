/*
 * Builds a full-screen PopupWindow with delete and two share buttons for one diary. The
 * constructor inflates the layout and wires every listener, while the caller shows popupWindow and
 * sets the public diary field. The diary must be set, with at least one image, before a share
 * button is tapped, since both share paths read images.get(0). Each share builds a picture with
 * getShareBitmap and three strings with getWeixinText and passes them to a WXHelper call.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyveren.lib.util.Device;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;

import java.util.ArrayList;

public class UploadSuccessView {

    private BaseActivity activity;
    private Context context;

    /**
     * Read only when a share button is tapped, so it may be assigned after construction.
     */
    public Diaries.Diary diary;

    public PopupWindow popupWindow;
    private View wfriendImageView;
    private View wTimelineImageView;
    private Handler handler = new Handler();

    public UploadSuccessView(BaseActivity mActivity) {
        activity = mActivity;
        context = activity.getApplicationContext();

        View view = View.inflate(context, R.layout.v_popup_upload_success, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // Any touch reaching the outer view dismisses the popup; returning false does not consume
        // the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        // popup_root consumes its touches, so taps landing on it never reach the outer view's
        // dismiss listener.
        view.findViewById(R.id.popup_root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        wfriendImageView = view.findViewById(R.id.record_share_wx_friend);
        wTimelineImageView = view.findViewById(R.id.record_share_wx_timeline);
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // The friend view calls sendRequest and the timeline view calls sendToPengYouQuan, both
        // with the same picture and text.
        wfriendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin();
            }
        });
        wTimelineImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWFriend();
            }
        });
    }


    private void shareToWeixin() {
        Bitmap bmp = getShareBitmap();
        String[] arrayString = getWeixinText();
        // bmp may be null when the first image's file can't be read.
        WXHelper.sendRequest(App.app, bmp, arrayString[0], arrayString[1], arrayString[2], null, 0);
    }

    private void shareToWFriend() {
        Bitmap bmp = getShareBitmap();
        String[] arrayString = getWeixinText();
        WXHelper.sendToPengYouQuan(App.app, bmp, arrayString[0], arrayString[1], arrayString[2], null);
    }

    private String[] getWeixinText() {
        // Holds a fixed title, a detail-page link built from diary_id, and a description taken
        // from the first image.
        String[] str = new String[3];
        str[0] = "我在写食派里的美食";
        str[1] = "http://m.recipes.example/diet/detail/" + diary.diary_id + ".html";
        StringBuilder sb = new StringBuilder();
        // The description is the first image's name, then each non-null tag's t wrapped in hashes:
        // name "Noodles" with tags "Lunch" and "Spicy" builds "Noodles #Lunch# #Spicy# ", and trim
        // drops the trailing space.
        sb.append(diary.images.get(0).name).append(" ");
        ArrayList<Diaries.Cts> cts = diary.images.get(0).cts;
        for (Diaries.Cts c : cts) {
            if (c != null) {
                sb.append("#").append(c.t).append("# ");
            }
        }
        str[2] = sb.toString().trim();
        return str;
    }

    /**
     * Builds a screen-wide square from the first image's local file, with its tag labels drawn on
     * top. Null when that file can't be read; the share then goes without a picture.
     */
    private Bitmap getShareBitmap() {
        Bitmap originalBitmap = Common.transImage(App.app.getApplicationContext(), diary.images.get(0).local_image_url,
                Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels,
                Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels);
        if (originalBitmap == null) {
            return null;
        }

        int width = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
        int height = width;
        // The matrix scales each axis on its own so the bitmap ends exactly width by width
        // whatever size transImage returned; a 720 by 540 result on a 1080-pixel screen scales by
        // 1.5 and 2.0, stretching the picture vertically.
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) width) / originalBitmap.getWidth();
        float scaleHeight = ((float) height) / originalBitmap.getHeight();
        matrix.setScale(scaleWidth, scaleHeight);
        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);


        // The label backgrounds are decoded together with their nine-patch chunks so they can be
        // handed to CtsCanvas as NinePatch objects.
        Bitmap labelBackgroundBitmapLeft = BitmapFactory.decodeResource(App.app.getResources(), R.drawable.upload_diary_picture_label_left);
        NinePatch labelNinePatchLeft = new NinePatch(labelBackgroundBitmapLeft, labelBackgroundBitmapLeft.getNinePatchChunk(), null);
        Bitmap labelBackgroundBitmapRight = BitmapFactory.decodeResource(App.app.getResources(), R.drawable.upload_diary_picture_label_right);
        NinePatch labelNinePatchRight = new NinePatch(labelBackgroundBitmapRight, labelBackgroundBitmapRight.getNinePatchChunk(), null);
        // A fresh ARGB_8888 bitmap gives a mutable target, since the matrix-scaled bitmap from
        // createBitmap is immutable and can't back a Canvas.
        Bitmap shareBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shareBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        int size = diary.images.get(0).cts.size();
        // Null entries in cts are skipped, as in getWeixinText; each tag gets its own CtsCanvas
        // and Paint.
        for (int i = 0; i < size; i++) {
            if (diary.images.get(0).cts.get(i) != null) {
                CtsCanvas mCtsCanvas = new CtsCanvas(diary.images.get(0).cts.get(i), new Paint());
                mCtsCanvas.draw(canvas, labelNinePatchLeft, labelNinePatchRight, false, 0);
            }
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        return shareBitmap;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
