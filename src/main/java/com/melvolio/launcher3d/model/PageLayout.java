/*
 * Runs the scroll of a paged view on one position, finalX, kept in whole pixels. Touch moves from
 * handleTouch and animation frames from animateTo both end in applyScroll, which moves finalX,
 * recomputes currentIndex and sends the change as a delta to the ScrollHost; when an animation
 * finishes or scrollToPosition jumps, settle tells the host the target page. setPageCount and
 * setSize recompute the bounds through updateLength, and setOrientation must come before setSize
 * because pageSize is picked from it there.
 */
package com.melvolio.launcher3d.model;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * Maps a scroll position to pages of pageSize, page i starting at i * pageSize. Moves reach the
 * pages through the ScrollHost. Positions stay between the first and the last page; CircularPager
 * wraps them instead.
 */
public class PageLayout extends PageAnimator {
	/** A release faster than this, in pixels per second, turns to the next page. */
	private static final int FLING_VELOCITY = 500;

	protected ScrollHost host;
	protected boolean circular = false;
	/** How many pages before page 0 the lower bound sits: 0 here, 0.5 for CircularPager. */
	protected float anchor;
	/**
	 * lowerBound and upperBound clamp finalX during touch drags through wrapOffset; animations and
	 * jumps are kept on real pages by adjustOffset instead.
	 */
	protected int lowerBound;
	protected int upperBound;
	/**
	 * 1 over the width of the bound range, or 0 when the range is empty so no division by zero
	 * occurs.
	 */
	protected float invRange;
	/**
	 * pageCount times pageSize, kept only to notice when either changes.
	 */
	protected int totalLength;
	protected int pageSize;
	protected int pageCount;
	/**
	 * The page nearest finalX, recomputed on every applyScroll, so it follows the finger.
	 */
	protected int currentIndex;
	/**
	 * The page an animation heads for or a jump landed on; touch moves leave it unchanged.
	 */
	protected int targetIndex;
	protected Interpolator snapInterpolator = overshootInterpolator;
	protected Drawable overlay;
	protected Paint overlayPaint;
	private Interpolator interpolator = scrollInterpolator;
	private int orientation;
	private int duration;
	private int width;
	private int height;
	/**
	 * True from the first move or animation until settle, so the host hears the start page once
	 * per scroll.
	 */
	private boolean scrolling;
	/**
	 * The finger position already turned into scroll, along the paging axis.
	 */
	private float lastPos;

	public PageLayout(ScrollHost host) {
		this.host = host;
	}

	/**
	 * A locked pager stops dead on its page; an unlocked one (overview) springs as it settles.
	 */
	public static void setLocked(PagedView view, boolean locked) {
		view.getScroller().setSpringEnabled(!locked);
	}

	/**
	 * 0 pages horizontally, anything else vertically.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPageCount(int count) {
		this.pageCount = count;
		updateLength();
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// pageSize is chosen from the current orientation, so a later setOrientation does not
		// change it until setSize runs again.
		this.pageSize = orientation == 0 ? width : height;
		updateLength();
	}

	/**
	 * A new length clears the anchor, so resetBounds places the bounds again.
	 */
	private void updateLength() {
		// Only a real change resets, so setting the same size or count again leaves the pager
		// where it is.
		if (totalLength != pageCount * pageSize) {
			totalLength = pageCount * pageSize;
			anchor = 0.0F;
			resetBounds(0.0F);
		}
	}

	/**
	 * Bounds run from offset pages before page 0 to the same point of the last page. The position
	 * moves back onto the target page.
	 */
	public void resetBounds(float offset) {
		// Stops any running animation before the position is moved.
		cancel();
		anchor = offset;
		// With pageSize 1080, offset 0.5 and 4 pages, lowerBound is -540 and upperBound -540 +
		// 4320 - 1080 = 2700.
		lowerBound = (int) (-pageSize * offset);
		// With no pages totalLength is 0, and Math.max keeps upperBound equal to lowerBound.
		upperBound = Math.max(lowerBound, lowerBound + totalLength - pageSize);
		invRange = upperBound > lowerBound ? 1.0F / (upperBound - lowerBound) : 0.0F;
		// Jumps without animation and without settle, so the host sees only the scroll delta; with
		// no pages adjustOffset gives page 0.
		applyScroll(adjustOffset(getTargetIndex()) * pageSize);
	}

	/**
	 * Moves to position pos, passing the change on to the host.
	 */
	protected void applyScroll(int pos) {
		// The host is sent the difference, not the position, so it stays in step only while finalX
		// changes through this method.
		int delta = pos - finalX;
		finalX = pos;
		currentIndex = toPageIndex(pos);
		if (orientation == 0) {
			host.onScrollBy(delta, 0);
		} else {
			host.onScrollBy(0, delta);
		}
	}

	/**
	 * The page nearest to position pos: with pageSize 100, 149 gives 1 and 150 gives 2.
	 */
	protected int toPageIndex(int pos) {
		// floorDiv rounds towards negative infinity, so positions before page 0 give negative
		// pages: -60 with pageSize 100 is floorDiv(-10, 100) = -1. Before setSize pageSize is 0
		// and the page is 0.
		return pageSize > 0 ? Math.floorDiv(pos + pageSize / 2, pageSize) : 0;
	}

	/**
	 * Shortens a move so the position stays within the bounds.
	 */
	protected int wrapOffset(int delta) {
		// With finalX 2650 and upperBound 2700, a delta of 100 is cut to 50.
		return Math.max(lowerBound - finalX, Math.min(upperBound - finalX, delta));
	}

	/**
	 * Brings a page index into the pages there are.
	 */
	protected int adjustOffset(int page) {
		return Math.max(0, Math.min(pageCount - 1, page));
	}

	protected void snapToPage(int page, int duration) {
		// The page is clamped, so a fling beyond the last page settles on it, with
		// snapInterpolator.
		animateTo(adjustOffset(page), duration, snapInterpolator);
	}

	/**
	 * A null interpolator means the scroll interpolator.
	 */
	public void animateTo(int page, int duration, Interpolator interpolator) {
		targetIndex = page;
		this.interpolator = interpolator != null ? interpolator : scrollInterpolator;
		// Runs before the animation starts, so the host hears the starting page first.
		startScroll();
		// The distance is page * pageSize - finalX: from 1200 to page 2 of 1080 it is +960. Unlike
		// snapToPage, page is not clamped here.
		start(finalX, page * pageSize - finalX, duration);
	}

	/**
	 * Jumps to page without animating, and reports it as settled.
	 */
	public void scrollToPosition(int page) {
		cancel();
		// Clamped first, so page 99 with 4 pages lands on page 3.
		targetIndex = adjustOffset(page);
		applyScroll(targetIndex * pageSize);
		settle();
	}

	/**
	 * action 0 is down, 1 is up and 2 is move. A down catches a running scroll. Moves drag the
	 * position and hold the pager in state 2, so it does not count as finished while the finger
	 * is down. The release snaps to the nearest page, or after a fling to the next page in the
	 * fling's direction: a finger moving left (negative velocity) turns to the page on the right.
	 */
	public void handleTouch(int action, float x, float y, float velocityX, float velocityY) {
		// Only the coordinate along the paging axis is used.
		float pos = orientation == 0 ? x : y;
		switch (action) {
		case 0:
			// The animation stops where it is and the finger takes over from that position.
			cancel();
			lastPos = pos;
			break;
		case 2:
			startScroll();
			finish();
			// A finger moving right (pos growing) gives a negative delta, scrolling back towards
			// earlier pages.
			int delta = (int) (lastPos - pos);
			// The fraction left over counts towards the next move.
			lastPos -= delta;
			// Clamped by wrapOffset, so dragging past either end stops at the bound.
			applyScroll(finalX + wrapOffset(delta));
			break;
		case 1:
			float velocity = orientation == 0 ? velocityX : velocityY;
			// A slow release keeps the page nearest the position.
			int page = currentIndex;
			if (Math.abs(velocity) > FLING_VELOCITY) {
				// A fast one goes from the page the position lies in: finalX 1300 with pageSize
				// 1080 is page 1, so a leftward fling picks page 2 and a rightward one page 1.
				page = Math.floorDiv(finalX, pageSize) + (velocity < 0 ? 1 : 0);
			}
			// snapToPage clamps, so a leftward fling on the last page stays there.
			snapToPage(page, duration);
			break;
		}
	}

	private void startScroll() {
		if (!scrolling) {
			scrolling = true;
			// Told currentIndex, the page in view when the scroll starts.
			host.setCurrentPage(currentIndex);
		}
	}

	private void settle() {
		scrolling = false;
		// The host hears the target page and the count, then onHide.
		host.setCurrentPage(getTargetIndex(), pageCount);
		host.onHide();
	}

	@Override
	protected void applyOffset(float time) {
		// startValue and distance come from start(); the position is rounded to whole pixels each
		// frame, so with an interpolation of 1 at the end the last frame lands exactly on start
		// plus distance.
		applyScroll(startValue + Math.round(distance * interpolator.getInterpolation(time)));
		// Checked after the move, so settle runs with the final position already applied.
		if (isFinished()) {
			settle();
		}
	}

	@Override
	public boolean update() {
		boolean moved = super.update();
		// Only a frame that moved asks the host to render, so a still pager requests no redraws.
		if (moved) {
			host.requestRender();
		}
		return moved;
	}

	public int getTargetIndex() {
		return targetIndex;
	}

	public void setOverlay(Drawable drawable) {
		this.overlay = drawable;
	}

	/**
	 * The page at the left edge of the view, -1 when there is none.
	 */
	public int getPreviousIndex() {
		return getOffset() > 0 ? currentIndex - 1 : currentIndex;
	}

	/**
	 * The second page in view, right of getPreviousIndex(), or -1 while a single page fills the
	 * view.
	 */
	public int getNextIndex() {
		int offset = getOffset();
		if (offset == 0) {
			return -1;
		}
		return offset < 0 ? currentIndex + 1 : currentIndex;
	}

	/**
	 * Where the current page starts in the view: positive while the page before it shows.
	 */
	public int getOffset() {
		// Example with pageSize 1080 and finalX 2000: currentIndex is floorDiv(2540, 1080) = 2 and
		// the offset 160, so getPreviousIndex gives 1 and getNextIndex 2.
		return currentIndex * pageSize - finalX;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
