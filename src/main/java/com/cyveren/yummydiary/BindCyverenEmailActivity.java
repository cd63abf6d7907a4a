/*
 * Links a social login, identified by the auid and channel passed in the intent, to a Yummy Diary
 * email account. The account can be an existing one or a new one. Two tabs switch which form is
 * shown and set focusIndex, and request() reads focusIndex to pick the bind-old or bind-new web
 * call. On success the returned login bean and the typed credentials are stored. The new-account
 * path also starts fetching the channel's profile to copy the user's avatar up to the server.
 * Success is signalled to handler with message 1, which closes the progress dialog, marks the user
 * logged in and opens a follow-up screen chosen by channel.
 */
package com.cyveren.yummydiary;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.QZone;
import com.cyveren.social.SocialHelper;
import com.cyveren.social.TencentUserInfo;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.UserMessage;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.EditUserInfoBean;
import com.cyveren.yummydiary.bean.UserLoginBean;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.common.LoginManager;
import com.cyveren.yummydiary.widget.TitleBar;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindCyverenEmailActivity extends BaseActivity {
	
	public static String CHANNEL_SINA = "1";
	public static String CHANNEL_QZONE = "2";
	public static String CHANNEL_RENREN = "3";
	public static String CHANNEL_TENCENT = "5";

	/**
	 * Read from the "login_channel" extra, and compared with equals() in request() and handler, so
	 * a launch without this extra fails on success.
	 */
	private String channel;
	private String auid;
	private QZone qzone;
	private LinearLayout oldAccountLayout;
	private LinearLayout newAccountLayout;
	
	/**
	 * Row indexes into drawables and the two values focusIndex takes; request() tests focusIndex
	 * against the literals 0 and 1, which match these.
	 */
	private final int typeOldAccount = 0;
	private final int typeNewAccount = 1;
	
	/**
	 * Starts at typeNewAccount, so the new-account form is the default target of request() until
	 * the old tab is clicked.
	 */
	private int focusIndex = 1;
	
	@Override
	protected boolean needLogin() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_bind_cyveren_email);
		// Kept in a field because getQQUserInfo later calls it for the profile.
		qzone = QZone.getInstance(context);
		auid = getIntent().getStringExtra("login_auid");
		channel = getIntent().getStringExtra("login_channel");
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView titleText = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		titleText.setText("完善信息");
		
		titleBar.addLeftView(titleText);
		initUI();
	}
	
	// Tab label and selection marker ids, indexed by typeOldAccount / typeNewAccount
	private final int[][] drawables = new int[][]{
		{R.id.bind_old_cyveren_email_text,R.id.bind_old_cyveren_email_selected},
		{R.id.bind_new_cyveren_email_text,R.id.bind_new_cyveren_email_selected}
		};
	
	/**
	 * Wires the two tabs and the two submit buttons; tab clicks only change focusIndex and
	 * visibility, while the buttons validate input and call request().
	 */
	private void initUI() {
		oldAccountLayout = (LinearLayout) findViewById(R.id.bind_old_layout);
		newAccountLayout = (LinearLayout) findViewById(R.id.bind_new_layout);
		
		findViewById(R.id.old_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing, which keeps the style
				// swap below from running twice.
				if (focusIndex==typeNewAccount) {

					oldAccountLayout.setVisibility(View.VISIBLE);
					newAccountLayout.setVisibility(View.GONE);
					
					
					((TextView)findViewById(drawables[focusIndex][0])).setTextColor(context.getResources()
							.getColor(R.color.deep_gray));
					findViewById(drawables[focusIndex][1]).setVisibility(View.GONE);
					// focusIndex must change between the two styling steps because drawables is
					// indexed by it: the old row is greyed first, then the new row is marked.
					focusIndex = typeOldAccount;
					((TextView)findViewById(drawables[focusIndex][0])).setTextColor(context.getResources().getColor(R.color.text_red));
					findViewById(drawables[focusIndex][1]).setVisibility(View.VISIBLE);
				}
			}
		});
		
		findViewById(R.id.new_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the old-tab handler: row 0 is greyed and hidden, then row 1 becomes
				// red and visible.
				if (focusIndex==typeOldAccount) {

					oldAccountLayout.setVisibility(View.GONE);
					newAccountLayout.setVisibility(View.VISIBLE);
					
					
					((TextView)findViewById(drawables[focusIndex][0])).setTextColor(context.getResources()
							.getColor(R.color.deep_gray));
					findViewById(drawables[focusIndex][1]).setVisibility(View.GONE);
					focusIndex = typeNewAccount;
					((TextView)findViewById(drawables[focusIndex][0])).setTextColor(context.getResources().getColor(R.color.text_red));
					findViewById(drawables[focusIndex][1]).setVisibility(View.VISIBLE);
				}
			}
		});

		
		final EditText oldEditEmail = (EditText) findViewById(R.id.bind_old_email);
		final EditText oldEditPassword = (EditText) findViewById(R.id.bind_old_password);
		
		findViewById(R.id.bind_old_email_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = oldEditEmail.getEditableText().toString().trim();
				if (email==null||email.length()==0) {
					showMessage("请输入邮箱");
				}else {
					// Password is not trimmed, so a password of spaces passes the empty check
					// while an email of spaces does not.
					String password = oldEditPassword.getEditableText().toString();
					if (password==null||password.length()==0) {
						showMessage("请输入密码");
					}else {
						// Existing-account binding sends no nick; photo and location go as empty
						// strings and gender as "0".
						request(email, password, "", "", "", "0");
					}
				}
			}
		});
		
		
		final EditText newEditEmail = (EditText) findViewById(R.id.bind_new_email);
		final EditText newEditPassword = (EditText) findViewById(R.id.bind_new_password);
		final EditText newEditnick = (EditText) findViewById(R.id.bind_new_nick);

		findViewById(R.id.bind_new_email_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = newEditEmail.getEditableText().toString().trim();
				if (Tools.isEmptyString(email)) {
					showMessage("请输入邮箱");
				}else {
					String password = newEditPassword.getEditableText().toString();
					if (Tools.isEmptyString(password)) {
						showMessage("请输入密码");
					}else{
						String nick = newEditnick.getEditableText().toString();
						if (Tools.isEmptyString(nick)) {
							showMessage("请输入昵称");
						}else {
							// Same fixed photo, location and gender as the old-account form, plus
							// the required nick.
							request(email, password, nick, "", "", "0");
						}
					}
				}
			}
		});
	}
	
	private void showMessage(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void free() {
	}
	
	/**
	 * Chooses the web call from focusIndex: 0 calls bindOldAccount and 1 calls bindNewAccount. The
	 * progress dialog opened here is closed either by handler on message 1 or in onException.
	 */
	private void request(final String email,final String password, String nick, String user_photo, String location, String gender) {
		if (focusIndex==0) {
			Common.showProgress(context, "登录", "正在登录，请稍候。");
			Protocol protocol = WebAPI.bindOldAccount(context, auid, channel, email, password, user_photo, location, gender);
			protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
				@Override
				public void onResult(Bean result) {
					// UI work after success is passed to handler instead of being done here, while
					// onException moves to the UI thread with runOnUiThread.
					final UserLoginBean bean = (UserLoginBean) result;
					// Stored credentials on the UserInfo singleton are only replaced by non-empty
					// values.
					if (!Tools.isEmptyString(email)) {
						UserInfo.getInstance(context).email = email;
					}
					if (!Tools.isEmptyString(password)) {
						UserInfo.getInstance(context).password = password;
					}
					// Persists the bean through LoginModel before handler message 1 marks the
					// login done.
					save(bean);
					handler.sendEmptyMessage(1);
				}
				
				@Override
				public void onException(final Exception e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Common.dismissProgress();
							// Network failures show the generic string resource; any other
							// exception shows its own message, e.g. a server error text.
							if (e instanceof IOException) {
								showMessage(getString(R.string.IOExceptionPoint));
							}else {
								showMessage(e.getMessage());
							}
						}
					});
				}
				
			});
		}else if (focusIndex==1) {
			Common.showProgress(context, "注册", "正在注册您的帐号，请稍候。");
			Protocol protocol = WebAPI.bindNewAccount(context, auid, channel, email, password, nick, user_photo, location, gender);
			protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
				@Override
				public void onResult(Bean result) {
					final UserLoginBean bean = (UserLoginBean) result;
					if (!Tools.isEmptyString(email)) {
						UserInfo.getInstance(context).email = email;
					}
					if (!Tools.isEmptyString(password)) {
						UserInfo.getInstance(context).password = password;
					}
					
					save(bean);
					
					// Each profile fetch runs with index 0, meaning only refresh the stored photo
					// and upload it, with no second login.
					if (channel.equals(LoginActivity.CHANNEL_SINA)) {
						getWeiboUserInfo(0);
					}else if (channel.equals(LoginActivity.CHANNEL_QZONE)) {
						getQQUserInfo(0);
					}else if (channel.equals(LoginActivity.CHANNEL_RENREN)) {
						getRenrenUserInfo(0);
					}else if (channel.equals(LoginActivity.CHANNEL_TENCENT)) {
						getTencentWeiboUserInfo(0);
					}
					
					SocialHelper.syncRegist(context);
					// Sent right after the profile fetches are started, without waiting for them,
					// so the next screen can open while the avatar sync is still running.
					handler.sendEmptyMessage(1);
				}
				
				@Override
				public void onException(final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
							if (e instanceof IOException) {
								showMessage(getString(R.string.IOExceptionPoint));
							}else {
								showMessage(e.getMessage());
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * index 0 only stores the avatar and syncs it. index 1 also stores nick and gender from
	 * SinaWeibo, calls thirdPartLogin and dismisses progress.
	 */
	private void getWeiboUserInfo(final int index){
		WeiboHelper.getUserInfo(context, SinaWeibo.userId, new WeiboHelper.RequestUserInfoListener(){

			@Override
			public void onFailed() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.WeiboExceptionPoint, Toast.LENGTH_SHORT).show();
					}
				});
					
			}

			@Override
			public void onCompleted(String response) {
				try {
					UserMessage userMessage = (UserMessage) ReflectionFactory.create(new JSONObject(response), UserMessage.class);
					// Prefers avatar_large; otherwise the profile_image_url is used with its
					// "/50/" segment replaced, e.g. "a/50/b" becomes "a/180/b".
					if(userMessage.avatar_large != null){
						UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.avatar_large;
					}else if(userMessage.profile_image_url != null){
						UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.profile_image_url.replace("/50/", "/180/");
					}
					
					// Saved before the sync because synThirdPartUserAvatar reads the photo back
					// from the singleton.
					UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					if (index==0) {
						synThirdPartUserAvatar();
					}else if (index==1) {
						UserInfo.getInstance(getApplicationContext()).nick = SinaWeibo.userNick;
						UserInfo.getInstance(getApplicationContext()).gender = SinaWeibo.gender;
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
						
						thirdPartLogin(SinaWeibo.userId, SinaWeibo.userNick, SinaWeibo.userName, LoginActivity.CHANNEL_SINA, SinaWeibo.gender);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (JSONException e) {
					// Parse and other failures are only logged; no toast or dialog change happens
					// on this path.
					Logger.w(e);
				}catch(Exception e){
					Logger.w(e);
				}
			}
		});
	}
	
	/**
	 * Same index contract as getWeiboUserInfo; the photo comes from getIcon_100 and the openid
	 * from QZone.mOpenId.
	 */
	private void getQQUserInfo(final int index){
		qzone.getUserInfo(new com.tencent.tauth.http.Callback() {
			@Override
			public void onSuccess(Object obj) {
				final com.tencent.tauth.bean.UserInfo userInfo = (com.tencent.tauth.bean.UserInfo)obj;
				
				UserInfo.getInstance(getApplicationContext()).userPhoto = userInfo.getIcon_100();
				UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
				if (index == 0) {
					synThirdPartUserAvatar();
				}else if (index == 1) {
					UserInfo.getInstance(getApplicationContext()).nick = userInfo.getNickName();
					// The QQ path stores and sends a fixed gender of "1" rather than a value from
					// the profile.
					UserInfo.getInstance(getApplicationContext()).gender = "1";
					UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					
					thirdPartLogin(QZone.mOpenId, userInfo.getNickName(), "", LoginActivity.CHANNEL_QZONE, "1");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
						}
					});
				}
			}

			@Override
			public void onFail(int ret, String msg) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Common.dismissProgress();
					}
				});
				
			}
		});
	}
	
	private void getRenrenUserInfo(final int index){
		// RenrenOAuthObject.getUserInfo is called directly here, so the work runs on a new thread
		// and goes back to the UI thread only to dismiss progress.
		new Thread(){
			
			 @Override
		     public void run() {
				 RenrenOAuthObject renren = new RenrenOAuthObject(getApplicationContext());
				 String response="";
				 try {
					response = renren.getUserInfo(getApplicationContext());
					JSONArray jArray = new JSONArray(response);
					// Uses the first element of the response array; a missing "sex", "name" or
					// "headurl" key makes getInt or getString throw, which the catch below
					// handles.
					JSONObject jObject = jArray.getJSONObject(0);
					
					int gender = jObject.getInt("sex");
					String name = jObject.getString("name");
					String headurl = jObject.getString("headurl");

					if(headurl != null){
						UserInfo.getInstance(getApplicationContext()).userPhoto = headurl;
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					}
					
					if (index==0) {
						synThirdPartUserAvatar();
					}else if(index==1) {
						UserInfo.getInstance(getApplicationContext()).nick = name;
						// The numeric sex is turned into text by concatenation, e.g. 2 becomes
						// "2", for both the stored profile and thirdPartLogin.
						UserInfo.getInstance(getApplicationContext()).gender = gender+"";
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
						
						thirdPartLogin(renren.getCurrentUid()+"", name, "", LoginActivity.CHANNEL_RENREN, gender+"");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (Exception e) {
					Logger.w(e);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
						}
					});
				}
		     }
		}.start();
		
	}
	
	/**
	 * Same index contract as the other fetches; a failure either dismisses progress with a toast
	 * (onError) or dismisses it quietly (parse error).
	 */
	private void getTencentWeiboUserInfo(final int index){
		TencentWeibo weibo = new TencentWeibo(this);
		weibo.getUserInfo(new TencentWeibo.TencentWeiboListener(){

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						Toast.makeText(getApplicationContext(), "连接腾讯微博失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onComplete(JSONObject response) {
				try {
					// The profile sits under "data"; a head value h is stored as h + "/180".
					JSONObject jsonObject = response.getJSONObject("data");
					TencentUserInfo tencentUserInfo = (TencentUserInfo) ReflectionFactory.create(jsonObject, TencentUserInfo.class);
					if(tencentUserInfo.head != null){
						UserInfo.getInstance(getApplicationContext()).userPhoto = tencentUserInfo.head+"/180";
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
					}
					
					if (index==0) {
						synThirdPartUserAvatar();
					}else if(index==1) {
						UserInfo.getInstance(getApplicationContext()).nick = tencentUserInfo.nick;
						UserInfo.getInstance(getApplicationContext()).gender = tencentUserInfo.sex;
						UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
						
						thirdPartLogin(tencentUserInfo.openid, tencentUserInfo.nick, tencentUserInfo.name, LoginActivity.CHANNEL_TENCENT, tencentUserInfo.sex);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
							}
						});
					}
				} catch (Exception e) {
					Common.dismissProgress();
				} 
			}
		});
	}
	
	/**
	 * Created as a field with no Looper argument, so it binds to the thread that builds the
	 * activity. Message 1 is success; message 2 closes progress and shows msg.obj as a String.
	 */
	private Handler handler = new Handler(){
    	
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Common.dismissProgress();
				showMessage("登录成功");
				
				LoginManager.logInManager();
				
				Intent i;
				
				// Sina and Renren go to their friends screens with state extra 1; every other
				// channel goes to NoteWorthyFollowActivity.
				if(channel.equals(LoginActivity.CHANNEL_SINA)) {
					i = new Intent(getApplicationContext(), SinaFriendsActivity.class);
					i.putExtra("sina_activity_state", 1);
				}else if(channel.equals(LoginActivity.CHANNEL_RENREN)){
					i = new Intent(getApplicationContext(), RenrenFriendsActivity.class);
					i.putExtra("renren_activity_state", 1);
				}else {
					i = new Intent(getApplicationContext(), NoteWorthyFollowActivity.class);
				}
				
				startActivity(i);
				// Finishing keeps Back on the next screen from coming back to this form.
				finish();
			}else if (msg.what == 2) {
				Common.dismissProgress();
				showMessage((String)msg.obj);
			}
		}
	};
	
	/**
	 * Logs in with the third-party id through getThirdPartLogin, saves the returned bean, syncs
	 * the avatar and sends handler message 1. Exceptions are dropped silently.
	 */
	private void thirdPartLogin(final String auserid, String nick, String auseraccount, String channel, String gender) {
		Protocol p = WebAPI.getThirdPartLogin(getApplicationContext(), auserid, nick, auseraccount, channel, gender);
		p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {

			@Override
			public void onException(Exception e) {}

			@Override
			public void onResult(Bean result) {
				LoginModel loginModel = new LoginModel(getApplicationContext());
				UserLoginBean bean = (UserLoginBean) result;
				loginModel.save(bean);
				
				synThirdPartUserAvatar();
				
				handler.sendEmptyMessage(1);
			}
		});
	}
	
	/**
	 * Does nothing if no photo URL is stored. Otherwise the image is downloaded into the cache on
	 * the UI thread, and the cached file is uploaded with editUserInfo together with the stored
	 * nick, gender, birthday and introduction.
	 */
	private void synThirdPartUserAvatar() {
		if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final ImageCacheProtocol imgP = new ImageCacheProtocol(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userPhoto);
					imgP.startTrans(new ImageCacheProtocol.Reciever() {
						
						@Override
						public void onRecieve(String url, BitmapDrawable bitmap) {

							// Upload the cached third-party avatar as the user's photo
							Protocol p = WebAPI.editUserInfo(getApplicationContext(),
														ImageCacheProtocol.getCachePath(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userPhoto),
														UserInfo.getInstance(getApplicationContext()).nick,
														UserInfo.getInstance(getApplicationContext()).gender, UserInfo.getInstance(getApplicationContext()).birthday, -1, -1,
														UserInfo.getInstance(getApplicationContext()).introduction);
		
							p.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
								@Override
								public void onResult(Bean result) {
									// Replaces the third-party URL with the photo value the server
									// returns, so later reads use the uploaded copy; a failed
									// upload leaves the third-party URL in place.
									UserInfo.getInstance(getApplicationContext()).userPhoto = ((EditUserInfoBean) result).user_photo;
									UserInfo.getInstance(getApplicationContext()).save(getApplicationContext());
								}
		
								@Override
								public void onException(Exception exception) {

								}
							});
						}
						
						@Override
						public void onProgress(String url, int progress) {
						}
						@Override
						public void onException(String url, Exception e) {
						}
						@Override
						public boolean receiving() {
							return false;
						}
					});
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the launching intent carried any extras, Back returns to LoginActivity. CLEAR_TOP
		// removes activities above an existing LoginActivity in the task, and the key is consumed.
		// Otherwise the default Back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	        Bundle extras = getIntent().getExtras();
	        if(extras!=null){
	        	Intent i = new Intent(getApplicationContext(), LoginActivity.class);
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(i);
	        	finish();
	        	return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shared by both bind paths so each stores the login result the same way through LoginModel.
	 */
	private void save(UserLoginBean bean){
		LoginModel loginModel = new LoginModel(getApplicationContext());
		loginModel.save(bean);
	}
}
