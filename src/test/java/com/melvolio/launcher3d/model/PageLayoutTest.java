/*
 * Drives PageLayout directly with handleTouch and update() against a host that records what the
 * pager reports. started holds the page from the one-argument setCurrentPage, and settled holds
 * the page from the two-argument one. swipe() replays a press, a move and a release, then steps
 * the snap on the real clock and notes each currentIndex in seen.
 */
package com.melvolio.launcher3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.BitSet;

/**
 * The pager's rules on pages 100 wide: snapping, flings, the ends of a linear pager and the wrap of
 * a circular one. The host adds up the scroll it is given, as PageGroup moves its container.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLayoutTest {
	/**
	 * started and settled stay -1 until the pager calls the matching setCurrentPage.
	 */
	int scrollX, started = -1, settled = -1;
	final BitSet seen = new BitSet();
	final ScrollHost host = new ScrollHost() {
		public void onScrollBy(int dx, int dy) { scrollX += dx; }
		public void setCurrentPage(int page) { started = page; }
		public void setCurrentPage(int page, int count) { settled = page; }
		public void onHide() { }
		public void onShow() { }
		public void onPagesChanged(int layout, int count) { }
		public void requestRender() { }
		public PageLayout getScroller() { return null; }
		public void setScroller(PageLayout scroller) { }
		public void onDispose() { }
	};

	private PageLayout pager(PageLayout pager, int pages) {
		pager.setDuration(450);
		pager.setPageCount(pages);
		pager.setSize(100, 200);
		return pager;
	}

	/** Drags from x 500 by dx, lets go at velocity and runs the snap to its end. */
	private void swipe(PageLayout pager, int dx, float velocity) {
		seen.clear();
		// The action codes follow MotionEvent (0 down, 2 move, 1 up), and the velocity is passed
		// on the release.
		pager.handleTouch(0, 500, 0, 0, 0);
		pager.handleTouch(2, 500 + dx, 0, 0, 0);
		pager.handleTouch(1, 500 + dx, 0, velocity, 0);
		for (int i = 0; i < 40 && !pager.isFinished(); i++) {
			// The snap is timed by the clock, so the loop really sleeps; 40 × 30 ms is 1.2 s, well
			// over the 450 ms duration.
			SystemClock.sleep(30);
			pager.update();
			seen.set(pager.currentIndex);
		}
		// update() returns false once the snap is over.
		assertFalse(pager.update());
	}

	@Test
	public void aSlowReleaseSnapsToTheNearestPage() {
		PageLayout pager = pager(new PageLayout(host), 5);
		swipe(pager, -60, 0);
		assertEquals(0, started);
		assertEquals(1, settled);
		// A drag of -60 on a 100-wide page passes half the page, so it snaps to page 1 at scroll
		// 100; a drag of +40 falls short of half and stays there.
		assertEquals(100, scrollX);
		swipe(pager, 40, 0);
		assertEquals(1, settled);
		assertEquals(100, scrollX);
	}

	@Test
	public void aFastReleaseTurnsToTheNextPageInItsDirection() {
		PageLayout pager = pager(new PageLayout(host), 5);
		swipe(pager, -20, -1000);
		assertEquals(1, settled);
		swipe(pager, -20, -400);
		// A velocity of -400 is too slow to fling, so the 20-pixel drag snaps back to page 1.
		assertEquals(1, settled);
		swipe(pager, 20, 1000);
		assertEquals(0, settled);
		assertEquals(0, scrollX);
	}

	@Test
	public void aLinearPagerStopsAtItsFirstAndLastPage() {
		PageLayout pager = pager(new PageLayout(host), 5);
		pager.handleTouch(0, 500, 0, 0, 0);
		pager.handleTouch(2, 580, 0, 0, 0);
		// A rightward drag from page 0 scrolls nothing, because a linear pager doesn't move past
		// its first page.
		assertEquals(0, scrollX);
		pager.handleTouch(1, 580, 0, 1000, 0);
		pager.scrollToPosition(7);
		// Position 7 is clamped to the last page, 4.
		assertEquals(4, settled);
		swipe(pager, -80, -1000);
		assertEquals(4, settled);
		assertEquals(400, scrollX);
	}

	@Test
	public void aCircularPagerWrapsTheShortWayRound() {
		PageLayout pager = pager(new CircularPager(host), 3);
		// Built with 3 pages and then given 5, so the wrap uses the new count.
		pager.setPageCount(5);
		swipe(pager, 30, 1000);
		assertEquals(4, settled);
		assertEquals(400, scrollX);
		// A right fling from page 0 goes straight to page 4; seen holds only 0 and 4, so pages 1
		// to 3 are never passed.
		assertEquals("{0, 4}", seen.toString());
		swipe(pager, -20, -1000);
		assertEquals(0, settled);
		assertEquals(0, scrollX);
		assertEquals("{0, 4}", seen.toString());
	}
}
