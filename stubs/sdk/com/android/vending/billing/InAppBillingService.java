package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (version 3), which is Google's and is not
 * rebuilt. It answers unpaid: it sells the products a test gives it at the test's prices, and a
 * purchase is owned only once a test's own call completes it; consuming it ends the ownership.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** SKU to {purchase data, signature, purchase token}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** A test's own call: the store sells the product at that price. */
	public synchronized void addProduct(String sku, String price) {
		prices.put(sku, price);
	}

	/**
	 * A test's own call: the store completes a purchase (JSON purchase data and its signature, both
	 * the test's), which is owned from then on. Answers the result the purchase screen returns.
	 */
	public synchronized Intent completePurchase(String purchaseData, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseData);
		owned.put(purchase.getString("productId"), new String[] {purchaseData, signature, purchase.getString("purchaseToken")});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				// Each detail carries only productId and price; the Play service also gives type,
				// title and description.
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(prices.get(sku)) + "}");
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) {
			return response(4);
		}
		if (owned.containsKey(sku)) {
			return response(7);
		}
		Intent buy = new Intent().setPackage("com.android.vending").putExtra("productId", sku)
				.putExtra("developerPayload", developerPayload);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// All owned items come in one page with no continuation token; the Play service pages long
		// lists.
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			skus.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> purchases = owned.values().iterator(); purchases.hasNext();) {
			if (purchases.next()[2].equals(purchaseToken)) {
				purchases.remove();
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
