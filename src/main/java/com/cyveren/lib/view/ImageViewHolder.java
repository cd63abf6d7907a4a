/*
 * Shows a remote image in an ImageView, looked up by url. A request first tries the local cache
 * through ImageCacheProtocol. On a miss it puts a DownloadDrawable holding a loading bitmap on the
 * view and starts a transfer that reports back to that drawable. The drawable holds the view and
 * the holder only weakly, and it applies a result only while the view still shows it, so a reused
 * list row ignores an image meant for an earlier url. The holder records each view it put a
 * download on so that free can detach them.
 */
package com.cyveren.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 单个ImageView的显示类，通常用来处理List中每个ListItem上显示的图片
 * 
 */
@SuppressLint("UseSparseArrays")
public class ImageViewHolder {

	// 回调监听接口
	public interface ImageDownloadListener {
		void onProgress(int progress);

		void onFinished();

		void onException();
	}

	protected Context context;

	/**
	 * Views that got a DownloadDrawable, keyed by hashCode and held weakly so the map does not
	 * keep them alive; a second view with the same hash is not added.
	 */
	private HashMap<Integer, WeakReference<ImageView>> imageViewHashMap;

	/**
	 * Last url that passed the checks in request; an empty url or a null view leaves it unchanged.
	 */
	public String url;

	public ImageViewHolder(Context context) {
		this.context = context;
		this.imageViewHashMap = new HashMap<Integer, WeakReference<ImageView>>();
	}

	private void addImageViewReference(ImageView imageView) {
		if (!imageViewHashMap.containsKey(imageView.hashCode())) {
			imageViewHashMap.put(imageView.hashCode(), new WeakReference<ImageView>(imageView));
		}
	}

	/**
	 * 根据图片的url为imageView设置图片，会首先从本地cache取得图片，如果没有获得，则显示传入的加载图片
	 * 
	 * @param imageView
	 * @param loadingResId
	 * @param url
	 */
	public void request(ImageView imageView, int loadingResId, String url, int preferedWidth) {
		this.request(imageView, loadingResId, url, preferedWidth, false, null);
	}

	public void request(ImageView imageView, int loadingResId, String url) {
		// A width of -1 is passed on to ImageCacheProtocol as the preferred size.
		this.request(imageView, loadingResId, url, -1, false, null);
	}

	/**
	 * @param imageView
	 * @param loadingResId
	 * @param url
	 * @param preferedWidth
	 *            ：限定图片的宽度
	 * @param forceDownload
	 *            : 跳过本地缓存，强制下载
	 */
	public void request(ImageView imageView, int loadingResId, String url, int preferedWidth, boolean forceDownload) {
		this.request(imageView, loadingResId, url, preferedWidth, forceDownload, null);
	}

	public void request(ImageView imageView, int loadingResId, String url, int preferedWidth, boolean forceDownload,
			ImageDownloadListener listener) {
		// Returns without any listener callback, so a listener hears nothing for an empty url or a
		// null view.
		if (Tools.isEmptyString(url) || imageView == null) {
			return;
		}
		this.url = url;
		Logger.d("ImageViewHolder Request : " + url);
		// The preferred width is used for both size arguments.
		ImageCacheProtocol pro = new ImageCacheProtocol(context, url, preferedWidth, preferedWidth);

		// try each img cache
		if (!forceDownload) {
			BitmapDrawable cache = pro.fromCache();
			// On a cache hit the drawable is applied at once and onFinished fires, but update is
			// not called and the view is not recorded for free.
			if (cache != null) {
				imageView.setImageDrawable(cache);
				if (listener != null) {
					listener.onFinished();
				}
				return;
			}
		}

		// request the img
		// 设置加载中的图片
		addImageViewReference(imageView);
		Bitmap loadingBmp = BitmapFactory.decodeResource(context.getResources(), loadingResId);
		DownloadDrawable drawable = new DownloadDrawable(context.getResources(), loadingBmp, imageView, url);
		if (listener != null) {
			drawable.listener = listener;
		}
		// Weak, so a pending transfer does not keep this holder alive; callbacks meant for a
		// collected holder are skipped.
		drawable.holderReference = new WeakReference<ImageViewHolder>(this);
		// This must come before startTrans, because receiving only accepts results while the view
		// shows this drawable.
		imageView.setImageDrawable(drawable);

		// 开始真正的网络传输任务
		pro.startTrans(drawable, forceDownload);
	}

	/**
	 * 子类可以重写这个方法进行一些其它操作，比如对下载完成的图片进行处理
	 * 
	 * @param url
	 * @param drawable
	 */
	public void update(String url, BitmapDrawable drawable) {
	}

	/**
	 * 异常时的处理，子类可以重写以记录或上传异常日志
	 * 
	 * @param url
	 * @param e
	 */
	public void onException(String url, Exception e) {

	}

	/**
	 * 自定义图片下载过程中的显示算法
	 * 
	 */
	private static class DownloadDrawable extends BitmapDrawable implements ImageCacheProtocol.Reciever{
		private WeakReference<ImageView> imageViewReference;
		/**
		 * Last value from onProgress, stored even when the view no longer shows this drawable.
		 */
		private int progress;
		private String url;
		private ImageDownloadListener listener;
		private WeakReference<ImageViewHolder> holderReference;

		public DownloadDrawable(Resources res, Bitmap bm, ImageView image, String url) {
			super(res, bm);
			imageViewReference = new WeakReference<ImageView>(image);
			this.url = url;
		}

		@Override
		public boolean receiving() { // ImageView 是否仍在显示该Drawable
			ImageView imgView = imageViewReference.get();
			if (imgView == null) {
				return false;
			}
			// Identity check against the view's current drawable: once the view is given another
			// request's drawable or a finished image, this returns false.
			Drawable drawable = imgView.getDrawable();
			if (drawable instanceof DownloadDrawable) {
				DownloadDrawable asyncDrawable = (DownloadDrawable) drawable;
				return (asyncDrawable == this);
			}
			return false;
		}

		@Override
		public void onProgress(String url, int progress) {
			this.progress = progress;
			ImageView imgView = imageViewReference.get();
			if (imgView == null) {
				return;
			}

			if (receiving() && listener != null) { // 仅当ImageView仍在显示该Drawable时回调
				listener.onProgress(progress);
			}
		}

		@Override
		public void onRecieve(String url, BitmapDrawable bitmap) {
			ImageView imgView = imageViewReference.get();
			if (imgView == null) {
				return;
			}

			if (receiving()) { // 仅当ImageView仍在显示该Drawable时替换图片
				ImageViewHolder holder = holderReference.get();
				if (holder != null) {
					// update runs before the view changes, so a subclass can act on the bitmap
					// first.
					holder.update(url, bitmap);
				}
				// Fades from transparent to the downloaded image over 200 ms once started.
				TransitionDrawable td = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT), bitmap });
				imgView.setImageDrawable(td);
				td.startTransition(200);
				if (listener != null) {
					listener.onFinished();
				}
			}
		}

		@Override
		public void onException(String url, Exception e) {
			// Unlike the other callbacks, failures skip the receiving check, so they reach the
			// holder and listener even after the view has moved to another url.
			ImageViewHolder holder = holderReference.get();
			if (holder != null) {
				holder.onException(url, e);
			}
			if (listener != null) {
				listener.onException();
			}
		}
	}

	/**
	 * Clears the drawable of every tracked view that still exists, which removes each pending
	 * DownloadDrawable from its view, and then empties the map; later requests add views again.
	 */
	public void free() {
		// 释放所绑定ImageView的一些资源,(比如DownloadDrawable就持有对于ImageView的引用)
		Iterator<Map.Entry<Integer, WeakReference<ImageView>>> iter = imageViewHashMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, WeakReference<ImageView>> entry = iter.next();
			ImageView imageView = entry.getValue().get();
			if (imageView != null) {
				imageView.setImageDrawable(null);
			}
		}
		this.imageViewHashMap.clear();
	}
}
