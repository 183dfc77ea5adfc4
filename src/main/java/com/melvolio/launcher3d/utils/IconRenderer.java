/*
 * Turns an installed package's icon into a square ARGB_8888 bitmap whose sides are
 * LayoutConfig.portraitContentWidth pixels. loadAppIcon looks the package up through
 * PackageManager and hands its icon to drawableToBitmap, which shrinks it to fit while keeping its
 * aspect ratio, never enlarges it, and centres it. Every call reuses one static Canvas and Matrix;
 * the Canvas's draw filter, set once, clears dithering and turns on bitmap filtering.
 */
package com.melvolio.launcher3d.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LayoutConfig;
import com.melvolio.launcher3d.bean.AppInfo;

public class IconRenderer {

    private static final Canvas canvas = new Canvas();
    private static final Matrix matrix = new Matrix();

    static {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Only packageName is used, so activities from one package get the same icon; an unknown
     * package logs the exception and returns null.
     */
    public static Bitmap loadAppIcon(Context context, AppInfo app) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(app.packageName, 0);
            if (info != null && info.applicationInfo != null) {
                return drawableToBitmap(info.applicationInfo.loadIcon(context.getPackageManager()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            // A bitmap without a density is given the display's density, so its intrinsic size
            // comes out in screen pixels.
            if (bitmapDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
                bitmapDrawable.setTargetDensity(Launcher.getInstance().getResources().getDisplayMetrics());
            }
        }
        final int sourceWidth = drawable.getIntrinsicWidth();
        final int sourceHeight = drawable.getIntrinsicHeight();
        final int destWidth = (int) LayoutConfig.portraitContentWidth;
        final int destHeight = (int) LayoutConfig.portraitContentWidth;

        drawable.setBounds(0, 0, sourceWidth, sourceHeight);

        final Bitmap bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        // 只缩小不放大，保持宽高比
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // Example with 96 target pixels: a 192x144 icon gives min(0.5, 0.667) = 0.5, drawn 96x72;
        // a 48x48 icon stays at scale 1.
        if (sourceWidth > destWidth || sourceHeight > destHeight) {
            scaleX = Math.min((float) destWidth / sourceWidth,
                    (float) destHeight / sourceHeight);

            scaleY = scaleX;
        }

        // 居中
        final float dx = Math.round((destWidth - sourceWidth * scaleX) * 0.5f);
        final float dy = Math.round((destHeight - sourceHeight * scaleY) * 0.5f);

        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(dx, dy);
        if (matrix != null) {
            canvas.concat(matrix);
        }

        drawable.draw(canvas);

        // Detaches the result from the shared canvas before it is returned.
        canvas.setBitmap(null);
        canvas.concat((Matrix) null);

        return bitmap;
    }
}
