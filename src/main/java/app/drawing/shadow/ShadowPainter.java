package app.drawing.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Draws shadows on rectangles and arcs.
 */
public class ShadowPainter {

    /* Cached allocations */
    private final Path arcPath = new Path();
    private final Paint arcFillPaint;
    private final Paint arcPaint;
    private final Paint rectPaint;
    private final Paint paint = new Paint();

    /* Shadow data */
    private static final int[] linearColors = new int[3];
    /**
     * Static, so shared by every instance and rewritten at the start of each draw.
     */
    private static final int[] radialColors = new int[4];
    private static final float[] linearStops = new float[] { 0f, 0.5f, 1.0f };
    /**
     * Entries 1 and 2 are overwritten on every arc draw to match the shadow radius.
     */
    private static final float[] radialStops = new float[] { 0f, 0f, 0.5f, 1.0f };
    private int startColor, midColor, endColor;

    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int color) {
        // Only touches paint, which is set up before the constructor body runs, so it can run
        // before the arc paints exist.
        setShadowColor(color);

        // Arc paint used to erase inner concave area
        arcFillPaint = new Paint();
        arcFillPaint.setColor(Color.TRANSPARENT);

        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);

        rectPaint = new Paint(arcPaint);
    }

    /**
     * Draw an arc shadow, optionally clipping the inner concave part of the arc
     *
     * @param c              The canvas to draw on
     * @param translate      Matrix applied to the canvas before drawing
     * @param oval           Arc bounds
     * @param shadowRadius   Shadow radius
     * @param startAngle     Angle to start the arc at
     * @param sweepAngle     Angle to sweep the arc for
     */
    public void drawArcShadow(Canvas c, Matrix translate, RectF oval,
                              int shadowRadius, float startAngle, float sweepAngle) {

        // Has the arc been reversed?
        boolean anglesReversed = sweepAngle < 0;

        // Reversed arcs are neither grown nor clipped. Their gradient runs from start to end color
        // toward the edge.
        if (anglesReversed) {
            // Flip the colors in the gradient
            radialColors[0] = 0;
            radialColors[1] = startColor;
            radialColors[2] = midColor;
            radialColors[3] = endColor;
        } else {
            // Configure path
            arcPath.rewind();
            arcPath.moveTo(oval.centerX(), oval.centerY());
            arcPath.arcTo(oval, startAngle, sweepAngle);
            arcPath.close();

            // Grow the oval by the shadow radius
            oval.inset(-shadowRadius, -shadowRadius);

            radialColors[0] = 0;
            radialColors[1] = endColor;
            radialColors[2] = midColor;
            radialColors[3] = startColor;
        }

        final float radius = oval.width() / 2;
        if (radius <= 0f) {
            // Nothing is drawn when the oval has no width.
            return;
        }

        // Compute percentages that align with shadow radius
        float midStop = 1f - shadowRadius / radius;
        radialStops[1] = midStop;
        radialStops[2] = midStop + (1 - midStop) / 2f;

        RadialGradient radialGradient = new RadialGradient(
                oval.centerX(), oval.centerY(), radius, radialColors, radialStops, Shader.TileMode.CLAMP);
        arcPaint.setShader(radialGradient);

        c.save();
        c.concat(translate);
        // The gradient is a circle of radius width/2, and this y-scale squashes it to the oval's
        // aspect ratio.
        c.scale(1.0f, oval.height() / oval.width());

        // Clip the inner arc area
        if (!anglesReversed) {
            c.clipPath(arcPath, Region.Op.DIFFERENCE);
            c.drawPath(arcPath, arcFillPaint);
        }

        // Draw the shadow arc
        c.drawArc(oval, startAngle, sweepAngle, true, arcPaint);
        c.restore();
    }

    /**
     * Draw a rectangle shadow. This is single-sided, so the rect passed in
     * represents the rectangle being shadowed.
     *
     * @param c                The canvas to draw on
     * @param translate        Matrix applied to the canvas before drawing
     * @param rect             The rectangle drawn over the shadow
     * @param shadowRadius     The shadow radius
     */
    public void drawRectShadow(Canvas c, Matrix translate, RectF rect, int shadowRadius) {
        // Extend the rect by the shadow radius and shift it up by the same amount
        rect.bottom += shadowRadius;
        // Example: top 0, bottom 50 and radius 8 become top -8, bottom 50. The caller's rect is
        // changed in place.
        rect.offset(0f, -shadowRadius);

        linearColors[0] = startColor;
        linearColors[1] = midColor;
        linearColors[2] = endColor;

        // A vertical gradient, fully transparent at the top, darkest at the bottom, with the mid
        // color halfway.
        LinearGradient gradient = new LinearGradient(
                rect.left, rect.top, rect.left, rect.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP);
        rectPaint.setShader(gradient);

        c.save();
        c.concat(translate);
        c.drawRect(rect, rectPaint);
        c.restore();
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Set the shadow color
     *
     * @param mainColor Solid color of the shadow
     */
    public void setShadowColor(int mainColor) {
        // Alphas of 68, 20 and 0 out of 255 replace mainColor's own alpha, and paint gets the
        // darkest.
        endColor = ColorUtils.setAlphaComponent(mainColor, 68);
        midColor = ColorUtils.setAlphaComponent(mainColor, 20);
        startColor = ColorUtils.setAlphaComponent(mainColor, 0);
        paint.setColor(endColor);
    }
}
