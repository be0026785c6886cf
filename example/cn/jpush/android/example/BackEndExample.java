/*
 * Drives the push library end to end in one Robolectric test and prints what each step produced.
 * It starts a local HTTP server for the icon download and report uploads, fakes Wi-Fi scan results
 * and a GSM cell, and starts PushService against a local push server. It then sends handler
 * messages, runs page sessions, builds notifications, opens PushActivity dialogs and clicks an
 * item in the message list. The steps share the web server's request log, the application context
 * and PushService's static fields, so their order matters. Three helpers walk view trees
 * depth-first for the screen steps.
 */
package cn.jpush.android.example;

import android.app.Application;
import android.content.Intent;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import cn.jpush.android.PushConstants;
import cn.jpush.android.api.LifecycleRegistrar;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.api.PageSessionTracker;
import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.api.TagAliasBean;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.ui.ListViewActivity;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.PreferenceStore;
import standin.PushServerStandIn;

// The library driven as an app would, under Robolectric's runner: prints what each job did
@RunWith(RobolectricTestRunner.class)
public class BackEndExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// a web server on this machine: it serves the message icon and takes the report uploads (JsonCache's base URL)
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		// Filling the image gives ImageIO pixels to encode; the PNG bytes in png are what every
		// .png request gets back.
		image.getGraphics().fillRect(0, 0, 16, 16);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The server's handler threads append to this list while the test thread prints it, hence
		// the synchronized wrapper.
		List<String> webRequests = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system pick a free port, read back into webUrl; a backlog of 0 means the
		// system default.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			webRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// Only paths ending in .png get the icon bytes; every other request, such as a report
			// upload, gets an empty body.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : new byte[0];
			// A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
			// body of unknown length.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		String webUrl = "http://127.0.0.1:" + web.getAddress().getPort();
		// The base URL is set before the service starts, so any report upload from the scans goes
		// to this server.
		JsonCache.setBaseUrl(webUrl + "/report");

		// the device: Wi-Fi on with two scan results, and a GSM cell
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// Two networks: a WPA2 one at 2412 MHz and -50 dBm, and an open one at 5180 MHz and -70
		// dBm.
		Shadows.shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -50, 2412),
				ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "", -70, 5180)));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4100, 22001);
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

		// the push server stand-in on this machine; the service's host and port settings point at it
		PushServerStandIn server = new PushServerStandIn();
		// The port is set before the service is built so that the connection thread started by
		// startCommand connects to the local server.
		ServiceInterface.primaryPort = server.getPort();
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		PushService service = controller.get();
		// message 1002 runs a scan while the connection thread lives
		service.handler.handleMessage(Message.obtain(service.handler, 1002));
		System.out.println("push service: ready=" + PushConstants.ready + " startTime=" + PushService.startTime
				+ " appKey='" + AppUtil.getAppKeyFromMetadata(app) + "'");
		// Polls up to 100 times 100 ms, about 10 seconds, for a non-zero sessionId, then waits 500
		// ms more so the server can log its actions.
		for (int i = 0; i < 100 && PushService.sessionId == 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		System.out.println("push service: registered session " + PushService.sessionId + ", server received actions "
				+ server.received + ", state " + PushService.connectionState
				+ " (the login stops: the digest algorithm name in reportPushStatus is hidden)");
		// The bean is stored under sequence 7, the same number that message 1006 carries as its
		// obj; the callback prints whatever code arrives.
		ServiceInterface.addTagAliasBean(7, new TagAliasBean("alias", new HashSet<>(Arrays.asList("a", "b")),
				(code, alias, tags) -> System.out.println("tag/alias callback: code=" + code + " alias=" + alias
						+ " tags=" + tags)));
		service.handler.handleMessage(Message.obtain(service.handler, 1006, 7));
		// the harmless case: a scan with Wi-Fi off (the service started again, so that a connection thread lives)
		wifi.setWifiEnabled(false);
		// reconnectTask starts a new PushConnectionThread only when the previous one is no longer
		// alive.
		controller.startCommand(0, 2);
		service.handler.handleMessage(Message.obtain(service.handler, 1002));
		Thread.sleep(500);
		System.out.println("report: " + wifi.getScanResults().size() + " Wi-Fi results and cell " + cell
				+ " on the device, two scans (Wi-Fi on, then off); the web server received " + webRequests
				+ ", cache file " + JsonCache.readFile(app, "") + " (the scanner's permission names are hidden, so it"
				+ " read nothing; JsonCache sizes each report with a hidden charset name, so none is uploaded, and its"
				+ " file name is hidden)");
		// After message 1001, connectionState is printed; 0 means stopped and 1 means logged in.
		service.handler.handleMessage(Message.obtain(service.handler, 1001));
		System.out.println("push service: after stop, state " + PushService.connectionState);
		server.close();

		LifecycleRegistrar.registerLifecycle(app);
		try {
			// setup runs create, start and resume, so the registered callbacks pass the resume to
			// PageSessionTracker; a SecurityException from there is caught and printed.
			Robolectric.buildActivity(android.app.Activity.class).setup();
		} catch (SecurityException e) {
			System.out.println("session: activity resume refused by the caller check (hidden method name): " + e);
		}
		PageSessionTracker tracker = PageSessionTracker.getInstance();
		tracker.startPage(app, "home");
		// Waiting more than a second gives the page a non-zero duration, since SessionRecord
		// counts whole seconds; the later 500 ms lets the save finish.
		Thread.sleep(1100);
		tracker.endPage(app, "home");
		Thread.sleep(500);
		System.out.println("session: stored end time=" + PreferenceStore.getInstance().getLong(app, "", -1L)
				+ " report file=" + JsonCache.readFile(app, ""));

		// notifications: two messages, the second with an empty title (the harmless mistake), then one cancelled
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CustomPushMessage first = null;
		for (String title : new String[] { "First", "" }) {
			CustomPushMessage note = new CustomPushMessage();
			// The message ids become "nFirst" and "n".
			note.messageId = "n" + title;
			note.title = title;
			note.content = "Pushed " + title;
			if (first == null) {
				first = note;
				// Only the first message gets an icon URL, and it ends in .png, so the web server
				// answers with the image bytes.
				note.iconUrl = webUrl + "/icon.png";
			}
			Notification built = NotificationHelper.buildNotification(app, 1, AppUtil.createOpenIntent(app, note, true),
					note, false, false);
			System.out.println("notification: built ticker='" + built.tickerText + "' defaults=" + built.defaults);
			try {
				NotificationHelper.showNotification(app, note, false, false);
			} catch (RuntimeException e) {
				System.out.println("notification: show stops, the NotificationManager is looked up by a hidden name: " + e);
			}
		}
		try {
			NotificationHelper.cancelNotification(app, 1);
		} catch (RuntimeException e) {
			System.out.println("notification: cancel stops the same way: " + e);
		}
		// Polls up to 50 times 100 ms for the download to set iconPath, then waits 200 ms for the
		// file to be written.
		for (int i = 0; i < 50 && first.iconPath == null; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		System.out.println("notification: icon fetched from the web server " + webRequests + " to " + first.iconPath
				+ " (" + new File(first.iconPath).length() + " bytes)");
		try {
			// Idling the main looper runs the tasks queued on it, including the posting of the
			// notification once its icon is stored.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			System.out.println("notification: posting it after its icon stops the same way: " + e);
		}
		System.out.println("notification: the manager holds " + Shadows.shadowOf(manager).getAllNotifications());
		// The web server stops only after the icon has been fetched.
		web.stop(0);

		// the tracker stays registered: switched off, it leaves the next activities alone
		tracker.setEnabled(false);
		CustomPushMessage msg = new CustomPushMessage();
		msg.messageId = "42";
		msg.title = "Hello";
		msg.content = "A pushed page";
		// With an empty showUrl, isRichMessage is false.
		msg.showUrl = "";
		PushActivity screen = Robolectric.buildActivity(PushActivity.class,
				AppUtil.buildPushIntent(app, msg, false)).setup().get();
		System.out.println("screen: message " + msg.messageId + " with an empty URL open, finishing="
				+ screen.isFinishing());
		for (String button : new String[] { "confirm", "dismiss" }) {
			// A non-empty showUrl makes the message rich, so PushActivity shows its page in a
			// dialog.
			msg.showUrl = "file:///android_asset/page.html";
			screen = Robolectric.buildActivity(PushActivity.class, AppUtil.buildPushIntent(app, msg, false)).setup().get();
			// Each new PushActivity's dialog becomes the latest one, so this is the dialog of the
			// screen just built.
			Dialog dialog = ShadowDialog.getLatestDialog();
			View page = dialog.getWindow().getDecorView();
			if (button.equals("confirm")) {
				System.out.println("screen: page message, its dialog's view tree");
				print(page, "  ");
				visibleButton(page).performClick();
			} else {
				try {
					// Cancelling queues callbacks on the main looper, and idle runs them; a
					// RuntimeException from either is caught and printed.
					dialog.cancel();
					Shadows.shadowOf(Looper.getMainLooper()).idle();
				} catch (RuntimeException e) {
					System.out.println("screen: dismiss stops at the NotificationManager's hidden name: " + e);
				}
			}
			System.out.println("screen: " + button + " done, dialog showing=" + dialog.isShowing() + " finishing="
					+ screen.isFinishing());
		}

		// Two list entries with ids 1 and 2, each wrapping a plain message with an empty showUrl.
		ArrayList<RichPushEntity> items = new ArrayList<>();
		for (String id : new String[] { "1", "2" }) {
			CustomPushMessage page = new CustomPushMessage();
			page.messageId = id;
			page.title = "Message " + id;
			page.content = "Body " + id;
			page.showUrl = "";
			RichPushEntity item = new RichPushEntity();
			item.messageId = id;
			item.richContent = page;
			items.add(item);
		}
		ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(app, ListViewActivity.class).putExtra(ListViewActivity.EXTRA_MESSAGES, items)).setup().get();
		ListView listView = (ListView) find(list.getWindow().getDecorView(), ListView.class);
		// Position 1 is the second entry, "Message 2".
		Shadows.shadowOf(listView).performItemClick(1);
		System.out.println("list: view tree");
		print(list.getWindow().getDecorView(), "  ");
		// The next started activity is the intent that the item click launched.
		System.out.println("list: clicked item 2, started " + Shadows.shadowOf(list).getNextStartedActivity());
	}

	/**
	 * Depth-first pre-order search for the first Button whose own visibility flag is VISIBLE,
	 * without checking its parents; null when there is none.
	 */
	private static Button visibleButton(View view) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE)
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = visibleButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Same pre-order walk, matching by isInstance so that subclasses of the type count; returns
	 * the first match or null.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * One line per view, two more spaces per level of depth; TextViews, Buttons included, also
	 * show their text in quotes.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName()
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
