package cn.jpush.android.util;

public final class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// Also empty when it holds only white space
	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}
}
