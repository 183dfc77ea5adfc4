/*
 * Copies LayoutConfig's portrait, landscape and margin values into named fields for three uses:
 * workspace cells with their labels, drawer cells, and edit-mode cells with their padding.
 */
package com.melvolio.launcher3d;

/**
 * Icon, label and cell sizes, filled from LayoutConfig each time the layout is computed. An icon is
 * a square of side cellWidth with its label below it; the label is wider than the icon and centred
 * under it.
 */
public class Dimens {
	public static float cellWidth, cellHeight, labelWidth, labelHeight, labelGap;
	public static float drawerCellWidth, drawerCellHeight, drawerLabelWidth, drawerLabelHeight;
	public static float editCellWidth, editCellHeight, editPaddingLeft, editPaddingRight, editPaddingTop, editPaddingBottom;

	/**
	 * Must run after LayoutConfig holds its values; until then every field here reads 0, the
	 * default for a static float.
	 */
	static void update() {
		cellWidth = LayoutConfig.portraitContentWidth;
		cellHeight = LayoutConfig.portraitContentHeight;
		labelWidth = LayoutConfig.portraitWidgetWidth;
		labelHeight = LayoutConfig.portraitGap;
		labelGap = LayoutConfig.portraitGapSmall;

		drawerCellWidth = LayoutConfig.landscapeContentWidth;
		drawerLabelWidth = LayoutConfig.landscapeWidgetWidth;
		drawerLabelHeight = LayoutConfig.landscapeGap;
		// The only derived size: a square icon of drawerCellWidth, then the label, then the
		// workspace labelGap, so labelGap must be set above first; width 100, label 30 and gap 8
		// give 138.
		drawerCellHeight = drawerCellWidth + drawerLabelHeight + labelGap;

		editCellWidth = LayoutConfig.landscapeCellWidth;
		editCellHeight = LayoutConfig.landscapeCellHeight;
		editPaddingLeft = LayoutConfig.landscapeMarginLeft;
		editPaddingRight = LayoutConfig.landscapeMarginRight;
		editPaddingTop = LayoutConfig.landscapeMarginTop;
		editPaddingBottom = LayoutConfig.landscapeMarginBottom;
	}
}
