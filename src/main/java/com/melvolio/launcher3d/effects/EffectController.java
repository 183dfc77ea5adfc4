package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.melvolio.launcher3d.model.PageLayout;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.Effect;

public class EffectController {

	PagedView model;
	Effect effect;

	protected int margin;
	protected int width;
	protected int height;
	protected float halfWidth;
	protected float halfHeight;

	public final int effectTypeFirst = 0;
	public final int effectTypeSecond = 1;
	public final int effectTypeThird = 2;
	public final int effectTypeFourth = 3;

	int currentIndex = 0;
	int previousIndex = 0;

	/**
	 * Every new model resets the effect to the third type, a PageSlideEffect.
	 */
	public void setModel(PagedView model) {
		this.model = model;
		setEffectType(effectTypeThird);
	}

	/**
	 * An unrecognised type leaves effect as it was. The chosen effect is then bound to the current
	 * model.
	 */
	public void setEffectType(int effectType) {
		switch (effectType) {
		case effectTypeFirst:
			effect = new FoldEffect();
			break;
		case effectTypeSecond:
			effect = new RotateEffect();
			break;
		case effectTypeThird:
			effect = new PageSlideEffect();
			break;
		case effectTypeFourth:
			effect = new CubeEffect();
			break;
		}
		effect.setModel(model);
	}

	public void draw(Batch batch, float alpha) {
		PageLayout layout = model.getScroller();
		int pos = layout.getOffset();

		// For a positive pos the left page is drawn margin earlier, at pos - margin, and the right
		// page at pos.
		int x = pos;

		if (pos > 0) {
			x = pos - margin;
		}

		int lIndex = layout.getPreviousIndex();
		int rIndex = layout.getNextIndex();
		int tIndex = layout.getOffset() + 0;

		effect.setSlot(tIndex, pos);
		// Draw order swaps with isReversed, so the page drawn second can overlap the first.
		if (effect.isReversed()) {
			effect.draw(batch, alpha, rIndex, x + margin, 0, 0, false);
			effect.draw(batch, alpha, lIndex, x, 0, 0, true);
		} else {
			effect.draw(batch, alpha, lIndex, x, 0, 0, true);
			effect.draw(batch, alpha, rIndex, x + margin, 0, 0, false);
		}
	}

	public void updateLayout() {
		PageLayout layout = model.getScroller();
		margin = layout.getPageSize();
		width = layout.getWidth();
		height = layout.getHeight();
		halfWidth = width * 0.5f;
		halfHeight = height * 0.5f;

		if (effect != null)
			effect.updateLayout();
	}

	/**
	 * The null checks cover calls made before setModel picks an effect.
	 */
	public void start() {
		if (effect != null)
			effect.onStart();
	}

	public void stop() {
		if (effect != null)
			effect.onStop();
	}

	public boolean isAnimating() {
		return effect != null ? effect.isAnimating() : false;
	}

}
