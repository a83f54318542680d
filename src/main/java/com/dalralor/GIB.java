/*
 * Connects the app's in-app billing helper to the game engine's EngineCore calls. onCreate keeps
 * the activity weakly, builds the helper and starts setup. When setup succeeds, a background
 * thread asks the engine on its GL thread every 500 ms whether it can take transactions, and
 * collects its product IDs once it can. The inventory query then runs on the UI thread: prices go
 * to the engine, and owned purchases go through handlePur. In handlePur, one-time SKUs reach the
 * engine at once, while the others are consumed first and reach it from the consume callback.
 * onCreate must run before makePurchase, and the activity must forward its results to
 * onActivityResult; every callback stops early once onDestroy has set mHelper to null.
 */
package com.dalralor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dalralor.iutil.IabHelper;
import com.dalralor.iutil.IabResult;
import com.dalralor.iutil.Inventory;
import com.dalralor.iutil.Purchase;
import com.dalralor.iutil.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class GIB {
    private static final String TAG = "GoogleIABXBridge";

    /**
     * Weak, so the bridge does not keep the activity alive; once it is collected, runOnGLThread
     * and runOnUiThread drop their tasks without running them.
     */
    private static WeakReference<Activity> s_activity;
    /**
     * Null before onCreate and after onDestroy; each listener checks it so that results arriving
     * after disposal are ignored.
     */
    private static IabHelper mHelper = null;
    /**
     * Set on the UI thread from setupIABInternalProductIDs just before the inventory query, and
     * read back by mGotInventoryListener.
     */
    private static List<String> productSKUs = null;

    /**
     * Written by the GL-thread check while it holds that check's lock, and read by the polling
     * thread as its loop condition.
     */
    static boolean setupIABInternalIsGameIABReady = false;
    /**
     * Filled from EngineCore.getProductIDs only on the check that first finds the engine ready;
     * null until then.
     */
    static String[] setupIABInternalProductIDs = null;

    /**
     * May return null if the activity was collected; s_activity is only set by onCreate, so this
     * must not be called before it.
     */
    private static Activity getActivity() {
        Activity activity = s_activity.get();
        return activity;
    }    

    @SuppressWarnings("deprecation")
    public static void onCreate(Activity activity, boolean isDebug, String base64PublicKey) {
        // Required because runOnGLThread casts the stored activity to this type to reach its GL
        // thread.
        if(!(activity instanceof AndroidActivityWithGLThread))
        {
            throw new IllegalArgumentException("Must inherit from AndroidActivityWithGLThead");
        }

        // Stored before setup starts, because the setup callback chain later posts work to this
        // activity.
        s_activity = new WeakReference<Activity>(activity);

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64PublicKey);
        mHelper.enableDebugLogging(isDebug);
        // Setup is asynchronous; the inventory query only starts after its listener reports
        // success and the engine is ready.
        setupBB();
    }

    public static void onDestroy() {
        Log.d(TAG, "Destroying helper.");     
        if (mHelper != null) { 
            // Clearing the field after dispose is what makes pending listeners return early.
            mHelper.dispose(); 
            mHelper = null; 
        }
    }

    // Callback for when the inventory query is finished
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Called before the failure check, so the helper's async marker is cleared on both
            // outcomes.
            if (mHelper != null) mHelper.flagEndAsync();     
            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            } 

            Log.d(TAG, "Query inventory was successful.");

            // fetch price 
            for(String sku: productSKUs)
            {
                // Null when the query returned no details for this SKU, which is only logged; the
                // loop goes on with the rest.
                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                if(skuDetails == null) 
                {
                    Log.e(TAG, "Game code SKU do not match the one in android server!");
                }
                else
                {
                    Log.d(TAG, "Update the price to local one from server. SKU: " + skuDetails.getSku());

                    // let the game update the price there now
                    EngineCore.setSU(skuDetails.getSku(), skuDetails.getPrice());
                }
            }

            // status test 
            List<Purchase> purchases = new ArrayList<Purchase>();
            // A second pass over the same SKUs collects the owned purchases; SKUs with no purchase
            // give null and are skipped.
            for(String sku: productSKUs)
            {
                Purchase purchase = inventory.getPurchase(sku);
                if(purchase != null) 
                {
                    // Skip purchase that cannot be verified
                    if (!verifyDeveloperPayload(purchase)) 
                    {
                        Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                        continue;
                    }
                    purchases.add(purchase);
                }
            }
            // handlePur is only reached when at least one purchase passed the check.
            if(purchases.isEmpty() == false)
                handlePur(purchases);

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // PURPOSE: This is the setting up boot sequence of our IAB.
    private static void setupBB()       
    {
        Log.d(TAG, "Starting setup.");

        // startSetup returns at once; the result arrives in this listener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) 
            {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Wait for the game code before querying the inventory.
                checkGameCodeIAPSetupStatus();
            }
        });
    }


    /**
     * A handshake between a new worker thread and the GL thread. The worker holds the lock, sleeps
     * 500 ms, posts a check to the GL thread, then awaits the condition, which releases the lock.
     * The GL task can only take the lock once the worker is waiting, so its signalAll cannot be
     * missed. For example, if the engine first reports ready on the third check, the loop ends
     * after about 1.5 s plus the GL thread's delays.
     */
    private static void checkGameCodeIAPSetupStatus()
    {
        // Created locally, so each setup run has its own lock and condition.
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        new Thread(new Runnable() {
            public void run() {
                lock.lock();
                try
                {
                    while(setupIABInternalIsGameIABReady == false)
                    {
                        // last check failed, sleep and check the gamecode IAP status again later by sending task to game thread
                        try 
                        {
                            // schedule check every 500ms
                            long timeToSleepInMilliseconds = 500; 
                            Thread.sleep(timeToSleepInMilliseconds);
                        } 
                        catch (InterruptedException e) 
                        {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "schedule check on game code transaction readiness");
                        // Readiness and product IDs are read on the GL thread, inside one task, so
                        // the IDs belong to the same check that saw the engine ready.
                        runOnGLThread(new Runnable() {
                            public void run() 
                            {
                                boolean ready = EngineCore.canHandleTransactionNow();
                                lock.lock();

                                try 
                                {

                                    if(ready)
                                    {
                                        //now query the costs of all stuff 
                                        setupIABInternalProductIDs = EngineCore.getProductIDs();
                                    }

                                    // A false result is also stored and signalled, which wakes the
                                    // worker so it can sleep and post another check.
                                    setupIABInternalIsGameIABReady = ready;
                                    condition.signalAll();                          
                                } 
                                finally 
                                {
                                    lock.unlock();
                                }
                            }
                        });
                        try {
                            // The worker returns here with the lock held again; a wake-up that
                            // leaves the flag false just repeats the loop.
                            condition.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                finally 
                {
                    lock.unlock();
                }

                // leaving the loop means the game code is ready to handle IAP
                Log.d(TAG, "schedule check passed. game code is ready"); 
                // Leaving the loop hands the inventory query to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        // Arrays.asList gives a fixed-size list backed by the product ID array.
                        productSKUs = Arrays.asList(setupIABInternalProductIDs);
                        try {
                            // Passing true asks for SKU details as well as purchases, which the
                            // listener needs to read prices.
                            mHelper.queryInventoryAsync(true, productSKUs, mGotInventoryListener);
                        } catch (GIBException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }   
                });
            }
        }).start();
    }

    // PURPOSE: Handling IAP 
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // As in the inventory listener, the async marker is cleared before the outcome is
            // checked.
            if (mHelper != null) mHelper.flagEndAsync();

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }        
            if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // A single purchase is wrapped in a list so it takes the same handlePur path as
            // purchases found by the inventory query.
            List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);

            handlePur(purchases);
        }
    };

    // No payload verification is performed; every purchase is accepted.
    private static boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Splits purchases by the engine's one-time product list. For example, with purchases of "a"
     * and "b" and a one-time list of {"a"}, "a" goes straight to EngineCore.pm with true, while
     * "b" is sent to consumeAsync and only reaches EngineCore.pm, with false, after consumption
     * succeeds.
     */
    private static void handlePur(List<Purchase>originalPurchases)
    {
        if(originalPurchases.isEmpty() == false)
        {
            // check which product are one time purchase and which maybe subscription
            // fetch non subscription product from game engine
            final String[] oneTimePurchaseProduts = EngineCore.getOneTimePurchaseProductIDs();

            // one time purchases are sent directly to the game through JNI
            final Set<String> oneTimePurchases = new HashSet<String>();
            // Copied into a set so each purchase's SKU is checked with one lookup.
            for(String x: oneTimePurchaseProduts)
            {
                oneTimePurchases.add(x);
            }

            // the remaining purchases are consumed first
            final List<Purchase> purchases = new ArrayList<Purchase>();
            for(Purchase purchase: originalPurchases)
            {
                // Null entries are skipped and do not reach either path.
                if(purchase == null)
                    continue;

                if(oneTimePurchases.contains(purchase.getSku()))
                {
                    Log.d(TAG, "one time purchase sent to game");
                    EngineCore.pm(true, purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
                }
                else
                {
                    purchases.add(purchase);
                }                
            }

            if(purchases.isEmpty() == false)
            {
                Log.d(TAG, "ask server to consume purchases now");           
                try {
                    // The consumption results arrive in mMultiConsumeFinishedListener, one result
                    // per purchase.
                    mHelper.consumeAsync(purchases, mMultiConsumeFinishedListener);
                } catch (GIBException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Callback for when a consumption is finished
    private static IabHelper.OnConsumeMultiFinishedListener mMultiConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // Purchases and results are paired by index, and the loop stops at the shorter list; with
        // 3 purchases and 2 results, only the first two are handled.
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
        {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (mHelper != null) mHelper.flagEndAsync();

            int count = 0;
            for(count = 0; count < purchases.size() && count < results.size(); ++count)
            {
                Purchase purchase = purchases.get(count);
                IabResult result = results.get(count);
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                // Only successful consumptions are passed to the engine; failed ones are just
                // logged.
                if (result.isSuccess()) 
                {
                    Log.d(TAG, "Consumption successful. Provisioning.");

                    // now send it to game
                    EngineCore.pm(false, purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
                }
                else 
                {
                    Log.e(TAG, "Error while consuming: " + result);
                }

                Log.d(TAG, "End consumption flow.");
            }

        }
    };


    // PURPOSE: This is the main API to caller of this bridge
    public static void makePurchase(final String productID) 
    {
        // Posted to the UI thread; if the activity has been collected, nothing happens and no
        // toast is shown.
        runOnUiThread(new Runnable() {
            public void run() {
                String payload = "";
                Activity activity = getActivity();
                try {
                    if (mHelper != null) { 
                        // 10001 is passed as the request code, so the result of this flow comes
                        // back through onActivityResult with the same value.
                        mHelper.launchPurchaseFlow(activity, productID, 10001, 
                                mPurchaseFinishedListener, payload);
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // A failure to start the flow is shown to the user as a short toast asking
                    // them to retry.
                    Toast.makeText(activity,"Please retry in a few seconds.",Toast.LENGTH_SHORT).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(activity,"Please retry in a few seconds.",Toast.LENGTH_SHORT).show();
                } catch (GIBException e) {
                    e.printStackTrace();
                    Toast.makeText(activity,"Please retry in a few seconds.",Toast.LENGTH_SHORT).show();
                } catch (java.lang.Error eRR) {
                    // An Error is caught here too, but only printed, with no toast.
                    eRR.printStackTrace();
                }
            }
        });
    }

    // PURPOSE: Forwards activity results to the IAB helper.
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Reports the result as not handled before onCreate or after onDestroy, so the caller
        // deals with it.
        if(mHelper == null)
        {
            return false;
        }

        if (mHelper.handleActivityResult(requestCode, resultCode, data)) 
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
        return false;

    }

    private static void runOnGLThread(final Runnable r)
    {
        // Assumes onCreate has run; a collected activity means the task is dropped.
        Activity activity = s_activity.get();

        if (activity != null) {
            ((AndroidActivityWithGLThread)activity).runOnGLThread(r);    
        }
    }

    private static void runOnUiThread(final Runnable r)
    {
        Activity activity = s_activity.get();

        if (activity != null) {
            // Activity.runOnUiThread runs the task at once when called on the UI thread, and
            // otherwise queues it.
            activity.runOnUiThread(r);
        }
    }
}
