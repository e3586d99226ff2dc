/*
 * Robolectric tests for the Main settings screen. Most tests seed default preferences, open the
 * activity, and click views or dialog entries through small helpers that run the main looper after
 * each step. Each test then checks what was saved, the labels on screen, and the repeating alarm
 * that starts the service. A test ContentProvider stands in for MediaStore audio, and fake
 * launcher activities and recent tasks feed the app picker, whose list is built on a worker
 * thread.
 */
package jp.dradanor.batterybar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * setup() drives the activity through create, start and resume, so views reflect saved
	 * settings before any assertion.
	 */
	private Main open() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Idles first so that dialogs posted to the main looper are showing before the newest one is
	 * taken.
	 */
	private static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles after the click so that any dialog opened by the chosen item is showing for the next
	 * step.
	 */
	private static void click(int item) {
		shadowOf(latest()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(int button) {
		latest().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void opensOnSavedSettings() {
		prefs.edit().putBoolean(Main.ENABLE, true).putBoolean(Main.MAX_RING, true)
				.putBoolean(Main.MAX_VIB, false).putString(Main.NAME, "Mail")
				.putString(Main.SOUND_NAME, "Bell").putInt(Main.SOUND_TIME, 25)
				.putInt(Main.COLOR, R.id.radio_languages3).putInt(Main.BAR_TMP, R.id.radio_fahrenheit)
				.commit();
		Main main = open();
		assertTrue(((CheckBox) main.findViewById(R.id.CheckBoxService)).isChecked());
		assertTrue(((CheckBox) main.findViewById(R.id.CheckBoxNotfi)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.CheckBoxVibe)).isChecked());
		assertEquals("Mail", text(main, R.id.textViewApp));
		assertEquals("Bell", text(main, R.id.textViewSoundTitle));
		assertEquals("25 sec", text(main, R.id.textViewTime));
		assertEquals(R.id.radio_languages3,
				((RadioGroup) main.findViewById(R.id.radiogroup_languages)).getCheckedRadioButtonId());
		assertEquals(R.id.radio_fahrenheit,
				((RadioGroup) main.findViewById(R.id.radiogroup_tmp)).getCheckedRadioButtonId());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The bar that is on gets its alarm again when the screen opens.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void missingPermissionTurnsTheServiceOffAndCloses() {
		prefs.edit().putBoolean(Main.ENABLE, true).commit();
		// Declaring only INTERNET makes every other permission the app needs look ungranted.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		Main main = open();
		assertFalse(prefs.getBoolean(Main.ENABLE, true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(app.getString(R.string.permission_error_mes), shadowOf(latest()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void serviceBoxSetsTheAlarmAndAsksWhereTheBarGoes() {
		Main main = open();
		main.findViewById(R.id.CheckBoxService).performClick();
		assertTrue(prefs.getBoolean(Main.ENABLE, false));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		// 60000 ms: the broadcast to Receiver repeats once a minute.
		assertEquals(60000, alarm.interval);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Main.ACTION_BATTERY_ALARM, broadcast.getAction());
		assertEquals(Receiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals(app.getString(R.string.bar_select), shadowOf(latest()).getTitle());
		// The second entry of the bar position list is saved as BAR_AREA 1, and the alarm count
		// stays at one.
		click(1);
		assertEquals(1, prefs.getInt(Main.BAR_AREA, 0));
		assertEquals(1, alarms().getScheduledAlarms().size());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted under the service's id lets the test see that turning the box off
		// cancels it.
		nm.notify(R.string.app_name, new Notification());
		main.findViewById(R.id.CheckBoxService).performClick();
		assertFalse(prefs.getBoolean(Main.ENABLE, true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(BatteryService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void themeUnitRingAndVibrateAreSaved() {
		Main main = open();
		RadioGroup theme = main.findViewById(R.id.radiogroup_languages);
		theme.check(R.id.radio_languages2);
		assertEquals(R.id.radio_languages2, prefs.getInt(Main.COLOR, 0));
		assertEquals(app.getString(R.string.display), shadowOf(latest()).getTitle());
		// Theme 2 shows a custom view with six children, while theme 4 below shows a two-item list
		// of display and alpha.
		assertEquals(6, ((ViewGroup) shadowOf(latest()).getView()).getChildCount());
		theme.check(R.id.radio_languages4);
		assertEquals(R.id.radio_languages4, prefs.getInt(Main.COLOR, 0));
		assertEquals(Arrays.asList(app.getString(R.string.back_disp), app.getString(R.string.back_alpha)),
				Arrays.asList(shadowOf(latest()).getItems()));
		// Choosing the second entry saves ALPHA as 1.
		click(1);
		assertEquals(1, prefs.getInt(Main.ALPHA, 0));

		((RadioGroup) main.findViewById(R.id.radiogroup_tmp)).check(R.id.radio_fahrenheit);
		assertEquals(R.id.radio_fahrenheit, prefs.getInt(Main.BAR_TMP, 0));
		main.findViewById(R.id.CheckBoxNotfi).performClick();
		main.findViewById(R.id.CheckBoxVibe).performClick();
		assertTrue(prefs.getBoolean(Main.MAX_RING, false));
		assertTrue(prefs.getBoolean(Main.MAX_VIB, false));
	}

	/** MediaStore's provider for the test: the rows it holds, by URI. */
	public static class Audio extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow the requested projection; the rows assume two of them, a title then
			// an id.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the internal audio URI has rows, and any other URI gets an empty cursor.
			if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
				cursor.addRow(new Object[] {"", 1});
				cursor.addRow(new Object[] {"Bell", 2});
				cursor.addRow(new Object[] {"Chime", 3});
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void alarmSoundIsChosenFromMediaStore() {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Audio());
		Main main = open();
		View sound = main.findViewById(R.id.linearLayoutSound);
		sound.performClick();
		// Picks internal storage from the storage dialog, then the second listed sound, Chime,
		// whose id 3 ends its saved path.
		click(1);
		// Of the provider's three rows, only Bell and Chime appear in the list.
		assertEquals(Arrays.asList("Bell", "Chime"), Arrays.asList(shadowOf(latest()).getItems()));
		click(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Chime", prefs.getString(Main.SOUND_NAME, null));
		assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/3", prefs.getString(Main.SOUND_PATH, null));
		assertEquals("Chime", text(main, R.id.textViewSoundTitle));

		sound.performClick();
		click(1);
		click(0);
		// Cancel keeps the earlier choice even though the first sound was just picked.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Chime", prefs.getString(Main.SOUND_NAME, null));

		sound.performClick();
		AlertDialog storages = latest();
		// The third storage entry shows the storage error toast and leaves the same storage dialog
		// open.
		click(2);
		assertEquals(app.getString(R.string.dialog_sd_error), ShadowToast.getTextOfLatestToast());
		assertSame(storages, latest());

		sound.performClick();
		// The first entry goes back to the default sound by removing both keys rather than saving
		// a value.
		click(0);
		assertFalse(prefs.contains(Main.SOUND_NAME));
		assertFalse(prefs.contains(Main.SOUND_PATH));
		assertEquals(app.getString(R.string.sound_default), text(main, R.id.textViewSoundTitle));
	}

	@Test
	public void soundTimeDialogOpensOnTheSavedTime() {
		prefs.edit().putInt(Main.SOUND_TIME, 10).commit();
		Main main = open();
		main.findViewById(R.id.linearLayoutTime).performClick();
		SeekBar bar = latest().findViewById(R.id.seekbar);
		// The bar holds seconds minus one: a saved 10 shows progress 9, and moving to 10 reads "11
		// sec".
		assertEquals(9, bar.getProgress());
		bar.setProgress(bar.getProgress() + 1);
		assertEquals("11 sec", ((TextView) latest().findViewById(R.id.text_seekbar)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(11, prefs.getInt(Main.SOUND_TIME, 0));
		assertEquals("11 sec", text(main, R.id.textViewTime));

		main.findViewById(R.id.linearLayoutTime).performClick();
		((SeekBar) latest().findViewById(R.id.seekbar)).setProgress(59);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(11, prefs.getInt(Main.SOUND_TIME, 0));
	}

	/**
	 * Registers an activity in a package named from the lowercased label, with a MAIN and LAUNCHER
	 * filter so that launcher queries find it.
	 */
	private ComponentName launcher(String label) {
		ComponentName name = new ComponentName("com.example." + label.toLowerCase(), "com.example.Start");
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
		info.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
		return name;
	}

	/** Waits for the worker thread's list to replace the progress dialog. */
	private static AlertDialog appList() throws InterruptedException {
		// Polls up to 200 times, 20 ms apart (about 4 seconds), while a progress dialog is still
		// the newest.
		for (int i = 0; i < 200 && latest() instanceof ProgressDialog; i++) {
			Thread.sleep(20);
		}
		return latest();
	}

	@Test
	public void allAppsListsLauncherActivitiesByName() throws InterruptedException {
		launcher("Zeta");
		launcher("Alpha");
		Main main = open();
		main.findViewById(R.id.linearLayoutApp).performClick();
		click(0);
		Adapter adapter = shadowOf(appList()).getAdapter();
		// Three rows in all; Alpha at index 0 and Zeta at index 2 show the list is sorted by
		// label, not by the order they were added.
		assertEquals(3, adapter.getCount());
		// A null convertView makes the adapter inflate a fresh row.
		View row = adapter.getView(0, null, null);
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.item_text)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.item_img)).getDrawable() != null);
		// Choosing a row saves its package, activity class and label.
		assertEquals("Zeta", ((ApplicationListViewItem) adapter.getItem(2)).text);
		click(2);
		assertEquals("com.example.zeta", prefs.getString(Main.PKG, null));
		assertEquals("com.example.Start", prefs.getString(Main.ACT, null));
		assertEquals("Zeta", prefs.getString(Main.NAME, null));
		assertEquals("Zeta", text(main, R.id.textViewApp));
	}

	private static ActivityManager.RecentTaskInfo task(ComponentName name) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent().setComponent(name);
		return task;
	}

	@Test
	public void recentAppsLeaveThisAppOut() throws InterruptedException {
		ComponentName mail = launcher("Mail");
		// The recent tasks hold this app's own Main and Mail; only Mail should be listed.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(
				task(new ComponentName(app, Main.class)), task(mail)));
		Main main = open();
		main.findViewById(R.id.linearLayoutApp).performClick();
		click(1);
		Adapter adapter = shadowOf(appList()).getAdapter();
		assertEquals(1, adapter.getCount());
		click(0);
		assertEquals("com.example.mail", prefs.getString(Main.PKG, null));
		assertEquals("Mail", text(main, R.id.textViewApp));
	}

	@Test
	public void batteryUsageAndNoneAreSaved() {
		Main main = open();
		main.findViewById(R.id.linearLayoutApp).performClick();
		// The third entry saves BATTERY_USE_VIEW as the package and shows the bar_message label.
		click(2);
		assertEquals(Main.BATTERY_USE_VIEW, prefs.getString(Main.PKG, null));
		assertEquals(app.getString(R.string.bar_message), text(main, R.id.textViewApp));
		main.findViewById(R.id.linearLayoutApp).performClick();
		// The fourth entry saves the bar_none string itself as both package and name.
		click(3);
		assertEquals(app.getString(R.string.bar_none), prefs.getString(Main.PKG, null));
		assertEquals(app.getString(R.string.bar_none), prefs.getString(Main.NAME, null));
		assertEquals(app.getString(R.string.bar_none), text(main, R.id.textViewApp));
	}

	@Test
	public void infoDialogShowsTheVersion() {
		Main main = open();
		main.findViewById(R.id.linearLayoutInfo).performClick();
		assertEquals(app.getString(R.string.app_info_title), shadowOf(latest()).getTitle());
		View info = shadowOf(latest()).getView();
		// The second child of the info dialog's view holds the version text.
		assertEquals(app.getString(R.string.app_ver), ((TextView) ((ViewGroup) info).getChildAt(1)).getText().toString());
	}
}
