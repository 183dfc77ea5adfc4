/*
 * Base timing for page scrolls, with state 0 idle, 1 running and 2 finished. start() arms a run.
 * Each update() measures time from its first call after start, hands the normalized time
 * elapsed/duration to applyOffset, and returns whether another frame is needed. With the spring
 * on, progress falls during a run and rises again after finish(), and getBounceFactor turns it
 * into a 0..1 factor for subclasses' onBounce.
 */
package com.melvolio.launcher3d.model;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

abstract class PageAnimator {
	protected static final Interpolator scrollInterpolator = new ScrollInterpolator();
	protected static final Interpolator overshootInterpolator = new OvershootInterpolator(0.0F);
	protected int state;
	protected int startValue;
	protected int endValue;
	protected int finalX;
	protected int distance;
	private int elapsed;
	private int duration;
	private float invDuration;
	private long startTime;
	protected float progress;
	protected long nextFrameTime;
	protected boolean springEnabled = false;
	protected int pageIndex;
	private float currentPos;

	public PageAnimator() {
	}

	public final boolean isFinished() {
		return this.state == 0;
	}

	protected final boolean isAtEnd() {
		return this.elapsed >= this.duration;
	}

	/**
	 * The first call after start() latches the clock, so any delay before the first frame is not
	 * counted.
	 */
	public final int computeElapsed(long now) {
		if (this.startTime == -1L) {
			this.startTime = now;
			return 0;
		} else {
			return (int) (now - this.startTime);
		}
	}

	public void cancel() {
		// Only a running scroll stops; a spring settling in state 2 goes on.
		if (this.state == 1) {
			this.state = 0;
		}

	}

	public boolean update() {
		boolean active = false;
		long now;
		switch (this.state) {
		case 1: {
			now = AnimationUtils.currentAnimationTimeMillis();
			this.elapsed = computeElapsed(now);
			if (this.elapsed >= this.duration) {
				this.elapsed = this.duration;
				// With the spring on, the run stays in state 1 past its duration until progress
				// has decayed to 0.
				if (!this.springEnabled || this.progress <= 0.0F) {
					this.state = 0;
				}
			}

			if (this.springEnabled && now >= this.nextFrameTime) {
				long delta = now - this.nextFrameTime;
				this.nextFrameTime = now;
				// Progress moves 1/200 per millisecond, so a full swing from 1 to 0 takes 200 ms.
				this.progress = Math.max(0.0F, this.progress - (int) delta / 200.0F);
				this.onBounce();
			}

			// E.g. duration 450 and elapsed 225 give 0.5; elapsed is clamped above, so this never
			// passes 1.
			this.currentPos = this.elapsed * this.invDuration;
			this.applyOffset(this.currentPos);
			active = true;
			break;
		}

		case 2: {
			if (this.springEnabled && this.progress < 1.0F) {
				now = AnimationUtils.currentAnimationTimeMillis();
				// A finish() within the first spring step's 100 ms hold leaves nextFrameTime ahead.
				long delta = Math.max(0L, now - this.nextFrameTime);
				this.nextFrameTime = now;
				this.progress = Math.min(1.0F, this.progress + (int) delta / 200.0F);
				this.onBounce();
				active = true;
			}
			break;
		}
		}

		return active;
	}

	protected void start(int start, int distance, int duration) {
		this.state = 1;
		this.currentPos = 0.0F;
		this.duration = duration;
		this.startTime = -1L;
		this.startValue = start;
		this.distance = distance;
		this.endValue = start + distance;
		this.invDuration = 1.0F / this.duration;
		// Delays the first spring step by 100 ms after the start.
		this.nextFrameTime = AnimationUtils.currentAnimationTimeMillis() + 100L;
	}

	protected void onStep(int distance) {
	}

	protected void finish() {
		if (this.state == 0) {
			this.nextFrameTime = AnimationUtils.currentAnimationTimeMillis();
		}

		this.state = 2;
	}

	protected void applyOffset(float time) {
	}

	protected void onBounce() {
	}

	public void setSpringEnabled(boolean enabled) {
		this.springEnabled = enabled;
	}

	public float getBounceFactor() {
		if (this.springEnabled) {
			float remaining = 1.0F - this.progress;
			// E.g. progress 0.5 gives 1 - 0.25 = 0.75; progress 0 gives 0 and progress 1 gives 1.
			return 1.0F - remaining * remaining;
		} else {
			return 0.0F;
		}
	}

	public final int getFinalX() {
		return this.finalX;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}
