/*
 * Immutable claim carrying a product name and purchase token as plain strings, always tagged
 * InAppPurchase; unlike Purchase it holds no Product object or order ID.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

public class ApplicationLegacyAccessClaimWithInAppPurchase
    extends ApplicationLegacyAccessClaim
{
    @NonNull private final String _productName;
    @NonNull private final String _purchaseToken;

    public ApplicationLegacyAccessClaimWithInAppPurchase(@NonNull String productName,
                                                         @NonNull String purchaseToken)
    {
        _productName = productName;
        _purchaseToken = purchaseToken;
    }

    public String getProductName() {
        return _productName;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    @Override
    public Type getType() {
        // The fixed tag lets callers cast to this class.
        return Type.InAppPurchase;
    }
}
