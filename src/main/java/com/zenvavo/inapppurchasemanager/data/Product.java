/*
 * Names a product and its purchase type, and converts to and from JSON under "name" and
 * "purchaseType". Receipt uses the purchase type to choose which list to search and equals to
 * match a stored Purchase to a Product.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product
    implements JSONable
{
    @NonNull private String _name;
    @NonNull private Const.PurchaseType _purchaseType;

    public Product(@NonNull String name, @NonNull Const.PurchaseType purchaseType)
    {
        _name = name;
        _purchaseType = purchaseType;
    }

    /** @noinspection unused*/
    private Product()
    {
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Product))
            return false;

        Product product = (Product)obj;

        //noinspection SimplifiableIfStatement
        if (!_name.equals(product._name)) {
            return false;
        }

        // The same name with a different purchase type is a different product, so a OneTime "pro"
        // does not match a Subscription "pro".
        return (_purchaseType == product._purchaseType);
    }

    public String getName() {
        return _name;
    }

    public Const.PurchaseType getPurchaseType() {
        return _purchaseType;
    }

    //region JSONable Interface

    @Override
    public void setDataFromJSON(@NonNull JSONObject json)
        throws JSONException
    {
        _name = json.getString("name");
        // valueOf throws IllegalArgumentException if the text is not the name of a PurchaseType
        // constant.
        _purchaseType = Const.PurchaseType.valueOf(json.getString("purchaseType"));
    }

    @Override
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("name", _name);

        json.put("purchaseType", _purchaseType);

        return json;
    }

    //endregion JSONable Interface
}
