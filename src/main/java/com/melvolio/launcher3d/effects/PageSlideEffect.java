/*
 * Draws the page at its scroll offset x with no transform of its own, between BaseEffect's begin
 * and end; a source below 0 draws nothing.
 */
package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * The pages slide flat with the scroll.
 */
public class PageSlideEffect extends BaseEffect {

	@Override
	public void draw(Batch batch, float alpha, int source, int x, int y, int w, boolean left) {
		begin(batch, alpha, left);
		if (source >= 0) {
			drawPage(batch, alpha, source, x);
		}
		end(batch);
	}
}
