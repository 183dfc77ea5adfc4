/*
 * Holds the current page-transition effect, replaces it on request and drives it each frame with
 * the two pages either side of the scroll offset. setModel and setEffectType swap in a new effect
 * object, so updateLayout must run before draw, because draw uses pageSize and only updateLayout
 * sets it and passes the layout on to the effect.
 */
package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.melvolio.launcher3d.model.PageLayout;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.Effect;

public class EffectController {

	PagedView model;
	Effect effect;

	protected int pageSize;
	protected int width;
	protected int height;
	protected float halfWidth;
	protected float halfHeight;

	/**
	 * Codes for setEffectType; as constant int fields they can serve as switch case labels.
	 */
	public final int effectTypeFold = 0;
	public final int effectTypeRotate = 1;
	public final int effectTypeSlide = 2;
	public final int effectTypeCube = 3;

	int currentIndex = 0;
	int previousIndex = 0;

	/**
	 * Every new model resets the effect to a PageSlideEffect.
	 */
	public void setModel(PagedView model) {
		this.model = model;
		setEffectType(effectTypeSlide);
	}

	/**
	 * A code that matches no case keeps the current effect and only hands it the model again.
	 */
	public void setEffectType(int effectType) {
		switch (effectType) {
		case effectTypeFold:
			effect = new FoldEffect();
			break;
		case effectTypeRotate:
			effect = new RotateEffect();
			break;
		case effectTypeSlide:
			effect = new PageSlideEffect();
			break;
		case effectTypeCube:
			effect = new CubeEffect();
			break;
		}
		effect.setModel(model);
	}

	public void draw(Batch batch, float alpha) {
		PageLayout layout = model.getScroller();
		int pos = layout.getOffset();

		// For a positive pos the left page is drawn a page earlier, at pos - pageSize, and the
		// right page at pos.
		int x = pos;

		// E.g. with pageSize 1080, pos 300 puts the left page at -780 and the right at 300, while
		// pos -300 puts the left at -300 and the right at 780.
		if (pos > 0) {
			x = pos - pageSize;
		}

		int leftIndex = layout.getPreviousIndex();
		int rightIndex = layout.getNextIndex();

		// Both arguments get the raw offset, and each draw below passes 0 for y and width.
		effect.setSlot(pos, pos);
		// A reversed effect draws the right page first, so the left page ends up on top; the left
		// flag still tells each call which page it has.
		if (effect.isReversed()) {
			effect.draw(batch, alpha, rightIndex, x + pageSize, 0, 0, false);
			effect.draw(batch, alpha, leftIndex, x, 0, 0, true);
		} else {
			effect.draw(batch, alpha, leftIndex, x, 0, 0, true);
			effect.draw(batch, alpha, rightIndex, x + pageSize, 0, 0, false);
		}
	}

	public void updateLayout() {
		PageLayout layout = model.getScroller();
		pageSize = layout.getPageSize();
		width = layout.getWidth();
		height = layout.getHeight();
		halfWidth = width * 0.5f;
		halfHeight = height * 0.5f;

		if (effect != null)
			effect.updateLayout();
	}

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
