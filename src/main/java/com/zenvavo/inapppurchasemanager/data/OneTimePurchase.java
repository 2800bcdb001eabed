/*
 * A Purchase that adds an integer quantity; its JSON is the base object from Purchase with a
 * "quantity" key added, and setDataFromJSON fills the base fields first.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class OneTimePurchase
    extends Purchase
{
    private int _quantity;

    /** @noinspection unused*/
    private OneTimePurchase()
    {
    }

    public OneTimePurchase(@NonNull Product product, @NonNull String purchaseToken, @NonNull String orderId, int quantity)
    {
        super(product, purchaseToken, orderId);

        _quantity = quantity;
    }

    public int getQuantity() {
        return _quantity;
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
        // Must run first so product, token and order ID are set; Purchase marks this with
        // CallSuper.
        super.setDataFromJSON(json);

        // The key is required; getInt throws JSONException when it is missing or not numeric.
        _quantity = json.getInt("quantity");
    }

    @Override
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = super.toJSON();
        json.put("quantity", _quantity);

        return json;
    }

    //endregion
}
