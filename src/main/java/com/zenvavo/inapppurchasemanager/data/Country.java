/*
 * Pairs a country code with a postcode type and converts to and from JSON under "code" and
 * "postcodeType"; Configuration reads and writes its countries list through these methods.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class Country
    implements JSONable
{
    @NonNull private String _code;
    @NonNull private Const.PostcodeType _postcodeType;

    public Country(@NonNull String code, @NonNull Const.PostcodeType postcodeType)
    {
        _code = code;
        _postcodeType = postcodeType;
    }

    /** @noinspection unused*/
    private Country()
    {
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Country))
            return false;

        Country country = (Country)obj;

        //noinspection SimplifiableIfStatement
        if (!_code.equals(country._code)) {
            return false;
        }

        // Postcode types are enum constants, so == compares them; two countries are equal only
        // when both code and type match.
        return (_postcodeType == country._postcodeType);
    }

    public String getCode() {
        return _code;
    }

    public Const.PostcodeType getPostcodeType() {
        return _postcodeType;
    }

    //region JSONable Interface

    @Override
    public void setDataFromJSON(@NonNull JSONObject json)
        throws JSONException
    {
        _code = json.getString("code");
        // valueOf throws IllegalArgumentException when the stored text is not exactly the name of
        // a PostcodeType constant.
        _postcodeType = Const.PostcodeType.valueOf(json.getString("postcodeType"));
    }

    @Override
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("code", _code);
        json.put("postcodeType", _postcodeType);

        return json;
    }

    //endregion JSONable Interface
}
