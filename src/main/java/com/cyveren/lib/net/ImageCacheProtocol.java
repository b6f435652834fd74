/*
 * Loads an image for one URL through a memory cache, a file disk cache and an HTTP download, and
 * hands the result to Reciever callbacks on the main thread. startTrans queues a DiskCacheRunnable
 * on a one-thread DaemonPool. That runnable decodes asset or file paths, or looks in the memory
 * and disk caches. On a miss it queues an HttpGetImageRunnable on a second pool, which groups
 * receivers waiting on the same URL so only the first of them starts an ImageHttp request.
 * ImageCallback then streams the bytes to disk, decodes them, caches the bitmap and posts it to
 * every waiting receiver. The caches, both pools and the pending map are static and shared by
 * every instance.
 */
package com.cyveren.lib.net;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.cyveren.lib.cache.FileDiskCache;
import com.cyveren.lib.cache.MemoryCache;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Utils;
import com.cyveren.lib.view.RecyclingBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageCacheProtocol {

	private Param param;
	/**
	 * Thread count passed to each DaemonPool, so each pool runs one worker.
	 */
	private static final int RUNNABLE_COUNT = 1;
	/**
	 * Created lazily by startTrans and DiskCacheRunnable, and set back to null by
	 * cancelCurrentWorking so the next request builds a fresh pool.
	 */
	private static DaemonPool httpExcutorService, diskCacheExcutorService;
	private Http http;
	private Context context;
	private Handler imageviewHandler;
	private int preferesWidth, preferesHeight;

	private static MemoryCache memoryCache;

	/**
	 * Maps a URL to the receivers waiting on its download. An entry exists only while a request
	 * for that URL is in flight; its first receiver is the one that started the request.
	 */
	private static HashMap<String, ArrayList<Reciever>> penddingBitmaps = new HashMap<String, ArrayList<Reciever>>();

	private String url;

	private static FileDiskCache imgCache;

	/**
	 * The key is the MD5 hex of the URL, the same key used by the disk cache.
	 */
	public BitmapDrawable fromCache() {
		String key = encode(url);
		return memoryCache == null ? null : memoryCache.getBitmapFromMemCache(key);
	}

	public static boolean memoryCacheHasValue(BitmapDrawable bmp) {
		return memoryCache == null ? false : memoryCache.hasValue(bmp);
	}

	public static boolean inMemoryCache(String url) {
		return memoryCache == null ? false : memoryCache.has(encode(url));
	}

	public ImageCacheProtocol(Context ctx, String url, int prefreredWidth, int preferedHeight) {
		this.preferesWidth = prefreredWidth;
		this.preferesHeight = preferedHeight;
		this.context = ctx;
		this.url = url;
		// The caches are static, so only the first instance creates them and later contexts reuse
		// the first directory.
		if (imgCache == null)
			imgCache = new FileDiskCache(getDir(ctx));
		if (memoryCache == null)
			memoryCache = new MemoryCache();

		// Non-positive sizes fall back to the screen size, e.g. width 0 on a 1080x1920 display
		// gives decode bounds of 1080 by 1920.
		DisplayMetrics display = ctx.getResources().getDisplayMetrics();
		if (this.preferesWidth <= 0)
			this.preferesWidth = display.widthPixels;

		if (this.preferesHeight <= 0)
			this.preferesHeight = display.heightPixels;
		// Every result and error is posted through this handler, so Reciever callbacks run on the
		// main thread.
		imageviewHandler = new Handler(context.getMainLooper());
	}

	public ImageCacheProtocol(Context ctx, String url) {
		this(ctx, url, 0, 0);
	}

	/**
	 * The package name com.cyveren.recipe uses the shared images folder directly. Any other package
	 * gets its own subfolder under it.
	 */
	private static String getDir(Context ctx) {
		return ctx.getPackageName().equals("com.cyveren.recipe") ? Environment.getExternalStorageDirectory()
				+ "/cyveren/images/" : (Environment.getExternalStorageDirectory() + "/cyveren/images/" + ctx.getPackageName()
				+ File.separator);
	}

	/**
	 * Does nothing unless Logger.DEBUG is set; it builds the folder path from a package name
	 * string the same way getDir does.
	 */
	public static void removeAll(String ctx) {
		if (Logger.DEBUG) {
			String dir = ctx.equals("com.cyveren.recipe") ? Environment.getExternalStorageDirectory() + "/cyveren/images/"
					: (Environment.getExternalStorageDirectory() + "/cyveren/images/" + ctx + File.separator);
			FileDiskCache imgsCache = new FileDiskCache(dir);
			imgsCache.removeAll();
		}
	}

	/**
	 * Clears both the disk files and the memory cache; the disk cache is created first if no
	 * instance has done so yet.
	 */
	public static void removeAll(Context ctx) {
		if (imgCache == null)
			imgCache = new FileDiskCache(getDir(ctx));
		imgCache.removeAll();
		if (memoryCache != null)
			memoryCache.clearCache();
	}

	public static void removeAllMemoryCache() {
		if (memoryCache != null)
			memoryCache.clearCache();
	}

	/**
	 * The age threshold is passed straight to the disk cache's expiry sweep.
	 */
	public static void removeExpired(Context ctx, long expiredTime) {
		if (imgCache == null)
			imgCache = new FileDiskCache(getDir(ctx));
		imgCache.deleteAppExpired(expiredTime);
	}

	public Param getParam() {
		if (param == null)
			param = new Param();
		return param;
	}

	public void startTrans(final Reciever imgHolder) {
		startTrans(imgHolder, false);
	}

	public static String getCachePath(Context ctx, String key) {
		// getDir ends with a separator, so the hashed key lands inside the folder.
		return getDir(ctx) + encode(key);
	}

	public static boolean contains(Context ctx, String url) {
		if (imgCache == null)
			imgCache = new FileDiskCache(getDir(ctx));
		return imgCache.has(encode(url));
	}

	/**
	 * Relies on imgCache having already been created by a constructor or by one of the static
	 * methods that create it.
	 */
	public void deleteCache(String url) {
		imgCache.delete(encode(url));
	}

	public static void deleteAll() {
		imgCache.removeAll();
	}

	/**
	 * Clears the queued work and stops both pools, then nulls them so later requests start new
	 * ones. Emptying the pending map leaves any in-flight callback with no receivers to notify.
	 */
	public static void cancelCurrentWorking() {
		if (httpExcutorService != null) {
			httpExcutorService.clearTask();
			httpExcutorService.shutDown();
			httpExcutorService = null;
		}
		if (diskCacheExcutorService != null) {
			diskCacheExcutorService.clearTask();
			diskCacheExcutorService.shutDown();
			diskCacheExcutorService = null;
		}
		if (penddingBitmaps != null)
			penddingBitmaps.clear();
	}

	/**
	 * isStop is reset before the worker thread starts. notify must be called while holding the
	 * pool's monitor, hence the synchronized block around it.
	 */
	public synchronized void startTrans(final Reciever imgHolder, boolean forceRequest) {
		if (diskCacheExcutorService == null) {
			diskCacheExcutorService = new DaemonPool(RUNNABLE_COUNT);
			diskCacheExcutorService.isStop = false;
			new Thread(diskCacheExcutorService).start();
		}
		diskCacheExcutorService.addConnector(new DiskCacheRunnable(imgHolder, url, forceRequest));
		synchronized (diskCacheExcutorService) {
			diskCacheExcutorService.notify();
		}
	}

	/**
	 * Called from worker threads; the post moves delivery onto the main looper.
	 */
	private void fillImageHolder(Object imgHolder, BitmapDrawable bm) {
		imageviewHandler.post(new BitmapDisplayer(imgHolder, bm));
	}

	/**
	 * Delivers a decoded drawable to the holder, ignoring a holder that is not a Reciever.
	 */
	class BitmapDisplayer implements Runnable {
		private Object imgHolder;
		private BitmapDrawable bitmap;

		BitmapDisplayer(Object imgHolder, BitmapDrawable bm) {
			this.imgHolder = imgHolder;
			this.bitmap = bm;
		}

		@Override
		public void run() {
			Reciever re;
			if (imgHolder instanceof Reciever) {
				re = (Reciever) imgHolder;
				re.onRecieve(url, bitmap);
			}
		}
	}

	/**
	 * Reports a failed download to one waiting holder on the main thread.
	 */
	class ThrowException implements Runnable {
		private Object imgHolder;
		private Exception exception;

		ThrowException(Object bm, Exception e) {
			imgHolder = bm;
			exception = e;
		}

		@Override
		public void run() {
			Reciever re;
			if (imgHolder instanceof Reciever) {
				re = (Reciever) imgHolder;
				re.onException(url, exception);
			}
		}

	}

	/**
	 * receiving() is checked when a download finishes; if no waiting receiver returns true, the
	 * bytes are not decoded at all.
	 */
	public interface Reciever {
		boolean receiving();

		void onException(String url, Exception e);

		void onRecieve(String url, BitmapDrawable bm);

		void onProgress(String url, int progress);
	}

	private class HttpGetImageRunnable extends Connector {
		private String url;
		private boolean forceRequest;
		private Reciever imgHolder;

		public HttpGetImageRunnable(Reciever imgHolder, String url, boolean forceRequest) {
			this.forceRequest = forceRequest;
			this.url = url;
			this.imgHolder = imgHolder;
		}

		@Override
		public void process() {
			Callback callback = new ImageCallback(url, forceRequest);
			ArrayList<Reciever> objs;
			// The check and insert happen under one lock so two requests for the same URL cannot
			// both start a download. A later requester is only appended, without duplicates, and
			// is served when the first download finishes.
			synchronized (penddingBitmaps) {
				objs = penddingBitmaps.get(url);
				if (objs == null) {
					objs = new ArrayList<Reciever>();
					objs.add(imgHolder);
					penddingBitmaps.put(url, objs);
					http = new ImageHttp(callback);
					http.setPriority(-1);
					http.start();
				} else {
					if (!objs.contains(imgHolder))
						objs.add(imgHolder);
				}
			}
		}
	}

	private class DiskCacheRunnable extends Connector {
		private String url;
		private Reciever imgHolder;
		private boolean forceRequest;

		public DiskCacheRunnable(Reciever imgHolder, String url, boolean forceRequest) {
			this.forceRequest = forceRequest;
			this.url = url;
			this.imgHolder = imgHolder;
		}

		@Override
		public void process() {
			BitmapDrawable bm = null;
			if (!url.startsWith("http")) {
				Bitmap bitmap = null;
				if (url.startsWith("assets://")) {
					String filePath = url.substring("assets://".length());
					InputStream imageStream;
					try {
						AssetManager assetManager = context.getResources().getAssets();
						imageStream = assetManager.open(filePath);
						bitmap = BitmapTools.getBitmap(imageStream, preferesWidth, preferesHeight);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					bitmap = BitmapTools.getBitmap(url, preferesWidth, preferesHeight);
				}
				if (bitmap != null) {
					// Honeycomb and later get a plain BitmapDrawable; older versions wrap the
					// bitmap in RecyclingBitmapDrawable, tagged with the URL.
					if (Utils.hasHoneycomb()) {
						bm = new BitmapDrawable(context.getResources(), bitmap);
					} else {
						bm = new RecyclingBitmapDrawable(context.getResources(), bitmap, url);
					}
				}
			} else if (forceRequest == false) {
				// The memory cache is consulted only while external storage is mounted; a hit
				// returns early, so it is not added to the cache a second time.
				boolean isSDCardStatusOK = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (isSDCardStatusOK) {
					bm = fromCache();
					if (bm != null) {
						fillImageHolder(imgHolder, bm);
						return;
					}
				}

				// The decode path joins getDir, which already ends in a separator, with "/" and
				// the hash.
				if (contains(context, url)) {
					Bitmap bitmap = BitmapTools.getBitmap(getDir(context) + "/" + encode(url), preferesWidth,
							preferesHeight);
					if (bitmap != null) {
						if (Utils.hasHoneycomb()) {
							bm = new BitmapDrawable(context.getResources(), bitmap);
						} else {
							bm = new RecyclingBitmapDrawable(context.getResources(), bitmap, url);
						}
					}
				}
			}

			// Local decodes and disk hits are added to the memory cache here, before delivery.
			if (bm != null) {
				if (memoryCache != null)
					memoryCache.addBitmapToCache(encode(url), bm);
				fillImageHolder(imgHolder, bm);
			} else {
				if (httpExcutorService == null) {
					httpExcutorService = new DaemonPool(RUNNABLE_COUNT);
					httpExcutorService.isStop = false;
					new Thread(httpExcutorService).start();
				} 
				httpExcutorService.addConnector(new HttpGetImageRunnable(imgHolder, url, forceRequest));
				synchronized (httpExcutorService) {
					httpExcutorService.notify();
				}
			}
		}
	}

	private class ImageCallback extends Callback {
		private String imgUri;
		private OutputStream outputStream;
		private boolean forceRequest;
		private boolean isSDCardStatusOK;

		public ImageCallback(String url, boolean forceRequest) {
			imgUri = url;
			this.forceRequest = forceRequest;
			try {
				isSDCardStatusOK = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			} catch (Exception e) {
				isSDCardStatusOK = false;
			}
		}

		@Override
		public Context getContext() {
			return context;
		}

		/**
		 * Asks the server for any image type.
		 */
		@Override
		public Param getHeader() {
			Param p = new Param();
			p.append("Accept", "image/*");
			return p;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onConnect() {
		}

		@Override
		public void onWrite(OutputStream source) {
		}

		@Override
		public String getUrl() {
			return imgUri;
		}

		@Override
		public void onProgress(byte[] buffer, int progress) {
			try {
				// The stream opens on the first chunk. If storage is not mounted, or the disk
				// cache cannot open a stream, the bytes go to a ByteArrayOutputStream instead.
				// isSDCardStatusOK then tells onFinished which source to decode from.
				if (outputStream == null) {
					if (isSDCardStatusOK) {
						try {
							outputStream = imgCache.getOutputStream(encode(imgUri));
						} catch (Exception e) {
							isSDCardStatusOK = false;
							outputStream = new ByteArrayOutputStream();
						}
					} else
						outputStream = new ByteArrayOutputStream();
				}
				if (outputStream != null) {
					outputStream.write(buffer);
				}
			} catch (IOException e) {
				Logger.w(e);
			}
			ArrayList<Reciever> objs;
			// Only the lookup is locked; progress is reported to the list outside the lock.
			synchronized (penddingBitmaps) {
				objs = penddingBitmaps.get(imgUri);
			}
			if (objs != null) {
				for (int i = 0; i < objs.size(); i++) {
					ImageCacheProtocol.Reciever imgHolder = objs.get(i);
					if (imgHolder instanceof Reciever)
						((Reciever) imgHolder).onProgress(url, progress);
				}
			}
		}

		@Override
		public void onFinished() {
			// Closing with true keeps the written file under the hashed key; onException closes
			// with false instead.
			if (outputStream != null) {
				try {
					imgCache.close(encode(imgUri), outputStream, true);
				} catch (IOException e) {
				}
			}

			ArrayList<Reciever> objs;
			synchronized (penddingBitmaps) {
				objs = penddingBitmaps.get(imgUri);
			}

			boolean recieving = false;
			if (objs != null) {
				for (int i = 0; i < objs.size(); i++) {
					Reciever reciever = objs.get(i);
					if (reciever != null) {
						boolean r = reciever.receiving();
						if (r)
							recieving = true;
					}
				}
			}

			// When nobody is still receiving, the entry is simply dropped, so a later request
			// downloads again.
			if (recieving) {
				BitmapDrawable bm = null;
				try {
					Bitmap bitmap;
					if (isSDCardStatusOK) {
						bitmap = BitmapTools.getBitmap(getDir(context) + "/" + encode(url), preferesWidth, preferesHeight);
					} else {
						// This branch runs only when storage was unavailable, so outputStream here
						// is the in-memory buffer.
						byte[] data = ((ByteArrayOutputStream) outputStream).toByteArray();
						bitmap = BitmapTools.getBitmap(data, preferesWidth, preferesHeight);
					}
					if (bitmap != null) {
						if (Utils.hasHoneycomb()) {
							bm = new BitmapDrawable(context.getResources(), bitmap);
						} else {
							bm = new RecyclingBitmapDrawable(context.getResources(), bitmap, imgUri);
						}
						memoryCache.addBitmapToCache(encode(getUrl()), bm);
					}
				} catch (Exception e) {
					Logger.w(e);
					onException(e);
				}
				// Each waiting holder gets the same drawable. Removing the entry afterwards lets a
				// later request for this URL start a new download.
				if (bm != null) {
					for (int i = 0; i < objs.size(); i++) {
						Object imgHolder = objs.get(i);
						fillImageHolder(imgHolder, bm);
					}
					synchronized (penddingBitmaps) {
						penddingBitmaps.remove(imgUri);
					}
				} else
					throw new NullPointerException("Cannot create bitmap, uri is : " + imgUri);
			} else {
				synchronized (penddingBitmaps) {
					penddingBitmaps.remove(imgUri);
				}
			}
		}

		@Override
		public void onException(Exception e) {
			e.printStackTrace();
			if (outputStream != null) {
				try {
					imgCache.close(encode(imgUri), outputStream, false);
				} catch (IOException e1) {
				}
			}

			// remove returns the waiting list and clears the entry in one step; each holder is
			// then sent a ThrowException on the main thread.
			ArrayList<Reciever> objs = penddingBitmaps.remove(imgUri);

			if (objs != null) {
				for (int i = 0; i < objs.size(); i++) {
					Object imgHolder = objs.get(i);
					if (imgHolder instanceof Reciever)
						imageviewHandler.post(new ThrowException(imgHolder, e));
				}
			}
		}

	}

	/**
	 * Produces the lowercase 32-character MD5 hex of the UTF-8 key. If hashing throws, str keeps
	 * its initial value.
	 */
	public static String encode(String key) {
		String str = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			byte[] result = md5.digest(key.getBytes("utf-8"));

			StringBuffer buf = new StringBuffer("");

			for (int offset = 0; offset < result.length; offset++) {
				// Java bytes are signed, so negative values are shifted into 0 to 255, and a
				// single digit gets a leading zero: byte -1 becomes 255, written "ff", and byte 10
				// becomes "0a".
				int i = result[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			str = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

}
