/*
 * Overlays a two-segment progress bar on an ImageView while an ImageViewHolder loads an image.
 * requestImage passes the image view and a listener to the holder, and each callback is posted to
 * a Handler so the bar and image change on the thread that created this view. Progress widens the
 * past segment across the back view's width, completion hides and resets the bar and shows the
 * image, and failure hides the bar and clears the image. free restores the waiting state.
 */
package com.cyveren.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyveren.lib.R;
import com.cyveren.lib.view.ImageViewHolder;

public class ProgressImageView extends RelativeLayout
{

	public interface ProgressRequestImageListener
	{
		public void onFinish();
	}

	/**
	 * Created with the view, so it posts to the looper of the constructing thread, normally the
	 * main thread.
	 */
	private Handler handler = new Handler();

	private View progressContainer;

	private View progressBack;

	private RelativeLayout progressedPast;

	private RelativeLayout progressFuture;

	public ImageView imageView;

	private ProgressRequestImageListener requestImageListener;

	private String url;

	public ProgressImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public void removeAllViews()
	{
		super.removeAllViews();
		// The image field still refers to the removed child, so its drawable is cleared as well.
		imageView.setImageDrawable(null);
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams
	{

		public LayoutParams(int w, int h)
		{
			super(w, h);
		}
	}

	public void setLoadingPastBack(int color)
	{
		progressedPast.setBackgroundColor(color);
	}

	public void setLoadingFuture(int color)
	{
		progressFuture.setBackgroundColor(color);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		progressContainer = findViewById(R.id.progress_container);

		progressBack = findViewById(R.id.progress_back);
		progressedPast = (RelativeLayout) findViewById(R.id.progress_past);
		progressFuture = (RelativeLayout) findViewById(R.id.progress_future);
		imageView = (ImageView) findViewById(R.id.image);
	}

	public void requestImage(ImageViewHolder imageViewHolder, String url, int width, boolean download)
	{

		// The bar is reset only when a different URL replaces an earlier one; the first request
		// and a repeat of the same URL skip free.
		if (this.url != null && !this.url.equals(url))
		{
			free();
		}

		this.url = url;
		imageViewHolder.request(imageView, R.drawable.transparent, url, width, download, new ImageViewHolder.ImageDownloadListener() {
			@Override
			public void onProgress(final int progress)
			{
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						int width = progressBack.getWidth();

						// Multiplies before dividing so integer math keeps precision: 40 percent
						// of a 300-pixel back is 40 * 300 / 100 = 120.
						int pastWidth = progress * width / 100;

						progressedPast.layout(progressedPast.getLeft(), progressedPast.getTop(), progressedPast.getLeft() + pastWidth, progressedPast.getBottom());
						// The future segment starts where the past one now ends and keeps its own
						// right edge.
						progressFuture.layout(progressedPast.getLeft() + pastWidth, progressFuture.getTop(), progressFuture.getRight(), progressFuture.getBottom());
						progressContainer.postInvalidate();

					}
				});

			}

			@Override
			public void onFinished()
			{
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						// The listener is told before the bar is reset and the image shown.
						if (requestImageListener != null)
							requestImageListener.onFinish();

						progressContainer.setVisibility(View.INVISIBLE);

						progressedPast.layout(0, progressedPast.getTop(), 0, progressedPast.getBottom());

						progressFuture.layout(0, progressFuture.getTop(), progressContainer.getWidth(), progressFuture.getBottom());

						imageView.setVisibility(VISIBLE);
					}
				});
			}

			@Override
			public void onException()
			{
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						progressContainer.setVisibility(View.INVISIBLE);
						imageView.setImageDrawable(null);
					}
				});
			}
		});

	}

	public void free()
	{
		progressContainer.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		progressedPast.layout(0, progressedPast.getTop(), 0, progressedPast.getBottom());
		progressFuture.layout(0, progressFuture.getTop(), progressContainer.getWidth(), progressFuture.getBottom());
	}

	public boolean isRecycled()
	{
		return false;
	}

	public void setRequestImageListener(ProgressRequestImageListener listener)
	{
		requestImageListener = listener;
	}

}
