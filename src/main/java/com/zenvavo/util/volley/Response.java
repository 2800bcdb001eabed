/*
 * Immutable pair holding a response value and a Volley error from one request.
 */
package com.zenvavo.util.volley;

import com.android.volley.VolleyError;

public class Response<T> {

    public final T response;
    public final VolleyError error;

    public Response(T response, VolleyError error){
        this.response = response;
        this.error = error;
    }

}
