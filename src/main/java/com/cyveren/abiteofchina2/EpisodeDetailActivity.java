/*
 * Shows one episode passed as "episode_bean": a header with title, description, video image, play
 * button and optional title and banner ads, followed by a paged list of the episode's recipes.
 * requestRecipes fetches PAGE_SIZE recipes starting at startPosition. It posts the result to the
 * main-thread handler, which appends it to recipes and refreshes the adapter. The auto-load scroll
 * listener is disabled while a request runs and is re-enabled only after a full page arrives, so
 * loading stops after the last page. onStop frees the image loader, and onStart requests the
 * header and ad images again. free cancels the request and any pending posts.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.AdsBean;
import com.cyveren.common.AdHelper;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.EpisodesBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.widget.EpisodeDetailAdWidget;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.ShareWidget;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * @Description 栏目 列表页面
 */
public class EpisodeDetailActivity extends BaseActivity {
    /**
     * Cycles through progress, "more" and no-data states, and is removed from the list once no
     * more pages can load.
     */
    private NetWorkView footer;// listView底部网络请求提示
    /**
     * Its flag gates auto-loading: false while a request is in flight or after the last page, true
     * only after a full page.
     */
    private AutoLoadListScrollListener scrollListener;// 加载更多的监听器

    /**
     * Also marks the last page: any response with fewer than 20 recipes ends paging.
     */
    private final int PAGE_SIZE = 20;

    private ListView listView;
    private ShareWidget shareWidget;
    private ImageView imageView;
    private ImageView adImageView;
    private ImageView titleAdImageView;

    /**
     * Created with the activity on the main thread, so runnables posted from network callbacks
     * update views on that thread.
     */
    private Handler handler = new Handler();// 用来做线程的效果
    private ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();
    private EpisodesBean.EpisodeBean episodeBean;
    /**
     * Offset of the next page, advanced by PAGE_SIZE after each successful response.
     */
    private int startPosition = 0;

    private BaseAdapter baseAdapter;

    /**
     * The latest request, kept so free can cancel it.
     */
    private Protocol protocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // episodeBean is required, because initUI dereferences it without a null check.
        if (bundle != null && bundle.containsKey("episode_bean")) {

            episodeBean = (EpisodesBean.EpisodeBean) bundle.getSerializable("episode_bean");
        }

        setContentView(R.layout.a_episode_detail);

        initUI();
        requestRecipes();
    }

    private void initUI() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareWidget = (ShareWidget) findViewById(R.id.share_widget);
        shareWidget.setActivity(activityContext, ShareWidget.SHARE_TYPE_EPISODE);
        shareWidget.setDataBean(episodeBean);
        // The share button goes into the back button's parent container, next to it.
        shareWidget.addShareButton((ViewGroup) findViewById(R.id.back_btn).getParent());

        View headerView = View.inflate(applicationContext, R.layout.v_detail_header, null);
        // The title ad only appears when the episode carries one. One analytics event is logged
        // when the ad is set up, and another on each click before AdHelper.jump.
        if (episodeBean.t_ad != null) {
            titleAdImageView = (ImageView) headerView.findViewById(R.id.title_ad_image);
            titleAdImageView.setVisibility(View.VISIBLE);
            imageViewHolder.request(titleAdImageView, R.drawable.translucent_background, episodeBean.t_ad.image_url);
            Analytics.onEvent(activityContext, Analytics.TYPE_AD, episodeBean.t_ad.id, 0, 1, 0,
                    "");
            titleAdImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.onEvent(activityContext, Analytics.TYPE_AD, episodeBean.t_ad.id, 1, 1,
                            0, "");
                    AdHelper.jump(activityContext, episodeBean.t_ad);
                }
            });
            titleAdImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams params = titleAdImageView.getLayoutParams();
                    int w = titleAdImageView.getMeasuredWidth();
                    int h = titleAdImageView.getMeasuredHeight();
                    // Forces a 2:1 width-to-height ratio from the measured height: h=100 gives
                    // w=200. The listener then removes itself, so the ratio is applied once, and
                    // returns false to skip that frame so the new size lays out first.
                    if (w != 2 * h) {
                        w = 2 * h;
                    }
                    params.width = w;
                    params.height = h;
                    titleAdImageView.setLayoutParams(params);
                    titleAdImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });

        }
        TextView title = (TextView) headerView.findViewById(R.id.header_title);
        title.setText(episodeBean.t);
        TextView storyView = (TextView) headerView.findViewById(R.id.header_description);

        if (!Tools.isEmptyString(episodeBean.des)) {
            storyView.setText(episodeBean.des);
            storyView.setVisibility(View.VISIBLE);
        } else {
            storyView.setVisibility(View.GONE);
        }

        imageView = (ImageView) headerView.findViewById(R.id.header_img);

        if (!Tools.isEmptyString(episodeBean.v_img)) {

            imageViewHolder.request(imageView, R.drawable.image_default_color, episodeBean.v_img);
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    int w = imageView.getMeasuredWidth();
                    // The height keeps a 640:430 ratio to the measured width: w=640 gives h=430,
                    // and w=1080 gives 725 after truncation.
                    int h = (int) (w * 430.0f / 640.0f);
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    imageView.setLayoutParams(params);
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }

        TextView play = (TextView) headerView.findViewById(R.id.header_play);

        // The play button opens WebViewActivity with the episode's v_s as the URL and t as the
        // title.
        play.setVisibility(View.VISIBLE);
        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("web_view_url", episodeBean.v_s);
                intent.putExtra("web_view_title", episodeBean.t);
                startActivity(intent);
            }
        });

        // Each position indexes recipes directly. The ListView wraps this adapter for the header
        // and footer, so positions here are already offset past the header.
        baseAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final RecipeList.Recipe recipe = recipes.get(position);
                ListItemViewHolder holder = null;

                // Each row is inflated once and its child views cached in a ListItemViewHolder
                // tag. Recycled rows reuse that holder.
                if (convertView == null) {
                    convertView = View.inflate(getApplicationContext(), R.layout.v_recipe_list_item, null);
                    holder = new ListItemViewHolder();
                    holder.root = convertView.findViewById(R.id.recipe_item_root);
                    holder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
                    holder.recipeName = (TextView) convertView.findViewById(R.id.recipe_listitem_name);
                    holder.recipeRecom = (ImageView) convertView.findViewById(R.id.recipe_recom_image);
                    holder.recipeActivity = convertView.findViewById(R.id.recipe_activity_image);
                    holder.recipeMajor = (TextView) convertView.findViewById(R.id.recipe_listitem_major);
                    holder.recipeFavor = (TextView) convertView.findViewById(R.id.recipe_listitem_favor);
                    holder.recipeDish = (TextView) convertView.findViewById(R.id.recipe_listitem_dish);
                    holder.recipeComment = (TextView) convertView.findViewById(R.id.recipe_listitem_comment);
                    convertView.setTag(holder);
                } else {
                    holder = (ListItemViewHolder) convertView.getTag();
                }
                holder.recipeName.setText(recipe.title);

                // The major text is hidden when empty. Otherwise it is joined with the minor text
                // when present, so major "A" and minor "B" show "A | B". A minor text alone is
                // never shown.
                if (Tools.isEmptyString(recipe.getMajorToString().trim())) {
                    holder.recipeMajor.setVisibility(View.GONE);
                } else {
                    holder.recipeMajor.setVisibility(View.VISIBLE);
                    if (Tools.isEmptyString(recipe.getMinorToString().trim())) {
                        holder.recipeMajor.setText(recipe.getMajorToString().trim());
                    } else {
                        holder.recipeMajor.setText(recipe.getMajorToString().trim() + " | "
                                + recipe.getMinorToString().trim());
                    }
                }

                // Each count is shown only when positive, formatted by RecipeCommon.getNumString.
                // A zero count hides its view, so recycled rows don't keep stale text.
                if (recipe.favo_counts > 0) {
                    holder.recipeFavor.setText(RecipeCommon.getNumString(recipe.favo_counts) + "收藏");
                    holder.recipeFavor.setVisibility(View.VISIBLE);
                } else {
                    holder.recipeFavor.setVisibility(View.GONE);
                }

                if (recipe.dish_count > 0) {
                    holder.recipeDish.setText(RecipeCommon.getNumString(recipe.dish_count) + "作品");
                    holder.recipeDish.setVisibility(View.VISIBLE);
                } else {
                    holder.recipeDish.setVisibility(View.GONE);
                }

                if (recipe.comments_count > 0) {
                    holder.recipeComment.setText(RecipeCommon.getNumString(recipe.comments_count) + "评论");
                    holder.recipeComment.setVisibility(View.VISIBLE);
                } else {
                    holder.recipeComment.setVisibility(View.GONE);
                }

                imageViewHolder.request(holder.recipeImage, R.drawable.image_default_color, recipe.thumb_path);
                if (recipe.recommended == 1) {
                    holder.recipeRecom.setVisibility(View.VISIBLE);
                } else {
                    holder.recipeRecom.setVisibility(View.GONE);
                }

                if (!Tools.isEmptyString(recipe.act_des)) {
                    holder.recipeActivity.setVisibility(View.VISIBLE);
                } else {
                    holder.recipeActivity.setVisibility(View.GONE);
                }

                // The click listener is set again on every bind because rows are recycled. Each
                // listener captures that position's recipe and opens it in RecipeActivity.
                holder.root.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(applicationContext, RecipeActivity.class);
                        intent.putExtra("recipe", recipe);
                        startActivity(intent);
                    }
                });
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return recipes.size();
            }
        };
        listView = (ListView) findViewById(R.id.recipelist);

        // The header and footer are added before setAdapter, which older Android versions require
        // for addHeaderView and addFooterView.
        initAdView(headerView);
        listView.addHeaderView(headerView);
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
        footer.showMoreItem();
        listView.addFooterView(footer);
        listView.setAdapter(baseAdapter);
        // Scrolling near the end triggers requestRecipes, but only while the listener's flag is
        // true.
        scrollListener = new AutoLoadListScrollListener() {

            @Override
            public void request() {
                requestRecipes();
            }
        };
        listView.setOnScrollListener(scrollListener);
    }

    private void initAdView(View headerView) {

        if (episodeBean.b_ad != null) {
            // The banner ad is only built when the episode has one. Its image height is 160/640 of
            // the measured width: 640 gives 160, and 1080 gives 270.
            View ad = (EpisodeDetailAdWidget) headerView.findViewById(R.id.ad);
            ad.setVisibility(View.VISIBLE);
            adImageView = (ImageView) ad.findViewById(R.id.ad_image);
            adImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    int w = adImageView.getMeasuredWidth();
                    int h = (int) (w * 160.0f / 640.0f);
                    ViewGroup.LayoutParams params = adImageView.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    adImageView.setLayoutParams(params);
                    adImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
            EpisodeDetailAdWidget adWidget = (EpisodeDetailAdWidget) ad;
            AdsBean.AdBean adbean = episodeBean.b_ad;
            adWidget.show(imageViewHolder, adbean);
            // The ad bean is stored as the view's tag, so the click handler reads it back from the
            // clicked view.
            adWidget.setTag(adbean);
            ad.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AdsBean.AdBean bean = (AdsBean.AdBean) v.getTag();
                    EpisodeDetailAdWidget adWidget = (EpisodeDetailAdWidget) v;
                    adWidget.onClick(activityContext, bean);
                }
            });
        }
    }

    private void requestRecipes() {
        // The flag is cleared before the request so further scrolling can't start a second fetch
        // while this one runs.
        footer.showProgress();
        scrollListener.setFlag(false);

        protocol = WebAPI.getEpisodes(applicationContext, episodeBean.id, startPosition, PAGE_SIZE);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {

            @Override
            public void onResult(final Bean result) {
                // Results are handled on the main thread. Once the activity is destroyed, they are
                // dropped.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (isDestory()) {
                                return;
                            }
                            RecipeList recipels = (RecipeList) result;
                            recipes.addAll(recipels.recipes);
                            // The offset grows by PAGE_SIZE, not by the returned count. A short
                            // page ends paging anyway, so the difference never affects a later
                            // request.
                            startPosition += PAGE_SIZE;
                            baseAdapter.notifyDataSetChanged();
                            // A full page of 20 re-enables loading. A short page, say 7, removes
                            // the footer. An empty first page shows the no-data message instead.
                            // In both short cases the flag stays false.
                            if (recipels.recipes.size() != PAGE_SIZE) {
                                if (recipes.isEmpty()) {
                                    footer.showNoData("没有找到符合条件的菜谱");
                                } else {
                                    listView.removeFooterView(footer);
                                }
                            } else {
                                footer.showMoreItem();
                                scrollListener.setFlag(true);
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
                            // An IOException shows a toast and removes the footer, leaving
                            // auto-load off. Other errors show the no-data message if nothing was
                            // loaded yet, otherwise they drop the footer.
                            if (e instanceof IOException) {
                                RecipeCommon.showToast(activityContext, R.string.IOExceptionPoint, Toast.LENGTH_SHORT);
                                listView.removeFooterView(footer);
                            } else {
                                if (startPosition == 0) {
                                    footer.showNoData("没有找到符合条件的菜谱");
                                } else {
                                    listView.removeFooterView(footer);
                                }
                            }
                        } catch (Exception e1) {
                            Logger.w(e1);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void free() {
        if (protocol != null) {
            protocol.cancel();
            protocol = null;
        }
        handler.removeCallbacksAndMessages(null);
        recipes.clear();

    }

    /**
     * Caches one recipe row's child views so getView skips repeated findViewById calls.
     */
    private class ListItemViewHolder {
        public View root;
        public ImageView recipeImage;
        public TextView recipeName;
        public TextView recipeMajor;
        public TextView recipeFavor;
        public TextView recipeDish;
        public TextView recipeComment;
        public ImageView recipeRecom;
        public View recipeActivity;
    }

    /**
     * onStop frees the image loader, so the list is refreshed and the header and ad images are
     * requested again here. Each image is requested only when its view exists and the bean has a
     * non-empty URL.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
        if (imageView != null && !Tools.isEmptyString(episodeBean.v_img)) {
            imageViewHolder.request(imageView, R.drawable.image_default_color, episodeBean.v_img);
        }

        if (adImageView != null && episodeBean.b_ad != null && !Tools.isEmptyString(episodeBean.b_ad.image_url)) {
            imageViewHolder.request(adImageView, R.drawable.image_default_color, episodeBean.b_ad.image_url);
        }

        if (titleAdImageView != null && episodeBean.t_ad != null && !Tools.isEmptyString(episodeBean.t_ad.image_url)) {
            imageViewHolder.request(titleAdImageView, R.drawable.image_default_color, episodeBean.t_ad.image_url);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        imageViewHolder.free();
    }

    @Override
    protected boolean isBlockFlingFinish() {
        if (shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
            return true;
        }
        return super.isBlockFlingFinish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the share widget is visible, the back key hides it and is consumed instead of
        // leaving the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && shareWidget != null && shareWidget.getVisibility() == View.VISIBLE) {
            shareWidget.hide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
