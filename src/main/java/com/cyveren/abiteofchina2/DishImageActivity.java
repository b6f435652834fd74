/*
 * Shows a dish's image full screen; a tap closes it, and a long press offers to save the cached
 * bitmap into the device's image store. The image is requested in onStart and released in onStop.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.recipe.bean.DishList.Dish;

public class DishImageActivity extends BaseActivity {

	private ImageView imageView;
	private Dish dish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_dish_image);
		dish = (Dish) this.getIntent().getSerializableExtra("dish");
		imageView = (ImageView) findViewById(R.id.recipe_image);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// only offer saving once the image is in the cache
				ImageCacheProtocol protocol = new ImageCacheProtocol(applicationContext, dish.image);
				// With no cached bitmap the long press returns false and is not consumed, so no
				// menu appears.
				final BitmapDrawable drawable = protocol.fromCache();
				if (drawable != null) {
					String[] firstItem = { "保存", "取消" };
					new AlertDialog.Builder(activityContext).setTitle("").setItems(firstItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ContentResolver cr = getContentResolver();
								// Item 0 saves the bitmap, named after the current time in
								// milliseconds; item 1 only closes the dialog.
								Images.Media.insertImage(cr, drawable.getBitmap(), System.currentTimeMillis() + "", "From Foodnote recipe");
								RecipeCommon.showToastCorrect(activityContext, "已存入相册", Toast.LENGTH_SHORT);
							}
						}
					}).show();
					return true;
				} else
					return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Requested on every start because onStop frees the images, so coming back loads it again.
		imageViewHolder.request(imageView, R.drawable.translucent_background, dish.image);
	}

	@Override
	protected void onStop() {
		super.onStop();
		imageViewHolder.free();
	}
}
