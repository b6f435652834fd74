/*
 * Shows one menu, passed in the launching intent, as a list of its recipes that the web API
 * returns in pages of ten and that grows as the user scrolls. onCreate reads the menu, then initUI
 * builds the title bar, share widget, header, ad views and adapter before the first page is
 * requested. The scroll listener asks for each later page. Every result is posted back through the
 * handler, where it is appended to the shared recipes list, startPosition moves forward and the
 * footer state changes. An optional bottom ad takes one extra row after the recipes, and an
 * optional floating ad slides in and out when its thumbnail is tapped.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.AdHelper;
import com.cyveren.common.AnalyticsHelper;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.MenuBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.ShareWidget;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

public class MenuActivity extends BaseActivity {
	
	private BaseAdapter baseAdapter;
	private NetWorkView footer;
	private ListView listView;
	
	private Protocol protocol;
	
	private MenuBean menu;
	private ShareWidget shareWidget;
	
	/**
	 * Page length sent with each request; a page of exactly this many recipes means more may
	 * follow, and any other size ends loading.
	 */
	private final int PAGE_SIZE = 10;
	/**
	 * Offset of the next page, advanced by PAGE_SIZE after each successful result whatever its
	 * size: 0, then 10, then 20.
	 */
	private int startPosition = 0;
	/**
	 * Recipes loaded so far, in request order; adapter positions index straight into it, so a
	 * position at or past its size is the bottom ad row.
	 */
	private ArrayList<Recipe> recipes = new ArrayList<Recipe>();
	private AutoLoadListScrollListener scrollListener;
	/**
	 * Created on the main thread, so protocol callbacks posted here run on the UI thread; free
	 * removes anything still queued.
	 */
	private Handler handler = new Handler();
	
	private View bottomAdContainer;
	private ImageView bottomAAdItemImageView;
	
	private ImageView floatAdImageView;
	private ImageView floatAdThumbImageView;
	private View floatAdContainer;
	
	/**
	 * Loaded only when the menu has a floating ad; otherwise both stay null.
	 */
	private Animation adInAni;
	private Animation adOutAni;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The menu arrives serialized in the launching intent under the key menu_bean.
		if (bundle != null && bundle.containsKey("menu_bean")) {
			menu = (MenuBean) bundle.getSerializable("menu_bean");
		}
		setContentView(R.layout.a_menu);
		// initUI must run before requestRecipes, which uses the footer and scrollListener that
		// initUI creates.
		initUI();
		requestRecipes();
	}

	
	/**
	 * 初始化UI
	 */
	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView titleView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		titleView.setText("菜单");
		titleBar.addLeftView(titleView);
		
		/** 初始化右上角分享窗口 */
		initShareUI();
		
		/** 列表上方信息 */
		View headerView = View.inflate(applicationContext, R.layout.v_menu_header, null);
		/** 菜单标题 */
		TextView title = (TextView) headerView.findViewById(R.id.menu_title);
		title.setText(menu.title);
		/** 菜单故事 */
		TextView storyView = (TextView) headerView.findViewById(R.id.menu_description);
		if (!Tools.isEmptyString(menu.description)) {
			storyView.setText(menu.description.trim());
			storyView.setVisibility(View.VISIBLE);
		} else {
			storyView.setVisibility(View.GONE);
		}
		/** 菜单活动 */
		TextView activityTextView = (TextView) headerView.findViewById(R.id.activity_text);
		if (Tools.isEmptyString(menu.act_des)) {
			headerView.findViewById(R.id.activity_layout).setVisibility(View.GONE);
		} else {
			// The label is 6 characters, so both spans cover indices 0 to 6 and tint only the
			// label; concat adds one more plain space before the description.
			String textString = " 活动详情 ";
			String allString = textString.concat(" " + menu.act_des);
			SpannableString sp = new SpannableString(allString);
			sp.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.red)), 0, textString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, textString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			activityTextView.setText(sp);
		}
		/** 菜单作者 */
		TextView authorName = (TextView) headerView.findViewById(R.id.menu_author_name);
		// Without a nick the layout's default text stays; the click handler checks author again
		// when it is clicked.
		if (menu.author != null && !Tools.isEmptyString(menu.author.nick)) {
			authorName.setText(menu.author.nick);
		}
		authorName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menu.author != null) {
					onUserClick(menu.author.user_id);
				}
			}
		});
		
		// Built before the adapter because getView hands out bottomAdContainer for the row after
		// the last recipe.
		initAdItemView();
		initFloatImageView();

		baseAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Past the recipes means the ad row, which always gets the single shared ad
				// container with its image re-requested, whatever convertView holds.
				if (position >= recipes.size()) {
					return getAdItem();
				}
				final Recipe recipe = recipes.get(position);

				final ListItemViewHolder listItemViewHolder;
				// Holder pattern: lookups run once per inflated row, and recycled rows reuse the
				// tagged holder, so every per-recipe field below must be set on each bind.
				if (view == null) {
					view = View.inflate(getApplicationContext(), R.layout.v_menu_list_item, null);
					listItemViewHolder = new ListItemViewHolder();
					listItemViewHolder.view = view.findViewById(R.id.menu_item_root);
					listItemViewHolder.recipeImage = (ImageView) view.findViewById(R.id.menu_item_recipe_img);
					listItemViewHolder.recipeMajor = (TextView) view.findViewById(R.id.menu_item_recipe_major);
					listItemViewHolder.recipeName = (TextView) view.findViewById(R.id.menu_item_recipe_name);
					listItemViewHolder.recipeRecom = (ImageView) view.findViewById(R.id.menu_item_recom_image);
					listItemViewHolder.recipeActivity = view.findViewById(R.id.menu_item_activity_image);
					view.setTag(listItemViewHolder);
				} else {
					listItemViewHolder = (ListItemViewHolder) view.getTag();
				}
				// Only the value 1 shows the recommended badge.
				if (recipe.recommended == 1) {
					listItemViewHolder.recipeRecom.setVisibility(View.VISIBLE);
				} else {
					listItemViewHolder.recipeRecom.setVisibility(View.GONE);
				}
				if (!Tools.isEmptyString(recipe.act_des)) {
					listItemViewHolder.recipeActivity.setVisibility(View.VISIBLE);
				} else {
					listItemViewHolder.recipeActivity.setVisibility(View.GONE);
				}

				listItemViewHolder.recipeName.setText(recipe.title);

				// Reset to visible first, since a recycled row may still be hidden; major "pork"
				// with minor "ginger" gives "pork | ginger", an empty minor gives "pork", and an
				// empty major hides the line even if minors exist.
				listItemViewHolder.recipeMajor.setVisibility(View.VISIBLE);
				if (Tools.isEmptyString(recipe.getMajorToString().trim()))
					listItemViewHolder.recipeMajor.setVisibility(View.GONE);
				else if (Tools.isEmptyString(recipe.getMinorToString().trim()))
					listItemViewHolder.recipeMajor.setText(recipe.getMajorToString().trim());
				else
					listItemViewHolder.recipeMajor.setText(recipe.getMajorToString().trim() + " | " + recipe.getMinorToString().trim());

				imageViewHolder.request(listItemViewHolder.recipeImage, R.drawable.image_default_color, recipe.photo_path);

				// A new listener on each bind captures the recipe now shown, so a recycled row
				// opens the right recipe.
				listItemViewHolder.view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(applicationContext, RecipeActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("recipe", recipe);
							intent.putExtras(bundle);
							// Source type and menu id travel to RecipeActivity as analytics
							// extras.
							intent.putExtra("analytics_source", AnalyticsHelper.RECIPE_DETAIL_SOURCE_TYPE_MENU);
							intent.putExtra("analytics_source_item", menu.id);
							startActivity(intent);
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
				return view;
			}

			@Override
			public long getItemId(int position) {
				// Every row reports id 0.
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				// Type 0 is a recipe row and type 1 the ad row, so ListView never passes the ad
				// container as convertView for a recipe or the reverse.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return position < recipes.size() ? 0 : 1;
			}

			@Override
			public Object getItem(int position) {
				// The ad row's item is the bottom ad bean itself.
				return position < recipes.size() ? recipes.get(position) : menu.btm_ad;
			}

			@Override
			public int getCount() {
				// One extra row only when there is a bottom ad: 10 recipes plus an ad gives 11;
				// header and footer are added by the ListView, not counted here.
				return menu.btm_ad != null ? recipes.size() + 1 : recipes.size();
			}

		};
		listView = (ListView) findViewById(R.id.menu_recipelist);
		// Header and footer are added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headerView);
		footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
		footer.showMoreItem();
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);
		// requestRecipes turns this listener off with setFlag(false) while a page is in flight,
		// and only a full page turns it back on, so page loads don't overlap.
		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestRecipes();
			}
		};
		listView.setOnScrollListener(scrollListener);
	}

	
	private void initFloatImageView() {
		// Without a floating ad the container is hidden and none of the ad fields are set.
		if (menu.flt_ad == null) {
			findViewById(R.id.float_ad_container).setVisibility(View.GONE);
		} else {
			adInAni = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_left_in);
			adOutAni = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_left_out);
			adOutAni.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// After sliding out, the full image is hidden and its drawable dropped, so the
					// thumbnail's next tap slides it in again.
					floatAdImageView.setVisibility(View.GONE);
					floatAdImageView.setImageDrawable(null);
				}
			});
			
			floatAdContainer = findViewById(R.id.float_ad_container);
			floatAdImageView = (ImageView) floatAdContainer.findViewById(R.id.ad_image);
			floatAdThumbImageView = (ImageView) floatAdContainer.findViewById(R.id.thumb_ad_image);
			floatAdThumbImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (floatAdImageView.getVisibility() != View.VISIBLE) {
						floatAdImageView.setVisibility(View.VISIBLE);
						floatAdImageView.startAnimation(adInAni);
						// The image is requested on every open because closing clears it.
						imageViewHolder.request(floatAdImageView, R.drawable.translucent_background, menu.flt_ad.image_url);
					} else {
						floatAdImageView.startAnimation(adOutAni);
					}
				}
			});

			floatAdImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AdHelper.jump(activityContext, menu.flt_ad);
				}
			});
			
			// Sizes the ad once, on its first pre-draw: height is width*100/640 in integer math,
			// so 720 px wide gives 112 px, and the thumbnail becomes a 112 px square.
			floatAdContainer.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					int maxWidth = floatAdContainer.getMeasuredWidth();
					int maxHeight = maxWidth * 100 / 640;
					ViewGroup.LayoutParams layoutParams = floatAdContainer.getLayoutParams();
					layoutParams.width = maxWidth;
					layoutParams.height = maxHeight;
					floatAdContainer.setLayoutParams(layoutParams);
					
					layoutParams = floatAdImageView.getLayoutParams();
					layoutParams.width = maxWidth;
					layoutParams.height = maxHeight;
					floatAdImageView.setLayoutParams(layoutParams);
					
					layoutParams = floatAdThumbImageView.getLayoutParams();
					layoutParams.width = maxHeight;
					layoutParams.height = maxHeight;
					floatAdThumbImageView.setLayoutParams(layoutParams);
					
					floatAdContainer.getViewTreeObserver().removeOnPreDrawListener(this);
					// Returning false cancels this frame so the new layout params apply on the
					// next pass; the listener is already removed, so this runs once.
					return false;
				}
			});

			imageViewHolder.request(floatAdThumbImageView, R.drawable.translucent_background, menu.flt_ad.thumb_url);
		}
	}
	
	private void initAdItemView() {
		bottomAdContainer = View.inflate(applicationContext, R.layout.v_menu_footer_ad_item, null);
		bottomAAdItemImageView = (ImageView)bottomAdContainer.findViewById(R.id.image);
		bottomAAdItemImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdHelper.jump(activityContext, menu.btm_ad);
			}
		});
		bottomAdContainer.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				ViewGroup.LayoutParams layoutParams = bottomAdContainer.getLayoutParams();
				int displayWidth = bottomAdContainer.getMeasuredWidth();
				// Keeps a 720:220 ratio with rounding: width 1000 gives 305.56 + 0.5, cast to 306.
				int displayHeight = (int) (displayWidth * 220 / 720.0f + 0.5f);
				layoutParams.width = displayWidth;
				layoutParams.height = displayHeight;
				bottomAdContainer.setLayoutParams(layoutParams);
				bottomAdContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
	}

	private View getAdItem() {
		// Only called for the row that getCount adds when btm_ad is set, so btm_ad is not null
		// here.
		imageViewHolder.request(bottomAAdItemImageView, R.drawable.translucent_background, menu.btm_ad.image_url);
		return bottomAdContainer;
	}
	
	/**
	 * 初始化右上角分享窗口
	 */
	private void initShareUI() {
		shareWidget = (ShareWidget) this.findViewById(R.id.share_widget);
		shareWidget.setActivity(activityContext, ShareWidget.SHARE_TYPE_MENU);
		shareWidget.setDataBean(menu);
		// The share button is placed in the title bar.
		shareWidget.addShareButton((TitleBar) findViewById(R.id.title_bar));
	}
	
	
	/**
	 * 请求这张菜单中的菜谱们
	 */
	private void requestRecipes() {
		// Footer shows progress and auto-loading stops until the result arrives.
		footer.showProgress();
		scrollListener.setFlag(false);
		// The live request is kept in protocol so free can cancel it.
		protocol = WebAPI.getMenuRecipes(applicationContext, menu.id, startPosition, PAGE_SIZE);
		protocol.startTrans(new OnJsonProtocolResult(RecipeList.class) {
			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Skips all view updates once the activity is torn down.
							if (isDestory())
								return;
							RecipeList rl = (RecipeList) bean;
							recipes.addAll(rl.recipes);
							startPosition += PAGE_SIZE;
							baseAdapter.notifyDataSetChanged();
							// A short page ends paging: 23 recipes arrive as 10, 10 and 3, and the
							// third shows the ending; an empty first page shows the no-data text.
							if (rl.recipes.size() != PAGE_SIZE) {
								if (recipes.isEmpty())
									footer.showNoData("没有找到符合条件的菜谱");
								else
									footer.showEnding();
							} else {
								footer.showMoreItem();
								// The only place auto-loading is re-enabled.
								scrollListener.setFlag(true);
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
							if (isDestory())
								return;
							// An I/O failure shows a toast and the ending footer; auto-loading
							// stays off, so no retry happens on scroll.
							if (e instanceof IOException) {
								RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
								footer.showEnding();
							} else {
								// startPosition moves only on success, so 0 here means nothing has
								// loaded yet.
								if (startPosition == 0)
									footer.showNoData("没有找到符合条件的菜谱");
								else
									footer.showEnding();
							}
						} catch (Exception e1) {
							Logger.w(e1);
						}
					}
				});
			}
		});
	}

	@Override
	public void free() {
		// Cancels the pending request, drops queued result callbacks and empties the loaded
		// recipes.
		if (protocol != null) {
			protocol.cancel();
			protocol = null;
		}
		handler.removeCallbacksAndMessages(null);
		recipes.clear();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// onStop calls imageViewHolder.free(), so rows are rebound here on return, which
		// re-requests the images of visible rows.
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}


	@Override
	protected boolean isBlockFlingFinish() {
		// Stops a fling from finishing the activity while the share widget is open.
		if (shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
			return true;
		}
		return super.isBlockFlingFinish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back press while the share widget is open only hides it and consumes the event instead
		// of leaving.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
				shareWidget.hide();// 隐藏分享窗口
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Row views looked up once per inflated list item and kept as its tag.
	 */
	private class ListItemViewHolder {
		public View view;
		public ImageView recipeImage;
		public TextView recipeMajor;
		public TextView recipeName;
		public ImageView recipeRecom;
		public View recipeActivity;
	}
	
}
