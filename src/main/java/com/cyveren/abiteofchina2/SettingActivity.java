/*
 * Hosts the settings screen. It builds the title bar and wires each row to a sub-screen, cache
 * clearing, a logout confirmation or a version check. On every resume it refreshes the
 * login-dependent rows and the avatar. Worker-thread and network results come back through the
 * shared handler, and each posted runnable checks isDestory before touching views. The version
 * check keeps its one request in checkProtocol and replaces any pending one, and free cancels the
 * requests and drops queued runnables.
 */
package com.cyveren.abiteofchina2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.CheckVersionBean;
import com.cyveren.common.CyverenUpgradeManager;
import com.cyveren.common.RecipeCommon;
import com.cyveren.common.SystemSetting;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;

import java.io.File;
import java.io.IOException;

public class SettingActivity extends BaseActivity {

	private ImageView headImage;
	/**
	 * Created with the activity on the main thread, so runnables posted from the cache thread or
	 * from protocol callbacks run on the UI thread; free empties its queue.
	 */
	private Handler handler = new Handler();
	private Protocol checkEmailProtocol;
	/**
	 * Pending version-check request, kept so that a repeat tap or free can cancel it.
	 */
	private Protocol checkProtocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting);

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);

		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("设置");
		titleBar.addLeftView(leftView);

		initUI();
		
	}

	private void initUI() {
		headImage = (ImageView) findViewById(R.id.user_photo_big);
		findViewById(R.id.clear_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row stays disabled until the clear finishes, so repeated taps cannot start
				// overlapping clear threads.
				v.setEnabled(false);
				clearExpiredCache(v);
			}
		});
		findViewById(R.id.feedback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(applicationContext, FeedbackActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.setting_info_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(applicationContext, SettingInfoActivity.class));
			}
		});

		findViewById(R.id.setting_sns_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(applicationContext, SettingSNSActivity.class));
			}
		});

		findViewById(R.id.setting_sync_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(applicationContext, SettingSyncActivity.class));
			}
		});

		findViewById(R.id.exit_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm runs onQuitClick only if a user is still logged in; Cancel has an empty
				// listener, so the dialog just closes.
				RecipeCommon.builder(activityContext).setMessage("确定要退出登录吗?").setTitle("提示").setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (UserInfo.getInstance(applicationContext).hasLogin()) {
							onQuitClick();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		});

		OnClickListener verClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When SystemSetting already records a newer version, its stored message, URL and
				// remark open the download dialog with no network request.
				if (SystemSetting.getInstance(applicationContext).hasNewVersion()) {
					CyverenUpgradeManager.getInstance(activityContext).showDownloadDialog(SystemSetting.getInstance(applicationContext).getUpdateMsg(), SystemSetting.getInstance(applicationContext).getUpdateUrl(), SystemSetting.getInstance(applicationContext).getUpdateRemark());
				} else {
					// Cancel any earlier check so that only the latest request can deliver a
					// result.
					if (checkProtocol != null) {
						checkProtocol.cancel();
					}
					checkProtocol = WebAPI.getCheckVersion(applicationContext, RecipeCommon.getAppVersionName(applicationContext));
					checkProtocol.startTrans(new Protocol.OnJsonProtocolResult(CheckVersionBean.class) {

						@Override
						public void onResult(final Bean result) {
							// Dialog and view work is posted to the handler and skipped if the
							// activity has been destroyed by then.
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isDestory()) {
											CheckVersionBean bean = ((CheckVersionBean) result);
											CyverenUpgradeManager.getInstance(activityContext).showDownloadDialog(bean.des, bean.d_url, bean.remark);
											updateView();
										}
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});

						}

						@Override
						public void onException(final Exception e) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isDestory()) {
											// An IOException shows the network-error toast; any
											// other exception is treated as there being no update,
											// so the up-to-date dialog appears.
											if (e instanceof IOException) {
												RecipeCommon.showToast(activityContext, getResources().getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
											} else {
												RecipeCommon.builder(activityContext).setTitle("版本检测").setMessage("您使用的已是最新版本").setNegativeButton("我知道了", null).show();
											}
										}
									} catch (Exception e) {
										Logger.w(e);
									}
								}
							});
						}
					});
				}
			}
		};

		// With hideUpdateNotice set, the whole version row is hidden and never gets a click
		// listener.
		if (App.hideUpdateNotice) {
			findViewById(R.id.checkv_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.checkv_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.checkv_layout).setOnClickListener(verClickListener);
			((TextView) findViewById(R.id.checkv_version)).setText("当前版本 v" + RecipeCommon.getAppVersionName(applicationContext));
			// The new-version marker reflects only what SystemSetting already holds, and it is set
			// once here, not on resume.
			if (SystemSetting.getInstance(applicationContext).hasNewVersion()) {
				findViewById(R.id.checkv_new).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.checkv_new).setVisibility(View.GONE);
			}
		}
	}

	private void clearExpiredCache(final View v) {
		v.setEnabled(false);
		// Deletion runs off the UI thread. Any exception is caught and ignored, so the toast and
		// re-enabling still happen.
		new Thread() {
			public void run() {
				try {
					ImageCacheProtocol.removeAll(activityContext);
					// also remove the downloaded upgrade package
					String temp = Environment.getExternalStorageDirectory() + "/cyveren/temp/" + applicationContext.getPackageName() + "/douguorecipe.apk";
					File apkFile = new File(temp);
					if (apkFile.exists()) {
						apkFile.delete();
					}
				} catch (Exception e) {
				}
				// Back on the UI thread, report completion and re-enable the row that the click
				// handler disabled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						RecipeCommon.showToast(activityContext, "缓存已清理", Toast.LENGTH_SHORT);
						v.setEnabled(true);
					}
				});
			};
		}.start();
	}

	private void initHeaderImage() {
		Logger.e("UserInfo.getInstance(applicationContext).userPhoto : " + UserInfo.getInstance(applicationContext).userPhoto);
		// Only a logged-in user's photo is loaded; when no one is logged in, headImage is left
		// unchanged.
		if (UserInfo.getInstance(applicationContext).hasLogin()) {
			if (!Tools.isEmptyString(UserInfo.getInstance(applicationContext).userPhoto)) {
				imageViewHolder.request(headImage, R.drawable.default_user_photo, UserInfo.getInstance(applicationContext).userPhoto);
			} else {
				headImage.setImageResource(R.drawable.default_user_photo);
			}
		}

	}

	private void updateView() {
		// A logged-in user sees the info row, the logout row, the verified mark and the nickname,
		// and the message row reads as message push. Otherwise those rows are hidden and the label
		// reads as push settings.
		if (UserInfo.getInstance(applicationContext).hasLogin()) {
			findViewById(R.id.setting_info_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.setting_message_text)).setText("消息推送");
			findViewById(R.id.exit_layout).setVisibility(View.VISIBLE);
			UserPhotoHelper.setVerifiedMarkBig(findViewById(R.id.setting_photo), UserInfo.getInstance(applicationContext).verified);
			((TextView) findViewById(R.id.setting_nickname_text)).setText(UserInfo.getInstance(applicationContext).nick);
		} else {
			findViewById(R.id.setting_info_layout).setVisibility(View.GONE);
			((TextView) findViewById(R.id.setting_message_text)).setText("推送设置");
			findViewById(R.id.exit_layout).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onLogout() {
		super.onLogout();
		// RESULT_OK tells a caller that started this screen for a result that the user logged out.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both refreshes run on every resume, so a profile edit made in SettingInfoActivity or a
		// login change shows when the user returns.
		updateView();
		initHeaderImage();
	}

	@Override
	public void free() {
		// Cancels pending requests and drops queued runnables, so no callback reaches the views
		// after release.
		if (checkEmailProtocol != null) {
			checkEmailProtocol.cancel();
			checkEmailProtocol = null;
		}
		if (checkProtocol != null) {
			checkProtocol.cancel();
			checkProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

}
