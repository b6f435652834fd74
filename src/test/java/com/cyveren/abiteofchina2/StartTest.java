package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.recipe.bean.DishList;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

	private Intent launch() throws Exception {
		MainActivity splash = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> !backend.callsTo("/app/ad").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return nextStarted(splash);
	}

	@Test
	public void firstLaunchGoesThroughGuideToHome() throws Exception {
		Intent next = launch();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		GuideActivity guide = start(GuideActivity.class, next);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.guide_button).performClick();
		assertEquals(HomeActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
	}

	@Test
	public void laterLaunchGoesHomeAndActivatesOnce() throws Exception {
		launch();
		waitFor(() -> !SharePersistent.getInstance().getPerference(RuntimeEnvironment.getApplication(), "active_sn").isEmpty());
		String serial = SharePersistent.getInstance().getPerference(RuntimeEnvironment.getApplication(), "active_sn");
		assertTrue(serial, serial.startsWith("SN"));

		Intent next = launch();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, backend.callsTo("/app/active").size());
	}

	@Test
	public void aRecipeLinkOpensTheRecipeOnceEvenWhenHomeIsRecreated() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("goto", "recipe").putExtra("recipe_id", "1001")).setup();
		Intent recipe = nextStarted(home.get());
		assertEquals(RecipeActivity.class.getName(), recipe.getComponent().getClassName());
		assertEquals("1001", recipe.getStringExtra("recipe_id"));
		home.recreate();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void anOpenMenuIsOpenAgainWhenHomeIsRecreated() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		home.get().findViewById(R.id.home_open_left_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		home.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(home.get().getSlidingMenu().isMenuShowing());
		// the content lies beside the menu, not over it
		int[] at = new int[2];
		home.get().findViewById(R.id.home_open_left_btn).getLocationOnScreen(at);
		assertTrue("content at " + at[0], at[0] > 0);
	}

	/** The rows an adapter view of the activity shows, without header and footer views. */
	private static int rows(android.app.Activity home, int id) {
		AbsListView list = (AbsListView) home.findViewById(id);
		int rows = list.getAdapter().getCount();
		return list instanceof ListView ? rows - ((ListView) list).getHeaderViewsCount() - ((ListView) list).getFooterViewsCount() : rows;
	}

	@Test
	public void eachTabShowsTheStandInsItemsAndPages() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		waitFor(() -> rows(home, R.id.list) >= 7);

		home.findViewById(R.id.menu_recipe_layout).performClick();
		waitFor(() -> rows(home, R.id.recipe_list_view) == 15);
		ListView recipes = (ListView) home.findViewById(R.id.recipe_list_view);
		recipes.setSelection(recipes.getAdapter().getCount() - 1);
		waitFor(() -> rows(home, R.id.recipe_list_view) == 17);
		assertEquals(1, backend.callsTo("/recipe/tagsearch/15/15").size());

		home.findViewById(R.id.menu_dish_layout).performClick();
		waitFor(() -> rows(home, R.id.ingredient_list) == 6);
		GridView ingredients = (GridView) home.findViewById(R.id.ingredient_list);
		assertEquals("笋", ((TextView) ingredients.getAdapter().getView(0, null, ingredients).findViewById(R.id.name)).getText());

		home.findViewById(R.id.menu_activity_layout).performClick();
		waitFor(() -> rows(home, R.id.activity_list) == 3);
	}

	/** What a web view gets for the address: the status code, then the page. */
	private static String fetch(String url) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		int code = connection.getResponseCode();
		java.util.Scanner page = new java.util.Scanner(code < 400 ? connection.getInputStream() : connection.getErrorStream(), "utf-8");
		return code + " " + page.useDelimiter("\\A").next();
	}

	@Test
	public void eachHeadlineOpensItsScreen() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		waitFor(() -> ((com.cyveren.lib.view.ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount() == 6);
		com.cyveren.lib.view.ViewPager pager = (com.cyveren.lib.view.ViewPager) home.findViewById(R.id.view_pager);
		Map<String, Intent> opened = new HashMap<String, Intent>();
		for (int page = 0; page < 6; page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				for (int side : new int[] { R.id.pair_layout_left_press, R.id.pair_layout_right_press }) {
					pager.getChildAt(i).findViewById(side).performClick();
					for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null;) {
						String url = next.getStringExtra("web_view_url");
						opened.put(next.getComponent().getShortClassName() + (next.hasExtra("recipe_list_type") ? next.getIntExtra("recipe_list_type", -1) : "")
								+ (url != null ? " " + url.replace(backend.host, "") : ""), next);
					}
				}
			}
		}
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(".RecipeActivity", ".MenuActivity", ".DishDetailActivity",
				".WebViewActivity /ad/21", ".RecipeListActivity1", ".RecipeListActivity3", ".WebViewActivity /activity/page/1",
				".DishListActivity", ".UserActivity", ".EpisodeDetailActivity", ".IngredientDetailActivity")), opened.keySet());
		assertEquals(2001, ((DishList.Dish) opened.get(".DishDetailActivity").getSerializableExtra("dish")).dish_id);
		assertEquals("鱼", opened.get(".RecipeListActivity3").getStringExtra("recipe_list_search_key"));
		assertEquals(1001, ((com.cyveren.recipe.bean.RecipeList.Recipe) opened.get(".DishListActivity").getSerializableExtra("recipe")).cook_id);
		assertEquals("阿良", ((com.cyveren.bean.UserBean) opened.get(".UserActivity").getSerializableExtra("user_bean")).nick);
		assertEquals("第1集 脚步", ((com.cyveren.recipe.bean.EpisodesBean.EpisodeBean) opened.get(".EpisodeDetailActivity").getSerializableExtra("episode_bean")).t);
		assertEquals("春笋冬笋，鲜嫩爽口。", ((com.cyveren.recipe.bean.ABiteOfChina2IngredientsBean.ABiteOfChina2IngredientBean) opened
				.get(".IngredientDetailActivity").getSerializableExtra("ingredient_bean")).des);

		// the pages the web view opens load with their item's title, and an id not held is not found
		assertTrue(fetch(backend.host + "/ad/21").matches("(?s)200 .*<title>第二季正在热播</title>.*"));
		assertTrue(fetch(backend.host + "/activity/page/1").matches("(?s)200 .*<title>晒出你的家乡菜</title>.*"));
		assertTrue(fetch(backend.host + "/ad/99").startsWith("404 "));

		// the tag list shows the tag's recipes
		RecipeListActivity tag = start(RecipeListActivity.class, opened.get(".RecipeListActivity1"));
		waitFor(() -> rows(tag, R.id.recipe_list) == 1);
		assertEquals("湘菜", backend.callsTo("/recipe/tagsearch").get(0).form.get("tag"));
	}

	@Test
	public void leftMenuOpens() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_open_left_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(home.getSlidingMenu().isMenuShowing());
	}
}
