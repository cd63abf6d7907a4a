package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.UnreadMessagesBean;

/**
 * Bottom bar with three tabs. The focused tab shows focusDrawable and is disabled, so tapping it
 * again fires no callback.
 */
public class TabBar extends RelativeLayout {
    public interface OnTabBarButtonClickListener {
        void onDynamicButtonClick();

        void onMineButtonClick();

        void onSearchButtonClick();
    }

    public static final int TAB_BAR_DYNAMIC = 1;
    public static final int TAB_BAR_MINE = 2;
    public static final int TAB_BAR_SEARCH = 3;

    private OnTabBarButtonClickListener clickListener;
    /**
     * One Drawable instance, given only to the focused tab.
     */
    private Drawable focusDrawable;
    private LinearLayout dynamic, mine, search;
    private int focusIndex;
    private TextView messageNum;

    public void setOnTabBarButtonClickListener(OnTabBarButtonClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All four ids must be in the inflated layout, or the listener setup below throws.
        dynamic = (LinearLayout) findViewById(R.id.bottom_dynamic_cointer);
        mine = (LinearLayout) findViewById(R.id.bottom_mine_cointer);
        search = (LinearLayout) findViewById(R.id.bottom_search_cointer);
        messageNum = (TextView) findViewById(R.id.bottom_message_num);
        dynamic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onDynamicButtonClick();
                }
            }
        });
        mine.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onMineButtonClick();
                }
            }
        });
        search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onSearchButtonClick();
                }
            }
        });
    }

    /**
     * An index outside 1-3 is stored and returned by getFocusIndex, but no background or enabled
     * state changes.
     */
    public void setFocus(int index) {
        this.focusIndex = index;
        if (focusIndex == TAB_BAR_DYNAMIC) {
            dynamic.setBackgroundDrawable(focusDrawable);
            dynamic.setEnabled(false);
            search.setBackgroundResource(R.drawable.btn_bar_bottom);
            mine.setBackgroundResource(R.drawable.btn_bar_bottom);
            search.setEnabled(true);
            mine.setEnabled(true);
        } else if (focusIndex == TAB_BAR_MINE) {
            mine.setBackgroundDrawable(focusDrawable);
            mine.setEnabled(false);
            dynamic.setBackgroundResource(R.drawable.btn_bar_bottom);
            search.setBackgroundResource(R.drawable.btn_bar_bottom);
            dynamic.setEnabled(true);
            search.setEnabled(true);
        } else if (focusIndex == TAB_BAR_SEARCH) {
            search.setBackgroundDrawable(focusDrawable);
            search.setEnabled(false);
            dynamic.setBackgroundResource(R.drawable.btn_bar_bottom);
            mine.setBackgroundResource(R.drawable.btn_bar_bottom);
            dynamic.setEnabled(true);
            mine.setEnabled(true);
        }

    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public TabBar(Context context) {
        super(context);
        this.focusDrawable = getResources().getDrawable(R.drawable.tab_bar_button_focus);
        // Only the field is set here. No tab shows focus until setFocus is called.
        focusIndex = TAB_BAR_DYNAMIC;
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.focusDrawable = getResources().getDrawable(R.drawable.tab_bar_button_focus);
        focusIndex = TAB_BAR_DYNAMIC;
    }

    public void showMessage(UnreadMessagesBean unreadMessagesBean) {
        // Concatenating with "" passes a String; an int passed straight to setText would be read
        // as a resource id.
        messageNum.setText("" + unreadMessagesBean.unread_count);
        messageNum.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        // INVISIBLE keeps the badge's space in the layout.
        messageNum.setVisibility(View.INVISIBLE);
    }
}
