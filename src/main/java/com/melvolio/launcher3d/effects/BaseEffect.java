package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.melvolio.launcher3d.glview.PageRenderer;
import com.melvolio.launcher3d.model.PageLayout;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.Effect;
import com.melvolio.launcher3d.workspace.WallpaperBackground;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

/**
 * No-op defaults for Effect; subclasses override what they draw or animate. reversed stays false
 * unless a subclass sets it, so EffectController draws the left page first.
 */
public abstract class BaseEffect implements Effect {

	protected PagedView model;
	protected int pageSize;
	protected int width;
	protected int height;
	protected float halfWidth;
	protected float halfHeight;
	protected int slot;
	protected boolean reversed = false;
	protected Matrix4 transform = new Matrix4();
	private Matrix4 saved = new Matrix4();
	private PageRenderer renderer = new PageRenderer();

	@Override
	public void setModel(PagedView model) {
		this.model = model;
	}

	/**
	 * Needs setModel first; copies the layout sizes and their halves.
	 */
	@Override
	public void updateLayout() {
		PageLayout layout = model.getScroller();
		pageSize = layout.getPageSize();
		width = layout.getWidth();
		height = layout.getHeight();
		halfWidth = width * 0.5f;
		halfHeight = height * 0.5f;
	}

	@Override
	public boolean isReversed() {
		return reversed;
	}

	/**
	 * offset is ignored here.
	 */
	@Override
	public void setSlot(int slot, int offset) {
		this.slot = slot;
	}

	@Override
	public void draw(Batch batch, float alpha, int source, int x, int y,
			int width, boolean left) {
	}

	/**
	 * Puts the batch in the view's own coordinates (transform), so x is where a page shows
	 * whatever the page container's scroll. The first of a frame's two calls also draws the
	 * wallpaper fallback behind the pages. end() restores the batch.
	 */
	protected void begin(Batch batch, float alpha, boolean left) {
		saved.set(batch.getTransformMatrix());
		batch.setTransformMatrix(transform.set(model.computeTransform()));
		if (left != reversed) {
			WallpaperBackground.drawFallback(batch, alpha);
		}
	}

	protected void end(Batch batch) {
		batch.setTransformMatrix(saved);
	}

	/**
	 * Draws page source flat at x: its snapshot texture, or its items while it has none.
	 */
	protected void drawPage(Batch batch, float alpha, int source, float x) {
		WorkspaceScreen page = model.getPageView(source);
		TextureRegion texture = page.getPageTexture();
		if (texture != null) {
			float color = batch.getPackedColor();
			batch.setColor(1, 1, 1, alpha);
			batch.draw(texture, x, 0, width, height);
			batch.setPackedColor(color);
		} else {
			renderer.render(batch, alpha, page, x - page.getX(), 1);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean isAnimating() {
		return false;
	}

}
