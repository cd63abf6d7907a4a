/*
 * Lets the user pick photos from the device's MediaStore, showing either a folder list or one
 * folder's images in a fragment placed in R.id.root. onCreate loads the draft diary first, then
 * builds the folder map, and opens straight into the remembered folder when that folder still
 * yields images; otherwise it shows the folder list. Both queries keep only jpeg and png rows and
 * drop any image whose path equals a local_src_image_url already on the diary. Back from the image
 * grid returns to the folder list.
 */
package com.cyveren.yummydiary;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.framgent.PickPhotoFolderFragment;
import com.cyveren.yummydiary.framgent.PickPhotoImageFragment;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PickPhotoActivity extends BaseActivity {

	/**
	 * Both fragments are created once and reused, so each show method sets their data again before
	 * replacing the root content.
	 */
	private PickPhotoFolderFragment pickPhotoFolderFragment;
	private PickPhotoImageFragment pickPhotoImageFragment;
	/**
	 * Map from bucket id to folder, filled in onCreate and reloaded by showPickFolderFragment
	 * whenever it is null or empty.
	 */
	private HashMap<String, ImageFolderItem> imageFolders = null;
	/**
	 * Bucket id read from the preference key "selected_images_folder_history"; this class only
	 * reads it.
	 */
	private String historyFolderId;
	/**
	 * Read from the intent extra "selected_count"; -1 when the extra is absent, and only values
	 * above 0 load a diary.
	 */
	private long localDiaryId;
	/**
	 * Null when no draft is loaded; then no image is filtered out and the image fragment is given
	 * 0 as the existing count.
	 */
	private Diaries.Diary diary;
	/**
	 * The same map instance is handed to the image fragment every time it is shown, so selections
	 * are kept across fragment switches.
	 */
	public HashMap<String, ImageItem> selectedItems = new HashMap<String, PickPhotoActivity.ImageItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_pick_photo);
		localDiaryId = getIntent().getLongExtra("selected_count", -1);
		// The diary must be loaded before getAllImages runs, because the filtering inside that
		// query reads it.
		if(localDiaryId>0)
		diary = DiaryDraftRepository.getInstance(getApplicationContext()).getDiary(localDiaryId);
		imageFolders = getAllImages();
		historyFolderId = SharePersistent.getInstance().getPerference(getApplicationContext(), "selected_images_folder_history");
		if (!TextUtils.isEmpty(historyFolderId)) {
			ArrayList<ImageItem> images = getHistoryFolderImages(historyFolderId);
			// An empty list, from a vanished folder or one whose images are all on the diary,
			// falls through to the folder list.
			if (!images.isEmpty()) {
				showPickImageFragment(images.get(0).folderName, images);
				return;
			}
		}

		showPickFolderFragment();

	}

	public void showPickFolderFragment() {
		if (null == pickPhotoFolderFragment)
			pickPhotoFolderFragment = new PickPhotoFolderFragment();
		// Folders are reloaded when no map or an empty map is held. An empty result then closes
		// the picker with a toast instead of showing an empty list.
		if (null == imageFolders || imageFolders.isEmpty()) {
			imageFolders = getAllImages();
			if (imageFolders.isEmpty()) {
				Toast.makeText(getApplicationContext(), "\u6ca1\u6709\u627e\u5230\u53ef\u7528\u56fe\u7247\uff0c\u53ef\u4ee5\u4f7f\u7528\u76f8\u673a\u62cd\u4e00\u5f20", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		// A slide animation is set only when a fragment already occupies the root, so the first
		// fragment appears without one.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		pickPhotoFolderFragment.setData(imageFolders);

		if (null != getSupportFragmentManager().findFragmentById(R.id.root)) {
			transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
		}
		transaction.replace(R.id.root, pickPhotoFolderFragment);
		transaction.commit();

	}

	public void showPickImageFragment(String currentFolder, ArrayList<ImageItem> images) {
		if (null == pickPhotoImageFragment)
			pickPhotoImageFragment = new PickPhotoImageFragment();
		// Passes the number of images the diary already holds (0 without a diary) together with
		// the shared selection map.
		pickPhotoImageFragment.setData(currentFolder, diary==null?0:diary.images.size(), images, selectedItems);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (null != getSupportFragmentManager().findFragmentById(R.id.root)) {
			transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
		}
		transaction.replace(R.id.root, pickPhotoImageFragment);

		transaction.commit();

	}

	@Override
	public void onBackPressed() {
		// Back from the image grid goes to the folder list instead of leaving; from the folder
		// list the activity closes as usual.
		if (getSupportFragmentManager().findFragmentById(R.id.root) == pickPhotoImageFragment) {
			showPickFolderFragment();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void free() {
		super.free();
	}

	/**
	 * Queries jpeg and png images in one bucket, newest _ID first, and returns them as a flat
	 * list; a null cursor gives an empty list.
	 */
	private ArrayList<ImageItem> getHistoryFolderImages(String folderId) {

		ArrayList<ImageItem> items = new ArrayList<PickPhotoActivity.ImageItem>();

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { Media._ID, Media.DISPLAY_NAME, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.SIZE, Media.TITLE };

		String selection = Media.BUCKET_ID + "=? AND (" + Media.MIME_TYPE + "=? OR " + Media.MIME_TYPE + " =? )";
		String[] selectionArg = new String[] { folderId, "image/jpeg", "image/png" };
		String sortOrder = Media._ID + " DESC ";
		// The cursor comes from managedQuery, so the activity manages it; it is closed here only
		// below SDK 14.
		Cursor mCursor = managedQuery(uri, projection, selection, selectionArg, sortOrder);

		if (mCursor != null) {
			mCursor.moveToFirst();
			boolean exist;
			// The loop ends once the position moves past the last row; with 0 rows moveToFirst
			// leaves the position at 0, equal to the count, so the body never runs.
			while (mCursor.getPosition() != mCursor.getCount()) {
				ImageItem imageListItem = new ImageItem();
				imageListItem.id = mCursor.getString(mCursor.getColumnIndex(Media._ID));
				imageListItem.name = mCursor.getString(mCursor.getColumnIndex(Media.DISPLAY_NAME));
				imageListItem.size = mCursor.getLong(mCursor.getColumnIndex(Media.SIZE));
				imageListItem.title = mCursor.getString(mCursor.getColumnIndex(Media.TITLE));
				imageListItem.path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
				imageListItem.folder = mCursor.getString(mCursor.getColumnIndex(Media.BUCKET_ID));
				imageListItem.folderName = mCursor.getString(mCursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));

				// skip images already attached to the diary
				exist = true;
				if (diary != null) {
					// Each row is checked against every diary image, so the cost is rows times
					// diary images; empty local paths never match.
					for (int i = 0; i < diary.images.size(); i++) {
						Diaries.DiaryImage image = diary.images.get(i);
						if (!TextUtils.isEmpty(image.local_src_image_url)) {
							if (image.local_src_image_url.equals(imageListItem.path)) {
								exist = false;
								break;
							}
						}
					}
				}
				if (exist) {
					items.add(imageListItem);
				}

				mCursor.moveToNext();
			}
			if (Build.VERSION.SDK_INT < 14) {
				mCursor.close();
			}
		}
		return items;
	}

	/**
	 * Groups every jpeg and png image by BUCKET_ID into ImageFolderItem entries; the HashMap keeps
	 * no folder order.
	 */
	private HashMap<String, ImageFolderItem> getAllImages() {

		HashMap<String, ImageFolderItem> imageFolders = new HashMap<String, PickPhotoActivity.ImageFolderItem>();

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { Media._ID, Media.DISPLAY_NAME, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.SIZE, Media.TITLE };

		String selection = Media.MIME_TYPE + "=? OR " + Media.MIME_TYPE + " =?";
		String[] selectionArg = new String[] { "image/jpeg", "image/png" };
		String sortOrder = Media._ID + " DESC ";
		Cursor mCursor = managedQuery(uri, projection, selection, selectionArg, sortOrder);

		if (mCursor != null) {
			mCursor.moveToFirst();
			ImageFolderItem folderItem;
			boolean exist;
			while (mCursor.getPosition() != mCursor.getCount()) {
				ImageItem imageListItem = new ImageItem();
				imageListItem.id = mCursor.getString(mCursor.getColumnIndex(Media._ID));
				imageListItem.name = mCursor.getString(mCursor.getColumnIndex(Media.DISPLAY_NAME));
				imageListItem.size = mCursor.getLong(mCursor.getColumnIndex(Media.SIZE));
				imageListItem.title = mCursor.getString(mCursor.getColumnIndex(Media.TITLE));
				imageListItem.path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
				imageListItem.folder = mCursor.getString(mCursor.getColumnIndex(Media.BUCKET_ID));
				imageListItem.folderName = mCursor.getString(mCursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
				// A folder entry is created on its first row even if that image is then filtered
				// out, so a folder can hold an empty items list.
				folderItem = imageFolders.get(imageListItem.folder);
				if (folderItem == null) {

					folderItem = new ImageFolderItem();
					folderItem.id = imageListItem.folder;
					folderItem.name = imageListItem.folderName;
					imageFolders.put(imageListItem.folder, folderItem);
				}
				// skip images already attached to the diary
				exist = true;
				if (diary != null) {
					for (int i = 0; i < diary.images.size(); i++) {
						Diaries.DiaryImage image = diary.images.get(i);
						if (!TextUtils.isEmpty(image.local_src_image_url)) {
							if (image.local_src_image_url.equals(imageListItem.path)) {
								exist = false;
								break;
							}
						}
					}
				}
				if (exist) {
					folderItem.items.add(imageListItem);
				}

				mCursor.moveToNext();
			}
			if (Build.VERSION.SDK_INT < 14) {
				mCursor.close();
			}
		}
		return imageFolders;
	}

	/**
	 * Serializable record of one MediaStore row; date is never set by the queries here.
	 */
	public static class ImageItem implements Serializable, Comparable<ImageItem> {
		private static final long serialVersionUID = -1236003746611265247L;
		public String date;
		public String id;
		public String name;
		public String title;
		public String path;
		public String folder;
		public String folderName;
		public long size;
		/**
		 * Set at construction time rather than from the file, so items built in one query compare
		 * nearly equal.
		 */
		public long lastUpdateTime = System.currentTimeMillis();

		@Override
		public int compareTo(ImageItem another) {
			// Compares with explicit -1, 1 and 0 instead of subtracting, which avoids overflow
			// when a long difference is cast to int.
			return this.lastUpdateTime < another.lastUpdateTime ? -1 : this.lastUpdateTime > another.lastUpdateTime ? 1 : 0;
		}

	}

	public static class ImageFolderItem {
		public String id;
		public String name;
		/**
		 * Initialized non-null so rows can be added right after the folder entry is created.
		 */
		public ArrayList<ImageItem> items = new ArrayList<PickPhotoActivity.ImageItem>();

	}

}
