/*
 * Stand-in for the Play billing library and service (see README): it connects, answers product
 * details from stubs/resources/billing/catalog.json and answers unpaid. Only test code adds owned
 * purchases, through BillingClient.ownedPurchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() { }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() { }

        /**
         * Does nothing here; in the library, build() refuses a client on which pending purchases
         * were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Purchases the store holds for this user; the stand-in starts with none. */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** Products whose purchase flow the store has shown, oldest first. */
    static final List<String> launchedFlows = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here; the library uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK on the main looper and never calls onBillingServiceDisconnected, unlike
     * the library, whose result depends on the Play Store service.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails item : catalog()) {
            if (item.getType().equals(params.getSkuType()) && params.getSkusList().contains(item.getSku())) {
                details.add(item);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = ownedOfType(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        for (Purchase purchase : ownedOfType(skuType)) {
            history.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), history));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledge();
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * Shows no payment sheet and takes no payment: the flow ends as a user who backs out of it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        for (SkuDetails item : catalog()) {
            if (item.getSku().equals(sku)) {
                synchronized (launchedFlows) {
                    launchedFlows.add(sku);
                }
                mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
                return new BillingResult(BillingResponseCode.OK);
            }
        }
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    private static List<Purchase> ownedOfType(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                for (SkuDetails item : catalog()) {
                    if (item.getType().equals(skuType) && purchase.getSkus().contains(item.getSku())) {
                        purchases.add(purchase);
                        break;
                    }
                }
            }
        }
        return purchases;
    }

    static List<SkuDetails> catalog() {
        try (InputStream input = BillingClient.class.getResourceAsStream("/billing/catalog.json")) {
            JSONArray items = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            List<SkuDetails> catalog = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                catalog.add(new SkuDetails(items.getJSONObject(i).toString()));
            }
            return catalog;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing catalog unreadable", e);
        }
    }
}
