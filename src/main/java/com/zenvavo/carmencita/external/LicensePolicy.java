package com.zenvavo.carmencita.external;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;

/**
 * The policy the licence checker asks: it keeps the licence server's last answer, obfuscated, in
 * the app's preferences and allows access only after a LICENSED answer.
 */
public class LicensePolicy implements Policy
{
    private static final String PREFERENCES_FILE = "com.zenvavo.carmencita.external.LicensePolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;

    public LicensePolicy(@NonNull Context context, @NonNull Obfuscator obfuscator)
    {
        this.preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response)
    {
        String value = obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE);

        preferences.edit().putString(KEY_LAST_RESPONSE, value).apply();
    }

    @Override
    public boolean allowAccess()
    {
        String stored = preferences.getString(KEY_LAST_RESPONSE, null);

        if (stored == null)
        {
            return false;
        }

        try
        {
            return Integer.parseInt(obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE)) == LICENSED;
        }
        catch (Exception e)
        {
            // A value that does not decode, or was written for another device, allows nothing.
            return false;
        }
    }
}
