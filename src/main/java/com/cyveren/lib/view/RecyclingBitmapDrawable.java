package com.cyveren.lib.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.cyveren.lib.cache.MemoryCache;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

/**
 * It is recommended to use {@link RecyclingBitmapDrawable} when you need
 * to load bitmaps in your UI. They can take care of cache re-use and
 * ensuring bitmaps are recycled when no longer used.
 *
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	/**
	 * Global list of every instance not yet recycled, used to find bitmaps that were never
	 * displayed.
	 */
	static final String LOG_TAG = "CountingBitmapDrawable";

	private int mCacheRefCount = 0;
	private int mDisplayRefCount = 0; 
	
	/**
	 * Running sum of bitmap sizes of live instances; it rises in the constructor and falls on each
	 * recycle.
	 */
	public static long total = 0;
	
	private static ArrayList<RecyclingBitmapDrawable> drawables=new ArrayList<RecyclingBitmapDrawable>();
	
	private boolean mHasBeenDisplayed;
	
	private String urlString;
	
	/**
	 * Milliseconds an undisplayed, unreferenced drawable may live before it counts as leaked.
	 */
	private static final long EXPIRE_TIME = 5000L;
	
	private long createTime;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap,String url) {
		super(res, bitmap);
		
		this.urlString = url;
		createTime = System.currentTimeMillis();
		total += MemoryCache.getBitmapSize(this);
		drawables.add(this);
	}
	
	/**
	 * Recycles the same leaks as removeLeakedDrawables but leaves total unchanged and logs every
	 * entry.
	 */
	public static void showLeakedPics(){
		Logger.e("Show Leaked Pics： "+ drawables.size());
		long now = System.currentTimeMillis();
		for(int i=0;drawables.size()>0&&i<drawables.size();i++){
			RecyclingBitmapDrawable drawable = drawables.get(i);
			if(drawable!=null){

				if(drawable.mCacheRefCount<=0 && drawable.mDisplayRefCount<=0 &&!drawable.mHasBeenDisplayed && drawable.hasValidBitmap()){
					if(drawable.createTime+EXPIRE_TIME < now){
						Logger.e("泄露的："+drawable.urlString);
						drawable.getBitmap().recycle();
						drawables.remove(i);
						i--;
					}
				}
				Logger.e("泄露的："+drawable.urlString);
			}
		}
	}
	
	private static void removeLeakedDrawables(){
		long now = System.currentTimeMillis();
		for(int i=0;drawables.size()>0&&i<drawables.size();i++){
			RecyclingBitmapDrawable drawable = drawables.get(i);
			if(drawable!=null){
				// A bitmap that was never displayed and has no references is recycled only after
				// EXPIRE_TIME, e.g. created at 1000 ms, eligible after 6000 ms.
				if(drawable.mCacheRefCount<=0 && drawable.mDisplayRefCount<=0 &&!drawable.mHasBeenDisplayed && drawable.hasValidBitmap()){
					if(drawable.createTime+EXPIRE_TIME < now){
						total -= MemoryCache.getBitmapSize(drawable);
						drawable.getBitmap().recycle();
						drawables.remove(drawable);
						// Steps back so the element shifted into slot i is not skipped after
						// removal.
						i--;
					}
				}
			}
		}
	}
	
	/**
	 * Notifies the drawable that it's displayed state has changed.
	 *
	 * @param isDisplayed
	 */
	public void setIsDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				mDisplayRefCount++;
				mHasBeenDisplayed = true;
			} else {
				mDisplayRefCount--;
			}

			// Check to see if recycle() can be called
			checkState();
		}
	}

	/**
	 * Notifies the drawable that the cache state has changed.
	 *
	 * @param isCached
	 */
	public void setIsCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				mCacheRefCount++;
			} else {
				mCacheRefCount--;
			}

			// Check to see if recycle() can be called
			checkState();
		}
	}

	/**
	 * Recycles only after the drawable has been displayed at least once and both counts reach
	 * zero, so a fresh cached bitmap is not freed early.
	 */
	private synchronized void checkState() {
		ImageCacheProtocol.memoryCacheHasValue(this);
		// If the drawable cache and display ref counts = 0, and this drawable
		// has been displayed, then recycle
		if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed
				&& hasValidBitmap()) {
			Log.d(LOG_TAG, "No longer being used or cached so recycling. " + toString());
			drawables.remove(this);
			total -= MemoryCache.getBitmapSize(this);
			getBitmap().recycle();
			
			
		}
	}

	private synchronized boolean hasValidBitmap() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}
}
