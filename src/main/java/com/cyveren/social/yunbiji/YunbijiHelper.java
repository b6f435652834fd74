/*
 * Shares content to a note service through an OAuth request-token, authorize and access-token
 * flow. upload either posts the note at once with the saved access token, or first calls
 * getRequestToken, which calls authorize; a redirect then opens WebViewActivity, and a later
 * getAccessToken call with the verifier saves the token pair and resumes through the stored
 * listener. Each request runs on Http with either OAuthHttpCallBack (a signed form-encoded POST)
 * or UplpadCallback (the note form). Both buffer the body and pass a parsed Response to an
 * OAuthResultListener. One shared instance keeps the tokens and listener between these steps, so
 * the calls must come in that order.
 */
package com.cyveren.social.yunbiji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.WebViewActivity;
import com.cyveren.lib.net.Callback;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.Http;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.UploadFileCallback;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class YunbijiHelper {
	/**
	 * Evaluated once when the class loads, so every URL below is fixed to the host read at that
	 * moment from App.app.
	 */
	static String HOST = host(App.app);
	static String ACCESS_TOKEN_URL = HOST + "/oauth/access_token";
	static String REQUEST_TOKEN_URL = HOST + "/oauth/request_token";
	static String CREATE_NOTE = HOST + "/yws/open/note/create.json";
	static String AUTHORIZE_URL = HOST + "/oauth/authorize";
	static String LIST_NOTES_URL = HOST + "/yws/open/notebook/all.json";

	/**
	 * Sent as the source header, and used with the secret to sign every request's Authorization
	 * header.
	 */
	static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/** The service's address: the manifest's YUNBIJI_HOST meta-data. */
	private static String host(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("YUNBIJI_HOST");
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown unchecked because host runs inside a static field initializer, which cannot
			// throw a checked exception.
			throw new IllegalStateException(e);
		}
	}
	/**
	 * A non-null value means authorized. It is loaded from preferences at construction, set by
	 * getAccessToken and cleared by deleteToken.
	 */
	private AccessToken accessToken;
	/**
	 * Set when getRequestToken's response parses; authorize and getAccessToken both sign with it.
	 */
	private RequestToken requestToken;
	/**
	 * The listener given to getRequestToken. Every later step of the flow reports to this field
	 * rather than to its own argument.
	 */
	private ShareListener listener;
	private YunbijiHelper(Context context){
		this.context = context;
		// The secret is read too, but only a non-empty token decides whether a saved session is
		// restored.
		String token =SharePersistent.getInstance().getPerference(context, "yunbiji_token");
		String tokenSecret = SharePersistent.getInstance().getPerference(context, "yunbiji_token_secret");
		if(!Tools.isEmptyString(token)){
			this.accessToken = new AccessToken(token, tokenSecret);
		}
	}
	private static YunbijiHelper instance;
	private Context context;
	/**
	 * Creates the instance lazily on first use; the context from that first call is kept, and
	 * later context arguments are ignored.
	 */
	public static YunbijiHelper getInstance(Context context){
		if(instance == null)
			instance = new YunbijiHelper(context);
		return instance;
	}
	/**
	 * 云笔记是否已授权
	 * 
	 * @return
	 */
	public boolean isSessionKeyValid() {
		// Only checks that a token is present; nothing asks the server whether it is still
		// accepted.
		return this.accessToken != null;
	}

	/**
	 * 删除授权信息
	 * 
	 */
	public void deleteToken() {
		// Removes both stored keys and the in-memory state, so the next upload starts the
		// request-token flow again.
		SharePersistent.getInstance().deletePerference(context, "yunbiji_token");
		SharePersistent.getInstance().deletePerference(context, "yunbiji_token_secret");
		this.accessToken = null;
		this.requestToken = null;
		this.listener = null;
	}
	/**
	 * 分享内容到云笔记
	 * 
	 * @param title
	 * @param author
	 * @param url
	 * @param content
	 * @param shareListener
	 */
	public void upload(final String title, final String author,final String url, final String content,
			final ShareListener shareListener) {
		// With no access token, the note's fields wait in this closure. The wrapper becomes
		// this.listener, and when getAccessToken later succeeds, its onSuccess creates the note.
		if (this.accessToken == null) {
			getRequestToken(new ShareListener() {
				@Override
				public void onSuccess() {
					createNote(title, author,url, content, shareListener);
				}

				@Override
				public void onFailed() {
					if (shareListener != null) {
						shareListener.onFailed();
					}
				}
			});
		} else {
			createNote(title, author,url, content, shareListener);
		}
	}
	/**
	 * Describes one signed form POST for Http: it supplies the URL, headers and body, collects
	 * response bytes in onProgress and parses them into a Response in onFinished for the listener.
	 */
	static class OAuthHttpCallBack extends Callback {
		private OAuthResultListener mResponseCallBack;
		private Context mContext;
		private Param mParam;
		private String mUrl;
		private PostParameter[] mPostParams;
		/**
		 * Left null by the four-argument constructor, as in getRequestToken, and then passed to
		 * the signer as null.
		 */
		private OAuthToken mOAuthToken;
		public OAuthHttpCallBack(Context context, String url,
				PostParameter[] postParams, OAuthResultListener callBack) {
			this.mContext = context;
			this.mUrl = url;
			this.mPostParams = postParams;
			this.mResponseCallBack = callBack;
			this.mParam = new Param();
		}

		public OAuthHttpCallBack(Context context, String url,
				PostParameter[] postParams, OAuthToken oauthToken,
				OAuthResultListener callBack) {
			this(context, url, postParams, callBack);
			this.mOAuthToken = oauthToken;

		}

		@Override
		public boolean getFollowRedirects() {
			return false;
		}

		@Override
		public void onJumpUrl(int code, String url) {
			super.onJumpUrl(code, url);
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("web_view_title", "云笔记授权");
			intent.putExtra("web_view_url", url);
			// The new-task flag is required when an activity is started from a context that is not
			// an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		public void appendHeader(String key, String value) {
			mParam.append(key, value);
		}

		@Override
		public String getRequestMethod() {
			return "POST";
		}

		@Override
		public Context getContext() {
			return mContext;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public void onConnect() {

		}

		@Override
		public void onStart() {

		}

		@Override
		public void onException(Exception ex) {
			Logger.e("onException : " + ex.getMessage());
			Logger.w(ex);
			if (mResponseCallBack != null) {
				mResponseCallBack.onException(ex.getMessage());
			}
		}

		/**
		 * Accumulates the whole body across onProgress calls and is never reset, so each callback
		 * object serves one request.
		 */
		private ByteArrayOutputStream baos = new ByteArrayOutputStream();

		@Override
		public void onProgress(byte[] buffer, int progress) {
			try {
				// ByteArrayOutputStream doesn't actually throw here; the catch only satisfies
				// OutputStream's signature.
				baos.write(buffer);
			} catch (IOException e) {
			}
		}

		@Override
		public void onFinished() {
			byte[] data = baos.toByteArray();
			try {
				// A parse failure is only logged, so the listener then gets neither onResponse nor
				// onException.
				Response res = new Response(new ByteArrayInputStream(data));
				if (mResponseCallBack != null) {
					mResponseCallBack.onResponse(res);
				}
			} catch (IOException e) {
				Logger.w(e);
			}
		}

		@Override
		public Param getHeader() {
			// Appends to mParam on each call, so headers added earlier through appendHeader are
			// sent along with these.
			mParam.append("Content-Type", "application/x-www-form-urlencoded");
			mParam.append("source", CONSUMER_KEY);
			// The signature covers the method, the full URL including any query string, the form
			// parameters and the token, so the body from onWrite must come from the same
			// mPostParams.
			String authorization = new OAuth(CONSUMER_KEY, CONSUMER_SECRET)
					.generateAuthorizationHeader("POST", mUrl, mPostParams,
							mOAuthToken);
			mParam.append("Authorization", authorization);
			return mParam;
		}

		public byte[] getPostParam() {
			// Without parameters the body is empty. UTF-8 is always supported in Java, so bytes is
			// not left null in practice.
			String postParam = "";
			if (mPostParams != null) {
				postParam = encodeParameters(mPostParams);
			}
			byte[] bytes = null;
			try {
				bytes = postParam.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.w(e);
			}
			return bytes;
		}

		/**
		 * Joins name=value pairs with '&' after URL-encoding each part; for example oauth_verifier
		 * with value "a b" gives "oauth_verifier=a+b", and a second pair is appended after '&'.
		 */
		private static String encodeParameters(PostParameter[] postParams) {
			StringBuffer buf = new StringBuffer();
			for (int j = 0; j < postParams.length; j++) {
				if (j != 0) {
					buf.append("&");
				}
				try {
					buf.append(URLEncoder.encode(postParams[j].name, "utf-8"))
							.append("=")
							.append(URLEncoder.encode(postParams[j].value,
									"utf-8"));
				} catch (java.io.UnsupportedEncodingException neverHappen) {
				}
			}
			return buf.toString();
		}

		@Override
		public void onWrite(OutputStream out) {
			// The body is sent exactly as it was signed in getHeader.
			byte[] data = getPostParam();
			try {
				out.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the response the same way as OAuthHttpCallBack, but sends the parameters as
	 * multipart form fields through UploadFileCallback and signs without them.
	 */
	static class UplpadCallback extends UploadFileCallback {
		private OAuthResultListener mResponseCallBack;
		private Context mContext;
		private Param mParam;
		private String mUrl;
		private PostParameter[] mPostParams;
		private OAuthToken mOAuthToken;

		public UplpadCallback(Context context, String url,
				PostParameter[] postParams, OAuthResultListener callBack) {
			this.mContext = context;
			this.mUrl = url;
			this.mPostParams = postParams;
			this.mResponseCallBack = callBack;
			this.mParam = new Param();
		}

		public UplpadCallback(Context context, String url,
				PostParameter[] postParams, OAuthToken oauthToken,
				OAuthResultListener callBack) {
			this(context, url, postParams, callBack);
			this.mOAuthToken = oauthToken;
		}

		public void onJumpUrl(int code, String url) {
			super.onJumpUrl(code, url);
			Logger.e("===+++++YunbijiHelper++++UplpadCallback++++onJumpUrl  " + url);
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("web_view_title", "云笔记授权");
			intent.putExtra("web_view_url", url);
			mContext.startActivity(intent);
		}

		public void appendHeader(String key, String value) {
			mParam.append(key, value);
		}

		@Override
		public Context getContext() {
			return mContext;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public List<FormFile> getFile() {
			// No files are attached; the note goes only as the form fields from getFormKeyValue.
			return null;
		}

		@Override
		public Param getFormKeyValue() {
			Param params = new Param();
			if (mPostParams != null) {
				for (int i = 0; i < mPostParams.length; i++) {
					params.append(mPostParams[i].name, mPostParams[i].value);
				}

			}
			return params;
		}

		@Override
		public void onConnect() {

		}

		@Override
		public void onStart() {

		}

		@Override
		public void onException(Exception ex) {
			Logger.e("onException : " + ex.getMessage());
			Logger.w(ex);
			if (mResponseCallBack != null) {
				mResponseCallBack.onException(ex.getMessage());
			}
		}

		private ByteArrayOutputStream baos = new ByteArrayOutputStream();

		@Override
		public void onProgress(byte[] buffer, int progress) {
			try {
				baos.write(buffer);
			} catch (IOException e) {
			}
		}

		@Override
		public void onFinished() {
			byte[] data = baos.toByteArray();
			try {
				Response res = new Response(new ByteArrayInputStream(data));
				if (mResponseCallBack != null) {
					mResponseCallBack.onResponse(res);
				}
			} catch (IOException e) {
				Logger.w(e);
			}
		}

		@Override
		public Param getHeader() {
			// Starts from the parent's headers, then adds source and Authorization. The form
			// fields are left out of the signature by passing null, unlike in OAuthHttpCallBack.
			mParam.append(super.getHeader());
			mParam.append("source", CONSUMER_KEY);
			String authorization = new OAuth(CONSUMER_KEY, CONSUMER_SECRET)
					.generateAuthorizationHeader("POST", mUrl, null,
							mOAuthToken);
			mParam.append("Authorization", authorization);
			return mParam;
		}

		private static String encodeParameters(PostParameter[] postParams) {
			StringBuffer buf = new StringBuffer();
			for (int j = 0; j < postParams.length; j++) {
				if (j != 0) {
					buf.append("&");
				}
				try {
					buf.append(URLEncoder.encode(postParams[j].name, "utf-8"))
							.append("=")
							.append(URLEncoder.encode(postParams[j].value,
									"utf-8"));
				} catch (java.io.UnsupportedEncodingException neverHappen) {
				}
			}
			return buf.toString();
		}
	}

	public void getRequestToken(final ShareListener shareListener) {
		// Stored first because the nested callbacks, and later authorize and getAccessToken,
		// report through this.listener.
		this.listener = shareListener;
		OAuthHttpCallBack callback = new OAuthHttpCallBack(context,
				REQUEST_TOKEN_URL + "?oauth_callback=cyveren://com.cyveren.recipe.yunbiji",
				null, new OAuthResultListener() {
					@Override
					public void onResponse(Response response) {
						try {
							// The RequestToken constructor parses the response. A failure ends the
							// flow with onFailed; on success the flow moves on to authorize.
							requestToken = new RequestToken(response);
						} catch (YunbijiException e) {
							Logger.w(e);
							if (listener != null) {
								listener.onFailed();
							}
							return;
						}
						authorize();
					}

					public void onException(String exception) {
						if (listener != null) {
							listener.onFailed();
						}
					}
				});
		Http http = new Http(callback);
		http.start();
	}

	/**
	 * Requires requestToken from getRequestToken. The user grants access in the WebViewActivity
	 * opened by onJumpUrl. Success is reported here only if an access token already exists, so a
	 * first authorization completes through getAccessToken instead.
	 */
	private void authorize() {
		OAuthHttpCallBack callback = new OAuthHttpCallBack(context,
				AUTHORIZE_URL + "?oauth_token=" + requestToken.getToken(),
				null, requestToken, new OAuthResultListener() {
					@Override
					public void onResponse(Response response) {
						if (listener != null && accessToken != null) {
							listener.onSuccess();
						}
					}

					@Override
					public void onException(String exception) {
						if (listener != null) {
							listener.onFailed();
						}
					}
				});
		Http http = new Http(callback);
		http.start();
	}
	/**
	 * 获取AccessToken并保存，用于后续的时候使用。
	 * 
	 * @param pin
	 */
	public void getAccessToken(String pin) {
		// Signs with requestToken, so it must follow getRequestToken on the same instance. The
		// verifier goes in both the body and the signature.
		OAuthHttpCallBack callback = new OAuthHttpCallBack(context,
				ACCESS_TOKEN_URL, new PostParameter[] { new PostParameter(
						"oauth_verifier", pin) },requestToken ,
				new OAuthResultListener() {

					@Override
					public void onResponse(Response response) {
						try {
							// Saved under the same keys the constructor reads, so a later process
							// start restores the session. this.listener then resumes any upload
							// that is waiting.
							accessToken = new AccessToken(response);
							SharePersistent.getInstance().savePerference(
									context, "yunbiji_token",
									accessToken.getToken());
							SharePersistent.getInstance().savePerference(
									context, "yunbiji_token_secret",
									accessToken.getTokenSecret());
							if (listener != null) {
								listener.onSuccess();
							}
						} catch (YunbijiException e) {
							Logger.w(e);
							if (listener != null) {
								listener.onFailed();
							}
						}
					}

					@Override
					public void onException(String exception) {
						if (listener != null) {
							listener.onFailed();
						}
					}
				});
		Http http = new Http(callback);
		http.start();
	}
	private void createNote(final String title, final String author,
			final String url, final String content,
			final ShareListener shareListener) {
		// Signs with the current accessToken. The source form field carries the url argument,
		// while the source header carries the consumer key.
		UplpadCallback callback = new UplpadCallback(context, CREATE_NOTE,
				new PostParameter[] { new PostParameter("title", title),
						new PostParameter("author", author),
						new PostParameter("source", url),
						new PostParameter("content", content) }, accessToken,
				new OAuthResultListener() {

					@Override
					public void onResponse(Response response) {
						// Any parsed response counts as success; its content is not examined.
						if (shareListener != null) {
							shareListener.onSuccess();
						}
					}

					@Override
					public void onException(String exception) {
						if (shareListener != null) {
							shareListener.onFailed();
						}
					}
				});

		Http http = new Http(callback);
		http.start();
	}


	/**
	 * onResponse receives the parsed body; onException receives only the exception's message,
	 * which may be null.
	 */
	public interface OAuthResultListener {
		void onResponse(Response response);

		void onException(String exception);
	}
	/**
	 * 分享到云笔记结果监听类
	 * 
	 * 
	 */
	public interface ShareListener {
		void onSuccess();

		void onFailed();
	}
}
