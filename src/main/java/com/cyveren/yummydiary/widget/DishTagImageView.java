/*
 * Image view that, while isDraw is set, redraws itself every 20 ms and paints each CtsCanvas label
 * over the picture with the two nine-patch backgrounds it loads once.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyveren.lib.view.RecyclingImageView;
import com.cyveren.yummydiary.R;

import java.util.ArrayList;

public class DishTagImageView extends RecyclingImageView {
    private NinePatch ninePatchLeft, ninePatchRight;
    public ArrayList<CtsCanvas> ctsCanvasArr = null;
    public boolean isDraw = false;
    public boolean isShowCts = true;
    public float x;
    public float y;
    public int number;// 动画计数
    public String imageUrl;

    public DishTagImageView(Context context) {
        super(context);
        init();
    }

    public DishTagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 数据初始化
     */
    private void init() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_left);
        // The chunk comes from the drawable's nine-patch data, which lets the background stretch
        // to any box size.
        ninePatchLeft = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);// 标签背景图片-向左
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.upload_diary_picture_label_right);
        ninePatchRight = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);// 标签背景图片-向右
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isDraw) {
            // The counter steps 20 per frame and wraps at 4000, so one animation cycle is 200
            // frames. It keeps advancing even while isShowCts hides the labels.
            number += 20;
            number = number % 4000;
            // 绘制标签
            if (isShowCts && ctsCanvasArr != null && !ctsCanvasArr.isEmpty()) {
                Paint paint = new Paint();
                for (CtsCanvas ctsCanvas : ctsCanvasArr) {
                    ctsCanvas.draw(canvas, ninePatchLeft, ninePatchRight, true, number);
                }
            }
            // Schedules the next frame; the loop ends once a frame is drawn with isDraw false.
            postInvalidateDelayed(20);
        }
    }
}
