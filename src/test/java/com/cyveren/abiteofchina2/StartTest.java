package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RuntimeEnvironment;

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

	@Test
	public void eachHeadlineOpensItsScreen() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		waitFor(() -> ((com.cyveren.lib.view.ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount() == 4);
		com.cyveren.lib.view.ViewPager pager = (com.cyveren.lib.view.ViewPager) home.findViewById(R.id.view_pager);
		Map<String, Intent> opened = new HashMap<String, Intent>();
		for (int page = 0; page < 4; page++) {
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
				".WebViewActivity /ad/21", ".RecipeListActivity1", ".RecipeListActivity3", ".WebViewActivity /activity/page/1")), opened.keySet());
		assertEquals(2001, ((DishList.Dish) opened.get(".DishDetailActivity").getSerializableExtra("dish")).dish_id);
		assertEquals("鱼", opened.get(".RecipeListActivity3").getStringExtra("recipe_list_search_key"));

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
