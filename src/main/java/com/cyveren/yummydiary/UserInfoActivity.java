/*
 * Shows a user's profile page by giving the root view to UserInfoWidget and forwarding lifecycle
 * events, clip results and release to it. A deep-link URI with an "id" query parameter becomes an
 * int "user_id" extra before the widget is created. The back key first closes an open large image
 * viewer, which getLargeImageViewer exposes.
 */
package com.cyveren.yummydiary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.widget.LargeSingleImageViewer;
import com.cyveren.yummydiary.widget.UserInfoWidget;

/**
 * 个人详细信息界面activity
 */
public class UserInfoActivity extends BaseActivity {
	private UserInfoWidget userInfoWidget;
	private LargeSingleImageViewer largeImageViewer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_user);
		largeImageViewer = new LargeSingleImageViewer(context, new LargeSingleImageViewer.LargeImageViewHideListener() {

			@Override
			public void onHide() {
			}

			@Override
			public void onShow() {
			}
		});

		try {
			Intent i = getIntent();
			if (i != null) {
				Uri uri = i.getData();
				if (uri != null) {
					// For example, "?id=42" adds extra user_id 42; a non-numeric id throws in
					// parseInt, and the catch logs it and finishes before the widget is created.
					String userId = uri.getQueryParameter("id");
					if (!Tools.isEmptyString(userId)) {
						int userIdInt = Integer.parseInt(userId);
						i.putExtra("user_id", userIdInt);
						// Stored back with setIntent so later getIntent() calls return the intent
						// carrying the added extra.
						context.setIntent(i);
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);
			finish();
			return;
		}

		userInfoWidget = new UserInfoWidget(context, findViewById(R.id.root));
	}

	public LargeSingleImageViewer getLargeImageViewer() {
		return largeImageViewer;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void free() {
		// The widget is null when onCreate returned early.
		if (userInfoWidget != null) {
			userInfoWidget.free();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		userInfoWidget.onActivityStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		userInfoWidget.onActivityStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key is consumed only when the viewer is showing; otherwise default key handling
		// applies.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (largeImageViewer != null && largeImageViewer.isWindowShowing()) {
				largeImageViewer.hide();
				flag = true;
			}
		}
		if (!flag) {
			return super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the OK result of the clip request is forwarded, with the clipped file's path.
		if (requestCode == 9802 && resultCode == Activity.RESULT_OK) {
			userInfoWidget.refreshImage(tempClipPath);
		}
	}

	@Override
	protected boolean onGetPicture(String tempPicturePath) {
		Intent i = new Intent(this, ClipPhotoActivity.class);
		i.putExtra("clip_photo_in_path", tempPicturePath);
		i.putExtra("clip_photo_out_path", tempClipPath);
		startActivityForResult(i, 9802);
		return true;
	}
}
