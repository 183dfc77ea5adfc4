package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Each page folds in (PageCurlFine) as it leaves: flat at x 0, fully folded a page away.
 */
public class FoldEffect extends BaseEffect {
	PageCurlFine curl = new PageCurlFine();

	@Override
	public void draw(Batch batch, float alpha, int source, int x, int y, int w, boolean left) {
		begin(batch, alpha, left);
		if (source >= 0) {
			TextureRegion texture = model.getPageView(source).getPageTexture();
			if (texture != null) {
				transform.mulLeft(batch.getProjectionMatrix()).translate(x, y, 0);
				curl.render(transform, batch, alpha, texture, Math.abs(x) / (float) width, reversed);
			} else {
				drawPage(batch, alpha, source, x);
			}
		}
		end(batch);
	}
}
