package cn.jpush.android.example;

import android.app.Application;
import android.content.Intent;

import android.os.Message;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.PushConstants;
import cn.jpush.android.api.LifecycleRegistrar;
import cn.jpush.android.api.PageSessionTracker;
import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.api.TagAliasBean;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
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

		// the push server stand-in on this machine; the service's host and port settings point at it
		PushServerStandIn server = new PushServerStandIn();
		ServiceInterface.primaryPort = server.getPort();
		PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
		System.out.println("push service: ready=" + PushConstants.ready + " startTime=" + PushService.startTime
				+ " appKey='" + AppUtil.getAppKeyFromMetadata(app) + "'");
		for (int i = 0; i < 100 && PushService.sessionId == 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		System.out.println("push service: registered session " + PushService.sessionId + ", server received actions "
				+ server.received + ", state " + PushService.connectionState
				+ " (the login stops: the digest algorithm name in reportPushStatus is hidden)");
		ServiceInterface.addTagAliasBean(7, new TagAliasBean("alias", new HashSet<>(Arrays.asList("a", "b")),
				(code, alias, tags) -> System.out.println("tag/alias callback: code=" + code + " alias=" + alias
						+ " tags=" + tags)));
		service.handler.handleMessage(Message.obtain(service.handler, 1006, 7));
		service.handler.handleMessage(Message.obtain(service.handler, 1001));
		System.out.println("push service: after stop, state " + PushService.connectionState);
		server.close();

		LifecycleRegistrar.registerLifecycle(app);
		try {
			Robolectric.buildActivity(android.app.Activity.class).setup();
		} catch (SecurityException e) {
			System.out.println("session: activity resume refused by the caller check (hidden method name): " + e);
		}
		PageSessionTracker tracker = PageSessionTracker.getInstance();
		tracker.startPage(app, "home");
		Thread.sleep(1100);
		tracker.endPage(app, "home");
		Thread.sleep(500);
		System.out.println("session: stored end time=" + PreferenceStore.getInstance().getLong(app, "", -1L)
				+ " report file=" + JsonCache.readFile(app, ""));

		// the tracker stays registered: switched off, it leaves the next activities alone
		tracker.setEnabled(false);
		CustomPushMessage msg = new CustomPushMessage();
		msg.messageId = "42";
		msg.title = "Hello";
		msg.content = "A pushed page";
		msg.showUrl = "";
		PushActivity screen = Robolectric.buildActivity(PushActivity.class,
				AppUtil.buildPushIntent(app, msg, false)).setup().get();
		System.out.println("screen: message " + msg.messageId + " open, finishing=" + screen.isFinishing());
	}
}
