/*
 * Shows one on/off switch per service (Sina Weibo, QQ Zone, the Yunbiji cloud note, Evernote and
 * Tencent Weibo) and lets the user grant or revoke each service's authorization. A tap checks that
 * service's stored authorization. If it is present, a confirmation dialog offers to revoke it;
 * otherwise the service's own authorization flow starts. After each change, updateSNSView redraws
 * all five switches from stored state. For Sina Weibo, QQ Zone and Tencent Weibo, the account is
 * also bound to or unbound from the app's server under channel codes 1, 2 and 5. The Tencent Weibo
 * result arrives through onActivityResult, which also forwards every result to the Sina Weibo SDK.
 */
package com.cyveren.abiteofchina2;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.social.evernote.Evernote;
import com.cyveren.social.evernote.EvernoteRequestListener;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.sinaweibo.WeiboHelper.RequestTokenListener;
import com.cyveren.social.tencentweibo.TencentUserInfo;
import com.cyveren.social.tencentweibo.TencentWeibo;
import com.cyveren.social.tencentweibo.TencentWeibo.TencentWeiboListener;
import com.cyveren.social.yunbiji.YunbijiHelper;
import com.cyveren.social.yunbiji.YunbijiHelper.ShareListener;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;
import com.weibo.net.Weibo;

import org.json.JSONObject;

public class SettingSNSActivity extends BaseActivity {
	/**
	 * Switch icons, one per service; each shows btn_on while its service is authorized and btn_off
	 * otherwise.
	 */
	private ImageView sinabindView;
	private ImageView qqzonebindView;
	private ImageView youdaobindView;
	private ImageView evernotebindView;
	private ImageView tencentweibobindView;
	/**
	 * Service clients that updateSNSView reads, so onCreate must assign all three before its final
	 * updateSNSView call.
	 */
	private QZone qzone;
	private Evernote evernote;
	private TencentWeibo tencentWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting_sns);
		qzone = QZone.getInstance(activityContext);
		evernote = new Evernote(activityContext);
		tencentWeibo = new TencentWeibo(activityContext);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("账号授权");
		titleBar.addLeftView(leftView);

		sinabindView = (ImageView) findViewById(R.id.sina_bind);
		qqzonebindView = (ImageView) findViewById(R.id.qqzone_bind);
		youdaobindView = (ImageView) findViewById(R.id.youdao_bind);
		evernotebindView = (ImageView) findViewById(R.id.evernote_bind);
		tencentweibobindView = (ImageView) findViewById(R.id.tencent_bind);
		// Shared by all five revoke dialogs as the "返回" action: it only redraws the switches and
		// leaves every authorization as it was.
		final OnClickListener cencelClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateSNSView();
			}
		};
		sinabindView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A valid stored token means the tap offers to revoke; any other state starts a
				// new authorization.
				if (SinaWeibo.isTokenCorrect(applicationContext)) {
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SinaWeibo.deleteToken(applicationContext);
							updateSNSView();
							// Channel "1" is the server code this screen uses for Sina Weibo.
							unbindSocial(SinaWeibo.userId, "1");
						}
					};
					RecipeCommon.builder(activityContext).setTitle("提示").setMessage("确认取消新浪微博授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();

				} else {
					WeiboHelper.reqAccessToken(activityContext, new RequestTokenListener() {

						@Override
						public void onCompleted() {
							RecipeCommon.showToast(activityContext, "授权成功", Toast.LENGTH_SHORT);
							updateSNSView();
							// The token's expiry time is in milliseconds and is divided by 1000 to
							// send seconds, e.g. 1,700,000,000,000 becomes 1,700,000,000.
							long exp = SinaWeibo.getToken(applicationContext).getExpiresTime() / 1000;
							bindSocialAccount(1, SinaWeibo.userId, SinaWeibo.getToken(applicationContext).getToken(), String.valueOf(exp), SinaWeibo.userNick);
						}

						@Override
						public void onFailed() {
							RecipeCommon.showToast(activityContext, "授权失败", Toast.LENGTH_SHORT);
							updateSNSView();
						}
					});
				}
			}
		});
		qqzonebindView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same grant-or-revoke choice, decided by whether QZone's stored login is
				// complete.
				if (qzone.satisfyConditions()) {
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The account id is sent before signing out clears it.
							unbindSocial(QZone.mOpenId, "2");
							qzone.logout();
							updateSNSView();
						}
					};
					RecipeCommon.builder(activityContext).setTitle("提示").setMessage("确认取消QQ空间授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();

				} else {
					qzone.auth(new QZone.OAuthListener() {

						@Override
						public void onFailed() {
							updateSNSView();
						}

						@Override
						public void onCompelete() {
							updateSNSView();
							// Binds at once with an empty nickname, then binds again with the
							// nickname once user info arrives. Because onFail is empty, a failed
							// lookup leaves the first binding with no nickname.
							bindSocialAccount(2, QZone.mOpenId, QZone.mAccessToken, String.valueOf(QZone.mExpiresIn / 1000), "");
							qzone.getUserInfo(new Callback() {

								@Override
								public void onSuccess(Object result) {
									UserInfo info = (UserInfo) result;
									bindSocialAccount(2, QZone.mOpenId, QZone.mAccessToken, String.valueOf(QZone.mExpiresIn / 1000), info.getNickName());
								}

								@Override
								public void onFail(int ret, String msg) {

								}
							});
						}
					});
				}
			}
		});
		youdaobindView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For this service, revoking only deletes the local token and authorizing only
				// refreshes the view; neither path makes a bind or unbind call to the server.
				if (YunbijiHelper.getInstance(applicationContext).isSessionKeyValid()) {
					OnClickListener onClickListener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							YunbijiHelper.getInstance(applicationContext).deleteToken();
							updateSNSView();
						}
					};
					RecipeCommon.builder(activityContext).setTitle("提示").setMessage("确认取消云笔记授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();
				} else {
					YunbijiHelper.getInstance(activityContext).getRequestToken(new ShareListener() {

						@Override
						public void onSuccess() {
							// Both outcomes are posted to the UI thread, so the toast and the view
							// update run there whatever thread calls back.
							activityContext.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									RecipeCommon.showToast(activityContext, "授权成功", Toast.LENGTH_SHORT);
									updateSNSView();
								}
							});
						}

						@Override
						public void onFailed() {
							activityContext.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									RecipeCommon.showToast(activityContext, "授权失败", Toast.LENGTH_SHORT);

								}
							});
						}
					});

				}
			}
		});
		evernotebindView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// As with the cloud note, Evernote is granted or revoked only locally, with no
				// server binding.
				if (evernote.isAuth()) {
					OnClickListener onClickListener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							evernote.cancelAuth();
							updateSNSView();
						}
					};
					RecipeCommon.builder(activityContext).setTitle("提示").setMessage("确认取消Evernote授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();
				} else {
					evernote.startAuth(new EvernoteRequestListener() {

						@Override
						public void failed() {
							// The failure toast is posted to the UI thread like the other
							// callbacks.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									RecipeCommon.showToast(activityContext, "授权失败", Toast.LENGTH_SHORT);
								}
							});

						}

						@Override
						public void completed() {
							// isAuthcomplete() runs on a worker thread and both the success and
							// the failure paths are posted back to the UI thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									if (evernote.isAuthcomplete()) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												updateSNSView();
												RecipeCommon.showToast(activityContext, "授权成功", Toast.LENGTH_SHORT);
											}
										});
									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												RecipeCommon.showToast(activityContext, "授权失败", Toast.LENGTH_SHORT);
											}
										});
									}
								}
							}).start();
						}
					});
				}
			}
		});
		tencentweibobindView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tencent Weibo authorization does not finish in this listener; only the revoke
				// path completes here.
				if (tencentWeibo.hasOAuthed()) {
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							tencentWeibo.deleteToken();
							updateSNSView();
							// Channel "5" is the server code used for Tencent Weibo, matching the
							// bind calls in onActivityResult.
							unbindSocial(tencentWeibo.getOpenId(), "5");
						}
					};
					RecipeCommon.builder(activityContext).setTitle("提示").setMessage("确认取消腾讯微博授权吗？").setNegativeButton("返回", cencelClickListener)
							.setPositiveButton("确定", onClickListener).show();
				} else {
					// Starts the implicit-grant flow; its success or failure is handled in
					// onActivityResult through oAuthCallBack.
					tencentWeibo.getOAuthV2ImplicitGrant(activityContext);
				}
			}
		});
		// Sets the initial icons once every view and client above exists.
		updateSNSView();
	}

	/**
	 * Each switch is set from its service's current stored check, so calling this after any grant,
	 * revoke or cancel keeps all icons matched to storage.
	 */
	private void updateSNSView() {
		if (SinaWeibo.isTokenCorrect(applicationContext)) {
			sinabindView.setImageResource(R.drawable.btn_on);
		} else {
			sinabindView.setImageResource(R.drawable.btn_off);
		}
		if (qzone.satisfyConditions()) {
			qqzonebindView.setImageResource(R.drawable.btn_on);
		} else {
			qqzonebindView.setImageResource(R.drawable.btn_off);
		}
		if (YunbijiHelper.getInstance(activityContext).isSessionKeyValid()) {
			youdaobindView.setImageResource(R.drawable.btn_on);
		} else {
			youdaobindView.setImageResource(R.drawable.btn_off);
		}
		if (evernote.isAuth()) {
			evernotebindView.setImageResource(R.drawable.btn_on);
		} else {
			evernotebindView.setImageResource(R.drawable.btn_off);
		}
		if (tencentWeibo.hasOAuthed()) {
			tencentweibobindView.setImageResource(R.drawable.btn_on);
		} else {
			tencentweibobindView.setImageResource(R.drawable.btn_off);
		}
	}

	/**
	 * Asks the server to detach account auid from the given channel, but only while an app user is
	 * signed in. The result and any exception are dropped, so the local state changed by the
	 * caller stays changed either way.
	 */
	private void unbindSocial(String auid, String channel) {
		if (com.cyveren.user.UserInfo.getInstance(applicationContext).hasLogin()) {
			WebAPI.getUnbindSocial(getApplicationContext(), auid, channel).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

				@Override
				public void onResult(Bean bean) {
				}

				@Override
				public void onException(Exception e) {
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, intent);
		tencentWeibo.oAuthCallBack(requestCode, resultCode, intent, new TencentWeiboListener() {

			@Override
			public void onError() {
				RecipeCommon.showToast(activityContext, "授权失败", Toast.LENGTH_SHORT);
			}

			@Override
			public void onComplete(JSONObject json) {
				RecipeCommon.showToast(activityContext, "授权成功", Toast.LENGTH_SHORT);
				// Turns the relative lifetime in seconds into an absolute expiry. For example,
				// "7200" becomes 7,200,000 ms plus the current time, and dividing by 1000 sends
				// the current time in seconds plus 7200.
				final long expiredTime = Long.parseLong(tencentWeibo.getExpiresIn()) * 1000 + System.currentTimeMillis();
				bindSocialAccount(5, tencentWeibo.getOpenId(), tencentWeibo.getAccessToken(), String.valueOf(expiredTime / 1000), "");
				updateSNSView();
				// A fresh client fetches the user info; its open id and access token feed the
				// second bind, which repeats the first with the nickname added.
				final TencentWeibo tWeibo = new TencentWeibo(activityContext);
				tWeibo.getUserInfo(new TencentWeiboListener() {

					@Override
					public void onError() {
					}

					@Override
					public void onComplete(JSONObject json) {
						try {
							// Maps the reply's "data" object onto TencentUserInfo by reflection to
							// read nick.
							TencentUserInfo tencentUserInfo = (TencentUserInfo) ReflectionFactory.create(json.getJSONObject("data"), TencentUserInfo.class);
							bindSocialAccount(5, tWeibo.getOpenId(), tWeibo.getAccessToken(), String.valueOf(expiredTime / 1000), tencentUserInfo.nick);
						} catch (Exception e) {
							// When parsing fails, the earlier bind with an empty nickname is the
							// only one sent.
							RecipeCommon.dismissProgress();
						}
					}
				});
			}
		});
	}
}
