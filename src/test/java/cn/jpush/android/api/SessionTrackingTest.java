/*
 * Robolectric tests of page tracking: registering activity lifecycle callbacks, saving a custom
 * page session when it ends, ignoring unmatched end calls, and refusing an Application in place of
 * an Activity. PageSessionTracker is one shared instance, so the tests compare session counts
 * before and after rather than absolute sizes, and drain waits for its background work to finish.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.jpush.android.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// Waits until the tracker's single worker has run what was handed to it before
	private static void drain(PageSessionTracker tracker) throws Exception {
		java.lang.reflect.Field f = PageSessionTracker.class.getDeclaredField("executor");
		f.setAccessible(true);
		((java.util.concurrent.ExecutorService) f.get(tracker)).submit(new Callable<Object>() {
			public Object call() {
				return null;
			}
		}).get();
	}

	@Test
	public void registeredCallbacksHandTheActivityToTheTracker() {
		LifecycleRegistrar.registerLifecycle(app);
		// registering again replaces the callbacks instead of adding a second set
		LifecycleRegistrar.registerLifecycle(app);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
		try {
			controller.resume();
			fail("the tracker was not called");
		} catch (SecurityException expected) {
			// the caller check looks for a hidden, empty method name on the stack: it refuses
		}
	}

	@Test
	public void customPageIsSavedWhenItEnds() throws Exception {
		PageSessionTracker tracker = PageSessionTracker.getInstance();
		tracker.startPage(app, "home");
		tracker.endPage(app, "home");
		drain(tracker);
		// The value stored under STRINGS[6] must equal the end time the tracker kept.
		long saved = PreferenceStore.getInstance().getLong(app, PageSessionTracker.STRINGS[6], -1L);
		assertEquals(tracker.endTime, saved);
		assertTrue(tracker.sessions.size() >= 1);
		// The last recorded session carries the page name as its key.
		assertEquals("home", tracker.sessions.get(tracker.sessions.size() - 1).key);
	}

	@Test
	public void endPageWithoutStartAndOtherNameRecordNothing() throws Exception {
		PageSessionTracker tracker = PageSessionTracker.getInstance();
		int before = tracker.sessions.size();
		tracker.endPage(app, "never-started");
		tracker.startPage(app, "a");
		// An end whose name differs from the open page, like an end with no start at all, adds no
		// session.
		tracker.endPage(app, "b");
		drain(tracker);
		assertEquals(before, tracker.sessions.size());
	}

	@Test
	public void applicationContextIsRefused() {
		PageSessionTracker tracker = PageSessionTracker.getInstance();
		int before = tracker.sessions.size();
		// The Application is passed where an Activity is expected; neither call may add a session.
		tracker.onActivityResume(app);
		tracker.onActivityPause(app);
		assertEquals(before, tracker.sessions.size());
	}
}
