/*
 * Turns a photo path delivered to onGetPicture into a diary image, stores it in a stored or newly
 * built draft, saves the draft and opens PhotoFilterActivity. onCreate reads the optional extras
 * (business location, tag, draft id, image index, action) and sets the output folder, so it must
 * run before next. Cancelling closes the screen.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.os.Bundle;

import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;

import java.io.File;

public class OptimizePhoto extends BaseActivity {

	// 压缩后文件存放地址
	private static String UPLOAD_COMPRESS_FILE_PATH;

	// 拍照时图片地址
	private String picturePath;
	// 保存草稿时候的两个参数
	private Businesses.BusinessBasic location = null;
	private String tag;
	private long diaryLocalId;
	private Diaries.Diary diary;
	private int dishIndex = -1;
	private String action ;

	/**
	 * Only the file name is kept, so /a/b/img.jpg becomes the last_upload folder followed by
	 * img.jpg.
	 */
	private String createName(String path) {
		File f = new File(path);

		return UPLOAD_COMPRESS_FILE_PATH + f.getName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_optimize_photo);
		// Assigned on each onCreate although static; createName reads it, so this must happen
		// before any photo arrives.
		UPLOAD_COMPRESS_FILE_PATH = tempDirPath + "/last_upload/";

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("upload_diary_position")) {
				location = (Businesses.BusinessBasic) bundle.getSerializable("upload_diary_position");
			}
			//可以确定是点击标签
			if (bundle.containsKey("topic_name")) {
				tag = bundle.getString("topic_name");
			}
			//从草稿箱进来
			if (bundle.containsKey("diary_record_id")) {
				diaryLocalId = bundle.getLong("diary_record_id");
				// When a draft is loaded here, next adds to it instead of building a new one.
				diary = DiaryDraftRepository.getInstance(getApplicationContext()).getDiary(diaryLocalId);
			}
			//从草稿箱进来并且编辑某张图
			if (bundle.containsKey("diary_record_dish_index")) {
				dishIndex = bundle.getInt("diary_record_dish_index");
			}

			if(bundle.containsKey("diary_record_action")){
				action= bundle.getString("diary_record_action");
			}
		}

		showDialog("上传美食日记", true);
	}

	@Override
	public void free() {
	}

	@Override
	protected boolean onGetPicture(String photoPath) {
		this.picturePath = photoPath;
		next();
		return true;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		finish();
	}

	private void next() {

		String outPath = createName(picturePath);

		// No draft id was passed: the new draft's local_id becomes the id handed to the next
		// screen.
		if (diary == null) {
			diary = Diaries.Diary.buildDraft();
			diaryLocalId = diary.local_id;
		}

		// -1 means append; any other value must be a valid index into diary.images.
		if (dishIndex != -1) {
			//从草稿箱进来并且编辑某张图，替换该图
			Diaries.DiaryImage diaryImage = diary.images.get(dishIndex);
			diaryImage.local_image_url = outPath;
			diaryImage.local_src_image_url = picturePath;

		} else {
			Diaries.DiaryImage diaryImage = new Diaries.DiaryImage();
			diaryImage.local_image_url = outPath;
			diaryImage.local_src_image_url = picturePath;
			diary.images.add(diaryImage);
			// Points at the appended image, e.g. index 2 once the list holds three images.
			dishIndex = diary.images.size() - 1;
		}

		// Location and tag replace draft values only when they were passed in.
		if (location != null) {
			diary.location = new Businesses.Location();
			diary.location = location.location;
			/** 上传日记是否使用当前位置 **/
			diary.change_location = false;
		}
		if (tag != null) {
			diary.tagText = tag;
		}

		// Saved before leaving, since the next screen is given only the id, index and action.
		DiaryDraftRepository.getInstance(getApplicationContext()).saveDraft(diary);

		Intent intent = new Intent(context, PhotoFilterActivity.class);
		intent.putExtra("diary_record_id", diaryLocalId);
		intent.putExtra("diary_record_dish_index", dishIndex);
		if(!Tools.isEmptyString(action)){
			intent.putExtra("diary_record_action", action);
		}
		startActivity(intent);
		finish();

	}
}
