/*
 * Shows one dish post as a single scrolling list: the dish photo with a like toggle, the author
 * row, an optional description, a link to the source recipe, a row of avatars of users who liked
 * it, then the comments or a placeholder. onCreate reads the dish from the intent, and requestDish
 * fetches the full detail. The UI is built once, guarded by isInitUI, either from the intent's
 * dish or from the first response; later responses only replace detailBean and refresh the
 * adapter. Likes and unlikes change detailBean and the list before the web API call, and posting a
 * comment does so once the server succeeds. Each request kind cancels its earlier in-flight call.
 * The header rows are single views built once and handed out on every getView, and the list's
 * recycler listener drops their images when they scroll away.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.UserBean;
import com.cyveren.common.AnalyticsHelper;
import com.cyveren.common.MemoryDataCache;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.DishCommentList;
import com.cyveren.recipe.bean.DishDetailBean;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.widget.ShareWidget;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.ProgressImageView;

import java.io.IOException;
import java.util.ArrayList;

public class DishDetailActivity extends BaseActivity {
	private View noCommentContainer;
	private TextView noCommentTextView;
	/**
	 * Id used for every server call, taken from the serialized dish or parsed from the "dish_id"
	 * string extra.
	 */
	private int dishId;
	private ListView listView;
	/**
	 * Maps list positions to rows over detailBean; see initListView for the position layout.
	 */
	private BaseAdapter baseAdapter;

	private View dishImageViewContainer;
	private ProgressImageView dishImageView;

	private RelativeLayout likeButtonLayout;
	private TextView likedNumView;
	private TextView likeButton;

	private TextView authorNickTextView;
	private TextView publishDate;
	private TextView descriptionTextView;
	private TextView recipeNameTextView;
	private ShareWidget shareWidget;
	private ViewGroup likeUsersContainer;
	private LinearLayout likeUsersAvatarContainer;
	/**
	 * Set once by the pre-draw listener in initLikeUsersContainer. Until then it and
	 * maxAvatarCount are 0, so getLikeUsersView adds no avatars.
	 */
	private int likeUsersAvatarContainerWidth;
	private int likeUserAvatarIntervalW;// 头像之间的间距
	private int maxAvatarCount;// 最多可以放几个头像

	private ImageView authorImageView;
	private View avatarLayout;
	private View descriptionContainer;
	private View recipeLinkContainer;
	private EditText editText;
	private View submitBtn;

	/**
	 * Shared model read by every adapter method and click handler. It stays null until a "dish"
	 * extra arrives or the first detail response, and each response replaces it whole.
	 */
	private DishDetailBean detailBean;

	/**
	 * Each field holds the in-flight request of its kind, so a new request of that kind can cancel
	 * the previous one.
	 */
	private Protocol getUnLikeDishProtocol;
	private Protocol getLikeDishProtocol;
	private Protocol addDishCommentProtocol;
	private Protocol deleteCommentProtocol;
	private Protocol dishDetailProtocol;

	private ArrayList<ImageView> likeUserPhotos = new ArrayList<ImageView>();
	/**
	 * True from a valid submit until the post succeeds or fails; while set, addComment ignores
	 * further taps.
	 */
	private boolean uploadingComment;
	/**
	 * Comment being replied to; null means a top-level comment. Set by replyComment or the
	 * "dish_comment" extra, and cleared after a successful post.
	 */
	private DishCommentList.DishComment currentComment;
	private String replyString = "";
	/**
	 * Created on the main thread; network callbacks post their UI work through it, and free()
	 * clears its queue.
	 */
	private Handler handler = new Handler();
	private boolean isInitUI;
	/**
	 * When true, the recipe link finishes this screen instead of opening another RecipeActivity.
	 */
	private boolean isFromRecipeActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_dish_detail);
		Bundle bundle = getIntent().getExtras();
		boolean fromComment = false;
		if (bundle != null) {
			// With a full dish the UI is built at once from it, so requestDish later skips the
			// progress dialog and only refreshes.
			if (bundle.containsKey("dish")) {
				detailBean = new DishDetailBean();
				detailBean.dish = (DishList.Dish) bundle.getSerializable("dish");
				dishId = detailBean.dish.dish_id;

				if (bundle.containsKey("FromActivity")) {
					String from = bundle.getString("FromActivity");
					isFromRecipeActivity = from.equals("RecipeActivity");
					fromComment = from.equals("Comment");
				}
				initUI();
			} else if (bundle.containsKey("dish_id")) {
				// With only an id, detailBean stays null and the UI is built on the first
				// successful response.
				dishId = Integer.parseInt(bundle.getString("dish_id"));
			}

			if (bundle.containsKey("dish_comment")) {
				currentComment = (DishCommentList.DishComment) bundle.getSerializable("dish_comment");
			}

		}
		// Runs in every case, so even a dish passed in the intent is refreshed from the server.
		requestDish();

		// When opened from a comment entry on a dish with no comments, focus the input and show
		// the keyboard after 500 ms so the first comment can be typed. The check is repeated
		// inside because a detail response may have replaced detailBean meanwhile.
		if (fromComment && detailBean.dish.comments_count <= 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (detailBean.dish.comments_count <= 0) {
						editText.requestFocus();
						InputMethodManager inputManager = (InputMethodManager) editText.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
					}
				}
			}, 500);
		}
	}

	private void initDishImage() {
		// Inflated once; the same container is returned for the photo row on every getView.
		dishImageViewContainer = View.inflate(applicationContext, R.layout.v_dish_detail_image, null);
		dishImageView = (ProgressImageView) dishImageViewContainer.findViewById(R.id.dish_image);
		likeButtonLayout = (RelativeLayout) dishImageViewContainer.findViewById(R.id.dish_detail_like_container);
		likedNumView = (TextView) dishImageViewContainer.findViewById(R.id.diary_liked_num);
		likeButton = (TextView) dishImageViewContainer.findViewById(R.id.diary_like_button);

		// Makes the photo square by copying its measured width into both sides. The listener
		// removes itself so it runs once, and returning false skips this frame so the next draw
		// uses the new size.
		dishImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int w = dishImageView.getMeasuredWidth();
				android.view.ViewGroup.LayoutParams lp = dishImageView.getLayoutParams();
				lp.height = w;
				lp.width = w;
				dishImageView.setLayoutParams(lp);
				dishImageView.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});

		dishImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the full-size image screen with the whole dish object.
				Intent intent = new Intent(getApplicationContext(), DishImageActivity.class);
				intent.putExtra("dish", detailBean.dish);
				startActivity(intent);
			}
		});

	}

	/**
	 * Rebinds photo, like state and count each time the row is drawn, since the shared view
	 * outlives any one binding.
	 */
	private View getImageView() {
		if (!TextUtils.isEmpty(detailBean.dish.image)) {
			dishImageView.requestImage(imageViewHolder, detailBean.dish.image, -1, false);
		}

		if (detailBean.dish.like_state == 1) {
			likeButton.setBackgroundResource(R.drawable.btn_dish_liked);
		} else {
			likeButton.setBackgroundResource(R.drawable.btn_dish_unlike);
		}

		// Keeps the shown count at least the number of known liking users: likes_count 2 with 3
		// users in like_users shows 3.
		if (detailBean.dish.likes_count < detailBean.dish.like_users.size()) {
			detailBean.dish.likes_count = detailBean.dish.like_users.size();
		}
		likedNumView.setText(RecipeCommon.getNumString(detailBean.dish.likes_count));

		// Login is required. The handler reads like_state at tap time, so repeated taps alternate
		// between like and unlike.
		likeButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance(applicationContext).hasLogin()) {
					onLoginClick(getResources().getString(R.string.need_login));
				} else {
					if (detailBean.dish.like_state == 1) {
						unlikeDish();
					} else {
						likeDish();
					}
				}

			}

		});

		return dishImageViewContainer;
	}

	/**
	 * Updates the local state first: like_state 0, count down by one but not below 0, current user
	 * removed from like_users, then the list refreshes. The server reply changes nothing locally.
	 */
	private void unlikeDish() {
		detailBean.dish.like_state = 0;
		detailBean.dish.likes_count--;
		if (detailBean.dish.likes_count < 0) {
			detailBean.dish.likes_count = 0;
		}
		likeButton.setBackgroundResource(R.drawable.btn_dish_unlike);
		likedNumView.setText(RecipeCommon.getNumString(detailBean.dish.likes_count));

		// Removes only the first entry whose id matches the current user, and stops right after so
		// the index loop never runs on a shortened list.
		for (int i = 0; i < detailBean.dish.like_users.size(); i++) {
			UserBean userBean = detailBean.dish.like_users.get(i);
			if (userBean.user_id.equals(UserInfo.getInstance(applicationContext).userid)) {
				detailBean.dish.like_users.remove(userBean);
				break;
			}
		}
		// Changing like_users' size makes getLikeUsersView rebuild the avatar row on this refresh.
		baseAdapter.notifyDataSetChanged();

		if (getUnLikeDishProtocol != null) {
			getUnLikeDishProtocol.cancel();
			getUnLikeDishProtocol = null;
		}

		getUnLikeDishProtocol = WebAPI.getUnLikeDish(applicationContext, detailBean.dish.dish_id);
		getUnLikeDishProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean result) {
				if (isDestory()) {
					return;
				}

			}

			@Override
			public void onException(Exception e) {
			}
		});

	}

	private void likeDish() {
		detailBean.dish.like_state = 1;
		// 避免likes_count当初设置错了
		if (detailBean.dish.likes_count < 0) {
			// A negative count such as -1 becomes 1 rather than 0, since the current user now
			// likes the dish.
			detailBean.dish.likes_count = 1;
		} else {
			detailBean.dish.likes_count++;
		}
		likeButton.setBackgroundResource(R.drawable.btn_dish_liked);
		likedNumView.setText(RecipeCommon.getNumString(detailBean.dish.likes_count));

		// The current user is put first in like_users so their avatar appears leftmost in the
		// likes row.
		UserBean userBean = new UserBean();
		userBean.user_id = UserInfo.getInstance(applicationContext).userid;
		userBean.user_photo = UserInfo.getInstance(applicationContext).userPhoto;
		userBean.nick = UserInfo.getInstance(applicationContext).nick;
		userBean.relationship = 4;
		userBean.verified = UserInfo.getInstance(applicationContext).verified;
		detailBean.dish.like_users.add(0, userBean);
		baseAdapter.notifyDataSetChanged();

		if (getLikeDishProtocol != null) {
			getLikeDishProtocol.cancel();
			getLikeDishProtocol = null;
		}

		getLikeDishProtocol = WebAPI.getLikeDish(applicationContext, detailBean.dish.dish_id);
		getLikeDishProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean result) {
				if (isDestory()) {
					return;
				}
				// On success only, the like is passed to SocialHelper; any exception there is
				// logged so it cannot escape the callback.
				try {
					// 发送同步信息
					SocialHelper.syncDishLike(activityContext, detailBean.dish);
				} catch (Exception e) {
					Logger.w(e);
				}
			}

			@Override
			public void onException(Exception e) {

			}
		});
	}

	private void freeImageView() {
		// Frees the photo only when row 0 is no longer the first visible row, so a partly visible
		// photo keeps its image; getImageView requests it again when the row is drawn.
		if (listView.getFirstVisiblePosition() != 0) {
			dishImageView.free();
		}
	}

	private void initAuthorContainer() {
		avatarLayout = View.inflate(applicationContext, R.layout.v_dish_detail_author_container, null);
		authorImageView = (ImageView) avatarLayout.findViewById(R.id.user_photo);
		authorNickTextView = (TextView) avatarLayout.findViewById(R.id.nick);
		publishDate = (TextView) avatarLayout.findViewById(R.id.time);
		// Tapping the author's avatar opens that user via onUserClick.
		authorImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUserClick(detailBean.dish.author);
			}
		});
	}

	private View getAuthorContainer() {

		// If binding throws, for example with a null author, the exception is swallowed and the
		// row keeps whatever was already set.
		try {
			if (!TextUtils.isEmpty(detailBean.dish.author.user_photo)) {
				imageViewHolder.request(authorImageView, R.drawable.default_user_photo, detailBean.dish.author.user_photo);
			} else {
				authorImageView.setImageResource(R.drawable.default_user_photo);
			}
			UserPhotoHelper.setVerifiedMark(avatarLayout, detailBean.dish.author.verified);
			authorNickTextView.setText(detailBean.dish.author.nick);
			// Relative publish time followed by a fixed suffix.
			publishDate.setText(RecipeCommon.getRelativeTime(detailBean.dish.publishtime) + "发布");

		} catch (Exception e) {
		}

		return avatarLayout;
	}

	private void freeAuthorContainer() {
		// Run when the author row scrolls away; getAuthorContainer requests the avatar again on
		// return.
		authorImageView.setImageDrawable(null);
	}

	private void initDescriptionContainer() {
		descriptionContainer = View.inflate(applicationContext, R.layout.v_dish_detail_description, null);
		descriptionTextView = (TextView) descriptionContainer.findViewById(R.id.description);
	}

	/**
	 * Only reached when the description is non-empty, because the adapter counts this row only
	 * then.
	 */
	private View getDescriptionView() {
		descriptionTextView.setText(detailBean.dish.description);
		return descriptionContainer;
	}

	private void initRecipeNameContainer() {
		recipeLinkContainer = View.inflate(applicationContext, R.layout.v_dish_detail_recipe_link, null);
		recipeNameTextView = (TextView) recipeLinkContainer.findViewById(R.id.recipe_name);
		// Opened from RecipeActivity, finish returns there instead of stacking a second recipe
		// screen; otherwise opens the recipe by cook_id as a string, with analytics source fields
		// naming this dish.
		recipeLinkContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isFromRecipeActivity) {
					try {
						Intent intent = new Intent(applicationContext, RecipeActivity.class);
						intent.putExtra("recipe_id", "" + detailBean.dish.cook_id);
						intent.putExtra("analytics_source", AnalyticsHelper.RECIPE_DETAIL_SOURCE_TYPE_DISHES);
						intent.putExtra("analytics_source_item", dishId);
						startActivity(intent);
					} catch (Exception e) {
						Logger.w(e);
					}
				} else {
					finish();
				}
			}
		});
	}

	private View getRecipeNameLinkView() {
		// Shows the source recipe title followed by a fixed suffix.
		recipeNameTextView.setText(String.format("%s的原菜谱 >>", detailBean.dish.cook_title));

		return recipeLinkContainer;
	}

	private void initNoCommentContainer() {
		// Shown as one row in place of the comments while the comment list is empty.
		noCommentContainer = View.inflate(applicationContext, R.layout.v_no_comment, null);
		noCommentTextView = (TextView) noCommentContainer.findViewById(R.id.no_comment_text);
		noCommentTextView.setText("还没有人评论，快去抢沙发！");
	}

	private View getNoCommentContainer() {
		return noCommentContainer;
	}

	private View getCommentView(View convertView, final DishCommentList.DishComment comment, int position) {
		ViewHolder holder = null;
		// A convertView is reused only if it is a comment item; the header rows are shared single
		// views and must never be rebound as comments.
		if (convertView != null && convertView.getId() == R.id.comment_item) {

		} else {
			convertView = LayoutInflater.from(applicationContext).inflate(R.layout.v_recipe_comment_item, null);
		}

		// Reuses the holder stored on a recycled view; a freshly inflated view gets a new holder
		// set as its tag.
		if (ViewHolder.class.isInstance(convertView.getTag())) {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder == null) {
			holder = new ViewHolder();
			holder.view = convertView;
			holder.headPic = (ImageView) holder.view.findViewById(R.id.user_photo);
			holder.headMark = (ImageView) holder.view.findViewById(R.id.user_photo_img_mark);
			holder.nick = (TextView) holder.view.findViewById(R.id.name);
			holder.content = (TextView) holder.view.findViewById(R.id.content);
			holder.date = (TextView) holder.view.findViewById(R.id.time);
			convertView.setTag(holder);
		}

		// Listeners and content are rebound on every call because the view may have shown a
		// different comment before.
		UserPhotoHelper.setVerifiedMark(holder.headMark, comment.author.verified);
		holder.headPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUserClick(comment.author);
			}

		});

		if (!Tools.isEmptyString(comment.author.user_photo)) {
			imageViewHolder.request(holder.headPic, R.drawable.default_user_photo, comment.author.user_photo, 100, true);
		} else {
			holder.headPic.setImageResource(R.drawable.default_user_photo);
		}

		// An empty nick or the literal string "null" is replaced by a placeholder. This writes
		// into the comment itself, so a later reply prefix uses the placeholder too.
		if (Tools.isEmptyString(comment.author.nick) || comment.author.nick.equals("null")) {
			comment.author.nick = "游客";
		}

		holder.nick.setText(comment.author.nick);
		holder.content.setText(RecipeCommon.getBoldSpan(comment.content));
		holder.date.setText(RecipeCommon.getRelativeTime(comment.time));

		String[] menuItem;
		// Delete is offered only for the logged-in user's own comments with a nonzero id; all
		// other comments only get reply. Item order matters: index 0 is reply and index 1 is
		// delete in OnCommentLongClickListener.
		if (UserInfo.getInstance(applicationContext).hasLogin()
				&& UserInfo.getInstance(applicationContext).userid.equals(comment.author.user_id) && comment.id != 0) {
			menuItem = new String[] { "回复", "删除" };

			holder.view.setOnLongClickListener(new DishDetailActivity.OnCommentLongClickListener(comment, menuItem));
		} else {
			menuItem = new String[] { "回复" };
			holder.view.setOnLongClickListener(new DishDetailActivity.OnCommentLongClickListener(comment, menuItem));
		}

		// A plain tap starts a reply to this comment.
		holder.view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replyComment(comment);
			}
		});

		return convertView;
	}

	private void freeComment(View view) {
		// Comment items always carry a ViewHolder tag set by getCommentView.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder != null) {
			viewHolder.headPic.setImageDrawable(null);
		}

	}

	/**
	 * Caches a comment item's subviews so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		View view;
		ImageView headPic;
		ImageView headMark;
		TextView nick;
		TextView date;
		TextView content;
	}

	private void initLikeUsersContainer() {
		// Inflated once and returned for the likes row on every getView.
		likeUsersContainer = (ViewGroup) View.inflate(applicationContext, R.layout.v_dish_detail_like_users, null);
		likeUsersAvatarContainer = (LinearLayout) likeUsersContainer.findViewById(R.id.photo_container);
		// A tap beside the avatars lists everyone who likes the dish.
		likeUsersContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(applicationContext, DishLikeUsersActivity.class);
				intent.putExtra("dish", detailBean.dish);
				startActivity(intent);
			}
		});
		likeUsersAvatarContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Runs once, measuring the avatar strip to decide how many avatars fit and the gap
				// between them.
				likeUsersAvatarContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				likeUsersAvatarContainerWidth = likeUsersAvatarContainer.getMeasuredWidth();
				int avatarW = getResources().getDimensionPixelSize(R.dimen.comment_item_avator_outside_circle_size);
				maxAvatarCount = likeUsersAvatarContainerWidth / avatarW;
				// Spreads the leftover width evenly between avatars. A 1000px container and 120px
				// avatars give 8 avatars and (1000 - 960) / 7 = 5px gaps. When only one avatar
				// fits there is no gap.
				if (maxAvatarCount > 1) {
					likeUserAvatarIntervalW = (likeUsersAvatarContainerWidth - maxAvatarCount * avatarW) / (maxAvatarCount - 1);
				} else {
					likeUserAvatarIntervalW = 0;
				}
				// Builds the avatars now that maxAvatarCount is known, then refreshes so the list
				// shows them.
				getLikeUsersView();
				baseAdapter.notifyDataSetChanged();
				return false;
			}
		});
	}

	/**
	 * ImageViews added by getLikeUsersView; requestLikeUserAvatars and freeLikeAvatars walk this
	 * list.
	 */
	private ArrayList<ImageView> likeUserAvartar = new ArrayList<ImageView>();

	private View getLikeUsersView() {
		// The tag records how many liking users the avatars were last built for.
		Integer count = (Integer) likeUsersContainer.getTag();

		// Rebuilds only when that count differs from the current like_users size, as happens after
		// like or unlike. While maxAvatarCount is still 0 nothing is built and the tag stays
		// unchanged, so the next call tries again.
		if (count == null || count.intValue() != detailBean.dish.like_users.size()) {
			if (maxAvatarCount > 0) {
				freeLikeAvatars();
				unbindDrawables(likeUsersAvatarContainer);
				int usersCount = detailBean.dish.like_users.size();
				likeUsersContainer.setTag(usersCount);
				// Shows at most maxAvatarCount users in list order: with 12 liking users and room
				// for 8, the first 8 appear; with 3 users, all 3 appear.
				for (int i = 0; i < maxAvatarCount && i < usersCount; i++) {
					int avatarW = getResources().getDimensionPixelSize(R.dimen.comment_item_avator_outside_circle_size);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarW, avatarW);
					// Only avatars after the first get a left margin, so n avatars use n - 1 gaps,
					// matching the spacing formula in the pre-draw listener.
					if (i > 0) {
						lp.leftMargin = likeUserAvatarIntervalW;
					}
					final UserBean userBean = detailBean.dish.like_users.get(i);
					View userPhotoView = View.inflate(applicationContext, R.layout.v_user_photo_mark, null);
					userPhotoView.setLayoutParams(lp);

					likeUsersAvatarContainer.addView(userPhotoView);

					UserPhotoHelper.setVerifiedMark(userPhotoView, userBean);
					ImageView userPhoto = (ImageView) userPhotoView.findViewById(R.id.user_photo);
					// The user bean is stored on the ImageView; both the click handler and
					// requestLikeUserAvatars read it from there.
					userPhoto.setTag(userBean);
					likeUserAvartar.add(userPhoto);

					userPhoto.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onUserClick(((UserBean) v.getTag()).user_id);
						}
					});
				}
			}

		}

		// Runs on every call, not only after a rebuild, because freeLikeAvatars may have cleared
		// the images when the row scrolled away.
		requestLikeUserAvatars();
		return likeUsersContainer;
	}

	private void requestLikeUserAvatars() {

		if (likeUserAvartar != null) {
			for (int i = 0; i < likeUserAvartar.size(); i++) {

				ImageView imageView = likeUserAvartar.get(i);

				if (imageView != null) {

					UserBean user = (UserBean) imageView.getTag();

					// Users without a photo URL get the default avatar.
					if (user != null && !TextUtils.isEmpty(user.user_photo)) {
						imageViewHolder.request(imageView, R.drawable.default_user_photo, user.user_photo);
					} else {
						imageView.setImageResource(R.drawable.default_user_photo);
					}
				}

			}
		}
	}

	private void freeLikeAvatars() {

		if (likeUserAvartar != null) {
			for (int i = 0; i < likeUserAvartar.size(); i++) {

				if (likeUserAvartar.get(i) != null) {
					likeUserAvartar.get(i).setImageDrawable(null);
				}
			}
		}
	}

	private void initListView() {
		// Rows in order: 0 photo, 1 author, then the description only if non-empty, recipe link,
		// likes row, then one row per comment or a single placeholder. With a description and 3
		// comments there are 8 rows and the comments fill positions 5 to 7.
		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Header types return the shared view and ignore convertView; only comment rows
				// use the recycled view.
				View view;
				int itemType = getItemViewType(position);
				if (itemType == TYPE_IMAGE) {
					view = getImageView();
				} else if (itemType == TYPE_AUTHOR) {
					view = getAuthorContainer();
				} else if (itemType == TYPE_DESCRIPTION) {
					view = getDescriptionView();
				} else if (itemType == TYPE_RECIPE_LINK) {
					view = getRecipeNameLinkView();
				} else if (itemType == TYPE_LIKE_USERS) {
					view = getLikeUsersView();
				} else if (itemType == TYPE_COMMENT) {
					DishCommentList.DishComment comment = (DishCommentList.DishComment) getItem(position);
					view = getCommentView(convertView, comment, position);
				} else if (itemType == TYPE_NO_COMMENT) {
					view = getNoCommentContainer();
				} else {
					TextView txt = new TextView(getApplicationContext());
					view = txt;
					txt.setVisibility(View.GONE);
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				// Uses the same ordering as getItemViewType. Because of the short-circuit && the
				// description slot increments startPositon only when a description exists. Without
				// one and with 2 comments, startPositon reaches 3 at the likes row, and position 4
				// maps to comment index 4 - 4 = 0.
				int startPositon = 0;
				Object obj = null;
				if (position == startPositon) {// 菜的图片
					obj = null;
				} else if (position == ++startPositon) {// 作者信息
					obj = null;
				} else if (!TextUtils.isEmpty(detailBean.dish.description) && position == ++startPositon) {// 描述
					obj = null;
				} else if (position == ++startPositon) {// 被抄菜谱名的显示
					obj = null;
				} else if (position == ++startPositon) {// 喜欢图的显示
					obj = null;
				} else {
					// The placeholder row has no item and returns null.
					if (detailBean.comments.isEmpty()) {
						++startPositon;
					} else {
						obj = detailBean.comments.get(position - ++startPositon);
					}
				}
				return obj;
			}

			@Override
			public int getViewTypeCount() {
				// Matches the seven TYPE constants, 0 through 6.
				return 7;
			}

			@Override
			public int getItemViewType(int position) {
				int startPositon = 0;
				if (position == startPositon) {
					return TYPE_IMAGE;
				} else if (position == ++startPositon) {
					return TYPE_AUTHOR;
				} else if (!TextUtils.isEmpty(detailBean.dish.description) && position == ++startPositon) {
					return TYPE_DESCRIPTION;
				} else if (position == ++startPositon) {
					return TYPE_RECIPE_LINK;
				} else if (position == ++startPositon) {
					return TYPE_LIKE_USERS;
				} else if (detailBean.comments.isEmpty() && position == ++startPositon) {
					return TYPE_NO_COMMENT;
				} else {
					return TYPE_COMMENT;
				}
			}

			@Override
			public int getCount() {
				if (detailBean == null) {
					return 0;
				} else {
					// Counts the same rows getItemViewType defines: with no description and no
					// comments, 2 + 2 + 1 = 5 rows.
					int position = 0;
					++position;
					++position;

					if (!TextUtils.isEmpty(detailBean.dish.description)) {
						++position;
					}

					++position;
					++position;
					position += detailBean.comments.isEmpty() ? 1 : detailBean.comments.size();
					return position;
				}
			}

			public static final int TYPE_IMAGE = 0;
			public static final int TYPE_AUTHOR = 1;
			public static final int TYPE_DESCRIPTION = 2;
			public static final int TYPE_RECIPE_LINK = 3;
			public static final int TYPE_LIKE_USERS = 4;
			public static final int TYPE_COMMENT = 5;
			public static final int TYPE_NO_COMMENT = 6;
		};

		listView = (ListView) findViewById(R.id.dish_detail_list);
		listView.setAdapter(baseAdapter);

		// Header rows are matched by reference and comment items by id, so each frees only its own
		// images as it scrolls off.
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (view == dishImageViewContainer) {// 释放dish的图片
					freeImageView();
				} else if (view == avatarLayout) {// 释放作者的头像
					freeAuthorContainer();
				} else if (view.getId() == R.id.comment_item) {// 释放评论图片
					freeComment(view);
				} else if (view == likeUsersContainer) {// 释放喜欢图片
					freeLikeAvatars();
				}
			}
		});

	}

	private void initTitleAndToolbar() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView backTextView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		backTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backTextView);

		TextView titleTextView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		// The title shows the source recipe name.
		titleTextView.setText(detailBean.dish.cook_title);
		titleBar.addLeftView(titleTextView);

		editText = (EditText) findViewById(R.id.comment_input);
		editText.setHintTextColor(getResources().getColor(R.color.text_gray));
		submitBtn = findViewById(R.id.comment_commit);
		// Hides the keyboard first, then posts a comment, replying to currentComment if one is
		// set; without login it shows the login prompt instead.
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				if (UserInfo.getInstance(applicationContext).hasLogin()) {
					addComment(currentComment);
				} else {
					onLoginClick(getResources().getString(R.string.need_login));
				}
			}

		});

	}

	private void initUI() {
		// The share widget and title bar read detailBean.dish, and initListView runs last because
		// its adapter hands out the views the earlier init calls create.
		initShareUI();
		initTitleAndToolbar();
		initDishImage();
		initAuthorContainer();
		initDescriptionContainer();
		initRecipeNameContainer();
		initLikeUsersContainer();
		initNoCommentContainer();

		initListView();
		disableOverScroll(listView);
		isInitUI = true;
		// After 300 ms, if the screen was opened with a comment to reply to, either prompt for
		// login or prefill the reply.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (currentComment != null) {
					if (!UserInfo.getInstance(applicationContext).hasLogin()) {
						onLoginClick(getResources().getString(R.string.need_login));
					} else {
						replyComment(currentComment);
					}
				}
			}
		}, 300);

	}

	private void initShareUI() {
		shareWidget = (ShareWidget) findViewById(R.id.share_widget);
		shareWidget.setActivity(activityContext, ShareWidget.SHARE_TYPE_DISH);

		// Passes the dish to the share widget and adds its button to the title bar.
		shareWidget.setDataBean(detailBean.dish);
		shareWidget.addShareButton((TitleBar) findViewById(R.id.title_bar));
	}

	private void replyComment(DishCommentList.DishComment comment) {
		// Sets the reply target, fills the box with "@nick " and puts the cursor after it.
		currentComment = comment;

		replyString = "@" + comment.author.nick + " ";
		editText.setText(replyString);
		editText.setSelection(replyString.length());

		showSoftInput();
	}

	private void showSoftInput() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInputFromWindow switches the keyboard state, so if it is already open this
		// call closes it.
		imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private void addComment(DishCommentList.DishComment comment) {
		if (!uploadingComment) {
			final String edittext = editText.getEditableText().toString();
			// Removes every occurrence of the reply prefix: a box holding "@Ann hello" with prefix
			// "@Ann " sends "hello". Text that is blank after trimming only shows a toast and
			// reopens the keyboard.
			String text = edittext.replace(replyString, "");
			if (Tools.isEmptyString(text.trim())) {
				RecipeCommon.showToast(activityContext, "请输入评论内容", Toast.LENGTH_SHORT);
				showSoftInput();
			} else {
				RecipeCommon.showProgress(activityContext, false);
				uploadingComment = true;

				if (addDishCommentProtocol != null) {
					addDishCommentProtocol.cancel();
					addDishCommentProtocol = null;
				}
				// Without a target all ids are 0. With one, the author id is parsed as an integer,
				// the comment's own id is the target, and the thread id is parentId or the
				// comment's own id when parentId is 0. Replying to comment 57 with parent 42 sends
				// 57 and 42, and replying to top-level comment 42 sends 42 and 42.
				addDishCommentProtocol = WebAPI.addDishComment(
						applicationContext,
						(comment == null ? 0 : Integer.parseInt(comment.author.user_id)),// toUserId
						dishId, // dishId
						comment == null ? 0 : comment.id,// toCommentId
						comment == null ? 0 : comment.parentId == 0 ? comment.id : comment.parentId,// replyToCommentId
						text);// content
				addDishCommentProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean resultBean) {

						// On success the list is updated on the main thread: a local comment built
						// from the current user and the full box text, prefix included, with an
						// empty time.
						handler.post(new Thread() {
							@Override
							public void run() {
								if (isDaemon()) {
									return;
								}
								try {
									RecipeCommon.dismissProgress();
									uploadingComment = false;
									editText.setText("");
									// 插到所回复的评论前面去

									DishCommentList.DishComment tempComment = new DishCommentList.DishComment();
									tempComment.author = new UserBean();
									tempComment.author.user_id = UserInfo.getInstance(applicationContext).userid;
									tempComment.author.nick = UserInfo.getInstance(applicationContext).nick;
									tempComment.author.verified = UserInfo.getInstance(applicationContext).verified;
									tempComment.author.user_photo = UserInfo.getInstance(applicationContext).userPhoto;
									tempComment.content = edittext;
									tempComment.time = "";

									// Inserted just before the replied-to comment, or at the top
									// when there is no target or the target is no longer in the
									// list, since indexOf returns -1.
									int index = currentComment != null ? detailBean.comments.indexOf(currentComment) : 0;

									if (index < 0) {
										index = 0;
									}
									detailBean.comments.add(index, tempComment);
									currentComment = null;
									detailBean.dish.comments_count++;
									baseAdapter.notifyDataSetChanged();
									SocialHelper.syncDishComment(activityContext, detailBean.dish, tempComment);
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});

					}

					@Override
					public void onException(final Exception e) {
						// On failure the progress dialog closes, a toast shows the network
						// message, the server's message or a generic one depending on the
						// exception type, and submitting is allowed again.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									RecipeCommon.dismissProgress();
									if (e instanceof IOException) {
										RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint,
												Toast.LENGTH_SHORT);
									} else if (e instanceof WebAPIException) {

										RecipeCommon.showToast(activityContext, e.getMessage(), Toast.LENGTH_SHORT);

									} else {
										RecipeCommon.showToast(activityContext, R.string.ExceptionPoint,
												Toast.LENGTH_SHORT);
									}

									uploadingComment = false;
								} catch (Exception e) {
									Logger.w(e);
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Nothing changes locally until the server confirms the delete; then that comment object is
	 * removed from the list.
	 */
	private void deleteComment(final DishCommentList.DishComment comment) {
		RecipeCommon.showProgress(activityContext, false);
		if (deleteCommentProtocol != null) {
			deleteCommentProtocol.cancel();
			deleteCommentProtocol = null;
		}

		deleteCommentProtocol = WebAPI.deleteDishComment(applicationContext, dishId, comment.id);
		deleteCommentProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean resultBean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							detailBean.comments.remove(comment);
							RecipeCommon.dismissProgress();
							baseAdapter.notifyDataSetChanged();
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
							RecipeCommon.dismissProgress();
							if (e instanceof IOException) {
								RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
							} else {
								RecipeCommon.showToast(activityContext, R.string.ExceptionPoint, Toast.LENGTH_SHORT);
							}

							// After a failed delete the list is only refreshed, so the comment
							// stays.
							baseAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});

	}

	/**
	 * Long-press menu for one comment. Choice 0 replies, and choice 1 deletes; choice 1 exists
	 * only in the two-item menu given to the user's own comments.
	 */
	private class OnCommentLongClickListener implements View.OnLongClickListener {

		public OnCommentLongClickListener(DishCommentList.DishComment comment, String[] menuItem) {
			this.comment = comment;
			this.menuItem = menuItem;
		}

		private DishCommentList.DishComment comment;
		private String[] menuItem;

		@Override
		public boolean onLongClick(View v) {

			new AlertDialog.Builder(activityContext).setTitle("").setItems(menuItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						replyComment(comment);
					} else if (which == 1) {
						deleteComment(comment);
					}
				}
			}).show();

			// Returning true consumes the long press so the row's click listener does not also
			// start a reply.
			return true;
		}
	}

	private void requestDish() {
		// The progress dialog appears only on the first load; when the UI already exists the
		// refresh is silent.
		if (!isInitUI) {
			RecipeCommon.showProgress(activityContext, false);
		}

		if (dishDetailProtocol != null) {
			dishDetailProtocol.cancel();
			dishDetailProtocol = null;
		}

		dishDetailProtocol = WebAPI.getDishDetail(applicationContext, dishId);
		dishDetailProtocol.startTrans(new Protocol.OnJsonProtocolResult(DishDetailBean.class) {

			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips the update if the screen has already been destroyed.
						if (isDestory()) {
							return;
						}
						// Replaces the whole model, so rows built from the intent's partial dish
						// are redrawn with the server copy.
						detailBean = (DishDetailBean) bean;
						try {
							if (!isInitUI) {
								initUI();
								RecipeCommon.dismissProgress();
							}
							baseAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});

			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isDestory()) {
							return;
						}
						try {
							// A failure before the UI exists closes the screen with a toast, since
							// there is nothing to show; after that the existing data stays and the
							// list is only refreshed.
							if (!isInitUI) {
								RecipeCommon.dismissProgress();
								RecipeCommon.showToast(activityContext, "获取作品失败", Toast.LENGTH_SHORT);
								finish();
							} else {
								baseAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Logger.w(e);
						}
					}
				});
			}
		});

	}

	@Override
	public boolean onKeyDown(int k, KeyEvent e) {
		// Back first closes an open share widget instead of leaving the screen.
		if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_BACK && shareWidget != null
				&& shareWidget.getVisibility() == View.VISIBLE) {
			shareWidget.hide();
			return true;
		}
		return super.onKeyDown(k, e);
	};

	@Override
	protected boolean isBlockFlingFinish() {
		// Keeps the fling-to-finish gesture from closing the screen while the share widget is
		// open.
		if (shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
			return true;
		}
		return super.isBlockFlingFinish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once a dish is loaded, the current detail bean is stored in MemoryDataCache under
		// "dish_detail" each time the screen pauses.
		if (null != detailBean) {
			MemoryDataCache.setData("dish_detail", detailBean);
		}
	};

	@Override
	public void free() {
		if (avatarLayout != null) {
			unbindDrawables(avatarLayout);
		}
		likeUserPhotos.clear();
		// Drops every pending handler runnable, including the delayed focus and reply prompts and
		// the posted network results, then cancels the like, comment, delete and detail requests.
		handler.removeCallbacksAndMessages(null);
		if (getLikeDishProtocol != null) {
			getLikeDishProtocol.cancel();
			getLikeDishProtocol = null;
		}
		if (addDishCommentProtocol != null) {
			addDishCommentProtocol.cancel();
			addDishCommentProtocol = null;
		}

		if (deleteCommentProtocol != null) {
			deleteCommentProtocol.cancel();
			deleteCommentProtocol = null;
		}
		if (dishDetailProtocol != null) {
			dishDetailProtocol.cancel();
			dishDetailProtocol = null;
		}
	}
}
