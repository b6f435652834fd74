/*
 * Builds the home screen's left slide-out menu, wires its entries to login, favorites, settings
 * and app-recommendation screens, and shows either a logged-in or a logged-out panel. Weibo and QQ
 * logins each produce an account id, which checkLogin sends to the server with channel 1 or 2. On
 * success checkLogin saves the login, broadcasts it and redraws through updateView. On an API
 * error it opens the email-binding screen. The host activity must forward onActivityResult so that
 * Weibo authorisation completes and a return from settings closes the menu.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.BindCyverenEmailActivity;
import com.cyveren.abiteofchina2.HomeActivity;
import com.cyveren.abiteofchina2.LoginActivity;
import com.cyveren.abiteofchina2.MyFavoritesActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.RecommendAppsActivity;
import com.cyveren.abiteofchina2.SettingActivity;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.bean.UserLoginBean;
import com.cyveren.common.Blur;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.lib.view.swipeback.SwipeBackLayout;
import com.cyveren.social.qq.QQHelper;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.weibo.net.Weibo;

import java.io.IOException;

import org.json.JSONObject;

public class HomeLeftMenu {

	/**
	 * Request code for the settings screen. onActivityResult matches it to show the main content
	 * again.
	 */
	public static int REQUEST_CODE_SHOW_HOME = 923;

	private Context context;
	private HomeActivity activity;
	private ImageViewHolder imageViewHolder;
	private Protocol checkHasBindingProtocol;
	/**
	 * Bound to the thread that constructs the menu. Network and login callbacks post their UI work
	 * through it.
	 */
	private Handler handler = new Handler();
	private SwipeBackLayout swipeBackLayout;
	/**
	 * Container holding both panels. Every view lookup below goes through it, so it must be set
	 * before initUI runs.
	 */
	private View v;
	
	public HomeLeftMenu(HomeActivity act) {
		this.activity = act;
		// The application context is used for images and UserInfo. The activity is used for
		// intents, dialogs and system services.
		this.context = activity.getApplicationContext();
		this.imageViewHolder = new ImageViewHolder(context);
		swipeBackLayout = (SwipeBackLayout)View.inflate(context, R.layout.v_menu_left, null);
		
		v = swipeBackLayout.findViewById(R.id.menu_right);
		
		// A right-to-left swipe closes the menu by showing the content. The opposite direction is
		// ignored.
		swipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {
			
			@Override
			public void onSwipeFromRightToLeft() {
				activity.showContent();
			}
			
			@Override
			public void onSwipeFromLeftToRight() {
			}
		});
		
		initUI();
	}
	
	private void initUI(){
		v.findViewById(R.id.unlogin_sina).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WeiboHelper.reqAccessToken(activity, new WeiboHelper.RequestTokenListener() {

					@Override
					public void onFailed() {
						RecipeCommon.showToast(activity, "绑定失败", Toast.LENGTH_SHORT);
					}

					@Override
					public void onCompleted() {
						// Channel 1 marks a Weibo login. The id comes from SinaWeibo.userId, which
						// the token request fills.
						checkLogin(SinaWeibo.userId, 1);
					}
				});
			}
		});
		
		v.findViewById(R.id.unlogin_qq).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QQHelper.login(activity, new IUiListener() {
					
					@Override
					public void onError(UiError arg0) {
					}
					
					@Override
					public void onComplete(JSONObject arg0) {
						// Stores the QQ token and expiry before the server check. Errors and
						// cancels end silently, with no toast.
						QZone.saveToken(App.app, QQHelper.getOpenId(App.app), QQHelper.getAccessToken(App.app));
						QZone.saveExpiresin(App.app, QQHelper.getExpiresin(App.app));
						
						checkLogin(QQHelper.getOpenId(activity), 2);
					}
					
					@Override
					public void onCancel() {
					}
				});
			}
		});

		v.findViewById(R.id.unlogin_cyveren).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			}
		});
		
		v.findViewById(R.id.haslogin_favor_count).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyFavoritesActivity.class);
				activity.startActivity(intent);
			}
		});
		
		// Both settings entries use startActivityForResult so that onActivityResult can react to
		// REQUEST_CODE_SHOW_HOME.
		v.findViewById(R.id.unlogin_setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SettingActivity.class);
				activity.startActivityForResult(intent,REQUEST_CODE_SHOW_HOME);
			}
		});
		
		v.findViewById(R.id.haslogin_setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SettingActivity.class);
				activity.startActivityForResult(intent,REQUEST_CODE_SHOW_HOME);
			}
		});
		
		v.findViewById(R.id.haslogin_recommend_apps).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, RecommendAppsActivity.class);
				activity.startActivity(intent);
			}
		});
		
		v.findViewById(R.id.unlogin_recommend_apps).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, RecommendAppsActivity.class);
				activity.startActivity(intent);
			}
		});
		
		updateView();
	}
	
	/**
	 * With no cover URL a bundled background is shown. Otherwise the image is requested at half
	 * the menu size and blurred with radius 12. For example, a 1080x1920 screen with a 200-pixel
	 * offset gives w 880 and h 1920, so the request is 440x960.
	 */
	private void setUserCover() {
		final ImageView userCover = (ImageView) v.findViewById(R.id.haslogin_cover_image);

		Logger.e("Set User Cover : " + UserInfo.getInstance(context).userCover);
		if (Tools.isEmptyString(UserInfo.getInstance(context).userCover)) {
			userCover.setImageResource(R.drawable.left_window_bg);
		} else {
			ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			manager.getMemoryClass();

			final int w = Device.getInstance(activity).getDisplayMetrics().widthPixels
			        - activity.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
			final int h = Device.getInstance(activity).getDisplayMetrics().heightPixels;

			ImageCacheProtocol p = new ImageCacheProtocol(context, UserInfo.getInstance(context).userCover, w / 2, h / 2);
			p.startTrans(new ImageCacheProtocol.Reciever() {
				
				@Override
				public boolean receiving() {
					return true;
				}
				
				@Override
				public void onRecieve(String url, BitmapDrawable bitmap) {
					// Errors are caught as well, so a failure while blurring leaves the previous
					// cover in place.
					try{
						Bitmap bitmapForBlur = Blur.fastblur(context, bitmap.getBitmap(),12);
						userCover.setImageBitmap(bitmapForBlur);
					}catch(Exception e){
						Logger.w(e);
					}catch(Error e){
                    }
				}
				
				@Override
				public void onProgress(String url, int progress) {
				}
				
				@Override
				public void onException(String url, Exception e) {
				}
			});
		}
	}

	/**
	 * Called from initUI and after a successful login. It is public so the host can refresh the
	 * menu when login state changes elsewhere.
	 */
	public void updateView() {
		Logger.e("Why Call Me So Many !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (UserInfo.getInstance(activity).hasLogin()) {
			v.findViewById(R.id.menu_right_haslogin).setVisibility(View.VISIBLE);
			v.findViewById(R.id.menu_right_unlogin).setVisibility(View.GONE);

			ImageView userPhoto = (ImageView) v.findViewById(R.id.user_photo_big);

			if (!Tools.isEmptyString(UserInfo.getInstance(context).userPhoto)) {
				Logger.e("Request UserInfo.getInstance(context).userPhoto) : " + UserInfo.getInstance(context).userPhoto);
				// ImageViewHolder shows the default large photo while the remote one loads.
				imageViewHolder.request(userPhoto, R.drawable.default_user_photo_large,
				        UserInfo.getInstance(context).userPhoto);
			} else {
				userPhoto.setImageResource(R.drawable.default_user_photo_large);
			}

			UserPhotoHelper.setVerifiedMarkBig(v.findViewById(R.id.haslogin_user_photo), UserInfo.getInstance(context).verified);
			// Re-registered on every call. The user id is read at click time, so it reflects the
			// latest login.
			userPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.onUserClick(UserInfo.getInstance(context).userid);
				}
			});

			setUserCover();
		} else {
			v.findViewById(R.id.menu_right_unlogin).setVisibility(View.VISIBLE);
			v.findViewById(R.id.menu_right_haslogin).setVisibility(View.GONE);
		}
	}

	private void checkLogin(final String auid, final int channel) {
		// The progress dialog is posted through handler so it runs on the handler's thread,
		// whichever thread the auth callback used.
		handler.post(new Runnable() {
			@Override
			public void run() {
				RecipeCommon.showProgress(activity, "提示", "授权成功，正在登录。", false);
			}
		});

		// The earlier check is cancelled and dropped, so only the newest request is tracked in
		// checkHasBindingProtocol.
		if (checkHasBindingProtocol != null) {
			checkHasBindingProtocol.cancel();
			checkHasBindingProtocol = null;
		}
		checkHasBindingProtocol = WebAPI.checkHasBinding(activity, auid, "" + channel);
		checkHasBindingProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
			@Override
			public void onResult(final Bean bean) {
				UserLoginBean ulb = (UserLoginBean) bean;
				LoginModel loginModel = new LoginModel(activity);
				// The login is saved before any UI work is posted. The broadcast below is sent
				// even if the activity is already destroyed.
				loginModel.save(ulb);
				handler.post(new Runnable() {
					public void run() {
						activity.sendBroadcast(new Intent("com.cyveren.recipe.Intent.USER_LOG_IN"));
						if (!activity.isDestory()) {
							try {
								RecipeCommon.dismissProgress();
								RecipeCommon.showToast(activity, "登录成功", Toast.LENGTH_SHORT);
								activity.getUserInfo();
								updateView();
							} catch (Exception ex) {
								Logger.w(ex);
							}
						}
					}
				});

			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					public void run() {
						try {
							RecipeCommon.dismissProgress();
							// IOException shows a network toast. WebAPIException opens the binding
							// screen, passing auid and channel so the account can be linked. Any
							// other exception shows a failure toast.
							if (e instanceof IOException) {
								RecipeCommon.showToast(activity, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
							} else if (e instanceof WebAPIException) {
								Intent intent = new Intent(activity, BindCyverenEmailActivity.class);
								intent.putExtra("login_auid", auid);
								intent.putExtra("login_channel", "" + channel);
								activity.startActivity(intent);
							} else {
								RecipeCommon.showToast(activity, "授权失败", Toast.LENGTH_SHORT);
							}
						} catch (Exception ex) {
							Logger.w(ex);
						}
					}
				});
			}
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to Weibo first, whatever its request code, so that a pending
		// authorisation can finish.
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SHOW_HOME){
			activity.showContent();
		}
	}
	
	public View getView(){
		return swipeBackLayout;
	}
}
