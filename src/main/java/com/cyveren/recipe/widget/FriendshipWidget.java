/*
 * Shows one of three follow buttons, or a spinner, for a given user and sends follow or unfollow
 * requests when a button is tapped. setUser maps the server relationship code to a display state
 * in relationshipId, then update applies it to the views on the activity's UI thread. Each click
 * switches to the loading state and starts a web request. Its callback edits user.relationship and
 * calls setUser again to redraw, then notifies the matching listener. setUser must run before any
 * click, because the click handlers read activityContext and user.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyveren.abiteofchina2.BaseActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.bean.UserBean;
import com.cyveren.lib.net.Protocol;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

public class FriendshipWidget extends RelativeLayout {

	/**
	 * Display states held in relationshipId. MYSELF is also the fallback for any relationship code
	 * setUser does not recognise.
	 */
	public static final int FRIENDSHIP_LOADING = 0;
	public static final int FRIENDSHIP_UNFOLLOW = 1;
	public static final int FRIENDSHIP_FOLLOWED = 2;
	public static final int FRIENDSHIP_MYSELF = 4;
	public static final int FRIENDSHIP_UNLOGIN = -1;
	public static final int FRIENDSHIP_TOGETHER = 3;

	private RelativeLayout btnAddfollow;
	private RelativeLayout btnFollowed;
	private RelativeLayout btnTogether;
	private ProgressBar loadingBar;

	/**
	 * Current display state, one of the FRIENDSHIP_* values. It is kept apart from
	 * user.relationship, which is the raw code that the callbacks edit.
	 */
	private int relationshipId;
	private BaseActivity activityContext;
	private UserBean user;
	private AddFollowListener addFollowListener;
	private UnfollowListener unfollowListener;
	private TogetherListener togetherListener;

	/**
	 * Shared callback shape. onSuccess receives the user after its relationship code has been
	 * updated.
	 */
	private interface RequestListener {
		public void onSuccess(UserBean user);

		public void onFailed();
	}

	public interface AddFollowListener extends RequestListener {

	}

	public interface UnfollowListener extends RequestListener {

	}

	public interface TogetherListener extends RequestListener {

	}

	public FriendshipWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must contain these ids, or setting the click listeners below throws.
		loadingBar = (ProgressBar) findViewById(R.id.friendship_loading);
		btnAddfollow = (RelativeLayout) findViewById(R.id.friendship_btn_addfollow);
		btnFollowed = (RelativeLayout) findViewById(R.id.friendship_btn_followed);
		btnTogether = (RelativeLayout) findViewById(R.id.friendship_btn_together);
		btnAddfollow.setOnClickListener(new AddFollowClickListener());
		btnFollowed.setOnClickListener(new UnfollowClickListener());
		btnTogether.setOnClickListener(new TogetherfollowClickListener());
	}

	public void setUser(BaseActivity activity, UserBean user) {
		activityContext = activity;
		this.user = user;

		// Codes 0 and 2 both show the add-follow button. Any value outside 0 to 3 and -1 hides
		// every control. For example, relationship 2 becomes UNFOLLOW, and only btnAddfollow is
		// made visible.
		if (user.relationship == 0 || user.relationship == 2) {
			relationshipId = FRIENDSHIP_UNFOLLOW;
		} else if (user.relationship == 1) {
			relationshipId = FRIENDSHIP_FOLLOWED;
		} else if (user.relationship == 3) {
			relationshipId = FRIENDSHIP_TOGETHER;
		} else if (user.relationship == -1) {
			relationshipId = FRIENDSHIP_UNLOGIN;
		} else {
			relationshipId = FRIENDSHIP_MYSELF;
		}
		update();
	}

	private void update() {
		// Runs through runOnUiThread because setUser is also called from network callbacks. Any
		// exception while posting, such as activityContext still being null, is swallowed and the
		// views stay as they were.
		try {
			activityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (relationshipId == FRIENDSHIP_LOADING) {
						loadingBar.setVisibility(View.VISIBLE);
						btnAddfollow.setVisibility(View.INVISIBLE);
						btnFollowed.setVisibility(View.INVISIBLE);
						btnTogether.setVisibility(View.INVISIBLE);
					} else if (relationshipId == FRIENDSHIP_UNFOLLOW || relationshipId == FRIENDSHIP_UNLOGIN) {
						loadingBar.setVisibility(View.INVISIBLE);
						btnAddfollow.setVisibility(View.VISIBLE);
						btnFollowed.setVisibility(View.INVISIBLE);
						btnTogether.setVisibility(View.INVISIBLE);
					} else if (relationshipId == FRIENDSHIP_FOLLOWED) {
						loadingBar.setVisibility(View.INVISIBLE);
						btnAddfollow.setVisibility(View.INVISIBLE);
						btnFollowed.setVisibility(View.VISIBLE);
						btnTogether.setVisibility(View.INVISIBLE);
					} else if (relationshipId == FRIENDSHIP_TOGETHER) {
						loadingBar.setVisibility(View.INVISIBLE);
						btnAddfollow.setVisibility(View.INVISIBLE);
						btnFollowed.setVisibility(View.INVISIBLE);
						btnTogether.setVisibility(View.VISIBLE);
					} else if (relationshipId == FRIENDSHIP_MYSELF) {
						loadingBar.setVisibility(View.INVISIBLE);
						btnAddfollow.setVisibility(View.INVISIBLE);
						btnFollowed.setVisibility(View.INVISIBLE);
						btnTogether.setVisibility(View.INVISIBLE);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public void setAddFollowListener(AddFollowListener listener) {
		addFollowListener = listener;
	}

	public void setUnfollowListener(UnfollowListener listener) {
		unfollowListener = listener;
	}

	public void setTogetherListener(TogetherListener listener) {
		togetherListener = listener;
	}

	private class AddFollowClickListener implements OnClickListener, OnTouchListener {

		@Override
		public boolean onTouch(View yourView, MotionEvent yourMotionEvent) {
			return false;
		}

		public void onClick(View v) {
			// When logged out, the spinner stays up after the login prompt opens, because nothing
			// resets relationshipId until setUser is called again.
			if (relationshipId == FRIENDSHIP_UNLOGIN) {
				relationshipId = FRIENDSHIP_LOADING;
				update();
				activityContext.onLoginClick(getResources().getString(R.string.need_login));
			} else {
				relationshipId = FRIENDSHIP_LOADING;
				update();
				// With a null user no request is made, and the widget is left in the loading
				// state.
				if (user != null) {
					WebAPI.getDoFollow(getContext(), UserInfo.getInstance(getContext()).userid, user.user_id)
							.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
								@Override
								public void onResult(Bean bean) {

									// Following adds our side of the relationship: 0 becomes 1
									// (followed) and 2 becomes 3 (together). Other codes are left
									// unchanged.
									if (user.relationship == 0) {
										user.relationship = 1;
									} else if (user.relationship == 2) {
										user.relationship = 3;
									}

									// setUser recomputes relationshipId from the edited code and
									// redraws. This must happen before the listener sees the user.
									setUser(activityContext, user);
									if (addFollowListener != null) {
										addFollowListener.onSuccess(user);
									}

									SocialHelper.syncFollowUser(activityContext, user);
								}

								@Override
								public void onException(Exception e) {
									// user.relationship is untouched on failure, so setUser
									// restores the display shown before the click.
									setUser(activityContext, user);
									if (addFollowListener != null) {
										addFollowListener.onFailed();
									}
								}
							});
				}
			}
		}
	}

	private class UnfollowClickListener implements OnClickListener, OnTouchListener {

		@Override
		public boolean onTouch(View yourView, MotionEvent yourMotionEvent) {
			return false;
		}

		/**
		 * No null check on user here, so setUser must have been called before this button is
		 * tapped.
		 */
		public void onClick(View v) {
			relationshipId = FRIENDSHIP_LOADING;
			update();
			WebAPI.getDoUnfollow(getContext(), UserInfo.getInstance(getContext()).userid, user.user_id)
					.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
						@Override
						public void onResult(Bean bean) {
							// Code 0 maps back to UNFOLLOW, so the add-follow button reappears.
							user.relationship = 0;
							setUser(activityContext, user);
							if (unfollowListener != null) {
								unfollowListener.onSuccess(user);
							}
						}

						@Override
						public void onException(Exception e) {
							setUser(activityContext, user);
							if (unfollowListener != null) {
								unfollowListener.onFailed();
							}
						}
					});
		}
	}

	private class TogetherfollowClickListener implements OnClickListener, OnTouchListener {

		@Override
		public boolean onTouch(View yourView, MotionEvent yourMotionEvent) {
			return false;
		}

		public void onClick(View v) {
			relationshipId = FRIENDSHIP_LOADING;
			update();
			// Uses the same unfollow endpoint as the followed button. On success, code 2 is
			// stored, which also maps to the add-follow button.
			WebAPI.getDoUnfollow(getContext(), UserInfo.getInstance(getContext()).userid, user.user_id)
					.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
						@Override
						public void onResult(Bean bean) {
							user.relationship = 2;
							setUser(activityContext, user);
							if (togetherListener != null) {
								togetherListener.onSuccess(user);
							}
						}

						@Override
						public void onException(Exception e) {
							setUser(activityContext, user);
							if (togetherListener != null) {
								togetherListener.onFailed();
							}
						}
					});
		}
	}
}
