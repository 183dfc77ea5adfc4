/*
 * A scene2d widget that draws a text drawable stretched over its bounds, tinted by its actor
 * colour and faded by the parent alpha.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.melvolio.launcher3d.utils.DrawableCache;

/**
 * Shows a text in white over its bounds. The text drawable comes from DrawableCache and is made
 * at draw time, again whenever the text or the size has changed.
 */
public class GLWidgetTextview extends Widget {
    String text;
    Drawable textDrawable;
    /**
     * The size the drawable was made for; when the widget's size differs, draw makes a new one.
     */
    float drawableWidth, drawableHeight;

    public void setText(String text) {
        this.text = text;
        // Clearing the drawable makes the next draw rebuild it with the new text.
        textDrawable = null;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Lays the widget out first, so the size compared below is current.
        validate();
        if (textDrawable == null || drawableWidth != getWidth() || drawableHeight != getHeight()) {
            drawableWidth = getWidth();
            drawableHeight = getHeight();
            textDrawable = DrawableCache.getInstance().createTextDrawable(text, drawableWidth, drawableHeight, android.graphics.Color.WHITE);
        }
        // Checked again because the drawable made above can be null; then nothing is drawn, and
        // the next draw tries again since textDrawable stays null.
        if (textDrawable != null) {
            Color color = getColor();
            batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
            textDrawable.draw(batch, getX(), getY(), getWidth(), getHeight());
        }
    }
}
