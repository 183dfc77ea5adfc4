/*
 * Makes the page scroll wrap around, so the last page runs straight into the first. resetBounds
 * centres the range at anchor 0.5, and applyScroll and wrapOffset shift any position past either
 * bound by totalLength. animateTo turns a target more than half the pages away into a shorter move
 * the other way. The index getters fold their results back into 0..pageCount-1 with wrap.
 */
package com.melvolio.launcher3d.model;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

class CircularPager extends PageLayout{
	boolean hasOverlay = true;

	public CircularPager(ScrollHost view) {
		super(view);
		this.circular = true;
	}

	/**
	 * Corrects by one period only, so input must lie in -max..2*max-1: wrap(-1, 5) gives 4 and
	 * wrap(5, 5) gives 0.
	 */
	static final int wrap(int i, int max) {
		if (i < 0) {
			i += max;
		} else if (i >= max) {
			i -= max;
		}
		return i;
	}

	@Override
	public void resetBounds(float offset) {
		// The anchor check makes this run once; e.g. pageSize 1080 and totalLength 3240 give
		// bounds -540 and 2700, so a scroll of 2700 is stored as -540.
		if (this.totalLength > 0 && this.anchor != 0.5F) {
			this.cancel();
			this.anchor = 0.5F;
			this.lowerBound = -this.pageSize / 2;
			this.upperBound = this.totalLength + this.lowerBound;
			this.invRange = this.upperBound > this.lowerBound ? 1.0F / (this.upperBound - this.lowerBound) : 0.0F;
			this.applyScroll(this.getTargetIndex() * this.pageSize);
		}
	}

	@Override
	protected void applyScroll(int i) {
		if (this.pageCount > 1) {
			if (i < this.lowerBound) {
				i += this.totalLength;
			} else if (i >= this.upperBound) {
				i -= this.totalLength;
			}
		}

		super.applyScroll(i);
	}

	@Override
	protected int toPageIndex(int i) {
		i = super.toPageIndex(i);
		return (i < 0 || i >= this.pageCount) ? 0 : i;
	}

	@Override
	protected int wrapOffset(int i) {
		if (this.pageCount < 2) {
			i = super.wrapOffset(i);
		} else {
			// Tests where the move would end, finalX plus the step, and corrects the step itself
			// by one full length.
			int j = this.finalX + i;
			if (j < this.lowerBound) {
				i += this.totalLength;
			} else if (j >= this.upperBound) {
				i -= this.totalLength;
			}
		}

		return i;
	}

	@Override
	protected void snapToPage(int page, int duration) {
		animateTo(page, duration, this.snapInterpolator);
	}

	@Override
	protected int adjustOffset(int i) {
		return i;
	}

	@Override
	public void animateTo(int i, int duration, Interpolator interpolator) {
		// With 5 pages, going from 0 to 4 is 4 pages forward, and 4*2 > 5, so the target becomes
		// -1: one page back.
		if (i > this.currentIndex && (i - this.currentIndex) * 2 > this.pageCount) {
			i -= this.pageCount;
		} else if (i < this.currentIndex && (this.currentIndex - i) * 2 > this.pageCount) {
			i += this.pageCount;
		}

		super.animateTo(i, duration, interpolator);
	}

	@Override
	public int getTargetIndex() {
		return wrap(this.targetIndex, this.pageCount);
	}

	@Override
	public void setOverlay(Drawable drawable) {
		super.setOverlay(drawable);
		if (this.overlay != null) {
			this.overlayPaint = new Paint();
			this.hasOverlay = true;
		} else {
			this.overlayPaint = null;
			this.hasOverlay = false;
		}

	}

	@Override
	public int getPreviousIndex() {
		int i = this.currentIndex;
		if (this.getOffset() > 0) {
			--i;
		}

		int j = wrap(i, this.pageCount);
		// With a single page, a wrapped index would be that same page again, so -1 reports no
		// neighbour.
		return this.pageCount < 2 && j != i ? -1 : j;
	}

	@Override
	public int getNextIndex() {
		int i = this.currentIndex;
		int j = this.getOffset();
		if (j == 0) {
			return -1;
		} else {
			if (j < 0) {
				++i;
			}

			j = wrap(i, this.pageCount);
			return this.pageCount < 2 && j != i ? -1 : j;
		}
	}
}
