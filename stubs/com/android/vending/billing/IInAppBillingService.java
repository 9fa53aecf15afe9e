// Stands in for the Google Play Store's in-app billing service interface (billing API v3), which
// the store app publishes for clients to bind. Here the service runs in-process, so the Stub
// hands out the local object and no Parcel marshalling is done.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls a billing client makes on the store's billing service. Answers come back in Bundles
 * keyed by the names below; every answer carries RESPONSE_CODE.
 */
public interface IInAppBillingService extends IInterface {

    /** Answer key: the store's response code (0 is OK). Also an extra of a purchase's result. */
    String RESPONSE_CODE = "RESPONSE_CODE";
    /** Request key of getSkuDetails: the product ids asked for. */
    String ITEM_ID_LIST = "ITEM_ID_LIST";
    /** Answer key of getSkuDetails: one JSON string for each known product id. */
    String DETAILS_LIST = "DETAILS_LIST";
    /** Answer key of getBuyIntent: the PendingIntent of the store's buy screen. */
    String BUY_INTENT = "BUY_INTENT";
    /** Answer keys of getPurchases: owned product ids, their purchase JSON and signatures. */
    String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /** Answer key of getPurchases: set when more purchases follow; passed back to get them. */
    String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /** Extras of the buy screen's result intent: the purchase JSON and its signature. */
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** Returns 0 when the store sells items of this type to this package at this API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** The answer holds BUY_INTENT when RESPONSE_CODE is 0. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /** continuationToken is null for the first page. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * The binder a service returns from onBind. asInterface gives back the service object itself,
     * since client and service share one process here.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns null for a null binder or one that is not a billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
