/*
 * Holds an email and a device identifier and converts them to and from a flat JSON object with the
 * keys "email" and "deviceId". Settings keeps one instance as JSON in its encrypted preferences
 * and rebuilds it with JsonHelper.fromJSON.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;

import com.zenvavo.util.JSONable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationLegacyAccess
    implements JSONable, Serializable
{
    @NonNull private String _email;
    @NonNull private String _deviceId;

    //region JSONable Interface

    @Override
    public void setDataFromJSON(@NonNull JSONObject json)
        throws JSONException
    {
        // Both keys are required: getString throws JSONException when either one is missing.
        _email = json.getString("email");
        _deviceId = json.getString("deviceId");
    }

    @Override
    public JSONObject toJSON()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("email", _email);
        json.put("deviceId", _deviceId);

        return json;
    }

    //endregion

    public ApplicationLegacyAccess(@NonNull String email,
                                   @NonNull String deviceId)
    {
        _email = email;
        _deviceId = deviceId;
    }

    /** @noinspection unused*/
    private ApplicationLegacyAccess()
    {
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public String getEmail() {
        return _email;
    }
}
