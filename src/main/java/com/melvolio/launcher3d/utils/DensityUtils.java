/*
 * Converts dp to pixels with the display density, adding 0.5 before truncating: 10 dp at density
 * 2.625 is 26.75, giving 26.
 */
package com.melvolio.launcher3d.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * Density-independent pixels to screen pixels, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
