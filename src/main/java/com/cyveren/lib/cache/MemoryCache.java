package com.cyveren.lib.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.cyveren.lib.view.RecyclingBitmapDrawable;

/**
 * Least-recently-used cache of decoded images keyed by string, sized to one eighth of the VM's
 * maximum heap. A RecyclingBitmapDrawable is told when it enters and leaves the cache, so it is
 * only recycled once it is neither cached nor displayed.
 */
public class MemoryCache {

	private LruCache<String, BitmapDrawable> mMemoryCache;

	public MemoryCache() {
		// Sizes are counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {

			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				// Runs on eviction, replacement, remove and evictAll, so the drawable is never
				// left marked as cached.
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				int size = getBitmapSize(value) / 1024;
				// At least 1, so even bitmaps under 1 KB count against the budget.
				return size == 0 ? 1 : size;
			}
		};
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setIsCached(true);
		}
		mMemoryCache.put(key, value);
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public boolean has(String key) {
		// get also marks the entry as most recently used.
		return mMemoryCache.get(key) != null;
	}

	public boolean hasValue(BitmapDrawable value) {
		// snapshot copies the whole cache, so this costs time linear in its size.
		return mMemoryCache.snapshot().containsValue(value);
	}

	/**
	 * Empties the cache; each removed RecyclingBitmapDrawable is marked as no longer cached.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Bytes held by the drawable's bitmap.
	 */
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();
		// A 100x100 ARGB_8888 bitmap has 400 bytes per row, giving 40000 bytes, which sizeOf
		// counts as 39 KB.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
