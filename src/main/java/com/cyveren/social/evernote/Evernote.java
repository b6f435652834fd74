package com.cyveren.social.evernote;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Evernote (印象笔记) account and note sharing through the Evernote SDK. startAuth shows the
 * authorize page, and isAuthcomplete() trades the user's consent for the auth token, which is kept
 * in SharePersistent. The consumer key and secret are the manifest meta-data "evernote_key" and
 * "evernote_secret".
 */
public class Evernote {

	private static final String KEY_TOKEN = "evernote_token";

	private Activity activity;

	private EvernoteSession session;

	public Evernote(Activity activity) {
		this.activity = activity;
		String key = "";
		String secret = "";
		try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			key = ai.metaData.getString("evernote_key", "");
			secret = ai.metaData.getString("evernote_secret", "");
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		session = new EvernoteSession(key, secret);
	}

	public boolean isAuth() {
		return !Tools.isEmptyString(SharePersistent.getInstance().getPerference(activity, KEY_TOKEN));
	}

	/**
	 * Forgets the account on this device only; nothing is sent to Evernote.
	 */
	public void cancelAuth() {
		SharePersistent.getInstance().deletePerference(activity, KEY_TOKEN);
	}

	/**
	 * Shows the authorize page. listener.completed() follows the user's consent; a closed page or
	 * an error gives failed().
	 */
	public void startAuth(final EvernoteRequestListener listener) {
		session.authenticate(activity, new EvernoteSession.AuthListener() {
			@Override
			public void onAuthorized() {
				listener.completed();
			}

			@Override
			public void onCancel() {
				listener.failed();
			}

			@Override
			public void onError(String message) {
				Logger.e("Evernote authorize : " + message);
				listener.failed();
			}
		});
	}

	/**
	 * Trades the consent of the finished authorize step for the auth token and saves it. Blocking,
	 * so it must run off the UI thread. False when there is nothing to trade.
	 */
	public boolean isAuthcomplete() {
		String token = session.completeAuthentication();
		if (Tools.isEmptyString(token)) {
			return false;
		}
		SharePersistent.getInstance().savePerference(activity, KEY_TOKEN, token);
		return true;
	}

	/**
	 * Saves a note with title and content (an XHTML fragment), and the picture at imagePath
	 * attached below it when the path is not empty. Without a login the authorization runs first.
	 * The note is sent on a new thread and its outcome is shown in a toast.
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
				try {
					session.createNoteStore().createNote(SharePersistent.getInstance().getPerference(activity, KEY_TOKEN),
							buildNote(imagePath, title, content));
					showToast("分享到印象笔记成功");
				} catch (Exception e) {
					Logger.w(e);
					showToast("分享到印象笔记失败");
				}
			}
		}.start();
	}

	/**
	 * The note's body in ENML: content, then the picture as an en-media element named by the MD5
	 * of its bytes.
	 */
	private static Note buildNote(String imagePath, String title, String content) throws Exception {
		Note note = new Note();
		note.setTitle(title);
		StringBuilder enml = new StringBuilder();
		enml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		enml.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
		enml.append("<en-note>").append(content);
		if (!Tools.isEmptyString(imagePath)) {
			byte[] image = readFile(imagePath);
			byte[] hash = MessageDigest.getInstance("MD5").digest(image);
			Resource resource = new Resource();
			resource.setBody(image);
			resource.setBodyHash(hash);
			resource.setMime("image/jpeg");
			note.addToResources(resource);
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			enml.append("<div><en-media type=\"image/jpeg\" hash=\"").append(hex).append("\"/></div>");
		}
		enml.append("</en-note>");
		note.setContent(enml.toString());
		return note;
	}

	private void showToast(final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Common.showToast(activity, text, Toast.LENGTH_SHORT);
			}
		});
	}

	private static byte[] readFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			byte[] data = new byte[(int) new File(path).length()];
			new DataInputStream(in).readFully(data);
			return data;
		} finally {
			in.close();
		}
	}
}
