/*
 * Bridges JavaScript running in a WebView to native Android features. parseMessage reads a JSON
 * message with msg_type, func, callback_id and params, and sends each "call" to a native handler
 * by func name: logging, shake detection, social sharing, launching activities, user and device
 * info, back-key control and toasts. Handlers answer through onJSCallback, which posts a
 * javascript: URL carrying the reply JSON to the WebView; onJSEvent pushes unprompted events the
 * same way. The callbackId field is shared by the login broadcast receiver and the Weibo auth
 * path, and free must be called to unregister the receiver, stop shaking and drop queued posts.
 */
package com.cyveren.js;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.common.ShakeDetector;
import com.cyveren.lib.OAuthWebActivity;
import com.cyveren.lib.R;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.qq.QQHelper;
import com.cyveren.social.sinaweibo.WeiboOAuthObject;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSApi {
	/**
	 * Passed to onEvent, which turns it into the "backKeyPressed" event for the page.
	 */
	public static final int EVENT_BACK_KEY_PRESSED = 0;
	private static final String ERROR_CODE = "errorCode";
	private static final String ERROR_MESSAGE = "errorMsg";
	private Activity activity;
	private WebView webView;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * every posted reply runs on that thread.
	 */
	private Handler handler = new Handler();
	private IWXAPI wxApI;
	private WeiboOAuthObject weiboOAuthObject;
	private ShakeDetector shake;
	/**
	 * Set by startShake and cleared on the first shake, so each start yields at most one
	 * notifyShake.
	 */
	private Boolean isShaking = false;
	private ShakeDetector.OnShakeListener shakeListener;
	/**
	 * Keyed by the WebView's current URL; a page with no entry counts as enabled.
	 */
	private HashMap<String,Boolean> pressKeyEnableMap = new HashMap<String,Boolean>();
	private BroadcastReceiver loginReceiver;
	private Class<?> loginCls;
	/**
	 * Overwritten by every parsed message, so the login broadcast and a refused Weibo
	 * authorization reply to the most recent caller, not necessarily the one that started them.
	 */
	private String callbackId;
	/**
	 * Delay in milliseconds before a shake reply; 0 means reply at once, and a value once set
	 * stays for later shakes.
	 */
	private long timeout = 0;

	public JSApi(Activity ac, WebView webView, Class<?> cls){
        activity = ac;
	    loginCls = cls;
		wxApI = WXAPIFactory.createWXAPI(activity.getApplicationContext(), WXHelper.getAppID(activity.getApplicationContext()));
		weiboOAuthObject = new WeiboOAuthObject(activity.getApplicationContext());
		this.webView = webView;

		shakeListener = new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake(Object tag) {
				// The tag is the callback id given to shake.start, so the reply reaches the page
				// call that started shaking.
				synchronized (isShaking) {
					if (isShaking) {
						isShaking = false;
						shake.stop();
						notifyShake((String)tag);
					}
				}
			}
		};
		shake = new ShakeDetector(activity.getApplicationContext());
		shake.registerOnShakeListener(shakeListener);

		// Answers a pending login() call: when the login screen broadcasts success, the page gets
		// the user's id, nick and photo under the last stored callbackId.
		loginReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					onJSCallback(callbackId,new JSONObject().put("result",true).put("id", UserInfo.getInstance(activity).userid).put("nick", UserInfo.getInstance(activity).nick).put("photo", UserInfo.getInstance(activity).userPhoto));
				}catch(JSONException e){
					Logger.w(e);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cyveren.recipe.Intent.USER_LOG_IN");
		// Stays registered until free unregisters it.
		activity.registerReceiver(loginReceiver, filter);
	}

	/**
	 * All four keys are read before callbackId is stored, so a message missing any of them throws
	 * JSONException and leaves the previous id in place. Only msg_type "call" is handled, and an
	 * unknown func does nothing. Each branch catches its own errors, so bad params only log a
	 * warning and the page gets no reply.
	 */
	public void parseMessage(JSONObject jsonObj) throws JSONException {
		String msgType = jsonObj.getString("msg_type");
		String funcName = jsonObj.getString("func");
		String callbackId = jsonObj.getString("callback_id");
		JSONObject paramObj = jsonObj.getJSONObject("params");
		this.callbackId = callbackId;
		if (msgType.equals("call")) {
			if (funcName.equals("log")) {
				Logger.e("JS Log : "+ paramObj.getString("msg"));
			} else if (funcName.equals("startShake")) {
				try {
					// The delay arrives as a string of seconds; if it fails to parse, the earlier
					// timeout stays and shaking still starts.
					int delay = Integer.parseInt(paramObj.getString("delay"));
					setShakeTimeout(delay);
				} catch (Exception e) {
					Logger.w(e);
				}
				startShake(callbackId);
			} else if (funcName.equals("shareWeibo")) {
				try {
					String content = paramObj.getString("content");
					String imgUrl = paramObj.getString("img_url");
					shareToSinaWeibo(content,imgUrl,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("shareQZone")) {
				try {
					String content = paramObj.getString("content");
					String srcUrl = paramObj.getString("src_url");
					String imgUrl = paramObj.getString("img_url");
					shareToQZone(content,imgUrl,srcUrl,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("shareWX")) {
				try {
					String content = paramObj.getString("content");
					String imgUrl = paramObj.getString("img_url");
					shareToWXFriend(content,imgUrl,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("shareWXTimelineLink")) {
				try {
					String content = paramObj.getString("content");
					String srcUrl = paramObj.getString("src_url");
					String imgUrl = paramObj.getString("img_url");
					// Arguments are passed as image, title, digest, so content becomes the title
					// and src_url the digest.
					shareToWXTimelineLink(imgUrl,content,srcUrl,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("shareWXTimeline")) {
				try {
					String content = paramObj.getString("content");
					String imgUrl = paramObj.getString("img_url");
					shareToWXTimeline(content,imgUrl,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("showRecipe")) {
				try {
					String recipeId = paramObj.getString("recipeId");
					showRecipe(recipeId,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("pubDish")) {
				try {
					String recipeId = paramObj.getString("recipeId");
					String recipeTitle = paramObj.getString("recipeTitle");
					pubDish(recipeId,recipeTitle,callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("getUserInfo")) {
				try {
					getUserInfo(callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("login")) {
				try {
					login(callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			} else if (funcName.equals("getDevice")) {
				try {
					getDevice(callbackId);
				} catch (Exception e) {
					Logger.w(e);
				}
			}else if (funcName.equals("setBackKeyEnable")) {
				try {
					String enableParam =  paramObj.getString("enable");
					// parseBoolean is true only for "true" in any case; for example "yes" stores
					// false and disables the back key.
					boolean pressKeyEnable = Boolean.parseBoolean(enableParam);
					// Stored under the URL current at call time, so each page keeps its own
					// setting.
					pressKeyEnableMap.put(webView.getUrl(),pressKeyEnable);
				} catch (Exception e) {
					Logger.w(e);
				}
			}else if (funcName.equals("toast")) {
				try {
					String msg =  paramObj.getString("msg");

					if (!Tools.isEmptyString(msg)) {
						Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Logger.w(e);
				}
			}
		}
	}

	/**
	 * Example: after a page sends enable "false", its URL maps to false and this returns false; on
	 * a page that never called setBackKeyEnable it returns true.
	 */
	public boolean pressKeyEnable(){
		Boolean enable = pressKeyEnableMap.get(webView.getUrl());
		return enable == null || enable;
	}


	/**
	 * Only EVENT_BACK_KEY_PRESSED is forwarded, and it ignores pressKeyEnable; other ids and param
	 * are ignored.
	 */
	public void onEvent(int eventId,Object param){
		switch (eventId){
			case EVENT_BACK_KEY_PRESSED:
				try {
					onJSEvent("backKeyPressed",null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}

	}

	/**
	 * Wraps the reply as msg_type "callback" with the id; concatenating with "" turns a null id
	 * into the text "null". The load is posted rather than run directly, so it happens on the
	 * handler's thread even when the caller is an SDK listener or background work.
	 */
	private void onJSCallback(String callbackId, JSONObject param) throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("msg_type", "callback");
		jsonObject.put("callback_id", "" + callbackId);
		if (param != null) {
			jsonObject.put("params", param);
		}
		Logger.e("Message : " + jsonObject.toString());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The JSON text is inserted as an object literal argument to the page's bridge
					// function.
					webView.loadUrl("javascript:CyverenJSBridge._handleMessageFromCyveren("+ jsonObject.toString() +")");
				} catch (Exception e) {
					Logger.w(e);
				}
			}
		});
	}

	/**
	 * Same delivery as onJSCallback but keyed by event_id with no callback id; here a failing
	 * loadUrl is not caught inside the posted runnable.
	 */
	private void onJSEvent(String event, JSONObject param) throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("msg_type", "event");
		jsonObject.put("event_id",event);
		if (param != null) {
			jsonObject.put("params", param);
		}
		Logger.e("Message : " + jsonObject.toString());
		handler.post(new Runnable() {
			@Override
			public void run() {
					webView.loadUrl("javascript:CyverenJSBridge._handleMessageFromCyveren(" + jsonObject.toString() + ")");
			}
		});
	}

	/**
	 * Converts seconds to milliseconds; for example "3" becomes 3000, while zero or negative keeps
	 * the previous value.
	 */
	private void setShakeTimeout(int timeout){
		if (timeout > 0) {
			this.timeout = timeout * 1000;
		}
	}

	/**
	 * The callback id is handed to the detector as its tag and comes back in onShake.
	 */
	private void startShake(String callbackId) {
		shake.start(callbackId);
		isShaking = true;
	}

	private void stopShake() {
		isShaking = false;
		shake.stop();
	}

	/**
	 * Replies with "result" as the string "true", not a boolean, after the configured delay.
	 */
	private void notifyShake(final String callbackId) {
		stopShake();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					onJSCallback(callbackId, new JSONObject().put("result", "true"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, timeout > 0 ? timeout : 0);
	}

	/**
	 * When not logged in, nothing is answered here: the login screen is started with request code
	 * 12345, and the reply comes only from loginReceiver's broadcast, since onActivityResult
	 * ignores that code.
	 */
	private void login(String callbackId) {
		if (UserInfo.getInstance(activity).hasLogin()) {
			try {
					onJSCallback(callbackId, new JSONObject().put("result", true).put("id", UserInfo.getInstance(activity).userid).put("nick", UserInfo.getInstance(activity).nick).put("photo", UserInfo.getInstance(activity).userPhoto));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent(activity.getApplicationContext(), loginCls);
			activity.startActivityForResult(intent, 12345);
		}
	}

	/**
	 * Copies each header name and value into a flat JSON object; JSONObject.put overwrites, so for
	 * a repeated name the last value wins. Any failure replies with result false.
	 */
	private void getDevice(String callbackId) {
		final Param headerParam = CyverenWebAPI.getHeader(activity);
		final ArrayList<NameValuePair> nv = headerParam.toList();
		try {
			final JSONObject jsonObject = new JSONObject();
			final int size = nv.size();
			for (int i = 0; i < size; i++) {
				NameValuePair nameValue = nv.get(i);
				String key = nameValue.getName();
				String value = nameValue.getValue();
				jsonObject.put(key, value);
			}
			onJSCallback(callbackId, jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				onJSCallback(callbackId, new JSONObject().put("result",false));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Replies result true with whatever id, nick and photo UserInfo holds, without checking
	 * hasLogin.
	 */
	private void getUserInfo(String callbackId) {
		try {
			onJSCallback(callbackId, new JSONObject().put("result",true).put("id", UserInfo.getInstance(activity).userid).put("nick", UserInfo.getInstance(activity).nick).put("photo", UserInfo.getInstance(activity).userPhoto));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				onJSCallback(callbackId, new JSONObject().put("result",false));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Targets an explicit component in another package; if it cannot be started, the exception is
	 * caught and the page gets result false. Result true only means the activity was launched.
	 */
	private void showRecipe(String recipeId, String callbackId) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			ComponentName componentName = new ComponentName("com.cyveren.recipe", "com.cyveren.recipe.SGYYEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("recipe_id", recipeId);
			activity.startActivity(intent);
			onJSCallback(callbackId, new JSONObject().put("result",true));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				onJSCallback(callbackId,new JSONObject().put("result",false));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Same launch pattern as showRecipe, adding the recipe title as an extra.
	 */
	private void pubDish(String recipeId, String title, String callbackId) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			ComponentName componentName = new ComponentName("com.cyveren.recipe", "com.cyveren.recipe.CreateDishActivity");
			intent.setComponent(componentName);
			intent.putExtra("recipe_id", recipeId);
			intent.putExtra("recipe_title", title);
			activity.startActivity(intent);
			onJSCallback(callbackId, new JSONObject().put("result",true));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				onJSCallback(callbackId, new JSONObject().put("result",false));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Without a valid session, authorization runs first and the upload plus success reply wait in
	 * the runnable run after authorizing. With a valid session, the upload runs on a new thread
	 * and success is posted at once, so errorCode 0 does not report the upload's outcome.
	 */
	private void shareToSinaWeibo(final String content,final String image, final String callbackId) {
		if (!weiboOAuthObject.isSessionKeyValid(activity.getApplicationContext())) {
			weiboOAuthObject.startAuth(activity,OAuthWebActivity.class, new Runnable() {
				@Override
				public void run() {
					weiboOAuthObject.uploadPicUrl(activity.getApplicationContext(),content,image);
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								onJSCallback(callbackId, new JSONObject().put(ERROR_CODE, 0).put(ERROR_MESSAGE, ""));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
		} else {
			new Thread() {
				@Override
				public void run() {
					weiboOAuthObject.uploadPicUrl(activity.getApplicationContext(),content,image);
				}
			}.start();
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						onJSCallback(callbackId, new JSONObject().put(ERROR_CODE, 0).put(ERROR_MESSAGE, ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void shareToQZone(final String content,final String image,String sourceUrl,final String callbackId) {
		// An empty activity title falls back to a fixed title string; "?f=qzone" is appended to
		// the source URL as given.
		final CharSequence titleSeq = activity.getTitle();
		String titleString = titleSeq.toString();
		QQHelper.shareToQzone(activity,Tools.isEmptyString(titleString) ? "豆果美食":titleString,
				sourceUrl + "?f=qzone",
				content,
				image,
				activity.getResources().getString(R.string.app_name),
				new IUiListener() {
					// Failure maps to errorCode 1 with the SDK's message, completion to 0 with a
					// toast, and cancel to 1 with a cancel message.
					@Override
					public void onError(UiError e) {
						try {
							final JSONObject object = new JSONObject();
							object.put(ERROR_CODE, 1);
							object.put(ERROR_MESSAGE, e.errorMessage);
							onJSCallback(callbackId, object);
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onComplete(JSONObject j) {

						// The toast is posted through the handler so it shows on the handler's
						// thread whatever thread runs this listener.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Common.showToast(activity,"分享成功",Toast.LENGTH_SHORT);
							}
						});
						
						try {
							final JSONObject object = new JSONObject();
							object.put(ERROR_CODE, 0);
							object.put(ERROR_MESSAGE, "");
							onJSCallback(callbackId, object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel() {
						try {
							final JSONObject object = new JSONObject();
							object.put(ERROR_CODE, 1);
							object.put(ERROR_MESSAGE, "取消");
							onJSCallback(callbackId, object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void shareToWXFriend(String content, String image, final String callbackId) {
		// Differs from shareToWXTimeline only by passing 0 instead of 1 as the fifth argument.
		WXHelper.sendWebImage(activity.getApplicationContext(),wxApI,content, image, 0, new WXHelper.OnRespListener() {
			@Override
			public void onResp(int errCode, String errorMsg) {
				try {
					final JSONObject object = new JSONObject();
					// -2: user cancelled
					object.put(ERROR_CODE, errCode == -2 ? 1 : 0);
					// Only -2 maps to errorCode 1; for example errCode -1 still reports 0. A null
					// message becomes "".
					object.put(ERROR_MESSAGE, errorMsg == null ? "" : errorMsg);
					onJSCallback(callbackId, object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void shareToWXTimeline(String content,String image,final String callbackId) {

		WXHelper.sendWebImage(activity.getApplicationContext(),wxApI,content,image, 1,new WXHelper.OnRespListener() {
			@Override
			public void onResp(int errCode, String errorMsg) {
				try {
					final JSONObject object = new JSONObject();
					// -2: user cancelled
					object.put(ERROR_CODE, errCode == -2 ? 1 : 0);
					object.put(ERROR_MESSAGE, errorMsg == null ? "" : errorMsg);
					onJSCallback(callbackId, object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void shareToWXTimelineLink(String image,String title, String digest, final String callbackId) {
		// Uses a separate helper for link shares; replies map error codes exactly as in
		// shareToWXFriend.
		WXHelper.sendToPengYouQuan(activity.getApplicationContext(),image,title,digest,wxApI,new WXHelper.OnRespListener() {
			@Override
			public void onResp(int errCode, String errorMsg) {
				try {
					final JSONObject object = new JSONObject();
					// -2: user cancelled
					object.put(ERROR_CODE, errCode == -2 ? 1 : 0);
					object.put(ERROR_MESSAGE, errorMsg == null ? "" : errorMsg);
					onJSCallback(callbackId, object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Handles only the Weibo request code. With RESULT_OK, an accepted authorization runs the
	 * queued upload task, and a refused one replies errorCode 1 to the last callbackId. Other
	 * result codes send nothing, and the login request code is not handled here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (weiboOAuthObject == null ) return;

		if (weiboOAuthObject.getRequestCode() == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (weiboOAuthObject.onAuthorizeCallBack(requestCode,resultCode,data)) {
					weiboOAuthObject.runAuthorizeCallbackTask();
				} else {
					try {
						final JSONObject object = new JSONObject();
						object.put(ERROR_CODE, 1);
						object.put(ERROR_MESSAGE, "取消授权");
						onJSCallback(callbackId, object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Drops queued and delayed posts, including pending shake and callback replies, before
	 * stopping the detector. loginReceiver is not set to null, so a second call fails in
	 * unregisterReceiver, and that exception is caught and logged.
	 */
	public void free() {
	    try{
        pressKeyEnableMap.clear();
	      handler.removeCallbacksAndMessages(null);
	      stopShake();
	      if(loginReceiver != null) activity.unregisterReceiver(loginReceiver);
	    }catch(Exception e){
	      Logger.w(e);
	    }
	  }
}
