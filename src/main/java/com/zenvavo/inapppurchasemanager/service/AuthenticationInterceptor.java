/*
 * An OkHttp interceptor that copies each outgoing request with its Authorization header set to the
 * credential given at construction, replacing any existing value, and sends the copy on down the
 * chain.
 */
package com.zenvavo.inapppurchasemanager.service;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the API credential as the Authorization header of every request.
 */
public class AuthenticationInterceptor implements Interceptor {

    private final String credential;

    public AuthenticationInterceptor(@NonNull String credential) {
        this.credential = credential;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Authorization", credential)
                .build();

        return chain.proceed(request);
    }
}
