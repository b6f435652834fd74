/*
 * Signs a user in, either with an email or phone number plus password through LoginModel, or
 * through Sina Weibo or QQ authorization followed by a checkHasBinding web request. Every success
 * path posts the shared loginSuccessRunnable to the main-thread handler, which broadcasts the
 * log-in intent, returns RESULT_OK and finishes. A third-party account whose check fails with a
 * WebAPIException is sent to BindCyverenEmailActivity along with its auid and channel.
 * checkHasBindingProtocol holds the one outstanding binding request. It is cancelled before a new
 * check starts and again in free().
 */
package com.cyveren.abiteofchina2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.UserLoginBean;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.social.qq.QQHelper;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.sinaweibo.WeiboHelper.RequestTokenListener;
import com.cyveren.user.LoginModel;
import com.cyveren.user.LoginModel.LoginListener;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.weibo.net.Weibo;

import java.io.IOException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText emailEdit;
	private EditText passwordEdit;
	private LoginModel loginModel;
	private Protocol checkHasBindingProtocol;
	private Handler handler = new Handler();

	/**
	 * Shared by the password path and the third-party path, and always run through handler so it
	 * executes on the main thread. It checks isDestory first so nothing touches a finished
	 * activity; exceptions from the UI steps after getUserInfo are swallowed.
	 */
	private Runnable loginSuccessRunnable = new Runnable() {
		public void run() {
			if (isDestory()) {
				return;
			}
			getUserInfo();
			try {
				sendBroadcast(new Intent(
						"com.cyveren.recipe.Intent.USER_LOG_IN"));
				RecipeCommon.dismissProgress();
				RecipeCommon.showToast(activityContext, "登录成功", Toast.LENGTH_SHORT);
				Intent intent = new Intent();
				// RESULT_OK tells a caller that used startActivityForResult that the login
				// succeeded.
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login);
		initUI();
	}

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView backView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);

		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleBar.addLeftView(backView);

		TextView leftView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		leftView.setText("登录");
		titleBar.addLeftView(leftView);

		View rView = View.inflate(applicationContext,
				R.layout.v_title_right_text, null);

		TextView rightView = (TextView) rView.findViewById(R.id.title_right_btn);
		rightView.setText("注册");

		titleBar.addRightView(rView);

		rightView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(applicationContext,
						RegistActivity.class);
				startActivity(intent);
				// Finishing here means leaving registration does not come back to this screen.
				finish();
			}
		});
		TextView forgetPassword = (TextView) findViewById(R.id.forget_password);
		forgetPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "http://m.recipes.example/main/forgetpassword";
				Intent intent = new Intent(applicationContext,
						WebViewActivity.class);
				intent.putExtra("web_view_url", uri);
				intent.putExtra("web_view_title", "忘记密码");
				startActivity(intent);
			}
		});
		emailEdit = (EditText) findViewById(R.id.login_edittext_email);
		passwordEdit = (EditText) findViewById(R.id.login_edittext_password);
		Button loginButton = (Button) findViewById(R.id.confirm);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = emailEdit.getEditableText().toString().trim();
				String password = passwordEdit.getEditableText().toString();
				// The email is checked before the password, so an empty form shows only the email
				// prompt; loginCyveren runs only when both fields are non-empty and reads them
				// again itself.
				if (userName == null || userName.length() == 0) {
					showMessage("请输入邮箱");
				} else if (password == null || password.length() == 0) {
					showMessage("请输入密码");
				} else {
					loginCyveren();
				}
			}
		});

		findViewById(R.id.login_sina_txt).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						WeiboHelper.reqAccessToken(activityContext,
								new RequestTokenListener() {

									public void onFailed() {
										RecipeCommon.showToast(activityContext,
												"绑定失败", Toast.LENGTH_SHORT);
									}

									@Override
									public void onCompleted() {
										// Channel 1 marks the Weibo path; the id comes from
										// SinaWeibo.userId after the token request completes.
										checkLogin(SinaWeibo.userId, 1);

									}
								});
					}
				});
		findViewById(R.id.login_qq_txt).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// onError and onCancel are empty, so an error or a cancel only ends the QQ
						// flow without a message.
						QQHelper.login(activityContext, new IUiListener() {

							public void onError(UiError arg0) {
							}

							public void onComplete(JSONObject arg0) {
								// The open id, token and expiry are stored before checkLogin,
								// which is passed the same open id with channel 2.
								QZone.saveToken(activityContext,
										QQHelper.getOpenId(applicationContext),
										QQHelper.getAccessToken(applicationContext));
								QZone.saveExpiresin(applicationContext,
										QQHelper.getExpiresin(applicationContext));
								checkLogin(
										QQHelper.getOpenId(applicationContext),
										2);
							}

							public void onCancel() {
							}
						});
					}
				});

	}

	@Override
	protected void onStop() {
		super.onStop();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the email field's window token, which belongs to the activity window, so the
		// keyboard is hidden whichever field had focus.
		imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
	}

	private void loginCyveren() {
		String username = emailEdit.getEditableText().toString().trim();
		String userPWD = passwordEdit.getEditableText().toString();
		// The progress dialog stays up until the success runnable or the onFailed runnable in
		// login dismisses it.
		RecipeCommon.showProgress(activityContext, "登录", "正在登录，请稍候。");
		login(activityContext, username, userPWD);
	}

	private void showMessage(String msg) {
		RecipeCommon.showToast(activityContext, msg, Toast.LENGTH_SHORT);
	}

	public void login(Activity activity, String userEmail, String password) {
		// Input made only of digits is treated as a mobile number
		String userPhoneNumber = "";
		if (TextUtils.isDigitsOnly(userEmail)) {
			userPhoneNumber = userEmail;
			userEmail = "";
		}
		// Both listener callbacks post to handler instead of touching views directly, so they are
		// safe to deliver from a non-UI thread.
		loginModel = new LoginModel(activity, userEmail, userPhoneNumber,
				password, new LoginListener() {

					@Override
					public void onSuccess(String result) {
						handler.post(loginSuccessRunnable);
					}

					@Override
					public void onFailed(final String msg) {
						handler.post(new Runnable() {
							public void run() {
								try {
									RecipeCommon.dismissProgress();
									RecipeCommon.showToast(activityContext, msg, Toast.LENGTH_SHORT);
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
					}
				});

		loginModel.login();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every activity result to the Weibo singleton so an authorization started from
		// this screen can complete.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
	}

	public void free() {
		// Dropping all pending callbacks also stops a queued loginSuccessRunnable from finishing
		// the activity later.
		handler.removeCallbacksAndMessages(null);
		if (checkHasBindingProtocol != null) {
			checkHasBindingProtocol.cancel();
			checkHasBindingProtocol = null;
		}
	};

	private void checkLogin(final String auid, final int channel) {
		// An empty auid or the value "0" counts as a failed authorization, and no request is sent.
		if (Tools.isEmptyString(auid) || auid.equals("0")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (!isDestory()) {
							RecipeCommon.showToast(activityContext, "授权失败，请稍后重试", Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			});
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!isDestory()) {
						RecipeCommon.showProgress(activityContext, "提示", "授权成功，正在登录。", false);
					}
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});
		// Cancelling an earlier check keeps a stale result from arriving after the new one.
		if (checkHasBindingProtocol != null) {
			checkHasBindingProtocol.cancel();
			checkHasBindingProtocol = null;
		}

		checkHasBindingProtocol = WebAPI.checkHasBinding(
				getApplicationContext(), auid, channel + "");
		checkHasBindingProtocol
				.startTrans(new OnJsonProtocolResult(UserLoginBean.class) {
					@Override
					public void onResult(Bean o) {
						final UserLoginBean bean = (UserLoginBean) o;
						// The user data is saved through a fresh LoginModel built on the
						// application context, and only then is the shared success runnable
						// posted.
						LoginModel loginModel = new LoginModel(
								getApplicationContext());
						loginModel.save(bean);
						handler.post(loginSuccessRunnable);
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {
							public void run() {
								if (!isDestory()) {
									try {
										RecipeCommon.dismissProgress();
										// An IOException gives a network message, a
										// WebAPIException leads to the email binding screen, and
										// any other exception gives a plain failure toast.
										if (e instanceof IOException) {
											RecipeCommon.showToast(
													activityContext,
													getString(R.string.IOExceptionPoint),
													Toast.LENGTH_SHORT);
										} else if (e instanceof WebAPIException) {
											// Account not bound yet: continue with binding
											Intent intent = new Intent(
													applicationContext,
													BindCyverenEmailActivity.class);
											intent.putExtra("login_auid", auid);
											intent.putExtra("login_channel",
													channel + "");
											startActivity(intent);
											finish();
										} else {
											RecipeCommon.showToast(
													activityContext, "授权失败", Toast.LENGTH_SHORT);
										}
									} catch (Exception e1) {
										Logger.w(e1);
									}
								}
							}
						});
					}
				});
	}
}
