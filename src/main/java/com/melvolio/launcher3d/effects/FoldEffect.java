/*
 * Draws a page through a Curl chosen at construction, so FoldEffect and its subclasses differ only
 * in the curl render they pass in.
 */
package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

/**
 * Each page folds in (PageCurlFine) as it leaves: flat at x 0, fully folded a page away.
 */
public class FoldEffect extends BaseEffect {

	/** The render of PageCurlFine or PageCurlCoarse. */
	interface Curl {
		void render(Matrix4 transform, Batch batch, float alpha, TextureRegion texture, float progress, boolean reversed);
	}

	private final Curl curl;

	public FoldEffect() {
		this(new PageCurlFine()::render);
	}

	FoldEffect(Curl curl) {
		this.curl = curl;
	}

	@Override
	public void draw(Batch batch, float alpha, int source, int x, int y, int w, boolean left) {
		begin(batch, alpha, left);
		if (source >= 0) {
			TextureRegion texture = model.getPageView(source).getPageTexture();
			// A page whose texture is not ready is drawn flat instead, the way PageSlideEffect
			// draws it.
			if (texture != null) {
				// The projection is folded into transform and the origin moved to x, y, so the
				// curl draws the page in screen space on its own.
				transform.mulLeft(batch.getProjectionMatrix()).translate(x, y, 0);
				// progress is the share of a page already scrolled, on either side: x of width/2
				// or -width/2 gives 0.5.
				curl.render(transform, batch, alpha, texture, Math.abs(x) / (float) width, reversed);
			} else {
				drawPage(batch, alpha, source, x);
			}
		}
		end(batch);
	}
}
