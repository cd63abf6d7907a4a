/*
 * Lets the user edit their own profile (nickname, gender, home area, avatar and cover image) and
 * shows or offers to set a login email. onCreate builds the views from the shared UserInfo
 * singleton, then checkEmail either calls updateUI at once or first queries the server. Each save
 * or upload runs through a Protocol request. Its callbacks write results into UserInfo, save it,
 * and post view changes through the handler, skipping them once isDestory() is true. The type
 * field, set by whichever image was tapped, decides whether the clipped picture returned from
 * ClipPhotoActivity goes to the cover or the avatar upload, and free() cancels all three requests
 * and any queued handler work.
 */
package com.cyveren.yummydiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.bean.CheckEmailBean;
import com.cyveren.yummydiary.bean.EditUserInfoBean;
import com.cyveren.yummydiary.bean.UploadUserCoverBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.AreaPickerView;
import com.cyveren.yummydiary.widget.TitleBar;

public class UpdatePersonalActivity extends BaseActivity {

	private RadioButton mailButton;
	private RadioButton femailButton;
	private EditText userNickEdit;
	private TextView userHomeEdit;
	/**
	 * Which image the pending picture is for, coverImage (0) or avatarImage (1); set by the image
	 * click listeners before showDialog and read by refreshImage after the clip result returns.
	 */
	private int type;
	private final int coverImage = 0;
	private final int avatarImage = 1;
	/**
	 * Save sets it from the radio selection shown. The initial check in initViews happens before
	 * the listener is attached, so without that it would stay 0 until the user changes the selection.
	 */
	public int gender;
	private Button saveButton;
	private AreaPickerView areaPicker;
	/**
	 * Area ids from the picker; both stay -1 until the user picks an area, and are passed
	 * unchanged to editUserInfo on save.
	 */
	private int provinceId = -1;
	private int cityId = -1;

	private ImageView headImage;
	private ImageView headCoverImage;
	/**
	 * Shared by the save button and the avatar upload, so starting either one cancels whichever of
	 * the two is still running.
	 */
	private Protocol getEditUserProtocol;
	private Protocol getUploadUserCoverProtocol;

	/**
	 * Home area text; starts as UserInfo.location, is replaced by the picker, and is written back
	 * to UserInfo only after a successful save.
	 */
	private String location = "";
	/**
	 * Created with the activity and bound to that thread's looper; every callback below posts its
	 * view work here, and free() clears what is still queued.
	 */
	private Handler handler = new Handler();
	private Protocol getCheckEmailProtocol;

	/**
	 * Kept apart from 9802, the clip request code, so onActivityResult can tell the two results
	 * apart.
	 */
	private static final int REQUEST_CODE_SET_LOGIN_EMAIL = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting_update_personal_info);
		initViews();
		// Fills the email row, either from cached UserInfo or after a single server check.
		checkEmail();
	}

	/**
	 * Shows the stored email in a disabled row when setted_email is 1 and email is non-empty.
	 * Otherwise the row opens SettingLoginEmailActivity, and an OK result from it calls this
	 * method again.
	 */
	private void updateUI() {
		TextView userIdTextView = (TextView) findViewById(R.id.userid_text);
		if (UserInfo.getInstance(getApplicationContext()).setted_email == 1 && !Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).email)) {
			userIdTextView.setText(UserInfo.getInstance(getApplicationContext()).email);
			findViewById(R.id.arrow).setVisibility(View.GONE);
			findViewById(R.id.userid_layout).setEnabled(false);
		} else {
			findViewById(R.id.userid_title).setVisibility(View.GONE);
			findViewById(R.id.userid_layout).setVisibility(View.VISIBLE);
			userIdTextView.setText("设置登录邮箱，便于登录和保护数据。");
			findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			findViewById(R.id.userid_layout).setEnabled(true);
			findViewById(R.id.userid_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(UpdatePersonalActivity.this, SettingLoginEmailActivity.class), REQUEST_CODE_SET_LOGIN_EMAIL);
				}
			});
		}
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);

		TextView leftView = (TextView) View.inflate(this, R.layout.v_title_text, null);
		leftView.setText("帐号修改");
		titleBar.addLeftView(leftView);

		userNickEdit = (EditText) findViewById(R.id.setting_nickname_edit);
		headCoverImage = (ImageView) findViewById(R.id.update_head_photo_bg);
		// With no stored cover URL a bundled default image is shown; the avatar below follows the
		// same pattern.
		if (!Tools.isEmptyString(UserInfo.getInstance(context).userCover)) {
			imageViewHolder.request(headCoverImage, R.drawable.image_default_color, UserInfo.getInstance(context).userCover);
		} else {
			headCoverImage.setImageResource(R.drawable.default_cover);
		}
		// Records the target before opening the picture dialog, so the clipped result later
		// reaches refreshCoverImage.
		headCoverImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				type = coverImage;
				showDialog("设置封面", false);
			}
		});

		headImage = (ImageView) findViewById(R.id.update_head_photo);
		if (!Tools.isEmptyString(UserInfo.getInstance(context).userPhoto)) {
			imageViewHolder.request(headImage, R.drawable.image_default_color, UserInfo.getInstance(context).userPhoto);
		} else {
			headImage.setImageResource(R.drawable.default_user_photo);
		}
		headImage.setOnClickListener(new OnClickListener() {

			@Override
            public void onClick(View v) {
				// Same as the cover listener, but routes the result to refreshHeaderImage.
				type = avatarImage;
				showDialog("设置头像", false);
			}
		});

		ImageView headMarkImage = (ImageView) findViewById(R.id.update_head_photo_mark);
		// verified 0 hides the badge and 1 or 2 select one of two badge images; any other value
		// leaves the view as the layout defines it.
		if (UserInfo.getInstance(context).verified == 0) {
			headMarkImage.setVisibility(View.GONE);
		} else if (UserInfo.getInstance(context).verified == 1) {
			headMarkImage.setImageResource(R.drawable.presonal_mark);
			headMarkImage.setVisibility(View.VISIBLE);
		} else if (UserInfo.getInstance(context).verified == 2) {
			headMarkImage.setImageResource(R.drawable.business_mark);
			headMarkImage.setVisibility(View.VISIBLE);
		}

		mailButton = (RadioButton) findViewById(R.id.radiobtn_male);
		femailButton = (RadioButton) findViewById(R.id.radiobtn_female);
		// Gender "1" checks the male button; any other value, including empty, checks the female
		// one. This runs before the listener below is attached.
		if (!Tools.isEmptyString(UserInfo.getInstance(context).gender) && UserInfo.getInstance(context).gender.equals("1")) {
			mailButton.setChecked(true);
		} else {
			femailButton.setChecked(true);
		}

		RadioGroup group = (RadioGroup) findViewById(R.id.radio_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == mailButton.getId()) {
					gender = 1;
				} else if (femailButton.getId() == checkedId) {
					gender = 2;
				}
			}
		});

		userHomeEdit = (TextView) findViewById(R.id.setting_home_edit);
		// Nickname and location are filled only for a logged-in user; setSelection puts the cursor
		// after the last character of the nickname.
		if (UserInfo.getInstance(context).hasLogin()) {
			location = UserInfo.getInstance(context).location;
			userNickEdit.setText(UserInfo.getInstance(context).nick);
			userNickEdit.setSelection(UserInfo.getInstance(context).nick.length());
			userHomeEdit.setText(location);
		}

		userHomeEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker is shown against the root view, and the keyboard opened from the
				// nickname field is hidden.
				areaPicker.show(findViewById(R.id.root));
				hideSoftInput();
			}
		});


		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String nick = userNickEdit.getEditableText().toString();
				// An empty nickname stops here, before the progress dialog is shown or any request
				// is sent.
				if (Tools.isEmptyString(nick)) {
					showMessage("请输入昵称");
					return;
				}
				Common.showProgress(UpdatePersonalActivity.this, "修改信息", "正在提交您的个人信息，请稍候。", false);
				gender = mailButton.isChecked() ? 1 : 2;
				// Cancels an earlier save or avatar upload still in flight, since both use this
				// field.
				if (getEditUserProtocol != null) {
					getEditUserProtocol.cancel();
					getEditUserProtocol = null;
				}
				// Sends an empty photo path, the nickname, and gender as the string "1" or "2".
				// Birthday and introduction are passed unchanged from UserInfo, and the area ids
				// are still -1 if the picker was never used.
				getEditUserProtocol = WebAPI.editUserInfo(context, "", userNickEdit.getEditableText().toString(), "" + gender, UserInfo.getInstance(getApplicationContext()).birthday, provinceId, cityId, UserInfo.getInstance(getApplicationContext()).introduction);
				getEditUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
					@Override
					public void onResult(Bean o) {
						// Nickname, gender and location come from this activity's state; only
						// user_photo comes from the response. UserInfo is saved before the view
						// work is posted.
						UserInfo.getInstance(context).nick = userNickEdit.getEditableText().toString();
						UserInfo.getInstance(context).gender = "" + gender;
						UserInfo.getInstance(context).userPhoto = ((EditUserInfoBean) o).user_photo;
						UserInfo.getInstance(context).location = location;
						UserInfo.getInstance(context).save(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// The posted runnable may run after the activity is torn down,
									// so views are touched only while isDestory() is false; any
									// exception is logged.
									if (!isDestory()) {
										Common.dismissProgress();
										if (!Tools.isEmptyString(UserInfo.getInstance(context).userPhoto)) {
											imageViewHolder.request(headImage, R.drawable.image_default_color, UserInfo.getInstance(context).userPhoto);
										} else {
											headImage.setImageResource(R.drawable.default_user_photo);
										}
										Toast.makeText(context, "资料修改成功", Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
					}

					@Override
					public void onException(Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									if (!isDestory()) {
										Common.dismissProgress();
										String toast = "修改失败，请稍后重试";
										// Only a WebAPIException with a non-empty message replaces
										// the generic failure text.
										if (e instanceof WebAPIException && !Tools.isEmptyString(e.getMessage())) {
											toast = e.getMessage();
										}
										Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
					}
				});
			}
		});
		// The home field's click listener reads areaPicker only when tapped, by which time this
		// call has created it.
		initPicker();
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userNickEdit.getWindowToken(), 0);
	}

	private void initPicker() {
		areaPicker = new AreaPickerView(context);
		areaPicker.setOnPickCityListener(new AreaPickerView.OnPickCityListener() {
			@Override
            public void onPickCity(String province, int provinceId, String city, int cityId) {
				UpdatePersonalActivity.this.provinceId = provinceId;
				UpdatePersonalActivity.this.cityId = cityId;
				// Equal names collapse to one, e.g. province "A", city "A" gives "A"; otherwise
				// the two are joined by one space, giving "A B".
				if (province.equals(city)) {
					location = province;
				} else {
					location = province + " " + city;
				}
				userHomeEdit.setText(location);
			}
		});
	}

	private void showMessage(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected boolean onGetPicture(String tempPicturePath) {
		// Hands the chosen picture to ClipPhotoActivity with an input and an output path. Its OK
		// result under request code 9802 makes onActivityResult read the clipped file from
		// tempClipPath.
		Intent i = new Intent(this, ClipPhotoActivity.class);
		i.putExtra("clip_photo_in_path", tempPicturePath);
		i.putExtra("clip_photo_out_path", tempClipPath);
		startActivityForResult(i, 9802);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results from either request are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 9802) {
				refreshImage(tempClipPath);
			} else if (requestCode == REQUEST_CODE_SET_LOGIN_EMAIL) {
				updateUI();
			}
		}
	}

	/**
	 * 刷新图片
	 */
	public void refreshImage(String tempClipPath) {
		// Any type other than 0 or 1 does nothing; type starts at 0, so without a tap the cover is
		// the target.
		if (type == coverImage) {
			refreshCoverImage(tempClipPath);
		} else if (type == avatarImage) {
			refreshHeaderImage(tempClipPath);
		}
	}

	private void refreshCoverImage(final String path) {
		// Uploads the clipped file via editUserCover. Success stores the returned user_cover in
		// UserInfo; both success and failure load the local clipped file into the cover view.
		Common.showProgress(context, false);
		if (getUploadUserCoverProtocol != null) {
			getUploadUserCoverProtocol.cancel();
			getUploadUserCoverProtocol = null;
		}
		getUploadUserCoverProtocol = WebAPI.editUserCover(context, path);
		getUploadUserCoverProtocol.startTrans(new Protocol.OnJsonProtocolResult(UploadUserCoverBean.class) {
			@Override
			public void onResult(Bean b) {
				UserInfo.getInstance(context.getApplicationContext()).userCover = ((UploadUserCoverBean) b).user_cover;
				UserInfo.getInstance(context.getApplicationContext()).save(context.getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isDestory()) {
								imageViewHolder.request(headCoverImage, R.drawable.default_cover, path);
								Common.dismissProgress();
								Toast.makeText(context, "封面设置成功", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isDestory()) {
								Common.dismissProgress();
								imageViewHolder.request(headCoverImage, R.drawable.default_cover, path);
								Toast.makeText(context, "修改封面失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	/**
	 * 重新加载更新后的图片
	 */
	private void refreshHeaderImage(final String path) {
		// Uploads the avatar through editUserInfo with only the path set and empty strings and -1
		// ids for everything else. Because it reuses getEditUserProtocol, a save still running is
		// cancelled.
		Common.showProgress(context, false);
		if (getEditUserProtocol != null) {
			getEditUserProtocol.cancel();
			getEditUserProtocol = null;
		}
		getEditUserProtocol = WebAPI.editUserInfo(context, path, "", "", "", -1, -1, "");
		getEditUserProtocol.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
			@Override
			public void onResult(Bean b) {
				// Stores the server's user_photo. As with the cover, both outcomes show the local
				// clipped file in the view.
				UserInfo.getInstance(context.getApplicationContext()).userPhoto = ((EditUserInfoBean) b).user_photo;
				UserInfo.getInstance(context.getApplicationContext()).save(context.getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isDestory()) {
								imageViewHolder.request(headImage, R.drawable.default_user_photo, path);
								Common.dismissProgress();
								Toast.makeText(context, "头像设置成功", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isDestory()) {
								Common.dismissProgress();
								imageViewHolder.request(headImage, R.drawable.default_user_photo, path);
								Toast.makeText(context, "修改头像失败", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	@Override
	public void free() {
		// Cancelling each request and then removing queued runnables keeps any callback from
		// touching views after release.
		imageViewHolder.free();
		if (getCheckEmailProtocol != null) {
			getCheckEmailProtocol.cancel();
			getCheckEmailProtocol = null;
		}
		if (getEditUserProtocol != null) {
			getEditUserProtocol.cancel();
			getEditUserProtocol = null;
		}
		if (getUploadUserCoverProtocol != null) {
			getUploadUserCoverProtocol.cancel();
			getUploadUserCoverProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void checkEmail() {
		// The server is asked only when no email is flagged as set and hasRequestedEmail is false.
		// Success calls setRequestedEmail, so later openings skip the check; a failure leaves the
		// flag unset, so the next opening asks again.
		if (UserInfo.getInstance(getApplicationContext()).setted_email != 1 && !UserInfo.getInstance(getApplicationContext()).hasRequestedEmail()) {
			Common.showLoading(context, false);
			if (getCheckEmailProtocol != null) {
				getCheckEmailProtocol.cancel();
				getCheckEmailProtocol = null;
			}
			getCheckEmailProtocol = WebAPI.checkEmail(getApplicationContext());
			getCheckEmailProtocol.startTrans(new Protocol.OnJsonProtocolResult(CheckEmailBean.class) {
				@Override
				public void onResult(Bean o) {
					UserInfo.getInstance(getApplicationContext()).setRequestedEmail(getApplicationContext());
					CheckEmailBean bean = (CheckEmailBean) o;
					if (!Tools.isEmptyString(bean.email)) {
						UserInfo.getInstance(getApplicationContext()).setted_email = 1;
						UserInfo.getInstance(getApplicationContext()).email = bean.email;
					} else {
						// An empty email from the server clears the cached email, while
						// setted_email keeps its old value.
						UserInfo.getInstance(getApplicationContext()).email = null;
					}
					UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (!isDestory()) {
									updateUI();
									Common.cancleLoading();
								}
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}

				@Override
				public void onException(Exception e) {
					// A failure still calls updateUI, which shows whatever the cached UserInfo
					// supports.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (!isDestory()) {
									updateUI();
									Common.cancleLoading();
								}
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}
			});
		} else {
			updateUI();
		}
	}
}
