/*
 * Acts as a delete zone for drags. Entering tints the dragged view gray and this image red, and
 * ending a drag sets both back to white. A drop deletes the app through LauncherModel and removes
 * its icon when the info belongs to the desktop. acceptDrop filters out drawer items before they
 * reach onDrop. draw renders the drawable at a quarter of the image width, keeping its preferred
 * aspect ratio.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.melvolio.launcher3d.LauncherModel;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.drag.DropTarget;
import com.melvolio.launcher3d.drag.DropTarget.DragObject;

public class DeleteDropTarget extends Image implements DropTarget {
    /**
     * Set on drag enter and cleared on drag end and after every drop.
     */
    public boolean highlighted = false;

    public DeleteDropTarget(Drawable drawable) {
        super(drawable);
    }

    @Override
    public boolean acceptsDrop() {
        return true;
    }

    @Override
    public void onDrop(DragObject dragObject) {
        System.out.print("onDrop");
        handleDrop(dragObject);
    }

    /**
     * dragInfo is cast to AppIcon, and for a desktop item the parent is cast to
     * WorkspaceDragController, so both must hold or the cast throws. With a null dragView only the
     * highlight is cleared.
     */
    public void handleDrop(final DragObject dragObject) {
        if(dragObject.dragView != null) {
            // The tint is reset before the container check, so a drop that deletes nothing still
            // loses its gray.
            dragObject.dragView.getColor().set(Color.WHITE);
            final AppIcon icon = (AppIcon) dragObject.dragInfo;
            // Only CONTAINER_DESKTOP items are deleted. Any other drop just resets the highlight.
            if (icon.getInfo().container == AppInfo.CONTAINER_DESKTOP) {
                LauncherModel.deleteApp(icon.getInfo());
                icon.clear();
                icon.remove();
                ((WorkspaceDragController) getParent()).resetDragState();
            }
        }
        highlighted = false;
    }

    @Override
    public boolean remove() {
        return super.remove();
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        System.out.print("onDragEnter");
        dragObject.dragView.getColor().set(Color.GRAY);
        getColor().set(Color.RED);
        highlighted = true;
    }

    @Override
    public void onDragMove(DragObject dragObject) {
        System.out.print("onDragOver");
    }

    @Override
    public void onDragEnd(DragObject dragObject) {
        System.out.print("onDragExit");
        // Restores the zone's own tint as well as the dragged view's, undoing both changes made in
        // onDragEnter.
        getColor().set(Color.WHITE);
        dragObject.dragView.getColor().set(Color.WHITE);
        highlighted = false;
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        // Accepts when there is no drag view, or when the item did not come from the drawer
        // (CONTAINER_ALLAPP). dragInfo must be an AppIcon.
        return dragObject.dragView == null || ((AppIcon) dragObject.dragInfo).getInfo().container != AppInfo.CONTAINER_ALLAPP;
    }

    @Override
    public void fillDropBounds(Rectangle rectangle) {
        rectangle.set(getX(), getY(), getWidth(), getHeight());
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        float x = getX();
        float y = getY();
        float scaleX = getScaleX();
        float scaleY = getScaleY();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Example: preferred size 200x100 gives ratio 2; with image width 400 the icon is
            // drawn 100 wide and 50 high, and xOffset (400-100)/2 = 150 centres it horizontally.
            float ratio = getPrefWidth() / getPrefHeight();
            float width = getImageWidth() * .25f;
            float height = (width / ratio);
            float xOffset = (getImageWidth() - width) / 2;
            float yOffset = (getImageHeight()-height) / 2;
            // Vertically the icon is raised by (imageHeight - height) times scaleY, so at scale 1
            // its top edge meets the top of the image area.
            drawable.draw(batch, xOffset + (x + getImageX()), y + (getImageHeight() - height)*scaleY,
                    width * scaleX, height * scaleY);
        }
    }
}
