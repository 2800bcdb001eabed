/*
 * Checks that the application and the launcher activity come up and that the display draws the
 * core's starting state. drawDisplay lays out a ScreenView at a given size and draws it onto a
 * Canvas whose drawText records each call as a DrawnText with its size and horizontal extent.
 * drawnDisplay joins the recorded texts, one per line, for string checks.
 */
package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zenvavo.carmencita.activities.Carmencita;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.objects.ScreenView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /** A text the display drew, with its size and its left and right edge. */
    static final class DrawnText {
        final String text;
        final float size;
        final float left;
        final float right;

        DrawnText(String text, Paint paint, float x) {
            float width = paint.measureText(text);
            this.text = text;
            this.size = paint.getTextSize();
            // For right-aligned text, x is the right edge, so the left edge is x minus the
            // measured width: x 460 with width 60 gives left 400 and right 460. Any other
            // alignment takes x as the left edge.
            this.left = paint.getTextAlign() == Paint.Align.RIGHT ? x - width : x;
            this.right = left + width;
        }
    }

    /** Draws the display at the given size as the screen shows it and returns what was drawn. */
    static List<DrawnText> drawDisplay(ScreenView screen, int width, int height) {
        List<DrawnText> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new DrawnText(text, paint, x));
                super.drawText(text, x, y, paint);
            }
        };
        // layout gives the view the width and height that onDraw reads for its sizes and
        // positions.
        screen.layout(0, 0, width, height);
        screen.draw(canvas);
        return drawn;
    }

    /** The texts the display draws, a line each. */
    static String drawnDisplay(ScreenView screen) {
        StringBuilder text = new StringBuilder();
        for (DrawnText drawn : drawDisplay(screen, 480, 200)) {
            text.append(drawn.text).append('\n');
        }
        return text.toString();
    }

    @Test
    public void applicationAndLauncherComeUpWithTheCoreDisplay() throws Exception {
        Carmencita main = Robolectric.buildActivity(Carmencita.class).setup().get();

        assertNotNull(app().getFont());
        waitFor(() -> app().getIsReceiptValidationComplete().getValue());

        ScreenView screen = main.findViewById(R.id.screen);
        assertEquals("0", CalcCore.jnieMainDisplay());
        // The expected text follows onDraw's drawing order: the top annunciators line, then an
        // empty main-annunciators line, then the display "0".
        assertTrue(drawnDisplay(screen).contains("2018  F  FT-IN\n\n0\n"));
    }
}
