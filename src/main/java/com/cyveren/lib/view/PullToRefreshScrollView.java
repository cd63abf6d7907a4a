/*
 * Vertical layout that puts a hidden header above its content and turns a downward drag at the
 * content's top into a refresh. The header is measured once and pushed up by negative top padding
 * equal to its height. onInterceptTouchEvent takes the gesture once the finger moves down past the
 * touch slop while the first ListView or ScrollView child is at its top. onTouchEvent then moves
 * the state through DONE, PULL_To_REFRESH and RELEASE_To_REFRESH based on drag distance and sets
 * the header padding to match. Releasing in RELEASE_To_REFRESH calls refresh, and the owner calls
 * onRefreshComplete to hide the header again. Pulling stays off until a listener is set or
 * setRefreshable(true) is called.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PullToRefreshScrollView extends LinearLayout {

	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;

	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	/**
	 * Y where the gesture started, relative to this view; drag distance is measured from it.
	 */
	private int startY;
	/**
	 * One of the constants above; init sets it to DONE.
	 */
	private int state;
	/**
	 * Set when the drag reaches RELEASE_To_REFRESH and cleared when the header switches back to
	 * PULL_To_REFRESH or the gesture ends.
	 */
	private boolean isBack;

	private OnRefreshListener refreshListener;

	private boolean isRefreshable;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private Animation largeAnim;
	private Animation smallAnim;

	// 用于保证startY的值在一个完整的touch事件中只被记录一次
	private boolean isRecored;

	private int headContentWidth;
	/**
	 * Header's measured natural height; the drag divided by RATIO must reach it to arm the
	 * refresh.
	 */
	private int headContentHeight;
	/**
	 * Smallest downward move before the gesture is taken from the content.
	 */
	private int mTouchSlop;

	private LinearLayout headView;

	private TextView tipsTextview;

	private ImageView largeImageView;
	private ImageView smallImageView;

	private LayoutInflater inflater;

	private static final String TAG = "listview";

	private int firstItemIndex;

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshScrollView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		inflater = LayoutInflater.from(context);
		// Inflated without a parent, so it has no layout params; measureView supplies defaults.
		headView = (LinearLayout) inflater.inflate(R.layout.pull_refresh_list_view_head, null);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headContentWidth = headView.getMeasuredWidth();
		// Negative top padding of the full height pushes the header out of sight until a drag
		// pulls it down.
		headView.setPadding(0, headContentHeight * -1, 0, 0);
		headView.invalidate();
		// Added before any content children, so the header is child 0 and sits on top.
		addView(headView);

		// Arrow flip animations: 0 to -180 degrees in 250 ms and back in 200 ms, each keeping its
		// end angle.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		LinearInterpolator lin = new LinearInterpolator();
		largeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_large);
		largeAnim.setInterpolator(lin);

		smallAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_small);
		smallAnim.setInterpolator(lin);

		// Looked up after addView, so the search through this layout can reach views inside the
		// header.
		largeImageView = (ImageView) findViewById(R.id.rotation_image_large);
		smallImageView = (ImageView) findViewById(R.id.rotation_image_small);

		state = DONE;
		isRefreshable = false;
	}

	/**
	 * True when the first ListView or ScrollView child is at its top. That means a ListView with
	 * no rows, or one at first position 0 whose first row is within 3 px of the list's top
	 * padding, or a ScrollView with scrollY at or below 0. Only the first such child is checked;
	 * the header is a LinearLayout and is skipped. Returns false when there is no such child.
	 */
	private boolean canScroll() {
		boolean result = false;
		int childCount = this.getChildCount();
	      for(int i =0;i<childCount;i++){
	          View childView = this.getChildAt(i);
	          if(childView instanceof ListView){
	              View firstRow = ((ListView)childView).getChildAt(0);
	              if(firstRow == null){
	                  return true;
	              }
	              int top = firstRow.getTop();
	              int pad = ((ListView)childView).getListPaddingTop();
	              if((Math.abs(top-pad)) < 3&&((ListView)childView).getFirstVisiblePosition()==0){
	                  return true;
	              }else{
	                  return false;
	              }
	          } else if(childView instanceof ScrollView) {
	        	  result = ((ScrollView)childView).getScrollY() <= 0;
	        	  return result;
	          }
	      }
		return result;
	}

	 @Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isRefreshable) {
	           switch (event.getAction()) {
	           case MotionEvent.ACTION_DOWN:
	                   if (firstItemIndex == 0 && !isRecored) { // 记录ListView中第一个Item手指按下的位置
	                           isRecored = true;
	                           startY = (int) event.getY();
	                   }
	                   break;
	           case MotionEvent.ACTION_MOVE:
	                   int tempY = (int) event.getY();
	                   int dy = tempY - startY;
	                   // Intercepting hands the rest of the gesture to onTouchEvent; for example,
	                   // with an 8 px slop a 10 px downward move at the content's top is taken
	                   // over.
	                   if (dy > mTouchSlop && canScroll()) {
	                	   return true;
	                   }
	                   // Otherwise the record is dropped, so onTouchEvent can take a fresh start
	                   // point on a later move.
	                   isRecored = false;
	                   isBack = false;
	                   break;
	           }
		}
		return super.onInterceptTouchEvent(event);
	}
	
	public void refresh() {
		// Public, so a refresh can also start without a drag; the state is set first because the
		// header update reads it.
		state = REFRESHING;
        changeHeaderViewByState();
        onRefresh();		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (firstItemIndex == 0 && !isRecored) { // 记录ListView中第一个Item手指按下的位置
					isRecored = true;
					startY = (int) event.getY();
					Logger.e("onTouchEvent ACTION_DOWN startY ====> " + startY);
					// Returning true keeps the rest of the gesture coming to this view.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state != REFRESHING && state != LOADING) {
					if (state == DONE) {

					}
					// A release short of the threshold snaps the header back, and a release past
					// it starts the refresh; refreshing states are left alone.
					if (state == PULL_To_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					}
					if (state == RELEASE_To_REFRESH) {
						refresh();
					}
				}
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecored && firstItemIndex == 0) {
					Log.e(TAG, "在move时候记录下位置");
					isRecored = true;
					startY = tempY;
					Logger.e("onTouchEvent ACTION_MOVE startY ====> " + startY);
				}
				// The states are checked one after another, so a single move can change state and
				// then set the padding for the new state.
				if (state != REFRESHING && isRecored && state != LOADING) {
					// 可以松手去刷新了
					if (state == RELEASE_To_REFRESH) {
						// Moving back up while armed disarms it; with a 60 px header the arm point
						// is a 180 px drag, since 180 / 3 reaches 60.
						if (((tempY - startY) / RATIO < headContentHeight) && (tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					// 还没有到达显示松开刷新的时候
					if (state == PULL_To_REFRESH) {
						if ((tempY - startY) / RATIO >= headContentHeight) {
							state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}

					// 由done状态转变到下拉刷新
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
					if (state == PULL_To_REFRESH) {
						// Padding follows a third of the drag: with a 60 px header and a 90 px
						// drag it is -60 + 30 = -30, so half the header shows.
						headView.setPadding(0, -1 * headContentHeight + (tempY - startY) / RATIO, 0, 0);
					}
					if (state == RELEASE_To_REFRESH) {
						// At or past the threshold the padding is zero or positive, so the header
						// shows fully, with space above it.
						headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// Events are consumed while a pull or refresh is in progress; in DONE they go back to the
		// caller, unless an earlier branch already returned.
		return state == DONE ? false : true;
	}

	// 当状态改变时候，调用该方法，以更新界面
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			tipsTextview.setVisibility(View.VISIBLE);
			tipsTextview.setText("松开刷新");
			Log.e(TAG, "当前状态，松开刷新");
			break;
		case PULL_To_REFRESH:
			tipsTextview.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isBack) {
				isBack = false;
				tipsTextview.setText("下拉刷新");
			} else {
				tipsTextview.setText("下拉刷新");
			}
			Log.e(TAG, "当前状态，下拉刷新");
			break;
		case REFRESHING:
			// Zero padding holds the header fully open while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			tipsTextview.setText(this.getLastUpdateText());
			Log.e(TAG, "当前状态,正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			tipsTextview.setText("下拉刷新");
			Log.e(TAG, "当前状态，done");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting a listener also enables pulling.
		isRefreshable = true;
	}

	public void setRefreshable(boolean isRefreshable) {
		this.isRefreshable = isRefreshable;
	}

	public boolean isRefreshable() {
		return isRefreshable;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Call this when the work started by onRefresh ends; until then the state stays REFRESHING,
	 * the header stays open and drags do nothing.
	 */
	public void onRefreshComplete() {
		largeImageView.clearAnimation();
		smallImageView.clearAnimation();
		state = DONE;
		changeHeaderViewByState();
	}

	private String getLastUpdateText() {
		// Uses the time the refresh starts, as month-day and hour:minute in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		String time = dateFormat.format(new Date());
		return "最近更新：" + time;
	}

	private void onRefresh() {
		// Without a listener the state still becomes REFRESHING but no animation or callback runs,
		// so the header stays open until onRefreshComplete.
		if (refreshListener != null) {
			largeImageView.startAnimation(largeAnim);
			smallImageView.startAnimation(smallAnim);
			refreshListener.onRefresh();
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// Default params give full width and natural height.
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 means unspecified mode with size 0, so the header is measured without
		// a width limit.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; otherwise the header reports its natural
		// height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
