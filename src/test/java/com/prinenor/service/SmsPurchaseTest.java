package com.prinenor.service;

import static com.prinenor.host.PhoneHost.engineLog;
import static com.prinenor.host.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.jalrevan.pxsmsunlock2.Pxsmsunlock_handler;
import com.jalrevan.pxsmsunlock2.Pxsmsunlock_params;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.host.PhoneHost;
import com.prinenor.host.SmsGateway;
import com.prinenor.tunesup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the SMS purchase screens, matched by dialog title, against SmsGateway. The gateway holds
 * the same merchant reference and key as the handler parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
	private static final String REFERENCE = "48956";
	private static final String FIRST_ITEM = "NDg5NTZfMDFfMDhfMDhf8E"; // 48956_01_08_08_ with its CRC
	private SmsGateway gateway;

	@Before
	public void setUp() {
		// the operator's record of the app's merchant reference and key
		gateway = new SmsGateway(REFERENCE, "7942413353627664212100683643");
	}

	/**
	 * Waits up to 40000 ms for a showing dialog with this title. A timeout is not asserted by
	 * itself, but the title check after it then fails. String.valueOf turns a null title into
	 * "null", which never matches.
	 */
	private static AlertDialog dialog(String title) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 40000);
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, String.valueOf(shadowOf(latest).getTitle()));
		return latest;
	}

	/** The game sells the first item by SMS: D, C, then E while the SMS goes. */
	private BulkyEngineActivity buyFirstItem() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		// The store must be set before init and before buyItem. Every test sets it back to
		// GOOGLE_PLAY at the end, because the field is static and shared with other tests.
		ShopManager.store = ShopManager.Stores.SFR_SMS;
		SFRHelper.getInstance().init(activity);
		activity.buyItem(0, 1);
		AlertDialog d = dialog(activity.getString(R.string.sfr_buy_expansion));
		assertEquals("Buy this item for 0,99€ by SMS.", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog c = dialog(activity.getString(R.string.sfr_confirm));
		c.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(activity.getString(R.string.sfr_sending_sms));
		assertTrue(waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		// Only the prefix of the sent SMS is checked. The rest of the text varies with each
		// purchase.
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("SFUN A4 "));
		return activity;
	}

	@Test
	public void paidPurchaseUnlocksTheItemAndTellsTheEngine() throws Exception {
		BulkyEngineActivity activity = buyFirstItem();
		gateway.setPaying(true);
		// While paying is on, deliver returns the unlock code; while it is off, it returns null.
		assertNotNull(gateway.deliver(activity));
		dialog(activity.getString(R.string.sfr_payment_accepted));
		assertTrue(engineLog().contains("onItemBought(0)"));
		// -2 means the unlock was already taken and handed to the engine. An unlock still pending
		// reads 1, as codeThatArrivedWhileTheAppWasGoneIsFoundInTheInboxOrTypedIn shows.
		assertEquals(-2, SFRHelper.getInstance().handler.check_inapp(FIRST_ITEM));
		ShopManager.store = ShopManager.Stores.GOOGLE_PLAY;
	}

	@Test
	public void unpaidPurchaseEndsInHThenAWrongTypedCodeIsRefused() throws Exception {
		BulkyEngineActivity activity = buyFirstItem();
		assertNull(gateway.deliver(activity));
		// With no code, the flow falls back to screen H, which reuses the buy title. The sent and
		// received counters are both 1.
		AlertDialog h = dialog(activity.getString(R.string.sfr_buy_expansion));
		assertEquals(1, SFRHelper.getInstance().handler.check_inapp_sent(FIRST_ITEM));
		assertEquals(1, SFRHelper.getInstance().handler.check_inapp_received(FIRST_ITEM));
		h.findViewById(R.id.sfr_screenh_button2).performClick();
		AlertDialog k = dialog(activity.getString(R.string.sfr_enter_activation_code));
		((EditText) k.findViewById(R.id.sfr_screenk_input1)).setText("000000");
		k.findViewById(R.id.sfr_screenk_button1).performClick();
		// A wrong code is echoed in the toast before the failure text. Screen K stays open, and no
		// item is reported as bought.
		assertEquals("000000 " + activity.getString(R.string.sfr_enter_activation_code_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(engineLog().stream().anyMatch(call -> call.startsWith("onItemBought")));
		k.findViewById(R.id.sfr_screenk_button2).performClick();
		// K's second button goes back to H. H's first button starts the purchase again at the
		// confirm screen.
		dialog(activity.getString(R.string.sfr_buy_expansion)).findViewById(R.id.sfr_screenh_button1).performClick();
		dialog(activity.getString(R.string.sfr_confirm));
		ShopManager.store = ShopManager.Stores.GOOGLE_PLAY;
	}

	@Test
	public void codeThatArrivedWhileTheAppWasGoneIsFoundInTheInboxOrTypedIn() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		Pxsmsunlock_handler handler = new Pxsmsunlock_handler(activity, new Pxsmsunlock_params(REFERENCE, "7942413353627664212100683643", false));
		assertEquals(1, handler.initiate_inapp(FIRST_ITEM));
		// The handler stops listening, so the delivered SMS is not caught as it arrives.
		// check_inapp stays -1 until check_inbox reads the code from the inbox.
		handler.unregister();
		gateway.setPaying(true);
		String code = gateway.deliver(activity);
		assertEquals(-1, handler.check_inapp(FIRST_ITEM));
		handler.check_inbox(activity);
		assertEquals(1, handler.check_inapp(FIRST_ITEM));
		// Returns 1 here, when one unlock was pending. After reset() it returns -2, when nothing
		// is pending.
		assertEquals(1, handler.get_and_clear_inapp());
		assertEquals(-2, handler.check_inapp(FIRST_ITEM));

		// typed in screen K: the engine is told of the item that was bought
		ActivityController<? extends BulkyEngineActivity> game = PhoneHost.startGame();
		ShopManager.store = ShopManager.Stores.SFR_SMS;
		SFRHelper.getInstance().init(game.get());
		// With the listener off, the code can only be entered by typing it on screen K.
		SFRHelper.getInstance().handler.unregister();
		assertEquals(1, SFRHelper.getInstance().handler.initiate_inapp(FIRST_ITEM));
		String typed = gateway.deliver(game.get());
		// Because the item's SMS was already sent, buying again shows screen H, which has the
		// button for typing a code.
		game.get().buyItem(0, 1);
		AlertDialog h = dialog(game.get().getString(R.string.sfr_buy_expansion));
		assertNotNull(h.findViewById(R.id.sfr_screenh_button2));
		h.findViewById(R.id.sfr_screenh_button2).performClick();
		AlertDialog k = dialog(game.get().getString(R.string.sfr_enter_activation_code));
		((EditText) k.findViewById(R.id.sfr_screenk_input1)).setText(typed);
		k.findViewById(R.id.sfr_screenk_button1).performClick();
		assertTrue(engineLog().contains("onItemBought(0)"));
		assertNotNull(code);
		ShopManager.store = ShopManager.Stores.GOOGLE_PLAY;
	}

	@Test
	public void libraryKeepsItsRules() throws Exception {
		BulkyEngineActivity activity = PhoneHost.startGame().get();
		// The last argument turns on test mode, which is why the price below reads 0,00€.
		Pxsmsunlock_handler handler = new Pxsmsunlock_handler(activity, new Pxsmsunlock_params(REFERENCE, "7942413353627664212100683643", true));
		assertEquals(-3, handler.initiate_inapp("NDg5NTZfMDFfMDhfMDhf00")); // wrong CRC
		assertEquals(-3, handler.initiate_inapp("MTIzNDVfMDFfMDhfMDhf83")); // other reference
		// Extensions 0 and 64 are both refused, while extension 1 is accepted.
		assertEquals(-3, handler.initiate_inapp("NDg5NTZfMDBfMDhfMDhf87")); // extension 0
		assertEquals(-3, handler.initiate_inapp("NDg5NTZfNjRfMDhfMDhf03")); // extension 64
		assertEquals("0,00€", handler.display_prix(FIRST_ITEM)); // free in test mode

		// an item past its time to live is reset, not sent again
		activity.getSharedPreferences("pxsmsinapp_prefs_" + REFERENCE, 0).edit().putInt("item_001_prx", 99).putString("item_001_tkn", "123")
				.putString("item_001_cod", "").putString("item_001_ttl", "2020-01-01").putInt("item_001_snt", 1)
				.putInt("item_001_rcv", 1).putBoolean("item_001_ulk", false).commit();
		// The stored time to live is already past, so the item is reset and -1 is returned without
		// sending another SMS.
		assertEquals(-1, handler.initiate_inapp(FIRST_ITEM));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		assertTrue(handler.dump().contains("Extension : 1\n"));
		handler.reset();
		assertFalse(handler.dump().contains("Extension"));
		// reset() removes every item, so dump lists no extension and nothing is pending.
		assertEquals(-2, handler.get_and_clear_inapp());
		// Each URL is built from a fixed prefix, the page code, "_", and the merchant reference.
		assertEquals("http://games.example/e/SJUS_CGV_48956", handler.get_sfr_url("CGV", null));
		assertEquals("http://games.example/e/SJUS_MORE_48956", handler.get_sfr_url("MORE", null));
		assertEquals("http://games.example/e/SJUS_GAME_48956", handler.get_sfr_url("GAME", null));
	}
}
