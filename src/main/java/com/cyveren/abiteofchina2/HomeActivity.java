/*
 * The home screen hosts four tab fragments in one container, with a sliding left menu behind it.
 * Every SlidingActivityBase call is passed on to mHelper. onCreate builds the menu, the fragments
 * and the tab bar, and reads the start tab and any "goto" request from the launch intent. The
 * first onResume shows the chosen fragment and checks for a cached duid broadcast after 500 ms.
 * Fifteen seconds later it runs initEnv, which registers a receiver, starts a service and sends
 * the login, notification and sharing-text requests. Network callbacks reach the UI through the
 * shared handler, and currIndex and broadcast hold state between these steps.
 */
package com.cyveren.abiteofchina2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.abiteofchina2.fragment.AcitivitiesFragmet;
import com.cyveren.abiteofchina2.fragment.BaseFragment;
import com.cyveren.abiteofchina2.fragment.HomeFragment;
import com.cyveren.abiteofchina2.fragment.IngredientsFragment;
import com.cyveren.abiteofchina2.fragment.RecipesFragment;
import com.cyveren.bean.BroadcastBean;
import com.cyveren.bean.UserAppBasicBean;
import com.cyveren.bean.UserLoginBean;
import com.cyveren.common.AnalyticsHelper;
import com.cyveren.common.BindAppDownload;
import com.cyveren.common.CyverenUpgradeManager;
import com.cyveren.common.GetAllApps;
import com.cyveren.common.RecipeCommon;
import com.cyveren.common.Tool;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.CalendarHelper;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.SharingTexts;
import com.cyveren.recipe.bean.UploadUserCoverBean;
import com.cyveren.recipe.widget.HomeLeftMenu;
import com.cyveren.recipe.widget.TabBar;
import com.cyveren.repository.AppBroadcastRespository;
import com.cyveren.repository.CacheRepository;
import com.cyveren.repository.RecipeRespository;
import com.cyveren.slidingmenu.SlidingActivityBase;
import com.cyveren.slidingmenu.SlidingActivityHelper;
import com.cyveren.slidingmenu.SlidingMenu;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import java.util.Calendar;
import java.util.List;

public class HomeActivity extends BaseActivity implements SlidingActivityBase {

	private ImageView headCoverImage;

	private TabBar tabBar;

	private HomeLeftMenu leftMenu;

	/**
	 * Index i here matches tab index i and the argument of onClickLeftMenu. showFragment finds
	 * each fragment in the manager by the simple name of its class.
	 */
	private BaseFragment[] fragments = new BaseFragment[4];;

	/**
	 * This must exist before any setContentView call, because the overridden setContentView
	 * registers the view with it; onCreate creates it before the layout is set.
	 */
	private SlidingActivityHelper mHelper;

	/**
	 * Reads an Integer tag from the clicked view: tags 0 and 1 log a search event and open keyword
	 * search, and any other tag does nothing.
	 */
	private View.OnClickListener titleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			if (index == 0 || index == 1) {
				Analytics.onEvent(getApplicationContext(), Analytics.TYPE_HOME_SEARCH, 0, 1, 1, 0, null);
				Intent i = new Intent(HomeActivity.this, RecipeListActivity.class);
				i.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_KEYWORD);
				startActivity(i);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.isRunning = true;
		super.onCreate(savedInstanceState);
		// The helper is created and started before setContentView, since every setContentView
		// overload ends in mHelper.registerAboveContentView.
		mHelper = new SlidingActivityHelper(this);
		mHelper.onCreate(savedInstanceState);
		setContentView(R.layout.a_home);
		// leftMenu must be built first, because getLeftView returns its view as the behind
		// content.
		leftMenu = new HomeLeftMenu(this);
		setBehindContentView(getLeftView());

		fragments[0] = new HomeFragment();
		fragments[1] = new RecipesFragment();
		fragments[2] = new IngredientsFragment();
		fragments[3] = new AcitivitiesFragmet();

		// customize the SlidingMenu
		sm = getSlidingMenu();
		// Shadow width and behind offset come from dimension resources, so the menu leaves part of
		// the content visible when open.
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setMode(0);
		sm.setTouchModeAbove(1);

		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
			}
		});
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
			}
		});

		findViewById(R.id.home_open_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		// Does the same as tags 0 and 1 of titleOnClickListener: logs a search event and opens
		// keyword search.
		findViewById(R.id.home_open_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.onEvent(getApplicationContext(), Analytics.TYPE_HOME_SEARCH, 0, 1, 1, 0, null);
				Intent i = new Intent(HomeActivity.this, RecipeListActivity.class);
				i.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_KEYWORD);
				startActivity(i);
			}
		});

		tabBar = (TabBar) findViewById(R.id.tab_bar);
		// Each button logs its own number and shows the fragment one below it: found 1→0, recipe
		// 2→1, dish 3→2, activity 4→3.
		tabBar.setOnTabBarButtonClickListener(new TabBar.OnTabBarButtonClickListener() {

			@Override
			public void onRecipeButtonClick() {
				Analytics.onEvent(getApplicationContext(), Analytics.TYPE_HOME_TABBAR, 0, 2, 1, 0, null);
				onClickLeftMenu(1);
			}

			@Override
			public void onFoundButtonClick() {
				Analytics.onEvent(getApplicationContext(), Analytics.TYPE_HOME_TABBAR, 0, 1, 1, 0, null);
				onClickLeftMenu(0);
			}

			@Override
			public void onDishButtonClick() {
				Analytics.onEvent(getApplicationContext(), Analytics.TYPE_HOME_TABBAR, 0, 3, 1, 0, null);
				onClickLeftMenu(2);
			}

			@Override
			public void onActivityButtonClick() {
				Analytics.onEvent(getApplicationContext(), Analytics.TYPE_HOME_TABBAR, 0, 4, 1, 0, null);
				onClickLeftMenu(3);
			}
		});

		// The cover image lives in the left menu's view, not the activity layout;
		// refreshCoverImage loads into it.
		headCoverImage = (ImageView) leftMenu.getView().findViewById(R.id.haslogin_cover_image);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("tab_bar_index")) {
					// Only currIndex is set here; the fragment itself is shown by the first
					// onResume.
					currIndex = bundle.getInt("tab_bar_index");
				}

				// A "goto" request forwards the whole bundle to RecipeActivity, marked as coming
				// from a push.
				if (bundle.containsKey("goto")) {
					Intent i = new Intent(getApplicationContext(), RecipeActivity.class);
					i.putExtras(bundle);
					i.putExtra("analytics_source", AnalyticsHelper.RECIPE_DETAIL_SOURCE_TYPE_PUSH);
					startActivity(i);

					// Clearing the extras means a later read of this intent no longer finds "goto"
					// or "tab_bar_index", so the forward does not happen twice.
					bundle.clear();
					intent.replaceExtras(bundle);
				}
			}
		}
	}

	protected void onClipPhotoFinished(String path) {

	}

	@Override
	protected void onRefreshRightMenu() {
		if (leftMenu != null) {
			leftMenu.updateView();
		}
	}

	@Override
	protected void onGetPicture(String path) {
		// The clipped result comes back under request code 9802 and is written to tempClipPath.
		Intent i = new Intent(this, ClipPhotoActivity.class);
		i.putExtra("clip_photo_in_path", path);
		i.putExtra("clip_photo_out_path", tempClipPath);
		startActivityForResult(i, 9802);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// On the first start the menu is not refreshed, since isFirst stays true until the first
		// onResume; every later start refreshes it.
		if (!isFirst) {
			leftMenu.updateView();
		}
	}

	/**
	 * Cleared by the first onResume; it gates the one-time startup work and the onStart refresh.
	 */
	private boolean isFirst = true;

	/**
	 * Created while the activity is constructed, so its posts run on the main thread; background
	 * threads and network callbacks use it to touch views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * The push receiver that initEnv registered goes with the screen.
	 */
	@Override
	public void free() {
		super.free();
		// bootBroadcastPush stays null until initEnv runs, 15 seconds after the first resume, so a
		// screen left earlier has nothing to unregister.
		if (bootBroadcastPush != null) {
			unregisterReceiver(bootBroadcastPush);
		}
	}

	private SlidingMenu sm;
	/**
	 * Defaults to 0, the home tab, unless the launch intent carries "tab_bar_index".
	 */
	private int currIndex = 0;
	private Intent loopIntentPush;
	private BootBroadcastPush bootBroadcastPush;

	@Override
	public boolean isBlockFlingFinish() {
		return true;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate(savedInstanceState);
	}

	/**
	 * If the activity's own content has no view with this id, the lookup falls back to the
	 * helper's own search.
	 */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null)
			return mHelper.findViewById(id);
		return v;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mHelper.onSaveInstanceState(outState);
	}

	/**
	 * Controls whether the ActionBar slides along with the above view.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		mHelper.setSlidingActionBarEnabled(b);
	}

	/**
	 * All three overloads end in the last one, so every above view is registered with mHelper.
	 */
	@Override
	public void setContentView(int id) {
		setContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		mHelper.registerAboveContentView(v, params);
	}

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The behind view goes only to mHelper and never to the activity's content.
	 */
	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		mHelper.setBehindContentView(v, params);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mHelper.getSlidingMenu();
	}

	@Override
	public void toggle() {
		mHelper.toggle();
	}

	@Override
	public void showContent() {
		mHelper.showContent();
	}

	@Override
	public void showMenu() {
		mHelper.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mHelper.showSecondaryMenu();
	}

	private View getLeftView() {
		return leftMenu.getView();
	}

	/**
	 * A new index switches fragments. The current index calls showTop on that fragment instead: on
	 * tab 1, tapping recipe calls fragments[1].showTop(), and tapping dish sets currIndex to 2 and
	 * shows fragment 2. Either way showContent closes the menu.
	 */
	public void onClickLeftMenu(int index) {
		if (currIndex != index) {
			currIndex = index;
			showFragment(currIndex);
		} else {
			fragments[currIndex].showTop();
		}

		showContent();
	}

	/**
	 * Success caches the server texts. On failure, the bundled "SharingTexts" asset is parsed and
	 * cached, but only when nothing is cached or the cache holds no texts. A parse error is logged
	 * and the object is still saved.
	 */
	private void getSharingTexts() {
		Protocol getSharingProtocol = WebAPI.getSharingText(App.app);
		getSharingProtocol.startTrans(new Protocol.OnJsonProtocolResult(SharingTexts.class) {
			@Override
			public void onResult(Bean result) {
				CacheRepository.getInstance(App.app).saveSharingText((SharingTexts) result);
			}

			@Override
			public void onException(Exception exception) {
				SharingTexts sharingTexts = CacheRepository.getInstance(App.app).getSharingText();
				if (sharingTexts == null || (sharingTexts != null && sharingTexts.sharing_texts.size() == 0)) {
					sharingTexts = new SharingTexts();
					String json = RecipeCommon.getAssetsText(App.app, "SharingTexts");
					try {
						sharingTexts.parse(json);
					} catch (Exception e) {
						Logger.w(e);
					}
					CacheRepository.getInstance(App.app).saveSharingText(sharingTexts);

				}
			}
		});

	}

	/**
	 * The target fragment is added under its class-name tag if the manager lacks it, then shown,
	 * and every other fragment that exists is hidden. commitAllowingStateLoss lets this commit
	 * even after state has been saved.
	 */
	public void showFragment(final int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
					fragments[i].getClass().getSimpleName());
			if (i == index) {
				if (f == null) {
					f = fragments[i];
					transaction.add(R.id.home_fragment_container, f, f.getClass().getSimpleName());
				}
				transaction.show(f);
			} else {
				if (f != null) {
					transaction.hide(f);
				}
			}
		}

		try {
			transaction.commitAllowingStateLoss();
			// An index outside 0–3 throws here and the catch logs it. The posted runnable still
			// calls setFocus and leaves the title unchanged.
			fragments[index].show();
		} catch (Exception e) {
			Logger.w(e);
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				tabBar.setFocus(index);

				TextView textView = (TextView) findViewById(R.id.home_title_text);
				// Only tab 0 shows the logo next to its title; tabs 1–3 hide the logo and show
				// their own title.
				if (index == 0) {
					findViewById(R.id.home_title_logo).setVisibility(View.VISIBLE);
					textView.setText("舌尖上的中国");
					textView.setVisibility(View.VISIBLE);
				} else if (index == 1) {
					findViewById(R.id.home_title_logo).setVisibility(View.GONE);
					textView.setText("菜谱");
					textView.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
				} else if (index == 2) {
					findViewById(R.id.home_title_logo).setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
					textView.setText("食材");
					textView.setBackgroundColor(0x00000000);
				} else if (index == 3) {
					findViewById(R.id.home_title_logo).setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
					textView.setText("活动");
					textView.setBackgroundColor(0x00000000);
				}
			}
		});

	}

	/**
	 * The receiver listens for boot, configuration, signal, Wi-Fi, connectivity and
	 * background-data changes. If registration fails it is logged and startup goes on. The
	 * service, login, notification, sharing-text, user-info, download and app-list steps then
	 * start in order.
	 */
	private void initEnv() {
		// Service
		loopIntentPush = new Intent(applicationContext, LoopServicePush.class);

		// Broadcast
		bootBroadcastPush = new BootBroadcastPush();
		IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
		intentFilter2.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter2.addAction("android.intent.action.SIG_STR");
		intentFilter2.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter2.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		try {
			registerReceiver(bootBroadcastPush, intentFilter2);
		} catch (Exception e) {
			Logger.w(e);
		}

		startService(loopIntentPush);

		// 获取是否需要登录
		getAppBasic();

		// Re-login is only tried for a user who is already logged in, and checkNeedLogin itself
		// acts only when the stored sign is empty.
		if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
			checkNeedLogin();
		}

		// 获取系统通知
		requestBroadcast();

		getSharingTexts();

		getUserInfo();

		BindAppDownload.getInstance(getApplicationContext()).checkDownload(this);

		(new GetAllApps()).submit(applicationContext);
	}

	/**
	 * Set by requestBroadcast and read by showSystemNotification and its dialog buttons.
	 */
	private BroadcastBean broadcast;

	private void requestBroadcast() {
		Protocol getBroadcast = WebAPI.getSystemNotification(applicationContext);
		getBroadcast.startTrans(new Protocol.OnJsonProtocolResult(BroadcastBean.class) {
			@Override
			public void onResult(Bean result) {
				Calendar today = Calendar.getInstance();
				// Stores today's formatted date under "last_request_broadcast_time" on every
				// successful reply.
				SharePersistent.getInstance().savePerference(applicationContext, "last_request_broadcast_time",
						CalendarHelper.getCalendarFormatString(today));
				broadcast = (BroadcastBean) result;

				// A stored copy with the same id replaces the server's, so its saved isConfirmed
				// flag is the one that counts.
				BroadcastBean localBroadcast = AppBroadcastRespository.getInstance(applicationContext).get(
						broadcast.id);
				if (localBroadcast != null) {
					broadcast = localBroadcast;
				}

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showSystemNotification();
					}
				}, 1000);
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
			}
		});
	}

	/**
	 * Nothing is shown when notices are hidden or the content is empty. Types 1 and 5 are also
	 * skipped when the app named by remark is installed.
	 */
	private void showSystemNotification() {
		if (App.hideUpdateNotice || Tools.isEmptyString(broadcast.content)) {
			return;
		}
		if (broadcast.type == 1 || broadcast.type == 5) {
			if (Tool.hasAppInstalled(applicationContext, broadcast.remark)) {
				return;
			}
		}

		// Confirming marks the broadcast confirmed and stores it. Type 1 then opens content as a
		// URI, and any exception, such as no app for the URI, is dropped.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					broadcast.isConfirmed = true;
					AppBroadcastRespository.getInstance(applicationContext).saveBroadcast(broadcast);

					if (broadcast.type == 0) {

					} else if (broadcast.type == 1) {
						Uri uri = Uri.parse(broadcast.content);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				} catch (Exception e) {
				}
			}
		};

		DialogInterface.OnClickListener canceListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the broadcast only when no copy with its id exists yet, so an existing
				// copy is kept as it is.
				if (!AppBroadcastRespository.getInstance(applicationContext).containsBroadcast(broadcast.id)) {
					AppBroadcastRespository.getInstance(applicationContext).saveBroadcast(broadcast);
				}
			}
		};

		BroadcastBean localBroadcast = AppBroadcastRespository.getInstance(applicationContext).get(broadcast.id);
		// For a stored broadcast, obliged 0 never shows again and obliged 1 stops once confirmed.
		// Obliged 2, or any other value, falls through and shows every time.
		if (localBroadcast != null) {
			if (localBroadcast.obliged == 0) {
				return;
			} else if (localBroadcast.obliged == 1) {
				if (localBroadcast.isConfirmed) {
					return;
				}
			} else if (localBroadcast.obliged == 2) {

			}

		}

		// Type 6 opens the upgrade dialog with text, content and remark; every other type gets a
		// plain dialog with the server's button labels.
		if (broadcast.type == 6) {
			CyverenUpgradeManager.getInstance(activityContext).showDownloadDialog(broadcast.text, broadcast.content,
					broadcast.remark);
		} else {
			RecipeCommon.builder(activityContext).setTitle("提示").setMessage(broadcast.text)
					.setNegativeButton(broadcast.cancel, canceListener)
					.setPositiveButton(broadcast.confirm, onClickListener).show();
		}
	}

	private void getAppBasic() {
		Protocol getAppBasic = WebAPI.getAppBasic(getApplicationContext(),
				UserInfo.getInstance(getApplicationContext()).userid, UserInfo.getInstance(getApplicationContext()).sign);
		getAppBasic.startTrans(new Protocol.OnJsonProtocolResult(UserAppBasicBean.class) {

			@Override
			public void onResult(Bean result) {
				UserAppBasicBean bean = (UserAppBasicBean) result;
				// An invalid sign for a logged-in user logs the user out on the main thread. A
				// toast says the password was changed recently and asks the user to log in again,
				// then login opens with CLEAR_TOP. Request failures are ignored.
				if (!bean.sign.validate && UserInfo.getInstance(applicationContext).hasLogin()) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							onQuitClick();
							RecipeCommon.showToast(activityContext, "您近期修改过密码，请重新登录。", Toast.LENGTH_LONG);
							Intent i = new Intent(getApplicationContext(), LoginActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});
				}
			}

			@Override
			public void onException(Exception exception) {
			}
		});
	}

	private void checkNeedLogin() {
		// Runs only when no sign is stored. Empty credentials are sent as "0", and the version has
		// its dots removed: "2.1.0" becomes "210".
		if (Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).sign)) {
			String ver = RecipeCommon.getAppVersionName(applicationContext).replace(".", "");
			String email = UserInfo.getInstance(getApplicationContext()).email;
			String password = UserInfo.getInstance(getApplicationContext()).password;
			String userId = UserInfo.getInstance(getApplicationContext()).userid;
			String mobile = UserInfo.getInstance(applicationContext).mobile;
			if (Tools.isEmptyString(email)) {
				email = "0";
			}
			if (Tools.isEmptyString(password)) {
				password = "0";
			}
			if (Tools.isEmptyString(userId)) {
				userId = "0";
			}
			if (Tools.isEmptyString(mobile)) {
				mobile = "0";
			}
			Protocol p = CyverenWebAPI.getLogin(getApplicationContext(), email, mobile, password, userId, ver,
					android.os.Build.MODEL, android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE,
					Device.getInstance(getApplicationContext()).getTelephonyManager().getDeviceId());
			p.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
				@Override
				public void onResult(Bean result) {
					UserLoginBean bean = (UserLoginBean) result;
					// A non-empty new sign is saved, then getAppBasic runs again; an empty one
					// leaves the stored sign as it was.
					if (!Tools.isEmptyString(bean.sign)) {
						UserInfo.getInstance(getApplicationContext()).sign = bean.sign;
						UserInfo.getInstance(getApplicationContext()).save();
					}
					getAppBasic();
				}

				@Override
				public void onException(Exception e) {
					Logger.w(e);
				}
			});
		}
	}

	/**
	 * Holds the upload in flight, so a newer refreshCoverImage call can cancel it.
	 */
	private Protocol refreshUserCoverProtocol;

	private void showUpdateDuid(BroadcastBean broadcast) {
		// The cached broadcast is removed before the dialog is built, so the dialog appears once.
		CacheRepository.getInstance(applicationContext).removeDuidBroadcast();
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button, labelled broadcast.confirm, fetches favourites with
				// arguments 0 and 10. The result replaces the local list, so an empty list leaves
				// no favourites.
				Protocol p = WebAPI.getFavorRecipesIMEIAndMac(applicationContext, 0, 10);

				p.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
					@Override
					public void onException(Exception e) {
						Logger.w(e);
					}

					@Override
					public void onResult(Bean result) {
						RecipeRespository.getInstance(applicationContext).removeAll();
						List<RecipeList.Recipe> recipes = ((RecipeList) result).recipes;
						for (RecipeList.Recipe r : recipes) {
							RecipeRespository.getInstance(applicationContext).saveFavoriteRecipe(applicationContext, r);
						}
					}
				});
			}
		};
		RecipeCommon.builder(activityContext).setTitle("提示").setCancelable(false).setMessage(broadcast.text)
				.setNegativeButton(broadcast.confirm, onClickListener)
				.setPositiveButton(broadcast.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button, labelled broadcast.cancel, sends getUpdateDuid and
						// ignores its result.
						Protocol p = WebAPI.getUpdateDuid(applicationContext);
						p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
							@Override
							public void onResult(Bean result) {
							}

							@Override
							public void onException(Exception e) {
								Logger.w(e);
							}
						});
					}
				}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs only on the first resume. A new thread shows currIndex's fragment and queues the
		// duid check for 500 ms later. Another thread sleeps 15 seconds and then runs initEnv; an
		// interrupt only prints the trace, and initEnv still runs.
		if (isFirst) {
			isFirst = false;
			new Thread() {
				@Override
				public void run() {
					showFragment(currIndex);

					handler.postDelayed(new Runnable() {
						public void run() {
							BroadcastBean broadcastBean = CacheRepository.getInstance(applicationContext)
									.getBroadcastBean();
							if (broadcastBean != null) {
								showUpdateDuid(broadcastBean);
							}
						}
					}, 500);

					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(15 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							initEnv();
						}
					}.start();
				}
			}.start();
		}
	}

	/**
	 * Shows progress and replaces any earlier upload with this one. Success stores the new cover
	 * in UserInfo. On either outcome, if the screen is still alive, the local file goes into the
	 * cover image, the progress closes and a toast reports the result.
	 */
	protected void refreshCoverImage(final String path) {
		RecipeCommon.showProgress(activityContext, false);
		if (refreshUserCoverProtocol != null) {
			refreshUserCoverProtocol.cancel();
			refreshUserCoverProtocol = null;
		}
		refreshUserCoverProtocol = WebAPI.editUserCover(applicationContext, path);
		refreshUserCoverProtocol.startTrans(new Protocol.OnJsonProtocolResult(UploadUserCoverBean.class) {

			@Override
			public void onResult(Bean result) {
				UploadUserCoverBean coverBean = (UploadUserCoverBean) result;
				UserInfo.getInstance(applicationContext).userCover = coverBean.user_cover;
				UserInfo.getInstance(applicationContext).save();
				// On success the destroyed check comes before posting; on failure it runs inside
				// the posted runnable.
				if (!isDestory()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								imageViewHolder.request(headCoverImage, R.drawable.image_default_color, path);
								RecipeCommon.dismissProgress();
								Toast.makeText(applicationContext, "封面设置成功", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					});
				}
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isDestory()) {
							try {
								RecipeCommon.dismissProgress();
								imageViewHolder.request(headCoverImage, R.drawable.image_default_color, path);
								Toast.makeText(applicationContext, "修改封面失败", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Logger.w(e);
							}
						}
					}
				});
			}
		});
	}
}
