package com.cyveren.yummydiary.widget;

import android.view.View;
import android.widget.BaseAdapter;

import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.Diaries;

import java.util.ArrayList;

/**
 * 日记列表Item的实例 , 提供类型的常量和刷新视图的方法
 * 
 * 
 */
public class HomeListDiaryItemWidget {
	/**
	 * 在预览状态需要适用的布局
	 */
	public final static int TYPE_DEFAULT = 0;
	/**
	 * 在关注状态需要使用的布局
	 */
	public final static int TYPE_FOLLOWS = 1;
	/**
	 * 在按地点查看时需要使用的布局
	 */
	public final static int TYPE_LOCATION = 2;
	/**
	 * 在日记详情状态需要使用的布局
	 */
	public final static int TYPE_DETAIL = 3;
	/**
	 * 在未登录的时候需要使用的布局
	 */
	public final static int TYPE_UNLOGIN = 4;
	/**
	 * 查看标签的时候需要使用的布局
	 */
	public final static int TYPE_TAG = 5;
	/**
	 * 查看餐厅的时候需要使用的布局
	 */
	public final static int TYPE_RESTAURANT = 6;
	/**
	 * 水印
	 */
	public final static int TYPE_WATERMARK = 7;

	/**
	 * The ANALY_* values are a separate numbering from the TYPE_* layout constants. Both ranges
	 * overlap (1 to 7), so passing one kind where the other is expected still compiles.
	 */
	public static final int ANALY_RECOMMENDED_TAB = 1;
	public static final int ANALY_ALL_TAB = 2;
	public static final int ANALY_FOLLOW_TAB = 3;
	public static final int ANALY_RESTAURANT_DETAIL = 4;
	public static final int ANALY_WATERMARK_DEATAIL = 5;
	public static final int ANALY_TAG_DEATAIL = 6;
	public static final int ANALY_DIARY_DEATAIL = 7;

	public ArrayList<HomeListDiaryItemLayout> items = new ArrayList<HomeListDiaryItemLayout>();

	/**
	 * 通过想要的样式类型和刷新状态,加载视图
	 * 
	 * @param type
	 *            视图类型（首页，关注，地点查看，日记详情，登陆/未登录）
	 * @param context
	 *            需要BaseActivity的实例
	 * @param adapter
	 *            BaseAdapter 的实例用来刷新视图
	 * @param view
	 *            旧的视图
	 * @param position
	 *            数据在adapter中的位置
	 * @param diary
	 *            需要显示的diary
	 */
	public static View getView(int type, BaseActivity context, BaseAdapter adapter, int scrollState, View view, int position, Diaries.Diary diary, int analysis) {
		// A recycled row is reused as is. Inflation happens only when the adapter has no view to
		// give, and it uses the application context rather than the activity.
		if (view == null) {
			view = View.inflate(App.app, R.layout.v_home_list_item, null);
		}

		// This cast assumes every recycled view came from this method. A view of any other class
		// throws ClassCastException here.
		HomeListDiaryItemLayout layout = (HomeListDiaryItemLayout) view;
		// the scroll state is not passed on; the layout always gets 0
		layout.request(type, context, adapter, 0, view, position, diary, analysis);
		return layout;
	}

}
