/*
 * Reads and writes longs and strings in the private preferences file push_store; the single
 * instance holds no state, so each call looks the file up again through the given Context.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

// The library's own preferences file, one instance for the process
public final class PreferenceStore {
	public static final String PREFS_NAME = "push_store";

	private static final PreferenceStore instance = new PreferenceStore();

	public static PreferenceStore getInstance() {
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public void putLong(Context context, String key, long value) {
		// commit() writes synchronously, so a read right after it sees the new value.
		prefs(context).edit().putLong(key, value).commit();
	}

	public String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}
}
