package cn.jpush.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

// Keeps the UDP messages that could not be sent, per message mode, so that they can be sent again later
public final class FailedMessageStore {
	private static final String PREFS = "push_failed_messages";

	public static synchronized void add(Context context, String mode, String content) {
		if (context == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Set<String> contents = new HashSet<>(prefs.getStringSet(mode, new HashSet<String>()));
		contents.add(content);
		prefs.edit().putStringSet(mode, contents).apply();
	}
}
