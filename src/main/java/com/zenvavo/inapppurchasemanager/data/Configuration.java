/*
 * Holds the supported countries, the products, and named product listings, and maps them to and
 * from JSON with the keys "countries", "products" and a "productListings" array of name/products
 * objects. Lists are built and written through JsonHelper, so Country and Product decide their own
 * element format. Settings stores one Configuration under its own preference key.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.util.JSONable;

import json.JsonHelper;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration
    implements JSONable, Serializable
{
    @NonNull private List<Country> _countries;
    @NonNull private List<Product> _products;
    /**
     * Keyed by listing name; after setDataFromJSON it is a TreeMap, so toJSON then writes listings
     * in name order.
     */
    @NonNull private Map<String, List<Product>> _productListingsMap;

    public Configuration(@NonNull List<Country> countries,
                         @NonNull List<Product> products,
                         @NonNull Map<String, List<Product>> productListingsMap)
    {
        _countries = countries;
        _products = products;
        _productListingsMap = productListingsMap;
    }

    /** @noinspection unused*/
    private Configuration()
    {
    }

    @Override
    public boolean equals(Object obj) {

        // A null argument fails this instanceof check and returns false.
        if (!(obj instanceof Configuration))
            return false;

        Configuration config = (Configuration)obj;

        //noinspection SimplifiableIfStatement
        if (!_countries.equals(config._countries)) {
            return false;
        }

        if (!_products.equals(config._products)) {
            return false;
        }

        // Map equality compares the names and then the product lists element by element through
        // Product.equals, so the order of products within a listing matters.
        return _productListingsMap.equals(config._productListingsMap);
    }

    public List<Country> getCountries() {
        return _countries;
    }

    public List<Product> getProductListing(@NonNull String listingName) {
        // Returns null for a name that has no listing, including one that was empty when saved,
        // since toJSON leaves empty listings out.
        return _productListingsMap.get(listingName);
    }

    public List<Product> getProducts() {
        return _products;
    }

    //region Json Interface

    @Override
    public void setDataFromJSON(@NonNull JSONObject json)
        throws  IllegalAccessException,
                InstantiationException,
                NoSuchMethodException,
                InvocationTargetException,
                JSONException
    {
        //  Create the list of all supported countries.
        _countries = JsonHelper.listFromJSON(json.getJSONArray("countries"), Country.class);

        //  Create the Products list of supported products on this platform.
        _products = JsonHelper.listFromJSON(json.getJSONArray("products"), Product.class);

        //  Create the map of named listings with available products.
        Map<String, List<Product>> productListMap = new TreeMap<>();

        // Each element must be an object with "name" and "products"; a missing key throws
        // JSONException.
        JSONArray productListings = json.getJSONArray("productListings");

        for (int i = 0; i < productListings.length(); i++) {

            JSONObject productListing = productListings.getJSONObject(i);

            // A repeated name replaces the earlier listing, so with two "basic" entries only the
            // last one's products remain.
            productListMap.put(productListing.getString("name"), JsonHelper.listFromJSON(productListing.getJSONArray("products"), Product.class));
        }

        _productListingsMap = productListMap;
    }

    @Override
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = new JSONObject();

        //  Add the list of all supported countries.
        json.put("countries", JsonHelper.toJSONArray(_countries));

        //  Add the Products list of supported products on this platform.
        json.put("products", JsonHelper.toJSONArray(_products));

        //  Add the map of named listings with available products.
        JSONArray productListings = new JSONArray();

        for (Map.Entry<String, List<Product>> entry : _productListingsMap.entrySet()) {

            // Empty listings are skipped, so a map holding "promo" with no products reloads
            // without a "promo" key and no longer equals the original.
            if (entry.getValue().isEmpty()) {
                continue;
            }

            JSONObject productListing = new JSONObject();
            // The object is added before it is filled; org.json keeps the reference, so the later
            // puts still show up in the array.
            productListings.put(productListing);
            productListing.put("name", entry.getKey());
            productListing.put("products", JsonHelper.toJSONArray(entry.getValue()));
        }

        json.put("productListings", productListings);

        return json;
    }

    //endregion
}
