/*
 * Shows one user's profile as a single ListView: a header row with avatar, cover, points, location
 * and follow counts, then up to two recipes, two dishes and two favorites, each section led by a
 * count row. onCreate takes the user id, or a serialized user bean, from the intent, builds the
 * title bar and adapter, and then requestInfo fetches the profile. On the UI thread, through
 * handler, it replaces userBean and the three lists and refreshes the adapter. The title-bar
 * button reflects userBean.relationship; addFollow and unFollow change it before the request is
 * sent and revert it if the request fails. When the viewer owns the profile, tapping the avatar or
 * cover opens a change dialog, and a changed avatar is uploaded by uploadPhoto.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.EditUserInfoBean;
import com.cyveren.bean.UserBean;
import com.cyveren.common.AnalyticsHelper;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.UserInfoBean;
import com.cyveren.recipe.widget.LargeSingleImageViewer;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Inherits the pick, camera and clip flow (tempClipPath, getPictureType, pickPhoto, openCamera)
 * and the change callbacks overridden at the end of the class.
 */
public class UserActivity extends ChageAvatarCoverActivity {

	/**
	 * Holds the follow button; updateFollowBtn resets its visibility and click handler each time
	 * the relationship changes.
	 */
	private View rightView;
	/**
	 * userId对应web接口用户userID
	 */
	private String userId;

	/**
	 * Null until the intent carries a user bean or requestInfo succeeds; getCount returns 0 while
	 * it is null, so the list stays empty.
	 */
	private UserBean userBean;

	/**
	 * The profile request in flight; it is cancelled before a new one starts and in free().
	 */
	private Protocol userInfoProtocol;

	private BaseAdapter baseAdapter;

	private ListView listView;

	/**
	 * View types 0 to 4 must stay below getViewTypeCount (5), because ListView uses them to index
	 * its recycle bins and passes a convertView only to rows of the same type.
	 */
	private final int VIEW_TYPE_INFO = 0;
	private final int VIEW_TYPE_NUM = 1;
	private final int VIEW_TYPE_RECIPE = 2;
	private final int VIEW_TYPE_DISH = 3;
	private final int VIEW_TYPE_NO_DATA = 4;

	/**
	 * Section ids passed to getNumView and getRecipeView to choose the label and the source list.
	 */
	private final int TYPE_RECIPE = 11;
	private final int TYPE_DISH = 12;
	private final int TYPE_FAVOR = 13;

	/**
	 * Row counts per section, recomputed on every getCount call: the smaller of the list size and
	 * showCount, plus one for the count row, or 0 for an empty list. getItemViewType and getView
	 * read them, so they depend on getCount having run first, which ListView does before laying
	 * out rows.
	 */
	private int recipeCount;
	private int dishCount;
	private int favorCount;

	/**
	 * Each is cancelled before a new request of the same kind starts.
	 */
	private Protocol unfollowProtocol;
	private Protocol followProtocol;

	/**
	 * At most this many items per section are listed; the count row still shows the full total
	 * from userBean.
	 */
	private final int showCount = 2;

	/**
	 * requestInfo replaces these lists wholesale with the ones in UserInfoBean; the empty starting
	 * lists let getCount call size() before then.
	 */
	private ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	private ArrayList<DishList.Dish> dishes = new ArrayList<DishList.Dish>();
	private ArrayList<RecipeList.Recipe> favors = new ArrayList<RecipeList.Recipe>();
	/**
	 * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
	 * thread; free() clears all pending posts.
	 */
	private Handler handler = new Handler();

	/**
	 * Full-screen viewer for the avatar or the cover; onKeyDown closes it on Back before the
	 * activity handles the key.
	 */
	private LargeSingleImageViewer largeImageViewer;

	/**
	 * Looked up again from the info row on each bind in getInfoView.
	 */
	private ImageView avatarImage;

	private ImageView avatarCoverImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_user);

		// "user_id" is checked first, so an intent carrying both extras uses that id and leaves
		// userBean null until the profile loads. A "user_bean" extra lets the header and follow
		// button render before the request returns. With neither extra, userId stays null.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("user_id")) {
				userId = intent.getStringExtra("user_id");
			} else if (bundle.containsKey("user_bean")) {
				userBean = (UserBean) getIntent().getSerializableExtra("user_bean");
				userId = userBean.user_id;
			}
		}

		// initUI must run before requestInfo, because the request callbacks use rightView and
		// baseAdapter, which initUI creates.
		initUI();

		requestInfo();
	}

	private void initUI() {

		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserActivity.this.finish();

			}
		});

		titleBar.addLeftView(backView);

		TextView titleView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		titleView.setText("个人中心");
		titleBar.addLeftView(titleView);

		rightView = View.inflate(applicationContext, R.layout.v_title_right_text, null);
		titleBar.addRightView(rightView);

		TextView rTextView = (TextView) rightView.findViewById(R.id.title_right_btn);

		// The label stays empty here; updateFollowBtn fills it only if a user bean is already
		// known, and otherwise requestInfo does so when the profile arrives.
		rTextView.setText("");

		updateFollowBtn();

		baseAdapter = new BaseAdapter() {
			// Maps a position to a row type using the counts set in getCount, where each nonzero
			// count includes its count row. Example with 2 recipes, 2 dishes and 2 favorites (each
			// count 3, 10 rows): 0 is info; 1 is the recipe count row; 2 and 3 are recipes; 4
			// (recipeCount + 1) is the dish count row; 5 and 6 are dishes, since 6 - 3 <= 3; 7 (3
			// + 3 + 1) is the favorite count row; 8 and 9 are favorites, which use recipe rows.
			@Override
			public int getItemViewType(int position) {
				if (position == 0) {
					return VIEW_TYPE_INFO;
				} else {
					// When all three lists are empty getCount returns 2, so position 1 is the
					// no-data hint.
					if (recipeCount == 0 && dishCount == 0 && favorCount == 0) {// 在没有数据的时候显示空view提示
						return VIEW_TYPE_NO_DATA;
					} else if (position == 1) {
						return VIEW_TYPE_NUM;
					} else {
						if (recipeCount > 0 && position <= recipeCount) {
							return VIEW_TYPE_RECIPE;
						} else {
							if (position == recipeCount + 1) {
								return VIEW_TYPE_NUM;
							} else {
								if (dishCount > 0 && position - recipeCount <= dishCount) {
									return VIEW_TYPE_DISH;
								} else {
									if (position == dishCount + recipeCount + 1) {
										return VIEW_TYPE_NUM;
									} else {
										if (favorCount > 0 && position - recipeCount - dishCount <= favorCount) {
											return VIEW_TYPE_RECIPE;
										}
									}
								}
							}

						}
					}
				}
				return super.getItemViewType(position);
			}

			@Override
			public int getViewTypeCount() {
				// Must equal the number of VIEW_TYPE constants.
				return 5;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			// Besides returning the row count, this refreshes recipeCount, dishCount and
			// favorCount from the current lists. Example: 5 recipes, 0 dishes and 1 favorite give
			// recipeCount 3, dishCount 0 and favorCount 2, for a count of 1 + 3 + 0 + 2 = 6.
			@Override
			public int getCount() {
				if (userBean == null) {
					return 0;
				} else {
					recipeCount = recipes.size() < showCount ? recipes.size() : showCount;
					dishCount = dishes.size() < showCount ? dishes.size() : showCount;
					favorCount = favors.size() < showCount ? favors.size() : showCount;
					if (recipeCount > 0) {
						recipeCount += 1;
					}
					if (dishCount > 0) {
						dishCount += 1;
					}
					if (favorCount > 0) {
						favorCount += 1;
					}
					// The info row plus the no-data hint.
					if (recipeCount == 0 && dishCount == 0 && favorCount == 0) {
						return 2;
					} else {
						return 1 + recipeCount + dishCount + favorCount;
					}
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final int viewType = getItemViewType(position);
				View view = convertView;
				if (viewType == VIEW_TYPE_INFO) {
					view = getInfoView(convertView);
				} else if (viewType == VIEW_TYPE_NUM) {
					// Picks the section by the position of its count row; in the ten-row example,
					// 7 is favorites, 4 is dishes and 1 falls through to recipes.
					int type;
					if (position == 1 + dishCount + recipeCount) {
						type = TYPE_FAVOR;
					} else if (position == 1 + recipeCount) {
						type = TYPE_DISH;
					} else {
						type = TYPE_RECIPE;
					}
					view = getNumView(convertView, type, position);
				} else if (viewType == VIEW_TYPE_RECIPE) {
					int type;
					// Recipe-type rows after the dish section are favorites; in the example, 8 and
					// 9 exceed 1 + 3 + 3.
					if (position > 1 + dishCount + recipeCount) {
						type = TYPE_FAVOR;
					} else {
						type = TYPE_RECIPE;
					}
					view = getRecipeView(convertView, type, position);
				} else if (viewType == VIEW_TYPE_DISH) {
					DishList.Dish dish = null;
					// Subtracts the info row, the recipe section and the dish count row, so
					// position 5 with recipeCount 3 gives index 0. The bounds check leaves dish
					// null instead of throwing, and getDishView then skips binding.
					int index = position - 2 - recipeCount;
					if (index >= 0 && index < dishes.size()) {
						dish = dishes.get(index);
					}
					view = getDishView(convertView, dish);
				} else if (viewType == VIEW_TYPE_NO_DATA) {
					// A new TextView is built for each bind; convertView is not reused for this
					// row.
					TextView textView = new TextView(applicationContext);
					int padding = getResources().getDimensionPixelOffset(R.dimen.recipe_detail_left_padding);
					textView.setPadding(padding,
							getResources().getDimensionPixelOffset(R.dimen.comment_item_avator_outside_circle_size),
							padding, 0);
					textView.setGravity(Gravity.CENTER);
					textView.setTextSize(16);
					textView.setTextColor(getResources().getColor(R.color.text_gray));
					// The profile's owner gets an invitation to post, and other viewers get a
					// message about this user; hasLogin is checked before userid is compared.
					if (UserInfo.getInstance(applicationContext).hasLogin()
							&& UserInfo.getInstance(applicationContext).userid.equals(userId)) {
						textView.setText("只吃不做的果子不是好吃货，马上show一下~");
					} else {
						textView.setText("这是只潜水吃货，快抓TA出来一起做菜吧");
					}
					view = textView;
				}
				return view;
			}

		};

		listView = (ListView) findViewById(R.id.user_listview);
		listView.setAdapter(baseAdapter);

		largeImageViewer = new LargeSingleImageViewer(activityContext, new LargeSingleImageViewer.LargeImageViewHideListener() {

			@Override
			public void onHide() {
			}

			@Override
			public void onShow() {
			}
		});

		disableOverScroll(listView);
	}

	/**
	 * Rebuilds the follow button from userBean.relationship. 0 and 2 offer a follow that calls
	 * addFollow, 1 and 3 ask for confirmation before unFollow, and any other value hides the
	 * button. Nothing happens while userBean is null. Each branch installs its own listener
	 * because the same button is reused when the relationship changes.
	 */
	private void updateFollowBtn() {
		TextView rTextView = (TextView) rightView.findViewById(R.id.title_right_btn);
		if (userBean != null) {
			rightView.setVisibility(View.VISIBLE);
			if (userBean.relationship == 0) {
				rTextView.setText("加关注");
				rTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A logged-out user gets the login prompt and no request is sent.
						if (!UserInfo.getInstance(applicationContext).hasLogin()) {
							onLoginClick(getResources().getString(R.string.need_login));
						} else {
							addFollow();
						}
					}
				});
			} else if (userBean.relationship == 1) {
				rTextView.setText("已关注");
				rTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance(applicationContext).hasLogin()) {
							onLoginClick(getResources().getString(R.string.need_login));
						} else {
							RecipeCommon.builder(activityContext).setTitle("提示")
									.setMessage("是否要取消对" + userBean.nick + "的关注").setPositiveButton("是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											unFollow();
										}
									}).setNegativeButton("否", null).show();
						}
					}
				});
			} else if (userBean.relationship == 2) {
				rTextView.setText("√加关注");
				rTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance(applicationContext).hasLogin()) {
							onLoginClick(getResources().getString(R.string.need_login));
						} else {
							addFollow();
						}
					}
				});
			} else if (userBean.relationship == 3) {
				rTextView.setText("相互关注");
				rTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance(applicationContext).hasLogin()) {
							onLoginClick(getResources().getString(R.string.need_login));
						} else {
							RecipeCommon.builder(activityContext).setTitle("提示")
									.setMessage("是否要取消对" + userBean.nick + "的关注").setPositiveButton("是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											unFollow();
										}
									}).setNegativeButton("否", null).show();
						}
					}
				});
			} else {
				rightView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Changes relationship and the button before the server answers: 2 becomes 3 and anything else
	 * becomes 1, the reverse of unFollow. A pending follow request is cancelled so only the latest
	 * one reports back.
	 */
	private void addFollow() {

		if (userBean.relationship == 2) {
			userBean.relationship = 3;
		} else {
			userBean.relationship = 1;
		}
		updateFollowBtn();

		if (followProtocol != null) {
			followProtocol.cancel();
		}

		followProtocol = WebAPI.getDoFollow(applicationContext, UserInfo.getInstance(applicationContext).userid, userId);
		followProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(final Bean o) {
				// Raises the stored friends count, held as a string, by one, syncs the followed
				// user, and then posts the toast and adapter refresh so the header shows
				// followers_count plus one.
				int num = Integer.parseInt(UserInfo.getInstance(applicationContext).getUserFriendsCount());
				num += 1;
				UserInfo.getInstance(applicationContext).setUserFriendsCount(num);
				SocialHelper.syncFollowUser(activityContext, userBean);
				userBean.followers_count += 1;
				handler.post(new Runnable() {
					@Override
					public void run() {
						RecipeCommon.showToast(activityContext, "添加关注成功", Toast.LENGTH_SHORT);
						baseAdapter.notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onException(final Exception e) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (userBean.relationship == 3) {
							userBean.relationship = 2;
						} else {
							userBean.relationship = 0;
						}
						updateFollowBtn();
					}
				});
			}
		});
	}

	/**
	 * Mirror of addFollow: 3 becomes 2 and anything else becomes 0 before the request; the
	 * exception handler restores 2 to 3 and otherwise sets 1.
	 */
	private void unFollow() {
		if (userBean.relationship == 3) {
			userBean.relationship = 2;
		} else {
			userBean.relationship = 0;
		}

		updateFollowBtn();
		if (unfollowProtocol != null) {
			unfollowProtocol.cancel();
		}

		unfollowProtocol = WebAPI.getDoUnfollow(applicationContext,
				UserInfo.getInstance(applicationContext).userid, userId);
		unfollowProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(final Bean o) {
				// Lowers the stored friends count and this user's follower count; the toast and
				// refresh are posted to the UI thread.
				int num = Integer.parseInt(UserInfo.getInstance(applicationContext).getUserFriendsCount());
				num -= 1;
				UserInfo.getInstance(applicationContext).setUserFriendsCount(num);

				userBean.followers_count -= 1;
				handler.post(new Runnable() {

					@Override
					public void run() {
						RecipeCommon.showToast(activityContext, "取消关注成功", Toast.LENGTH_SHORT);
						baseAdapter.notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onException(final Exception e) {

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (userBean.relationship == 2) {
							userBean.relationship = 3;
						} else {
							userBean.relationship = 1;
						}
						updateFollowBtn();
					}
				});

			}
		});
	}

	/**
	 * Prefers user_large_photo and falls back to user_photo; does nothing if the viewer is already
	 * showing or the user has no photo.
	 */
	private void showLargeAvatar() {
		if (largeImageViewer != null && !largeImageViewer.isWindowShowing() && !Tools.isEmptyString(userBean.user_photo)) {
			if (Tools.isEmptyString(userBean.user_large_photo)) {
				largeImageViewer.requestImage(imageViewHolder, userBean.user_photo);
			} else {
				largeImageViewer.requestImage(imageViewHolder, userBean.user_large_photo);
			}

			largeImageViewer.show(findViewById(R.id.root));
		}
	}

	/**
	 * Does nothing while the viewer is already showing.
	 */
	private void showLargeCover() {
		if (largeImageViewer != null && largeImageViewer.isWindowShowing()) {

		} else {
			if (Tools.isEmptyString(userBean.user_cover)) {
				largeImageViewer.requestImage(imageViewHolder, userBean.user_cover);
			} else {
				largeImageViewer.requestImage(imageViewHolder, userBean.user_cover);
			}
			largeImageViewer.show(findViewById(R.id.root));
		}
	}

	@Override
	public void showGetUserPhotoDialog(String string, boolean b) {
		super.showGetUserPhotoDialog(string, b);
	}

	@Override
	public void showGetUserCoverPicDialog(String string, boolean b) {
		super.showGetUserCoverPicDialog(string, b);
	}

	/**
	 * Stores a fresh clip path and marks the pick as the avatar case with getPictureType 0;
	 * showChageCoverDialog sets 1. When the user has a photo the first item is view-large, so pick
	 * and camera move from which 0 and 1 to 1 and 2.
	 */
	private void showChageAvartarDialog() {
		this.tempClipPath = getTempClipPath();
		this.getPictureType = 0;
		Logger.e("tempClipPath: " + tempClipPath);
		if (Tools.isEmptyString(userBean.user_photo)) {
			final String[] items = new String[] { "选择照片", "拍照" };
			new AlertDialog.Builder(UserActivity.this.activityContext).setTitle("修改头像")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								pickPhoto();
							} else if (which == 1) {
								openCamera();
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).show();
		} else {
			final String[] items = new String[] { "查看大图", "选择照片", "拍照" };
			new AlertDialog.Builder(UserActivity.this.activityContext).setTitle("修改头像")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								showLargeAvatar();
							} else if (which == 1) {
								pickPhoto();
							} else if (which == 2) {
								openCamera();
							}
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).show();
		}
	}

	/**
	 * Same flow as showChageAvartarDialog, but with getPictureType 1 and the view-large item
	 * always listed first.
	 */
	private void showChageCoverDialog() {
		this.tempClipPath = getTempClipPath();
		this.getPictureType = 1;
		Logger.e("tempClipPath: " + tempClipPath);

		final String[] items = new String[] { "查看大图", "选择照片", "拍照" };

		new AlertDialog.Builder(UserActivity.this.activityContext).setTitle("修改封面")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							showLargeCover();
						} else if (which == 1) {
							pickPhoto();
						} else if (which == 2) {
							openCamera();
						}
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	/**
	 * Binds the header row. It inflates only when convertView is null and resets listeners on
	 * every bind, because ListView may hand back the same row. Nothing is bound while userBean is
	 * null.
	 */
	private View getInfoView(View convertView) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(applicationContext, R.layout.v_user_info, null);
		}
		if (userBean != null) {
			UserPhotoHelper.setVerifiedMarkBig(view, userBean.verified);
			avatarImage = (ImageView) view.findViewById(R.id.user_photo_big);
			avatarCoverImage = (ImageView) view.findViewById(R.id.user_cover_image);
			if (!Tools.isEmptyString(userBean.user_photo)) {
				imageViewHolder.request(avatarImage, R.drawable.default_user_photo_large, userBean.user_photo);

			} else {
				avatarImage.setImageResource(R.drawable.default_user_photo_large);
			}

			avatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The owner gets the change dialog. If the stored userid is null the call
					// throws, the exception is logged, and the tap falls through to
					// showLargeAvatar, as it does for any other viewer.
					if (UserInfo.getInstance(applicationContext).hasLogin()) {
						try {
							if (UserInfo.getInstance(applicationContext).userid.equals(userId)) {
								showChageAvartarDialog();
								return;
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}

					showLargeAvatar();
				}
			});

			/**
			 * 封面,user_cover
			 */
			if (!Tools.isEmptyString(userBean.user_cover)) {
				// A translucent placeholder shows while the cover loads; an empty cover uses
				// default_user_cover.
				imageViewHolder.request(avatarCoverImage, R.drawable.translucent_background, userBean.user_cover);

			} else {

				avatarCoverImage.setImageResource(R.drawable.default_user_cover);

			}

			avatarCoverImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (UserInfo.getInstance(applicationContext).hasLogin()) {
							try {
								if (UserInfo.getInstance(applicationContext).userid.equals(userId)) {
									showChageCoverDialog();
									return;
								}
							} catch (Exception e) {
								Logger.w(e);
							}
						}

						// A non-owner can only view a cover that exists.
						if (!Tools.isEmptyString(userBean.user_cover)) {
							showLargeCover();
						}
					}
				});

			TextView name = (TextView) view.findViewById(R.id.user_name);
			name.setText(userBean.nick);

			TextView score = (TextView) view.findViewById(R.id.user_score_num);
			score.setText(userBean.point + "积分");
			// Tapping the points opens a web page about points in WebViewActivity.
			score.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://m.recipe-site.example/special/jifen/";
					Intent intent = new Intent(applicationContext, WebViewActivity.class);
					intent.putExtra("web_view_url", url);
					intent.putExtra("web_view_title", "积分");
					startActivity(intent);
				}
			});

			TextView local = (TextView) view.findViewById(R.id.user_location);
			local.setText(userBean.location);

			TextView follow = (TextView) view.findViewById(R.id.user_follow_num);
			follow.setText(userBean.following_count + "关注");

			TextView follower = (TextView) view.findViewById(R.id.user_follower_num);
			follower.setText(userBean.followers_count + "粉丝");

			// The index picks which list UserListActivity shows for this userId: the follow count
			// passes 0 and the follower count passes 1.
			view.findViewById(R.id.user_follow_num).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(applicationContext, UserListActivity.class);
					intent.putExtra("user_id", userId);
					intent.putExtra("user_list_activity_index", 0);
					startActivity(intent);
				}
			});

			view.findViewById(R.id.user_follower_num).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(applicationContext, UserListActivity.class);
					intent.putExtra("user_id", userId);
					intent.putExtra("user_list_activity_index", 1);
					startActivity(intent);
				}
			});
		}

		return view;
	}

	/**
	 * Binds a section count row. The spacer is hidden only at position 1, right under the header,
	 * and shown above later sections. The number comes from the totals in userBean, not from the
	 * list sizes.
	 */
	private View getNumView(View convertView, int type, int position) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(applicationContext, R.layout.v_user_num, null);
		}
		if (userBean != null) {
			View v = view.findViewById(R.id.user_num_space);
			if (position == 1) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
			TextView textView = (TextView) view.findViewById(R.id.user_num);
			if (type == TYPE_DISH) {
				textView.setText("作品（" + userBean.dishes_count + "）");
				// The listener is set on every bind so a recycled row does not keep a handler from
				// another section.
				view.findViewById(R.id.user_num_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(applicationContext, DishListActivity.class);
						intent.putExtra("dish_list_type", DishListActivity.DISH_TYPE_USER);
						intent.putExtra("user_id", userId);
						startActivity(intent);
					}
				});
			} else if (type == TYPE_RECIPE) {
				textView.setText("菜谱（" + userBean.recipes_count + "）");
				view.findViewById(R.id.user_num_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			} else if (type == TYPE_FAVOR) {
				textView.setText("收藏（" + userBean.favorites_count + "）");
				view.findViewById(R.id.user_num_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}
		}
		return view;
	}

	/**
	 * Binds a recipe or favorite row with the view-holder pattern: findViewById runs only on
	 * inflation, and the holder travels in the view's tag. The index math mirrors getItemViewType:
	 * recipes start at position 2, and favorites start after 1 + dishCount + recipeCount plus
	 * their count row, so position 8 in the ten-row example gives favorite index 0.
	 */
	private View getRecipeView(View convertView, int type, int position) {
		RecipeItemViewHolder holder;
		if (convertView == null) {
			holder = new RecipeItemViewHolder();
			convertView = View.inflate(applicationContext, R.layout.v_recipe_list_item, null);
			holder.root = convertView.findViewById(R.id.recipe_item_root);
			holder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
			holder.recipeName = (TextView) convertView.findViewById(R.id.recipe_listitem_name);
			holder.recipeRecom = (ImageView) convertView.findViewById(R.id.recipe_recom_image);
			holder.recipeActivity = convertView.findViewById(R.id.recipe_activity_image);
			holder.recipeMajor = (TextView) convertView.findViewById(R.id.recipe_listitem_major);
			holder.recipeFavor = (TextView) convertView.findViewById(R.id.recipe_listitem_favor);
			convertView.setTag(holder);
		} else {
			holder = (RecipeItemViewHolder) convertView.getTag();
		}

		RecipeList.Recipe recipe = null;
		if (type == TYPE_FAVOR) {
			int index = position - (1 + dishCount + recipeCount) - 1;
			if (index >= 0 && index < favors.size()) {
				recipe = favors.get(index);
			}
		} else {
			int index = position - 2;
			if (index >= 0 && index < recipes.size()) {
				recipe = recipes.get(index);
			}
		}

		// A final copy for the click listener.
		final RecipeList.Recipe temp = recipe;

		if (userBean != null && recipe != null) {

			holder.recipeName.setText(recipe.title);
			// Shows "major | minor" ingredients, only major when minor is empty, and hides the
			// line when major is blank after trimming.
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

			holder.recipeFavor.setText(recipe.favo_counts + "收藏");

			imageViewHolder.request(holder.recipeImage, R.drawable.image_default_color, recipe.thumb_path);

			// recommended equal to 1 shows the badge, and a non-empty act_des shows the activity
			// mark.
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
					// Opens the recipe detail with the recipe object as an extra.
					Intent intent = new Intent(applicationContext, RecipeActivity.class);
					intent.putExtra("analytics_source", AnalyticsHelper.RECIPE_DETAIL_SOURCE_TYPE_USER_FAV);
					intent.putExtra("recipe", temp);
					startActivity(intent);
				}
			});
		}
		return convertView;
	}

	/**
	 * Binds a dish row the same way; dish may be null when its index fell outside dishes, and the
	 * view is then returned unbound.
	 */
	private View getDishView(View convertView, final DishList.Dish dish) {
		DishItemViewHolder holder;
		if (convertView == null) {
			holder = new DishItemViewHolder();
			convertView = View.inflate(applicationContext, R.layout.v_dish_user_list_item, null);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.dish_item_root);
			holder.dishImage = (ImageView) convertView.findViewById(R.id.dish_item_img);
			holder.dishContent = (TextView) convertView.findViewById(R.id.dish_item_content);
			holder.dishName = (TextView) convertView.findViewById(R.id.dish_name);
			holder.dishLikeCount = (TextView) convertView.findViewById(R.id.dish_item_like);
			holder.dishTime = (TextView) convertView.findViewById(R.id.dish_item_time);
			// A newly inflated dish row replaces the activity's imageViewHolder with a new one
			// built on App.app, so later image requests from every row go through it.
			imageViewHolder = new ImageViewHolder(App.app);
			convertView.setTag(holder);
		} else {
			holder = (DishItemViewHolder) convertView.getTag();
		}

		if (userBean != null && dish != null) {

			if (!Tools.isEmptyString(dish.image)) {
				imageViewHolder.request(holder.dishImage, R.drawable.image_default_color, dish.image);
			} else {
				holder.dishImage.setImageResource(R.drawable.image_default_color);
			}

			holder.dishName.setText(dish.cook_title);

			// With a description, the text is dark and the quote marks are shown. Without one, the
			// default text is gray and the quotes are INVISIBLE, so the layout keeps their space.
			if (!Tools.isEmptyString(dish.description)) {
				holder.dishContent.setText(dish.description);
				holder.dishContent.setTextColor(getResources().getColor(R.color.deep_gray));
				convertView.findViewById(R.id.left_quotes).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.right_quotes).setVisibility(View.VISIBLE);
			} else {
				holder.dishContent.setTextColor(getResources().getColor(R.color.text_gray));
				convertView.findViewById(R.id.left_quotes).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.right_quotes).setVisibility(View.INVISIBLE);
				holder.dishContent.setText(R.string.dish_description_default);
			}

			holder.dishLikeCount.setText(dish.likes_count + "喜欢");

			holder.dishTime.setText(RecipeCommon.getRelativeTime(dish.publishtime));

			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(applicationContext, DishDetailActivity.class);
					i.putExtra("dish", dish);
					startActivity(i);
				}
			});
		}
		return convertView;
	}

	/**
	 * Shows a progress dialog, cancels any earlier profile request and fetches this user's info.
	 * The results are applied on the UI thread and skipped once the activity is destroyed.
	 */
	private void requestInfo() {

		RecipeCommon.showProgress(activityContext, false);

		if (userInfoProtocol != null) {
			userInfoProtocol.cancel();
			userInfoProtocol = null;
		}
		userInfoProtocol = WebAPI.getUserInfo(applicationContext, userId);

		userInfoProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {
			@Override
			public void onResult(final Bean o) {
				final UserInfoBean bean = (UserInfoBean) o;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (isDestory()) {
								return;
							}
							// Takes the server's user and lists wholesale; updateFollowBtn runs
							// before the adapter refresh so the title bar and list show the same
							// relationship.
							UserActivity.this.userBean = bean.userBean;
							recipes = bean.recipes;
							dishes = bean.dishes;
							favors = bean.favors;
							updateFollowBtn();
							baseAdapter.notifyDataSetChanged();
							RecipeCommon.dismissProgress();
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
							baseAdapter.notifyDataSetChanged();
							RecipeCommon.dismissProgress();
							// A network IOException only shows a toast and keeps the page. Any
							// other failure closes the activity only if no user bean was ever
							// loaded, so a bean from the intent keeps the page open.
							if (e instanceof IOException) {
								RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
							} else if (userBean == null) {
								RecipeCommon.showToast(activityContext, "获取用户信息失败", Toast.LENGTH_SHORT);
								UserActivity.this.finish();
							}
						} catch (Exception e2) {
							Logger.w(e2);
						}
					}
				});
			}
		}, true);
	}

	/**
	 * Back first closes the large image viewer if it is open and consumes the key; otherwise the
	 * default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (largeImageViewer != null) && (largeImageViewer.isWindowShowing())) {
			largeImageViewer.hide();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds the visible rows, issuing image requests again after onStop freed
		// imageViewHolder.
		baseAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases image loads while the activity is hidden; the refresh in onStart requests them
		// again.
		imageViewHolder.free();
	}

	@Override
	public void free() {
		if (userInfoProtocol != null) {
			userInfoProtocol.cancel();
			userInfoProtocol = null;
		}
		if (followProtocol != null) {
			followProtocol.cancel();
			followProtocol = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Caches the row's child views so rebinding a recycled row skips findViewById.
	 */
	private class RecipeItemViewHolder {
		private TextView recipeName;
		private ImageView recipeImage;
		private TextView recipeMajor;
		private TextView recipeFavor;
		private ImageView recipeRecom;
		private View recipeActivity;
		private View root;
	}

	private class DishItemViewHolder {
		private TextView dishName;
		private ImageView dishImage;
		private TextView dishContent;
		private TextView dishLikeCount;
		private TextView dishTime;
		private RelativeLayout root;
	}

	/**
	 * 头像更换成功后上传
	 */
	@Override
	protected void onChangeAvatarSuccess(String localImagePath) {
		// Shows the local file at once by putting its path in user_photo, then uploads
		// tempClipPath; without a user bean nothing is uploaded.
		if (userBean != null) {
			userBean.user_photo = localImagePath;
			uploadPhoto();
		}
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onChangeAvatarFailed() {
	}

	@Override
	protected void onChangeCoverSuccess() {
		if (userBean != null) {
			// Takes the new cover from UserInfo, then refreshes the header.
			userBean.user_cover = UserInfo.getInstance(applicationContext).userCover;
		}
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onChangeCoverFailed() {
	}

	/**
	 * Sends tempClipPath as the new photo, with the other fields empty or zero. On success it
	 * stores the returned photo in UserInfo and saves it. On failure it shows the message of a
	 * WebAPIException, and a generic retry toast for any other error.
	 */
	private void uploadPhoto() {
		RecipeCommon.showProgress(activityContext, false);
		Protocol editUserInfo = WebAPI.editUserInfo(applicationContext, tempClipPath, "", "", 0, 0, "");
		editUserInfo.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
			public void onResult(Bean o) {
				final Bean b = o;
				handler.post(new Runnable() {
					public void run() {
						try {
							if (isDestory()) {
								return;
							}
							RecipeCommon.dismissProgress();
							final EditUserInfoBean uiBean = (EditUserInfoBean) b;

							UserInfo.getInstance(applicationContext).userPhoto = uiBean.user_photo;

							UserInfo.getInstance(applicationContext).save();
							RecipeCommon.showToast(activityContext, "资料修改成功", Toast.LENGTH_SHORT);
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}

			public void onException(final Exception e) {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (isDestory()) {
								return;
							}
							RecipeCommon.dismissProgress();
							if (e instanceof WebAPIException) {
								RecipeCommon.showToast(activityContext, e.getMessage(), Toast.LENGTH_SHORT);
							} else {
								RecipeCommon.showToast(activityContext, "上传失败，请稍后重试", Toast.LENGTH_SHORT);
							}
						} catch (Exception e2) {
							Logger.w(e2);
						}
					}
				});

			}
		});
	}
}
