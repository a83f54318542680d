/*
 * One service connection and one in-flight operation name are shared by every method. startSetup
 * binds and reports whether billing is supported. queryInventoryAsync and consumeAsync make their
 * remote calls on a new thread and post the result to the main looper. launchPurchaseFlow opens
 * the store's screen and handleActivityResult finishes it. mAsyncOperation acts as the lock:
 * flagStartAsync sets it, and each path clears it before calling its listener, so a listener may
 * start the next operation. dispose unbinds and drops the service and any pending purchase
 * listener.
 */
package com.dalralor.iutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dalralor.GIBException;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for GIB: binds to it, queries the
 * owned purchases and the products' details, launches the purchase flow and consumes purchases.
 * Every purchase is checked against the app's public key (SHA1withRSA signature of the purchase
 * data); one that fails the check is not delivered. One asynchronous operation runs at a time
 * (another throws GIBException until flagEndAsync); listeners are called on the UI thread.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    // the billing service's response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // the helper's own codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final String TAG = "IabHelper";
    /**
     * Every typed service call passes the "inapp" type with this version, so subscriptions are
     * never queried or bought here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so the listeners of queryInventoryAsync and consumeAsync run on
     * the UI thread even though their work runs on a worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared on disconnect or dispose; the query, consume and
     * purchase calls use it directly, so they need setup to have connected first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the async operation in progress, or null when none; it appears in the GIBException
     * message when a second operation is attempted.
     */
    private String mAsyncOperation;
    /**
     * Request code of the last launched purchase; handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for its activity result; handleActivityResult uses
     * it as its second gate.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package limits the bind to the Play Store app's billing service.
        intent.setPackage("com.android.vending");
        // When no installed service answers the bind intent, the listener is called at once on the
        // caller's thread and nothing is bound, so mServiceConn stays null.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            // Runs on the main thread once bound; isBillingSupported is a blocking remote call,
            // and any non-zero code reaches the listener as a failed result.
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
                            : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; the connection stays registered, so
                // dispose still unbinds it.
                mService = null;
            }
        };
        // The setup listener is called later from onServiceConnected, not from within this method.
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        // mServiceConn is null when setup found no service or was never started, and unbindService
        // throws for a connection that was never bound, hence the check.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes any later activity result return false instead of reaching a
        // disposed helper.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) throws GIBException {
        // Throws before any thread starts if another operation is running, so in that case the
        // listener is never called.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                // A fresh Inventory for each query; on failure the listener still receives it,
                // holding whatever was added before the error.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // SKU details are fetched only when the owned purchases were read successfully
                    // and details were asked for.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The flag is cleared on the main thread just before the listener runs, so the
                // listener can start another async operation.
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws GIBException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another by token; results match purchases by
                // index, one result each, and a RemoteException for one purchase does not stop the
                // rest.
                for (Purchase purchase : purchases) {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                        results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
                    } catch (RemoteException e) {
                        results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                                "Remote exception while consuming sku " + purchase.getSku()));
                    }
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws GIBException {
        // Unlike the other operations, this one runs on the caller's thread and, on success, stays
        // flagged until handleActivityResult receives the store's answer.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The request code and listener are saved before the store's screen starts, so
                // handleActivityResult can match the result it brings back.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returning here leaves the operation flagged and the listener pending until the
                // activity result arrives.
                return;
            }
            // A non-zero code in the buy-intent bundle, such as 7, which IabResult describes as
            // Item Already Owned, ends the flow before any screen opens.
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path clears the listener and the flag before reporting, so the listener
        // receives a null purchase and a new flow can start.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results this helper did not start, so the activity can handle them
        // itself; a second delivery of the same result also returns false because the listener was
        // already cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before it runs, so a new flow launched from inside the
        // callback keeps its own listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        // A missing data intent counts as a bad response; otherwise a missing RESPONSE_CODE extra
        // reads as 0, meaning OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        Purchase purchase = null;
        // The order matters: a cancel is reported as user-canceled whatever code the data carries;
        // next, any non-OK activity result or response code fails; only then is the purchase
        // verified and parsed.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A purchase whose signature does not verify is reported as a failure, and the
            // listener gets a null purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // If parsing fails, the result becomes a bad-response failure and the purchase
                    // stays null.
                    purchase = new Purchase(purchaseData, signature);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Callable from outside as well; it clears the flag but leaves any pending purchase listener
     * in place.
     */
    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    /**
     * Example: while "consume" runs, starting "refresh inventory" throws with both names in the
     * message, and "consume" stays flagged.
     */
    private void flagStartAsync(String operation) throws GIBException {
        if (mAsyncOperation != null) {
            throw new GIBException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // A null continuation token asks the service for the first page of owned purchases.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        // The two lists run in parallel: the signature for data.get(i) is signatures.get(i).
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < data.size(); i++) {
            // Purchases that fail verification are skipped without changing the result; keying by
            // SKU means that when two purchases share a SKU, the later one is kept.
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the owned SKUs and appends requested ones not already present; for example,
        // owned ["coins"] and moreSkus ["coins", "gems"] query ["coins", "gems"].
        ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
        for (String sku : moreSkus) {
            if (!skus.contains(sku)) {
                skus.add(sku);
            }
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        // Each JSON entry becomes one SkuDetails, keyed by its productId.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(json);
            inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // The service leaves RESPONSE_CODE out when it is OK, and may send it as an int or a long.
    @SuppressWarnings("deprecation")
    private static int getResponseCode(Bundle b) {
        // Example: RESPONSE_CODE stored as the long 7 yields 7, while a null bundle or a missing
        // key yields 0.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    // True when signature is the SHA1withRSA signature of signedData under the app's public key.
    private boolean verifyPurchase(String signedData, String signature) {
        // The key is decoded and rebuilt on every call; any exception, such as a null purchase
        // string or signature or a malformed key, is logged and counted as not verified.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
