/*
 * Joins Volley's success and error callbacks into one abstract onResponse(response, error). On
 * success, error is null. On failure, the error body is converted to the listener's type argument
 * when that is String or JSONObject, e.g. an anonymous new ResponseListener<JSONObject>() {...}.
 */
package com.zenvavo.util.volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.lang.reflect.ParameterizedType;

import org.json.JSONObject;

public abstract class ResponseListener<T>
        implements com.android.volley.Response.Listener<T>,
        com.android.volley.Response.ErrorListener {

    private static final String tag = ResponseListener.class.getSimpleName();

    @Override
    public void onResponse( T response ) {
        Log.d(tag, "HTTP Response:");
        Log.d(tag, response.toString());
        onResponse(response, null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays null when there is no body, when the type is neither String nor JSONObject, or
        // when reading the type or parsing fails.
        T response = null;
        NetworkResponse networkResponse = error.networkResponse;
        if(networkResponse != null && networkResponse.data != null) {
            try {
                // Decoded with the platform default charset.
                String json = new String(networkResponse.data);
                // Parse the error body as the listener's declared response type
                Class<T> clazz = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                if(clazz == String.class) {
                    response = (T)json;
                } else if(clazz == JSONObject.class) {
                    response = (T)new JSONObject(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The error is passed as well, so subclasses tell failure from success by error != null.
        onResponse(response, error);
    }

    public abstract void onResponse(T response, VolleyError error);


}
