package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.bean.UserLoginBean;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The recipe screens, each started from the intent the app builds: search, recipe detail, favourites,
 * steps, episode, ingredient and menu.
 */
public class RecipesTest extends AppTestCase {

	/**
	 * Tests may sign in, so logging out afterwards keeps the next test a guest.
	 */
	@After
	public void signOut() {
		UserInfo.getInstance(RuntimeEnvironment.getApplication()).logout();
	}

	/** The texts of the TextViews under a view, in layout order. */
	private static List<String> texts(View view) {
		// The walk is depth-first, so texts come in view-tree order and nested groups are searched
		// too.
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The texts of every row the adapter makes, without header and footer views. */
	private static List<String> rows(AdapterView<?> list) {
		Adapter adapter = list.getAdapter();
		// Only a ListView has header views; other adapter views start at position 0.
		int first = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		List<String> texts = new ArrayList<String>();
		for (int i = first; i < first + count(list); i++) {
			texts.addAll(texts(adapter.getView(i, null, list)));
		}
		return texts;
	}

	private static int count(AdapterView<?> list) {
		int rows = list.getAdapter().getCount();
		// Data rows only: ListView headers and footers are subtracted, and other adapter views
		// count every item.
		return list instanceof ListView ? rows - ((ListView) list).getHeaderViewsCount() - ((ListView) list).getFooterViewsCount() : rows;
	}

	/** The home screen's search, run for the keyword, once the stand-in's matches are listed. */
	private ActivityController<RecipeListActivity> search(String keyword, int matches) throws Exception {
		// A controller is returned, not just the activity, so callers can pause, stop and restart
		// the search screen.
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_open_right_btn).performClick();
		ActivityController<RecipeListActivity> search = Robolectric.buildActivity(RecipeListActivity.class, nextStarted(home)).setup();
		((EditText) search.get().findViewById(R.id.search_text)).setText(keyword);
		search.get().findViewById(R.id.search_button).performClick();
		waitFor(() -> count((ListView) search.get().findViewById(R.id.recipe_list)) == matches);
		return search;
	}

	/** The detail of the search's first recipe, opened from its row, once the stand-in's detail is shown. */
	private ActivityController<RecipeActivity> detail(ActivityController<RecipeListActivity> search) throws Exception {
		ListView found = (ListView) search.get().findViewById(R.id.recipe_list);
		// The first data row sits right after the headers, and its click target is the row's root
		// view.
		found.getAdapter().getView(found.getHeaderViewsCount(), null, found).findViewById(R.id.recipe_item_root).performClick();
		// The search screen is paused and stopped as when the detail covers it, so it can be
		// restarted later.
		search.pause().stop();
		ActivityController<RecipeActivity> detail = Robolectric.buildActivity(RecipeActivity.class, nextStarted(search.get())).setup();
		// A list's recipe has no steps: the screen shows nothing until the detail is in.
		waitFor(() -> ((ListView) detail.get().findViewById(R.id.list)).getAdapter() != null);
		return detail;
	}

	@Test
	public void keywordSearchListsTheMatchesAndRefusesAnEmptyKeyword() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_open_right_btn).performClick();
		RecipeListActivity search = start(RecipeListActivity.class, nextStarted(home));
		EditText text = (EditText) search.findViewById(R.id.search_text);

		// Typing alone fills the suggestion list, before any search is run.
		text.setText("豆腐");
		ListView suggests = (ListView) search.findViewById(R.id.recipe_suggest_list);
		waitFor(() -> rows(suggests).contains("客家酿豆腐"));
		search.findViewById(R.id.search_button).performClick();
		ListView list = (ListView) search.findViewById(R.id.recipe_list);
		waitFor(() -> count(list) == 3);
		// The first page's call carries the keyword as a form field.
		assertEquals("豆腐", backend.callsTo("/recipe/search/0/15").get(0).form.get("keyword"));
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("毛豆腐", "客家酿豆腐", "石屏烤豆腐")));

		// A keyword of only spaces counts as empty.
		text.setText("  ");
		search.findViewById(R.id.search_button).performClick();
		// Idling runs the posted work, so the toast is up before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入要搜索的关键字", ShadowToast.getTextOfLatestToast());
		// callsTo matches by path prefix and so counts every search call; there is still only the
		// first.
		assertEquals(1, backend.callsTo("/recipe/search").size());
	}

	@Test
	public void recipeDetailShowsItsIngredientsAndSteps() throws Exception {
		RecipeActivity detail = detail(search("腊肉", 1)).get();
		List<String> rows = rows((ListView) detail.findViewById(R.id.list));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("腊肉炒香干", "舌尖小厨", "主料", "腊肉", "150克",
				"辅料", "干辣椒", "3个", "1.", "腊肉蒸软切片。", "3.", "下蒜苗辣椒翻匀出锅。", "火候要掌握好。")));
		// its latest comments name their authors, and its dishes are listed with a row to all 17
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("阿良", "腊肉要先蒸一下吗？", "全部17条")));
		// That text is the empty-dishes prompt, absent because the recipe has dishes.
		assertFalse(rows.contains("第一个上传这个菜的作品吧"));
	}

	/** What the user's favourites screen, opened as the home menu opens it, shows once it holds the text. */
	private List<String> favourites(String shown) throws Exception {
		MyFavoritesActivity favourites = start(MyFavoritesActivity.class, new Intent(App.app, MyFavoritesActivity.class));
		// The whole window is searched, since the text may appear before or outside the list's
		// rows.
		waitFor(() -> texts(favourites.getWindow().getDecorView()).contains(shown));
		return rows((ListView) favourites.findViewById(R.id.my_favorite_list_thrumb));
	}

	@Test
	public void favouritingThenCancellingShowsInTheUsersFavourites() throws Exception {
		UserLoginBean user = new UserLoginBean();
		user.user_id = "1";
		user.nick = "舌尖小厨";
		new LoginModel(RuntimeEnvironment.getApplication()).save(user);
		ActivityController<RecipeListActivity> search = search("腊肉", 1);
		ActivityController<RecipeActivity> detail = detail(search);
		ListView list = (ListView) detail.get().findViewById(R.id.list);
		TextView favour = null;
		// The favour button's row is not at a fixed position, so rows are made until one holds it.
		for (int i = 0; favour == null; i++) {
			favour = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.recipe_favor_tv);
		}
		// The lambdas below need an effectively final variable, and favour is reassigned in the
		// loop.
		TextView button = favour;
		assertEquals("收藏菜谱", button.getText().toString());

		button.performClick();
		waitFor(() -> "已收藏".equals(button.getText().toString()));
		assertEquals("1", backend.callsTo("/user/addCollect").get(0).form.get("userid"));
		// listed with the count of both favourites: user 2's and this one
		assertTrue(favourites("腊肉炒香干").containsAll(Arrays.asList("腊肉炒香干", "2收藏")));
		// Back on the search list, the row shows the count the detail holds now: user 2's and this one.
		detail.pause().stop();
		// Restarting and resuming the search screen refreshes its rows from the count the detail
		// now holds.
		search.restart().resume();
		ListView found = (ListView) search.get().findViewById(R.id.recipe_list);
		assertTrue(rows(found).toString(), rows(found).contains("2收藏"));

		search.pause().stop();
		detail.restart().resume();
		// Pressing the favoured button again cancels the favourite.
		button.performClick();
		waitFor(() -> "收藏菜谱".equals(button.getText().toString()));
		// The wait is on another favourite that stays listed, so the list has loaded before this
		// one is checked as gone.
		assertFalse(favourites("黄馍馍").contains("腊肉炒香干"));

		// the bottom bar favours and cancels as well, and its comment part opens the comments
		View bar = (View) detail.get().findViewById(R.id.favor_icon).getParent();
		TextView barText = (TextView) detail.get().findViewById(R.id.favor_text);
		bar.performClick();
		waitFor(() -> "已收藏".equals(barText.getText().toString()));
		bar.performClick();
		waitFor(() -> "加收藏".equals(barText.getText().toString()));
		// Two cancels: the button's and the bar's.
		assertEquals(2, backend.callsTo("/user/cancelCollect").size());
		detail.get().findViewById(R.id.comment_text).performClick();
		assertEquals(CommentActivity.class.getName(), nextStarted(detail.get()).getComponent().getClassName());
		// a guest is asked to sign in
		UserInfo.getInstance(App.app).logout();
		bar.performClick();
		assertEquals("这样做需要登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(detail.get()).getComponent().getClassName());
	}

	@Test
	public void stepsPageThrough() throws Exception {
		RecipeActivity detail = detail(search("腊肉", 1)).get();
		ListView list = (ListView) detail.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Step rows carry the recipe_detail_step id; "2." marks the second step.
			if (row.getId() == R.id.recipe_detail_step && texts(row).contains("2.")) {
				row.performClick();
				break;
			}
		}
		RecipeStepActivity steps = start(RecipeStepActivity.class, nextStarted(detail));
		View title = steps.findViewById(R.id.title_bar);
		assertTrue(texts(title).toString(), texts(title).contains("2/3"));
		ViewPager pager = (ViewPager) steps.findViewById(R.id.step_view_pager);
		// Pages are zero-based, so item 2 is the third and last step.
		pager.setCurrentItem(2);
		// Idling lets the page change reach the title.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(title).toString(), texts(title).contains("3/3"));
		assertTrue(texts(pager).toString(), texts(pager).contains("下蒜苗辣椒翻匀出锅。"));
	}

	@Test
	public void anEpisodeListsItsRecipes() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		ListView episodes = (ListView) home.findViewById(R.id.list);
		waitFor(() -> count(episodes) >= 7);
		episodes.getAdapter().getView(0, null, episodes).performClick();
		EpisodeDetailActivity episode = start(EpisodeDetailActivity.class, nextStarted(home));
		ListView list = (ListView) episode.findViewById(R.id.recipelist);
		waitFor(() -> count(list) == 2);
		assertTrue(rows(list).toString(), rows(list).containsAll(Arrays.asList("黄馍馍", "诺邓火腿炒饭")));
		// rows() skips headers, so the whole list's texts are searched for the episode title in
		// its header.
		assertTrue(texts(list).contains("第1集 脚步"));
	}

	@Test
	public void anIngredientListsTheRecipesThatUseIt() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		waitFor(() -> count((ListView) home.findViewById(R.id.list)) >= 7);
		home.findViewById(R.id.menu_dish_layout).performClick();
		// The ingredient view has no headers, so index 3 is the fourth ingredient.
		waitFor(() -> count((AdapterView<?>) home.findViewById(R.id.ingredient_list)) == 6);
		AdapterView<?> ingredients = (AdapterView<?>) home.findViewById(R.id.ingredient_list);
		View fish = ingredients.getAdapter().getView(3, null, ingredients);
		assertEquals("鱼", ((TextView) fish.findViewById(R.id.name)).getText());
		fish.performClick();
		IngredientDetailActivity ingredient = start(IngredientDetailActivity.class, nextStarted(home));
		ListView list = (ListView) ingredient.findViewById(R.id.recipelist);
		waitFor(() -> count(list) == 2);
		// 鱼头泡饼 uses fish too but is not of the show's season.
		assertTrue(rows(list).toString(), rows(list).containsAll(Arrays.asList("臭鳜鱼", "酸汤鱼")));
	}

	@Test
	public void aMenuListsItsRecipes() throws Exception {
		// The home screen's menu headline sits on the second page of its headline pager.
		HomeActivity home = start(HomeActivity.class, new Intent());
		waitFor(() -> ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount() == 6);
		ViewPager headlines = (ViewPager) home.findViewById(R.id.view_pager);
		// Without smooth scrolling, the page is in place once the looper idles.
		headlines.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = null;
		// Child order need not match page order, so each page's left item is clicked until one
		// starts the menu screen. Other started intents are consumed and dropped.
		for (int i = 0; i < headlines.getChildCount() && intent == null; i++) {
			headlines.getChildAt(i).findViewById(R.id.pair_layout_left_press).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			intent = next != null && next.getComponent().getClassName().equals(MenuActivity.class.getName()) ? next : null;
		}
		MenuActivity activity = start(MenuActivity.class, intent);
		ListView list = (ListView) activity.findViewById(R.id.menu_recipelist);
		waitFor(() -> count(list) == 5);
		assertTrue(rows(list).toString(), rows(list).containsAll(Arrays.asList("腊肉炒香干", "梅干菜扣肉", "糖醋排骨", "宁波年糕炒蟹", "桂花糯米藕")));
		assertTrue(texts(list).contains("一家人的年夜饭"));

		// The title bar's share button opens the share sheet, whose chat icon hands the menu on.
		WXAPIFactory.lastReq = null;
		cacheSharingTexts();
		share(activity, "微信");
		assertTrue(((SendMessageToWX.Req) WXAPIFactory.lastReq).message.title.contains("一家人的年夜饭"));
	}
}
