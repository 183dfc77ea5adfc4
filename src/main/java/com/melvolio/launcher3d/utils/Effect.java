/*
 * Lists what a page transition offers its PagedView: setModel ties it to the pages, updateLayout
 * and setSlot feed it positions, draw paints one page, and onStart, onStop and isAnimating frame a
 * transition.
 */
package com.melvolio.launcher3d.utils;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.melvolio.launcher3d.model.PagedView;

/**
 * Draws the pages of a PagedView while they scroll, one call per page in view.
 */
public interface Effect {
	void setModel(PagedView model);

	void updateLayout();

	/**
	 * True when the right page is drawn before the left one.
	 */
	boolean isReversed();

	void setSlot(int slot, int offset);

	/**
	 * Draws page source (-1 for none) with its left edge at x, y; left tells which of the two
	 * pages in view it is.
	 */
	void draw(Batch batch, float alpha, int source, int x, int y, int width, boolean left);

	void onStart();

	void onStop();

	boolean isAnimating();
}
