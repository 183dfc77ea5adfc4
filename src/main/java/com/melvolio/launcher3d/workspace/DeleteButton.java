/*
 * An Image actor showing the given drawable; it adds nothing to Image, so a tap does nothing
 * unless a listener is added.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Image button shown in overview that deletes the current page.
 */
public class DeleteButton extends Image {
    public DeleteButton(Drawable drawable) {
        super(drawable);
    }
}
