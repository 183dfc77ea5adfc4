/*
 * Lays out an AppIcon with the drawer cell and label metrics from Dimens, overriding the values
 * the base layout has just set; the label gap is added only to the label's offset.
 */
package com.melvolio.launcher3d.workspace;

import com.melvolio.launcher3d.Dimens;

public class DrawerAppIcon extends AppIcon
{
	@Override
	public void layout()
	{
		super.layout();
		if (info != null)
		{
			if (info.isWidget())
			{
				showBadge = false;
				fitIconToBounds();
			}
			else
			{
				showBadge = true;
				float cellWidth = Dimens.drawerCellWidth;
				float cellHeight = Dimens.drawerCellHeight;
				float iconWidth = Dimens.drawerCellWidth;
				float labelWidth = Dimens.drawerLabelWidth;
				float labelHeight = Dimens.drawerLabelHeight;
				drawWidth = iconWidth;
				drawHeight = iconWidth;
				offsetX = (cellWidth - drawWidth) / 2;
				offsetY = (cellHeight - drawHeight - labelHeight) / 2 + labelHeight;
				badgeWidth = labelWidth;
				badgeHeight = labelHeight;
				badgeOffsetX = -(labelWidth - iconWidth) / 2;
				// Example: with a cell 80x120 and a label 20 high, the spare space is 20, so the
				// icon sits at 30 and the label at 10 plus labelGap.
				badgeOffsetY = (cellHeight - drawHeight - labelHeight) / 2 + Dimens.labelGap;
			}
		}
	}
}
