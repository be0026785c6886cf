/*
 * Static helpers the push library shares: permission, network and storage checks, the app key from
 * the manifest meta-data, package and device details for logs and reports, the silent-period test
 * over PreferenceUtil's hours, the intent that opens a message in PushActivity and the broadcast
 * of a page's result, plus packet-header reads and MD5 hex digests. The methods keep no state of
 * their own; they read system services, preferences or the push service's static fields. getAppKey
 * and createOpenIntent pass straight to getAppKeyFromMetadata and buildPushIntent, and md5Latin1
 * and md5Utf8 differ only in how the string becomes bytes.
 */
package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.service.PushService;
import cn.jpush.android.ui.PushActivity;

public final class AppUtil {
	// the application meta-data that holds the app key
	public static final String APP_KEY_META = "APP_KEY";
	// the silent period, hours of the day in PreferenceUtil's settings; -1 when unset
	public static final String SILENCE_START_HOUR = "silence_start_hour";
	public static final String SILENCE_END_HOUR = "silence_end_hour";
	// the broadcast that hands a message page's result to the app
	public static final String ACTION_RESULT = "cn.jpush.android.intent.RESULT";
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_MESSAGE = "message";

	public static boolean hasPermission(Context context, String permission) {
		// Counts a permission held either by the calling process or by this app itself; anything
		// else counts as false.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static int dipToPx(Context context, int dip) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel instead of down:
		// at density 1.5, 3 dip gives 4.5 + 0.5 = 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both report not connected rather
		// than throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getNetworkTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Gives an empty string, not null, when there is no active network.
		return info == null ? "" : info.getTypeName();
	}

	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback four-byte (IPv4) address in interface order; IPv6
			// addresses are passed over, and an empty string comes back when none is found or the
			// lookup throws.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.trimLogs();
		}
		return "";
	}

	public static String getAppKeyFromMetadata(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Null when the manifest has no meta-data block or no APP_KEY entry that holds a
			// string.
			return ai.metaData == null ? null : ai.metaData.getString(APP_KEY_META);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppKey(Context context) {
		return getAppKeyFromMetadata(context);
	}

	// package name and version of the app, as the login log shows it
	public static String getAppInfo(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Package com.example, version name 1.2 and code 12 give "com.example,1.2,12".
			return pi.packageName + "," + pi.versionName + "," + pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info only the package name is returned.
			return context.getPackageName();
		}
	}

	public static String getDeviceInfo() {
		return DeviceIdentity.getDeviceInfo();
	}

	public static String getDeviceUniqueId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// when the push service started, in seconds; 0 before it has
	public static long getServiceStartTime(Context context) {
		return PushService.startTime;
	}

	// the push service's identity: its session id and app key; empty before a login
	public static String getPushServiceInfo(Context context) {
		if (PushService.sessionId == 0) {
			return "";
		}
		// The empty string makes + build text rather than add numbers: session 42 and key abc give
		// "42abc", with no separator between them.
		return PushService.sessionId + "" + getAppKeyFromMetadata(context);
	}

	public static boolean isInSilentPeriod(Context context) {
		int start = PreferenceUtil.getInt(context, SILENCE_START_HOUR, -1);
		int end = PreferenceUtil.getInt(context, SILENCE_END_HOUR, -1);
		// Either hour unset (-1), or both hours equal, means there is no silent period.
		if (start < 0 || end < 0 || start == end) {
			return false;
		}
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// With start < end the period lies inside one day, so 9 to 17 holds hours 9 to 16;
		// otherwise it wraps past midnight, so 22 to 6 holds 22, 23 and 0 to 5, and hour 7 is
		// outside.
		return start < end ? hour >= start && hour < end : hour >= start || hour < end;
	}

	public static boolean isReceiverRegistered(Context context, String className) {
		try {
			// Looks up a receiver declared in this app's manifest under that class name; an
			// undeclared one throws NameNotFoundException and gives false.
			ActivityInfo info = context.getPackageManager()
					.getReceiverInfo(new ComponentName(context, className), 0);
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// the intent that opens a message in the library's own screen
	public static Intent buildPushIntent(Context context, PushEntity msg, boolean newTask) {
		Intent intent = new Intent(context, PushActivity.class);
		// PushActivity finds the message by scanning its extras for a PushEntity, not by this key.
		intent.putExtra(EXTRA_MESSAGE, msg);
		if (newTask) {
			// NEW_TASK lets a caller that is not an activity, such as a service or receiver, start
			// the screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static Intent createOpenIntent(Context context, PushEntity msg, boolean newTask) {
		return buildPushIntent(context, msg, newTask);
	}

	// hands a message page's result to the app
	public static void handleResult(Context context, String result) {
		Intent intent = new Intent(ACTION_RESULT);
		// setPackage keeps the broadcast inside this app, so only its own receivers get the
		// result.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_RESULT, result);
		context.sendBroadcast(intent);
	}

	public static JSONObject buildReportJson(String type, JSONArray items) throws JSONException {
		JSONObject report = new JSONObject();
		report.put("type", type);
		report.put("items", items);
		// The time is in whole seconds, as in the message reports ServiceInterface saves.
		report.put("time", System.currentTimeMillis() / 1000L);
		return report;
	}

	// header of a server packet: length(2), version(1), flag(1), action id (2) ...
	public static int readActionId(byte[] packet) {
		// Bytes 4 and 5 read big-endian as an unsigned 16-bit value: 0x01 and 0x02 give 258; the &
		// 0xFF keeps a byte such as 0x80 from turning negative.
		return ((packet[4] & 0xFF) << 8) + (packet[5] & 0xFF);
	}

	public static int readBodyLength(byte[] packet) {
		// Same reading on bytes 0 and 1; the array must hold at least two bytes here and six for
		// readActionId.
		return ((packet[0] & 0xFF) << 8) + (packet[1] & 0xFF);
	}

	public static String md5Latin1(String s) {
		return md5(s, "ISO-8859-1");
	}

	public static String md5Utf8(String s) {
		return md5(s, "UTF-8");
	}

	private static String md5(String s, String charset) {
		try {
			// An unknown charset or a null string ends in null rather than an exception.
			return md5Bytes(s.getBytes(charset));
		} catch (Exception e) {
			return null;
		}
	}

	public static String md5Bytes(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32
				// characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
