package cn.jpush.android;

import android.content.Context;

// The library's shared state: set when the push service starts and read across the packages
public final class PushConstants {
	// the library is initialised (the push service has started)
	public static boolean ready = false;

	public static Context appContext;

	public static Context applicationContext;

	public static Context context;

	// cell and Wi-Fi reports are sent
	public static boolean reportEnabled = true;

	// the flag sent with the login packet
	public static String loginFlag = "";

	// log in anew even when a session was cached
	public static boolean ignoreCachedSession = false;

	// the last connection went on with the cached session
	public static boolean cachedSessionUsed = false;

	private PushConstants() {
	}
}
