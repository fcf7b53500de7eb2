// Stand-in for Google Play's billing service (version 3), which is not rebuilt here: a store where nothing
// is paid. It answers from the products that its host gives it; the buy screen's answer is always that the
// user did not pay, and nothing is owned. Under Robolectric the host binds it for the billing intent and
// hands buyResultCode and buyResultData to the activity that started the buy intent.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	/** Product id to its details as JSON. */
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** Purchase token to purchase data (JSON) of what is owned: nothing, where nothing is paid. */
	protected final Map<String, String> owned = new LinkedHashMap<String, String>();

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String id, String title, String description, String price, long priceMicros, String currency) {
		try {
			products.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
					.put("price_amount_micros", priceMicros).put("price_currency_code", currency)
					.put("title", title).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(id)) {
				details.add(products.get(id).toString());
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** The buy screen's result code: the user left it without paying. */
	public int buyResultCode() {
		return Activity.RESULT_CANCELED;
	}

	/** The buy screen's answer. */
	public Intent buyResultData() {
		return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		for (String data : owned.values()) {
			try {
				skus.add(new JSONObject(data).getString("productId"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
