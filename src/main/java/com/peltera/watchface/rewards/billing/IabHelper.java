/*
 * Wraps the store's in-app billing service behind a callback API. startSetup binds the service,
 * and once the connection confirms billing v3 support for in-app items it sets mSetupDone;
 * queryInventoryAsync and launchPurchaseFlow throw until then. mAsyncInProgress guards the single
 * operation slot: flagStartAsync takes it, and flagEndAsync frees it just before each listener is
 * called. A purchase spans launchPurchaseFlow, which starts the store's buy screen, and
 * handleActivityResult, which the caller's activity must forward its result to; mRequestCode and
 * mPurchaseListener link the two. Failures the store does not report get this class's negative
 * codes.
 */
package com.peltera.watchface.rewards.billing;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (billing API v3). startSetup binds the service;
 * after that the inventory can be queried and items bought. One asynchronous operation runs at a
 * time, and every listener is called on the main thread. Purchases are not signature checked: the
 * keys the callers pass are placeholders.
 */
public class IabHelper {

    private final String TAG = "IabHelper";

    /** The store's response codes (billing API v3). */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** This helper's own codes, for failures the store did not report. Negative, so never the store's. */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1003;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1004;

    /**
     * Sent with every service call, so the store answers under this version's rules.
     */
    private static final int API_VERSION = 3;
    /**
     * Every query and purchase here uses this type, so subscriptions are never listed or bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage makes the bind intent explicit, so only the store's own package can answer it.
     */
    private static final String STORE_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    /**
     * Lets the query thread post results back to the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in startSetup; cleared again by a refused bind or a failed setup, and endSetup needs it
     * to unbind.
     */
    private ServiceConnection mServiceConn;
    /**
     * Volatile because the query thread reads it while the main thread may clear it on disconnect;
     * readers copy it to a local once before using it.
     */
    private volatile IInAppBillingService mService;
    /**
     * Set only after isBillingSupported returns OK and never reset, so startSetup succeeds at most
     * once per instance, while a failed setup may be tried again.
     */
    private boolean mSetupDone = false;

    private boolean mAsyncInProgress = false;
    /**
     * Names the running operation for the message flagStartAsync throws; empty when none runs.
     */
    private String mAsyncOperation = "";

    /** The request code of the purchase flow in progress; -1 when none is. */
    private int mRequestCode = -1;
    /**
     * Held between launchPurchaseFlow and handleActivityResult, and cleared when
     * handleActivityResult claims the result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * ctx may be an Activity or a Service; the application context is kept, so the binding does
     * not hold on to the caller. base64PublicKey is not used: no signature is verified.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        Log.d(TAG, "IabHelper created.");
    }

    /**
     * Binds the store's billing service and checks that it sells in-app items to this package.
     * The listener gets a failure when no service answers the bind or billing is not supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup sets mSetupDone, so a call after a failed setup is allowed.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        Log.d(TAG, "Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Billing service connected: " + name);
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    endSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "No billing service answered the bind."));
                    return;
                }
                try {
                    // Asks whether this package can sell in-app items under API_VERSION; any other
                    // code, such as 3, fails setup and is passed on as the store's own code.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        endSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    endSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener may call queryInventoryAsync
                // straight away.
                mSetupDone = true;
                endSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                // Only mService is cleared; mSetupDone stays true, so later queries and purchases
                // report billing unavailable rather than throwing.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; on success the connection
            // callback arrives later on the main thread.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.d(TAG, "bindService refused: " + e);
            bound = false;
        }
        // When the bind is refused the listener is told directly rather than through endSetup,
        // since there is nothing to unbind.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** A failed setup lets go of the binding before telling the listener. */
    private void endSetup(OnIabSetupFinishedListener listener, IabResult result) {
        Log.d(TAG, "Setup finished: " + result);
        // Only failures unbind; a successful setup keeps the connection for later calls, and the
        // null check keeps a second unbind from happening.
        if (result.isFailure() && mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /** Queries the owned items only. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Asks for no SKU details, so the inventory holds purchases only.
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the owned items on a background thread and, with querySkuDetails, the store's
     * details of the owned items and of moreSkus. The listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Both checks throw on the caller's thread before any thread starts; a second query while
        // one runs throws IllegalStateException.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Each query gets its own thread because the service calls block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced only by a caught IabException, in which case
                // inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ended here, on the main thread, so the listener may start the next
                        // operation.
                        flagEndAsync();
                        if (listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }, "IabHelper-queryInventory").start();
    }

    /** Blocking; runs on the query thread. */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Read once into a local, so a disconnect during the query cannot clear it between the
        // calls below.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected.");
        }
        Inventory inventory = new Inventory();
        try {
            // The owned SKUs come first and seed the list of SKUs whose details are asked for.
            ArrayList<String> skus = queryPurchases(service, inventory);
            if (querySkuDetails) {
                // SKUs already owned are not added twice; e.g. owned [a] plus moreSkus [a, b] asks
                // details for [a, b].
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                querySkuDetails(service, inventory, skus);
            }
        } catch (RemoteException e) {
            // The two checked exceptions map to this class's codes, -1001 for a remote failure and
            // -1002 for bad JSON.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /** Adds every owned item, page by page, and returns their SKUs. */
    private ArrayList<String> queryPurchases(IInAppBillingService service, Inventory inventory)
            throws RemoteException, JSONException, IabException {
        ArrayList<String> ownedSkus = new ArrayList<>();
        String continuationToken = null;
        do {
            // A null token asks for the first page, and each answer may carry a token for the next
            // one.
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            // An answer with no code counts as OK, following getResponseCode.
            int response = getResponseCode(owned.get(IInAppBillingService.RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            if (dataList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items answer holds no purchase data.");
            }
            for (String purchaseData : dataList) {
                // Purchase parses the JSON, so one malformed entry throws JSONException and fails
                // the whole query.
                Purchase purchase = new Purchase(purchaseData);
                inventory.addPurchase(purchase);
                ownedSkus.add(purchase.getSku());
            }
            continuationToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null && continuationToken.length() > 0);
        Log.d(TAG, "Owned items: " + ownedSkus);
        return ownedSkus;
    }

    private void querySkuDetails(IInAppBillingService service, Inventory inventory, ArrayList<String> skus)
            throws RemoteException, JSONException, IabException {
        // With no SKUs the service is not called, and the inventory holds no details.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, skus);
        // One request covers all SKUs at once.
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details.get(IInAppBillingService.RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> detailsList = details.getStringArrayList(IInAppBillingService.DETAILS_LIST);
        if (detailsList == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "SKU details answer holds no details list.");
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * Asks the store for the buy screen of sku and starts it for result under requestCode; the
     * caller's onActivityResult must hand the result to handleActivityResult. A store that refuses
     * (e.g. item already owned) ends the flow at once with a failure.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws before the flow starts if setup is not done or another operation runs. After
        // flagStartAsync, each path either ends through endPurchase or leaves the flow waiting for
        // handleActivityResult.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        Log.d(TAG, "Constructing buy intent for " + sku);
        IInAppBillingService service = mService;
        if (service == null) {
            // Every early failure goes through endPurchase, which frees the async slot before
            // calling the listener.
            endPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service disconnected."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle.get(IInAppBillingService.RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            if (pendingIntent == null) {
                endPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Buy answer holds no buy intent."), null);
                return;
            }
            // Stored before the buy screen starts, so the result that comes back can be matched to
            // this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Reset so a later result with the same request code is not taken for this failed
            // flow.
            mRequestCode = -1;
            endPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            endPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        } catch (IabException e) {
            // Raised by getResponseCode when the code has an unexpected type.
            endPurchase(listener, e.getResult(), null);
        }
    }

    /**
     * Claims only the result of the purchase flow in progress (its request code) and turns it into
     * a Purchase or a failure for that flow's listener. Returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both are -1 when no flow runs, so a result with any other code is left for the caller to
        // handle.
        if (requestCode != mRequestCode) {
            return false;
        }
        // Cleared first, so the same result cannot end the flow twice.
        mRequestCode = -1;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            endPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        int response;
        try {
            // Missing extras count as no code, which getResponseCode reads as OK.
            response = getResponseCode(data.getExtras() == null ? null
                    : data.getExtras().get(IInAppBillingService.RESPONSE_CODE));
        } catch (IabException e) {
            endPurchase(listener, e.getResult(), null);
            return true;
        }
        Log.d(TAG, "Purchase result: " + resultCode + ", response " + getResponseDesc(response));

        // RESULT_OK with response OK yields a Purchase. RESULT_CANCELED with 0 or 1 means the user
        // canceled, and any other non-OK response passes the store's code on, e.g. 7. A result
        // code other than OK or CANCELED with response OK ends as -1004.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
            if (purchaseData == null) {
                endPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData"), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(purchaseData);
                endPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                endPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED
                && (response == BILLING_RESPONSE_RESULT_OK || response == BILLING_RESPONSE_RESULT_USER_CANCELED)) {
            // Reported as code 1 even when the store sent 0.
            endPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            // The store said why, e.g. the item is already owned.
            endPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
        } else {
            endPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response: result code " + resultCode + "."), null);
        }
        return true;
    }

    private void endPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result);
        // The slot is freed before the listener runs, so the listener may start the next
        // operation.
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * The store sends its code as an int, or a long; no code at all means OK.
     */
    private static int getResponseCode(Object code) throws IabException {
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // Narrowed to int; codes in the store's small range keep their value.
            return (int) ((Long) code).longValue();
        }
        // Any other type, such as a String, counts as a bad response, -1002.
        throw new IabException(IABHELPER_BAD_RESPONSE, "Unexpected type for response code: " + code.getClass().getName());
    }

    /** "code:description", e.g. "7:Item Already Owned"; IabResult builds its messages from it. */
    static String getResponseDesc(int code) {
        String desc;
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: desc = "OK"; break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED: desc = "User Canceled"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: desc = "Billing Unavailable"; break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: desc = "Item Unavailable"; break;
            case BILLING_RESPONSE_RESULT_ERROR: desc = "Error"; break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: desc = "Item Already Owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: desc = "Remote Exception"; break;
            case IABHELPER_BAD_RESPONSE: desc = "Bad Response"; break;
            case IABHELPER_SEND_INTENT_FAILED: desc = "Send Intent Failed"; break;
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown Purchase Response"; break;
            default: desc = "Unknown Response"; break;
        }
        // Unknown codes still carry their number, e.g. 42 gives "42:Unknown Response".
        return code + ":" + desc;
    }

    private void checkSetupDone(String operation) {
        // Thrown rather than reported to a listener, because calling before setup is the caller's
        // error.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Only one asynchronous operation at a time; a second one is a caller's mistake. */
    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        Log.d(TAG, "Starting async operation: " + operation);
    }

    /**
     * Clears the slot without checking that an operation was running.
     */
    private void flagEndAsync() {
        Log.d(TAG, "Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
