/*
 * Drives one launch through Robolectric. It builds the activity named in the package's launch
 * intent, idles until receipt validation reports done, and prints that screen. It then collects
 * every activity the main screen asked to start and builds each one in start order. Where a screen
 * has the in-app options list, it waits until the list has rows before printing. show prints the
 * title, the core display, visible texts, list rows and the latest dialog, then saves a 480 by 800
 * PNG.
 */
package com.zenvavo.carmencita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavo.carmencita.calccore.CalcCore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the app as Android would, the Application first and then the
 * launcher activity, with the purchase backend stand-in on this machine, and prints what a user
 * sees on each screen the app opens; screenshots go to target/screens. Run only on its own
 * (mvn test -Dtest=AppStart); it presses nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity main = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // waitFor keeps idling the main looper until the LiveData holds true, so any screen
        // started on completion, such as the subscription screen, is already queued before the
        // started intents are read.
        waitFor(() -> app().getIsReceiptValidationComplete().getValue());
        show(main);

        // Android brings up the screens the app started, in the order it started them.
        Deque<Intent> started = new ArrayDeque<>();
        // getNextStartedActivity hands out the most recent start first, and push adds to the front
        // of the deque. So if A then B were started, B is pushed first and A second, and iteration
        // yields A then B, in start order.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.push(next);
        }
        for (Intent next : started) {
            Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            ListView list = screen.findViewById(R.id.iap_options_list);
            // Screens without the options list pass at once; a screen with it is printed only
            // after its adapter has at least one row.
            waitFor(() -> list == null || list.getAdapter().getCount() > 0);
            show(screen);
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent's component names the activity class; asSubclass throws ClassCastException if
        // that class is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void show(Activity activity) throws Exception {
        System.out.println();
        System.out.println("== Top screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        // Only screens that contain the calculator display print the core's state.
        if (activity.findViewById(R.id.screen) != null) {
            System.out.println("   Display: [" + CalcCore.jnieTopAnnunciators() + "]  " + CalcCore.jnieMainDisplay());
        }
        View root = activity.getWindow().getDecorView();
        print(root, "   ");
        // getLatestDialog is the last dialog created in the sandbox, not necessarily this
        // screen's, so it is printed only while it is still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        screenshot(root, activity.getClass().getSimpleName());
    }

    /** Prints the visible texts and list rows of a screen, in order. */
    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView and ListView are checked before TextView and ViewGroup because both are
        // ViewGroups. Otherwise the ListView would print only its child views instead of every
        // adapter row.
        if (view instanceof android.webkit.WebView) {
            System.out.println(indent + "Web page: " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        } else if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is built fresh from the adapter with no recycled view, so rows outside
                // the visible area are printed too.
                System.out.println(indent + "- " + rowText(adapter.getView(i, null, (ListView) view)));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                    // Visible direct TextView children are joined with " | ", so texts A and B
                    // give "A | B". Groups nested inside the row are not searched.
                    text.append(text.length() > 0 ? " | " : "").append(((TextView) child).getText());
                }
            }
        }
        return text.toString();
    }

    private static void screenshot(View root, String name) {
        try {
            // Measures and lays out the root at a fixed 480 by 800 pixels, so every screenshot has
            // the same size whatever the sandbox's display.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   Screenshot: target/screens/" + name + ".png");
        } catch (Throwable e) {
            System.out.println("   (no screenshot: " + e + ")");
        }
    }
}
