/*
 * Lets the user rotate and scale a photo read from the "clip_photo_in_path" extra, then saves a
 * square JPEG to the "clip_photo_out_path" extra. initViews decodes the source at a square size
 * equal to the screen width and hands it to the TouchImageView, wiring the rotate and scale
 * buttons. The confirm button takes a bitmap of that size from the view, replaces any file at the
 * output path, and finishes with RESULT_OK only if compression succeeded. onDestroy recycles the
 * decoded source bitmap.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.widget.TitleBar;
import com.cyveren.yummydiary.widget.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipPhotoActivity extends BaseActivity {

	private Bitmap originalBitmap;
	private String inPath;
	private String outPath;
	private TouchImageView imageView;
	public final static int REQUEST_CODE_CLIP_PHOTO = 9802;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inPath = getIntent().getStringExtra("clip_photo_in_path");
		outPath = getIntent().getStringExtra("clip_photo_out_path");
		setContentView(R.layout.a_clip_photo);
		TitleBar title = (TitleBar) findViewById(R.id.title_bar);
		ImageView confirm = (ImageView) View.inflate(context, R.layout.v_top_bar_button, null);
		title.addRightView(confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The output side equals the screen width, so a 1080-pixel-wide screen yields a
				// 1080 by 1080 image.
				int imageSize = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
				Bitmap bitmap = imageView.getImage(imageSize, imageSize);
				Logger.e("outPath : " + outPath);
				// Stays false if any step throws or compress returns false, which makes the result
				// RESULT_CANCELED.
				boolean saved = false;
				try {
					File newfile = new File(outPath);
					File parent = newfile.getParentFile();
					// Missing directories are created first, and an existing file is deleted, so
					// the write always starts from an empty file.
					if (!parent.exists()) {
						parent.mkdirs();
					}
					if (newfile.exists()) {
						newfile.delete();
					}
					newfile.createNewFile();
					FileOutputStream out = new FileOutputStream(newfile);
					boolean written;
					// The finally closes the stream even if compress throws; the exception then
					// reaches the catches below and saved stays false.
					try {
						written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} finally {
						out.close();
					}
					bitmap.recycle();
					saved = written;
				} catch (FileNotFoundException e) {
					Logger.w(e);
				} catch (IOException e) {
					Logger.w(e);
				} catch (Exception e) {
					Logger.w(e);
				}

				// Holds no data; the caller finds the image at the output path it supplied.
				Intent intent = new Intent();
				
				setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);
				finish();
			}
		});
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check keeps the bitmap from being recycled a second time.
		if (originalBitmap != null && (!originalBitmap.isRecycled())) {
			originalBitmap.recycle();
		}
	}

	private void initViews() {
		final int imageSize = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
		originalBitmap = BitmapTools.getBitmap(inPath, imageSize, imageSize);
		int screenWidth = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
		int screenheight = Device.getInstance(getApplicationContext()).getDisplayMetrics().heightPixels;
		imageView = (TouchImageView) findViewById(R.id.photo);

		imageView.setImageBitmap(originalBitmap);
		// Gets both screen dimensions for the view area and the square target size used for the
		// decode.
		imageView.initImage(screenWidth, screenheight, imageSize, imageSize);
		View turnLeft = findViewById(R.id.turn_left);
		turnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageView.rotate();
			}
		});
		View zoomIn = findViewById(R.id.zoom_in);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageView.setScale(3);

			}
		});
		View zoomOut = findViewById(R.id.zoom_out);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageView.setScale(4);

			}
		});
	}

	@Override
	public void free() {
	}
}
