/*
 * Draws one page of a cube turn between BaseEffect's begin and end, adding the rotating wallpaper
 * box behind the pages.
 */
package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;

/**
 * The pages turn as the sides of a cube: the wallpaper box turns with the scroll, and each page
 * narrows towards the edge it shares with the other page, flat at x 0 and edge-on a page away.
 */
public class CubeEffect extends BaseEffect {
	CubeRotateEffect cube = new CubeRotateEffect();

	@Override
	public void draw(Batch batch, float alpha, int source, int x, int y, int w, boolean left) {
		begin(batch, alpha, left);
		// True only for whichever of the two pages is drawn first, so the box is drawn once per
		// frame and under both pages.
		if (left != reversed) {
			// slot is where the current page starts: a quarter turn per page width.
			cube.render(batch, alpha, halfWidth, halfHeight, cube.halfDepth(), 90f * slot / width, 0);
		}
		if (source >= 0) {
			float edge = left ? x + width : x;
			// The page is squeezed along x about its shared edge by cos(90° · x / width): full
			// width at x 0, about 0.71 at half a page, 0 a full page away.
			transform.translate(edge, 0, 0).scale(MathUtils.cosDeg(90f * x / width), 1, 1).translate(-edge, 0, 0);
			batch.setTransformMatrix(transform);
			drawPage(batch, alpha, source, x);
		}
		end(batch);
	}
}
