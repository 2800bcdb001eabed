package com.zenvavo.inapppurchasemanager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccessClaim;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that read the stored receipt, configuration and legacy state. Read failures are
 * logged and treated as no access.
 */
public class InAppPurchaseHelper {
    @NonNull
    private static Date receiptExpirationDate(@NonNull Receipt receipt) {
        SubscriptionPurchase subscription = latestSubscription(receipt);
        // If there is no subscription, the epoch is returned, which always counts as expired.
        return subscription != null ? subscription.getExpirationDate() : new Date(0);
    }

    /**
     * Picks the subscription with the latest expiration date. Only dates strictly after the epoch
     * count, so returns null if there are none; on equal dates the first one wins.
     */
    private static SubscriptionPurchase latestSubscription(@NonNull Receipt receipt) {
        Date latestExpirationDate = new Date(0);
        SubscriptionPurchase latestSubscription = null;
        for (SubscriptionPurchase subscription : receipt.<SubscriptionPurchase>getPurchases(Const.PurchaseType.Subscription)) {
            Date expirationDate = subscription.getExpirationDate();
            if (expirationDate.after(latestExpirationDate)) {
                latestExpirationDate = expirationDate;
                latestSubscription = subscription;
            }
        }
        return latestSubscription;
    }

    /**
     * An error skips all storage. A null type leaves the legacy-install flag as it is, and a null
     * result clears the stored legacy access. A storage failure is reported to the listener as the
     * error.
     */
    private static void handleLegacyAccessResult(@NonNull Context context, @Nullable ApplicationLegacyAccessClaim.Type type, @Nullable ApplicationLegacyAccess result, @Nullable Exception error, @NonNull InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener listener) {
        if (error != null) {
            listener.onComplete(null, error);
            return;
        }

        try {
            if (type != null) {
                boolean isLegacyInstall = type == ApplicationLegacyAccessClaim.Type.LegacyInstall;
                Settings.getInstance().setIsLegacyInstall(context, isLegacyInstall);
            }

            Settings.getInstance().setApplicationLegacyAccess(context, result);

            listener.onComplete(result, null);
        } catch (Exception exception) {
            listener.onComplete(null, exception);
        }
    }

    private static boolean receiptHasSubscribed(@NonNull Receipt receipt) {
        return receipt.hasSubscribed();
    }

    private static boolean isSubscriptionActive(@NonNull Receipt receipt) {
        Date now = new Date();
        return now.before(receiptExpirationDate(receipt));
    }

    private static boolean isAutoRenewing(@NonNull Receipt receipt) {
        SubscriptionPurchase subscription = latestSubscription(receipt);
        return subscription != null && subscription.isAutoRenew();
    }

    /**
     * Only auto-renewing subscriptions get a grace period. It is open at both ends: with an expiry
     * at 12:00 and 3600 seconds, true only after 12:00 and before 13:00.
     */
    private static boolean isWithinGracePeriod(@NonNull Receipt receipt, long gracePeriodSeconds) {
        if (!isAutoRenewing(receipt)) {
            return false;
        }

        Date now = new Date();
        Date expiration = receiptExpirationDate(receipt);
        Date endOfGracePeriod = new Date(expiration.getTime() + TimeUnit.SECONDS.toMillis(gracePeriodSeconds));
        return now.after(expiration) && now.before(endOfGracePeriod);
    }

    /**
     * On error the stored legacy access is kept; it is cleared only after the server call
     * succeeds.
     */
    private static void clearLegacyAccessAndNotify(InAppPurchaseManager.RequestCompletionListener listener, Context context, Exception error) {
        if (error != null) {
            listener.onComplete(error);
            return;
        }

        try {
            Settings.getInstance().setApplicationLegacyAccess(context, null);
            listener.onComplete(null);
        } catch (Exception exception) {
            listener.onComplete(exception);
        }
    }

    private static void notifyLegacyAccessSignIn(Context context,
                                                 InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener listener,
                                                 ApplicationLegacyAccess result, Exception error) {
        // Sign-in passes no claim type, so the legacy-install flag is not changed.
        handleLegacyAccessResult(context, null, result, error, listener);
    }

    private static void notifyLegacyAccessSignUp(Context context, ApplicationLegacyAccessClaim claim,
                                                 InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener listener,
                                                 ApplicationLegacyAccess result, Exception error) {
        ApplicationLegacyAccessClaim.Type type = claim.getType();
        handleLegacyAccessResult(context, type, result, error, listener);
    }

    /**
     * A fetch error is only logged. Without a new result the cached one, which may be null, is
     * returned with no error. A storage failure still hands the new result to the listener.
     */
    private static void handleConfigurationResult(
            InAppPurchaseManager.ConfigurationRequestCompletionListener listener,
            Configuration cachedConfiguration,
            Context context,
            Configuration result,
            @Nullable Exception error) {
        if (error != null) {
            error.printStackTrace();
        }

        if (result == null) {
            listener.onComplete(cachedConfiguration, null);
            return;
        }

        try {
            Settings.getInstance().setConfiguration(context, result);
            Settings.getInstance().setConfigurationUpdateDate(context, new Date());

            // Listeners get the new configuration only after it and its update date have been
            // stored.
            broadcastConfigurationUpdated(context, result);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        listener.onComplete(result, null);
    }

    // The cached configuration is always treated as stale, so it is requested every time.
    private static boolean isConfigurationStale(@NonNull Context ignoredContext) {
        return true;
    }

    public static void broadcastConfigurationUpdated(@NonNull Context context, @NonNull Configuration configuration) {
        Intent intent = new Intent(Const.Broadcast.CONFIGURATION_UPDATED);
        intent.putExtra(Const.Broadcast.Key.CONFIGURATION, configuration);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The receipt and error extras may both be null; receivers must handle both missing.
     */
    public static void broadcastTransactionComplete(@NonNull Context context, @Nullable Receipt receipt, @Nullable Exception error) {
        Intent intent = new Intent(Const.Broadcast.TRANSACTION_COMPLETE);
        intent.putExtra(Const.Broadcast.Key.RECEIPT, receipt);
        intent.putExtra(Const.Broadcast.Key.ERROR, error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastTransactionPending(@NonNull Context context) {
        Intent intent = new Intent(Const.Broadcast.TRANSACTION_PENDING);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @NonNull
    public static Date getExpirationDate(@NonNull Context context) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                return receiptExpirationDate(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a missing or unreadable receipt, the epoch is returned, which is always in the past.
        return new Date(0);
    }

    // One-time legacy purchase.
    public static Purchase getLegacyInAppPurchase(@NonNull Context context) {
        try {
            return Settings.getInstance().getLegacyInAppPurchase(context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Indicates whether the user has an active subscription or is a legacy user with permanent access to the application.
     *
     * @param context The context from which this method is called.
     * @return Returns true if the user has an active subscription or is a legacy user. Otherwise returns false.
     */
    public static boolean hasApplicationAccess(@NonNull Context context) {
        // Legacy checks run first, so the receipt is read only for users who are not legacy users.
        return isLegacyUser(context) || hasValidSubscription(context);
    }

    public static boolean hasApplicationLegacyAccess(@NonNull Context context) {
        try {
            ApplicationLegacyAccess access = Settings.getInstance().getApplicationLegacyAccess(context);
            // Any stored access record counts; its content is not checked.
            return access != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasLegacyInAppPurchase(@NonNull Context context) {
        return getLegacyInAppPurchase(context) != null;
    }

    /**
     * Indicates whether the user has ever had a subscription whether active or inactive, but not if it is active currently.
     *
     * @param context The context from which this method is called.
     * @return Returns true if the user has a subscription that is currently active or a subscription previously existed and now expired. Otherwise returns false.
     */
    public static boolean hasSubscribed(@NonNull Context context) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                return receiptHasSubscribed(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Indicates whether the user currently has an active subscription.
     *
     * @param context The context from which this method is called.
     * @return Returns true if the user has an active subscription. Otherwise returns false.
     */
    public static boolean hasValidSubscription(@NonNull Context context) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                return isSubscriptionActive(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAutoRenew(@NonNull Context context) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                return isAutoRenewing(receipt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Indicates whether the user's auto-renewing subscription has expired but is still within the given time after its expiration.
     *
     * @param context                        The context from which this method is called.
     * @param maximumPurchaseUpdatesWaitTime Number of seconds after the expiration date that still count as grace period.
     * @return Returns true if the subscription is renewing and is within its grace period. Otherwise returns false.
     */
    public static boolean isInGracePeriod(@NonNull Context context, long maximumPurchaseUpdatesWaitTime) {
        try {
            Receipt receipt = Settings.getInstance().getReceipt(context);
            if (receipt != null) {
                return isWithinGracePeriod(receipt, maximumPurchaseUpdatesWaitTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isLegacyInstall(@NonNull Context context) {
        try {
            return Settings.getInstance().isLegacyInstall(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isLegacyUser(@NonNull Context context) {
        // Any one of the three sources is enough; each one is false if reading it fails.
        return isLegacyInstall(context) || hasLegacyInAppPurchase(context) || hasApplicationLegacyAccess(context);
    }

    public static void requestApplicationLegacyAccessDeletion(@NonNull Context context, @NonNull String email, @NonNull String signInToken, @NonNull InAppPurchaseManager.RequestCompletionListener listener) {
        // The application context is used for the manager, but the caller's context goes to the
        // callback that clears storage.
        InAppPurchaseManager.getInstance(context.getApplicationContext()).requestApplicationLegacyAccessDeletion(email, signInToken, error -> clearLegacyAccessAndNotify(listener, context, error));
    }

    public static void requestApplicationLegacyAccessSignIn(@NonNull Context context, @NonNull String email, @NonNull String signInToken, @NonNull InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener listener) {
        InAppPurchaseManager.getInstance(context.getApplicationContext()).requestApplicationLegacyAccessSignIn(email, signInToken, (result, error) -> notifyLegacyAccessSignIn(context, listener, result, error));
    }

    /**
     * Requests legacy access for the user, based on the given claim.
     *
     * @param context   The context from which this method is called.
     * @param email     The user identification.
     * @param signInToken The sign-in token.
     * @param claim     The claim; a LegacyInstall claim also marks this install as a legacy install.
     * @param listener  Completion listener.
     */
    public static void requestApplicationLegacyAccessSignUp(@NonNull Context context, @NonNull String email, @NonNull String signInToken, @NonNull ApplicationLegacyAccessClaim claim, @NonNull InAppPurchaseManager.ApplicationLegacyAccessRequestCompletionListener listener) {
        InAppPurchaseManager.getInstance(context.getApplicationContext()).requestApplicationLegacyAccessSignUp(email, signInToken, claim, (result, error) -> notifyLegacyAccessSignUp(context, claim, listener, result, error));
    }

    public static void requestConfiguration(@NonNull Context context, @NonNull InAppPurchaseManager.ConfigurationRequestCompletionListener listener) {
        Context appContext = context.getApplicationContext();
        Configuration configuration = null;
        try {
            configuration = Settings.getInstance().getConfiguration(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isConfigurationStale always returns true, so the cached copy is used only as a fallback
        // when the request returns nothing.
        if (configuration != null && !isConfigurationStale(appContext)) {
            listener.onComplete(configuration, null);
            return;
        }

        // A separate final copy is needed because the variable is assigned more than once and so
        // cannot be captured by the lambda.
        final Configuration cachedConfig = configuration;
        InAppPurchaseManager.getInstance(appContext).requestConfiguration((result, error) -> handleConfigurationResult(listener, cachedConfig, appContext, result, error));
    }
}
