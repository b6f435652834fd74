package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.SharePersistent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ServiceTest extends AppTestCase {

	/** The recommended apps screen, opened from the home screen's left menu, once it lists its first page. */
	private ActivityController<RecommendAppsActivity> openRecommendedApps() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.unlogin_recommend_apps).performClick();
		ActivityController<RecommendAppsActivity> apps = Robolectric.buildActivity(RecommendAppsActivity.class, nextStarted(home)).setup();
		ListView list = (ListView) apps.get().findViewById(R.id.app_list);
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 15);
		return apps;
	}

	/** The first record the stand-in keeps under the key whose field holds the text, or null. */
	private JSONObject kept(String key, String field, String text) throws Exception {
		JSONArray records = backend.data.optJSONArray(key);
		for (int i = 0; records != null && i < records.length(); i++) {
			if (records.getJSONObject(i).optString(field).contains(text)) {
				return records.getJSONObject(i);
			}
		}
		return null;
	}

	/** The dialog with the message that the activity shows (screens of earlier tests may show theirs too), or null. */
	private static AlertDialog dialogOf(Activity activity, String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void pushMessageBecomesNotificationThatOpensTheDownloadScreen() throws Exception {
		// As HomeActivity starts it.
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<LoopServicePush> push = Robolectric.buildService(LoopServicePush.class, new Intent(app, LoopServicePush.class)).create();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == backend.data.getJSONArray("push").length());

		Intent open = null;
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			Intent intent = shadowOf(n.contentIntent).getSavedIntent();
			if (intent.getComponent().getClassName().equals(PushAppDownloadActivity.class.getName())) {
				open = intent;
			}
		}
		PushAppDownloadActivity download = start(PushAppDownloadActivity.class, open);
		assertEquals("豆果美食", ((TextView) download.findViewById(R.id.app_name)).getText().toString());
		push.destroy();
	}

	@Test
	public void recommendedListShowsTheStandInsApps() throws Exception {
		ListView list = (ListView) openRecommendedApps().get().findViewById(R.id.app_list);
		TextView name = (TextView) list.getAdapter().getView(14, null, list).findViewById(R.id.app_name);
		assertEquals(backend.data.getJSONArray("apps").getJSONObject(14).getString("name"), name.getText().toString());
	}

	private static boolean registered(BroadcastReceiver receiver) {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.getBroadcastReceiver() == receiver);
	}

	@Test
	public void upgradeNoticeOffersTheDownload() throws Exception {
		JSONObject upgrade = backend.data.getJSONObject("upgrade");
		backend.data.put("broadcast", upgrade);
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		HomeActivity home = screen.get();
		// The home screen asks for the notice 15 seconds after it comes up, and shows it a second after the reply.
		Thread.sleep(15000);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return dialogOf(home, upgrade.getString("text")) != null;
		});
		dialogOf(home, upgrade.getString("text")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "application/vnd.android.package-archive".equals(shadowOf(home).peekNextStartedActivity().getType()));
		File apk = new File(shadowOf(home).getNextStartedActivity().getData().getPath());
		try (InputStream held = new URL(upgrade.getString("content")).openStream()) {
			assertArrayEquals(held.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}

		// the push receiver the screen registered along with the notice's request goes with it
		BroadcastReceiver push = ReflectionHelpers.getField(home, "bootBroadcastPush");
		assertTrue(registered(push));
		screen.pause().stop().destroy();
		assertFalse(registered(push));
	}

	@Test
	public void statisticsEventReachesTheStandIn() throws Exception {
		// The last upload was a moment ago.
		Context app = RuntimeEnvironment.getApplication();
		SharePersistent.getInstance().savePerference(app, "analytics_send_time_stamp", "" + System.currentTimeMillis());
		ActivityController<RecommendAppsActivity> screen = openRecommendedApps();
		// The time spent on the screen is recorded when it pauses and sent on a resume a quarter of an hour later.
		screen.pause();
		SharePersistent.getInstance().savePerference(app, "analytics_send_time_stamp", "" + (System.currentTimeMillis() - 15 * 60 * 1000));
		screen.resume();
		waitFor(() -> kept("statistics", "data4", "RecommendAppsActivity") != null);
		assertEquals(Analytics.TYPE_PAGE_DETENTION_TIME, kept("statistics", "data4", "RecommendAppsActivity").getInt("type"));
	}

	@Test
	public void failedRequestIsReportedToTheStandIn() throws Exception {
		ListView list = (ListView) openRecommendedApps().get().findViewById(R.id.app_list);
		// The first page was full, so the footer asks for more, which the stand-in refuses.
		list.findViewById(R.id.more_items).performClick();
		waitFor(() -> list.getFooterViewsCount() == 0);
		waitFor(() -> kept("logs", "url", "/pad/exchangeAPK/15/15") != null);
		// the report holds the message and then the stack where the refusal was read
		String content = kept("logs", "url", "/pad/exchangeAPK/15/15").getString("content");
		assertTrue(content, content.startsWith("没有更多应用了com.cyveren.webapi.bean.Bean.parseJson("));
	}
}
