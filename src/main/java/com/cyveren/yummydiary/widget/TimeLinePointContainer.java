/*
 * Holds a fixed pool of 20 TimeLinePoint markers and places them at draw time from positions
 * recorded by callers, since onLayout does nothing. After inflation the pool is created and the
 * marker size and left offset are computed. setPoint records a top offset and direction for a
 * child index, and reset clears every entry. Each onDraw lays out the children that have an entry
 * as squares at the shared left offset and hides the rest.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyveren.lib.util.Device;
import com.cyveren.yummydiary.common.Common;

import java.util.HashMap;

public class TimeLinePointContainer extends ViewGroup {

    public TimeLinePointContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimeLinePointContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addPoint();
    }

    int width, height, left;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
            TimeLinePoint point = (TimeLinePoint) getChildAt(i);
            // Keys are child indexes, so setPoint positions of 20 or more are never drawn.
            // setPoint and reset only change the map; the markers move on the next draw.
            Num num = nums.get(i);
            if (num != null) {
                point.setDirection(num.direction);
                point.layout(left, num.top, left + width, num.top + height);
                point.setVisibility(View.VISIBLE);
            } else {
                point.setVisibility(View.INVISIBLE);
            }
        }
    }

    final int count = 20;

    HashMap<Integer, Num> nums = new HashMap<Integer, Num>();

    public void reset() {
        nums.clear();
    }

    public void setPoint(int pos, int top, int direction) {
        nums.put(pos, new Num(top, direction));
    }

    class Num {
        int top;
        int direction = 0;

        Num(int top, int direction) {
            this.top = top;
            this.direction = direction;
        }
    }

    private void addPoint() {
        for (int i = 0; i < count; i++) {
            TimeLinePoint point = new TimeLinePoint(getContext(), 0);
            addView(point);
        }
        TimeLinePoint point = new TimeLinePoint(getContext(), 0);
        // Each marker is a 13dp square.
        width = Common.dp2Px(Device.getInstance(getContext()).getDisplayMetrics(), 13.0F);
        height = width;
        point.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        // Centres the marker in an 18dp column: if the conversions give 54 and 39 pixels, left is
        // (54 - 39) / 2 = 7 after integer division.
        left = (Common.dp2Px(Device.getInstance(getContext()).getDisplayMetrics(), 18.0F) - width)
                / 2;

    }

}
