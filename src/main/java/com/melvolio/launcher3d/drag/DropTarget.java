/*
 * Defines the calls a drop target gets during a drag: it is found through acceptsDrop and
 * fillDropBounds, hears onDragEnter, onDragMove and onDragEnd while the finger passes over it, and
 * on release gets acceptDrop followed by onDrop when that returns true. DragObject carries the
 * drag's shared state into every call.
 */
package com.melvolio.launcher3d.drag;

import com.badlogic.gdx.math.Rectangle;
import com.melvolio.launcher3d.workspace.AppIcon;

/**
 * An actor that can take a dragged item. DragController picks the target whose drop bounds hold
 * the finger.
 */
public interface DropTarget {

    /**
     * The drag in progress. x and y are the finger in screen coordinates (y down); screenX and
     * screenY hold the same point. xOffset/yOffset (and offsetX/offsetY) are the finger's offset
     * from the drag view's top-left corner, so y - yOffset is the top edge of the drag view.
     */
    class DragObject {
        /**
         * The texture copy that follows the finger, not the dragged icon itself.
         */
        public AppIcon dragView;
        /** The dragged AppIcon. */
        public Object dragInfo;
        public DragSource dragSource;
        public float x, y;
        public float xOffset, yOffset;
        public float screenX, screenY;
        public float offsetX, offsetY;
    }

    /** False keeps the target out of the search for the target under the finger. */
    boolean acceptsDrop();

    void onDrop(DragObject dragObject);

    void onDragEnter(DragObject dragObject);

    void onDragMove(DragObject dragObject);

    /** The finger left this target without dropping. */
    void onDragEnd(DragObject dragObject);

    /** Asked on release, before onDrop. */
    boolean acceptDrop(DragObject dragObject);

    /** The area, in the drag's coordinates (y up), where this target takes drops. */
    void fillDropBounds(Rectangle r);
}
