/*
 * Shows one image full screen in a popup window that covers the activity. requestImage starts a
 * load through ImageViewHolder and records the url. When the load finishes, the drawable goes to
 * the view's queue and then to the handler, which keeps only results for the latest url, stores
 * the bitmap and fits it to the view with a matrix. show and hide open and dismiss the popup and
 * report to the listener, and the save button writes the stored bitmap to the media store.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyveren.abiteofchina2.BaseActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.view.ImageViewHolder;

public class LargeSingleImageViewer {
	/**
	 * Callback told when the popup opens and when it closes, including when opening fails.
	 */
	public interface LargeImageViewHideListener {
		public void onShow();

		public void onHide();
	}

	private Activity context;
	private View root;
	private PopupWindow window;
	private ImageView diaryImageView;
	private LargeImageViewHideListener hideListener;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Url of the latest requestImage; loads that finish for any other url are dropped by the
	 * handler.
	 */
	private String url;
	/**
	 * Bitmap currently fitted in the view; null until the first load completes, and not cleared by
	 * hide.
	 */
	private Bitmap bitmap;

	public LargeSingleImageViewer(Activity context, LargeImageViewHideListener hideListener) {
		this.context = context;
		this.hideListener = hideListener;
		root = View.inflate(context, R.layout.v_large_single_image_viewer, null);
		window = new PopupWindow(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		window.setAnimationStyle(R.style.popup_animation);
		diaryImageView = (ImageView) root.findViewById(R.id.single_image);
		diaryImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		root.findViewById(R.id.menu_btn_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContentResolver cr = LargeSingleImageViewer.this.context.getContentResolver();
				// Before any load has finished there is nothing to save, so the tap does nothing;
				// the image title is the current time in milliseconds.
				if (bitmap != null) {
					MediaStore.Images.Media.insertImage(cr, bitmap, System.currentTimeMillis() + "", "From cyveren YummyDiary");
					Toast.makeText(LargeSingleImageViewer.this.context, "成功保存到相册", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void requestImage(ImageViewHolder imageViewHolder, final String url) {
		this.url = url;
		imageViewHolder.request(diaryImageView, R.drawable.a, url, -1, false, new ImageViewHolder.ImageDownloadListener() {

			@Override
			public void onProgress(int progress) {
			}

			/**
			 * Hands the loaded image to the handler through the view's queue, so that it is fitted
			 * once the popup has been laid out, even when it came straight from the cache.
			 */
			@Override
			public void onFinished() {
				diaryImageView.post(new Runnable() {
					@Override
					public void run() {
						handler.obtainMessage(0, new Object[] { url, diaryImageView.getDrawable() }).sendToTarget();
					}
				});
			}

			@Override
			public void onException() {
			}
		});
	}

	private void resetImageView(ImageView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			int distW = imageView.getWidth();
			int distH = imageView.getHeight();
			WindowManager windowManager = context.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			float dwidth = bitmap.getWidth();
			float dheight = bitmap.getHeight();
			float scaleDegree;
			float dx = 0;
			float dy = 0;
			// Compares aspect ratios by cross-multiplying, scales by the tighter side and centres
			// along the other using the display size. For a 1080x1920 view on a 1080x1920 display
			// and an 800x600 bitmap, 1920*800 is not below 1080*600, so the scale is 1080/800 =
			// 1.35 and dy = (1920 - 810)/2 = 555.
			if (distH * dwidth < distW * dheight) {
				scaleDegree = distH / dheight;
				dx = (screenWidth - dwidth * scaleDegree) * 0.5f;
			} else {
				scaleDegree = distW / dwidth;
				dy = (screenHeight - dheight * scaleDegree) * 0.5f;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scaleDegree, scaleDegree);
			// Offsets are rounded to the nearest whole pixel by adding 0.5 before truncation.
			matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
			imageView.setImageMatrix(matrix);
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * If showAtLocation throws, the listener gets onHide rather than onShow, so it still sees a
	 * closed state.
	 */
	public void show(View root) {
		try {
			window.showAtLocation(root, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
			if (hideListener != null) {
				hideListener.onShow();
			}
		} catch (Exception e) {
			if (hideListener != null) {
				hideListener.onHide();
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (msg.obj != null) {
					Object[] obj = (Object[]) msg.obj;
					String url = (String) obj[0];
					BitmapDrawable bitmapDrawable = (BitmapDrawable) obj[1];
					// Drops results of earlier requests that finish after a newer url was
					// requested.
					if (url.equals(LargeSingleImageViewer.this.url)) {
						if (bitmapDrawable != null) {
							bitmap = bitmapDrawable.getBitmap();
							resetImageView(diaryImageView, bitmap);
						}
					}
				}
			}
		};
	};

	public void hide() {
		window.dismiss();
		if (hideListener != null) {
			hideListener.onHide();
		}
		// The view is left empty after closing until the next load fills it.
		diaryImageView.setImageDrawable(null);
	}

	public boolean isWindowShowing() {
		return window != null && window.isShowing();
	}

	public void free() {
		if (root != null) {
			BaseActivity.unbindDrawables(root);
		}
	}
}
