/*
 * Exercises the in-app purchase Settings and the app's own Settings under Robolectric. Values are
 * written through the singletons, and the cached purchase Settings is then discarded by reflection
 * so that every read comes back from the stored preferences. The first test checks a full round
 * trip, that the raw preferences hide plaintext, and what happens once the encryption key is lost.
 * The second drives InAppPurchaseHelper's access, subscription and grace-period answers from
 * stored receipts and legacy flags. The third checks the app settings' defaults and that each
 * setter reads back.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvavo.inapppurchasemanager.Const.PostcodeType;
import com.zenvavo.inapppurchasemanager.Const.PurchaseType;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Country;
import com.zenvavo.inapppurchasemanager.data.OneTimePurchase;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Purchase;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.inapppurchasemanager.data.SubscriptionPurchase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest extends AppTest {

    /**
     * Shared products, one of each purchase type; receipts are queried by product through
     * getPurchase.
     */
    private static final Product MONTHLY = new Product("carmencita_monthly", PurchaseType.Subscription);
    private static final Product LEGACY = new Product("carmencita_legacy_access", PurchaseType.OneTime);
    /**
     * One hour in milliseconds, for expiry offsets. isInGracePeriod takes its window in seconds,
     * so 2 * 3600 is two hours and 1800 is half an hour.
     */
    private static final long HOUR = 3_600_000L;

    /** The app's next process: nothing cached, everything read from the stored preferences. */
    private static Settings reopened() throws Exception {
        // Nulling the static _instance makes the next getInstance build a new Settings with
        // nothing cached. If the field is renamed, getDeclaredField throws NoSuchFieldException
        // and every caller's test fails.
        Field instance = Settings.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Settings.getInstance();
    }

    /**
     * Expiry is relative to now, so a negative offset gives an already expired subscription; for
     * example -2 * HOUR expired two hours ago.
     */
    private static SubscriptionPurchase subscription(long expiresInMs, boolean autoRenew) {
        return new SubscriptionPurchase(MONTHLY, "sub-token", "GPA.2", new Date(System.currentTimeMillis() + expiresInMs), autoRenew);
    }

    private void storeReceipt(boolean hasSubscribed, Purchase... purchases) throws Exception {
        Settings.getInstance().setReceipt(app(), new Receipt(Arrays.asList(purchases), hasSubscribed));
    }

    @Test
    public void whatTheAppWritesReadsBackEqualFromEncryptedPreferences() throws Exception {
        Context context = app();
        Map<String, java.util.List<Product>> listings = new TreeMap<>();
        listings.put("subscription", Collections.singletonList(MONTHLY));
        Configuration configuration = new Configuration(
                Arrays.asList(new Country("US", PostcodeType.Required), new Country("IE", PostcodeType.None)),
                Arrays.asList(LEGACY, MONTHLY), listings);
        SubscriptionPurchase subscription = subscription(HOUR, true);
        OneTimePurchase legacy = new OneTimePurchase(LEGACY, "legacy-token", "GPA.1", 1);

        Settings settings = Settings.getInstance();
        settings.setConfiguration(context, configuration);
        settings.setReceipt(context, new Receipt(Arrays.asList(legacy, subscription), true));
        settings.setApplicationLegacyAccess(context, new ApplicationLegacyAccess("buyer@example.com", "device-1"));
        settings.setLegacyInAppPurchase(context, legacy);

        // Reading through the reopened instance proves each value comes from storage and not from
        // the writing instance's memory.
        Settings stored = reopened();
        assertEquals(configuration, stored.getConfiguration(context));
        Receipt receipt = stored.getReceipt(context);
        assertTrue(receipt.hasSubscribed());
        // Purchases are compared by their serialized JSON, so any field lost in storage shows up
        // as a string mismatch.
        assertEquals(legacy.toJSON().toString(), receipt.getPurchase(LEGACY).toJSON().toString());
        assertEquals(subscription.toJSON().toString(), receipt.getPurchase(MONTHLY).toJSON().toString());
        assertEquals("buyer@example.com", stored.getApplicationLegacyAccess(context).getEmail());
        Purchase legacyRead = stored.getLegacyInAppPurchase(context);
        assertTrue(legacyRead instanceof OneTimePurchase);
        assertEquals(legacy.toJSON().toString(), legacyRead.toJSON().toString());

        // getAll() on the app's preferences file gives the raw stored entries; any plaintext key
        // or value would appear in this map's string form.
        String file = context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).getAll().toString();
        assertFalse("keys and values are stored encrypted", file.contains("buyer@example.com") || file.contains("in_app_purchase"));

        // Runs only after all round-trip reads, because the assertion below expects the stored key
        // to be gone.
        AndroidKeyStoreStandIn.install();
        assertNull("preferences whose key is lost are recreated empty", reopened().getConfiguration(context));
    }

    @Test
    public void accessFollowsLegacySourcesSubscriptionsAndTheGracePeriod() throws Exception {
        Context context = app();
        // The test expects no access before any legacy flag or receipt is stored.
        assertFalse(InAppPurchaseHelper.hasApplicationAccess(context));

        Settings.getInstance().setIsLegacyInstall(context, true);
        assertTrue("a legacy install is a legacy user", InAppPurchaseHelper.hasApplicationAccess(context));
        // Cleared again so the next assertion depends only on the stored legacy access, and
        // setting it to null removes that access.
        Settings.getInstance().setIsLegacyInstall(context, false);
        Settings.getInstance().setApplicationLegacyAccess(context, new ApplicationLegacyAccess("a@example.com", "d"));
        assertTrue("so is a stored legacy access", InAppPurchaseHelper.isLegacyUser(context));
        Settings.getInstance().setApplicationLegacyAccess(context, null);
        assertFalse(InAppPurchaseHelper.isLegacyUser(context));

        // Two subscriptions to the same product: one expired two hours ago and one expires in an
        // hour. The test expects the later one to decide, so the subscription is valid, and its
        // autoRenew false makes isAutoRenew false.
        storeReceipt(true, subscription(-2 * HOUR, false), subscription(HOUR, false));
        assertTrue("the latest subscription counts", InAppPurchaseHelper.hasValidSubscription(context));
        assertTrue(InAppPurchaseHelper.hasApplicationAccess(context));
        assertFalse(InAppPurchaseHelper.isAutoRenew(context));

        // Expired one hour (3600 s) ago with auto renew on: there is no access, but a 7200 s
        // window still covers the lapse while an 1800 s window does not.
        storeReceipt(true, subscription(-HOUR, true));
        assertFalse(InAppPurchaseHelper.hasApplicationAccess(context));
        assertTrue(InAppPurchaseHelper.hasSubscribed(context));
        assertTrue("renewing and expired an hour ago", InAppPurchaseHelper.isInGracePeriod(context, 2 * 3600));
        assertFalse("past the window", InAppPurchaseHelper.isInGracePeriod(context, 1800));
        // The app's own helper takes no window argument and is expected to report a grace period
        // for this same receipt.
        assertTrue(com.zenvavo.carmencita.utility.Helper.isInGracePeriod(context));

        storeReceipt(true, subscription(-HOUR, false));
        assertFalse("no grace period without auto renew", InAppPurchaseHelper.isInGracePeriod(context, 2 * 3600));
        // An empty receipt with hasSubscribed false; the expected expiration date is then the
        // epoch, 0 ms.
        storeReceipt(false);
        assertFalse(InAppPurchaseHelper.hasSubscribed(context));
        assertEquals(0, InAppPurchaseHelper.getExpirationDate(context).getTime());
    }

    @Test
    public void appSettingsStoreTheirValuesPerVersion() {
        Context context = app();
        com.zenvavo.carmencita.data.Settings settings = com.zenvavo.carmencita.data.Settings.getInstance();

        // Defaults before anything is stored: a 300 timeout, haptic feedback on, welcome not
        // shown, no forced API error and the epoch as the last warning date. Each setter below is
        // read straight back.
        assertEquals(300, settings.getLegacyAccessSignUpTimeOut(context));
        settings.setLegacyAccessSignUpTimeOut(context, 90);
        assertEquals(90, settings.getLegacyAccessSignUpTimeOut(context));

        assertTrue(settings.hasHapticFeedback(context));
        settings.setHapticFeedback(context, false);
        assertFalse(settings.hasHapticFeedback(context));

        assertFalse(settings.hasShownWelcomeForThisVersion(context));
        settings.setHasShownWelcomeForThisVersion(context, true);
        assertTrue(settings.hasShownWelcomeForThisVersion(context));
        assertEquals(GLOBAL.ApiForcedError.None, settings.getApiForcedError(context));
        assertEquals(new Date(0), settings.getExpirationDateForLastShownExpirationWarning(context));
    }
}
