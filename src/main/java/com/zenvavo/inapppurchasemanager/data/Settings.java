/*
 * Single shared cache in front of an encrypted SharedPreferences file holding the legacy access
 * record, the configuration and its update time, the legacy flag, the legacy in-app purchase and
 * the receipt. Each getter reads its value once, decoding JSON through JsonHelper, and keeps it in
 * a field; each setter updates the field first and then writes the preference with apply. The
 * preferences object itself is opened lazily by getSharedPreferences and reused by every method.
 * Once a field is cached, edits made to the file by other code are not seen here.
 */
package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.R;
import com.zenvavo.util.Util;

import json.JsonHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings
{
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Settings _instance;

    /**
     * Each field stays null until its getter or setter runs; null also means the stored value was
     * absent.
     */
    @Nullable private ApplicationLegacyAccess _applicationLegacyAccess;
    @Nullable private Configuration _configuration;
    @Nullable private Date _configurationUpdateDate;
    @Nullable private Boolean _isLegacyInstall;
    @Nullable private Purchase _legacyInAppPurchase;
    @Nullable private SharedPreferences _preferences;
    @Nullable private Receipt _receipt;

    public static Settings getInstance() {

        if (_instance == null) {
            _instance = new Settings();
        }

        return _instance;
    }

    private SharedPreferences getSharedPreferences(@NonNull Context context)
        throws IOException, GeneralSecurityException
    {
        // Opened once; later calls return the same object, so the context only matters on the
        // first call.
        if (_preferences == null) {

            String preferencesKey = context.getString(R.string.file_preferences);

            try {
                _preferences = Util.newEncryptedSharedPreferences(context.getApplicationContext(), preferencesKey);
            }
            catch (Exception e)  {

                //  The stored preferences could not be opened; recreate them from scratch.
                Util.deleteSharedPreferences(context, preferencesKey);

                // If opening fails, the file is deleted and opened once more, losing every stored
                // value; an exception from this second attempt is not caught and reaches the
                // caller.
                _preferences = Util.newEncryptedSharedPreferences(context.getApplicationContext(), preferencesKey);
            }
        }

        return _preferences;
    }

    public ApplicationLegacyAccess getApplicationLegacyAccess(@NonNull Context context)
            throws  IOException,
                    IllegalAccessException,
                    InstantiationException,
                    NoSuchMethodException,
                    InvocationTargetException,
                    GeneralSecurityException,
                    JSONException
    {
        // A missing preference leaves the field null, so the next call reads the file again.
        if (_applicationLegacyAccess == null) {

            JSONObject applicationLegacyAccessJson = Util.getJSONPreference(getSharedPreferences(context), context.getString(R.string.pref_in_app_purchase_application_legacy_access));

            if (applicationLegacyAccessJson != null) {
                _applicationLegacyAccess = JsonHelper.fromJSON(applicationLegacyAccessJson, ApplicationLegacyAccess.class);
            }
        }

        return _applicationLegacyAccess;
    }

    public Configuration getConfiguration(@NonNull Context context)
            throws  IOException,
                    IllegalAccessException,
                    InstantiationException,
                    NoSuchMethodException,
                    InvocationTargetException,
                    GeneralSecurityException,
                    JSONException
    {
        if (_configuration == null) {

            // Decoding goes through Configuration.setDataFromJSON, so malformed stored JSON throws
            // instead of returning null.
            JSONObject configurationJson = Util.getJSONPreference(getSharedPreferences(context), context.getString(R.string.pref_in_app_purchase_manager_configuration));

            if (configurationJson != null) {
                _configuration = JsonHelper.fromJSON(configurationJson, Configuration.class);
            }
        }

        return _configuration;
    }

    public Date getConfigurationUpdateDate(@NonNull Context context)
        throws IOException, GeneralSecurityException
    {
        if (_configurationUpdateDate == null) {

            // When never set, the stored time defaults to 0, giving a Date at the epoch start that
            // is older than any real update time.
            long ms = getSharedPreferences(context).getLong(context.getString(R.string.pref_in_app_purchase_manager_configuration_update_date), 0L);

            // Unlike the JSON-backed fields, this one is cached after the first read even when
            // nothing was stored.
            _configurationUpdateDate = new Date(ms);
        }

        return _configurationUpdateDate;
    }

    public Purchase getLegacyInAppPurchase(@NonNull Context context)
            throws  IOException,
                    IllegalAccessException,
                    InstantiationException,
                    NoSuchMethodException,
                    InvocationTargetException,
                    GeneralSecurityException,
                    JSONException
    {
        if (_legacyInAppPurchase == null) {

            JSONObject legacyInAppPurchaseJson = Util.getJSONPreference(getSharedPreferences(context), context.getString(R.string.pref_in_app_purchase_legacy_in_app_purchase));

            if (legacyInAppPurchaseJson != null) {
                // The legacy product is a one-time product, so it is stored as a OneTimePurchase.
                _legacyInAppPurchase = JsonHelper.fromJSON(legacyInAppPurchaseJson, OneTimePurchase.class);
            }
        }

        // Stored JSON is always decoded as OneTimePurchase, so a value saved from another Purchase
        // subclass must still carry a "quantity" key to load.
        return _legacyInAppPurchase;
    }

    public Receipt getReceipt(@NonNull Context context)
            throws  IOException,
                    IllegalAccessException,
                    InstantiationException,
                    NoSuchMethodException,
                    InvocationTargetException,
                    GeneralSecurityException,
                    JSONException
    {
        if (_receipt == null) {

            JSONObject receiptJson = Util.getJSONPreference(getSharedPreferences(context), context.getString(R.string.pref_in_app_purchase_manager_receipt));

            if (receiptJson != null) {
                _receipt = JsonHelper.fromJSON(receiptJson, Receipt.class);
            }
        }

        return _receipt;
    }

    public boolean isLegacyInstall(@NonNull Context context)
        throws IOException, GeneralSecurityException
    {
        if (_isLegacyInstall == null) {
            // Defaults to false when never set; the Boolean field is cached either way, so the
            // preference is read only once.
            _isLegacyInstall = getSharedPreferences(context).getBoolean(context.getString(R.string.pref_in_app_purchase_legacy_user), false);
        }

        return _isLegacyInstall;
    }

    public void setApplicationLegacyAccess(@NonNull Context context, @Nullable ApplicationLegacyAccess applicationLegacyAccess)
            throws IOException, GeneralSecurityException, JSONException
    {
        // The cache is updated before the write, so a later getter returns the new value even
        // before apply finishes on disk.
        _applicationLegacyAccess = applicationLegacyAccess;

        SharedPreferences preferences = getSharedPreferences(context);

        // toJSON runs before the edit is applied, so a JSONException leaves the field already
        // replaced but the stored value unchanged.
        Util.putJSONPreference(preferences.edit(),
                context.getString(R.string.pref_in_app_purchase_application_legacy_access),
                (applicationLegacyAccess != null ? applicationLegacyAccess.toJSON() : null)).apply();
    }

    public void setConfiguration(@NonNull Context context, @Nullable Configuration configuration)
        throws IOException, GeneralSecurityException, JSONException
    {
        _configuration = configuration;

        SharedPreferences preferences = getSharedPreferences(context);

        Util.putJSONPreference(preferences.edit(),
            context.getString(R.string.pref_in_app_purchase_manager_configuration),
            (configuration != null ? configuration.toJSON() : null)).apply();
    }

    public void setConfigurationUpdateDate(@NonNull Context context, @NonNull Date configurationUpdateDate)
        throws IOException, GeneralSecurityException
    {
        _configurationUpdateDate = configurationUpdateDate;

        SharedPreferences preferences = getSharedPreferences(context);

        // Stored as milliseconds since the epoch, the same form getConfigurationUpdateDate reads
        // back; a Date of 1,500 ms is stored as 1500.
        preferences.edit().putLong(context.getString(R.string.pref_in_app_purchase_manager_configuration_update_date), configurationUpdateDate.getTime()).apply();
    }

    public void setIsLegacyInstall(@NonNull Context context, boolean isLegacyInstall)
        throws IOException, GeneralSecurityException
    {
        _isLegacyInstall = isLegacyInstall;

        SharedPreferences preferences = getSharedPreferences(context);

        // The same key is read by isLegacyInstall with a false default.
        preferences.edit().putBoolean(context.getString(R.string.pref_in_app_purchase_legacy_user), isLegacyInstall).apply();
    }

    public void setLegacyInAppPurchase(@NonNull Context context, @Nullable Purchase legacyInAppPurchase)
            throws IOException, GeneralSecurityException, JSONException
    {
        _legacyInAppPurchase = legacyInAppPurchase;

        SharedPreferences preferences = getSharedPreferences(context);

        Util.putJSONPreference(preferences.edit(),
                context.getString(R.string.pref_in_app_purchase_legacy_in_app_purchase),
                (legacyInAppPurchase != null ? legacyInAppPurchase.toJSON() : null)).apply();
    }

    public void setReceipt(@NonNull Context context, @Nullable Receipt receipt)
            throws IOException, GeneralSecurityException, JSONException
    {
        _receipt = receipt;

        SharedPreferences preferences = getSharedPreferences(context);

        // As with the other JSON setters, a failing receipt.toJSON leaves the cache holding the
        // new receipt while the file keeps the old one.
        Util.putJSONPreference(preferences.edit(),
            context.getString(R.string.pref_in_app_purchase_manager_receipt),
            (receipt != null ? receipt.toJSON() : null)).apply();
    }
}
