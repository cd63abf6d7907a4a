/*
 * Shows one image full screen in a popup window and lets the user save it to the gallery.
 * requestImage records the latest url and starts a download through ImageCacheProtocol. The result
 * comes back through the handler to the main thread, where it is kept in the bitmap field and
 * scaled into the image view. show and hide open and dismiss the popup and report each change to
 * the optional listener, and tapping the image hides it. free unbinds the drawables of the
 * inflated views once the viewer is no longer needed.
 */
package com.cyveren.yummydiary.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.ImageCacheProtocol.Reciever;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;

public class LargeSingleImageViewer {
	/**
	 * Runs on the thread that created the viewer. A result is applied only if its url matches the
	 * one last passed to requestImage, so a slow download for an earlier image cannot replace a
	 * newer one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0 && msg.obj != null) {
				Object[] obj = (Object[]) msg.obj;
				String url = (String) obj[0];
				BitmapDrawable bitmap = (BitmapDrawable) obj[1];
				if (url.equals(LargeSingleImageViewer.this.url) && bitmap != null) {
					LargeSingleImageViewer.this.bitmap = bitmap.getBitmap();
					resetImageView(diaryImageView, LargeSingleImageViewer.this.bitmap);
				}
			}
		}
	};

	private String url;

	private Activity context;

	private PopupWindow window;

	private LargeImageViewHideListener hideListener;

	private View root;

	private ImageView diaryImageView;

	private Bitmap bitmap;

	public LargeSingleImageViewer(Activity activity, LargeImageViewHideListener listener) {
		context = activity;
		hideListener = listener;
		root = View.inflate(context, R.layout.v_diary_large_single_image_viewer, null);

		window = new PopupWindow(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		window.setAnimationStyle(R.style.popup_animation);
		diaryImageView = (ImageView) root.findViewById(R.id.diary_dish_image);
		diaryImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		root.findViewById(R.id.menu_btn_save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing until a bitmap has arrived. The current time in milliseconds
				// becomes the image title, and the toast shows only when the media store returns a
				// non-null result for the inserted image.
				ContentResolver cr = context.getContentResolver();
				if (bitmap != null) {
					if (Images.Media.insertImage(cr, bitmap, System.currentTimeMillis() + "", "From cyveren YummyDiary") != null) {
						Toast.makeText(context, "成功保存到相册", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

	}

	private int screenHeight, screenWidth;

	public void hideSaveButton() {
		if (root != null) {
			root.findViewById(R.id.menu_btn_save).setVisibility(View.GONE);
		}
	}

	public void requestImage(String url) {
		this.url = url;
		ImageCacheProtocol img = new ImageCacheProtocol(context, url);
		img.startTrans(new Reciever() {

			@Override
			public boolean receiving() {
				return true;
			}

			@Override
			public void onProgress(String url, int progress) {

			}

			@Override
			public void onException(String url, Exception e) {

			}

			@Override
			public void onRecieve(String url, BitmapDrawable bitmap) {
				// Download callbacks are not assumed to run on the main thread, so the url and
				// drawable are packed into a message with what 0 and handled on the handler's
				// thread.
				handler.sendMessage(Message.obtain(handler, 0, new Object[] { url, bitmap }));
			}
		});
	}

	private void resetImageView(ImageView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			// 重新显示图片
			int disW = imageView.getWidth();
			int disH = imageView.getHeight();

			WindowManager wm = context.getWindowManager();
			Display diaplay = wm.getDefaultDisplay();
			screenWidth = diaplay.getWidth();
			screenHeight = diaplay.getHeight();

			float dW = bitmap.getWidth();
			float dH = bitmap.getHeight();

			float scale = 0;
			float dx = 0, dy = 0;

			// Compares aspect ratios by cross-multiplying instead of dividing. If the view is
			// relatively taller than the image, the image is scaled to the view height and
			// overflows the width; otherwise it is scaled to the view width. Example: a 1080x1920
			// view on a 1080-wide screen and an 800x600 bitmap give 1536000 > 648000, so scale =
			// 1920/600 = 3.2 and dx = (1080 - 2560) * 0.5 = -740, which centers the overflow.
			if (disH * dW > disW * dH) {
				scale = disH / dH;
				dx = (screenWidth - dW * scale) * 0.5f;
			} else {
				scale = disW / dW;
				dy = (screenHeight - dH * scale) * 0.5f;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// Adding 0.5 before the int cast rounds a non-negative offset to the nearest pixel.
			matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
			imageView.setImageMatrix(matrix);
			imageView.setImageBitmap(bitmap);
		}
	}

	public void show(View view) {
		try {
			window.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
			if (hideListener != null) {
				hideListener.onShow();
			}
		} catch (Exception e) {
			if (hideListener != null) {
				hideListener.onHide();
			}
		}
	}

	public void hide() {
		window.dismiss();
		if (hideListener != null) {
			hideListener.onHide();
		}
		// Clears the displayed image after dismissal. The bitmap field is kept until the next
		// download replaces it.
		diaryImageView.setImageDrawable(null);
	}
	
	public boolean isWindowShowing(){
		if(window !=null){
			return window.isShowing();
		}
		return false;
	}	

	public interface LargeImageViewHideListener {
		public void onShow();

		public void onHide();
	}

	public void free() {
		if (root != null) {
			BaseActivity.unbindDrawables(root);
		}
	}
}
