/*
 * Keeps purchase state fresh on every return to the foreground. Each time the process becomes
 * visible, it resets a LiveData flag, configures the in-app purchase manager from a remote
 * configuration (or from resources when that is forced off or fails), installs a new purchase
 * listener and then asks for receipt validation. The validation result comes back as a local
 * broadcast, which a receiver registered in onCreate turns into setting the flag to true. The
 * listener must be installed before validateReceipt runs, because the forced-error branch calls it
 * directly. Four typefaces are loaded once at startup and handed out through getters.
 */
package com.zenvavo.carmencita;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.SimplePurchaseListener;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;

import timber.log.Timber;

public class CarmencitaApplication extends Application {
    private Typeface regularFont;
    private Typeface labelFont;
    private Typeface boldItalicFont;
    private Typeface boldFont;
    private InAppPurchaseManager.PurchaseListener purchaseListener;
    private final MutableLiveData<Boolean> receiptValidationComplete = new MutableLiveData<>(false);

    /**
     * The environment is set before anything else. When the forced-error setting is All, the
     * remote request is skipped and the helper's error goes straight on; otherwise configuration
     * is requested asynchronously. In both paths the callback runs only after initPurchaseManager
     * has installed the listener.
     */
    private void configurePurchases(@NonNull final CompletionCallback completionCallback) {
        InAppPurchaseManager.getInstance(this).setEnvironment(Const.Environment.Production);

        if (Settings.getInstance().getApiForcedError(this) == GLOBAL.ApiForcedError.All) {

            Exception error = Helper.getApiForcedError(this);
            initPurchaseManager(null, error, completionCallback);
        } else {

            InAppPurchaseHelper.requestConfiguration(this, (configuration, error) -> onConfigurationLoaded(completionCallback, configuration, error));
        }
    }

    @NonNull
    private LifecycleObserver createLifecycleObserver() {
        // Added to ProcessLifecycleOwner, so onStart fires when the process as a whole comes to
        // the foreground and onStop when it leaves, not once per activity.
        return new DefaultLifecycleObserver() {

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                onAppForegrounded();
            }


            @Override
            public void onStop(@NonNull LifecycleOwner owner) {

                onAppBackgrounded();
            }
        };
    }

    private void onConfigurationLoaded(CompletionCallback completionCallback, Configuration configuration, Exception error) {

        initPurchaseManager(configuration, error, completionCallback);
    }

    private void onAppBackgrounded() {

        Timber.d("onAppEnteredBackground()");
    }

    private void onAppForegrounded() {
        Timber.d("onAppEnteredForeground()");
        // Resetting to false before reconfiguring gives observers a fresh false-to-true change on
        // every return to the foreground.
        receiptValidationComplete.setValue(false);
        configurePurchases(() -> {

            validateReceipt();
        });
    }
    /**
     * The error is only printed and never stops setup. A null configuration, from a forced error
     * or a failed request, falls back to the one built from resources, so the listener is always
     * created and the callback always runs. Each call replaces the previous listener.
     */
    private void initPurchaseManager(Configuration configuration, Exception error, @NonNull CompletionCallback completionCallback) {

        if (error != null) {
            error.printStackTrace();
        }

        Configuration _configuration;

        if (configuration == null) {
            _configuration = Helper.getInAppPurchaseManagerConfigurationFromResources(this);
        } else {
            _configuration = configuration;
        }
        final Product legacyAccessProduct = Helper.getLegacyAccessProduct(this);
        purchaseListener = new SimplePurchaseListener(_configuration, legacyAccessProduct);
        InAppPurchaseManager.getInstance(this).setPurchaseListener(purchaseListener);
        completionCallback.onComplete();
    }
    /**
     * Relies on purchaseListener being non-null, which holds because this is called only from the
     * completion callback that runs after initPurchaseManager.
     */
    private void validateReceipt() {

        if (Settings.getInstance().getApiForcedError(this) == GLOBAL.ApiForcedError.All) {
            Exception error = Helper.getApiForcedError(this);
            //special case: block receipt validation API call
            purchaseListener.onReceiptValidationComplete(this, null, error);
        } else {
            InAppPurchaseManager.getInstance(this).requestReceiptValidation();
        }
    }
    /**
     * Both arguments are ignored, so the flag becomes true whether validation succeeded or failed.
     */
    private void onReceiptValidated(@Nullable Receipt receipt, @Nullable Exception error) {

        receiptValidationComplete.setValue(true);
    }

    /**
     * Registered once and never unregistered, so the receiver lives as long as the process. An
     * extra that is absent from the intent comes back as null.
     */
    private void registerReceiptBroadcastReceiver () {

        BroadcastReceiver receiptBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Receipt receipt = (Receipt) intent.getSerializableExtra(Const.Broadcast.Key.RECEIPT);
                Exception error = (Exception) intent.getSerializableExtra(Const.Broadcast.Key.ERROR);
                onReceiptValidated(receipt, error);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(receiptBroadcastReceiver,
                new IntentFilter(Const.Broadcast.TRANSACTION_COMPLETE));
    }

    public Typeface getBFont(){return boldFont;}
    public Typeface getBIFont(){return boldItalicFont;}
    public Typeface getFont(){return regularFont;}

    /**
     * Exposed as LiveData so callers can observe but not set it; only this class writes the value.
     */
    public LiveData<Boolean> getIsReceiptValidationComplete() {
        return receiptValidationComplete;
    }

    public Typeface getLabelFont(){return labelFont;}
    @Override
    public void onCreate() {

        super.onCreate();

        // The receiver is registered before the lifecycle observer is added, so it is in place
        // before any foreground validation can broadcast.
        registerReceiptBroadcastReceiver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(createLifecycleObserver());

        regularFont = Typeface.createFromAsset(getAssets(),"fonts/Arial.ttf");
        boldItalicFont = Typeface.createFromAsset(getAssets(),"fonts/ArialBoldItalic.ttf");
        boldFont = Typeface.createFromAsset(getAssets(),"fonts/ArialBold.ttf");
        // Loads the same asset as boldItalicFont, but as a separate Typeface object.
        labelFont = Typeface.createFromAsset(getAssets(),"fonts/ArialBoldItalic.ttf");
    }

    interface CompletionCallback {
        void onComplete();
    }
}
