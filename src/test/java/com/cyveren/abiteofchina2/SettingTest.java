package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyveren.bean.UserLoginBean;
import com.cyveren.common.SystemSetting;
import com.cyveren.lib.OAuthWebActivity;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.user.LoginModel;
import com.cyveren.social.sinaweibo.WeiboOAuthObject;
import com.cyveren.stubapi.Backend;
import com.cyveren.social.yunbiji.YunbijiHelper;
import com.cyveren.user.UserInfo;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.Tencent;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingTest extends AppTestCase {

	/** The app's singletons and the stand-ins outlive a test: each test starts and leaves them clear. */
	@Before
	@After
	public void clearStandIns() {
		UserInfo.instance = null;
		SystemSetting.getInstance(RuntimeEnvironment.getApplication()).setHasNewVersion(false);
		WXAPIFactory.lastReq = null;
		// The web-view sign-in's accounts and chosen account are reset too.
		OAuthV2AuthorizeWebView.ACCOUNTS.clear();
		OAuthV2AuthorizeWebView.signInAs = null;
	}

	/** Stores seed user 1 as the app's sign-in does with the login reply. */
	private static void signIn() {
		UserLoginBean user = new UserLoginBean();
		user.user_id = "1";
		user.nick = "舌尖小厨";
		// The model is built with the account's email and password, the way the email sign-in
		// builds it.
		new LoginModel(RuntimeEnvironment.getApplication(), "chef@example.com", null, "123456", null).save(user);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Opens the settings from the home screen's left menu. */
	private SettingActivity openSettings() {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_open_left_btn).performClick();
		// A second of looper time lets the opened menu's posted work finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The menu has separate settings entries for the signed-in and guest layouts.
		home.findViewById(UserInfo.getInstance(home).hasLogin() ? R.id.haslogin_setting : R.id.unlogin_setting).performClick();
		return start(SettingActivity.class, nextStarted(home));
	}

	@Test
	public void versionCheckOffersTheStandInsNewerVersion() throws Exception {
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.checkv_layout).performClick();
		String news = backend.data.getJSONObject("version").getString("des");
		waitFor(() -> shadowOf(latestDialog()).getMessage().toString().equals(news));
		assertEquals("发现新版本", shadowOf(latestDialog()).getTitle().toString());
		// The app sends its own version, 2.0.0, to be compared.
		assertEquals("2.0.0", backend.callsTo("/app/checkv").get(0).form.get("ver"));
	}

	@Test
	public void feedbackReachesTheStandInAndEmptyTextIsRefused() throws Exception {
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = start(FeedbackActivity.class, nextStarted(setting));
		View submit = feedback.findViewById(R.id.title_right_btn);
		// An empty text is refused with a toast and no call; the one call counted below proves it.
		submit.performClick();
		assertEquals("请填写意见", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.feedback_content_text)).setText("希望加上第三季的菜谱");
		((EditText) feedback.findViewById(R.id.feedback_email_text)).setText("fan@example.com");
		submit.performClick();
		// The screen finishes only after a successful send.
		waitFor(() -> feedback.isFinishing());
		JSONObject sent = backend.data.getJSONArray("feedback").getJSONObject(0);
		assertEquals("希望加上第三季的菜谱", sent.getString("comment"));
		assertEquals("fan@example.com", sent.getString("email"));
		assertEquals(1, backend.callsTo("/user/addFeedback").size());
	}

	/** Home, once its first list has come in. */
	private HomeActivity home() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		loaded(home, R.id.list);
		return home;
	}

	/** The list of a home tab, once it holds rows. */
	private static ListView loaded(HomeActivity home, int id) throws Exception {
		waitFor(() -> {
			ListView list = (ListView) home.findViewById(id);
			// More items than headers and footers means at least one data row.
			return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
		});
		return (ListView) home.findViewById(id);
	}

	private static int shown(ImageView view) {
		// Compares the resource the drawable came from, btn_on or btn_off.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The nicks that the binding calls sent, oldest first. */
	private List<String> boundNicks() {
		List<String> nicks = new ArrayList<String>();
		for (Backend.Call call : backend.callsTo("/user/bindsocialaccount")) {
			nicks.add(call.form.get("anick"));
		}
		return nicks;
	}

	/** The settings' social accounts screen. */
	private SettingSNSActivity openAccounts() {
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.setting_sns_layout).performClick();
		return start(SettingSNSActivity.class, nextStarted(setting));
	}

	/** The social accounts the stand-in holds for the chef, user 1. */
	private List<JSONObject> chefsAccounts() throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = backend.data.getJSONArray("social_accounts");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("user_id").equals("1")) {
				found.add(all.getJSONObject(i));
			}
		}
		return found;
	}

	@Test
	public void bindingThenUnbindingAnAccountTurnsItsSwitchOnAndOff() throws Exception {
		signIn();
		// The sign-in page answers as signInAs, with the token kept for that account.
		OAuthV2AuthorizeWebView.ACCOUNTS.put("tx-chef", "TX-TOKEN-1");
		OAuthV2AuthorizeWebView.signInAs = "tx-chef";
		SettingSNSActivity sns = openAccounts();
		ImageView tencent = (ImageView) sns.findViewById(R.id.tencent_bind);
		assertEquals(R.drawable.btn_off, shown(tencent));

		tencent.performClick();
		ShadowActivity.IntentForResult signInPage = shadowOf(sns).getNextStartedActivityForResult();
		OAuthV2AuthorizeWebView page = start(OAuthV2AuthorizeWebView.class, signInPage.intent);
		// The sign-in page's own result is delivered back to the accounts screen as the result of
		// its request.
		shadowOf(sns).receiveResult(signInPage.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		// bound at once, then again with the nick the service reports; the two may cross on the way
		waitFor(() -> boundNicks().containsAll(Arrays.asList("", "tx-chef")) && chefsAccounts().size() == 1);
		// Each service is stored under its own channel number.
		assertEquals(5, chefsAccounts().get(0).getInt("channel"));
		assertEquals("tx-chef", chefsAccounts().get(0).getString("auid"));
		assertEquals(R.drawable.btn_on, shown(tencent));

		tencent.performClick();
		// The positive button confirms the unbinding.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> chefsAccounts().isEmpty());
		assertEquals(R.drawable.btn_off, shown(tencent));

		// QQ zone: its sign-in screen binds the account, and unbinding names it to the server
		Tencent.ACCOUNTS.put("qq-chef", "QQ-TOKEN");
		Tencent.signInAs = "qq-chef";
		sns.findViewById(R.id.qqzone_bind).performClick();
		start(TAuthView.class, nextStarted(sns));
		waitFor(() -> boundNicks().containsAll(Arrays.asList("", "qq-chef")) && chefsAccounts().size() == 1);
		assertEquals(2, chefsAccounts().get(0).getInt("channel"));
		sns.findViewById(R.id.qqzone_bind).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> chefsAccounts().isEmpty());
		// get(1) is the second unbind call; the first was at the earlier confirmation.
		assertEquals("qq-chef", backend.callsTo("/user/unbindsocial").get(1).form.get("auid"));

		// a microblog account bound here signs in as the chef once signed out
		Weibo.ACCOUNTS.put("wb-chef", "WB-TOKEN");
		Weibo.signInAs = "wb-chef";
		// No sign-in screen is started here; the click alone binds the account.
		sns.findViewById(R.id.sina_bind).performClick();
		waitFor(() -> chefsAccounts().size() == 1);
		assertEquals(1, chefsAccounts().get(0).getInt("channel"));
		UserInfo.getInstance(sns).logout();
		LoginActivity login = start(LoginActivity.class, new Intent(sns, LoginActivity.class));
		login.findViewById(R.id.login_sina_txt).performClick();
		// Both conditions are needed: the app is signed in and the login screen has closed.
		waitFor(() -> UserInfo.getInstance(login).hasLogin() && login.isFinishing());
		// The bound account maps back to user 1.
		assertEquals("1", UserInfo.getInstance(login).userid);
	}

	@Test
	public void signingInToTheCloudNoteTurnsItsSwitchOnAndConfirmingTurnsItOff() throws Exception {
		// the helper is a singleton: it holds the screen that asked first, so each run starts it afresh
		ReflectionHelpers.setStaticField(YunbijiHelper.class, "instance", null);
		SettingSNSActivity sns = openAccounts();
		ImageView youdao = (ImageView) sns.findViewById(R.id.youdao_bind);
		youdao.performClick();
		// the service's sign-in page opens in the web view
		waitFor(() -> shadowOf(sns).peekNextStartedActivity() != null);
		WebViewActivity web = start(WebViewActivity.class, nextStarted(sns));
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// the user signs in there: the page answers a 302 to the app's callback, which the web view hands on
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header can be read.
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		// The Location is handed to the client as though the web view had navigated there.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location"));
		Intent callback = nextStarted(web);
		// The activity that receives the callback is resolved from the manifest rather than named
		// here.
		String receiver = web.getPackageManager().resolveActivity(callback, 0).activityInfo.name;
		Activity received = start(Class.forName(receiver).asSubclass(Activity.class), callback);
		assertTrue(web.isFinishing() && received.isFinishing());
		waitFor(() -> R.drawable.btn_on == shown(youdao));
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());

		youdao.performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Turning off needs no server reply; idling is enough before the switch is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.btn_off, shown(youdao));
	}

	@Test
	public void eachDetailScreensShareButtonSharesIt() throws Exception {
		cacheSharingTexts();
		Weibo.ACCOUNTS.put("wb-chef", "WB-TOKEN");
		Weibo.signInAs = "wb-chef";
		HomeActivity home = home();
		ListView episodes = loaded(home, R.id.list);
		episodes.getAdapter().getView(0, null, episodes).performClick();
		EpisodeDetailActivity episode = start(EpisodeDetailActivity.class, nextStarted(home));
		post(episode, "新浪微博", "第1集的菜都想学");
		assertEquals("第1集的菜都想学", AsyncWeiboRunner.POSTS.get(0).getString("text"));

		home.findViewById(R.id.menu_dish_layout).performClick();
		// Six ingredients mean the ingredient tab has loaded.
		waitFor(() -> ((AdapterView<?>) home.findViewById(R.id.ingredient_list)).getAdapter().getCount() == 6);
		AdapterView<?> ingredients = (AdapterView<?>) home.findViewById(R.id.ingredient_list);
		ingredients.getAdapter().getView(0, null, ingredients).performClick();
		IngredientDetailActivity ingredient = start(IngredientDetailActivity.class, nextStarted(home));
		post(ingredient, "新浪微博", "春笋正当时");
		assertEquals("春笋正当时", AsyncWeiboRunner.POSTS.get(1).getString("text"));

		home.findViewById(R.id.menu_recipe_layout).performClick();
		ListView recipes = loaded(home, R.id.recipe_list_view);
		// The first data row sits right after the headers.
		recipes.getAdapter().getView(recipes.getHeaderViewsCount(), null, recipes).findViewById(R.id.recipe_item_root).performClick();
		RecipeActivity recipe = start(RecipeActivity.class, nextStarted(home));
		waitFor(() -> ((ListView) recipe.findViewById(R.id.list)).getAdapter() != null);
		share(recipe, "微信");
		assertEquals("【腊肉炒香干】的做法", ((SendMessageToWX.Req) WXAPIFactory.lastReq).message.title);
	}

	@Test
	public void sharingARecipeHandsSocialHelpersTextToTheChatApp() throws Exception {
		cacheSharingTexts();
		HomeActivity home = home();
		home.findViewById(R.id.menu_recipe_layout).performClick();
		ListView recipes = loaded(home, R.id.recipe_list_view);
		recipes.getAdapter().getView(recipes.getHeaderViewsCount(), null, recipes).findViewById(R.id.recipe_item_root).performClick();
		RecipeActivity recipe = start(RecipeActivity.class, nextStarted(home));
		waitFor(() -> ((ListView) recipe.findViewById(R.id.list)).getAdapter() != null);

		ListView rows = (ListView) recipe.findViewById(R.id.list);
		View share = null;
		for (int i = 0; share == null && i < rows.getAdapter().getCount(); i++) {
			share = rows.getAdapter().getView(i, null, rows).findViewById(R.id.recipe_share_wx);
		}
		share.performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		// WXSceneSession sends to a single chat, not the timeline.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("【腊肉炒香干】的做法", req.message.title);
		assertEquals("用料：腊肉 香干 蒜苗 干辣椒", req.message.description);
		// The link carries the f=weixin marker.
		assertEquals("http://m.recipesite.example/cookbook/1001.html?f=weixin", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	/** The first activity's page, opened from the home screen's activity tab. */
	private WebViewActivity activityPage() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.menu_activity_layout).performClick();
		ListView activities = loaded(home, R.id.activity_list);
		int first = activities.getHeaderViewsCount();
		// Clicked through the list at the first data position, so its item listener runs.
		activities.performItemClick(activities.getAdapter().getView(first, null, activities), first, 0);
		return start(WebViewActivity.class, nextStarted(home));
	}

	/** What the page's bridge script does: navigate to a cyveren-js: address carrying the call. */
	private static void call(WebView page, String func, String callbackId, String params) throws Exception {
		// params is inserted as is and must be valid JSON; the other fields are quoted strings.
		String call = "{\"msg_type\":\"call\",\"func\":\"" + func + "\",\"callback_id\":\"" + callbackId + "\",\"params\":" + params + "}";
		// URL-encoding lets the JSON travel as an address; the client intercepts the cyveren-js
		// scheme.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cyveren-js://" + URLEncoder.encode(call, "utf-8"));
		// The reply is posted, so the looper idles before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theWebViewsPageCallsAJSApiMethod() throws Exception {
		signIn();
		WebViewActivity web = activityPage();
		WebView page = (WebView) web.findViewById(R.id.web_view);
		assertEquals(backend.host + "/activity/page/1", shadowOf(page).getLastLoadedUrl());

		call(page, "getUserInfo", "7", "{}");
		String js = shadowOf(page).getLastLoadedUrl();
		String prefix = "javascript:CyverenJSBridge._handleMessageFromCyveren(";
		assertTrue(js, js.startsWith(prefix));
		// The reply is the JSON between the prefix and the closing parenthesis, which the
		// substring drops.
		JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
		assertEquals("7", reply.getString("callback_id"));
		assertEquals("1", reply.getJSONObject("params").getString("id"));
		assertEquals("舌尖小厨", reply.getJSONObject("params").getString("nick"));
	}

	@Test
	public void aPagesMicroblogShareSignsInKeepsTheTokenAndPosts() throws Exception {
		// No signInAs is set here; the sign-in page is driven by hand below.
		Weibo.ACCOUNTS.put("wb-chef", "WB-TOKEN");
		WebViewActivity web = activityPage();
		WebView page = (WebView) web.findViewById(R.id.web_view);
		call(page, "shareWeibo", "8", "{\"content\":\"晒出你的家乡菜\",\"img_url\":\"\"}");

		ShadowActivity.IntentForResult signIn = shadowOf(web).getNextStartedActivityForResult();
		OAuthWebActivity signInPage = start(OAuthWebActivity.class, signIn.intent);
		WebView signInView = (WebView) signInPage.findViewById(R.id.web_view);
		assertTrue(shadowOf(signInView).getLastLoadedUrl().startsWith(WeiboOAuthObject.AUTHORIZE_URL));
		// the service's page, once the user has signed in, goes on to the redirect address with the token
		shadowOf(signInView).getWebViewClient().onPageStarted(signInView, "http://www.recipes.example/#access_token=WB-TOKEN&expires_in=604800", null);
		// The page finishes as soon as it sees the token in the redirect's fragment.
		assertTrue(signInPage.isFinishing());
		// Its result is delivered to the web screen, which then posts.
		shadowOf(web).receiveResult(signIn.intent, shadowOf(signInPage).getResultCode(), shadowOf(signInPage).getResultIntent());

		waitFor(() -> AsyncWeiboRunner.POSTS.size() == 1);
		assertEquals("晒出你的家乡菜", AsyncWeiboRunner.POSTS.get(0).getString("text"));
		assertEquals("wb-chef", AsyncWeiboRunner.POSTS.get(0).getString("uid"));
		// The token is kept for later shares.
		assertEquals("WB-TOKEN", SharePersistent.getInstance().getPerference(web, "weibo_oauth_access_token"));
		// The reply must reach the page under the same callback id, with errorCode 0.
		waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("\"callback_id\":\"8\""));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"errorCode\":0"));
	}
}
