/*
 * Lists every footprint image handed over by the map popup, grouped into rows by ListLinePhotos.
 * onCreate reads the shared list, puts the image count in the title, wires the adapter and shows a
 * progress indicator. A worker thread then builds the rows into listLineBeans and posts back to
 * the main thread to refresh the adapter and hide the progress. onStop releases row images and
 * onStart rebinds them, while onDestroy drops the shared list when finishing, frees the rows and
 * cancels any pending refresh.
 */
package com.cyveren.yummydiary.maps;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.bean.ListLineBeans;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.ListLinePhotos;
import com.cyveren.yummydiary.widget.NetWorkView;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;

public class AllDiariesInMapActivity extends BaseActivity {

	public ListView listView;
	public BaseAdapter baseAdapter;
	/**
	 * Filled on the worker thread and read by getCount on the main thread; the list learns of new
	 * rows only through the posted notifyDataSetChanged.
	 */
	private ListLineBeans listLineBeans = new ListLineBeans();
	/**
	 * Created in a field initializer while the activity is built on the main thread, so runnables
	 * posted here run on the UI thread.
	 */
	private Handler handler = new Handler();
	public NetWorkView footer;

	/**
	 * FootprintImagePopup sets this shared list before starting the activity, and onCreate reads
	 * its size immediately. A screen restored after the process ended has no list and closes.
	 */
	public static ArrayList<Images> footprintsBeans;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (footprintsBeans == null) {
			finish();
			return;
		}
		setContentView(R.layout.a_alldiaries_inmap);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(this);
		TextView v = (TextView) View.inflate(this, R.layout.v_title_text, null);
		v.setText(footprintsBeans.size()+"张照片");
		titleBar.addLeftView(v);
		initUI();
		Common.showProgress(context, true);
		// Any exception from addMap is swallowed, so the refresh is still posted and the progress
		// still dismissed, leaving whatever rows were built.
		new Thread() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					Logger.w(e1);
				}
				try {
					listLineBeans.addMap(footprintsBeans);
				} catch (Exception e) {
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Skips touching views once the activity is destroyed; onDestroy also
							// removes pending posts.
							if (!isDestory()) {
								baseAdapter.notifyDataSetChanged();
								Common.dismissProgress();
							}
						} catch (Exception e) {
						}

					}
				});
			}
		}.start();
	}
	
	private void initUI() {
		listView = (ListView) findViewById(R.id.alldiaries_inmap_gridview);
		baseAdapter = new BaseAdapter() {

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// Counts rows, not images, so several photos can share one position.
				return listLineBeans.listLineBeans.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
					// Reused rows skip construction but are always rebound by request.
					if (convertView == null) {
						convertView = new ListLinePhotos(AllDiariesInMapActivity.this, 1);
					}
					((ListLinePhotos) convertView).request(
							listLineBeans.listLineBeans.get(position),
							imageViewHolder);

				return convertView;
			}
		};
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

	

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Rebinds rows after onStop freed their images; any failure here is swallowed.
			baseAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(footprintsBeans!=null && isFinishing()){
			// This is the same list object the popup holds, so only the reference is dropped: the
			// popup opens this screen again with its list, and a turned screen keeps it.
			footprintsBeans = null;
		}
		if (listLineBeans != null)
			listLineBeans.free();
		// Drops a refresh the worker posted after destruction began.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void free() {
		
	}
}
