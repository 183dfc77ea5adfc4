/*
 * Lists the calls PageLayout makes on the view it scrolls: onScrollBy for every pixel change, one
 * setCurrentPage as a scroll starts and another as it settles, requestRender for each moved frame
 * and onHide after settling.
 */
package com.melvolio.launcher3d.model;

/**
 * The view a PageLayout scrolls: it moves the pages and hears about page changes.
 */
public interface ScrollHost {
	void onHide();

	void onShow();

	void onPagesChanged(int layout, int count);

	/**
	 * The scroll has settled on page.
	 */
	void setCurrentPage(int page, int pageCount);

	/**
	 * A scroll starts from page.
	 */
	void setCurrentPage(int page);

	void requestRender();

	void onScrollBy(int dx, int dy);

	PageLayout getScroller();

	void setScroller(PageLayout scroller);

	void onDispose();
}
