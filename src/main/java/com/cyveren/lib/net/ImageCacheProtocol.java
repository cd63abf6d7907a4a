package com.cyveren.lib.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads an image by URL (or local path) through a two-level cache: decoded drawables in memory
 * and the original bytes in one file per URL (getCachePath). Results reach the Reciever on the
 * main thread; the file is written before onRecieve.
 */
public class ImageCacheProtocol {
	private static final LruCache<String, BitmapDrawable> MEMORY = new LruCache<String, BitmapDrawable>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			Bitmap b = value.getBitmap();
			return b == null ? 1 : Math.max(1, b.getByteCount());
		}
	};

	public interface Reciever {
		/**
		 * Whether the receiver still shows this image; results are delivered either way.
		 */
		boolean receiving();

		/**
		 * progress is a percent, 0 to 100.
		 */
		void onProgress(String url, int progress);

		void onRecieve(String url, BitmapDrawable bitmap);

		void onException(String url, Exception e);
	}

	private Context context;
	private String url;
	private int maxWidth;
	private int maxHeight;

	public ImageCacheProtocol(Context context, String url) {
		this(context, url, -1, -1);
	}

	/**
	 * The image is decoded to fit maxWidth x maxHeight; -1 is no limit.
	 */
	public ImageCacheProtocol(Context context, String url, int maxWidth, int maxHeight) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.url = url;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public static String getCachePath(Context context, String url) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(new File(dir, "images"), Tools.MD5encode(url)).getAbsolutePath();
	}

	public static boolean contains(Context context, String url) {
		return new File(getCachePath(context, url)).exists();
	}

	private String memoryKey() {
		return url + "#" + maxWidth + "x" + maxHeight;
	}

	/**
	 * The cached image, decoded on the calling thread; null when it was never downloaded.
	 */
	public BitmapDrawable fromCache() {
		BitmapDrawable d = MEMORY.get(memoryKey());
		if (d == null && contains(context, url)) {
			d = decode();
		}
		return d;
	}

	private BitmapDrawable decode() {
		Bitmap bm = BitmapTools.getBitmap(getCachePath(context, url), maxWidth, maxHeight);
		if (bm == null) {
			return null;
		}
		BitmapDrawable d = new BitmapDrawable(context.getResources(), bm);
		MEMORY.put(memoryKey(), d);
		return d;
	}

	public void startTrans(Reciever reciever) {
		startTrans(reciever, false);
	}

	/**
	 * forceDownload skips both caches and fetches the image again.
	 */
	public void startTrans(final Reciever reciever, final boolean forceDownload) {
		Http.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BitmapDrawable d = forceDownload ? null : fromCache();
					if (d == null) {
						if (url.startsWith("http://") || url.startsWith("https://")) {
							download(reciever);
						} else {
							copy(new File(url), new File(getCachePath(context, url)));
						}
						d = decode();
					}
					if (d == null) {
						throw new IOException("Can't decode image " + url);
					}
					final BitmapDrawable result = d;
					post(new Runnable() {
						public void run() {
							reciever.onRecieve(url, result);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						public void run() {
							reciever.onException(url, e);
						}
					});
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		FileInputStream in = new FileInputStream(from);
		File tmp;
		try {
			tmp = File.createTempFile(to.getName(), ".part", to.getParentFile());
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (!tmp.renameTo(to)) {
			tmp.delete();
			throw new IOException("Can't write " + to);
		}
	}

	/**
	 * GETs the URL on this thread into a temporary file beside the cache file and moves it into
	 * place, so a failed download leaves no partial cache file.
	 */
	private void download(final Reciever reciever) throws Exception {
		final File target = new File(getCachePath(context, url));
		target.getParentFile().mkdirs();
		final File tmp = File.createTempFile(target.getName(), ".part", target.getParentFile());
		final HttpSpeedMonitor monitor = new HttpSpeedMonitor(url, Device.getInstance(context).getNetType(context));
		final OutputStream out = new FileOutputStream(tmp);
		final Exception[] error = new Exception[1];
		try {
			new Http(new Callback() {
				private int lastProgress = -1;

				public Context getContext() {
					return context;
				}

				public String getUrl() {
					return url;
				}

				public Param getHeader() {
					return null;
				}

				public void onStart() {
				}

				public void onConnect() {
					monitor.connectedTime = System.currentTimeMillis();
				}

				public void onWrite(OutputStream os) {
				}

				public void onProgress(byte[] buffer, final int progress) {
					try {
						out.write(buffer);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					if (progress >= 0 && progress != lastProgress) {
						lastProgress = progress;
						post(new Runnable() {
							public void run() {
								reciever.onProgress(url, progress);
							}
						});
					}
				}

				public void onFinished() {
					monitor.receivedTime = System.currentTimeMillis();
				}

				public void onException(Exception e) {
					monitor.exception = e.toString();
					error[0] = e;
				}
			}).request();
		} finally {
			out.close();
		}
		if (error[0] != null) {
			tmp.delete();
			throw error[0];
		}
		if (!tmp.renameTo(target)) {
			throw new IOException("Can't write " + target);
		}
		monitor.handleJSONTime = System.currentTimeMillis();
		monitor.success = true;
	}
}
