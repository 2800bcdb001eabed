package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Test code's hold on the billing stand-in's state: the purchases the store owns for the user,
 * and the products whose purchase flow it has shown.
 */
public final class OwnedPurchases {

    private OwnedPurchases() { }

    public static void add(String purchaseJson) throws JSONException {
        synchronized (BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.add(new Purchase(purchaseJson));
        }
    }

    public static List<String> launchedFlows() {
        synchronized (BillingClient.launchedFlows) {
            return new ArrayList<>(BillingClient.launchedFlows);
        }
    }

    public static void clear() {
        synchronized (BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.clear();
        }
        synchronized (BillingClient.launchedFlows) {
            BillingClient.launchedFlows.clear();
        }
    }
}
