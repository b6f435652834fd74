/*
 * Wraps the Sina Weibo SDK. setConfig loads the consumer key and secret from manifest meta-data
 * into one shared Weibo instance. reqAccessToken runs the OAuth dialog and saves the resulting
 * token through SinaWeibo, and the posting and lookup methods send asynchronous API requests
 * through AsyncWeiboRunner. Several public calls first check SinaWeibo.isTokenCorrect; when that
 * fails they authorize and then repeat the request from the RequestTokenListener callback. Results
 * reach callers through listener callbacks rather than return values, and setConfig should run
 * first because reqAccessToken reuses the static keys it fills.
 */
package com.cyveren.social.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.AsyncWeiboRunner.RequestListener;
import com.weibo.net.DialogError;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Token;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;

import org.json.JSONObject;

public class WeiboHelper {
	public static final String WEIBO_OAUTH_CALLBACK_KEY = "weibo_callback";
	public static final String WEIBO_CAR_ACTIVITY_KEY = "weibo_car_activity";

	/**
	 * Filled by setConfig and applied to weibo again by reqAccessToken; until setConfig succeeds,
	 * both keep their initial values.
	 */
	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";

	/**
	 * One Weibo instance shared by every request here; it holds the consumer config and supplies
	 * the token that getWeiboParameters reads.
	 */
	private static Weibo weibo = Weibo.getInstance();

	public static void setConfig(Context context) {
		try {
			// If the manifest has no meta-data, metaData is null and the NullPointerException
			// caught below is swallowed, leaving the keys unchanged and the SDK unconfigured.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			// Concatenating with "" turns a missing entry into the text "null" rather than a null
			// reference; the secret gets no such treatment.
			CONSUMER_KEY = "" + bundle.getString("sina_weibo_key");
			CONSUMER_SECRET = bundle.getString("sina_weibo_secret");
			Logger.e("-------WeiboHelper-------CONSUMER_KEY : " + CONSUMER_KEY);

			weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);

			// Selects the OAuth2 access-token header as the authorization scheme that Utility uses
			// for requests.
			Utility.setAuthorization(new Oauth2AccessTokenHeader());

		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}

	}

	/**
	 * Base parameters for authenticated calls: the app key as source plus the shared instance's
	 * token, to which callers add their own fields. It dereferences weibo.getAccessToken(), so a
	 * token must already be set on weibo.
	 */
	public static WeiboParameters getWeiboParameters() {
		WeiboParameters weiboParameters = new WeiboParameters();
		weiboParameters.add("source", Weibo.getAppKey());
		weiboParameters.add("access_token", weibo.getAccessToken().getToken());
		return weiboParameters;
	}

	/**
	 * Shows the authorization dialog on the given Activity; on success it saves the token before
	 * notifying callBack. The consumer config is applied on every call so it matches the current
	 * static keys.
	 */
	public static void reqAccessToken(final Activity context, final RequestTokenListener callBack) {
		weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
		weibo.setRedirectUrl("http://www.recipes.example");

		weibo.authorize(context, new WeiboDialogListener() {
			@Override
			public void onWeiboException(WeiboException error) {
				callBack.onFailed();
			}

			@Override
			public void onError(DialogError error) {
				callBack.onFailed();
			}

			@Override
			public void onComplete(Bundle values) {

				// Runs before the new token is passed to SinaWeibo.setToken, so its parameters use
				// whatever token weibo holds at this moment; its outcome is ignored.
				followCyveren(context);

				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				Token accessToken = new Token();
				accessToken.setToken(token);
				accessToken.setExpiresTime(expires_in);
				SinaWeibo.setToken(accessToken);
				SinaWeibo.userId = values.getString("uid");
				// Token, expiry and uid are saved together so that later isTokenCorrect checks and
				// uid-based lookups can use them.
				SinaWeibo.saveToken(context);

				callBack.onCompleted();
			}

			// Cancelling notifies callBack of nothing, so a caller waiting for onCompleted or
			// onFailed receives no callback.
			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Sends a friendships/create POST for a fixed uid and screen name with the current token;
	 * every callback is empty, so success and failure are both silent.
	 */
	public static void followCyveren(final Context context) {
		String url = "https://api.weibo.com/2/friendships/create.json";
		WeiboParameters weiboParameters = getWeiboParameters();
		weiboParameters.add("uid", "1647910344");
		weiboParameters.add("screen_name", "美食示例");
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, weiboParameters, "POST", new RequestListener() {
			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}

			@Override
			public void onComplete(String response) {
			}
		});
	}

	/**
	 * Builds a picture upload with status text. Like update and upload_url_text, it returns rlt
	 * unchanged, while the server reply goes to listener.
	 */
	private static String upload(Context context, Weibo weibo, String source, String file, String status, RequestListener listener) throws WeiboException {

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("pic", file);
		bundle.add("status", status);

		String rlt = "";
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, bundle, "POST", listener);
		return rlt;
	}

	/**
	 * Posts plain status text; the method returns the unchanged rlt, and the reply arrives through
	 * listener.
	 */
	private static String update(Context context, Weibo weibo, String source, String status, RequestListener listener) throws WeiboException {

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("status", status);

		String rlt = "";
		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, bundle, "POST", listener);

		return rlt;
	}

	/**
	 * Posts status text with a picture given by address: the file argument is sent as the url
	 * parameter, not uploaded as bytes.
	 */
	private static String upload_url_text(Context context, Weibo weibo, String source, String file, String status, RequestListener listener)
			throws WeiboException {

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("status", status);
		bundle.add("url", file);

		String rlt = "";
		String url = Weibo.SERVER + "statuses/upload_url_text.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, url, bundle, "POST", listener);

		return rlt;
	}

	/**
	 * Makes the same choice between posting paths as updateStatus, but shows no toast and never
	 * authorizes: if isTokenCorrect fails, nothing is sent and listener is not called.
	 */
	public static void silenceUpdateStatus(final Activity context, final String msg, final String picPath, final RequestListener listener) {
		if (SinaWeibo.isTokenCorrect(context)) {
			// 有图片
			if (picPath != null && picPath.length() > 0) {
				// A non-empty picPath selects upload_url_text; a null or zero-length picPath falls
				// through to a text-only update of msg.
				try {
					upload_url_text(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					// Failures while building the request go to the same listener.onError as
					// server errors.
					listener.onError(e);
				}
			} else {
				try {
					update(context, weibo, Weibo.getAppKey(), msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					listener.onError(e);
				}
			}
		}

	}

	public static void updateStatus(final Activity context, final String msg, final String picPath, final RequestListener listener) {
		if (SinaWeibo.isTokenCorrect(context)) {
			// runOnUiThread puts the toast on the main thread whichever thread calls updateStatus.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Common.showToast(context, "正在分享到新浪微博", Toast.LENGTH_SHORT);
				}
			});
			// 有图片
			if (picPath != null && picPath.length() > 0) {
				try {
					upload_url_text(context, weibo, Weibo.getAppKey(), picPath, msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					listener.onError(e);
				}
			} else {
				try {
					update(context, weibo, Weibo.getAppKey(), msg, listener);
				} catch (WeiboException e) {
					Logger.w(e);
					listener.onError(e);
				}
			}
		} else {
			// Without a valid token, authorize first and then re-enter updateStatus with the same
			// arguments; the retry checks isTokenCorrect again against the newly saved token.
			reqAccessToken(context, new RequestTokenListener() {
				@Override
				public void onCompleted() {
					updateStatus(context, msg, picPath, listener);
				}

				@Override
				public void onFailed() {
					// An authorization failure reaches the caller as a WeiboException through
					// listener.onError.
					listener.onError(new WeiboException("授权失败"));
				}
			});
		}

	}

	/**
	 * Fetches a profile from users/show, caches the name, gender and location in SinaWeibo, then
	 * passes the raw JSON to listener.
	 */
	public static void getUserInfo(final Activity context, String userid, final RequestUserInfoListener listener) {
		final RequestListener requestListener = new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				listener.onFailed();
			}

			@Override
			public void onError(WeiboException e) {
				listener.onFailed();
			}

			@Override
			public void onComplete(String response) {

				// 将 response 转换成 msg
				try {
					JSONObject json = new JSONObject(response);
					UserMessage u = (UserMessage) ReflectionFactory.create(json, UserMessage.class);

					SinaWeibo.userNick = u.name;
					// Gender "f" maps to "0" and any other value to "1". A missing gender throws
					// here and the catch absorbs it, which skips saveToken even though userNick is
					// already assigned.
					SinaWeibo.gender = u.gender.equals("f") ? "0" : "1";
					SinaWeibo.location = u.location;
					SinaWeibo.saveToken(context);

				} catch (Exception e) {

				}

				// Called whether or not parsing succeeded, so a successful request always delivers
				// the raw response.
				listener.onCompleted(response);

			}
		};

		if (SinaWeibo.isTokenCorrect(context)) {
			WeiboParameters weiboParameters = getWeiboParameters();
			weiboParameters.add("uid", userid);
			AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
			weiboRunner.request(context, "https://api.weibo.com/2/users/show.json", weiboParameters, "GET", requestListener);
		} else {
			reqAccessToken(context, new RequestTokenListener() {
				@Override
				public void onFailed() {
					listener.onFailed();
				}

				@Override
				public void onCompleted() {

					WeiboParameters weiboParameters = getWeiboParameters();
					// After a fresh authorization the userid argument is not used; the uid saved
					// from the dialog result is queried instead.
					weiboParameters.add("uid", SinaWeibo.userId);
					AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
					weiboRunner.request(context, "https://api.weibo.com/2/users/show.json", weiboParameters, "GET", requestListener);

				}
			});
		}
	}

	public static void getFriendsIds(final Activity context, String userid, final RequestListener listener) {
		if (SinaWeibo.isTokenCorrect(context)) {
			WeiboParameters weiboParameters = getWeiboParameters();
			weiboParameters.add("uid", userid);
			AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
			weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends/ids.json", weiboParameters, "GET", listener);
		} else {
			reqAccessToken(context, new RequestTokenListener() {
				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}

				@Override
				public void onCompleted() {

					WeiboParameters weiboParameters = getWeiboParameters();
					// As in getUserInfo, the authorized user's uid replaces userid on this path.
					weiboParameters.add("uid", SinaWeibo.userId);
					AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
					weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends/ids.json", weiboParameters, "GET", listener);

				}
			});
		}
	}

	public static void getFriends(final Activity context, String userid, final RequestListener listener) {
		if (SinaWeibo.isTokenCorrect(context)) {
			WeiboParameters weiboParameters = getWeiboParameters();
			weiboParameters.add("uid", userid);
			// count is sent as 200 on both the direct path and the post-authorization path.
			weiboParameters.add("count", "200");
			AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
			weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends.json", weiboParameters, "GET", listener);
		} else {
			reqAccessToken(context, new RequestTokenListener() {
				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}

				@Override
				public void onCompleted() {

					WeiboParameters weiboParameters = getWeiboParameters();
					weiboParameters.add("uid", SinaWeibo.userId);
					weiboParameters.add("count", "200");
					AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
					weiboRunner.request(context, "https://api.weibo.com/2/friendships/friends.json", weiboParameters, "GET", listener);

				}
			});
		}
	}

	/**
	 * Queries the account email endpoint without any token check; the response is only logged and
	 * errors are only printed, so the caller gets nothing back.
	 */
	public static void getUserAccount(final Activity context) {
		WeiboParameters weiboParameters = getWeiboParameters();
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(context, "https://api.weibo.com/2/account/profile/email.json", weiboParameters, "GET", new RequestListener() {
			@Override
			public void onComplete(String response) {
				Logger.e("response : " + response);
			}

			@Override
			public void onIOException(IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onError(WeiboException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Completion signal for reqAccessToken: onCompleted fires after the token is saved and
	 * onFailed on an SDK or dialog error; a cancelled dialog triggers neither.
	 */
	public interface RequestTokenListener {
		public void onCompleted();

		public void onFailed();
	}

	/**
	 * onCompleted carries the raw users/show JSON text, parsed or not.
	 */
	public interface RequestUserInfoListener {
		public void onCompleted(String response);

		public void onFailed();
	}

	/**
	 * Posts msg as a status. The toast appears before the token check, so a round of authorization
	 * shows it again when invite re-enters itself.
	 */
	public static void invite(final Activity context, final String msg, final RequestListener listener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "正在发送邀请", Toast.LENGTH_SHORT).show();
			}
		});
		if (SinaWeibo.isTokenCorrect(context)) {
			try {
				update(context, weibo, Weibo.getAppKey(), msg, listener);
			} catch (WeiboException e) {
				// On this path a WeiboException is only logged, and listener is not told.
				Logger.w(e);
			}
		} else {
			reqAccessToken(context, new RequestTokenListener() {
				@Override
				public void onCompleted() {
					invite(context, msg, listener);
				}

				@Override
				public void onFailed() {
					listener.onError(new WeiboException("授权失败"));
				}
			});
		}

	}

}
