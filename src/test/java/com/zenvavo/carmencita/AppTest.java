package com.zenvavo.carmencita;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.OwnedPurchases;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidKeyStoreStandIn;
import stubs.InAppBillingServiceStandIn;
import stubs.PurchaseBackendServer;

/**
 * The host's part of every test (and of the start): the device keystore, the purchase backend on
 * this machine, the process lifecycle and the in-app billing v3 binding, as Android and the
 * stand-ins would give them; and a clean process between tests of one sandbox.
 */
public abstract class AppTest {

    private static PurchaseBackendServer backend;

    protected static PurchaseBackendServer backend() throws Exception {
        if (backend == null) {
            backend = PurchaseBackendServer.start();
            System.setProperty(PurchaseBackendServer.API_URL_PROPERTY, backend.url());
        }
        return backend;
    }

    protected CarmencitaApplication app() {
        return (CarmencitaApplication) RuntimeEnvironment.getApplication();
    }

    @Before
    public void startHost() throws Exception {
        backend();
        answerRetrofitCallsOnMainThread();
        AndroidKeyStoreStandIn.install();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        shadowOf((Application) app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingServiceStandIn.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName(app(), InAppBillingServiceStandIn.class),
                new InAppBillingServiceStandIn());
    }

    /**
     * On Android, Retrofit hands its answers to the main thread; it tells Android by the VM's
     * name, which a JVM does not give, so the host names it while Retrofit looks.
     */
    private static void answerRetrofitCallsOnMainThread() throws ClassNotFoundException {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }

    /** Singletons outlive a test in the sandbox; a new process starts without them. */
    @After
    public void endProcess() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "mRegistry", new LifecycleRegistry(owner));
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(null, InAppPurchaseManager.class, "instance", null);
        set(null, com.zenvavo.inapppurchasemanager.data.Settings.class, "_instance", null);
        set(null, LocalBroadcastManager.class, "mInstance", null);
        OwnedPurchases.clear();
        CalcCore.jniTotalReset();
    }

    /** Idles the main thread until the condition holds; background work runs meanwhile. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the activity the given one asked Android for, as Android would. */
    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertTrue(type.getSimpleName() + " was not started", intent != null);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
