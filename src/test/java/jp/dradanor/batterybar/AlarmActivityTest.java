/*
 * Robolectric tests for AlarmActivity. Each test saves the alarm settings to default preferences
 * and registers a fake media source, then builds the activity. It then checks the played sound,
 * the vibration, what the screen shows, and what happens once the saved ring time passes on the
 * main looper's clock. The shadow player is caught through a create listener, so the assertions
 * can read the state of the player that the activity itself made.
 */
package jp.dradanor.batterybar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the create listener when the activity builds its MediaPlayer; it stays null until
	 * then.
	 */
	private ShadowMediaPlayer player;

	/**
	 * The sound must be registered with the shadow player before the activity is built, or loading
	 * it would fail. setup() runs the activity through create, start and resume.
	 */
	private AlarmActivity ring(Uri sound) {
		// MediaInfo(60000, 0) gives the sound a 60-second length with no preparation delay, longer
		// than any ring time used here, so only the activity's own timer can stop it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> player = shadow);
		return Robolectric.buildActivity(AlarmActivity.class).setup().get();
	}

	@Test
	public void ringsAndVibratesForTheSavedTimeThenCloses() {
		Uri bell = Uri.parse("content://media/internal/audio/media/2");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Main.MAX_RING, true)
				.putBoolean(Main.MAX_VIB, true).putString(Main.SOUND_PATH, bell.toString())
				.putInt(Main.SOUND_TIME, 3).commit();
		AlarmActivity alarm = ring(bell);
		String shown = ((TextView) alarm.findViewById(R.id.textview_time)).getText().toString();
		// Expects a two-digit hour and minute, a newline, then the full-charge string; the shown
		// text doubles as the failure message.
		assertTrue(shown, shown.matches("\\d\\d:\\d\\d\n" + app.getString(R.string.full)));
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(bell, player.getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Pattern {0, 500, 500} is no delay, 500 ms on, 500 ms off. Repeat index 0 loops the whole
		// pattern until it is cancelled.
		assertArrayEquals(new long[] {0, 500, 500}, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());

		// SOUND_TIME is 3 seconds: after 2 seconds the sound still plays, and the extra second
		// reaches 3 and stops both sound and vibration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
		assertTrue(vibrator.isCancelled());

		// The finish button closes the screen even after ringing has already stopped by itself.
		alarm.findViewById(R.id.finish_button).performClick();
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void playsTheDefaultSoundWhenNoneIsSaved() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Main.MAX_RING, true).commit();
		ring(Settings.System.DEFAULT_NOTIFICATION_URI);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, player.getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void aSoundThatFailsToLoadIsLeftAloneWhenTheTimeIsUp() {
		Uri gone = Uri.parse("content://media/external/audio/media/9");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Main.MAX_RING, true)
				.putString(Main.SOUND_PATH, gone.toString()).putInt(Main.SOUND_TIME, 1).commit();
		// Loading this URI throws IOException, so the player never leaves IDLE.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
		ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> {
			// EMULATE makes a call in the wrong state change the player's state as a real player
			// would. Ending in IDLE after the 1-second ring time shows the activity sent no such
			// call to a player that never loaded.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			player = shadow;
		});
		Robolectric.buildActivity(AlarmActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
	}
}
