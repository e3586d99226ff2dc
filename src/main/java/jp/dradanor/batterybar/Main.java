/*
 * Settings screen for a battery status bar. It reads and writes the app's default
 * SharedPreferences under the key constants declared here, and most changes are committed first
 * and then applied by endBar followed by startBar. That pair cancels and re-creates a repeating
 * one-minute alarm broadcast to Receiver, but only while the service box is checked. Dialogs cover
 * the bar area, background alpha, theme preview, sound source, play time and the app tied to the
 * bar. Choosing an app list runs this activity as a Runnable on a worker thread that fills
 * applicationAdapter, then posts to handler, which closes the spinner and opens showAppListDialog
 * on the UI thread. onCreate ends by checking the manifest permissions, and if any are missing it
 * disables the service and finishes.
 */
package jp.dradanor.batterybar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for every settings row and as the Runnable for the app-list loader
 * thread. That is why run() reads the list flag and packageManager fields, which are set on the UI
 * thread.
 */
public class Main extends Activity implements View.OnClickListener,
		Runnable{
	
	//ステータスバーの表示エリア
	public static final String BAR_AREA = "bar";
	/**
	 * The stored values are ints for ALPHA and BAR_AREA (dialog item index 0 or 1), ints for COLOR
	 * and TMP (the checked radio button id), and booleans for MAX_VIB and MAX_RING.
	 */
	public static final String ALPHA = "ALPHA";
	public static final String COLOR = "THEME";
	public static final String MAX_VIB = "MAXPOP";
	public static final String MAX_RING = "MAXRING";
	public static final String BAR_TMP = "TMP";
	
	/// アラームのIntent
	public static final String ACTION_BATTERY_ALARM = "jp.dradanor.BATTERY_ALARM";
	/**
	 * Saved as the PKG value when the third entry of the app chooser is picked, in place of a real
	 * package name.
	 */
	public static final String BATTERY_USE_VIEW = "jp.dradanor.BATTERY_VIEW";
	
	/// パッケージ名
	public static final String PKG = "PKG";
	/// クラス
	public static final String ACT = "ACT";
	/// 名前
	public static final String NAME = "NAM";
	/// サービスの起動、または停止
	public static final String ENABLE = "enabled";
	/// 選択したサウンドの再生時間設定
	public static final String SOUND_TIME = "SOUND_TIME";
	/// サウンドの名前
	public static final String SOUND_NAME = "SOUND_NAME";
	/// サウンドのパス
	public static final String SOUND_PATH = "SOUND_PATH";

	/// リストの表示選択Flag
	private boolean list;
	/// プログレスダイアログ
	private ProgressDialog progressDialog;
	/// スレッド
	private volatile Thread thread;
	/// App用リスト
	private ApplicationList applicationList;
	/// WakeUp用リスト
	private WakeUpList wakeUpList;
	/// サービスの起動、または停止
	private CheckBox checkBoxServices;
	/// Notifi
	private CheckBox checkBoxNotfi;
	/// Vibe
	private CheckBox checkBoxVibe;
	/// サウンドのレイアウト
	private LinearLayout linearLayoutSound;
	/// 時間設定のレイアウト
	private LinearLayout linearLayoutTime;
	/// AppNameのレイアウト
	private LinearLayout linearLayoutApp;
	/// アプリ情報
	private LinearLayout linearLayoutInfo;
	/// サウンドのテキスト
	private TextView textViewSound;
	/// 時間設定のテキスト
	private TextView textViewTime;
	/// AppNameテキスト
	private TextView textViewAppName;
	/// リスト選択用のダイアログ
	private AlertDialog.Builder alertDialogAppChooseBuilder;
	/// Pkg管理クラス
	private PackageManager packageManager;
	/// リストVIEW
	public ApplicationListViewAdapter applicationAdapter = null;
	/// Hendler (0: リスト取得成功, それ以外: 失敗)
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler was created on the UI thread, so this body runs there even though run()
			// posts from the loader thread. The spinner is closed for every result code.
			progressDialog.dismiss();
			progressDialog = null;
			// Code 0 means run() finished filling applicationAdapter; code 1, sent when run()
			// catches an exception, only closes the spinner.
			if (msg.what == 0) {
				showAppListDialog(list);
			}
		}
	};
	/// 時間管理
	private int sound_time;

	/// Theme色選択
	private RadioGroup radioGroupTheme;
	
	/// tmp
	private RadioGroup radioGroupTmp;

	/// Sound用
	private int mListIndexAlarmInternalSound;
	/// Sound用
	private int mListIndexAlarmOutsideSound;

	/// Sound用
	private String[] mStrNameArray = null;
	/// Sound用
	private String[] mStrPathArray = null;
	/// Sound用
	private String[] mStrNameArrayNew = null;
	/// Sound用
	private String[] mStrPathArrayNew = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every saved setting is read before any view is touched. The defaults are off for the
		// three switches, empty text for the app and sound names, and 10 seconds for the play
		// time.
		setContentView(R.layout.main);

		// setteing取得
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(Main.ENABLE, false);
		boolean full_vib_enabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(Main.MAX_VIB, false);
		boolean full_ring_enabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(Main.MAX_RING, false);
		String app_name = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(Main.NAME, "");
		String sound_name = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(Main.SOUND_NAME, "");
		sound_time = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(Main.SOUND_TIME, 10);

	

			// コンポーネント取得
			checkBoxServices = (CheckBox) findViewById(R.id.CheckBoxService);
			checkBoxNotfi = (CheckBox) findViewById(R.id.CheckBoxNotfi);
			checkBoxVibe = (CheckBox) findViewById(R.id.CheckBoxVibe);

			linearLayoutSound = (LinearLayout) findViewById(R.id.linearLayoutSound);
			linearLayoutTime = (LinearLayout) findViewById(R.id.linearLayoutTime);
			linearLayoutApp = (LinearLayout) findViewById(R.id.linearLayoutApp);
			linearLayoutInfo = (LinearLayout) findViewById(R.id.linearLayoutInfo);

			textViewSound = (TextView) findViewById(R.id.textViewSoundTitle);
			textViewTime = (TextView) findViewById(R.id.textViewTime);
			textViewAppName = (TextView) findViewById(R.id.textViewApp);

			// Listener Add
			checkBoxServices.setOnClickListener(this);
			checkBoxNotfi.setOnClickListener(this);
			checkBoxVibe.setOnClickListener(this);

			linearLayoutTime.setOnClickListener(this);
			linearLayoutSound.setOnClickListener(this);
			linearLayoutApp.setOnClickListener(this);
			linearLayoutInfo.setOnClickListener(this);

			// setteing設定
			checkBoxServices.setChecked(enabled);
			checkBoxNotfi.setChecked(full_ring_enabled);
			checkBoxVibe.setChecked(full_vib_enabled);

			// An empty saved name leaves the layout's own placeholder text in place.
			if (app_name.equals("") == false)
				textViewAppName.setText(app_name);
			if (sound_name.equals("") == false)
				textViewSound.setText(sound_name);

			// Shows the stored seconds followed by the unit string, for example 10 and the sec
			// string for a fresh install.
			textViewTime.setText(String.valueOf(sound_time)
					+ getString(R.string.sec));

			// サービス起動
			startBar();

			// ApplicationList
			packageManager = getPackageManager();
			// リスト選択用のダイアログ作成
			alertDialogAppChooseBuilder = new AlertDialog.Builder(this);
			// キャンセルのリスナーを登録
			alertDialogAppChooseBuilder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					});

			/// Theme
			int languages = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt(Main.COLOR, R.id.radio_languages1);
			// The saved COLOR value is a radio button id, defaulting to the first theme button. It
			// is applied with check() before the listener is attached, so restoring it does not
			// trigger the save-and-restart path below.
			radioGroupTheme = (RadioGroup) findViewById(R.id.radiogroup_languages);
			radioGroupTheme.check(languages);
			radioGroupTheme
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
									.getDefaultSharedPreferences(
											getApplicationContext()).edit();
							sharedPreferenceEditor.putInt(Main.COLOR,
									checkedId);
							sharedPreferenceEditor.commit();

							endBar();

							// The first two themes show a preview and restart at once. The other
							// two only open showAlphaDialog, whose item click does the restart, so
							// the bar stays stopped by the endBar above until an item in that
							// dialog is tapped.
							if (checkedId == R.id.radio_languages1) {
								/// 白
								showColorfulDialogWhite();
								startBar();
							} else if (checkedId == R.id.radio_languages2) {
								showColorfulDialogBlack();
								startBar();
							} else if (checkedId == R.id.radio_languages3) {
								showAlphaDialog();
							} else {
								showAlphaDialog();
							}
						}

					});

			/// tmp
			int tmp = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt(Main.BAR_TMP, R.id.radio_celsiu);
			radioGroupTmp = (RadioGroup) findViewById(R.id.radiogroup_tmp);
			// Uses the same restore-before-listen order as the theme group, with a default of the
			// radio_celsiu button. A change saves the checked id under BAR_TMP and restarts the
			// bar.
			radioGroupTmp.check(tmp);
			radioGroupTmp
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
									.getDefaultSharedPreferences(
											getApplicationContext()).edit();
							sharedPreferenceEditor.putInt(Main.BAR_TMP,
									checkedId);
							sharedPreferenceEditor.commit();

							endBar();
							startBar();
						}

					});

		/// 必要なパーミッションチェック
		List<String> permissions = missingPermissions(getApplicationContext(), new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,});

		// A null result, returned when the package lookup fails, counts as nothing missing. A
		// non-empty list turns the service off in preferences and stops the alarm started earlier
		// in onCreate; OK and cancel on the error dialog both finish the activity.
		if (permissions != null && !permissions.isEmpty()) {
			//サービスを無効化
			SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			sharedPreferenceEditor.putBoolean(Main.ENABLE, false);
			sharedPreferenceEditor.commit();
			endBar();

			//エラーダイアログ
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.permission_error))
				.setMessage(getString(R.string.permission_error_mes))
				.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						})
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						}).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();

		// プログレス中だったらキャンセルにする
		if (progressDialog != null) {
			// The field is copied first because run() sets it to null from the loader thread when
			// it ends. The dialog is dismissed but the field is not cleared, so the handler's
			// later message still has an object to dismiss.
			Thread loading = thread;
			if (loading != null) {
				loading.interrupt();
			}
			progressDialog.dismiss();
		}
	}

	// 画面回転
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// クリックリスナ
	public void onClick(View v) {
		// サービスの起動、または停止
		if (v.getId() == checkBoxServices.getId()) {
			// Each switch follows the same pattern: commit the new value, stop everything with
			// endBar, then call startBar, which does nothing unless the service box is checked.
			// Turning the service on also opens the bar area chooser after the restart.
			SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext()).edit();
			sharedPreferenceEditor.putBoolean(Main.ENABLE,
					checkBoxServices.isChecked());
			sharedPreferenceEditor.commit();

			endBar();

			if (checkBoxServices.isChecked()) {
				startBar();
				statusBarDialog();
			}
		}
		// Notifi
		else if (v.getId() == checkBoxNotfi.getId()) {
			// Saved under MAX_RING, and the bar is restarted so the alarm is re-created with the
			// new setting in place.
			SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext()).edit();
			sharedPreferenceEditor.putBoolean(Main.MAX_RING,
					checkBoxNotfi.isChecked());
			sharedPreferenceEditor.commit();

			endBar();
			startBar();
		}
		// Vibe
		else if (v.getId() == checkBoxVibe.getId()) {

			SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext()).edit();
			// Saved under MAX_VIB, with the same stop-then-start restart as the other switches.
			sharedPreferenceEditor.putBoolean(Main.MAX_VIB,
					checkBoxVibe.isChecked());
			sharedPreferenceEditor.commit();

			endBar();
			startBar();

		}
		// サウンド
		else if (v.getId() == linearLayoutSound.getId()) {
			// Rows are told apart by view id. The last four open dialogs only, and any saving
			// happens inside those dialogs.
			listAlertDialog();
		}
		// 時間
		else if (v.getId() == linearLayoutTime.getId()) {
			seekbarAlertDialog();
		}
		// アプリ
		else if (v.getId() == linearLayoutApp.getId()) {
			showSelectListAlertDialog();
		}// アプリ情報
		else if (v.getId() == linearLayoutInfo.getId()) {
			showInfoAlertDialog();
		}
	}

	// アプリ情報
	public void showInfoAlertDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		// The dialog is built from the builder so the inflated info layout can be set on it
		// directly before showing.
		alertDialog.setOwnerActivity(this);

		// タイトルを指定
		alertDialog.setTitle(R.string.app_info_title);

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(
				R.layout.info, null);
		alertDialog.setView(linearLayout);
		alertDialog.show();
	}

	// 表示 白
	public void showColorfulDialogWhite() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The OK listener is empty, because the dialog only previews the white layout. The theme
		// id was already saved by the radio listener.
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOwnerActivity(this);

		// タイトルを指定
		alertDialog.setTitle(R.string.display);

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(
				R.layout.preview_colorful_white, null);
		alertDialog.setView(linearLayout);
		alertDialog.show();
	}

	// 表示 黒
	public void showColorfulDialogBlack() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Works like the white preview but inflates the black layout, and it also changes no
		// setting.
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOwnerActivity(this);

		// タイトルを指定
		alertDialog.setTitle(R.string.display);

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(
				R.layout.preview_colorful_black, null);
		alertDialog.setView(linearLayout);
		alertDialog.show();
	}

	// バーエリアの位置変更
	public void statusBarDialog() {
		final CharSequence[] itemsBar = { getString(R.string.bar_ongoing),
				getString(R.string.bar_notifications) };
		// The stored BAR_AREA index, 0 or 1 with a default of 0, preselects the matching entry.
		// Closing the dialog without a tap leaves the saved index and the running bar unchanged.
		int bar = PreferenceManager.getDefaultSharedPreferences(this).getInt(
				Main.BAR_AREA, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bar_select);
		builder.setSingleChoiceItems(itemsBar, bar,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						/* ラジオがかわったらデータの保存 */
						SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).edit();
						// The item position itself is stored, so the order of itemsBar defines
						// what 0 and 1 mean.
						sharedPreferenceEditor.putInt(Main.BAR_AREA, item);
						sharedPreferenceEditor.commit();

						// ダイアログを閉じる
						dialog.dismiss();
						endBar();
						startBar();
					}
				});
		builder.show();
	}

	// 背景の色確認
	public void showAlphaDialog() {
		final CharSequence[] items = { getString(R.string.back_disp),
				getString(R.string.back_alpha) };
		// Preselects the stored ALPHA index, 0 or 1 with a default of 0. Tapping an item saves its
		// position, closes the dialog and restarts the bar that the theme listener stopped.
		int alpha = PreferenceManager.getDefaultSharedPreferences(this).getInt(
				Main.ALPHA, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title);
		builder.setSingleChoiceItems(items, alpha,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						/* ラジオがかわったらデータの保存 */
						SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).edit();
						sharedPreferenceEditor.putInt(Main.ALPHA, item);
						sharedPreferenceEditor.commit();

						// ダイアログを閉じる
						dialog.dismiss();
						endBar();
						startBar();
					}
				});
		builder.show();
	}

	// サウンドダイアログ作成
	private AlertDialog.Builder alarmSoundDialogCreate(final int alarmSound,
			final Uri uri) {
		// Queries titles and ids from the given MediaStore table sorted by title, keeps the rows
		// with a non-empty title, and builds a single-choice dialog over them. After a toast, it
		// returns null when no row is kept or when anything in the query throws. The cursor is
		// closed in every case by the finally block.
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Audio.AudioColumns.TITLE,
							MediaStore.Audio.AudioColumns._ID, }, null, null,
					MediaStore.Audio.AudioColumns.TITLE + " asc");

			// Both arrays are sized to the full row count while j counts the rows kept. For
			// example, 5 rows with 2 empty titles give j = 3, so the copies below have length 3.
			mStrNameArray = new String[cursor.getCount()];
			mStrPathArray = new String[cursor.getCount()];

			cursor.moveToFirst();
			int j = 0;
			for (int i = 0; i < cursor.getCount(); i++) {
				String keyName = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
				if (!keyName.equals("")) {
					mStrNameArray[j] = keyName;
					// Each path is the table URI with the row id appended as a last segment. For
					// example, id 42 gives the table URI followed by /42, which is what SOUND_PATH
					// stores.
					mStrPathArray[j] = Uri
							.withAppendedPath(
									uri,
									cursor.getString(cursor
											.getColumnIndex(MediaStore.Audio.AudioColumns._ID)))
							.toString();
					j++;
				}
				cursor.moveToNext();
			}
			if (j == 0) {
				// 音楽ファイルが見つからない場合
				Toast.makeText(getApplicationContext(),
						getString(R.string.dialog_sd_error), Toast.LENGTH_SHORT)
						.show();
				return null;
			}
			// 音楽ファイルが見つかった場合
			mStrNameArrayNew = new String[j];
			mStrPathArrayNew = new String[j];
			for (int i = 0; i < j; i++) {
				mStrNameArrayNew[i] = mStrNameArray[i];
				mStrPathArrayNew[i] = mStrPathArray[i];
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.dialog_sd_error), Toast.LENGTH_SHORT)
					.show();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// alarmSound preselects an entry. The index fields start at 0, so the first opening
		// preselects the first title, and OK without a tap saves it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title).setSingleChoiceItems(
						mStrNameArrayNew, alarmSound,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The internal and external tables each keep their own index
								// field, so each list reopens on its last pick.
								if (uri == MediaStore.Audio.Media.INTERNAL_CONTENT_URI) {
									mListIndexAlarmInternalSound = which;
								} else {
									mListIndexAlarmOutsideSound = which;
								}
							}
						}).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String mSoundTitle = "";
								String mSoundUri = "";
								if (uri == MediaStore.Audio.Media.INTERNAL_CONTENT_URI) {
									// The New arrays are fields rebuilt on every call of this
									// method. OK therefore reads the titles and paths of the list
									// built last, at the index kept for that table.
									mSoundTitle = mStrNameArrayNew[mListIndexAlarmInternalSound];
									mSoundUri = mStrPathArrayNew[mListIndexAlarmInternalSound];
								} else {
									mSoundTitle = mStrNameArrayNew[mListIndexAlarmOutsideSound];
									mSoundUri = mStrPathArrayNew[mListIndexAlarmOutsideSound];
								}

								SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
										.getDefaultSharedPreferences(
												getApplicationContext()).edit();
								sharedPreferenceEditor.putString(
										Main.SOUND_NAME, mSoundTitle);
								sharedPreferenceEditor.putString(
										Main.SOUND_PATH, mSoundUri);
								/// 保存
								sharedPreferenceEditor.commit();

								// Unlike the default choice in listAlertDialog, a picked file
								// restarts the bar after the name and path are committed.
								textViewSound.setText(mSoundTitle);

								endBar();
								startBar();
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel puts back the index the dialog was opened with, undoing
								// any taps made in it.
								if (uri == MediaStore.Audio.Media.INTERNAL_CONTENT_URI) {
									mListIndexAlarmInternalSound = alarmSound;
								} else {
									mListIndexAlarmOutsideSound = alarmSound;
								}
							}
						});
		return builder;
	}

	// サウンドリスト
	private void listAlertDialog() {
		// The order here defines the meaning of which below: 0 is the default sound, 1 the
		// internal table and 2 the external table.
		String[] str_items = new String[3];
		str_items[0] = getString(R.string.sound_default);
		str_items[1] = getString(R.string.storage_flash);
		str_items[2] = getString(R.string.storage_sd);

		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title)
				.setItems(str_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// The default is chosen by removing both sound keys rather than
							// storing a value. This branch updates only the label and does not
							// restart the bar.
							SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
									.getDefaultSharedPreferences(
											getApplicationContext()).edit();
							sharedPreferenceEditor
									.remove(Main.SOUND_NAME);
							sharedPreferenceEditor
									.remove(Main.SOUND_PATH);
							sharedPreferenceEditor.commit();

							textViewSound
									.setText(getString(R.string.sound_default));
						} else if (which == 1) {
							// 内部ストレージの音楽ファイル設定
							AlertDialog.Builder builder = alarmSoundDialogCreate(
									mListIndexAlarmInternalSound,
									MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
							// A null builder means the toast was already shown, so there is
							// nothing more to do.
							if (builder != null) {
								builder.show();
							}
						} else {
							// 外部ストレージの音楽ファイル設定
							AlertDialog.Builder builder = alarmSoundDialogCreate(
									mListIndexAlarmOutsideSound,
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
							if (builder != null) {
								builder.show();
							}
						}
					}
				}).show();
	}

	// 時間
	public boolean seekbarAlertDialog() {
		final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.dialog_seekbar, null);
		final TextView textViewSeekbarTime = (TextView) linearLayout
				.findViewById(R.id.text_seekbar);

		// sound_time is reloaded because a cancelled drag has already changed the field. Reading
		// it again discards that change.
		sound_time = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(Main.SOUND_TIME, 10);
		textViewSeekbarTime.setText(String.valueOf(sound_time)
				+ getString(R.string.sec));

		final SeekBar seekBar = (SeekBar) linearLayout
				.findViewById(R.id.seekbar);
		// The bar runs from 0 to 59 and the stored time is progress + 1, so 1 to 60 seconds. For
		// example, progress 9 saves 10, and a stored 10 is put back as progress 9.
		seekBar.setMax(59);
		seekBar.setProgress(sound_time - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textViewSeekbarTime.setText(String.valueOf(progress + 1)
						+ getString(R.string.sec));
				// This field is the value OK will save. Cancel leaves it changed but writes
				// nothing.
				sound_time = progress + 1;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.title_time);
		dialog.setView(linearLayout);
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).edit();
						sharedPreferenceEditor.putInt(Main.SOUND_TIME,
								sound_time);
						sharedPreferenceEditor.commit();

						/// テキストの値変更
						textViewTime.setText(textViewSeekbarTime.getText());
					}
				});
		dialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.show();
		// Always returns true once the dialog is shown.
		return true;
	}

	// 選択リスト
	public void showSelectListAlertDialog() {
		final CharSequence[] items = { getString(R.string.get_all),
				getString(R.string.get_history), getString(R.string.bar_message), getString(R.string.bar_none) };

		new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Entries 0 and 1 both show a cancelable spinner and start the loader
						// thread. They differ only in the list flag, which selects the full app
						// list (true) or the launch history (false).
						if (item == 0) {

							progressDialog = new ProgressDialog(Main.this);
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											// The run method clears the thread field when it
											// finishes, so it is read once and checked.
											Thread loading = thread;
											if (loading != null) {
												loading.interrupt();
											}
										}
									});
							progressDialog
									.setMessage(getString(R.string.progress_message));
							progressDialog.show();

							// The flag must be set before start(), because run() reads it on the
							// new thread to decide which list to build.
							list = true;
							thread = new Thread(Main.this);
							thread.start();
						}
						// 起動した過去起動
						else if (1 == item) {
							progressDialog = new ProgressDialog(Main.this);
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											// As in the first branch, the field is copied before
											// the null check because the loader clears it when
											// done.
											Thread loading = thread;
											if (loading != null) {
												loading.interrupt();
											}
										}
									});
							progressDialog
									.setMessage(getString(R.string.progress_message));
							progressDialog.show();

							list = false;
							thread = new Thread(Main.this);
							thread.start();
						}
						else if(2 == item){

							// The third entry stores the BATTERY_USE_VIEW action in place of a
							// package, the none string as the activity, and the message string as
							// the name.
							SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
									.getDefaultSharedPreferences(
											getApplicationContext()).edit();
							sharedPreferenceEditor.putString(
									Main.PKG, Main.BATTERY_USE_VIEW);

							sharedPreferenceEditor.putString(
									Main.ACT, getString(R.string.bar_none));

							sharedPreferenceEditor.putString(
									Main.NAME, getString(R.string.bar_message));
							sharedPreferenceEditor.commit();

							textViewAppName.setText(getString(R.string.bar_message));

							endBar();
							startBar();

						}
						else {

							// The fourth entry writes the none string into all three keys and
							// shows it as the app label.
							SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
									.getDefaultSharedPreferences(
											getApplicationContext()).edit();
							sharedPreferenceEditor.putString(
									Main.PKG, getString(R.string.bar_none));

							sharedPreferenceEditor.putString(
									Main.ACT, getString(R.string.bar_none));

							sharedPreferenceEditor.putString(
									Main.NAME, getString(R.string.bar_none));
							sharedPreferenceEditor.commit();

							textViewAppName.setText(getString(R.string.bar_none));

							endBar();
							startBar();

						}
					}
				}).show();
	}

	// Dialog作成
	public void showAppListDialog(final boolean flag) {
		// Reuses the builder made in onCreate, swapping in the adapter that the latest run()
		// built, so each call shows the newest list.
		alertDialogAppChooseBuilder.setTitle(R.string.dialog_title);
		alertDialogAppChooseBuilder.setAdapter(applicationAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String app_name = "";
						String app_pkg = "";
						String app_class = "";

						// which indexes the adapter, and run() added items from index 0 upward in
						// list order. The same which therefore picks the matching name, package
						// and activity from the list that flag names.
						if (flag == true) {
							app_name = applicationList.applicationName[which];
							app_pkg = applicationList.packageName[which];
							app_class = applicationList.activityName[which];
						} else {
							app_name = wakeUpList.applicationName[which];
							app_pkg = wakeUpList.packageName[which];
							app_class = wakeUpList.activityName[which];
						}

						SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).edit();
						sharedPreferenceEditor.putString(
								Main.PKG, app_pkg);

						sharedPreferenceEditor.putString(
								Main.ACT, app_class);

						sharedPreferenceEditor.putString(
								Main.NAME, app_name);
						sharedPreferenceEditor.commit();

						textViewAppName.setText(app_name);

						// The package, activity and name are committed before the restart, so the
						// alarm is re-created with the new app in place.
						endBar();
						startBar();

					}

				});
		alertDialogAppChooseBuilder.show();
	}

	/// 複数スレッド
	public void run() {

		// 全アプリ
		if (list == true) {
			// In the full-app branch, sleeping 10 ms per item lets an interrupt from cancel or
			// onPause throw InterruptedException. That is caught and sends code 1 instead of 0.
			// The history branch below has no sleep, so an interrupt does not stop it.
			try {
				// A fresh adapter is made each run and assigned to the public field that
				// showAppListDialog reads after the handler message.
				applicationAdapter = new ApplicationListViewAdapter(this);
				applicationList = new ApplicationList(packageManager);

				packageManager = this.getPackageManager();

				for (int i = 0; i < (applicationList.registCount); i++) {
					ApplicationListViewItem applicationListViewItem = new ApplicationListViewItem();
					applicationListViewItem.image = applicationList.applicationIcon[i];
					applicationListViewItem.text = applicationList.applicationName[i];
					applicationAdapter.add(applicationListViewItem);

					Thread.sleep(10);
				}
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
			// Cleared only after the message is sent. Readers on the UI thread copy the field
			// before interrupting, as this may run at any moment.
			thread = null;
		}
		// 起動したアプリ
		else {

			try {
				applicationAdapter = new ApplicationListViewAdapter(this);
				// The history list is built from the package manager and the application context,
				// and its arrays are read in the same index order as the adapter.
				wakeUpList = new WakeUpList(packageManager, getApplicationContext());

				for (int i = 0; i < (wakeUpList.registCount); i++) {
					ApplicationListViewItem applicationListViewItem = new ApplicationListViewItem();
					applicationListViewItem.image = wakeUpList.applicationIcon[i];
					applicationListViewItem.text = wakeUpList.applicationName[i];
					applicationAdapter.add(applicationListViewItem);
				}

				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
			thread = null;
		}
	}

	// サービスを開始
	public void startBar() {
		// サービスが有効な場合のみ
		if (checkBoxServices.isChecked()) {
			// アラーム設定を行う
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Intent を生成
			Intent intent = new Intent(getApplicationContext(), Receiver.class);
			// The type is the resource id number turned into text. Together with the action, class
			// and request code 0, it identifies this PendingIntent, so endBar must build an
			// identical intent to cancel it.
			intent.setType(String.valueOf(R.string.app_name));
			intent.setAction(ACTION_BATTERY_ALARM);

			// Intentをブロードキャストするように登録
			PendingIntent broadcast = PendingIntent.getBroadcast(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// The first broadcast is due now and repeats every 60000 ms, one minute. RTC_WAKEUP
			// wakes the device for it.
			long firstTimerInMillis = System.currentTimeMillis();

			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent. Setting a
			// repeating alarm with a matching intent replaces the earlier alarm, so repeated calls
			// do not stack alarms.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstTimerInMillis,
					60000, broadcast);
		}
	}

	// サービスを停止
	public void endBar() {

		// 一端サービスを停止
		NotificationManager notifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the notification posted under the id R.string.app_name and stops BatteryService
		// before the alarm is removed.
		notifiManager.cancel(R.string.app_name);

		stopService(new Intent(this, BatteryService.class));

		// バックグランドのアラームを解除
		{
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Intent を生成
			Intent intent = new Intent(getApplicationContext(), Receiver.class);
			// Must match the intent in startBar field by field, with the same class, type, action
			// and request code. Otherwise the lookup yields a different PendingIntent and cancel
			// leaves the alarm running.
			intent.setType(String.valueOf(R.string.app_name));

			intent.setAction(ACTION_BATTERY_ALARM);

			// Intentをブロードキャストするように登録
			PendingIntent broadcast = PendingIntent.getBroadcast(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarm.cancel(broadcast);
		}
	}

	/**
	 * マニフェストで要求されていないパーミッションを取得する。
	 *
	 * @param permissions
	 *            期待するパーミッション群。マニフェストで要求済みの場合は省かれる。
	 * @return 要求されていないパーミッション群
	 */
	private List<String> missingPermissions(Context context,
			String[] permissions) {
		// The array is copied into an ArrayList because the overload below removes entries. A list
		// from Arrays.asList alone is fixed-size, and its remove would throw
		// UnsupportedOperationException.
		return missingPermissions(context, new ArrayList<String>(
				Arrays.asList(permissions)));
	}

	/**
	 * マニフェストで要求されていないパーミッションを取得する。
	 *
	 * @param permissions
	 *            期待するパーミッション群。マニフェストで要求済みの場合は省かれる。
	 * @return 要求されていないパーミッション群
	 */
	private List<String> missingPermissions(Context context,
			List<String> permissions) {
		// Null inputs return null rather than an empty list, and callers must check for both.
		if (context == null || permissions == null)
			return null;

		// マニフェストから権限リストを取得する
		PackageInfo info = null;
		try {
			PackageManager pm = context.getPackageManager();
			String pkgname = context.getPackageName();
			// GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission
			// names. The field is null when the manifest requests none.
			info = pm.getPackageInfo(pkgname, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			// 自分のパッケージ名が未定義はあり得ない
			e.printStackTrace();
			// A failed lookup of the app's own package also yields null, which onCreate treats as
			// nothing missing.
			return null;
		}

		// requestedPermissionsにある項目を削除
		String[] requested = info.requestedPermissions;
		if (requested != null) {
			for (String permission : requested) {
				// remove(Object) deletes only the first equal entry, so a permission passed twice
				// keeps one copy. For example, INTERNET and ACCESS_NETWORK_STATE with only
				// INTERNET requested leaves just ACCESS_NETWORK_STATE.
				permissions.remove(permission);
			}
		}

		// Returns the same list it was given, now holding only the names the manifest does not
		// request.
		return permissions;
	}
}
