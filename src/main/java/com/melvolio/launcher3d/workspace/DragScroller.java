package com.melvolio.launcher3d.workspace;

/**
 * Marks a view that scrolls its pages while an item is dragged over its edges.
 */
public interface DragScroller {
}
