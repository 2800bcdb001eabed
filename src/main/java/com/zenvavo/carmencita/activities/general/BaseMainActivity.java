/*
 * Builds the main screen in onCreate. It walks the view tree once to turn each view with a String
 * tag into a key, wires the menu and info buttons, observes the application's receipt-validation
 * LiveData, and shows the welcome pages if this version has not shown them yet. A key press may
 * vibrate, then sends the decoded tag to the native core and redraws the display. onResume copies
 * the Android preferences into the calculator before redrawing. The screen and _drawer fields are
 * not assigned here, so a subclass has to set them before the first key press, menu tap or
 * onResume.
 */
package com.zenvavo.carmencita.activities.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavo.carmencita.CarmencitaApplication;
import com.zenvavo.carmencita.GLOBAL;
import com.zenvavo.carmencita.R;
import com.zenvavo.carmencita.activities.FlipsideView;
import com.zenvavo.carmencita.activities.Notification;
import com.zenvavo.carmencita.activities.SubscriptionActivity;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.calccore.CalcCorePreferences;
import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.carmencita.objects.ScreenView;
import com.zenvavo.carmencita.utility.Helper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen: the display, the keypad whose keys go to the native core, the main menu
 * drawer, the welcome pages once per version and the subscription gate.
 */
public abstract class BaseMainActivity extends BaseActivity
{
    protected ScreenView screen;
    protected View _drawer;

    /**
     * One instance per activity, which onResume reuses to load the Android preferences into the
     * core each time the screen comes back.
     */
    private final CalcCorePreferences calcPreferences = new CalcCorePreferences();

    /**
     * Every view under the keypad whose tag holds a key code becomes a key.
     */
    private void bindKeys(View view)
    {
        // Only leaves are bound. A ViewGroup is never made a key, even if it has a String tag, and
        // a leaf with a null or non-String tag stays unbound.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++)
                bindKeys(group.getChildAt(i));
        }
        else if (view.getTag() instanceof String)
        {
            view.setOnClickListener(this::onKeyPressed);
        }
    }

    private void onKeyPressed(View key)
    {
        if (Settings.getInstance().hasHapticFeedback(this))
            Helper.vibrate(this);

        // Tags must be numbers Integer.decode accepts: "12" sends 12, "0x1A" sends 26, and a
        // leading 0 is read as octal. Any other text throws NumberFormatException.
        CalcCore.jniKeyPress(Integer.decode((String) key.getTag()));
        // The display reads its text from the core while drawing, so this invalidate is what makes
        // the key's effect visible.
        screen.invalidate();
    }

    private void openMainMenu(View view)
    {
        ((DrawerLayout) _drawer.getParent()).openDrawer(_drawer);
    }

    private void openInfo(View view)
    {
        ((DrawerLayout) _drawer.getParent()).closeDrawer(_drawer);
        // The drawer is closed first so it is not still open when the user returns from the info
        // screen.
        startActivity(new Intent(this, FlipsideView.class));
    }

    private void showWelcomeOnce()
    {
        Settings settings = Settings.getInstance();

        if (settings.hasShownWelcomeForThisVersion(this))
            return;

        // The flag is stored before the welcome screen starts, so the pages appear at most once
        // per version even if this activity is created again before they are dismissed.
        settings.setHasShownWelcomeForThisVersion(this, true);

        Intent intent = new Intent(this, Notification.class);
        // The pages come from the welcome_pages string array and must travel as an ArrayList,
        // which is the type putStringArrayListExtra takes.
        intent.putStringArrayListExtra(GLOBAL.IntentKey.WELCOME_PAGES, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.welcome_pages))));
        startActivity(intent);
    }

    /**
     * Once a receipt validation round has finished, a user without access who is not in the
     * grace period gets the subscription screen.
     */
    private void onReceiptValidationComplete(Boolean complete)
    {
        // All four checks must pass. For example, a false value from the LiveData, an app with no
        // subscriptions, a user with access, or a user in the grace period each leave the main
        // screen as it is.
        if (complete
                && Helper.hasSubscriptions(this)
                && !InAppPurchaseHelper.hasApplicationAccess(this)
                && !Helper.isInGracePeriod(this))
        {
            startActivity(new Intent(this, SubscriptionActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // getRootView climbs from the display to the window root, so every tagged leaf in the
        // whole layout becomes a key, not only those in the keypad.
        bindKeys(findViewById(R.id.screen).getRootView());
        findViewById(R.id.menu_key).setOnClickListener(this::openMainMenu);
        findViewById(R.id.menu_info).setOnClickListener(this::openInfo);

        ((CarmencitaApplication) getApplication()).getIsReceiptValidationComplete().observe(this, this::onReceiptValidationComplete);

        showWelcomeOnce();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This runs on every return to the screen, so changes made on the preferences or info
        // screens reach the core before the display redraws.
        calcPreferences.androidPreferencesToCalculatorPreferences(this);
        screen.invalidate();
    }
}
