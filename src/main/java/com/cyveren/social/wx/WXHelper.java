package com.cyveren.social.wx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * Sends links and images to the chat app, to a chat (scene 0) or to the timeline (scene 1). The
 * answer comes back through WXEntryActivity, which hands it to onResp; it reaches the listener
 * registered under the request's transaction.
 */
public class WXHelper {

	/**
	 * The SDK's error code for a request it could not send.
	 */
	private static final int ERR_SENT_FAILED = -3;

	/**
	 * Thumbnails are decoded to at most this many pixels a side, which keeps the JPEG well under
	 * the chat app's 32 KB limit.
	 */
	private static final int THUMB_SIZE = 150;

	/**
	 * Shared by every request and keyed by transaction. An entry leaves only when onResp receives
	 * its answer, so a request that is never answered keeps its listener.
	 */
	private static HashMap<String, OnRespListener> listeners = new HashMap<String, OnRespListener>();

	public interface OnRespListener {
		void onResp(int errCode, String errorMsg);
	}

	/**
	 * The chat app id from the manifest meta-data "weixin_app_id"; null when it is missing.
	 */
	public static String getAppID(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Bundle.getString gives null when the key is absent; a missing metaData bundle throws
			// and is caught below.
			return ai.metaData.getString("weixin_app_id");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return null;
	}

	/**
	 * Shares a web page link with title and description. The picture at imageUrl becomes the
	 * thumbnail when it is already in the image cache.
	 */
	public static void sendWebLinkRequest(Context context, String imageUrl, String title, String url,
			String description, int scene) {
		// A null app id is passed on to the SDK unchecked.
		IWXAPI api = WXAPIFactory.createWXAPI(context, getAppID(context));
		WXMediaMessage msg = message(context, new WXWebpageObject(url), title, description, imageUrl);
		// With no listener, the answer to this share reaches no one.
		sendReq(api, msg, scene, buildTransaction("webpage"), null);
	}

	/**
	 * Shares the picture at imageUrl with content as its text.
	 */
	public static void sendWebImage(Context context, IWXAPI api, String content, String imageUrl, int scene,
			OnRespListener listener) {
		WXImageObject image = new WXImageObject();
		image.imageUrl = imageUrl;
		// content serves as both title and description.
		sendReq(api, message(context, image, content, content, imageUrl), scene, buildTransaction("img"), listener);
	}

	/**
	 * Shares the link url with title to the timeline, with the cached picture at imageUrl as its
	 * thumbnail.
	 */
	public static void sendToPengYouQuan(Context context, String imageUrl, String title, String url, IWXAPI api,
			OnRespListener listener) {
		// Scene 1 always sends to the timeline; the title doubles as the description.
		sendReq(api, message(context, new WXWebpageObject(url), title, title, imageUrl), 1, buildTransaction("webpage"), listener);
	}

	/**
	 * A message carrying the media, with the cached picture at imageUrl as its thumbnail.
	 */
	private static WXMediaMessage message(Context context, WXMediaMessage.IMediaObject media, String title,
			String description, String imageUrl) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = media;
		msg.title = title;
		msg.description = description;
		msg.thumbData = getThumbData(context, imageUrl);
		return msg;
	}

	/**
	 * Hands the chat app's answer to the listener of its transaction, once.
	 */
	public static void onResp(String transaction, int errCode, String msg) {
		OnRespListener listener;
		synchronized (listeners) {
			// Removing under the lock means a transaction's listener runs at most once, even if
			// two answers race.
			listener = listeners.remove(transaction);
		}
		if (listener != null) {
			listener.onResp(errCode, msg);
		}
	}

	private static void sendReq(IWXAPI api, WXMediaMessage msg, int scene, String transaction, OnRespListener listener) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = msg;
		// Any scene other than 1 goes to a chat.
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		if (listener != null) {
			synchronized (listeners) {
				// Registered before sending, so an answer that arrives at once still finds it, and
				// so does the failure path below.
				listeners.put(transaction, listener);
			}
		}
		if (!api.sendReq(req)) {
			// No answer will come for a request that was not sent.
			onResp(transaction, ERR_SENT_FAILED, "分享失败");
		}
	}

	private static String buildTransaction(String type) {
		// The type plus the current milliseconds. Two requests of the same type in the same
		// millisecond share a key, and the later listener replaces the earlier.
		return type + System.currentTimeMillis();
	}

	/**
	 * A JPEG thumbnail of the cached copy of imageUrl, or null when the picture is not cached.
	 */
	private static byte[] getThumbData(Context context, String imageUrl) {
		if (Tools.isEmptyString(imageUrl)) {
			return null;
		}
		// Only a picture already in the cache is used; nothing is downloaded here.
		String path = ImageCacheProtocol.getCachePath(context, imageUrl);
		if (!new File(path).exists()) {
			return null;
		}
		Bitmap bitmap = BitmapTools.getBitmap(path, THUMB_SIZE, THUMB_SIZE);
		if (bitmap == null) {
			Logger.e("WXHelper : cannot decode " + path);
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 85 keeps the bytes small for the chat app.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		// The bitmap is not used after compressing, so its memory is freed at once.
		bitmap.recycle();
		return out.toByteArray();
	}
}
