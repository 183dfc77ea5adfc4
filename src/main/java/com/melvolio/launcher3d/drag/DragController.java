/*
 * Coordinates a drag between a copy of the dragged icon, the registered drop targets, the drag
 * source and two kinds of listener. startDrag builds a DragObject around a texture copy of the
 * icon and announces it; each onPan moves that copy and keeps lastDropTarget current, sending
 * leave and enter as the target changes; onTouchUp ends the drag, delivers the drop if the target
 * accepts it and reports the outcome to the source. dragObject and lastDropTarget are shared
 * between these calls, so onPan and onTouchUp need an earlier startDrag.
 */
package com.melvolio.launcher3d.drag;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.Callback;
import com.melvolio.launcher3d.workspace.DragScroller;
import com.melvolio.launcher3d.workspace.TextureAppIcon;

import java.util.ArrayList;

/**
 * Runs one drag at a time. The view whose gesture listener started the drag feeds it pans and the
 * release in its own coordinates (y up); the drag view follows the finger, the drop target under
 * it is told about enter, move and leave, and on release gets the drop.
 */
public class DragController {

    public interface DragListener {
        void onDragStart(DragSource dragSource, Object dragInfo, int dragAction);

        void onDragEnd();
    }

    /**
     * Set by startDrag and cleared at the start of onTouchUp; read only through isDragging.
     */
    private boolean dragging = false;
    private DropTarget.DragObject dragObject;
    /**
     * The target that last got onDragEnter, so a change of target can be reported to the old one;
     * null between drags and while no target is under the finger.
     */
    private DropTarget lastDropTarget;
    /**
     * Reused for every target's bounds in findDropTarget, so no Rectangle is created per move.
     */
    private final Rectangle dropBounds = new Rectangle();
    private final ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
    private final ArrayList<DragListener> dragListeners = new ArrayList<DragListener>();
    private final ArrayList<Callback> listeners = new ArrayList<Callback>();

    public DragController(Launcher launcher) {
    }

    public void startDrag(AppIcon icon, DragSource source, Object dragInfo, float x, float y) {
        startDrag(icon, source, dragInfo, 0, x, y);
    }

    /**
     * The drag view is one texture, the icon's own, centred on the finger. The listeners added
     * with addListener get it to show.
     */
    public void startDrag(AppIcon icon, DragSource source, Object dragInfo, int dragAction, float x, float y) {
        // With no drawable the copy has no texture; otherwise it is built on the texture behind
        // the icon drawable's region.
        TextureAppIcon dragView = new TextureAppIcon(icon.getIconDrawable() == null ? null : icon.getIconDrawable().getRegion().getTexture());
        dragView.bindInfo(icon.getInfo());
        dragView.setSize(icon.getWidth(), icon.getHeight());

        dragObject = new DropTarget.DragObject();
        dragObject.dragView = dragView;
        // dragInfo holds the icon itself, not the dragInfo argument, which only reaches the
        // DragListeners.
        dragObject.dragInfo = icon;
        dragObject.dragSource = source;
        // Both offset pairs hold half the size, centring the view on the finger; with a 96 by 96
        // icon the finger sits 48 in from the top-left corner.
        dragObject.xOffset = dragObject.offsetX = dragView.getWidth() / 2;
        dragObject.yOffset = dragObject.offsetY = dragView.getHeight() / 2;
        // Cleared so the first onPan below sends onDragEnter to whatever target lies under the
        // start point.
        lastDropTarget = null;
        dragging = true;

        // The lists are copied before iterating so a listener can add or remove listeners during
        // its call without a ConcurrentModificationException.
        for (DragListener listener : new ArrayList<DragListener>(dragListeners))
            listener.onDragStart(source, dragInfo, dragAction);
        for (Callback listener : new ArrayList<Callback>(listeners))
            listener.onEvent(dragView);

        // Places the drag view at the start point and runs the target search once, before any real
        // pan arrives.
        onPan(null, x, y, 0, 0);
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Only the finger position is used; the deltas are not needed.
     */
    public void onPan(InputEvent event, float x, float y, float deltaX, float deltaY) {
        moveDragView(x, y);

        DropTarget target = findDropTarget(x, y);
        // Targets are compared by identity; a move that stays on the same target only gets
        // onDragMove.
        if (target != lastDropTarget) {
            // On a change the old target hears onDragEnd before the new one hears onDragEnter, and
            // the new one then also gets onDragMove in this same call.
            if (lastDropTarget != null)
                lastDropTarget.onDragEnd(dragObject);
            if (target != null)
                target.onDragEnter(dragObject);
            lastDropTarget = target;
        }
        if (target != null)
            target.onDragMove(dragObject);
    }

    public void onTouchUp(InputEvent event, float x, float y, int pointer, int button) {
        // Cleared first, so isDragging already returns false during the drop and listener calls
        // below.
        dragging = false;
        moveDragView(x, y);

        DropTarget target = findDropTarget(x, y);
        // A target still under the finger is not sent onDragEnd; it gets acceptDrop and maybe
        // onDrop instead. A target first found at release gets no onDragEnter.
        if (lastDropTarget != null && lastDropTarget != target)
            lastDropTarget.onDragEnd(dragObject);
        lastDropTarget = null;

        boolean accepted = false;
        if (target != null && target.acceptDrop(dragObject)) {
            target.onDrop(dragObject);
            accepted = true;
        }
        // The cast throws unless the target found is an Actor; a null target passes through it.
        // The source learns whether a target was under the finger and whether it took the drop.
        dragObject.dragSource.onDragOver((Actor) target, dragObject, target != null, accepted);

        // Only DragListeners hear the end; the Callback listeners were told only at the start.
        for (DragListener listener : new ArrayList<DragListener>(dragListeners))
            listener.onDragEnd();
    }

    private void moveDragView(float x, float y) {
        AppIcon dragView = dragObject.dragView;
        dragObject.x = dragObject.screenX = x;
        // The incoming y is y up and is stored flipped against the screen height, giving screen
        // coordinates; on a 1920-pixel screen a finger at y 1800 is stored as 120.
        dragObject.y = dragObject.screenY = Gdx.graphics.getHeight() - y;
        // The view itself is placed in y-up coordinates, its top yOffset above the finger: with a
        // 96-high view and yOffset 48, finger y 500 puts its bottom at 452 and its top at 548.
        dragView.setPosition(x - dragObject.xOffset, y - dragView.getHeight() + dragObject.yOffset);
    }

    /**
     * Targets added later lie on top (the delete strip over the workspace), so they are asked
     * first.
     */
    private DropTarget findDropTarget(float x, float y) {
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = dropTargets.get(i);
            // A target that refuses drops is skipped, so a target beneath it can still be found.
            if (!target.acceptsDrop())
                continue;
            target.fillDropBounds(dropBounds);
            // x and y here are still the y-up values fillDropBounds works in; the first hit wins.
            if (dropBounds.contains(x, y))
                return target;
        }
        return null;
    }

    /**
     * Duplicates are not checked: a target added twice is tested twice and needs two removes,
     * since remove drops one occurrence.
     */
    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public void removeDropTarget(DropTarget target) {
        dropTargets.remove(target);
    }

    /**
     * The scroller pages itself while the drag moves over its edges (WorkspaceDragController's
     * screen switch), so nothing more is kept here.
     */
    public void addDragScroller(DragScroller scroller) {
    }

    public void addDragListener(DragListener listener) {
        dragListeners.add(listener);
    }

    public void addListener(Callback listener) {
        listeners.add(listener);
    }

    public void removeListener(Callback listener) {
        listeners.remove(listener);
    }
}
