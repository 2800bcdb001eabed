/*
 * Counts retry attempts and builds up a timeout. The caller calls retry after each failure and
 * reads getCurrentTimeoutMS for the next attempt.
 */
package com.zenvavo.carmencita.utility;

public class RetryPolicy {

    public static final long DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private final long timeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;

    /**
     * Starts at 0 and grows by the same timeoutMs × backoffMultiplier step on each retry, so the
     * growth is linear.
     */
    private long currentTimeoutMs;
    private int retryCount;

    public RetryPolicy(long timeoutMs, int maxRetries, float backoffMult) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMult;
        currentTimeoutMs = 0;
        retryCount = 0;
    }

    public static RetryPolicy defaultPolicy() {
        return new RetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    public long getCurrentTimeoutMS() {
        return currentTimeoutMs;
    }

    /**
     * With the defaults, the first call gives count 1, a 2500 ms timeout and true; the second
     * gives count 2, a 5000 ms timeout and false. The compound assignment narrows the float
     * product back to long.
     */
    public boolean retry() {
        ++retryCount;
        currentTimeoutMs += (timeoutMs * backoffMultiplier);

        return (retryCount <= maxRetries);
    }

}
