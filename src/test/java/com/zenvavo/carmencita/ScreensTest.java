/*
 * Drives the app's screens through Robolectric: the main menu and its info page, the about and
 * help web pages, the once-per-version welcome pages, the old purchase screen, the licence check
 * with its failure dialog, and the debug settings. Each test builds activities with
 * buildActivity(...).setup(), acts through views or the activities' public handler methods, and
 * reads what was launched from the shadow activity's queue of started intents. Reading that queue
 * removes intents from it, so each check takes the next launch in order. Work posted to the main
 * looper, such as dialog button handlers and fragment transactions, runs only when idle() or
 * drawFrames() runs the looper.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.zenvavo.carmencita.activities.AboutView;
import com.zenvavo.carmencita.activities.Carmencita;
import com.zenvavo.carmencita.activities.DebugSettingsActivity;
import com.zenvavo.carmencita.activities.FlipsideView;
import com.zenvavo.carmencita.activities.HelpView;
import com.zenvavo.carmencita.activities.Notification;
import com.zenvavo.carmencita.activities.PurchaseView;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.carmencita.utility.Helper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /**
     * Runs every task now queued on the main looper without moving the clock forward; clicks on
     * dialog buttons and similar actions post their work there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the next frames pass as a device draws them; Robolectric draws no window itself. */
    private static void drawFrames(Activity activity) {
        // The canvas is sized to the decor view, so the whole window is drawn each frame.
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty steps of 16 ms move the clock 640 ms, drawing after each step so animations that
        // advance on drawing can run to their end.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /**
     * Takes the next started intent off the queue. It returns the target class name for an
     * explicit intent, the data string (a link, mailto or tel) for an implicit one, or null if
     * nothing was started.
     */
    private static String startedClass(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private static WebViewClient client(WebView webView) {
        // The client is the one the activity set on this WebView, so its callbacks can be invoked
        // directly without loading anything.
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void mainMenuOpensInfoPageWhoseButtonsHelpPreferencesResetAndDone() {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();
        // A first launch also opens the welcome pages; that intent is taken off the queue here so
        // the next one read is the info page's.
        shadowOf(main).getNextStartedActivity(); // the welcome pages of this version
        main.findViewById(R.id.menu_key).performClick();
        drawFrames(main);
        // The drawer is found as the parent of the menu panel, since the panel's own id is what
        // the layout exposes.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_main_menu).getParent();
        assertTrue("Menu opens the main menu", drawer.isDrawerOpen(main.findViewById(R.id.drawer_main_menu)));
        main.findViewById(R.id.menu_info).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(FlipsideView.class.getName(), info.getComponent().getClassName());

        FlipsideView flipside = Robolectric.buildActivity(FlipsideView.class, info).setup().get();
        WebView page = flipside.findViewById(R.id.FSWebView);
        // The info page is loaded from an HTML string, which must already carry the version in its
        // ver span.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<span id=\"ver\">10.5.4</span>"));
        // True means the link is not loaded in the WebView; an outside activity is started for it,
        // and its intent has no component, so startedClass gives back the link.
        assertTrue(client(page).shouldOverrideUrlLoading(page, "https://www.zenvavo.example/"));
        assertEquals("https://www.zenvavo.example/", startedClass(flipside));

        flipside.Help(null);
        assertEquals(HelpView.class.getName(), startedClass(flipside));
        flipside.Preferences(null);
        assertEquals(com.zenvavo.carmencita.activities.Preferences.class.getName(), startedClass(flipside));

        // Preference slot 0 is set to 2 so that a reset can be told apart from no change.
        CalcCore.jniWritePreference(0, 2);
        flipside.Reset(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this dialog the positive button is the one that cancels, so the slot keeps its value
        // and the page stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cancel resets nothing", 2, CalcCore.jniReadPreference(0));
        assertFalse(flipside.isFinishing());

        // The negative button confirms: slot 0 goes back to 0, the stored CodeYear becomes "0",
        // and the page finishes.
        flipside.Reset(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, CalcCore.jniReadPreference(0));
        assertEquals("0", android.preference.PreferenceManager.getDefaultSharedPreferences(flipside).getString("CodeYear", null));
        assertTrue(flipside.isFinishing());

        // A fresh instance is needed because the first one is already finishing.
        FlipsideView again = Robolectric.buildActivity(FlipsideView.class, info).setup().get();
        again.Done(null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutPageSetsVersionAndOpensHttpsLinksOutside() {
        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        WebView page = about.findViewById(R.id.AboutWebView);

        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("10.5.4"));
        // When the page finishes loading, the client writes the version into the ver element by
        // running JavaScript.
        client(page).onPageFinished(page, "file:///android_asset/calculator/info.html");
        assertEquals("document.getElementById('ver').innerHTML = '10.5.4'", shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(client(page).shouldOverrideUrlLoading(page, "https://www.zenvavo.example/"));
        assertEquals("https://www.zenvavo.example/", startedClass(about));
        // Bundled asset links return false and stay inside the WebView.
        assertFalse(client(page).shouldOverrideUrlLoading(page, "file:///android_asset/calculator/other.html"));
    }

    @Test
    public void helpShowsGivenUrlOrBundledFileAndSendsMailAndTelOutside() {
        HelpView help = Robolectric.buildActivity(HelpView.class).setup().get();
        WebView page = help.findViewById(R.id.WebView);
        // With no extras the bundled main help file is loaded.
        assertEquals("file:///android_asset/helpfiles/Help.html", shadowOf(page).getLastLoadedUrl());

        assertTrue(client(page).shouldOverrideUrlLoading(page, "mailto:support@zenvavo.example"));
        assertEquals("mailto:support@zenvavo.example", startedClass(help));
        assertTrue(client(page).shouldOverrideUrlLoading(page, "tel:5551234"));
        assertEquals("tel:5551234", startedClass(help));
        assertFalse(client(page).shouldOverrideUrlLoading(page, "file:///android_asset/helpfiles/Other.html"));
        // canGoBack is forced true so Back's call to goBack can be counted.
        shadowOf(page).setCanGoBack(true);
        help.Back(null);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        help.Done(null);
        assertTrue(help.isFinishing());

        // FILE_NAME names a file in the bundled help folder, while URL is loaded as given.
        Intent withFile = new Intent(help, HelpView.class).putExtra("FILE_NAME", "Other.html");
        WebView filePage = Robolectric.buildActivity(HelpView.class, withFile).setup().get().findViewById(R.id.WebView);
        assertEquals("file:///android_asset/helpfiles/Other.html", shadowOf(filePage).getLastLoadedUrl());
        Intent withUrl = new Intent(help, HelpView.class).putExtra("URL", "https://www.zenvavo.example/help");
        WebView urlPage = Robolectric.buildActivity(HelpView.class, withUrl).setup().get().findViewById(R.id.WebView);
        assertEquals("https://www.zenvavo.example/help", shadowOf(urlPage).getLastLoadedUrl());
    }

    @Test
    public void welcomePagesShowOncePerVersionAndPageThroughToDone() {
        ActivityController<Carmencita> first = Robolectric.buildActivity(Carmencita.class).setup();
        Intent welcome = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Notification.class.getName(), welcome.getComponent().getClassName());
        // The first activity is torn down, so the second launch has to learn from stored state
        // that the pages were already shown.
        first.pause().stop().destroy();
        Carmencita second = Robolectric.buildActivity(Carmencita.class).setup().get();
        // Every started intent is drained, and none may be the welcome pages.
        for (Intent started; (started = shadowOf(second).getNextStartedActivity()) != null; ) {
            assertFalse("shown once for this version", started.getComponent().getClassName().equals(Notification.class.getName()));
        }

        ActivityController<Notification> paging = Robolectric.buildActivity(Notification.class, welcome).setup();
        Notification pages = paging.get();
        WebView page = pages.findViewById(R.id.WebView);
        assertEquals("file:///android_asset/welcome/welcome1.html", shadowOf(page).getLastLoadedUrl());
        // Back is hidden on the first page.
        assertEquals(View.INVISIBLE, pages.findViewById(R.id.Back).getVisibility());

        // A right-to-left drag: down at x=400, then 300 and 200, and up at x=100 after 30 ms, with
        // y held at 100. That is a 300-pixel leftward swipe, which moves forward one page.
        long t = android.os.SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 400, 0}, {MotionEvent.ACTION_MOVE, 300, 10},
                {MotionEvent.ACTION_MOVE, 200, 20}, {MotionEvent.ACTION_UP, 100, 30}}) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + step[2], step[0], step[1], 100, 0));
        }
        assertEquals("a left swipe goes forward", "file:///android_asset/welcome/welcome2.html", shadowOf(page).getLastLoadedUrl());
        // Recreating the activity acts out a rotation; the page number has to survive it, so page
        // 2 is loaded again.
        pages = paging.recreate().get();
        page = pages.findViewById(R.id.WebView);
        assertEquals("a rotated screen shows its page", "file:///android_asset/welcome/welcome2.html", shadowOf(page).getLastLoadedUrl());
        // Once page 2 finishes loading, Forward shows the done image, which marks it as the last
        // page.
        client(page).onPageFinished(page, "file:///android_asset/welcome/welcome2.html");
        assertEquals(R.drawable.done, shadowOf(((android.widget.ImageButton) pages.findViewById(R.id.Forward)).getDrawable()).getCreatedFromResId());

        // page still points to the recreated activity's WebView, so Back's load of page 1 is
        // visible on it.
        pages.pressedBack(null);
        assertEquals("file:///android_asset/welcome/welcome1.html", shadowOf(page).getLastLoadedUrl());

        // A failed load, reported between page start and page finish, leaves the error view
        // visible with the error's description.
        client(page).onPageStarted(page, "file:///android_asset/welcome/welcome1.html", null);
        client(page).onReceivedError(page, -2, "page not found", "file:///android_asset/welcome/welcome1.html");
        client(page).onPageFinished(page, "file:///android_asset/welcome/welcome1.html");
        assertEquals(View.VISIBLE, pages.findViewById(R.id.webview_error_view).getVisibility());
        assertEquals("page not found", ((TextView) pages.findViewById(R.id.webview_error_text_view)).getText().toString());
        pages.findViewById(R.id.webview_refresh_button).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // The first Forward moves from page 1 to page 2, and Forward on the last page closes the
        // pages.
        pages.pressedForward(null);
        pages.pressedForward(null);
        assertTrue("forward on the last page is done", pages.isFinishing());

        Notification skipped = Robolectric.buildActivity(Notification.class, welcome).setup().get();
        skipped.pressedSkip(null);
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void oldPurchaseScreenAsksTheV3ServiceAndShowsItsAnswers() {
        PurchaseView purchase = Robolectric.buildActivity(PurchaseView.class).setup().get();
        // Lets the screen's connection to the billing service complete before any button is used.
        idle();
        TextView message = purchase.findViewById(R.id.billingmsg);

        // With nothing bought, Restore reports that the item has not been purchased; a purchase
        // attempt reports billing as unavailable and leaves the button enabled.
        purchase.Restore(null);
        assertEquals("Item has not been purchased.", message.getText().toString());
        purchase.findViewById(R.id.purchase).performClick();
        assertEquals("In-app billing is currently unavailable", message.getText().toString());
        assertTrue(purchase.findViewById(R.id.purchase).isEnabled());
    }

    @Test
    public void licenceCheckAgainstRefusingServerEndsInDontAllowAndTheFailureDialog() {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();
        List<String> answers = new ArrayList<>();
        // The check runs against a server that refuses, so after the looper runs exactly one
        // callback, dontAllow, has fired.
        Helper.checkLicense(main, new LicenseCheckerCallback() {
            @Override public void allow(int reason) { answers.add("allow"); }
            @Override public void dontAllow(int reason) { answers.add("dontAllow"); }
            @Override public void applicationError(int errorCode) { answers.add("error"); }
        });
        idle();
        assertEquals(Arrays.asList("dontAllow"), answers);

        Dialog dialog = Helper.createLicenseFailureDialog(main);
        dialog.show();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://market.android.com/details?id=com.zenvavo.carmencita", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue("the dialog's end ends the activity", main.isFinishing());

        // A second activity is used because the first is already finishing.
        Carmencita other = Robolectric.buildActivity(Carmencita.class).setup().get();
        Dialog quit = Helper.createLicenseFailureDialog(other);
        quit.show();
        ((AlertDialog) quit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void debugMenuOpensDebugSettingsThatShowStateStoreTimeOutAndReportPhaseChange() {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();
        // The debug menu item starts the settings screen for a result, which is read back below.
        shadowOf(main).clickMenuItem(R.id.debug);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DebugSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());

        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class, opened.intent).setup().get();
        // The preference fragment lives in the settings container.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) debug.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preference listing = fragment.findPreference(debug.getString(R.string.pref_subscription_product_listing));
        // The listing summary joins the subscription product ids with a comma and a space.
        assertEquals("carmencita_monthly, carmencita_yearly", listing.getSummary());
        assertEquals("false", fragment.findPreference(debug.getString(R.string.pref_is_legacy_user)).getSummary());

        EditTextPreference timeOut = fragment.findPreference(debug.getString(R.string.pref_legacy_access_sign_up_time_out));
        // The stored default time-out is the text "300".
        assertEquals("300", timeOut.getText());
        // Clicking opens the edit dialog as a dialog fragment; idle commits that transaction so
        // the fragment and its dialog exist.
        timeOut.performClick();
        idle();
        // androidx's preference fragment shows its edit dialogs under this tag.
        androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) ((DialogFragment) debug.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        EditText field = editor.findViewById(android.R.id.edit);
        field.getText().clear();
        // Letters are dropped because the field accepts digits only, so nothing gets in.
        type(field, "forty");
        assertEquals("the field takes digits only", "", field.getText().toString());
        type(field, "42");
        // OK saves the text, and Settings reads it back as the number 42, with the summary
        // following the new value.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(42, Settings.getInstance().getLegacyAccessSignUpTimeOut(debug));
        assertEquals("42", timeOut.getSummary());

        ListPreference phase = fragment.findPreference(debug.getString(R.string.pref_subscription_migration_phase));
        // The summary shows the phase now in force.
        assertEquals("the phase in force", "Default", phase.getSummary());
        // The change listener is called directly with a new phase, which gives the screen a result
        // of RESULT_OK.
        phase.getOnPreferenceChangeListener().onPreferenceChange(phase, "AfterSubscriptions");
        debug.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
        // Delivering that result to the main activity makes it finish its task, since the phase
        // changed.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(debug).getResultIntent());
        assertTrue("a changed phase finishes the task", main.isFinishing());
    }

    /**
     * Turns each character into key events from the virtual keyboard's map and dispatches them to
     * the field, so its input type and filters apply, which setText would skip.
     */
    private static void type(EditText field, String text) {
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }
}
