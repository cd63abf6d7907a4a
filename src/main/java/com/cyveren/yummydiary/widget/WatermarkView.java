/*
 * Shows a watermark bitmap over a square area as wide as the screen. It draws the bitmap through a
 * matrix built from a translation, a uniform scale and a rotation about the bitmap's center.
 * setWatermark loads the bitmap corners, and postMatrix maps them into ps, which draw uses for a
 * thick outline and a corner handle icon and the hit test uses to pick a gesture. In onTouch, one
 * finger on the body drags, one finger on the handle or two fingers on the body scale and rotate,
 * and a short still tap offers removal. getData hands the bitmap and the live matrix to the
 * caller.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.PhotoFilterActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.common.Common;

public class WatermarkView extends View implements View.OnTouchListener {
    private Matrix mMatrix;
    private Bitmap mWatermarkBitmap;
    private Paint mPaint;
    private int mRectColor;
    /**
     * Translation of the bitmap's top-left corner, applied before scaling and rotation; dragging
     * adds to it.
     */
    private float dx;
    private float dy;
    private float mScale;
    private float mDegrees;
    /**
     * Center of the translated bitmap, set by postMatrix; scale and rotation pivot here, so it
     * stays put while they change.
     */
    private float cx;
    private float cy;
    /**
     * Corners in bitmap space, clockwise from top-left: (0,0), (w,0), (w,h), (0,h); corner k uses
     * entries 2k and 2k+1.
     */
    private float[] points = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The same corners mapped to view coordinates by the current matrix.
     */
    private float[] ps = new float[points.length];
    private float lastX0;
    private float lastY0;
    private float lastX1;
    private float lastY1;
    private boolean isSinglePoint;
    private int mTouchSlop;
    private float initX;
    private float initY;
    /**
     * Set while a gesture accepted by the hit test runs; it hides the handle icon and gates
     * ACTION_MOVE.
     */
    private boolean isTouch;
    /**
     * Chosen by the hit test: true drags the body, false scales and rotates from the handle.
     */
    private boolean isMoveWatermark;
    /**
     * Serves as both the width and the height bound, so the working area is a square of this side.
     */
    private int mScreenWidth;
    private int mMatrixBitmapHalfWidth;
    private int mMatrixBitmapHalfHeigth;
    private Bitmap mMatrixBitmap;
    /**
     * Corner preference for the handle: bottom-right, top-left, top-right, then bottom-left.
     */
    private int[] showMatrixIconOrder = new int[] { 2, 0, 1, 3 };
    /**
     * Corner index 0 to 3 where the handle sits, or -1 when none fits inside the area.
     */
    private int currentMatrixIconPoint;
    private int mTapTimeout;
    private long touchDownTime;
    private PhotoFilterActivity mPhotoFilterActivity;

    public WatermarkView(Context context) {
        super(context);
        init(context);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The cast means the view can only be built with a PhotoFilterActivity context, since any
        // other context throws ClassCastException; the activity later hosts the removal dialog.
        mPhotoFilterActivity = (PhotoFilterActivity) context;
        mScreenWidth = Device.getInstance(App.app.getApplicationContext()).getDisplayMetrics().widthPixels;
        mMatrixBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_watermark_matrix_icon);
        mTouchSlop = ViewConfiguration.get(App.app).getScaledPagingTouchSlop();
        mTapTimeout = 300;
        mMatrixBitmapHalfWidth = mMatrixBitmap.getWidth() / 2;
        mMatrixBitmapHalfHeigth = mMatrixBitmap.getHeight() / 2;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRectColor = getResources().getColor(R.color.app_white);
        mScale = 1;
        mDegrees = 0;
        mMatrix = new Matrix();
        isTouch = false;
        currentMatrixIconPoint = showMatrixIconOrder[0];
        setOnTouchListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mWatermarkBitmap != null) {
            canvas.drawBitmap(mWatermarkBitmap, mMatrix, mPaint);
            mPaint.setColor(mRectColor);
            // Walks i = 0, 2, 4, 6: the first three steps join corner i/2 to the next corner, and
            // i = 6 closes the loop back to corner 0.
            for (int i = 0, j = ps.length; i <= j - 2; i += 2) {
                if (i + 3 < j) {
                    canvas.drawLine(ps[i], ps[i + 1], ps[i + 2], ps[i + 3], mPaint);
                    // Copies offset by one pixel on both axes thicken the outline to about three
                    // pixels.
                    canvas.drawLine(ps[i] - 1, ps[i + 1] - 1, ps[i + 2] - 1, ps[i + 3] - 1, mPaint);
                    canvas.drawLine(ps[i] + 1, ps[i + 1] + 1, ps[i + 2] + 1, ps[i + 3] + 1, mPaint);
                } else {
                    canvas.drawLine(ps[i], ps[i + 1], ps[0], ps[1], mPaint);
                    canvas.drawLine(ps[i] - 1, ps[i + 1] - 1, ps[0] - 1, ps[1] - 1, mPaint);
                    canvas.drawLine(ps[i] + 1, ps[i + 1] + 1, ps[0] + 1, ps[1] + 1, mPaint);
                }
            }
            // The handle is hidden during a gesture and when no corner fits, and its icon is
            // centered on the chosen corner.
            if (!isTouch && currentMatrixIconPoint >= 0) {
                canvas.drawBitmap(mMatrixBitmap, ps[currentMatrixIconPoint * 2] - mMatrixBitmapHalfWidth,
                        ps[currentMatrixIconPoint * 2 + 1] - mMatrixBitmapHalfHeigth, mPaint);
            }
        }
    }

    private void postMatrix() {
        if (mWatermarkBitmap != null) {
            // The unscaled size is used because scaling and rotating about this pivot leave it in
            // place; dx 440 with width 200 gives cx 540.
            cx = dx + mWatermarkBitmap.getWidth() / 2f;
            cy = dy + mWatermarkBitmap.getHeight() / 2f;
            // Each post call multiplies onto the current matrix, so without the reset the
            // transforms would pile up across calls.
            mMatrix.reset();
            mMatrix.postTranslate(dx, dy);
            mMatrix.postScale(mScale, mScale, cx, cy);
            mMatrix.postRotate(mDegrees, cx, cy);
            mMatrix.mapPoints(ps, 0, points, 0, points.length / 2);
        }
    }

    private void setMatrixIconPoint() {
        // Keeps the first corner, in preference order, where the whole icon fits in the square;
        // with a 40 by 40 icon on a 1080 area, a corner at (1070, 500) fails because x exceeds
        // 1060.
        currentMatrixIconPoint = -1;
        for (int i : showMatrixIconOrder) {
            float x = ps[i * 2];
            float y = ps[i * 2 + 1];
            if (x >= mMatrixBitmapHalfWidth && x <= mScreenWidth - mMatrixBitmapHalfWidth
                    && y >= mMatrixBitmapHalfHeigth && y <= mScreenWidth - mMatrixBitmapHalfHeigth) {
                currentMatrixIconPoint = i;
                break;
            }
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            Logger.e("dou_guo", "[watermark]  ACTION_DOWN");
            // Time and start position feed the tap test on ACTION_UP.
            touchDownTime = System.currentTimeMillis();
            lastX0 = event.getX();
            lastY0 = event.getY();
            initX = lastX0;
            initY = lastY0;
            isTouch = true;
            isSinglePoint = true;
            // A down outside the watermark is returned unconsumed with isTouch false, so later
            // moves are ignored.
            if (isJudgingPointInWatermark(lastX0, lastY0)) {
                return true;
            } else {
                isTouch = false;
                return false;
            }
        case MotionEvent.ACTION_MOVE:
            Logger.e("dou_guo", "[watermark]  ACTION_MOVE");
            if (!isTouch) {
                return false;
            }
            if (isSinglePoint) {
                if (isMoveWatermark) {
                    // The finger delta moves the translation, and postMatrix then gives the new
                    // center.
                    dx += event.getX() - lastX0;
                    dy += event.getY() - lastY0;
                    postMatrix();
                    // Keeps the center inside the square: cx = -20 shifts dx by 20 so the center
                    // lands on 0, and postMatrix runs again to apply the correction.
                    if (cx < 0) {
                        dx -= cx;
                    } else if (cx > mScreenWidth) {
                        dx += mScreenWidth - cx;
                    }
                    if (cy < 0) {
                        dy -= cy;
                    } else if (cy > mScreenWidth) {
                        dy += mScreenWidth - cy;
                    }
                    postMatrix();
                } else {
                    // The midpoint of the diagonal between corners 0 and 2 equals the rotation
                    // pivot.
                    float cx = (ps[0] + ps[4]) / 2f;
                    float cy = (ps[1] + ps[5]) / 2f;
                    double halfDiagonalPow = Math.pow(lastX0 - cx, 2) + Math.pow(lastY0 - cy, 2);
                    double newHalfDiagonalPow = Math.pow(event.getX() - cx, 2) + Math.pow(event.getY() - cy, 2);
                    // Scale multiplies by the ratio of the new to the old finger distance from the
                    // center, so 100 to 150 pixels gives 1.5; a finger exactly on the center is
                    // skipped so this step cannot zero the scale.
                    if (newHalfDiagonalPow != 0)
                        mScale *= (float) Math.sqrt(newHalfDiagonalPow / halfDiagonalPow);
                    // Rotation adds the change in the finger's angle around the center; the modulo
                    // keeps mDegrees strictly between -360 and 360.
                    double degree = Math.atan2(event.getY() - cy, event.getX() - cx)
                            - Math.atan2(lastY0 - cy, lastX0 - cx);
                    mDegrees += Math.toDegrees(degree);
                    mDegrees %= 360;
                    postMatrix();
                }
                // Saving the position makes each move apply only the increment since the previous
                // event.
                lastX0 = event.getX();
                lastY0 = event.getY();
            } else {
                // Pinch follows the same rule with two pointers: scale by the ratio of their new
                // and old distance, and rotate by the change in the angle of the line between
                // them.
                double pointsDistancePow = Math.pow(lastX1 - lastX0, 2) + Math.pow(lastY1 - lastY0, 2);
                double newPointsDistancePow = Math.pow(event.getX(1) - event.getX(0), 2)
                        + Math.pow(event.getY(1) - event.getY(0), 2);
                mScale *= (float) Math.sqrt(newPointsDistancePow / pointsDistancePow);
                double degree = Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0))
                        - Math.atan2(lastY1 - lastY0, lastX1 - lastX0);
                mDegrees += Math.toDegrees(degree);
                mDegrees %= 360;
                postMatrix();
                lastX0 = event.getX(0);
                lastY0 = event.getY(0);
                lastX1 = event.getX(1);
                lastY1 = event.getY(1);
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            Logger.e("dou_guo", "[watermark]  ACTION_POINTER_DOWN");
            // Any extra pointer leaves single-finger mode even if the pinch is rejected below.
            isSinglePoint = false;
            if (event.getPointerCount() == 2) {
                lastX0 = event.getX(0);
                lastY0 = event.getY(0);
                lastX1 = event.getX(1);
                lastY1 = event.getY(1);
                // Both pointers must land on the watermark; otherwise the gesture ends and moves
                // are ignored until a new down.
                if (isJudgingPointInWatermark(lastX0, lastY0) && isJudgingPointInWatermark(lastX1, lastY1)) {
                    return true;
                }
            }
            isTouch = false;
            return false;
        case MotionEvent.ACTION_POINTER_UP:
            Logger.e("dou_guo", "[watermark]  ACTION_POINTER_UP");
            // Lifting one pointer ends the gesture rather than falling back to a drag.
            isSinglePoint = true;
            isTouch = false;
            break;
        case MotionEvent.ACTION_UP:
            Logger.e("dou_guo", "[watermark]  ACTION_UP");
            isTouch = false;
            // Recomputes the corners and picks the handle corner for the final position, so the
            // icon reappears next to the watermark.
            postMatrix();
            setMatrixIconPoint();
            // a short tap without movement asks whether to remove the watermark
            if (System.currentTimeMillis() - touchDownTime <= mTapTimeout
                    && Math.abs(initX - event.getX()) <= mTouchSlop && Math.abs(initY - event.getY()) <= mTouchSlop) {
                Common.builder(mPhotoFilterActivity).setTitle(R.string.warm_prompt)
                        .setMessage(R.string.delect_watermark_yes_or_no)
                        .setNegativeButton(R.string._cancel, null)
                        .setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the bitmap and transform and zeroes both corner arrays,
                                // so draw shows nothing until setWatermark runs again.
                                mWatermarkBitmap = null;
                                mScale = 1;
                                mDegrees = 0;
                                for (int i = 0, j = points.length; i < j; i++) {
                                    points[i] = 0f;
                                    ps[i] = 0f;
                                }
                                invalidate();
                            }
                        }).show();
            }
            break;
        }
        // Redraws after a handled event and returns true to keep receiving the gesture.
        invalidate();
        return true;
    }

    // Hit test: the matrix icon selects scale/rotate, the watermark body selects move.
    private boolean isJudgingPointInWatermark(float x, float y) {
        try {
            // The handle area is an axis-aligned box of the icon's size centered on the chosen
            // corner; it is checked first, so an icon overlapping the body selects scale and
            // rotate.
            if (mWatermarkBitmap != null && currentMatrixIconPoint >= 0
                    && x >= ps[currentMatrixIconPoint * 2] - mMatrixBitmapHalfWidth
                    && x <= ps[currentMatrixIconPoint * 2] + mMatrixBitmapHalfWidth
                    && y >= ps[currentMatrixIconPoint * 2 + 1] - mMatrixBitmapHalfHeigth
                    && y <= ps[currentMatrixIconPoint * 2 + 1] + mMatrixBitmapHalfHeigth) {
                isMoveWatermark = false;
                return true;
            }
            // Equal x for corners 0 and 3 means a vertical left edge, as when unrotated, so a
            // plain bounds test on corners 0, 1 and 2 is enough.
            if (ps[0] == ps[6]) {
                if (x > ps[0] && x < ps[2] && y > ps[1] && y < ps[5])
                    return isMoveWatermark = true;
            } else {
                // For each edge, from corner i to the next, computes the y of that edge's line at
                // the touch x by linear interpolation; entries 0 to 3 are the top, right, bottom
                // and left edges.
                float lineParameters[] = new float[4];
                for (int i = 0, j = lineParameters.length; i < j; i++) {
                    if (i < j - 1) {
                        lineParameters[i] = ((x - ps[i * 2]) / (ps[i * 2 + 2] - ps[i * 2]))
                                * (ps[i * 2 + 3] - ps[i * 2 + 1]) + ps[i * 2 + 1];
                    } else {
                        lineParameters[i] = ((x - ps[i * 2]) / (ps[0] - ps[i * 2])) * (ps[1] - ps[i * 2 + 1])
                                + ps[i * 2 + 1];
                    }
                }
                // Opposite edges of the mapped rectangle are parallel, so lying vertically between
                // the top and bottom lines and between the right and left lines means the point is
                // inside.
                if ((y <= lineParameters[0] && y >= lineParameters[2] || y >= lineParameters[0]
                        && y <= lineParameters[2])
                        && (y <= lineParameters[1] && y >= lineParameters[3] || y >= lineParameters[1]
                                && y <= lineParameters[3]))
                    return isMoveWatermark = true;
            }
        } catch (Exception e) {
            // A thrown exception is logged and the point counts as a miss.
            Logger.w(e);
        }
        return false;
    }

    public void setWatermark(int id) {
        setWatermark(BitmapFactory.decodeResource(getResources(), id));
    }

    public void setWatermark(int id, float watermarkWidth, float watermarkHeight) {
        setWatermark(BitmapFactory.decodeResource(getResources(), id), watermarkWidth, watermarkHeight);
    }

    public void setWatermark(int id, int watermarkCenterX, int watermarkCenterY) {
        setWatermark(BitmapFactory.decodeResource(getResources(), id), watermarkCenterX, watermarkCenterY);
    }

    public void setWatermark(int id, int watermarkCenterX, int watermarkCenterY, float watermarkWidth,
            float watermarkHeight) {
        setWatermark(BitmapFactory.decodeResource(getResources(), id), watermarkCenterX, watermarkCenterY,
                watermarkWidth, watermarkHeight);
    }

    public void setWatermark(Bitmap watermarkBitmap) {
        // Passing the bitmap's own size as the target makes the scale screen width over the clip
        // picture dimension rather than 1.
        setWatermark(watermarkBitmap, mScreenWidth / 2, mScreenWidth / 2, watermarkBitmap.getWidth(),
                watermarkBitmap.getHeight());
    }

    public void setWatermark(Bitmap watermarkBitmap, float watermarkWidth, float watermarkHeight) {
        setWatermark(watermarkBitmap, mScreenWidth / 2, mScreenWidth / 2, watermarkWidth, watermarkHeight);
    }

    public void setWatermark(Bitmap watermarkBitmap, int watermarkCenterX, int watermarkCenterY) {
        setWatermark(watermarkBitmap, watermarkCenterX, watermarkCenterY, watermarkBitmap.getWidth(),
                watermarkBitmap.getHeight());
    }

    public void setWatermark(Bitmap watermarkBitmap, int watermarkCenterX, int watermarkCenterY, float watermarkWidth,
            float watermarkHeight) {
        if (watermarkBitmap != null) {
            float width = watermarkBitmap.getWidth();
            float height = watermarkBitmap.getHeight();
            mDegrees = 0;
            mWatermarkBitmap = watermarkBitmap;
            // The bitmap starts centered on the square: a 200-pixel-wide bitmap on a 1080 area
            // gives dx 440.
            dx = (mScreenWidth - width) / 2f;
            dy = (mScreenWidth - height) / 2f;
            // Width 100 on a 200-pixel bitmap, screen 1080 and dimension 540 gives
            // 100/200*1080/540 = 1; width wins when both are positive, and neither gives scale 1.
            if (watermarkWidth > 0) {
                mScale = watermarkWidth / width * mScreenWidth
                        / App.app.getResources().getDimension(R.dimen.upload_diary_clip_picture_length);
            } else if (watermarkHeight > 0) {
                mScale = watermarkHeight / height * mScreenWidth
                        / App.app.getResources().getDimension(R.dimen.upload_diary_clip_picture_length);
            } else {
                mScale = 1;
            }
            // The corners must be set before postMatrix so that ps and the handle corner match the
            // new bitmap.
            points[0] = 0f;
            points[1] = 0f;
            points[2] = width;
            points[3] = 0f;
            points[4] = width;
            points[5] = height;
            points[6] = 0f;
            points[7] = height;
            postMatrix();
            setMatrixIconPoint();
            invalidate();
        }
    }

    public Bitmap getWatermark() {
        return mWatermarkBitmap;
    }

    public Object[] getData(float length) {
        // Returns the live matrix itself, so later gestures change what the caller holds.
        return new Object[] { mWatermarkBitmap, mMatrix };
    }

    public void setRectColor(int rectColor) {
        mRectColor = rectColor;
        // Recomputes the corners before redrawing the outline in the new color.
        postMatrix();
        setMatrixIconPoint();
        invalidate();
    }
}
