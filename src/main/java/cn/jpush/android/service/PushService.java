package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.PushConstants;
import cn.jpush.android.api.TagAliasBean;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// The push connection service: it keeps the connection to the push server in PushConnectionThread and runs
// ServiceHandler's messages
public class PushService extends Service {
	// logging is on; messages at or above logLevel's priority are logged
	public static boolean loggingEnabled = true;
	public static int logLevel = android.util.Log.INFO;

	// the server's time from the login reply and the local time it was read, in seconds; the reports add the
	// time passed since
	public static long serverTime = 0;
	public static long serverTimeReadAt = 0;

	public static long sessionId = 0;
	// when the service started, in seconds
	public static long startTime = 0;
	public static long serviceThreadId = -1;
	public static boolean scanRunning = false;
	public static boolean pushAllowed = true;

	// the session given by the server at registration, and whether it was read from the session file
	public static String sessionData;
	public static boolean sessionCached = false;
	// which of the resolved server addresses to try first
	public static int hostIndex = 0;
	// when on, the service sends heartbeats itself (messages 1004 on, 1005 off)
	public static boolean lowPowerMode = false;
	// what the last cell/Wi-Fi report held, so that PushReportTask skips a duplicate
	public static String lastReportedCells;
	public static String lastReportedLocation;
	public static String lastReportedWifi;
	// the last state given to notifyStateChanged: 1 logged in, 0 stopped
	public static int connectionState = 0;

	private static final String SESSION_FILE = "push_session";
	private static final long RECONNECT_DELAY_MS = 10000L;
	private static final long DEFAULT_HEARTBEAT_MS = 290000L;

	long connectionHandle;
	PushConnectionThread workerThread;
	final byte[] recvBuffer = new byte[8192];
	boolean lookupDone;
	InetAddress resolvedAddress;
	InetAddress[] resolvedAddresses;
	public ServiceHandler handler;
	private long heartbeatInterval = DEFAULT_HEARTBEAT_MS;
	private volatile boolean stopping;
	private final Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			if (stopping)
				return;
			if (workerThread != null && workerThread.isAlive()) {
				handler.postDelayed(this, 1000L);
				return;
			}
			workerThread = new PushConnectionThread(PushService.this);
			workerThread.start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		PushConstants.applicationContext = getApplicationContext();
		PushConstants.appContext = getApplicationContext();
		PushConstants.context = getApplicationContext();
		startTime = System.currentTimeMillis() / 1000L;
		serviceThreadId = Thread.currentThread().getId();
		handler = new ServiceHandler(this);
		PushConstants.ready = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopping = false;
		reconnectTask.run();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopConnection();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// A cached session is not used when the app asked for a new one
	static void prepareConnection() {
		if (PushConstants.ignoreCachedSession)
			sessionCached = false;
	}

	static boolean loadSessionFromFile(Context context) {
		File file = new File(context.getFilesDir(), SESSION_FILE);
		if (!file.exists())
			return false;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			int length = in.read(bytes);
			String[] parts = new String(bytes, 0, Math.max(length, 0), StandardCharsets.UTF_8).split("\n", 2);
			if (parts.length < 2)
				return false;
			sessionId = Long.parseLong(parts[0]);
			sessionData = parts[1];
			return true;
		} catch (IOException | NumberFormatException e) {
			return false;
		}
	}

	// The server the stats of a login are kept under
	static String getStatsTag() {
		return ServiceInterface.primaryHost + ":" + ServiceInterface.primaryPort;
	}

	// The first length bytes of a packet, in hex
	static String packetToString(byte[] packet, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < Math.min(length, packet.length); i++)
			text.append(String.format("%02x ", packet[i]));
		return text.toString().trim();
	}

	// Resolves the primary server's addresses, unless they are known and force is false
	void requestServerList(boolean force) {
		if (force || !lookupDone)
			new DnsResolveTask(this, ServiceInterface.primaryHost, 0).doInBackground();
	}

	// Connects to the resolved addresses from hostIndex on, then to the secondary server; 0 once connected
	int connectToHosts() {
		if (resolvedAddresses != null) {
			for (; hostIndex < resolvedAddresses.length; hostIndex++) {
				if (PushProtocol.Connect(connectionHandle, resolvedAddresses[hostIndex].getHostAddress(),
						ServiceInterface.primaryPort) == 0)
					return 0;
				connectionHandle = PushProtocol.Close(connectionHandle);
				connectionHandle = PushProtocol.InitConn();
			}
		}
		return PushProtocol.Connect(connectionHandle, ServiceInterface.secondaryHost, ServiceInterface.secondaryPort);
	}

	// Registers with the server for a new session and keeps it in the session file
	void registerSession() {
		long id = PushProtocol.Register(connectionHandle, recvBuffer, AppUtil.getAppKey(this),
				AppUtil.getDeviceUniqueId(this));
		if (id <= 0)
			return;
		sessionId = id;
		sessionData = new String(recvBuffer, 20, AppUtil.readBodyLength(recvBuffer) - 20, StandardCharsets.UTF_8);
		sessionCached = true;
		try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), SESSION_FILE))) {
			out.write((sessionId + "\n" + sessionData).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.w();
		}
	}

	// A packet from the server in recvBuffer: a tag/alias answer goes to its callback, a message to the app
	void handleServerPacket(int length) {
		int action = AppUtil.readActionId(recvBuffer);
		if (action == PushProtocol.TAG_ALIAS) {
			int sequence = ((recvBuffer[6] & 0xFF) << 24) | ((recvBuffer[7] & 0xFF) << 16)
					| ((recvBuffer[8] & 0xFF) << 8) | (recvBuffer[9] & 0xFF);
			TagAliasBean bean = ServiceInterface.getTagAliasBean(sequence);
			ServiceInterface.removeTagAliasBean(sequence);
			if (bean != null && bean.callback != null)
				bean.callback.gotResult(((recvBuffer[20] & 0xFF) << 8) | (recvBuffer[21] & 0xFF), bean.alias,
						bean.tags);
		} else if (action == PushProtocol.MESSAGE) {
			AppUtil.handleResult(this, new String(recvBuffer, 20, length - 20, StandardCharsets.UTF_8));
		}
	}

	// The heartbeat interval the server asks for, in seconds; 0 for the default
	void setHeartbeatInterval(int seconds) {
		heartbeatInterval = seconds > 0 ? seconds * 1000L : DEFAULT_HEARTBEAT_MS;
	}

	void scheduleHeartbeat() {
		handler.removeMessages(1004);
		handler.sendEmptyMessageDelayed(1004, heartbeatInterval);
	}

	// Messages 1004 and 1005: a heartbeat now and every interval after, or none
	void setHeartbeat(boolean on) {
		lowPowerMode = on;
		handler.removeMessages(1004);
		if (on) {
			if (connectionHandle != 0)
				PushProtocol.Heartbeat(connectionHandle);
			scheduleHeartbeat();
		}
	}

	// Message 1007 after a delay: the pending requests are sent again
	void scheduleRetry(int delayMillis) {
		handler.sendEmptyMessageDelayed(1007, delayMillis);
	}

	void scheduleReconnect() {
		if (!handler.hasCallbacks(reconnectTask))
			handler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
	}

	// Connects again with a new session
	void scheduleRestart(long delayMillis) {
		sessionCached = false;
		sessionId = 0;
		new File(getFilesDir(), SESSION_FILE).delete();
		handler.removeCallbacks(reconnectTask);
		handler.postDelayed(reconnectTask, delayMillis);
	}

	void reconnectNow() {
		handler.removeCallbacks(reconnectTask);
		handler.post(reconnectTask);
	}

	void stopConnection() {
		stopping = true;
		handler.removeCallbacks(reconnectTask);
		handler.removeMessages(1004);
		if (workerThread != null)
			workerThread.stopped = true;
		if (connectionHandle != 0)
			connectionHandle = PushProtocol.Close(connectionHandle);
	}

	// Message 1002: one cell/Wi-Fi scan and its report, under the scanner's default key
	void startReportTask() {
		new PushReportTask(this, getApplicationContext(), null, false, false).start();
	}

	void notifyStateChanged(int state, String reason) {
		connectionState = state;
		Logger.i("PushService", "connection state " + state + " " + reason);
	}

	// Sends the tag/alias requests still waiting for an answer
	void processPendingCommands() {
		for (Map.Entry<Integer, TagAliasBean> entry : ServiceInterface.tagAliasBeans.entrySet()) {
			TagAliasBean bean = entry.getValue();
			String tags = bean.tags == null ? "" : String.join(",", bean.tags);
			PushProtocol.SendTagAlias(connectionHandle, entry.getKey(), bean.alias, tags);
		}
	}

	// Messages 1007 and 1008: send the pending requests again when connected, else connect first
	void resendPending() {
		if (connectionHandle != 0)
			processPendingCommands();
		else
			reconnectNow();
	}

	boolean isPending(int sequence) {
		return ServiceInterface.getTagAliasBean(sequence) != null;
	}
}
