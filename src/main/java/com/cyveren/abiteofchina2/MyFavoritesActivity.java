/*
 * Shows the user's favorite recipes as a paged list that can be pulled to refresh, and lets a long
 * press remove one. requestRecipe fetches PAGE_SIZE items starting at startPosition. Its result is
 * posted to the UI thread, appended to recipes, and used to set the footer's state, and
 * startPosition moves forward. A pull refresh sets startPosition back to 0, and the result handler
 * then clears the old rows before appending. getCancelFavorite removes one row and moves
 * startPosition back one, so later page offsets match the shortened server list. free cancels both
 * requests and drops any pending posts.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.AnalyticsHelper;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

public class MyFavoritesActivity extends BaseActivity {

	private BaseAdapter recipeBaseAdapter;
	private PullToRefreshListView recipeListView;
	
	/**
	 * Only one favorites fetch is kept at a time. requestRecipe cancels the current one before
	 * starting another, and the error callback reads this field for its disk cache.
	 */
	private Protocol favoritesProtocol;
	private Protocol cancelFavoriteProtocol;

	private NetWorkView recipeFooter;

	private final int PAGE_SIZE = 10;

	/**
	 * This is the offset of the next page. It grows by PAGE_SIZE after each page and shrinks by
	 * one for each removed favorite. For example, after two loads it is 20; removing one row makes
	 * it 19, so the third request starts at 19.
	 */
	private int startPosition = 0;
	private ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();

	private AutoLoadListScrollListener scrollListener;

	private Handler handler = new Handler();

	/**
	 * This is called only from result handlers, so the old rows stay on screen until new data
	 * arrives. The footer is added back only when the list currently has none.
	 */
	private void resetRecipe() {

		if (recipeListView.getFooterViewsCount() == 0) {
			recipeListView.addFooterView(recipeFooter);
		}

		recipes.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_my_favorites);

		// initUI must run first, because requestRecipe uses the footer, list view and scroll
		// listener that it creates.
		initUI();
		requestRecipe(false);
	}

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView backView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		titleBar.addLeftView(backView);

		TextView leftView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		leftView.setText("我的收藏");
		titleBar.addLeftView(leftView);

		recipeListView = (PullToRefreshListView) findViewById(R.id.my_favorite_list_thrumb);
		recipeBaseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Rows are read straight from recipes; getItem and getItemId are not used for
				// lookup.
				final RecipeList.Recipe recipe = recipes.get(position);

				ListItemViewHolder holder = null;

				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(),
							R.layout.v_recipe_list_item, null);

					holder = new ListItemViewHolder();
					holder.root = convertView.findViewById(R.id.recipe_item_root);
					holder.recipeImage = (ImageView) convertView
							.findViewById(R.id.recipe_listitem_img);
					holder.recipeName = (TextView) convertView
							.findViewById(R.id.recipe_listitem_name);
					holder.recipeRecom = (ImageView) convertView
							.findViewById(R.id.recipe_recom_image);
					holder.recipeActivity = (TextView) convertView
							.findViewById(R.id.recipe_activity_image);
					holder.recipeMajor = (TextView) convertView
							.findViewById(R.id.recipe_listitem_major);
					holder.recipeFavor = (TextView) convertView
							.findViewById(R.id.recipe_listitem_favor);
					convertView.setTag(holder);
				} else {
					holder = (ListItemViewHolder) convertView.getTag();
				}

				// The image goes back to the placeholder on every bind, so a recycled row never
				// shows another recipe's picture. State-1 rows keep the placeholder because they
				// request no image.
				holder.recipeImage.setImageResource(R.drawable.image_default_color);
				holder.recipeName.setText(recipe.title);

				// State-1 rows show the favor_recipe_delete text in red, have no tap action, and
				// offer only cancel in their menu. All other rows get the full layout and a
				// two-item menu.
				if (recipe.state == 1) {
					holder.recipeMajor.setVisibility(View.VISIBLE);
					holder.recipeMajor.setText(R.string.favor_recipe_delete);
					holder.recipeMajor.setTextColor(getResources().getColor(
							R.color.red));
					holder.recipeFavor.setText("");
					holder.recipeRecom.setVisibility(View.GONE);
					holder.recipeActivity.setVisibility(View.GONE);
					// The tap listener is cleared because a recycled view may still carry one from
					// a normal row.
					holder.root.setOnClickListener(null);
					holder.root.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							String[] menuItem = { "取消收藏" };
			                new AlertDialog.Builder(activityContext).setTitle("").setItems(menuItem,
			                        new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	if (which == 0) {
			                    		getCancelFavorite(position, recipe);
			                    	} 
			                    }
			                }).show();
							
							return true;
						}
					});

				} else {
					holder.root.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							String[] menuItem = { "查看", "取消收藏" };
			                new AlertDialog.Builder(activityContext).setTitle("").setItems(menuItem,
			                        new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	if (which == 0) {
			                    		onRecipeItemClick(recipe);
			                    	} else if (which == 1) {
			                    		getCancelFavorite(position, recipe);
			                    	} 
			                    }
			                }).show();
							
							return true;
						}
					});
					// The color is reset because a recycled view may still be red from a state-1
					// row.
					holder.recipeMajor.setTextColor(getResources().getColor(
							R.color.text_gray));
					if (Tools.isEmptyString(recipe.getMajorToString().trim())) {
						// A recycled view hidden here is made visible again by the other branch.
						holder.recipeMajor.setVisibility(View.GONE);
					} else {
						holder.recipeMajor.setVisibility(View.VISIBLE);
						// For example, major "A" with an empty minor shows "A"; with minor "B" it
						// shows "A | B".
						if (Tools.isEmptyString(recipe.getMinorToString().trim())) {
							holder.recipeMajor.setText(recipe.getMajorToString()
									.trim());
						} else {
							holder.recipeMajor
									.setText(recipe.getMajorToString().trim()
											+ " | "
											+ recipe.getMinorToString().trim());
						}

					}

					holder.recipeFavor.setText(recipe.favo_counts + "收藏");
					// With no thumb_path, the placeholder set above stays.
					if (!Tools.isEmptyString(recipe.thumb_path)) {
						imageViewHolder.request(holder.recipeImage,
								R.drawable.image_default_color, recipe.thumb_path);
					}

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

					holder.root.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							onRecipeItemClick(recipe);
						}
					});
				}

				return convertView;
			}

			@Override
			public long getItemId(int position) {

				return 0;
			}

			@Override
			public Object getItem(int arg0) {

				return null;
			}

			@Override
			public int getCount() {

				return recipes.size();
			}
		};

		recipeListView.setDivider(null);
		recipeListView.setFastScrollEnabled(true);
		recipeListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {

						// Refresh restarts at offset 0, and requestRecipe(true) clears the old
						// rows only once the response arrives.
						startPosition = 0;
						requestRecipe(true);
					}
				});

		// The footer both shows the loading state and acts as a tap target that requests the next
		// page.
		recipeFooter = (NetWorkView) View.inflate(getApplicationContext(),
				R.layout.v_net_work_view, null);
		recipeFooter.showMoreItem();
		recipeListView.addFooterView(recipeFooter);

		recipeFooter
				.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

					@Override
					public void onClick(View v) {

						requestRecipe(false);
					}
				});
		recipeListView.setAdapter(recipeBaseAdapter);

		// Scrolling near the end loads the next page, but only while the listener's flag is true.
		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {

				requestRecipe(false);
			}
		};
		recipeListView.setAutoLoadListScrollListener(scrollListener);
	}

	private void requestRecipe(final boolean isReset) {

		// While a fetch runs, pull-refresh and auto-load are both off. Every callback path turns
		// refresh back on, but turns auto-load on only when more items may follow.
		recipeFooter.showProgress();
		recipeListView.setRefreshable(false);
		scrollListener.setFlag(false);
		if (favoritesProtocol != null) {
			favoritesProtocol.cancel();
			favoritesProtocol = null;
		}

		favoritesProtocol = WebAPI.getUserFavorites(applicationContext,
				UserInfo.getInstance(applicationContext).userid, startPosition,
				PAGE_SIZE, "");
		favoritesProtocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
			@Override
			public void onResult(final Bean o) {

				final RecipeList result = (RecipeList) o;
				// handler was created along with the activity on the main thread, so the posted
				// work runs where the adapter and views may be changed.
				handler.post(new Runnable() {

					@Override
					public void run() {

						try {
							// Results that arrive after the activity is destroyed are dropped.
							if (!isDestory()) {
								if (isReset) {
									resetRecipe();
								}
	
								recipes.addAll(result.recipes);
								// The offset grows by PAGE_SIZE even when fewer items came back.
								// An empty page leaves auto-load off, so scrolling requests
								// nothing more.
								startPosition += PAGE_SIZE;
								recipeBaseAdapter.notifyDataSetChanged();
	
								// An empty page on an empty list shows the no-data hint. An empty
								// page after existing rows shows the ending. Any rows returned
								// offer more.
								if (result.recipes.size() == 0) {
									if (recipes.size() == 0) {
										recipeFooter.showNoData("将喜欢的菜谱统统收藏起来吧");
									} else {
										recipeFooter.showEnding();
									}
								} else {
									recipeFooter.showMoreItem();
									scrollListener.setFlag(true);
								}
								recipeListView.onRefreshComplete();
								recipeListView.setRefreshable(true);
							}
						} catch (final Exception e) {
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
								// On an IOException, the disk cache of this request is used as if
								// it were a normal page, except that the footer always offers
								// more. Other errors just show the ending.
								if (e instanceof IOException) {
									RecipeList result = (RecipeList) favoritesProtocol
											.getCacheByDisk();
									if (result != null) {
										if (isReset) {
											resetRecipe();
										}
										recipes.addAll(result.recipes);
										startPosition += PAGE_SIZE;
										recipeBaseAdapter.notifyDataSetChanged();
										recipeFooter.showMoreItem();
										scrollListener.setFlag(true);
									} else {
										recipeFooter.showNoData(getResources()
												.getString(R.string.IOExceptionPoint));
									}
								} else {
									recipeFooter.showEnding();
								}
								recipeListView.onRefreshComplete();
								recipeListView.setRefreshable(true);
							}
						} catch (final Exception e1) {
							Logger.w(e1);
						}
					}
				});
			}
		});
	}

	private void onRecipeItemClick(RecipeList.Recipe recipe) {

		// The row's own object is changed before being serialized, so collect_status also stays 1
		// in recipes.
		recipe.collect_status = 1;
		Intent intent = new Intent(applicationContext, RecipeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("recipe", recipe);
		bundle.putInt("recipe_like_state", 1);
		intent.putExtras(bundle);
		intent.putExtra("analytics_source", AnalyticsHelper.RECIPE_DETAIL_SOURCE_TYPE_MY_FAV);
		startActivity(intent);
	}

	private void getCancelFavorite(final int position, final RecipeList.Recipe recipe) {
		
		RecipeCommon.showProgress(MyFavoritesActivity.this, false);
		cancelFavoriteProtocol = WebAPI.getCancelFavorite(applicationContext, UserInfo.getInstance(applicationContext).userid,
				recipe.cook_id);
		cancelFavoriteProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean arg0) {
				
				// The user's favorite count changes on the callback thread, before the post; the
				// count is stored as a string and parsed here. The row goes on the UI thread, with
				// the notify, so the list is never laid out from changed rows it wasn't told of.
				int userFavorCount = Integer.parseInt(UserInfo.getInstance(applicationContext).getUserFavorRecipeCount());
				UserInfo.getInstance(applicationContext).setUserFavorRecipeCount(--userFavorCount);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// remove uses the row's own object. The offset moves back only if the
							// object was still listed, so a second success for the same row does
							// not shift paging.
							if (recipes.remove(recipe)) {
								startPosition--;
							}
							if (!isDestory()) {
								recipeBaseAdapter.notifyDataSetChanged();
								RecipeCommon.dismissProgress();
								RecipeCommon.showToast(activityContext,
										"取消收藏成功", Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			@Override
			public void onException(final Exception arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isDestory()) {
								RecipeCommon.dismissProgress();
								RecipeCommon.showToast(activityContext,
										"取消收藏失败", Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Caches a row's child views in the view's tag, so recycled views skip findViewById.
	 */
	private class ListItemViewHolder {
		public View root;
		public TextView recipeName;
		public ImageView recipeRecom;
		public TextView recipeActivity;
		public ImageView recipeImage;
		public TextView recipeMajor;
		public TextView recipeFavor;
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Rebinding rows when the screen returns makes getView request the thumbnails again
		// through imageViewHolder.
		if (recipeBaseAdapter != null && recipeListView != null
				&& recipeListView.getVisibility() == View.VISIBLE) {
			recipeBaseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		imageViewHolder.free();
	}

	@Override
	public void free() {

		if (favoritesProtocol != null) {
			favoritesProtocol.cancel();
			favoritesProtocol = null;
		}
		
		if (cancelFavoriteProtocol != null) {
			cancelFavoriteProtocol.cancel();
			cancelFavoriteProtocol = null;
		}

		handler.removeCallbacksAndMessages(null);
		recipes.clear();
	}

}
