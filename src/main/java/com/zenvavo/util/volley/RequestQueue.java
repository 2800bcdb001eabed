/*
 * Wraps one Volley queue built from the application context. Before each request is queued, its
 * method, URL and body are logged at debug level. getInstance creates one shared wrapper lazily,
 * under the class lock.
 */
package com.zenvavo.util.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public class RequestQueue {

    private static RequestQueue instance;
    private final com.android.volley.RequestQueue queue;
    private static final String tag = RequestQueue.class.getSimpleName();

    public RequestQueue(Context context) {
        // Holds the application context instead of the passed-in Context, such as an Activity.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Retrieves the instance.
     */
    public synchronized static RequestQueue getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls create only one instance.
        // Later calls ignore their context argument.
        if( instance == null ) {
            instance = new RequestQueue( context );
        }
        return instance;
    }

    /**
     * Adds the given request to this queue.
     */
    public <T> void add( Request<T> request ) {

        try {
            int requestMethod = request.getMethod();
            // Methods other than these four log as "null" before the URL.
            String requestMethodLabel = null;
            if( requestMethod == Request.Method.GET ) {
                requestMethodLabel = "GET";
            } else if( requestMethod == Request.Method.POST ) {
                requestMethodLabel = "POST";
            } else if( requestMethod == Request.Method.PUT ) {
                requestMethodLabel = "PUT";
            } else if( requestMethod == Request.Method.DELETE ) {
                requestMethodLabel = "DELETE";
            }
            Log.d(tag, "HTTP Request:");
            Log.d(tag, requestMethodLabel + " " + request.getUrl());
            // Any exception while building the log lines, such as getBody failing, is printed, and
            // the request is still queued.
            byte[] bodyBytes = request.getBody();
            if(bodyBytes != null && bodyBytes.length > 0) {
                Log.d(tag, new String(request.getBody()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so a logging exception does not stop the request.
        queue.add( request );

    }

}
