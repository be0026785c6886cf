package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.PushConstants;

// The push connection service: it initialises the library's shared state when it starts
public class PushService extends Service {
	// logging is on; messages at or above maxRetries' priority are logged
	public static boolean pushEnabled = true;
	public static int maxRetries = android.util.Log.INFO;

	// message counters sent with the session reports
	public static long upCount = 0;
	public static long downCount = 0;

	public static long sessionId = 0;
	// when the service started, in seconds
	public static long startTime = 0;
	public static long serviceThreadId = -1;
	public static boolean isPaused = false;
	public static boolean pushAllowed = true;

	@Override
	public void onCreate() {
		super.onCreate();
		PushConstants.applicationContext = getApplicationContext();
		PushConstants.appContext = getApplicationContext();
		PushConstants.context = getApplicationContext();
		startTime = System.currentTimeMillis() / 1000L;
		serviceThreadId = Thread.currentThread().getId();
		PushConstants.ready = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
