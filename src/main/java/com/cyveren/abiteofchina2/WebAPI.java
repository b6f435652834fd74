/*
 * Builds request objects for the app's server API without keeping any state of its own. Each
 * static method joins a path onto the inherited HOST and fills a Param of form fields, usually
 * starting from getPostParam(context). It returns a CyverenProtocol, or a CyverenUploadProtocol
 * for the dish photo upload, made with the getHeader(context) header, a boolean flag and a cache
 * level. The Javadoc calls that flag forceRequest, meaning force a network request. Paging values
 * and ids mostly go into the URL path, while search terms, text and JSON payloads go into the form
 * fields.
 */
package com.cyveren.abiteofchina2;

import android.content.Context;

import com.cyveren.bean.ContactBean;
import com.cyveren.bean.UserBean;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.ImageItem;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenProtocol;
import com.cyveren.webapi.CyverenUploadProtocol;
import com.cyveren.webapi.CyverenWebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器交互的webapi
 * 
 */
public class WebAPI extends CyverenWebAPI {

	/**
	 * Wraps one image for a multipart upload and appends it to forms. Any Exception or Error
	 * thrown while building the ImageItem is logged and swallowed. The list is then left without
	 * that file, and uploadDish still returns a request with no image part.
	 */
	private static void addImageData(List<FormFile> forms, String data, String fileName) {
		try {
			ImageItem imgItem = new ImageItem(data, fileName);
			forms.add(imgItem);
		} catch (Exception e) {
			Logger.w(e);
		} catch (Error er) {
			Logger.w(er);
		}
	}

	/**
	 * 得到菜谱详情
	 * 
	 * @param id
	 *            菜谱id
	 */
	public static Protocol getRecipeDetail(Context context, int id, String author_id) {
		// The recipe id goes into the path and author_id into the form fields. The flag is always
		// true, and the response may be cached on disk.
		return new CyverenProtocol(context, HOST + "/recipe/detail/" + id, getPostParam(context)
				.append("author_id", author_id), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	public static Protocol getDoMultipleFollow(Context context,ArrayList<UserBean> users){

		// Collects each user's user_id into a JSON array, which is sent as the single field fids.
		// An empty list sends the text "[]", and a null list fails at users.size().
		JSONArray uids=new JSONArray();
		for(int i=0,len=users.size();i<len;++i){
			uids.put(users.get(i).user_id);
		}
		return new CyverenProtocol(context, HOST + "/user/multiplefollow", getPostParam(context)
				.append("fids",uids.toString()), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	public static Protocol getContactFriends(Context context, ArrayList<ContactBean> array) {

		JSONArray uids = new JSONArray();
		for (int i = 0, len = array.size(); i < len; ++i) {
			ContactBean bean = array.get(i);
			// Each contact becomes one object with mobile and nick keys. org.json drops a key
			// whose value is null, so a contact without a name still sends an object, just without
			// nick.
			JSONObject object = new JSONObject();
			try {
				object.put("mobile", bean.mobile);
				object.put("nick", bean.name);
			} catch (JSONException e) {
			}
			uids.put(object);
		}
		// The whole address book travels as one JSON text in the addressbook field, for example
		// [{"mobile":"m1","nick":"n1"},{"mobile":"m2","nick":"n2"}].
		return new CyverenProtocol(context, HOST + "/user/setaddressbook",
				getPostParam(context).append("addressbook", uids.toString()), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	/**
	 * 得到关键字搜索的菜谱
	 * 
	 * @param forceRequest
	 *            是否强制请求网络
	 * @param keyword
	 *            关键字
	 */
	public static Protocol getKeywordSearchRecipes(Context context, boolean forceRequest, String keyword,
			String tag, int offset, int limit) {
		// Paging is part of the path: offset 20 and limit 10 give HOST + "/recipe/keyword/20/10",
		// with keyword and tag sent as form fields.
		String action = HOST + "/recipe/keyword/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context).append("keyword", keyword).append(
				"tag", tag), getHeader(context), forceRequest, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 得到关键字搜索的菜谱
	 * 
	 * @param forceRequest
	 *            是否强制请求网络
	 * @param keyword
	 *            关键字
	 */
	public static Protocol getSearchRecipes(Context context, boolean forceRequest, String keyword, String tag,
			int offset, int limit) {
		// Same fields and paging as getKeywordSearchRecipes, but sent to the /recipe/search/ path.
		String action = HOST + "/recipe/search/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context).append("keyword", keyword).append(
				"tag", tag), getHeader(context), forceRequest, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 得到tag搜索的菜谱
	 * 
	 * @param tag
	 *            标签
	 * @param forceRequest
	 *            是否强制请求网络
	 */
	public static Protocol getTagSearchRecipes(Context context, String tag, boolean forceRequest, int offset, int limit) {
		// The tag alone is sent as a form field, and offset and limit form the last two path
		// segments.
		String action = HOST + "/recipe/tagsearch/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context).append("tag", tag), getHeader(context),
				forceRequest, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 获取用户的share的菜谱
	 */
	public static Protocol getUserRecipes(Context context, boolean forceRequest, String userid, int offset, int limit) {
		// userid is joined into the path as is, with no encoding. It must not contain '/' or other
		// characters that would change the path.
		return new CyverenProtocol(context, HOST + "/user/userrecipes/" + userid + "/" + offset + "/" + limit,
				getPostParam(context), getHeader(context), forceRequest, Protocol.CACHE_LEVEL_DISK);
	}

	// 合并菜谱收藏
	public static Protocol synUserCollects(Context context, ArrayList<String> list,
			ArrayList<String> idsToDelete) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); ++i) {
			sb.append(list.get(i));
			if (i < list.size() - 1)
				sb.append(",");
		}
		// The payload holds two arrays, one of ids to keep under "collection" and one of ids to
		// remove under "delete". For list ["3","7"] and idsToDelete ["5"] it becomes
		// {"collection":["3","7"],"delete":["5"]}.
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			jsonArray.put(list.get(i));
		}

		// If a put fails, the failure is only logged and that key is missing from the JSON. The
		// request is still built.
		try {
			jsonObj.put("collection", jsonArray);
		} catch (JSONException e1) {
			Logger.w(e1);
		}

		JSONArray jsonArray2 = new JSONArray();
		for (int i = 0; i < idsToDelete.size(); i++) {
			jsonArray2.put(idsToDelete.get(i));
		}

		try {
			jsonObj.put("delete", jsonArray2);
		} catch (JSONException e) {
			Logger.w(e);
		}

		// The JSON text is sent under the form field "id". The user id comes from the UserInfo
		// instance for this context, not from a parameter.
		String json = jsonObj.toString();
		return new CyverenProtocol(context, HOST + "/user/syncfavos", getPostParam(context).append("userid",
				UserInfo.getInstance(context).userid).append("id", json), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	// 删除垃圾菜谱
	public static Protocol synUserRecipes(Context context, String addstr, String delstr) {
		// addstr and delstr are sent exactly as the caller formatted them, with no joining or JSON
		// wrapping done here.
		return new CyverenProtocol(context, HOST + "/user/syncrecipes", getPostParam(context).append("collection",
				addstr).append("delete", delstr), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	// 每日菜谱
	public static Protocol getDailyRecipe(Context context) {
		String action = "/recipe/daily/";
		// The flag is false, unlike most methods here, so by the flag's Javadoc meaning this
		// request does not force the network.
		return new CyverenProtocol(context, HOST + action, getPostParam(context), getHeader(context), false,
				Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 取得大师分类列表
	 * */
	public static Protocol getExpertsCatalog(Context context) {
		String action = "/user/experts/catalogs";
		return new CyverenProtocol(context, HOST + action, getPostParam(context), getHeader(context), false,
				Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 获取某一大师分类的用户.
	 * */
	public static Protocol getProUsers(Context context, int catalogId, boolean forceRequest, int offset, int limit) {
		// Builds a path such as "/user/experts/4/0/20" for catalog 4, offset 0 and limit 20,
		// before prefixing HOST.
		String action = "/user/experts/" + catalogId + "/" + offset + "/" + limit;
		return new CyverenProtocol(context, HOST + action, getPostParam(context), getHeader(context), forceRequest,
				Protocol.CACHE_LEVEL_DISK);
	}

	// 获取菜谱的评论
	public static Protocol getRecipeComment(Context context, int id, int offset, int limit) {
		// Returns one page of comments for recipe id from the flatcomments path. The older
		// previewcomments path is used by getRecipeCommentOld below.
		return new CyverenProtocol(context, HOST + "/recipe/flatcomments/" + id + "/" + offset + "/" + limit,
				getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 获取菜谱的评论
	public static Protocol getRecipeCommentOld(Context context, int recipe_id, int offset, int limit) {
		// Same paging layout as getRecipeComment, but it uses the previewcomments path.
		return new CyverenProtocol(context, HOST + "/recipe/previewcomments/" + recipe_id + "/" + offset + "/"
				+ limit, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	public static Protocol getAddComment(Context context, int comment_id, int post_id, int recipe_id, int type,
			String content, String user_id, int to_user_id) {
		// Starts from a new Param rather than getPostParam(context), so only the fields appended
		// here plus whatever Param itself holds are sent. The int ids become text through "" +
		// value, and the client field takes the inherited CLIENT_ID.
		return new CyverenProtocol(context, HOST + "/user/addrecipecomment", new Param()
				.append("reply_id", "" + comment_id).append("content", content).append("user_id", user_id).append(
						"post_id", "" + post_id).append("recipe_id", "" + recipe_id).append("to_user_id",
						"" + to_user_id).append("type", "" + type).append("client", "" + CLIENT_ID),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol getDeleteComment(Context context, String user_id, int comment_id) {
		// Also builds its form from a new Param. A null user_id turns into the text "null" through
		// string concatenation.
		return new CyverenProtocol(context, HOST + "/user/delrecipecomment/", new Param()
				.append("user_id", "" + user_id).append("comment_id", "" + comment_id), getHeader(context), true,
				Protocol.CACHE_LEVEL_NONE);
	}

		// 获取缓存的个性推荐菜谱
		public static Protocol getPersonalRecipe(Context context, boolean forceRequest) {
			// The request carries the current device time as a form field, read at the moment the
			// Protocol is built.
			final Date d = Calendar.getInstance().getTime();
	
			// The pattern uses a 24-hour clock and formats in the device's default time zone. A
			// new formatter is made on each call.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = df.format(d);
	
			String action = "/recipe/forme/";
			return new CyverenProtocol(context, HOST + action, getPostParam(context).append("time", time),
					getHeader(context), forceRequest, Protocol.CACHE_LEVEL_DISK);
		}
	// / / 以下是收藏的
	public static Protocol getSaveUserFavorite(Context context, String user_id, int recipe_id, int trigger) {
		// This request and getCancelFavorite pass null where the other methods pass
		// getHeader(context). recipe_id and trigger are sent as decimal text.
		return new CyverenProtocol(context, HOST + "/user/addCollect", getPostParam(context).append("userid",
				"" + user_id).append("recipe_id", "" + recipe_id).append("trigger", "" + trigger), null, true,
				Protocol.CACHE_LEVEL_NONE);
	}

	// 取消收藏
	public static Protocol getCancelFavorite(Context context, String user_id, int recipe_id) {
		// Uses the same user and recipe fields as getSaveUserFavorite, without trigger, and sends
		// them to the cancel path with no cache.
		return new CyverenProtocol(context, HOST + "/user/cancelCollect", getPostParam(context).append("userid",
				"" + user_id).append("recipe_id", "" + recipe_id), null, true, Protocol.CACHE_LEVEL_NONE);
	}

	// 标签菜谱
	public static Protocol tagRecipe(Context context, int recipe_id, String tags) {
		// tags is sent as one string in whatever format the caller built.
		return new CyverenProtocol(context, HOST + "/user/tagrecipe", getPostParam(context).append("recipe_id",
				"" + recipe_id).append("tags", tags), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	// 删除用户标签
	public static Protocol getDeleteUserTag(Context context, String tag) {
		// The tag to remove is a form field, and the path ends with a trailing slash.
		return new CyverenProtocol(context, HOST + "/user/deletetag/", getPostParam(context).append("tag", tag),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	// 用户标签
	public static Protocol getUserTags(Context context, String recipe_id, int offset, int limit) {
		// recipe_id is a String here and goes into the form fields, while offset and limit go into
		// the path.
		return new CyverenProtocol(context, HOST + "/user/tags/" + offset + "/" + limit, getPostParam(context)
				.append("recipe_id", recipe_id), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 特定标签
	public static Protocol getSortTags(Context context, int offset, int limit) {
		return new CyverenProtocol(context, HOST + "/tag/featured/" + offset + "/" + limit, getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 得到用户的收藏
	 * */
	public static Protocol getUserFavorites(Context context, String user_id, int offset, int limit, String tag) {
		// user_id and the paging values form the path, and the tag filter travels as a form field.
		return new CyverenProtocol(context, HOST + "/user/favorites/" + user_id + "/" + offset + "/" + limit,
				getPostParam(context).append("tag", tag), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	// ///热门
	/**
	 * 取得热门菜谱
	 * */
	public static Protocol getHotRecipes(Context context, boolean forceRequest, int offset, int limit) {

		return new CyverenProtocol(context, HOST + "/recipe/hots/" + offset + "/" + limit, getPostParam(context),
				getHeader(context), forceRequest, Protocol.CACHE_LEVEL_DISK);
	}

	// / 取得食材目录
	public static Protocol getIngredientCatalog(Context context) {
		return new CyverenProtocol(context, HOST + "/recipe/ingredientscatalog", getPostParam(context),
				getHeader(context), false, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 取得菜谱分类列表
	 */
	public static Protocol getCateTags(Context context, int cateid) {
		// cateid is the only input and forms the last path segment.
		return new CyverenProtocol(context, HOST + "/recipe/catetags/" + cateid, getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 取得某人的创作
	public static Protocol getUserDishes(Context context, String user_id, int offset, int limit) {
		String action = HOST + "/recipe/userdishes/" + user_id + "/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 取得这个 recipe 下创作的菜
	 */
	public static Protocol getRecipeDishes(Context context, int recipe_id, int offset, int limit, int latest) {

		// latest is a fourth path segment after the paging values. Recipe 12 with offset 0, limit
		// 20 and latest 1 gives "/recipe/recipedishes/12/0/20/1".
		String action = HOST + "/recipe/recipedishes/" + recipe_id + "/" + offset + "/" + limit + "/" + latest;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 取得“最赞菜”
	public static Protocol getHotDishes(Context context, int offset, int limit) {
		String action = HOST + "/recipe/hotdishes/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 赞某菜
	 */
	public static Protocol getLikeDish(Context context, int dish_id) {
		// Liking and unliking change server state, so both requests use CACHE_LEVEL_NONE.
		String action = HOST + "/recipe/likedish/" + dish_id;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	/**
	 * 取消赞菜
	 */
	public static Protocol getUnLikeDish(Context context, int dish_id) {
		String action = HOST + "/recipe/cancellikedish/" + dish_id;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	/**
	 * 得到菜品详情
	 * */
	public static Protocol getDishDetail(Context context, int dish_id) {
		String action = HOST + "/recipe/dish/" + dish_id;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 得到菜品评论列表
	 * */
	public static Protocol getDishComment(Context context, int dish_id, int start, int limit) {
		// The second paging value is named start here but takes the same path slot as offset
		// elsewhere.
		String action = HOST + "/recipe/dishcomments/" + dish_id + "/" + start + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 加入某个菜的评论
	 * */
	public static Protocol addDishComment(Context context, int to_user_id, int dish_id, int reply_id, int post_id,
			String content) {
		String action = HOST + "/recipe/adddishcomment";
		// All int ids are turned into decimal text before being added to the form with the comment
		// text.
		return new CyverenProtocol(context, action, getPostParam(context).append("dish_id", "" + dish_id).append(
				"content", content).append("reply_id", "" + reply_id).append("to_user_id", "" + to_user_id).append(
				"post_id", "" + post_id), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}

	public static Protocol deleteDishComment(Context context, int dish_id, int comment_id) {
		String action = HOST + "/recipe/deldishcomment";
		// Both the dish id and the comment id go into form fields, while deleteDish below puts its
		// dish id in the path.
		return new CyverenProtocol(context, action, getPostParam(context).append("dish_id", "" + dish_id).append(
				"comment_id", "" + comment_id), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	public static Protocol deleteDish(Context context, int dish_id) {
		String action = HOST + "/recipe/deletedish/" + dish_id;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	/**
	 * 上传作品：菜谱 id、描述和照片，multipart 发送
	 */
	public static Protocol uploadDish(Context context, int recipe_id, String description, String path) {
		// The photo at path is attached under the field name "image". If the ImageItem can't be
		// built, forms stays empty, as explained at addImageData.
		List<FormFile> forms = new ArrayList<FormFile>();
		addImageData(forms, path, "image");
		return new CyverenUploadProtocol(context, HOST + "/recipe/uploaddish", getPostParam(context).append("recipe_id", "" + recipe_id)
				.append("description", description), getHeader(context), forms, true, Protocol.CACHE_LEVEL_NONE);
	}
	/**
	 * 到想要菜单的详情
	 * */
	public static Protocol getMenuRecipes(Context context, int menu_id, int offset, int limit) {
		String action = HOST + "/recipe/menurecipe/" + menu_id + "/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/** 取得厨师列表 */
	public static Protocol getChefs(Context context, int page_num, int per_page) {
		// Pages by page number and page size rather than offset and limit, as the parameter names
		// show.
		String action = "/user/chefs/" + page_num + "/" + per_page;
		return new CyverenProtocol(context, HOST + action, getPostParam(context), getHeader(context), true,
				Protocol.CACHE_LEVEL_DISK);
	}

	public static Protocol getGroupedDishes(Context context, int offset, int limit) {
		String action = HOST + "/recipe/groupeddishes/" + offset + "/" + limit;
		// The flag is false here, so by the flag's Javadoc meaning this list need not force the
		// network.
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), false, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 取得首页的的 数据接口
	 * 
	 * @param time_diff
	 *            time_diff:距离上次用户刷新feed的间隔时间（分钟数）
	 */
	public static Protocol getRecomm(Context context, int time_diff) {
		String action = HOST + "/recipe/recomm";
		// time_diff is appended to the header object from getHeader, not to the post parameters.
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context).append("time_diff",
				"" + time_diff), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * 取得一级分类
	 */
	public static Protocol getCatalogs(Context context) {
		String action = HOST + "/recipe/flatcatalogs";
		// getHeader is called twice, once for this log line and once for the request, so the
		// logged object is a separate one from the object passed below.
		Logger.e(getHeader(context).toString());
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true,
				Protocol.CACHE_LEVEL_DISK);
	}

	// / 以下是百科的...
	public static Protocol getFlatCatalogs(Context context, int offset, int limit) {

		// Builds a path such as "/abiteofchina/flatcatalogs/0/20" for offset 0 and limit 20.
		String action = HOST + "/abiteofchina/flatcatalogs" + "/" + offset + "/" + limit;
		return new CyverenProtocol(
 context, action, getPostParam(context), getHeader(context),
				true, Protocol.CACHE_LEVEL_DISK);
	}

	// 取得新鲜事
	public static Protocol getUserFeeds(Context context) {
		String action = HOST + "/user/feeds";

		// Takes no paging. getFeedsProtocol uses the same path but with CACHE_LEVEL_NONE.
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 得到user的activity列表
	public static Protocol getActivites(Context context, int offset, int limit) {
		// Offset and limit are appended as path segments after "/activity/lists".
		return new CyverenProtocol(context, HOST + "/activity/lists" + "/" + offset + "/" + limit,
				getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 得到某道菜的点赞列表
	public static Protocol getDishLikes(Context context, String dish_id, int offset, int limit) {
		// dish_id is a String here and goes into the path unencoded, followed by offset and limit.
		String action = HOST + "/recipe/dishlikes/" + dish_id + "/" + offset + "/" + limit;
		return new CyverenProtocol(context, action, getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	// 提交社交网站的好友给服务器
	public static Protocol submitFriends(Context context, String anick, String ids, int channel, boolean needSendMsg) {
		// needSendMsg becomes "1" or "0" in send_msg, and channel is sent as decimal text.
		return new CyverenProtocol(context, HOST + "/user/socialfriends", getPostParam(context).append("ids", ids)
				.append("anick", anick).append("channel", "" + channel).append("send_msg", needSendMsg ? "1" : "0"),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);

	}

	// 提交社交网站的给服务器，并获取好友列表
	public static Protocol getFindFriends(Context context, String auid, String token, int channel, boolean needSendMsg) {
		// Sends the social account id and token for the given channel, with the same send_msg
		// encoding as submitFriends.
		return new CyverenProtocol(context, HOST + "/user/findfriends", getPostParam(context).append("token", token)
				.append("auid", auid).append("channel", "" + channel).append("send_msg", needSendMsg ? "1" : "0"),
				getHeader(context), true, Protocol.CACHE_LEVEL_DISK);

	}
	/**
	 * 更新duid
	 */
	public static Protocol getUpdateDuid(Context context){
		return new CyverenProtocol(context,HOST+"/app/updateduid",getPostParam(context),getHeader(context),
				true,Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getSyncFavorsByIMEIAndMac(Context context, String recipesJson){
		// imei and mac are read from inherited fields when the request is built. recipesJson is
		// sent as given under "ids".
		return new CyverenProtocol(context,HOST+"/user/dsyncfavorrecipes",getPostParam(context)
				.append("ids",recipesJson).append("imei",imei).append("mac",mac),
				getHeader(context),true,Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getFavorRecipesIMEIAndMac(Context context,int offset,int limit){
		return new CyverenProtocol(context,HOST+"/user/recipesbyduid",getPostParam(context),
				getHeader(context),true,Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getFeedsProtocol(Context context, int offset, int limit) {
		// Uses the same path as getUserFeeds, but with CACHE_LEVEL_NONE instead of disk caching.
		return new CyverenProtocol(context, HOST + "/user/feeds", getPostParam(context), getHeader(context), true,
				Protocol.CACHE_LEVEL_NONE);
	}
	
	/**
	 * 获取各社交网站好友
	 */
	public static Protocol getSocialUsers(Context context,int channel){
		// channel is turned into text with String.valueOf and is the only field added to the
		// common parameters.
		return new CyverenProtocol(context, HOST + "/user/allsocialfriends", getPostParam(context).append("channel",
				String.valueOf(channel)), getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getBindSocialAccount(Context context,String channel,String auid,String token,
			String expire_in,String anick){
		// String.valueOf on a null String reference returns the text "null", so a missing token or
		// nickname is sent as that word rather than left out.
		return new CyverenProtocol(context, HOST + "/user/bindsocialaccount", getPostParam(context).append("channel",
				String.valueOf(channel)).append("auid", String.valueOf(auid)).append("token", String.valueOf(token)).append("expire_in", String.valueOf(expire_in)).append("anick", String.valueOf(anick)),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol editTag(Context context,String oldTag,String newTag){
		// Sends the current tag name as old_name and its replacement as new_name.
		return new CyverenProtocol(context,HOST+"/user/edittag",getPostParam(context)
				.append("old_name", oldTag).append("new_name", newTag),getHeader(context),true,Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getUserCentralInfo(Context context){
		return new CyverenProtocol(context, HOST + "/user/centralinfo", getPostParam(context),
				getHeader(context), true, Protocol.CACHE_LEVEL_NONE);
	}
	
	public static Protocol getIngreInfo(Context context,String ingre){
		// The ingredient name goes into the form fields, and the response may be cached on disk.
		return new CyverenProtocol(context, HOST + "/recipe/ingreinfo", getPostParam(context)
				.append("ingre", ingre), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getSharingText(Context context){
		return new CyverenProtocol(context, HOST + "/app/sharingtext", getPostParam(context), getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}

	/**
	 * The query text is sent as a form field, not in the path.
	 */
	public static Protocol getRecipeSuggests(Context context,String query){
		return new CyverenProtocol(context, HOST + "/recipe/suggests", getPostParam(context)
				.append("query",query),getHeader(context),true,Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getTopDishes(Context context,int offset,int limit,int recipe_id){
		// recipe_id is the last path segment, after offset and limit. Offset 0, limit 5 and recipe
		// 12 give "/recipe/topdishes/0/5/12".
		return new CyverenProtocol(context, HOST + "/recipe/topdishes"+"/"+offset+"/"+limit+"/"+recipe_id, getPostParam(context)
				, getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getRankLists(Context context,int type){
		// type is the only input and forms the last path segment.
		return new CyverenProtocol(context, HOST + "/ranking/phases/"+type, getPostParam(context)
				, getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getRankItems(Context context,int rankid,int offset,int limit){
		// The ranking id comes first in the path, followed by offset and limit.
		return new CyverenProtocol(context, HOST + "/ranking/phase/"+rankid+"/"+offset+"/"+limit, getPostParam(context)
				, getHeader(context), true, Protocol.CACHE_LEVEL_DISK);
	}
	
	public static Protocol getAppEvents(Context context,int type){
		// type forms the last path segment, and the result is never cached.
		return new CyverenProtocol(context,HOST+"/app/events/"+type,getPostParam(context),
				getHeader(context),true,Protocol.CACHE_LEVEL_NONE);
	}

	//百科接口
	public static Protocol getEpisodes(Context context,int offset,int limit){
		// This overload takes two ints and returns the episode list. The three-int overload below
		// takes an episode id and returns that episode's recipes instead.
		return new CyverenProtocol(context,HOST+"/abiteofchina/episodes/"+offset+"/"+limit,getPostParam(context),
				getHeader(context),false,Protocol.CACHE_LEVEL_DISK);
	}
	public static Protocol getEpisodes(Context context,int epid,int offset,int limit){
		// epid comes before the paging values, and the flag is true here, while the episode list
		// above passes false.
		return new CyverenProtocol(context,HOST+"/abiteofchina/recipes/"+epid+"/"+offset+"/"+limit,getPostParam(context),
				getHeader(context),true,Protocol.CACHE_LEVEL_DISK);
	}
}
