/*
 * Talks to the Google Play billing service over a bound AIDL interface. startSetup binds and
 * checks support, launchPurchaseFlow and handleActivityResult bracket one purchase screen, and
 * queryInventoryAsync and consumeAsync run remote calls on a pool thread and post their results to
 * the main looper. Every remote answer is a Bundle whose RESPONSE_CODE is checked first, and the
 * helper's own failures are reported as negative codes in an IabResult. Purchases reach callers
 * only after verifyPurchase accepts their signature. A completed setup must set mService before
 * the other calls, and dispose ends the binding.
 */
package com.evbedex.billingUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (version 3) for items of type "inapp". Listeners are called on the main thread;
 * a purchase counts only when its signature checks against the public key given to the constructor.
 */
public class IabHelper {
    /**
     * Non-negative codes are the billing service's own answers. The negative ones are raised by
     * this helper for local failures (remote exception, unparseable JSON, rejected signature,
     * unsendable intent), so the two ranges never overlap in an IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose. The async methods copy it
     * once into a local, so a later dispose does not change the instance their worker uses.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * mRequestCode and mPurchaseListener describe the one purchase flow in progress. A second
     * launchPurchaseFlow before the first result arrives overwrites both, so only the latest
     * listener is answered.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so results computed on pool threads reach listeners on the main
     * thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the binding and the worker threads do not hold
        // on to the calling activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Setup finished: " + response);
                // This runs on every connection the system reports, so the setup listener can be
                // called again if the service reconnects after onServiceDisconnected.
                listener.onIabSetupFinished(new IabResult(response));
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage("com.android.vending");
        // When binding fails no callback will ever come. The connection is dropped, which also
        // keeps dispose from unbinding it, and the listener is answered at once, on the caller's
        // thread, with code 3.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Unbinds only a connection that was bound. Clearing mPurchaseListener makes a late purchase
     * result return false from handleActivityResult.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase screen; its answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // The answer holds a response code and, on success, the pending intent of the store's
            // purchase screen. extraData travels with the purchase and comes back as its
            // developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The flow state is recorded only after an OK answer and before the screen starts, so
            // the result that comes back is matched against this request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored above, so it is cleared here to keep
            // handleActivityResult from answering a flow that never started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
        }
    }

    /**
     * Reads the purchase screen's answer.
     *
     * @return true when the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before any callback, so a repeated result with the
        // same request code returns false instead of reporting twice.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // A missing Intent counts as a cancel, and a present Intent without RESPONSE_CODE counts
        // as OK. Example: RESULT_CANCELED with an empty Intent gives 0, which the next check turns
        // into 1, while an Intent carrying code 3 passes on as 3 whatever the resultCode.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // The data string is verified exactly as received, before parsing, so a Purchase is built
        // only from signed JSON. A null data or signature also fails here, because verifyPurchase
        // turns any exception into false.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(purchaseData, dataSignature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
        }
        return true;
    }

    /**
     * Queries the owned purchases and the details of the given SKUs in the background.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, final List<String> moreSkus) {
        final IInAppBillingService service = mService;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Details are queried only after the owned purchases load with code 0. The
                    // same Inventory goes to the listener even on failure, so it may be partly
                    // filled. Example: a JSONException on the second page leaves the first page's
                    // purchases in it, with result -1002.
                    response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = querySkuDetails(service, inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response);
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        });
    }

    /**
     * Consumes an owned purchase in the background, so that it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                int response;
                try {
                    // The purchase token, not the SKU, names what is consumed. The listener gets
                    // the same purchase back with the service's code or
                    // IABHELPER_REMOTE_EXCEPTION.
                    response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response);
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * Pages through the owned items. Each answer holds parallel lists of purchase JSON and
     * signatures matched by index, plus a continuation token that is null or empty on the last
     * page. The first non-zero code from any page is returned at once, and purchases already added
     * stay in the inventory.
     */
    int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // A purchase whose signature fails is logged as a warning regardless of mDebugLog
                // and left out. Because the inventory is keyed by SKU, a later page's purchase of
                // the same SKU replaces an earlier one.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not adding: " + purchaseDataList.get(i));
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Each details JSON becomes one SkuDetails keyed by its productId. An SKU absent from the
        // answer gets no entry, so getSkuDetails returns null for it.
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True when the signature is the store's SHA1withRSA signature of the data, checked with the public key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The public key is decoded from Base64 and rebuilt on every call. Any failure along
            // the way (bad key, bad Base64, null input, wrong signature) is caught below and
            // yields false, so callers get a plain yes or no.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the exact string received, which is why
            // Purchase keeps the original JSON rather than a reformatted copy.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
