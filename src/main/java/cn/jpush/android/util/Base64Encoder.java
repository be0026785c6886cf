package cn.jpush.android.util;

import android.util.Base64;

public final class Base64Encoder {

	// flags as android.util.Base64's (NO_WRAP, URL_SAFE, ...)
	public static String encode(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}
}
