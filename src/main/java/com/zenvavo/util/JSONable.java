/*
 * Contract for objects that write themselves to a JSONObject and refill their fields from one.
 * setDataFromJSON may throw reflection exceptions as well as JSONException.
 */
package com.zenvavo.util;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONable {

    JSONObject toJSON() throws JSONException;

    void setDataFromJSON( @NonNull JSONObject data )
            throws IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException,
            JSONException;

}
