/*
 * Draws page markers with its own ShapeRenderer in the camera's projection, inside the area set by
 * setArea. Normally it draws a centered row of short bars, the selected page white and the others
 * gray; in compact mode it draws one white bar, 1/count of the width, at the selected slot.
 * Nothing is drawn for fewer than two pages, and dispose frees the renderer.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class PageIndicator
{
	int count = 0;
	int selected = 0;
	public boolean compact = false;
	float width = 0;
	float height = 0;
	float x = 0;
	float y = 0;
	ShapeRenderer shapes = new ShapeRenderer();
	
	public PageIndicator()
	{
		shapes.setColor(Color.WHITE);
	}
	
	public void setPages(int count, int selected)
	{
		this.count = count;
		this.selected = selected;
	}
	
	public void draw(Batch batch, Camera camera, float parentAlpha)
	{
		if (count > 1)
		{
			shapes.setProjectionMatrix(camera.combined);
			shapes.begin(ShapeRenderer.ShapeType.Filled);
			{
				// Each bar is 3% of the area width and a tenth of that high; a width of 1000 gives
				// bars of 30x3.
				float w = this.getWidth() * 0.03f;
				float h = w * 0.1f;
				
				if (compact)
				{
					float width = this.getWidth() / count;
					shapes.setColor(Color.WHITE);
					float y = (this.getHeight() - h) / 2 + this.getY();
					shapes.rect(selected * width, y, width, h);
				}
				else
				{
					float gap = h * 2;
					// Example: 5 pages with bars 30 wide and gaps of 6 give a row of 150 + 24 =
					// 174, starting at x = 413.
					float rowWidth = count * w + (count - 1) * gap;
					float x = (this.getWidth() - rowWidth) / 2;
					// The row sits 4 above the vertical center of the area.
					float y = 4 + (this.getHeight() - h) / 2 + this.getY();
					for (int i = 0; i < count; i++)
					{
						if (i == selected)
						{
							shapes.setColor(Color.WHITE);
						}
						else
						{
							shapes.setColor(Color.GRAY);
						}
						shapes.rect(x, y, w, h);
						x += gap + w;
					}
				}
			}
			shapes.end();
		}
	}
	
	public void dispose()
	{
		shapes.dispose();
	}
	
	public void setArea(float x, float y, float width, float height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public float getWidth()
	{
		
		return width;
	}
	
	public float getHeight()
	{
		return height;
	}
	
	public float getY()
	{
		return y;
	}
}
