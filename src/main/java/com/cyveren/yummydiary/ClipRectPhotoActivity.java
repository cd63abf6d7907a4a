package com.cyveren.yummydiary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.widget.ClipRectSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Square crop of a diary photo. The photo of "clip_photo_in_path" lies behind the square frame of
 * ClipRectSurfaceView; confirming writes the square to "clip_photo_out_path", goes on to the
 * diary editor with this intent's extras (draft id, position, topic, "lat_lon") and returns
 * RESULT_OK.
 */
public class ClipRectPhotoActivity extends BaseActivity {

	private ClipRectSurfaceView clipView;
	private Bitmap originalBitmap;
	private String outPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String inPath = getIntent().getStringExtra("clip_photo_in_path");
		outPath = getIntent().getStringExtra("clip_photo_out_path");
		int screenWidth = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
		int screenHeight = Device.getInstance(getApplicationContext()).getDisplayMetrics().heightPixels;
		originalBitmap = BitmapTools.getBitmap(inPath, screenWidth, screenHeight);
		if (originalBitmap == null) {
			Toast.makeText(getApplicationContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		FrameLayout root = new FrameLayout(this);
		clipView = new ClipRectSurfaceView(this);
		// Before the surface exists, since surfaceCreated draws the bitmap.
		clipView.setBitmap(originalBitmap);
		root.addView(clipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The buttons sit in the title strip the view leaves above its frame: 120 px of a 1280 px
		// tall screen.
		LinearLayout bar = new LinearLayout(this);
		bar.addView(createButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		bar.addView(createButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight * 120 / 1280,
				Gravity.TOP));
		setContentView(root);
	}

	private TextView createButton(String text, View.OnClickListener listener) {
		TextView button = new TextView(this);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(listener);
		return button;
	}

	private void confirm() {
		try {
			Bitmap bitmap = clipView.getBitmap();
			File file = new File(outPath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
			bitmap.recycle();
		} catch (Exception e) {
			Logger.w(e);
			Toast.makeText(getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The screen that started this one may be gone already (the camera screen finishes at
		// once), so the flow goes on from here.
		goToUploadDiary(getIntent(), outPath);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void free() {
		if (originalBitmap != null && !originalBitmap.isRecycled()) {
			originalBitmap.recycle();
		}
	}
}
