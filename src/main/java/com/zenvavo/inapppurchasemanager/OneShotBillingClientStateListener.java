/*
 * Wraps a billing client state listener so that only the first of its two callbacks reaches the
 * delegate. Any later call of either kind is dropped.
 */
package com.zenvavo.inapppurchasemanager;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

// Forwards only the first callback to the delegate.
class OneShotBillingClientStateListener implements BillingClientStateListener {

    private BillingClientStateListener delegate;

    OneShotBillingClientStateListener(@NonNull BillingClientStateListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (delegate != null) {
            delegate.onBillingServiceDisconnected();
            // Clearing the reference after forwarding is what drops later callbacks, for example a
            // disconnect that arrives after setup has finished.
            delegate = null;
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (delegate != null) {
            delegate.onBillingSetupFinished(billingResult);
            delegate = null;
        }
    }
}
