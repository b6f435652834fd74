/*
 * A banner view that rotates ad images from a background thread. onFinishInflate sizes the view,
 * wires the close button and starts a loop. For the recipe-list screen, the loop reloads the
 * carousel ads, posts showNext to the UI thread, then waits on a shared lock for the current ad's
 * duration. show records the screen and activity and notifies that lock to advance early; until it
 * is called, the loop loads no ads and the banner stays hidden. hiddenScreens is static: hiding
 * forever adds the screen there and ends the loop, and clear empties it.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.WebViewActivity;
import com.cyveren.bean.AdsBean;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.repository.ADRespository;

import java.util.ArrayList;
import java.util.HashSet;

public class AdWidget extends RelativeLayout {
	private ImageView adImage;
	public static final int AD_SHOW_SCREEN_RECIPE_LIST = 2;
	/**
	 * While hide is set, the loop keeps running but skips showNext. first stays true until the
	 * index passes the list's end once; during that pass, shown ads record a show count and ads
	 * whose isExceed is true are skipped.
	 */
	private boolean hide, first = true;
	private int screen, index;
	private AdsBean.AdBean currentAd;
	private boolean loop = true;
	private ArrayList<AdsBean.AdBean> adsBean;
	private Activity context;
	/**
	 * Static, so every widget's loop waits on this one monitor, and a notify from show wakes a
	 * single waiting thread.
	 */
	private static final Object LOCK_OBJECT = new Object();
	/**
	 * Survives across widget instances until clear() is called.
	 */
	private static HashSet<Integer> hiddenScreens = new HashSet<Integer>();

	public static void clear() {
		hiddenScreens.clear();
	}

	public AdWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdWidget(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int screenWidth = Device.getInstance(getContext()).getDisplayMetrics().widthPixels;
		// Keeps a 640:100 aspect ratio: a 1080-pixel width gives 1080 * 100 / 640 = 168.75,
		// truncated to 168.
		int h = (int) (screenWidth * 100 / 640f);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, h);
		this.setLayoutParams(lp);

		adImage = (ImageView) findViewById(R.id.ad_image);
		findViewById(R.id.delete_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.onEvent(getContext(), Analytics.TYPE_AD, currentAd.id, 2, 1, 0, "");
				// Hides only this display, without touching the screen set, so the loop keeps
				// ticking and the banner returns after show or onResume clears hide.
				hide(false);
				if (deleteListener != null) {
					deleteListener.onDeletel();
				}
			}
		});

		// Keeps a single rotation thread per widget.
		if (thread == null) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (loop) {
						if (screen == AD_SHOW_SCREEN_RECIPE_LIST) {
							// The repository call and setAds run on this background thread, and
							// setAds starts an image download for every ad.
							setAds(ADRespository.getInstance(context).getCarouselAds().carousel_list);
						}
						// showNext changes views, so it is posted to the UI thread.
						post(new Runnable() {

							@Override
							public void run() {
								if (!hide && !hiddenScreens.contains(screen)) {
									showNext();
								}
							}
						});
						try {
							long sleepTime = 10000;
							// An ad with duration 5 waits 5 * 1000 = 5000 ms; duration 0 or no
							// current ad waits 10 seconds. A notify from show cuts the wait short.
							if (currentAd != null && currentAd.duration != 0) {
								sleepTime = currentAd.duration * 1000;
							}
							synchronized (LOCK_OBJECT) {
								LOCK_OBJECT.wait(sleepTime);
							}
						} catch (InterruptedException e) {
							Logger.w(e);
						}
						// Ends the thread once the screen is hidden forever. A cleared loop flag
						// is only seen after the current wait.
						if (hiddenScreens.contains(screen)) {
							return;
						}
					}
				}
			});
			thread.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the loop at its next check, which can be up to one ad duration later.
		loop = false;
	}

	private Thread thread = null;

	private OnDeleteClickListener deleteListener;

	public void setOnDeleteClickListener(OnDeleteClickListener listener) {
		this.deleteListener = listener;
	}

	private void setAds(ArrayList<AdsBean.AdBean> ad) {
		this.adsBean = ad;
		if (adsBean != null && !adsBean.isEmpty()) {
			for (AdsBean.AdBean adbean : adsBean) {
				new ImageCacheProtocol(getContext(), adbean.image_url).startTrans(null);
			}
		}
	}

	/**
	 * Returns true when it woke the loop, false when the screen is already hidden forever. Either
	 * way it clears hide.
	 */
	public boolean show(Activity context, int screen) {
		hide = false;
		this.screen = screen;
		this.context = context;
		boolean showed = false;
		if (!hiddenScreens.contains(screen)) {
			// notify requires holding the monitor, or Java throws IllegalMonitorStateException.
			synchronized (LOCK_OBJECT) {
				LOCK_OBJECT.notify();
				showed = true;
			}
		}
		return showed;
	}

	public void onResume() {
		hide = false;
	}

	public void onPause() {
		hide = true;
	}

	public void hideForver() {
		hide(true);
	}

	/**
	 * With false, only the local hide flag is set. With true, the screen is also recorded in the
	 * static set and the loop stops.
	 */
	private void hide(boolean hideForver) {
		hide = true;
		setVisibility(View.GONE);
		if (hideForver) {
			hiddenScreens.add(screen);
			loop = false;
		}
	}

	/**
	 * Returns true only when an ad image was taken from the cache and made visible.
	 */
	private boolean showNext() {
		boolean showed = false;
		if (adsBean == null || adsBean.isEmpty()) {
			setVisibility(View.GONE);
		} else {
			// One ad that has already been shown (index 1) is left as is, so a single ad stays on
			// screen without logging another view.
			if (index == 1 && adsBean.size() == 1) {
			} else {
				// The list can be replaced by a shorter one between ticks, so an out-of-range
				// index restarts at 0.
				if (index < 0 || index >= adsBean.size()) {
					index = 0;
				}
				currentAd = adsBean.get(index);
				// A rejected ad hides the banner for this tick and advances. Reaching the end
				// clears first and wraps to 0, so later passes drop the isExceed check.
				if (currentAd.isExpire() || !currentAd.isEffect() || (first && currentAd.isExceed())) {
					setVisibility(View.GONE);
					index++;
					if (index == adsBean.size()) {
						first = false;
						index = 0;
					}
				} else {
					if (hiddenScreens.contains(screen)) {
						setVisibility(View.GONE);
					} else {
						if (first) {
							currentAd.showTimes(1);
						}
						ImageCacheProtocol imgP = new ImageCacheProtocol(getContext(), currentAd.image_url);
						// An uncached image starts a download and hides the banner, leaving index
						// unchanged so the same ad is retried next tick.
						if (ImageCacheProtocol.contains(context, currentAd.image_url)) {
							String path = ImageCacheProtocol.getCachePath(context, currentAd.image_url);
							Bitmap bm = BitmapTools.getBitmap(path, Integer.MAX_VALUE, Integer.MAX_VALUE);
							if (bm != null) {
								adImage.setImageBitmap(bm);
							}
						} else {
							imgP.startTrans(null);
							setVisibility(View.GONE);
							return false;
						}
						Analytics.onEvent(getContext(), Analytics.TYPE_AD, currentAd.id, 0, 1, 0, "");
						index++;
						// Here index is not wrapped; the range check above resets it on the next
						// call.
						if (index == adsBean.size()) {
							first = false;
						}
						showed = true;
						setVisibility(View.VISIBLE);
						setTag(currentAd);
						setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Analytics.onEvent(getContext(), Analytics.TYPE_AD, currentAd.id, 1, 1, 0, "");
								AdsBean.AdBean bean = (AdsBean.AdBean) v.getTag();
								// The clicked ad comes from the view tag. A non-empty jump_url
								// opens WebViewActivity, with an empty title when none is set.
								if (!Tools.isEmptyString(bean.jump_url)) {
									Intent intent = new Intent(context, WebViewActivity.class);
									intent.putExtra("web_view_url", bean.jump_url);
									intent.putExtra("web_view_title", (bean.title == null) ? "" : bean.title);
									context.startActivity(intent);
								}
							}
						});
					}
				}
			}
		}
		return showed;
	}

	@Override
	public boolean isShown() {
		// Only this view's visibility counts, unlike View.isShown, which also checks ancestors.
		return getVisibility() == View.VISIBLE;
	}

	public static interface OnDeleteClickListener {
		void onDeletel();
	}
}
