package com.cyveren.abiteofchina2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cyveren.bean.UserBean;
import com.cyveren.common.BaiduStaticsHelper;
import com.cyveren.common.Keys;
import com.cyveren.common.RecipeCommon;
import com.cyveren.common.TencentStaticsHelper;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.lib.view.swipeback.SwipeBackActivityBase;
import com.cyveren.lib.view.swipeback.SwipeBackActivityHelper;
import com.cyveren.lib.view.swipeback.SwipeBackLayout;
import com.cyveren.recipe.bean.UploadDishBean;
import com.cyveren.recipe.bean.UserInfoBean;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of every screen of the app: shared contexts and image loading, swipe-back to close,
 * picture picking (camera or gallery), opening the user and login screens, and the logged-in
 * user's info.
 */
public class BaseActivity extends FragmentActivity implements SwipeBackActivityBase {

	/**
	 * The camera writes straight into tempClipPath.
	 */
	private static final int REQUEST_CODE_CAMERA = 9800;
	/**
	 * The picked gallery image is copied into tempClipPath, so the user's own file is never
	 * rewritten by onGetPicture.
	 */
	private static final int REQUEST_CODE_PICK_PHOTO = 9801;

	/**
	 * This activity itself.
	 */
	protected BaseActivity activityContext;
	/**
	 * Requests, toasts and broadcasts use this context, so their callbacks hold no reference to
	 * the screen.
	 */
	protected Context applicationContext;
	/**
	 * Created in onCreate; free() releases the images it has set.
	 */
	public ImageViewHolder imageViewHolder;
	/**
	 * File that a picked or shot picture is written to before onGetPicture gets it; the picture
	 * dialogs give it a new name each time.
	 */
	protected String tempClipPath;

	/**
	 * Set in onDestroy and never cleared.
	 */
	private boolean isDestory = false;

	private SwipeBackActivityHelper mHelper;
	/**
	 * Read on every ACTION_DOWN in dispatchTouchEvent, so a change takes effect from the next
	 * touch.
	 */
	private boolean swipeBackEnable = true;

	/**
	 * Delivers the menu refresh sent by getUserInfo and the upload result to every open screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every BaseActivity registers this receiver in onCreate, so each open screen gets
			// both broadcasts.
			if (Keys.ACTION_REFRESH_RIGHT_MENU.equals(intent.getAction())) {
				onRefreshRightMenu();
			} else if (Keys.ACTION_TASK_UPLOAD_SUCCESS.equals(intent.getAction())) {
				onUploadSuccess(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		applicationContext = getApplicationContext();
		// The camera or gallery may run while this screen is destroyed and recreated; without the
		// restored path, onActivityResult would have no file to write or read.
		if (savedInstanceState != null) {
			tempClipPath = savedInstanceState.getString("tempClipPath");
		}
		imageViewHolder = new ImageViewHolder(applicationContext);

		// The helper must exist before onPostCreate and getSwipeBackLayout use it.
		mHelper = new SwipeBackActivityHelper(this);
		mHelper.onActivityCreate(new SwipeBackLayout.SwipeListener() {

			@Override
			public void onSwipeFromLeftToRight() {
				// Subclasses may override onBlockFlingFinish to do more than finish.
				onBlockFlingFinish();
			}

			@Override
			public void onSwipeFromRightToLeft() {
			}
		});

		IntentFilter filter = new IntentFilter(Keys.ACTION_REFRESH_RIGHT_MENU);
		filter.addAction(Keys.ACTION_TASK_UPLOAD_SUCCESS);
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate so a picture result after recreation still finds its file.
		outState.putString("tempClipPath", tempClipPath);
	}

	/**
	 * Each touch sequence decides afresh whether a swipe may close the screen, so both
	 * setSwipeBackEnable and the current isBlockFlingFinish answer are honoured.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Decided only at the start of a gesture; a change in the middle of a swipe waits for
			// the next touch.
			getSwipeBackLayout().setEnableGesture(swipeBackEnable && !isBlockFlingFinish());
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
		BaiduStaticsHelper.onResume(this);
		TencentStaticsHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
		BaiduStaticsHelper.onPause(this);
		TencentStaticsHelper.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the receiver and images are released, so later callbacks can see the screen
		// is gone.
		isDestory = true;
		unregisterReceiver(receiver);
		free();
	}

	/**
	 * True once onDestroy has run; asynchronous callbacks check it before touching views.
	 */
	public boolean isDestory() {
		return isDestory;
	}

	/**
	 * Called from onDestroy to release what the screen holds. Subclasses cancel their requests
	 * here; this base part releases the images set through imageViewHolder.
	 */
	public void free() {
		imageViewHolder.free();
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}

	/**
	 * A left-to-right swipe from the edge closes the screen only while this is enabled (the
	 * default).
	 */
	@Override
	public void setSwipeBackEnable(boolean enable) {
		swipeBackEnable = enable;
	}

	/**
	 * Returning true keeps a swipe from closing the screen at this moment.
	 */
	protected boolean isBlockFlingFinish() {
		return false;
	}

	/**
	 * Run when a swipe-back (neither disabled nor blocked) closes the screen: finish.
	 */
	protected void onBlockFlingFinish() {
		finish();
	}

	/**
	 * Whether this screen shows message notifications; screens that must stay clear of them
	 * return false.
	 */
	protected boolean showMessageNotifycation() {
		return true;
	}

	/**
	 * Drops the drawable callbacks of the view tree and empties its groups (adapter views keep
	 * their children), so the views and their bitmaps can be collected.
	 */
	public static void unbindDrawables(View view) {
		// Clearing the callback stops the drawable from keeping the view reachable.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}

	/**
	 * Turns off the over-scroll glow and stretch of the list (available from API 9).
	 */
	protected void disableOverScroll(ListView listView) {
		// setOverScrollMode exists only from API 9.
		if (Build.VERSION.SDK_INT >= 9) {
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	/**
	 * Opens the profile of the user with this id.
	 */
	public void onUserClick(String userId) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("user_id", userId);
		startActivity(intent);
	}

	/**
	 * Opens the profile of this user, handing over the bean already loaded.
	 */
	public void onUserClick(UserBean user) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("user_bean", user);
		startActivity(intent);
	}

	/**
	 * Shows why a login is needed and sends the user to the login screen.
	 */
	public void onLoginClick(String message) {
		RecipeCommon.showToast(applicationContext, message, Toast.LENGTH_SHORT);
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * Logs the current user out, then calls onLogout.
	 */
	protected void onQuitClick() {
		UserInfo.getInstance(applicationContext).logout();
		onLogout();
	}

	/**
	 * Called by onQuitClick once the user is logged out.
	 */
	protected void onLogout() {
	}

	/**
	 * Loads the logged-in user's profile from the server into UserInfo, then tells every open
	 * screen to refresh its menu (onRefreshRightMenu). May be called from any thread; does nothing
	 * while logged out.
	 */
	public void getUserInfo() {
		final UserInfo userInfo = UserInfo.getInstance(applicationContext);
		// Nothing is requested and nothing is broadcast while logged out.
		if (!userInfo.hasLogin()) {
			return;
		}
		Protocol protocol = WebAPI.getUserInfo(applicationContext, userInfo.userid);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(UserInfoBean.class) {

			@Override
			public void onResult(Bean bean) {
				// An empty string from the server keeps the stored value; verified and point are
				// always overwritten.
				UserBean user = ((UserInfoBean) bean).userBean;
				if (!Tools.isEmptyString(user.nick))
					userInfo.nick = user.nick;
				if (!Tools.isEmptyString(user.user_photo))
					userInfo.userPhoto = user.user_photo;
				if (!Tools.isEmptyString(user.user_large_photo))
					userInfo.user_large_photo = user.user_large_photo;
				if (!Tools.isEmptyString(user.user_cover))
					userInfo.userCover = user.user_cover;
				if (!Tools.isEmptyString(user.location))
					userInfo.location = user.location;
				if (!Tools.isEmptyString(user.introduction))
					userInfo.introduction = user.introduction;
				userInfo.verified = user.verified;
				userInfo.point = user.point;
				userInfo.save();
				userInfo.setUserFollowerCount(user.followers_count);
				userInfo.setUserFriendsCount(user.following_count);
				userInfo.setUserCreateRecipeCount(user.recipes_count);
				userInfo.setUserCreateDishCount(user.dishes_count);
				userInfo.setUserDiaryCount(user.diaries_count);
				userInfo.setUserFavorRecipeCount(user.favorites_count);

				// Sent on the application context, so every registered screen, this one included,
				// runs onRefreshRightMenu on its main thread.
				applicationContext.sendBroadcast(new Intent(Keys.ACTION_REFRESH_RIGHT_MENU));
			}

			@Override
			public void onException(Exception e) {
				Logger.w(e);
			}
		});
	}

	/**
	 * Registers an authorised social account with the logged-in user on the server; the channel
	 * is 1 for Sina Weibo, 2 for QZone and 5 for Tencent Weibo, with expireIn in seconds.
	 * The result is ignored. Like the unbind, it is sent only while a user is logged in.
	 */
	protected void bindSocialAccount(int channel, String auid, String token, String expireIn, String nick) {
		// Logged out, nothing is sent and nothing is logged.
		if (UserInfo.getInstance(applicationContext).hasLogin()) {
			WebAPI.getBindSocialAccount(applicationContext, String.valueOf(channel), auid, token, expireIn, nick)
					.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

						@Override
						public void onResult(Bean bean) {
						}

						@Override
						public void onException(Exception e) {
							Logger.w(e);
						}
					});
		}
	}

	/**
	 * Called on the main thread after getUserInfo has stored fresh user info.
	 */
	protected void onRefreshRightMenu() {
	}

	/**
	 * Called with the broadcast intent when an upload task reports success.
	 */
	protected void onUploadSuccess(Intent data) {
	}

	/**
	 * Asks for a few words about the dish, then uploads them with the picture at path as a dish of
	 * the recipe; once it is stored every open screen hears of it through onUploadSuccess.
	 */
	protected void postDish(final int recipeId, final String path) {
		final EditText description = new EditText(activityContext);
		description.setHint("说说这道菜");
		RecipeCommon.builder(activityContext).setTitle("上传作品").setView(description)
				.setPositiveButton("上传", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read when the button is pressed, not when the dialog is
						// built.
						WebAPI.uploadDish(applicationContext, recipeId, description.getText().toString(), path)
								.startTrans(new Protocol.OnJsonProtocolResult(UploadDishBean.class) {

									@Override
									public void onResult(Bean bean) {
										applicationContext.sendBroadcast(new Intent(Keys.ACTION_TASK_UPLOAD_SUCCESS));
									}

									@Override
									public void onException(final Exception e) {
										Logger.w(e);
										// The refusal's message is shown, as the app shows its other failures.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												RecipeCommon.showToast(activityContext, e.getMessage(), Toast.LENGTH_SHORT);
											}
										});
									}
								});
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * A new file name under the app's temp folder (created if missing), for the next picked
	 * picture.
	 */
	protected String getTempClipPath() {
		// The folder is "cyveren/<package>/temp/" under external storage; mkdirs failing is not
		// checked here.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cyveren/"
				+ getPackageName() + "/temp/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name is the current time in milliseconds, so two calls within the same millisecond
		// give the same file.
		return new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}

	/**
	 * Picture dialog for uploading a picture.
	 */
	public void showGetPictureDialog(boolean deleteMode) {
		showPictureDialog("选择图片", deleteMode);
	}

	/**
	 * Picture dialog for uploading a dish.
	 */
	public void showGetDisPictureDialog(boolean deleteMode) {
		showPictureDialog("上传作品", deleteMode);
	}

	/**
	 * Picture dialog for the avatar, with the given title.
	 */
	public void showGetUserPhotoDialog(String defalutName, boolean deleteMode) {
		showPictureDialog(defalutName, deleteMode);
	}

	/**
	 * Picture dialog for the cover, with the given title.
	 */
	public void showGetUserCoverPicDialog(String defalutName, boolean deleteMode) {
		showPictureDialog(defalutName, deleteMode);
	}

	/**
	 * Offers gallery or camera; the picture ends up at a fresh tempClipPath and is handed to
	 * onGetPicture. Every caller passes deleteMode false, and no delete entry is offered.
	 */
	private void showPictureDialog(String title, boolean deleteMode) {
		// Set before the dialog opens, because pickPhoto and openCamera both need the path already
		// set.
		tempClipPath = getTempClipPath();
		final String[] items = new String[] { "选择照片", "拍照" };
		RecipeCommon.builder(activityContext).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 0 and 1 follow the order of items.
						if (which == 0) {
							pickPhoto();
						} else if (which == 1) {
							openCamera();
						}
					}
				}).show();
	}

	/**
	 * Opens the gallery; the chosen image is copied to tempClipPath, which must be set first.
	 */
	protected void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
	}

	/**
	 * Opens the camera to shoot into tempClipPath, which must be set first.
	 */
	protected void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full picture to the file, so the result intent's
		// data is not used.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempClipPath)));
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	/**
	 * Receives the picture, always at tempClipPath, so it may be rewritten or deleted in place.
	 */
	protected void onGetPicture(String path) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel, onGetPicture is not called and tempClipPath keeps its value.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CODE_CAMERA) {
			onGetPicture(tempClipPath);
		} else if (requestCode == REQUEST_CODE_PICK_PHOTO) {
			try {
				// The picked image is a content URI; its bytes are copied in 8 KB chunks.
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(tempClipPath);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
			} catch (Exception e) {
				// A failed copy is only logged; onGetPicture is not called.
				Logger.w(e);
				return;
			}
			onGetPicture(tempClipPath);
		}
	}
}
