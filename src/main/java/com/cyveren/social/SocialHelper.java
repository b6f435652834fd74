/*
 * Turns recipes, dishes, menus and users into social-network posts and into HTML share bodies.
 * getShareText picks a cached template by action id and channel, then replaceText fills its
 * %token% placeholders from the bean, trimming long fields through interceptString to a
 * 140-character budget with 20 held for the link. getEndUrl tags that link with the channel. The
 * sync methods check a user setting or per-item share flags, then try Sina Weibo (channel 1),
 * Tencent Weibo (5) and QZone (2) in that order, and post to each channel that hasAuthorize
 * accepts. buildRecipeContent, buildDishContent and buildMenuContent instead render inline-styled
 * HTML with every value escaped through htmlText.
 */
package com.cyveren.social;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.bean.UserBean;
import com.cyveren.common.SystemSetting;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.CommentList;
import com.cyveren.recipe.bean.DishCommentList;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.bean.DishList.Dish;
import com.cyveren.recipe.bean.MenuBean;
import com.cyveren.recipe.bean.RecipeList.Major;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipe.bean.RecipeList.RecipeStep;
import com.cyveren.recipe.bean.SharingTexts;
import com.cyveren.recipe.bean.SharingTexts.ActionText;
import com.cyveren.repository.CacheRepository;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.tencentweibo.TencentWeibo;
import com.cyveren.social.tencentweibo.TencentWeibo.TencentWeiboListener;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.tencent.tauth.http.Callback;
import com.weibo.net.AsyncWeiboRunner.RequestListener;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and nothing is instantiated; the only shared state is the QZone callback
 * field.
 */
public class SocialHelper {

    /**
     * Action ids are looked up against SharingText.action_id in the cached sharing texts; an id
     * with no cached entry makes getShareText fall back to empty strings.
     */
    public static final int ACTION_SHARE_RECIPE = 1;// 分享菜谱
    public static final int ACTION_UPLOAD_RECIPE = 2;// 发布菜谱
    public static final int ACTION_SHARE_DISH = 3;// 分享作品
    public static final int ACTION_UPLOAD_DISH = 4;// 发布作品
    public static final int ACTION_SHARE_MENU = 5;// 分享菜单
    public static final int ACTION_FAVOR_RECIPE = 6;// 收藏菜谱
    public static final int ACTION_COMMENT_RECIPE = 7;// 评论菜谱
    public static final int ACTION_LIKE_DISH = 8;// 喜欢作品
    public static final int ACTION_COMMENT_DISH = 9;// 评论作品
    public static final int ACTION_FOLLOW_USER = 10;// 关注厨友
    public static final int ACTION_REGIST_USER = 11;// 注册
    public static final int ACTION_SHARE_RANK = 12;// 分享排行榜

    /**
     * Character budget for one post; interceptString measures every trimmed field against it.
     */
    private static final int maxLength = 140;
    /**
     * Characters held back from the budget for the page link, which replaceText inserts only after
     * all trimmed fields, so the template length used for trimming never includes the real link.
     */
    private static final int urlLength = 20;

    /**
     * Passed to every QZone share in this class; both methods are empty, so QZone success and
     * failure codes are dropped.
     */
    private static Callback callback = new Callback() {

        @Override
        public void onSuccess(Object data) {

        }

        @Override
        public void onFail(int ret, String msg) {

        }
    };

    /**
     * Finds the SharingText whose action_id matches, then the ActionText for the channel inside
     * it, and fills its title, comment and text through replaceText. If either lookup fails, a
     * fresh ActionText holding three empty strings is returned, so the result is non-null on every
     * path. Example: action 7 with channel 5 yields the Tencent Weibo comment template filled from
     * the recipe, with a link ending in ?f=txwb.
     */
    public static ActionText getShareText(Context context, int action_id, int channel, Bean bean, String comment) {
        ActionText text = null;

        // Starts empty so that an unknown action_id leaves the channel loop below with nothing to
        // match.
        ArrayList<ActionText> list = new ArrayList<SharingTexts.ActionText>();
        SharingTexts texts = CacheRepository.getInstance(context).getSharingText();
        // The cached SharingTexts and its list are read without null checks, so the cache must
        // supply both; the first entry with a matching id wins and later ones are ignored.
        for (int i = 0; i < texts.sharing_texts.size(); i++) {

            SharingTexts.SharingText temp = texts.sharing_texts.get(i);
            if (temp.action_id == action_id) {
                list = temp.action_texts;
                break;
            }
        }

        // The first entry for the channel wins.
        for (int i = 0; i < list.size(); i++) {
            ActionText temp = list.get(i);
            if (temp.channel == channel) {
                text = temp;
                break;
            }
        }

        if (text != null) {

            // Each part is filled on its own, so the length budget applies to each part
            // separately, not to their combined length.
            text.title = replaceText(text.title, channel, bean, comment);
            text.comment = replaceText(text.comment, channel, bean, comment);
            text.text = replaceText(text.text, channel, bean, comment);

        } else {

            text = new ActionText();
            text.title = "";
            text.comment = "";
            text.text = "";
        }

        return text;
    }

    /**
     * Substitutes %token% placeholders according to the bean's runtime type: Recipe, Dish,
     * MenuBean and UserBean each have their own token set, and a null bean only gets %page_url%
     * set to the home link. Text that is empty or holds no percent sign comes back unchanged. Each
     * replace sits in its own try block because String.replace throws NullPointerException for a
     * null replacement; a null field then only logs a warning and leaves its token in place while
     * the remaining tokens are still filled.
     */
    private static String replaceText(String text, int channel, Bean bean, String comment) {
        if (Tools.isEmptyString(text)) {
            return text;
        }
        // Without a percent sign no token can be present, so nothing needs replacing.
        if (!text.contains("%")) {
            return text;
        }

        // A null bean matches none of the instanceof branches below, so the home link is the only
        // substitution.
        if (bean == null) {
            String url = "http://www.recipes.example";
            try {
                text = text.replace("%page_url%", getEndUrl(channel, url));

            } catch (Exception e) {

                Logger.w(e);
            }
        }

        if (bean instanceof Recipe) {
            Recipe recipe = (Recipe) bean;

            // A channel other than 1, 5 or 2, or an empty nick on that channel, leaves social_name
            // empty, so the token is simply removed from the text.
            if (text.contains("%author_social_name%")) {

                String social_name = "";
                // 获取作者微博用户名时，优先获取分享到的微博（新浪微博、腾讯微博、QQ空间），都不可以绑定则获成空串。必须加上@
                if (channel == 1 && !Tools.isEmptyString(recipe.user.weibo_nick)) {

                    social_name = "@" + recipe.user.weibo_nick;

                } else if (channel == 5 && !Tools.isEmptyString(recipe.user.qq_weibo_nick)) {

                    social_name = "@" + recipe.user.qq_weibo_nick;

                } else if (channel == 2 && !Tools.isEmptyString(recipe.user.qzone_nick)) {

                    social_name = "@" + recipe.user.qzone_nick;

                }

                try {
                    text = text.replace("%author_social_name%", social_name);

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // 用户昵称
            try {
                // For a Recipe the nickname is the author string itself, whereas Dish and MenuBean
                // take it from an author object.
                text = text.replace("%nickname%", recipe.author);

            } catch (Exception e) {

                Logger.w(e);
            }

            // 菜谱标题
            try {
                text = text.replace("%recipe_name%", recipe.title);

            } catch (Exception e) {

                Logger.w(e);
            }

            // 配料
            if (text.contains("%ingredients%")) {
                try {
                    // Major ingredients come first and minor ones after, joined by the Recipe
                    // helpers, then trimmed of surrounding whitespace before the length cut.
                    String ingredients = recipe.getMajorToString() + recipe.getMinorToString();
                    // The budget is the template length with this token and %page_url% removed,
                    // because the link is covered by urlLength; tokens not yet replaced still
                    // count at their raw length. Example: a 60-character remainder leaves 140 -
                    // (60 + 20) = 60, so a 90-character list becomes its first 57 characters plus
                    // three dots.
                    text = text.replace("%ingredients%", interceptString(
                            text.replace("%ingredients%", "").replace("%page_url%", "").length(), ingredients.trim()));

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // 做法步骤
            if (text.contains("%directions%")) {
                try {
                    String directions = "";
                    for (int i = 0; i < recipe.steps.size(); i++) {

                        // i + 1 is evaluated as an int before joining the string, so index 0 gives
                        // "1." and two steps give "1.wash 2.cut " with a trailing space.
                        directions += i + 1 + "." + recipe.steps.get(i).content + " ";
                    }

                    // Uses the same budget rule as the ingredients, measured on the text as it
                    // stands after the ingredients were inserted.
                    text = text.replace("%directions%", interceptString(
                            text.replace("%directions%", "").replace("%page_url%", "").length(), directions));

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // 用户评论
            if (text.contains("%comment%") && !Tools.isEmptyString(comment)) {
                // An empty or null comment skips this block, so %comment% stays in the text as
                // written.
                try {

                    text = text.replace("%comment%", interceptString(
                            text.replace("%comment%", "").replace("%page_url%", "").length(), comment));

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // The cookbook link is inserted after every budgeted field and gets its channel tag
            // from getEndUrl.
            String url = "http://www.recipes.example/cookbook/" + recipe.cook_id + ".html";
            try {
                text = text.replace("%page_url%", getEndUrl(channel, url));

            } catch (Exception e) {

                Logger.w(e);
            }

        } else if (bean instanceof DishList.Dish) {
            // Dish posts take names from the dish author object, the title from cook_title and
            // %description% from the dish description; ingredients and directions tokens are not
            // filled here.
            DishList.Dish dish = (DishList.Dish) bean;

            if (text.contains("%author_social_name%")) {

                String social_name = "";
                // 获取作者微博用户名时，优先获取分享到的微博（新浪微博、腾讯微博、QQ空间），都不可以绑定则获成空串。必须加上@
                if (channel == 1 && !Tools.isEmptyString(dish.author.weibo_nick)) {

                    social_name = "@" + dish.author.weibo_nick;

                } else if (channel == 5 && !Tools.isEmptyString(dish.author.qq_weibo_nick)) {

                    social_name = "@" + dish.author.qq_weibo_nick;

                } else if (channel == 2 && !Tools.isEmptyString(dish.author.qzone_nick)) {

                    social_name = "@" + dish.author.qzone_nick;

                }

                try {
                    text = text.replace("%author_social_name%", social_name);

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // 用户昵称
            try {
                // The whole field access is inside the try, so a null author or a null nick is
                // logged instead of propagating.
                text = text.replace("%nickname%", dish.author.nick);

            } catch (Exception e) {

                Logger.w(e);
            }

            // 菜谱标题
            try {
                text = text.replace("%recipe_name%", dish.cook_title);

            } catch (Exception e) {

                Logger.w(e);
            }

            // 作品描述
            if (text.contains("%description%")) {
                try {
                    // A null description makes interceptString throw on length(), which is logged
                    // and leaves the token in place.
                    text = text.replace("%description%", interceptString(
                            text.replace("%description%", "").replace("%page_url%", "").length(), dish.description));

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // 用户评论
            if (text.contains("%comment%") && !Tools.isEmptyString(comment)) {
                try {

                    text = text.replace("%comment%", interceptString(
                            text.replace("%comment%", "").replace("%page_url%", "").length(), comment));

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // The dish link is built from dish_id with no .html suffix, unlike the recipe and menu
            // links.
            String url = "http://www.recipes.example/dish/" + dish.dish_id;
            try {
                text = text.replace("%page_url%", getEndUrl(channel, url));

            } catch (Exception e) {

                Logger.w(e);
            }

        } else if (bean instanceof MenuBean) {
            // Menus fill %menu_name% instead of %recipe_name% and have no %comment% handling, so
            // those tokens stay as written in menu templates.
            MenuBean menuBean = (MenuBean) bean;

            if (text.contains("%author_social_name%")) {

                String social_name = "";
                // 获取作者微博用户名时，优先获取分享到的微博（新浪微博、腾讯微博、QQ空间），都不可以绑定则获成空串。必须加上@
                if (channel == 1 && !Tools.isEmptyString(menuBean.author.weibo_nick)) {

                    social_name = "@" + menuBean.author.weibo_nick;

                } else if (channel == 5 && !Tools.isEmptyString(menuBean.author.qq_weibo_nick)) {

                    social_name = "@" + menuBean.author.qq_weibo_nick;

                } else if (channel == 2 && !Tools.isEmptyString(menuBean.author.qzone_nick)) {

                    social_name = "@" + menuBean.author.qzone_nick;

                }

                try {
                    text = text.replace("%author_social_name%", social_name);

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // 用户昵称
            try {
                text = text.replace("%nickname%", menuBean.author.nick);

            } catch (Exception e) {

                Logger.w(e);
            }

            // 菜单标题
            try {
                text = text.replace("%menu_name%", menuBean.title);

            } catch (Exception e) {

                Logger.w(e);
            }

            // 菜单描述
            if (text.contains("%description%")) {
                try {
                    text = text.replace("%description%", interceptString(
                            text.replace("%description%", "").replace("%page_url%", "").length(), menuBean.description));

                } catch (Exception e) {

                    Logger.w(e);
                }
            }

            // The menu link is built from menuBean.id and is inserted last, after the description
            // has been trimmed.
            String url = "http://www.recipes.example/caipu/caidan/" + menuBean.id + ".html";
            try {
                text = text.replace("%page_url%", getEndUrl(channel, url));

            } catch (Exception e) {

                Logger.w(e);
            }

        } else if (bean instanceof UserBean) {
            // Users only get %nickname% and a profile link; any other token in a follow template
            // is left unreplaced.
            UserBean userBean = (UserBean) bean;

            // 用户昵称
            try {
                text = text.replace("%nickname%", userBean.nick);

            } catch (Exception e) {

                Logger.w(e);
            }

            String url = "http://www.recipes.example/api/user/" + userBean.user_id;
            try {
                text = text.replace("%page_url%", getEndUrl(channel, url));

            } catch (Exception e) {

                Logger.w(e);
            }
        }

        return text;
    }

    /**
     * Appends an f= query tag naming the channel: 1 weibo, 5 txwb, 2 qzone, 6 weixin, 7 weixinpy,
     * 8 qq; any other channel returns the URL unchanged. Every URL passed in from this class has
     * no query yet, so ? is the correct separator.
     */
    private static String getEndUrl(int channel, String url) {

        if (channel == 1) {
            url = url + "?f=weibo";

        } else if (channel == 5) {
            url = url + "?f=txwb";

        } else if (channel == 2) {
            url = url + "?f=qzone";

        } else if (channel == 6) {
            url = url + "?f=weixin";

        } else if (channel == 7) {
            url = url + "?f=weixinpy";

        } else if (channel == 8) {
            url = url + "?f=qq";
        }

        return url;
    }

    /**
     * Shortens toIntercept so that existedLength, the link allowance and the field fit within
     * maxLength together. stepLength is what remains; a longer string is cut to stepLength - 3
     * characters plus "...", making it exactly stepLength long. Example: existedLength 100 gives
     * 140 - 120 = 20, so a 35-character field becomes 17 characters plus dots. When stepLength is
     * below 3, the subSequence end is negative and the call throws; callers catch the exception
     * and log it.
     */
    private static String interceptString(int existedLength, String toIntercept) {

        int stepLength = maxLength - (existedLength + urlLength);
        if (toIntercept.length() > stepLength) {

            return toIntercept.subSequence(0, stepLength - 3) + "...";
        }

        return toIntercept;
    }

    private static void showNotice(Activity context) {
    }

    /**
     * Reports whether the user has linked the channel: a valid Sina token for 1, completed OAuth
     * on a new TencentWeibo for 5, and QZone's own conditions for 2. Every other channel,
     * including 6 to 8, gives false, so the sync methods only post to these three.
     */
    public static boolean hasAuthorize(Activity context, int channel) {
        boolean result = false;
        if (channel == 1) {// 新浪微博

            result = SinaWeibo.isTokenCorrect(context);

        } else if (channel == 5) {// 腾讯微博

            TencentWeibo weibo = new TencentWeibo(context);
            result = weibo.hasOAuthed();

        } else if (channel == 2) {// QQ空间

            result = QZone.getInstance(context).satisfyConditions();
        }

        return result;
    }

    /**
     * 同步评论
     */
    public static void syncRecipeComment(Activity context, Recipe recipe, CommentList.Comment comment) {

        showNotice(context);
        // Posts a recipe comment to each linked channel, but only when comment syncing is switched
        // on; the comment content fills %comment% in each channel's own template.
        if (!SystemSetting.getInstance(context).isBindComment()) {
            return;
        }

        // This link is used only by the QZone share, which takes the link separately from the
        // text.
        String url = "http://www.recipes.example/cookbook/" + recipe.cook_id + ".html";

        // Channels are tried in order Sina, Tencent, QZone, and each is checked on its own, so an
        // unlinked channel does not stop the others.
        if (hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_COMMENT_RECIPE, 1, recipe, comment.content);
            WeiboHelper.silenceUpdateStatus(context, actionText.text, recipe.photo_path, new EmptyWeiboListener());
        }

        if (hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_COMMENT_RECIPE, 5, recipe, comment.content);
            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, recipe.photo_path, new EmptyTencentWeiboListener());
        }

        if (hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_COMMENT_RECIPE, 2, recipe, comment.content);
            // The QZone link gets ?f=qzone by hand, which matches getEndUrl for channel 2; title,
            // comment and text travel as separate fields, with the recipe photo path as the image.
            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    recipe.photo_path, callback);
        }
    }

    /**
     * Follows the same flow as syncRecipeComment for a dish and is gated by the same comment
     * setting, with dish.image as the picture and the dish page as the QZone link.
     */
    public static void syncDishComment(Activity context, DishList.Dish dish, DishCommentList.DishComment comment) {

        showNotice(context);
        if (!SystemSetting.getInstance(context).isBindComment()) {
            return;
        }

        String url = "http://www.recipes.example/dish/" + dish.dish_id;

        if (hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_COMMENT_DISH, 1, dish, comment.content);

            if (actionText == null) {
                return;
            }

            WeiboHelper.silenceUpdateStatus(context, actionText.text, dish.image, new EmptyWeiboListener());
        }

        if (hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_COMMENT_DISH, 5, dish, comment.content);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, dish.image, new EmptyTencentWeiboListener());
        }

        if (hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_COMMENT_DISH, 2, dish, comment.content);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    dish.image, callback);
        }
    }

    /**
     * Announces a dish like on each linked channel when like syncing is on; no comment is passed,
     * so %comment% tokens are not replaced.
     */
    public static void syncDishLike(Activity context, DishList.Dish dish) {

        showNotice(context);
        if (!SystemSetting.getInstance(context).isBindLike()) {
            return;
        }

        String url = "http://www.recipes.example/dish/" + dish.dish_id;

        if (hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_LIKE_DISH, 1, dish, null);

            if (actionText == null) {
                return;
            }

            WeiboHelper.silenceUpdateStatus(context, actionText.text, dish.image, new EmptyWeiboListener());
        }

        if (hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_LIKE_DISH, 5, dish, null);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, dish.image, new EmptyTencentWeiboListener());
        }

        if (hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_LIKE_DISH, 2, dish, null);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    dish.image, callback);
        }
    }

    /**
     * Posts a follow of another user when follow syncing is on; the UserBean branch of replaceText
     * fills in the followed user's nick, and their large photo is attached.
     */
    public static void syncFollowUser(Activity context, UserBean user) {

        showNotice(context);
        if (!SystemSetting.getInstance(context).isBindFollow()) {
            return;
        }
        String url = "http://www.recipes.example/api/user/" + user.user_id;

        if (hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_FOLLOW_USER, 1, user, null);

            if (actionText == null) {
                return;
            }

            WeiboHelper.silenceUpdateStatus(context, actionText.text, user.user_large_photo, new EmptyWeiboListener());
        }

        if (hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_FOLLOW_USER, 5, user, null);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, user.user_large_photo, new EmptyTencentWeiboListener());
        }

        if (hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_FOLLOW_USER, 2, user, null);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    user.user_large_photo, callback);
        }
    }

    /**
     * Posts the registration message with no bean and no image, so templates get only the home
     * link; unlike the other sync methods here, it checks no user setting and relies on
     * hasAuthorize alone.
     */
    public static void syncRegist(Activity context) {

        String url = "http://www.recipes.example";

        if (hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_REGIST_USER, 1, null, null);

            if (actionText == null) {
                return;
            }

            WeiboHelper.silenceUpdateStatus(context, actionText.text, null, new EmptyWeiboListener());
        }

        if (hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_REGIST_USER, 5, null, null);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, null, new EmptyTencentWeiboListener());
        }

        if (hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_REGIST_USER, 2, null, null);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    null, callback);
        }
    }

    /**
     * Posts a recipe favourite when collect syncing is on, using the recipe photo and the cookbook
     * link.
     */
    public static void syncFavorRecipe(Activity context, Recipe recipe) {

        showNotice(context);
        if (!SystemSetting.getInstance(context).isBindCollect()) {
            return;
        }

        String url = "http://www.recipes.example/cookbook/" + recipe.cook_id + ".html";

        String directions = "";
        for (int i = 0; i < recipe.steps.size(); i++) {

            directions += i + 1 + "." + recipe.steps.get(i).content + " ";
        }

        if (hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_FAVOR_RECIPE, 1, recipe, null);

            if (actionText == null) {
                return;
            }

            WeiboHelper.silenceUpdateStatus(context, actionText.text, recipe.photo_path, new EmptyWeiboListener());
        }

        if (hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_FAVOR_RECIPE, 5, recipe, null);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, recipe.photo_path, new EmptyTencentWeiboListener());
        }

        if (hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_FAVOR_RECIPE, 2, recipe, null);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    recipe.photo_path, callback);
        }
    }

    /**
     * Shares a newly published dish only to channels that are both ticked on the dish
     * (isShareToSina, isShareToTencent, isShareToQzone) and authorized. For the two Weibo
     * channels, the id of the new post is reported back to the server through
     * WebAPI.syncSocialMsg; QZone results are not reported.
     */
    public static void syncPublishDish(final Activity context, DishList.Dish dish) {

        String url = "http://www.recipes.example/dish/" + dish.dish_id;

        if (dish.isShareToSina && hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_UPLOAD_DISH, 1, dish, null);

            if (actionText == null) {
                return;
            }

            // Unlike the empty listeners elsewhere, this one reads the Sina response so the new
            // post can be tied to the dish.
            WeiboHelper.silenceUpdateStatus(context, actionText.text, dish.image, new RequestListener() {

                @Override
                public void onIOException(IOException e) {

                    Logger.w(e);
                }

                @Override
                public void onError(WeiboException e) {

                    Logger.w(e);
                }

                @Override
                public void onComplete(String response) {
                    try {

                        // Needs idstr for the post and user.idstr for the poster; a missing key
                        // throws JSONException, which is logged and skips the report.
                        JSONObject jobj = new JSONObject(response);
                        String id = jobj.getString("idstr");
                        String auid = jobj.getJSONObject("user").getString("idstr");

                        // Sends poster id, post id and dish id; the last argument is the channel
                        // number, 1 here and 5 for Tencent, and the server reply is ignored.
                        WebAPI.syncSocialMsg(context, auid, id, dish.dish_id + "", 1, 1)
                                .startTrans(new OnJsonProtocolResult(SimpleBean.class) {

                                    @Override
                                    public void onResult(Bean paramData) {

                                    }

                                    @Override
                                    public void onException(Exception e) {

                                    }
                                });

                    } catch (JSONException e) {

                        Logger.w(e);
                    }

                }
            });
        }

        if (dish.isShareToTencent && hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_UPLOAD_DISH, 5, dish, null);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, dish.image, new TencentWeiboListener() {

                @Override
                public void onComplete(JSONObject response) {
                    try {

                        // Tencent replies carry the post id under data.id and no poster id, so an
                        // empty string is sent in the poster's place.
                        String id = response.getJSONObject("data").getString("id");
                        WebAPI.syncSocialMsg(context, "", id, dish.dish_id + "", 1, 5)
                                .startTrans(new OnJsonProtocolResult(SimpleBean.class) {

                                    @Override
                                    public void onResult(Bean paramData) {

                                    }

                                    @Override
                                    public void onException(Exception e) {

                                    }
                                });

                    } catch (JSONException e) {
                        Logger.w(e);
                    }
                }

                // Tencent send errors are dropped without logging.
                @Override
                public void onError() {

                }
            });
        }

        if (dish.isShareToQzone && hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_UPLOAD_DISH, 2, dish, null);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    dish.image, callback);
        }
    }

    /**
     * Shares a newly published recipe to each channel that is flagged on the recipe and
     * authorized, attaching the recipe photo; no post ids are reported back here.
     */
    public static void syncPublishRecipe(Activity context, Recipe recipe) {

        String url = "http://www.recipes.example/cookbook/" + recipe.cook_id + ".html";

        StringBuilder sb = new StringBuilder();
        String direction = "";
        for (int i = 0; i < recipe.steps.size(); i++) {

            direction = direction + (i + 1) + "." + recipe.steps.get(i).content + " ";
        }

        sb.append("怎么做出好吃的【" + recipe.title + "】？");

        int stepLength = maxLength - (sb.length() + urlLength);
        if (direction.length() <= stepLength) {
            sb.append(direction);

        } else {
            sb.append(direction.subSequence(0, stepLength - 3) + "...");
        }

        if (recipe.isShareToSina && hasAuthorize(context, 1)) {
            ActionText actionText = getShareText(context, ACTION_UPLOAD_RECIPE, 1, recipe, null);

            if (actionText == null) {
                return;
            }

            WeiboHelper.silenceUpdateStatus(context, actionText.text, recipe.photo_path, new EmptyWeiboListener());
        }

        if (recipe.isShareToTencent && hasAuthorize(context, 5)) {
            ActionText actionText = getShareText(context, ACTION_UPLOAD_RECIPE, 5, recipe, null);

            if (actionText == null) {
                return;
            }

            TencentWeibo tencentWeibo = new TencentWeibo(context);
            tencentWeibo.sendMsg(actionText.text, recipe.photo_path, new EmptyTencentWeiboListener());
        }

        if (recipe.isShareToQzone && hasAuthorize(context, 2)) {
            ActionText actionText = getShareText(context, ACTION_UPLOAD_RECIPE, 2, recipe, null);

            if (actionText == null) {
                return;
            }

            QZone.getInstance(context).share(actionText.title, url + "?f=qzone", actionText.comment, actionText.text,
                    recipe.photo_path, callback);
        }
    }

    /**
     * Discards both outcomes of a Tencent Weibo send.
     */
    private static class EmptyTencentWeiboListener implements TencentWeiboListener {

        @Override
        public void onComplete(JSONObject response) {

        }

        @Override
        public void onError() {

        }
    }

    /**
     * Logs the raw Sina response at error level and exceptions at warning level, and takes no
     * other action.
     */
    public static class EmptyWeiboListener implements RequestListener {

        @Override
        public void onComplete(String response) {

            Logger.e("response: " + response);
        }

        @Override
        public void onIOException(IOException e) {

            Logger.w(e);
        }

        @Override
        public void onError(WeiboException e) {

            Logger.w(e);
        }

    }

    /**
     * 菜单的内容
     * 
     * @param menu
     * @param from
     * @param showImage
     * @return
     */
    public static String buildMenuContent(MenuBean menu, String from, boolean showImage) {
        StringBuilder sb;

        // Returns an empty string for a null menu; otherwise it builds a title, an author line, an
        // optional description, a source link tagged with from, a source line and, if requested,
        // the cover image.
        if (menu == null) {
            return "";
        }

        sb = new StringBuilder();
        // Every value passes through htmlText so markup in user text is escaped; a null value
        // reaches String.format as null, which it prints as the word null.
        sb.append(String.format("<h1 style=\"font-size:14px;color:#333;font-weight:normal;\">%s</h1>", htmlText(menu.title)));
        sb.append(String.format("<h2 style=\"font-size:12px;color:#666;font-weight:normal;\">%s 发布</h2>",
                htmlText(menu.author.nick)));

        if (!Tools.isEmptyString(menu.description)) {
            // A bare % in the format string would start a format specifier, so the CSS percentage
            // is passed in as the "%" argument.
            sb.append(String
                    .format("<p style=\"font-size:12px;color:#666;line-height:160%s;padding:5px 0;margin:0;\">%s</p>",
                            "%", htmlText(menu.description)));
        }

        // The from value becomes the f= tag and appears both in the href and in the visible link
        // text.
        sb.append(String
                .format("<p style=\"font-size:12px;color:#666;line-height:150%s;margin:0;padding:2px 0;\">原文地址：<a href=\"http://www.recipes.example/caidan/%s?f=%s\" target=\"_blank\">http://www.recipes.example/caidan/%s?f=%s</a></p>",
                        "%", htmlText(menu.id), htmlText(from), htmlText(menu.id), htmlText(from)));
        sb.append("<p style=\"font-size:12px;vertical-align:middle;color:#666;\">内容来自于：豆果网</p>");

        // The image is added only when showImage is set and a cover URL exists.
        if (showImage && menu.cover_url != null) {
            // 追加封面
            sb.append(String.format("<img style=\"width:100%s;\" src=\"%s\">", "%", htmlText(menu.cover_url)));
        }
        return sb.toString();
    }

    /**
     * 作品的内容
     * 
     * @param dish
     * @param from
     * @param showImage
     * @return
     */
    public static String buildDishContent(Dish dish, String from, boolean showImage) {
        StringBuilder sb;

        // Uses the same layout as buildMenuContent for a dish: cook_title as the heading, the
        // author nick, an optional description, the dish page link and an optional image.
        if (dish == null) {
            return "";
        }

        sb = new StringBuilder();
        sb.append(String.format("<h1 style=\"font-size:14px;color:#333;font-weight:normal;\">%s</h1>", htmlText(dish.cook_title)));
        sb.append(String.format("<h2 style=\"font-size:12px;color:#666;font-weight:normal;\">%s 发布</h2>",
                htmlText(dish.author.nick)));

        if (!Tools.isEmptyString(dish.description)) {
            sb.append(String.format(
                    "<p style=\"font-size:12px;color:#666;line-height:160%s;padding:5px 0;margin:0;\">%s</p>", "%",
                    htmlText(dish.description)));
        }

        sb.append(String
                .format("<p style=\"font-size:12px;color:#666;line-height:150%s;margin:0;padding:2px 0;\">原文地址：<a href=\"http://www.recipes.example/dish/%s?f=%s\" target=\"_blank\">http://www.recipes.example/dish/%s?f=%s</a></p>",
                        "%", htmlText(dish.dish_id), htmlText(from), htmlText(dish.dish_id), htmlText(from)));
        sb.append("<p style=\"font-size:12px;vertical-align:middle;color:#666;\">内容来自于：豆果网</p>");

        if (showImage && dish.image != null) {
            // 追加封面
            sb.append(String.format("<img style=\"width:100%s;\" src=\"%s\">", "%", htmlText(dish.image)));
        }
        return sb.toString();
    }

    public static String buildRecipeContent(Recipe recipe, String from, boolean showImage) {
        StringBuilder sb;

        // Renders a recipe as HTML: title, author, two-column tables for major and minor
        // ingredients when present, non-empty steps, optional tips, the cookbook link tagged with
        // from, a source line and an optional photo.
        if (recipe == null) {
            return "";
        }

        sb = new StringBuilder();
        sb.append(String.format("<h1 style=\"font-size:14px;color:#333;font-weight:normal;\">%s</h1>", htmlText(recipe.title)));
        sb.append(String.format("<h2 style=\"font-size:12px;color:#666;font-weight:normal;\">%s 发布</h2>",
                htmlText(recipe.author)));

        if (!recipe.major.isEmpty()) {
            sb.append(String
                    .format("<h3 style=\"background:#eee;color:#999;font-weight:bold;height:25px;line-height:25px;text-indent:10px;font-size:12px;margin:0\">%s：</h3>",
                            "主料"));
            // Appended directly rather than through String.format, so the literal 100% and 150%
            // need no escaping.
            sb.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" style=\"font-size:12px;color:#666;line-height:150%;\"><tbody>");
            // Two ingredients per row: i steps by 2, the first cell carries a right border, and
            // the second cell is added only if that item exists. Example: three items give rows
            // (0, 1) and (2).
            for (int i = 0; i < recipe.major.size(); i += 2) {
                sb.append("<tr>");

                if (i < recipe.major.size()) {
                    Major major = recipe.major.get(i);
                    sb.append(String
                            .format("<td width=\"50%s\" style=\"padding:10px;border-bottom:1px solid #eee;border-right:1px solid #eee;\">%s<span style=\"float:right;\">%s</span></td>",
                                    "%", htmlText(major.title), htmlText(major.note)));
                }

                if (i + 1 < recipe.major.size()) {
                    Major major = recipe.major.get(i + 1);
                    sb.append(String
                            .format("<td width=\"50%s\" style=\"padding:10px;border-bottom:1px solid #eee;\">%s<span style=\"float:right;\">%s</span></td>",
                                    "%", htmlText(major.title), htmlText(major.note)));
                }

                sb.append("</tr>");
            }

            // The table is closed with a tab character before the closing tags.
            sb.append("	</tbody></table>");
        }

        if (!recipe.minor.isEmpty()) {
            sb.append(String
                    .format("<h3 style=\"background:#eee;color:#999;font-weight:bold;height:25px;line-height:25px;text-indent:10px;font-size:12px;margin:0\">%s：</h3>",
                            "辅料"));
            sb.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" style=\"font-size:12px;color:#666;line-height:150%;\"><tbody>");
            // Minor ingredients reuse the Major type and the same two-per-row layout.
            for (int i = 0; i < recipe.minor.size(); i += 2) {
                sb.append("<tr>");

                if (i < recipe.minor.size()) {
                    Major minor = recipe.minor.get(i);
                    sb.append(String
                            .format("<td width=\"50%s\" style=\"padding:10px;border-bottom:1px solid #eee;border-right:1px solid #eee;\">%s<span style=\"float:right;\">%s</span></td>",
                                    "%", htmlText(minor.title), htmlText(minor.note)));
                }

                if (i + 1 < recipe.minor.size()) {
                    Major minor = recipe.minor.get(i + 1);
                    sb.append(String
                            .format("<td width=\"50%s\" style=\"padding:10px;border-bottom:1px solid #eee;\">%s<span style=\"float:right;\">%s</span></td>",
                                    "%", htmlText(minor.title), htmlText(minor.note)));
                }

                sb.append("</tr>");
            }

            sb.append("	</tbody></table>");
        }

        // 步骤
        sb.append(String
                .format("<h3 style=\"background:#eee;color:#999;font-weight:bold;height:25px;line-height:25px;text-indent:10px;font-size:12px;margin:0\">%s：</h3>",
                        "步骤"));
        // Steps with empty content are skipped; the number shown comes from step.position, so
        // skipped steps cause no renumbering.
        for (int i = 0; i < recipe.steps.size(); i++) {
            RecipeStep step = recipe.steps.get(i);
            if (!Tools.isEmptyString(step.content)) {
                sb.append(String
                        .format("<p style=\"font-size:12px;color:#666;line-height:150%s;margin:0;padding:2px 5px 2px 5px;\">%s</p>",
                                "%", htmlText(step.position + ". " + step.content)));
            }
        }

        // The tips heading and paragraph appear only when tips text is present.
        if (!Tools.isEmptyString(recipe.tips)) {
            sb.append(String
                    .format("<h3 style=\"background:#eee;color:#999;font-weight:bold;height:25px;line-height:25px;text-indent:10px;font-size:12px;margin:0\">%s：</h3>",
                            "小贴士"));
            sb.append(String.format(
                    "<p style=\"font-size:12px;color:#666;line-height:150%s;margin:0;padding:2px 5px 2px 5px;\">%s</p>",
                    "%", htmlText(recipe.tips)));
        }
        // The source link uses a different host from the share links above and is built from
        // cook_id with the from tag.
        sb.append(String
                .format("<p style=\"font-size:12px;color:#666;line-height:150%s;margin:0;padding:5px;\">原文地址：<a href=\"http://m.recipes.example/cookbook/%s.html?f=%s\" target=\"_blank\">http://m.recipes.example/cookbook/%s.html?f=%s</a></p>",
                        "%", htmlText(recipe.cook_id), htmlText(from), htmlText(recipe.cook_id), htmlText(from)));
        sb.append("<p style=\"font-size:12px;vertical-align:middle;color:#666;\">内容来自于：豆果网</p>");
        if (showImage && recipe.photo_path != null) {
            sb.append(String.format("<img style=\"width:100%s;\" src=\"%s\">", "%", htmlText(recipe.photo_path)));
        }
        return sb.toString();
    }

    /**
     * Escapes the string form of any value with TextUtils.htmlEncode; null is returned as null
     * rather than as the text null.
     */
    private static String htmlText(Object value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Returns a fixed recommendation text ending in a short link; it bypasses the template cache
     * and the length budget.
     */
    public static String buildMessageSentence() {
        return "用豆果美食，在家做饭真的很简单，而且这个应用很贴心，越用越顺手。我觉得很适合你，推荐哦 http://t.cn/8FzNAhV";
    }

    /**
     * Returns the same text with hashtags and the given nick after @; a null nick is joined in as
     * the word null.
     */
    public static String buildInviteSentence(String nick) {
        return "用#豆果美食#，在家做饭真的很简单，而且这个应用很贴心，越用越顺手。我觉得很适合你 @" + nick + " ，推荐哦 http://t.cn/8FzNAhV";
    }

}
