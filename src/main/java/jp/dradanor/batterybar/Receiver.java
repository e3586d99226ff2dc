/*
 * On boot, when the enabled preference is set, schedules a wake-up alarm that repeats every 60
 * seconds from now and sends ACTION_BATTERY_ALARM back to this receiver. Each such broadcast
 * starts BatteryService, so the service receives a start request every minute.
 */
package jp.dradanor.batterybar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Receiver extends BroadcastReceiver
{
	public static final String ACTION_BATTERY_ALARM = "jp.dradanor.BATTERY_ALARM";
	/**
	 * Preference key shared with BatteryService, which ignores battery broadcasts while it is
	 * false.
	 */
	public static final String ENABLE = "enabled";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String onReceiveAction = intent.getAction();
		if(onReceiveAction.equals(Intent.ACTION_BOOT_COMPLETED)){
			// SharedPreference読込.
	    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    	boolean enabled = sharedPreferences.getBoolean(ENABLE, false);
			if(enabled == true){
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent intentNew = new Intent(context, Receiver.class);
				// Type and action are part of the intent's identity, so with FLAG_UPDATE_CURRENT
				// each boot reuses the same PendingIntent and setRepeating replaces the earlier
				// schedule.
				intentNew.setType(String.valueOf(R.string.app_name));
				intentNew.setAction(ACTION_BATTERY_ALARM);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentNew, PendingIntent.FLAG_UPDATE_CURRENT);
				long firstTimer = System.currentTimeMillis();
				// 毎分起動(60秒間隔で繰り返し).
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTimer, 60000, pendingIntent);
			}
		} else if (onReceiveAction.equals(ACTION_BATTERY_ALARM)) {
			Intent intentNew = new Intent(context, BatteryService.class);
			context.startService(intentNew);
		}
	}
}
