/*
 * Robolectric tests that drive the calculator three ways: by clicking its key views, by sending
 * touch gestures to the display view, and by sending key codes straight to the native core. Each
 * test then reads the core's main display and the text the display view draws. The core is reached
 * through static calls, so its state carries over from one key to the next, and sequences start
 * with the clear code when they need a fresh entry. The last test picks a value on the preferences
 * screen and resumes the main activity. It checks the value the core reports, then confirms a
 * factory reset.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.carmencita.activities.Carmencita;
import com.zenvavo.carmencita.activities.Preferences;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.data.Settings;
import com.zenvavo.carmencita.objects.CarmencitaLayout;
import com.zenvavo.carmencita.objects.ScreenView;
import com.zenvavo.carmencita.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest extends AppTest {

    /**
     * Code of the clear key view, whose tag is the same hex string; the third test shows it is
     * what takes the core out of an error state.
     */
    private static final int CLEAR = 0x20;

    /**
     * Clicks the view whose tag matches each string, in order; findViewWithTag returns null for an
     * unknown tag, and the click then throws NullPointerException.
     */
    private static void keys(View root, String... tags) {
        for (String tag : tags) {
            root.findViewWithTag(tag).performClick();
        }
    }

    /**
     * Builds one touch event at x with y fixed at 50, using time as both down time and event time,
     * and recycles it after dispatch because obtain takes it from a shared pool.
     */
    private static void touch(View view, long time, int action, float x) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Sends four events 10 ms apart: a down, two moves and an up, with x stepping by thirds of the
     * distance; for 50 to 300 the points are 50, 133.3, 216.7 and 300, and the last one comes 30
     * ms after time.
     */
    private static void swipe(View view, long time, float fromX, float toX) {
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(view, time + 10L * i, action, fromX + (toX - fromX) * i / 3);
        }
    }

    /**
     * Sends codes to the core without going through the key views, so no haptic feedback or view
     * handling is involved and only the core's state changes.
     */
    private static void press(int... codes) {
        for (int code : codes) {
            CalcCore.jniKeyPress(code);
        }
    }

    @Test
    public void keypadAndGesturesDriveTheCoreDisplay() {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();
        View root = main.findViewById(R.id.screen).getRootView();
        ScreenView screen = main.findViewById(R.id.screen);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);

        // Walking up from a key view must reach the calculator layout.
        assertTrue(Utility.findRootView(root.findViewWithTag("0x01")) instanceof CarmencitaLayout);
        keys(root, "0x01", "0x02", "0x10", "0x07", "0x14");
        assertEquals("19", CalcCore.jnieMainDisplay());
        // The drawn display must end with the result on its own line, so the view shows what the
        // core holds.
        assertTrue(AppStartTest.drawnDisplay(screen).endsWith("\n19\n"));
        // The key clicks above must have started the vibrator, with no setting changed beforehand.
        assertTrue("haptic feedback is on by default", shadowOf(vibrator).isVibrating());

        keys(root, "0x09", "0x13", "0x00", "0x14");
        assertEquals("Error", CalcCore.jnieMainDisplay());
        // Clearing the error brings the display back to zero.
        keys(root, "0x20");
        assertEquals("0", CalcCore.jnieMainDisplay());

        keys(root, "0x04", "0x05", "0x06");
        // All gesture times come from one base, so the two taps fall 100 ms apart and the swipes,
        // one and two seconds later, stay apart from them.
        long t = SystemClock.uptimeMillis();
        touch(screen, t, MotionEvent.ACTION_DOWN, 100);
        touch(screen, t + 50, MotionEvent.ACTION_UP, 100);
        touch(screen, t + 150, MotionEvent.ACTION_DOWN, 100);
        touch(screen, t + 200, MotionEvent.ACTION_UP, 100);
        assertEquals("double tap is backspace", "45", CalcCore.jnieMainDisplay());

        // A rightward drag of 250 pixels over 30 ms.
        swipe(screen, t + 1000, 50, 300);
        assertEquals("right swipe is backspace", "4", CalcCore.jnieMainDisplay());

        swipe(screen, t + 2000, 300, 50);
        assertEquals("left swipe does nothing", "4", CalcCore.jnieMainDisplay());

        // Haptics are turned off, then the shadow vibrator is reset so only the next click decides
        // whether it vibrates.
        Settings.getInstance().setHapticFeedback(main, false);
        shadowOf(vibrator).reset();
        keys(root, "0x01");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void longNumbersAreDrawnWholeInsideTheDisplayAndShortOnesKeepTheirSize() {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();
        View root = main.findViewById(R.id.screen).getRootView();
        ScreenView screen = main.findViewById(R.id.screen);
        // Twelve taps of one digit key, the most digits the core keeps according to the third
        // test.
        String[] twelveNines = new String[12];
        java.util.Arrays.fill(twelveNines, "0x09");

        keys(root, "0x01", "0x09");
        // A short number keeps a text size of 40% of the display height: 118 × 0.4 = 47.2 pixels,
        // within 0.01.
        assertEquals(118 * 0.4f, last(AppStartTest.drawDisplay(screen, 320, 118)).size, 0.01f);

        keys(root, "0x20");
        keys(root, twelveNines);
        assertDrawnWhole(screen, "999999999999");
        keys(root, "0x12");
        keys(root, twelveNines);
        keys(root, "0x14");
        // A result shown in exponent form must fit whole as well.
        assertDrawnWhole(screen, "9.99999999998e+23");
        keys(root, "0x20", "0x01", "0x13", "0x03", "0x14");
        assertDrawnWhole(screen, "0.333333333333");
    }

    /**
     * Returns the final drawn text, which these tests treat as the main number; an empty list
     * makes get(-1) throw IndexOutOfBoundsException.
     */
    private static AppStartTest.DrawnText last(java.util.List<AppStartTest.DrawnText> drawn) {
        return drawn.get(drawn.size() - 1);
    }

    /** At a small display and at a phone-wide one, the number is drawn whole between the edges. */
    private static void assertDrawnWhole(ScreenView screen, String number) {
        // Each pair is a width and a height; the width also bounds the text's right edge.
        for (int[] size : new int[][] {{320, 118}, {1080, 420}}) {
            AppStartTest.DrawnText drawn = last(AppStartTest.drawDisplay(screen, size[0], size[1]));
            assertEquals(number, drawn.text);
            assertTrue(number + " starts at " + drawn.left + " in " + size[0], drawn.left >= 0);
            assertTrue(number + " ends at " + drawn.right + " in " + size[0], drawn.right <= size[0]);
        }
    }

    @Test
    public void coreFollowsArithmeticRulesAndOnlyClearLeavesAnError() {
        // Each sequence opens with CLEAR so that no earlier entry or result affects it.
        press(CLEAR, 1, 0x10, 2, 0x12, 3, 0x14);
        assertEquals("chained operations run left to right", "9", CalcCore.jnieMainDisplay());
        press(CLEAR, 0x0A, 5, 0x10, 0x0A, 5, 0x14);
        assertEquals("1", CalcCore.jnieMainDisplay());
        press(CLEAR, 8, 0x10, 0x11, 3, 0x14);
        assertEquals("a second operator replaces the first", "5", CalcCore.jnieMainDisplay());
        press(CLEAR, 2, 0x11, 5, 0x14);
        assertEquals("-3", CalcCore.jnieMainDisplay());
        // Pressed right after a result has been shown.
        press(0x27);
        assertEquals("backspace leaves a result alone", "-3", CalcCore.jnieMainDisplay());
        press(CLEAR, 1, 0x0A, 0x0A, 2, 0x27);
        assertEquals("one decimal point", "1.", CalcCore.jnieMainDisplay());
        press(CLEAR);
        // Fourteen presses of one digit key, yet only twelve digits reach the display.
        for (int i = 0; i < 14; i++) {
            press(9);
        }
        assertEquals("twelve digits at most", "999999999999", CalcCore.jnieMainDisplay());

        press(CLEAR, 7, 0x13, 0, 0x14);
        assertEquals("Error", CalcCore.jnieMainDisplay());
        // Keys pressed while the error is showing leave it in place; only after the clear code
        // does the next sequence give a number.
        press(5, 0x10, 0x27, 0x14);
        assertEquals("keys other than clear leave the error", "Error", CalcCore.jnieMainDisplay());
        press(CLEAR, 6, 0x13, 4, 0x14);
        assertEquals("1.5", CalcCore.jnieMainDisplay());
    }

    @Test
    public void preferenceChosenOnPreferencesScreenReachesCoreAndFactoryResetRestoresDefaults() {
        ActivityController<Carmencita> main = Robolectric.buildActivity(Carmencita.class).setup();
        ActivityController<Preferences> preferences = Robolectric.buildActivity(Preferences.class).setup();

        // The preference's own change listener runs first, and the value is applied only if it
        // returns true, as happens when a user picks an entry.
        ListPreference codeYear = (ListPreference) preferences.get().findPreference("CodeYear");
        if (codeYear.getOnPreferenceChangeListener().onPreferenceChange(codeYear, "2")) {
            codeYear.setValue("2");
        }
        assertEquals("2024 code", codeYear.getSummary());
        // Closing the preferences screen, then pausing and resuming the main activity, gives the
        // main activity a resume, where the chosen value is expected to reach the core.
        preferences.pause().stop().destroy();
        main.pause().resume();
        assertEquals(2, CalcCore.jniReadPreference(0));

        preferences = Robolectric.buildActivity(Preferences.class).setup();
        Preference reset = preferences.get().findPreference("Reset");
        // Clicking reset opens a confirmation dialog; its positive button runs the reset, and
        // idling the main looper runs the work it posted before the checks.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(0, CalcCore.jniReadPreference(0));
        // The stored preference string goes back to its default value, as the core's slot 0 does.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(main.get()).getString("CodeYear", null));
        assertTrue(preferences.get().isFinishing());
    }
}
