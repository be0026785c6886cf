package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.util.AppUtil;

/**
 * Receives what NotificationHelper sends when a notification is tapped: a message
 * (PushEntity) is opened through AppUtil.createOpenIntent; a custom notification
 * (its fields as extras) opens the app with those extras.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		PushEntity msg = null;
		if (extras != null) {
			for (String key : extras.keySet()) {
				if (extras.get(key) instanceof PushEntity) {
					msg = (PushEntity) extras.get(key);
				}
			}
		}
		Intent open;
		if (msg != null) {
			open = AppUtil.createOpenIntent(context, msg, false);
		} else {
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (open == null) {
				return;
			}
			if (extras != null) {
				open.putExtras(extras);
			}
		}
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);
	}
}
