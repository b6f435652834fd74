/*
 * Slides up a sheet of social share targets for one recipe, dish or menu. The caller first calls
 * setActivity to give the activity and content type, then setDataBean with the matching bean, and
 * then show(), usually through the button from addShareButton. show() rebuilds the icon grid in
 * rows of four and animates animationRoot in. Tapping an icon sends its index to one service
 * method, which either calls a helper directly or starts ShareToSNSActivity, and then the sheet
 * hides. The animationing flag is shared by show() and hide(), so neither one starts while the
 * other's animation is running.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.ShareToSNSActivity;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.bean.MenuBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.SharingTexts;
import com.cyveren.social.SocialHelper;
import com.cyveren.social.evernote.Evernote;
import com.cyveren.social.qq.QQHelper;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.tencentweibo.TencentWeibo;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.webapi.bean.Bean;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONObject;

public class ShareWidget extends LinearLayout {
    public static final int SHARE_TYPE_RECIPE = 1;
    public static final int SHARE_TYPE_DISH = 2;
    public static final int SHARE_TYPE_MENU = 3;
    public static final int SHARE_TYPE_RANK = 4;
    public static final int SHARE_TYPE_INGREDINET = 5;
    public static final int SHARE_TYPE_EPISODE = 6;
    /**
     * Each position must match one SHARE_* index below and the label at the same position in
     * SHARE_RECIPE_TEXT; buildIconData also builds drawable names from these entries.
     */
    private final String[] SHARE_RECIPE = { "weibo", "qzone", "tencentweibo", "evernote", "weixin", "wx_friend", "qq_friend", "youdao" };
    private final String[] SHARE_RECIPE_TEXT = { "新浪微博", "QQ空间", "腾讯微博", "印象笔记", "微信", "朋友圈", "QQ好友",  "有道云笔记" };

    /**
     * The list the grid is built from; it is only ever assigned SHARE_RECIPE.
     */
    private String[] SHARE = SHARE_RECIPE;
    private int shareType = SHARE_TYPE_RECIPE;

    /**
     * These are positions in SHARE, compared against the index each icon's listener stores.
     */
    private int SHARE_WEIBO = 0;

    private int SHARE_QZONE = 1;
    private int SHARE_TECENTWEIBO = 2;
    private int SHARE_EVERNOTE = 3;
    private int SHARE_WEIXIN = 4;
    private int SHARE_WX_PENGYOU = 5;
    private int SHARE_QQ_FRIEND = 6;
    private int SHARE_YUNBIJI = 7;

    private String rankUrl = "http://m.recipes.example/top/";

    private View animationRoot;

    private Activity activityContext;

    private boolean animationing;
    private RecipeList.Recipe recipe;
    private DishList.Dish dish;
    private MenuBean menu;

    /**
     * A width of 0 with weight 1 makes the icons in a row split its width equally; this one params
     * object is given to every icon.
     */
    private final LinearLayout.LayoutParams ICON_LP = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

    public ShareWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Any lookup failure here, such as a missing cancel view, is logged and stops the
        // remaining setup, but inflation still completes.
        try {
            animationRoot = findViewById(R.id.animation_root);
            this.setOrientation(VERTICAL);

            // The sheet starts hidden; show() makes it visible.
            setVisibility(GONE);
            // A tap on the widget's own area outside the sheet closes it.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Called on every show(), so each icon's bind state is read again at that moment; the old rows
     * are removed first so they are not duplicated.
     */
    private void addIcons() {
        ViewGroup iconContainer = (ViewGroup) findViewById(R.id.icon_container);

        iconContainer.removeAllViews();

        LinearLayout container = null;
        // pad the icon count up to whole rows of four
        int count;
        // The total is padded up to whole rows of four: with 8 targets it stays 8, two full rows;
        // with 10 it becomes (10 / 4 + 1) * 4 = 12, and the last two cells stay empty.
        if (SHARE.length % 4 != 0) {
            count = (SHARE.length / 4 + 1) * 4;
            count = Math.max(count, SHARE.length);
        } else {
            count = SHARE.length;
        }

        for (int i = 0; i < count; i++) {
            // A new row starts at every fourth icon.
            if (i % 4 == 0) {
                container = new LinearLayout(getContext());

                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Rows after the first get a top margin to space them apart.
                if (i / 4 > 0)
                    lp.topMargin = getResources().getDimensionPixelSize(R.dimen.recipe_detail_left_padding);

                container.setLayoutParams(lp);

                iconContainer.addView(container);
            }
            ShareIcon icon = (ShareIcon) View.inflate(activityContext, R.layout.v_share_icon_widget, null);
            icon.setLayoutParams(ICON_LP);
            container.addView(icon);
            // Padding cells are still inflated so the last row keeps even spacing, but they get no
            // data, tag or click listener.
            if (i < SHARE.length) {
                Logger.e("i : " + i + " Name: " + SHARE[i]);
                ShareIcon.ShareIconData data = buildIconData(i);
                icon.setTag(data);
                icon.setData(data);
                // The listener goes on the inner icon view, not on the ShareIcon, and stores
                // position i for dispatch.
                icon.findViewById(R.id.icon).setOnClickListener(new OnIconClickListener(i));
            }
        }
    }

    private ShareIcon.ShareIconData buildIconData(int index) {

        Resources res = getResources();
        // Drawable names come from the SHARE entry, e.g. "weibo" gives share_weibo_bind as the
        // normal image and share_weibo_unbind as the pressed one; getIdentifier returns 0 when no
        // resource has that name.
        int normalIconId = res.getIdentifier(String.format("share_%s_bind", SHARE[index]), "drawable", getContext().getPackageName());
        int pressedIconId = res.getIdentifier(String.format("share_%s_unbind", SHARE[index]), "drawable", getContext().getPackageName());

        // The label is taken from SHARE_RECIPE_TEXT at the same index, so both arrays must stay
        // the same length and order.
        return new ShareIcon.ShareIconData(normalIconId, pressedIconId, SHARE_RECIPE_TEXT[index], hasBind(index));

    }

    /**
     * Maps a grid position to one share action, then closes the sheet.
     */
    private class OnIconClickListener implements android.view.View.OnClickListener {
        public int index;

        public OnIconClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (index == SHARE_WEIBO) {
                weibo();
            } else if (index == SHARE_QZONE) {
                shareToQZone();
            } else if (index == SHARE_WEIXIN) {
                weixin();
            } else if (index == SHARE_WX_PENGYOU) {
                pengYouQuan();
            } else if (index == SHARE_YUNBIJI) {

            } else if (index == SHARE_EVERNOTE) {
                shareToEvernote();
            } else if (index == SHARE_TECENTWEIBO) {
                shareToTencentWeibo();
            } else if (index == SHARE_QQ_FRIEND) {
                shareToQQFriend();
            }
            // Runs after every branch, including position 7 and any position that matches no
            // branch.
            hide();
        }
    }

    /**
     * Must be called before setDataBean, which picks the bean type from shareType, and before
     * show(), because inflating the icons and reading their bind state use activityContext.
     */
    public void setActivity(Activity activity, int shareType) {
        this.activityContext = activity;
        this.shareType = shareType;
    }

    /**
     * Casts the bean to the class that matches shareType; a bean of another class throws
     * ClassCastException. The rank, ingredient and episode types store nothing, so their share
     * actions have no content.
     */
    public void setDataBean(Bean d) {
        if (shareType == SHARE_TYPE_RECIPE) {
            recipe = (RecipeList.Recipe) d;
        } else if (shareType == SHARE_TYPE_DISH) {
            dish = (DishList.Dish) d;
        } else if (shareType == SHARE_TYPE_MENU) {
            menu = (MenuBean) d;
        } else if (shareType == SHARE_TYPE_RANK) {

        } else if (shareType == SHARE_TYPE_INGREDINET) {

        } else if (shareType == SHARE_TYPE_EPISODE) {

        }

    }

    /**
     * Each branch overwrites the initial value. WeChat and Moments always count as bound, position
     * 7 never does, and any index not listed is false. The others ask their service whether a
     * login or token is present.
     */
    private boolean hasBind(int index) {
        boolean bind = true;
        if (index == SHARE_WEIBO) {
            bind = SinaWeibo.isTokenCorrect(getContext());
        } else if (index == SHARE_QZONE) {
            bind = QZone.getInstance(activityContext).satisfyConditions();
        } else if (index == SHARE_WEIXIN || index == SHARE_WX_PENGYOU) {
            bind = true;
        } else if (index == SHARE_YUNBIJI) {
            bind = false;
        } else if (index == SHARE_EVERNOTE) {
            Evernote evernote = new Evernote(activityContext);
            bind = evernote.isAuth();
        } else if (index == SHARE_TECENTWEIBO) {
            bind = new TencentWeibo(activityContext).hasOAuthed();
        } else if (index == SHARE_QQ_FRIEND) {
            bind = QQHelper.hasOAuthed(activityContext);
        } else {
            bind = false;
        }
        return bind;
    }

    /**
     * Adds a 分享 button that opens this sheet, or closes it while it shows: on the right of a
     * title bar, or at the end of another header.
     */
    public void addShareButton(ViewGroup header) {
        View button = View.inflate(getContext(), R.layout.v_title_right_text, null);
        ((TextView) button.findViewById(R.id.title_right_btn)).setText("分享");
        // A TitleBar puts the button on its right side; any other header just appends it as the
        // last child.
        if (header instanceof TitleBar) {
            ((TitleBar) header).addRightView(button);
        } else {
            header.addView(button);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by current visibility; while an animation runs, show() and hide() ignore
                // the call.
                if (getVisibility() == VISIBLE) {
                    hide();
                } else {
                    show();
                }
            }
        });
    }

    public void show() {
        // Taps that arrive while the sheet is still sliding are ignored, so an entry animation is
        // never restarted or cut short by hide().
        if (!animationing) {
            // Icons are rebuilt before the sheet becomes visible, so its first frame shows current
            // bind states.
            addIcons();
            setVisibility(VISIBLE);
            // Set before the animation starts and cleared only when it ends.
            animationing = true;

            Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
            ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.overshoot_interpolator));
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once this runs, hide() can act again.
                    animationing = false;
                    Logger.e("onAnimationEnd : ");
                }
            });
            Logger.e("startAnimation : ");
            animationRoot.startAnimation(ani);
        }
    }

    public void hide() {
        if (!animationing) {
            // The view stays VISIBLE throughout the exit animation.
            animationing = true;

            Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
            ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.anticipate_interpolator));
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationing = false;
                    // The sheet is hidden only after it has slid out, so the animation can be
                    // seen.
                    setVisibility(GONE);
                }
            });
            animationRoot.startAnimation(ani);
        }
    }

    private void shareToQQFriend() {
        // The callbacks may arrive off the UI thread, so each toast is posted through
        // runOnUiThread; a cancel shows nothing.
        IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(JSONObject json) {
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享成功", Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(UiError error) {
                Logger.w("errorCode : " + error.errorCode + " , errorMessage : " + error.errorMessage + " , errorDetail : " + error.errorDetail);
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享失败", Toast.LENGTH_SHORT);
                    }
                });
            }
        };
        if (shareType == SHARE_TYPE_RECIPE) {
            // Across the share methods, the first number follows the content type (1 recipe, 3
            // dish, 5 menu) and the second the channel (8 here, 6 in weixin, 7 in pengYouQuan).
            // When no text comes back, nothing is shared.
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 1, 8, recipe, null);
            if (actionText == null) {
                return;
            }

            // An empty title falls back to the bean's own title.
            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = recipe.title;
            }

            // The link ends in f=qq to mark the channel; the app name is passed along with it.
            QQHelper.shareToQQFriend(activityContext, actionText.title, "http://m.recipes.example/cookbook/" + recipe.cook_id + ".html?f=qq", actionText.text, recipe.photo_path, getResources().getString(R.string.app_name), listener);
        } else if (shareType == SHARE_TYPE_DISH) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 3, 8, dish, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = dish.cook_title;
            }

            QQHelper.shareToQQFriend(activityContext, actionText.title, "http://www.recipes.example/dish/" + dish.dish_id + "?f=qq", actionText.text, dish.image, getResources().getString(R.string.app_name), listener);
        } else if (shareType == SHARE_TYPE_MENU) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 5, 8, menu, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = menu.title;
            }

            QQHelper.shareToQQFriend(activityContext, actionText.title, "http://www.recipes.example/caipu/caidan/" + menu.id + ".html?f=qq", actionText.text, menu.cover_url, getResources().getString(R.string.app_name), listener);
        } else if (shareType == SHARE_TYPE_RANK) {
        }
    }

    private void weixin() {
        if (shareType == SHARE_TYPE_RECIPE) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 1, 6, recipe, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = recipe.title;
            }

            // The last argument is 0 here and 1 in pengYouQuan, which otherwise builds the same
            // request; the f= tag also differs (weixin vs weixinpy).
            WXHelper.sendWebLinkRequest(activityContext, recipe.photo_path, actionText.title, "http://m.recipes.example/cookbook/" + recipe.cook_id + ".html?f=weixin", actionText.text, 0);
        } else if (shareType == SHARE_TYPE_DISH) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 3, 6, dish, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = dish.cook_title;
            }

            WXHelper.sendWebLinkRequest(activityContext, dish.image, actionText.title, "http://www.recipes.example/dish/" + dish.dish_id + "?f=weixin", actionText.text, 0);
        } else if (shareType == SHARE_TYPE_MENU) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 5, 6, menu, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = menu.title;
            }

            WXHelper.sendWebLinkRequest(activityContext, menu.cover_url, actionText.title, "http://www.recipes.example/caipu/caidan/" + menu.id + ".html?f=weixin", actionText.text, 0);
        } else if (shareType == SHARE_TYPE_RANK) {
        }
    }

    /**
     * Same as weixin for each content type, but with text channel 7, the tag f=weixinpy and a
     * final argument of 1.
     */
    private void pengYouQuan() {
        if (shareType == SHARE_TYPE_RECIPE) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 1, 7, recipe, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = recipe.title;
            }

            WXHelper.sendWebLinkRequest(activityContext, recipe.photo_path, actionText.title, "http://m.recipes.example/cookbook/" + recipe.cook_id + ".html?f=weixinpy", actionText.text, 1);
        } else if (shareType == SHARE_TYPE_DISH) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 3, 7, dish, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = dish.cook_title;
            }

            WXHelper.sendWebLinkRequest(activityContext, dish.image, actionText.title, "http://www.recipes.example/dish/" + dish.dish_id + "?f=weixinpy", actionText.text, 1);
        } else if (shareType == SHARE_TYPE_MENU) {
            SharingTexts.ActionText actionText = SocialHelper.getShareText(activityContext, 5, 7, menu, null);
            if (actionText == null) {
                return;
            }

            if (Tools.isEmptyString(actionText.title)) {
                actionText.title = menu.title;
            }

            WXHelper.sendWebLinkRequest(activityContext, menu.cover_url, actionText.title, "http://www.recipes.example/caipu/caidan/" + menu.id + ".html?f=weixinpy", actionText.text, 1);
        } else if (shareType == SHARE_TYPE_RANK) {
        }
    }

    private void shareToEvernote() {
        // run() is called directly rather than start(), so this body executes on the calling
        // thread and returns only after shareRecipeNote does.
        new Thread() {
            @Override
            public void run() {
                final Evernote evernote = new Evernote(activityContext);
                // These stay empty when the bean is null or the type has no branch, and are passed
                // on in that state.
                String title = "";
                String content = "";
                String imageUrl = "";
                if (shareType == SHARE_TYPE_RECIPE) {
                    if (recipe != null) {
                        if (!Tools.isEmptyString(recipe.photo_path)) {
                            imageUrl = recipe.photo_path;
                        }
                        title = recipe.title;
                        content = SocialHelper.buildRecipeContent(recipe, "evernote", false);
                    }
                } else if (shareType == SHARE_TYPE_DISH) {
                    if (dish != null) {
                        if (!Tools.isEmptyString(dish.image)) {
                            imageUrl = dish.image;
                        }
                        title = dish.cook_title;
                        content = SocialHelper.buildDishContent(dish, "evernote", false);
                    }
                } else if (shareType == SHARE_TYPE_MENU) {
                    if (menu != null) {
                        if (!Tools.isEmptyString(menu.cover_url)) {
                            imageUrl = menu.cover_url;
                        }
                        title = menu.title;
                        content = SocialHelper.buildMenuContent(menu, "evernote", false);
                    }
                } else if (shareType == SHARE_TYPE_RANK) {
                }

                // attach the cached image only if it is already on disk
                String filePath = ImageCacheProtocol.getCachePath(activityContext, imageUrl);
                File f = null;
                try {
                    f = new File(filePath);
                } catch (Exception e) {
                    Logger.w(e);
                }
                // If the image is not yet cached, an empty path is passed, so the note is shared
                // without an image.
                if (f == null || !f.exists()) {
                    filePath = "";
                }
                evernote.shareRecipeNote(filePath, title, content);
            }
        }.run();
    }


    private void weibo() {
        // The number passed here becomes the share_type extra; weibo uses 0, Tencent Weibo 1 and
        // QZone 2.
        gotoShare(0);
    }

    private void shareToQZone() {
        gotoShare(2);
    }

    private void shareToTencentWeibo() {
        gotoShare(1);
    }

    /**
     * The parameter hides the field of the same name: the parameter picks the service, and
     * this.shareType picks which bean is attached and under which key. The rank type attaches no
     * bean.
     */
    private void gotoShare(int shareType) {
        Intent intent = new Intent(activityContext, ShareToSNSActivity.class);
        intent.putExtra("share_type", shareType);
        if (this.shareType == SHARE_TYPE_RECIPE) {
            intent.putExtra("recipe", recipe);
        } else if (this.shareType == SHARE_TYPE_DISH) {
            intent.putExtra("dish", dish);
        } else if (this.shareType == SHARE_TYPE_MENU) {
            intent.putExtra("menu_bean", menu);
        } else if (this.shareType == SHARE_TYPE_RANK) {
        }
        activityContext.startActivity(intent);
    }

}
