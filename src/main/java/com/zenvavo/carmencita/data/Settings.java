/*
 * Lazy singleton over the app's default SharedPreferences, holding flags, timestamps and a
 * timeout. Each getter takes a Context to resolve its key from string resources and reads with a
 * default. Each setter writes with apply(). Two of the flags put BuildConfig.VERSION_NAME into
 * their keys, so they read as false again once the version name changes. Two getters don't read
 * stored values: the API forced error comes from a resource string, and the migration phase is the
 * fixed Default.
 */
package com.zenvavo.carmencita.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.zenvavo.carmencita.BuildConfig;
import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;

import java.util.Date;

public class Settings
{
    private static Settings instance;

    private SharedPreferences getPreferences(@NonNull Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Settings getInstance()
    {
        // The instance is created on the first call and reused on every later call.
        if(instance == null)
            instance = new Settings();

        return instance;
    }

    public @NonNull GLOBAL.ApiForcedError getApiForcedError(@NonNull Context context)
    {
        Resources resources = context.getResources();

        // Only the resource default is read. valueOf throws IllegalArgumentException if the string
        // matches no ApiForcedError constant name.
        String value = resources.getString(R.string.pref_api_forced_error_default);

        return GLOBAL.ApiForcedError.valueOf(value);
    }

    public @NonNull Date getExpirationDateForLastShownExpirationWarning(@NonNull Context context)
    {
        // A missing value reads as 0 and gives the epoch date, so any real expiration date
        // compares as later than it.
        long timeSinceEpoch = this.getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), 0);

        return new Date(timeSinceEpoch);
    }

    public @NonNull Date getExpirationDateForLastShownGracePeriodWarning(@NonNull Context context)
    {
        // As with the expiration warning, a missing value reads as 0 and gives the epoch date.
        long timeSinceEpoch = this.getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), 0);

        return new Date(timeSinceEpoch);
    }

    /**
     * Returns the value written by setLegacyAccessSignUpTimeOut, or the resource default.
     */
    public long getLegacyAccessSignUpTimeOut(@NonNull Context context)
    {
        String preferenceKey = context.getString(R.string.pref_legacy_access_sign_up_time_out);

        // The default comes from an integer resource and is widened to long for getLong.
        return this.getPreferences(context).getLong(preferenceKey, context.getResources().getInteger(R.integer.pref_legacy_access_sign_up_time_out_default));
    }

    public @NonNull GLOBAL.SubscriptionMigrationPhase getSubscriptionMigrationPhase(@NonNull Context context)
    {
        // Neither the context nor any stored preference is consulted, so every call returns
        // Default.
        @NonNull GLOBAL.SubscriptionMigrationPhase subscriptionMigrationPhase = GLOBAL.SubscriptionMigrationPhase.Default;

        return subscriptionMigrationPhase;
    }

    public boolean hasHapticFeedback(@NonNull Context context)
    {
        Resources resources = context.getResources();

        String preferenceKey = resources.getString(R.string.preference_key_haptic_feedback);

        // Both the key and the default come from resources, so the default is whatever
        // R.bool.pref_haptic_feedback_default holds.
        return this.getPreferences(context).getBoolean(preferenceKey, resources.getBoolean(R.bool.pref_haptic_feedback_default));
    }

    /**
     * The key is formatted with the version name, so a different version string starts with a
     * fresh flag that reads false.
     */
    public boolean hasResetPreferencesForThisVersion(@NonNull Context context)
    {
        String preferenceKey = context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, BuildConfig.VERSION_NAME);

        return this.getPreferences(context).getBoolean(preferenceKey, false);
    }

    /**
     * This is keyed per version in the same way as the reset flag.
     */
    public boolean hasShownWelcomeForThisVersion(@NonNull Context context)
    {
        String preferenceKey = context.getString(R.string.pref_has_shown_welcome_for_version_format, BuildConfig.VERSION_NAME);

        return this.getPreferences(context).getBoolean(preferenceKey, false);
    }

    public void setExpirationDateForLastShownExpirationWarning(@NonNull Context context, @NonNull Date expirationDate)
    {
        // Stores milliseconds since the epoch, the form the matching getter turns back into a
        // Date.
        this.getPreferences(context).edit().putLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), expirationDate.getTime()).apply();
    }

    public void setExpirationDateForLastShownGracePeriodWarning(@NonNull Context context, @NonNull Date gracePeriodExpirationDate)
    {
        this.getPreferences(context).edit().putLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), gracePeriodExpirationDate.getTime()).apply();
    }

    public void setHapticFeedback(@NonNull Context context, boolean hapticFeedback)
    {
        Resources resources = context.getResources();

        String preferenceKey = resources.getString(R.string.preference_key_haptic_feedback);

        // Uses the same key resource as hasHapticFeedback, so that getter reads back what is
        // written here.
        this.getPreferences(context).edit().putBoolean(preferenceKey, hapticFeedback).apply();
    }

    public void setHasResetPreferencesForThisVersion(@NonNull Context context, boolean flag)
    {
        // The key is formatted exactly as in hasResetPreferencesForThisVersion. If the two differ,
        // the flag written here is never read back.
        String preferenceKey = context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, BuildConfig.VERSION_NAME);

        this.getPreferences(context).edit().putBoolean(preferenceKey, flag).apply();
    }

    public void setHasShownWelcomeForThisVersion(@NonNull Context context, boolean flag)
    {
        // Formatted the same way as in hasShownWelcomeForThisVersion, so a flag set here reads
        // true only while VERSION_NAME stays the same.
        String preferenceKey = context.getString(R.string.pref_has_shown_welcome_for_version_format, BuildConfig.VERSION_NAME);

        this.getPreferences(context).edit().putBoolean(preferenceKey, flag).apply();
    }

    public void setLegacyAccessSignUpTimeOut(@NonNull Context context, long timeOut)
    {
        SharedPreferences preferences = this.getPreferences(context);
        String preferenceKey = context.getString(R.string.pref_legacy_access_sign_up_time_out);

        // apply() changes the in-memory value at once, so a following getLegacyAccessSignUpTimeOut
        // sees the new timeout even before the disk write finishes.
        preferences.edit().putLong(preferenceKey, timeOut).apply();
    }
}
