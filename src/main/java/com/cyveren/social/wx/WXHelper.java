/*
 * Builds WXMediaMessage objects from diary data, bitmaps or image files and hands them to an
 * IWXAPI, creating one from APP_ID whenever the caller passes null. Webpage shares go out through
 * sendRequest, or through sendResp when answering an incoming GetMessageFromWX request. Image
 * shares go through sendSDCardImage, either directly or after sendWebImage downloads the image via
 * ImageCacheProtocol. Image shares register an OnRespListener in the static listeners map under
 * the request's transaction string, and onResp must later be called with that transaction to
 * deliver the result.
 */
package com.cyveren.social.wx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.common.Common;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.HashMap;

public class WXHelper {
	public static final String APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Side in pixels of the square that thumbnails are first scaled to before their encoded size
	 * is checked against 32 KB.
	 */
	private static final int THUMB_SIZE = 108;
	/**
	 * Shared by all callers and keyed by transaction; sendSDCardImage fills it and each onResp
	 * call empties it entirely.
	 */
	public static HashMap<String, OnRespListener> listeners = new HashMap<String, OnRespListener>();

	public static boolean sendRespToWX(Context context, Diaries.Diary diaryBean, IWXAPI api, Bundle bundle) {
		return sendResp(context, diaryBean, api, bundle);
	}

	public static boolean sendToWX(Context context, Bitmap bm, String title, String url, String description, IWXAPI api) {
		// Scene 0 also selects the "?f=weixin" suffix in the Bitmap overload of sendRequest.
		return sendRequest(context, bm, title, url, description, api, 0);
	}

	public static boolean sendToPengYouQuan(Context context, Bitmap bm, String title, String url, String description,
			IWXAPI api) {
		// Scene 1 gives the "?f=weixinpy" suffix, as does any value other than 0.
		return sendRequest(context, bm, title, url, description, api, 1);
	}

	/**
	 * File-based variant: the url is used unchanged, and the image is decoded from imageFile
	 * within THUMB_SIZE bounds before encoding.
	 */
	public static boolean sendRequest(Context context, String imageFile, String title, String url, String description,
			IWXAPI api, int reqTo) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, APP_ID);
		}

		WXWebpageObject localWXWebpageObject = new WXWebpageObject();
		localWXWebpageObject.webpageUrl = url;
		WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);

		Bitmap bm = BitmapTools.getBitmap(imageFile, THUMB_SIZE, THUMB_SIZE);
		if (bm != null) {
			byte[] datas = Common.bmpToByteArray(bm, false);
			if (datas != null && datas.length < 32 * 1024) {
				localWXMediaMessage.thumbData = datas;
			}

			// Keep halving the thumbnail until it fits in 32 KB
			int scale = 2;
			// Each pass shrinks the side, from 108/2=54 to 108/4=27 to 108/8=13, and thumbData
			// takes the first result under 32 KB; a thumbnail that never fits leaves thumbData
			// unset.
			while (null != datas && datas.length > 32 * 1024) {
				Bitmap thumbBmp2 = Bitmap.createScaledBitmap(bm, THUMB_SIZE / scale, THUMB_SIZE / scale, false);
				datas = Common.bmpToByteArray(thumbBmp2, false);
				if (datas != null && datas.length < 32 * 1024) {
					localWXMediaMessage.thumbData = datas;
				}
				scale *= 2;
			}
		}

		localWXMediaMessage.title = title;
		localWXMediaMessage.description = description;

		SendMessageToWX.Req localReq = new SendMessageToWX.Req();
		localReq.transaction = buildTransaction("webpage");
		localReq.message = localWXMediaMessage;
		// reqTo goes straight into scene, so callers pick the destination with the same int that
		// chose the url suffix.
		localReq.scene = reqTo;
		boolean result = api.sendReq(localReq);

		return result;
	}

	public static boolean sendRequest(Context context, Bitmap bm, String title, String url, String description,
			IWXAPI api, int reqTo) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, APP_ID);
		}

		WXWebpageObject localWXWebpageObject = new WXWebpageObject();
		// The query suffix marks which scene the link was shared to; it is appended after a
		// literal "?", so a url that already has a query ends up with two.
		if (reqTo == 0) {
			localWXWebpageObject.webpageUrl = url + "?f=weixin";
		} else {
			localWXWebpageObject.webpageUrl = url + "?f=weixinpy";
		}
		WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);

		if (bm != null) {
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE, true);
			byte[] datas = Common.bmpToByteArray(thumbBmp, true);
			// An oversized thumbnail is dropped and the message is still sent without one.
			if (datas != null && datas.length < 32 * 1024) {
				localWXMediaMessage.thumbData = datas;
			}
		}

		localWXMediaMessage.title = title;
		localWXMediaMessage.description = description;

		SendMessageToWX.Req localReq = new SendMessageToWX.Req();
		localReq.transaction = buildTransaction("webpage");
		localReq.message = localWXMediaMessage;
		localReq.scene = reqTo;
		boolean result = api.sendReq(localReq);

		return result;
	}

	/**
	 * Answers a request that the WX app sent into this app; diaryBean must be non-null, and bundle
	 * must be the one carrying that request.
	 */
	public static boolean sendResp(Context context, Diaries.Diary diaryBean, IWXAPI api, Bundle bundle) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, APP_ID);
		}

		Bitmap bm = null;

		// Only the first image is used, and only if it is already in the local cache; nothing is
		// downloaded here, so an uncached image yields a message without a thumbnail.
		if (diaryBean.images != null && diaryBean.images.size() > 0
				&& !Tools.isEmptyString(diaryBean.images.get(0).dish_image_url)) {
			ImageCacheProtocol imgP = new ImageCacheProtocol(context, diaryBean.images.get(0).dish_image_url);
			BitmapDrawable b = imgP.fromCache();
			if (b != null) {
				bm = b.getBitmap();
			}
		}

		WXWebpageObject localWXWebpageObject = new WXWebpageObject();
		localWXWebpageObject.webpageUrl = "http://m.diary.example/diet/detail/" + diaryBean.diary_id + ".html?f=weixin";

		WXMediaMessage localWXMediaMessage = new WXMediaMessage(localWXWebpageObject);

		if (bm != null) {
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE, true);
			byte[] datas = Common.bmpToByteArray(thumbBmp, true);
			if (datas != null && datas.length < 32 * 1024) {
				localWXMediaMessage.thumbData = datas;
			}
		}

		localWXMediaMessage.title = "这条美食日记不错~分享给你";
		// With no images the description stays unset.
		if (diaryBean.images != null && diaryBean.images.size() > 0) {
			localWXMediaMessage.description = diaryBean.images.get(0).name;
		}

		GetMessageFromWX.Resp localReq = new GetMessageFromWX.Resp();
		// The reply reuses the incoming request's transaction, so the WX side can match it to the
		// request.
		localReq.transaction = getTransaction(bundle);
		localReq.message = localWXMediaMessage;
		boolean result = api.sendResp(localReq);

		return result;
	}

	private static String buildTransaction(String str) {
		// Appends the current time in milliseconds to the prefix, for example "img" followed by
		// the millis; two calls in the same millisecond give equal strings, and the later listener
		// put under that key replaces the earlier one.
		return str == null ? String.valueOf(System.currentTimeMillis()) : str + System.currentTimeMillis();
	}

	private static String getTransaction(Bundle bundle) {
		GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
		return req.transaction;
	}

	/**
	 * Looks up the listener for this transaction and calls it, then clears the whole map, so
	 * listeners of any other pending transactions are dropped without a call.
	 */
	public static void onResp(String transaction, int code, String errStr) {
		OnRespListener l = listeners.get(transaction);
		if (l != null)
			l.onResp(code, errStr);

		listeners.clear();
	}

	public static void sendSDCardImage(IWXAPI api, String title, String imgFile, int w, int h, int shareTo,
			OnRespListener listener) {
		// This overload makes its own "img" transaction without returning it; callers that need
		// the key use the other overload.
		String transaction = buildTransaction("img");
		sendSDCardImage(api, transaction, title, imgFile, w, h, shareTo, listener);
	}

	public static void sendSDCardImage(IWXAPI api, String transaction, String title, String imgFile, int w, int h,
			int shareTo, OnRespListener listener) {
		// w and h bound the decoded size; a failed decode reports code 100 to the listener and
		// sends nothing.
		Bitmap bmp = BitmapTools.getBitmap(imgFile, w, h);
		if (bmp == null) {
			if (listener != null) {
				listener.onResp(100, "获取图片失败，请重试。");
			}
			return;
		}
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.title = title;

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		// Recycled only after both the image object and the thumbnail have been built from it.
		bmp.recycle();
		msg.thumbData = Common.bmpToByteArray(thumbBmp, true); // 设置缩略图

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = msg;
		req.scene = shareTo;
		// Registered before sendReq so the entry exists when onResp is later called with this
		// transaction.
		listeners.put(req.transaction, listener);
		api.sendReq(req);
	}
	
	public static void sendWebImage(Context context,IWXAPI api,String title,String path ,int shareTo, OnRespListener listener){
		 ImageCacheProtocol protocol = new ImageCacheProtocol(context, path);
		 // The receiver performs the share once the download completes, or reports the failure.
		 protocol.startTrans(new ImageReciever(context, api, title, path, shareTo, listener), true);
	}
	
	/**
	 * Download callback for sendWebImage that holds the share arguments until the image arrives.
	 */
	private static class ImageReciever implements ImageCacheProtocol.Reciever{

		private String transaction;
		private Context context;
		private IWXAPI api;
		private String title;
		private String path;
		private int shareTo;
		private OnRespListener listener;

		public ImageReciever(Context context, IWXAPI api,String title,String path, int shareTo, OnRespListener listener){
			this.context = context;
			this.api = api;
			this.title = title;
			this.path = path;
			this.shareTo = shareTo;
			this.listener = listener;
			this.transaction = buildTransaction("img");
		}
		
		@Override
		public void onProgress(final String URL, final int progressBytes) {

			
		}

		@Override
		public void onRecieve(final String URL,final  BitmapDrawable image) {
			Logger.e("Image Download : " + URL);
			new ImageCacheProtocol(context, URL);
			// Ignores the delivered drawable and reloads the cached file from disk, bounded by the
			// screen's pixel width and height, through the overload that builds a fresh
			// transaction.
			sendSDCardImage(api, title, ImageCacheProtocol.getCachePath(context,URL),
							Device.getInstance(context).getDisplayMetrics().widthPixels, 
							Device.getInstance(context).getDisplayMetrics().heightPixels, 
							shareTo, listener);
		}

		@Override
		public void onException(final String URL,final  Exception ex) {
			Logger.w(ex);
			if(listener!=null){
				listener.onResp(100, "获取图片失败，请重试。");
			}
		}

		@Override
		public boolean receiving() {
			return true;
		}
		
	}

	/**
	 * code is 100 for local image failures; otherwise it is whatever the caller of WXHelper.onResp
	 * supplies.
	 */
	public static interface OnRespListener {
		public void onResp(int code, String msg);
	}
}
