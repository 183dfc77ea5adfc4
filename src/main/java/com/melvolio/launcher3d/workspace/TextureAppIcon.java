/*
 * Draws an AppIcon as one Texture stretched over its bounds, tinted by its color and the parent
 * alpha. bindInfo stores the info without calling the superclass version, and clear also drops the
 * texture so later draws skip it.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.melvolio.launcher3d.bean.AppInfo;

public class TextureAppIcon extends AppIcon {
    Texture texture;

    public TextureAppIcon(Texture texture) {
        this.texture = texture;
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        return super.hit(x, y, touchable);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        Color color = getColor();
        // Alpha is multiplied by parentAlpha so the icon fades with its parent group.
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        if (texture != null) {
            // Scale and rotation are not applied.
            batch.draw(texture, getX(), getY(), getWidth(), getHeight());
        }
    }

    @Override
    public void bindInfo(AppInfo info) {
        this.info = info;
    }

    @Override
    public void clear() {
        super.clear();
        // Cleared after super.clear(), so draw then stops rendering because the texture is null.
        texture = null;
    }
}
