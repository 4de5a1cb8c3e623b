package com.prinenor.engine;

import static com.prinenor.host.PhoneHost.waitFor;
import static com.prinenor.host.PhoneHost.waitForEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.prinenor.host.PhoneHost;
import com.prinenor.service.BulkyChannelv2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

	/**
	 * Builds an event for the device's default sensor of that type, stamped with the current time.
	 */
	private static SensorEvent sensorEvent(Context context, int type, float x, float y, float z) {
		Sensor sensor = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
		return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
	}

	@Test
	public void keysTouchAndTrackballReachTheEngine() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starts from 5 so that one step up and one step down both stay in range.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Volume keys move the music stream by one step each and still reach the engine; 24 is
		// KEYCODE_VOLUME_UP.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(waitForEngine("onKeyDownEvent(24, KeyEvent { action=ACTION_DOWN") != null);
		assertTrue(waitForEngine("onKeyUpEvent(24, KeyEvent { action=ACTION_UP") != null);

		activity.m_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.m_view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
		// Touch coordinates reach the engine unchanged: a down at 10,20 logs x[0]=10.0, y[0]=20.0.
		assertTrue(waitForEngine("onTouchEvent(MotionEvent { action=ACTION_DOWN").contains("x[0]=10.0, y[0]=20.0"));
		assertTrue(waitForEngine("onTrackballEvent(MotionEvent { action=ACTION_MOVE") != null);
	}

	@Test
	public void sensorsFollowTheEngineAndTheApp() throws Exception {
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		BulkyEngineActivity activity = game.get();
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Enabling registers nothing until the window has focus; a pause unregisters, and resume
		// plus focus registers again.
		activity.enableSensorAccelerometer(true);
		assertFalse(shadowOf(manager).hasListener(activity, accelerometer));
		game.windowFocusChanged(true);
		assertTrue(shadowOf(manager).hasListener(activity, accelerometer));
		game.pause();
		assertFalse(shadowOf(manager).hasListener(activity, accelerometer));
		game.resume().windowFocusChanged(true);
		assertTrue(shadowOf(manager).hasListener(activity, accelerometer));

		SensorEvent event = sensorEvent(activity, Sensor.TYPE_ACCELEROMETER, 1, 2, 3);
		shadowOf(manager).sendSensorEventToListeners(event, accelerometer);
		assertNotNull(waitForEngine("onSensorAccelerometerEvent(android.hardware.SensorEvent"));
		// On a portrait device the values are left as sent.
		assertArrayEquals(new float[] { 1, 2, 3 }, event.values, 0);
		// the framework reuses its event for the next reading: what was queued for the GL thread keeps this one
		BulkyEngineGLSurfaceView.QueueTypeSensorEvent queued = activity.m_view.new QueueTypeSensorEvent(event) {
			public void run() {}
		};
		// Writing into the framework's event must not reach the copy already queued.
		event.values[0] = 9;
		assertArrayEquals(new float[] { 1, 2, 3 }, queued.m_event.values, 0);

		// Enable then disable leaves no listener, yet checkSensorMagneticField still reports that
		// the sensor exists.
		activity.enableSensorMagneticField(true);
		activity.enableSensorMagneticField(false);
		assertFalse(shadowOf(manager).hasListener(activity, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
		assertTrue(activity.checkSensorMagneticField());
		activity.enableSensorAccelerometer(false);
		assertFalse(shadowOf(manager).hasListener(activity, accelerometer));
	}

	@Test
	public void landscapeDevicesSwapTheAxesAndTellTheirOrientation() throws Exception {
		// Landscape at rotation 0 is a device that is landscape by nature: it reports orientation
		// 1.
		RuntimeEnvironment.setQualifiers("land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		assertEquals(1, activity.getScreenOrientation());
		SensorEvent event = sensorEvent(activity, Sensor.TYPE_MAGNETIC_FIELD, 1, 2, 3);
		activity.onSensorChanged(event);
		// On such a device the axes are swapped: (1, 2, 3) becomes (2, -1, 3), that is x takes y
		// and y takes -x.
		assertArrayEquals(new float[] { 2, -1, 3 }, event.values, 0);
		assertNotNull(waitForEngine("onSensorMagneticFieldEvent("));
	}

	@Test
	public void screenOrientationOfEachRotation() {
		// Each rotation 0..3 comes back as the orientation; the qualifiers alternate so the screen
		// shape matches a portrait device turned that way.
		for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
			RuntimeEnvironment.setQualifiers(rotation % 2 == 0 ? "port" : "land");
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			assertEquals(rotation, PhoneHost.startGame().get().getScreenOrientation());
		}
	}

	@Test
	public void deviceWithoutSensorsHasNone() {
		PhoneHost.setUpDevice();
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// With both sensors gone, enabling the accelerometer must not throw, and the orientation
		// falls back to 0.
		shadowOf(manager).removeSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		shadowOf(manager).removeSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		BulkyEngineActivity activity = Robolectric.buildActivity(com.prinenor.tunesup.MyProjectActivity.class).setup().get();
		activity.enableSensorAccelerometer(true);
		assertFalse(activity.checkSensorMagneticField());
		assertEquals(0, activity.getScreenOrientation());
	}

	@Test
	public void screenOrientationChangeReachesTheEngine() throws Exception {
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		// "+land" changes only the orientation qualifier; the number sent to the engine must match
		// getScreenOrientation.
		RuntimeEnvironment.setQualifiers("+land");
		game.configurationChange();
		assertEquals("onScreenOrientationChanged(" + game.get().getScreenOrientation() + ")",
				waitForEngine("onScreenOrientationChanged("));
	}

	@Test
	public void softKeyboardShowsHidesAndComesBackAfterAPause() {
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		BulkyEngineActivity activity = game.get();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.showKeyboard(true);
		assertTrue(activity.isKeyboardVisible());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// A pause hides the keyboard and clears the flag; resume with focus sets the flag again.
		game.pause();
		assertFalse(activity.isKeyboardVisible());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		game.resume().windowFocusChanged(true);
		assertTrue(activity.isKeyboardVisible());
		activity.showKeyboard(false);
		assertFalse(activity.isKeyboardVisible());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void popupsAndExitPrompt() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.showSystemPopUp("Something broke", true);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Something broke", shadowOf(popup).getTitle().toString());
		// The OK label comes from the app's resources, and the popup carries an icon.
		assertEquals(activity.getString(com.prinenor.tunesup.R.string.systempopup_ok), popup.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertNotNull(((ImageView) popup.findViewById(android.R.id.icon)).getDrawable());

		activity.promptForExit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Gives a finish that happens asynchronously time to show before checking that the
		// negative button kept the game.
		Thread.sleep(200);
		assertFalse(activity.isFinishing());
		activity.promptForExit();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button finishes asynchronously, so this polls for up to 5 seconds.
		assertTrue(waitFor(activity::isFinishing, 5000));
	}

	@Test
	public void webViewOverlayShowsAndHides() {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.showWebView("http://news.example/today");
		assertEquals(View.VISIBLE, activity.m_webview.getVisibility());
		assertEquals("http://news.example/today", shadowOf(activity.m_webview).getLastLoadedUrl());
		// Below 100 the bar shows the progress; at 100 both the bar and the gear are hidden.
		shadowOf(activity.m_webview).getWebChromeClient().onProgressChanged(activity.m_webview, 40);
		assertEquals(View.VISIBLE, activity.m_webview.m_loadingBar.getVisibility());
		assertEquals(40, activity.m_webview.m_loadingBar.getProgress());
		shadowOf(activity.m_webview).getWebChromeClient().onProgressChanged(activity.m_webview, 100);
		assertEquals(View.GONE, activity.m_webview.m_loadingBar.getVisibility());
		assertEquals(View.GONE, activity.m_webview.m_pleaseWaitGear.getVisibility());
		activity.hideWebView();
		assertEquals(View.INVISIBLE, activity.m_webview.getVisibility());
		// Hiding loads about:blank, so the page stops and leaves nothing behind.
		assertEquals("about:blank", shadowOf(activity.m_webview).getLastLoadedUrl());
	}

	@Test
	public void channelPageLoadsAndClosesAtItsHomePage() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.showBulkyChannel("http://channel.example/app");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BulkyChannelv2 channel = Robolectric.buildActivity(BulkyChannelv2.class, intent).setup().get();
		WebView page = PhoneHost.findWebView(channel.getWindow().getDecorView());
		assertEquals("http://channel.example/app", shadowOf(page).getLastLoadedUrl());
		// Links inside the channel load in place; the device-appli-home page closes the activity.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://channel.example/app/other.html"));
		assertFalse(channel.isFinishing());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://channel.example/app/device-appli-home.html"));
		assertTrue(channel.isFinishing());

		BulkyChannelv2 failing = Robolectric.buildActivity(BulkyChannelv2.class, intent).setup().get();
		WebView failingPage = PhoneHost.findWebView(failing.getWindow().getDecorView());
		// A load error shows its description after "Error : " and closes the activity.
		shadowOf(failingPage).getWebViewClient().onReceivedError(failingPage, -2, "net::ERR_NAME_NOT_RESOLVED", "http://channel.example/app");
		assertEquals("Error : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		assertTrue(failing.isFinishing());

		// An empty or missing url extra closes the activity as soon as it is created.
		assertTrue(Robolectric.buildActivity(BulkyChannelv2.class, new Intent().putExtra("url", "")).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(BulkyChannelv2.class).create().get().isFinishing());
	}

	@Test
	public void filesInternalExternalAndDlc() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		assertTrue(activity.isExternalStorageAvailable());
		File external = new File(activity.getExternalPath());
		assertTrue(external.isDirectory());
		// External files live under the app's package directory.
		assertTrue(external.getPath().endsWith("Android/data/com.prinenor.tunesup/files"));

		assertEquals(new HashSet<>(Arrays.asList("quiz_res", "Facebook", "playlists")),
				new HashSet<>(Arrays.asList(activity.getFilesInDirectory("save").split("\\|"))));
		new File(external, "replays").mkdirs();
		new File(external, "replays/one.rep").createNewFile();
		// A directory found only on external storage is listed; a missing one gives "".
		assertEquals("one.rep", activity.getFilesInDirectory("replays"));
		assertEquals("", activity.getFilesInDirectory("nowhere"));

		File internal = new File(activity.getFilesDir(), "save/score.dat");
		internal.createNewFile();
		File dlc = new File(external, "dlc/latest/level2.pak");
		dlc.getParentFile().mkdirs();
		dlc.createNewFile();
		// removeFile looks in internal storage, external storage, and by bare name under
		// dlc/latest.
		activity.removeFile("save/score.dat");
		activity.removeFile("replays/one.rep");
		activity.removeFile("level2.pak");
		assertFalse(internal.exists());
		assertFalse(new File(external, "replays/one.rep").exists());
		assertFalse(dlc.exists());

		new File(external, "dlc/latest/music").mkdirs();
		assertTrue(activity.isDirExisting("replays"));
		// isDirExisting also finds directories under dlc/latest.
		assertTrue(activity.isDirExisting("music"));
		assertFalse(activity.isDirExisting("videos"));

		File real = new File(activity.getFilesDir(), "save/real.dat");
		real.createNewFile();
		assertTrue(activity.pathToFileDescriptor(real.getPath()).valid());
		// A missing file gives null rather than an exception.
		assertNull(activity.pathToFileDescriptor("/no/such/file"));
	}

	@Test
	public void sendMailOpensTheChooser() {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.sendMail("High score", "<b>42</b> points", "a@mail.example;b@mail.example", "c@mail.example", "d@mail.example", "shot.png", "/sdcard/shots");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("High score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body is sent as text: "<b>42</b> points" becomes "42 points".
		assertEquals("42 points", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Recipients are split on ';'.
		assertArrayEquals(new String[] { "a@mail.example", "b@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "c@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertArrayEquals(new String[] { "d@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_BCC));
		// The attachment is the folder, then "/", then the name, as a file URI.
		assertEquals("file:///sdcard/shots/shot.png", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void soundPoolPlaysOnceLoadedInOrder() {
		BulkyEngineSoundPool pool = new BulkyEngineSoundPool(4, AudioManager.STREAM_MUSIC, 0);
		int id = pool.load("/sounds/jump.ogg", 1);
		pool.loadThenPlay(id, 0.5f, 0.5f, 1, 0, 1.0f);
		pool.loadThenPlay(id, 1.0f, 1.0f, 1, 0, 2.0f);
		ShadowSoundPool shadow = Shadow.extract(pool);
		// Plays asked for before the load ends are held back.
		assertTrue(shadow.getPathPlaybacks("/sounds/jump.ogg").isEmpty());
		shadow.notifyPathLoaded("/sounds/jump.ogg", true);
		// Once loaded, the held plays run in call order, each with its own volume and rate.
		assertEquals(2, shadow.getPathPlaybacks("/sounds/jump.ogg").size());
		assertEquals(0.5f, shadow.getPathPlaybacks("/sounds/jump.ogg").get(0).leftVolume, 0);
		assertEquals(2.0f, shadow.getPathPlaybacks("/sounds/jump.ogg").get(1).rate, 0);
		pool.loadThenPlay(id, 0.2f, 0.2f, 1, 0, 1.0f);
		// After the load, a play runs at once.
		assertEquals(3, shadow.getPathPlaybacks("/sounds/jump.ogg").size());
	}

	@Test
	public void musicFromUrlPlaysOrGivesNull() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://music.example/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Prepare finishes asynchronously; idling the main looper lets it start at 1500 ms with
		// looping on.
		MediaPlayer player = activity.playMusicFromUrl(new MediaPlayer(), "http://music.example/theme.ogg", true, 1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(1500, player.getCurrentPosition());

		ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.example/gone.ogg"), new IOException("gone"));
		// A source that fails to open gives null.
		assertNull(activity.playMusicFromUrl(new MediaPlayer(), "http://music.example/gone.ogg", false, 0));

		// The prepared notice is queued to the GL thread and still reaches the engine.
		activity.m_view.queueMediaPlayerPrepared(player);
		assertNotNull(waitForEngine("onMediaPlayerPrepared(android.media.MediaPlayer"));
	}
}
