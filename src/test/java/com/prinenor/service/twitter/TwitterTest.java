package com.prinenor.service.twitter;

import static com.prinenor.host.PhoneHost.engineLog;
import static com.prinenor.host.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.host.PhoneHost;
import com.prinenor.host.TwitterServer;
import com.prinenor.tunesup.MyProjectActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Signs in to Twitter through the browser and callback URL against TwitterServer, then checks
 * tweets and engine callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private static final String CALLBACK = "tunesup://twitter";
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		twitter = TwitterServer.get();
		twitter.tweets.clear();
	}

	@After
	public void tearDown() {
		// A refusing server would otherwise carry over into the tests that follow.
		twitter.setRefusing(false);
	}

	/** The sign-in page that the app opened in the browser. */
	private static Intent browser() throws Exception {
		Intent[] browser = new Intent[1];
		// The one-slot array lets the lambda hand back the started intent. The browser is opened
		// asynchronously, so it is polled for up to 5000 ms.
		assertTrue(waitFor(() -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		return browser[0];
	}

	/** The user signs in on that page; the browser then opens the callback URL, which reopens the game. */
	private static void approve(TwitterServer twitter, Intent browser) throws Exception {
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter.approve(browser.getDataString())));
		// The callback URL must resolve to the game activity, so the callback passed to
		// initTwitter has to match the game's intent filter.
		assertEquals(MyProjectActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);
		BulkyEngineActivity reopened = Robolectric.buildActivity(MyProjectActivity.class, back).setup().get();
		// Sign-in is complete once the token is saved under "oauth_token" in the "twitter"
		// preferences.
		assertTrue(waitFor(() -> reopened.getSharedPreferences("twitter", 0).contains("oauth_token"), 5000));
	}

	@Test
	public void newUserSignsInAndTweets() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.initTwitter("consumer-key", "consumer-secret", CALLBACK);
		approve(twitter, browser());
		activity.postTweet("I scored 42!");
		assertEquals("onTweetSuccessful()", PhoneHost.waitForEngine("onTweetSuccessful"));
		assertEquals(Arrays.asList("I scored 42!"), twitter.tweets);
	}

	@Test
	public void tweetBeforeSigningInIsPostedOnceSignedIn() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.initTwitter("consumer-key", "consumer-secret", CALLBACK);
		browser(); // the user leaves the sign-in page
		// A tweet before sign-in opens the sign-in page again and is posted once the user
		// approves.
		activity.postTweet("First tweet");
		approve(twitter, browser());
		assertEquals("onTweetSuccessful()", PhoneHost.waitForEngine("onTweetSuccessful"));
		assertEquals(Arrays.asList("First tweet"), twitter.tweets);
	}

	@Test
	public void savedLoginIsReusedAndARefusedPostIsOnlyLogged() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.initTwitter("consumer-key", "consumer-secret", CALLBACK);
		approve(twitter, browser());

		BulkyEngineActivity later = PhoneHost.startGame().get();
		later.initTwitter("consumer-key", "consumer-secret", CALLBACK);
		// Gives initTwitter time to open the browser if it were going to. No started activity
		// shows that the saved login was reused.
		Thread.sleep(300);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		twitter.setRefusing(true);
		later.postTweet("Again");
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag("BulkyTwitter").size() > 0, 5000));
		// A refused post is only logged under BulkyTwitter. The engine gets no callback.
		assertTrue(ShadowLog.getLogsForTag("BulkyTwitter").get(0).msg.startsWith("Can't post the tweet"));
		assertFalse(engineLog().contains("onTweetSuccessful()"));
		assertTrue(twitter.tweets.isEmpty());
	}
}
