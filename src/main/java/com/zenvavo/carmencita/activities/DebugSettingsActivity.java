/*
 * Shows a debug screen of purchase and subscription facts plus a few editable settings. onCreate
 * adds the preference fragment only on first creation, since a recreated activity restores it. The
 * fragment fills each summary from the app's Settings, the purchase manager's settings, receipt
 * and configuration, and InAppPurchaseHelper, skipping preferences missing from the XML. Changing
 * the migration phase sets an activity result saying whether it differs from the phase read when
 * the screen opened. The time-out field writes to Settings, and tapping the legacy access product
 * validates it and then starts payment. An exception while filling the screen is sent to
 * Crashlytics and leaves the remaining preferences unfilled.
 */
package com.zenvavo.carmencita.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.SkuDetails;
import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DebugSettingsActivity extends AppCompatActivity
{
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        /**
         * An epoch time of zero or less stands for an unset date, so new Date(0) is shown as
         * "null".
         */
        private String formatDate(@NonNull Date date)
        {
            return date.getTime() > 0 ? date.toString() : "null";
        }

        private Preference.OnPreferenceClickListener createProductClickListener(@NonNull Product product)
        {
            // Captures the product so the click handler knows what to buy.
            return (preference) -> onProductClicked(product, preference);
        }

        private void onSkuDetailsLoaded(InAppPurchaseManager manager, List<SkuDetails> list, Exception error)
        {
            // On a validation error the click simply has no visible effect.
            if(error != null)
            {
                return;
            }

            // The request named a single product, so the first SkuDetails is that product; payment
            // starts from this fragment's activity.
            manager.requestProductPayment(requireActivity(), list.get(0));
        }

        private boolean onProductClicked(Product product, Preference preference)
        {
            Context context = preference.getContext().getApplicationContext();

            String productName = product.getName();
            Const.PurchaseType purchaseType = product.getPurchaseType();
            List<String> productNames = Collections.singletonList(productName);

            InAppPurchaseManager manager = InAppPurchaseManager.getInstance(context);
            // Validation is asynchronous; onSkuDetailsLoaded receives the SkuDetails list or an
            // error.
            manager.requestProductValidation(purchaseType, productNames, (list, error) -> onSkuDetailsLoaded(manager, list, error));

            return true;
        }

        private boolean onMigrationPhaseChanged(GLOBAL.SubscriptionMigrationPhase prevPhase, @SuppressWarnings("unused") Preference preference, Object newValue)
        {
            Activity activity = getActivity();

            if(activity != null)
            {
                // The entry value must be the exact name of an enum constant, or valueOf throws
                // IllegalArgumentException.
                GLOBAL.SubscriptionMigrationPhase newPhase = GLOBAL.SubscriptionMigrationPhase.valueOf((String)newValue);

                Intent intent = new Intent();
                // prevPhase is the phase read when the screen opened, and each change overwrites
                // the result. For example, starting at X and choosing Y reports true, and choosing
                // X again reports false.
                intent.putExtra(GLOBAL.IntentKey.CHANGED_SUBSCRIPTION_MIGRATION_PHASE, prevPhase != newPhase);
                activity.setResult(RESULT_OK, intent);
            }

            // Returning true lets the ListPreference keep the chosen value.
            return true;
        }

        private boolean onTimeOutChanged(@SuppressWarnings("unused") Preference preference, Object newValue)
        {
            // The field takes digits only (its input type in the XML); an empty or too long
            // value is rejected and the stored time-out stays.
            long newTimeOut;
            try
            {
                newTimeOut = Long.parseLong((String)newValue);
            }
            catch(NumberFormatException e)
            {
                return false;
            }

            // The time-out is saved in Settings here; returning true also lets the field keep the
            // new text.
            Settings.getInstance().setLegacyAccessSignUpTimeOut(requireContext(), newTimeOut);

            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.preferences_debug, rootKey);

            @Nullable Context context = getContext();

            // An unattached fragment keeps the XML defaults and gets no listeners.
            if(context == null)
            {
                return;
            }

            try
            {
                // Read once and captured by the migration phase listener below.
                GLOBAL.SubscriptionMigrationPhase phase = Settings.getInstance().getSubscriptionMigrationPhase(context);

                @Nullable Product applicationLegacyAccessProduct = Helper.getLegacyAccessProduct(context);

                Settings carmencitaSettings = Settings.getInstance();

                com.zenvavo.inapppurchasemanager.data.Settings settings = com.zenvavo.inapppurchasemanager.data.Settings.getInstance();
                Configuration configuration = Helper.getInAppPurchaseManagerConfiguration(context);
                Receipt receipt = settings.getReceipt(context);

                Preference configurationUpdateDate = this.findPreference(getString(R.string.pref_configuration_update_date));
                Preference expirationDateForLastShownGracePeriodWarning = this.findPreference(getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning));
                Preference expirationDateForLastShownExpirationWarning = this.findPreference(getString(R.string.pref_expiration_date_for_last_shown_expiration_warning));
                Preference subscriptionProductListing = this.findPreference(getString(R.string.pref_subscription_product_listing));
                Preference hasSubscribed = this.findPreference(getString(R.string.pref_has_subscribed));
                Preference expirationDate = this.findPreference(getString(R.string.pref_expiration_date));
                Preference isAutoRenew = this.findPreference(getString(R.string.pref_is_auto_renew));
                Preference isLegacyUser = this.findPreference(getString(R.string.pref_is_legacy_user));
                Preference isLegacyInstall = this.findPreference(getString(R.string.pref_is_legacy_install));
                Preference hasLegacyInAppPurchase = this.findPreference(getString(R.string.pref_has_legacy_in_app_purchase));
                Preference hasLegacyAccess = this.findPreference(getString(R.string.pref_has_legacy_access));
                ListPreference subscriptionMigrationPhase = this.findPreference(getString(R.string.pref_subscription_migration_phase));
                Preference purchaseLegacyAccess = this.findPreference(getString(R.string.pref_purchase_legacy_access));
                EditTextPreference legacyAccessSignUpTimeOut = this.findPreference(getString(R.string.pref_legacy_access_sign_up_time_out));

                // findPreference returns null for a key that isn't in preferences_debug, so each
                // preference is checked before use.
                if(configurationUpdateDate != null)
                {
                    configurationUpdateDate.setSummary(formatDate(settings.getConfigurationUpdateDate(context)));
                }
                if(expirationDateForLastShownGracePeriodWarning != null)
                {
                    expirationDateForLastShownGracePeriodWarning.setSummary(formatDate(carmencitaSettings.getExpirationDateForLastShownGracePeriodWarning(context)));
                }
                if(expirationDateForLastShownExpirationWarning != null)
                {
                    expirationDateForLastShownExpirationWarning.setSummary(formatDate(carmencitaSettings.getExpirationDateForLastShownExpirationWarning(context)));
                }
                if(subscriptionProductListing != null)
                {
                    List<String> subscriptionProductNames = new ArrayList<>();

                    for(Product product : configuration.getProductListing(Const.PurchaseType.Subscription.apiName))
                    {
                        subscriptionProductNames.add(product.getName());
                    }

                    // Two products named A and B give the summary "A, B"; an empty listing gives
                    // "null".
                    subscriptionProductListing.setSummary(!Util.nullOrEmpty(subscriptionProductNames) ? Util.join(subscriptionProductNames, ", ") : "null");
                }
                if(hasSubscribed != null)
                {
                    // A missing receipt counts as not subscribed.
                    hasSubscribed.setSummary(String.valueOf(receipt != null && receipt.hasSubscribed()));
                }
                if(expirationDate != null)
                {
                    expirationDate.setSummary(formatDate(InAppPurchaseHelper.getExpirationDate(context)));
                }
                if(isAutoRenew != null)
                {
                    isAutoRenew.setSummary(String.valueOf(InAppPurchaseHelper.isAutoRenew(context)));
                }
                if(isLegacyUser != null)
                {
                    isLegacyUser.setSummary(String.valueOf(InAppPurchaseHelper.isLegacyUser(context)));
                }
                if(isLegacyInstall != null)
                {
                    isLegacyInstall.setSummary(String.valueOf(InAppPurchaseHelper.isLegacyInstall(context)));
                }
                if(hasLegacyInAppPurchase != null)
                {
                    hasLegacyInAppPurchase.setSummary(String.valueOf(InAppPurchaseHelper.hasLegacyInAppPurchase(context)));
                }
                if(hasLegacyAccess != null)
                {
                    hasLegacyAccess.setSummary(String.valueOf(InAppPurchaseHelper.hasApplicationLegacyAccess(context)));
                }
                if(subscriptionMigrationPhase != null)
                {
                    subscriptionMigrationPhase.setOnPreferenceChangeListener((preference, newValue) -> onMigrationPhaseChanged(phase, preference, newValue));
                }
                if(purchaseLegacyAccess != null)
                {
                    // Without a configured legacy access product, the entry is disabled and its
                    // summary explains why, so no click listener is attached.
                    if(applicationLegacyAccessProduct == null)
                    {
                        purchaseLegacyAccess.setEnabled(false);
                        purchaseLegacyAccess.setSummary(getString(R.string.screen_debug_settings_purchase_legacy_access_summary_not_configured));
                    }
                    else
                    {
                        purchaseLegacyAccess.setOnPreferenceClickListener(createProductClickListener(applicationLegacyAccessProduct));
                    }
                }
                if(legacyAccessSignUpTimeOut != null)
                {
                    // Shows the stored time-out as text before any edit.
                    legacyAccessSignUpTimeOut.setText(String.valueOf(Settings.getInstance().getLegacyAccessSignUpTimeOut(requireContext())));
                    legacyAccessSignUpTimeOut.setOnPreferenceChangeListener(this::onTimeOutChanged);
                }
            }
            catch(Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);

                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_settings);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's Up arrow behaves like Back.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
