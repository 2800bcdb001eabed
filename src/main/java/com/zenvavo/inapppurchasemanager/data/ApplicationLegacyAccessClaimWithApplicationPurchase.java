/*
 * Immutable claim carrying an order ID, country code and postcode, always tagged
 * ApplicationPurchase.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

public class ApplicationLegacyAccessClaimWithApplicationPurchase
    extends ApplicationLegacyAccessClaim
{
    @NonNull private final String _orderId;
    @NonNull private final String _countryCode;
    @NonNull private final String _postcode;

    public ApplicationLegacyAccessClaimWithApplicationPurchase(@NonNull String orderId,
                                                               @NonNull String countryCode,
                                                               @NonNull String postcode)
    {
        _orderId = orderId;
        _countryCode = countryCode;
        _postcode = postcode;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public String getOrderId() {
        return _orderId;
    }

    public String getPostcode() {
        return _postcode;
    }

    @Override
    public Type getType() {
        // The tag is fixed, so a caller holding an ApplicationLegacyAccessClaim whose type is
        // ApplicationPurchase can cast it to this class to read the order details.
        return Type.ApplicationPurchase;
    }
}
