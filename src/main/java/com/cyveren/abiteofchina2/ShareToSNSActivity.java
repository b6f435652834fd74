/*
 * Lets the user edit and post a share text for one recipe, dish or menu to Sina Weibo, Tencent
 * Weibo or QZone, chosen by the "share_type" extra. onCreate reads the extras, initData fills the
 * shared fields imagePath, url, title, content and comment from the item, and initUI shows content
 * (or comment for QZone) in a box capped at 120 characters. The submit button writes the edited
 * text back into those fields and calls the matching sender, which appends url to the text and
 * reports the outcome with a toast and an analytics event. Authorization results for the weibo
 * services return through onActivityResult.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.DishList;
import com.cyveren.recipe.bean.MenuBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.SharingTexts;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.social.SocialHelper;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.tencentweibo.TencentWeibo;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 分享到社交网络
 */
public class ShareToSNSActivity extends BaseActivity {

    /**
     * 分享到新浪微博
     */
    public static final int SHARE_TYPE_SINA_WEIBO = 0;
    /**
     * 分享到腾讯微博
     */
    public static final int SHARE_TYPE_TENCENT_WEIBO = 1;
    /**
     * 分享到QQ空间
     */
    public static final int SHARE_TYPE_QZONE = 2;
    /**
     * url占用的字数
     */
    private final int urlLength = 20;
    /**
     * 最大输入字数
     */
    private final int maxLength = 140 - urlLength;

    /**
     * 分享类型
     */
    private int type = SHARE_TYPE_SINA_WEIBO;

    /**
     * 剩余字数
     */
    private TextView numTextView;
    /**
     * 输入框
     */
    private EditText editText;
    /**
     * 已经输入的字数
     */
    private int inputLength = 0;

    /**
     * At most one of these three is set in onCreate, tried in the order recipe, dish, menu;
     * initData and initUI check them in that same order, so the first non-null one decides the
     * title, link and image.
     */
    private RecipeList.Recipe recipe;
    private DishList.Dish dish;
    private MenuBean menu;
    /**
     * 配图，唯一图片
     */
    private String imagePath = "";
    /**
     * 附带的url
     */
    private String url = "";
    /**
     * Used only by the QZone sender, as the title of the shared entry.
     */
    private String title = "";
    /**
     * The editable text with any link cut off by initData; every sender posts content + url, so
     * the link is added back only at send time.
     */
    private String content;
    /**
     * Initial text of the input box for QZone, and the comment argument passed to qzone.share.
     */
    private String comment = "";
    /**
     * Created during field initialization on the UI thread, so runnables posted from Tencent Weibo
     * callbacks run there and can show toasts.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_share_to_sns);
        // 读取参数
        Bundle extras = getIntent().getExtras();
        // Without extras, or with only "rank_item", no item is set; initData then leaves the
        // fields at their defaults and content stays null.
        if (extras != null) {
            if (extras.containsKey("share_type")) {
                // 分享类型
                type = extras.getInt("share_type");
            }

            if (extras.containsKey("recipe")) {
                // 菜谱
                recipe = (RecipeList.Recipe) extras.getSerializable("recipe");
            } else if (extras.containsKey("dish")) {
                // 作法
                dish = (DishList.Dish) extras.getSerializable("dish");
            } else if (extras.containsKey("menu_bean")) {
                // 菜单
                menu = (MenuBean) extras.getSerializable("menu_bean");
            } else if (extras.containsKey("rank_item")) {
                // 榜单
            }
        }
        // initData must run before initUI, because initUI reads the item, content and comment when
        // it fills the title and the input box.
        initData();
        initUI();
    }

    /**
     * initUI
     */
    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        // Back button on the left of the title bar; tapping it closes the page without sharing.
        TextView tv = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(tv);

        // title标题
        TextView titleTextView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        // Title shows the item's own name, using the same recipe, dish, menu priority as onCreate;
        // with no item it stays as inflated.
        if (recipe != null) {
            titleTextView.setText(recipe.title);
        } else if (dish != null) {
            titleTextView.setText(dish.cook_title);
        } else if (menu != null) {
            titleTextView.setText(menu.title);
        }
        titleBar.addLeftView(titleTextView);
        // 右上角 提交按钮
        View v = View.inflate(applicationContext, R.layout.v_title_right_btn, null);
        titleBar.addRightView(v);
        TextView submit = (TextView) v.findViewById(R.id.title_right_btn);
        submit.setBackgroundResource(R.drawable.title_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box text replaces the field it was filled from; if the user left it blank,
                // initData regenerates the text (and also resets title, url and imagePath), so a
                // cleared box falls back to the prepared share text.
                if (type == SHARE_TYPE_QZONE) {
                    comment = editText.getEditableText().toString().trim();
                    if (Tools.isEmptyString(comment)) {
                        initData();
                    }
                } else {
                    content = editText.getEditableText().toString().trim();
                    if (Tools.isEmptyString(content)) {
                        initData();
                    }
                }

                // For both weibo services the page closes right after sending only when the
                // service already reports a valid token or authorization; otherwise it stays open
                // so a later activity result can still arrive.
                if (type == SHARE_TYPE_SINA_WEIBO) {
                    weibo();

                    if (SinaWeibo.isTokenCorrect(activityContext))
                        finish();
                } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                    shareToTencentWeibo();

                    TencentWeibo mTencentWeibo = new TencentWeibo(activityContext);
                    if (mTencentWeibo.hasOAuthed()) {
                        finish();
                    }
                } else if (type == SHARE_TYPE_QZONE) {
                    // QZone closes the page at once; the share result is reported by the callback
                    // built in shareToQZone.
                    shareToQZone();

                    finish();
                }
            }
        });

        numTextView = (TextView) findViewById(R.id.share_textview_num);
        editText = (EditText) findViewById(R.id.share_edittext_content);
        // 字数限制
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        // 监听输入
        editText.addTextChangedListener(new TextWatcher() {
            // inputLength tracks the current length, and afterTextChanged shows 120 minus it,
            // matching the length filter; e.g. 35 characters show 85 remaining.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputLength = s.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                numTextView.setText("" + (120 - inputLength));
            }
        });

        // Setting the text fires the watcher, so the counter is correct before the user types; the
        // cursor is then moved to the end.
        if (type == SHARE_TYPE_QZONE) {
            // 设置文本
            editText.setText(comment);
        } else {
            // 设置文本
            editText.setText(content);
        }
        // 把光标定位末尾
        editText.setSelection(editText.getText().length());

        // Clearing also fires the watcher, so the counter returns to 120; submitting a cleared box
        // falls back to the generated text as above.
        findViewById(R.id.share_img_delwords).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Derives imagePath and url from the item, then asks SocialHelper for the prepared text
        // for that item kind and target service; the numeric arguments pass through unchanged, and
        // actionText stays null when no item is set.
        SharingTexts.ActionText actionText = null;
        if (recipe != null) {
            imagePath = recipe.photo_path;
            url = "http://www.cookshare.example/cookbook/" + recipe.cook_id + ".html";
            if (type == SHARE_TYPE_SINA_WEIBO) {
                actionText = SocialHelper.getShareText(activityContext, 1, 1,
                        recipe, null);
            } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                actionText = SocialHelper.getShareText(activityContext, 1, 5,
                        recipe, null);
            } else if (type == SHARE_TYPE_QZONE) {
                actionText = SocialHelper.getShareText(activityContext, 1, 2, recipe,
                        null);
            }
        } else if (dish != null) {
            imagePath = dish.image;
            url = "http://www.cookshare.example/dish/" + dish.dish_id;
            if (type == SHARE_TYPE_SINA_WEIBO) {
                actionText = SocialHelper.getShareText(activityContext, 3, 1, dish,
                        null);
            } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                actionText = SocialHelper.getShareText(activityContext, 3, 5,
                        dish, null);
            } else if (type == SHARE_TYPE_QZONE) {
                actionText = SocialHelper.getShareText(activityContext, 3, 2,
                        dish, null);
            }
        } else if (menu != null) {
            imagePath = menu.cover_url;
            url = "http://www.cookshare.example/caipu/caidan/" + menu.id + ".html";
            if (type == SHARE_TYPE_SINA_WEIBO) {
                actionText = SocialHelper.getShareText(activityContext, 5,
                        1, menu, null);
            } else if (type == SHARE_TYPE_TENCENT_WEIBO) {
                actionText = SocialHelper.getShareText(activityContext, 5,
                        5, menu, null);
            } else if (type == SHARE_TYPE_QZONE) {
                actionText = SocialHelper.getShareText(activityContext, 5,
                        2, menu, null);
            }
        }

        if (actionText != null) {
            title = actionText.title;
            int length = actionText.text.indexOf("http://");
            if (length > 0) {
                content = actionText.text.substring(0, length);
            } else {
                content = actionText.text;
            }
            comment = actionText.comment;
        }
    }

    /**
     * Posts content + url with imagePath to Sina Weibo through WeiboHelper.updateStatus; each
     * listener result is moved to the UI thread with runOnUiThread before showing a toast.
     */
    private void weibo() {
        if (!Tools.isEmptyString(imagePath)) {

            // The cache lookup runs only when an image path is given; an exception while building
            // the File is logged and leaves f null.
            new ImageCacheProtocol(activityContext, imagePath);
            String path = ImageCacheProtocol.getCachePath(activityContext, imagePath);
            File f = null;
            try {
                f = new File(path);
            } catch (Exception e) {
                Logger.w(e);
            }

            if (f != null && !f.exists()) {
            }

        }

        WeiboHelper.updateStatus(activityContext, content + url, imagePath, new AsyncWeiboRunner.RequestListener() {
            @Override
            public void onIOException(IOException e) {
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享失败", Toast.LENGTH_SHORT);
                        // Failures log "1" and success logs "0" under the service's event name,
                        // the same convention the QZone and Tencent Weibo senders use.
                        MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_weibo", "1");
                    }
                });
            }

            @Override
            public void onError(WeiboException e) {
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享失败", Toast.LENGTH_SHORT);
                        MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_weibo", "1");
                    }
                });
            }

            @Override
            public void onComplete(String responseText) {
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享成功", Toast.LENGTH_SHORT);
                        MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_weibo", "0");
                        // Success also closes the page from the UI thread.
                        finish();
                    }
                });
            }
        });

    }

    /**
     * 分享到QQ空间
     */
    private void shareToQZone() {
        // If qzone.satisfyConditions() is false, the share waits for qzone.auth and runs from
        // onCompelete; a failed authorization shows nothing and sends nothing. Both paths send
        // identical arguments.
        final QZone qzone = QZone.getInstance(activityContext);

        final com.tencent.tauth.http.Callback callback = new com.tencent.tauth.http.Callback() {
            @Override
            public void onSuccess(Object obj) {
                // The callback may be invoked off the UI thread, so the toast and analytics event
                // are posted with runOnUiThread; failures include the service's message text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享成功", Toast.LENGTH_SHORT);
                        MobclickAgent.onEvent(applicationContext, "share_qzone", "0");
                    }
                });
            }

            @Override
            public void onFail(int ret, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.showToast(activityContext, "分享失败：" + msg, Toast.LENGTH_SHORT);
                        MobclickAgent.onEvent(applicationContext, "share_qzone", "1");
                    }
                });
            }
        };

        if (!qzone.satisfyConditions()) {
            qzone.auth(new QZone.OAuthListener() {
                @Override
                public void onFailed() {
                }

                @Override
                public void onCompelete() {
                    // The link argument gets "?f=qzone" appended, while the body text carries
                    // content + url without that suffix.
                    qzone.share(title, url + "?f=qzone", comment, content + url, imagePath, callback);
                }
            });
        } else {
            qzone.share(title, url + "?f=qzone", comment, content + url, imagePath, callback);
        }
    }

    /**
     * 分享到腾讯微博
     */
    private void shareToTencentWeibo() {
        // Without prior OAuth this starts the implicit-grant flow instead of sending; when that
        // flow completes, onActivityResult calls this method again to send.
        TencentWeibo mTencentWeibo = new TencentWeibo(activityContext);
        if (mTencentWeibo.hasOAuthed()) {
            mTencentWeibo.sendMsg(content + url, imagePath, new TencentWeibo.TencentWeiboListener() {
                @Override
                public void onError() {
                    // handler runs the toast on the thread that created it, the UI thread,
                    // regardless of which thread reports the result.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RecipeCommon.showToast(activityContext, "分享到腾讯微博失败", Toast.LENGTH_SHORT);
                            MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_qq_weibo", "1");
                        }
                    });
                }

                @Override
                public void onComplete(JSONObject values) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RecipeCommon.showToast(activityContext, "分享到腾讯微博成功", Toast.LENGTH_SHORT);
                            MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_qq_weibo", "0");
                        }
                    });
                }
            });
        } else {
            mTencentWeibo.getOAuthV2ImplicitGrant(activityContext);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both the Sina Weibo singleton and a fresh TencentWeibo, whose
        // success callback retries shareToTencentWeibo and whose failure shows an authorization
        // error toast.
        Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
        TencentWeibo mTencentWeibo = new TencentWeibo(activityContext);
        mTencentWeibo.oAuthCallBack(requestCode, resultCode, data, new TencentWeibo.TencentWeiboListener() {

            @Override
            public void onError() {
                RecipeCommon.showToast(activityContext, "授权失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onComplete(JSONObject values) {
                shareToTencentWeibo();
            }
        });

        // The page finishes after handing the result on, whatever the outcome.
        finish();

    }

    @Override
    public void free() {

    }

}
