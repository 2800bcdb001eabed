/*
 * Reacts to purchase events. A pending purchase triggers a pending broadcast. A purchase that
 * needs validation is matched by SKU to a configured product and sent to the server for
 * validation. A validated receipt is stored before a completion broadcast goes out. The
 * constructor indexes the configuration's products by name and keeps the legacy product only when
 * it is one of those products.
 */
package com.zenvavo.inapppurchasemanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.Map;
import java.util.TreeMap;

public class SimplePurchaseListener implements InAppPurchaseManager.PurchaseListener {

    private final Map<String, Product> productsByName;
    private final Product legacyProduct;

    public SimplePurchaseListener(@NonNull Configuration configuration, @Nullable Product legacyProduct) {
        Map<String, Product> productsByName = new TreeMap<>();
        for (Product product : configuration.getProducts()) {
            // If two products share a name, the later one replaces the earlier.
            productsByName.put(product.getName(), product);
        }
        this.productsByName = productsByName;

        // A legacy product that does not match, by equals, a configured product is dropped, so no
        // legacy purchase is ever stored for it.
        if (legacyProduct != null && productsByName.containsValue(legacyProduct)) {
            this.legacyProduct = legacyProduct;
        } else {
            this.legacyProduct = null;
        }
    }

    @Override
    public void onPurchasePending(@NonNull Context context, @NonNull Purchase purchase) {
        InAppPurchaseHelper.broadcastTransactionPending(context);
    }

    @Override
    public void onPurchaseValidationRequired(@NonNull Context context, @NonNull Purchase purchase, @NonNull InAppPurchaseManager.PurchaseValidationRequestCompletionListener listener) {
        // Only the first SKU of the purchase is looked up, and it must equal a configured product
        // name.
        String sku = purchase.getSkus().get(0);
        Product product = productsByName.get(sku);
        if (product == null) {
            String error = context.getString(R.string.error_invalid_product);
            listener.onComplete(null, new Exception(error));
            return;
        }

        // The validation result goes straight to the caller's listener, not through this class.
        InAppPurchaseManager manager = InAppPurchaseManager.getInstance(context);
        manager.requestPurchaseValidation(product, purchase, listener);
    }

    @Override
    public void onReceiptValidationComplete(@NonNull Context context, @Nullable Receipt validatedReceipt, @Nullable Exception error) {
        if (validatedReceipt != null) {
            // Storage failures are only printed, so the broadcast below still goes out.
            try {
                Settings.getInstance().setReceipt(context, validatedReceipt);

                if (this.legacyProduct != null) {
                    com.zenvavo.inapppurchasemanager.data.Purchase purchase = validatedReceipt.getPurchase(this.legacyProduct);
                    // The legacy purchase is saved only when the receipt contains a purchase of
                    // the legacy product.
                    if (purchase != null) {
                        Settings.getInstance().setLegacyInAppPurchase(context, purchase);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // The broadcast is sent on success and on failure alike, and either the receipt or the
        // error may be null.
        InAppPurchaseHelper.broadcastTransactionComplete(context, validatedReceipt, error);
    }
}
