package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test code's hold on the billing stand-in's state: the purchases the store owns for the user.
 */
public final class OwnedPurchases {

    private OwnedPurchases() { }

    public static void add(String purchaseJson) throws JSONException {
        synchronized (BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.add(new Purchase(purchaseJson));
        }
    }

    public static void clear() {
        synchronized (BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.clear();
        }
    }
}
