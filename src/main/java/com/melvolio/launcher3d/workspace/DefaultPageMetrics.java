/*
 * Supplies a WorkspaceScreen's grid metrics from static LayoutConfig values: every override
 * returns one LayoutConfig field, or the sum of two for the page height and cell origin, and none
 * reads the page's own size.
 */
package com.melvolio.launcher3d.workspace;

import com.melvolio.launcher3d.LayoutConfig;

public class DefaultPageMetrics extends WorkspaceScreen {
    public DefaultPageMetrics(int rows, int columns) {
        // Rows come before columns; AppDrawerPage passes landscapeCellCountY, then
        // landscapeCellCountX.
        super(rows, columns);
    }

    @Override
    public float getPageHeight() {
        return LayoutConfig.landscapeContentWidth - LayoutConfig.landscapeGap;
    }

    @Override
    public float getCellWidth() {
        return LayoutConfig.landscapePaddingLeft;
    }

    @Override
    public float getCellHeight() {
        return LayoutConfig.landscapePaddingRight;
    }

    @Override
    public float getCellOriginX() {
        // The origin includes the screen inset, so cells start inside the inset area rather than
        // at the page edge.
        return LayoutConfig.landscapePaddingTop + LayoutConfig.insetTop;
    }

    @Override
    public float getCellOriginY() {
        // As with X, the bottom inset is added to the padding.
        return LayoutConfig.landscapePaddingBottom + LayoutConfig.insetBottom;
    }

    @Override
    public float getGapX() {
        return LayoutConfig.landscapeCellWidth;
    }

    @Override
    public float getGapY() {
        return LayoutConfig.landscapeCellHeight;
    }

    @Override
    public float getIconWidth() {
        return LayoutConfig.landscapeMarginLeft;
    }

    @Override
    public float getIconHeight() {
        return LayoutConfig.landscapeMarginRight;
    }

    @Override
    public float getLabelHeight() {
        return LayoutConfig.landscapeMarginTop;
    }

    @Override
    public float getLabelGap() {
        return LayoutConfig.landscapeMarginBottom;
    }
}
