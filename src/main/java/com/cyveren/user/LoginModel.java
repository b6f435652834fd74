/*
 * Signs a user in through the web API and copies the returned profile into the shared UserInfo
 * instance. login builds a request from the entered email, mobile and password, the stored user
 * id, the app version with its dots removed, the device model, the OS SDK and release, and the
 * telephony device id. It then starts the request with a handler that parses JSON into a
 * UserLoginBean. On success the handler calls save, which merges the server's fields into UserInfo
 * and persists them, and then it tells the listener the stored user id. On error it passes on a
 * message, using a localized string for IOException.
 */
package com.cyveren.user;

import android.content.Context;
import android.os.Build;

import com.cyveren.bean.UserLoginBean;
import com.cyveren.common.Common;
import com.cyveren.lib.R;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;
import java.io.Serializable;

/**
 * Holds one login attempt: the entered credentials, the Context used to reach UserInfo and
 * resources, and an optional callback.
 */
public class LoginModel implements Serializable {

	private static final long serialVersionUID = 3012539799130732661L;
	private Context context;
	private String mobile;
	private String email;
	private String password;
	/**
	 * May be null; login then still runs and save still stores the profile, but neither outcome is
	 * reported to anyone.
	 */
	private LoginListener  loginListener;
	
	public interface LoginListener {

		void onSuccess(String userid);

		void onFailed(String message);
	}
	
	
	public LoginModel(Context context,String email,String mobile,String password,LoginListener loginListener){
		this.context=context;
		this.mobile=mobile;
		this.email=email;
		this.password=password;
		this.loginListener=loginListener;
	}
	
	/**
	 * Leaves the credentials and listener null, which suits calling save with a bean fetched
	 * elsewhere: an empty email falls back to the server's email, and an empty password leaves the
	 * stored one unchanged.
	 */
	public LoginModel(Context context){
		this(context, null, null, null, null);
	}

	
	/**
	 * Merges the server bean into UserInfo. Most string fields are copied only when non-empty, so
	 * an empty server value keeps what UserInfo already held instead of erasing it.
	 */
	public void save(UserLoginBean nl) {
		if (!Tools.isEmptyString(nl.user_id))
			UserInfo.getInstance(context).userid = nl.user_id;
		// The email entered for this attempt takes priority over the server's copy. For example,
		// entered "a@x" and server "b@x" gives "a@x"; an empty entry with server "b@x" gives
		// "b@x".
		if (!Tools.isEmptyString(email))
			UserInfo.getInstance(context).email = email;
		else if (!Tools.isEmptyString(nl.email))
			UserInfo.getInstance(context).email = nl.email;
		if (!Tools.isEmptyString(nl.nick))
			UserInfo.getInstance(context).nick = nl.nick;
		if (!Tools.isEmptyString(password))
			UserInfo.getInstance(context).password = password;
		if (!Tools.isEmptyString(nl.user_photo))
			UserInfo.getInstance(context).userPhoto = nl.user_photo;
		if (!Tools.isEmptyString(nl.user_large_photo))
			UserInfo.getInstance(context).user_large_photo = nl.user_large_photo;
		if (!Tools.isEmptyString(nl.mobile))
			UserInfo.getInstance(context).mobile = nl.mobile;
		// These four are overwritten on every call, even when the server sends zero. The int
		// gender becomes text, so 1 is stored as "1".
		UserInfo.getInstance(context).gender = "" + nl.gender;
		UserInfo.getInstance(context).verified = nl.verified;
		UserInfo.getInstance(context).point = nl.point;
		UserInfo.getInstance(context).setted_email = nl.setted_email;
		if (!Tools.isEmptyString(nl.sign))
			UserInfo.getInstance(context).sign = nl.sign;
		if (!Tools.isEmptyString(nl.user_cover))
			UserInfo.getInstance(context).userCover = nl.user_cover;
		if (!Tools.isEmptyString(nl.location))
			UserInfo.getInstance(context).location = nl.location;
		
		// Writes the merged fields to preferences. The count setters below persist their own keys
		// as they run, so they do not depend on this call.
		UserInfo.getInstance(context).save();
		UserInfo.getInstance(context).setUserFollowerCount(nl.followers_count);
		UserInfo.getInstance(context).setUserFriendsCount(nl.following_count);
		UserInfo.getInstance(context).setUserCreateRecipeCount(nl.recipes_count);
		UserInfo.getInstance(context).setUserCreateDishCount(nl.dishes_count);
		UserInfo.getInstance(context).setUserDiaryCount(nl.diaries_count);
		UserInfo.getInstance(context).setUserFavorRecipeCount(nl.favorites_count);
		UserInfo.getInstance(context).saveSocialTokens(nl.socialTokens);
	}

	public void login(){
			// Strips dots from the version name, so "2.3.1" is sent as "231".
			String ver = Common.getAppVersionName(context).replace(".", "");
			String userId = UserInfo.getInstance(context).userid;
			// With no stored id the request carries "0", the same value hasLogin treats as signed
			// out.
			if (Tools.isEmptyString(userId))
				userId = "0";
			Protocol p = CyverenWebAPI.getLogin(context, email, mobile, password, userId, ver, Build.MODEL, Build.VERSION.SDK + "," + Build.VERSION.RELEASE, Device.getInstance(context).getTelephonyManager().getDeviceId());
			p.startTrans( new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
				@Override
				public void onResult(Bean b) {
					// save runs before onSuccess, so the id passed to the listener is the one just
					// received rather than the previous one.
					save((UserLoginBean)b);
					if(loginListener != null){
						loginListener.onSuccess(UserInfo.getInstance(context).userid);
					}
				}
				@Override
				public void onException(Exception e) {
					if(loginListener != null){
						String msg = e.getMessage();
						// Network failures get a fixed resource string. Any other exception passes
						// its own getMessage text, which may be null.
						if (e instanceof IOException) {
							// 处理网络异常的信息显示，替换为友好提示
							msg=context.getResources().getString(R.string.IOExceptionPoint);
						}
						loginListener.onFailed(msg);
					}
				}

			});
	}

}
