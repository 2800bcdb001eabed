package com.zenvavo.inapppurchasemanager.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit resolves these relative paths against the base URL of the Retrofit instance that
 * creates this service. Every call returns the raw ResponseBody, so callers parse the JSON
 * themselves. The String bodies are passed to whatever converter that Retrofit instance has
 * registered.
 */
public interface CalculatedMobileApiService {

    @GET("countries")
    Call<ResponseBody> getCountries();

    // Application Methods
    @POST("platforms/android/applications/{application}/legacy-accesses/applications/sign-up")
    Call<ResponseBody> postSignUp(@Path("application") String application,
                                  @Body String postBodyString);
    @POST("platforms/android/applications/{application}/legacy-accesses/applications/sign-in")
    Call<ResponseBody> postSignIn(@Path("application") String application,
                                  @Body String postBodyString );
    /**
     * The email goes into the path and the token into the query string, and Retrofit URL-encodes
     * both by default.
     */
    @DELETE("platforms/android/applications/{application}/legacy-accesses/applications/emails/{email}")
    Call<ResponseBody> deleteLegacyAccess(@Path("application") String application,
                                          @Path("email") String email,
                                          @Query("token") String token);
    @GET("platforms/android/applications/{application}/product-listings")
    Call<ResponseBody> getProductListings(@Path("application") String application);
    @GET("platforms/android/applications/{application}/products")
    Call<ResponseBody> getProducts(@Path("application") String application);

    /**
     *
     * Fetches the subscription (or lack thereof) for the given product and purchase token.
     *
     * @param application The name of the application.
     * @param product The product_id of the Google Play product, as you declare it in Google Play.
     * @param purchaseToken The purchase token of the auto-renewing subscription.
     */
    @GET("platforms/android/applications/{application}/purchases/subscriptions/{product}")
    Call<ResponseBody> getSubscription(@Path("application") String application,
                                       @Path("product") String product,
                                       @Query("token") String purchaseToken);

}
