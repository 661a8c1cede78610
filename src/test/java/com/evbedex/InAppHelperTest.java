/*
 * Drives the game's in-app purchase path through HostedTest's start and command lines, against a
 * stubbed store and server. Each test checks the printed lines for messages sent to Unity and for
 * requests made. Purchase answers either come from the stub store or are injected straight into
 * onActivityResult to exercise the payload and signature checks.
 */
package com.evbedex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evbedex.billingUtil.IabHelper;
import com.evbedex.billingUtil.Purchase;
import com.zalmerio.hospital.veterinarian.clinic.HostedTest;
import com.zalmerio.hospital.veterinarian.clinic.UnityHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.PlayStore;

public class InAppHelperTest extends HostedTest {
    private static final String PACKAGE = "com.zalmerio.hospital.veterinarian.clinic";
    private static final String PAYLOAD = PACKAGE + ".vetclinic";

    /**
     * Writes the same preferences file and keys that IApCoAnHaParser.load reads, with the stored
     * time set age ms in the past.
     */
    private static void keepConfig(String config, long age) {
        RuntimeEnvironment.getApplication().getSharedPreferences("IApCoAnHa", 0).edit()
                .putString("config", config).putLong("time", System.currentTimeMillis() - age).commit();
    }

    /** Ends the game, then starts it again with that config kept since age ms ago. */
    private void restartWithKeptConfig(String config, long age) throws Exception {
        UnityHost.end();
        UnityHost.host();
        keepConfig(config, age);
        start();
    }

    /**
     * pLs is fixed to .vetclinic, so PAYLOAD, which is PACKAGE plus that suffix, passes checkDevP.
     */
    private static String config(String pn, String fU) {
        return "<config><pn>" + pn + "</pn><fU>" + fU + "</fU><pLs>.vetclinic</pLs></config>";
    }

    /**
     * Asks the stub store for its owned purchase data directly, so a test can see whether a
     * consumed item is gone.
     */
    private static String ownedData() throws Exception {
        return String.valueOf(UnityHost.store.getPurchases(3, PACKAGE, "inapp", null)
                .getStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST));
    }

    /** Starts a purchase flow and answers it with the given result instead of the store's screen. */
    private void answerPurchase(Intent data) throws Exception {
        game.BuyInApp("inapp.coins");
        UnityHost.store.answer();
        // Uses the helper's request code so the result is routed to the pending purchase flow.
        shadowOf(game).callOnActivityResult(InAppHelper.RC_REQUEST, Activity.RESULT_OK, data);
        UnityHost.settle();
    }

    private static Intent purchaseResult(String data, String signature) {
        return new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
    }

    @Test
    public void inAppsLoadWithTheStoresPricesAndNothingOwned() throws Exception {
        start();
        assertPrinted("server GET /iap/config?pn=" + PACKAGE + " 200");
        // 1#0 is the expected load message after a successful setup. Each price entry has the form
        // sku#price#owned, and entries are joined by !.
        assertPrinted("UnitySendMessage WebelinxAndroidInApps OnInAppLoad 1#0");
        assertPrinted("UnitySendMessage WebelinxAndroidInApps PriceForAllInApps "
                + "inapp.removeads#$1.99#false!inapp.coins#$0.99#false");
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InternetConnectionOn ");
    }

    @Test
    public void withoutTheBillingServiceInAppsDoNotLoad() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IabHelper.BIND_ACTION);
        start();
        // When the billing service cannot be bound, the load is expected to report 0 with code 3,
        // the value startSetup passes on a failed bind.
        assertPrinted("UnitySendMessage WebelinxAndroidInApps OnInAppLoad 0#3");
    }

    @Test
    public void configIsKeptForRefreshTAndItsAnswersDecideTheLoad() throws Exception {
        // Age 0 keeps the copy with no server request, and eight days forces a fetch. fU YES is
        // expected to give -7, and a pn naming another package -3.
        restartWithKeptConfig(config(PACKAGE, "NO"), 0);
        assertNotPrinted("server GET /iap/config");
        assertPrinted("OnInAppLoad 1#0");
        restartWithKeptConfig(config(PACKAGE, "NO"), 8 * 86400000L);
        assertPrinted("server GET /iap/config");
        restartWithKeptConfig(config(PACKAGE, "YES"), 0);
        assertPrinted("OnInAppLoad 0#-7");
        restartWithKeptConfig(config("com.other.game", "NO"), 0);
        assertPrinted("OnInAppLoad 0#-3");
    }

    @Test
    public void unreadableConfigIsTriedAgainAfterFourSeconds() throws Exception {
        // A config cut off inside pn makes parsing fail. The load is expected to report -1 and to
        // be tried again after four seconds.
        keepConfig("<config><pn>", 0);
        start();
        assertPrinted("OnInAppLoad 0#-1");
        clear();
        line("wait 4");
        assertPrinted("OnInAppLoad 0#-1");
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnknownSkuIgnored() throws Exception {
        start();
        clear();
        // An SKU unknown to the game produces no message. Without payNext the stub store leaves
        // the purchase unpaid, reported as an empty SKU with code 1.
        line("BuyInApp inapp.unknown");
        assertNotPrinted("InAppBought");
        line("BuyInApp inapp.coins");
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InAppBought #1");
    }

    @Test
    public void paidConsumableIsConsumedAndValidatedOnTheServerUnlessSkipped() throws Exception {
        start();
        UnityHost.store.payNext();
        line("BuyInApp inapp.coins");
        assertPrinted("server POST /iap/val 200");
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InAppBought inapp.coins#0");
        assertFalse(ownedData().contains("inapp.coins"));
        clear();
        // With setSkipSV(true) the purchase counts with no validation request.
        InAppHelper.getInstance(game).setSkipSV(true);
        UnityHost.store.payNext();
        line("BuyInApp inapp.coins");
        assertNotPrinted("server POST /iap/val");
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InAppBought inapp.coins#0");
    }

    @Test
    public void purchasesFailingPayloadOrSignatureDoNotCount() throws Exception {
        start();
        String[] otherPayload = PlayStore.signedPurchase("inapp.coins", PACKAGE, "other.payload");
        // A correctly signed purchase with a foreign payload is expected to report -9.
        answerPurchase(purchaseResult(otherPayload[0], otherPayload[1]));
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InAppBought inapp.coins#-9");
        String[] forged = PlayStore.signedPurchase("inapp.coins", PACKAGE, PAYLOAD);
        // Changing the data after signing keeps the old signature, so verifyPurchase rejects it
        // with -1003 and the altered SKU is never reported.
        answerPurchase(purchaseResult(forged[0].replace("inapp.coins", "inapp.removeads"), forged[1]));
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InAppBought #" + IabHelper.IABHELPER_VERIFICATION_FAILED);
        assertNotPrinted("InAppBought inapp.removeads");
    }

    @Test
    public void purchaseTheServerRefusesIsReported() throws Exception {
        start();
        String[] purchase = PlayStore.signedPurchase("inapp.coins", PACKAGE, PAYLOAD);
        // Runs the validation task alone with a signature other than the store's. The server's
        // refusal is expected as -8.
        InAppHelper.getInstance(game).new WorkTaskValParser().execute(new Purchase(purchase[0], "AAAA"));
        UnityHost.settle();
        assertPrinted("UnitySendMessage WebelinxAndroidInApps InAppBought inapp.coins#-8");
    }

    @Test
    public void restoreConsumesOwnedConsumablesAndOwnedRemoveAdsStopsAds() throws Exception {
        // Purchases owned before start are reported as true in the price list. The consumable is
        // expected to be consumed on load, and owning removeads to silence every ad command.
        UnityHost.store.own("inapp.coins", PACKAGE, PAYLOAD);
        UnityHost.store.own("inapp.removeads", PACKAGE, PAYLOAD);
        start();
        assertPrinted("PriceForAllInApps inapp.removeads#$1.99#true!inapp.coins#$0.99#true");
        assertFalse(ownedData().contains("inapp.coins"));
        clear();
        line("ShowBanner 1");
        line("ShowInterstitial 2");
        line("ShowStartInterstitial 3");
        assertNotPrinted("UnitySendMessage");
    }
}
