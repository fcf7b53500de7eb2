/*
 * Tests InAppBilling against BillingServiceStandIn under Robolectric. Each result is read from
 * UnityPlayer.messages, where every entry holds object, method and value. setUp clears the static
 * message list and mBillingService so one test's service can't leak into the next. init registers
 * the store for the billing bind intent and then idles, so the connection callback runs. A
 * purchase takes three steps in order: startBuy sends an intent, the helper builds
 * InAppBillingActivity from it, and answerBuyScreen feeds the store's result to that activity's
 * onActivityResult.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private UnityPlayerActivity activity;
	private InAppBilling billing;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		// mBillingService is static, so without this reset a store bound in an earlier test would
		// still answer.
		InAppBilling.mBillingService = null;
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		billing = new InAppBilling();
	}

	private BillingServiceStandIn store(BillingServiceStandIn store) {
		store.addProduct("a", "Gem", "10 gems", "JPY 120", 120000000L, "JPY");
		store.addProduct("b", "Key", "1 key", "JPY 360", 360000000L, "JPY");
		return store;
	}

	/** Google Play as the device has it: the stand-in answers the billing bind intent; then the game calls Init. */
	private void init(BillingServiceStandIn store) {
		// Only a bind with this action and package gets the store. Any other bind finds no
		// service.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		billing.Init();
		// Binding completes on the main looper, so idling is needed before mBillingService is set.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertLastMessage(String method, String value) {
		// Only the newest message is checked, because earlier calls in the same test leave theirs
		// in the list.
		String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("_InAppPurchase", last[0]);
		assertEquals(method, last[1]);
		assertEquals(value, last[2]);
	}

	/** startBuy, then Android starting InAppBillingActivity from the intent that it sent. */
	private ActivityController<InAppBilling.InAppBillingActivity> startBuy(String productId) {
		billing.startBuy(productId);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(InAppBilling.InAppBillingActivity.class, started).setup();
	}

	/** Google Play's buy screen answering the activity. */
	private static void answerBuyScreen(Activity buyActivity, BillingServiceStandIn store) {
		ShadowActivity.IntentSenderRequest request = shadowOf(buyActivity).getLastIntentSenderRequest();
		shadowOf(buyActivity).callOnActivityResult(request.requestCode, store.buyResultCode(), store.buyResultData());
	}

	@Test
	public void purchaseItemsAnswerWithTheirDetailsOrTheError() {
		// With no store registered nothing is bound, so the request is expected to fail with
		// service_error.
		billing.Init();
		billing.getPurchaseItems("a;b");
		assertLastMessage("_onBILLING_SERVICE_ERROR", "service_error");

		init(store(new BillingServiceStandIn(activity)));
		billing.getPurchaseItems("a;b");
		// The ids are split on ';'. Each product found comes back as id, title, description, price
		// and priceMicros, all joined by ';', without the currency.
		assertLastMessage("_onBILLING_RESPONSE_OK", "a;Gem;10 gems;JPY 120;120000000;b;Key;1 key;JPY 360;360000000");
		billing.getPurchaseItems("z");
		// An unknown id gives an empty DETAILS_LIST, which is reported as List_size_none rather
		// than an empty OK.
		assertLastMessage("_onBILLING_SERVICE_ERROR", "List_size_none");

		// The static service is replaced directly, so a response code other than 0 (here 6) comes
		// back as NG with that code.
		InAppBilling.mBillingService = new BillingServiceStandIn(activity) {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 6);
				return answer;
			}
		};
		billing.getPurchaseItems("a");
		assertLastMessage("_onBILLING_RESPONSE_NG", "6");
	}

	@Test
	public void anUnpaidPurchaseIsCancelled() {
		BillingServiceStandIn store = store(new BillingServiceStandIn(activity));
		init(store);
		InAppBilling.InAppBillingActivity buyActivity = startBuy("a").get();
		// The default store answers RESULT_CANCELED with response code 1. The game gets the cancel
		// error, and the activity must finish itself.
		answerBuyScreen(buyActivity, store);
		assertLastMessage("_onBILLING_SERVICE_ERROR_RES", "result_cancel_error:0");
		assertTrue(buyActivity.isFinishing());
	}

	@Test
	public void aPaidPurchaseKeepsAndSendsTheReceipt() throws Exception {
		// This store answers RESULT_OK with purchase data and a signature, the case of a paid
		// purchase.
		BillingServiceStandIn store = store(new BillingServiceStandIn(activity) {
			@Override
			public int buyResultCode() {
				return Activity.RESULT_OK;
			}

			@Override
			public Intent buyResultData() {
				return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"a\"}")
						.putExtra("INAPP_DATA_SIGNATURE", "sig");
			}
		});
		init(store);
		InAppBilling.InAppBillingActivity buyActivity = startBuy("a").get();
		answerBuyScreen(buyActivity, store);
		// The receipt is the purchase data and the signature joined by ';'.
		String receipt = "{\"productId\":\"a\"};sig";
		assertLastMessage("_onBILLING_RESPONSE_OK_CONS", receipt);
		// The receipt must also be saved as the first line of the private file _InAppPurchase,
		// read back as UTF-8.
		BufferedReader file = new BufferedReader(new InputStreamReader(activity.openFileInput("_InAppPurchase"), "UTF-8"));
		assertEquals(receipt, file.readLine());
		file.close();
	}

	@Test
	public void buyErrorsReachTheGame() {
		init(store(new BillingServiceStandIn(activity)));
		// getBuyIntent answers 4 for an unknown product. The activity must finish at once and pass
		// that code on as NG_BUY.
		assertTrue(startBuy("unknown").get().isFinishing());
		assertLastMessage("_onBILLING_RESPONSE_NG_BUY", "4");

		// Destroying the buy activity before any answer arrives must tell the game activity_error.
		startBuy("a").destroy();
		assertLastMessage("_onBILLING_ACTIVITY_DESTROY_ERROR", "activity_error");
	}

	@Test
	public void orderHistoryConsumesEveryOwnedPurchaseAcrossPages() {
		// Both purchases start out owned, and getPurchases is overridden to return them one per
		// page.
		BillingServiceStandIn store = new BillingServiceStandIn(activity) {
			{
				owned.put("t1", "{\"orderId\":\"o1\",\"productId\":\"a\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}");
				owned.put("t2", "{\"orderId\":\"o2\",\"productId\":\"b\",\"purchaseState\":0,\"purchaseToken\":\"t2\"}");
			}

			/** One purchase a page: t1, then t2 behind the continuation token. */
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// A null token means the first page: t1, pointing on to t2. The second call, with
				// t2, returns t2 and no continuation token, so the paging ends.
				String token = continuationToken == null ? "t1" : continuationToken;
				Bundle page = new Bundle();
				page.putInt("RESPONSE_CODE", 0);
				page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(token)));
				page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(owned.get(token))));
				if (continuationToken == null) {
					page.putString("INAPP_CONTINUATION_TOKEN", "t2");
				}
				return page;
			}
		};
		init(store);
		// getOrderHistory must follow the continuation token and consume the purchase on each
		// page.
		billing.getOrderHistory(null);
		for (String token : new String[] { "t1", "t2" }) {
			// consumePurchase removes the token from owned. A second consume returning
			// ITEM_NOT_OWNED proves InAppBilling already consumed it.
			assertEquals(BillingServiceStandIn.RESULT_ITEM_NOT_OWNED, store.consumePurchase(3, activity.getPackageName(), token));
		}
	}

	@Test
	public void theLastMessageIsSentAgain() {
		init(store(new BillingServiceStandIn(activity)));
		billing.getPurchaseItems("z");
		// Clearing first proves that sendMessageInfo sends the last message again from
		// InAppBilling's own state, not from a message left in the list.
		UnityPlayer.messages.clear();
		InAppBilling.sendMessageInfo();
		assertLastMessage("_onBILLING_SERVICE_ERROR", "List_size_none");
	}

	@Test
	public void destroyUnbindsTheService() {
		init(store(new BillingServiceStandIn(activity)));
		billing.Destroy();
		// Destroy must unbind the same static mServiceConnection that Init bound.
		assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(InAppBilling.mServiceConnection));
	}
}
