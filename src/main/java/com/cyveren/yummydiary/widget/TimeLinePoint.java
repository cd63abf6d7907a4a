/*
 * An ImageView time-line marker that starts invisible at wrap-content size and shows a left- or
 * right-pointing drawable.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyveren.yummydiary.R;

public class TimeLinePoint extends ImageView {

    public TimeLinePoint(Context context, int direction) {
        super(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        this.setLayoutParams(lp);

        setVisibility(View.INVISIBLE);

        setDirection(direction);
    }

    /**
     * 0 selects the left drawable; any other value selects the right one.
     */
    public void setDirection(int direction) {
        if (direction == 0) {
            this.setImageResource(R.drawable.time_line_point_left);
        } else {
            this.setImageResource(R.drawable.time_line_point_right);
        }
    }

}
