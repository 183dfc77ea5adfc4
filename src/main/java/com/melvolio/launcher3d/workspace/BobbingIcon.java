/*
 * A plain object, not a scene2d actor, that draws one drawable fitted into a rectangle while it
 * sways from side to side; AppDrawerPage2 hands it to the item transition as the flying copy of an
 * icon. setBounds stores the rectangle and refits the image, setPosition moves it without
 * refitting, and each drawBobbing call advances the sway.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvolio.launcher3d.bean.AppInfo;

public class BobbingIcon
{
	AppInfo info;
	protected float boundsX;
	protected float boundsY;
	protected float boundsWidth;
	protected float boundsHeight;
	float drawWidth = 0;
	float drawHeight = 0;
	float drawX = 0;
	float drawY = 0;
	TextureRegionDrawable drawable;
	float bobPhase = 0;
	
	public BobbingIcon(TextureRegionDrawable drawable)
	{
		this.drawable = drawable;
	}
	
	public float getDrawableWidth()
	{
		return drawable != null ? drawable.getMinWidth() : 0;
	}
	
	public float getDrawableHeight()
	{
		return drawable != null ? drawable.getMinHeight() : 0;
	}
	
	public void setBounds(float x, float y, float width, float height)
	{
		boundsX = x;
		boundsY = y;
		this.boundsWidth = width;
		this.boundsHeight = height;
		fitDrawable();
	}
	
	public void fitDrawable()
	{
		float prefWidth = getDrawableWidth();
		float prefHeight = getDrawableHeight();
		float containerWidth = getBoundsWidthValue();
		float containerHeight = getBoundsHeightValue();
		// Fits the image like AppIcon.fitIconToBounds but with no padding; drawX and drawY are
		// offsets inside the bounds.
		float scale = Math.min(containerWidth / prefWidth, containerHeight / prefHeight);
		drawWidth = prefWidth * scale;
		drawHeight = prefHeight * scale;
		drawX = (containerWidth - drawWidth) / 2;
		drawY = (containerHeight - drawHeight) / 2;
	}
	
	public void drawBobbing(Batch batch, float parentAlpha)
	{
		// The phase grows by 0.1 per call, so the sway speed depends on the frame rate; one full
		// cycle takes about 63 calls.
		bobPhase += 0.1f;
		float swayOffset = 20 * MathUtils.sin(bobPhase);
		final float x = getBoundsX();
		final float y = getBoundsY();
		if (drawable != null)
		{
			// Drawn at a fixed scale of 1, shifted and rotated by the same sway value.
			drawable.draw(batch, x + swayOffset + drawX, y + drawY, drawWidth / 2, drawHeight / 2, drawWidth, drawHeight, 1, 1, swayOffset);
		}
	}
	
	public float getBoundsX()
	{
		return boundsX;
	}
	
	public float getBoundsY()
	{
		return boundsY;
	}
	
	/**
	 * Once released, drawBobbing draws nothing.
	 */
	public void release()
	{
		drawable = null;
		info = null;
	}
	
	public float getBoundsWidthValue()
	{
		return boundsWidth;
	}
	
	public float getBoundsHeightValue()
	{
		return boundsHeight;
	}
	
	public void setPosition(float x, float y)
	{
		this.boundsX = x;
		this.boundsY = y;
	}
}
