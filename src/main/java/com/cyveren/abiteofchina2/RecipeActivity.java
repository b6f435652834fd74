/*
 * Shows one recipe as a single ListView whose rows an anonymous BaseAdapter builds from the recipe
 * field. onCreate reads the recipe from the intent: an id string, a serialized recipe, or an "id"
 * query parameter on the launch URI. If a serialized recipe with steps is present, the page is
 * drawn at once; outside preview, requestRecipe then fetches the full recipe and swaps it in on
 * the main thread through handler. Each section has an init method that inflates its view once and
 * a get method that rebinds current recipe data on every getView call. getCount, getItemViewType
 * and getItem walk the same ordered sections and must change together. Favorites toggle through
 * web calls for logged-in users, and preview mode drops the social sections for an upload row.
 */
package com.cyveren.abiteofchina2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.AdHelper;
import com.cyveren.common.Common;
import com.cyveren.common.MemoryDataCache;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.BitmapTools;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.bean.CommentList;
import com.cyveren.recipe.bean.ListLineBeans;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.SharingTexts;
import com.cyveren.recipe.widget.ListLinePhotos;
import com.cyveren.recipe.widget.ShareWidget;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.recipe.widget.UserPhotoHelper;
import com.cyveren.repository.IngredientsListRespository;
import com.cyveren.repository.RecipeRespository;
import com.cyveren.social.SocialHelper;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.ProgressImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RecipeActivity extends BaseActivity {
    private static final int MIN_ITEMS_COUNT = 10;
    /**
     * Request code for CommentActivity; onActivityResult replaces recipe with the one that
     * activity returns and rebuilds the dish rows.
     */
    private static final int REFRESH_DATA_CODE = 5892;
    /**
     * onActivityResult refetches the recipe from the server when a result with this code comes
     * back with RESULT_OK.
     */
    private static final int REQUEST_DATA_CODE = 5893;
    /**
     * Id sent with every web call and analytics event on this page. It is filled from the
     * "recipe_id" extra, the serialized recipe's cook_id, or the launch URI, and stays 0 if none
     * of these supplies a value.
     */
    protected int recipeId;
    /**
     * Taken from the "create_recipe_preview" extra, which defaults to false. When true, no network
     * fetch is made, local image paths are used, the operate, share, dish and comment rows are
     * left out, and an upload row closes the list.
     */
    private boolean isPreview;
    private View stepLabelViewContainer;

    /**
     * Cached child views of a major-ingredient row, stored in the row's tag so a recycled row
     * skips findViewById.
     */
    private class IngredientViewHolder {
        private TextView name;
        private TextView amount;
    }

    /**
     * A minor-ingredient row shows two ingredients side by side; the left pair is the even index
     * and the right pair the odd index of recipe.minor.
     */
    private class MinorIngredientViewHolder {
        private TextView name_left;
        private TextView name_right;
        private TextView amount_left;
        private TextView amount_right;
    }

    /**
     * position is the step's index in recipe.steps. stepItemClickListener reads it from the
     * clicked row's tag and passes it to the step screen.
     */
    private class StepViewHolder {
        private int position;
        View view;
        ImageView image;
        TextView stepView, numView;
    }

    /**
     * Views of one comment row; the avatar's tag holds the comment author's id as a String for
     * onAvartarClickListener.
     */
    private class CommentViewHolder {
        private ImageView avartar;
        private TextView name;
        private TextView content;
        private TextView time;
        private ImageView picMark;
    }

    /**
     * Current recipe model read by every get* row builder and by the adapter's counting methods.
     * It is replaced whole by the network result or by CommentActivity's result, so code must not
     * keep references to its old lists across those points.
     */
    private RecipeList.Recipe recipe;

    private View dishesLabelContainer;
    private View moreCommentsLabelContainer;
    private View tipsViewContainer;
    private View shareContainer;
    private View moreDishesLabelContainer;
    private View noCommentContainer;

    private ShareWidget shareWidget;

    private TextView favorCountTextView;
    private TextView noCommentTextView;

    private View noDishContainer;
    private View recipeIntroViewContainer;
    private View recipeDescriptionViewContainer;
    private View recipeDiffucultyAndTimeContainer;
    private View ingredientMinorLabelContainer;
    private View ingredientMajorLabelContainer;
    private View operateContainer;
    private ImageView userVirifiedImageView;
    private ListView listView;
    private View uploadView;

    private ImageView eventImage;
    private TextView eventText;
    private View eventContainer;

    private ProgressImageView recipeImageView;
    private ImageView authorAvatar;
    private View recipeImageViewContainer;

    private Protocol recipeProtocol;
    private Protocol favoriteProtocol;
    private Protocol cancelFavoriteProtocol;
    private View recommendAdContainer;
    private LinearLayout recommendAdIndicatorContainer;
    private ViewPager recommendAdViewPager;
    private ViewPager.OnPageChangeListener recommendAdPageChangeListener;
    private PagerAdapter recommendAdPagerAdapter;
    /**
     * Page of the ad pager whose indicator dot starts focused and whose image onStart reloads. It
     * starts at 0.
     */
    private  int recommendAdViewPagerIndex=0;
    /**
     * One inflated page per entry of recipe.related_ads, in the same order, so a pager position
     * indexes both lists.
     */
    private ArrayList<View> recommendAdItemViews=new ArrayList<View>();
    /**
     * Indicator dots for the ad pager, index-aligned with recommendAdItemViews; onPageSelected
     * focuses exactly the dot at the selected index.
     */
    private ArrayList<ImageView> pointViews=new ArrayList<ImageView>();
	private BaseAdapter adapter;
	/**
	 * Set when an upload is requested by a logged-out user. onStart clears it and opens the
	 * picture dialog once the user has logged in, so the request survives the trip through the
	 * login screen.
	 */
	private boolean showUploadDishDialog;
	private View commentsLabelContainer;
	/**
	 * Value put in trigger when the favorite action comes from the operate row. It is sent to the
	 * server and selects analytics code 9 instead of 6.
	 */
	private final int TRIGGER_TYPE_OPERATE = 301;
	/**
	 * Source of the latest favorite click: 0 for the title-bar button, TRIGGER_TYPE_OPERATE for
	 * the operate row. It must be set before handleFavorByUserId runs.
	 */
	private int trigger = 0;
    /**
     * Screen-on lock acquired in onStart and released in onStop. If creation fails it stays null,
     * and both calls then fail inside their try blocks and are only logged.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Source of the random background colour for the placeholder row that getView builds for an
     * unknown view type.
     */
    public static Random random = new Random();
    private  int requestAddShoppingListCode=18762;
    /**
     * Created with the activity on the main thread. Network callbacks post their UI work here, and
     * free() drops anything still queued.
     */
    private Handler handler = new Handler();
    /**
     * Becomes true at the end of initUI. It stops the UI from being built twice, decides whether a
     * progress dialog is shown, and decides whether a failed fetch closes the screen or only
     * resets the comment count.
     */
    private boolean hasInitUI = false;

    /**
     * Dish photos grouped into list rows. It is emptied and refilled from recipe.dishes each time
     * recipe is replaced, and the dish section's row count comes from its list size.
     */
    private ListLineBeans listLineBeans = new ListLineBeans();
    protected void setAdEnable(boolean adEnable) {
        this.adEnable = adEnable;
    }
    private boolean adEnable = true;
    /**
     * Reads the recipe source, adjusts preview data, builds the UI if the data is already
     * complete, and starts the fetch. The steps run in that order because initUI reads recipe
     * fields that the preview branch rewrites.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A full wake lock keeps the screen on while the recipe is visible. If it cannot be
            // created, the error is only logged.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock RecipeActivity");
        } catch (Exception e) {
            Logger.w(e);
        }

        Intent intent = this.getIntent();
        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {

                if (extras.containsKey("recipe_id")) {

                    // The extra must be a decimal string; Integer.parseInt throws otherwise and
                    // nothing here catches it. The recipe then stays null until requestRecipe's
                    // result arrives.
                    recipeId = Integer.parseInt(extras.getString("recipe_id"));

                } else if (extras.containsKey("recipe")) {

                    // A full recipe handed over by the caller. Its dishes go into listLineBeans at
                    // once so the dish rows can render before any network data.
                    recipe = (RecipeList.Recipe) extras.getSerializable("recipe");
                    listLineBeans.free();
                    listLineBeans.add(recipe.dishes);
                    // A caller-supplied like state overrides the serialized collect_status, so the
                    // favorite button matches the screen the user came from.
                    if (extras.containsKey("recipe_like_state")) {
                        recipe.collect_status = extras.getInt("recipe_like_state");
                    }

                    if (recipe != null) {
                        recipeId = recipe.cook_id;
                    }

                }
                // Missing key gives false, so only callers that set this flag get preview mode.
                isPreview = extras.getBoolean("create_recipe_preview");

                // Reports where the user opened the recipe from. The item and key fall back to 0
                // and an empty string when their extras are absent.
                if (extras.containsKey("analytics_source")) {
                    int source = extras.getInt("analytics_source");
                    int item = 0;
                    String key = "";
                    if (extras.containsKey("analytics_source_item"))
                        item = extras.getInt("analytics_source_item");
                    if (extras.containsKey("analytics_source_item_key"))
                        key = extras.getString("analytics_source_item_key");
                    Analytics.onEvent(applicationContext, Analytics.TYPE_RECIPE_DETAIL_SOURCE, item, source, 0, 0, key);
                }

            } else {


                // Without extras the recipe comes from the launch URI's "id" query parameter. A
                // null URI or a non-numeric id throws, which shows an error toast and closes the
                // screen. An empty id leaves recipeId at 0 and goes on.
                try {
                    String id = intent.getData().getQueryParameter("id");
                    if (!Tools.isEmptyString(id)) {
                        recipeId = Integer.parseInt(id);
                    }
                } catch (Exception e) {
                    Logger.w(e);
                    Common.showToast(activityContext, "获取菜谱失败", Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
            }
        }

        // Preview recipes come from the editor and may have no uploaded cover. The first non-empty
        // source wins: the local cover file, then a step's local image, then a step's network
        // image. Favorite count is zeroed because a draft has none.
        if (isPreview) {
            if (!Tools.isEmptyString(recipe.local_image_path)) {
                recipe.photo_path = recipe.local_image_path;
            }
            if (Tools.isEmptyString(recipe.photo_path) && !Tools.isEmptyString(recipe.getStepLocalImage())) {
                recipe.photo_path = recipe.getStepLocalImage();
            }
            if (Tools.isEmptyString(recipe.photo_path) && !Tools.isEmptyString(recipe.getStepNetImage())) {
                recipe.photo_path = recipe.getStepNetImage();
            }
            recipe.favo_counts = 0;

            // Steps with a local file use it for both image and thumb, so getStepView shows the
            // local picture instead of a network URL.
            for (int i = 0; i < recipe.steps.size(); i++) {
                RecipeList.RecipeStep step = recipe.steps.get(i);
                if (!Tools.isEmptyString(step.local_path)) {
                    step.image = step.local_path;
                    step.thumb = step.local_path;
                }
            }
        }

        setContentView(R.layout.a_recipe_detail);
        // The page can only be drawn from a recipe with steps, because getCount returns 0 rows
        // when there are none. cookstory is blanked before drawing, so the description row shows
        // only act_des.
        if (recipe != null && recipe.steps.size() != 0) {
            recipe.cookstory = "";
            // Logged-out users keep favorites in the local repository, so the favorite state comes
            // from there rather than from the server field.
            if (!UserInfo.getInstance(applicationContext).hasLogin()) {
                RecipeRespository recipeRespository = RecipeRespository.getInstance(applicationContext);
                if (recipeRespository.isAlreadyFavored(recipe)) {
                    recipe.collect_status = 1;
                }
            }
            initUI();
        }
        // Outside preview the recipe is always fetched again, even when it was drawn from extras,
        // so counts, comments and dishes are current. A preview relies only on the recipe that was
        // passed in.
        if (!isPreview){
            requestRecipe();
        }
    }

    /**
     * Fetches the recipe by id and swaps the result into the page on the main thread. It may be
     * called again later, from onUploadSuccess or onActivityResult, to refresh.
     */
    private void requestRecipe() {

        // A blocking progress dialog appears only on first load; later refreshes update the list
        // already on screen.
        if (!hasInitUI) {
            RecipeCommon.showProgress(activityContext, !Logger.DEBUG);
        }
        // Cancels any fetch still running so only the latest response can replace recipe.
        if (recipeProtocol != null) {
            recipeProtocol.cancel();
            recipeProtocol = null;
        }
        // The author id is passed along when a recipe is already known; "0" is sent when none is
        // known.
        recipeProtocol = WebAPI.getRecipeDetail(applicationContext, recipeId, recipe == null ? "0" : recipe.author_id);
        recipeProtocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.Recipe.class) {

            @Override
            public void onResult(final Bean o) {
                // The response is applied through handler so that views and the adapter are
                // touched on the main thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Skips the update once the activity is gone; the posted runnable can
                            // outlive the screen.
                            if (!isDestory()) {
                                // The whole model is replaced, so dish rows, the share widget and
                                // the guest favorite state are rebuilt from it in the lines that
                                // follow.
                                recipe = (RecipeList.Recipe) o;
                                recipe.cookstory = "";
                                listLineBeans.free();
                                listLineBeans.add(recipe.dishes);
                                if (shareWidget != null) {
                                    shareWidget.setDataBean(recipe);
                                }
                                if (!UserInfo.getInstance(applicationContext).hasLogin()) {
                                    RecipeRespository recipeRespository = RecipeRespository.getInstance(applicationContext);
                                    if (recipeRespository.isAlreadyFavored(recipe)) {
                                        recipe.collect_status = 1;
                                    }
                                }
                                // When the UI was already built from extras, the ad container did
                                // not exist yet, so it is created here. initRecommendAdView builds
                                // it only once, while its container is still null.
                                if (recipe.related_ads != null && !recipe.related_ads.isEmpty()) {
                                    initRecommendAdView();
                                }
                                // First successful load builds the UI and removes the progress
                                // dialog. In both cases the favorite state and every row are then
                                // refreshed.
                                if (!hasInitUI) {
                                    initUI();
                                    RecipeCommon.dismissProgress();
                                }
                                updateFavorIcon();
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                Logger.w(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestory()) {
                            // A failed refresh keeps the page and zeroes comments_count. With
                            // nothing shown yet the failure is final: a toast appears and the
                            // screen closes.
                            if (hasInitUI) {
                                recipe.comments_count = 0;
                                adapter.notifyDataSetChanged();
                            } else {
                                RecipeCommon.dismissProgress();
                                RecipeCommon.showToast(activityContext, "获取菜谱失败", Toast.LENGTH_SHORT);
                                finish();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Every container is inflated before initListView sets the adapter, because getView returns
     * those views directly. initOperateContainer must also run before updateFavorIcon, which reads
     * operateContainer.
     */
    private void initUI() {
        initShareUI();
        initTitleAndToolbar();
        initRecipeImageView();
        initRecipeIntroView();
        initDescriptionView();
        initDifficultyAndTimeContainer();
        initOperateContainer();
        initIngredientMajorLabelContainer();
        initIngredientMinorLabelContainer();
        initStepLabelContainer();
        initTipsContainer();
        initDishesLabelContainer();
        initShareContainer();
        initCommentsLabelContainer();
        initMoreCommentsContainer();
        initMoreDishesContainer();
        initNoCommentContainer();
        initNoDishContainer();
        initRecommendAdView();
        initUploadView();
        initListView();
        disableOverScroll(listView);
        updateFavorIcon();
        // Set last so a failure part-way through leaves the flag false, and a later successful
        // fetch tries the build again.
        hasInitUI = true;
    }

    /**
     * Binds the share panel to the current recipe and adds its trigger button to the title bar.
     * requestRecipe rebinds the panel when a new recipe arrives.
     */
    private void initShareUI() {
        shareWidget = (ShareWidget) findViewById(R.id.share_widget);
        shareWidget.setActivity(activityContext, ShareWidget.SHARE_TYPE_RECIPE);
        shareWidget.setDataBean(recipe);
        shareWidget.addShareButton((TitleBar) findViewById(R.id.title_bar));
    }

    /**
     * Builds the title bar: a back button that finishes, and a title that shows the recipe name
     * or, in preview, a "back to edit" label.
     */
    private void initTitleAndToolbar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        titleBar.addLeftView(backView);
        TextView titleView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        if (isPreview) {
            titleView.setText("返回修改");
        } else {
            titleView.setText(recipe.title);
        }

        titleBar.addLeftView(titleView);

        ((View) findViewById(R.id.favor_icon).getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserInfo.getInstance(applicationContext).hasLogin()) {
                    onLoginClick("这样做需要登录");
                } else {
                    trigger = 0;
                    handleFavorByUserId();
                }
            }
        });
        findViewById(R.id.comment_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCommentActivity();
            }
        });
    }

    /**
     * collect_status 1 means favored. Both the title-bar button and the operate-row button are set
     * from it, so call this after every change to collect_status.
     */
    private void updateFavorIcon() {
        TextView favorIcon = (TextView) findViewById(R.id.favor_icon);
        TextView favorText = (TextView) findViewById(R.id.favor_text);
        TextView favorTextView = (TextView) operateContainer.findViewById(R.id.recipe_favor_tv);
        if (recipe.collect_status == 1) {
            favorText.setText("已收藏");
            favorIcon.setBackgroundResource(R.drawable.favored);
            favorTextView.setText("已收藏");
            favorTextView.setBackgroundResource(R.drawable.btn_recipe_shopping_focus);
        } else {
            favorText.setText("加收藏");
            favorIcon.setBackgroundResource(R.drawable.favor);
            favorTextView.setText("收藏菜谱");
            favorTextView.setBackgroundResource(R.drawable.btn_recipe_shopping_normal);
        }

    }

    /**
     * Logs the upload click. A guest is sent to login with showUploadDishDialog set, so onStart
     * can open the picture dialog after the login screen returns.
     */
    private void uploadDish() {
        Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 4, 1, 0, null);
        if (!UserInfo.getInstance(applicationContext).hasLogin()) {
        	showUploadDishDialog = true;
            onLoginClick(getResources().getString(R.string.need_login));
        } else {
            showGetDisPictureDialog(false);
        }
    }

    /**
     * Favorite toggle kept entirely in the local repository. When adding, the status is set to 1
     * first; if the save is refused, it goes back to 0 and the user is asked to log in, since
     * guests have a capped number of favorites.
     */
    private void handleFavorByMacAndIMEI() {
        if (recipe.collect_status == 1) {
            RecipeRespository recipeRespository = RecipeRespository.getInstance(applicationContext);
            recipeRespository.removeFavorite(getApplicationContext(), recipe);
            recipe.collect_status = 0;
            RecipeCommon.showToastCorrect(activityContext, "取消收藏成功", Toast.LENGTH_SHORT);
        } else {
            recipe.collect_status = 1;
        	RecipeRespository recipeRespository = RecipeRespository.getInstance(applicationContext);
            if (!recipeRespository.saveFavoriteRecipe(getApplicationContext(),recipe)) {
                recipe.collect_status = 0;
                onLoginClick("未登录用户仅能收藏10道，登录后可无限量收藏");
            } else {
                RecipeCommon.showToastCorrect(activityContext, "菜谱收藏成功", Toast.LENGTH_SHORT);
            }
        }
        updateFavorIcon();
    }

    /**
     * Chooses between the cancel and save web calls from collect_status. For a save, analytics
     * records code 9 for the operate row or 6 for the title bar. Exceptions are only logged.
     */
    private void handleFavorByUserId() {
        try {
            if (recipe.collect_status == 1) {
                getCancelFavorite();
            } else {
            	if(trigger == TRIGGER_TYPE_OPERATE)
                	Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 9, 1, 0, null);
                else
                	Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 6, 1, 0, null);
                getSaveUserFavorite();
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * Builds the related-ads pager once; the null check on recommendAdContainer keeps it from
     * being rebuilt when called from both initUI and requestRecipe. One page view and one
     * indicator dot are made per ad, and the dots are hidden when there is only one ad.
     */
    private void initRecommendAdView() {
        if (recipe.related_ads != null && !recipe.related_ads.isEmpty() && recommendAdContainer == null) {
            recommendAdContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_recommend_ad, null);
            recommendAdViewPager = (ViewPager) recommendAdContainer.findViewById(R.id.ad_view_pager);
            recommendAdIndicatorContainer = (LinearLayout) recommendAdContainer.findViewById(R.id.navigation_container);
            if (recipe.related_ads.size() == 1) {
                recommendAdIndicatorContainer.setVisibility(View.GONE);
            } else {
                recommendAdIndicatorContainer.setVisibility(View.VISIBLE);
            }
            recommendAdItemViews.clear();
            for (int i = 0; i < recipe.related_ads.size(); i++) {
                View itemView = View.inflate(activityContext, R.layout.v_recipe_detail_recommend_ad_item, null);
                recommendAdItemViews.add(itemView);
            }

            // On each page change, the selected dot is focused and the others reset, the page
            // image is requested again, and an impression (action 0) is logged for that ad.
            recommendAdPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    for (int i = 0; i < pointViews.size(); i++) {
                        ImageView imgView = pointViews.get(i);
                        if (i == arg0) {
                            imgView.setImageResource(R.drawable.navigation_point_focus);
                        } else {
                            imgView.setImageResource(R.drawable.navigation_point_normal);
                        }
                    }
                    View itemView = recommendAdItemViews.get(arg0);

                    if (recipe.related_ads.get(arg0) != null && !TextUtils.isEmpty(recipe.related_ads.get(arg0).image_url)) {
                        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                        imageViewHolder.request(imageView, R.drawable.translucent_background, recipe.related_ads.get(arg0).image_url);
                    }
                    Analytics.onEvent(App.app, Analytics.TYPE_AD, recipe.related_ads.get(arg0).id, 0, 0, 0, "");
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            };
            // The pager adapter hands out the prebuilt page views instead of inflating new ones.
            // The page index is stored in the view's tag so the shared click handler knows which
            // ad was tapped.
            recommendAdPagerAdapter = new PagerAdapter() {

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View itemView = recommendAdItemViews.get(position);
                    container.addView(itemView);
                   final  View item = recommendAdItemViews.get(position);
                    if (recipe.related_ads.get(position) != null && !TextUtils.isEmpty(recipe.related_ads.get(position).image_url)) {
                        ImageView imageView = (ImageView) item.findViewById(R.id.image);
                        imageViewHolder.request(imageView, R.drawable.translucent_background, recipe.related_ads.get(position).image_url);
                    }
                    TextView title = (TextView) item.findViewById(R.id.title);
                    TextView des = (TextView) item.findViewById(R.id.des);
                    title.setText(recipe.related_ads.get(position).title);
                    des.setText(recipe.related_ads.get(position).des);
                    itemView.setTag(position);
                    itemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The tag set in instantiateItem gives the index into
							// recipe.related_ads; the click opens the ad through AdHelper and logs
							// action 1.
							int index = (Integer)v.getTag();
							
							AdHelper.jump(activityContext, recipe.related_ads.get(index));
							
							Analytics.onEvent(App.app, Analytics.TYPE_AD, recipe.related_ads.get(index).id, 1, 0, 0, "");
						}
					});
                   
                    return itemView;
                }

                // Removing a page also clears its image so the bitmap can be released;
                // instantiateItem requests the image again when the page comes back.
                @Override
                public void destroyItem(ViewGroup container, int position, Object view) {
                    container.removeView((View) view);
                    ImageView  imageView = (ImageView)((View) view).findViewById(R.id.image);
                    imageView.setImageDrawable(null);
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    // instantiateItem returns the page view itself, so identity is enough to match
                    // a view to its key.
                    return arg0 == arg1;
                }

                @Override
                public int getCount() {
                    return recommendAdItemViews.size();
                }
            };
            // Dots are added in ad order, and the one at recommendAdViewPagerIndex starts focused.
            // The listener above relies on that order when it compares dot index with page index.
            pointViews.clear();
            for (int i = 0; i < recipe.related_ads.size(); i++) {
                LinearLayout view = (LinearLayout) View.inflate(activityContext, R.layout.v_navigation_item, null);
                ImageView imgView = (ImageView) view.findViewById(R.id.navigation_item_image);
                if (i == recommendAdViewPagerIndex) {
                    imgView.setImageResource(R.drawable.navigation_point_focus);
                } else {
                    imgView.setImageResource(R.drawable.navigation_point_normal);
                }
                pointViews.add(imgView);
                recommendAdIndicatorContainer.addView(view);
            }
            recommendAdViewPager.setAdapter(recommendAdPagerAdapter);
            recommendAdViewPager.setOnPageChangeListener(recommendAdPageChangeListener);

        }
    }

    /**
     * Returns the single shared ad container. convertView and position are ignored because the
     * list has only one ad row.
     */
    private View getRecommendAdView(View convertView, int position) {

        return recommendAdContainer;
    }

    private void freeRecommendAdView() {
    }

    /**
     * Inflates the header that holds the cover image, author avatar and event badge. The author id
     * goes into the avatar's tag, and the click handler reads it from there.
     */
    private void initRecipeImageView() {
        recipeImageViewContainer = View.inflate(getApplicationContext(), R.layout.v_recipe_detail_recipe_image, null);
        recipeImageView = (ProgressImageView) recipeImageViewContainer.findViewById(R.id.recipe_image);
        authorAvatar = (ImageView) recipeImageViewContainer.findViewById(R.id.user_photo_big);
        eventContainer = recipeImageViewContainer.findViewById(R.id.event_container);
        eventImage = (ImageView) recipeImageViewContainer.findViewById(R.id.event_image);
        eventText = (TextView) recipeImageViewContainer.findViewById(R.id.event_text);
        authorAvatar.setTag(recipe.author_id);
        authorAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isPreview) {
                    String userId = (String) v.getTag();
                    onUserClick(userId);
                    Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 1, 1, 0, null);

                }
            }
        });
        userVirifiedImageView = (ImageView) recipeImageViewContainer.findViewById(R.id.user_photo_img_mark_big);

        // The cover is sized to 3/4 of the screen width; a 1080 px wide screen gives 810 px. The
        // list row is then made taller by half the avatar circle so the avatar, which overlaps the
        // cover's bottom edge, is not clipped.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recipeImageView.getLayoutParams();
        int imageViewHeight = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = imageViewHeight;
        recipeImageView.setLayoutParams(lp);
        imageViewHeight = imageViewHeight + getResources().getDimensionPixelSize(R.dimen.recipe_author_avator_outside_circle_half_size);
        AbsListView.LayoutParams abslp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageViewHeight);
        recipeImageViewContainer.setLayoutParams(abslp);
        // Opens the full-size image viewer with the current recipe; this does nothing in preview.
        recipeImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (recipe != null && !isPreview) {
                    Intent intent = new Intent(getApplicationContext(), RecipeImageActivity.class);
                    intent.putExtra("recipe", recipe);
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * Rebinds the header each time it is shown. That is needed because freeRecipeImageView drops
     * its bitmaps when the header scrolls away.
     */
    private View getRecipeImageView() {

        if (!TextUtils.isEmpty(recipe.photo_path)) {
            recipeImageView.requestImage(imageViewHolder, recipe.photo_path, -1, false);
        }
        if (!Tools.isEmptyString(recipe.author_photo)) {
            imageViewHolder.request(authorAvatar, R.drawable.default_user_photo_large, recipe.author_photo);
        } else {
            authorAvatar.setImageResource(R.drawable.default_user_photo_large);

        }
        UserPhotoHelper.setVerifiedMarkBig(userVirifiedImageView, recipe.author_verified);
        TextView name = (TextView) recipeImageViewContainer.findViewById(R.id.user_name);
        name.setText(recipe.author);

        // The event badge is shown only when the recipe has an event; its icon is requested only
        // if it has a URL.
        if (recipe.event != null) {
            eventContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(recipe.event.icon)) {
                imageViewHolder.request(eventImage, R.drawable.translucent_background, recipe.event.icon);
            }
            eventText.setText(recipe.event.name);
        }

        return recipeImageViewContainer;
    }

    /**
     * Runs when the header goes to the recycler. It frees the images only if the list has scrolled
     * past the first row, so the header is really off screen.
     */
    private void freeRecipeImageView() {
        if (listView != null && listView.getFirstVisiblePosition() > 0) {
            authorAvatar.setImageDrawable(null);
            recipeImageView.free();
        }
    }

    private void initRecipeIntroView() {
        recipeIntroViewContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_intro, null);
        favorCountTextView = (TextView) recipeIntroViewContainer.findViewById(R.id.favor_count);
    }

    /**
     * Fills the title and count figures, and also the comment button outside the list: the comment
     * count, or an invitation to comment when there are none. In preview the counts are hidden.
     */
    private View getRecipeIntroView() {
        TextView recipeName = (TextView) recipeIntroViewContainer.findViewById(R.id.recipe_name);		
        recipeName.setText(recipe.title);

        if(isPreview){
            recipeIntroViewContainer.findViewById(R.id.numbers_container).setVisibility(View.GONE);
        }

        favorCountTextView.setText(RecipeCommon.getNumString(recipe.favo_counts));
        TextView dishesCount = (TextView) recipeIntroViewContainer.findViewById(R.id.dishes_count);
        dishesCount.setText(RecipeCommon.getNumString(recipe.dish_count));
        TextView commentsCount = (TextView) recipeIntroViewContainer.findViewById(R.id.comments_count);
        commentsCount.setText(RecipeCommon.getNumString(recipe.comments_count));
        if (recipe.comments_count > 0) {
            ((TextView) findViewById(R.id.comment_text)).setText(recipe.comments_count + "评论");
        } else {

            ((TextView) findViewById(R.id.comment_text)).setText("写评论");
        }
        return recipeIntroViewContainer;
    }

    private void initDescriptionView() {
        recipeDescriptionViewContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_description, null);
        AbsListView.LayoutParams abslp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        recipeDescriptionViewContainer.setLayoutParams(abslp);
    }

    /**
     * Shows the story collapsed, with a fold button only when the trimmed text is longer than 140
     * characters. The button expands the text for good by hiding itself and swapping the two text
     * views.
     */
    private View getDescriptionView() {
        final TextView desMinTextView = (TextView) recipeDescriptionViewContainer.findViewById(R.id.des_min);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        desMinTextView.setLayoutParams(lp);
        final TextView desMaxTextView = (TextView) recipeDescriptionViewContainer.findViewById(R.id.des_max);
        final View desFoldButton = recipeDescriptionViewContainer.findViewById(R.id.fold_container);
        // trim() is applied before the emptiness test, so a story of spaces counts as empty and
        // the whole description block is hidden.
        if (!Tools.isEmptyString(recipe.cookstory.trim())) {
            desMinTextView.setText(recipe.cookstory.trim());
            desMaxTextView.setText(recipe.cookstory.trim());
            recipeDescriptionViewContainer.findViewById(R.id.des_layout).setVisibility(View.VISIBLE);
            desMinTextView.setVisibility(View.VISIBLE);
            desMaxTextView.setVisibility(View.GONE);
            if (recipe.cookstory.trim().length() > 140) {
                desFoldButton.setVisibility(View.VISIBLE);
            } else {
                desFoldButton.setVisibility(View.GONE);
            }

            desFoldButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    desMinTextView.setVisibility(View.GONE);
                    desMaxTextView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            recipeDescriptionViewContainer.findViewById(R.id.des_layout).setVisibility(View.GONE);
            desFoldButton.setVisibility(View.GONE);
        }

        TextView activityTextView = (TextView) recipeDescriptionViewContainer.findViewById(R.id.activity_text);
        if (Tools.isEmptyString(recipe.act_des)) {
            recipeDescriptionViewContainer.findViewById(R.id.activity_layout).setVisibility(View.GONE);
        } else {
            // Prefixes the activity text with a label styled by two spans over the label's
            // characters. The label here is 6 characters long, so both spans cover 0 to 6, and the
            // appended space and act_des stay plain.
            String label = " 活动详情 ";
            String content = label.concat(" " + recipe.act_des);
            SpannableString sp = new SpannableString(content);
            sp.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.bg_gray)), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            activityTextView.setText(sp);
        }

        return recipeDescriptionViewContainer;
    }

    private void initDifficultyAndTimeContainer() {
        recipeDiffucultyAndTimeContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_difficulty_time, null);
    }

    /**
     * Shows the trimmed cooking time and difficulty. getItemViewType includes this row whenever at
     * least one of the two is non-empty.
     */
    private View getCookingTimeAndDifficultyContainer() {
        TextView cookingTimeTextView = (TextView) recipeDiffucultyAndTimeContainer.findViewById(R.id.cooking_time);
        cookingTimeTextView.setText(recipe.cook_time.trim());
        TextView cookingDifficultyTextView = (TextView) recipeDiffucultyAndTimeContainer.findViewById(R.id.cooking_difficulty);
        cookingDifficultyTextView.setText(recipe.cook_difficulty.trim());
        return recipeDiffucultyAndTimeContainer;
    }

    /**
     * The operate row holds the favorite and shopping-list buttons. The favorite button sets
     * trigger to TRIGGER_TYPE_OPERATE so analytics and the server can tell it from the title-bar
     * button.
     */
    private void initOperateContainer() {
        operateContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_operate_btn, null);
        operateContainer.findViewById(R.id.recipe_favor_tv).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!UserInfo.getInstance(applicationContext).hasLogin()) {
                    onLoginClick("这样做需要登录");
                } else {
                	trigger = TRIGGER_TYPE_OPERATE;
                	handleFavorByUserId();
                }
            }
        });
        operateContainer.findViewById(R.id.recipe_shopping_list_tv).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shopping list is a toggle backed by the local repository: an unsaved recipe
                // is added, and a saved one is removed. Only adding logs analytics, and both cases
                // refresh the button.
                IngredientsListRespository recipeRespository = IngredientsListRespository.getInstance(applicationContext);
                if (recipeRespository.getRecipe(recipe.cook_id) == null) {
                    IngredientsListRespository.getInstance(applicationContext).saveRecipe(recipe);
                    RecipeCommon.showToastCorrect(activityContext, "已加入购物单", Toast.LENGTH_SHORT);
                    Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipe.cook_id, 7, 1, 0, null);
                    updateIngreList();
                } else {
                    IngredientsListRespository.getInstance(applicationContext).deleteRecipe(recipe);
                    RecipeCommon.showToastCorrect(activityContext, "已取消", Toast.LENGTH_SHORT);
                    updateIngreList();
                }
            }
        });
        // The edit button in this shared layout is always hidden on this screen.
        operateContainer.findViewById(R.id.recipe_edit_tv).setVisibility(View.GONE);
    }

    private void initIngredientMajorLabelContainer() {
        ingredientMajorLabelContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_label, null);
        TextView label = (TextView) ingredientMajorLabelContainer.findViewById(R.id.label);
        label.setText("主料");
    }

    /**
     * The button's look and text follow whether the local shopping list already holds this recipe.
     * A shorter label is used when the viewer is the recipe's author.
     */
    private void updateIngreList() {
        TextView shoppingTextView = (TextView) operateContainer.findViewById(R.id.recipe_shopping_list_tv);
        if (IngredientsListRespository.getInstance(applicationContext).getRecipe(recipe.cook_id) == null) {
            shoppingTextView.setBackgroundResource(R.drawable.btn_recipe_shopping_normal);
            if (recipe.author_id.equals(UserInfo.getInstance(applicationContext).userid))
                shoppingTextView.setText("加购物单");
            else
                shoppingTextView.setText("加入购物单");
        } else {
            shoppingTextView.setBackgroundResource(R.drawable.btn_recipe_shopping_focus);
            if (recipe.author_id.equals(UserInfo.getInstance(applicationContext).userid))
                shoppingTextView.setText("已加入");
            else
                shoppingTextView.setText("已加入购物单");

        }

    }

    /**
     * Rebinds both operate buttons every time the row is drawn, so changes made on other screens
     * show up after onStart calls notifyDataSetChanged.
     */
    private View getOperateContainer() {
        updateFavorIcon();
        updateIngreList();
        return operateContainer;
    }

    private View getIngredientMajorLabel() {
        return ingredientMajorLabelContainer;
    }

    private void initIngredientMinorLabelContainer() {
        ingredientMinorLabelContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_label, null);
        TextView label = (TextView) ingredientMinorLabelContainer.findViewById(R.id.label);
        label.setText("辅料");
    }

    private View getIngredientMinorLabel() {
        return ingredientMinorLabelContainer;
    }

    /**
     * The "try step mode" button shares the step rows' click listener. This view carries no
     * StepViewHolder tag, so no position extra is sent and the step screen opens with only the
     * recipe.
     */
    private void initStepLabelContainer() {
        stepLabelViewContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_step_label, null);
        stepLabelViewContainer.findViewById(R.id.try_step_model).setOnClickListener(stepItemClickListener);
    }

    /**
     * In preview the step-mode button is hidden, matching stepItemClickListener, which ignores
     * clicks in preview.
     */
    private View getStepLabel() {
        if (isPreview) {
            stepLabelViewContainer.findViewById(R.id.try_step_model).setVisibility(View.GONE);
        }
        return stepLabelViewContainer;
    }

    private void initTipsContainer() {
        tipsViewContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_tips, null);
    }

    private View getTipsContainer() {
        TextView tips = (TextView) tipsViewContainer.findViewById(R.id.tips);
        tips.setText(recipe.tips);
        return tipsViewContainer;
    }

    private void initDishesLabelContainer() {
        dishesLabelContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_label, null);
        dishesLabelContainer.findViewById(R.id.label_line).setVisibility(View.GONE);
    }

    /**
     * The label shows the recipe's total dish_count, not the number of dish rows loaded.
     */
    private View getDishesLabelContainer() {
        TextView label = (TextView) dishesLabelContainer.findViewById(R.id.label);
        label.setText("大家做的这道菜（" + recipe.dish_count + "）");
        return dishesLabelContainer;
    }

    /**
     * Two share buttons hand the recipe photo, title, text and a page link for cook_id to
     * WXHelper. They differ in the channel code given to getShareText, the source tag on the link,
     * and WXHelper's last argument (0 here, 1 for the second button).
     */
    private void initShareContainer() {
        shareContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_share, null);
        shareContainer.findViewById(R.id.recipe_share_wx).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharingTexts.ActionText action = SocialHelper.getShareText(activityContext, 1, 6, recipe, null);

                if (action != null) {
                    // When the share text has no title, the recipe title is used.
                    if (Tools.isEmptyString(action.title)) action.title = recipe.title;
                    WXHelper.sendWebLinkRequest(activityContext, recipe.photo_path, action.title, "http://m.recipesite.example/cookbook/" + recipe.cook_id + ".html?f=weixin", action.text, 0);
                }
            }
        });

        shareContainer.findViewById(R.id.recipe_share_wx_friend).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharingTexts.ActionText action = SocialHelper.getShareText(activityContext, 1, 7, recipe, null);

                if (action != null) {
                    if (Tools.isEmptyString(action.title)) action.title = recipe.title;
                    WXHelper.sendWebLinkRequest(activityContext, recipe.photo_path, action.title, "http://m.recipesite.example/cookbook/" + recipe.cook_id + ".html?f=weixinpy", action.text, 1);
                }
            }
        });
    }

    /**
     * Forces the spacer visible each time the share row is shown.
     */
    private View getShareContainer() {
        shareContainer.findViewById(R.id.recipe_share_space).setVisibility(View.VISIBLE);
        return shareContainer;
    }

    private void initCommentsLabelContainer() {
        commentsLabelContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_label, null);
    }

    private View getCommentsLabelContainer() {
        TextView label = (TextView) commentsLabelContainer.findViewById(R.id.label);
        label.setText("大家在说（" + recipe.comments_count + "）");
        return commentsLabelContainer;
    }

    private void initMoreCommentsContainer() {
        moreCommentsLabelContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_more, null);
        moreCommentsLabelContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gotoCommentActivity();
            }
        });
    }

    /**
     * Opens the comment screen with the id and full recipe. startActivityForResult with
     * REFRESH_DATA_CODE lets the returned recipe, with new comments, replace the current one.
     */
    private void gotoCommentActivity() {
        Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 3, 1, 0, null);
        Intent intent = new Intent(applicationContext, CommentActivity.class);
        intent.putExtra("recipe_id", recipeId);
        intent.putExtra("recipe", recipe);
        startActivityForResult(intent, REFRESH_DATA_CODE);
    }

    /**
     * Shows the total comments_count, which can be larger than the few recent comments listed
     * above it.
     */
    private View getMoreCommentsContainer() {
        TextView label = (TextView) moreCommentsLabelContainer.findViewById(R.id.more_text);
        label.setText("全部" + recipe.comments_count + "条");
        return moreCommentsLabelContainer;
    }

    /**
     * Placeholder shown when there are no recent comments; tapping it opens the comment screen.
     */
    private void initNoCommentContainer() {
        noCommentContainer = View.inflate(applicationContext, R.layout.v_no_comment, null);
        noCommentTextView = (TextView) noCommentContainer.findViewById(R.id.no_comment_text);
        noCommentTextView.setTextColor(getResources().getColor(R.color.deep_gray));
        noCommentTextView.setText("还没有人评论，快去抢沙发！");
        noCommentContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCommentActivity();
            }
        });
    }

    /**
     * Reuses the no-comment layout for the empty dish section; tapping it starts uploadDish.
     */
    private void initNoDishContainer() {
        noDishContainer = View.inflate(applicationContext, R.layout.v_no_comment, null);
        TextView dish = (TextView) noDishContainer.findViewById(R.id.no_comment_text);
        dish.setTextColor(getResources().getColor(R.color.deep_gray));
        dish.setText("第一个上传这个菜的作品吧");
        noDishContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadDish();

            }
        });
    }

    private View getNoDishContainer() {
        return this.noDishContainer;
    }

    private View getNoCommentContainer() {
        return noCommentContainer;
    }

    /**
     * Opens the full dish list for this recipe. This row exists only when dish_count is above 9.
     */
    private void initMoreDishesContainer() {
        moreDishesLabelContainer = View.inflate(applicationContext, R.layout.v_recipe_detail_more, null);
        moreDishesLabelContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 5, 1, 0, null);
                Intent intent = new Intent(getApplicationContext(), DishListActivity.class);
                intent.putExtra("recipe", recipe);
                intent.putExtra("dish_list_type", DishListActivity.DISH_TYPE_RECIPE);
                intent.putExtra("dish_list_title", "这道菜的作品");
                startActivity(intent);
            }
        });
    }

    /**
     * A convertView is reused only if it is a major-ingredient row. The holder is read from the
     * tag only when the tag is an IngredientViewHolder; otherwise a new holder is built. A null
     * ingredient leaves the old text in place.
     */
    private View getMajorIngredientView(View convertView, RecipeList.Major ingredient, int position) {

        IngredientViewHolder holder = null;
        if (convertView == null ||  convertView.getId() !=R.id.recipe_detail_ingredient) {
            convertView = View.inflate(applicationContext, R.layout.v_recipe_detail_ingredient, null);
        }

        if (IngredientViewHolder.class.isInstance(convertView.getTag())) {
            holder = (IngredientViewHolder) convertView.getTag();
        }

        if (holder == null) {
            holder = new IngredientViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.amount = (TextView) convertView.findViewById(R.id.amount);
            convertView.setTag(holder);
        }

        if (ingredient != null) {
            holder.name.setText(ingredient.title);
            holder.amount.setText(ingredient.note);
        }

        return convertView;
    }

    /**
     * ingredient is the one- or two-element pair made by getItem. The right column is filled only
     * when a second entry exists.
     */
    private View getMinorIngredientView(View convertView, List<RecipeList.Major> ingredient, int position) {

        MinorIngredientViewHolder holder = null;
        if (convertView == null || convertView.getId() != R.id.recipe_detail_ingredient ) {
            convertView = View.inflate(applicationContext, R.layout.v_recipe_detail_minor_ingredient, null);
        }

        if (MinorIngredientViewHolder.class.isInstance(convertView.getTag())) {
            holder = (MinorIngredientViewHolder) convertView.getTag();
        }

        if (holder == null) {
            holder = new MinorIngredientViewHolder();
            holder.name_left = (TextView) convertView.findViewById(R.id.name_left);
            holder.amount_left = (TextView) convertView.findViewById(R.id.amount_left);
            holder.name_right = (TextView) convertView.findViewById(R.id.name_right);
            holder.amount_right = (TextView) convertView.findViewById(R.id.amount_right);
            convertView.setTag(holder);
        }

        if (ingredient != null && !ingredient.isEmpty()) {
            RecipeList.Major major = ingredient.get(0);
            holder.name_left.setText(major.title);
            holder.amount_left.setText(major.note);
            if (ingredient.size() > 1) {
                major = ingredient.get(1);
                holder.name_right.setText(major.title);
                holder.amount_right.setText(major.note);
            }
        }

        return convertView;
    }

    /**
     * Recycles step rows by id, loads the thumbnail at size 150 or hides the image when there is
     * no thumb, and stores the step's index for clicks.
     */
    private View getStepView(View convertView, RecipeList.RecipeStep step, int position) {
        StepViewHolder viewHolder = null;
        if (convertView == null || convertView.getId() != R.id.recipe_detail_step) {
            convertView = LayoutInflater.from(applicationContext).inflate(R.layout.v_recipe_detail_step, null);
        }

        if (StepViewHolder.class.isInstance(convertView.getTag())) {
            viewHolder = (StepViewHolder) convertView.getTag();
        }

        if (viewHolder == null) {
            viewHolder = new StepViewHolder();
            viewHolder.view = convertView;
            viewHolder.view.setOnClickListener(stepItemClickListener);
            viewHolder.image = (ImageView) viewHolder.view.findViewById(R.id.recipe_step_image);
            viewHolder.stepView = (TextView) viewHolder.view.findViewById(R.id.recipe_step_content);
            viewHolder.numView = (TextView) viewHolder.view.findViewById(R.id.recipe_step_num);
            convertView.setTag(viewHolder);

        }

        if (step == null) {
            return viewHolder.view;
        }
        if (!Tools.isEmptyString(step.thumb)) {
            imageViewHolder.request(viewHolder.image, R.drawable.image_default_color, step.thumb, 150, false);
            viewHolder.image.setVisibility(View.VISIBLE);
        } else {
            viewHolder.image.setVisibility(View.GONE);
        }
        // The number shown comes from the step's own position field, not from its place in the
        // list.
        viewHolder.numView.setText(step.position + ".");

        viewHolder.stepView.setText(step.content.trim());
        // indexOf finds the first step equal to this one; this index is passed to the step screen
        // when the row is tapped.
        viewHolder.position = recipe.steps.indexOf(step);
        return viewHolder.view;

    }
    

    /**
     * Opens the step-by-step screen with the whole recipe. It starts at the tapped step when the
     * view carries a StepViewHolder; clicks in preview are ignored.
     */
    private OnClickListener stepItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPreview) {
                Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_CLICK, recipeId, 2, 1, 0, null);
                StepViewHolder viewHolder = (StepViewHolder) v.getTag();
                Intent intent = new Intent(getApplicationContext(), RecipeStepActivity.class);
                if (viewHolder != null) {
                    intent.putExtra("position", viewHolder.position);
                }
                intent.putExtra("recipe", recipe);
                startActivity(intent);
            }
        }
    };

    /**
     * Called when a step row is recycled; it clears the image so the bitmap can be released.
     * getStepView requests it again when the row is reused.
     */
    private void freeStep(View convertView) {
        StepViewHolder viewHolder = (StepViewHolder) convertView.getTag();
        if (viewHolder != null) {
            viewHolder.image.setImageDrawable(null);
        }
    }

    /**
     * Recycles comment rows by id. Avatar taps open the author's profile through the id stored in
     * the avatar's tag, and taps elsewhere on the row open the comment screen.
     */
    private View getCommentView(View convertView, CommentList.Comment comment, int position) {
        CommentViewHolder viewHolder = null;
        if (convertView == null || convertView.getId() != R.id.comment_item) {
            convertView = LayoutInflater.from(applicationContext).inflate(R.layout.v_recipe_comment_item, null);
        }

        if (CommentViewHolder.class.isInstance(convertView.getTag())) {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }

        if (viewHolder == null) {
            viewHolder = new CommentViewHolder();
            viewHolder.avartar = (ImageView) convertView.findViewById(R.id.user_photo);
            viewHolder.picMark = (ImageView) convertView.findViewById(R.id.user_photo_img_mark);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.avartar.setOnClickListener(onAvartarClickListener);
            convertView.setTag(viewHolder);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoCommentActivity();
                }
            });

        }
        UserPhotoHelper.setVerifiedMark(viewHolder.picMark, comment.author_verified);
        if (!Tools.isEmptyString(comment.user_photo)) {
            imageViewHolder.request(viewHolder.avartar, R.drawable.transparent, comment.user_photo);
        } else {
            viewHolder.avartar.setImageResource(R.drawable.default_user_photo);
        }

        viewHolder.name.setText(comment.author_nick);
        viewHolder.content.setText(RecipeCommon.getBoldSpan(comment.content));
        viewHolder.time.setText(RecipeCommon.getRelativeTime(comment.time));
        // The author id is stored as a String because onAvartarClickListener casts the tag to
        // String.
        viewHolder.avartar.setTag(String.valueOf(comment.author_id));
        return convertView;
    }

    private void freeComment(View view) {
        CommentViewHolder viewHolder = (CommentViewHolder) view.getTag();
        if (viewHolder != null) {
            viewHolder.avartar.setImageDrawable(null);
        }
    }
    
    /**
     * A ListLinePhotos object is created once per row view and kept in its tag. ListView only
     * hands back convertViews of the same view type, so this cast matches.
     */
    private View getDishView(View convertView, ListLineBeans.ListLineBean listLineBean,int position) {
        ListLinePhotos listLinePhotos = null;
        if(convertView == null) {
        	listLinePhotos = new ListLinePhotos(activityContext);
        	convertView    = listLinePhotos.getView();
        	convertView.setTag(listLinePhotos);
        } else {
        	listLinePhotos = (ListLinePhotos)convertView.getTag();
        }
        listLinePhotos.request(listLineBean,imageViewHolder);
        
        return convertView;
	}
    
    private View getMoreDishesContainer() {
        TextView label = (TextView) moreDishesLabelContainer.findViewById(R.id.more_text);
        label.setText("全部" + recipe.dish_count + "条");
        return moreDishesLabelContainer;
    }

    /**
     * The upload button closes the preview with RESULT_OK, leaving the caller to act on the
     * result.
     */
    private void initUploadView() {
        uploadView = View.inflate(applicationContext, R.layout.v_recipe_detail_upload_btn, null);
        uploadView.findViewById(R.id.recipe_detail_upload).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                setResult(RESULT_OK);
                finish();

            }
        });

    }

    private View getUploadView() {
        return uploadView;
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.list);
        // When a row goes to the recycler, its images are released: the header through
        // freeRecipeImageView, steps through freeStep, and comments through freeComment. Other
        // rows are left as they are.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    if (view == recipeImageViewContainer) {

                        freeRecipeImageView();

                    } else if (view.getId() == R.id.recipe_detail_step) {

                        freeStep(view);

                    } else if (view.getId() == R.id.comment_item) {

                        freeComment(view);

                    }
                }

            }
        });

        adapter = new BaseAdapter() {

            // View type codes run from 0 to 22 in display order. getViewTypeCount must return the
            // number of codes, so adding a type means raising it too.
            public final int TYPE_IMAGE = 0;
            public final int TYPE_RECIPE_INTRO = TYPE_IMAGE + 1;
            public final int TYPE_RECIPE_DESCRIPTION = TYPE_RECIPE_INTRO + 1;
            public final int TYPE_RECIPE_DIFFCULTITY_TIME = TYPE_RECIPE_DESCRIPTION + 1;
            public final int TYPE_RECIPE_INGREDIENT_LIST = TYPE_RECIPE_DIFFCULTITY_TIME + 1;
            public final int TYPE_RECIPE_INGREDIENT_MAJOR_LABEL = TYPE_RECIPE_INGREDIENT_LIST + 1;
            public final int TYPE_RECIPE_INGREDIENT_MAJOR = TYPE_RECIPE_INGREDIENT_MAJOR_LABEL + 1;
            public final int TYPE_RECIPE_INGREDIENT_ACCESSORY_LABEL = TYPE_RECIPE_INGREDIENT_MAJOR + 1;
            public final int TYPE_RECIPE_INGREDIENT_ACCESSORY = TYPE_RECIPE_INGREDIENT_ACCESSORY_LABEL + 1;
            public final int TYPE_RECIPE_RECOMMEND_AD = TYPE_RECIPE_INGREDIENT_ACCESSORY + 1;
            public final int TYPE_RECIPE_STEP_LABLE = TYPE_RECIPE_RECOMMEND_AD + 1;
            public final int TYPE_RECIPE_STEP = TYPE_RECIPE_STEP_LABLE + 1;
            public final int TYPE_RECIPE_TIPS = TYPE_RECIPE_STEP + 1;
            public final int TYPE_RECIPE_SHARE = TYPE_RECIPE_TIPS + 1;
            public final int TYPE_RECIPE_DISHES_LABLE = TYPE_RECIPE_SHARE + 1;
            public final int TYPE_RECIPE_DISH = TYPE_RECIPE_DISHES_LABLE + 1;
            public final int TYPE_RECIPE_DISHES_MORE = TYPE_RECIPE_DISH + 1;
            public final int TYPE_RECIPE_NO_DISH = TYPE_RECIPE_DISHES_MORE + 1;
            public final int TYPE_RECIPE_COMMENT_LABEL = TYPE_RECIPE_NO_DISH + 1;
            public final int TYPE_RECIPE_COMMENT = TYPE_RECIPE_COMMENT_LABEL + 1;
            public final int TYPE_RECIPE_COMMENTS_MORE = TYPE_RECIPE_COMMENT + 1;
            public final int TYPE_RECIPE_NO_COMMENT = TYPE_RECIPE_COMMENTS_MORE + 1;
            public final int TYPE_RECIPE_UPLOAD = TYPE_RECIPE_NO_COMMENT + 1;

            // Picks the builder for the row's type. Most sections return their single shared view
            // and ignore convertView. Only major and minor ingredients, steps, comments and dish
            // rows use convertView.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = null;
                int type = getItemViewType(position);
                Object obj = getItem(position);
                Logger.e(position + " ItemType : " + type + "  Object : " + (obj == null ? "null" : obj.getClass()));
                // Each get* call rebinds recipe data onto its view, so a notifyDataSetChanged
                // after recipe changes is enough to refresh every section.
                if (type == TYPE_IMAGE) {
                    view = getRecipeImageView();
                } else if (type == TYPE_RECIPE_INTRO) {
                    view = getRecipeIntroView();
                } else if (type == TYPE_RECIPE_DESCRIPTION) {
                    view = getDescriptionView();
                } else if (type == TYPE_RECIPE_DIFFCULTITY_TIME) {
                    view = getCookingTimeAndDifficultyContainer();
                } else if (type == TYPE_RECIPE_INGREDIENT_LIST) {
                    view = getOperateContainer();
                } else if (type == TYPE_RECIPE_INGREDIENT_MAJOR_LABEL) {
                    view = getIngredientMajorLabel();
                } else if (type == TYPE_RECIPE_INGREDIENT_MAJOR) {
                    RecipeList.Major ingredient = (RecipeList.Major) getItem(position);
                    view = getMajorIngredientView(convertView, ingredient, position);
                } else if (type == TYPE_RECIPE_INGREDIENT_ACCESSORY_LABEL) {
                    view = getIngredientMinorLabel();
                } else if (type == TYPE_RECIPE_INGREDIENT_ACCESSORY) {
                    ArrayList<RecipeList.Major> result = (ArrayList<RecipeList.Major>) getItem(position);
                    view = getMinorIngredientView(convertView, result, position);
                } else if (type == TYPE_RECIPE_RECOMMEND_AD) {
                    view = getRecommendAdView(convertView, position);
                } else if (type == TYPE_RECIPE_STEP_LABLE) {
                    view = getStepLabel();
                } else if (type == TYPE_RECIPE_STEP) {
                    RecipeList.RecipeStep step = (RecipeList.RecipeStep) getItem(position);
                    view = getStepView(convertView, step, position);
                } else if (type == TYPE_RECIPE_TIPS) {
                    view = getTipsContainer();
                } else if (type == TYPE_RECIPE_SHARE) {
                    view = getShareContainer();
                } else if (type == TYPE_RECIPE_DISHES_LABLE) {
                    view = getDishesLabelContainer();
                } else if (type == TYPE_RECIPE_DISHES_MORE) {
                    view = getMoreDishesContainer();
                } else if (type == TYPE_RECIPE_COMMENT_LABEL) {
                    view = getCommentsLabelContainer();
                } else if (type == TYPE_RECIPE_COMMENTS_MORE) {
                    view = getMoreCommentsContainer();
                } else if (type == TYPE_RECIPE_COMMENT) {
                    CommentList.Comment comment = (CommentList.Comment) getItem(position);
                    view = getCommentView(convertView, comment, position);
                } else if(type == TYPE_RECIPE_DISH) {
                	ListLineBeans.ListLineBean bean = (ListLineBeans.ListLineBean)getItem(position);
                	view = getDishView(convertView,bean,position);
                } else if (type == TYPE_RECIPE_NO_DISH) {
                    view = getNoDishContainer();
                } else if (type == TYPE_RECIPE_NO_COMMENT) {
                    view = getNoCommentContainer();
                } else if (type == TYPE_RECIPE_UPLOAD) {
                    view = getUploadView();
                } else {
                    view = new View(getApplicationContext());
                    view.setBackgroundColor(random.nextInt());
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200));
                }
                return view;
            }

            // Walks the sections in display order; i tracks the last position consumed so far.
            @Override
            public int getItemViewType(int position) {
                // i is the last position used so far. Each optional section moves it only when
                // present, and the && short-circuit keeps ++i from running for an absent section.
                // Example: no story or activity text, difficulty set, not a preview. Then 0 is the
                // image, 1 the intro, 2 difficulty, 3 operate, 4 the major label.
                int i = 0;
                if (position == i) {
                    return TYPE_IMAGE;
                } else if (position == ++i) {
                    return TYPE_RECIPE_INTRO;
                } else if (!(Tools.isEmptyString(recipe.cookstory.trim()) && Tools.isEmptyString(recipe.act_des)) && position == ++i) {
                    return TYPE_RECIPE_DESCRIPTION;
                } else if (!(Tools.isEmptyString(recipe.cook_difficulty.trim()) && Tools.isEmptyString(recipe.cook_time.trim())) && position == ++i) {
                    return TYPE_RECIPE_DIFFCULTITY_TIME;
                } else if (!isPreview && position == ++i) {
                    return TYPE_RECIPE_INGREDIENT_LIST;
                } else {
                    if (!recipe.major.isEmpty()) {
                        if (position == ++i) {
                            return TYPE_RECIPE_INGREDIENT_MAJOR_LABEL;
                        }
                        // i moves to the first ingredient row, the range test covers the whole
                        // list, and the line after it leaves i on the last ingredient row. Label
                        // at 4 with 2 majors: rows 5 and 6, then i ends at 6.
                        i++;
                        if (position < i + recipe.major.size() && position >= i) {
                            return TYPE_RECIPE_INGREDIENT_MAJOR;
                        }
                        i = i + recipe.major.size() - 1;
                    }
                    if (!recipe.minor.isEmpty()) {
                        if (position == ++i) {
                            return TYPE_RECIPE_INGREDIENT_ACCESSORY_LABEL;
                        }
                        i++;
                        // Two minor ingredients per row, rounded up: 3 minors give 3/2 + 3%2 = 2
                        // rows, 4 give 2 rows, 1 gives 1 row.
                        int num = recipe.minor.size() / 2 + (recipe.minor.size() % 2);
                        if (position < i + num && position >= i) {
                            return TYPE_RECIPE_INGREDIENT_ACCESSORY;
                        }
                        i = i + num - 1;
                    }
                    // The ad pager takes one row, only when related ads exist.
                    if (recipe.related_ads != null && !recipe.related_ads.isEmpty() && position == ++i) {
                        return TYPE_RECIPE_RECOMMEND_AD;
                    }

                    // Continuing the example with 3 minors (label 7, rows 8 and 9) and 4 steps:
                    // the step label is 10, steps are 11 to 14, and i ends at 14.
                    if (!recipe.steps.isEmpty()) {
                        if (position == ++i) {
                            return TYPE_RECIPE_STEP_LABLE;
                        }
                        i++;
                        if (position < i + recipe.steps.size() && position >= i) {
                            return TYPE_RECIPE_STEP;
                        }
                        i = i + recipe.steps.size() - 1;
                    }
                    if (!Tools.isEmptyString(recipe.tips.trim())) {
                        if (position == ++i) {
                            return TYPE_RECIPE_TIPS;
                        }
                    }

                    // The share row and the empty-dish row appear only outside preview; the
                    // empty-dish row is an alternative to the dish section below.
                    if (!isPreview) {
                        if (position == ++i) {
                            return TYPE_RECIPE_SHARE;
                        }
                        // With no dishes, one row asks for the first upload (uploadDish).
                        if (listLineBeans.listLineBeans.isEmpty() && position == ++i) {
                            return TYPE_RECIPE_NO_DISH;
                        }
                    }
                    if (!isPreview && !listLineBeans.listLineBeans.isEmpty()) {
                        if (position == ++i) {
                            return TYPE_RECIPE_DISHES_LABLE;
                        }
                        i++;
                        if (position < i + listLineBeans.listLineBeans.size() && position >= i) {
                            return TYPE_RECIPE_DISH;
                        }
                        i = i + listLineBeans.listLineBeans.size() - 1;
                        // A "see all dishes" row follows the loaded dish rows only when the recipe
                        // has more than 9 dishes in total.
                        if (recipe.dish_count > 9) {
                            if (position == ++i) {
                                return TYPE_RECIPE_DISHES_MORE;
                            }
                        }
                    }

                    // Comments show as label, recent comments, then a "see all" row when
                    // comments_count is above 2. With no recent comments, a single placeholder row
                    // is used instead.
                    if (!isPreview) {
                        if (!recipe.recents.isEmpty()) {
                            if (position == ++i) {
                                return TYPE_RECIPE_COMMENT_LABEL;
                            }
                            i++;
                            if (position < i + recipe.recents.size() && position >= i) {
                                return TYPE_RECIPE_COMMENT;
                            }
                            i = i + recipe.recents.size() - 1;
                            if (recipe.comments_count > 2) {
                                if (position == ++i) {
                                    return TYPE_RECIPE_COMMENTS_MORE;
                                }
                            }
                        } else {
                            if (position == ++i) {
                                return TYPE_RECIPE_NO_COMMENT;
                            }
                        }
                    }
                    // Preview ends with the upload button row.
                    if (isPreview) {
                        if (position == ++i) {
                            return TYPE_RECIPE_UPLOAD;
                        }
                    }

                }
                // Returned only for a position past the end, which getView draws as the
                // placeholder row.
                return -1;
            }

            // Must equal the number of TYPE_ constants (0 to 22) so ListView keeps a separate
            // recycle pool for each type.
            @Override
            public int getViewTypeCount() {

                return 23;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            // Mirrors getItemViewType step for step and returns the row's data object, or null for
            // rows that read recipe directly. Any change to the section order must be made here,
            // in getItemViewType and in getCount alike.
            @Override
            public Object getItem(int position) {

                int i = 0;
                if (position == i) {
                    return null;
                } else if (position == ++i) {
                    return null;
                } else if (!(Tools.isEmptyString(recipe.cookstory.trim()) && Tools.isEmptyString(recipe.act_des)) && position == ++i) {
                    return null;
                } else if (!(Tools.isEmptyString(recipe.cook_difficulty.trim()) && Tools.isEmptyString(recipe.cook_time.trim())) && position == ++i) {
                    return null;
                } else if (!isPreview && position == ++i) {
                    return null;
                } else {
                    if (!recipe.major.isEmpty()) {
                        if (position == ++i) {
                            return null;
                        }
                        i++;
                        if (position < i + recipe.major.size() && position >= i) {
                            return recipe.major.get(position - i);
                        }

                        i = i + recipe.major.size() - 1;
                    }
                    if (!recipe.minor.isEmpty()) {
                        if (position == ++i) {
                            return null;
                        }
                        // Builds a new one- or two-element pair for each call. Row 9 with i at 8
                        // gives start 2; with 3 minors, only minor.get(2) goes in because 3 is not
                        // less than 3.
                        int num = recipe.minor.size() / 2 + (recipe.minor.size() % 2);
                        ArrayList<RecipeList.Major> majors = new ArrayList<RecipeList.Major>();
                        i++;
                        if (position < i + num && position >= i) {
                            int start = (position - i) * 2;
                            majors.add(recipe.minor.get(start));
                            if (start + 1 < recipe.minor.size()) {
                                majors.add(recipe.minor.get(start + 1));
                            }
                            return majors;
                        }
                        i = i + num - 1;
                    }
                    // The ad row's item is the whole ad list; getView does not use it because the
                    // pager reads recipe.related_ads directly.
                    if (recipe.related_ads != null && !recipe.related_ads.isEmpty() && position == ++i) {
                        return recipe.related_ads;
                    }

                    if (!recipe.steps.isEmpty()) {

                        if (position == ++i) {
                            return null;
                        }
                        i++;
                        if (position < i + recipe.steps.size() && position >= i) {
                            return recipe.steps.get(position - i);
                        }
                        i = i + recipe.steps.size() - 1;

                    }

                    if (!Tools.isEmptyString(recipe.tips.trim())) {
                        if (position == ++i) {
                            return null;
                        }
                    }
                    if (!isPreview) {
                        if (position == ++i) {
                            return null;
                        }
                        if (listLineBeans.listLineBeans.isEmpty() && position == ++i) {
                            return null;
                        }
                    }
                    if (!isPreview && !listLineBeans.listLineBeans.isEmpty()) {
                        if (position == ++i) {
                            return null;
                        }
                        i++;
                        if (position < i + listLineBeans.listLineBeans.size() && position >= i) {
                        	return listLineBeans.listLineBeans.get(position - i);
                        }
                        i = i + listLineBeans.listLineBeans.size() - 1;
                        if (recipe.dish_count > 9) {
                            if (position == ++i) {
                                return null;
                            }
                        }

                    }

                    if (!isPreview) {
                        if (!recipe.recents.isEmpty()) {
                            if (position == ++i) {
                                return null;
                            }
                            i++;
                            if (position < i + recipe.recents.size() && position >= i) {
                                return recipe.recents.get(position - i);
                            }
                            i = i + recipe.recents.size() - 1;
                            if (recipe.comments_count > 2) {
                                if (position == ++i) {
                                    return null;
                                }
                            }
                        } else {
                            if (position == ++i) {
                                return null;
                            }
                        }
                    }
                    if (isPreview) {
                        if (position == ++i) {
                            return null;
                        }
                    }

                }
                return null;
            }

            // Counts the same rows that getItemViewType places. With no steps the list is empty,
            // and since the initial value already counts the step rows, each branch below adds
            // only labels and other sections. The worked example above (tips, no dishes, one
            // recent comment and comments_count 1) gives 20.
            @Override
            public int getCount() {
                int count = recipe.steps == null ? 0 : recipe.steps.size();
                if (count != 0) {
                    // These two rows are the header image and the intro, which are always present.
                    count++;
                    count++;

                    if (!Tools.isEmptyString(recipe.cookstory.trim()) || !Tools.isEmptyString(recipe.act_des)) {
                        count++;
                    }

                    if (!Tools.isEmptyString(recipe.cook_difficulty.trim()) || !Tools.isEmptyString(recipe.cook_time.trim())) {
                        count++;
                    }

                    if (!isPreview) {
                        count++;
                    }


                    if (!recipe.major.isEmpty()) {
                        count++;
                        count = count + recipe.major.size();

                    }

                    if (!recipe.minor.isEmpty()) {
                        count++;
                        int minorNumber = recipe.minor.size() / 2 + (recipe.minor.size() % 2);
                        count = count + minorNumber;
                    }

                    if (recipe.related_ads != null && !recipe.related_ads.isEmpty()) {
                        count++;
                    }

                    // The step label row; the steps themselves were counted in the initial value.
                    count++;
                    if (!Tools.isEmptyString(recipe.tips.trim())) {
                        count++;
                    }
                    // Share row, plus the empty-dish placeholder when no dish rows were loaded.
                    if (!isPreview) {
                        count++;
                        if (listLineBeans.listLineBeans.isEmpty()) {
                            count++;
                        }
                    }


                    if (!isPreview && !listLineBeans.listLineBeans.isEmpty()) {

                        count++;
                        count = count + listLineBeans.listLineBeans.size();
                        if (recipe.dish_count > 9) {
                            count++;
                        }
                    }

                    if (!isPreview) {
                        if (!recipe.recents.isEmpty()) {
                            count++;
                            count = count + recipe.recents.size();
                            if (recipe.comments_count > 2) {
                                count++;
                            }
                        } else {
                            count++;
                        }
                    }

                    if (isPreview) {
                        count++;
                    }
                }

                return count;
            }

        };

        listView.setAdapter(adapter);

    }

    /**
     * Saves the favorite on the server, sending trigger so the server knows which button was used.
     * On success the local favorite count and recipe state are updated first; the UI change is
     * then posted to handler.
     */
    private void getSaveUserFavorite() {
        RecipeCommon.showProgress(this, false);
        favoriteProtocol = WebAPI.getSaveUserFavorite(applicationContext, UserInfo.getInstance(applicationContext).userid, recipeId, trigger);
        favoriteProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

            @Override
            public void onResult(Bean arg0) {
                SocialHelper.syncFavorRecipe(activityContext, recipe);
                // The user's favorite count is kept as a String and is parsed, incremented and
                // written back. A non-numeric value throws inside the callback.
                int count = Integer.parseInt(UserInfo.getInstance(applicationContext).getUserFavorRecipeCount());
                UserInfo.getInstance(applicationContext).setUserFavorRecipeCount(++count);
                recipe.favo_counts++;
                recipe.collect_status = 1;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                favorCountTextView.setText(RecipeCommon.getNumString(recipe.favo_counts));
                                updateFavorIcon();
                                RecipeCommon.dismissProgress();
                                RecipeCommon.showToastCorrect(activityContext, "菜谱收藏成功", Toast.LENGTH_SHORT);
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
                            if (!isDestory()) {
                                RecipeCommon.dismissProgress();
                                // Errors are shown in this order: a network message for
                                // IOException, the server's own message for a WebAPIException that
                                // has one, otherwise a generic failure text.
                                if (e instanceof IOException) {
                                    RecipeCommon.showToastError(activityContext, "请检查网络状态", Toast.LENGTH_SHORT);
                                } else if (e instanceof WebAPIException && !Tools.isEmptyString(e.getMessage())) {
                                    RecipeCommon.showToastError(activityContext, e.getMessage(), Toast.LENGTH_SHORT);
                                } else {
                                    RecipeCommon.showToastError(activityContext, "收藏失败请重试", Toast.LENGTH_SHORT);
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

    /**
     * Cancels the favorite on the server. On success it lowers the user's count, also removes the
     * recipe from the local favorite store, and sets collect_status to 0 before posting the UI
     * update.
     */
    private void getCancelFavorite() {

        RecipeCommon.showProgress(this, false);
        cancelFavoriteProtocol = WebAPI.getCancelFavorite(applicationContext, UserInfo.getInstance(applicationContext).userid, recipeId);
        cancelFavoriteProtocol.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {

            @Override
            public void onResult(Bean arg0) {

                int count = Integer.parseInt(UserInfo.getInstance(applicationContext).getUserFavorRecipeCount());
                UserInfo.getInstance(applicationContext).setUserFavorRecipeCount(--count);
                RecipeRespository recipeRespository = RecipeRespository.getInstance(applicationContext);
                recipeRespository.removeFavorite(getApplicationContext(), recipe);
                recipe.collect_status = 0;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                // The displayed favorite total goes down only inside the posted
                                // runnable, so it is not changed if the activity has already been
                                // destroyed.
                                recipe.favo_counts--;
                                favorCountTextView.setText(RecipeCommon.getNumString(recipe.favo_counts));
                                updateFavorIcon();
                                RecipeCommon.dismissProgress();
                                RecipeCommon.showToastCorrect(activityContext, "取消收藏成功", Toast.LENGTH_SHORT);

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
                            if (!isDestory()) {
                                RecipeCommon.dismissProgress();
                                if (e instanceof IOException) {
                                    RecipeCommon.showToastError(activityContext, "请检查网络状态", Toast.LENGTH_SHORT);
                                } else if (e instanceof WebAPIException && !Tools.isEmptyString(e.getMessage())) {
                                    RecipeCommon.showToastError(activityContext, e.getMessage(), Toast.LENGTH_SHORT);
                                } else {
                                    RecipeCommon.showToastError(activityContext, "取消收藏失败请重试", Toast.LENGTH_SHORT);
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

    /**
     * Runs on every return to the screen. It rebinds all rows so state changed elsewhere shows up,
     * reloads the current ad image that onStop released, takes the wake lock, and finishes a
     * pending upload once the user has logged in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // adapter is null until initUI runs, and any exception here is swallowed.
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        // Fails silently when there are no ads, because recommendAdItemViews is empty or
        // related_ads is null.
        try {
            View itemView=recommendAdItemViews.get(recommendAdViewPagerIndex);
            if (recipe.related_ads.get(recommendAdViewPagerIndex) != null && !TextUtils.isEmpty(recipe.related_ads.get(recommendAdViewPagerIndex).image_url)) {
                ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                imageViewHolder.request(imageView, R.drawable.translucent_background, recipe.related_ads.get(recommendAdViewPagerIndex).image_url);
            }
        }catch (Exception e) {
        }
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            Logger.w(e);
        }
        try {
        	// The flag is cleared before the login check, so a user who returns without logging in
        	// is not prompted again.
        	if(showUploadDishDialog) {
        		showUploadDishDialog = false;
        		if (UserInfo.getInstance(applicationContext).hasLogin()) {
        			showGetDisPictureDialog(false);
        		}
        	}
        } catch (Exception e) {
            Logger.w(e);
		}
    }

    /**
     * While the share panel is open, the base activity's fling-to-finish gesture is blocked.
     */
    @Override
    protected boolean isBlockFlingFinish () {
        return shareWidget != null && shareWidget.getVisibility () == View.VISIBLE ? true : super.isBlockFlingFinish ();
    }

    /**
     * Back first closes an open share panel, and the key press is consumed; otherwise the normal
     * back handling runs.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        if (event.getAction () == KeyEvent.ACTION_DOWN && event.getKeyCode () == KeyEvent.KEYCODE_BACK && shareWidget != null && shareWidget.getVisibility () == View.VISIBLE) {
            shareWidget.hide ();
            return true;
        }
        return super.dispatchKeyEvent (event);
    }

    /**
     * Stores the current recipe in the in-memory cache under "recipe_datail" so other screens can
     * read the latest copy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (recipe != null)
            MemoryDataCache.setData("recipe_datail", recipe);

    }

    /**
     * Frees every image loaded through imageViewHolder and releases the wake lock taken in
     * onStart. onStart and the get* methods request the images again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        imageViewHolder.free();
        try {
            wakeLock.release();
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.onEvent(getApplicationContext(), Analytics.TYPE_RECIPE_BACK, 0, 1, 1, 0, null);

    }

    /**
     * Drops posted runnables and cancels the three network calls, so no callback updates this
     * activity after it has been freed.
     */
    @Override
    public void free() {
        super.free();
        handler.removeCallbacksAndMessages(null);
        if (recipeProtocol != null) {
            recipeProtocol.cancel();
            recipeProtocol = null;
        }
        if (favoriteProtocol != null) {
            favoriteProtocol.cancel();
            favoriteProtocol = null;
        }
        if (cancelFavoriteProtocol != null) {
            cancelFavoriteProtocol.cancel();
            cancelFavoriteProtocol = null;
        }
    }
    
    /**
     * Decodes the chosen picture within an 800 by 1200 bound, overwrites the same file as JPEG at
     * quality 75, frees the bitmap, then uploads it as a dish for this recipe. A picture that
     * cannot be decoded returns early and nothing is uploaded.
     */
    @Override
	public void onGetPicture (String filename) {
    	try {
        	Bitmap bitmap = BitmapTools.getBitmap(filename, 800, 1200);
        	if (bitmap == null) {
        		return;
        	}
        	// The stream is closed in finally even if compress throws; any exception is logged and
        	// stops the upload.
        	FileOutputStream fos = new FileOutputStream(filename);
        	try {
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        	} finally {
        		fos.close();
        	}
        	bitmap.recycle();
        	postDish(recipeId, filename);
		} catch (Exception e) {
			Logger.w(e);
		}
	}
    
    /**
     * After a dish upload succeeds, the recipe is fetched again so the new dish and counts appear.
     */
    @Override
    protected void onUploadSuccess(Intent data) {
    	requestRecipe();
    }

    /**
     * For REFRESH_DATA_CODE, the returned recipe replaces the current one and dish rows are
     * rebuilt. For the shopping-list code, only the button is refreshed. For REQUEST_DATA_CODE,
     * the recipe is fetched again. Each applies only on RESULT_OK, and every result is then passed
     * to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REFRESH_DATA_CODE) {
            if (resultCode == RESULT_OK) {
                recipe = (RecipeList.Recipe) data.getSerializableExtra("recipe");
                listLineBeans.free();
                listLineBeans.add(recipe.dishes);
                adapter.notifyDataSetChanged();
            }
        } else if(requestCode == requestAddShoppingListCode) {
			if (resultCode == RESULT_OK) {
				updateIngreList();
			}
		}else if(requestCode==REQUEST_DATA_CODE){
		if(resultCode==RESULT_OK){
			requestRecipe();
		}

		}
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Opens the profile of the comment author whose id getCommentView stored as a String in the
     * avatar's tag.
     */
    private OnClickListener onAvartarClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			String userId = (String) v.getTag();
			onUserClick(userId);
		}
	};
}
