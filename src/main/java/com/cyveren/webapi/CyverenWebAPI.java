/*
 * Holds the app-wide client configuration and builds one request object per web API endpoint.
 * setConfig reads HOST, CLIENT_ID and the channel from manifest meta-data, collects version and
 * device details, and stores them in a shared header Param, which getHeader fills lazily. Each
 * factory method starts from getPostParam's user_id and client pair and appends its endpoint's
 * fields. It returns a CyverenProtocol, or a CyverenUploadProtocol when an image may be attached,
 * with a caching level chosen per endpoint. A factory builds its URL and base parameters from HOST
 * and CLIENT_ID before getHeader runs, so setConfig or getHeader must be called before the first
 * factory call.
 */
package com.cyveren.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.cyveren.common.Common;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.UploadPicProtocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class CyverenWebAPI {
	
	/**
	 * Set from manifest meta-data by setConfig; Bundle.getInt yields 0 when the key is absent.
	 */
	public static int CLIENT_ID;
	/**
	 * Empty until setConfig runs, and every factory URL starts with it.
	 */
	public static String HOST = "";
	public static String CHANNEL = "";
	public static String VER = "";
	public static String versionName = "";
	public static String MODULE = "";
	public static String SDK = "";
	public static String imei = "";
	public static String mac = "";
	
	public static void setConfig(Context context) throws NullPointerException {
		try {
			// A missing package and a manifest without meta-data, where the Bundle is null, both
			// surface as a NullPointerException with the same message, so callers only handle that
			// one type.
			ApplicationInfo appInfo = context.getPackageManager() .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			CHANNEL = metaData.getString("UMENG_CHANNEL");
			HOST = metaData.getString("HOST");
			CLIENT_ID = metaData.getInt("CLIENT_ID");
		} catch (PackageManager.NameNotFoundException e) {
			throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
		} catch (NullPointerException e) {
			throw  new NullPointerException("Manifast need key: HOST and CLIENT_ID");
		}
		
		try {
			// A failed MAC lookup is only logged, and mac keeps its previous value, which is empty
			// on the first run.
			mac = Common.getMacAddress(context);
		} catch (Exception e) {
			Logger.w(e);
		}
		versionName = Common.getAppVersionName(context);
		// For example, "2.3.1" becomes "231". SDK below joins the API level string and the release
		// with a comma, e.g. "19,4.4.2".
		VER = versionName.replace(".", "");
		MODULE = Build.MODEL;
		SDK = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
		
		String resolution = "";
		float density = 0;
		// Resolution is height*width, e.g. "1920*1080". If getDeviceId throws, imei keeps its
		// previous value, resolution stays empty and dpi is sent as "0.0".
		try {
			imei = Device.getInstance(context).getTelephonyManager().getDeviceId();
			
			resolution = Device.getInstance(context).getDisplayMetrics().heightPixels + "*" + Device.getInstance(context).getDisplayMetrics().widthPixels;
			density = Device.getInstance(context).getDisplayMetrics().density;
		} catch (Exception e) {
			Logger.w(e);
		}

		// Rebuilt on every call, replacing any earlier header Param. The values are copied in as
		// strings now, so later changes to the static fields do not reach it.
		headerParm = new Param();
		headerParm.append("client", CLIENT_ID + "")
		.append("version", VER)
		.append("device", MODULE)
		.append("sdk", SDK)
		.append("imei", imei)
		.append("channel", CHANNEL)
		.append("mac", mac)
		.append("resolution", resolution)
		.append("dpi", density + "");
	}
	
	protected static Param headerParm = null;
	
	/**
	 * Returns null before setConfig has run, unlike getHeader, which triggers it.
	 */
	public static Param getHeaderParam(){
		return headerParm;
	}
	
	/**
	 * Configures lazily on first use; after that, every request receives this same Param instance.
	 */
	public static Param getHeader(Context context) {
		if (headerParm == null) {
			setConfig(context);
		}
		return headerParm;
	}
	
	protected static Param getPostParam(Context context) {
		// A fresh Param on every call, so each factory can append its own fields without affecting
		// other requests.
		return new Param()
		.append("user_id", UserInfo.getInstance(context).userid)
		.append("client", CLIENT_ID + "");
	}
	
	public static Protocol getActive(Context context, String version, String device, String sdk, String imei) {
		// mac and channel are read again here instead of being taken from the statics. A lookup
		// failure leaves them empty, and a manifest without UMENG_CHANNEL gives null.
		String mac = "";
		try {
			mac = Common.getMacAddress(context);
		} catch (Exception e) {}
		String channel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager() .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			channel = metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {} 
		catch (NullPointerException e) {}
		// The version and device details come from the arguments, not from the configured header
		// values.
		return new CyverenProtocol (context,
				HOST + "/app/active/",
				getPostParam(context)
						.append("client", CLIENT_ID + "")
						.append("version", version)
						.append("device", device)
						.append("sdk", sdk)
						.append("imei", imei)
						.append("channel", channel)
						.append("mac", mac),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getSystemNotification(Context context){
		// Failures of this request are among those CyverenProtocol.onException does not upload.
		return new CyverenProtocol(context,
				HOST + "/app/broadcast/",
				getPostParam(context)
				.append("client", CLIENT_ID + ""),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol getCheckVersion(Context context, String ver){
		// This endpoint sends the client id as c_id, alongside the client field that getPostParam
		// already adds.
		return new CyverenProtocol(context,
				HOST + "/app/checkv/",
				getPostParam(context)
				.append("c_id", CLIENT_ID + "")
				.append("ver", ver),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getAppLog(Context context, String log) {
		// /app/log is excluded from error uploads in CyverenProtocol.onException.
		return new CyverenProtocol(context,
				HOST + "/app/log",
				getPostParam(context)
				.append("info", log),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getAnalytics(Context context, String log) {
		return new CyverenProtocol(context,
				HOST + "/app/statistics/",
				getPostParam(context)
				.append("log", log),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getAd(Context context){
		return new CyverenProtocol(context,
				HOST + "/app/ad/",
				getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getPushMessage(Context context){
		// /app/push is also excluded from error uploads in CyverenProtocol.onException.
		return new CyverenProtocol(context,
				HOST + "/app/push",
				getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol getAppBasic(Context context, String userid, String sign_code){
		// user_id is appended again with the caller's value, on top of the one getPostParam took
		// from UserInfo. How the repeated key is sent depends on Param.
		return new CyverenProtocol(context,
				HOST + "/app/basic",
				getPostParam(context)
				.append("user_id", userid)
				.append("sign_code", sign_code),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getExchangeApkBean(Context context, int offset, int num){
		// Paging goes in the path; for example, offset 20 and num 10 give
		// ".../pad/exchangeAPK/20/10".
		return new CyverenProtocol(context,
				HOST + "/pad/exchangeAPK/" + offset + "/" + num ,
				getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getBindApps(Context context) {
		
		return new CyverenProtocol(context,
				HOST + "/app/bindapps",
				getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getLogin(Context context, String email, String mobile,
			String password, String userId, String version, String device, String sdk, String imei){
		// The password travels in the body; CyverenProtocol removes it only from its log line and
		// its error reports.
		return new CyverenProtocol(context,
				HOST + "/user/signin",
				getPostParam(context)
				.append("email", email)
				.append("mobile", mobile)
				.append("password", password)
				.append("user_id", userId),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getUserRegist(Context context, String email, String mobile,
			String password, String nick, int gender, String version, String device, String sdk, String imei, String verification){
		// gender is sent as decimal text, so 1 becomes "1".
		return new CyverenProtocol(context,
				HOST + "/user/signup",
				getPostParam(context)
				.append("email", email)
				.append("mobile", mobile)
				.append("password", password)
				.append("nick", nick)
				.append("gender", gender + "")
				.append("verification", verification),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getCommitFeedBack(Context context, String email,
			String content, String userId) {
		return new CyverenProtocol(context,
				HOST + "/user/addFeedback",
				getPostParam(context)
				.append("email", email)
				.append("comment", content)
				.append("client", String.valueOf(CLIENT_ID)),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getThirdPartLogin(Context context, String auserid, String nick,
			String auseraccount, String channel, String gender) {

		return new CyverenProtocol(context,
				HOST + "/user/sinaSignIn",
				getPostParam(context).append("auid", auserid)
				.append("userid", UserInfo.getInstance(context).userid)
				.append("account", auseraccount)
				.append("nick", nick)
				.append("gender", gender)
				.append("client", (CLIENT_ID + ""))
				.append("channel", channel)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol bindOldAccount(Context context, String auserid, String channel, String email, String password,
			String user_photo, String location, String gender, String introduction, String token, String expireIn,
			String anick) {
		// Unlike bindNewAccount, no nick is sent here. The profile fields, token and expireIn are
		// passed through unchanged.
		return new CyverenProtocol(context,
				HOST + "/user/bindoldaccount",
				getPostParam(context).append("auid", auserid)
						.append("email", email)
						.append("password", password)
						.append("location", location)
						.append("user_photo", user_photo)
						.append("client", CLIENT_ID + "")
						.append("gender", gender)
						.append("channel", channel)
						.append("introduction", introduction)
						.append("anick", anick)
						.append("token",token)
						.append("expireIn",expireIn)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol bindNewAccount(Context context, String auserid, String channel, String email, String password, String nick,
			String user_photo, String location, String gender, String introduction, String token, String expireIn, String anick) {
		return new CyverenProtocol(context,
				HOST + "/user/bindnewaccount",
				getPostParam(context).append("auid", auserid)
						.append("email", email)
						.append("password", password)
						.append("nick", nick)
						.append("location", location)
						.append("user_photo", user_photo)
						.append("client", CLIENT_ID + "")
						.append("gender", gender)
						.append("channel", channel)
						.append("introduction", introduction)
						.append("anick", anick)
						.append("token",token)
						.append("expireIn",expireIn)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol bindEmail(Context context, String email, String password) {
		return new CyverenProtocol(context,
				HOST + "/user/bindemail",
				getPostParam(context).append("email", email)
						.append("password", password)
						, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol checkEmail(Context context) {
		return new CyverenProtocol(context,
				HOST + "/user/checkemail",
				getPostParam(context)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol checkHasBinding(Context context, String auserid, String channel) {
		// One of the disk-cached endpoints; its cache key comes from the URL and the parameters
		// minus sign_ran and code.
		return new CyverenProtocol(context,
				HOST + "/user/checkauid",
				getPostParam(context).append("auid", auserid)
						.append("channel", channel)
				, getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	public static Protocol getUpdateSocialUserInfo(Context context, String auir, String nick) {
		return new CyverenProtocol(context,
				HOST + "/user/checkauid",
				getPostParam(context)
				, getPostParam(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getSocialAccount(Context context, String auid, String channel,
			String nick,
			String photo,
			String gender,
			String introduction) {
		return new CyverenProtocol(context,
									HOST + "/user/socialaccount",
									getPostParam(context).append("auid", auid)
											.append("channel", channel)
											.append("nick", nick)
											.append("photo", photo)
											.append("gender", gender)
											.append("introduction", introduction)
											, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getBindSocial(Context context, String auid, String channel, String nick, 
			String introduction) {
		return new CyverenProtocol(context, HOST + "/user/bindsocial",
									getPostParam(context).append("auid", auid)
													.append("channel", channel)
													.append("nick", nick)
													.append("introduction", introduction), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getUnbindSocial(Context context, String auid, String channel) {
		return new CyverenProtocol(context,
									HOST + "/user/unbindsocial",
									getPostParam(context).append("auid", auid)
											 .append("channel", channel),getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	} 
	
	public static Protocol getDoFollow(Context context, String userid, String followUserId) {
		// fid carries followUserId, and getDoUnfollow below sends the same field to its own path.
		return new CyverenProtocol(context,
				HOST + "/user/follow",
				getPostParam(context).append("fid", followUserId),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getDoUnfollow(Context context, String userid, String followUserId) {
		return new CyverenProtocol(context,
				HOST + "/user/unfollow",
				getPostParam(context).append("fid", followUserId),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getUserInfo(Context context, String visitId) {
		// visitId is appended to the path with no encoding, so each visited user gets a distinct
		// URL and cache key.
		StringBuilder sb = new StringBuilder()
				.append(HOST).append("/user/info/").append(visitId) ;
		return new CyverenProtocol(context,
				sb.toString(),
				getPostParam(context),
				getHeader(context)
				, true, Protocol.CACHE_LEVEL_DISK);
	}	
	
	public static Protocol editUserInfo(Context context, String bitmapPath,
			String nick, String gender, int provinceId, int cityId, String introduction) {
		List<FormFile> forms = new ArrayList<FormFile>();
		// A null or empty path sends the request with no file part. If ImageItem construction
		// fails, even with an Error, the failure is only logged and the profile fields are sent
		// without the photo.
		if (bitmapPath != null && bitmapPath.length() > 0) {
			try {
				ImageItem imgItem = new ImageItem(bitmapPath, "user_photo");
				forms.add(imgItem);
			} catch (Exception e) {
				Logger.w(e);
			} catch (Error er) {
				Logger.w(er);
			}
		}

		Param param = new Param();
		param.append("userid", UserInfo.getInstance(context).userid);
		// nick and introduction are left out when empty, and province_id and city_id are left out
		// when -1. gender is always appended.
		if (!Tools.isEmptyString(nick))	param.append("nick", nick);
		if (!Tools.isEmptyString(introduction)) param.append("introduction", introduction);
		param.append("gender", gender);
		if (provinceId != -1) param.append("province_id", provinceId + "");
		if (cityId != -1) param.append("city_id", cityId + "");
		// These fields become multipart text parts, sent alongside user_id and client from
		// getPostParam.
		UploadPicProtocol up = new CyverenUploadProtocol(context,HOST + "/user/uploadUserPhoto",
				getPostParam(context).append(param),
				getHeader(context), forms
				, true, Protocol.CACHE_LEVEL_NONE);
		return up;
	}
	
	public static Protocol editUserCover(Context context, String bitmapPath) {
		Logger.e("bitmapPath : "+bitmapPath);
		List<FormFile> forms = new ArrayList<FormFile>();
		if (bitmapPath != null && bitmapPath.length() > 0) {
			try {
				ImageItem imgItem = new ImageItem(bitmapPath, "user_cover");
				forms.add(imgItem);
			} catch (Exception e) {
				Logger.w(e);
			} catch (Error er) {
				Logger.w(er);
			}
		}
		Param param = new Param();
		// user_id is appended a second time, from the same UserInfo value that getPostParam
		// already used.
		param.append("user_id", UserInfo.getInstance(context).userid);
		Protocol up = new CyverenUploadProtocol(context,
				HOST + "/user/uploadusercover",
				getPostParam(context).append(param),
				getHeader(context), forms
				, true, Protocol.CACHE_LEVEL_NONE);
		return up;
	}
	
	public static Protocol getUserFans(Context context, String visit_userid, String userid, int offset, int num) {
		// The path segments are visit_userid, offset and num; for example, user 42 with offset 0
		// and num 20 gives ".../user/followers/42/0/20".
		return new CyverenProtocol(context,
				HOST + "/user/followers/" + visit_userid + "/" + offset + "/" + num,
				getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getUserFollows(Context context, String visit_userid, int offset, int num) {
		return new CyverenProtocol(context,
				HOST + "/user/following/" + visit_userid + "/" + offset + "/" + num,
				getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getSearchUser(Context context, String query, int offset, int num) {
		// The query goes in the body while paging stays in the path, so different queries share
		// one URL but still get distinct cache keys.
		return new CyverenProtocol(context,
				HOST + "/user/search/" + offset + "/" + num,
				getPostParam(context)
				.append("query", query),
				getHeader(context)
				, true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getUnreadMsgsCount(Context context) {
		// Failures of this request are not uploaded by CyverenProtocol.onException.
		return new CyverenProtocol(context,
				HOST + "/user/unreadmsg/",
				getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol readMessage(Context context, String msgId) {
		// msgId is part of the path, so the body holds only the base fields.
		return new CyverenProtocol(context,
				HOST + "/user/readmsg/" + msgId,
				getPostParam(context)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol deleteMessage(Context context, String msgId) {
		return new CyverenProtocol(context,
				HOST + "/user/deletemsg/" + msgId,
				getPostParam(context)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol emptyMessage(Context context, int type) {
		return new CyverenProtocol(context,
				HOST + "/user/emptymsg/",
				getPostParam(context).append("type", type + "")
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getUserMessages(Context context, int offset, int num) {
		return new CyverenProtocol(context,
				HOST + "/user/allmsg/" + offset + "/" + num,
				getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getUserAllMessages(Context context, int type, int offset, int num) {
		// Compared with getUserMessages, this uses its own path and adds a type filter in the
		// body.
		return new CyverenProtocol(context,
				HOST + "/user/allmessages/" + offset + "/" + num,
				getPostParam(context).append("type", type+""),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getMsgSwitch(Context context) {
		return new CyverenProtocol(context,
				HOST + "/user/getmsgswitch",
				getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol setMsgSwitch(Context context, String switches) {
		// switches is sent as a single string; getMsgSwitch above reads the setting with only the
		// base fields.
		return new CyverenProtocol(context,
				HOST + "/user/setmsgswitch",
				getPostParam(context).append("switches", switches), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol syncSocialMsg(Context context, String auid, String id, String tid, int type, int channel) {
		// type and channel are ints here and are sent as decimal text, unlike the String channel
		// used by the other social calls.
		return new CyverenProtocol(context,
				HOST + "/user/syncsocialmsg",
				getPostParam(context).append("auid", auid)
				.append("id", id).append("tid", tid)
				.append("type", type + "")
				.append("channel", channel + "")
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol getMobileValidate(Context context,String mobile){
		return new CyverenProtocol(context,
				HOST + "/user/vlmobile/",
				getPostParam(context).append("mobile",mobile)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getVerifyCode(Context context,String mobile){
		return new CyverenProtocol(context,
				HOST + "/user/requestverification/",
				getPostParam(context).append("mobile",mobile)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol appInstalled(Context context, String apps) {
		// apps is sent as one field, and any list format inside it is left to the caller.
		return new CyverenProtocol(context,
				HOST + "/app/installed",
				getPostParam(context).append("apps",apps)
				, getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

}
