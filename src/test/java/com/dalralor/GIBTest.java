/*
 * Tests GIB's in-app billing against an InAppBillingService that is bound through Robolectric's
 * package-manager and application shadows. Purchase data is signed with RSA keys generated once
 * per class. setUpGIB binds the service, calls GIB.onCreate with the public key of key and waits
 * until Engine has recorded a setSU for each product. buy then calls makePurchase and passes
 * onActivityResult either the store's completed purchase or a cancel. The pm calls that Engine
 * records show which purchases got through: the right key delivers one, while the wrong key, a
 * cancel or a missing service deliver none.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.dalralor.br.MainActivity;
import com.dalralor.stubs.Engine;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** In-app billing through GIB, with the stand-in store bound and the test's own key. */
@RunWith(RobolectricTestRunner.class)
public class GIBTest {
	/**
	 * Generated once for all tests. Data signed with key must pass GIB's check, and data signed
	 * with otherKey must fail it.
	 */
	private static KeyPair key;
	private static KeyPair otherKey;
	private MainActivity activity;
	private InAppBillingService store;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		key = generator.generateKeyPair();
		otherKey = generator.generateKeyPair();
	}

	@Before
	public void start() {
		Engine.reset();
		// GIB keeps this ready flag in a static field, so it is cleared before each new activity
		// is built.
		GIB.setupIABInternalIsGameIABReady = false;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		store = new InAppBillingService(activity);
		store.addProduct("gold", "0,99 €");
		store.addProduct("noads", "1,99 €");
		// Answers are keyed by engine call name: here the engine can take a transaction now, and
		// its products are gold and noads in that order.
		Engine.answers.put("canHandleTransactionNow", true);
		Engine.answers.put("getProductIDs", new String[] {"gold", "noads"});
	}

	private static String data(String sku) {
		// orderId and purchaseToken are derived from the sku, so assertPm can rebuild the expected
		// values from the sku alone.
		return "{\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":7,\"purchaseToken\":\"t-" + sku + "\"}";
	}

	private static String sign(KeyPair signer, String data) throws Exception {
		// SHA1withRSA over the UTF-8 bytes, Base64-encoded; GIB is given the matching public key
		// in onCreate.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static void await(String name, int count) throws InterruptedException {
		// Polls for up to 10 seconds, idling the main looper each round so posted callbacks run,
		// and fails naming the call if the count is never reached.
		long end = System.currentTimeMillis() + 10000;
		while (Engine.callsNamed(name).size() < count) {
			assertTrue("waiting for " + name, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void assertPm(int index, boolean oneTime, String sku) throws Exception {
		// Expected pm arguments are the one-time flag, the sku, the order ID, the purchase time as
		// a long (7L), the original JSON and its signature.
		List<Object> expected = Arrays.<Object>asList(oneTime, sku, "o-" + sku, 7L, data(sku), sign(key, data(sku)));
		assertEquals(expected, Arrays.asList(Engine.callsNamed("pm").get(index).args));
	}

	/** Binds the store, sets GIB up with the test's key, and waits until the engine has the prices. */
	private void setUpGIB() throws Exception {
		// A resolve entry for the bind intent plus a mapping from component to service lets
		// bindService hand back the store.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingService"), store);
		GIB.onCreate(activity, true, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		// Two setSU calls are expected, one per product, in the order getProductIDs gave.
		await("setSU", 2);
		assertTrue(Engine.callsNamed("getProductIDs").get(0).onGLThread());
		assertEquals("[setSU(gold, 0,99 €), setSU(noads, 1,99 €)]", Engine.callsNamed("setSU").toString());
	}

	/** Buys through the flow; the store completes it with data signed by signer, or it is cancelled without one. */
	private void buy(String sku, KeyPair signer) throws Exception {
		// Comparing with the earlier request proves this purchase launched a new intent sender
		// request with code 10001.
		Object before = shadowOf(activity).getLastIntentSenderRequest();
		activity.makePurchase(sku);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A null signer sends RESULT_CANCELED with no data; otherwise the store records the signed
		// purchase and its returned intent is delivered as the result.
		activity.onActivityResult(10001, signer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				signer == null ? null : store.completePurchase(data(sku), sign(signer, data(sku))));
	}

	@Test
	public void setupDeliversPricesAndOwnedPurchases() throws Exception {
		// Purchases completed before setup are already owned, and setup has to report them to the
		// engine.
		store.completePurchase(data("gold"), sign(key, data("gold")));
		store.completePurchase(data("noads"), sign(key, data("noads")));
		Engine.answers.put("getOneTimePurchaseProductIDs", new String[] {"noads"});
		setUpGIB();
		await("pm", 2);
		// noads arrives first and is flagged one-time because getOneTimePurchaseProductIDs lists
		// it; gold follows as not one-time.
		assertPm(0, true, "noads");
		assertPm(1, false, "gold");
	}

	@Test
	public void purchaseReachesEngine() throws Exception {
		setUpGIB();
		buy("gold", key);
		await("pm", 1);
		assertPm(0, false, "gold");
	}

	@Test
	public void unverifiedOrCancelledPurchasesReachNoPm() throws Exception {
		// The owned noads purchase carries a signature from otherKey. Gold is then cancelled once
		// and signed with otherKey once, so none of the three may reach pm.
		store.completePurchase(data("noads"), sign(otherKey, data("noads")));
		Engine.answers.put("getOneTimePurchaseProductIDs", new String[] {"gold", "noads"});
		setUpGIB();
		buy("gold", null);
		buy("gold", otherKey);
		assertEquals(0, Engine.callsNamed("pm").size());
	}

	@Test
	public void setupWithoutServiceReachesNoPm() throws Exception {
		ShadowLog.clear();
		// No service is bound here, so the last line logged under the bridge's tag must report
		// billing as unavailable.
		GIB.onCreate(activity, true, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleIABXBridge");
		assertTrue(logs.get(logs.size() - 1).msg.endsWith("(response: 3:Billing Unavailable)"));
		assertEquals(0, Engine.callsNamed("pm").size());
	}
}
