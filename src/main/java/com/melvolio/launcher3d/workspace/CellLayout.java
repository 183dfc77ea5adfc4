/*
 * A WorkspaceScreen variant for an edit strip, with fixed cell sizes and paddings taken from the
 * edit dimensions in Dimens. layout centers the columns horizontally through startX and places
 * each AppIcon child by its info's cellX and cellY, counting rows down from the top. setGridSize
 * resets occupancy for a new grid size and resizes the height to fit the rows. drawItems paints a
 * nine-patch background and then the visible children.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.melvolio.launcher3d.Dimens;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.utils.DrawableCache;

public class CellLayout extends WorkspaceScreen
{
	/**
	 * Left offset that centers the grid; it stays 0 until layout runs with at least one child.
	 */
	float startX = 0;
	
	@Override
	public float getIconSize()
	{
		return Dimens.drawerCellWidth - Dimens.drawerLabelHeight;
	}
	
	@Override
	public float getMarginLeft()
	{
		return startX;
	}
	
	@Override
	public float getMarginRight()
	{
		return startX;
	}
	
	@Override
	public float getMarginTop()
	{
		return 0;
	}
	
	@Override
	public float getMarginBottom()
	{
		return 0;
	}
	
	@Override
	public float getCellWidth()
	{
		return Dimens.editCellWidth;
	}
	
	@Override
	public float getCellHeight()
	{
		return Dimens.editCellHeight;
	}
	
	@Override
	public float getPaddingLeft()
	{
		return Dimens.editPaddingLeft;
	}
	
	@Override
	public float getPaddingRight()
	{
		return Dimens.editPaddingRight;
	}
	
	@Override
	public float getPaddingTop()
	{
		return Dimens.editPaddingTop;
	}
	
	@Override
	public float getPaddingBottom()
	{
		return Dimens.editPaddingBottom;
	}
	
	@Override
	public float getContentHeight()
	{
		return getHeight();
	}
	
	@Override
	public float getCellOriginX()
	{
		return startX;
	}
	
	@Override
	public float getCellOriginY()
	{
		// Bottom of the grid; since setGridSize sets the height to rows times cellHeight, this
		// comes to 0 after that call.
		return getContentHeight() - getMarginTop() - getCellHeight() * getRowCount();
	}
	
	@Override
	public float getGapX()
	{
		// The step between cells equals the cell size, so cells touch with no extra space between
		// them.
		return getCellWidth();
	}
	
	@Override
	public float getGapY()
	{
		return getCellHeight();
	}
	
	@Override
	public float getIconWidth()
	{
		return getPaddingLeft();
	}
	
	@Override
	public float getIconHeight()
	{
		return getPaddingBottom();
	}
	
	public void setGridSize(int x, int y)
	{
		this.columns = x;
		this.rows = y;
		// The new arrays start with no cell occupied or reserved, and the item list is emptied;
		// child actors are not removed here.
		occupied = new boolean[this.columns][this.rows];
		reserved = new boolean[this.columns][this.rows];
		items.clear();
		this.setBounds(getX(), getY(), getWidth(), getCellHeight() * getRowCount());
		((WidgetGroup) getParent()).invalidate();
	}
	
	/**
	 * The bounds test reads the icon info's cellX and cellY; outside the grid nothing is added and
	 * false is returned, and negative spans are set to 1.
	 */
	public boolean placeIcon(AppIcon icon, int cellX, int cellY, boolean attachToGrid)
	{
		boolean ret = true;
		AppInfo info = icon.getInfo();
		if (info.cellX >= 0 && info.cellX <= columns - 1 && info.cellY >= 0 && info.cellY <= rows - 1)
		{
			if (info.spanX < 0) info.spanX = 1;
			if (info.spanY < 0) info.spanY = 1;
			addActor(icon);
			if (attachToGrid) attachIcon(icon);
		}
		else ret = false;
		return ret;
	}
	
	@Override
	public void layout()
	{
		int childrenCount = this.getChildren().size;
		if (childrenCount > 0)
		{
			// Example: a width of 500 with 4 columns of 100 gives startX = 50.
			startX = (this.getWidth() - getCellWidth() * getColumnCount()) / 2;
			float cellWidth = getCellWidth();
			float cellHeight = getCellHeight();
			float xOffset = startX;
			float yOffset = getMarginTop();
			for (int i = 0; i < childrenCount; i++)
			{
				Actor actor = this.getChildren().get(i);
				if (actor instanceof AppIcon)
				{
					AppIcon icon = (AppIcon) actor;
					AppInfo info = icon.getInfo();
					if (info != null)
					{
						int cellX = info.cellX;
						int cellY = info.cellY;
						// cells are counted from the top edge
						float y = getContentHeight() - yOffset - (cellY + 1) * cellHeight;
						// With a height of 200 and cellHeight 100, cellY 0 lands at y 100 and
						// cellY 1 at y 0, each then inset by the paddings.
						icon.setBounds(cellX * cellWidth + xOffset + getPaddingLeft(), y + getPaddingBottom(), cellWidth - getPaddingLeft() - getPaddingRight(), cellHeight - getPaddingTop() - getPaddingBottom());
					}
				}
			}
		}
	}
	
	@Override
	public void drawItems(Batch batch, float parentAlpha)
	{
		Drawable drawable = DrawableCache.getInstance().loadDrawable("screen_edit_item_bg.9.png");
		if (drawable != null) drawable.draw(batch, 0, 0, getWidth(), getHeight());
		for (int i = 0, n = getChildren().size; i < n; i++)
		{
			// Hidden children are skipped, such as an icon still waiting for its transition to
			// end.
			if (getChildren().get(i).isVisible()) getChildren().get(i).draw(batch, parentAlpha);
		}
	}
	
	public int getColumns()
	{
		return getColumnCount();
	}
}
