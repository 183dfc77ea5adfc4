/*
 * Holds global, mutable layout settings as static fields: grid counts, feature switches, system
 * bar insets, and the pixel sizes that computeLayout derives for portrait and landscape. Both sets
 * are computed in one call from the same screen width and height. Dimens.update is then called
 * once every field is set.
 */
package com.melvolio.launcher3d;

public class LayoutConfig {
	public static boolean isTablet = false;

	/**
	 * Cell counts are divisors in computeLayout; a zero count makes the cell sizes float
	 * infinities rather than throwing. Change them before calling computeLayout.
	 */
	public static int portraitCellCountY = 6;
	public static int portraitCellCountX = 4;
	public static int landscapeCellCountY = 5;
	public static int landscapeCellCountX = 4;
	public static int hotseatCount = 3;

	public static boolean isCompact = false;

	public static boolean isHighDensity = false;
	/**
	 * If true the GL view gets an alpha channel and a translucent surface drawn on top
	 */
	public static boolean useGlSurface = false;

	/**
	 * Read by computeLayout and subtracted only from cell heights, never from widths.
	 */
	public static float insetTop = 0;
	public static float insetBottom = 0;
	/**
	 * Overwritten by each computeLayout call with its arguments.
	 */
	public static float screenWidth = 0;
	public static float screenHeight = 0;

	public static float portraitPaddingTop = 0;
	public static float portraitPaddingLeft = 0;
	public static float portraitPaddingRight = 0;
	public static float portraitPaddingBottom = 0;

	public static float portraitMarginTop = 0;
	public static float portraitMarginLeft = 0;
	public static float portraitMarginRight = 0;
	public static float portraitMarginBottom = 0;

	public static float portraitCellWidth = 0;
	public static float portraitCellHeight = 0;
	public static float portraitContentWidth = 0;
	public static float portraitContentHeight = 0;

	public static float portraitGapSmall = 0;
	public static float portraitWidgetWidth = 0;
	public static float portraitGap = 0;

	public static float landscapePaddingTop = 0;
	public static float landscapePaddingLeft = 0;
	public static float landscapePaddingRight = 0;
	public static float landscapePaddingBottom = 0;

	public static float landscapeMarginTop = 0;
	public static float landscapeMarginLeft = 0;
	public static float landscapeMarginRight = 0;
	public static float landscapeMarginBottom = 0;

	public static float landscapeCellWidth = 0;
	public static float landscapeCellHeight = 0;
	public static float landscapeContentWidth = 0;
	public static float landscapeContentHeight = 0;

	public static float landscapeGapSmall = 0;
	public static float landscapeWidgetWidth = 0;
	public static float landscapeGap = 0;
	
	/**
	 * insetTop, insetBottom (the status and navigation bars) and the cell counts must be set before this call. Paddings and
	 * margins, even the vertical ones, scale with screenWidth. Example: 1080x1920 with no bars
	 * gives padding 21.6, cell 259.2x312.8, margin 41.04, content 177.12x230.72, widget width
	 * 230.256, gap 53.136 and small gap 10.6272.
	 */
	public static void computeLayout(float screenWidth, float screenHeight) {
		LayoutConfig.screenWidth = screenWidth;
		LayoutConfig.screenHeight = screenHeight;
		//----------------------------------------------------------------------
		// Portrait mode
		//----------------------------------------------------------------------
		portraitPaddingTop = screenWidth * 0.02f;
		portraitPaddingLeft = screenWidth * 0.02f;
		portraitPaddingRight = screenWidth * 0.02f;
		portraitPaddingBottom = screenWidth * 0.02f;
		// cell size
		portraitCellWidth = (screenWidth - portraitPaddingLeft - portraitPaddingRight) / portraitCellCountX;
		portraitCellHeight = (screenHeight - portraitPaddingTop - portraitPaddingBottom - insetTop - insetBottom) / portraitCellCountY;
		// margin
		portraitMarginTop = screenWidth * 0.038f;
		portraitMarginLeft = screenWidth * 0.038f;
		portraitMarginRight = screenWidth * 0.038f;
		portraitMarginBottom = screenWidth * 0.038f;
		// content size
		portraitContentWidth = portraitCellWidth - portraitMarginLeft - portraitMarginRight;
		portraitContentHeight = portraitCellHeight - portraitMarginTop - portraitMarginBottom;
		// Widget width is 1.3 times the content width, which is the content width plus one gap.
		// The small gap is a fifth of the gap, so 6% of the content width.
		portraitWidgetWidth = portraitContentWidth + portraitContentWidth * 0.3f;
		portraitGap = portraitContentWidth * 0.3f;
		portraitGapSmall = portraitGap * 0.2f;

		//----------------------------------------------------------------------
		// Landscape mode
		//----------------------------------------------------------------------
		landscapePaddingTop = screenWidth * 0.02f;
		landscapePaddingLeft = screenWidth * 0.02f;
		landscapePaddingRight = screenWidth * 0.02f;
		landscapePaddingBottom = screenWidth * 0.15f;
		// cell size
		landscapeCellWidth = (screenWidth - landscapePaddingLeft - landscapePaddingRight) / landscapeCellCountX;
		landscapeCellHeight = (screenHeight - landscapePaddingTop - landscapePaddingBottom - insetTop - insetBottom) / landscapeCellCountY;
		// margin
		landscapeMarginTop = screenWidth * 0.038f;
		landscapeMarginLeft = screenWidth * 0.038f;
		landscapeMarginRight = screenWidth * 0.038f;
		landscapeMarginBottom = screenWidth * 0.038f;
		// content size
		landscapeContentWidth = landscapeCellWidth - landscapeMarginLeft - landscapeMarginRight;
		landscapeContentHeight = landscapeCellHeight - landscapeMarginTop - landscapeMarginBottom;
		landscapeWidgetWidth = landscapeContentWidth + landscapeContentWidth * 0.3f;
		landscapeGap = landscapeContentWidth * 0.3f;
		landscapeGapSmall = landscapeGap * 0.2f;
		// Dimens.update runs last, after every portrait and landscape field is set.
		Dimens.update();
	}
}
