/*
 * A drop target that, when an app icon is dropped on it, starts Android's package-delete activity
 * for that app and then ends the drag without removing the icon. The intent is posted to the
 * launcher's UI thread, while the drag ends at once on the calling thread.
 */
package com.melvolio.launcher3d.workspace;

import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.drag.DropTarget.DragObject;

/**
 * Drop target beside DeleteDropTarget that asks Android to uninstall the dropped app's package.
 * The icon stays until the package is really removed, so the source takes it back.
 */
public class UninstallIcon extends DeleteDropTarget {

    public UninstallIcon(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void onDrop(DragObject dragObject) {
        // The drag info must be an AppIcon, and its package name is read here, before the Runnable
        // runs.
        final String packageName = ((AppIcon) dragObject.dragInfo).getInfo().packageName;
        // Activities are started on the Android UI thread.
        Launcher.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Launcher.getInstance().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
            }
        });
        onDragEnd(dragObject);
        dragObject.dragSource.onDragOver(this, dragObject, true, false);
    }
}
