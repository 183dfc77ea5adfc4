package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix4;
import com.melvolio.launcher3d.model.PageLayout;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.Effect;

/**
 * No-op defaults for Effect; subclasses override what they draw or animate. reversed stays false
 * unless a subclass sets it, so EffectController draws the left page first.
 */
public abstract class BaseEffect implements Effect {

	protected PagedView model;
	protected int margin;
	protected int width;
	protected int height;
	protected float halfWidth;
	protected float halfHeight;
	protected int slot;
	protected boolean reversed = false;
	protected Matrix4 transform = new Matrix4();

	@Override
	public void setModel(PagedView model) {
		this.model = model;
	}

	/**
	 * Needs setModel first; copies the layout sizes and their halves.
	 */
	@Override
	public void updateLayout() {
		PageLayout layout = model.getLayout();
		margin = layout.getMargin();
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
