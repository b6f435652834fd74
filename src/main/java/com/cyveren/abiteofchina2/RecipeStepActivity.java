/*
 * Shows a recipe's cooking steps one per page in a pager, with an "n/total" counter in the title
 * bar, a progress bar, a slide-up tips panel and an optional ad. onCreate reads the recipe from
 * the intent extras, then builds the index bar, the pager and the tips in that order.
 * updatePageIndex needs indexView, so the index bar is set up before the pager. initTips changes
 * the pager's layout params, so it runs after the pager. Step pages are cached by position and
 * reused. A screen-bright wake lock is held between onStart and onStop, and onDestroy reports the
 * time spent on screen.
 */
package com.cyveren.abiteofchina2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.common.AdHelper;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.user.UserInfo;
import com.cyveren.widget.ProgressImageView;

import java.io.FileOutputStream;
import java.util.HashMap;

public class RecipeStepActivity extends BaseActivity {

	/**
	 * Set in onCreate and read in onDestroy to compute the seconds spent on this screen.
	 */
	private long 				startTime 			= 0;

	private RecipeList.Recipe 	recipe;
	private ViewPager 			viewPager;
	private View 				indexView;

	private TextView 			centerView;

	private LinearLayout 		tipsContainerView;
	private View 				tipsContentContainerView;
	
	TranslateAnimation			downAnimation;
	TranslateAnimation			upAnimation;

	private TextView 			tipsContent;
	private View 				tipsTitleView;
	private View 				tipsCloseView;

	/**
	 * Pixel heights computed in initTips; tipsContentHeight is also the distance both tips
	 * animations travel.
	 */
	private int 				tipsContainerHeight;
	private int 				tipsContentHeight;
	private int 				tipsTitleHeight;

	/**
	 * Index of the selected page; it comes from the "position" extra, and Bundle.getInt yields 0
	 * when that key is absent.
	 */
	private int 				currIndex 			= 0;
	private int 				stepCount;
	
	private PowerManager.WakeLock wakeLock;

	/**
	 * Step views keyed by step position; entries are never removed, so each step is inflated at
	 * most once per activity and later reused by getStepView and onStart.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, View> stepViews = new HashMap<Integer, View>();
	private PagerAdapter viewPagerAdapter;
	private Handler handler = new Handler();

	/**
	 * Lazily cached screen width; it stays 0 until getTipsTitleInitW first runs.
	 */
	private int tipsInitW;

	/**
	 * Set when the upload button needs a login first; onStart consumes it to continue to the
	 * picture dialog once the user has logged in.
	 */
	private boolean showUploadDishDialog;

	/**
	 * Written by the pre-draw listener in getStepView, as the inner width of the image container.
	 */
	private int stepImageWidth;
	private int source = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startTime = System.currentTimeMillis();

		try {
			// If creating the lock fails, wakeLock stays null; onStart and onStop wrap acquire and
			// release in try blocks and log the failure.
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock RecipeStepActivity");
		} catch (Exception e) {
			Logger.w(e);
		}

		setContentView(R.layout.a_recipe_step);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("recipe")) {
					recipe = (RecipeList.Recipe) bundle.getSerializable("recipe");
				} else {
					finish();
				}
				if (bundle.containsKey("analytics_source")) {
					source = bundle.getInt("analytics_source");
				}
				currIndex = bundle.getInt("position");
			}
			stepCount = recipe.steps.size();
		}

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text_back, null);
		titleBar.addLeftView(leftView);

		// Also added on the left side of the title bar, after the back button; updatePageIndex
		// fills it with the step counter.
		centerView = (TextView) View.inflate(App.app, R.layout.v_title_text, null);
		titleBar.addLeftView(centerView);

		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initIndexView();
		initViewPager();
		initTips();

	}

	private void initAnimation() {
		// Slides the tips container down by the content height so only the title strip stays on
		// screen, then hides the content and resets the title width when the slide ends.
		downAnimation = new TranslateAnimation(0, 0, 0, tipsContentHeight);
		downAnimation.setDuration(200);
		downAnimation.setInterpolator(AnimationUtils.loadInterpolator(RecipeStepActivity.this, android.R.anim.accelerate_interpolator));
		downAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				tipsContentContainerView.setVisibility(View.GONE);
				setTipsTitleViewWidth(getTipsTitleInitW());
			}
		});

		// Slides from the hidden offset back to 0; the title click handler makes the content
		// visible before starting it, so nothing is needed on end.
		upAnimation = new TranslateAnimation(0, 0, tipsContentHeight, 0);
		upAnimation.setDuration(200);
		upAnimation.setInterpolator(AnimationUtils.loadInterpolator(RecipeStepActivity.this, android.R.anim.accelerate_interpolator));
		upAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}
			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationEnd(Animation animation) {

			}
		});
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.step_view_pager);
		viewPagerAdapter = new PagerAdapter() {
			// Positions below the step count get a cached or new step view; any other position
			// inflates the upload-dish page.
			public Object instantiateItem(final ViewGroup container, final int position) {
				View v;
				if (position < recipe.steps.size()) {
					v = getStepView(container, position);
					container.addView(v);
				} else {
					v = View.inflate(applicationContext, R.layout.v_recipe_step_view_pager_up_dish, null);
					v.findViewById(R.id.upload_container).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Without a login the flag is set and login is requested; onStart
							// later opens the picture dialog if the login succeeded.
							if (!UserInfo.getInstance(applicationContext).hasLogin()) {
								showUploadDishDialog = true;
								onLoginClick(getResources().getString(R.string.need_login));
							} else {
								showGetPictureDialog(false);
							}
						}
					});
					container.addView(v);
				}

				return v;
			}

			// The view leaves the container but stays in stepViews; only its image is freed, and
			// getStepView requests it again when the page returns.
			public void destroyItem(ViewGroup container, int position, Object view) {
				container.removeView((View) view);
				if (position < recipe.steps.size()) {
					freeStepView((View) view, position);
				}
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return recipe == null ? 0 : recipe.steps.size();
			}
		};
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setCurrentItem(currIndex);
		updatePageIndex();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Switching pages closes open tips and refreshes the counter; swipe-back is enabled
			// only on the first page, matching isBlockFlingFinish.
			public void onPageSelected(int page) {
				currIndex = page;
				if(isTipsShowing()){
					closeTips();
				}
				updatePageIndex();
				if (currIndex == 0) {
					setSwipeBackEnable(true);
				} else {
					setSwipeBackEnable(false);
				}
			}
			
			public void onPageScrolled(int page, float f, int g)
			{
				
			}

			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void updatePageIndex() {
		centerView.setText((currIndex + 1) + "/" + recipe.steps.size());
		ViewGroup.LayoutParams lp = indexView.getLayoutParams();
		// Multiplying before dividing keeps integer precision: on step 3 of 5 with a 1080 px
		// screen, the counter reads "3/5" and the width is 3*1080/5 = 648.
		lp.width = (currIndex + 1) * (Device.getInstance(applicationContext).getDisplayMetrics().widthPixels) / recipe.steps.size();
		indexView.setLayoutParams(lp);
		Logger.e("lp.width : " + lp.width);
		findViewById(R.id.root).postInvalidate();
	}
	
	private int getTipsTitleInitW() {
		if (tipsInitW <= 0) {
			tipsInitW = Device.getInstance(applicationContext).getDisplayMetrics().widthPixels;
		}
		return tipsInitW;
	}
	
	private void setTipsTitleViewWidth(int width) {
		ViewGroup.LayoutParams tipsTitileLp = tipsTitleView.getLayoutParams();
		tipsTitileLp.width = width;
		tipsTitleView.setLayoutParams(tipsTitileLp);
	}

	private void initNoTipsAd(){
		// With no tips, the ad goes in the bottom bar, and the pager's bottom margin reserves the
		// bar height plus 20 px.
		if(recipe.title_ad != null){
			View adBottom = findViewById(R.id.ad_bottom_container);
			adImage = (ImageView) adBottom.findViewById(R.id.ad_bottom_image);
			TextView textView = (TextView) adBottom.findViewById(R.id.ad_bottom_text);
			adBottom.setVisibility(View.VISIBLE);
			textView.setText(recipe.title_ad.title);
			imageViewHolder.request(adImage, R.drawable.translucent_background, recipe.title_ad.image_url);
			adBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdHelper.jump(activityContext, recipe.title_ad);
				}
			});
			tipsTitleHeight = getResources().getDimensionPixelSize(R.dimen.recipe_step_tips_title_height);
			RelativeLayout.LayoutParams viewPagerLp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
			viewPagerLp.bottomMargin = tipsTitleHeight + 20;
			viewPager.setLayoutParams(viewPagerLp);
		}
	}
	
	ImageView adImage;
	private void initTips() {
		tipsContainerView = (LinearLayout) findViewById(R.id.tips_container);

		// Null or empty tips hide the panel and return early, so tipsTitleView, tipsCloseView and
		// tipsContentContainerView stay null; isTipsShowing checks for null, so closeTips is only
		// reached after this setup has run.
		if (TextUtils.isEmpty(recipe.tips)) {
			tipsContainerView.setVisibility(View.GONE);
			initNoTipsAd();
			return;
		}

		tipsTitleView = tipsContainerView.findViewById(R.id.tips_title_container);
		setTipsTitleViewWidth(getTipsTitleInitW());
		tipsCloseView = tipsContainerView.findViewById(R.id.close_button);
		tipsCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTips();
			}
		});
		// The panel is 4/3 of the screen width: a 1080 px screen gives 1440, and a 120 px title
		// leaves 1320 for the content.
		tipsContainerHeight = Device.getInstance(applicationContext).getDisplayMetrics().widthPixels * 4 / 3;
		tipsTitleHeight = getResources().getDimensionPixelSize(R.dimen.recipe_step_tips_title_height);
		tipsContentHeight = tipsContainerHeight - tipsTitleHeight;
		tipsContentContainerView = tipsContainerView.findViewById(R.id.tips_content_container);
		ViewGroup.LayoutParams lp = tipsContentContainerView.getLayoutParams();
		lp.height = tipsContentHeight;
		tipsContentContainerView.setLayoutParams(lp);
		Logger.e("tipsContainerHeight : " + tipsContainerHeight + "  tipsContentHeight: " + tipsContentHeight);
		
		RelativeLayout.LayoutParams viewPagerLp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
		// Keeps the step pages above the collapsed title strip, which stays on screen under the
		// pager.
		viewPagerLp.bottomMargin = tipsTitleHeight + 20;
		viewPager.setLayoutParams(viewPagerLp);
		tipsContent = (TextView) tipsContainerView.findViewById(R.id.tips_content);
		tipsContent.setText(recipe.tips);
		if(recipe.title_ad != null){
			adImage = (ImageView) tipsContainerView.findViewById(R.id.ad_tips_image);
			adImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AdHelper.jump(activityContext, recipe.title_ad);
					
				}
			});
			imageViewHolder.request(adImage, R.drawable.translucent_background, recipe.title_ad.image_url);
		}else{
			tipsContainerView.findViewById(R.id.ad_tips_image).setVisibility(View.GONE);
		}
		
		// Must follow the height computation, because the animations capture tipsContentHeight
		// when they are built.
		initAnimation();

		tipsTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title toggles the panel. Opening it dims the background with translucent
				// black, slides the panel up, shows the close button, widens the title to the
				// screen and logs a click event.
				if (isTipsShowing()) {
					closeTips();
				} else {
					findViewById(R.id.back).setBackgroundColor(0x90000000);
					tipsContainerView.startAnimation(upAnimation);
					tipsCloseView.setVisibility(View.VISIBLE);
					tipsContentContainerView.setVisibility(View.VISIBLE);
					setTipsTitleViewWidth(Device.getInstance(applicationContext).getDisplayMetrics().widthPixels);
					Analytics.onEvent(applicationContext, Analytics.TYPE_RECIPE_STEP_MODEL_CLICK, recipe.cook_id, 1, 0, 0, null);
				}
			}
		});
	}
	

	/**
	 * The content container becomes GONE only when downAnimation ends, so isTipsShowing still
	 * returns true during the 200 ms slide.
	 */
	private void closeTips() {
		tipsCloseView.setVisibility(View.GONE);
		findViewById(R.id.back).setBackgroundColor(0);
		tipsContainerView.startAnimation(downAnimation);
	}

	private boolean isTipsShowing() {
		return (tipsContentContainerView != null && tipsContentContainerView.getVisibility() == View.VISIBLE);
	}

	private void initIndexView() {
		indexView = findViewById(R.id.index);
	}

	/**
	 * Releases only the step image; the view itself stays cached in stepViews.
	 */
	private void freeStepView(View stepView, int position) {
		ProgressImageView itemImageView = (ProgressImageView) stepView.findViewById(R.id.step_image);
		itemImageView.free();
	}

	/**
	 * Reuses the cached view for this position when one exists, otherwise inflates one. Text and
	 * image are rebound on every call.
	 */
	private View getStepView(ViewGroup container, int position) {
		View convertView = stepViews.get(position);
		RecipeList.RecipeStep step = recipe.steps.get(position);
		if (convertView == null) {
			convertView = View.inflate(applicationContext, R.layout.v_recipe_step_view_pager_item, null);
			stepViews.put(position, convertView);
			final View container_ = convertView.findViewById(R.id.step_image_container);
			//没有小贴士的情况下去掉底部内边距
			if(TextUtils.isEmpty(recipe.tips)){
				container_.setPadding(container_.getPaddingLeft(), container_.getPaddingTop(), container_.getPaddingRight(), 0);
			}
			// Runs once, before the first draw, to make the image square at the container's inner
			// width: 1080 measured minus 30 px padding per side gives 1020x1020. Returning false
			// cancels that frame, so the next frame uses the new size.
			container_.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                     public boolean onPreDraw() {
                    	 stepImageWidth = container_.getMeasuredWidth() - container_.getPaddingLeft() - container_.getPaddingRight();
                    	 ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(stepImageWidth, stepImageWidth);
                    	 ProgressImageView imageView = (ProgressImageView) container_.findViewById(R.id.step_image);
                    	 imageView.setLayoutParams(lp);
                    	 container_.getViewTreeObserver().removeOnPreDrawListener(this);
                     return false;
                     }
                });
		}

		ProgressImageView itemImageView = (ProgressImageView) convertView.findViewById(R.id.step_image);
		TextView recipe_step_num = (TextView) convertView.findViewById(R.id.recipe_step_num);
		TextView recipe_step_content = (TextView) convertView.findViewById(R.id.recipe_step_content);

		if (TextUtils.isEmpty(step.image)) {
			itemImageView.setVisibility(View.GONE);
		} else {
			itemImageView.requestImage(imageViewHolder, step.image, -1,  false);
		}
		// The number shown comes from the step's own position field, not the pager index.
		recipe_step_num.setText(step.position + ".");
		recipe_step_content.setText(step.content);

		return convertView;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop freed every image via imageViewHolder, so the current page's image is requested
		// again here. Exceptions are ignored, for example when the current step has no cached view
		// yet.
		viewPagerAdapter.notifyDataSetChanged();
		try {
			ProgressImageView itemImageView = (ProgressImageView) stepViews.get(currIndex).findViewById(R.id.step_image);
			RecipeList.RecipeStep step = recipe.steps.get(currIndex);
			if (TextUtils.isEmpty(step.image)) {
				itemImageView.setVisibility(View.GONE);
			} else {
				itemImageView.requestImage(imageViewHolder, step.image, -1, false);
			}
		} catch (Exception e) {
		}
		
		try {
			wakeLock.acquire();
		} catch (Exception e) {
			Logger.w(e);
		}
		
		try {
			// Continues the upload flow that was interrupted by the login request.
			if(showUploadDishDialog){
				showUploadDishDialog = false;
				if(UserInfo.getInstance(applicationContext).hasLogin()){
					showGetPictureDialog(false);
				}
			}
			if(recipe!=null&& recipe.title_ad != null && adImage != null){
				imageViewHolder.request(adImage, R.drawable.translucent_background, recipe.title_ad.image_url);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees the loaded images while the screen is hidden; onStart reloads the current step
		// image and the ad.
		imageViewHolder.free();

		try {
			wakeLock.release();
		} catch (Exception e) {
			Logger.w(e);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Elapsed milliseconds are truncated to whole seconds, so 95,400 ms is reported as 95.
		long time = (System.currentTimeMillis() - startTime) / 1000;
		Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_STEP_REMAIN_TIME, recipe.cook_id, 0, (int) time, 0, null);
	}

	@Override
	protected boolean isBlockFlingFinish() {
		// Blocks the fling-to-finish gesture while the tips are open or any page other than the
		// first is shown.
		return isTipsShowing() || currIndex != 0;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first closes open tips and consumes the key; otherwise it falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isTipsShowing()) {
			closeTips();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onGetPicture(String path) {
		try {
			// Loads the picked image through BitmapTools.getBitmap with 800 and 1200, then
			// overwrites the same file as a quality-75 JPEG. The stream is closed in finally, and
			// any failure is only logged.
			Bitmap bitmap = BitmapTools.getBitmap(path, 800, 1200);
			FileOutputStream out = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			} finally {
				out.close();
			}
			bitmap.recycle();
		} catch (Exception e) {
			Logger.w(e);
		}
	}

}
