/*
 * Custom View that draws a string as a vertical column, one character per step. The string's
 * letters, digits and parentheses are laid along a short vertical Path, which turns them sideways,
 * while other characters are drawn upright. Text, size, colour, typeface and alignment mode are
 * set from outside. onMeasure sizes the view from the paint's text bounds with width and height
 * swapped. onDraw calls drawSelf, which walks the characters from startH and records a position in
 * temH for getTemH.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.common.Common;

public class VerticalTextView extends View {

    static final int DEFAULT_TEXT_SIZE = 15;
    /**
     * Used only until setTextColor is called.
     */
    static final int DEFAULT_TEXT_COLOR = Color.BLACK; // 默认值

    private TextPaint mTextPaint; // 文本的画笔
    private String mText; // 要画的文本
    Rect text_bounds = new Rect(); // 包含文本 最小矩形
    /**
     * The step size drawSelf uses for spacing; it stays 0 until setTextSize is called, while the
     * paint itself starts at DEFAULT_TEXT_SIZE.
     */
    private int textSize;
    /**
     * Mode 0 or 1 lays characters downward from startH, and mode 2 walks the string backward and
     * lays them upward. Any other value draws nothing.
     */
    private int aligin;
    private int startH = 0;
    /**
     * In modes 0 and 1 this holds the starting position; in mode 2 it holds the final position
     * reached.
     */
    private int temH;
    private Context context;

    public VerticalTextView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private final void init() {
        mTextPaint = new TextPaint();
        mTextPaint.setShadowLayer(context.getResources().getInteger(R.integer.shadow_radius), context.getResources().getInteger(R.integer.shadow_dx), context.getResources().getInteger(R.integer.shadow_dy), context.getResources().getColor(R.color.app_black));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
        mTextPaint.setColor(DEFAULT_TEXT_COLOR);
        // With centred alignment, the x passed to drawText is the glyph's centre, which is why
        // drawSelf uses textSize / 2.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.mText = text;
        requestLayout();
        invalidate();
    }

    public void setText(String text, int startH) {
        this.startH = startH;
        this.mText = text;
        requestLayout();
        invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setTextSize(int textSize) {
        // The paint size and the spacing step both take the converted value returned by
        // Common.dp2Px.
        this.textSize = Common.dp2Px(getContext(), textSize);
        this.mTextPaint.setTextSize(this.textSize);
        requestLayout();
        invalidate();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextColor(int textColor) {
        mTextPaint.setColor(textColor);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        // No invalidate here, so the new typeface shows only on the next redraw.
        mTextPaint.setTypeface(typeface);
    }

    public void setALigin(int aligin) {
        // Like setTypeface, this takes effect only on the next draw.
        this.aligin = aligin;
    }

    // 测量
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // Without layout params the child is treated as full width and wrap-content height.
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is measured exactly; wrap or match heights get an unspecified
        // spec.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mText != null) {
            // The bounds are of the unrotated text, so measureWidth uses their height and
            // measureHeight uses their width. With null text, the previous bounds are reused.
            mTextPaint.getTextBounds(mText, 0, mText.length(), text_bounds);
        }

        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        int result = 0;

        // 确定模式
        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            // 测量要计算的值
            default:
                result = text_bounds.height();
                if (mode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, size);
                }
        }

        mTextPaint.getFontMetrics().bottom = 10;
        // A 10 px margin is added in every mode, so an exact width of 100 measures as 110.
        result += 10;
        return result;
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result = 0;
        switch (mode) {
            // Both bounded modes take the full offered size; only UNSPECIFIED falls through to the
            // text width.
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            default:
                result = text_bounds.width();
                if (mode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, size);
                }
                break;
        }
        return result;

    }

    public void drawSelf(Canvas canvas) {
        int h = startH;
        Logger.i("ZQ", "h " + h + " mText: " + mText);
        // Characters in this set are drawn along a Path, and all others with drawText.
        String re = "[a-zA-Z0-9()]";
        if (aligin == 0 || aligin == 1) {
            temH = h;
            // The first baseline sits one textSize below startH, e.g. startH 0 and textSize 30
            // give 30.
            h += textSize;
            for (int i = 0; i < mText.length(); i++) {
                Path path = new Path();
                char c = mText.charAt(i);
                if (String.valueOf(c).matches(re)) {// 打印英文
                    // The path runs down from h by two-thirds of textSize, which lays the glyph
                    // sideways. With textSize 30, h moves from 30 to 50.
                    path.moveTo(5, h);
                    h = (int) (h + textSize * 2 / 3.0);
                    path.lineTo(5, h);
                    canvas.drawTextOnPath(String.valueOf(c), path, 0, 0,
                            mTextPaint);
                    path.close();

                    if (i < mText.length() - 1) {
                        if (!String.valueOf(mText.charAt(i + 1)).matches(re)) {
                        }
                    }
                } else {// 打印中文

                    // Each upright character after the first moves down a full textSize before it
                    // is drawn.
                    if (i != 0) {
                        h += textSize;
                    }
                    int oldX = 0;
                    canvas.drawText(String.valueOf(c), oldX + textSize / 2, h,
                            mTextPaint);
                    if (i < mText.length() - 1) {
                        // A 10 px gap is added before a following path-drawn character.
                        if (String.valueOf(mText.charAt(i + 1)).matches(re)) {
                            h += 10;
                        }
                    }
                }
            }
        } else if (aligin == 2) {
            // Mode 2 starts at the last character and moves h upward.
            for (int i = mText.length() - 1; i >= 0; i--) {
                Path path = new Path();
                char c = mText.charAt(i);
                if (String.valueOf(c).matches(re)) {
                    // The path spans from h - textSize/2 down to h, and h ends half a step higher.
                    // With textSize 30 and h 200, the path runs 185 to 200 and h becomes 185.
                    h = (int) (h - textSize / 2.0);
                    path.moveTo(5, h);
                    h = (int) (h + textSize / 2.0);
                    path.lineTo(5, h);
                    h = (int) (h - textSize / 2.0);
                    canvas.drawTextOnPath(String.valueOf(c), path, 0, 0,
                            mTextPaint);
                    path.close();

                    if (i > 0) {
                        if (!String.valueOf(mText.charAt(i - 1)).matches(re)) {
                            // When the earlier character is upright, h moves back down two-thirds
                            // of textSize.
                            h = (int) (h + textSize * 2 / 3.0);
                        }
                    }
                } else {
                    // The last character is drawn at startH, and each earlier upright one a full
                    // textSize higher.
                    if (i != mText.length() - 1) {
                        h -= textSize;
                    }
                    int oldX = 0;
                    canvas.drawText(String.valueOf(c), oldX + textSize / 2, h,
                            mTextPaint);

                    if (i > 0) {
                        if (String.valueOf(mText.charAt(i - 1)).matches(re)) {
                            // An earlier path-drawn character gets an extra textSize of room
                            // above.
                            h -= textSize;
                        }
                    }
                }
            }
            temH = h;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawSelf calls length and charAt on mText, so null or empty text is skipped here.
        if (!TextUtils.isEmpty(mText)) {
            drawSelf(canvas);
        }
    }

    public void setChangedListener(TextWatcher textChangeListener) {
    }

    public void setStart(int startH) {
        this.startH = startH;
    }

    public int getStartH() {
        return startH;
    }

    public int getTemH() {
        // In modes 0 and 1 this gives startH - textSize, and in mode 2 the final position minus
        // textSize.
        return temH - textSize;
    }

    public int getTextLengthInPx() {
        // An estimate of one textSize per character, e.g. 4 characters at 30 give 120; the shorter
        // steps of path-drawn characters are not counted.
        return mText.length() * textSize;
    }

}
