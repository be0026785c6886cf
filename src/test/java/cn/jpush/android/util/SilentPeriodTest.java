/*
 * Checks AppUtil.isInSilentPeriod against start and end hours stored in the
 * PreferenceUtil.PREFS_NAME preferences. The periods are built around the current hour, including
 * one that wraps past midnight.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SilentPeriodTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * commit() writes at once, so the next isInSilentPeriod call sees the new hours.
	 */
	private void silence(int start, int end) {
		app.getSharedPreferences(PreferenceUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(AppUtil.SILENCE_START_HOUR, start).putInt(AppUtil.SILENCE_END_HOUR, end).commit();
	}

	@Test
	public void silentPeriodCoversItsHoursAcrossMidnight() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// With no hours stored, the app is not in a silent period.
		assertFalse(AppUtil.isInSilentPeriod(app));
		silence(hour, (hour + 1) % 24);
		assertTrue(AppUtil.isInSilentPeriod(app));
		// At 10, the period 11 to 10 is not silent while 10 to 11 is. So the start hour is
		// included and the end hour is not.
		silence((hour + 1) % 24, hour);
		assertFalse(AppUtil.isInSilentPeriod(app));
		// a period that wraps past midnight still holds the hour before its end
		silence((hour + 2) % 24, (hour + 1) % 24);
		assertTrue(AppUtil.isInSilentPeriod(app));
	}
}
