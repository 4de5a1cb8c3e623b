package com.prinenor.service.download;

import static com.prinenor.host.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.prinenor.host.CdnServer;
import com.prinenor.host.PhoneHost;
import com.prinenor.tunesup.MyProjectActivity;
import com.prinenor.tunesup.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the expansion download launcher against CdnServer and checks what each outcome shows and
 * leaves on storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {
	private CdnServer cdn;
	private byte[] expansion;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpDevice();
		// 1.5 MB of game data, stored, as the CDN serves it
		char[] data = new char[1536 * 1024];
		// A fixed seed gives the same data, and so the same MD5, on every run.
		Random random = new Random(7);
		for (int i = 0; i < data.length; i++) {
			data[i] = (char) ('a' + random.nextInt(26));
		}
		File file = PhoneHost.putExpansionFile(true, "data.bin", new String(data));
		expansion = Files.readAllBytes(file.toPath());
		// The file is only used to build the served bytes. Deleting it makes the launcher start
		// with no expansion and download it.
		file.delete();
		cdn = CdnServer.get();
		cdn.serve(expansion, 1);
		// Zero delay keeps downloads short. The pause test raises it to 1000 so it can pause
		// mid-download.
		cdn.setDelay(0);
	}

	/** The popup that shows, once it says what begins with the given text. */
	private static AlertDialog popup(String text) throws InterruptedException {
		// Waits up to 10000 ms for a showing popup whose message starts with the text. Returns the
		// latest dialog even if it never matched.
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing() && shadowOf(latest).getMessage().toString().startsWith(text);
		}, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info is how the device is made offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@Test
	public void newUserDownloadsTheExpansionFileThenTheGameStarts() throws Exception {
		PhoneHost.launch();
		AlertDialog ask = popup("The game needs");
		assertEquals("The game needs to download its data (1.5 MB). Download now?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ActivityController<? extends Activity> game = PhoneHost.startNext(20000);
		assertTrue(game.get() instanceof MyProjectActivity);
		// These static fields outlive the download activity, so they can still be read after the
		// game has started.
		assertEquals("1.5 MB / 1.5 MB", BulkyDownloadActivity.mDownloadProgressTextView.getText().toString());
		assertEquals("100%", BulkyDownloadActivity.mDownloadPercentTextView.getText().toString());
		assertFalse(BulkyDownloadActivity.mDownloadAlertDialog.isShowing());
		File obb = PhoneHost.expansionFile();
		assertEquals(expansion.length, obb.length());
		// The temporary download file is removed once the expansion is in place.
		assertFalse(new File(obb.getParentFile(), "tmpdownload").exists());
	}

	@Test
	public void fileWithAnotherMd5IsDownloadedAgainAndRefusingStopsTheGame() throws Exception {
		// This content's MD5 differs from the served file's, so the launcher asks to download
		// again.
		PhoneHost.putExpansionFile(true, "data.bin", "an older version");
		ActivityController<BulkyDownloadActivity> launcher = PhoneHost.launch();
		AlertDialog ask = popup("The game needs");
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog refused = popup(text(R.string.bulkydownload_download_refused));
		assertEquals(text(R.string.bulkydownload_download_refused), shadowOf(refused).getMessage().toString());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(launcher.get()::isFinishing, 2000));
	}

	@Test
	public void offlineWithoutTheFileAsksForInternet() throws Exception {
		offline();
		PhoneHost.launch();
		assertEquals(text(R.string.bulkydownload_no_internet), shadowOf(popup(text(R.string.bulkydownload_no_internet))).getMessage().toString());
	}

	@Test
	public void offlineWithTheFileStartsTheGame() throws Exception {
		offline();
		// Offline, any expansion file present is enough to start the game, whatever its content.
		PhoneHost.putExpansionFile(true, "data.bin", "whatever version");
		PhoneHost.launch();
		assertTrue(PhoneHost.startNext(10000).get() instanceof MyProjectActivity);
	}

	@Test
	public void manifestWithoutThisVersionIsAnXmlError() throws Exception {
		// The manifest lists only version 7, so it has no entry for this build. A missing manifest
		// gives the same XML error.
		cdn.setManifest("<dlcs><dlc versioncode=\"7\" md5=\"00\" size=\"1\"><url>http://cdn.publisher.example/x</url></dlc></dlcs>");
		PhoneHost.launch();
		AlertDialog otherVersion = popup(text(R.string.bulkydownload_download_xml_error));
		assertEquals(text(R.string.bulkydownload_download_xml_error), shadowOf(otherVersion).getMessage().toString());
		otherVersion.dismiss();
		cdn.setManifest(null);
		PhoneHost.launch();
		assertEquals(text(R.string.bulkydownload_download_xml_error), shadowOf(popup(text(R.string.bulkydownload_download_xml_error))).getMessage().toString());
	}

	@Test
	public void failedDownloadShowsTheErrorAndKeepsNoFile() throws Exception {
		cdn.withdrawFile();
		PhoneHost.launch();
		popup("The game needs").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(text(R.string.bulkydownload_download_process_error), shadowOf(popup(text(R.string.bulkydownload_download_process_error))).getMessage().toString());
		assertFalse(PhoneHost.expansionFile().exists());
		// A failed download leaves neither the final file nor the temporary one.
		assertFalse(new File(PhoneHost.expansionFile().getParentFile(), "tmpdownload").exists());
	}

	@Test
	public void noWritableStorageIsFatal() throws Exception {
		PhoneHost.newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			// Deletes deepest paths first, because File.delete fails on a directory that is not
			// empty.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		ActivityController<BulkyDownloadActivity> launcher = org.robolectric.Robolectric.buildActivity(BulkyDownloadActivity.class).setup();
		AlertDialog fatal = popup(text(R.string.bulkydownload_no_storage));
		assertEquals(text(R.string.bulkydownload_no_storage), shadowOf(fatal).getMessage().toString());
		fatal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(launcher.get()::isFinishing, 2000));
	}

	@Test
	public void pauseDuringTheDownloadKeepsItsDialogAndResumeAfterItStartsTheGame() throws Exception {
		cdn.setDelay(1000);
		ActivityController<BulkyDownloadActivity> launcher = PhoneHost.launch();
		popup("The game needs").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> BulkyDownloadActivity.bIsDownloadingFile, 2000));
		launcher.pause();
		// The dialog hides on pause and shows again on resume.
		assertFalse(BulkyDownloadActivity.mDownloadAlertDialog.isShowing());
		launcher.resume();
		assertTrue(BulkyDownloadActivity.mDownloadAlertDialog.isShowing());
		launcher.pause();
		waitFor(() -> BulkyDownloadActivity.bIsOver, 20000);
		// A download that finishes while paused does not start the game. The game starts only on
		// the next resume.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		launcher.resume();
		assertTrue(PhoneHost.startNext(10000).get() instanceof MyProjectActivity);
	}
}
