/*
 * Caches the signed-in user's profile for the whole process, backed by SharePersistent key/value
 * preferences. getInstance creates one instance lazily, and its constructor loads each profile
 * field from preferences. Callers change the public fields and then call save to write them back,
 * while each count setter writes its own key at once. Counts are held as strings, and their
 * getters turn an empty or "null" value into "0". logout erases the stored profile, clears the
 * fields in memory and ends the Renren session. The class can also start a login through
 * LoginModel, read and write four message-notification switches, and store Sina Weibo and QZone
 * tokens from the server.
 */
package com.cyveren.user;

import android.app.Activity;
import android.content.Context;

import com.cyveren.bean.SocialTokenBean;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.weibo.net.Token;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfo implements Serializable{

	private static final long serialVersionUID = -2157665543254119884L;
	public String email;
	public String password;
	public String nick;
	public String userPhoto;
	public String user_large_photo;
	public String gender;
	public String userid;
	public String mobile;
	public String location;
	public String userCover;
	public String sign;
	/**
	 * Loaded by parsing the stored text, and written back as text by save.
	 */
	public int verified;
	public int setted_email;
	public String introduction;
	/**
	 * A flag kept as text. hasRequestedEmail counts any value other than empty or "null" as set,
	 * and setRequestedEmail writes "1".
	 */
	private String requested_email;
	public int point;
	/**
	 * The counts below are decimal strings, or null when never stored. Read them through the
	 * getters, which supply "0" for those cases.
	 */
	private String createRecipeCount;
	private String createDishCount;
	private String userFootprintCount;
	private String userFriendCount;
	private String userDiaryCount;
	private String userFollowerCount;
	private String userUnreadMessageCount;
	private String userFavorLocationsCount;
	private String userFavorCount;
	private String activeCode;

	/**
	 * The array order fixes each switch's index in the int arrays used by getMsgSwitch and
	 * setMsgSwitch, and delete removes these keys on logout.
	 */
	private final String []keysSwitch=new String []{
			"setting_bind_comment_msg",
			"setting_bind_favor_msg",
			"setting_bind_follow_msg",
			"setting_bind_notification_msg"
	};

	/**
	 * The single shared instance. It keeps the Context from the first getInstance call, and
	 * contexts passed later are ignored.
	 */
	public static UserInfo instance = null;

	protected static class Keys {
		public static final String USER_EMAIL = "user_email";
		public static final String USER_PASSWORD = "user_password";
		public static final String USER_NICK = "user_nick";
		public static final String USER_PHOTO = "user_photo";
		public static final String USER_GENDER = "gender";
		public static final String USER_ID = "user_id";
		public static final String USER_MOBILE = "user_mobile";
		public static final String USER_LOCATION = "user_location";
		public static final String USER_COVER = "user_cover";
		public static final String USER_SIGN = "user_sign";
		public static final String USER_VERIFIED = "user_verified";
		public static final String USER_SETTED_EMAIL = "setted_email";
		public static final String REQUESTED_EMAIL = "requested_email";
		public static final String USER_POINT = "user_point";
		public static final String USER_CREATE_RECIPE_COUNT = "user_create_recipe_count";
		public static final String USER_FOOTPRINT_COUNT = "user_footprint_count";
		public static final String USER_FOLLOWING = "user_following";
		public static final String USER_DIARY_COUNT = "user_diary_count";
		public static final String USER_FAVORITE_RECIPE_COUNT = "user_favorite_recipe_count";
		public static final String USER_FEATURES = "user_features";
		public static final String USER_FLAVORS = "user_flavors";
		public static final String USER_LAST_LOGIN_TIME = "user_last_login_time";
		public static final String USER_CREATE_DISH_COUNT = "user_create_dish_count";
		/**
		 * The stored key "user_following_count" is distinct from USER_FOLLOWING's
		 * "user_following". This one holds follower counts and the other holds following counts.
		 */
		public static final String USER_FOLLOWER_COUNT = "user_following_count";
		public static final String USER_UNREAD_MESSAGE_COUNT = "user_unread_message_count";
		public static final String USER_INTRODUCTION = "user_introduction";
		public static final String USER_LOCATIONS_COUNT = "favor_locations_count";
		public static final String USER_LARGE_PHOTO = "user_large_photo";
		public static final String USER_ACTIVE_CODE = "active_code";
	}

	private Context context;

	/**
	 * Reads each field from preferences, so the instance starts with whatever the last save or
	 * setter wrote.
	 */
	protected UserInfo(Context context) {
		this.context = context;
		
		email = SharePersistent.getInstance().getPerference(context, Keys.USER_EMAIL);
		password = SharePersistent.getInstance().getPerference(context, Keys.USER_PASSWORD);
		nick = SharePersistent.getInstance().getPerference(context, Keys.USER_NICK);
		userPhoto = SharePersistent.getInstance().getPerference(context, Keys.USER_PHOTO);
		user_large_photo = SharePersistent.getInstance().getPerference(context, Keys.USER_LARGE_PHOTO);
		gender = SharePersistent.getInstance().getPerference(context, Keys.USER_GENDER);
		userid = SharePersistent.getInstance().getPerference(context, Keys.USER_ID);
		mobile = SharePersistent.getInstance().getPerference(context, Keys.USER_MOBILE);
		location = SharePersistent.getInstance().getPerference(context, Keys.USER_LOCATION);
		userCover = SharePersistent.getInstance().getPerference(context, Keys.USER_COVER);
		introduction = SharePersistent.getInstance().getPerference(context, Keys.USER_INTRODUCTION);

		// A missing or non-numeric stored value makes parseInt throw. The catch turns that into 0,
		// and the same applies to point and setted_email.
		try {
			verified = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_VERIFIED));
		} catch (Exception e) {
			verified = 0;
		}

		try {
			point = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_POINT));
		} catch (Exception e) {
			point = 0;
		}

		sign = SharePersistent.getInstance().getPerference(context, Keys.USER_SIGN);
		try {
			setted_email = Integer.parseInt(SharePersistent.getInstance().getPerference(context, Keys.USER_SETTED_EMAIL));
		} catch (Exception e) {
			setted_email = 0;
		}
		requested_email = SharePersistent.getInstance().getPerference(context, Keys.REQUESTED_EMAIL);
		createRecipeCount = SharePersistent.getInstance().getPerference(context, Keys.USER_CREATE_RECIPE_COUNT);
		createDishCount = SharePersistent.getInstance().getPerference(context, Keys.USER_CREATE_DISH_COUNT);
		userFootprintCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOOTPRINT_COUNT);
		userFriendCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOLLOWING);
		userDiaryCount = SharePersistent.getInstance().getPerference(context, Keys.USER_DIARY_COUNT);
		userFollowerCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FOLLOWER_COUNT);
		userUnreadMessageCount = SharePersistent.getInstance().getPerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
		userFavorLocationsCount = SharePersistent.getInstance().getPerference(context, Keys.USER_LOCATIONS_COUNT);
		userFavorCount = SharePersistent.getInstance().getPerference(context, Keys.USER_FAVORITE_RECIPE_COUNT);
		activeCode = SharePersistent.getInstance().getPerference(context, Keys.USER_ACTIVE_CODE);

	}

	/**
	 * Builds the instance only on the first call, so every caller shares the same fields until the
	 * process ends.
	 */
	public static UserInfo getInstance(Context context) {
		if (UserInfo.instance == null)
			UserInfo.instance = new UserInfo(context);
		return UserInfo.instance;
	}
	
	public void setActiveCode(String activeCode) {
		this.activeCode = activeCode;
	}
	
	public String getActiveCode() {
		return activeCode;
	}

	/**
	 * give a judgment whether the emailbox and the passwordbox is null,default
	 * not need to judge the mobilebox.
	 */
	public boolean accountCorrect() {
		return !Tools.isEmptyString(email) && !Tools.isEmptyString(password);
	}

	/**
	 * Does nothing when email or password is empty. No listener is passed, so the only visible
	 * effect of success is the profile that LoginModel.save stores.
	 */
	public void emailLogin(Activity activity) {
		if (accountCorrect()) {
			LoginModel login = new LoginModel(activity, email, mobile, password, null);
			login.login();
		}
	}

	/**
	 * Unlike emailLogin, missing input throws NullPointerException instead of returning. The
	 * mobile number is passed as both email and mobile, so on success save stores it as the email
	 * too.
	 */
	public void mobileLogin(Activity activity) {
		if (Tools.isEmptyString(mobile) || Tools.isEmptyString(password))
			throw new NullPointerException("mobile or password is null");
		LoginModel login = new LoginModel(activity, mobile, mobile, password, null);
		login.login();
	}

	/**
	 * Treats a null, empty or "0" id as signed out. "0" is the id LoginModel sends when none is
	 * stored.
	 */
	public boolean hasLogin() {
		return !Tools.isEmptyString(userid) && !userid.equals("0") ;
	}

	/**
	 * Writes every cached field. The int fields are concatenated into strings such as "0" or "12",
	 * which the constructor parses back. The message switches are not written here.
	 */
	public void save() {
		SharePersistent.getInstance().savePerference(context, Keys.USER_EMAIL, email);
		SharePersistent.getInstance().savePerference(context, Keys.USER_PASSWORD, password);
		SharePersistent.getInstance().savePerference(context, Keys.USER_NICK, nick);
		SharePersistent.getInstance().savePerference(context, Keys.USER_PHOTO, userPhoto);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LARGE_PHOTO, user_large_photo);
		SharePersistent.getInstance().savePerference(context, Keys.USER_GENDER, gender);
		SharePersistent.getInstance().savePerference(context, Keys.USER_ID, userid);
		SharePersistent.getInstance().savePerference(context, Keys.USER_MOBILE, mobile);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATION, location);
		SharePersistent.getInstance().savePerference(context, Keys.USER_COVER, userCover);
		SharePersistent.getInstance().savePerference(context, Keys.USER_SIGN, sign);
		SharePersistent.getInstance().savePerference(context, Keys.USER_INTRODUCTION, introduction);

		SharePersistent.getInstance().savePerference(context, Keys.USER_SETTED_EMAIL, "" + setted_email);
		SharePersistent.getInstance().savePerference(context, Keys.REQUESTED_EMAIL, requested_email);
		SharePersistent.getInstance().savePerference(context, Keys.USER_VERIFIED, "" + verified);
		SharePersistent.getInstance().savePerference(context, Keys.USER_POINT, "" + point);

		SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_DISH_COUNT, createDishCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWING, userFriendCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_DIARY_COUNT, userDiaryCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWER_COUNT, userFollowerCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_UNREAD_MESSAGE_COUNT, userUnreadMessageCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATIONS_COUNT, userFavorLocationsCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT, userFavorCount);
		SharePersistent.getInstance().savePerference(context, Keys.USER_ACTIVE_CODE, activeCode);

	}

	/**
	 * Removes the stored profile keys and the four message-switch keys, then clears the fields in
	 * memory.
	 */
	private void delete() {
		SharePersistent.getInstance().deletePerference(context, Keys.USER_EMAIL);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_NICK);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_PASSWORD);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_PHOTO);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_GENDER);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_ID);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_MOBILE);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_LOCATION);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_COVER);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_SIGN);

		SharePersistent.getInstance().deletePerference(context, Keys.USER_CREATE_RECIPE_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FOOTPRINT_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FOLLOWING);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FOLLOWER_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_DIARY_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_UNREAD_MESSAGE_COUNT);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_LOCATIONS_COUNT);

		SharePersistent.getInstance().deletePerference(context, Keys.USER_VERIFIED);
		SharePersistent.getInstance().deletePerference(context, Keys.USER_SETTED_EMAIL);
		SharePersistent.getInstance().deletePerference(context, Keys.REQUESTED_EMAIL);
		
		//删除消息推送设置
		for(int i=0;i<keysSwitch.length;i++)
			SharePersistent.getInstance().deletePerference(context, keysSwitch[i]);

		// Resets the fields in the shared instance so later readers see the signed-out state
		// without a new instance. For example, hasLogin now returns false because userid is null.
		email = null;
		password = null;
		nick = null;
		userid = null;
		userPhoto = null;
		user_large_photo = null;
		gender = null;
		mobile = null;
		location = null;
		userCover = null;
		sign = null;
		verified = 0;
		point = 0;
		setted_email = 0;
		requested_email = null;
		introduction = null;

		createRecipeCount = null;
		createDishCount = null;
		userFootprintCount = null;
		userFriendCount = null;
		userDiaryCount = null;
		userFollowerCount = null;
		userFavorLocationsCount = null;
		userFavorCount = null;
	}

	/**
	 * Clears the profile first, then ends the Renren session and deletes the saved feedback text
	 * and email.
	 */
	public void logout() {
		delete();

		RenrenOAuthObject renren = new RenrenOAuthObject(context);
		renren.clearSession(context);
		SharePersistent.getInstance().deletePerference(context, "feedback_content");
		SharePersistent.getInstance().deletePerference(context, "feedback_email");
	}

	/**
	 * 设置用户发表的菜谱和做法的数量。
	 * 
	 * @param count
	 *            数量
	 */

	public void setUserCreateRecipeCount(int count) {
		// Negative counts are clamped to zero, so -3 is stored as "0" and 12 as "12". The value is
		// written to preferences at once, without waiting for save.
		createRecipeCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_RECIPE_COUNT, createRecipeCount);
	}

	public void setUserCreateDishCount(int count) {
		createDishCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_CREATE_DISH_COUNT, createDishCount);
	}

	/**
	 * 设置用户的足迹的数量。
	 * 
	 * @param count
	 *            数量
	 */

	public void setUserFootprintCount(int count) {
		userFootprintCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOOTPRINT_COUNT, userFootprintCount);
	}

	public void setUserFavorRecipeCount(int count) {
		userFavorCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FAVORITE_RECIPE_COUNT, userFavorCount);
	}
	
	public void setUserFollowerCount(int count) {
		userFollowerCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWER_COUNT, userFollowerCount);
	}
	
	public void setUserDiaryCount(int count) {
		userDiaryCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_DIARY_COUNT, userDiaryCount);
	}

	public void setUserFriendsCount(int count) {
		userFriendCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_FOLLOWING, userFriendCount);
	}

	public void setUserFavorLocationsCount(int count) {
		userFavorLocationsCount = String.valueOf(count < 0 ? 0 : count);
		SharePersistent.getInstance().savePerference(context, Keys.USER_LOCATIONS_COUNT, userFavorLocationsCount);
	}

	/**
	 * 获取用户发表的菜谱和做法的数量。
	 */

	public String getUserCreateRecipeCount() {
		// Returns the stored text unless it is empty or the literal "null", in which case it
		// returns "0". The other count getters follow the same rule.
		return (!Tools.isEmptyString(createRecipeCount)) && (!createRecipeCount.equals("null")) ? createRecipeCount : "0";
	}
	
	public String getUserCreateDishCount() {
		return (!Tools.isEmptyString(createDishCount)) && (!createDishCount.equals("null")) ? createDishCount : "0";
	}

	/**
	 * 获取用户相关的关注人的数量。
	 */

	public String getUserFriendsCount() {
		return (!Tools.isEmptyString(userFriendCount)) && (!userFriendCount.equals("null")) ? userFriendCount : "0";
	}
	
	/**
	 * 获取用户相关的粉丝的数量。
	 */
	
	public String getUserFollowersCount() {
		return (!Tools.isEmptyString(userFollowerCount)) && (!userFollowerCount.equals("null")) ? userFollowerCount : "0";
	}

	/**
	 * 获取用户相关的足迹的数量。
	 */
	public String getUserFootprintCount() {
		return (!Tools.isEmptyString(userFootprintCount)) && (!userFootprintCount.equals("null")) ? userFootprintCount : "0";
	}
	
	/**
	 * 获取用户相关的收藏做法的数量。
	 */
	public String getUserFavorRecipeCount() {
		return (!Tools.isEmptyString(userFavorCount)) && (!userFavorCount.equals("null")) ? userFavorCount : "0";
	}
	
	/**
	 * 获取用户相关的随手记的数量。
	 */
	
	public String getUserDiaryCount() {
		return (!Tools.isEmptyString(userDiaryCount)) && (!userDiaryCount.equals("null")) ? userDiaryCount : "0";
	}

	/**
	 * 获取用户相关的美食地图的数量。
	 */
	public String getUserFavorLocationsCount() {
		return (!Tools.isEmptyString(userFavorLocationsCount)) && (!userFavorLocationsCount.equals("null")) ? userFavorLocationsCount : "0";
	}

	public boolean hasRequestedEmail() {
		// True once setRequestedEmail has run, or whenever a stored value other than empty or
		// "null" is present.
		return (!Tools.isEmptyString(requested_email)) && (!requested_email.equals("null"));
	}

	public void setRequestedEmail() {
		requested_email = "1";
		// Written to preferences straight away, so the flag survives a restart without a save.
		SharePersistent.getInstance().savePerference(context, Keys.REQUESTED_EMAIL, requested_email);
	}

	/**
	 * Each switch defaults to 1 when its key has no value. A stored non-numeric value would make
	 * parseInt throw.
	 */
	public int[] getMsgSwitch() {
		int[] values = new int[] { 1, 1, 1, 1 };
		for (int i = 0; i < keysSwitch.length; i++) {
			String aString = SharePersistent.getInstance().getPerference(context, keysSwitch[i]);
			if (!Tools.isEmptyString(aString))
				values[i] = Integer.parseInt(aString);
		}
		return values;
	}

	/**
	 * Reads the first four entries of values in keysSwitch order, so a shorter array throws
	 * ArrayIndexOutOfBoundsException. Each value is stored as decimal text, for example 0 becomes
	 * "0".
	 */
	public void setMsgSwitch(int[] values) {
		for (int i = 0; i < keysSwitch.length; i++) {
			SharePersistent.getInstance().savePerference(context, keysSwitch[i], "" + values[i]);
		}

	}
	
	/**
	 * Sends each token to its platform by channel. Channel 1 fills the static Sina Weibo user id,
	 * nick and token with its expiry and then saves them. Channel 2 saves the QZone id, token and
	 * expiry. Other channels store nothing.
	 */
	public void saveSocialTokens(ArrayList<SocialTokenBean> socialTokens){
		for (SocialTokenBean socialTokenBean : socialTokens) {
			
			if(socialTokenBean.channel==1){
				SinaWeibo.userId = socialTokenBean.auid;
				SinaWeibo.userNick = socialTokenBean.nick;
				Token token=new Token(socialTokenBean.token,"");
				token.setExpiresTime(socialTokenBean.expire_in);
				SinaWeibo.setToken(token); 
				SinaWeibo.saveToken(context);
			}
			else if(socialTokenBean.channel==2){
				QZone.saveToken(context, socialTokenBean.auid, socialTokenBean.token);
				QZone.saveExpiresin(context, socialTokenBean.expire_in);
			}
			else if(socialTokenBean.channel==3){
			}
			else if(socialTokenBean.channel==4){
			}
			else if(socialTokenBean.channel==5){
			}
		}
	}
}
