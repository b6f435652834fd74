package com.cyveren.abiteofchina2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its real start against the backend stand-in,
 * walks the splash and the first-launch guide on to the home screen, prints what each screen shows
 * and saves screenshots under target/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity splash = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		show("splash", splash);
		// The splash asks for its ad first. Three seconds of main-looper time must pass before it
		// starts the next screen.
		waitFor(() -> !backend.callsTo("/app/ad").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		GuideActivity guide = start(GuideActivity.class, nextStarted(splash));
		show("guide", guide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		// Jumps straight to the last guide page without animating. The idle runs what the page
		// change posted before the button is clicked.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.guide_button).performClick();

		HomeActivity home = start(HomeActivity.class, nextStarted(guide));
		// More than one child means rows have been laid out, not only the list's first view.
		waitFor(() -> ((ViewGroup) home.findViewById(R.id.list)).getChildCount() > 1);
		// Real time lets work off the main thread finish. The idle then runs what that work posted
		// back to the main thread.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show("home", home);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):" + texts);
		// The decor view must already be laid out, because createBitmap throws for a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist there.
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot: target/" + name + ".png");
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden subtrees are skipped whole, so the text of a GONE or INVISIBLE view is never
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n   ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
