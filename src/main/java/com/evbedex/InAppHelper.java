/*
 * Drives the in-app billing lifecycle for one activity through a shared singleton. init starts a
 * background config load; on success the SKU list loads, and initInApp builds an IabHelper from
 * list items, sets canBuy once setup succeeds and then queries the inventory. Purchases started by
 * buyInApp return through mPurchaseFinishedListener, which consumes consumable items and runs
 * payload and package checks before a background validation task reports the outcome. All results
 * reach the caller through InAppHelperInterface as 0 for success, a negative code raised here, or
 * a billing response code; the item list is a static field shared by every instance.
 */
package com.evbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.format.DateUtils;

import com.evbedex.billingUtil.IabHelper;
import com.evbedex.billingUtil.IabResult;
import com.evbedex.billingUtil.Inventory;
import com.evbedex.billingUtil.Purchase;
import com.evbedex.parsers.IApCoAnHaParser;
import com.evbedex.parsers.IApListParser;
import com.evbedex.parsers.IApValParser;

import java.util.ArrayList;

public class InAppHelper {

    /**
     * Response request code for purchase
     */
    static final int RC_REQUEST = 11111;
    /**
     * Generate instance of inApp
     */
    private static InAppHelper mInstance = null;
    /**
     * Loaded InApp config
     */
    IApCoAnHaParser mIApCoAnHaParser;
    /**
     * Source of the fourteen-entry item list that initInApp uses for the key, and of the account
     * name sent with validation.
     */
    IApListParser mIApListParser;
    /**
     * List of items on market
     */
    public static ArrayList<IApp> inAppsList = new ArrayList<IApp>();
    /**
     * Guards init so the config load runs once; it is reset only when a load fails with -1, so the
     * retry can run.
     */
    boolean started = false;
    /**
     * Set only after IabHelper setup succeeds; buyInApp and restorePurchase do nothing while it is
     * false.
     */
    boolean canBuy = false;
    /**
     * inAppHelper interface
     */
    InAppHelperInterface mInAppHelperInterface;
    /**
     * Replaced by each getInstance call, while the parsers keep the activity given to the
     * constructor.
     */
    Activity mActivity;
    /**
     * skip signature verifying (if true)
     */
    private boolean skipSV = false;
    /**
     * Passed to the config load as its refresh interval. It is one week unless setRefreshT changes
     * it, and it is read when the background load starts, so a later change affects only later
     * loads.
     */
    private long refreshT = DateUtils.WEEK_IN_MILLIS;
    /**
     * IabHelper instance
     */
    IabHelper mHelper;
    /**
     * Return response and finish to query inventory
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        //Listener that's called when we finish querying the items we own
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // mHelper is null after destroy, so a late callback reports -6 instead of using the
            // disposed helper.
            if (mHelper == null) {
                if (mInAppHelperInterface != null) {
                    mInAppHelperInterface.onQueryInventory(null, -6);
                }
            } else if (result.isFailure()) {
                if (mInAppHelperInterface != null) {
                    mInAppHelperInterface.onQueryInventory(null, result.getResponse());
                }
            } else {
                // Each shared list entry is matched by exact SKU; entries without store details
                // keep their previous price and text.
                for (int i = 0; i < inAppsList.size(); i++) {
                    if (inventory.getSkuDetails(inAppsList.get(i).getSku()) != null) {
                        inAppsList.get(i).setPrice(inventory.getSkuDetails(inAppsList.get(i).getSku()).getPrice());
                        inAppsList.get(i).setTitle(inventory.getSkuDetails(inAppsList.get(i).getSku()).getTitle());
                        inAppsList.get(i).setDescription(inventory.getSkuDetails(inAppsList.get(i).getSku()).getDescription());
                    }
                    // An owned consumable is consumed at once, but consumption finishes
                    // asynchronously, so the list reported below may still show it as owned.
                    if (inventory.getPurchase(inAppsList.get(i).getSku()) != null) {
                        inAppsList.get(i).setOwned(true);

                        //consumble?
                        if (inAppsList.get(i).isConsumable()) {
                            mHelper.consumeAsync(inventory.getPurchase(inAppsList.get(i).getSku()), mConsumeFinishedListener);
                        }
                    }
                }
                // Reported as code 0 even when a consume is still pending.
                if (mInAppHelperInterface != null) {
                    mInAppHelperInterface.onQueryInventory(inAppsList, 0);
                }
            }
        }
    };
    /**
     * Listener that's called when we finish consume inApp. (only consumable inAps)
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // A failed consume leaves owned true; on success every entry whose SKU matches
            // case-insensitively is cleared.
            if (result.isSuccess() && purchase != null) {
                for (int i = 0; i < inAppsList.size(); i++) {
                    if (purchase.getSku().equalsIgnoreCase(inAppsList.get(i).getSku())) {
                        inAppsList.get(i).setOwned(false);
                    }
                }
            }
        }
    };
    /**
     * Listener that's called when we finish buying new inApp.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure the caller hears the response code first; if a purchase object came back,
            // a consumable one is still consumed so it can be bought again.
            if (result.isFailure()) {
                if (mInAppHelperInterface != null) {
                    if (purchase != null) {
                        mInAppHelperInterface.onPurchaseInApp(purchase.getSku(), result.getResponse());
                        //consumble?
                        for (int i = 0; i < inAppsList.size(); i++) {
                            if (inAppsList.get(i).getSku().equalsIgnoreCase(purchase.getSku())) {
                                if (inAppsList.get(i).isConsumable()) {
                                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                }
                            }
                        }
                    } else {
                        mInAppHelperInterface.onPurchaseInApp(null, result.getResponse());
                    }
                }
            } else if (purchase == null || purchase.getSku() == null) {
                // nothing to handle
            } else {

                //consumble?
                for (int i = 0; i < inAppsList.size(); i++) {
                    // On success the consume starts before the checks below, so a consumable
                    // purchase is consumed even when a check then rejects it.
                    if (inAppsList.get(i).getSku().equalsIgnoreCase(purchase.getSku())) {
                        if (inAppsList.get(i).isConsumable()) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    }
                }

                //verify payload
                if (mIApCoAnHaParser != null && !mIApCoAnHaParser.checkDevP(purchase.getDeveloperPayload())) {
                    // Reached when the payload check returns false; reported as -9, and validation
                    // is skipped.
                    if (mInAppHelperInterface != null) {
                        mInAppHelperInterface.onPurchaseInApp(purchase.getSku(), -9);
                    }
                    return;
                }
                //verify package name
                if (mActivity != null &&
                        (!mActivity.getPackageName().equalsIgnoreCase(purchase.getPackageName()) && !mIApCoAnHaParser.checkDevP(purchase.getDeveloperPayload()))) {
                    // Reached only when the package name differs from this activity's and the
                    // payload check also fails; reported as -10.
                    if (mInAppHelperInterface != null) {
                        mInAppHelperInterface.onPurchaseInApp(purchase.getSku(), -10);
                    }
                    return;
                }
                // Validate the purchase
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // From Honeycomb on, the thread pool executor lets validation run alongside
                    // other tasks instead of waiting on the serial default executor.
                    new WorkTaskValParser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchase);
                } else {
                    new WorkTaskValParser().execute(purchase);
                }

            }
        }
    };

    /**
     * Both parsers are built with this first activity; later getInstance calls do not rebuild
     * them.
     */
    public InAppHelper(Activity activity) {
        mActivity = activity;
        mIApCoAnHaParser = new IApCoAnHaParser(mActivity);
        mIApListParser = new IApListParser(mActivity);
    }

    /**
     * Get object instance with activity as context
     *
     * @param activity ~
     * @return Object instance
     */
    public static synchronized InAppHelper getInstance(Activity activity) {
        // Synchronized so two first calls cannot create two instances; an existing instance is
        // reused with the new activity.
        if (mInstance == null) {
            mInstance = new InAppHelper(activity);
        }
        mInstance.mActivity = activity;
        return mInstance;
    }

    /**
     * Initialize inApp item on market
     */
    private void initInApp() {
        if (mIApListParser != null) {
            ArrayList<String> inApListUnpacker = mIApListParser.getItems();
            // The list must hold exactly fourteen items; any other size reports -5, and no billing
            // helper is created.
            if (inApListUnpacker.size() == 14) {
                if (mActivity != null) {
                    // The key passed to IabHelper is items 13, 11, 8 and 4 joined in that order.
                    String base64EncodedPublicKey =
                            inApListUnpacker.get(13) +
                                    inApListUnpacker.get(11) +
                                    inApListUnpacker.get(8) +
                                    inApListUnpacker.get(4);
                    mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
                    mHelper.enableDebugLogging(false);
                    // Setup finishes asynchronously; success requires both a good result and a
                    // helper that destroy has not cleared.
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                if (mInAppHelperInterface != null) {
                                    mInAppHelperInterface.onInAppLoad(false, result.getResponse());
                                }
                                return;
                            }
                            if (mHelper == null) {
                                if (mInAppHelperInterface != null) {
                                    mInAppHelperInterface.onInAppLoad(false, -6);
                                }
                                return;
                            }
                            canBuy = true;
                            if (mInAppHelperInterface != null) {
                                mInAppHelperInterface.onInAppLoad(true, 0);
                            }
                            // The inventory is queried right after a successful setup, so owned
                            // flags and store prices are filled without a separate call.
                            restorePurchase();
                        }
                    });
                }
            } else {
                if (mInAppHelperInterface != null) {
                    mInAppHelperInterface.onInAppLoad(false, -5);
                }
            }
        }
    }

    /**
     * buy InApp
     *
     * @param sku inApp SKU on market
     */
    public void buyInApp(String sku) {
        // Returns silently while the activity is gone, the helper is missing or setup has not
        // succeeded; no callback fires in those cases.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mHelper == null) {
            return;
        }
        if (!canBuy) {
            return;
        }
        // Only SKUs in the shared list can be bought. Each matching entry launches a purchase
        // flow, and none starts when getpLs returns null.
        for (int i = 0; i < inAppsList.size(); i++) {
            if (sku.equals(inAppsList.get(i).getSku())) {
                if (mIApCoAnHaParser != null && mIApCoAnHaParser.getpLs() != null) {
                    // The developer payload is the package name followed by getpLs; the result
                    // arrives through onActivityResult with RC_REQUEST.
                    mHelper.launchPurchaseFlow(mActivity, inAppsList.get(i).getSku(), RC_REQUEST,
                            mPurchaseFinishedListener, mActivity.getPackageName() + mIApCoAnHaParser.getpLs());
                }
            }
        }
    }

    /**
     * return if system is ready for inApps purchase
     *
     * @return true if system is ready for inApps purchase
     */
    public boolean canBuy() {
        return canBuy;
    }

    /**
     * Dispose the billing helper and reset the instance.
     */
    public void destroy() {
        // Disposes the helper and drops the singleton so the next getInstance builds a fresh one;
        // the static item list is kept.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        mInstance = null;
    }

    /**
     * Return all inApp item List
     *
     * @return All inApps List
     */
    public ArrayList<IApp> getInAppsList() {
        // Returns the static list itself, so changes made by callers or by the listeners are seen
        // everywhere.
        return inAppsList;
    }

    /**
     * Initialize inApps services
     */
    public void init() {
        // Repeat calls return at once until a -1 load failure clears started.
        if (started) {
            return;
        }
        started = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The 0 argument is ignored by doInBackground.
            new WorkTaskParser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } else {
            new WorkTaskParser().execute();
        }
    }

    /**
     * if your app implemented onActivityResult function then you have to pass response to this helper
     *
     * @param requestCode ~
     * @param resultCode  ~
     * @param data        ~
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no helper exists, so the caller should then handle the result itself.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);

    }

    //restore purchase
    public void restorePurchase() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mHelper == null) {
            return;
        }
        if (!canBuy) {
            return;
        }
        // Queries the store for exactly the SKUs in the shared list; the results arrive in
        // mGotInventoryListener.
        ArrayList <String> iapsArrString = new ArrayList<String>();
        for (int i = 0; i < inAppsList.size(); i++) {
            iapsArrString.add(inAppsList.get(i).getSku());
        }
        mHelper.queryInventoryAsync(mGotInventoryListener, iapsArrString);
    }

    /**
     * Set listener for inAppHelper
     *
     * @param listener InAppHelperInterface
     */
    public void setListener(InAppHelperInterface listener) {
        // Replaces any previous listener; every callback checks for null, so passing null silences
        // them.
        mInAppHelperInterface = listener;
    }

    /**
     * Set Refresh Time with day(s)
     *
     * @param day day
     */
    public void setRefreshT(int day) {
        // Example: 3 days gives 3 × 86,400,000 = 259,200,000 ms. DAY_IN_MILLIS is a long, so the
        // product is computed as a long and large day counts do not overflow.
        refreshT = day * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Set if we should skip Signature Verify or not
     *
     * @param skipSV true/false
     */
    public void setSkipSV(boolean skipSV) {
        // When true, WorkTaskValParser reports each purchase it receives as valid without calling
        // IApValParser.
        this.skipSV = skipSV;
    }

    /**
     * Loads the inApp config
     */
    class WorkTaskParser extends AsyncTask<Integer, Integer, Integer> {
        protected Integer doInBackground(Integer... datas) {
            Integer inAppLoadStatus;
            try {
                // Any exception counts as -1, the only result that schedules a retry.
                inAppLoadStatus = mIApCoAnHaParser.load(refreshT);
            } catch (Exception e) {
                e.printStackTrace();
                inAppLoadStatus = -1;
            }
            return inAppLoadStatus;
        }

        protected void onPostExecute(Integer result) {
            // Result 0 goes on to the isFU test, which reports -7, and then to the check test; any
            // other value is passed to onInAppLoad unchanged.
            if (result == 0) {
                /* Continue load inApps */
                if (mIApCoAnHaParser.isFU()) {
                    if (mInAppHelperInterface != null) {
                        mInAppHelperInterface.onInAppLoad(false, -7);
                    }
                    return;
                }
                // A failed check reports -3. A list that loads without status reports -4 and drops
                // the singleton; any exception there also reports -4 but keeps the singleton.
                if (mIApCoAnHaParser.check()) {
                    try {
                        mIApListParser.loadInAppSkus();
                        if (mIApListParser.isStatus()) {
                            //initialize inAppHelper
                            initInApp();
                        } else {
                            mInstance = null;
                            if (mInAppHelperInterface != null) {
                                mInAppHelperInterface.onInAppLoad(false, -4);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mInAppHelperInterface != null) {
                            mInAppHelperInterface.onInAppLoad(false, -4);
                        }
                    }
                } else {
                    if (mInAppHelperInterface != null) {
                        mInAppHelperInterface.onInAppLoad(false, -3);
                    }
                }
            } else {
                if (mInAppHelperInterface != null) {
                    mInAppHelperInterface.onInAppLoad(false, result);
                }
                if(result == -1){
                    //Restart the process of loading the config file again in 4 seconds
                    started = false;
                    // Counts down 4000 ms with ignored 500 ms ticks, then retries only while the
                    // activity is still open.
                    new CountDownTimer(4000, 500) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            if (mActivity != null && !mActivity.isFinishing())
                                init();
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Purchase validation
     */
    class WorkTaskValParser extends AsyncTask<Purchase, Integer, Integer> {
        IApValParser mIApValParser;
        Purchase mPurchase;

        protected Integer doInBackground(Purchase... datas) {
            try {
                // The skip path returns 1 before the argument check, so no validation request is
                // made.
                if (skipSV) {
                    mPurchase = datas[0];
                    return 1;
                }
                if (datas == null || datas.length != 1) {
                    return 1;
                }
                // Validation uses the current activity and the account name from the list parser,
                // or an empty name when that parser is missing.
                mIApValParser = new IApValParser(mActivity);
                mPurchase = datas[0];
                String accountName = "";
                if (mIApListParser != null) {
                    accountName = mIApListParser.getAccountName();
                }
                mIApValParser.val(mPurchase, accountName);
                return mIApValParser.isStatusOFIAp() ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exceptions fall through to 0, which onPostExecute reports as -8.
            return 0;// treated as not valid on error
        }

        protected void onPostExecute(Integer result) {
            // A result of 1 reports code 0 for the purchase's SKU; anything else reports -8, with
            // a null SKU when no purchase was kept.
            if (result == 1) {
                if (mPurchase != null) {
                    if (mInAppHelperInterface != null) {
                        mInAppHelperInterface.onPurchaseInApp(mPurchase.getSku(), 0);
                    }
                }
            } else {
                if (mInAppHelperInterface != null) {
                    if (mPurchase != null) {
                        mInAppHelperInterface.onPurchaseInApp(mPurchase.getSku(), -8);
                    } else {
                        //signature verification failed without a purchase object
                        mInAppHelperInterface.onPurchaseInApp(null, -8);
                    }
                }
            }
        }
    }

    public interface InAppHelperInterface {
        /**
         * code is 0 on success, a negative value raised by this class, or a billing response code
         * passed through.
         */
        void onInAppLoad(boolean load, int code);

        /**
         * productSku may be null when no purchase object is available.
         */
        void onPurchaseInApp(String productSku, int code);

        /**
         * iAppsList is null whenever code is not 0.
         */
        void onQueryInventory(ArrayList<IApp> iAppsList, int code);
    }


}
