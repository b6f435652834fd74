/*
 * Shows a recipe's photo full-screen with its title and counts, and keeps the screen on while
 * visible. onCreate sets the window flags, creates a wake lock and wires the image: a tap closes
 * the screen, and a long press offers to save the cached photo to the media store. onStart starts
 * the photo load and acquires the lock; onStop frees the images and releases it. The acquire and
 * release calls therefore pair with visibility.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.RecipeList;

public class RecipeImageActivity extends BaseActivity {

	private PowerManager.WakeLock wakeLock;

	private ImageView imageView;

	private TextView recipeNameTextView;
	private TextView favorCountTextView;
	private TextView dishesCountTextView;
	private TextView commentsCountTextView;

	private RecipeList.Recipe recipe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features and flags are set before setContentView, which requestWindowFeature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_recipe_image);

		try {
			// If creation fails, wakeLock stays null. The later acquire and release calls then
			// throw into their catch blocks, which only log.
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.FULL_WAKE_LOCK,
							"My Lock RecipeStepActivity");
		} catch (Exception e) {
			Logger.w(e);
		}

		// recipe must be in the extras, since its fields are read below without a check.
		recipe = (RecipeList.Recipe) getIntent().getSerializableExtra("recipe");

		imageView = (ImageView) findViewById(R.id.recipe_image);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		imageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				boolean result = false;
				// Both this lookup and the load in onStart use photo_path with "600_" removed, so
				// the long press finds the picture that onStart fetched.
				ImageCacheProtocol imageCacheProtocol = new ImageCacheProtocol(
						applicationContext, recipe.photo_path.replace("600_", ""));
				final BitmapDrawable drawable = imageCacheProtocol.fromCache();
				// When the photo is not cached yet, false is returned, so the press is not
				// consumed and no menu appears.
				if (drawable != null) {
					String[] menuItem = { "保存", "取消" };
					new AlertDialog.Builder(activityContext)
							.setTitle("")
							.setItems(menuItem,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {

											if (which == 0) {

												ContentResolver cr = getContentResolver();
												// The current time in milliseconds is used as the
												// title, so each save gets a different title.
												MediaStore.Images.Media
														.insertImage(
																cr,
																drawable.getBitmap(),
																System.currentTimeMillis()
																		+ "",
																"From cyveren recipe");

												RecipeCommon.showToastCorrect(
														activityContext, "已存入相册",
														Toast.LENGTH_SHORT);
											}
										}
									}).show();
					result = true;
				}
				return result;
			}

		});

		recipeNameTextView = (TextView) findViewById(R.id.recipe_name);
		favorCountTextView = (TextView) findViewById(R.id.favor_count);
		dishesCountTextView = (TextView) findViewById(R.id.dishes_count);
		commentsCountTextView = (TextView) findViewById(R.id.comments_count);
		Logger.e("recipe.favo_counts: " + recipe.favo_counts);
		recipeNameTextView.setText(recipe.title);
		favorCountTextView.setText(recipe.favo_counts + "收藏");
		dishesCountTextView.setText(recipe.dish_count + "作品");
		commentsCountTextView.setText(recipe.comments_count + "评论");
	}

	@Override
	protected void onStart() {

		super.onStart();
		// The listener's callbacks are empty, so progress and failures leave the translucent
		// placeholder shown.
		imageViewHolder.request(imageView, R.drawable.translucent_background,
				recipe.photo_path.replace("600_", ""), -1, false,
				new ImageViewHolder.ImageDownloadListener() {

					@Override
					public void onProgress(int progress) {

					}

					@Override
					public void onFinished() {

					}

					@Override
					public void onException() {

					}
				});

		try {
			wakeLock.acquire();
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		imageViewHolder.free();

		try {
			wakeLock.release();
		} catch (Exception e) {
			Logger.w(e);
		}
	}

}
