/*
 * Abstract base for stored purchases holding the Product, purchase token and order ID.
 * OneTimePurchase and SubscriptionPurchase extend it and add their own keys to the same JSON
 * object it builds.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.zenvavo.util.JSONable;

import json.JsonHelper;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Purchase
    implements JSONable
{
    @NonNull private Product _product;
    @NonNull private String _purchaseToken;
    @NonNull private String _orderID;

    /**
     * Subclasses' no-argument constructors call this, so an empty object can be built and then
     * filled by setDataFromJSON.
     */
    protected Purchase()
    {
    }

    public Purchase(@NonNull Product product, @NonNull String purchaseToken, @NonNull String orderId)
    {
        _product = product;
        _purchaseToken = purchaseToken;
        _orderID = orderId;
    }

    public String getOrderID() {
        return _orderID;
    }

    public Product getProduct() {
        return _product;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    //region JSONable Interface

    @Override
    @CallSuper
    public void setDataFromJSON(@NonNull JSONObject json)
        throws  IllegalAccessException,
                InstantiationException,
                NoSuchMethodException,
                InvocationTargetException,
                JSONException
    {
        // The product is a nested object built by JsonHelper.fromJSON as a Product, matching the
        // product.toJSON() written by toJSON.
        _product = JsonHelper.fromJSON(json.getJSONObject("product"), Product.class);

        _purchaseToken = json.getString("purchaseToken");

        // The key is spelled "orderID" in both directions; changing one side alone breaks reading
        // saved purchases.
        _orderID = json.getString("orderID");
    }

    @Override
    @CallSuper
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("product", _product.toJSON());

        json.put("purchaseToken", _purchaseToken);

        json.put("orderID", _orderID);

        return json;
    }

    //endregion
}
