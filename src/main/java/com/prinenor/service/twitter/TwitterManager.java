package com.prinenor.service.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.prinenor.engine.BulkyEngineJNI;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in (OAuth through the browser, back through the callback URL) and tweets.
 */
public class TwitterManager {
	private static final String TAG = "BulkyTwitter";
	private static final String PREFERENCES = "twitter";
	private static final String PREF_TOKEN = "oauth_token";
	private static final String PREF_SECRET = "oauth_token_secret";

	private final String m_consumerKey;
	private final String m_consumerSecret;
	private final String m_callbackUrl;
	/**
	 * Kept across the trip to the browser and read in onResume; null means no sign-in is under
	 * way.
	 */
	private RequestToken m_requestToken;
	private String m_pendingTweet;

	public TwitterManager(String consumerKey, String consumerSecret, String callbackUrl) {
		m_consumerKey = consumerKey;
		m_consumerSecret = consumerSecret;
		m_callbackUrl = callbackUrl;
	}

	private Twitter newTwitter() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(m_consumerKey, m_consumerSecret);
		return twitter;
	}

	private AccessToken savedAccessToken(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = prefs.getString(PREF_TOKEN, null);
		String secret = prefs.getString(PREF_SECRET, null);
		// Only a saved token together with its secret counts as signed in.
		return (token == null || secret == null) ? null : new AccessToken(token, secret);
	}

	/** Signed in already with a saved token; else asks for a request token and opens the authorization page. */
	public void checkForSavedLogin(final Activity activity) {
		if (savedAccessToken(activity) != null) {
			return;
		}
		// The request-token call goes to the network, so it runs off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					m_requestToken = newTwitter().getOAuthRequestToken(m_callbackUrl);
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_requestToken.getAuthenticationURL())));
				} catch (TwitterException e) {
					Log.e(TAG, "Can't get a request token: " + e.getMessage());
				}
			}
		}).start();
	}

	/** Back from the authorization page through the callback URL: trades the verifier for the access token. */
	public void onResume(Activity activity) {
		Uri uri = activity.getIntent().getData();
		// Only an intent that came back through the callback URL, after a request token was
		// obtained, is traded for an access token.
		if (m_requestToken == null || uri == null || !uri.toString().startsWith(m_callbackUrl)) {
			return;
		}
		String verifier = uri.getQueryParameter("oauth_verifier");
		try {
			AccessToken token = newTwitter().getOAuthAccessToken(m_requestToken, verifier);
			// Cleared so that a later resume with the same intent does not trade the verifier a
			// second time.
			m_requestToken = null;
			activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(PREF_TOKEN, token.getToken())
				.putString(PREF_SECRET, token.getTokenSecret())
				.commit();
			if (m_pendingTweet != null) {
				String text = m_pendingTweet;
				// Cleared before posting; postTweet now finds the saved token and posts without
				// another sign-in.
				m_pendingTweet = null;
				postTweet(text, activity);
			}
		} catch (TwitterException e) {
			Log.e(TAG, "Can't get the access token: " + e.getMessage());
		}
	}

	/** Posts the text with the saved sign-in; without one, signs in first and posts it once signed in. */
	public void postTweet(final String text, final Activity activity) {
		final AccessToken token = savedAccessToken(activity);
		if (token == null) {
			// Only one text waits: a second call before sign-in ends replaces the first.
			m_pendingTweet = text;
			checkForSavedLogin(activity);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					Twitter twitter = newTwitter();
					twitter.setOAuthAccessToken(token);
					twitter.updateStatus(text);
					// Only success reaches the engine; failures are just logged.
					BulkyEngineJNI.onTweetSuccessful();
				} catch (TwitterException e) {
					Log.e(TAG, "Can't post the tweet: " + e.getMessage());
				}
			}
		}).start();
	}
}
