package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.bean.UserLoginBean;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.stubapi.Backend;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.Tencent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DishTest extends AppTestCase {

	@Before
	@After
	public void guest() {
		UserInfo.instance = null;
	}

	/** Signs in as the app stores a sign-in result. */
	private static void signIn(String id) {
		UserLoginBean login = new UserLoginBean();
		login.user_id = id;
		login.nick = "1".equals(id) ? "舌尖小厨" : "阿良";
		new LoginModel(RuntimeEnvironment.getApplication()).save(login);
	}

	/** The intent of RecipeActivity's "more dishes" row. */
	private static Intent recipeDishes(int recipeId) {
		RecipeList.Recipe recipe = new RecipeList.Recipe();
		recipe.cook_id = recipeId;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DishListActivity.class);
		intent.putExtra("recipe", recipe);
		intent.putExtra("dish_list_type", 0);
		intent.putExtra("dish_list_title", "这道菜的作品");
		return intent;
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int likes(String dishId) throws Exception {
		int likes = 0;
		JSONArray all = backend.data.getJSONArray("dish_likes");
		for (int i = 0; i < all.length(); i++) {
			likes += all.getJSONObject(i).optString("dish_id").equals(dishId) ? 1 : 0;
		}
		return likes;
	}

	@Test
	public void aRecipesDishesListAndPage() throws Exception {
		DishListActivity dishes = start(DishListActivity.class, recipeDishes(1001));
		ListView list = list(dishes, R.id.dish_list);
		waitFor(() -> rows(list) == 15);
		assertEquals("by 阿良", text(row(list, 1), R.id.dish_home_user_name));
		assertEquals("今天的晚饭就是它。", text(row(list, 1), R.id.dish_home_description));
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor(() -> rows(list) == 17);
		assertEquals(1, backend.callsTo("/recipe/recipedishes/1001/15/15/2017").size());
	}

	/** Uploads a photo as a dish of the recipe from its dish list's upload button, with the description. */
	private DishListActivity upload(int recipeId, String description) throws Exception {
		return upload(recipeId, description, false);
	}

	/** The same, where the photo may be gone by the time the upload is confirmed. */
	private DishListActivity upload(int recipeId, String description, boolean photoGone) throws Exception {
		DishListActivity dishes = start(DishListActivity.class, recipeDishes(recipeId));
		((View) dishes.findViewById(R.id.title_right_btn).getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		File photo = new File(dishes.getCacheDir(), "dish.jpg");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent pick = shadowOf(dishes).getNextStartedActivityForResult().intent;
		shadowOf(dishes).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		AlertDialog describe = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(describe).getView()).setText(description);
		if (photoGone) {
			new File(dishes.tempClipPath).delete();
		}
		describe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dishes;
	}

	@Test
	public void aDishWhosePhotoIsGoneIsNotSentAndTheFailureIsShown() throws Exception {
		signIn("1");
		DishListActivity dishes = upload(1003, "第一次做毛豆腐", true);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// the app itself reports the photo it could not read, rather than sending a cut-off request
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(new File(dishes.tempClipPath).getName()));
		assertTrue(backend.callsTo("/recipe/uploaddish").isEmpty());
	}

	@Test
	public void anUploadedDishAppearsInTheList() throws Exception {
		signIn("1");
		DishListActivity dishes = upload(1003, "第一次做毛豆腐");
		ListView list = list(dishes, R.id.dish_list);
		waitFor(() -> rows(list) == 1);
		assertEquals("第一次做毛豆腐", text(row(list, 1), R.id.dish_home_description));

		Backend.Call upload = backend.callsTo("/recipe/uploaddish").get(0);
		// the stand-in keeps the very bytes of the JPEG the app made from the picked photo
		byte[] sent = Files.readAllBytes(new File(dishes.tempClipPath).toPath());
		assertEquals(0xFFD8, (sent[0] & 0xFF) << 8 | (sent[1] & 0xFF));
		InputStream image = new URL(upload.form.get("image")).openStream();
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		for (int b; (b = image.read()) != -1;) {
			stored.write(b);
		}
		image.close();
		assertArrayEquals(sent, stored.toByteArray());

		// the author's profile shows it first among the dishes
		ListView profile = list(start(UserActivity.class, new Intent(dishes, UserActivity.class).putExtra("user_id", "1")), R.id.user_listview);
		waitFor(() -> {
			for (int i = 0; i < profile.getAdapter().getCount(); i++) {
				if (row(profile, i).findViewById(R.id.dish_item_content) != null) {
					return "第一次做毛豆腐".equals(text(row(profile, i), R.id.dish_item_content));
				}
			}
			return false;
		});
	}

	@Test
	public void aRefusedUploadIsShown() throws Exception {
		signIn("1");
		// the account is gone from the server since the app signed in
		backend.data.getJSONArray("users").remove(0);
		upload(1003, "第一次做毛豆腐");
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, backend.data.getJSONArray("dishes").length());
	}

	@Test
	public void aDishSharedFromItsDetailReachesTheMicroblogAndQZone() throws Exception {
		cacheSharingTexts();
		Weibo.ACCOUNTS.put("wb-liang", "WB-TOKEN");
		Weibo.signInAs = "wb-liang";
		Tencent.ACCOUNTS.put("qq-liang", "QQ-TOKEN");
		Tencent.signInAs = "qq-liang";
		DishListActivity dishes = start(DishListActivity.class, recipeDishes(1001));
		waitFor(() -> rows(list(dishes, R.id.dish_list)) == 15);
		row(list(dishes, R.id.dish_list), 1).performClick();
		DishDetailActivity detail = start(DishDetailActivity.class, nextStarted(dishes));

		post(detail, "新浪微博", null);
		waitFor(() -> AsyncWeiboRunner.POSTS.size() == 1);
		String text = AsyncWeiboRunner.POSTS.get(0).getString("text");
		assertTrue(text, text.contains("【腊肉炒香干】") && text.endsWith("/dish/2017"));
		assertEquals("wb-liang", AsyncWeiboRunner.POSTS.get(0).getString("uid"));

		start(TAuthView.class, nextStarted(post(detail, "QQ空间", null)));
		waitFor(() -> Tencent.POSTS.size() == 1);
		assertTrue(Tencent.POSTS.get(0).getString("summary").contains("【腊肉炒香干】"));
		assertEquals("qq-liang", Tencent.POSTS.get(0).getString("openid"));
	}

	@Test
	public void likingAndUnlikingChangeTheStandInsCount() throws Exception {
		signIn("1");
		DishListActivity dishes = start(DishListActivity.class, recipeDishes(1001));
		ListView list = list(dishes, R.id.dish_list);
		waitFor(() -> rows(list) == 15);
		View liked = row(list, 2);
		assertEquals("1", text(liked, R.id.dish_home_like_text));
		liked.findViewById(R.id.dish_home_like_container).performClick();
		waitFor(() -> likes("2016") == 2);

		liked.performClick();
		DishDetailActivity detail = start(DishDetailActivity.class, nextStarted(dishes));
		ListView rows = list(detail, R.id.dish_detail_list);
		waitFor(() -> !backend.callsTo("/recipe/dish/2016").isEmpty());
		assertEquals("2", text(row(rows, 0), R.id.diary_liked_num));
		row(rows, 0).findViewById(R.id.dish_detail_like_container).performClick();
		waitFor(() -> likes("2016") == 1);
	}

	@Test
	public void aDishCommentAddedThenDeleted() throws Exception {
		signIn("1");
		DishListActivity dishes = start(DishListActivity.class, recipeDishes(1001));
		waitFor(() -> rows(list(dishes, R.id.dish_list)) == 15);
		row(list(dishes, R.id.dish_list), 1).findViewById(R.id.dish_home_comment_container).performClick();
		Intent comment = nextStarted(dishes);
		DishDetailActivity detail = start(DishDetailActivity.class, comment);
		((EditText) detail.findViewById(R.id.comment_input)).setText("火候怎么掌握？");
		detail.findViewById(R.id.comment_commit).performClick();
		waitFor(() -> backend.data.getJSONArray("dish_comments").length() == 4);

		DishDetailActivity again = start(DishDetailActivity.class, comment);
		ListView rows = list(again, R.id.dish_detail_list);
		// image, author, description, recipe link, like users, then the comments, newest first
		waitFor(() -> rows.getAdapter().getCount() == 8);
		View added = row(rows, 5);
		assertEquals("火候怎么掌握？", text(added, R.id.content));
		added.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> rows.getAdapter().getCount() == 7);
		assertEquals(3, backend.data.getJSONArray("dish_comments").length());
	}

	@Test
	public void theLikeUsersListOpensFromDishDetail() throws Exception {
		DishListActivity dishes = start(DishListActivity.class, recipeDishes(1001));
		waitFor(() -> rows(list(dishes, R.id.dish_list)) == 15);
		row(list(dishes, R.id.dish_list), 1).performClick();
		DishDetailActivity detail = start(DishDetailActivity.class, nextStarted(dishes));
		row(list(detail, R.id.dish_detail_list), 4).performClick();

		DishLikeUsersActivity users = start(DishLikeUsersActivity.class, nextStarted(detail));
		ListView list = list(users, R.id.like_user_list);
		waitFor(() -> rows(list) == 2);
		assertEquals("阿良", text(row(list, 1), R.id.user_listitem_name));
	}

	@Test
	public void aPostedRecipeCommentShowsInTheList() throws Exception {
		signIn("1");
		RecipeList.Recipe recipe = new RecipeList.Recipe();
		recipe.cook_id = 1001;
		// as RecipeActivity opens the comments
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class);
		intent.putExtra("recipe_id", 1001);
		intent.putExtra("recipe", recipe);
		CommentActivity comments = start(CommentActivity.class, intent);
		waitFor(() -> rows(list(comments, R.id.comment_container)) == 2);

		comments.findViewById(R.id.comment_commit).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) comments.findViewById(R.id.comment_input)).setText("腊肉选哪种好？");
		comments.findViewById(R.id.comment_commit).performClick();
		waitFor(() -> rows(list(comments, R.id.comment_container)) == 3);
		assertTrue(backend.callsTo("/user/addrecipecomment").size() == 1);

		CommentActivity again = start(CommentActivity.class, intent);
		ListView list = list(again, R.id.comment_container);
		waitFor(() -> rows(list) == 3);
		assertEquals("腊肉选哪种好？", text(row(list, 1), R.id.content));
	}
}
