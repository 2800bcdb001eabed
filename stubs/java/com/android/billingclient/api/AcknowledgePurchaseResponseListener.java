/*
 * Stand-in for the Play billing library and service (see README): it connects, answers product
 * details from stubs/resources/billing/catalog.json and answers unpaid. Only test code adds owned
 * purchases, through BillingClient.ownedPurchases.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
