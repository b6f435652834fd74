/*
 * Lists recipes for a fixed tag search in a pull-to-refresh list, PAGE_SIZE items at a time. A
 * footer view shows progress, errors, the end of the list or a button to load more. Pull to
 * refresh, the auto-load scroll listener and the footer click all lead into request(isReset),
 * which cancels the previous protocol and hands its reply to updateRecipeList through handler.
 * updateRecipeList either resets recipes and startPosition or appends to them, then picks the
 * footer state from the size of the page. free() cancels pending work and empties the list.
 */
package com.cyveren.abiteofchina2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.RecipeActivity;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

public class RecipesFragment extends BaseFragment {

	private View root;

	public PullToRefreshListView recipeListView;

	public BaseAdapter baseAdapter;

	public NetWorkView footer;

	private AutoLoadListScrollListener scrollListener;

	private Protocol recipeListProtocol;

	private final int PAGE_SIZE = 15;

	public int startPosition = 0;

	/**
	 * Backing list for RecipeListAdapter; it changes in updateRecipeList's posted Runnable, in
	 * reset and in free.
	 */
	protected ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();

	/**
	 * Fixed search tag, also passed to the detail screen as the analytics source key; because it
	 * is non-empty, onCreateView takes the cache branch.
	 */
	private String searchKey = "舌尖上的中国第二季";

	private String title;

	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		title = "热门菜谱";
		root = View.inflate(App.app, R.layout.f_recipes, null);

		recipeListView = (PullToRefreshListView) root.findViewById(R.id.recipe_list_view);

		// Returning false leaves every touch to the list's own handling.
		recipeListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}

		});

		recipeListView.setDivider(null);
		recipeListView.setFastScrollEnabled(true);
		recipeListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull always reloads from the first page and replaces the list.
				startPosition = 0;
				request(true);
			}
		});

		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				RecipesFragment.this.request(false);
			}
		};

		recipeListView.setAutoLoadListScrollListener(scrollListener);

		footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
		footer.showMoreItem();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			@Override
			public void onClick(View v) {
				// When nothing has loaded yet, the retry is a reset; otherwise it loads the next
				// page and appends it.
				RecipesFragment.this.request(startPosition == 0);
			}
		});

		recipeListView.addFooterView(footer);

		baseAdapter = new RecipeListAdapter();
		recipeListView.setAdapter(baseAdapter);

		if (!Tools.isEmptyString(searchKey)) {
			// Reads only the cached first page from disk, without a network call, so the list can
			// show something at once.
			final Bean o = getProtocol(0, PAGE_SIZE, false).getCacheByDisk();
			if (o != null) {
				// The cached page is shown as an append with isReset false, so startPosition moves
				// to 15; the delayed reset below sets it back to 0 and replaces these items with
				// fresh data.
				updateRecipeList(o, false);
				// After one second a forced first-page request runs and replaces whatever request
				// is running at that moment.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startPosition = 0;
						request(true);
					}
				}, 1000);
			} else {
				request(true);
			}
		} else {
			// With no search key nothing is requested, and the footer shows the end state.
			footer.showEnding();
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This runs in addition to the request started in onCreateView. Because request cancels
		// the previous protocol, only this request from offset 0 is still running afterwards, and
		// as a reset its reply replaces any cached page instead of appending to it.
		startPosition = 0;
		request(true);
	}

	/**
	 * forceRequest goes straight to WebAPI.getTagSearchRecipes; request passes isReset here, so
	 * resets ask for a forced fetch and page loads do not.
	 */
	private Protocol getProtocol(int offset, int num, boolean forceRequest) {
		return WebAPI.getTagSearchRecipes(App.app, searchKey, forceRequest, offset, num);
	}

	private void reset() {
		// Re-adds the footer if the list has none, so state messages have somewhere to appear.
		if (recipeListView.getFooterViewsCount() == 0) {
			recipeListView.addFooterView(footer);
		}
		recipes.clear();
		startPosition = 0;
	}

	private void updateRecipeList(final Bean o, final boolean isReset) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Skipped once isDestory reports true, so a late reply does not touch the
					// views.
					if (!isDestory()) {
						if (isReset) {
							reset();
						}
						RecipeList result = (RecipeList) o;
						recipes.addAll(result.recipes);
						// Advanced by a whole page even on a short reply; a short reply ends
						// paging anyway.
						startPosition += PAGE_SIZE;
						baseAdapter.notifyDataSetChanged();
						// Example: a reset that returns 15 items leaves 15 recipes, startPosition
						// 15 and the load-more footer. A reply of 6 items shows the end footer. A
						// reply of 0 items after a reset leaves the list empty and shows the
						// no-data message.
						if (result.recipes.size() != PAGE_SIZE) {
							if (recipes.size() == 0) {
								footer.showNoData("抱歉，还没有你要找的菜谱");
							} else {
								footer.showEnding();
							}
						} else {
							footer.showMoreItem();
							scrollListener.setFlag(true);
						}
						// Closes the pull-to-refresh header whichever footer state was chosen.
						recipeListView.onRefreshComplete();
						recipeListView.setRefreshable(true);
					}
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});
	}

	private void request(final boolean isReset) {
		if (recipeListView.getFooterViewsCount() == 0) {
			recipeListView.addFooterView(footer);
		}
		footer.showProgress();
		// Auto-load stays off until updateRecipeList sees a full page.
		scrollListener.setFlag(false);
		if (recipeListProtocol != null) {
			recipeListProtocol.cancel();
			recipeListProtocol = null;
		}
		// startPosition is read here, so callers that reset set it to 0 before calling.
		recipeListProtocol = getProtocol(startPosition, PAGE_SIZE, isReset);
		recipeListProtocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
			@Override
			public void onResult(Bean o) {
				updateRecipeList(o, isReset);
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isDestory()) {
								// An IOException shows the network message from resources; other
								// failures show no-data when nothing has loaded yet and the end
								// footer otherwise.
								if (e instanceof IOException) {
									footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
								} else {
									if (startPosition == 0) {
										footer.showNoData("抱歉，还没有你要找的菜谱");
									} else {
										if (recipeListView == null || footer == null) {
											return;
										}
										footer.showEnding();
									}
								}
								// The refresh header is closed on failure too, so a failed pull
								// can be retried.
								recipeListView.onRefreshComplete();
								recipeListView.setRefreshable(true);
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	private void gotoDetail(final RecipeList.Recipe recipe) {
		Intent i = new Intent(App.app, RecipeActivity.class);
		i.putExtra("recipe", recipe);
		i.putExtra("analytics_source_item_key", searchKey);
		startActivity(i);
	}

	private class RecipeListAdapter extends BaseAdapter {
		public RecipeListAdapter() {
		}

		@Override
		public int getCount() {
			return recipes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final RecipeList.Recipe recipe = recipes.get(position);

			ListItemViewHolder holder = null;

			if (convertView == null) {
				convertView = View.inflate(App.app, R.layout.v_recipe_list_item, null);

				holder = new ListItemViewHolder();
				holder.root = convertView.findViewById(R.id.recipe_item_root);
				holder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
				holder.recipeName = (TextView) convertView.findViewById(R.id.recipe_listitem_name);
				holder.recipeRecom = (ImageView) convertView.findViewById(R.id.recipe_recom_image);
				holder.recipeActivity = convertView.findViewById(R.id.recipe_activity_image);
				holder.recipeMajor = (TextView) convertView.findViewById(R.id.recipe_listitem_major);

				holder.recipeFavor = (TextView) convertView.findViewById(R.id.recipe_listitem_favor);
				holder.recipeDish = (TextView) convertView.findViewById(R.id.recipe_listitem_dish);
				holder.recipeComment = (TextView) convertView.findViewById(R.id.recipe_listitem_comment);

				convertView.setTag(holder);
			} else {
				holder = (ListItemViewHolder) convertView.getTag();
			}

			holder.recipeName.setText(recipe.title);

			// Main and secondary ingredients share one line, for example "A | B", or just the main
			// part when the secondary part is blank; the row is hidden when the main part is
			// blank.
			if (Tools.isEmptyString(recipe.getMajorToString().trim())) {
				holder.recipeMajor.setVisibility(View.GONE);
			} else {
				holder.recipeMajor.setVisibility(View.VISIBLE);
				if (Tools.isEmptyString(recipe.getMinorToString().trim())) {
					holder.recipeMajor.setText(recipe.getMajorToString().trim());
				} else {
					holder.recipeMajor.setText(recipe.getMajorToString().trim() + " | "
							+ recipe.getMinorToString().trim());
				}
			}

			// Each count row is hidden at 0; otherwise it shows the number formatted by
			// RecipeCommon.getNumString followed by its label.
			if (recipe.favo_counts > 0) {
				holder.recipeFavor.setText(RecipeCommon.getNumString(recipe.favo_counts) + "收藏");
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
				holder.recipeComment.setText(RecipeCommon.getNumString(recipe.comments_count) + "评论");
				holder.recipeComment.setVisibility(View.VISIBLE);
			} else {
				holder.recipeComment.setVisibility(View.GONE);
			}

			// Requested on every bind with R.drawable.image_default_color and this recipe's thumb
			// path, so a recycled row is rebound to the current recipe.
			imageViewHolder.request(holder.recipeImage, R.drawable.image_default_color, recipe.thumb_path);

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

			// The listener is replaced on each bind, so a recycled row opens the recipe it now
			// shows.
			holder.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoDetail(recipe);
				}
			});

			return convertView;
		}
	}

	private class ListItemViewHolder {
		public ImageView recipeImage;
		public ImageView recipeRecom;
		public View recipeActivity;
		public TextView recipeMajor;
		public TextView recipeName;
		public TextView recipeFavor;
		public TextView recipeDish;
		public TextView recipeComment;
		public View root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws the rows when the fragment starts again; baseAdapter is null until onCreateView
		// has run.
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancels the running request and removes pending posts before clearing recipes; the adapter
	 * is not notified here.
	 */
	public void free() {
		if (recipeListProtocol != null) {
			recipeListProtocol.cancel();
			recipeListProtocol = null;
		}

		try {
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {

		}
		recipes.clear();
	}

}
