/*
 * Builds a label bitmap with Android's Paint and Canvas, sizing the text to fit both the bitmap's
 * height and its width.
 */
package com.melvolio.launcher3d.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Renders one line of text into a bitmap of a given size.
 */
public class TextIconRenderer {

    /**
     * The text is centred in an ARGB_8888 bitmap of width x height, in the given colour. Its size
     * fills 80% of the height, and shrinks further when the line would be wider than the bitmap.
     */
    public static Bitmap createTextBitmap(String text, float width, float height, int color) {
        // The float sizes are truncated to whole pixels; a width or height below 1 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * 0.8f);
        float textWidth = paint.measureText(text);
        if (textWidth > width) {
            // Scales the size by width over measured width: a 300-pixel line in a 200-pixel bitmap
            // drops size 40 to about 26.7.
            paint.setTextSize(paint.getTextSize() * width / textWidth);
        }
        // The baseline sits so that the middle of ascent and descent is at half the height.
        float baseline = height / 2 - (paint.ascent() + paint.descent()) / 2;
        // With Align.CENTER the x given is the middle of the line, hence width / 2.
        new Canvas(bitmap).drawText(text, width / 2, baseline, paint);
        return bitmap;
    }
}
