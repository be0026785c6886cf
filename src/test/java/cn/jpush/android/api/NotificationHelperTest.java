/*
 * Robolectric tests of NotificationHelper and NetworkUtil: the built notification's ticker and
 * alert defaults, including muting inside the silent period; an icon fetched from a local HTTP
 * server before the notification is posted, with a failed fetch still posting it; and a GET to a
 * closed port that gives up within a bounded time. Notifications are built with AppUtil's open
 * intent, and the silent hours go straight into PreferenceUtil's file.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.NetworkUtil;
import cn.jpush.android.util.PreferenceUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds notification id 1 with the intent that opens the message in PushActivity as a new
	 * task.
	 */
	private Notification build(CustomPushMessage msg) {
		Intent open = AppUtil.createOpenIntent(app, msg, true);
		return NotificationHelper.buildNotification(app, 1, open, msg, false, false);
	}

	@Test
	public void notificationTakesTheMessageAndItsAlertAndTheSilentPeriodMutesTheDefaultAlert() {
		CustomPushMessage msg = new CustomPushMessage();
		msg.messageId = "1";
		msg.title = "Hello";
		msg.content = "A pushed message";
		msg.alertMode = 1;
		Notification notification = build(msg);
		assertEquals("A pushed message", notification.tickerText);
		// alertMode 1 alone yields the default sound only.
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		msg.useDefaultAlert = true;
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, build(msg).defaults);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		app.getSharedPreferences(PreferenceUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(AppUtil.SILENCE_START_HOUR, hour).putInt(AppUtil.SILENCE_END_HOUR, (hour + 1) % 24).commit();
		assertEquals(0, build(msg).defaults);
	}

	@Test
	public void iconIsFetchedBeforeTheNotificationIsPostedAndAFailedFetchStillPostsIt() throws Exception {
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/icon.png");
			// Only /icon.png gets 200 with three bytes; any other path gets 404 with length -1,
			// meaning no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? 3 : -1);
			exchange.getResponseBody().write(found ? new byte[] { 1, 2, 3 } : new byte[0]);
			exchange.close();
		});
		web.start();
		try {
			String url = "http://127.0.0.1:" + web.getAddress().getPort();
			ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
			CustomPushMessage missing = withIcon(url + "/missing.png");
			NotificationHelper.showNotification(app, missing, false, false);
			// Polls up to 100 times 50 ms, five seconds in all, for a task to be queued on the
			// main looper.
			for (int i = 0; i < 100 && main.isIdle(); i++)
				Thread.sleep(50);
			// the notification waits on the main looper to be posted, without an icon
			assertFalse(main.isIdle());
			assertNull(missing.iconPath);

			CustomPushMessage found = withIcon(url + "/icon.png");
			NotificationHelper.showNotification(app, found, false, false);
			// Waits up to five seconds for the message to get an icon path; that file must then
			// hold the server's three bytes.
			for (int i = 0; i < 100 && found.iconPath == null; i++)
				Thread.sleep(50);
			assertEquals(3, new File(found.iconPath).length());
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void aGetToAServerThatIsGoneEndsAfterItsTries() throws Exception {
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Closing the socket right after binding leaves a port on this machine with no listener,
		// so connections to it are refused.
		gone.close();
		String url = "http://127.0.0.1:" + gone.getLocalPort() + "/";
		String[] result = new String[1];
		Thread get = new Thread(() -> result[0] = NetworkUtil.httpGet(url, 1, 200L));
		get.start();
		// The 20 s join bounds the test; a thread still alive after it fails the assertion below.
		get.join(20000);
		assertFalse(get.isAlive());
		assertTrue(NetworkUtil.isErrorResult(result[0]));
	}

	private static CustomPushMessage withIcon(String iconUrl) {
		CustomPushMessage msg = new CustomPushMessage();
		msg.messageId = "2";
		msg.content = "With an icon";
		msg.iconUrl = iconUrl;
		return msg;
	}
}
