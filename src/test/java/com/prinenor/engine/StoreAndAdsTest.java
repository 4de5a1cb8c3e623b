package com.prinenor.engine;

import static com.prinenor.host.PhoneHost.engineLog;
import static com.prinenor.host.PhoneHost.waitFor;
import static com.prinenor.host.PhoneHost.waitForEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.prinenor.host.PhoneHost;
import com.prinenor.host.StatsServer;
import com.prinenor.service.ShopManager;
import com.prinenor.service.download.BulkyDownloadActivity;
import com.prinenor.tunesup.MyProjectActivity;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.helper.AbstractBillingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreAndAdsTest {

	/**
	 * These statics live on across tests in the same process, so each test puts them back to their
	 * defaults.
	 */
	@After
	public void tearDown() {
		AbstractBillingActivity.setPaying(false);
		PurchasingManager.setPurchaseRequestStatus(PurchaseRequestStatus.FAILED);
		BulkyEngineActivity.bChartboostEnabled = false;
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void googlePlayPurchaseTellsTheEngineOnceBillingAnswersOk() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		assertTrue(logs("In-App Billing").contains("Google Play in-app billing supported"));
		AbstractBillingActivity.setPaying(true);
		activity.buyItem(2, 1);
		// The item index is reported back as is: buying 2 gives onItemBought(2).
		assertEquals("onItemBought(2)", waitForEngine("onItemBought("));
	}

	@Test
	public void unpaidGooglePlayPurchaseBuysNothing() {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		activity.buyItem(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// An unpaid purchase ends as user-cancelled, and nothing is bought.
		assertTrue(logs("In-App Billing").contains("Error during the transaction : RESULT_USER_CANCELED"));
		assertFalse(engineLog().stream().anyMatch(call -> call.startsWith("onItemBought")));
	}

	@Test
	public void amazonPurchaseKeepsTheRequestUntilItSucceeds() {
		PhoneHost.setUpDevice();
		ActivityController<MyProjectActivity> game = Robolectric.buildActivity(MyProjectActivity.class).create();
		// The store is chosen after create but before start.
		ShopManager.store = ShopManager.Stores.AMAZON;
		game.start().resume();
		BulkyEngineActivity activity = game.get();

		activity.buyItem(1, 1);
		// A request is held in the map until its response comes.
		assertEquals(1, ShopManager.getInstance().requestMap.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(engineLog().stream().anyMatch(call -> call.startsWith("onItemBought")));
		// A failed request stays in the map, so it is cleared by hand.
		ShopManager.getInstance().requestMap.clear();

		PurchasingManager.setPurchaseRequestStatus(PurchaseRequestStatus.SUCCESSFUL);
		activity.buyItem(4, 1);
		// Item 4 maps to SKU 005, one more than the index, in three digits.
		assertEquals("com.prinenor.tunesup.005", ShopManager.getInstance().requestMap.values().iterator().next());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engineLog().contains("onItemBought(4)"));
		assertTrue(ShopManager.getInstance().requestMap.isEmpty());
	}

	@Test
	public void tapjoyPointsAreRedeemedOnResume() {
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		assertFalse(engineLog().stream().anyMatch(call -> call.startsWith("onCurrencyRedeemed")));
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(50);
		game.pause().resume();
		// Points are redeemed once; a second resume does not redeem them again.
		assertTrue(engineLog().contains("onCurrencyRedeemed(50)"));
		game.pause().resume();
		assertEquals(1, engineLog().stream().filter(call -> call.startsWith("onCurrencyRedeemed")).count());
		game.get().TapJoyShowOffers();
		assertEquals(1, logs("Tapjoy").size());
	}

	@Test
	public void bannerShowsRefreshesAndHides() {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		int loads = logs("MoPub").size();
		activity.showBannerAds(true);
		assertEquals(View.VISIBLE, activity.mAdView.getVisibility());
		assertTrue(activity.mAdView.getAutorefreshEnabled());
		assertEquals(loads + 1, logs("MoPub").size());
		activity.showBannerAds(true);
		// Showing again while already shown loads no new ad.
		assertEquals(loads + 1, logs("MoPub").size());
		activity.showBannerAds(false);
		assertEquals(View.INVISIBLE, activity.mAdView.getVisibility());
		assertFalse(activity.mAdView.getAutorefreshEnabled());
	}

	@Test
	public void interstitialOnlyWhenChartboostIsEnabled() {
		// Chartboost is created only when the flag is set before the game starts.
		BulkyEngineActivity plain = PhoneHost.startGame().get();
		plain.showInterstitial();
		assertNull(plain.chartboost);
		BulkyEngineActivity.bChartboostEnabled = true;
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		assertTrue(activity.chartboost.isSessionStarted());
		activity.showInterstitial();
		assertEquals(1, logs("Chartboost").size());
	}

	@Test
	public void flurryIsStartedWithTheAppAndLogsEvents() {
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("probe"));
		game.get().logFlurryEvent("level_done", new String[] { "level", "3", "stars", "2" });
		game.get().logFlurryEvent("quit", null);
		game.pause().stop();
	}

	@Test
	public void statsAreSentOncePerDevice() throws Exception {
		StatsServer stats = StatsServer.get();
		stats.queries.clear();
		PhoneHost.setUpDevice();
		PhoneHost.launch();
		// This file marks that the stats were sent; while it exists, no query is made.
		File flag = new File(Environment.getExternalStorageDirectory(), "LanneRo/com.prinenor.tunesup-stats");
		assertTrue(waitFor(flag::exists, 10000));
		assertEquals(1, stats.queries.size());
		String query = stats.queries.get(0);
		assertTrue(query, query.startsWith("/ws_android.php?udid=356938035643809&package=com.prinenor.tunesup&lang="));
		assertTrue(query, query.contains("&os=") && query.endsWith("&country=fr"));

		PhoneHost.launch();
		// Gives a second query time to arrive so the count can prove none was sent.
		Thread.sleep(500);
		assertEquals(1, stats.queries.size());

		// a device that gives no id sends its stats all the same
		assertTrue(flag.delete());
		PhoneHost.newProcess();
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(null);
		Robolectric.buildActivity(BulkyDownloadActivity.class).setup();
		assertTrue(waitFor(flag::exists, 10000));
		// Without a device id the udid parameter is sent empty.
		assertTrue(stats.queries.get(1), stats.queries.get(1).startsWith("/ws_android.php?udid=&package=com.prinenor.tunesup&lang="));
	}
}
