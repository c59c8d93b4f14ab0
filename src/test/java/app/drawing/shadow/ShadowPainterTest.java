/*
 * Checks that ShadowPainter keeps a fixed alpha of 68 while taking the red, green and blue of the
 * color it is given, and that drawing a rect shadow grows the passed rect upward in place.
 */
package app.drawing.shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShadowPainterTest {
    @Test
    public void shadowTakesTheColorAndGrowsTheRectUpward() {
        ShadowPainter painter = new ShadowPainter(Color.RED);
        assertEquals(Color.argb(68, 255, 0, 0), painter.getPaint().getColor());
        // Half-transparent blue goes in, yet the alpha stays 68: only the color channels are
        // taken.
        painter.setShadowColor(0x800000FF);
        assertEquals(Color.argb(68, 0, 0, 255), painter.getPaint().getColor());
        RectF rect = new RectF(0, 0, 100, 50);
        painter.drawRectShadow(new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)), new Matrix(), rect, 8);
        // The passed rect itself is changed: its top moves from 0 to -8, the offset given to
        // drawRectShadow.
        assertEquals(new RectF(0, -8, 100, 50), rect);
    }
}
