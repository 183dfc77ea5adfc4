package com.melvolio.launcher3d.drag;

import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Where a drag starts. Told once the drag is released.
 */
public interface DragSource {
    /**
     * @param target the drop target under the finger at release, or null
     * @param overTarget whether a drop target was under the finger
     * @param accepted whether the target accepted the drop; when false the source takes the item
     *                 back
     */
    void onDragOver(Actor target, DropTarget.DragObject dragObject, boolean overTarget, boolean accepted);
}
