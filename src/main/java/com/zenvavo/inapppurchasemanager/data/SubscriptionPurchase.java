/*
 * A Purchase with an expiration time and an auto-renew flag; its JSON is the base Purchase object
 * plus "expirationDate" as epoch milliseconds and "autoRenew". Receipt keeps these in its
 * subscription list.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPurchase
    extends Purchase
{
    @NonNull private Date _expirationDate;
    private boolean _autoRenew;

    /** @noinspection unused*/
    private SubscriptionPurchase()
    {
    }

    public SubscriptionPurchase(@NonNull Product product,
                                @NonNull String purchaseToken,
                                @NonNull String orderId,
                                @NonNull Date expirationDate,
                                boolean autoRenew)
    {
        super(product, purchaseToken, orderId);

        _expirationDate = expirationDate;
        _autoRenew = autoRenew;
    }

    public Date getExpirationDate() {
        return _expirationDate;
    }

    public boolean isAutoRenew() {
        return _autoRenew;
    }

    //region JSONable Interface

    @Override
    public void setDataFromJSON(@NonNull JSONObject json)
            throws  IllegalAccessException,
                    InstantiationException,
                    NoSuchMethodException,
                    InvocationTargetException,
                    JSONException
    {
        // Fills product, token and order ID first, as CallSuper on Purchase requires.
        super.setDataFromJSON(json);

        // Read as a long of milliseconds; a stored 86400000 becomes a Date one day after the epoch
        // start.
        _expirationDate = new Date(json.getLong("expirationDate"));

        // Required; getBoolean throws JSONException when the key is missing, unlike Receipt's
        // optional hasSubscribed.
        _autoRenew = json.getBoolean("autoRenew");
    }

    @Override
    public JSONObject toJSON()
            throws JSONException
    {
        JSONObject json = super.toJSON();

        // getTime writes milliseconds, matching the getLong read, so the date round-trips to the
        // millisecond.
        json.put("expirationDate", _expirationDate.getTime());

        json.put("autoRenew", _autoRenew);

        return json;
    }

    //endregion
}
