/*
 * Shows a full-battery alarm screen with the current time, then plays the chosen notification
 * sound once and/or a looping vibration, according to stored preferences. onCreate starts the
 * outputs, and onResume schedules their stop after a preferred number of seconds through a Handler
 * message. The finish button or leaving the screen ends the activity, and its onDestroy stops and
 * releases the outputs. The mIsRing and mIsVibe flags are shared between start and stop, so only
 * outputs that actually started are stopped.
 */
package jp.dradanor.batterybar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmActivity extends Activity implements OnClickListener
{
	private MediaPlayer 	mMediaPlayer;
	private Vibrator		mVibrator;
	/**
	 * Zero delay, 500 ms on, 500 ms off; with repeat index 0 the pattern loops until cancel is
	 * called.
	 */
	private final long[]	pattern = {0, 500, 500};
	private TimerClass		mTimer = new TimerClass();
	private int				mSoundTime;
	private boolean			mIsVibe;
	/**
	 * Both flags come from preferences and are cleared when their output fails to start, so a true
	 * flag means the output is running.
	 */
	private boolean			mIsRing;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_dialog);
		
    	Button buttonFinish = (Button)findViewById(R.id.finish_button);
    	TextView timeText = (TextView)findViewById(R.id.textview_time);
    	
    	buttonFinish.setOnClickListener(this);
    	
    	// 時間セット.
    	SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
    	Calendar cal = Calendar.getInstance();
    	timeText.setText(hourFormat.format(cal.getTimeInMillis()) + "\n" + getString(R.string.full));
		
    	// サウンド読込
    	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	String	alarmSoundPath = mPreferences.getString("SOUND_PATH", "");
    	// These are the same MAXPOP and MAXRING keys BatteryService reads to decide whether a full
    	// charge opens this screen.
    	mIsVibe = mPreferences.getBoolean("MAXPOP", false);
    	mIsRing = mPreferences.getBoolean("MAXRING", false);

    	Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
    	// With no stored path, the default empty string leaves the system default notification
    	// sound in place.
    	if(alarmSoundPath.equals("") == false){
    		uri = Uri.parse(alarmSoundPath);
    	}

    	// 鳴動
    	if(mIsRing == true){
	    	// Any failure to load or play the sound is swallowed, so the alarm screen still opens
	    	// silently, and alarmStop leaves the player alone.
	    	try {
	        	mMediaPlayer = new MediaPlayer();
	        	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	        	mMediaPlayer.setDataSource(getApplicationContext(), uri);
	        	mMediaPlayer.setLooping(false);
	        	mMediaPlayer.prepare();
	
	        	mMediaPlayer.start();
	        	
	    	} catch (Exception e){
	    		mIsRing = false;
	    	}
    	}
		if(mIsVibe == true){
	    	try{	// バイブ利用
	    		mVibrator  = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    		mVibrator.vibrate(pattern, 0);
	    	} catch (Exception e){
	    		mIsVibe = false;
	    	}
    	}
	}
    
    @Override
    protected void onResume() 
    {
		// 鳴動時間読込.
    	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Stored in seconds with a default of 10, so 10 becomes a 10000 ms delay.
    	mSoundTime = mPreferences.getInt("SOUND_TIME", 10)*1000;
		// 時間終わったら切る.
    	mTimer.sleep(mSoundTime);
    	
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		// Dropping the pending stop and finishing means a screen sent to the background ends at
		// once; the outputs are then stopped in onDestroy.
		mTimer.removeMessages(0);
		finish();
        super.onPause();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		alarmStop();
		// The player may exist even when its start failed, so release depends only on null and not
		// on mIsRing.
		if(mMediaPlayer != null){
			mMediaPlayer.release();
		}
	}

	public void onClick(View view)
	{
    	switch(view.getId()){
    	case R.id.finish_button:
        	finish();
    		break;
    	}
	}
	
	/**
	 * Relies on the flags read in onCreate, which onCreate clears when the player or vibrator
	 * fails to start in its try block.
	 */
	private void alarmStop() 
	{
		if(mIsRing == true){
			mMediaPlayer.stop();
		}
		if(mIsVibe == true){
			mVibrator.cancel();
		}
	}

	class TimerClass extends Handler
	{
		public void handleMessage(Message message)
		{
			// ここでタイマー処理を実施.
			alarmStop();
		}
		
		public void sleep(long mSec){
			// Message 0 is the only one used, so at most one stop is ever pending.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), mSec);
		}
	};

}
