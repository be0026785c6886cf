/*
 * Drives PushService against a PushServerStandIn listening on a loopback port. setUp points
 * ServiceInterface.primaryPort at that server and clears the static session fields before creating
 * the service, so each test starts with no session. The tests cover the worker thread's
 * register-then-login run, the tag/alias timeout message 1006, and the heartbeat and stop messages
 * 1004, 1005 and 1001, which are handed straight to service.handler. tearDown stops the connection
 * before it closes the server.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.TagAliasBean;
import cn.jpush.android.api.TagAliasCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private PushServerStandIn server;
	private ServiceController<PushService> controller;
	private PushService service;

	@Before
	public void setUp() throws Exception {
		server = new PushServerStandIn();
		// The port is static, so it must be set before the service is created and started for the
		// service to reach this test's server.
		ServiceInterface.primaryPort = server.getPort();
		// These statics outlive a single test. Clearing them makes the first test register afresh
		// instead of reusing a session left by another test.
		PushService.sessionId = 0;
		PushService.sessionData = null;
		PushService.sessionCached = false;
		controller = Robolectric.buildService(PushService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		service.stopConnection();
		server.close();
	}

	@Test
	public void serviceConnectsRegistersAndStopsAtTheHiddenDigestName() throws Exception {
		// startCommand starts the worker thread. join waits at most 10 seconds, and the thread
		// having ended shows the run stopped on its own.
		controller.startCommand(0, 1);
		service.workerThread.join(10000);
		assertFalse(service.workerThread.isAlive());
		// registered a session and kept it; the login is never sent: MessageDigest.getInstance("") throws
		assertEquals(Collections.singletonList(1), server.received);
		assertTrue(PushService.sessionId > 0);
		// The session is also written to push_session in the app's files directory. After
		// sessionId is zeroed, loadSessionFromFile must restore a positive id from that file.
		assertTrue(new File(service.getFilesDir(), "push_session").exists());
		// the failed login closes the connection and connects again later
		assertEquals(0, service.connectionHandle);
		// A positive time for the next task on the main looper is taken as the pending reconnect.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		PushService.sessionId = 0;
		assertTrue(PushService.loadSessionFromFile(service));
		assertTrue(PushService.sessionId > 0);
	}

	@Test
	public void tagAliasTimeoutCallsBackOnceAndForgetsTheRequest() {
		List<Object> results = new ArrayList<>();
		// The callback appends the code and alias it receives. The final list holding them once
		// shows that the repeated timeout and the String timeout did not call back.
		ServiceInterface.addTagAliasBean(7, new TagAliasBean("alias", null,
				(code, alias, tags) -> results.addAll(Arrays.asList(code, alias))));
		assertTrue(service.isPending(7));
		// Message 1006 carries the request's sequence number as obj. It is handled twice, then
		// with a String obj, and none of these calls may throw.
		service.handler.handleMessage(Message.obtain(service.handler, 1006, 7));
		service.handler.handleMessage(Message.obtain(service.handler, 1006, 7));
		service.handler.handleMessage(Message.obtain(service.handler, 1006, "not a sequence"));
		assertEquals(Arrays.asList(TagAliasCode.TIMEOUT, "alias"), results);
		assertNull(ServiceInterface.getTagAliasBean(7));
		assertFalse(service.isPending(7));
	}

	@Test
	public void heartbeatMessagesTurnTheTimerOnAndOffAndStopEndsTheConnection() {
		// 1004 turns lowPowerMode on and leaves a 1004 message queued, so the timer repeats. 1005
		// turns it off and removes that queued message.
		service.handler.handleMessage(Message.obtain(service.handler, 1004));
		assertTrue(PushService.lowPowerMode);
		assertTrue(service.handler.hasMessages(1004));
		service.handler.handleMessage(Message.obtain(service.handler, 1005));
		assertFalse(PushService.lowPowerMode);
		assertFalse(service.handler.hasMessages(1004));
		// connectionState is forced to 1 so the stop message 1001 has a connected state to reset.
		// Afterwards both the state and connectionHandle are 0.
		PushService.connectionState = 1;
		service.handler.handleMessage(Message.obtain(service.handler, 1001));
		assertEquals(0, PushService.connectionState);
		assertEquals(0, service.connectionHandle);
	}
}
