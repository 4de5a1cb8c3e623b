package com.prinenor.tunesup;

import static com.prinenor.host.PhoneHost.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubView;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.BulkyEngineGLSurfaceView;
import com.prinenor.engine.BulkyEngineVideoView;
import com.prinenor.engine.BulkyEngineWebView;
import com.prinenor.host.CdnServer;
import com.prinenor.host.PhoneHost;
import com.prinenor.service.ShopManager;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks how the game activity starts up and what reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		PhoneHost.setUpDevice();
	}

	@Test
	public void launcherStartsTheGameWithTheExpansionFileOnTheDevice() throws Exception {
		File expansion = PhoneHost.putExpansionFile(true, "readme.txt", "Expansion content");
		// The server serves the same bytes that are on the device, so the MD5s match and the
		// launcher starts the game without asking.
		CdnServer.get().serve(Files.readAllBytes(expansion.toPath()), 1);
		PhoneHost.launch();
		ActivityController<? extends Activity> game = PhoneHost.startNext(10000);

		MyProjectActivity activity = (MyProjectActivity) game.get();
		File save = new File(activity.getFilesDir(), "save");
		assertTrue(new File(save, "quiz_res").isDirectory());
		assertTrue(new File(save, "Facebook").isDirectory());
		assertTrue(new File(save, "playlists").isDirectory());
		// A non-debuggable build uses "playlists" and never creates "playlists_dbg".
		assertFalse(new File(save, "playlists_dbg").exists());
		assertEquals(MyProjectActivity.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(ShopManager.Stores.GOOGLE_PLAY, ShopManager.store);
		assertNotNull(TapjoyConnect.getTapjoyConnectInstance());
		// Child order is checked by index: the GL surface, then the web view inside its container,
		// then the ad banner, then the video view.
		ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(main.getChildAt(0) instanceof BulkyEngineGLSurfaceView);
		assertTrue(((ViewGroup) main.getChildAt(1)).getChildAt(0) instanceof BulkyEngineWebView);
		assertTrue(main.getChildAt(2) instanceof MoPubView);
		assertTrue(main.getChildAt(3) instanceof BulkyEngineVideoView);
		// Only onCreate() and onStart() reach the engine during start-up here. No onResume() is
		// logged.
		assertEquals(Arrays.asList("onCreate()", "onStart()"), engineLog());
	}

	@Test
	public void debuggableBuildKeepsItsPlaylistsApart() {
		// The flag must be set before create(), because the playlist directory is chosen there.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		MyProjectActivity activity = Robolectric.buildActivity(MyProjectActivity.class).create().get();
		assertTrue(new File(activity.getFilesDir(), "save/playlists_dbg").isDirectory());
		assertFalse(new File(activity.getFilesDir(), "save/playlists").exists());
	}

	@Test
	public void receiverStartsTheGameOnlyForResourceOk() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		BulkyBroadcastReceiver receiver = new BulkyBroadcastReceiver();
		// None of these three start the game: the wrong value, the right value under another key,
		// or no extra at all.
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(pkg + ".intent.bulky.DOWNLOAD").putExtra(pkg, "resource.KO"));
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(pkg + ".intent.bulky.DOWNLOAD").putExtra("other", "resource.OK"));
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(pkg + ".intent.bulky.DOWNLOAD"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The value is matched ignoring case, and it must sit under the package name as key.
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(pkg + ".intent.bulky.DOWNLOAD").putExtra(pkg, "Resource.ok"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MyProjectActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void lifecycleReachesTheEngineInOrder() throws Exception {
		ActivityController<MyProjectActivity> game = Robolectric.buildActivity(MyProjectActivity.class).setup();
		// setup() resumes the activity, yet no onResume() is expected before the first onPause().
		// Window focus changes never appear in the log.
		game.windowFocusChanged(true);
		game.pause().stop().restart().resume();
		game.windowFocusChanged(true);
		game.pause().stop().destroy();
		assertEquals(Arrays.asList("onCreate()", "onStart()", "onPause()", "onStop()", "onRestart()", "onStart()",
				"onResume()", "onPause()", "onStop()", "onDestroy()"), engineLog());
	}

	@Test
	public void rendererCallbacksReachTheEngine() {
		BulkyEngineActivity activity = Robolectric.buildActivity(MyProjectActivity.class).create().get();
		com.prinenor.engine.BulkyEngineRenderer renderer = new com.prinenor.engine.BulkyEngineRenderer();
		// The renderer accepts null GL arguments and still reports to the engine of the activity
		// created above.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		// The main looper is run before reading the log, so anything the renderer posted to it has
		// happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onCreate()", "onSurfaceCreated()", "onSurfaceChanged(480, 800)", "onDrawFrame()"), engineLog());
	}
}
