/*
 * Exercises GooglePlaySdk against a fake PlayStore registered in the Robolectric application. The
 * tests check what the game receives through Unity and what the platform server records. The SDK
 * is a singleton shared across tests, so each test calls onDestroy before registering its own
 * store and opening a new Unity capture. Listeners built by recorder() append code, message and
 * data triples to results in call order.
 */
package com.beldelin.platform.android.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.PlayStore;
import com.unity3d.player.UnityConsole;

import game.BleachActivity;
import game.Unity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * This purchase has no developerPayload, while ORDER carries payload A12; the tests treat only
     * the first kind as a promotion.
     */
    private static final String PROMOTION = "{\"productId\":\"gift1\",\"purchaseToken\":\"t-gift\"}";
    private static final String ORDER = "{\"productId\":\"gem1\",\"purchaseToken\":\"t-gem\",\"developerPayload\":\"A12\"}";

    private final PlayStore store = new PlayStore();
    private final List<Object[]> results = new ArrayList<Object[]>();
    private BleachActivity activity;
    private Unity unity;

    @Before
    public void start() throws Exception {
        activity = UnityConsole.launch();
        GooglePlaySdk.getInstance().onDestroy(activity);
        UnityConsole.registerPlayStore(RuntimeEnvironment.getApplication(), store);
        unity = new Unity();
    }

    @After
    public void close() {
        unity.close();
    }

    /**
     * Each callback becomes one Object[] of code, message and data, so results.get(n) is the n-th
     * callback received.
     */
    private <T> GooglePlaySdk.FinishedListener<T> recorder() {
        return new GooglePlaySdk.FinishedListener<T>() {
            @Override
            public void onFinished(int retCode, String retMsg, T data) {
                results.add(new Object[] {retCode, retMsg, data});
            }
        };
    }

    @Test
    public void promotionsReachTheGameOnePerOwnedPromotion() throws Exception {
        store.givePurchase("inapp", PROMOTION, "sig-gift");
        store.givePurchase("inapp", ORDER, "sig-gem");
        UnityConsole.call(activity, "googlePlayGetPromotions");
        // Only gift1 is sent, with its item type, its escaped original JSON, its signature and its
        // product id; the paid gem1 purchase never appears.
        assertTrue(unity.sent(), unity.sent().contains("OnGooglePlayGetPromotions {\"itemType\":\"inapp\",\"originalJson\":"
                + "\"{\\\"productId\\\":\\\"gift1\\\",\\\"purchaseToken\\\":\\\"t-gift\\\"}\",\"signature\":\"sig-gift\",\"productId\":\"gift1\"}"));
        assertFalse(unity.sent().contains("gem1"));
    }

    @Test
    public void nothingIsSentWithoutPromotionsOrWithoutPlayStore() throws Exception {
        UnityConsole.call(activity, "googlePlayGetPromotions");
        GooglePlaySdk.getInstance().onDestroy(activity);
        // With a null store and the billing bind intent removed from the package manager, the SDK
        // can find no billing service.
        UnityConsole.registerPlayStore(RuntimeEnvironment.getApplication(), null);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeResolveInfosForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"), "com.android.vending");
        UnityConsole.call(activity, "googlePlayGetPromotions");
        assertFalse(unity.sent().contains("OnGooglePlayGetPromotions"));
        GooglePlaySdk.getInstance().getPromotions(activity, recorder());
        UnityConsole.settle();
        // Before this point the game got nothing for either call; the direct call still reports
        // code 3 to its listener.
        assertEquals(3, results.get(0)[0]);
    }

    @Test
    public void consumeReportsToThePlatformThenConsumesAtTheStore() throws Exception {
        store.givePurchase("inapp", ORDER, "sig-gem");
        // Resuming and settling first lets the connection come up before the consume starts.
        GooglePlaySdk.getInstance().onResume(activity);
        UnityConsole.settle();
        activity.googlePlayConsumePurchase("inapp", ORDER, "sig-gem");
        UnityConsole.settle();
        assertTrue(unity.sent().contains("OnGooglePlayConsumePurchase {\"itemType\":\"inapp\""));
        Map<String, String> report = UnityConsole.server().received.get(UnityConsole.server().received.size() - 1);
        // The goods id joins the sku and the payload with three underscores, giving gem1___A12,
        // and the order id is the payload A12.
        assertEquals("order/google gem1___A12 A12", report.get("path") + " " + report.get("goods_id") + " " + report.get("order_id"));
        assertEquals(0, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        Unity again = new Unity();
        activity.googlePlayConsumePurchase("inapp", ORDER, "sig-gem");
        activity.googlePlayConsumePurchase("inapp", "{not json", "sig-gem");
        UnityConsole.settle();
        // A second consume of the same purchase and a purchase with broken JSON send nothing to a
        // fresh capture.
        assertFalse(again.sent().contains("OnGooglePlayConsumePurchase"));
    }

    @Test
    public void purchaseFlowResultsBecomePurchasesOrErrors() throws Exception {
        store.givePurchase("inapp", ORDER, "sig-gem");
        GooglePlaySdk sdk = GooglePlaySdk.getInstance();
        sdk.onResume(activity);
        UnityConsole.settle();
        // Assigned directly so the four activity results below go to the recorder in order.
        sdk.pendingListener = recorder();
        sdk.onActivityResult(activity, 9003, Activity.RESULT_CANCELED, null);
        sdk.onActivityResult(activity, 9003, Activity.RESULT_OK, new Intent());
        sdk.onActivityResult(activity, 9003, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", PROMOTION).putExtra("INAPP_DATA_SIGNATURE", "sig-gift"));
        sdk.onActivityResult(activity, 9003, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", ORDER).putExtra("INAPP_DATA_SIGNATURE", "sig-gem"));
        UnityConsole.settle();
        // The results are, in order: cancelled gives -1005, OK with no data gives 6, the promotion
        // gives 0, and the paid order gives 0.
        assertEquals(Arrays.asList(-1005, 6, 0, 0), Arrays.asList(results.get(0)[0], results.get(1)[0], results.get(2)[0], results.get(3)[0]));
        assertEquals(0, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals("-1005:User cancelled", results.get(0)[1]);
        // The data of a successful result is a Purchase; the third result is for gift1.
        assertEquals("gift1", ((Purchase) results.get(2)[2]).getSku());
        assertEquals("gem1___A12", UnityConsole.server().received.get(UnityConsole.server().received.size() - 1).get("goods_id"));
    }

    @Test
    public void codesMapToTheirMessages() {
        // Messages read "code:text"; a code without a known text gets "Unknown", as -1011 shows.
        assertEquals("0:OK", ListenerCallbackRunnable.message(0));
        assertEquals("8:Item not owned", ListenerCallbackRunnable.message(8));
        assertEquals("-1001:Remote exception during initialization", ListenerCallbackRunnable.message(-1001));
        assertEquals("-1010:Invalid consumption attempt", ListenerCallbackRunnable.message(-1010));
        assertEquals("-1011:Unknown", ListenerCallbackRunnable.message(-1011));
    }

    @Test
    public void otherCallsRunToTheirListeners() throws Exception {
        GooglePlaySdk sdk = GooglePlaySdk.getInstance();
        sdk.getSkuDetails(activity, new ArrayList<String>(Arrays.asList("gem1")), recorder());
        UnityConsole.settle();
        store.givePurchase("subs", ORDER, "sig-sub");
        sdk.getSubsPurchases(activity, new android.os.Bundle());
        UnityConsole.settle();
        // Details for gem1 come back with code 0 and an empty list.
        assertEquals(Arrays.asList(0, new ArrayList<String>()), Arrays.asList(results.get(0)[0], results.get(0)[2]));
        assertEquals("t-gem", UnityConsole.server().received.get(UnityConsole.server().received.size() - 1).get("purchaseToken"));
        assertEquals(1, sdk.getPurchases(activity, "subs").size());

        final int[] update = {0};
        // The lambda keeps the last code; under this test setup the subscription update ends with
        // a non-zero code.
        sdk.updateSubsPurchases(activity, "gem2", "t-gem", (code, msg) -> update[0] = code);
        sdk.consumeSubs(activity, "gem1", "t-gem");
        UnityConsole.settle();
        assertTrue(update[0] != 0);

        sdk.setReplaceSkusProrationMode(GooglePlaySdk.KL_DEFERRED);
        // The setter translates its argument instead of storing it: KL_DEFERRED becomes 4, and
        // passing 4 becomes 1.
        assertEquals(4, GooglePlaySdk.prorationMode);
        sdk.setReplaceSkusProrationMode(4);
        assertEquals(1, GooglePlaySdk.prorationMode);
    }
}
