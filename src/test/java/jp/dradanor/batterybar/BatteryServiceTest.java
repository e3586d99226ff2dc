/*
 * Robolectric tests for BatteryService and the icon lookup in GetIcon. Each test saves bar
 * settings, starts the service through Receiver as the repeating alarm would, and sends sticky
 * ACTION_BATTERY_CHANGED broadcasts. It then reads back the notification posted under the
 * R.string.app_name id. The last test calls GetIcon.getResources directly with status, theme radio
 * id, alpha and level.
 */
package jp.dradanor.batterybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager notifications =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Built once from the first start request, then reused, so later start() calls reach the same
	 * service instance and its state.
	 */
	private ServiceController<BatteryService> service;

	/** Starts the service the way each alarm's broadcast to Receiver does. */
	private void start() {
		// Receiver turns the alarm action into a start request, which getNextStartedService picks
		// up below.
		new Receiver().onReceive(app, new Intent(Receiver.ACTION_BATTERY_ALARM));
		if (service == null) {
			service = Robolectric.buildService(BatteryService.class, shadowOf(app).getNextStartedService()).create();
		}
		// The start id is always 1; the flags value is 0.
		service.startCommand(0, 1);
	}

	private Notification battery(int status, int level) {
		// Temperature is in tenths of a degree and voltage in millivolts: 300 gives 30.0°C (86.0°F
		// as 30 × 9 / 5 + 32), and 4200 gives 4.2V.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", status).putExtra("level", level)
				.putExtra("temperature", 300).putExtra("voltage", 4200));
		// Idling runs the service's broadcast receiver on the main thread before the notification
		// is read; null comes back when nothing was posted.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(notifications).getNotification(R.string.app_name);
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void postsLevelStateTemperatureAndVoltage() {
		prefs.edit().putBoolean(Main.ENABLE, true).commit();
		start();
		Notification notification = battery(BatteryManager.BATTERY_STATUS_CHARGING, 57);
		assertEquals(R.drawable.c57, notification.icon);
		// The expected icon level is one above the battery level: 57 gives 58.
		assertEquals(58, notification.iconLevel);
		assertEquals("57%  Charging  30.0°C  4.2V", title(notification));
		assertEquals(app.getString(R.string.app_name),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Main.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void settingsChangeUnitTapAndArea() {
		prefs.edit().putBoolean(Main.ENABLE, true).putInt(Main.BAR_TMP, R.id.radio_fahrenheit)
				.putString(Main.PKG, Main.BATTERY_USE_VIEW).putString(Main.NAME, app.getString(R.string.bar_message))
				.putInt(Main.COLOR, R.id.radio_languages4).putInt(Main.ALPHA, 1).putInt(Main.BAR_AREA, 1).commit();
		start();
		Notification notification = battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20);
		assertEquals(R.drawable.mba20, notification.icon);
		assertEquals("20%  Not charging  86.0°F  4.2V", title(notification));
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
				shadowOf(notification.contentIntent).getSavedIntent().getAction());
		// With BAR_AREA 1 the flags are exactly FLAG_NO_CLEAR, with no ongoing flag as in the
		// default area.
		assertEquals(Notification.FLAG_NO_CLEAR, notification.flags);

		prefs.edit().putString(Main.NAME, app.getString(R.string.bar_none)).commit();
		start();
		notification = battery(BatteryManager.BATTERY_STATUS_FULL, 100);
		assertEquals("100%  Full  86.0°F  4.2V", title(notification));
		// Choosing bar_none leaves a tap intent that equals an empty Intent, so a tap opens
		// nothing.
		assertTrue(new Intent().filterEquals(shadowOf(notification.contentIntent).getSavedIntent()));
	}

	@Test
	public void nothingIsPostedWhileTheBarIsOff() {
		start();
		assertNull(battery(BatteryManager.BATTERY_STATUS_CHARGING, 57));
	}

	@Test
	public void fullChargeOpensTheAlarmOncePerCharge() {
		prefs.edit().putBoolean(Main.ENABLE, true).putBoolean(Main.MAX_RING, true).commit();
		start();
		// A full status seen first after start opens no alarm; only the change from charging back
		// to full does.
		battery(BatteryManager.BATTERY_STATUS_FULL, 100);
		assertNull(shadowOf(app).getNextStartedActivity());
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 99);
		battery(BatteryManager.BATTERY_STATUS_FULL, 100);
		assertEquals(AlarmActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Showing the alarm stores false under "POPUP", and a further full report with no charging
		// in between opens nothing.
		assertFalse(prefs.getBoolean("POPUP", true));
		battery(BatteryManager.BATTERY_STATUS_FULL, 100);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void iconFollowsThemeStateAlphaAndLevel() {
		int charging = BatteryManager.BATTERY_STATUS_CHARGING;
		int full = BatteryManager.BATTERY_STATUS_FULL;
		// Each theme has its own icon sets: theme 1 is c for charging and a for full with alpha;
		// theme 2 is cb and b; theme 3 is m and ma; theme 4 is mb.
		assertEquals(R.drawable.c0, GetIcon.getResources(charging, R.id.radio_languages1, 0, 0));
		assertEquals(R.drawable.a100, GetIcon.getResources(full, R.id.radio_languages1, 1, 100));
		assertEquals(R.drawable.cb42, GetIcon.getResources(charging, R.id.radio_languages2, 0, 42));
		assertEquals(R.drawable.b42, GetIcon.getResources(full, R.id.radio_languages2, 0, 42));
		assertEquals(R.drawable.m42, GetIcon.getResources(charging, R.id.radio_languages3, 0, 42));
		assertEquals(R.drawable.ma42, GetIcon.getResources(full, R.id.radio_languages3, 1, 42));
		assertEquals(R.drawable.mb42, GetIcon.getResources(charging, R.id.radio_languages4, 0, 42));
		// Levels outside 0 to 100, such as 101 or -1, give 0 instead of a drawable id.
		assertEquals(0, GetIcon.getResources(charging, R.id.radio_languages1, 0, 101));
		assertEquals(0, GetIcon.getResources(charging, R.id.radio_languages4, 1, -1));
	}
}
