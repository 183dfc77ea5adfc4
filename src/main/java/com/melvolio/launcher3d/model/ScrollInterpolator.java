/*
 * Supplies PageLayout's default easing: 0 maps to 0, 1 to 1, and values in between stay in that
 * range with no overshoot.
 */
package com.melvolio.launcher3d.model;

import android.view.animation.Interpolator;

/**
 * Eases out as 1-(1-t)^5: fast at first, settling gently onto the page. t 0.5 gives about 0.97.
 */
class ScrollInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float t) {
		t -= 1.0F;
		return t * t * t * t * t + 1.0F;
	}
}
