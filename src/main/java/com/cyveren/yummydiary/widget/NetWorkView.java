/*
 * A list footer that shows one of three child views: a more-items prompt, a progress message or a
 * no-data message. Each show method records the matching state constant, makes its view visible
 * and sets the other two to GONE. The children are looked up in onFinishInflate, so the footer
 * must be inflated from a layout with those ids. The show methods depend on those fields being
 * set.
 */
package com.cyveren.yummydiary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.yummydiary.R;

public class NetWorkView extends LinearLayout {
	public static final int STATE_MORE_ITEMS = 0;
	public static final int STATE_PROGRESS = 1;
	public static final int STATE_NO_DATA = 2;

	private int state = STATE_MORE_ITEMS;
	private View moreItemView;
	private View progressView;
	private View noDataView;

	public NetWorkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetWorkView(Context context) {
		super(context);
	}

	private NetWorkViewClickListener listener;

	public void setNetWorkViewClickListener(NetWorkViewClickListener l) {
		listener = l;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		moreItemView = findViewById(R.id.more_items);
		// Only the more-items view forwards taps to the registered listener. A tap with no
		// listener set is ignored.
		moreItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		progressView = findViewById(R.id.progress);
		// Empty listeners make the progress and no-data views clickable, so taps on them are
		// consumed here and do not reach the parent.
		progressView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		noDataView = findViewById(R.id.no_data);
		noDataView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	public void showProgress() {
		state = STATE_PROGRESS;
		moreItemView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
	}

	public void showMoreItem() {
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
	}

	/**
	 * Replaces the prompt text. The plain showMoreItem keeps whatever text was set last.
	 */
	public void showMoreItem(String msg) {
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(View.VISIBLE);
		TextView tx = (TextView) moreItemView.findViewById(R.id.more_items_text);
		tx.setText(msg);
		progressView.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
	}

	public void showProgress(String msg) {
		state = STATE_PROGRESS;
		moreItemView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		TextView tx = (TextView) progressView.findViewById(R.id.progress_message);
		tx.setText(msg);
	}

	public void showNoData(String msg) {
		state = STATE_NO_DATA;
		moreItemView.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
		TextView tx = (TextView) noDataView.findViewById(R.id.no_data_text);
		tx.setText(msg);
	}

	public View getMoreItemView() {
		return moreItemView;
	}

	public View getNoDataView() {
		return noDataView;
	}

	public interface NetWorkViewClickListener {
		public void onClick(View view);
	}
}
