/*
 * Robolectric tests of purchasing: loading the purchase configuration at startup, the subscription
 * screen's product list and buttons, and the alerts for billing outcomes. They also cover a legacy
 * purchase that grants access on its own, fallback to the resource configuration when the backend
 * cannot be reached, and the debug purchase entry. Transaction outcomes are observed through a
 * local broadcast receiver, which must be registered before the action it watches. Alerts are read
 * from the latest showing dialog and dismissed before the next step.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.OwnedPurchases;
import com.zenvavo.carmencita.activities.Carmencita;
import com.zenvavo.carmencita.activities.DebugSettingsActivity;
import com.zenvavo.carmencita.activities.SubscriptionActivity;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends AppTest {

    /**
     * Waits on the receipt-validation flag so purchase state has settled before the test goes on.
     */
    private Carmencita startMain() throws InterruptedException {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();
        waitFor(() -> app().getIsReceiptValidationComplete().getValue());
        return main;
    }

    /**
     * The subscription screen is taken from what main starts next; its product list fills later,
     * so the helper waits for both rows.
     */
    private SubscriptionActivity startSubscriptionScreen() throws InterruptedException {
        SubscriptionActivity screen = startNext(startMain(), SubscriptionActivity.class).get();
        ListView list = screen.findViewById(R.id.iap_options_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        return screen;
    }

    private static String rowText(ListView list, int position) {
        // Builds a fresh row from the adapter; passing null means no view is reused.
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.iap_product_price)).getText() + " | "
                + ((TextView) row.findViewById(R.id.iap_product_desc)).getText() + " | "
                + ((TextView) row.findViewById(R.id.iap_product_trial)).getText();
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no dialog is showing; a showing dialog with no message yields the string
        // "null" from String.valueOf.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    private static List<Intent> startedActivities(Activity from) {
        List<Intent> started = new ArrayList<>();
        // Each call drains the shadow's queue of started intents, so a later call returns only
        // newer starts.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /** The errors of the transactions that end from now on, as the screens hear of them. */
    private List<Exception> transactionResults() {
        List<Exception> results = new ArrayList<>();
        // Only broadcasts sent after registration are collected; the receiver then stays
        // registered and keeps adding for the rest of the test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The error extra, or null when the broadcast carries none.
                results.add((Exception) intent.getSerializableExtra("ERROR"));
            }
        }, new IntentFilter("TRANSACTION_COMPLETE"));
        return results;
    }

    @Test
    public void startLoadsConfigurationFromBackendAndShowsSubscriptionScreenOverMain() throws Exception {
        SubscriptionActivity screen = startSubscriptionScreen();

        // The configuration the app stored from the backend answer during startup.
        Configuration stored = Settings.getInstance().getConfiguration(app());
        assertEquals(5, stored.getCountries().size());
        assertEquals("IE", stored.getCountries().get(4).getCode());
        assertEquals(2, stored.getProductListing("subscription").size());

        ListView list = screen.findViewById(R.id.iap_options_list);
        assertEquals("$2.99 | Full access, billed every month | 7 day free trial", rowText(list, 0));
        assertEquals("$24.99 | Full access, billed every year | 2 week free trial", rowText(list, 1));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void subscriptionScreenSelectsPurchasesOpensLinksAndRevalidates() throws Exception {
        SubscriptionActivity screen = startSubscriptionScreen();
        ListView list = screen.findViewById(R.id.iap_options_list);

        // Purchasing with no product selected shows an alert instead of starting billing.
        screen.pressedPurchase(null);
        assertEquals(screen.getString(R.string.subscription_product_not_selected_alert_message), latestAlertMessage());
        ShadowAlertDialog.getLatestDialog().dismiss();

        List<Exception> results = transactionResults();
        // Clicking row 1 selects the yearly product, whose billing flow is launched next.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        screen.pressedPurchase(null);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("carmencita_yearly"), OwnedPurchases.launchedFlows());
        assertEquals("the user backed out", BillingClient.BillingResponseCode.USER_CANCELED,
                ((BillingClientException) results.get(0)).getCode());
        // A flow that the user backed out of raises no alert, and the screen stays open.
        assertNull("a purchase flow ended without payment shows nothing", latestAlertMessage());
        assertFalse(screen.isFinishing());

        screen.pressedPrivacy(null);
        // The privacy and terms buttons start activities whose data is the page address.
        assertEquals("https://www.zenvavo.example/privacy", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.pressedTerms(null);
        assertEquals("https://www.zenvavo.example/terms", shadowOf(screen).getNextStartedActivity().getDataString());

        // Revalidating when no subscription is owned reports that in an alert.
        screen.pressedVerifyReceipt(null);
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(screen.getString(R.string.screen_subscription_error_no_subscription), latestAlertMessage());
        ShadowAlertDialog.getLatestDialog().dismiss();

        screen.pressedVerifyLegacy(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so the call is left only for waitFor's own processing
        // before the started activity is read.
        waitFor(() -> true);
        assertEquals("com.zenvavo.carmencita.activities.ApplicationLegacyAccessSignInActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void ownedLegacyPurchaseGivesAccessWithoutSubscriptionScreen() throws Exception {
        // The owned purchase is added before main starts, so the startup purchase query finds it.
        OwnedPurchases.add("{\"productIds\":[\"carmencita_legacy_access\"],\"purchaseToken\":\"token-1\","
                + "\"orderId\":\"GPA.0001\",\"packageName\":\"com.zenvavo.carmencita\",\"purchaseState\":1,\"quantity\":1}");

        Carmencita main = startMain();

        assertTrue(InAppPurchaseHelper.hasLegacyInAppPurchase(app()));
        assertTrue(InAppPurchaseHelper.hasApplicationAccess(app()));
        for (Intent started : startedActivities(main)) {
            assertFalse(started.getComponent().getClassName().endsWith("SubscriptionActivity"));
        }
    }

    @Test
    public void subscriptionScreenShowsTheErrorsItHandles() throws Exception {
        SubscriptionActivity screen = startSubscriptionScreen();

        // Broadcasting outcomes directly reaches the screen's receiver, so each error code can be
        // checked against its message in turn.
        InAppPurchaseHelper.broadcastTransactionComplete(app(), null,
                new BillingClientException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "unavailable"));
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(screen.getString(R.string.screen_subscription_error_billing_unavailable), latestAlertMessage());
        ShadowAlertDialog.getLatestDialog().dismiss();

        InAppPurchaseHelper.broadcastTransactionComplete(app(), null,
                new BillingClientException(BillingClient.BillingResponseCode.ERROR, "error"));
        waitFor(() -> latestAlertMessage() != null);
        // A general billing error is shown as a payment error.
        assertEquals(screen.getString(R.string.screen_subscription_error_payment), latestAlertMessage());
        ShadowAlertDialog.getLatestDialog().dismiss();

        InAppPurchaseHelper.broadcastTransactionComplete(app(), null,
                new BillingClientException(BillingClient.BillingResponseCode.USER_CANCELED, "cancelled"));
        // After a cancelled transaction no dialog is showing.
        waitFor(() -> true);
        assertNull(latestAlertMessage());

        // A pending purchase has its own message.
        InAppPurchaseHelper.broadcastTransactionPending(app());
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(screen.getString(R.string.screen_subscription_error_transaction_pending), latestAlertMessage());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // Offline, the legacy verify button shows the network message.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.pressedVerifyLegacy(null);
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(screen.getString(R.string.alert_message_network_offline_base), latestAlertMessage());
    }

    @Test
    public void unreachableBackendFallsBackToResourceConfiguration() throws Exception {
        String backendUrl = System.getProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY);
        // Set before startup, so the configuration request made at start fails.
        System.setProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY, "http://127.0.0.1:9/");
        try {
            SubscriptionActivity screen = startSubscriptionScreen();

            // Nothing is stored when the load fails, yet the screen still lists the products with
            // prices.
            assertNull(Settings.getInstance().getConfiguration(app()));
            ListView list = screen.findViewById(R.id.iap_options_list);
            assertTrue(rowText(list, 0).startsWith("$2.99"));
            // The resource configuration has a country code that the backend's list of five lacks.
            assertTrue("the resource configuration's countries, not the backend's five",
                    Helper.getInAppPurchaseManagerConfiguration(app()).getCountries().stream().anyMatch(country -> country.getCode().equals("FR")));
        } finally {
            System.setProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY, backendUrl);
        }
    }

    @Test
    public void debugSettingsPurchaseEntryRunsBillingFlowForLegacyProduct() throws Exception {
        // Main starts first, so startup validation is done before the debug screen runs.
        startMain();
        List<Exception> results = transactionResults();

        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) debug.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preference purchase = fragment.findPreference(debug.getString(R.string.pref_purchase_legacy_access));
        assertNotNull(purchase);
        // The click launches a billing flow for the legacy product; the receiver registered above
        // catches its completion.
        purchase.getOnPreferenceClickListener().onPreferenceClick(purchase);

        waitFor(() -> !results.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, ((BillingClientException) results.get(0)).getCode());
    }
}
