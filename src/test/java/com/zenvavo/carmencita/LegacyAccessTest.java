/*
 * Robolectric tests of the legacy-access flows: signing in on the legacy sign-in screen, the order
 * form that sign-in leads to when no access exists, deleting a stored access, and the preference
 * entries that open these screens. Helpers start a screen and wait for receipt validation, then
 * press the sign-in button. They then deliver an account result through the activity's result
 * registry against the request code the shadow recorded. Alerts are read from the latest showing
 * dialog as "title: message" and dismissed before the next step, so later waits see only new ones.
 * Tests that change the API URL system property restore it in a finally block.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zenvavo.carmencita.activities.ApplicationLegacyAccessDeletionActivity;
import com.zenvavo.carmencita.activities.ApplicationLegacyAccessSignInActivity;
import com.zenvavo.carmencita.activities.Preferences;
import com.zenvavo.carmencita.fragment.LegacyAccessSignUpWithApplicationPurchaseFragment;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.OneTimePurchase;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.Const;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LegacyAccessTest extends AppTest {

    /**
     * Address used for every sign-in except the mismatch case in the deletion test.
     */
    private static final String EMAIL = "earlier.buyer@example.com";

    /**
     * Builds and sets up the activity, then waits on the app's receipt-validation flag so that
     * each test begins after that startup work.
     */
    private <T extends FragmentActivity> T start(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> app().getIsReceiptValidationComplete().getValue());
        return activity;
    }

    private ApplicationLegacyAccessSignInActivity startSignIn() throws InterruptedException {
        return start(ApplicationLegacyAccessSignInActivity.class, null);
    }

    /**
     * The fragment in the container at this moment, which changes as the flow moves from sign-in
     * to sign-up.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Presses sign in and answers the account chooser as the host would (null: no account). */
    private static void signIn(FragmentActivity activity, String email) throws InterruptedException {
        // Pressing the button issues an intent-sender request; its request code is read back so
        // that the result reaches the same registered callback.
        press(shown(activity).requireView().findViewById(R.id.sign_in_button));
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // With null data the result is still RESULT_OK, which the sign-in screen handles as no
        // account chosen.
        Intent data = email == null ? null
                : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount(email, "id-token"));
        activity.getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK, data);
    }

    /** A user's tap: on the sign-in button it lands on the button inside it. */
    private static void press(View view) {
        // A view group is pressed through its first child; a group with no children makes
        // getChildAt return null, and the click throws.
        View target = view instanceof android.view.ViewGroup ? ((android.view.ViewGroup) view).getChildAt(0) : view;
        target.performClick();
        // Idling runs the work the click posted to the main looper before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog counts as no alert, which is why callers dismiss each one before
        // waiting for the next.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String alertText() {
        AlertDialog dialog = alert();
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private static void offline(Activity activity) {
        // With no active network, the screens' connectivity check reports offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private LegacyAccessSignUpWithApplicationPurchaseFragment orderForm(ApplicationLegacyAccessSignInActivity activity) throws InterruptedException {
        signIn(activity, EMAIL);
        // The wait covers the switch from the sign-in fragment to the purchase sign-up fragment.
        waitFor(() -> shown(activity) instanceof LegacyAccessSignUpWithApplicationPurchaseFragment);
        return (LegacyAccessSignUpWithApplicationPurchaseFragment) shown(activity);
    }

    /** Points the app's API at the given address; returns the address it had. */
    private String pointApiAt(String url) {
        // Returns the previous value so the caller can restore it; callers restore only the
        // property, and the environment set here stays in place.
        String before = System.getProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY);
        System.setProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY, url);
        com.zenvavo.inapppurchasemanager.InAppPurchaseManager.getInstance(app()).setEnvironment(Const.Environment.Production);
        return before;
    }

    private static void selectCountry(Spinner spinner, int position) {
        // The listener is also called directly, with the position as both position and row id and
        // no row view, so the form reacts at once.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void signInWithoutLegacyAccessLeadsToOrderFormWhoseValidateShowsBackendAnswer() throws Exception {
        ApplicationLegacyAccessSignInActivity activity = startSignIn();
        View form = orderForm(activity).requireView();

        // The form shows the address of the signed-in account.
        assertEquals(EMAIL, ((TextView) form.findViewById(R.id.email_address_text)).getText().toString());
        selectCountry(form.findViewById(R.id.transaction_country_input), 1);
        ((TextView) form.findViewById(R.id.transaction_id_input)).setText("GPA.1234-5678");
        ((TextView) form.findViewById(R.id.transaction_postcode_input)).setText("90210");
        // The backend refuses this order; the alert reports it, and validate is enabled again for
        // another try.
        form.findViewById(R.id.validate_button).performClick();

        waitFor(() -> alert() != null);
        assertEquals("Order not validated: The claim could not be verified.", alertText());
        assertTrue(form.findViewById(R.id.validate_button).isEnabled());
        alert().dismiss();

        // The next answer waits, on a port that accepts nothing, until the prompt row is chosen.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String backendUrl = pointApiAt("http://127.0.0.1:" + silent.getLocalPort() + "/");
        try {
            form.findViewById(R.id.validate_button).performClick();
            // While the request is pending, the prompt row is chosen and the looper is advanced
            // one second so that the selection is handled first.
            selectCountry(form.findViewById(R.id.transaction_country_input), 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            // Closing the socket ends the pending request, and the URL is restored even if a step
            // above throws.
            silent.close();
            System.setProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY, backendUrl);
        }
        waitFor(() -> alert() != null);
        // Once the answer arrives, the button follows the current selection instead of being
        // switched back on.
        assertFalse("no country chosen meanwhile leaves validate off", form.findViewById(R.id.validate_button).isEnabled());
    }

    @Test
    public void signInBranchesOfflineNoAccountOtherErrorsAndCancel() throws Exception {
        ApplicationLegacyAccessSignInActivity activity = startSignIn();
        View button = shown(activity).requireView().findViewById(R.id.sign_in_button);

        // A chooser result that carries no account.
        signIn(activity, null);
        assertTrue("no account chosen leaves the button usable", button.isEnabled());
        assertNull(alert());

        // The API address is moved to a local port where the call is expected to fail, so sign-in
        // ends in a generic error.
        String backendUrl = pointApiAt("http://127.0.0.1:9/");
        try {
            signIn(activity, EMAIL);
            waitFor(() -> alert() != null);
            assertTrue(alertText(), alertText().startsWith("Error: "));
            assertTrue("an error other than 403 is shown, not sign-up", shown(activity).getClass().getSimpleName().equals("LegacyAccessSignInFragment"));
            alert().dismiss();
        } finally {
            System.setProperty(stubs.PurchaseBackendServer.API_URL_PROPERTY, backendUrl);
        }

        // The offline check runs when the button is pressed, before any chooser request, so no
        // result is dispatched here.
        offline(activity);
        press(button);
        waitFor(() -> alert() != null);
        assertEquals("Error: " + activity.getString(R.string.alert_message_network_offline_base), alertText());
        assertTrue(button.isEnabled());

        // Cancel finishes the screen with RESULT_CANCELED.
        press(shown(activity).requireView().findViewById(R.id.cancel_button));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void legacyUsersClaimWithTheirPurchaseOrInstallElseTheClaimIsInvalid() throws Exception {
        String refused = "Error: The claim could not be verified.";

        // Each state is set, checked through a fresh sign-in and cleared again, so only one of
        // them is in effect for each check.
        Settings.getInstance().setLegacyInAppPurchase(app(), new OneTimePurchase(
                new Product("carmencita_legacy_access", Const.PurchaseType.OneTime), "token-1", "GPA.0001", 1));
        assertEquals(refused, signInAnswer());
        Settings.getInstance().setLegacyInAppPurchase(app(), null);

        Settings.getInstance().setIsLegacyInstall(app(), true);
        assertEquals(refused, signInAnswer());
        Settings.getInstance().setIsLegacyInstall(app(), false);

        Settings.getInstance().setApplicationLegacyAccess(app(), new ApplicationLegacyAccess(EMAIL, "device-1"));
        // With an access already stored, the refusal comes from the app's own string resource
        // rather than from the backend text.
        assertEquals("Error: " + app().getString(R.string.alert_message_invalid_legacy_access_claim), signInAnswer());
    }

    /** Signs in on a new sign-in screen and returns the alert it ends with, dismissed. */
    private String signInAnswer() throws InterruptedException {
        // A new screen for each call means each answer comes from a separate sign-in.
        signIn(startSignIn(), EMAIL);
        waitFor(() -> alert() != null);
        String answer = alertText();
        alert().dismiss();
        return answer;
    }

    @Test
    public void orderFormListsCountriesAppliesPostcodeRulesAndCleansInput() throws Exception {
        View form = orderForm(startSignIn()).requireView();
        Spinner countries = form.findViewById(R.id.transaction_country_input);
        TextView orderId = form.findViewById(R.id.transaction_id_input);
        TextView postcode = form.findViewById(R.id.transaction_postcode_input);
        View postcodeContainer = form.findViewById(R.id.postcode_input_container);
        View validate = form.findViewById(R.id.validate_button);

        // Six entries: the prompt row plus five countries.
        assertEquals(6, countries.getAdapter().getCount());
        // Adapter items are pairs whose first value is the label shown.
        assertEquals(app().getString(R.string.legacy_user_country_prompt), ((android.util.Pair<?, ?>) countries.getAdapter().getItem(0)).first);
        assertEquals("United States", ((android.util.Pair<?, ?>) countries.getAdapter().getItem(1)).first);
        assertEquals("Canada", ((android.util.Pair<?, ?>) countries.getAdapter().getItem(2)).first);

        // The order ID field upper-cases letters and drops the "!", giving GPA.12AB-3X.
        orderId.setText("gpa.12ab-3!x");
        assertEquals("GPA.12AB-3X", orderId.getText().toString());
        // Validate needs a country even when an order ID is filled in.
        assertFalse("no country selected", validate.isEnabled());

        selectCountry(countries, 1);
        assertEquals(View.VISIBLE, postcodeContainer.getVisibility());
        assertEquals(app().getString(R.string.legacy_user_postcode_required_hint), postcode.getHint().toString());
        assertFalse("United States requires a postcode", validate.isEnabled());
        // The postcode field upper-cases, keeps the space and drops the "#".
        postcode.setText("sw1a 1aa#");
        assertEquals("SW1A 1AA", postcode.getText().toString());
        assertTrue(validate.isEnabled());

        int ireland = 4;
        assertEquals("Ireland", ((android.util.Pair<?, ?>) countries.getAdapter().getItem(ireland)).first);
        selectCountry(countries, ireland);
        // For this country the postcode is hidden and cleared, yet validate stays enabled.
        assertEquals(View.INVISIBLE, postcodeContainer.getVisibility());
        assertEquals("", postcode.getText().toString());
        assertTrue(validate.isEnabled());

        // At position 3 the hint switches to the optional one, and validate stays on without a
        // postcode.
        selectCountry(countries, 3);
        assertEquals(app().getString(R.string.legacy_user_postcode_hint), postcode.getHint().toString());
        assertTrue("Germany's postcode is optional", validate.isEnabled());
        // Emptying the order ID turns validate off again.
        orderId.setText("");
        assertFalse(validate.isEnabled());
    }

    @Test
    public void orderFormTimesOutAfterTheConfiguredSeconds() throws Exception {
        // The timeout is stored before the screen starts, so the form works with 5 seconds.
        com.zenvavo.carmencita.data.Settings.getInstance().setLegacyAccessSignUpTimeOut(app(), 5);
        ApplicationLegacyAccessSignInActivity activity = startSignIn();
        orderForm(activity);

        // Advancing the main looper clock by 6 seconds passes the 5-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Error: " + app().getString(R.string.screen_legacy_access_sign_up_with_purchase_error_message_time_out), alertText());
        // Confirming the timeout alert finishes the screen; the extra idle runs anything that step
        // posted.
        press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletionAsksBackendOnlyForTheStoredAccessEmail() throws Exception {
        ApplicationLegacyAccess access = new ApplicationLegacyAccess(EMAIL, "device-1");

        ApplicationLegacyAccessDeletionActivity other = start(ApplicationLegacyAccessDeletionActivity.class,
                ApplicationLegacyAccessDeletionActivity.newIntent(app(), access));
        // A different address from the stored one is refused with an alert whose title and message
        // both come from resources.
        signIn(other, "someone.else@example.com");
        waitFor(() -> alert() != null);
        assertEquals(app().getString(R.string.alert_title_legacy_access_does_not_exist) + ": "
                + app().getString(R.string.alert_message_legacy_access_does_not_exist), alertText());
        alert().dismiss();

        ApplicationLegacyAccessDeletionActivity same = start(ApplicationLegacyAccessDeletionActivity.class,
                ApplicationLegacyAccessDeletionActivity.newIntent(app(), access));
        // The upper-case form of the stored address passes the local check, so the comparison
        // ignores case, and the alert then carries the backend's answer.
        signIn(same, EMAIL.toUpperCase());
        waitFor(() -> alert() != null);
        assertEquals("Error: No legacy access exists for this e-mail address.", alertText());
        // The error leaves the deletion screen open.
        assertFalse(same.isFinishing());
    }

    @Test
    public void preferencesOfferCreateWithoutAccessAndDeleteWithIt() throws Exception {
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
        Preferences preferences = controller.get();
        Preference create = preferences.findPreference(app().getString(R.string.preference_key_create_legacy_access));
        // Without a stored access, only the create entry exists.
        assertNull(preferences.findPreference(app().getString(R.string.preference_key_delete_legacy_access)));
        create.getOnPreferenceClickListener().onPreferenceClick(create);
        // Confirming the create dialog starts the sign-in screen for a result.
        press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(ApplicationLegacyAccessSignInActivity.class.getName(),
                shadowOf(preferences).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The screen is destroyed so that the next one is built from the access stored below.
        controller.pause().stop().destroy();

        Settings.getInstance().setApplicationLegacyAccess(app(), new ApplicationLegacyAccess(EMAIL, "device-1"));
        preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference delete = preferences.findPreference(app().getString(R.string.preference_key_delete_legacy_access));
        // The delete entry shows the stored address as its summary.
        assertEquals(EMAIL, delete.getSummary());
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        press(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent deletion = shadowOf(preferences).getNextStartedActivityForResult().intent;
        assertEquals(EMAIL, ((ApplicationLegacyAccess) deletion.getSerializableExtra("LEGACY_ACCESS")).getEmail());

        // The access is cleared before the result is delivered, and on that result the screen
        // swaps the delete entry back to create.
        Settings.getInstance().setApplicationLegacyAccess(app(), null);
        shadowOf(preferences).receiveResult(deletion, Activity.RESULT_OK, null);
        assertNull(preferences.findPreference(app().getString(R.string.preference_key_delete_legacy_access)));
        assertNotEquals(null, preferences.findPreference(app().getString(R.string.preference_key_create_legacy_access)));
    }
}
