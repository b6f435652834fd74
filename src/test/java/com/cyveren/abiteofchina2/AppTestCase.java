package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cyveren.common.RecipeCommon;
import com.cyveren.recipe.bean.SharingTexts;
import com.cyveren.repository.CacheRepository;
import com.cyveren.social.qq.QQHelper;
import com.cyveren.social.qzone.QZone;
import com.cyveren.stubapi.Backend;
import com.tencent.tauth.Tencent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the backend stand-in around each test and drives the main looper until the replies of the
 * background requests land.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
	}

	@After
	public void stopBackend() {
		// Stopped after each test, so every test starts with a fresh backend.
		Backend.stop();
	}

	/** The social services' sign-ins and posts outlive a test: each test leaves them clear. */
	@After
	public void forgetSocialAccounts() {
		Weibo.getInstance().setAccessToken(null);
		Weibo.ACCOUNTS.clear();
		Weibo.signInAs = null;
		AsyncWeiboRunner.POSTS.clear();
		QQHelper.logout(RuntimeEnvironment.getApplication());
		Tencent.ACCOUNTS.clear();
		Tencent.signInAs = null;
		Tencent.POSTS.clear();
		QZone.mAccessToken = null;
		QZone.mOpenId = null;
	}

	/** Opens the screen's share sheet from its 分享 button and picks the service there. */
	protected static void share(Activity screen, String service) {
		// a sheet that was just used finishes hiding first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, "分享", View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			// Only the title bar's button counts, though other views may carry the same text; the
			// click goes to its parent.
			if (view.getId() == R.id.title_right_btn) {
				((View) view.getParent()).performClick();
			}
		}
		View sheet = screen.findViewById(R.id.share_widget);
		// The click must have shown the sheet.
		assertEquals(View.VISIBLE, sheet.getVisibility());
		found.clear();
		// Only the first view with the service's text is used; the icon next to it in the same
		// parent is clicked.
		sheet.findViewsWithText(found, service, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).findViewById(R.id.icon).performClick();
	}

	/** Shares from the screen's sheet to a service that ShareToSNSActivity posts to, typing the text when one is given. */
	protected static ShareToSNSActivity post(Activity screen, String service, String typed) {
		share(screen, service);
		// The post screen is started from the intent that the sheet fired.
		ShareToSNSActivity post = start(ShareToSNSActivity.class, nextStarted(screen));
		if (typed != null) {
			((EditText) post.findViewById(R.id.share_edittext_content)).setText(typed);
		}
		// When typed is null, the text the screen filled in is posted.
		post.findViewById(R.id.title_right_btn).performClick();
		return post;
	}

	/** Caches the sharing texts as the home screen does when it can't fetch them: from the bundled asset. */
	protected static void cacheSharingTexts() throws Exception {
		SharingTexts texts = new SharingTexts();
		texts.parse(RecipeCommon.getAssetsText(App.app, "SharingTexts"));
		CacheRepository.getInstance(App.app).saveSharingText(texts);
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The looper is idled before each check so that replies posted from background threads are
		// delivered.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			// The pause gives the background threads time to make progress.
			Thread.sleep(20);
		}
		fail("Timed out waiting");
	}

	/** Starts an activity from the intent the app built, as Android would. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup takes the activity through create, start and resume, as a launch would.
		return controller.setup().get();
	}

	/** The intent the activity started last, which must exist. */
	protected static Intent nextStarted(Activity activity) {
		// Each call takes the intent off the queue, so a second call sees only a later start.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no activity was started", next);
		return next;
	}
}
