package com.zenvavo.carmencita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zenvavo.carmencita.activities.Carmencita;
import com.zenvavo.carmencita.calccore.CalcCore;
import com.zenvavo.carmencita.objects.ScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /** Draws the display as the screen shows it and returns what was drawn, as text. */
    static String drawnDisplay(ScreenView screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888));
        screen.layout(0, 0, 480, 200);
        screen.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            text.append(drawn.getDrawnTextEvent(i).text).append('\n');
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
        assertTrue(drawnDisplay(screen).contains("2018  F  FT-IN\n\n0\n"));
    }
}
