package com.prinenor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prinenor.host.PhoneHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExpansionContentTest {
	/**
	 * Entry paths are appended to this prefix.
	 */
	private static final String PROVIDER = "content://com.prinenor.tunesup.provider.ZipFileContentProvider/";

	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void storedEntriesAreReadAsStreamsDescriptorsAndThroughTheProvider() throws Exception {
		PhoneHost.newProcess();
		// True stores entries uncompressed; false deflates them.
		PhoneHost.putExpansionFile(true, "texts/readme.txt", "Hello from the expansion", "movie.mp4", "not really a movie");
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		assertEquals("Hello from the expansion", read(activity.openInAPKExpansion("texts/readme.txt")));
		AssetFileDescriptor fd = activity.openFdInAPKExpansion("movie.mp4");
		// 18 is the length of "not really a movie"; the stream is cut to the entry's 18 bytes
		// before comparing.
		assertEquals(18, fd.getLength());
		assertEquals("not really a movie", read(fd.createInputStream()).substring(0, 18));
		AssetFileDescriptor served = activity.getContentResolver().openAssetFileDescriptor(Uri.parse(PROVIDER + "texts/readme.txt"), "r");
		// 24 is the length of "Hello from the expansion".
		assertEquals("Hello from the expansion", read(served.createInputStream()).substring(0, 24));
		assertNull(activity.openInAPKExpansion("missing.txt"));
	}

	@Test
	public void compressedEntriesAreStreamsOnly() throws Exception {
		PhoneHost.newProcess();
		PhoneHost.putExpansionFile(false, "texts/readme.txt", "Deflated text, deflated text, deflated text");
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		assertEquals("Deflated text, deflated text, deflated text", read(activity.openInAPKExpansion("texts/readme.txt")));
		// A deflated entry has no plain byte range in the file, so it gives no descriptor.
		assertNull(activity.openFdInAPKExpansion("texts/readme.txt"));
	}

	@Test
	public void movieIsPlayedFullScreenUntilTouchedAndKeepsItsPlaceOverAPause() throws Exception {
		PhoneHost.newProcess();
		PhoneHost.putExpansionFile(true, "intro.mp4", "movie bytes");
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		BulkyEngineActivity activity = game.get();
		activity.playMovieFullScreen("intro.mp4");
		assertEquals(View.VISIBLE, BulkyEngineActivity.m_videoView.getVisibility());
		assertEquals(View.INVISIBLE, activity.m_view.getVisibility());
		assertEquals(PROVIDER + "intro.mp4", shadowOf(BulkyEngineActivity.m_videoView).getVideoURIString());
		assertFalse(activity.isMovieFinished());

		BulkyEngineActivity.m_videoView.seekTo(1200);
		// A pause saves the position, and resume seeks back to it even though the view was moved
		// to 0.
		game.pause();
		assertEquals(1200, BulkyEngineActivity.m_videoView.pausePosition);
		BulkyEngineActivity.m_videoView.seekTo(0);
		game.resume().windowFocusChanged(true);
		assertEquals(1200, BulkyEngineActivity.m_videoView.getCurrentPosition());

		// A touch ends the movie and gives the game view back.
		BulkyEngineActivity.m_videoView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, BulkyEngineActivity.m_videoView.getVisibility());
		assertEquals(View.VISIBLE, activity.m_view.getVisibility());
		assertTrue(activity.isMovieFinished());
		// isMovieFinished reports true once, then resets.
		assertFalse(activity.isMovieFinished());

		activity.playMovieFullScreen("intro.mp4");
		// Completion ends the movie the same way a touch does.
		shadowOf(BulkyEngineActivity.m_videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(View.GONE, BulkyEngineActivity.m_videoView.getVisibility());
		assertTrue(activity.isMovieFinished());
	}
}
