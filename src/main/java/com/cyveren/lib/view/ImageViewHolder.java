package com.cyveren.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is an image view holder for caches images from network.
 * 
 * @see ImageCacheProtocol
 * 
 */
@SuppressLint("UseSparseArrays")
public class ImageViewHolder {
	/**
	 * Holds the url of the most recent request that passed the empty and null checks, whether or
	 * not it loaded.
	 */
	public String url ;
	/**
	 * Keyed by the view's hashCode, so a second view with an equal hash is not tracked; weak
	 * values let views be collected.
	 */
	private HashMap<Integer, WeakReference<ImageView>> imageViewHashMap;

	protected Context context;

	public ImageViewHolder(Context context) {
		this.context = context;

		imageViewHashMap = new HashMap<Integer, WeakReference<ImageView>>();
	}

	/**
	 * Only tracked views are cleared by free(); views served straight from cache are never added.
	 */
	private void addImageViewReference(ImageView imageView) {
		if (!imageViewHashMap.containsKey(imageView.hashCode())) {
			imageViewHashMap.put(imageView.hashCode(), new WeakReference<ImageView>(imageView));
		}
	}

	/**
	 * request image from cache or network
	 * 
	 * @param imageView
	 *            show image into it.
	 * @param loadingResId
	 *            resource id for loading identity
	 * @param url
	 *            Image url
	 * @param preferedWidth
	 *            Desired image width
	 */
	public void request(ImageView imageView, int loadingResId, String url, int preferedWidth) {
		this.request(imageView, loadingResId, url, preferedWidth, false,null);
	}

	/**
	 * request image from cache or network
	 * 
	 * @param imageView
	 *            show image into it.
	 * @param loadingResId
	 *            resource id for loading identity
	 * @param url
	 *            Image url
	 */
	public void request(ImageView imageView, int loadingResId, String url) {
		this.request(imageView, loadingResId, url, -1, false,null);
	}

	/**
	 * request image from cache or network
	 * 
	 * @param imageView
	 *            show image into it.
	 * @param loadingResId
	 *            resource id for loading identity
	 * @param url
	 *            Image url
	 * 
	 * @param preferedWidth
	 *            Desired image width
	 * @param forceDownload
	 *            skip the cache and force download.
	 */
	public void request(ImageView imageView, int loadingResId, String url, int preferedWidth, boolean forceDownload) {
		this.request(imageView, loadingResId, url, preferedWidth, forceDownload,null);
	}

	/**
	 * request image from cache or network
	 * 
	 * @param imageView
	 *            show image into it.
	 * @param loadingResId
	 *            resource id for loading identity
	 * @param url
	 *            Image url
	 * 
	 * @param preferedWidth
	 *            Desired image width
	 * @param forceDownload
	 *            skip the cache and force download.
	 * @param listener
	 *            notified of progress, completion and failure.
	 */
	public void request(ImageView imageView, int loadingResId, String url, int preferedWidth, boolean forceDownload,ImageDownloadListener listener) {
		// An empty url or null view does nothing, and the listener is not called.
		if (Tools.isEmptyString(url) || imageView == null)
			return;
		
		this.url = url;
		
		Logger.d("ImageViewHolder Request : " + url);

		// The same value is passed for both dimensions; -1 from the shorter overloads means no
		// preferred size.
		ImageCacheProtocol pro = new ImageCacheProtocol(context, url, preferedWidth, preferedWidth);

		// A cache hit shows the image at once, calls onFinished and skips the loading drawable and
		// download.
		if (!forceDownload) {
			BitmapDrawable cache = pro.fromCache();
			if (cache != null) {
				imageView.setImageDrawable(cache);

				if (listener!=null)
					listener.onFinished();
				return;
			}
		}

		// Registered before the placeholder is set so free() can clear it if the download never
		// returns.
		addImageViewReference(imageView);

		Bitmap loadingBmp = BitmapFactory.decodeResource(context.getResources(), loadingResId);
		
		// The placeholder doubles as the receiver, so a later request on the same view replaces it
		// and stale results are dropped.
		DownloadDrawable drawable = new DownloadDrawable(context.getResources(), loadingBmp, imageView, url);
		if (listener!=null)
			drawable.listener=listener;
		
		imageView.setImageDrawable(drawable);

		pro.startTrans(drawable, forceDownload);
	}

	/**
	 * Receiver that shows the loading bitmap and writes the result only while it is still the
	 * view's current drawable.
	 */
	private static class DownloadDrawable extends BitmapDrawable implements ImageCacheProtocol.Reciever {
		private WeakReference<ImageView> imageViewReference;
		private String url;
		private int progress;
		
		private ImageDownloadListener listener;
		
		public DownloadDrawable(Resources res, Bitmap bm, ImageView image, String url) {
			super(res, bm);
			imageViewReference = new WeakReference<ImageView>(image);
			this.url = url;
		}

		@Override
		public boolean receiving() {
			final ImageView imgView = imageViewReference.get();
			if (imgView != null) {
				final Drawable drawable = imgView.getDrawable();
				if (drawable instanceof DownloadDrawable) {
					final DownloadDrawable asyncDrawable = (DownloadDrawable) drawable;
					if (asyncDrawable == this) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public void onProgress(String url, int progress) {
			this.progress = progress;
			final ImageView imgView = imageViewReference.get();
			if (imgView != null) {
				if (receiving()&&listener != null)
					listener.onProgress(progress);
			}
			
		}

		@Override
		public void onRecieve(String url, BitmapDrawable bitmap) {
			final ImageView imgView = imageViewReference.get();
			if (imgView != null) {
				if (receiving()) {
					imgView.setImageDrawable(bitmap);
					if (listener != null)
						listener.onFinished();
				}
			}
		}

		@Override
		public void onException(String url, Exception e) {
			if (listener != null)
				listener.onException();
		}
	}

	/**
	 * Call this method when Activity is finishing, to release resources.
	 */
	public void free() {
		Set<Map.Entry<Integer, WeakReference<ImageView>>> keys = imageViewHashMap.entrySet();
		for (Map.Entry<Integer, WeakReference<ImageView>> entry : keys) {
			ImageView imageView = entry.getValue().get();
			if (imageView != null) {
				imageView.setImageDrawable(null);
			}
		}

		imageViewHashMap.clear();
	}

	public void update(String url, BitmapDrawable drwable) {
		
	}

	public void onException(String url, Exception e) {
		
	}
	
	public interface ImageDownloadListener{
		abstract void onProgress(int progress);
		
		abstract void onFinished();
		
		abstract void onException();
	}
}
