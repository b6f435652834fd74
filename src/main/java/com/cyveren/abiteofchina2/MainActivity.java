/*
 * Runs a full-screen splash screen and then opens either the guide or the home screen. onCreate
 * does the startup work: it starts analytics, schedules handler message 0 for two seconds later,
 * sends a one-time activation request, fetches the ad config, and on a first launch over Wi-Fi
 * picks one bound app. Message 0 checks whether the splash ad stored at that moment is valid and
 * its image is already cached. If so it plays an animation chain on the ad view and delays message
 * 1 by the ad's duration; otherwise it sends message 1 at once. Message 1 records the launch under
 * the "guide_"+versionCode key and switches activities.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.cyveren.bean.ActiveBean;
import com.cyveren.bean.AdsBean;
import com.cyveren.bean.BindAppBeanList;
import com.cyveren.common.BindAppDownload;
import com.cyveren.common.RecipeCommon;
import com.cyveren.common.SystemSetting;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.repository.ADRespository;
import com.cyveren.repository.ActiveRespository;
import com.cyveren.repository.CacheRepository;
import com.cyveren.webapi.bean.Bean;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity {

	/**
	 * True when nothing is stored yet under "guide_"+versionCode; nextActivity reads it to choose
	 * the guide or home.
	 */
	private boolean first ;
	private int versionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setSwipeBackEnable(false);
		setContentView(R.layout.a_start);
		logo = (ImageView)findViewById(R.id.cyveren_logo);
		ad=(ImageView)findViewById(R.id.ad_logo);
		MobclickAgent.onError(activityContext);
		StatService.trackCustomEvent(this, "onCreate", "");

		try {
			StatService.startStatService(this, null, "1.0.0");
		} catch (MtaSDkException e1) {
			Logger.w(e1);
		}
		// Message 0 drives the splash flow. It is handled on the main thread only after onCreate
		// returns, so the first flag below is already set when nextActivity reads it.
		handler.sendEmptyMessageDelayed(0,2000);

		first = Tools.isEmptyString(SharePersistent.getInstance().getPerference(applicationContext, "guide_"+versionCode));
		if(first){
			SystemSetting.getInstance(getApplicationContext()).setHasNewVersion(false);
			if(RecipeCommon.isWifi(getApplicationContext())){
				WebAPI.getBindApps(getApplicationContext()).startTrans(new Protocol.OnJsonProtocolResult(BindAppBeanList.class) {
					public void onResult(Bean bean) {
						BindAppBeanList apps = (BindAppBeanList)bean;
						// Registers only the first bound app that is not installed; an empty list
						// registers nothing.
						for(int i=0;i<apps.apps.size();++i){
							BindAppBeanList.BindApp app = apps.apps.get(i);
							if(!RecipeCommon.hasAppInstalled(getApplicationContext(),app.package_name)){
								BindAppDownload.getInstance(getApplicationContext()).setBindBean(app);
								break;
							}
						}
					}
					public void onException(Exception e) {
					}
				});
			}
		}

		sendActive();

		WebAPI.getAd(applicationContext).startTrans(new Protocol.OnJsonProtocolResult(AdsBean.class) {

			@Override
			public void onResult(Bean bean) {
				AdsBean ads = (AdsBean) bean;
				// The splash is saved and its image prefetched so a later showAd finds it in the
				// image cache. The carousel ads are stored whether or not a splash exists.
				if(ads.splash!=null){
					ADRespository.getInstance(applicationContext).saveSplash(ads.splash);
					if(!Tools.isEmptyString(ads.splash.image_url)){
						new ImageCacheProtocol(applicationContext, ads.splash.image_url).startTrans(null);
					}
				}
				
				ADRespository.getInstance(applicationContext).setCarouselAds(ads);
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Drops any pending message 0 or 1 so a destroyed splash does not start the next activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void sendActive(){
		try{
			// Sends nothing if an "active_sn" is stored or the repository reports the device as
			// activated. Any exception, such as from reading the device id, is logged rather than
			// thrown.
			if(Tools.isEmptyString(SharePersistent.getInstance().getPerference(this, "active_sn"))){
				ActiveRespository repository = ActiveRespository.getInstance(applicationContext);
				if(!repository.hasActived()){
					String ver = RecipeCommon.getAppVersionName(applicationContext);
					// Strips the dots from the version name, e.g. "2.1.0" becomes "210"; the OS
					// field is sent as "SDK_INT,RELEASE", e.g. "19,4.4.2".
					String version = ver.replace(".", "");
					String imei = Device.getInstance(this).getTelephonyManager().getDeviceId();
					WebAPI.getActive(getApplicationContext(), version, Build.MODEL, Build.VERSION.SDK_INT+","+Build.VERSION.RELEASE, imei).startTrans(new Protocol.OnJsonProtocolResult(ActiveBean.class) {

						@Override
						public void onResult(Bean bean) {
							SharePersistent.getInstance().savePerference(getBaseContext(), "active_sn", ((ActiveBean)bean).sn);
							ActiveRespository.getInstance(applicationContext).setActive();
							ActiveBean activeBean=(ActiveBean)bean;
							// Only a broadcast of type 7 is kept in the cache repository.
							if(activeBean.broadcast!=null&&activeBean.broadcast.type==7){
								CacheRepository.getInstance(applicationContext).saveUpdateDuidBroadcast(activeBean.broadcast);
							}
						}

						@Override
						public void onException(Exception e) {
							Logger.w(e);
						}
					});
				}
			}
		}catch (Exception e) {
			Logger.w(e);
		}
	}

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){
				if(!showAd()){
					handler.sendEmptyMessage(1);
				}else{
					animation();
					// The ad duration is in seconds, e.g. 5 gives 5000 ms; a zero duration falls
					// back to 2000 ms.
					handler.sendEmptyMessageDelayed(1, (splashAd!=null&&splashAd.duration!=0)?1000*splashAd.duration:2000);
				}
			}else if(msg.what==1){
				nextActivity();
			}
		};
	};

	/**
	 * Loaded lazily from the repository on the first showAd call and reused afterwards.
	 */
	private AdsBean.AdBean splashAd;
	
	/**
	 * Returns true only when the ad is unexpired, effective, not exceeded and already cached. In
	 * that case the bitmap is applied on the main thread, and an impression is logged only if it
	 * is non-null. An uncached image is downloaded for a later launch and false is returned; an ad
	 * failing the checks clears the stored ad data.
	 */
	private boolean showAd() {
		boolean show = false;
		if(splashAd==null){
			splashAd=ADRespository.getInstance(applicationContext).getSplash();
		}
		if(splashAd!=null){
			if(!splashAd.isExpire()&&splashAd.isEffect()&&!splashAd.isExceed()){
				final ImageCacheProtocol imgP = new ImageCacheProtocol(applicationContext, splashAd.image_url);
				if(ImageCacheProtocol.contains(getApplicationContext(), splashAd.image_url)){
					imgP.startTrans(new ImageCacheProtocol.Reciever() {

						@Override
						public void onRecieve(String u, final BitmapDrawable splashBitmap) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(splashBitmap!=null){
										ad.setBackgroundDrawable(splashBitmap);
										Analytics.onEvent(getApplicationContext(), Analytics.TYPE_AD, splashAd.id, 0, 1, 0, null);
									}
								}
							});

						}

						@Override
						public void onProgress(String u, int p) {
						}

						@Override
						public void onException(String u, Exception e) {
						}

						@Override
						public boolean receiving() {
							return false;
						}
					});
					show = true;
				}else{
					imgP.startTrans(null);
				}
			}else{
				ADRespository.getInstance(applicationContext).clear();
			}
		}
		return show;
	}

	private ImageView  logo,ad;
	private void animation(){
		//动态获取设备像素
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight=dm.heightPixels;
		// Drops in from one full screen height above and settles in 500 ms.
		animation1=new TranslateAnimation(0, 0, -screenHeight, 0);
		animation1.setDuration(500);
		animation1.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

		// Small bounce: lift by a sixth of the height (e.g. 320 px on a 1920 px screen);
		// animation5 then falls back with a bounce interpolator.
		animation2=new TranslateAnimation(0, 0, 0, -screenHeight/6);
		animation2.setDuration(100);
		animation2.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

		animation5=new TranslateAnimation(0, 0, -screenHeight/6, 0);
		animation5.setDuration(600);
		animation5.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator));

		// A zero-distance move used only as a 2000 ms hold before the exit slide.
		animation3=new TranslateAnimation(0, 0, 0,0);
		animation3.setDuration(2000);

		// Slides the ad up off screen. The whole chain lasts 500+100+600+2000+300 = 3500 ms.
		animation4=new TranslateAnimation(0, 0, 0, -screenHeight);
		animation4.setDuration(300);
		animation4.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
		// Listeners and fill flags are set after this call. The method runs on the main thread, so
		// the animation does not advance until it returns.
		ad.startAnimation(animation1);

		MainAnimationListener animationListener = new MainAnimationListener();
		animation1.setAnimationListener(animationListener);
		animation2.setAnimationListener(animationListener);
		animation3.setAnimationListener(animationListener);
		animation4.setAnimationListener(animationListener);
		animation5.setAnimationListener(animationListener);
		
		// FillAfter keeps the view at each step's end position, so the next step, which starts
		// from that offset, does not jump.
		animation1.setFillAfter(true);
		animation2.setFillAfter(true);
		animation3.setFillAfter(true);
		animation4.setFillAfter(true);
		animation5.setFillAfter(true);
	}
	private Animation animation1,animation2,animation3,animation4,animation5;
	private class MainAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationStart(Animation animation) {
		}

		// Chains the splash animations: 1 -> 2 -> 5 -> 3 -> 4
		@Override
		public void onAnimationEnd(Animation animation) {
			// Identifies the finished step through the view's current animation. Nothing follows
			// animation4, so the view stays off screen.
			if(ad.getAnimation()==animation1){
				ad.startAnimation(animation2);
			}else if(ad.getAnimation()==animation2){
				ad.startAnimation(animation5);
			}else if(ad.getAnimation()==animation5){
				ad.startAnimation(animation3);
			}else if(ad.getAnimation()==animation3){
				ad.startAnimation(animation4);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private void nextActivity(){
		// Saved before switching so later launches under the same key go straight to home.
		SharePersistent.getInstance().savePerference(applicationContext, "guide_"+versionCode, "first");
		try {
			// The first launch under this key shows the guide, whose last page goes on to home.
			Intent i = new Intent(this,first?GuideActivity.class:HomeActivity.class);
			startActivity(i);
		} catch (Exception e) {
			Logger.w(e);
		}
		// Finishing removes the splash from the back stack; the fade transition is applied to this
		// switch.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
