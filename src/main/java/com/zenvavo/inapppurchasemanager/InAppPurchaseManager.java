/*
 * Connects the app to the Google Play billing client and a backend REST API so it can start
 * purchases, validate them and load store configuration. One instance per process, created by
 * getInstance, acts as the billing client's purchases-updated listener. Both fresh purchase
 * results and requestReceiptValidation lead to processPurchases, which hands each purchased item
 * to the registered PurchaseListener, waits on a background thread for its answer, acknowledges
 * the item and reports one Receipt through onReceiptValidationComplete. Backend requests go
 * through a Retrofit service built in setEnvironment; each parses the JSON body, checks it with
 * parseApiError and reports to a per-request completion listener. Billing queries first pass
 * through ensureConnected, so setEnvironment and setPurchaseListener must be called before the
 * requests and callbacks that depend on them.
 */
package com.zenvavo.inapppurchasemanager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenvavo.inapppurchasemanager.Const.Environment;
import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithApplicationPurchase;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithInAppPurchase;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaimWithLegacyInstall;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.OneTimePurchase;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;
import com.zenvavo.inapppurchasemanager.errors.ApiException;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;
import com.zenvavo.inapppurchasemanager.service.AuthenticationInterceptor;
import com.zenvavo.inapppurchasemanager.service.CalculatedMobileApiService;
import com.zenvavo.util.AsyncFuture;
import com.zenvavo.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Implements PurchasesUpdatedListener because the constructor registers this object with the
 * billing client, which then delivers every launchBillingFlow outcome to onPurchasesUpdated.
 */
public class InAppPurchaseManager implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "InAppPurchaseManager";
    /**
     * Lazily created singleton; it is read and written only inside the synchronized getInstance.
     */
    private static InAppPurchaseManager instance;

    private final Context appContext;
    private final BillingClient billingClient;
    /**
     * Null until setEnvironment runs; every backend request method dereferences it, so
     * setEnvironment must be called before any of them.
     */
    private CalculatedMobileApiService apiService;
    private Environment environment;
    /**
     * Sent with each backend request that takes a package name. getInstance sets it to the first
     * caller's package, and setPackageName can replace it.
     */
    private String packageName;
    /**
     * Held weakly, so the caller must keep its own strong reference to the listener. Every
     * forwarding method calls get() directly, so setPurchaseListener must run before any purchase
     * or receipt callback fires.
     */
    private WeakReference<PurchaseListener> purchaseListenerRef;

    /**
     * Receives this library's data.Purchase model built from a billing Purchase, or the error that
     * stopped validation.
     */
    public interface PurchaseValidationRequestCompletionListener {
        void onComplete(@Nullable com.zenvavo.inapppurchasemanager.data.Purchase purchase, @Nullable Exception error);
    }

    /**
     * Implemented by the host app. onPurchaseValidationRequired must eventually call the listener
     * it is given, because validatePurchase keeps a background thread blocked until that happens.
     */
    public interface PurchaseListener {
        void onPurchasePending(@NonNull Context context, @NonNull Purchase purchase);
        void onPurchaseValidationRequired(@NonNull Context context, @NonNull Purchase purchase, @NonNull PurchaseValidationRequestCompletionListener listener);
        void onReceiptValidationComplete(@NonNull Context context, @Nullable Receipt receipt, @Nullable Exception error);
    }

    public interface RequestCompletionListener {
        void onComplete(@Nullable Exception error);
    }

    public interface ProductListingsRequestCompletionListener {
        void onComplete(@Nullable Map<String, List<Product>> productListings, @Nullable Exception error);
    }

    public interface ProductsRequestCompletionListener {
        void onComplete(@Nullable List<Product> products, @Nullable Exception error);
    }

    public interface CountriesRequestCompletionListener {
        void onComplete(@Nullable List<Country> countries, @Nullable Exception error);
    }

    public interface ApplicationLegacyAccessRequestCompletionListener {
        void onComplete(@Nullable ApplicationLegacyAccess legacyAccess, @Nullable Exception error);
    }

    public interface PurchaseHistoryRequestCompletionListener {
        void onComplete(@Nullable List<PurchaseHistoryRecord> history, @Nullable Exception error);
    }

    public interface PurchasesRequestCompletionListener {
        void onComplete(@Nullable List<Purchase> purchases, @Nullable Exception error);
    }

    public interface ProductValidationRequestCompletionListener {
        void onComplete(@Nullable List<SkuDetails> skuDetailsList, @Nullable Exception error);
    }

    public interface ConfigurationRequestCompletionListener {
        void onComplete(@Nullable Configuration config, @Nullable Exception error);
    }

    /**
     * A null error means the billing client is ready for the next call.
     */
    private interface ConnectionCallback {
        void onConnectionResult(@Nullable Exception connectionError);
    }

    /**
     * Uses the application context and the Production environment. The context passed on the first
     * call fixes the package name, and later calls ignore their context argument.
     */
    public static synchronized InAppPurchaseManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new InAppPurchaseManager(context.getApplicationContext(), Environment.Production, context.getPackageName());
        }

        return instance;
    }

    /**
     * Acknowledges by purchase token. The result is not returned to any caller;
     * onAcknowledgeResult only logs it.
     */
    private void acknowledgePurchase(@NonNull Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this::onAcknowledgeResult);
    }

    /**
     * Reads Basic-auth credentials from string resources, and the interceptor attaches them to
     * every request this client sends. Retrofit uses the first converter that can handle a type,
     * so the scalars converter, registered before Gson, sends the JSON strings built for sign-in
     * and sign-up as raw bodies.
     */
    private CalculatedMobileApiService createApiService(@NonNull Environment environment) {
        String credential = Credentials.basic(
                appContext.getString(R.string.api_username),
                appContext.getString(R.string.api_password));

        AuthenticationInterceptor authInterceptor = new AuthenticationInterceptor(credential);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl(environment))
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(CalculatedMobileApiService.class);
    }

    /**
     * When the client is already ready, the callback runs at once on the caller's thread.
     * Otherwise it runs when setup finishes, with a BillingClientException for any non-OK setup
     * result.
     */
    private void ensureConnected(@NonNull ConnectionCallback callback) {
        if (billingClient.isReady()) {
            callback.onConnectionResult(null); // no need to reconnect if we are ready
            return;
        }

        // The state listener is wrapped in OneShotBillingClientStateListener before it is handed
        // to startConnection.
        billingClient.startConnection(new OneShotBillingClientStateListener(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // toBillingException returns null for OK, so callbacks receive null on a
                // successful setup.
                callback.onConnectionResult(toBillingException(billingResult));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        }));
    }

    /**
     * Returns an ApiException only when the body has an integer statusCode and a string
     * result.error. For example, {"statusCode":404,"result":{"error":"Not found"}} becomes
     * ApiException(404, "Not found"). A success body has no result.error, so getString throws, the
     * exception is caught, and defaultError is returned; every caller passes null for it, which
     * means no error.
     */
    private static Exception parseApiError(@Nullable JSONObject json, @Nullable Exception defaultError) {
        Exception error = defaultError;
        if (json != null) {
            try {
                int code = json.getInt("statusCode");
                String desc = json.getJSONObject("result").getString("error");
                error = new ApiException(code, desc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return error;
    }

    @Nullable
    private String getBillingResultMessage(int code) {
        String msg = null;
        switch (code) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                msg = appContext.getString(R.string.error_billing_result_billing_unavailable);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                msg = appContext.getString(R.string.error_billing_result_developer_error);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                msg = appContext.getString(R.string.error_billing_result_error);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                msg = appContext.getString(R.string.error_billing_result_feature_not_supported);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                msg = appContext.getString(R.string.error_billing_result_item_already_owned);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                msg = appContext.getString(R.string.error_billing_result_item_not_owned);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                msg = appContext.getString(R.string.error_billing_result_item_unavailable);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                msg = appContext.getString(R.string.error_billing_result_service_disconnected);
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                msg = appContext.getString(R.string.error_billing_result_service_timeout);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                msg = appContext.getString(R.string.error_billing_result_service_unavailable);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                msg = appContext.getString(R.string.error_billing_result_user_cancelled);
                break;
        }

        return msg;
    }

    @Nullable
    private Exception toBillingException(@NonNull BillingResult billingResult) {
        Exception error = null;

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            int code = billingResult.getResponseCode();
            String msg = getBillingResultMessage(code);
            error = new BillingClientException(code, msg);
        }

        return error;
    }

    /**
     * Reads body() for 2xx responses and errorBody() otherwise, so error payloads still reach
     * parseApiError. try-with-resources closes the body after it is read. A body that is not JSON
     * throws JSONException into the caller's catch, which reports it as the request's error.
     */
    private JSONObject parseResponseBody(@NonNull Response<ResponseBody> response) throws JSONException, IOException {
        try (ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody()) {
            return new JSONObject(body.string());
        }
    }

    /**
     * Development selects the development host. Production, and any other enum value through
     * default, selects the production host.
     */
    private String getBaseUrl(@NonNull Environment environment) {
        // A setting on this machine (the system property carmencita.api.url) replaces both hosts.
        String apiUrl = System.getProperty("carmencita.api.url");
        if (apiUrl != null) {
            return apiUrl;
        }

        switch (environment) {
            case Development:
                return "https://api-dev.purchase-backend.example";
            case Production:
            default:
                return "https://api.purchase-backend.example";
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Forwards to the registered listener, adding the application context.
     */
    public void onPurchasePending(@NonNull Purchase purchase) {
        purchaseListenerRef.get().onPurchasePending(appContext, purchase);
    }

    /**
     * Called for each PENDING item in processPurchases. Pending items are reported but never
     * validated or added to the receipt.
     */
    private void handlePendingPurchase(@NonNull Purchase purchase) {
        onPurchasePending(purchase);
    }

    /**
     * The listener decides how the purchase is validated and must answer through the given
     * completion listener.
     */
    public void onPurchaseValidationRequired(@NonNull Purchase purchase, @NonNull PurchaseValidationRequestCompletionListener listener) {
        purchaseListenerRef.get().onPurchaseValidationRequired(appContext, purchase, listener);
    }

    /**
     * Turns the callback-based listener into a blocking call: the calling thread waits in
     * future.get() until the listener answers. processPurchases moves off the main thread first,
     * so this wait never blocks the UI thread.
     */
    private Pair<com.zenvavo.inapppurchasemanager.data.Purchase, Exception> validatePurchase(@NonNull com.android.billingclient.api.Purchase purchase) {
        AsyncFuture<Pair<com.zenvavo.inapppurchasemanager.data.Purchase, Exception>> future = new AsyncFuture<>();

        // Runs on whatever thread the host's listener answers from. An unacknowledged purchase is
        // acknowledged whether or not validation returned an error, and this happens before the
        // waiting thread is released.
        onPurchaseValidationRequired(purchase, (validated, error) -> {
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
            }

            future.setResult(Pair.create(validated, error));
        });

        // Wait for the future to be done
        try {
            return future.get();
        } catch (Exception e) {
            // An interrupted or failed wait is turned into an error pair, so processPurchases
            // handles it like a validation error.
            return Pair.create(null, e);
        }
    }

    /**
     * On the main thread this starts a new thread that calls back into this method, which then
     * takes the path below. Purchases are validated one at a time in list order. The first
     * validation error ends the run with only that error, and items validated before it are
     * dropped. For example, [PURCHASED A, PENDING B, PURCHASED C] validates A, reports B as
     * pending, validates C and yields a receipt with two items. States other than PURCHASED and
     * PENDING are skipped.
     */
    private void processPurchases(@Nullable List<Purchase> purchases, @Nullable List<PurchaseHistoryRecord> history) {
        if (Util.isMainThread()) {
            new Thread(() -> processPurchasesInBackground(purchases, history)).start();
            return;
        }

        if (purchases == null) {
            // no purchases for receipt validation
            onReceiptValidationComplete(new Receipt(), null);
        } else {
            // An empty purchases list reaches this point and yields a receipt with no items.
            List<com.zenvavo.inapppurchasemanager.data.Purchase> receiptItems = new ArrayList<>();
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                switch (purchase.getPurchaseState()) {
                    case com.android.billingclient.api.Purchase.PurchaseState.PURCHASED:
                        Pair<com.zenvavo.inapppurchasemanager.data.Purchase, Exception> validated = validatePurchase(purchase);
                        if (validated.second != null) {
                            onReceiptValidationComplete(null, validated.second);
                            return;
                        }

                        receiptItems.add(validated.first);
                        break;
                    case com.android.billingclient.api.Purchase.PurchaseState.PENDING:
                        handlePendingPurchase(purchase);
                        break;
                }
            }

            // The second argument is true when subscription history has at least one record;
            // history is used only for this flag.
            Receipt receipt = new Receipt(receiptItems, !Util.nullOrEmpty(history));
            onReceiptValidationComplete(receipt, null);
        }
    }

    /**
     * Thread entry point for the re-dispatch in processPurchases. It is already off the main
     * thread, so it goes straight to the validation path.
     */
    private void processPurchasesInBackground(List<Purchase> purchases, List<PurchaseHistoryRecord> history) {
        processPurchases(purchases, history);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<com.android.billingclient.api.Purchase> purchases) {
        Exception error = toBillingException(billingResult);
        if (error != null) {
            onReceiptValidationComplete(null, error);
        } else {
            queryHistoryAndProcess(purchases);
        }
    }

    /**
     * Subscription history is fetched even when purchases is null, because its only use is the
     * Receipt flag. A history error ends the run before any purchase is validated.
     */
    private void queryHistoryAndProcess(@Nullable List<com.android.billingclient.api.Purchase> purchases) {
        queryPurchaseHistoryWhenReady(PurchaseType.Subscription, (history, error) -> {
            if (error != null) {
                onReceiptValidationComplete(null, error);
            } else {
                processPurchases(purchases, history);
            }
        });
    }

    /**
     * Single outlet for receipt results and receipt-flow errors. It also reports connection
     * failures from launchBillingFlow.
     */
    public void onReceiptValidationComplete(@Nullable Receipt receipt, @Nullable Exception error) {
        purchaseListenerRef.get().onReceiptValidationComplete(appContext, receipt, error);
    }

    /**
     * Acknowledge failures are only logged; nothing is retried or reported to the host.
     */
    private void onAcknowledgeResult(BillingResult billingResult) {
        Exception error = toBillingException(billingResult);
        if (error != null) {
            Log.d(LOG_TAG, "acknowledgePurchase failed");
            Log.e(LOG_TAG, error.getLocalizedMessage());
        } else {
            Log.d(LOG_TAG, "acknowledgePurchase success");
        }
    }

    /**
     * enablePendingPurchases lets purchases arrive in the PENDING state that processPurchases
     * forwards. apiService is not built here; setEnvironment builds it.
     */
    private InAppPurchaseManager(@NonNull Context context, @NonNull Environment environment, @NonNull String packageName) {
        appContext = context.getApplicationContext();
        this.environment = environment;
        this.packageName = packageName;
        billingClient = BillingClient.newBuilder(appContext).enablePendingPurchases().setListener(this).build();
    }

    /**
     * Reports null when the body parses and has no result.error. A body that is not JSON is
     * reported as the exception, and transport failures are wrapped in a new Exception.
     */
    void requestApplicationLegacyAccessDeletion(@NonNull String email, @NonNull String token, @NonNull RequestCompletionListener listener) {
        String packageName = getPackageName();

        Call<ResponseBody> call = apiService.deleteLegacyAccess(packageName, email, token);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);
                    listener.onComplete(error);
                } catch (Exception e) {
                    listener.onComplete(e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(new Exception(t));
            }
        });
    }

    /**
     * A failing put is only printed, and the request is still sent with whatever fields were set.
     * A success body must contain result.legacyAccess with email and deviceId; a missing key
     * throws and is reported as the error.
     */
    void requestApplicationLegacyAccessSignIn(@NonNull String email, @NonNull String token, @NonNull ApplicationLegacyAccessRequestCompletionListener listener) {
        String packageName = getPackageName();

        JSONObject body = new JSONObject();

        try {
            body.put("email", email);
            body.put("token", token);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = apiService.postSignIn(packageName, body.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);

                    if (error != null) {
                        listener.onComplete(null, error);
                        return;
                    }

                    JSONObject legacyAccess = json.getJSONObject("result").getJSONObject("legacyAccess");
                    String userEmail = legacyAccess.getString("email");
                    String userDeviceId = legacyAccess.getString("deviceId");
                    ApplicationLegacyAccess la = new ApplicationLegacyAccess(userEmail, userDeviceId);
                    listener.onComplete(la, null);
                } catch (Exception e) {
                    listener.onComplete(null, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(null, new Exception(t));
            }
        });
    }

    /**
     * Shared by every sign-up claim type. Responses are parsed exactly as in sign-in: an API error
     * first, then result.legacyAccess with email and deviceId.
     */
    private void postLegacyAccessSignUp(@NonNull JSONObject data, @NonNull ApplicationLegacyAccessRequestCompletionListener listener) {
        String packageName = getPackageName();
        Call<ResponseBody> call = apiService.postSignUp(packageName, data.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);

                    if (error != null) {
                        listener.onComplete(null, error);
                        return;
                    }

                    JSONObject legacyAccess = json.getJSONObject("result").getJSONObject("legacyAccess");
                    String userEmail = legacyAccess.getString("email");
                    String userDeviceId = legacyAccess.getString("deviceId");
                    ApplicationLegacyAccess la = new ApplicationLegacyAccess(userEmail, userDeviceId);
                    listener.onComplete(la, null);
                } catch (Exception e) {
                    listener.onComplete(null, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(null, new Exception(t));
            }
        });
    }

    /**
     * Email and token are always sent. The extra fields depend on the claim subtype, checked in
     * this order; a claim of any other type sends only email and token.
     */
    void requestApplicationLegacyAccessSignUp(@NonNull String email, @NonNull String token, @NonNull ApplicationLegacyAccessClaim claim, @NonNull ApplicationLegacyAccessRequestCompletionListener listener) {
        JSONObject body = new JSONObject();

        try {
            body.put("email", email);
            body.put("token", token);

            if (claim instanceof ApplicationLegacyAccessClaimWithApplicationPurchase) {
                ApplicationLegacyAccessClaimWithApplicationPurchase withPurchase = (ApplicationLegacyAccessClaimWithApplicationPurchase) claim;
                body.put("orderId", withPurchase.getOrderId());
                body.put("countryCode", withPurchase.getCountryCode());
                body.put("postcode", withPurchase.getPostcode());
            }
            else if (claim instanceof ApplicationLegacyAccessClaimWithInAppPurchase) {
                ApplicationLegacyAccessClaimWithInAppPurchase withPurchase = (ApplicationLegacyAccessClaimWithInAppPurchase) claim;
                body.put("productName", withPurchase.getProductName());
                body.put("purchaseToken", withPurchase.getPurchaseToken());
            }
            else if (claim instanceof ApplicationLegacyAccessClaimWithLegacyInstall) {
                ApplicationLegacyAccessClaimWithLegacyInstall withInstall = (ApplicationLegacyAccessClaimWithLegacyInstall) claim;
                body.put("installationId", withInstall.getInstallationId());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        postLegacyAccessSignUp(body, listener);
    }

    /**
     * Each entry of result.countries needs a code and a postcodeType, mapped through
     * PostcodeType.withApiName. One bad entry fails the whole request, and no partial list is
     * returned.
     */
    private void fetchCountries(@NonNull CountriesRequestCompletionListener listener) {
        Call<ResponseBody> call = apiService.getCountries();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);

                    if (error != null) {
                        listener.onComplete(null, error);
                        return;
                    }

                    JSONArray countriesJson = json.getJSONObject("result").getJSONArray("countries");
                    List<Country> countries = new ArrayList<>();
                    for (int i = 0; i < countriesJson.length(); i++) {
                        JSONObject item = countriesJson.getJSONObject(i);
                        String code = item.getString("code");
                        PostcodeType type = PostcodeType.withApiName(item.getString("postcodeType"));
                        countries.add(new Country(code, type));
                    }

                    listener.onComplete(countries, null);
                } catch (Exception e) {
                    listener.onComplete(null, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(null, new Exception(t));
            }
        });
    }

    /**
     * A TreeMap keeps listing names sorted. A repeated name replaces the earlier entry: listings
     * "b", "a", "b" yield the keys a and b, where b holds the last listing's products. A product
     * with a missing field fails the whole request.
     */
    private void fetchProductListings(@NonNull ProductListingsRequestCompletionListener listener) {
        String packageName = getPackageName();

        Call<ResponseBody> call = apiService.getProductListings(packageName);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);

                    if (error != null) {
                        listener.onComplete(null, error);
                        return;
                    }

                    JSONArray productListingsJson = json.getJSONObject("result").getJSONArray("productListings");
                    Map<String, List<Product>> productListings = new TreeMap<>();
                    for (int i = 0; i < productListingsJson.length(); i++) {
                        JSONObject item = productListingsJson.getJSONObject(i);
                        String listingName = item.getString("name");
                        JSONArray productsJson = item.getJSONArray("products");
                        List<Product> products = new ArrayList<>();
                        for (int j = 0; j < productsJson.length(); j++) {
                            JSONObject productJson = productsJson.getJSONObject(j);
                            String name = productJson.getString("name");
                            PurchaseType type = PurchaseType.withApiName(productJson.getString("purchaseType"));
                            products.add(new Product(name, type));
                        }

                        productListings.put(listingName, products);
                    }

                    listener.onComplete(productListings, null);
                } catch (Exception e) {
                    listener.onComplete(null, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(null, new Exception(t));
            }
        });
    }

    /**
     * Parses result.products into Product entries, with names and purchase types mapped through
     * PurchaseType.withApiName. Any bad entry fails the whole request.
     */
    private void fetchProducts(@NonNull ProductsRequestCompletionListener listener) {
        String packageName = getPackageName();

        Call<ResponseBody> call = apiService.getProducts(packageName);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);

                    if (error != null) {
                        listener.onComplete(null, error);
                        return;
                    }

                    JSONArray productsJson = json.getJSONObject("result").getJSONArray("products");
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsJson.length(); i++) {
                        JSONObject item = productsJson.getJSONObject(i);
                        String name = item.getString("name");
                        PurchaseType type = PurchaseType.withApiName(item.getString("purchaseType"));
                        products.add(new Product(name, type));
                    }

                    listener.onComplete(products, null);
                } catch (Exception e) {
                    listener.onComplete(null, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(null, new Exception(t));
            }
        });
    }

    /**
     * On success, passes both the history list and the converted billing result. Callers check the
     * error before they use the list.
     */
    private void queryPurchaseHistory(@NonNull PurchaseHistoryRequestCompletionListener listener, @NonNull PurchaseType purchaseType, @Nullable Exception connectionError) {
        if (connectionError != null) {
            listener.onComplete(null, connectionError);
        } else {
            PurchaseHistoryResponseListener responseListener = (billingResult, history) -> {
                listener.onComplete(history, toBillingException(billingResult));
            };

            billingClient.queryPurchaseHistoryAsync(purchaseType.skuType, responseListener);
        }
    }

    /**
     * Connects if needed, then queries the purchases the store currently reports for the given
     * type.
     */
    private void queryPurchasesWhenReady(@NonNull PurchaseType purchaseType, @NonNull PurchasesRequestCompletionListener listener) {
        ensureConnected((error) -> queryPurchases(listener, purchaseType, error));
    }

    /**
     * A connection error short-circuits the query. Otherwise the purchase list and the converted
     * billing result are both passed on.
     */
    private void queryPurchases(@NonNull PurchasesRequestCompletionListener listener, @NonNull PurchaseType purchaseType, @Nullable Exception connectionError) {
        if (connectionError != null) {
            listener.onComplete(null, connectionError);
        } else {
            PurchasesResponseListener responseListener = (billingResult, purchases) -> {
                listener.onComplete(purchases, toBillingException(billingResult));
            };

            billingClient.queryPurchasesAsync(purchaseType.skuType, responseListener);
        }
    }

    /**
     * Connects if needed, then queries purchase history for the given type.
     */
    private void queryPurchaseHistoryWhenReady(@NonNull PurchaseType purchaseType, @NonNull PurchaseHistoryRequestCompletionListener listener)
    {
        ensureConnected((error) -> queryPurchaseHistory(listener, purchaseType, error));
    }

    /**
     * Looks up store details for the named products of one SKU type. skuDetails may be null when
     * the billing result is an error.
     */
    private void querySkuDetails(@NonNull ProductValidationRequestCompletionListener listener, @NonNull PurchaseType purchaseType, @NonNull List<String> productNames, @Nullable Exception connectionError)
    {
        if (connectionError != null) {
            listener.onComplete(null, connectionError);
        } else {
            SkuDetailsParams params = SkuDetailsParams
                    .newBuilder()
                    .setSkusList(productNames)
                    .setType(purchaseType.skuType)
                    .build();

            SkuDetailsResponseListener responseListener = (billingResult, skuDetails) -> {
                listener.onComplete(skuDetails, toBillingException(billingResult));
            };

            billingClient.querySkuDetailsAsync(params, responseListener);
        }
    }

    /**
     * Uses the package name stored in the purchase, not the packageName field. The expiration date
     * comes from result.purchase.details.expirationDate and is read as UTC.
     */
    private void validateSubscription(@NonNull Product product, @NonNull Purchase purchase, @NonNull PurchaseValidationRequestCompletionListener listener) {
        String subscriptionToken = purchase.getPurchaseToken();
        Call<ResponseBody> call = apiService.getSubscription(purchase.getPackageName(), product.getName(), subscriptionToken);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    JSONObject json = parseResponseBody(response);
                    Exception error = parseApiError(json, null);

                    if (error != null) {
                        listener.onComplete(null, error);
                        return;
                    }

                    String expirationDateStr = json.getJSONObject("result").getJSONObject("purchase").getJSONObject("details").getString("expirationDate");
                    // DateFormat.parse(String) reads from the start and ignores any text after the
                    // pattern, such as fractional seconds or a zone suffix. Text that does not
                    // match the pattern throws ParseException, which is reported.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date expirationDate = df.parse(expirationDateStr);

                    String orderId = purchase.getOrderId();
                    boolean isAutoRenewing = purchase.isAutoRenewing();
                    SubscriptionPurchase subscriptionPurchase = new SubscriptionPurchase(product, subscriptionToken, orderId, expirationDate, isAutoRenewing);

                    listener.onComplete(subscriptionPurchase, null);
                } catch (Exception e) {
                    listener.onComplete(null, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onComplete(null, new Exception(t));
            }
        });
    }

    /**
     * One-time products are answered at once from local purchase data, including quantity, with no
     * backend call. Every other purchase type goes to the backend subscription check.
     */
    public void requestPurchaseValidation(@NonNull Product product, @NonNull Purchase purchase, @NonNull PurchaseValidationRequestCompletionListener listener) {
        if (product.getPurchaseType() == PurchaseType.OneTime) {
            com.zenvavo.inapppurchasemanager.data.Purchase oneTimePurchase = new OneTimePurchase(product, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getQuantity());
            listener.onComplete(oneTimePurchase, null);
        }
        else {
            validateSubscription(product, purchase, listener);
        }
    }

    /**
     * Fetches countries, then products, then listings, one after another. The first error ends the
     * chain and is the only result reported.
     */
    void requestConfiguration(@NonNull ConfigurationRequestCompletionListener listener) {
        fetchCountries((countries, countriesError) ->
                loadProducts(listener, countries, countriesError));
    }

    /**
     * The countries list is carried forward to the next step unchanged.
     */
    private void loadProducts(ConfigurationRequestCompletionListener listener, List<Country> countries, Exception countriesError) {
        if (countriesError != null) {
            listener.onComplete(null, countriesError);
        } else {
            fetchProducts((products, productsError) ->
                    loadProductListings(listener, countries, products, productsError));
        }
    }

    /**
     * Countries and products are both carried into the final step.
     */
    private void loadProductListings(ConfigurationRequestCompletionListener listener, List<Country> countries, List<Product> products, Exception productsError) {
        if (productsError != null) {
            listener.onComplete(null, productsError);
        } else {
            fetchProductListings((productListings, productListingsError) ->
                    buildConfiguration(listener, countries, products, productListings, productListingsError));
        }
    }

    /**
     * Null results are replaced with empty collections, so a Configuration never holds null lists
     * or maps.
     */
    private static void buildConfiguration(ConfigurationRequestCompletionListener listener, List<Country> countries, List<Product> products, Map<String, List<Product>> productListings, Exception productListingsError) {
        if (productListingsError != null) {
            listener.onComplete(null, productListingsError);
        } else {
            countries = countries != null ? countries : Collections.emptyList();
            products = products != null ? products : Collections.emptyList();
            productListings = productListings != null ? productListings : Collections.emptyMap();
            listener.onComplete(new Configuration(countries, products, productListings), null);
        }
    }

    /**
     * Nothing is returned to the caller. The outcome arrives later through onPurchasesUpdated, and
     * a connection failure arrives through onReceiptValidationComplete.
     */
    public void requestProductPayment(@NonNull Activity activity, @NonNull SkuDetails skuDetails) {
        ensureConnected(error -> launchBillingFlow(skuDetails, activity, error));
    }

    private void launchBillingFlow(SkuDetails skuDetails, Activity activity, Exception connectionError)
    {
        if (connectionError != null) {
            onReceiptValidationComplete(null, connectionError);
        } else {
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // The BillingResult returned here is not checked; the purchase outcome comes only
            // through onPurchasesUpdated.
            billingClient.launchBillingFlow(activity, params);
        }
    }

    /**
     * Lets the caller check that product names exist in the store before offering them, and gives
     * the SkuDetails that requestProductPayment needs.
     */
    public void requestProductValidation(@NonNull PurchaseType purchaseType, @NonNull List<String> productNames, @NonNull ProductValidationRequestCompletionListener listener) {
        ensureConnected(error -> querySkuDetails(listener, purchaseType, productNames, error));
    }

    /**
     * Collects one-time purchases and then subscription purchases into one list, in that order,
     * and sends it through the same history and processing path as fresh purchases. The list is
     * created here and shared across the chained callbacks.
     */
    public void requestReceiptValidation() {
        List<com.android.billingclient.api.Purchase> oneTime = new ArrayList<>();
        queryPurchasesWhenReady(PurchaseType.OneTime, (oneTimePurchases, error) -> handleOneTimePurchases(oneTime, oneTimePurchases, error));
    }

    /**
     * A null purchase list counts as empty. An error stops the chain before subscriptions are
     * queried.
     */
    private void handleOneTimePurchases(List<com.android.billingclient.api.Purchase> oneTime, List<com.android.billingclient.api.Purchase> oneTimePurchases, Exception error) {
        if (error != null) {
            onReceiptValidationComplete(null, error);
        } else {
            if (oneTimePurchases != null) {
                oneTime.addAll(oneTimePurchases);
            }

            queryPurchasesWhenReady(PurchaseType.Subscription, (subscriptionPurchases, error2) -> handleMergedPurchases(oneTime, subscriptionPurchases, error2));
        }
    }

    /**
     * Subscriptions are appended after the one-time purchases, so one-time items are validated
     * first.
     */
    private void handleMergedPurchases(List<com.android.billingclient.api.Purchase> oneTime, List<com.android.billingclient.api.Purchase> subscriptionPurchases, Exception error2) {
        if (error2 != null) {
            onReceiptValidationComplete(null, error2);
        } else {
            if (subscriptionPurchases != null) {
                oneTime.addAll(subscriptionPurchases);
            }

            queryHistoryAndProcess(oneTime);
        }
    }

    /**
     * Rebuilds apiService on every call. Requests already enqueued keep the service they were
     * created with.
     */
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
        apiService = createApiService(environment);
    }

    /**
     * Affects only requests made after this call.
     */
    public void setPackageName(@NonNull String packageName) {
        this.packageName = packageName;
    }

    /**
     * Replaces the weak reference. Passing null leaves a reference whose get() returns null.
     */
    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListenerRef = new WeakReference<>(listener);
    }
}
