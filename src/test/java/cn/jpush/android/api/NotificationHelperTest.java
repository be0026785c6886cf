package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.PreferenceUtil;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Notification build(CustomPushMessage msg) {
		Intent open = AppUtil.createOpenIntent(app, msg, true);
		return NotificationHelper.buildNotification(app, 1, open, msg, false, false);
	}

	@Test
	public void notificationTakesTheMessageAndItsAlertAndTheSilentPeriodMutesTheDefaultAlert() {
		CustomPushMessage msg = new CustomPushMessage();
		msg.messageId = "1";
		msg.title = "Hello";
		msg.content = "A pushed message";
		msg.alertMode = 1;
		Notification notification = build(msg);
		assertEquals("A pushed message", notification.tickerText);
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		msg.useDefaultAlert = true;
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, build(msg).defaults);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		app.getSharedPreferences(PreferenceUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(AppUtil.SILENCE_START_HOUR, hour).putInt(AppUtil.SILENCE_END_HOUR, (hour + 1) % 24).commit();
		assertEquals(0, build(msg).defaults);
	}
}
