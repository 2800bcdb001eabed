/*
 * Stand-in for the licence verification library (see README). Its licence server always refuses:
 * the policy is told NOT_LICENSED and the callback gets dontAllow.
 */
package com.google.android.vending.licensing;

import java.security.GeneralSecurityException;

/** Hides stored licence values from a reader of the preferences file. */
public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws GeneralSecurityException;
}
