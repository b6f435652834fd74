/*
 * Shows a pageable, pull-to-refresh list of dishes for either one recipe or one user, chosen by
 * the "dish_list_type" extra read at creation. requestDishes drives paging: it cancels any pending
 * request, asks getProtocol for a page of PAGE_SIZE items at startPosition, then on the main
 * thread appends the result to dishDetails, updates the footer and advances startPosition. The
 * adapter reads dishDetails directly and builds one of two row layouts depending on type. Like and
 * unlike change the shown dish at once, delete changes it on success, and their requests sit in
 * fields that free cancels. onStart merges a dish detail left in MemoryDataCache and reopens the
 * picture dialog after a login started from the upload button.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.MemoryDataCache;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.DishCommentList;
import com.cyveren.recipe.bean.DishDetailBean;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.bean.DishListItemBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.ShareWidget;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DishListActivity extends BaseActivity {
	/**
	 * Values of the "dish_list_type" extra. The type field starts at 0, so a missing extra gives
	 * the recipe list.
	 */
	public static final int DISH_TYPE_RECIPE = 0;
	public static final int DISH_TYPE_USER = 1;

	private PullToRefreshListView listView;
	private BaseAdapter baseAdapter;
	private int type;
	private String userId;
	private int recipeId;
	private String title;
	private Protocol protocol;
	/**
	 * Used for every page request; after two full pages startPosition has gone 0, 15, 30.
	 */
	private final int PAGE_SIZE = 15;
	/**
	 * Offset of the next page. It returns to 0 on pull-to-refresh and after an upload, and drops
	 * by one for each dish deleted here so it matches the rows still on the server.
	 */
	private int startPosition = 0;
	private NetWorkView footer;
	private AutoLoadListScrollListener scrollListener;
	private TextView centerView;
	private ShareWidget shareWidget;
	/**
	 * Set by pull-to-refresh and passed to getProtocol with each request.
	 */
	private boolean forceRequest = false;
	private RecipeList.Recipe recipe;
	private Protocol deleteDishProtocol;
	/**
	 * Records that the upload button was pressed while signed out, so onStart can offer the
	 * picture dialog once after the login screen returns.
	 */
	private boolean showUploadDishDialog;
	/**
	 * Built with the activity, so network callbacks post through it and touch views and
	 * dishDetails only on the main thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Shrinks the picked image to at most 800×1200 and rewrites it as JPEG at quality 75 over the
	 * same file path, then offers it as a dish of the recipe.
	 */
	@Override
	public void onGetPicture(String path) {
		try {
			Bitmap bitmap = BitmapTools.getBitmap(path, 800, 1200);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, new FileOutputStream(path));
			bitmap.recycle();
			// By now the file at path holds the shrunk JPEG, and that is what postDish sends for
			// recipeId.
			postDish(recipeId, path);
		} catch (Exception e) {
			// A failure to decode, write or post is only logged, so no dish is sent when the
			// rewrite fails.
			Logger.w(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_dish_list);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("dish_list_type")) {
				type = extras.getInt("dish_list_type");
			}
			if (extras.containsKey("dish_list_title")) {
				title = extras.getString("dish_list_title");
			}
			// The recipe extra wins over "user_id", and its cook_id becomes recipeId. Without any
			// extras, type stays DISH_TYPE_RECIPE and recipeId stays 0.
			if (extras.containsKey("recipe")) {
				recipe = (RecipeList.Recipe) extras.getSerializable("recipe");
				recipeId = recipe.cook_id;
			} else if (extras.containsKey("user_id")) {
				userId = extras.getString("user_id");
			}
		}
		// initUI must run first because requestDishes uses footer, listView and scrollListener,
		// which are created there.
		initUI();
		requestDishes(true);
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView v = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text_back, null);

		titleBar.addLeftView(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		centerView = (TextView) View.inflate(App.app, R.layout.v_title_text, null);

		// A title extra replaces the default heading. The default differs for the user list and
		// the recipe list.
		if (Tools.isEmptyString(title)) {
			if (type == DISH_TYPE_USER) {
				centerView.setText("我的作品");
			} else {
				centerView.setText("这道菜的作品");
			}
		} else {
			centerView.setText(title);
		}

		titleBar.addLeftView(centerView);

		if (type == DISH_TYPE_RECIPE) {
			// A recipe's list takes new dishes; a guest signs in first and onStart then opens the
			// picture dialog.
			View uploadView = View.inflate(applicationContext, R.layout.v_title_right_text, null);
			((TextView) uploadView.findViewById(R.id.title_right_btn)).setText("上传作品");
			titleBar.addRightView(uploadView);
			uploadView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (UserInfo.getInstance(applicationContext).hasLogin()) {
						showGetPictureDialog(false);
					} else {
						showUploadDishDialog = true;
						onLoginClick(getResources().getString(R.string.need_login));
					}
				}
			});
		}
		// The row count comes straight from dishDetails, so every change to that list is followed
		// by notifyDataSetChanged on the main thread. getItem and getItemId are unused because
		// each row sets its own click listeners.
		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (type == DISH_TYPE_USER) {
					return getUserDishItemView(convertView, position);
				} else {
					return getRecipeDishItemView(convertView, position);
				}
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return dishDetails.size();
			}
		};
		listView = (PullToRefreshListView) findViewById(R.id.dish_list);
		listView.setDivider(null);
		listView.setFastScrollEnabled(true);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				startPosition = 0;// 从头开始加载
				forceRequest = true;// 强制刷新
				requestDishes(true);
			}
		});
		// requestDishes turns this listener's flag off while loading and back on only after a full
		// page, so auto-loading asks for the next page only while more may exist.
		scrollListener = new AutoLoadListScrollListener() {

			@Override
			public void request() {
				requestDishes(false);
			}
		};
		listView.setAutoLoadListScrollListener(scrollListener);

		// The footer shows loading, more, ending or empty states, and tapping it requests the next
		// page. After a failed load this is the only way to retry, because auto-load stays off.
		footer = (NetWorkView) View.inflate(App.app, R.layout.v_net_work_view, null);
		footer.showMoreItem();
		listView.addFooterView(footer);
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

			@Override
			public void onClick(View v) {
				requestDishes(false);
			}
		});
		listView.setAdapter(baseAdapter);
		shareWidget = (ShareWidget) findViewById(R.id.share_widget);
		// The share panel is shared by all recipe rows; each share tap hands it the dish to share.
		shareWidget.setActivity(activityContext, ShareWidget.SHARE_TYPE_DISH);
	}

	/**
	 * Builds a row of the user list, reusing convertView and its tagged holder when the list
	 * recycles a row.
	 */
	private View getUserDishItemView(View convertView, int pos) {
		final ListItemViewHolder holder;
		if (convertView == null) {
			holder = new ListItemViewHolder();
			convertView = View.inflate(App.app, R.layout.v_dish_user_list_item, null);
			holder.view = (RelativeLayout) convertView.findViewById(R.id.dish_item_root);
			holder.dishImage = (ImageView) convertView.findViewById(R.id.dish_item_img);
			holder.dishContent = (TextView) convertView.findViewById(R.id.dish_item_content);
			holder.dishName = (TextView) convertView.findViewById(R.id.dish_name);
			holder.dishLikeCount = (TextView) convertView.findViewById(R.id.dish_item_like);
			holder.dishTime = (TextView) convertView.findViewById(R.id.dish_item_time);
			// A new ImageViewHolder is made whenever a row is inflated, and onStop frees whichever
			// one is current.
			imageViewHolder = new ImageViewHolder(App.app);
			convertView.setTag(holder);
		} else {
			holder = (ListItemViewHolder) convertView.getTag();
		}
		final DishListItemBean dishListItemBean = dishDetails.get(pos);

		if (type == DISH_TYPE_RECIPE) {
			if (!Tools.isEmptyString(dishListItemBean.dish.author.user_photo)) {
				imageViewHolder.request(holder.userPhoto, R.drawable.default_user_photo, dishListItemBean.dish.author.user_photo);
			} else {
				holder.userPhoto.setImageResource(R.drawable.default_user_photo);
			}
			holder.userPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onUserClick(dishListItemBean.dish.author.user_id);
				}
			});
			UserPhotoHelper.setVerifiedMark(holder.mark, dishListItemBean.dish.author.verified);
		}

		if (!Tools.isEmptyString(dishListItemBean.dish.image)) {
			imageViewHolder.request(holder.dishImage, R.drawable.image_default_color, dishListItemBean.dish.image);
		} else {
			holder.dishImage.setImageResource(R.drawable.image_default_color);
		}
		if (type == DISH_TYPE_RECIPE) {
			holder.dishName.setText(dishListItemBean.dish.author.nick);
			holder.dishName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onUserClick(dishListItemBean.dish.author.user_id);
				}
			});
		} else {
			holder.dishName.setText(dishListItemBean.dish.cook_title);
		}

		// With no description, the default text is drawn in lighter gray and the quote marks are
		// hidden with INVISIBLE, so the row keeps its layout.
		if (!Tools.isEmptyString(dishListItemBean.dish.description)) {
			holder.dishContent.setText(dishListItemBean.dish.description);
			holder.dishContent.setTextColor(getResources().getColor(R.color.deep_gray));
			convertView.findViewById(R.id.left_quotes).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.right_quotes).setVisibility(View.VISIBLE);
		} else {
			holder.dishContent.setTextColor(getResources().getColor(R.color.text_gray));
			convertView.findViewById(R.id.left_quotes).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.right_quotes).setVisibility(View.INVISIBLE);
			holder.dishContent.setText(R.string.dish_description_default);
		}
		holder.dishLikeCount.setText(RecipeCommon.getNumString(dishListItemBean.dish.likes_count) + "喜欢");
		// The publish time is shown relative to now.
		holder.dishTime.setText(RecipeCommon.getRelativeTime(dishDetails.get(pos).dish.publishtime));

		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(applicationContext, DishDetailActivity.class);
				intent.putExtra("dish", dishListItemBean.dish);
				startActivity(intent);
			}
		});
		// Deleting by long press is offered only when the listed userId, taken from the "user_id"
		// extra, equals the signed-in user's id.
		if (type == DISH_TYPE_USER && userId.equals(UserInfo.getInstance(applicationContext).userid)) {
			holder.view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String[] menuItem = new String[] { "删除作品" };
					new AlertDialog.Builder(activityContext).setTitle("").setItems(menuItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								deleteDishProtocol = WebAPI.deleteDish(App.app, dishListItemBean.dish.dish_id);
								deleteDishProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
									@Override
									public void onResult(Bean bean) {
										// The item is removed and the adapter notified together
										// on the main thread.
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													if (!isDestory()) {
														// remove returns false if the item is already gone,
														// so startPosition falls only once per real removal.
														// For example, after two pages it is 30, and one
														// deletion makes it 29.
														if (dishDetails.remove(dishListItemBean)) {
															startPosition--;
														}
														RecipeCommon.showToast(activityContext, "删除成功", Toast.LENGTH_SHORT);
														baseAdapter.notifyDataSetChanged();
														// Deleting the last row switches the footer to the
														// empty message; otherwise it shows the end of the
														// list.
														if (dishDetails.size() == 0) {
															footer.showNoData("还没有上传作品");
														} else {
															footer.showEnding();
														}
														// The stored count of the user's dishes drops by
														// one. If the stored value is not an integer,
														// parseInt throws and the catch only logs it, after
														// the toast and list update have already happened.
														int number = Integer.parseInt(UserInfo.getInstance(App.app).getUserCreateDishCount());
														number--;
														UserInfo.getInstance(App.app).setUserCreateDishCount(number);
													}
												} catch (Exception e) {
													Logger.w(e);
												}
											}
										});
									}

									@Override
									public void onException(Exception arg0) {
										// On failure only a toast is shown, and only while the
										// activity is alive; the list is left unchanged.
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													if (!isDestory()) {
														RecipeCommon.showToast(activityContext, "删除失败", Toast.LENGTH_SHORT);
													}
												} catch (Exception e1) {
													Logger.w(e1);
												}
											}
										});
									}
								});
							}

						}
					}).show();
					// Returning true consumes the long press, so no click follows and the detail
					// screen does not open.
					return true;
				}
			});
		}
		return convertView;
	}

	/**
	 * Builds a row of the recipe list with image, author, description, up to two recent comments,
	 * and like, comment and share actions.
	 */
	private View getRecipeDishItemView(View convertView, int pos) {
		ViewHolderDish holder;
		if (convertView == null) {
			convertView = View.inflate(App.app.getApplicationContext(), R.layout.v_dish_home_item, null);

			holder = new ViewHolderDish();
			holder.dishImageView = (ImageView) convertView.findViewById(R.id.dish_home_image);
			holder.userPhoto = (ImageView) convertView.findViewById(R.id.user_photo);
			holder.userMark = (ImageView) convertView.findViewById(R.id.user_photo_img_mark);
			holder.userName = (TextView) convertView.findViewById(R.id.dish_home_user_name);

			holder.dishArrow = (TextView) convertView.findViewById(R.id.dish_home_arrow);
			holder.dishName = (TextView) convertView.findViewById(R.id.dish_home_name);
			holder.dishContent = (TextView) convertView.findViewById(R.id.dish_home_description);

			holder.commentAllContainer = (RelativeLayout) convertView.findViewById(R.id.dish_home_comment_all_container);
			holder.topCommentContainer = (LinearLayout) convertView.findViewById(R.id.dish_home_comment_top_container);
			holder.topCommentNick = (TextView) convertView.findViewById(R.id.dish_home_comment_top_nick);
			holder.topCommentText = (TextView) convertView.findViewById(R.id.dish_home_comment_top_text);
			holder.bottomCommentContainer = (LinearLayout) convertView.findViewById(R.id.dish_home_comment_bottom_container);
			holder.bottomCommentNick = (TextView) convertView.findViewById(R.id.dish_home_comment_bottom_nick);
			holder.bottomCommentText = (TextView) convertView.findViewById(R.id.dish_home_comment_bottom_text);
			holder.allComment = (TextView) convertView.findViewById(R.id.dish_home_comment_all);

			holder.likeContainer = (LinearLayout) convertView.findViewById(R.id.dish_home_like_container);
			holder.likeIcon = (TextView) convertView.findViewById(R.id.dish_home_like_icon);
			holder.likeCount = (TextView) convertView.findViewById(R.id.dish_home_like_text);

			holder.commentContainer = (LinearLayout) convertView.findViewById(R.id.dish_home_comment_container);
			holder.commentCount = (TextView) convertView.findViewById(R.id.dish_home_comment_text);

			holder.shareContainer = (LinearLayout) convertView.findViewById(R.id.dish_home_share_container);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderDish) convertView.getTag();
		}
		// The dish is captured as final so every listener set below acts on this row's dish, even
		// after the row is recycled for another position.
		final DishList.Dish dish = dishDetails.get(pos).dish;
		// Placeholders are set first, so a recycled row never shows the previous dish's pictures
		// while the new ones load.
		holder.dishImageView.setImageResource(R.drawable.image_default_color);
		holder.userPhoto.setImageResource(R.drawable.default_user_photo);

		if (!Tools.isEmptyString(dish.thumb)) {
			imageViewHolder.request(holder.dishImageView, R.drawable.image_default_color, dish.image);
		} else {
			holder.dishImageView.setImageResource(R.drawable.image_default_color);
		}

		if (!Tools.isEmptyString(dish.author.user_photo)) {
			imageViewHolder.request(holder.userPhoto, R.drawable.default_user_photo, dish.author.user_photo, 70, false);
		} else {
			holder.userPhoto.setImageResource(R.drawable.default_user_photo);
		}
		holder.userPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUserClick(dish.author);
			}
		});
		UserPhotoHelper.setVerifiedMark(holder.userMark, dish.author.verified);

		holder.userName.setText("by " + dish.author.nick);
		holder.userName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUserClick(dish.author);
			}
		});

		holder.dishName.setText(dish.cook_title);
		// The arrow and description disappear entirely (GONE) when the dish has no description.
		if (!Tools.isEmptyString(dish.description)) {
			holder.dishArrow.setVisibility(View.VISIBLE);
			holder.dishContent.setVisibility(View.VISIBLE);
			holder.dishContent.setText(dish.description);
			holder.dishContent.setTextColor(getResources().getColor(R.color.deep_gray));
		} else {
			holder.dishArrow.setVisibility(View.GONE);
			holder.dishContent.setVisibility(View.GONE);
		}

		// The comment block appears only when comments_count is above 0. The "view all" link
		// appears only above 2; for example, 5 shows the link with the text 查看5条评论.
		if (dish.comments_count > 0) {
			// 评论
			holder.commentAllContainer.setVisibility(View.VISIBLE);
			if (dish.comments_count > 2) {
				holder.allComment.setVisibility(View.VISIBLE);
				holder.allComment.setText("查看" + dish.comments_count + "条评论");
				holder.allComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(App.app.getApplicationContext(), DishDetailActivity.class);
						intent.putExtra("dish", dish);
						startActivity(intent);
					}
				});
			} else {
				holder.allComment.setVisibility(View.GONE);
			}
			// Up to two recent comments from the row's bean are shown inline. If recents is empty
			// while comments_count is positive, both inline slots are hidden and only the block
			// container remains.
			final ArrayList<DishCommentList.DishComment> recents = dishDetails.get(pos).recents;
			if (recents.size() > 0) {
				holder.topCommentContainer.setVisibility(View.VISIBLE);
				holder.topCommentNick.setText(recents.get(0).author.nick + "：");
				holder.topCommentText.setText(recents.get(0).content);

				holder.topCommentNick.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onUserClick(recents.get(0).author);
					}
				});

				if (recents.size() > 1) {
					holder.bottomCommentContainer.setVisibility(View.VISIBLE);
					holder.bottomCommentNick.setText(recents.get(1).author.nick + "：");
					holder.bottomCommentText.setText(recents.get(1).content);
					holder.bottomCommentNick.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onUserClick(recents.get(1).author);
						}
					});
				} else {
					holder.bottomCommentContainer.setVisibility(View.GONE);
				}
			} else {
				holder.topCommentContainer.setVisibility(View.GONE);
				holder.bottomCommentContainer.setVisibility(View.GONE);
			}

		} else {
			holder.commentAllContainer.setVisibility(View.GONE);
		}

		holder.commentCount.setText("评论");
		updateLikeButton(dish, holder);
		// A signed-out user is sent to login. Otherwise like_state decides whether the tap likes
		// or unlikes the dish.
		holder.likeContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance(App.app.getApplicationContext()).hasLogin()) {
					onLoginClick(getResources().getString(R.string.need_login));
				} else {
					if (dish.like_state == 1) {
						// 已赞
						unlikeDish(dish);
					} else {
						likeDish(dish);
					}
				}
			}
		});

		// Opens the detail screen with a "FromActivity" value of "Comment", unlike the plain row
		// click.
		holder.commentContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(App.app.getApplicationContext(), DishDetailActivity.class);
				intent.putExtra("dish", dish);
				intent.putExtra("FromActivity", "Comment");
				startActivity(intent);
			}
		});

		holder.shareContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button toggles the shared panel, loading this row's dish only when
				// opening it.
				if (shareWidget.getVisibility() == View.VISIBLE) {
					shareWidget.hide();
				} else {
					shareWidget.setDataBean(dish);
					shareWidget.show();
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(App.app.getApplicationContext(), DishDetailActivity.class);
				intent.putExtra("dish", dish);
				startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Cached views of a recipe-list row, stored in the row's tag.
	 */
	private class ViewHolderDish {
		private ImageView dishImageView, userPhoto, userMark;
		private TextView userName, dishName, dishContent, dishArrow;
		private RelativeLayout commentAllContainer;
		private TextView topCommentNick, topCommentText, bottomCommentNick, bottomCommentText;
		private LinearLayout topCommentContainer, bottomCommentContainer;
		private LinearLayout likeContainer, commentContainer, shareContainer;
		private TextView allComment, likeIcon, likeCount, commentCount;
	}

	/**
	 * Picks the endpoint by type and stores the request in protocol as well as returning it.
	 */
	private Protocol getProtocol(int startPosition, int pageSize, boolean forceRequest) {
		if (type == DISH_TYPE_RECIPE) {
			// For pages after the first, the id of the first dish already shown is sent along with
			// the offset. dishDetails.get(0) is read only while the list holds at least one item.
			protocol = WebAPI.getRecipeDishes(App.app, recipeId, startPosition, PAGE_SIZE, startPosition != 0 && !dishDetails.isEmpty() ? dishDetails.get(0).dish.dish_id : 0);
		} else if (type == DISH_TYPE_USER) {
			protocol = WebAPI.getUserDishes(App.app, userId, startPosition, PAGE_SIZE);
		}
		return protocol;
	}

	/**
	 * Rows of both list types. It is changed only on the main thread, by posted callbacks and
	 * onStart, and read by the adapter and row builders.
	 */
	private ArrayList<DishListItemBean> dishDetails = new ArrayList<DishListItemBean>();

	/**
	 * Cached views of a user-list row, stored in the row's tag.
	 */
	private class ListItemViewHolder {
		private View view;
		private ImageView dishImage, userPhoto, mark;
		private TextView dishContent, dishName, dishLikeCount, dishTime;
	}

	/**
	 * With isReset true, the existing rows are replaced when the page arrives; otherwise the page
	 * is appended.
	 */
	private void requestDishes(final boolean isReset) {
		// Pull-to-refresh and auto-load are switched off while the request is pending. A result
		// turns both back on; an exception turns back on only pull-to-refresh.
		footer.showProgress();
		listView.setRefreshable(false);
		scrollListener.setFlag(false);
		// Any earlier request is cancelled so an older page cannot arrive after this one and be
		// appended out of order.
		if (protocol != null) {
			protocol.cancel();
			protocol = null;
		}
		protocol = getProtocol(startPosition, PAGE_SIZE, forceRequest);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(DishList.class) {

			@Override
			public void onResult(Bean bean) {
				final DishList result = (DishList) bean;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isDestory()) {
							try {
								// The list is cleared only when the new first page arrives, so old
								// rows stay visible during a refresh.
								if (isReset) {
									reset();
								}
								dishDetails.addAll(result.dishDetailBeans);
								baseAdapter.notifyDataSetChanged();

								// A page shorter than PAGE_SIZE ends the list. For example, 7
								// items after 15 already shown gives the ending footer, while 0
								// items with nothing shown gives the empty message.
								if (result.dishDetailBeans.size() < PAGE_SIZE) {
									if (dishDetails.size() == 0) {
										footer.showNoData("还没有上传作品");
									} else {
										footer.showEnding();
									}
								} else {
									footer.showMoreItem();
									scrollListener.setFlag(true);
								}
								listView.onRefreshComplete();
								listView.setRefreshable(true);
								// The offset moves by PAGE_SIZE, not by the number received. A
								// short page has already turned off auto-load.
								startPosition += PAGE_SIZE;
							} catch (Exception e) {
								Logger.w(e);
							}

						}
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isDestory()) {
							try {
								// An IOException shows the network error text in the footer; any
								// other failure just marks the end of the list.
								if (e instanceof IOException) {
									footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
								} else {
									footer.showEnding();
								}
								baseAdapter.notifyDataSetChanged();
								listView.onRefreshComplete();
								listView.setRefreshable(true);
							} catch (Exception e1) {
								Logger.w(e1);
							}
						}
					}
				});

			}
		});
	}

	private void reset() {
		dishDetails.clear();
	}

	/**
	 * A dish uploaded from here or another screen shows once the first page is loaded again.
	 */
	@Override
	protected void onUploadSuccess(Intent data) {
		// The offset returns to 0 so the reset request fetches the first page and the new dish
		// appears.
		startPosition = 0;
		requestDishes(true);
	}

	@Override
	public void free() {
		super.free();
		if (protocol != null) {
			protocol.cancel();
			protocol = null;
		}
		if (deleteDishProtocol != null) {
			deleteDishProtocol.cancel();
			deleteDishProtocol = null;
		}
		if (getUnLikeDishProtocol != null) {
			getUnLikeDishProtocol.cancel();
			getUnLikeDishProtocol = null;
		}
		if (getLikeDishProtocol != null) {
			getLikeDishProtocol.cancel();
			getLikeDishProtocol = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Records an analytics event as the list is left.
		Analytics.onEvent(getApplicationContext(), Analytics.TYPE_DISHLIST_BACK, 0, 1, 1, 0, null);
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// A DishDetailBean under "dish_detail" updates the row with the same dish_id,
			// replacing both its dish and its recent comments, and the entry is read through
			// getAndRemoveData. A missing row or a cache error leaves the list as it was.
			DishDetailBean bean = (DishDetailBean) MemoryDataCache.getAndRemoveData("dish_detail");
			if (bean != null) {
				for (int i = 0; i < dishDetails.size(); i++) {
					DishListItemBean item = dishDetails.get(i);
					if (item.dish.dish_id == bean.dish.dish_id) {
						item.dish = bean.dish;
						item.recents = bean.comments;
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}

		// Rows are redrawn on every start, whether or not a bean was merged, which also requests
		// their images again after onStop freed them.
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
		try {
			// The flag is cleared before the login check, so the dialog is offered once and not at
			// all if the user came back still signed out.
			if (showUploadDishDialog) {
				showUploadDishDialog = false;
				if (UserInfo.getInstance(applicationContext).hasLogin()) {
					showGetPictureDialog(false);
				}
			}
		} catch (Exception e) {
			Logger.w(e);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Images held for the rows are released while the activity is not visible.
		imageViewHolder.free();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open share panel instead of leaving the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
			shareWidget.hide();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * like_state 1 shows the liked icon. A count of 0 or less shows the word 喜欢 instead of a
	 * number.
	 */
	private void updateLikeButton(DishList.Dish dish, ViewHolderDish holder) {
		if (dish.like_state == 1) {
			holder.likeIcon.setBackgroundResource(R.drawable.dish_home_liked);
		} else {
			holder.likeIcon.setBackgroundResource(R.drawable.dish_home_unlike);
		}
		if (dish.likes_count > 0) {
			holder.likeCount.setText(RecipeCommon.getNumString(dish.likes_count));
		} else {
			holder.likeCount.setText("喜欢");
		}
	}

	/**
	 * At most one pending request of each kind; a new like or unlike cancels the previous one of
	 * the same kind.
	 */
	private Protocol getUnLikeDishProtocol;
	private Protocol getLikeDishProtocol;

	/**
	 * The change is applied before the request is sent, and the count is floored at 0, so 1
	 * becomes 0 and 0 stays 0. Neither the result nor a failure changes the row afterwards.
	 */
	private void unlikeDish(final DishList.Dish dish) {
		dish.like_state = 0;
		dish.likes_count--;
		if (dish.likes_count < 0) {
			dish.likes_count = 0;
		}
		baseAdapter.notifyDataSetChanged();

		if (null != getUnLikeDishProtocol) {
			getUnLikeDishProtocol.cancel();
			getUnLikeDishProtocol = null;
		}

		getUnLikeDishProtocol = WebAPI.getUnLikeDish(App.app.getApplicationContext(), dish.dish_id);
		getUnLikeDishProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean bean) {
			}

			@Override
			public void onException(Exception e) {
			}
		});
	}

	/**
	 * A negative count becomes 1; otherwise it goes up by one, so 4 becomes 5. Only a successful
	 * request, while the activity is alive, passes the dish on to SocialHelper.syncDishLike.
	 */
	private void likeDish(final DishList.Dish dish) {
		dish.like_state = 1;
		if (dish.likes_count < 0) {
			dish.likes_count = 1;
		} else {
			dish.likes_count++;
		}
		baseAdapter.notifyDataSetChanged();

		if (null != getLikeDishProtocol) {
			getLikeDishProtocol.cancel();
			getLikeDishProtocol = null;
		}

		getLikeDishProtocol = WebAPI.getLikeDish(App.app.getApplicationContext(), dish.dish_id);
		getLikeDishProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean bean) {
				if (!isDestory()) {
					try {
						SocialHelper.syncDishLike(activityContext, dish);
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			}

			@Override
			public void onException(Exception e) {

			}
		});
	}
}
