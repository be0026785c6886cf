/*
 * Returns the permission names that the running app requests in its manifest, read through
 * PackageManager with GET_PERMISSIONS. It returns null when the app's own package cannot be found,
 * and requestedPermissions is itself null when nothing is requested.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageInfoUtil {

	public static String[] getRequestedPermissions(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			return pi.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.releaseLogs();
			return null;
		}
	}
}
