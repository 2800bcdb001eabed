/*
 * Holds constants shared across the app: the forced API error mode and subscription migration
 * phase enums, intent extra and fragment result keys, build-type names, grace periods, screen
 * result codes and label styling.
 */
package com.zenvavo.carmencita;

import android.graphics.Color;

public class GLOBAL {
    /**
     * Multiply seconds by this to get milliseconds; for example, the production grace period of
     * 432000 s becomes 432000000 ms.
     */
    public static final long TIME_MILLISECONDS_PER_SECOND = 1000;

    /**
     * Only All changes behaviour: the application then skips the configuration and
     * receipt-validation calls and uses the helper's error instead.
     */
    public enum ApiForcedError {
        None,
        All
    }

    public enum SubscriptionMigrationPhase {
        Default,
        BeforeSubscriptions,
        AfterSubscriptions
    }

    public static final int BKSPC_KEY = 0x27;

    /**
     * 5 × 24 × 60 × 60 = 432000 seconds, which is five days. The L suffix makes the product be
     * computed as a long.
     */
    public static final long GRACE_PERIOD_SECONDS_PRODUCTION = 5L * 24 * 60 * 60;
    /**
     * 5 × 60 = 300 seconds, a much shorter window than the production one.
     */
    public static final long GRACE_PERIOD_SECONDS_DEBUG = 5L * 60;

    //These result codes are used for returning from Help/Preferences
    public static final int RETURN_PREFERENCES = 2;
    public static final int RETURN_HELP = 4;

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here
    public static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0
    };

    /**
     * Color.rgb packs the components into an opaque ARGB int, here a dark blue with a blue
     * component of 51 out of 255.
     */
    public static final int COLOR_LABEL = Color.rgb(0, 0, 51);
    public static final int LABEL_FONTSIZE = 8;

    /**
     * These are compared as strings; for example, a BUILD_TYPE of "release" equals RELEASE.
     */
    public static final class BuildType {
        public static final String RELEASE = "release";
        public static final String DEBUG = "debug";
        public static final String DEBUG_AUTOMATION_TESTING = "debugAutomationTesting";
    }

    public static final class IntentKey {
        public static final String ACTION = "ACTION";
        public static final String CHANGED_SUBSCRIPTION_MIGRATION_PHASE = "CHANGED_SUBSCRIPTION_MIGRATION_PHASE";
        public static final String CLAIM = "CLAIM";
        public static final String DELETED = "DELETED";
        public static final String EMAIL = "EMAIL";
        public static final String ERROR = "ERROR";
        public static final String FILE_NAME = "FILE_NAME";
        public static final String HTML = "HTML";
        public static final String IS_VIDEO = "IS_VIDEO";
        public static final String KEY = "KEY";
        public static final String LEGACY_ACCESS = "LEGACY_ACCESS";
        public static final String WELCOME_PAGES = "WELCOME_PAGES";
        public static final String TITLE = "TITLE";
        public static final String TOKEN = "TOKEN";
        public static final String URL = "URL";
    }

    //FragmentResultListener
    public static final class RequestKey {

        /**
         * Each value matches its constant name, so every request key in this class is distinct.
         */
        public static final String INVISIBLE_FRAGMENT_ERROR = "INVISIBLE_FRAGMENT_ERROR";
        public static final String APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE = "APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE";
        public static final String APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE = "APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE";
        public static final String APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED = "APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED";
    }
}
