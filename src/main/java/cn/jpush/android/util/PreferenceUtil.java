/*
 * Static access to the private preferences file push_settings, where the silent-period hours
 * AppUtil reads are kept; ints are read and longs written, each write committed at once.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

// The push settings: counters, the pending notification limit and the silent period
public final class PreferenceUtil {
	public static final String PREFS_NAME = "push_settings";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}
}
