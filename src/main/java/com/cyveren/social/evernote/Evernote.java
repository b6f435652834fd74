package com.cyveren.social.evernote;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.OAuth20Exception;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Evernote (印象笔记) account and note sharing. Authorization is OAuth 1.0a: a temporary token is
 * fetched, the user allows access on the authorize page shown in a dialog, and isAuthcomplete()
 * trades the verifier for the access token. The token and the user's NoteStore URL are kept in
 * SharePersistent. Notes are created with NoteStore.createNote in Thrift's binary protocol.
 * The consumer key and secret are read from the manifest meta-data "evernote_key" and
 * "evernote_secret".
 */
public class Evernote {

	private static final String HOST = "https://app.yinxiang.com";

	private static final String OAUTH_URL = HOST + "/oauth";

	private static final String AUTHORIZE_URL = HOST + "/OAuth.action";

	private static final String CALLBACK_URL = "http://www.recipes.example/evernote";

	private static final String KEY_TOKEN = "evernote_token";
	private static final String KEY_NOTE_STORE_URL = "evernote_note_store_url";
	private static final String KEY_EXPIRES = "evernote_expires";

	// Thrift binary protocol
	private static final int THRIFT_VERSION_1 = 0x80010000;
	private static final int THRIFT_CALL = 1;
	private static final int THRIFT_REPLY = 2;
	private static final byte TYPE_STOP = 0;
	private static final byte TYPE_I32 = 8;
	private static final byte TYPE_STRING = 11;
	private static final byte TYPE_STRUCT = 12;
	private static final byte TYPE_LIST = 15;

	private static final SecureRandom RANDOM = new SecureRandom();

	private Activity activity;

	private String consumerKey = "";

	private String consumerSecret = "";

	private String requestToken;

	private String requestTokenSecret;

	private String verifier;

	public Evernote(Activity activity) {
		this.activity = activity;
		try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			consumerKey = ai.metaData.getString("evernote_key", "");
			consumerSecret = ai.metaData.getString("evernote_secret", "");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
	}

	/**
	 * True while an access token is saved and its expiry time (0 for none) has not passed.
	 */
	public boolean isAuth() {
		String token = SharePersistent.getInstance().getPerference(activity, KEY_TOKEN);
		if (Tools.isEmptyString(token)) {
			return false;
		}
		String expires = SharePersistent.getInstance().getPerference(activity, KEY_EXPIRES);
		return Tools.isEmptyString(expires) || Long.parseLong(expires) == 0
				|| Long.parseLong(expires) > System.currentTimeMillis();
	}

	/**
	 * Forgets the account on this device only; nothing is sent to Evernote.
	 */
	public void cancelAuth() {
		SharePersistent.getInstance().deletePerference(activity, KEY_TOKEN);
		SharePersistent.getInstance().deletePerference(activity, KEY_NOTE_STORE_URL);
		SharePersistent.getInstance().deletePerference(activity, KEY_EXPIRES);
		requestToken = null;
		requestTokenSecret = null;
		verifier = null;
	}

	/**
	 * Fetches a temporary token on a new thread, then shows the authorize page. listener.completed()
	 * follows the user's consent; a failed request, a refusal or a closed page gives failed().
	 */
	public void startAuth(final EvernoteRequestListener listener) {
		requestToken = null;
		requestTokenSecret = null;
		verifier = null;
		new Thread() {
			@Override
			public void run() {
				try {
					Param params = getOAuthParam(null);
					params.append("oauth_callback", CALLBACK_URL);
					String result = Utils.openUrl(OAUTH_URL, "GET", params);
					Logger.e("Evernote request token : " + result);
					Bundle values = Utils.decodeUrl(result);
					if (Tools.isEmptyString(values.getString("oauth_token"))) {
						listener.failed();
						return;
					}
					requestToken = values.getString("oauth_token");
					requestTokenSecret = values.getString("oauth_token_secret");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAuthorizePage(AUTHORIZE_URL + "?oauth_token=" + requestToken, listener);
						}
					});
				} catch (OAuth20Exception e) {
					Logger.w(e);
					listener.failed();
				}
			}
		}.start();
	}

	/**
	 * Trades the verifier of the finished authorize step for the access token and saves it.
	 * Blocking, so it must run off the UI thread. False when there is nothing to trade or the
	 * exchange fails.
	 */
	public boolean isAuthcomplete() {
		if (requestToken == null || verifier == null) {
			return false;
		}
		try {
			Param params = getOAuthParam(requestTokenSecret);
			params.append("oauth_token", requestToken);
			params.append("oauth_verifier", verifier);
			String result = Utils.openUrl(OAUTH_URL, "GET", params);
			Logger.e("Evernote access token : " + result);
			Bundle values = Utils.decodeUrl(result);
			String token = values.getString("oauth_token");
			String noteStoreUrl = values.getString("edam_noteStoreUrl");
			if (Tools.isEmptyString(token) || Tools.isEmptyString(noteStoreUrl)) {
				return false;
			}
			SharePersistent.getInstance().savePerference(activity, KEY_TOKEN, token);
			SharePersistent.getInstance().savePerference(activity, KEY_NOTE_STORE_URL, noteStoreUrl);
			SharePersistent.getInstance().savePerference(activity, KEY_EXPIRES, values.getString("edam_expires"));
			requestToken = null;
			requestTokenSecret = null;
			verifier = null;
			return true;
		} catch (OAuth20Exception e) {
			Logger.w(e);
			return false;
		}
	}

	/**
	 * Saves a note with title and content (an XHTML fragment), and the picture at imagePath
	 * attached below it when the path is not empty. Without a login the authorization runs first.
	 * The work is done on a new thread and its outcome is shown in a toast.
	 */
	public void shareRecipeNote(final String imagePath, final String title, final String content) {
		if (isAuth()) {
			postNote(imagePath, title, content);
		} else {
			startAuth(new EvernoteRequestListener() {
				@Override
				public void completed() {
					new Thread() {
						@Override
						public void run() {
							if (isAuthcomplete()) {
								postNote(imagePath, title, content);
							} else {
								showToast("印象笔记授权失败");
							}
						}
					}.start();
				}

				@Override
				public void failed() {
					showToast("印象笔记授权失败");
				}
			});
		}
	}

	private void postNote(final String imagePath, final String title, final String content) {
		showToast("正在分享到印象笔记");
		new Thread() {
			@Override
			public void run() {
				if (createNote(imagePath, title, content)) {
					showToast("分享到印象笔记成功");
				} else {
					showToast("分享到印象笔记失败");
				}
			}
		}.start();
	}

	private void showToast(final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Common.showToast(activity, text, 0);
			}
		});
	}

	/**
	 * The OAuth values every request to OAUTH_URL carries, signed with PLAINTEXT:
	 * "consumerSecret&tokenSecret", the token secret being empty before a temporary token exists.
	 */
	private Param getOAuthParam(String tokenSecret) {
		Param params = new Param();
		params.append("oauth_consumer_key", consumerKey);
		params.append("oauth_signature", consumerSecret + "&" + (tokenSecret == null ? "" : tokenSecret));
		params.append("oauth_signature_method", "PLAINTEXT");
		params.append("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.append("oauth_nonce", String.valueOf(Math.abs(RANDOM.nextLong())));
		params.append("oauth_version", "1.0");
		return params;
	}

	/**
	 * The authorize page in a full-screen dialog. Evernote sends the browser to CALLBACK_URL with
	 * oauth_verifier when the user allows access, and without it when the user declines.
	 */
	private void showAuthorizePage(String url, final EvernoteRequestListener listener) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar);
		final boolean[] handled = new boolean[1];
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					onCallback(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(CALLBACK_URL)) {
					view.stopLoading();
					onCallback(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}

			private void onCallback(String url) {
				if (handled[0]) {
					return;
				}
				handled[0] = true;
				dialog.dismiss();
				verifier = Utils.parseUrl(url).getString("oauth_verifier");
				if (Tools.isEmptyString(verifier)) {
					listener.failed();
				} else {
					listener.completed();
				}
			}
		});
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (!handled[0]) {
					handled[0] = true;
					listener.failed();
				}
			}
		});
		webView.loadUrl(url);
		dialog.show();
	}

	/**
	 * Calls NoteStore.createNote on the saved NoteStore URL. True when the reply carries the new
	 * note; an exception reply, an HTTP error or a failed connection gives false.
	 */
	private boolean createNote(String imagePath, String title, String content) {
		String token = SharePersistent.getInstance().getPerference(activity, KEY_TOKEN);
		String noteStoreUrl = SharePersistent.getInstance().getPerference(activity, KEY_NOTE_STORE_URL);
		HttpURLConnection conn = null;
		try {
			byte[] image = null;
			byte[] imageHash = null;
			if (!Tools.isEmptyString(imagePath)) {
				image = readFile(imagePath);
				imageHash = MessageDigest.getInstance("MD5").digest(image);
			}
			byte[] body = buildCreateNoteCall(token, title, buildEnml(content, imageHash), image, imageHash);

			conn = (HttpURLConnection) new URL(noteStoreUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-thrift");
			conn.setRequestProperty("Accept", "application/x-thrift");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.e("Evernote createNote : " + responseCode + " " + conn.getResponseMessage());
				return false;
			}
			InputStream in = conn.getInputStream();
			try {
				return readCreateNoteReply(new DataInputStream(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logger.w(e);
			return false;
		} catch (NoSuchAlgorithmException e) {
			Logger.w(e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The note body in ENML: content, then the picture as an en-media element named by the MD5
	 * of its bytes.
	 */
	private static String buildEnml(String content, byte[] imageHash) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
		sb.append("<en-note>");
		sb.append(content);
		if (imageHash != null) {
			sb.append("<div><en-media type=\"image/jpeg\" hash=\"").append(toHex(imageHash)).append("\"/></div>");
		}
		sb.append("</en-note>");
		return sb.toString();
	}

	/**
	 * createNote(1: string authenticationToken, 2: Note note) as a Thrift binary CALL message.
	 * The note sets title (2), content (3) and, with a picture, resources (13) holding one
	 * Resource with data (3: Data with bodyHash 1, size 2, body 3) and mime (4).
	 */
	private static byte[] buildCreateNoteCall(String authToken, String title, String enml, byte[] image,
			byte[] imageHash) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(THRIFT_VERSION_1 | THRIFT_CALL);
		writeString(out, "createNote");
		out.writeInt(1);

		writeFieldBegin(out, TYPE_STRING, 1);
		writeString(out, authToken);
		writeFieldBegin(out, TYPE_STRUCT, 2);
		writeFieldBegin(out, TYPE_STRING, 2);
		writeString(out, title);
		writeFieldBegin(out, TYPE_STRING, 3);
		writeString(out, enml);
		if (image != null) {
			writeFieldBegin(out, TYPE_LIST, 13);
			out.writeByte(TYPE_STRUCT);
			out.writeInt(1);
			writeFieldBegin(out, TYPE_STRUCT, 3);
			writeFieldBegin(out, TYPE_STRING, 1);
			writeBinary(out, imageHash);
			writeFieldBegin(out, TYPE_I32, 2);
			out.writeInt(image.length);
			writeFieldBegin(out, TYPE_STRING, 3);
			writeBinary(out, image);
			out.writeByte(TYPE_STOP);
			writeFieldBegin(out, TYPE_STRING, 4);
			writeString(out, "image/jpeg");
			out.writeByte(TYPE_STOP);
		}
		out.writeByte(TYPE_STOP);
		out.writeByte(TYPE_STOP);
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * A REPLY whose result struct starts with field 0 (the created Note) is a success; field 1, 2
	 * or 3 is one of the EDAM exceptions, and an EXCEPTION message is a protocol error.
	 */
	private static boolean readCreateNoteReply(DataInputStream in) throws IOException {
		int version = in.readInt();
		if ((version & 0xffff0000) != THRIFT_VERSION_1) {
			Logger.e("Evernote createNote : bad reply version " + Integer.toHexString(version));
			return false;
		}
		int nameLength = in.readInt();
		in.skipBytes(nameLength);
		in.readInt();
		if ((version & 0xff) != THRIFT_REPLY) {
			Logger.e("Evernote createNote : exception reply");
			return false;
		}
		byte fieldType = in.readByte();
		if (fieldType == TYPE_STOP) {
			return false;
		}
		short fieldId = in.readShort();
		if (fieldId != 0) {
			Logger.e("Evernote createNote : EDAM exception, result field " + fieldId);
			return false;
		}
		return true;
	}

	private static void writeFieldBegin(DataOutputStream out, byte type, int id) throws IOException {
		out.writeByte(type);
		out.writeShort(id);
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		writeBinary(out, value.getBytes("UTF-8"));
	}

	private static void writeBinary(DataOutputStream out, byte[] value) throws IOException {
		out.writeInt(value.length);
		out.write(value);
	}

	private static byte[] readFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int readLen = in.read(buffer);
			while (readLen != -1) {
				out.write(buffer, 0, readLen);
				readLen = in.read(buffer);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(b));
		}
		return sb.toString();
	}
}
