package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.repository.RecipeRespository;
import com.cyveren.user.UserInfo;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestCase {

	private final Context app = RuntimeEnvironment.getApplication();

	/** UserInfo and the QQ sign-in stand-in live for the process: each test starts, and leaves, signed out. */
	@Before
	@After
	public void forgetUser() {
		UserInfo.instance = null;
		Tencent.signInAs = null;
	}

	private UserInfo me() {
		return UserInfo.getInstance(app);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Signs in from the login screen, as the home menu opens it. */
	private LoginActivity signIn(String email, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.login_edittext_email, email);
		type(login, R.id.login_edittext_password, password);
		login.findViewById(R.id.confirm).performClick();
		return login;
	}

	/** Signs in and waits until the login screen has closed. */
	private void signedIn(String email, String password) throws Exception {
		LoginActivity login = signIn(email, password);
		waitFor(() -> login.isFinishing());
	}

	/** The intent BaseActivity.onUserClick(userId) builds. */
	private Intent profile(String userId) {
		return new Intent(app, UserActivity.class).putExtra("user_id", userId);
	}

	private static List<String> names(ListView list, int textId) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return names;
	}

	@Test
	public void signUpThenSignInWithTheSameAccount() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.title_right_btn).performClick();
		RegistActivity regist = start(RegistActivity.class, nextStarted(login));
		type(regist, R.id.regist_edittext_email, "new@example.com");
		type(regist, R.id.regist_edittext_nickname, "新厨");
		type(regist, R.id.regist_edittext_password, "abc123");
		regist.findViewById(R.id.confirm).performClick();
		waitFor(() -> me().hasLogin() && regist.isFinishing());
		String id = me().userid;
		assertEquals("新厨", me().nick);

		me().logout();
		signedIn("new@example.com", "abc123");
		assertEquals(id, me().userid);
		assertEquals("新厨", me().nick);
		// the gender the sign-up screen holds was kept with the account
		assertEquals("1", me().gender);
	}

	@Test
	public void wrongPasswordShowsTheRefusal() throws Exception {
		signIn("chef@example.com", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		LoginActivity login = signIn("chef@example.com", "000000");
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(me().hasLogin());
		assertFalse(login.isFinishing());
		assertEquals(1, backend.callsTo("/user/signin").size());
	}

	@Test
	public void qqSignInOfNewAccountReachesBinding() throws Exception {
		Tencent.ACCOUNTS.put("qq-7701", "qq-token");
		Tencent.signInAs = "qq-7701";
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.login_qq_txt).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = nextStarted(login);
		assertEquals(BindCyverenEmailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("qq-7701", next.getStringExtra("login_auid"));

		BindCyverenEmailActivity bind = start(BindCyverenEmailActivity.class, next);
		type(bind, R.id.bind_new_email, "qq@example.com");
		type(bind, R.id.bind_new_password, "qqpass");
		type(bind, R.id.bind_new_nick, "企鹅厨");
		bind.findViewById(R.id.bind_new_email_btn).performClick();
		waitFor(() -> bind.isFinishing());
		assertEquals("企鹅厨", me().nick);

		// The account is bound now: the next QQ sign-in signs straight in.
		me().logout();
		LoginActivity again = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		again.findViewById(R.id.login_qq_txt).performClick();
		waitFor(() -> me().hasLogin() && again.isFinishing());
		assertEquals("企鹅厨", me().nick);
	}

	@Test
	public void followingShowsInFollowListAndUnfollowingRemovesIt() throws Exception {
		signedIn("chef@example.com", "123456");
		UserActivity liang = start(UserActivity.class, profile("2"));
		TextView followButton = (TextView) liang.findViewById(R.id.title_right_btn);
		// 阿良 already follows the chef.
		waitFor(() -> "√加关注".equals(followButton.getText().toString()));
		followButton.performClick();
		waitFor(() -> "添加关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("相互关注", followButton.getText().toString());

		UserActivity mine = start(UserActivity.class, profile("1"));
		ListView rows = (ListView) mine.findViewById(R.id.user_listview);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_follow_num).performClick();
		Intent followList = nextStarted(mine);
		UserListActivity friends = start(UserListActivity.class, followList);
		ListView follows = (ListView) friends.findViewById(R.id.user_follow_list);
		waitFor(() -> names(follows, R.id.user_listitem_name).contains("阿良"));

		int row = names(follows, R.id.user_listitem_name).indexOf("阿良") + follows.getHeaderViewsCount();
		View friendship = follows.getAdapter().getView(row, null, follows).findViewById(R.id.friendship_view);
		friendship.findViewById(R.id.friendship_btn_together).performClick();
		waitFor(() -> friendship.findViewById(R.id.friendship_btn_addfollow).getVisibility() == View.VISIBLE);

		UserListActivity again = start(UserListActivity.class, followList);
		ListView after = (ListView) again.findViewById(R.id.user_follow_list);
		waitFor(() -> names(after, R.id.user_listitem_name).contains("小满"));
		assertFalse(names(after, R.id.user_listitem_name).contains("阿良"));
	}

	@Test
	public void pullingTheFansListToRefreshReloadsIt() throws Exception {
		signedIn("chef@example.com", "123456");
		// as the profile's fans count opens it
		Intent fansList = new Intent(app, UserListActivity.class).putExtra("user_id", "1").putExtra("user_list_activity_index", 1);
		ListView fans = (ListView) start(UserListActivity.class, fansList).findViewById(R.id.user_fans_list);
		waitFor(() -> names(fans, R.id.user_listitem_name).contains("小满"));
		// meanwhile 小满 stops following the chef
		JSONArray follows = backend.data.getJSONArray("follows");
		for (int i = follows.length() - 1; i >= 0; i--) {
			if (follows.getJSONObject(i).getString("user_id").equals("3")) {
				follows.remove(i);
			}
		}

		fans.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
		fans.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		fans.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
		waitFor(() -> !names(fans, R.id.user_listitem_name).contains("小满"));
		assertEquals(Arrays.asList("阿良"), names(fans, R.id.user_listitem_name));
	}

	@Test
	public void editingTheProfileShowsNewNickAndArea() throws Exception {
		signedIn("chef@example.com", "123456");
		SettingActivity settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.setting_info_layout).performClick();
		SettingInfoActivity edit = start(SettingInfoActivity.class, nextStarted(settings));
		type(edit, R.id.setting_nickname_edit, "湘菜小厨");
		edit.findViewById(R.id.setting_home_container).performClick();
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<ListView> columns = new ArrayList<ListView>();
		collectLists(picker.getContentView(), columns);
		ListView provinces = columns.get(0);
		provinces.performItemClick(null, names(provinces, R.id.picker_text).indexOf("湖南"), 0);
		columns.get(1).performItemClick(null, names(columns.get(1), R.id.picker_text).indexOf("长沙"), 0);
		assertEquals("湖南 长沙", ((TextView) edit.findViewById(R.id.setting_home_text)).getText().toString());
		edit.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> edit.isFinishing());

		UserActivity mine = start(UserActivity.class, profile("1"));
		ListView rows = (ListView) mine.findViewById(R.id.user_listview);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		View info = rows.getAdapter().getView(0, null, rows);
		assertEquals("湘菜小厨", ((TextView) info.findViewById(R.id.user_name)).getText().toString());
		assertEquals("湖南 长沙", ((TextView) info.findViewById(R.id.user_location)).getText().toString());
		View firstRecipe = rows.getAdapter().getView(2, null, rows);
		assertEquals("腊肉炒香干", ((TextView) firstRecipe.findViewById(R.id.recipe_listitem_name)).getText().toString());
	}

	private static void collectLists(View view, List<ListView> lists) {
		if (view instanceof ListView) {
			lists.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectLists(group.getChildAt(i), lists);
			}
		}
	}

	@Test
	public void anotherUsersAvatarOpensLargeAndIsSavedOnceLoaded() throws Exception {
		UserActivity liang = start(UserActivity.class, profile("2"));
		ListView rows = (ListView) liang.findViewById(R.id.user_listview);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_photo_big).performClick();
		View viewer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitFor(() -> {
			viewer.findViewById(R.id.menu_btn_save).performClick();
			return "成功保存到相册".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void avatarUploadSendsTheClippedImage() throws Exception {
		signedIn("chef@example.com", "123456");
		UserActivity mine = start(UserActivity.class, profile("1"));
		ListView rows = (ListView) mine.findViewById(R.id.user_listview);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_photo_big).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		Intent pick = nextStarted(mine);

		File photo = File.createTempFile("photo", ".png");
		Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF884422);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent clip = nextStarted(mine);
		ClipPhotoActivity clipper = start(ClipPhotoActivity.class, clip);
		// The clip circle is set up when the view is first drawn.
		View circle = clipper.findViewById(R.id.photo);
		circle.draw(new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888)));
		((View) clipper.findViewById(R.id.title_right_btn).getParent()).performClick();
		shadowOf(mine).receiveResult(clip, Activity.RESULT_OK, new Intent());
		waitFor(() -> !backend.callsTo("/user/uploadUserPhoto").isEmpty());

		String sent = backend.callsTo("/user/uploadUserPhoto").get(0).form.get("user_photo");
		byte[] clipped = Files.readAllBytes(new File(clip.getStringExtra("clip_photo_out_path")).toPath());
		assertArrayEquals(clipped, read(new URL(sent).openStream()));
		// The square under the clip circle, not the 200x300 photo.
		Bitmap uploaded = BitmapFactory.decodeByteArray(clipped, 0, clipped.length);
		assertEquals(uploaded.getWidth(), uploaded.getHeight());
		waitFor(() -> sent.equals(me().userPhoto));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static RecipeList.Recipe recipe(int id, String title) {
		RecipeList.Recipe r = new RecipeList.Recipe();
		r.cook_id = id;
		r.title = title;
		return r;
	}

	/** Favours a recipe on this device as the recipe screen does for a guest, until it is synced. */
	private void favourLocally(RecipeRespository local, RecipeList.Recipe recipe) throws Exception {
		// One sync runs at a time; a favour made while one runs is sent by the next.
		waitFor(() -> local.saveFavoriteRecipe(app, recipe) && recipe.hasSync);
	}

	@Test
	public void favouritesSyncMergesLocalAndRemoteLists() throws Exception {
		// A guest favours two recipes on this device and unfavours one of them again.
		RecipeRespository local = RecipeRespository.getInstance(app);
		local.removeAll();
		favourLocally(local, recipe(1001, "腊肉炒香干"));
		RecipeList.Recipe tofu = recipe(1005, "客家酿豆腐");
		favourLocally(local, tofu);
		local.removeFavorite(app, tofu);

		// Signed in, the sync screen merges them with the account's (黄馍馍 and 客家酿豆腐).
		signedIn("chef@example.com", "123456");
		SettingActivity settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.setting_sync_layout).performClick();
		start(SettingSyncActivity.class, nextStarted(settings));
		waitFor(() -> backend.callsTo("/user/dsyncfavorrecipes").size() == 3);

		MyFavoritesActivity favorites = start(MyFavoritesActivity.class, new Intent(app, MyFavoritesActivity.class));
		ListView list = (ListView) favorites.findViewById(R.id.my_favorite_list_thrumb);
		waitFor(() -> !names(list, R.id.recipe_listitem_name).isEmpty());
		List<String> titles = names(list, R.id.recipe_listitem_name);
		assertEquals(2, titles.size());
		assertTrue(titles.contains("腊肉炒香干"));
		assertTrue(titles.contains("黄馍馍"));
		local.removeAll();
	}

	@Test
	public void signingOutLeavesAGuest() throws Exception {
		signedIn("chef@example.com", "123456");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		HomeActivity home = controller.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_right_haslogin).getVisibility());
		home.findViewById(R.id.haslogin_setting).performClick();
		SettingActivity settings = start(SettingActivity.class, nextStarted(home));
		settings.findViewById(R.id.exit_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> settings.isFinishing());
		assertFalse(me().hasLogin());

		controller.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_right_unlogin).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.menu_right_haslogin).getVisibility());
	}

	@Test
	public void aStaleSignIsSignedOutAtHome() throws Exception {
		signedIn("chef@example.com", "123456");
		// the password changed elsewhere: the sign the app holds is stale now
		backend.data.getJSONArray("users").getJSONObject(0).put("password", "654321");
		start(HomeActivity.class, new Intent());
		// home checks the sign once its 15 second start-up wait is over
		for (long end = System.currentTimeMillis() + 20000; me().hasLogin() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(me().hasLogin());
		assertEquals("您近期修改过密码，请重新登录。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProfileShowsItsDishCountAndOpensTheDishes() throws Exception {
		UserActivity chef = start(UserActivity.class, profile("1"));
		ListView rows = (ListView) chef.findViewById(R.id.user_listview);
		View[] dishes = new View[1];
		waitFor(() -> {
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				TextView num = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.user_num);
				dishes[0] = num != null && "作品（9）".equals(num.getText().toString()) ? num : dishes[0];
			}
			return dishes[0] != null;
		});
		((View) dishes[0].getParent()).performClick();
		Intent list = nextStarted(chef);
		assertEquals(DishListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("1", list.getStringExtra("user_id"));
	}

	@Test
	public void cancellingAFavouriteRemovesIt() throws Exception {
		signedIn("chef@example.com", "123456");
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.haslogin_favor_count).performClick();
		MyFavoritesActivity favorites = start(MyFavoritesActivity.class, nextStarted(home));
		ListView list = (ListView) favorites.findViewById(R.id.my_favorite_list_thrumb);
		waitFor(() -> names(list, R.id.recipe_listitem_name).size() == 2);
		int row = names(list, R.id.recipe_listitem_name).indexOf("黄馍馍") + list.getHeaderViewsCount();
		list.getAdapter().getView(row, null, list).findViewById(R.id.recipe_item_root).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> names(list, R.id.recipe_listitem_name).size() == 1);
		assertEquals("客家酿豆腐", names(list, R.id.recipe_listitem_name).get(0));
		assertEquals("1003", backend.callsTo("/user/cancelCollect").get(0).form.get("recipe_id"));
	}
}
