/*
 * Shows one image, loaded by URL through ImageCacheProtocol, in a dialog fragment that is
 * full-screen on Honeycomb and later, and lets the user save the cached copy to the device's photo
 * gallery. The URL has to be given through setUrl before the fragment is shown. It is written out
 * in onSaveInstanceState and read back in onCreate when the fragment is recreated. onViewCreated
 * starts the load, and the receiver hands the drawable to resetImageView, which scales and centers
 * it with a matrix. Tapping the image dismisses the dialog.
 */
package com.cyveren.yummydiary.framgent;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Utils;
import com.cyveren.yummydiary.R;

import java.io.FileNotFoundException;

public class FullScreenImageFragment extends DialogFragment {

	private View				root;

	private ImageView			diaryImageView;
	private String				url;
	private int screenWidth;
	private int screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A URL already set through setUrl wins over the saved one; the saved value is only used
		// when the field is still empty after recreation.
		if (savedInstanceState != null && url == null) {
			url = savedInstanceState.getString("url");
		}
		if (Utils.hasHoneycomb()) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int screenW = Device.getInstance(getActivity().getApplicationContext()).getDisplayMetrics().widthPixels;
		int screenH = Device.getInstance(getActivity().getApplicationContext()).getDisplayMetrics().heightPixels;

		root = inflater.inflate(R.layout.f_diary_large_single_image_viewer, null);
		diaryImageView = (ImageView) root.findViewById(R.id.diary_dish_image);
		diaryImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		root.findViewById(R.id.menu_btn_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save to photobox
				ContentResolver cr = getActivity().getContentResolver();
				// Saving works only from the cache, so a tap before the image has been cached does
				// nothing.
				if (ImageCacheProtocol.contains(getActivity().getApplicationContext(), url)) {
					new ImageCacheProtocol(getActivity().getApplicationContext(), url);
					try {
						// insertImage returns null when the gallery insert fails, so the toast
						// appears only on success; the current time in milliseconds is used as the
						// image title.
						if (MediaStore.Images.Media.insertImage(cr,
								ImageCacheProtocol.getCachePath(getActivity().getApplicationContext(), url),
								System.currentTimeMillis() + "", "From Sample YummyDiary") != null) {
							Toast.makeText(getActivity().getApplicationContext(), "成功保存到相册", Toast.LENGTH_SHORT).show();
						}
					} catch (FileNotFoundException e) {
						// A cache file that has vanished between the contains check and the insert
						// is only logged, and the user sees no message.
						Logger.w(e);
					}
				}
			}
		});
		return root;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageCacheProtocol img = new ImageCacheProtocol(getActivity().getApplicationContext(), url);
		img.startTrans(new ImageCacheProtocol.Reciever() {

			@Override
			public boolean receiving() {
				return false;
			}

			@Override
			public void onRecieve(String url, BitmapDrawable bitmap) {
				// The load can finish after the dialog has been closed; without this check
				// resetImageView would fail on getActivity().
				if (getActivity() == null) {
					return;
				}
				resetImageView(diaryImageView, bitmap);
			}

			@Override
			public void onProgress(String url, int progress) {

			}

			@Override
			public void onException(String url, Exception e) {

			}
		});
	}
	
	private void resetImageView(ImageView imageView, BitmapDrawable source) {
		// 没有数据的时候不调整ImageView
		if (source == null) {
			return;
		}

		// 获取要填充的View的宽高
		int distW = imageView.getWidth();
		int distH = imageView.getHeight();

		screenWidth = Device.getInstance(getActivity().getApplicationContext()).getDisplayMetrics().widthPixels;
		screenHeight = Device.getInstance(getActivity().getApplicationContext()).getDisplayMetrics().heightPixels;

		float dwidth = source.getBitmap().getWidth();
		float dheight = source.getBitmap().getHeight();

		// 缩放的比例
		float TempScale = 1;
		// 对齐的偏移值
		float dx = 0.0f;
		float dy = 0.0f;

		// This cross-multiplied test compares aspect ratios without dividing: it is true when
		// distH/dheight is larger than distW/dwidth. The larger ratio is always chosen, so the
		// image covers the view on both axes and overflows on one. For a 1080x1920 view and a
		// 1000x1000 image, 1920*1000 > 1080*1000, so the scale is 1.92 and dx = (1080 - 1920) / 2
		// = -420.
		if (distH * dwidth > distW * dheight) {
			// 以View高度为对齐标准  图片高度过短
			TempScale = (float) distH / dheight;
			// The offset centers against the screen width, not the view width, so it matches the
			// view only when the view spans the screen.
			dx = (float) ((screenWidth - dwidth * TempScale) * 0.5);
		} else {
			// 以View宽度为对齐标准  图片宽度过短
			TempScale = (float) distW / dwidth;
			dy = (float) ((screenHeight - dheight * TempScale) * 0.5);
		}

		// 计算出缩放和平移的矩阵
		Matrix matrix = new Matrix();
		matrix.postScale(TempScale, TempScale);
		// Adding 0.5 before the int cast rounds a positive offset to the nearest whole pixel.
		matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		imageView.setImageMatrix(matrix);
		imageView.setImageDrawable(source);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the image can load again after recreation.
		outState.putString("url", url);
	}

}
