/*
 * Hosts two flows on one screen. It receives WeChat SDK callbacks, and it runs a paged recipe
 * search. The SDK is handed each incoming intent and calls back onReq or onResp. onResp reports
 * the share outcome to WXHelper, logs an analytics event, may show a toast, and closes the screen
 * unless onReq has set fromWX first. The search button resets the shared recipes list and
 * startPosition, then calls request(). request() fetches one page and updates the adapter and
 * footer on the handler's thread. free() cancels the pending request and drops queued callbacks.
 */
package com.cyveren.abiteofchina2.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.abiteofchina2.BaseActivity;
import com.cyveren.abiteofchina2.R;
import com.cyveren.abiteofchina2.RecipeActivity;
import com.cyveren.abiteofchina2.WebAPI;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.webapi.bean.Bean;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

public class WXEntryActivity extends BaseActivity implements
        IWXAPIEventHandler {
    /**
     * Created in onCreate before any intent is handled, so onNewIntent can rely on it being set.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXHelper.getAppID(applicationContext), false);

        // The launching intent is passed to the SDK with this activity as handler, which is how
        // onReq and onResp get called.
        api.handleIntent(getIntent(), this);

        setContentView(R.layout.a_wx_share);
        initUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent() calls consistent with the intent
        // just handed to the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // Marks this instance as opened by a WeChat request, so onResp leaves the screen open
        // instead of finishing it.
        fromWX = true;
        switch (req.getType()) {
            default:
                break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        // Zero means "no toast", which is how a user cancel stays silent while success, denial and
        // unknown errors show a message.
        int result = 0;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                WXHelper.onResp(resp.transaction, resp.errCode, "分享成功");
                // The event value is "0" on success and "1" on cancel or denial; the default
                // branch logs no event.
                MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_weixin", "0");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = 0;
                WXHelper.onResp(resp.transaction, resp.errCode, "");
                MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_weixin", "1");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                WXHelper.onResp(resp.transaction, resp.errCode, "分享失败");
                MobclickAgent.onEvent(activityContext.getApplicationContext(), "share_weixin", "1");
                break;
            default:
                result = R.string.errcode_unknown;
                WXHelper.onResp(resp.transaction, resp.errCode, "分享失败");
                break;
        }

        if (result != 0)
            RecipeCommon.showToast(this, result, Toast.LENGTH_SHORT);

        // Only a screen opened for a share response closes itself; one that received a WeChat
        // request stays for the search UI.
        if (fromWX == false)
            finish();

    }

    private EditText editText;
    /**
     * The query of the last search; load-more reuses it, so text typed afterwards has no effect
     * until the button is pressed again.
     */
    private String key;

    private void initUI() {
        findViewById(R.id.text_back).setVisibility(View.INVISIBLE);
        editText = (EditText) findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the empty check, so surrounding spaces neither count as content
                // nor reach the query.
                key = editText.getEditableText().toString().trim();
                if (Tools.isEmptyString(key)) {
                    RecipeCommon.showToast(activityContext, "请输入要搜索的内容", Toast.LENGTH_LONG);
                } else {
                    // A new search starts over: the old rows are cleared and the footer is shown.
                    // Resetting the offset makes request() ask for the first page, and it lets
                    // onException tell "no results" apart from a failed later page.
                    recipes.clear();
                    adapter.notifyDataSetChanged();
                    footer.setVisibility(View.VISIBLE);
                    startPosition = 0;
                    request();
                }
            }
        });

        // Rows come straight from recipes, so every change to that list must be followed by
        // notifyDataSetChanged.
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final RecipeList.Recipe recipe = recipes.get(position);

                ListItemViewHolder holder = null;
                // Row views are recycled. A new view gets its child lookups cached in a holder
                // stored as the tag; a reused one reads the holder back.
                if (convertView == null) {
                    convertView = View.inflate(getApplicationContext(),
                            R.layout.v_recipe_list_item, null);
                    holder = new ListItemViewHolder();
                    holder.root = convertView.findViewById(R.id.recipe_item_root);
                    holder.recipeImage = (ImageView) convertView
                            .findViewById(R.id.recipe_listitem_img);
                    holder.recipeName = (TextView) convertView.findViewById(R.id.recipe_listitem_name);
                    holder.recipeRecom = (ImageView) convertView.findViewById(R.id.recipe_recom_image);
                    holder.recipeActivity = convertView.findViewById(R.id.recipe_activity_image);
                    holder.recipeMajor = (TextView) convertView.findViewById(R.id.recipe_listitem_major);
                    holder.recipeFavor = (TextView) convertView.findViewById(R.id.recipe_listitem_favor);
                    convertView.setTag(holder);
                } else {
                    holder = (ListItemViewHolder) convertView.getTag();
                }

                holder.recipeName.setText(recipe.title);
                // Visibility is reset on every bind because a recycled row may still be GONE from
                // an earlier recipe.
                holder.recipeMajor.setVisibility(View.VISIBLE);
                // If major is empty the line is hidden, even when minor has text. Otherwise it
                // shows major alone, or "major | minor" when both are present, e.g. "pork |
                // ginger".
                if (Tools.isEmptyString(recipe.getMajorToString().trim()))
                    holder.recipeMajor.setVisibility(View.GONE);
                else if (Tools.isEmptyString(recipe.getMinorToString().trim()))
                    holder.recipeMajor.setText(recipe.getMajorToString().trim());
                else
                    holder.recipeMajor.setText(recipe.getMajorToString().trim() + " | " + recipe.getMinorToString().trim());
                holder.recipeFavor.setText(recipe.favo_counts + "收藏");
                imageViewHolder.request(holder.recipeImage,
                        R.drawable.image_default_color,
                        recipe.thumb_path);
                // Both branches are needed so a recycled row does not keep another recipe's badge.
                if (recipe.recommended == 1)
                    holder.recipeRecom.setVisibility(View.VISIBLE);
                else
                    holder.recipeRecom.setVisibility(View.GONE);
                if (!Tools.isEmptyString(recipe.act_des))
                    holder.recipeActivity.setVisibility(View.VISIBLE);
                else
                    holder.recipeActivity.setVisibility(View.GONE);
                // The listener is replaced on each bind, so a click opens the recipe now at this
                // position, passed as the serializable extra "recipe".
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(applicationContext, RecipeActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("recipe", recipe);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Row clicks go through the root listener, so the placeholder id and null item are
                // not used for clicks on this list.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return recipes.size();
            }
        };
        // The footer is both the load-more button and the status line. A click re-runs request()
        // with the current key and offset, which retries a failed page or fetches the next one.
        footer = (NetWorkView) View.inflate(applicationContext,
                R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View v) {
                request();
            }
        });
        listView = (ListView) findViewById(R.id.search_listview);
        listView.addFooterView(footer);
        // Hidden until the first search makes it visible.
        footer.setVisibility(View.INVISIBLE);
        listView.setAdapter(adapter);
    }

    /**
     * Fetches one page at startPosition for key within a fixed category string. Results are
     * appended, and the offset grows by PAGE_SIZE.
     */
    private void request() {
        footer.showProgress();
        // Cancelling any earlier request, e.g. one still running when a new search starts, keeps
        // an older response from being handled after the list was reset.
        if (pro != null) {
            pro.cancel();
            pro = null;
        }
        pro = WebAPI.getSearchRecipes(applicationContext, true, key, "舌尖上的中国第二季", startPosition, PAGE_SIZE);
        pro.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
            @Override
            public void onResult(final Bean o) {
                // Network callbacks are posted to handler so views are touched on the thread that
                // created the activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isDestory()) {
                                return;
                            }
                            RecipeList result = (RecipeList) o;
                            recipes.addAll(result.recipes);
                            // The offset grows by PAGE_SIZE whatever the count returned, e.g. 0,
                            // then 10, then 20 after two pages.
                            startPosition += PAGE_SIZE;
                            adapter.notifyDataSetChanged();
                            // A short page ends paging. For example, 7 results hides the footer,
                            // while exactly 10 keeps the load-more button even if nothing follows.
                            if (result.recipes.size() != PAGE_SIZE) {
                                footer.setVisibility(View.INVISIBLE);
                            } else {
                                footer.showMoreItem();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isDestory()) {
                                return;
                            }
                            // An IOException shows the network message. Any other error shows the
                            // "no results" text when no page has loaded yet, and just hides the
                            // footer after earlier pages.
                            if (e instanceof IOException) {
                                footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                            } else {
                                if (startPosition == 0) {
                                    footer.showNoData("抱歉，还没有你要的结果。不如自己创建一条，让别人发现你的吧");
                                } else if (listView != null && footer != null) {
                                    footer.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception ex) {
                            Logger.w(ex);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void free() {
        if (pro != null) {
            pro.cancel();
            pro = null;
        }
        // Removing every queued runnable keeps posted results from running after release,
        // alongside cancelling the request.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean showMessageNotifycation() {
        return false;
    }

    private BaseAdapter adapter;

    private ListView listView;
    private NetWorkView footer;
    /**
     * Used both as the requested count and as the "full page" test that decides whether more can
     * be loaded.
     */
    private final int PAGE_SIZE = 10;
    private int startPosition = 0;
    private ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();

    private Protocol pro;
    private Handler handler = new Handler();

    private class ListItemViewHolder {

        public View root;
        public ImageView recipeImage;

        public TextView recipeName;

        public ImageView recipeRecom;
        public View recipeActivity;
        public TextView recipeMajor;
        public TextView recipeFavor;

    }

    /**
     * Set only in onReq and read in onResp to decide whether to finish.
     */
    private boolean fromWX;
}
