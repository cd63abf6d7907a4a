/*
 * Collects feedback text and a contact detail and submits them through WebAPI.getCommitFeedBack.
 * Both fields are restored from SharePersistent on open and saved back on each submit attempt and
 * in onDestroy, so unsent text survives leaving the screen. They are deleted from storage when the
 * server returns a result. The contact field falls back to the account email when nothing was
 * saved and setted_email is 1. Network callbacks are posted through handler, so the progress
 * dialog and views change on the thread that created the activity.
 */
package com.cyveren.yummydiary;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.yummydiary.common.Common;
import com.cyveren.yummydiary.widget.TitleBar;

public class FeedbackActivity extends BaseActivity {


	private EditText content;
	private EditText email;
	private Button submitBtn;

	private Handler handler = new Handler();
	private Protocol feedbackProtocol;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feedback);
		
		initUI();
	}

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView title = (TextView) View.inflate(this, R.layout.v_title_text,
				null);
		title.setText("意见反馈");
		titleBar.addLeftView(title);

		content = (EditText) findViewById(R.id.feedback_content_text);
		email = (EditText) findViewById(R.id.feedback_email_text);
		submitBtn = (Button) findViewById(R.id.submit);
		// The saved feedback text is trimmed before display. A saved contact, if present, takes
		// priority over the account email.
		String c = SharePersistent.getInstance().getPerference(this, "feedback_content");
		String e = SharePersistent.getInstance().getPerference(this, "feedback_email");
		content.setText(c.trim());
		if(Tools.isEmptyString(e)){
			if(UserInfo.getInstance(getApplicationContext()).setted_email == 1){
				if(!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).email))
					email.setText(UserInfo.getInstance(getApplicationContext()).email);
			}
		}else{
			email.setText(e);
			
		}
		
		
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Both fields are trimmed and must be non-empty; the first empty one stops the
				// submit with a toast.
				String c = content.getEditableText().toString().trim();
				if(Tools.isEmptyString(c)){
					showMessage("请填写意见");
					return ;
				}
				String e = email.getEditableText().toString().trim();
				if(Tools.isEmptyString(e)){
					showMessage("请填写联系方式");
					return ;
				}
				// Fields are persisted before sending, so a failed submit keeps them for the next
				// visit.
				SharePersistent.getInstance().savePerference(FeedbackActivity.this, "feedback_content", content.getEditableText().toString().trim());
				SharePersistent.getInstance().savePerference(FeedbackActivity.this, "feedback_email", email.getEditableText().toString().trim());
				
				Common.showProgress(FeedbackActivity.this, "提示", "正在提交您提出的宝贵意见。");
				
				// Any earlier request is cancelled first, so only the newest submission reports
				// back.
				if(feedbackProtocol != null){
					feedbackProtocol.cancel();
					feedbackProtocol = null;
				}
				feedbackProtocol = WebAPI.getCommitFeedBack(FeedbackActivity.this,
						e,
						c,UserInfo.getInstance(FeedbackActivity.this).userid);
				feedbackProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean b) {
						// Stored fields are removed on the callback thread. finish() then leads to
						// onDestroy, which saves the now-cleared fields as empty strings.
						SharePersistent.getInstance().deletePerference(FeedbackActivity.this.getApplicationContext(), "feedback_content");
						SharePersistent.getInstance().deletePerference(FeedbackActivity.this.getApplicationContext(), "feedback_email");
						
						handler.post(new Runnable() {
							public void run() {
								try {
									Common.dismissProgress();
									
									showMessage("发送成功");
									
									content.setText("");
									email.setText("");
									
									finish();
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
				
					}

					@Override
					public void onException(final Exception ex) {
						// The error path skips all UI work once the activity is destroyed. A
						// WebAPIException's message is shown as is; any other exception shows
						// "提交失败".
						handler.post(new Runnable() {
							public void run() {
								if (!isDestory()) {
									try {
										Common.dismissProgress();
										if(ex instanceof WebAPIException){
											showMessage(ex.getMessage());
										}else{
											showMessage("提交失败");
										}

									} catch (Exception e) {
										Logger.w(e);
									}
								}
							}
						});
					}

				});
				
			}
			
		});

	}
	
	/**
	 * Short toast used for validation and result messages.
	 */
	private void showMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void free() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Whatever is in the fields when the screen closes is stored, trimmed, for the next open.
		SharePersistent.getInstance().savePerference(FeedbackActivity.this, "feedback_content", content.getEditableText().toString().trim());
		SharePersistent.getInstance().savePerference(FeedbackActivity.this, "feedback_email", email.getEditableText().toString().trim());
	}

}
