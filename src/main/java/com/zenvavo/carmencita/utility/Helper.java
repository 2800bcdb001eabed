/*
 * Static helpers for alert dialogs, license checks, in-app purchase configuration, version gating
 * and small device tasks. Every alert overload funnels into the five-argument getAlert, and each
 * show variant builds that dialog and immediately shows it. Purchase configuration tries the
 * stored settings first and falls back to one built from string-array resources. hasSubscriptions
 * combines a stored migration phase with a comparison between the hard-coded current version and a
 * version from resources.
 */
package com.zenvavo.carmencita.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.external.LicensePolicy;
import com.zenvavo.data.Version;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.util.Util;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public final class Helper {

    /**
     * The dialog is cancelable and has no click listener, so OK only dismisses it.
     */
    public static AlertDialog getAlert(@NonNull Context context, @Nullable String title, @Nullable String message) {
        return getAlert(context, title, message, true, null);
    }

    public static AlertDialog getErrorAlert(@NonNull Context context, @NonNull Exception ex) {
        // getMessage can return null, which leaves the dialog without body text.
        return getErrorAlert(context, ex.getMessage());
    }

    public static void showAlert(@NonNull Context context, @Nullable String title, @Nullable String message) {
        showAlert(context, title, message, true, null);
    }

    public static void showErrorAlert(@NonNull Context context, @NonNull Exception ex) {
        showErrorAlert(context, ex.getMessage());
    }

    public static AlertDialog getAlert(@NonNull Context context,
                                       @Nullable String title, @Nullable String message,
                                       boolean cancelable, @Nullable DialogInterface.OnClickListener listener) {
        // Each dialog gets a single OK button; a null listener still lets that button dismiss the
        // dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_alert_button_ok, listener)
                .setCancelable(cancelable)
                .create();
    }

    public static AlertDialog getErrorAlert(@NonNull Context context, @Nullable String message) {
        // Error dialogs use the shared error title resource and the default cancelable,
        // listener-free behavior.
        return getAlert(context, context.getString(R.string.general_alert_title_error), message);
    }

    public static void showAlert(@NonNull Context context, @Nullable String title, @Nullable String message,
                                 boolean cancelable, @Nullable DialogInterface.OnClickListener listener) {
        getAlert(context, title, message, cancelable, listener).show();
    }

    public static void showErrorAlert(@NonNull Context context, String message) {
        showAlert(context, context.getString(R.string.general_alert_title_error), message);
    }

    private Helper() { }

    @NonNull
    public static LicenseChecker checkLicense(@NonNull Context context, @NonNull LicenseCheckerCallback callback) {
        // The device's Android ID, the package name and the salt key the AES helper that is handed
        // to the policy, so its output depends on this device and this app.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(GLOBAL.SALT, context.getPackageName(), deviceId);
        LicensePolicy policy = new LicensePolicy(context, obfuscator);
        LicenseChecker checker = new LicenseChecker(context, policy,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwa6o3dfysOp50EM6yO18gAT24EK8aKnC/rZLfMLrQhk5banwx2d4QudFwdhFZmhlQt8TGbU+KoG3Wg5vjxysVmL8L33cqj9wy8DwL+tBg5o/XBvwsl0BR+ntg5HNlBZlahAS7/Bg/9cL94DxouXP62teWqoYI7/0RAIIAMn1VNnUD6lXKs9U1QHcEuuvG0QUrWMCKhZoJes1Sy+Uwp2rqIUIJIi50R5KmNLRFRUoydT1qSB6uS/5PIRX8tK+7TovmlEBDyGnkR+1XJcrDMjOGlA4gUJD+EH1/16esJt9L5ZWc7ulgglQYs85No9TL22ZuShJ+EcYxQkjI+5awq0rUQIDAQAB");

        // Starts the check asynchronously; results arrive through the callback. The checker is
        // returned so that the caller holds it while the check is pending.
        checker.checkAccess(callback);

        return checker;
    }

    @NonNull
    public static Dialog createLicenseFailureDialog(@NonNull Activity activity) {
        // The dialog cannot be cancelled, so the user must pick Buy or Quit. Either button
        // dismisses it, and the dismiss listener then finishes the activity, so the activity
        // closes even after Buy opens the store listing.
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, (dialog1, which) -> openStoreListing(activity, dialog1, which))
                .setNegativeButton(R.string.quit_button, null)
                .setCancelable(false)
                .setOnDismissListener(dialog1 -> finishActivity(activity, dialog1))
                .create();

        return dialog;
    }

    private static void openStoreListing(Activity activity, DialogInterface dialog, int which) {
        String packageName = activity.getPackageName();
        // Builds the store listing address for this app's package name and opens it with a view
        // intent.
        String url = "http://market.android.com/details?id=" + packageName;
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(marketIntent);
    }
    private static void finishActivity(Activity activity, DialogInterface dialog) {
        activity.finish();
    }

    public static Exception getApiForcedError(@NonNull Context context) {
        String message = context.getString(R.string.alert_message_api_forced_error);

        return new Exception(message);
    }

    public static AppException getAppException(@NonNull Context context, @NonNull Exception ex) {
        AppException resultEx;

        // An existing AppException passes through unchanged and keeps its own title.
        if (ex instanceof  AppException) {
            resultEx = (AppException) ex;
        } else {
            String title = context.getString(R.string.general_alert_title_error);
            String message;

            // When the device is offline, the generic network message replaces the exception's
            // text; otherwise the localized message is used, and it may be null.
            if (!Util.isNetworkAvailable(context)) {
                message = context.getString(R.string.alert_message_network_offline_base);
            } else {
                message = ex.getLocalizedMessage();
            }

            resultEx = new AppException(title, message);
        }

        return resultEx;
    }

    public static Version getCurrentVersion() {
        return Version.newVersion("10.5.4");
    }

    public static Version getFirstSubscriptionVersion(@NonNull Context context) {
        return Version.newVersion(context.getString(R.string.first_subscription_version));
    }

    @NonNull
    public static Configuration getInAppPurchaseManagerConfiguration(@NonNull Context context) {
        // Stays null if the stored settings throw or return nothing, which triggers the resource
        // fallback below.
        Configuration iapMgrConfig = null;

        try {
            com.zenvavo.inapppurchasemanager.data.Settings settings =
                    com.zenvavo.inapppurchasemanager.data.Settings.getInstance();

            iapMgrConfig = settings.getConfiguration(context);
        } catch (Exception ex) {
            // Failures are reported to Crashlytics and swallowed rather than propagated.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        if (iapMgrConfig == null) {
            iapMgrConfig = getInAppPurchaseManagerConfigurationFromResources(context);
        }

        return iapMgrConfig;
    }

    @NonNull
    public static Configuration getInAppPurchaseManagerConfigurationFromResources(@NonNull Context context) {
        String[] oneTimeProducts = context.getResources().getStringArray(R.array.one_time_product_ids);
        String[] subscriptionProducts = context.getResources().getStringArray(R.array.subscription_product_ids);
        String[] oneTimeProductListings = context.getResources().getStringArray(R.array.one_time_product_listing_product_ids);
        String[] subscriptionProductListings = context.getResources().getStringArray(R.array.subscription_product_listing_product_ids);

        // A TreeSet removes region codes that repeat across locales and keeps them sorted.
        Set<String> countryCodes = new TreeSet<>();

        for (Locale locale : Locale.getAvailableLocales()) {
            String code = locale.getCountry();

            // isAlpha rejects empty country codes from language-only locales and numeric region
            // codes such as 419, keeping letter codes like US.
            if (StringUtils.isAlpha(code)) {
                countryCodes.add(code);
            }
        }

        List<Country> countries = new ArrayList<>();

        for (String code : countryCodes) {
            // Every country is given an optional postcode.
            countries.add(new Country(code, Const.PostcodeType.Optional));
        }

        List<Product> products = new ArrayList<>();

        // The products list holds the one-time IDs first, then the subscription IDs, each group in
        // resource order.
        for (String id : oneTimeProducts) {
            products.add(new Product(id, Const.PurchaseType.OneTime));
        }

        for (String id : subscriptionProducts) {
            products.add(new Product(id, Const.PurchaseType.Subscription));
        }

        List<Product> oneTimeListingProducts = new ArrayList<>();

        for (String id : oneTimeProductListings) {
            oneTimeListingProducts.add(new Product(id, Const.PurchaseType.OneTime));
        }

        List<Product> subscriptionListingProducts = new ArrayList<>();

        for (String id : subscriptionProductListings) {
            subscriptionListingProducts.add(new Product(id, Const.PurchaseType.Subscription));
        }

        Map<String, List<Product>> productListings = new TreeMap<>();

        // The listing map is keyed by each purchase type's API name and holds one list per type.
        productListings.put(Const.PurchaseType.OneTime.apiName, oneTimeListingProducts);
        productListings.put(Const.PurchaseType.Subscription.apiName, subscriptionListingProducts);

        return new Configuration(countries, products, productListings);
    }

    public static Product getLegacyAccessProduct(@NonNull Context context) {
        String productID = context.getString(R.string.legacy_access_product_id);

        // When the helper reports the ID as null or empty, the method returns null, meaning there
        // is no legacy product.
        if (!Util.nullOrEmpty(productID)) {
            return new Product(productID, Const.PurchaseType.OneTime);
        } else {
            return null;
        }
    }

    public static boolean hasSubscriptions(@NonNull Context context) {
        com.zenvavo.carmencita.data.Settings settings = com.zenvavo.carmencita.data.Settings.getInstance();
        GLOBAL.SubscriptionMigrationPhase migrationPhase = settings.getSubscriptionMigrationPhase(context);
        boolean result = true;

        // In the default phase the answer comes from versions: a compareTo result of zero or more,
        // meaning the current version is the same as or after the first subscription version,
        // means subscriptions exist.
        if (migrationPhase == GLOBAL.SubscriptionMigrationPhase.Default) {
            Version firstSubscriptionVersion = getFirstSubscriptionVersion(context);

            if (firstSubscriptionVersion != null) {
                Version currentVersion = getCurrentVersion();

                result = currentVersion.compareTo(firstSubscriptionVersion) >= 0;
            } else {
                // If no first subscription version is produced, subscriptions are treated as
                // absent.
                result = false;
            }
        } else {
            // Any explicit phase other than AfterSubscriptions yields false.
            result = migrationPhase == GLOBAL.SubscriptionMigrationPhase.AfterSubscriptions;
        }

        return result;
    }

    public static boolean isBuildAutomationTesting() {
        // Always returns false.
        return false;
    }

    public static boolean isFirstInstall(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            // The two timestamps match only until the app is first updated, so an updated install
            // reports false; a lookup failure also reports false.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }

    /**
     * Delegates the check to the purchase helper, passing 432000 = 5 × 86400 seconds.
     */
    public static boolean isInGracePeriod(@NonNull Context context) {
        // grace period of five days, in seconds
        return InAppPurchaseHelper.isInGracePeriod(context, 432000L);
    }

    public static String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;

        // Reads 1024-byte chunks until read returns no more bytes. The stream is not closed here,
        // so the caller owns it, and toString decodes with the platform default charset.
        while ((length = inputStream.read(buffer)) > 0) {
            byteBuff.write(buffer, 0, length);
        }

        return byteBuff.toString();
    }
    public static void vibrate(@NonNull Context context) {
        int osVersion = Build.VERSION.SDK_INT;

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // VibrationEffect exists only from API 26 (O). Older devices use the millisecond overload;
        // both paths vibrate for 60 ms.
        if (osVersion >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(60);
        }
    }

}
