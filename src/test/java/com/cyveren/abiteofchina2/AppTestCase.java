package com.cyveren.abiteofchina2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyveren.stubapi.Backend;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		Backend.stop();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting");
	}

	/** Starts an activity from the intent the app built, as Android would. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The intent the activity started last, which must exist. */
	protected static Intent nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no activity was started", next);
		return next;
	}
}
