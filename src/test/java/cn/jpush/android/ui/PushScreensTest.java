/*
 * Opens the push screens with Robolectric and checks what the user and the page can do.
 * PushActivity shows a message's page in a dialog and closes on its confirm button or on a host
 * call from the page. ListViewActivity lists messages and opens the clicked one, and
 * PushWebViewClient sends links to a started intent. The helpers build messages and walk view
 * trees depth-first to find the first visible Button, the ListView, or a TextView showing given
 * text.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.data.WebContentView;
import cn.jpush.android.webview.bridge.JsChromeClient;
import cn.jpush.android.webview.bridge.JsHostMethods;

@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a message from an id and a page URL; for example, page("1", u) gives title t1 and
	 * content c1.
	 */
	private static CustomPushMessage page(String id, String url) {
		CustomPushMessage msg = new CustomPushMessage();
		msg.messageId = id;
		msg.title = "t" + id;
		msg.content = "c" + id;
		msg.showUrl = url;
		return msg;
	}

	/**
	 * The message travels as the intent extra "message". setup() takes the activity through
	 * create, start and resume before it is returned.
	 */
	private PushActivity open(PushEntity msg) {
		Intent intent = new Intent(app, PushActivity.class).putExtra("message", msg);
		return Robolectric.buildActivity(PushActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search that returns the first Button whose visibility is VISIBLE, or null.
	 * Hidden buttons are skipped and the search goes on to the next child.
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

	@Test
	public void pushActivityShowsThePageAndItsConfirmButtonClosesIt() {
		PushActivity activity = open(page("1", "http://127.0.0.1:1/page.html"));
		assertEquals("1", activity.messageId);
		assertTrue(activity.dialog.isShowing());
		// The confirm button is searched for under activity.webView only, so it must be a visible
		// descendant of that view.
		Button confirm = visibleButton(activity.webView);
		assertNotNull(confirm);
		confirm.performClick();
		assertFalse(activity.dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushActivityWithoutMessageFinishes() {
		// With no "message" extra, the activity is already finishing once setup returns.
		PushActivity activity = Robolectric.buildActivity(PushActivity.class,
		        new Intent(app, PushActivity.class)).setup().get();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listViewActivityOpensTheClickedMessage() {
		// Two entries, a and b, each wrap a page message with the same id. The list goes into the
		// intent as a single Serializable extra under EXTRA_MESSAGES.
		ArrayList<RichPushEntity> items = new ArrayList<RichPushEntity>();
		for (String id : new String[] { "a", "b" }) {
			RichPushEntity entry = new RichPushEntity();
			entry.messageId = id;
			entry.richContent = page(id, "http://127.0.0.1:1/" + id + ".html");
			items.add(entry);
		}
		Intent intent = new Intent(app, ListViewActivity.class)
		        .putExtra(ListViewActivity.EXTRA_MESSAGES, items);
		ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, intent)
		        .setup().get();
		ListView list = findList(activity.getWindow().getDecorView());
		assertEquals(2, list.getAdapter().getCount());
		// a row recycled for the other message shows that message
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(shows(list.getAdapter().getView(1, row, list), "b"));
		// Clicking position 1 must start PushActivity and mark only entry b as read, while entry a
		// stays unread.
		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(items.get(1).unread);
		assertTrue(items.get(0).unread);
	}

	/**
	 * Depth-first search for any TextView, buttons included, whose text equals the given string
	 * exactly. contentEquals compares the CharSequence without converting it to a String.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView)
			return text.contentEquals(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Depth-first search that returns the first ListView under the given view, or null.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aPageCallToTheHostHandsItsResultAndClosesTheMessage() {
		PushActivity activity = open(page("3", "http://127.0.0.1:1/page.html"));
		// A one-element array lets the anonymous receiver record that the prompt result was
		// completed.
		final String[] answer = { "unset" };
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				answer[0] = "done";
			}
		});
		// A prompt whose default value is "host-call" and whose message is JSON naming
		// handleResult with args ["yes"] is accepted (true). It completes the result and closes
		// the message. A prompt with the value "plain" is refused.
		JsChromeClient client = new JsChromeClient("", JsHostMethods.class);
		assertTrue(client.onJsPrompt(new WebView(activity), "http://127.0.0.1:1/page.html",
		        "{\"method\":\"handleResult\",\"args\":[\"yes\"]}", "host-call", result));
		// The effects are checked only after the main looper is idled, so they may be queued there
		// rather than done inside onJsPrompt.
		ShadowLooper.idleMainLooper();
		assertEquals("done", answer[0]);
		assertFalse(activity.dialog.isShowing());
		assertTrue(activity.isFinishing());
		// a prompt that is no host call is left to the page
		assertFalse(client.onJsPrompt(new WebView(activity), "u", "m", "plain", result));
	}

	@Test
	public void linksOfAPageOpenOutsideTheWebView() {
		PushActivity activity = open(page("4", ""));
		WebView view = new WebView(activity);
		CustomPushMessage msg = page("4", "");
		String url = "http://127.0.0.1:1/next.html";
		// Before openExternally is set, the link is still taken away from the web view (true) and
		// opened by an intent whose data is the URL.
		assertTrue(new PushWebViewClient(msg).shouldOverrideUrlLoading(view, url));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse(url), started.getData());
		// Setting openExternally gives the same outcome: the link is overridden and the started
		// intent carries the URL as data with no MIME type.
		msg.openExternally = true;
		assertTrue(new PushWebViewClient(msg).shouldOverrideUrlLoading(view, url));
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse(url), started.getData());
		assertEquals(null, started.getType());
	}
}
