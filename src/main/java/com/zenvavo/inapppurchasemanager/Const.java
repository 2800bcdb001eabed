/*
 * Holds the server hosts, the local-broadcast action names and extra keys, and enums that map the
 * server's string names for postcode requirement and purchase type to constants. Each withApiName
 * lookup compares exact, case-sensitive strings against every value and throws
 * IllegalArgumentException when none matches, so callers must expect that for unknown names.
 * PurchaseType also carries the billing library's SKU type string for each kind.
 */
package com.zenvavo.inapppurchasemanager;

import androidx.annotation.NonNull;

public class Const {

    static final String URL_API_HOST_DEBUG = "https://api-dev.vendor.example";
    static final String URL_API_HOST_PRODUCTION = "https://api.vendor.example";

    public enum Environment {
        Development,
        Production
    }

    public enum PostcodeType {
        None("none"),
        Optional("optional"),
        Required("required");

        public final String apiName;

        PostcodeType(@NonNull String apiName) {
            this.apiName = apiName;
        }

        /**
         * "Required" does not match "required". A null type makes equals return false for every
         * value, so it also ends in IllegalArgumentException.
         */
        static PostcodeType withApiName(@NonNull String type) {
            for (PostcodeType postcodeType : PostcodeType.values()) {
                if (postcodeType.apiName.equals(type)) {
                    return postcodeType;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    public static final class Broadcast {
        /**
         * CONFIGURATION is sent with CONFIGURATION_UPDATED, and RECEIPT and ERROR are sent with
         * TRANSACTION_COMPLETE.
         */
        public static final class Key {
            public static final String CONFIGURATION = "CONFIGURATION";
            public static final String ERROR = "ERROR";
            public static final String RECEIPT = "RECEIPT";
        }

        public static final String CONFIGURATION_UPDATED = "CONFIGURATION_UPDATED";
        public static final String TRANSACTION_COMPLETE = "TRANSACTION_COMPLETE";
        public static final String TRANSACTION_PENDING = "TRANSACTION_PENDING";
    }

    public enum PurchaseType {
        /**
         * "inapp" and "subs" are the billing library's SKU types for one-time products and
         * subscriptions.
         */
        OneTime("oneTime", "inapp"),
        Subscription("subscription", "subs");

        public final String apiName;
        public final String skuType;

        PurchaseType(@NonNull String apiName, @NonNull String skuType) {
            this.apiName = apiName;
            this.skuType = skuType;
        }

        static PurchaseType withApiName(@NonNull String type) {
            for (PurchaseType purchaseType : PurchaseType.values()) {
                if (purchaseType.apiName.equals(type)) {
                    return purchaseType;
                }
            }
            throw new IllegalArgumentException();
        }
    }
}
