/*
 * Static helpers with no state; the private constructor keeps the class from being instantiated.
 * Each method stands alone, except that the JSON preference pair writes and reads the same string
 * form, so an object stored with putJSONPreference comes back through getJSONPreference.
 */
package com.zenvavo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small shared helpers: network state, collections, threads, intents and stored preferences.
 */
public final class Util {

    private Util() { }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and no active network give false.
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean nullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    public static boolean nullOrEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int sizeOf(@Nullable Collection<?> collection) {
        // Treats a null collection as empty, so callers can size it without a null check.
        return collection == null ? 0 : collection.size();
    }

    @NonNull
    public static String join(@NonNull Iterable<String> values, @NonNull String separator) {
        return String.join(separator, values);
    }

    public static boolean isMainThread() {
        // Compares the calling thread's looper with the main looper; a background thread with no
        // looper gets null and so returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @NonNull
    public static Intent getURLIntent(@NonNull String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The BROWSABLE category limits the targets to apps that accept links opened from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /**
     * Opens the named preferences file with its keys and values encrypted under the device's
     * keystore master key.
     */
    @NonNull
    public static SharedPreferences newEncryptedSharedPreferences(@NonNull Context context, @NonNull String name)
            throws GeneralSecurityException, IOException {
        // The builder creates the keystore master key or reuses an existing one; keystore or file
        // failures reach the caller as GeneralSecurityException or IOException.
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        return EncryptedSharedPreferences.create(context, name, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public static void deleteSharedPreferences(@NonNull Context context, @NonNull String name) {
        context.deleteSharedPreferences(name);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    @Nullable
    public static JSONObject getJSONPreference(@NonNull SharedPreferences preferences, @NonNull String key)
            throws JSONException {
        String value = preferences.getString(key, null);

        // A stored string that is not a JSON object throws JSONException instead of returning
        // null.
        return value != null ? new JSONObject(value) : null;
    }

    /**
     * A null value removes the key.
     */
    @NonNull
    public static SharedPreferences.Editor putJSONPreference(@NonNull SharedPreferences.Editor editor, @NonNull String key, @Nullable JSONObject value) {
        // This only changes the editor; the caller must apply or commit the returned editor for
        // the change to be saved.
        return value != null ? editor.putString(key, value.toString()) : editor.remove(key);
    }
}
