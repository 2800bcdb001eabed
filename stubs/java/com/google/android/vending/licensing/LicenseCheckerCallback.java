/*
 * Stand-in for the licence verification library (see README). Its licence server always refuses:
 * the policy is told NOT_LICENSED and the callback gets dontAllow.
 */
package com.google.android.vending.licensing;

/** Learns the outcome of a licence check. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
