/*
 * Static front end over android.util.Log. Each level method writes only when
 * PushService.loggingEnabled is set and isLoggable accepts the level against PushService.logLevel.
 * The message becomes the caller's tag, a separator and the text, all logged under one shared tag.
 * The one-letter methods that take a tag and a message forward to the named level methods, so they
 * pass the same checks.
 */
package cn.jpush.android.util;

import android.util.Log;

import cn.jpush.android.service.PushService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class Logger {

	/**
	 * Index 0 is the shared Android log tag, 1 is the separator between the caller's tag and the
	 * message, and 2 is the pattern for dateFormat. It must be declared before dateFormat because
	 * static fields are initialized in order.
	 */
	private static final String[] STRINGS = decodeStrings("", "", "");

	private static ArrayList<String> buffer = new ArrayList<String>();

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			STRINGS[2]);

	private static boolean logEnabled = false;

	private static boolean logToFile = false;

	// Decodes the obfuscated string table.
	private static String[] decodeStrings(String... encoded) {
		// XORs each character with a key picked by its index modulo 5 and interns the result.
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 26;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * Example: debug("Net", "ok") logs at DEBUG, under the shared tag, the text Net, then the
	 * separator, then ok.
	 */
	final static public void debug(String tag, String msg) {
		if (PushService.loggingEnabled && isLoggable(Log.DEBUG)) {
			Log.d(STRINGS[0], "" + tag + STRINGS[1] + msg);
		}
	}

	final static public void info(String tag, String msg) {
		if (PushService.loggingEnabled && isLoggable(Log.INFO)) {
			Log.i(STRINGS[0], "" + tag + STRINGS[1] + msg);
		}
	}

	final static public void warn(String tag, String msg) {
		if (PushService.loggingEnabled && isLoggable(Log.WARN)) {
			Log.w(STRINGS[0], "" + tag + STRINGS[1] + msg);
		}
	}

	/**
	 * Passes tr on to Log.w, so its stack trace is written after the message.
	 */
	final static public void warnWithThrowable(String tag, String msg,
			Throwable tr) {
		if (PushService.loggingEnabled && isLoggable(Log.WARN)) {
			Log.w(STRINGS[0], "" + tag + STRINGS[1] + msg, tr);
		}
	}

	final static public void error(String tag, String msg) {
		if (PushService.loggingEnabled && isLoggable(Log.ERROR)) {
			Log.e(STRINGS[0], "" + tag + STRINGS[1] + msg);
		}
	}

	final static public void errorWithThrowable(String tag, String msg,
			Throwable tr) {
		if (PushService.loggingEnabled && isLoggable(Log.ERROR)) {
			Log.e(STRINGS[0], "" + tag + STRINGS[1] + msg, tr);
		}
	}

	final static public void verbose(String tag, String msg) {
		if (PushService.loggingEnabled && isLoggable(Log.VERBOSE)) {
			Log.v(STRINGS[0], "" + tag + STRINGS[1] + msg);
		}
	}

	/**
	 * Compares against the Log priority constants, which run from VERBOSE 2 up to ERROR 6.
	 * Example: with logLevel set to Log.INFO (4), debug (3) is dropped while warn (5) and error
	 * (6) pass.
	 */
	private static boolean isLoggable(int priority) {
		return priority >= PushService.logLevel;
	}

	final static public void dumpLogs() {
	}

	final static public void rotateLogs() {
	}

	final static public void syncLogs() {
	}

	final static public void closeLogs() {
	}

	final static public void flushLogs() {
	}

	final static public void clearLogs() {
	}

	/**
	 * Reports logEnabled, a flag separate from PushService.loggingEnabled, which is the one the
	 * level methods check.
	 */
	final static public boolean isEnabled() {
		return logEnabled;
	}

	final static public void trimLogs() {
	}

	final static public void resetLogs() {
	}

	final static public void releaseLogs() {
	}

	final static public void d(String tag, String msg) {
		debug(tag, msg);
	}

	final static public void i(String tag, String msg) {
		info(tag, msg);
	}

	final static public void w(String tag, String msg) {
		warn(tag, msg);
	}

	final static public void e(String tag, String msg) {
		error(tag, msg);
	}

	final static public void v(String tag, String msg) {
		verbose(tag, msg);
	}

	final static public void d() {
	}

	final static public void i() {
	}

	final static public void w() {
	}

	final static public void e() {
	}

	final static public void v() {
	}

	final static public void debug() {
	}

	final static public void info() {
	}

	final static public void warn() {
	}

	final static public void error() {
	}

	final static public void verbose() {
	}

	final static public void log() {
	}

	final static public void errorException() {
	}

	final static public void warnException() {
	}
}
