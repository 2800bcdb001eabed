/*
 * Holds the user's purchases split into one-time and subscription lists plus a hasSubscribed flag,
 * and stores them as JSON under "purchases", with one array per type, and a top-level
 * "hasSubscribed". Lookups go through the purchase type of a Product: getPurchases picks the list
 * and getPurchase searches it. Settings keeps one Receipt in encrypted preferences.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.util.JSONable;

import json.JsonHelper;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receipt
    implements JSONable, Serializable
{
    @NonNull private List<OneTimePurchase> _oneTimePurchases;
    @NonNull private List<SubscriptionPurchase> _subscriptionPurchases;
    private boolean _hasSubscribed;

    public Receipt()
    {
        // With no purchases both lists start empty and hasSubscribed is false.
        this(Collections.emptyList(), false);
    }

    public Receipt(@NonNull List<Purchase> purchases, boolean hasSubscribed)
    {
        List<OneTimePurchase> oneTimePurchases = new ArrayList<>();
        List<SubscriptionPurchase> subscriptionPurchases = new ArrayList<>();

        for (Purchase purchase : purchases)
        {
            // Purchases of any other subclass are dropped; a list of one OneTimePurchase and one
            // SubscriptionPurchase yields one entry in each list.
            if (purchase instanceof OneTimePurchase)
                oneTimePurchases.add((OneTimePurchase)purchase);
            else if (purchase instanceof SubscriptionPurchase)
                subscriptionPurchases.add((SubscriptionPurchase)purchase);
        }

        _oneTimePurchases = oneTimePurchases;
        _subscriptionPurchases = subscriptionPurchases;
        _hasSubscribed = hasSubscribed;
    }

    public Purchase getPurchase(@NonNull Product product) {

        // Only the list matching the product's type is searched; the first purchase whose Product
        // equals the argument is returned, or null when none does.
        List<? extends Purchase> purchasesOfType = getPurchases(product.getPurchaseType());

        for (Purchase purchase : purchasesOfType)
        {
            if (product.equals(purchase.getProduct())) {
                return purchase;
            }
        }

        return null;
    }

    /**
     * The caller picks T and the cast is unchecked, so asking for List<SubscriptionPurchase> with
     * OneTime only fails with ClassCastException when an element is used.
     */
    @NonNull public <T extends Purchase> List<T> getPurchases(@NonNull Const.PurchaseType purchaseType)
    {
        switch (purchaseType) {
            case OneTime:
                //noinspection unchecked
                return (List<T>)(List)_oneTimePurchases;
            // Every type other than OneTime falls here and gets the subscription list.
            default:
                //noinspection unchecked
                return (List<T>)(List)_subscriptionPurchases;
        }
    }

    public boolean hasSubscribed() {
        return _hasSubscribed;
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
        JSONObject purchases = json.getJSONObject(ReceiptKeys.purchasesKey);

        // Both arrays are required under "purchases"; a missing one throws JSONException.
        _oneTimePurchases = JsonHelper.listFromJSON(purchases.getJSONArray(ReceiptKeys.oneTimeKey), OneTimePurchase.class);

        _subscriptionPurchases = JsonHelper.listFromJSON(purchases.getJSONArray(ReceiptKeys.subscriptionKey), SubscriptionPurchase.class);

        // Optional: a receipt saved without the flag reads back as false.
        _hasSubscribed = json.optBoolean(ReceiptKeys.hasSubscribedKey, false);
    }

    @Override
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = new JSONObject();

        JSONObject purchases = new JSONObject();

        json.put(ReceiptKeys.purchasesKey, purchases);

        JSONArray oneTimePurchasesArray = JsonHelper.toJSONArray(_oneTimePurchases);

        purchases.put(ReceiptKeys.oneTimeKey, oneTimePurchasesArray);

        JSONArray subscriptionPurchasesArray = JsonHelper.toJSONArray(_subscriptionPurchases);

        purchases.put(ReceiptKeys.subscriptionKey, subscriptionPurchasesArray);

        json.put(ReceiptKeys.hasSubscribedKey, _hasSubscribed);

        return json;
    }

    //endregion

    private static class ReceiptKeys
    {
        /**
         * The array keys are the apiName values of the purchase types, so renaming those changes
         * the stored format.
         */
        final static String oneTimeKey = Const.PurchaseType.OneTime.apiName;
        final static String subscriptionKey = Const.PurchaseType.Subscription.apiName;
        final static String purchasesKey = "purchases";
        final static String hasSubscribedKey = "hasSubscribed";
    }
}
