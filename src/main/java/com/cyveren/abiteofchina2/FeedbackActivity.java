/*
 * Collects a feedback text and a contact entry, checks that both are non-empty, and submits them
 * with the current user id through a Protocol built by WebAPI.getCommitFeedBack. The submit
 * listener set up in initUI shows a progress dialog. The result comes back through onResult or
 * onException, and each of these posts to the handler field before touching views. Drafts of both
 * fields are kept in SharePersistent under feedback_content and feedback_email. They are written
 * on failure and in onDestroy, and read back into the fields when the screen opens.
 */
package com.cyveren.abiteofchina2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;

public class FeedbackActivity extends BaseActivity {
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread,
	 * which is where the view updates in the result callbacks happen.
	 */
	private Handler handler = new Handler();
	private EditText content;
	private EditText email;

	/**
	 * Held only in this field, and each submit replaces it with a new request.
	 */
	private Protocol commitFeedbackProtocol;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feedback);
		initUI();
	}

	/**
	 * Builds the title bar, wires the submit button, then restores drafts. content and email are
	 * assigned after the listener is set, which works because the listener reads them only when
	 * clicked.
	 */
	private void initUI() {
		TitleBar mTitleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView mBackView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		mTitleBar.addLeftView(mBackView);

		TextView mTitleTextView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		mTitleTextView.setText("意见反馈");
		mTitleBar.addLeftView(mTitleTextView);

		View rightView = View.inflate(applicationContext, R.layout.v_title_right_btn, null);
		mTitleBar.addRightView(rightView);

		TextView submitBtn = (TextView) rightView.findViewById(R.id.title_right_btn);
		submitBtn.setBackgroundResource(R.drawable.title_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both fields are trimmed, so input made only of spaces counts as empty and stops
				// the submit with a toast before any request is made.
				String contentString = content.getEditableText().toString().trim();
				if (Tools.isEmptyString(contentString)) {
					showMessage("请填写意见");
					return;
				}
				
				String email_address=email.getEditableText().toString().trim();
				if(Tools.isEmptyString(email_address)){
					showMessage("请填写联系方式");
					return;
				}
				
				RecipeCommon.showProgress(FeedbackActivity.this, "提示", "正在提交您提出的宝贵意见。");
				commitFeedbackProtocol = WebAPI.getCommitFeedBack(getApplicationContext(),email_address, contentString, UserInfo.getInstance(getApplicationContext()).userid);
				commitFeedbackProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
					
					@Override
					public void onResult(Bean data) {
						handler.post(new Runnable(){

							@Override
							public void run() {
								// Skips the UI work when isDestory() reports true, since the
								// response can arrive after the screen has gone.
								if(isDestory())
									return;
								try{
									RecipeCommon.dismissProgress();
									showMessage("反馈成功");
									// Clearing the fields before finish means onDestroy then
									// stores empty drafts, so a successful submit leaves nothing
									// to restore next time.
									content.setText("");
									email.setText("");
									finish();
								}catch(Exception e){
									Logger.w(e);
								}
							}
							 
						});
					}
					
					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable(){
							
							@Override
							public void run() {
								if(isDestory())
									return;
								try{
									RecipeCommon.dismissProgress();
									
									// On failure the current text is kept as a draft, so it is
									// refilled on the next visit.
									SharePersistent.getInstance().savePerference(applicationContext, "feedback_content", content.getEditableText().toString().trim());
									SharePersistent.getInstance().savePerference(applicationContext, "feedback_email", email.getEditableText().toString().trim());
									
									// A WebAPIException's message is shown as is, while any other
									// exception gets the generic ExceptionPoint string instead.
									if (e instanceof WebAPIException) {
										showMessage(e.getMessage());
									} else {
										handler.sendMessage(Message.obtain(handler, 2, Integer.valueOf(R.string.ExceptionPoint)));
										RecipeCommon.showToast(activityContext, R.string.ExceptionPoint, Toast.LENGTH_SHORT);
									}
								}catch(Exception e1){
									Logger.w(e1);
								}
								
							}
							 
						});
					}
				});
			}
		});

		content = (EditText) findViewById(R.id.feedback_content_text);
		email=(EditText) findViewById(R.id.feedback_email_text);
		
		// Drafts from an earlier visit are restored before any profile data is considered.
		String contentString=SharePersistent.getInstance().getPerference(applicationContext, "feedback_content").trim();
		String emailString=SharePersistent.getInstance().getPerference(applicationContext, "feedback_email").trim();
		content.setText(contentString); 

		email.setText(emailString);
		// With no saved contact draft, the profile email is used only when setted_email is 1 and
		// the email is non-empty; otherwise the field keeps what the draft gave it.
		if(Tools.isEmptyString(emailString)){
			if(UserInfo.getInstance(getApplicationContext()).setted_email==1&&!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).email))
				email.setText(UserInfo.getInstance(getApplicationContext()).email);
		}else{
			email.setText(emailString);
		}

	}

	

	private void showMessage(String msg) {
		RecipeCommon.showToast(this, msg, Toast.LENGTH_SHORT);
	}

	@Override
	public void free() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, so unsent text survives leaving the screen by the back key or the
		// title-bar back button.
		SharePersistent.getInstance().savePerference(applicationContext, "feedback_content", content.getEditableText().toString().trim());
		SharePersistent.getInstance().savePerference(applicationContext, "feedback_email", email.getEditableText().toString().trim());
	}
}
