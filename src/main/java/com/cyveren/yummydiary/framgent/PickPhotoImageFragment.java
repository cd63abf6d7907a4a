/*
 * Shows the images of one folder in a four-column grid and lets the user toggle a selection, up to
 * a limit, then returns the chosen paths as the activity result. setData must run before the view
 * is built, because onCreateView reads name and the adapter reads imageItems. Selection state
 * lives in the map handed to setData, so toggles here change the caller's map too. Each grid
 * thumbnail carries its position as a tag, so one shared click listener can find, toggle and
 * redraw the item. The thumbnail loader inherited from BaseFragment is released in onStop.
 */
package com.cyveren.yummydiary.framgent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.yummydiary.App;
import com.cyveren.yummydiary.PickPhotoActivity;
import com.cyveren.yummydiary.PickPhotoActivity.ImageItem;
import com.cyveren.yummydiary.R;
import com.cyveren.yummydiary.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class PickPhotoImageFragment extends BaseFragment {

	/**
	 * Items shown in the grid, indexed by adapter position; supplied by setData.
	 */
	private ArrayList<ImageItem> imageItems;
	private BaseAdapter baseAdapter;

	private String name;
	/**
	 * Selected images keyed by ImageItem.id; setData replaces this with the caller's map.
	 */
	private HashMap<String, ImageItem> selectedItems = new HashMap<String, ImageItem>();

	private TextView selectedCountTextView;
	private View selectedCountContainer;

	/**
	 * How many more images may be picked: MAX_COUNT minus the count already chosen elsewhere. For
	 * example, selected_size 0 gives 1 and selected_size 1 gives 0, which blocks every new pick.
	 */
	private int maxCount;

	public static final int MAX_COUNT = 1;
	/**
	 * 设置参数
	 * @param name
	 * @param selected_size
	 * @param imageItems
	 * @param hashMap
	 */
	public void setData(String name, int selected_size, ArrayList<ImageItem> imageItems, HashMap<String, ImageItem> hashMap) {
		maxCount = MAX_COUNT - selected_size;
		this.name = name;
		// Stores the reference itself, so selections made here are visible to the caller.
		this.selectedItems = hashMap;
		this.imageItems = imageItems;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private GridView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.f_pick_photo, null);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		titleBar.showBackView(getActivity());
		// The left title-bar action goes back to the folder list rather than closing the activity.
		titleBar.setLeftClickListener(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PickPhotoActivity) getActivity()).showPickFolderFragment();
			}
		});

		TextView textView = (TextView) View.inflate(App.app, R.layout.v_title_text, null);
		textView.setText(name);

		titleBar.addLeftView(textView);

		selectedCountContainer = view.findViewById(R.id.selected_count_container);
		selectedCountTextView = (TextView) view.findViewById(R.id.select_count);

		selectedCountTextView.setText(String.valueOf(0));

		view.findViewById(R.id.re_camera).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the activity without setting a result.
				getActivity().finish();
			}
		});

		view.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, confirm does nothing.
				if (!selectedItems.isEmpty()) {
					Intent intent = new Intent();
					String[] images = new String[selectedItems.size()];
					ArrayList<ImageItem> itemImages = new ArrayList<ImageItem>();
					

					Iterator<Entry<String, ImageItem>> itterator = selectedItems.entrySet().iterator();
					while(itterator.hasNext()){
						Entry<String, ImageItem> next = itterator.next();
						itemImages.add(next.getValue());
					}
					
					// Map iteration order is unspecified, so the items are sorted by ImageItem's
					// own ordering before their paths are copied into the result array.
					Collections.sort(itemImages);
					
					for(int i=0 ;i < itemImages.size() ; i++){
						ImageItem imageItem = itemImages.get(i);
						images[i] = imageItem.path;
					}
					
					// The result extra "selected_images" is a String[] of file paths in sorted
					// order.
					intent.putExtra("selected_images", images);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});

		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageItem image = imageItems.get(position);
				ViewHolder viewHolder;
				// Rows are recycled; the holder caches the child views and is kept in the row's
				// tag.
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.v_pick_photo_item, null);
					viewHolder = new ViewHolder();
					viewHolder.imageView = (ImageView) convertView.findViewById(R.id.pic);
					viewHolder.checkBox = (View) convertView.findViewById(R.id.check);
					// The listener is attached only once per row view; the position tag set below
					// tells it which item the row currently shows.
					viewHolder.imageView.setOnClickListener(onClickListener);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.item = image;
				imageViewHolder.request(viewHolder.imageView, R.drawable.image_default_color, image.path, 100, false);
				viewHolder.imageView.setTag(Integer.valueOf(position));
				// Sets the check mark from selectedItems, so notifyDataSetChanged is enough to
				// redraw selection state.
				if (selectedItems.containsKey(viewHolder.item.id))
					viewHolder.checkBox.setBackgroundResource(R.drawable.photo_pic_checked);
				else
					viewHolder.checkBox.setBackgroundResource(R.drawable.photo_pic_unchecked);
				return convertView;
			}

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
				return imageItems.size();
			}
		};

		listView = (GridView) view.findViewById(R.id.pics_list);
		listView.setSelector(R.drawable.translucent_background);
		// Column width is a quarter of the screen width, for example 1080 px / 4 = 270 px.
		listView.setColumnWidth(Device.getInstance(getActivity()).getDisplayMetrics().widthPixels / 4);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		return view;
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the position stored on the thumbnail by getView.
			int position = (Integer) v.getTag();
			ImageItem image = imageItems.get(position);
			Logger.e("Checked :  position : " + position + " -- " + image.path);

			// Deselecting is always allowed; only adding is checked against maxCount.
			if (selectedItems.containsKey(image.id))
				selectedItems.remove(image.id);
			else {
				// Once the map size reaches maxCount, a toast shows the limit and nothing changes;
				// with maxCount 0 or below, every add is refused.
				if (selectedItems.size() >= maxCount) {
					Toast.makeText(App.app, String.format("最多可以选择%d张图", maxCount), Toast.LENGTH_SHORT).show();
					return;
				}
				// Stamps the selection time on the shared ImageItem before storing it.
				image.lastUpdateTime = System.currentTimeMillis();
				selectedItems.put(image.id, image);

				// Remembers the folder of the most recently selected image in preferences.
				SharePersistent.getInstance().savePerference(App.app, "selected_images_folder_history", image.folder);
			}

			// After either toggle, updates the counter, pulses it and redraws the grid so the
			// check marks match the map.
			selectedCountTextView.setText(String.valueOf(selectedItems.size()));
			scaleAnimation(selectedCountContainer);
			baseAdapter.notifyDataSetChanged();
		}
	};

	private class ViewHolder {
		ImageView imageView;
		View checkBox;
		ImageItem item;
	}

	private void scaleAnimation(View targetView) {
		// Scales from 80% to 100% around the view's centre, with a bounce over 500 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		scaleAnimation.setInterpolator(new BounceInterpolator());
		scaleAnimation.setDuration(500);
		targetView.startAnimation(scaleAnimation);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases loaded thumbnails while the fragment is not visible.
		imageViewHolder.free();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The shared map may have changed while the fragment was stopped, so the counter and grid
		// are resynced; the null checks cover the case where the views have not been built yet.
		if (selectedCountTextView != null) {
			selectedCountTextView.setText(String.valueOf(selectedItems.size()));
		}
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}
}
