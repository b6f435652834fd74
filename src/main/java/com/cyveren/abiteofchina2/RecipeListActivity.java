/*
 * Shows a paged list of recipes fetched from a web API. The search type and key come from a system
 * search intent, from intent extras or from a data URI. For non-user types, the title bar is
 * swapped for a search bar. Its text changes fill a suggestion list from matching history plus
 * server suggestions, and submitting resets paging and requests a fresh first page. request builds
 * a Protocol from type, searchKey and startPosition, and each result is posted to the main
 * handler, where updateRecipeList appends to recipes, advances the offset and sets the footer
 * state. A disk-cached first page is shown first, then refreshed after a second, and free cancels
 * all pending protocols and handler callbacks.
 */
package com.cyveren.abiteofchina2;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.MemoryDataCache;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.RecipeSuggestsBean;
import com.cyveren.recipe.widget.AdWidget;
import com.cyveren.recipe.widget.NetWorkView;
import com.cyveren.recipe.widget.PullToRefreshListView;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.repository.SearchRecipeHistoryRespository;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the list state (recipes, startPosition, type, searchKey) and the search-history and
 * suggestion state (histories, suggests, suggestHistories). All of it is read and written on the
 * UI thread through handler posts.
 */
public class RecipeListActivity extends BaseActivity {

    /**
     * Values of type; getProtocol picks an API call from them, and SEARCH_TYPE_KEYWORD and any
     * unlisted value both fall to the general search call.
     */
    public static final int SEARCH_TYPE_INGREDIENT = 0;
    public static final int SEARCH_TYPE_TAG = 1;
    public static final int SEARCH_TYPE_USER = 2;
    public static final int SEARCH_TYPE_KEYWORD = 3;
    public static final int SEARCH_TYPE_HOT = 4;
    public static final int SEARCH_TYPE_USER_FAVOR = 5;

    /**
     * Analytics source value: taken from the "analytics_source" extra or set by search to 200, 201
     * or 202, and passed on to the detail screen by gotoDetail.
     */
    private int trigger = 0;

    /**
     * Cached child views of one recipe row, stored in the row's tag so RecipeListAdapter.getView
     * skips findViewById on recycled rows.
     */
    private class ListItemViewHolder {
        public View root;
        public ImageView recipeImage;
        public TextView recipeName;
        public ImageView recipeRecom;
        public View recipeActivity;
        public TextView recipeMajor;
        public TextView recipeFavor;
        public TextView recipeDish;
        public TextView recipeComment;
    }

    /**
     * Number of recipes asked for per request; for non-user types a page of exactly this size
     * means more may follow.
     */
    private final int PAGE_SIZE = 15;

    public PullToRefreshListView recipeListView;
    private AutoLoadListScrollListener scrollListener;
    public NetWorkView footer;
    private View rightView;

    private AdWidget adWidget;
    private LinearLayout adWidgetContainer;
    public BaseAdapter baseAdapter;

    private String title;
    /**
     * Offset of the next page to request. It is set to 0 before every refresh and raised by
     * PAGE_SIZE on each successful result, however many items came back; after two pages it is 30.
     */
    public int startPosition = 0;
    private int type;

    /**
     * Backing list of RecipeListAdapter; request results are appended here, and reset or a new
     * search clears it.
     */
    protected ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();

    private ListView suggestListView;
    /**
     * Search terms, most recent first, loaded from and saved to SearchRecipeHistoryRespository.
     */
    private ArrayList<String> histories = new ArrayList<String>();
    /**
     * Server suggestions for the current text, with any term already in histories removed.
     */
    private ArrayList<String> suggests = new ArrayList<String>();
    /**
     * The subset of histories that starts with the current text; these rows come before suggests
     * in the suggestion list.
     */
    private ArrayList<String> suggestHistories = new ArrayList<String>();
    private BaseAdapter historyBaseAdapter;
    private BaseAdapter suggestBaseAdapter;
    /**
     * Key sent to the API; when empty at startup, no request is made and the no-data layout is
     * shown.
     */
    private String searchKey = "";
    private View historyFooterView;
    private ListView historyListView;
    /**
     * Created with the activity on the main thread, so every runnable posted here touches views on
     * the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null result from the repository is replaced with an empty list so later calls can use
        // histories without checks.
        histories = SearchRecipeHistoryRespository.getInstance(applicationContext).getHistories(applicationContext);
        if (histories == null) {
            histories = new ArrayList<String>();
        }

        // A system search intent supplies the query, records it as a recent query and forces
        // keyword search with the query as title.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            searchKey = getIntent().getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.cyveren.recipe.SuggestionProvider1", 1);
            suggestions.saveRecentQuery(searchKey, null);
            type = SEARCH_TYPE_KEYWORD;
            title = searchKey;
        } else {
            // 获取intent
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    // Each extra is read only if present, so missing keys keep the field defaults:
                    // type 0, empty key, null title.
                    if (bundle.containsKey("recipe_list_type"))
                        type = bundle.getInt("recipe_list_type");
                    if (bundle.containsKey("recipe_list_search_key"))
                        searchKey = bundle.getString("recipe_list_search_key");
                    if (bundle.containsKey("recipe_list_title"))
                        title = bundle.getString("recipe_list_title");
                    if (bundle.containsKey("analytics_source")) {
                        trigger = bundle.getInt("analytics_source");

                        // The analytics event is sent on a new thread and uses
                        // searchKey.hashCode(), so searchKey must be non-null at this point.
                        new Thread() {
                            public void run() {
                                Analytics.onEvent(applicationContext, Analytics.TYPE_RECIPE_LIST_SOURCE, searchKey.hashCode(),
                                        trigger, 0, 0, searchKey);
                            };
                        }.start();
                    }

                } else {
                    // With no extras, the key comes from the data URI's "key" parameter. The type
                    // defaults to keyword (3), becomes tag (1) for "tag" and ingredient (0) for
                    // "ingredient", and any other value stays 3; with no key, the activity
                    // finishes.
                    Uri uri = intent.getData();
                    if (!Tools.isEmptyString(uri.getQueryParameter("key"))) {
                        searchKey = uri.getQueryParameter("key");
                        type = 3;
                        if (!Tools.isEmptyString(uri.getQueryParameter("type"))) {
                            String typeString = uri.getQueryParameter("type");
                            if (typeString.equals("tag")) {
                                type = 1;
                            } else if (typeString.equals("ingredient")) {
                                type = 0;
                            }
                        }
                    } else {
                        finish();
                    }
                }
            }
        }

        // The hot list ignores any title passed in and always uses this fixed title.
        if (type == SEARCH_TYPE_HOT) {
            title = "热门菜谱";
        }

        // When no title was given, the search key doubles as the title.
        if (Tools.isEmptyString(title)) {
            title = searchKey;
        }

        setContentView(R.layout.a_recipe_list);

        // 初始化titlebar
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        // Types other than the two user types get the editable search bar; the user types keep the
        // title bar with a back button and a fixed title.
        if (type != SEARCH_TYPE_USER && type != SEARCH_TYPE_USER_FAVOR) {
            titleBar.setVisibility(View.INVISIBLE);
            View searchView = findViewById(R.id.title_search_bar);
            searchView.setVisibility(View.VISIBLE);
            searchView.findViewById(R.id.text_back).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            editText = (EditText) searchView.findViewById(R.id.search_text);
            searchView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The numbers given to search are the trigger sources: 200 from the button or
                    // editor action, 201 from a history row, 202 from a suggestion row.
                    search(200);
                }
            });

            // The text is set before the watcher is added, so the initial key does not start a
            // suggestion request while recipeListView and suggestListView are still unassigned.
            editText.setText(searchKey);
            editText.setSelection(searchKey.length());
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    search(200);
                    return true;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Non-empty trimmed text filters history by prefix, asks the server for
                // suggestions and shows the lists. Empty text clears results, resets the offset
                // and shows the no-data layout instead. suggests is cleared first, so old server
                // suggestions never show beside new history matches.
                @Override
                public void afterTextChanged(Editable s) {
                    suggests.clear();
                    String text = s.toString().trim();
                    if (!Tools.isEmptyString(text)) {
                        initSuggestHistories(text);
                        searchByEditText(text);
                        findViewById(R.id.no_data_layout).setVisibility(View.GONE);
                        recipeListView.setVisibility(View.VISIBLE);
                        suggestListView.setVisibility(View.VISIBLE);
                    } else {
                        startPosition = 0;
                        recipes.clear();
                        baseAdapter.notifyDataSetChanged();
                        findViewById(R.id.no_data_layout).setVisibility(View.VISIBLE);
                        recipeListView.setVisibility(View.GONE);
                        suggestListView.setVisibility(View.GONE);
                    }
                    suggestBaseAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // For a user list with no key, the logged-in user's id is used as the key.
            if (Tools.isEmptyString(searchKey)) {
                UserInfo ui = UserInfo.getInstance(applicationContext);
                searchKey = ui.userid;
            }
            TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            titleBar.addLeftView(backView);
            TextView text = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
            text.setText(title);
            titleBar.addLeftView(text);
        }

        // Must run before suggestListView is used, since the touch listener, the empty-key check
        // and the watcher all reference it.
        initHistoriesView();

        recipeListView = (PullToRefreshListView) findViewById(R.id.recipe_list);

        // Any touch on the recipe list hides the suggestions; returning false leaves scrolling and
        // clicks to the list itself.
        recipeListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                suggestListView.setVisibility(View.GONE);
                return false;
            }
        });
        recipeListView.setDivider(null);
        recipeListView.setFastScrollEnabled(true);
        // Pull-to-refresh restarts from offset 0 with reset true, so updateRecipeList clears the
        // old items before adding the new page.
        recipeListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startPosition = 0;
                request(true);
            }
        });
        // Loads the next page without reset when scrolling reaches the end. request sets the
        // listener flag to false, and updateRecipeList sets it back to true only when another page
        // may exist.
        scrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                RecipeListActivity.this.request(false);
            }
        };
        recipeListView.setAutoLoadListScrollListener(scrollListener);

        // The ad widget sits in a header container; its delete callback removes that container on
        // the UI thread.
        adWidget = (AdWidget) View.inflate(applicationContext, R.layout.v_ad_widget, null);
        adWidget.setOnDeleteClickListener(new AdWidget.OnDeleteClickListener() {

            @Override
            public void onDeletel() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        recipeListView.removeHeaderView(adWidgetContainer);
                        baseAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        adWidgetContainer = new LinearLayout(applicationContext);
        adWidgetContainer.addView(adWidget);
        recipeListView.addHeaderView(adWidgetContainer);
        // The footer shows progress, more, ending or no-data states, and tapping it requests the
        // next page.
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View v) {
                request(false);
            }
        });

        recipeListView.addFooterView(footer);

        baseAdapter = new RecipeListAdapter();
        recipeListView.setAdapter(baseAdapter);

        // A disk-cached first page is shown at once with reset false, which moves startPosition to
        // 15. The delayed runnable sets it back to 0 and refreshes with reset true after 1000 ms;
        // with no cache, the request goes out at once.
        if (!Tools.isEmptyString(searchKey)) {
            Bean bean = getProtocol(0, PAGE_SIZE, false).getCacheByDisk();
            if (bean != null) {
                updateRecipeList(bean, false);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startPosition = 0;
                        request(true);
                    }
                }, 1000);
            } else {
                request(true);
            }
        } else {
            // Without a key there is nothing to fetch, so the footer goes straight to its ending
            // state.
            footer.showEnding();
        }

        rightView = View.inflate(applicationContext, R.layout.v_title_right_btn, null);
        rightView.setVisibility(View.INVISIBLE);

        if (Tools.isEmptyString(searchKey)) {
            findViewById(R.id.no_data_layout).setVisibility(View.VISIBLE);
            suggestListView.setVisibility(View.GONE);
        }
        // After 500 ms, if there is still no key and the search bar exists, focus goes to the text
        // field and the soft keyboard is shown.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(searchKey) && editText != null) {
                    editText.requestFocus();
                    // 设置提示键盘的请求延迟时间弹出软键盘
                    InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(editText, 0);
                }
            }
        }, 500);
    }

    /**
     * Case-sensitive prefix match that keeps history order. With histories ["egg soup", "beef",
     * "egg tart"] and text "egg", the result is ["egg soup", "egg tart"].
     */
    private void initSuggestHistories(String text) {
        suggestHistories.clear();
        for (int i = 0; i < histories.size(); i++) {
            if (histories.get(i).startsWith(text)) {
                suggestHistories.add(histories.get(i));
            }
        }
    }

    /**
     * Builds the suggestion adapter (history matches plus server suggestions) and the history
     * adapter, and wires their click handling.
     */
    private void initHistoriesView() {
        // Rows below suggestHistories.size() are history matches, and later rows index into
        // suggests by the difference. With 2 matches and 3 suggestions, the count is 5 and
        // position 3 shows suggests[1].
        suggestBaseAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call; convertView is not reused.
                convertView = View.inflate(getApplicationContext(), R.layout.v_recipe_list_suggests_item, null);
                String name;
                if (position < suggestHistories.size()) {
                    name = suggestHistories.get(position);
                    ((TextView) convertView.findViewById(R.id.suggest_icon)).setBackgroundResource(R.drawable.icon_history);
                } else {
                    name = suggests.get(position - suggestHistories.size());
                    ((TextView) convertView.findViewById(R.id.suggest_icon)).setBackgroundResource(R.drawable.icon_search);
                }

                ((TextView) convertView.findViewById(R.id.suggest_name)).setText(name);
                return convertView;
            }

            @Override
            public long getItemId(int position) {

                return 0;
            }

            @Override
            public Object getItem(int position) {

                return null;
            }

            @Override
            public int getCount() {

                return suggestHistories.size() + suggests.size();
            }

        };
        suggestListView = (ListView) findViewById(R.id.recipe_suggest_list);
        suggestListView.setAdapter(suggestBaseAdapter);
        // Clicks use the same index mapping as getView. search runs after setText, so its hiding
        // of the suggestion list wins over the watcher, which shows it again.
        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String temp;
                if (position < suggestHistories.size()) {
                    temp = suggestHistories.get(position);
                } else {
                    temp = suggests.get(position - suggestHistories.size());
                }
                editText.setText(temp);
                editText.setSelection(temp.length());
                search(202);
            }
        });

        // Shows at most the 10 most recent histories; 14 stored terms give 10 rows.
        historyBaseAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = View.inflate(getApplicationContext(), R.layout.v_recipe_list_suggests_item, null);
                ((TextView) convertView.findViewById(R.id.suggest_icon)).setBackgroundResource(R.drawable.icon_history);
                ((TextView) convertView.findViewById(R.id.suggest_name)).setText(histories.get(position));
                return convertView;
            }

            @Override
            public long getItemId(int position) {

                return 0;
            }

            @Override
            public Object getItem(int position) {

                return null;
            }

            @Override
            public int getCount() {
                // getCount also shows the clear-history footer only while histories is non-empty,
                // so the footer state follows every adapter refresh.
                int count = 10;
                if (histories.size() > 0) {
                    historyFooterView.setVisibility(View.VISIBLE);
                } else {
                    historyFooterView.setVisibility(View.GONE);
                }
                return (histories.size() < count) ? histories.size() : count;
            }

        };

        historyListView = (ListView) findViewById(R.id.history_list);
        historyFooterView = View.inflate(getApplicationContext(), R.layout.v_recipe_list_history_footer, null);
        // Clears both the stored and the in-memory history, then refreshes both adapters so
        // neither list shows removed terms.
        historyFooterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchRecipeHistoryRespository.getInstance(applicationContext).deleteHistories(applicationContext);
                histories.clear();
                historyBaseAdapter.notifyDataSetChanged();
                suggestBaseAdapter.notifyDataSetChanged();
            }
        });
        historyListView.addFooterView(historyFooterView);
        historyListView.setAdapter(historyBaseAdapter);
        // Positions match histories indexes directly, because the footer has its own click
        // listener.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String temp = histories.get(position);
                editText.setText(temp);
                editText.setSelection(temp.length());
                search(201);
            }
        });
    }

    /**
     * Rejects empty trimmed text with a toast. Otherwise it hides the keyboard and moves the term
     * to the front of the history, dropping its old place: ["a", "b", "c"] searched with "b"
     * becomes ["b", "a", "c"]. It saves the history, then restarts the list from offset 0.
     */
    private void search(int triggerSource) {
        suggestListView.setVisibility(View.GONE);
        String searchString = editText.getEditableText().toString().trim();
        if (Tools.isEmptyString(searchString)) {
            RecipeCommon.showToast(activityContext, "请输入要搜索的关键字", Toast.LENGTH_SHORT);
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        trigger = triggerSource;
        if (histories.contains(searchString)) {
            histories.remove(searchString);
        }
        histories.add(0, searchString);
        historyBaseAdapter.notifyDataSetChanged();
        suggestBaseAdapter.notifyDataSetChanged();
        SearchRecipeHistoryRespository.getInstance(applicationContext).saveHistories(applicationContext, histories);
        searchKey = searchString;
        // Any search from the bar switches to keyword search, even if the screen was opened for a
        // tag or ingredient.
        type = 3;

        recipes.clear();
        baseAdapter.notifyDataSetChanged();
        startPosition = 0;
        request(true);
        Analytics.onEvent(applicationContext, Analytics.TYPE_RECIPE_LIST_SOURCE, searchKey.hashCode(), trigger, 0, 0,
                searchKey);
        return;
    }

    /**
     * Maps type to one API call. The hot list ignores searchKey, the favorites call takes no
     * reset, and the ingredient and keyword calls pass the same fixed extra string.
     */
    private Protocol getProtocol(int start, int count, boolean reset) {
        Protocol protocol;
        if (type == SEARCH_TYPE_INGREDIENT) {
            protocol = WebAPI.getKeywordSearchRecipes(applicationContext, reset, searchKey, "舌尖上的中国第二季",
                    start, count);
        } else if (type == SEARCH_TYPE_USER) {
            protocol = WebAPI.getUserRecipes(applicationContext, reset, searchKey, start, count);
        } else if (type == SEARCH_TYPE_USER_FAVOR) {
            protocol = WebAPI.getUserFavorites(applicationContext, searchKey, start, count, "");
        } else if (type == SEARCH_TYPE_TAG) {
            protocol = WebAPI.getTagSearchRecipes(applicationContext, searchKey, reset, start, count);
        } else if (type == SEARCH_TYPE_HOT) {
            protocol = WebAPI.getHotRecipes(applicationContext, reset, start, count);
        } else {
            protocol = WebAPI.getSearchRecipes(applicationContext, reset, searchKey, "舌尖上的中国第二季", start, count);
        }

        return protocol;
    }

    /**
     * Puts the footer back if it was removed and empties the list, so a refreshed page replaces
     * the old items instead of adding to them.
     */
    private void reset() {
        if (recipeListView.getFooterViewsCount() == 0) {
            recipeListView.addFooterView(footer);
        }
        recipes.clear();
    }

    /**
     * Applies one page on the UI thread and skips it once the activity is destroyed. A result that
     * is not a RecipeList throws inside the try and is only logged.
     */
    private void updateRecipeList(final Bean o, final boolean reset) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isDestory()) {
                        if (reset) {
                            reset();
                        }
                        RecipeList recipeList = (RecipeList) o;
                        recipes.addAll(recipeList.recipes);
                        startPosition += PAGE_SIZE;
                        baseAdapter.notifyDataSetChanged();

                        // User lists end only on an empty page. Other types continue only on a
                        // full page: 15 items shows more, 7 items after 22 total shows ending, and
                        // 0 items with nothing loaded shows the no-data message.
                        if (type == SEARCH_TYPE_USER) {
                            if (recipeList.recipes.size() == 0) {
                                if (recipes.size() == 0) {
                                    footer.showNoData("上传一份菜谱，开启美味生活");
                                } else {
                                    footer.showEnding();
                                }
                            } else {
                                footer.showMoreItem();
                                scrollListener.setFlag(true);
                            }
                        } else {
                            if (recipeList.recipes.size() == PAGE_SIZE) {
                                footer.showMoreItem();
                                scrollListener.setFlag(true);
                            } else {
                                if (recipes.size() == 0) {
                                    footer.showNoData("抱歉，还没有你要找的菜谱");
                                } else {
                                    footer.showEnding();
                                }
                            }
                        }
                        recipeListView.onRefreshComplete();
                        recipeListView.setRefreshable(true);

                        if (type != SEARCH_TYPE_USER) {
                            // The ad header is shown for every type except user lists, and the
                            // list is redrawn only if show reports a change.
                            if (adWidget.show(activityContext, 2)) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * The single list request in flight; request cancels it before starting another, so late
     * results of an old query are not applied.
     */
    private Protocol recipeListProtocol;

    /**
     * Each call shows progress and blocks auto-load until a result arrives. The page is built from
     * the current startPosition, and the same reset value is passed through to updateRecipeList.
     */
    private void request(final boolean reset) {
        if (recipeListView.getFooterViewsCount() == 0) {
            recipeListView.addFooterView(footer);
        }
        footer.showProgress();
        scrollListener.setFlag(false);

        if (recipeListProtocol != null) {
            recipeListProtocol.cancel();
            recipeListProtocol = null;
        }

        recipeListProtocol = getProtocol(startPosition, PAGE_SIZE, reset);
        recipeListProtocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
            @Override
            public void onResult(final Bean o) {
                updateRecipeList(o, reset);
            }

            // IOException shows the network error string from resources. Other failures on the
            // first page (startPosition 0) show the type's no-data message, and failures on later
            // pages show the ending state.
            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isDestory()) {
                                if (e instanceof IOException)
                                    footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                                else {
                                    if (startPosition == 0) {
                                        if (type == SEARCH_TYPE_USER) {
                                            footer.showNoData("上传一份菜谱，开启美味生活");
                                        } else {
                                            footer.showNoData("抱歉，还没有你要找的菜谱");
                                        }
                                    } else {
                                        if (recipeListView == null || footer == null)
                                            return;
                                        footer.showEnding();
                                    }
                                }
                                recipeListView.onRefreshComplete();
                                recipeListView.setRefreshable(true);
                            }
                        } catch (Exception e2) {
                            Logger.w(e2);
                        }
                    }
                });
            }
        });
    }

    private Protocol suggestProtocol;

    /**
     * Cancels the previous suggestion request so only the latest text's result arrives, then
     * replaces suggests with the server list.
     */
    private void searchByEditText(final String text) {
        if (suggestProtocol != null) {
            suggestProtocol.cancel();
        }
        suggestProtocol = WebAPI.getRecipeSuggests(getApplicationContext(), text);
        suggestProtocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeSuggestsBean.class) {

            @Override
            public void onResult(final Bean o) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isDestory()) {
                            suggests = ((RecipeSuggestsBean) o).suggests;
                            // Drops any suggestion already present anywhere in histories. After a
                            // removal, i is decremented so the next item, now at the same index,
                            // is still checked: with ["x", "y", "z"] and "y" in history, "z" is
                            // checked next at index 1.
                            if (histories.size() > 0 && suggests.size() > 0) {
                                for (int i = 0; i < suggests.size(); i++) {
                                    for (int j = 0; j < histories.size(); j++) {
                                        if (suggests.get(i).equals(histories.get(j))) {
                                            suggests.remove(i);
                                            i--;
                                            break;
                                        }
                                    }
                                }
                            }
                            suggestBaseAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // On failure the suggestion list is hidden, while any history matches stay
                        // in the adapter data.
                        if (!isDestory()) {
                            suggestListView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private Protocol deleteRecipeProtocol;
    private EditText editText;
    /**
     * cook_id of the recipe last opened in detail; onStart uses it to swap in the updated recipe,
     * and 0 means none is pending.
     */
    private int lastSelectedItem;

    /**
     * Binds recipes to rows and reuses recycled rows through ListItemViewHolder. getItem and
     * getItemId carry no data; rows are found by position in recipes.
     */
    private class RecipeListAdapter extends BaseAdapter {

        public RecipeListAdapter() {
        }

        @Override
        public int getCount() {
            return recipes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RecipeList.Recipe recipe = recipes.get(position);
            ListItemViewHolder viewholder;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.v_recipe_list_item, null);
                viewholder = new ListItemViewHolder();
                viewholder.root = convertView.findViewById(R.id.recipe_item_root);
                viewholder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
                viewholder.recipeName = (TextView) convertView.findViewById(R.id.recipe_listitem_name);
                viewholder.recipeRecom = (ImageView) convertView.findViewById(R.id.recipe_recom_image);
                viewholder.recipeActivity = convertView.findViewById(R.id.recipe_activity_image);
                viewholder.recipeMajor = (TextView) convertView.findViewById(R.id.recipe_listitem_major);
                viewholder.recipeFavor = (TextView) convertView.findViewById(R.id.recipe_listitem_favor);
                viewholder.recipeDish = (TextView) convertView.findViewById(R.id.recipe_listitem_dish);
                viewholder.recipeComment = (TextView) convertView.findViewById(R.id.recipe_listitem_comment);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ListItemViewHolder) convertView.getTag();
            }

            viewholder.recipeName.setText(recipe.title);

            // Main and secondary ingredients are joined with " | " when both are present: major
            // "pork" with minor "ginger" shows "pork | ginger", and an empty minor shows just
            // "pork".
            if (Tools.isEmptyString(recipe.getMajorToString().trim())) {
                viewholder.recipeMajor.setVisibility(View.GONE);
            } else {
                viewholder.recipeMajor.setVisibility(View.VISIBLE);
                if (Tools.isEmptyString(recipe.getMinorToString().trim())) {
                    viewholder.recipeMajor.setText(recipe.getMajorToString().trim());
                } else {
                    viewholder.recipeMajor.setText(recipe.getMajorToString().trim() + " | "
                            + recipe.getMinorToString().trim());
                }
            }

            // Each count is shown with its suffix only when positive, and hidden at 0 so recycled
            // rows do not keep a previous recipe's count.
            if (recipe.favo_counts > 0) {
                viewholder.recipeFavor.setText(RecipeCommon.getNumString(recipe.favo_counts) + "收藏");
                viewholder.recipeFavor.setVisibility(View.VISIBLE);
            } else {
                viewholder.recipeFavor.setVisibility(View.GONE);
            }
            if (recipe.dish_count > 0) {
                viewholder.recipeDish.setText(RecipeCommon.getNumString(recipe.dish_count) + "作品");
                viewholder.recipeDish.setVisibility(View.VISIBLE);
            } else {
                viewholder.recipeDish.setVisibility(View.GONE);
            }
            if (recipe.comments_count > 0) {
                viewholder.recipeComment.setText(RecipeCommon.getNumString(recipe.comments_count) + "评论");
                viewholder.recipeComment.setVisibility(View.VISIBLE);
            } else {
                viewholder.recipeComment.setVisibility(View.GONE);
            }

            // imageViewHolder comes from the base activity; it loads thumb_path into the row with
            // a default drawable shown meanwhile.
            imageViewHolder.request(viewholder.recipeImage, R.drawable.image_default_color, recipe.thumb_path);

            if (recipe.recommended == 1) {
                viewholder.recipeRecom.setVisibility(View.VISIBLE);
            } else {
                viewholder.recipeRecom.setVisibility(View.GONE);
            }

            if (!Tools.isEmptyString(recipe.act_des)) {
                viewholder.recipeActivity.setVisibility(View.VISIBLE);
            } else {
                viewholder.recipeActivity.setVisibility(View.GONE);
            }

            // The listener is set on every bind so it captures this position's recipe, since the
            // row view may have shown another recipe before.
            viewholder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    suggestListView.setVisibility(View.GONE);
                    gotoDetail(recipe);
                }
            });

            return convertView;
        }

    }

    /**
     * Passes the recipe, trigger source and key to the detail screen, and records cook_id so
     * onStart can take back the updated copy.
     */
    private void gotoDetail(RecipeList.Recipe recipe) {
        Intent intent = new Intent(applicationContext, RecipeActivity.class);
        intent.putExtra("recipe", recipe);
        lastSelectedItem = recipe.cook_id;
        intent.putExtra("analytics_source", trigger);
        intent.putExtra("analytics_source_item_key", searchKey);
        startActivity(intent);
    }

    /**
     * Acts only on user lists and only for recipes whose author_id equals the logged-in user id.
     * Choosing the first menu item opens the detail screen.
     */
    public void getOnItemLongClickListener(final RecipeList.Recipe recipe) {
        suggestListView.setVisibility(View.GONE);
        if (type != SEARCH_TYPE_USER)
            return;
        if (!recipe.author_id.equals(UserInfo.getInstance(applicationContext).userid)) {
            return;
        }
        String[] menuItem = { "查看", "删除" };
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("");
        builder.setItems(menuItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    gotoDetail(recipe);
                }
            }
        });
        builder.show();
    }

    /**
     * Forwards resume to the ad widget; the null check covers calls before onCreate has created
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adWidget != null) {
            adWidget.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adWidget != null) {
            adWidget.onPause();
        }
    }

    /**
     * Images are released when the screen stops. The notifyDataSetChanged in onStart rebinds rows,
     * and getView requests their images again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        imageViewHolder.free();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On return from detail, the recipe stored under "recipe_datail" is taken
        // out once and replaces the matching list item; 0 means no pending item.
        if (lastSelectedItem != 0) {
            RecipeList.Recipe r = (RecipeList.Recipe) MemoryDataCache.getAndRemoveData("recipe_datail");
            if (r != null) {
                for (int i = 0; i < recipes.size(); i++) {
                    RecipeList.Recipe re = recipes.get(i);
                    if (re.cook_id == r.cook_id) {
                        recipes.set(i, r);
                        break;
                    }
                }
            }
            lastSelectedItem = 0;
        }

        // Rebinds every row after returning, so any replaced recipe and the released images are
        // shown again.
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels every protocol and removes all pending handler callbacks, using a null token. The
     * delayed refresh, the keyboard popup and any posted results are dropped, then the list data
     * is cleared.
     */
    @Override
    public void free() {
        if (suggestProtocol != null) {
            suggestProtocol.cancel();
            suggestProtocol = null;
        }
        if (recipeListProtocol != null) {
            recipeListProtocol.cancel();
            recipeListProtocol = null;
        }
        if (deleteRecipeProtocol != null) {
            deleteRecipeProtocol.cancel();
            deleteRecipeProtocol = null;
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        recipes.clear();
    }

    /**
     * Key events, back included, go on to the default handling unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        }
        return super.dispatchKeyEvent(event);
    }
}
