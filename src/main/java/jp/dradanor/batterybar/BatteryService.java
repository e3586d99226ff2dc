/*
 * Keeps one status-bar notification in step with the battery. A BroadcastReceiver registered in
 * onStart rebuilds it on every battery-change broadcast, using settings that onStart copies from
 * preferences into fields. The notification shows an icon chosen by GetIcon and a title with
 * level, status, temperature and voltage. Its text is the chosen app's name, and tapping it opens
 * that app or the power usage screen. It also opens AlarmActivity once per full charge when
 * vibration or ring is enabled, and stops itself on any exception.
 */
package jp.dradanor.batterybar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class BatteryService extends Service
{
	/**
	 * Separators and unit suffixes joined into the notification title.
	 */
	private static final String DISP_PERCENT    = "%  ";
	private static final String TMP_CELSIUS     = "°C  ";
	private static final String TMP_FAHRENHEIT  = "°F  ";
	private static final String DISP_VOLT       = "V";
	private static final String DISP_SPACE      = "  ";
	private static final String MY_PACKAGE      = "jp.dradanor.batterybar";
	/**
	 * Default tap target when no app has been stored under PKG and ACT.
	 */
	private static final String MY_ACTIVITY     = "jp.dradanor.batterybar.Main";
	private static final String POP_UP_CHECK    = "POPUP";
	private static final String LEVEL           = "level";
	private static final String STATUS          = "status";
	private static final String TEMPERATURE     = "temperature";
	private static final String VOLT            = "voltage";

	private int drawable_icon;
	private int theme;
	private int alpha;
	private int bar;
	/**
	 * Holds the id of the chosen temperature radio button, compared against R.id.radio_fahrenheit.
	 */
	private int tmp_unit_val;
	private String tmp_unit_str;
	private String pkg;
	private String act;
	private String app;
	private String status_message;
	private boolean full_vib;
	private boolean full_ring;
	
	/**
	 * Registered without a Handler, so onReceive runs on the main thread, after onStart has
	 * finished loading the fields it reads.
	 */
	private BroadcastReceiver  mBroadcastReceiver  = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try{
					// SharedPreference読込.
					SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			    	// When the shared enabled flag is false, every broadcast is ignored and the
			    	// notification is left as it was.
			    	boolean enabled = mPreferences.getBoolean(Receiver.ENABLE, false);

					if(enabled == true){
				    	// ステータス番号(intent)からステータスメッセージ(status_message)へ変換.
				    	String action = intent.getAction();
				    	// A status outside the four handled cases leaves status_message at its
				    	// previous value, or null before the first match.
				    	int status = intent.getIntExtra(STATUS, 0);
				    	// 温度は0.1度単位で通知される.
				    	float tmp_f = intent.getIntExtra(TEMPERATURE, 1) / 10.0F;
				    	if(tmp_unit_val == R.id.radio_fahrenheit){
				    		// For example, 28.5 °C gives 1.8 × 28.5 + 32 = 83.3 °F.
				    		tmp_f = (float)((1.8 * tmp_f) + 32.0);
				    	}
				    	String  tmp = String.valueOf(tmp_f);
					    // Millivolts to volts, e.g. 4123 becomes 4.123.
					    String  volt  = String.valueOf((float)intent.getIntExtra(VOLT,1) / 1000);
					    int  level  = intent.getIntExtra(LEVEL, 0);
					 
					    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
							drawable_icon = GetIcon.getResources(status, theme, alpha, level);
					    	switch (status) {
					        case BatteryManager.BATTERY_STATUS_CHARGING:
					        	status_message = BatteryService.this.getString(R.string.charging);
					        	break;
					        case BatteryManager.BATTERY_STATUS_DISCHARGING:
					        	status_message = BatteryService.this.getString(R.string.not_charging);
					        	break;
					        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					        	status_message = BatteryService.this.getString(R.string.not_charging);
					            break;
					        case BatteryManager.BATTERY_STATUS_FULL:
					        	status_message = BatteryService.this.getString(R.string.full);
					            break;
					    	}

					        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					        final Notification notification = new Notification(drawable_icon, null, 0);
					        final Intent intentNotify;
					        final PendingIntent pendingIntent;
					        // When the stored name is the none label, tapping the notification
					        // fires an empty Intent instead of opening an app.
					        if(!app.equals(getString(R.string.bar_none))){
						        // This package value is a marker that routes the tap to the system
						        // power usage screen rather than to a class.
						        if("jp.dradanor.BATTERY_VIEW".equals(pkg) == true){
					            	intentNotify = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
						        } else {
					            	intentNotify = new Intent(Intent.ACTION_VIEW);
					            	intentNotify.setClassName(pkg, act);
						        }
					            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentNotify, 0);
	
					            // Level plus one, so 0 % maps to 1 and 100 % to 101.
					            notification.iconLevel = level + 1;
					            // Builds a title such as 57%  <status>  28.5°C  4.123V, with the
					            // two-space separators from the constants.
					            StringBuilder statusText = new StringBuilder().append(String.valueOf(level)).append(DISP_PERCENT) 
					            	    .append(status_message).append(DISP_SPACE)
					            	    .append(tmp).append(tmp_unit_str)
					            	    .append(volt).append(DISP_VOLT);
					            
					            notification.contentIntent = pendingIntent;
					            notification.extras.putCharSequence(Notification.EXTRA_TITLE, statusText.toString());
					            notification.extras.putCharSequence(Notification.EXTRA_TEXT, app);
					        } else {
					            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
	
					            notification.iconLevel = level + 1;
					            StringBuilder statusText = new StringBuilder().append(String.valueOf(level)).append(DISP_PERCENT) 
					            	    .append(status_message).append(DISP_SPACE)
					            	    .append(tmp).append(tmp_unit_str)
					            	    .append(volt).append(DISP_VOLT);
					            
					            notification.contentIntent = pendingIntent;
					            notification.extras.putCharSequence(Notification.EXTRA_TITLE, statusText.toString());
					            notification.extras.putCharSequence(Notification.EXTRA_TEXT, app);
					        }
					        // bar 0 also marks the notification ongoing; any other value only
					        // blocks clearing.
					        if(bar == 0){
					        	notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
					        }else{
					        	notification.flags = Notification.FLAG_NO_CLEAR;
					        }
					        	
					        // POPUP works as a re-arm flag: any non-full broadcast sets it, and
					        // the first full broadcast that finds it set opens AlarmActivity and
					        // clears it. Repeated full broadcasts therefore do not reopen the
					        // screen until the battery has left the full state.
					        if((full_vib == true) || (full_ring == true)){
						        // フル充電になったらアラーム画面を表示させる.
						        if(status == BatteryManager.BATTERY_STATUS_FULL){
						        	// ポップアップするかしないかをPreference内のpopupから読み出す.
						        	boolean popDisp = mPreferences.getBoolean(POP_UP_CHECK, false);
						        	if(popDisp == true){
						        		if((full_vib == true) || (full_ring == true)){
						            		Intent intentNew = new Intent(BatteryService.this, AlarmActivity.class);
						            		intentNew.addCategory(Intent.CATEGORY_LAUNCHER);
						            		// A service has no task of its own, so starting an
						            		// activity from it needs FLAG_ACTIVITY_NEW_TASK.
						            		intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						            		startActivity(intentNew);
						        		}
						        		// Preference書込.
						            	SharedPreferences.Editor editor = mPreferences.edit();
						            	editor.putBoolean(POP_UP_CHECK,false);
						            	editor.commit();
						        	}
						        } else {
						        	// ポップアップするかしないかをPreference内のpopupから読み出す.
						        	boolean popDisp = mPreferences.getBoolean(POP_UP_CHECK, false);
						        	if(popDisp == false){
						        		// Preference書込.
						            	SharedPreferences.Editor editor = mPreferences.edit();
						            	editor.putBoolean(POP_UP_CHECK,true);
						            	editor.commit();
						        	}
						        }
					        }
					        // The id is a fixed resource value, so each broadcast replaces the
					        // same notification instead of adding a new one.
					        notificationManager.notify(R.string.app_name, notification);
					    }
					}
				}catch(Exception e){
					// stopSelf leads to onDestroy, which unregisters this receiver.
					stopSelf();
				}
			}
		};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable; the service is only started.
		return null;
	}
		
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// Preferences are read again on every start, so each start request picks up changed
		// settings.
		try{
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mBroadcastReceiver, intentFilter);
			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			theme = mPreferences.getInt("THEME", R.id.radio_languages1);
			alpha = mPreferences.getInt("ALPHA", 0);
			bar = mPreferences.getInt("bar", 0);
			tmp_unit_val = mPreferences.getInt("TMP", 0);
			pkg = mPreferences.getString("PKG", MY_PACKAGE);
			act = mPreferences.getString("ACT", MY_ACTIVITY);
			app = mPreferences.getString("NAM", getString(R.string.app_name));
			full_vib = mPreferences.getBoolean("MAXPOP", false);
			full_ring = mPreferences.getBoolean("MAXRING", false);
			if(tmp_unit_val == R.id.radio_fahrenheit){
				tmp_unit_str = TMP_FAHRENHEIT;
			}else{
				tmp_unit_str = TMP_CELSIUS;
			}
		}catch(Exception e){
			stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
}
