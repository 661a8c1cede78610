// Stand-in for Google Play's billing service and store: an in-memory store with the catalog of
// stubs/catalog.tsv that signs purchase data with stubs/play.key. Unpaid: it owns nothing and its
// purchase screen answers "user cancelled", unless a test's own call to own or payNext says otherwise.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.evbedex.billingUtil.IabHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application application;
    private final Map<String, String[]> catalog = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private String[] pendingPurchase;
    private boolean paysNext;

    public PlayStore(Application application) throws Exception {
        this.application = application;
        for (String line : Files.readAllLines(Paths.get("stubs/catalog.tsv"))) {
            String[] item = line.split("\t");
            catalog.put(item[0], item);
        }
    }

    /** Answers the billing bind intent of the application with this store. */
    public void register() {
        Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "PlayStore"), this);
    }

    /** A test's own call: the next purchase screen pays. */
    public void payNext() {
        paysNext = true;
    }

    /** A test's own call: the store holds a paid purchase of sku for the package. */
    public void own(String sku, String packageName, String payload) throws Exception {
        owned.put(sku, signedPurchase(sku, packageName, payload));
    }

    /** The purchase screen's answer to the last buy intent, or null when no purchase screen is open. */
    public ActivityResult answer() throws Exception {
        String[] request = pendingPurchase;
        pendingPurchase = null;
        if (request == null) {
            return null;
        }
        if (!paysNext) {
            return new ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED));
        }
        paysNext = false;
        String[] purchase = signedPurchase(request[0], request[1], request[2]);
        owned.put(request[0], purchase);
        return new ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchase[0])
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, purchase[1]));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Unlike Google Play, which also answers OK for the subs type on devices that support
        // subscriptions, this stub supports in-app items only, and only at API version 3.
        return apiVersion == 3 && IabHelper.ITEM_TYPE_INAPP.equals(type)
                ? IabHelper.BILLING_RESPONSE_RESULT_OK : IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList(IabHelper.GET_SKU_DETAILS_ITEM_LIST)) {
            String[] item = catalog.get(sku);
            if (item != null) {
                details.add(new JSONObject(Map.of("productId", sku, "type", type,
                        "title", item[1], "price", item[2], "description", item[3])).toString());
            }
        }
        Bundle answer = response(IabHelper.BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(IabHelper.RESPONSE_GET_SKU_DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        if (owned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        pendingPurchase = new String[] {sku, packageName, developerPayload};
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = response(IabHelper.BILLING_RESPONSE_RESULT_OK);
        // The pending intent opens no purchase screen, unlike Play's; the result reaches the app
        // only when answer is polled, and it pays only after payNext.
        answer.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(application, 0, screen, 0));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // type and continuationToken are ignored: every owned item comes back in one page with no
        // continuation token, whereas Play returns only items of the requested type and may page
        // them.
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(IabHelper.BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // packageName is ignored, so a token matches an owned item of any package; Play consumes
        // only the calling app's purchases.
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return IabHelper.BILLING_RESPONSE_RESULT_OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** True when signature is the store's signature of data. */
    public static boolean signedByStore(String data, String signature) {
        try {
            RSAPrivateCrtKey key = privateKey();
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static RSAPrivateCrtKey privateKey() throws Exception {
        byte[] encoded = Base64.getDecoder().decode(Files.readString(Paths.get("stubs/play.key")).trim());
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** Purchase data for sku signed with the store's key: data, signature, token. */
    public static String[] signedPurchase(String sku, String packageName, String payload) throws Exception {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject(Map.of("orderId", "GPA." + UUID.randomUUID(), "packageName", packageName,
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", payload, "purchaseToken", token)).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(privateKey());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return new String[] {data, Base64.getEncoder().encodeToString(signer.sign()), token};
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt(IabHelper.RESPONSE_CODE, code);
        return answer;
    }
}
