/*
 * Shows one ingredient's detail screen. The header holds the name, an optional description and an
 * optional image, and below it is a paged list of recipes found by a keyword search on the
 * ingredient name, with an optional ad row at the top. onCreate reads the ingredient bean from the
 * intent extras, builds the views in initUI, then requests the first page; the scroll listener
 * asks for later pages. Each network result is posted through a Handler, appended to recipes, and
 * advances startPosition before the adapter and footer refresh. free cancels the pending request
 * and drops posted callbacks, and the back key closes a visible share panel first.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.AdHelper;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.ABiteOfChina2IngredientsBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.ShareWidget;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

public class IngredientDetailActivity extends BaseActivity {
	/**
	 * Filled from the "ingredient_bean" extra; its n is both the title text and the search
	 * keyword, while des, i_u and ad decide the header description, the header image and the extra
	 * first row.
	 */
	private ABiteOfChina2IngredientsBean.ABiteOfChina2IngredientBean ingredientBean;
	private ShareWidget shareWidget;
	private ImageView imageView;

	private BaseAdapter baseAdapter;
	private ListView listView;
	private NetWorkView footer;
	private AutoLoadListScrollListener scrollListener;

	private Protocol protocol;
	private final int PAGE_SIZE = 20;
	/**
	 * Offset of the next page to request; it grows by PAGE_SIZE after every successful response,
	 * even a short one, so after two full pages it is 40.
	 */
	private int startPosition = 0;
	private ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	private Handler handler = new Handler();
	/**
	 * Keeps the ad impression event to one send per activity instance, although getView for row 0
	 * runs again each time that row scrolls back in.
	 */
	private boolean isAnalAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle && bundle.containsKey("ingredient_bean")) {
			ingredientBean = (ABiteOfChina2IngredientsBean.ABiteOfChina2IngredientBean) bundle.getSerializable("ingredient_bean");
		}
		setContentView(R.layout.a_ingredient_detail);

		// initUI has to run first because requestRecipes uses footer and scrollListener, which are
		// created there.
		initUI();
		requestRecipes();
	}

	private void initUI() {
		final TitleBar bar = (TitleBar) findViewById(R.id.title_bar);

		TextView view = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IngredientDetailActivity.this.finish();
			}
		});
		bar.addLeftView(view);

		view = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		view.setText(ingredientBean.n);
		bar.addLeftView(view);

		shareWidget = (ShareWidget) findViewById(R.id.share_widget);
		shareWidget.setActivity(activityContext, ShareWidget.SHARE_TYPE_INGREDINET);
		shareWidget.setDataBean(ingredientBean);
		shareWidget.addShareButton(bar);

		View header = View.inflate(applicationContext, R.layout.v_detail_header, null);
		TextView titleView = (TextView) header.findViewById(R.id.header_title);
		titleView.setText("食材：" + ingredientBean.n);
		TextView descriptionView = (TextView) header.findViewById(R.id.header_description);
		if (!Tools.isEmptyString(ingredientBean.des)) {
			descriptionView.setText(ingredientBean.des);
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		imageView = (ImageView) header.findViewById(R.id.header_img);
		if (!Tools.isEmptyString(ingredientBean.i_u)) {
			imageViewHolder.request(imageView, R.drawable.image_default_color, ingredientBean.i_u);

			// Keep the header image at a 640x430 aspect ratio
			imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					int width = imageView.getMeasuredWidth();
					// The height is worked out from the measured width, e.g. a width of 1080 gives
					// 1080 * 430 / 640 = 725.625, truncated to 725.
					int height = (int) (width * 430f / 640f);

					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.width = width;
					params.height = height;

					imageView.setLayoutParams(params);

					// Removing the listener makes the resize happen once; returning false cancels
					// this draw pass so the next pass uses the new layout params.
					imageView.getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}
			});
		}

		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ListItemViewHolder holder;
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(),
							R.layout.v_recipe_list_item,
							null);
					holder = new ListItemViewHolder();

					holder.root = convertView.findViewById(R.id.recipe_item_root);
					holder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
					holder.recipeName = (TextView) convertView
							.findViewById(R.id.recipe_listitem_name);
					holder.recipeRecom = (ImageView) convertView.findViewById(R.id.recipe_recom_image);
					holder.recipeActivity = convertView.findViewById(R.id.recipe_activity_image);
					holder.recipeMajor = (TextView) convertView
							.findViewById(R.id.recipe_listitem_major);
					holder.recipeFavor = (TextView) convertView
							.findViewById(R.id.recipe_listitem_favor);
					holder.recipeDish = (TextView) convertView
							.findViewById(R.id.recipe_listitem_dish);
					holder.recipeComment = (TextView) convertView
							.findViewById(R.id.recipe_listitem_comment);

					convertView.setTag(holder);
				} else {
					holder = (ListItemViewHolder) convertView.getTag();
				}

				// When an ad exists it takes adapter position 0 and shifts every recipe down by
				// one, matching the extra item counted in getCount.
				if (null != ingredientBean.ad) {

					if (position == 0) {

						if (!isAnalAd) {
							isAnalAd = true;
							Analytics.onEvent(applicationContext, Analytics.TYPE_AD, ingredientBean.ad.id, 0,
									1, 0, "");
						}

						// The ad row has no counts, so those three labels are hidden; the recipe
						// branch sets each label's visibility again when a recycled view is
						// reused.
						holder.recipeFavor.setVisibility(View.GONE);
						holder.recipeDish.setVisibility(View.GONE);
						holder.recipeComment.setVisibility(View.GONE);
						imageViewHolder.request(holder.recipeImage, R.drawable.image_default_color,
								ingredientBean.ad.thumb_url);
						holder.recipeName.setText(ingredientBean.ad.title);

						// A null or blank ad.des hides the line.
						if (null == ingredientBean.ad.des || Tools.isEmptyString(ingredientBean.ad.des.trim())) {
							holder.recipeMajor.setVisibility(View.GONE);
						} else {
							holder.recipeMajor.setVisibility(View.VISIBLE);
							// The ad line uses deep gray and recipe rows use text gray; both
							// branches set the colour because rows are recycled between the two
							// kinds.
							holder.recipeMajor.setTextColor(getResources()
									.getColor(R.color.deep_gray));
							holder.recipeMajor.setText(ingredientBean.ad.des.trim());
						}

						// The click listener is set on every bind, so a recycled root never keeps
						// the listener of the row it showed before.
						holder.root.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AdHelper.jump(activityContext, ingredientBean.ad);
								Analytics.onEvent(applicationContext, Analytics.TYPE_AD, ingredientBean.ad.id, 1,
										1, 0, "");
							}
						});

						return convertView;
					} else {
						// Maps the adapter position back into recipes, e.g. position 3 shows
						// recipes.get(2).
						position--;
					}
				}

				final RecipeList.Recipe recipe = recipes.get(position);

				holder.recipeName.setText(recipe.title);

				// The line is hidden when the trimmed major text is empty; otherwise it shows
				// "major | minor", or only the major text when the minor text is blank.
				if (Tools.isEmptyString(recipe.getMajorToString().trim())) {
					holder.recipeMajor.setVisibility(View.GONE);
				} else {
					holder.recipeMajor.setTextColor(getResources()
							.getColor(R.color.text_gray));
					holder.recipeMajor.setVisibility(View.VISIBLE);
					if (Tools.isEmptyString(recipe.getMinorToString().trim())) {
						holder.recipeMajor.setText(recipe.getMajorToString().trim());
					} else {
						holder.recipeMajor.setText(recipe.getMajorToString().trim()
								+ " | " + recipe.getMinorToString().trim());
					}
				}

				// Each count is shown only when it is positive, formatted by getNumString with a
				// suffix, and hidden otherwise so reused rows do not keep stale numbers.
				if (recipe.favo_counts > 0) {
					holder.recipeFavor.setText(RecipeCommon.getNumString(recipe.favo_counts)
							+ "收藏");
					holder.recipeFavor.setVisibility(View.VISIBLE);
				} else {
					holder.recipeFavor.setVisibility(View.GONE);
				}

				if (recipe.dish_count > 0) {
					holder.recipeDish.setText(RecipeCommon.getNumString(recipe.dish_count) + "作品");
					holder.recipeDish.setVisibility(View.VISIBLE);
				} else {
					holder.recipeDish.setVisibility(View.GONE);
				}

				if (recipe.comments_count > 0) {
					holder.recipeComment.setText(RecipeCommon.getNumString(recipe.comments_count)
							+ "评论");
					holder.recipeComment.setVisibility(View.VISIBLE);
				} else {
					holder.recipeComment.setVisibility(View.GONE);
				}

				imageViewHolder.request(holder.recipeImage, R.drawable.image_default_color,
						recipe.thumb_path);

				if (recipe.recommended == 1) {
					holder.recipeRecom.setVisibility(View.VISIBLE);
				} else {
					holder.recipeRecom.setVisibility(View.GONE);
				}

				if (!Tools.isEmptyString(recipe.act_des)) {
					holder.recipeActivity.setVisibility(View.VISIBLE);
				} else {
					holder.recipeActivity.setVisibility(View.GONE);
				}

				// recipe is captured per bind, so each row opens RecipeActivity with its own
				// recipe in the "recipe" extra.
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(applicationContext, RecipeActivity.class);
						i.putExtra("recipe", recipe);
						startActivity(i);
					}
				});

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself rather than a recipe; nothing in this class reads
				// the item or its id.
				return position;
			}

			@Override
			public int getCount() {
				// Matches the position shift in getView: one extra row when an ad is present.
				return (null == ingredientBean.ad) ? recipes.size() : recipes
						.size() + 1;
			}
		};

		listView = (ListView) findViewById(R.id.recipelist);
		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		listView.addHeaderView(header);
		footer = (NetWorkView) View.inflate(getApplicationContext(),
				R.layout.v_net_work_view, null);
		footer.showMoreItem();
		listView.addFooterView(footer);
		listView.setAdapter(baseAdapter);
		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				requestRecipes();
			}
		};
		listView.setOnScrollListener(scrollListener);
	}

	private void requestRecipes() {
		// The footer spinner shows, and auto-loading is switched off until this response decides
		// whether more pages may follow.
		footer.showProgress();
		scrollListener.setFlag(false);

		protocol = WebAPI.getKeywordSearchRecipes(applicationContext, true,ingredientBean.n,"舌尖上的中国第二季", startPosition, PAGE_SIZE);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
			@Override
			public void onResult(final Bean o) {
				// The result is posted through the handler so that the list and the footer are
				// updated on the thread that owns the views.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Once the activity is destroyed, a late response is ignored instead
							// of touching released views.
							if (isDestory()) {
								return;
							}
							RecipeList rl = (RecipeList) o;
							recipes.addAll(rl.recipes);
							startPosition += PAGE_SIZE;
							baseAdapter.notifyDataSetChanged();

							// A page shorter than PAGE_SIZE means the results are exhausted: an
							// empty overall list shows the no-data text, otherwise the ending
							// state. A full page of 20 turns auto-load back on, so when exactly 20
							// remain the next request returns 0 and ends there.
							if (rl.recipes.size() != PAGE_SIZE) {
								if (recipes.isEmpty()) {
									footer.showNoData("没有找到符合条件的菜谱");
								} else {
									footer.showEnding();
								}
							} else {
								footer.showMoreItem();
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
							if (isDestory()) {
								return;
							}
							// A network IOException shows a toast and ends paging. Other errors
							// show no-data only if no page has loaded yet (startPosition 0), and
							// otherwise keep the loaded rows with the ending footer.
							if (e instanceof IOException) {
								RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
								footer.showEnding();
							} else {
								if (startPosition == 0) {
									footer.showNoData("没有找到符合条件的菜谱");
								} else {
									footer.showEnding();
								}
							}
						} catch (Exception ee) {
							Logger.w(ee);
						}
					}
				});
			}
		});
	}

	@Override
	public void free() {
		// Cancelling the request and removing every posted runnable stops late results from
		// appending to the list after it is cleared here.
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
		// onStop frees the image loader, so onStart refreshes the rows and asks again for the
		// header image to reload the pictures.
		if (null != baseAdapter) {
			baseAdapter.notifyDataSetChanged();
		}
		if (null != imageView && !Tools.isEmptyString(ingredientBean.i_u)) {
			imageViewHolder.request(imageView, R.drawable.image_default_color,
					ingredientBean.i_u);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}

	@Override
	protected boolean isBlockFlingFinish() {
		// While the share panel is visible, the fling gesture does not finish the activity.
		if (null != shareWidget && shareWidget.getVisibility() == View.VISIBLE) {
			return true;
		}

		return super.isBlockFlingFinish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean action = false;

		// A back key press with the share panel open only hides the panel and consumes the event;
		// every other event falls through to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: {

				if (null != shareWidget
						&& shareWidget.getVisibility() == View.VISIBLE) {

					shareWidget.hide();

					action = true;
				}

				break;
			}
			}
		}

		if (!action) {
			action = super.dispatchKeyEvent(event);
		}

		return action;
	}

	/**
	 * Caches the row's child views in the row's tag, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	private class ListItemViewHolder {
		public View root;
		public ImageView recipeImage;
		public TextView recipeName;
		public ImageView recipeRecom;
		public View recipeActivity;
		public TextView recipeMajor;
		public TextView recipeFavor;
		public TextView recipeDish;
		public TextView recipeComment;
	}
}
