/*
 * Robolectric tests for Receiver's handling of boot. A boot broadcast sets the one-minute
 * repeating alarm only while the bar is enabled in preferences. Sending that alarm's PendingIntent
 * starts BatteryService.
 */
package jp.dradanor.batterybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Saves the bar setting, then delivers the boot broadcast on the main looper before returning
	 * the alarm shadow for inspection.
	 */
	private ShadowAlarmManager bootWithBar(boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Main.ENABLE, enabled).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void bootSetsTheAlarmThatStartsTheService() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = bootWithBar(true).getScheduledAlarms().get(0);
		assertEquals(60000, alarm.interval);
		// Firing the alarm's PendingIntent by hand stands for the minute passing, so its broadcast
		// should start the service.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BatteryService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootSetsNoAlarmWhileTheBarIsOff() {
		assertTrue(bootWithBar(false).getScheduledAlarms().isEmpty());
	}
}
