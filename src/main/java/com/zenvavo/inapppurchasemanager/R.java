package com.zenvavo.inapppurchasemanager;

public final class R {

    public static final class string {
        private string() {
        }
        public static final int api_password = 2131886124;
        public static final int api_username = 2131886125;
        public static final int error_billing_result_billing_unavailable = 2131886171;
        public static final int error_billing_result_developer_error = 2131886172;
        public static final int error_billing_result_error = 2131886173;
        public static final int error_billing_result_feature_not_supported = 2131886174;
        public static final int error_billing_result_item_already_owned = 2131886175;
        public static final int error_billing_result_item_not_owned = 2131886176;
        public static final int error_billing_result_item_unavailable = 2131886177;
        public static final int error_billing_result_service_disconnected = 2131886178;
        public static final int error_billing_result_service_timeout = 2131886179;
        public static final int error_billing_result_service_unavailable = 2131886180;
        public static final int error_billing_result_user_cancelled = 2131886181;
        public static final int error_invalid_product = 2131886183;
        public static final int file_preferences = 2131886192;
        public static final int pref_in_app_purchase_application_legacy_access = 2131886372;
        public static final int pref_in_app_purchase_legacy_in_app_purchase = 2131886373;
        public static final int pref_in_app_purchase_legacy_user = 2131886374;
        public static final int pref_in_app_purchase_manager_configuration = 2131886375;
        public static final int pref_in_app_purchase_manager_configuration_update_date = 2131886376;
        public static final int pref_in_app_purchase_manager_receipt = 2131886377;
    }

    private R() {
    }
}
