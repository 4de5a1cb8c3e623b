package com.prinenor.service;

import static com.prinenor.host.PhoneHost.engineLog;
import static com.prinenor.host.PhoneHost.waitFor;
import static com.prinenor.host.PhoneHost.waitForEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.host.FacebookServer;
import com.prinenor.host.PhoneHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the game's Facebook calls against FacebookServer and checks each one by the callback text
 * that waitForEngine reads back from the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private FacebookServer facebook;
	private BulkyEngineActivity game;

	@Before
	public void setUp() throws Exception {
		facebook = FacebookServer.get();
		// clear() drops the users, tokens and requests that earlier tests left behind. Tokens
		// issued before it stop being valid, and scoresOfTheUserAndFriends relies on that.
		facebook.clear();
		// Users 200 and 300 are both friends of 100 but not of each other. Only 100 and 200 get a
		// picture, so 300 has none.
		facebook.addUser("100", "Alice Martin", "alice.martin").picture = new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		facebook.addUser("200", "Bob Durand", "bob.durand").picture = new byte[] { (byte) 0xff, (byte) 0xd8, 4 };
		facebook.addUser("300", "Chloe Petit", "chloe.petit");
		facebook.befriend("100", "200");
		facebook.befriend("100", "300");
		// The game must exist before any sign-in, because the token cache is written through its
		// context.
		game = PhoneHost.startGame().get();
	}

	/** The user had signed in before: the SDK's token cache holds a token that the stand-in issued. */
	private void signedInBefore(String userId, String... permissions) throws Exception {
		Bundle cached = new Bundle();
		TokenCachingStrategy.putToken(cached, facebook.issueToken(userId, permissions));
		// The token expires 3600000 ms (one hour) from now, so the SDK opens the session from the
		// cache without showing a dialog.
		TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600000L));
		TokenCachingStrategy.putLastRefreshDate(cached, new Date());
		TokenCachingStrategy.putSource(cached, AccessTokenSource.WEB_VIEW);
		// The permissions listed must match the ones the token was issued with. Without
		// publish_actions, a score post asks the user again.
		TokenCachingStrategy.putPermissions(cached, Arrays.asList(permissions));
		new SharedPreferencesTokenCachingStrategy(game).save(cached);
		game.fbLogin();
		// No dialog is answered here, so a success callback shows that the cached token alone
		// opened the session.
		assertNotNull(waitForEngine("fbLoginSuccessful("));
	}

	/** The SDK's login activity that the game started: its dialog is completed (or cancelled) by the user. */
	private void loginDialog(String userId) throws Exception {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The one-slot array lets the lambda hand back the intent, since a lambda can only capture
		// effectively final locals. The login is started asynchronously, so it is polled for up to
		// 5000 ms.
		assertTrue(waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivityForResult()) != null, 5000));
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started[0].intent);
		// Gives LoginActivity the game as its caller, as startActivityForResult would on a device.
		shadowOf(login.get()).setCallingPackage(game.getPackageName());
		login.setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = PhoneHost.findWebView(dialog.getWindow().getDecorView());
		// A null user cancels the dialog. Otherwise the server turns the loaded dialog URL into
		// the redirect that carries the token.
		String redirect = userId == null ? "fbconnect://cancel" : facebook.completeLogin(shadowOf(page).getLastLoadedUrl(), userId);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		assertTrue(waitFor(login.get()::isFinishing, 5000));
		// The result is passed back to the game by hand: the two activities are built separately
		// and nothing else routes it.
		shadowOf(game).receiveResult(started[0].intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
	}

	@Test
	public void newUserSignsInThroughTheDialogThenSignsOut() throws Exception {
		game.fbLogin();
		loginDialog("100");
		assertEquals("fbLoginSuccessful(Alice Martin, 100, alice.martin)", waitForEngine("fbLoginSuccessful("));
		game.fbLogout();
		assertEquals("fbLogoutSuccessful()", waitForEngine("fbLogoutSuccessful"));
		assertEquals("", Session.getActiveSession().getAccessToken());
		// Logging out must also empty the cache, or the next start would sign in again without the
		// dialog.
		assertTrue(new SharedPreferencesTokenCachingStrategy(game).load().isEmpty());
	}

	@Test
	public void cancelledSignInIsAnError() throws Exception {
		game.fbLogin();
		loginDialog(null);
		assertEquals("fbLoginError()", waitForEngine("fbLoginError"));
	}

	@Test
	public void scoreIsPostedOncePublishingIsGranted() throws Exception {
		signedInBefore("100", "public_profile");
		game.fbGetScore();
		// Reading the score needs only public_profile. A user who never posted reads 0.
		assertEquals("fbGetScoreSuccessful(0)", waitForEngine("fbGetScoreSuccessful"));
		game.fbPostScore(1200);
		// Posting needs publish_actions, which this token lacks, so the post opens the login
		// dialog again and completes after it.
		loginDialog("100");
		assertEquals("fbPostScoreSuccessful()", waitForEngine("fbPostScore"));
		assertEquals(Integer.valueOf(1200), facebook.getUser("100").score);
	}

	@Test
	public void scoresOfTheUserAndFriends() throws Exception {
		signedInBefore("100", "public_profile", "publish_actions");
		game.fbPostScore(1500);
		assertEquals("fbPostScoreSuccessful()", waitForEngine("fbPostScore"));
		game.fbGetScore();
		assertEquals("fbGetScoreSuccessful(1500)", waitForEngine("fbGetScoreSuccessful"));
		game.fbRetrieveFriendsScoreList();
		// Only the user's own score appears, because neither friend has posted one.
		assertEquals("fbRetrieveFriendsScoreListSuccessfull([Alice Martin, 100, 1500])", waitForEngine("fbRetrieveFriendsScoreList"));

		facebook.clear(); // the token is no longer valid
		game.fbGetScore();
		assertEquals("fbGetScoreError(Invalid OAuth access token.)", waitForEngine("fbGetScoreError"));
	}

	@Test
	public void friendsAndTheirPictures() throws Exception {
		signedInBefore("100", "public_profile");
		game.fbRetrieveFriendsList();
		// Friends come as flat id, name pairs, in the order they were befriended.
		assertEquals("fbRetrieveFriendsListSuccessfull([200, Bob Durand, 300, Chloe Petit])", waitForEngine("fbRetrieveFriendsList"));
		game.fbLoadProfilePicture(new String[] { "300", "200" });
		assertEquals("fbProfilePictureLoadSuccessfull(200)", waitForEngine("fbProfilePictureLoad"));
		File saved = new File(game.getFilesDir(), "save/Facebook/200_new.jpg");
		assertTrue(Arrays.equals(new byte[] { (byte) 0xff, (byte) 0xd8, 4 }, Files.readAllBytes(saved.toPath())));
		// Pictures are asked for 300, then 200. Only 200 has one, so exactly one callback comes,
		// for 200, and it is saved as "<id>_new.jpg". 300 produces no callback at all.
		assertEquals(1, engineLog().stream().filter(call -> call.startsWith("fbProfilePictureLoad")).count());
	}

	@Test
	public void giftsAreSentThroughTheRequestsDialogAndReceivedOnce() throws Exception {
		signedInBefore("100", "public_profile");
		game.fbSendGiftToPlayer("200", "A gift", "Here is a life", "life");
		// The requests dialog is shown from the main looper, so the looper must run before the
		// dialog can be found.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		WebView dialog = PhoneHost.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		String page = shadowOf(dialog).getLastLoadedUrl();
		// The dialog URL carries the recipient and the URL-encoded message, with %20 for each
		// space.
		assertTrue(page, page.contains("to=200") && page.contains("message=Here%20is%20a%20life"));
		shadowOf(dialog).getWebViewClient().shouldOverrideUrlLoading(dialog, facebook.completeRequestsDialog(page));
		assertEquals("fbSendGiftToPlayerSuccessful(life)", waitForEngine("fbSendGiftToPlayer"));
		// The second gift is cancelled below, so this request is the only one the server stores.
		assertEquals("Here is a life", facebook.appRequests.values().iterator().next().get("message"));
		game.fbSendGiftToPlayer("300", "A gift", "Another life", "life");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		WebView cancelled = PhoneHost.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(cancelled).getWebViewClient().shouldOverrideUrlLoading(cancelled, "fbconnect://cancel");
		assertEquals("fbSendGiftToPlayerError(life, Request cancelled)", waitForEngine("fbSendGiftToPlayerError"));

		// This request has no data, so it is not reported as a gift. Only the coin from 200 comes
		// back.
		facebook.addAppRequest("300", "100", "Come and play", null);
		facebook.addAppRequest("200", "100", "A coin for you", "coin");
		game.fbReceiveGift();
		assertEquals("fbReceiveGiftSuccessfull([200, Bob Durand, coin])", waitForEngine("fbReceiveGift"));
		// Every request addressed to 100 is deleted once received, including the one without data.
		assertTrue(waitFor(() -> facebook.appRequests.values().stream().noneMatch(r -> "100".equals(r.get("to"))), 5000));

		// a list that can't be read deletes none of its gifts: they are still there for the next try
		String star = facebook.addAppRequest("200", "100", "A star for you", "star");
		// A request with no sender makes the whole list fail to parse.
		facebook.addAppRequest(null, "100", "Sent by the game itself", null);
		ShadowLog.clear();
		game.fbReceiveGift();
		assertEquals("fbReceiveGiftError(Exception raised while parsing Facebook gift list.)", waitForEngine("fbReceiveGift"));
		// Waits the full 1000 ms and expects the star request never to disappear.
		assertFalse(waitFor(() -> !facebook.appRequests.containsKey(star), 1000));
	}

	@Test
	public void wallMessageAndStory() throws Exception {
		signedInBefore("100", "public_profile", "publish_actions");
		game.fbPublishWallMessage("New record", "I beat level 3", "http://game.example/", "http://game.example/icon.png", "TunesUp");
		assertEquals("fbPublishWallMessageSuccessfull(true)", waitForEngine("fbPublishWallMessage"));
		Map<String, String> post = facebook.feed.get(0);
		assertEquals("http://game.example/", post.get("link"));
		assertEquals("http://game.example/icon.png", post.get("picture"));
		assertEquals("I beat level 3", post.get("description"));

		// The action path keeps "me/<namespace>:<action>" and drops the query string. The object
		// is created first, and the action then refers to its id.
		FacebookHelper.getInstance().postStory("tunesup:level", "level", "http://game.example/l3.png", "http://game.example/l3", "Level 3", "me/tunesup:beat?x=1");
		assertEquals("fbPostStorySuccessful(true)", waitForEngine("fbPostStory"));
		String object = facebook.objects.keySet().iterator().next();
		assertEquals(object, facebook.actions.get(0).get("level"));
		assertEquals("tunesup:beat", facebook.actions.get(0).get("action"));
	}
}
