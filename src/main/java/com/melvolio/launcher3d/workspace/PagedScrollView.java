/*
 * Extends ScrollPane with two modes. On its own it scrolls like a ScrollPane and, with paging on,
 * its touchUp listener snaps to a page. With passThrough, its own flick, scroll bar and focus
 * handling are off and the owner drives it by calling touchDown, pan, fling and touchUp, which
 * reuse the pane's gesture listener and the same snap. getScrollPosition and setScrollPosition
 * read and write one axis, measuring vertical scroll up from the bottom.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

/**
 * A ScrollPane that can snap to pages of its own width on release, and that can leave the
 * touches to its owner, which then forwards the gestures it wants scrolled (touchDown, pan,
 * fling, touchUp).
 */
public class PagedScrollView extends ScrollPane {
    /** The axis that getScrollPosition and setScrollPosition refer to. */
    final boolean vertical;
    /**
     * Off by default, so snapToPage does nothing until setPagingEnabled(true).
     */
    boolean pagingEnabled = false;
    /**
     * Set only through setPassThrough, which also switches the pane's own touch handling to match.
     */
    boolean passThrough = false;
    /** ScrollPane's own gesture listener, which does the scrolling for forwarded gestures too. */
    ActorGestureListener flickListener;

    public PagedScrollView(Actor widget) {
        this(false, widget);
    }

    public PagedScrollView(boolean vertical, Actor widget) {
        super(widget);
        this.vertical = vertical;
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Asks for the touchUp only when the pane takes its touches itself.
                return pagingEnabled && !passThrough;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Reached only when touchDown returned true, so never in pass-through mode, where
                // the owner calls touchUp itself.
                snapToPage();
            }
        });
    }

    @Override
    protected ActorGestureListener getFlickScrollListener() {
        // Called from ScrollPane's constructor, before this class's field initializers run.
        flickListener = super.getFlickScrollListener();
        // Since this is set during super(widget), flickListener must keep having no initializer:
        // one would run after the constructor call and overwrite it.
        return flickListener;
    }

    /** Which axes scroll, vertical first as in the constructor. */
    public void setScrollingAxes(boolean vertical, boolean horizontal) {
        // ScrollPane takes the disabled flags x first, then y, so setScrollingAxes(true, false)
        // scrolls vertically only.
        setScrollingDisabled(!horizontal, !vertical);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * When true the pane handles no touches itself (no flick scrolling, no scroll bar touches,
     * no cancelling of other listeners' touch focus); its owner forwards the gestures.
     */
    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
        // Each of the pane's own touch features is turned off while passing through and back on
        // when passThrough is cleared.
        setFlickScroll(!passThrough);
        setScrollBarTouch(!passThrough);
        setCancelTouchFocus(!passThrough);
    }

    /** A new touch stops a running fling. */
    public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // A fling of zero time and zero velocity stops any fling in progress.
        fling(0, 0, 0);
    }

    public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
        flickListener.pan(event, x, y, deltaX, deltaY);
    }

    public void fling(InputEvent event, float velocityX, float velocityY, int button) {
        flickListener.fling(event, velocityX, velocityY, button);
    }

    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        snapToPage();
    }

    /**
     * With paging on, settles on the nearest page of the pane's width, or on the next page in the
     * direction of a fling that has just started.
     */
    void snapToPage() {
        if (!pagingEnabled) return;
        // The scroll measured in pages: scrollX 1620 in a 1080-wide pane is 1.5.
        float page = getScrollX() / getWidth();
        // Without a fling the nearest page wins, and 1.5 rounds up to page 2.
        int index = Math.round(page);
        // The velocity only counts while a fling runs; a fling with no horizontal speed keeps the
        // rounded page.
        if (isFlinging() && getVelocityX() != 0) {
            // A positive velocity moves the content right, towards the earlier pages.
            index = (int) (getVelocityX() > 0 ? Math.floor(page) : Math.ceil(page));
        }
        // The fling is stopped before the jump, or it would keep moving the scroll after
        // setScrollX.
        fling(0, 0, 0);
        // Only the horizontal axis is snapped; vertical scroll stays where it is.
        setScrollX(index * getWidth());
    }

    /**
     * Along the scrolling axis, the distance to add to a point in the pane's coordinates to get
     * the point in the content's coordinates.
     */
    public float getScrollPosition() {
        // For vertical panes, maxY minus scrollY turns ScrollPane's top-down scroll into a
        // bottom-up one matching scene2d's y-up coordinates: scrolled fully to the top gives
        // getMaxY().
        return vertical ? getMaxY() - getScrollY() : getScrollX();
    }

    public void setScrollPosition(float position) {
        if (vertical) {
            // The inverse of getScrollPosition, so writing back what it returned leaves the pane
            // in place.
            setScrollY(getMaxY() - position);
        } else {
            setScrollX(position);
        }
    }

    /** True when content above the visible part is hidden. */
    public boolean canScrollUp() {
        return !isTopEdge();
    }

    /** True when content below the visible part is hidden. */
    public boolean canScrollDown() {
        return !isBottomEdge();
    }
}
