/*
 * Receives results from the WeChat SDK. The intent that starts or re-enters the activity is handed
 * to the IWXAPI, which calls back onReq or onResp on this handler. onResp turns the result code
 * into an optional toast and a text passed to WXHelper. It then closes the activity unless a
 * request arrived first.
 */
package com.cyveren.yummydiary.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyveren.social.wx.WXHelper;
import com.cyveren.yummydiary.BaseActivity;
import com.cyveren.yummydiary.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private boolean fromWX;
	private static final int PAGE_SIZE =10;
	private final int LINE_RECIPE_NUM = 2;
	public int startPosition=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		
		// Handing the launch intent to the SDK is what triggers onReq or onResp; onNewIntent
		// repeats this because a running instance gets later intents there, not through onCreate.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Once set, this flag stops onResp from finishing the activity.
		fromWX = true;
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void free() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("", "onResp ===========================> : "+resp.getType() +"  "+ resp.transaction +"  "+ resp.errCode +"  "+ resp.errStr);
		int stringId= 0;
		// A user cancel keeps stringId at 0, so no toast is shown and WXHelper gets empty text; a
		// denial and any unlisted code share the failure text, but each uses its own toast string.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			stringId=R.string.errcode_success;
			WXHelper.onResp(resp.transaction, resp.errCode,"分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			stringId=0;
			WXHelper.onResp(resp.transaction, resp.errCode,"");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			stringId=R.string.errcode_deny;
			WXHelper.onResp(resp.transaction, resp.errCode,"分享失败");
			break;
		default:
			stringId=R.string.errcode_unknown;
			WXHelper.onResp(resp.transaction, resp.errCode,"分享失败");
			break;
		}
		if (stringId != 0) {
			Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
		}
		if (!fromWX) {
			finish();
		}
	}
}
