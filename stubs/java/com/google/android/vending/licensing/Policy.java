/*
 * Stand-in for the licence verification library (see README). Its licence server always refuses:
 * the policy is told NOT_LICENSED and the callback gets dontAllow.
 */
package com.google.android.vending.licensing;

/** Decides from the licence server's answers whether the app may run. */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;

    void processServerResponse(int response);

    boolean allowAccess();
}
