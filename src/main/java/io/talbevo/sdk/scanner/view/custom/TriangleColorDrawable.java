/*
 * Fills a triangle in the paint colour, pointing the way the shape code selects, sized to the
 * drawable's current bounds. buildPath creates the Path on every bounds change, and draw also
 * calls it if no path exists yet. Colour, alpha and colour filter all go to the single Paint that
 * draw uses.
 */
package io.talbevo.sdk.scanner.view.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class TriangleColorDrawable extends ColorDrawable {
    /**
     * Only 0 to 3 produce a triangle. Any other value leaves an empty closed path, so draw paints
     * nothing.
     */
    public final int shape;
    public Path path;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TriangleColorDrawable(int color, int shape) {
        paint.setColor(color);
        this.shape = shape;
    }

    /**
     * Points use only width and height, so the triangle sits at the canvas origin rather than at
     * bounds.left/top. For 100x60 bounds pointing up, the vertices are (0,60), (50,0) and
     * (100,60), with halves rounded down by integer division.
     */
    public final synchronized void buildPath(Rect bounds) {
        path = new Path();

        switch (shape) {
            case 0: // pointing left
                path.moveTo(bounds.width(), bounds.height());
                path.lineTo(0, bounds.height() / 2);
                path.lineTo(bounds.width(), 0);
                path.lineTo(bounds.width(), bounds.height());
                break;
            case 1: // pointing up
                path.moveTo(0, bounds.height());
                path.lineTo(bounds.width() / 2, 0);
                path.lineTo(bounds.width(), bounds.height());
                path.lineTo(0, bounds.height());
                break;
            case 2: // pointing right
                path.moveTo(0, 0);
                path.lineTo(bounds.width(), bounds.height() / 2);
                path.lineTo(0, bounds.height());
                path.lineTo(0, 0);
                break;
            case 3: // pointing down
                path.moveTo(0, 0);
                path.lineTo(bounds.width() / 2, bounds.height());
                path.lineTo(bounds.width(), 0);
                path.lineTo(0, 0);
                break;
            default:
                break;
        }

        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // Path is still null when draw runs before any bounds change has built it.
        if (path == null) {
            buildPath(getBounds());
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public int getOpacity() {
        if (paint.getColorFilter() != null) {
            return PixelFormat.TRANSLUCENT;
        }
        // The top byte of the colour is its alpha: 0xFF gives OPAQUE, 0x00 gives TRANSPARENT, and
        // any value in between, such as 0x80, gives TRANSLUCENT.
        switch (paint.getColor() >>> 24) {
            case 255:
                return PixelFormat.OPAQUE;
            case 0:
                return PixelFormat.TRANSPARENT;
        }
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        buildPath(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
