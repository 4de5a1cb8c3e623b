// Plays the host's part (a phone's launcher and its Android runtime, here Robolectric) for the app:
// sets the device up as a phone has it, puts the expansion file on its storage, starts the launcher
// activity and follows the app's own broadcast to MyProjectActivity. Its test prints what the engine
// stand-in was told: mvn -q test -Dtest=PhoneHost
package com.prinenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.service.download.BulkyDownloadActivity;
import com.prinenor.tunesup.MyProjectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
	public static final String ENGINE_TAG = "BulkyEngine";
	private static boolean httpIsOkHttp;

	/** The expansion file where the device keeps it: Android/obb/<package>/main.<version>.<package>.obb. */
	public static File expansionFile() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The version is always 1 here, where a phone's file is named with the version of the
		// expansion it holds.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
	}

	/** Writes the expansion zip with the given entries (name, content), stored or deflated. */
	public static File putExpansionFile(boolean stored, String... namesAndContents) throws Exception {
		File file = expansionFile();
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				byte[] data = namesAndContents[i + 1].getBytes("UTF-8");
				ZipEntry entry = new ZipEntry(namesAndContents[i]);
				if (stored) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return file;
	}

	/** An HTTPS server on port 443 of this address, with the certificate that the build makes and the run trusts; it answers its clients at once, each on its own thread. */
	public static HttpsServer httpsServer(InetAddress address) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standins.keystore"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newCachedThreadPool());
		return server;
	}

	/** Runs the main looper and waits for the app's background work until the condition holds. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The device as a phone has it: the app runs in its process, the installed package is signed, storage is mounted, telephony, Wi-Fi, an SMS inbox, an accelerometer and a compass. */
	public static void setUpDevice() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
				Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSimCountryIso("fr");
		shadowOf(telephony).setNetworkCountryIso("fr");
		shadowOf(telephony).setNetworkOperator("20810");
		shadowOf(telephony).setNetworkOperatorName("SFR");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		if (!httpIsOkHttp) {
			// a phone's HttpURLConnection is OkHttp's
			URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
			httpIsOkHttp = true;
		}
		// A fixed signature, not the certificate that the package was signed with, as a phone
		// would report.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082016f30820118a003020102020101") };
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			if (sensors.getDefaultSensor(type) == null) {
				shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
			}
		}
	}

	/** Starts the game's activity as the launcher's broadcast would, on a device set up as a phone. */
	public static ActivityController<MyProjectActivity> startGame() {
		newProcess();
		setUpDevice();
		return Robolectric.buildActivity(MyProjectActivity.class).setup();
	}

	/** Waits for the engine stand-in to be told a call that starts with the given text (it runs on the GL thread). */
	public static String waitForEngine(String prefix) throws InterruptedException {
		final String[] found = new String[1];
		waitFor(() -> {
			for (String call : engineLog()) {
				if (call.startsWith(prefix)) {
					found[0] = call;
					return true;
				}
			}
			return false;
		}, 5000);
		return found[0];
	}

	/** The app's process is new, as when a phone's launcher starts it: static state starts over. */
	public static void newProcess() {
		// Only these fields start over, where a real new process starts every static field over.
		for (Object[] field : new Object[][] { { "EXP_MAIN_VERSION", 1 }, { "bIsConnected", false },
				{ "bIsDownloadingFile", false }, { "bIsActive", true }, { "bIsOver", false }, { "mXMLDocument", null },
				{ "mFileMD5", null }, { "mFileSize", 0L }, { "mFileURL", null }, { "mObbFile", null } }) {
			setStatic(BulkyDownloadActivity.class, (String) field[0], field[1]);
		}
		setStatic(BulkyEngineActivity.class, "m_twitter", null);
		BulkyEngineActivity.expansionFile = null;
		Session.setActiveSession(null);
		setStatic(Session.class, "staticContext", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first web view under this view. */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Starts the launcher activity in a new process, as a phone's launcher does. */
	public static ActivityController<BulkyDownloadActivity> launch() {
		newProcess();
		setUpDevice();
		return Robolectric.buildActivity(BulkyDownloadActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** The activity that the app asked to start next, started as Android would start it. */
	public static ActivityController<? extends Activity> startNext(long millis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, millis);
		if (next[0] == null) {
			return null;
		}
		try {
			// Only explicit intents work here: one without a component throws, where Android would
			// resolve it.
			Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, next[0]).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the engine stand-in was told, one call a line. */
	public static List<String> engineLog() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE_TAG)) {
			if (!item.msg.startsWith("***")) {
				calls.add(item.msg);
			}
		}
		return calls;
	}

	@Test
	public void start() throws Exception {
		File expansion = putExpansionFile(true, "readme.txt", "Expansion content");
		CdnServer.get().serve(java.nio.file.Files.readAllBytes(expansion.toPath()), 1);
		StatsServer.get();
		launch();
		ActivityController<? extends Activity> game = startNext(10000);
		System.out.println("Started: " + (game == null ? "nothing" : game.get().getClass().getName()));
		if (game != null) {
			game.pause().stop().restart().resume();
			game.windowFocusChanged(true);
			game.pause().stop().destroy();
		}
		System.out.println("The engine was told:");
		for (String call : engineLog()) {
			System.out.println("  " + call);
		}
	}
}
