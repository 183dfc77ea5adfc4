/*
 * Keeps one page's icons in a column-by-row occupancy grid and maps cells to page coordinates,
 * with rows counted from the top and y growing upward. A drop goes through findNearestCell, then
 * planReorder, which works out where each covered icon moves, then findDropArea, which previews
 * those moves in temporary cells, commits and saves them, or only checks. The grid, the items list
 * and the full flag are shared state that placing, dragging, removing and committing all update.
 * An icon takes cells only once it is both a child and in items. refreshPage renders the children
 * into an off-screen texture.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.melvolio.launcher3d.LauncherModel;
import com.melvolio.launcher3d.LayoutConfig;
import com.melvolio.launcher3d.bean.AppInfo;

import java.util.ArrayList;

/**
 * One grid page of the desktop. occupied and reserved are indexed [column][row], and cells are
 * counted from the top-left. What each metric getter holds is fixed by DefaultPageMetrics: the
 * cell origin is the grid's bottom-left corner, the gap is the distance from one cell to the next,
 * and the icon width and height are the icon's inset inside its cell.
 */
public class WorkspaceScreen extends WidgetGroup {
	public int screenIndex = 0;
	public int pageIndex = 0;
	public boolean isHomeScreen = false;
	/**
	 * Cached after every grid change: true when not even one free cell is left.
	 */
	public boolean full = false;
	protected int columns;
	protected int rows;
	/**
	 * Indexed [column][row]; true for cells taken by icons counted in the grid.
	 */
	protected boolean[][] occupied;
	protected boolean[][] reserved;
	/**
	 * Icons counted in the grid, a subset of the children: an icon can be a child without being
	 * listed here.
	 */
	protected ArrayList<AppIcon> items = new ArrayList<AppIcon>();

	/**
	 * Made on the first refreshPage and made again when the page size changes; pageTexture views
	 * its colour buffer.
	 */
	FrameBuffer frameBuffer;
	TextureRegion pageTexture;
	SpriteBatch pageBatch;

	public WorkspaceScreen() {
		this(LayoutConfig.portraitCellCountY, LayoutConfig.portraitCellCountX);
	}

	public WorkspaceScreen(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		// grid.length is therefore the column count and grid[0].length the row count, and isFree
		// and fill rely on that.
		occupied = new boolean[columns][rows];
		reserved = new boolean[columns][rows];
	}

	/**
	 * The smaller gap less an inset on each side, so a square icon fits in both directions.
	 */
	public float getIconSize() { return Math.min(getGapX(), getGapY()) - 2 * getIconWidth(); }
	public float getMarginLeft() { return LayoutConfig.portraitMarginLeft; }
	public float getMarginRight() { return LayoutConfig.portraitMarginRight; }
	public float getMarginTop() { return LayoutConfig.portraitMarginTop; }
	public float getMarginBottom() { return LayoutConfig.portraitMarginBottom; }
	public float getPaddingLeft() { return LayoutConfig.portraitPaddingLeft; }
	public float getPaddingRight() { return LayoutConfig.portraitPaddingRight; }
	public float getPaddingTop() { return LayoutConfig.portraitPaddingTop; }
	public float getPaddingBottom() { return LayoutConfig.portraitPaddingBottom; }
	public float getCellWidth() { return LayoutConfig.portraitContentWidth; }
	public float getCellHeight() { return LayoutConfig.portraitContentHeight; }
	public float getContentHeight() { return getHeight(); }
	public float getPageHeight() { return getHeight(); }
	public float getCellOriginX() { return LayoutConfig.portraitPaddingLeft; }
	public float getCellOriginY() { return LayoutConfig.portraitPaddingBottom + LayoutConfig.insetBottom; }
	public float getGapX() { return LayoutConfig.portraitCellWidth; }
	public float getGapY() { return LayoutConfig.portraitCellHeight; }
	public float getIconWidth() { return LayoutConfig.portraitMarginLeft; }
	public float getIconHeight() { return LayoutConfig.portraitMarginTop; }
	public float getLabelHeight() { return LayoutConfig.portraitGap; }
	public float getLabelGap() { return LayoutConfig.portraitGapSmall; }

	public int getColumnCount() { return columns; }
	public int getRowCount() { return rows; }
	public int getCellCountX() { return columns; }
	public int getCellCountY() { return rows; }

	/**
	 * Bottom-left corner of the icon in the given cell span, in this page's coordinates.
	 */
	public float[] computePosition(int cellX, int cellY, int spanX, int spanY) {
		// rows - cellY - spanY turns a top-down row into the number of gaps above the origin. On 6
		// rows, cellY 5 with spanY 1 gives 0, the bottom row, and cellY 0 gives 5.
		return new float[]{getCellOriginX() + cellX * getGapX() + getIconWidth(),
				getCellOriginY() + (rows - cellY - spanY) * getGapY() + getIconHeight()};
	}

	public float[] cellToPosition(int cellX, int cellY, int spanX, int spanY) {
		return computePosition(cellX, cellY, spanX, spanY);
	}

	public float getCellSize() {
		return getGapX();
	}

	/**
	 * The icon takes the position and size of the cells its info names; as a child of this page
	 * it also takes those cells in the grid.
	 */
	public void placeIcon(AppIcon icon) {
		AppInfo info = icon.getInfo();
		float[] xy = computePosition(info.cellX, info.cellY, info.spanX, info.spanY);
		// Width and height are the span's gaps less an inset on both sides.
		icon.setBounds(xy[0], xy[1], info.spanX * getGapX() - 2 * getIconWidth(), info.spanY * getGapY() - 2 * getIconHeight());
		// An icon that is not yet a child of this page gets bounds but no cells and no place in
		// items, so addActor must come first.
		if (icon.getParent() == this) attachIcon(icon);
	}

	public void attachIcon(AppIcon icon) {
		if (!items.contains(icon)) items.add(icon);
		markCells(icon.getInfo().cellX, icon.getInfo().cellY, icon.getInfo().spanX, icon.getInfo().spanY, true);
	}

	public void addItem(AppIcon icon) {
		placeIcon(icon);
	}

	public AppIcon addIcon(AppInfo info) {
		// The icon is neither added as a child nor counted in the grid, so the caller must do
		// both.
		AppIcon icon = new AppIcon();
		icon.bindInfo(info);
		return icon;
	}

	/**
	 * The folder icon of an ICON_FOLD_TYPE item, already a child of this page.
	 */
	public ScreenPage createItem(AppInfo info) {
		ScreenPage folder = new ScreenPage();
		folder.bindInfo(info);
		// Added as a child only; addItem is still needed to mark its cells.
		addActor(folder);
		return folder;
	}

	public ScreenPage findItem(AppInfo info) {
		for (AppIcon icon : items) {
			// Matches by id and only among items, so a folder that has not been placed yet is not
			// found.
			if (icon instanceof ScreenPage && icon.getInfo() != null && icon.getInfo().id == info.id) return (ScreenPage) icon;
		}
		return null;
	}

	/**
	 * Saves a new folder item at the cell and puts its icon there.
	 */
	public ScreenPage createFolder(int container, int screen, int cellX, int cellY) {
		AppInfo info = new AppInfo();
		info.type = AppInfo.ICON_FOLD_TYPE;
		info.container = container;
		info.screen = screen;
		info.cellX = info.tmpCellX = cellX;
		info.cellY = info.tmpCellY = cellY;
		// Saved before the icon is made, so the row already has its id when bindInfo runs.
		LauncherModel.saveOrUpdate(info);
		ScreenPage folder = createItem(info);
		// The folder is a child by now, so addItem marks its cell.
		addItem(folder);
		return folder;
	}

	/**
	 * The icon at the cell by its committed position, or null.
	 */
	public AppIcon getIconAt(int x, int y) {
		for (AppIcon icon : items) {
			AppInfo info = icon.getInfo();
			// Uses committed cells, so during a preview it still reports icons at their old
			// places. The first match in items wins.
			if (info != null && x >= info.cellX && x < info.cellX + info.spanX && y >= info.cellY && y < info.cellY + info.spanY) return icon;
		}
		return null;
	}

	public boolean isFull() {
		return full = !findFreeCell(new int[2], 1, 1);
	}

	/**
	 * The first free area in row order. The cell is written only when one is found.
	 */
	public boolean findFreeCell(int[] cell, int spanX, int spanY) {
		// Rows form the outer loop and columns the inner one, so the topmost row wins, then the
		// leftmost cell. The bounds keep the whole span inside the grid, and a span larger than
		// the grid finds nothing.
		for (int y = 0; y + spanY <= rows; y++) {
			for (int x = 0; x + spanX <= columns; x++) {
				if (isFree(occupied, x, y, spanX, spanY)) {
					cell[0] = x;
					cell[1] = y;
					return true;
				}
			}
		}
		return false;
	}

	public boolean nextCell(int[] cell, int spanX, int spanY) {
		return findFreeCell(cell, spanX, spanY);
	}

	/**
	 * The cell span within the grid whose centre is nearest to the point.
	 */
	public int[] findNearestCell(float x, float y, int spanX, int spanY, int[] result) {
		// A null result gets a new array. If the span is larger than the grid, no candidate is
		// tried and the array comes back unchanged.
		if (result == null) result = new int[2];
		float best = Float.MAX_VALUE;
		for (int cy = 0; cy + spanY <= rows; cy++) {
			for (int cx = 0; cx + spanX <= columns; cx++) {
				float[] centre = cellCentre(cx, cy, spanX, spanY);
				float dx = centre[0] - x, dy = centre[1] - y;
				// Squared distance orders candidates the same way as distance, and the strict
				// comparison keeps the first of equal candidates in row order.
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					result[0] = cx;
					result[1] = cy;
				}
			}
		}
		return result;
	}

	public int[] findCell(int x, int y, int spanX, int spanY, int[] result) {
		return findNearestCell(x, y, spanX, spanY, result);
	}

	public float getDistanceFromCell(float x, float y, int[] cell) {
		// Always the centre of a single cell, whatever span the caller placed, measured as
		// straight-line distance.
		float[] centre = cellCentre(cell[0], cell[1], 1, 1);
		return (float) Math.hypot(centre[0] - x, centre[1] - y);
	}

	/**
	 * The middle of the cell span, in this page's coordinates.
	 */
	float[] cellCentre(int cellX, int cellY, int spanX, int spanY) {
		float[] xy = computePosition(cellX, cellY, spanX, spanY);
		// computePosition has added the inset, so it is taken away again before adding half the
		// span.
		xy[0] += spanX * getGapX() / 2 - getIconWidth();
		xy[1] += spanY * getGapY() / 2 - getIconHeight();
		return xy;
	}

	/**
	 * Whether a span can be dropped at the nearest cell, moving occupants aside if needed.
	 */
	public boolean canFitAt(int x, int y, int spanX, int spanY, AppIcon ignore, int[] cell) {
		// cell must be a non-null array of two, because the chosen cell is read back from it and
		// not from the return value.
		findNearestCell(x, y, spanX, spanY, cell);
		return planReorder(cell[0], cell[1], spanX, spanY, ignore) != null;
	}

	/**
	 * Finds the area for a drop at the point and makes room by moving the occupants to the nearest
	 * free cells. Mode 0 previews the moves in the occupants' temporary cells, mode 1 commits them
	 * and the dropped icon, and mode 3 only checks. The cell is -1, -1 when no room can be made.
	 */
	public int[] findDropArea(int x, int y, int minSpanX, int minSpanY, int spanX, int spanY, AppIcon ignore, int[] cell, int[] resultSpan, int mode) {
		// cell may be null here, since the returned array is kept.
		cell = findNearestCell(x, y, spanX, spanY, cell);
		ArrayList<Object[]> moves = planReorder(cell[0], cell[1], spanX, spanY, ignore);
		if (moves == null) {
			cell[0] = cell[1] = -1;
			return cell;
		}
		if (resultSpan != null) {
			resultSpan[0] = spanX;
			resultSpan[1] = spanY;
		}
		// Any other mode, such as 3, returns after filling cell and resultSpan and changes no
		// icon.
		if (mode == 0 || mode == 1) {
			for (AppIcon icon : items) {
				AppInfo info = icon.getInfo();
				if (icon == ignore || info == null) continue;
				int[] to = null;
				for (Object[] move : moves) if (move[0] == icon) to = (int[]) move[1];
				// Recorded before it is overwritten, because an icon moved by an earlier preview
				// but left alone by this plan still has to be animated back to its committed cell.
				boolean wasMoved = info.useTmpCoords;
				// An icon the plan does not move has its temporary cell reset to the committed
				// one.
				info.tmpCellX = to == null ? info.cellX : to[0];
				info.tmpCellY = to == null ? info.cellY : to[1];
				// Only a preview move sets the flag. A commit clears it, because the committed
				// cell now matches.
				info.useTmpCoords = to != null && mode == 0;
				if (mode == 1 && to != null) {
					info.cellX = to[0];
					info.cellY = to[1];
					// Only desktop rows are saved; items in other containers change in memory
					// only.
					if (info.container == AppInfo.CONTAINER_DESKTOP) LauncherModel.saveOrUpdate(info);
				}
				if (to != null || wasMoved) moveIcon(icon, info.tmpCellX, info.tmpCellY, 0.2f, 0);
			}
			if (mode == 1) {
				// The grid is rebuilt from committed cells of visible icons, which leaves out a
				// dragged icon hidden by beginIconDrag, so the dropped span's cells are marked
				// separately.
				rebuildOccupied();
				if (ignore != null) {
					if (!items.contains(ignore)) items.add(ignore);
					markCells(cell[0], cell[1], spanX, spanY, true);
				}
			}
		}
		return cell;
	}

	/**
	 * Puts every icon moved by a reorder preview back in its committed cell.
	 */
	public void revertReorder() {
		for (AppIcon icon : items) {
			AppInfo info = icon.getInfo();
			if (info != null && info.useTmpCoords) {
				info.useTmpCoords = false;
				info.tmpCellX = info.cellX;
				info.tmpCellY = info.cellY;
				moveIcon(icon, info.cellX, info.cellY, 0.2f, 0);
			}
		}
	}

	/**
	 * The dragged icon is hidden and its cells are freed, so the drop search can use them.
	 */
	public void beginIconDrag(AppIcon icon) {
		AppInfo info = icon.getInfo();
		// Freeing the cells first lets planReorder and tryMove treat the icon's old place as
		// empty.
		markCells(info.cellX, info.cellY, info.spanX, info.spanY, false);
		// Every temporary cell is reset so that a new drag starts from the committed layout.
		for (AppIcon item : items) {
			if (item.getInfo() == null) continue;
			item.getInfo().tmpCellX = item.getInfo().cellX;
			item.getInfo().tmpCellY = item.getInfo().cellY;
			item.getInfo().useTmpCoords = false;
		}
		icon.setVisible(false);
	}

	/**
	 * Moves the icon to a free cell after delay milliseconds, taking duration milliseconds. The
	 * grid is updated at once; permanent moves change the committed cell, others the temporary one.
	 */
	public boolean tryMove(AppIcon icon, int cellX, int cellY, int duration, int delay, boolean permanent, boolean adjustOccupied) {
		if (icon == null || icon.getInfo() == null) return false;
		AppInfo info = icon.getInfo();
		// Freeing its own cells first lets the icon move onto an area it partly covers. On failure
		// the cells are marked again, so the grid is left unchanged.
		if (adjustOccupied) markCells(info.cellX, info.cellY, info.spanX, info.spanY, false);
		// Without adjustOccupied the icon's own cells still count as taken, so only a completely
		// free target succeeds.
		if (!isFree(occupied, cellX, cellY, info.spanX, info.spanY)) {
			if (adjustOccupied) markCells(info.cellX, info.cellY, info.spanX, info.spanY, true);
			return false;
		}
		if (permanent) {
			info.cellX = cellX;
			info.cellY = cellY;
		}
		info.tmpCellX = cellX;
		info.tmpCellY = cellY;
		if (adjustOccupied) markCells(cellX, cellY, info.spanX, info.spanY, true);
		// Milliseconds become the seconds that Actions expects: 200 becomes 0.2 s.
		moveIcon(icon, cellX, cellY, duration / 1000f, delay / 1000f);
		return true;
	}

	void moveIcon(AppIcon icon, int cellX, int cellY, float duration, float delay) {
		float[] xy = computePosition(cellX, cellY, icon.getInfo().spanX, icon.getInfo().spanY);
		icon.addAction(Actions.sequence(Actions.delay(delay), Actions.moveTo(xy[0], xy[1], duration)));
	}

	/**
	 * Removes every child and empties the grid, leaving the icons themselves as they are.
	 */
	public void clearChildrenNoClear() {
		clearChildren();
		items.clear();
		// A fresh grid replaces occupied, so every cell is free and full is false.
		occupied = new boolean[columns][rows];
		full = false;
	}

	@Override
	public Actor removeActorAt(int index, boolean unfocus) {
		Actor actor = super.removeActorAt(index, unfocus);
		// Only an AppIcon that was counted in items causes a rebuild; other actors leave the grid
		// as it is.
		if (actor instanceof AppIcon && items.remove(actor)) rebuildOccupied();
		return actor;
	}

	/**
	 * A locked page takes no touches.
	 */
	public void setLocked(boolean locked) {
		setTouchable(locked ? Touchable.disabled : Touchable.enabled);
	}

	public void onDragEnter() {
	}

	/**
	 * Leaving the page undoes its reorder preview.
	 */
	public void onDragLeave() {
		revertReorder();
	}

	public void drawItems(Batch batch, float parentAlpha) {
		for (int i = 0, n = getChildren().size; i < n; i++) {
			// Only visible children are drawn, in child order, at their own positions, so an icon
			// hidden for a drag is left out of the page texture.
			if (getChildren().get(i).isVisible()) getChildren().get(i).draw(batch, parentAlpha);
		}
	}

	/**
	 * Renders the page into the texture that the page effects draw.
	 */
	public void refreshPage() {
		int w = (int) getWidth(), h = (int) getHeight();
		// A page with no size yet has nothing to render, so no frame buffer is made.
		if (w <= 0 || h <= 0) return;
		Batch stageBatch = getStage() != null ? getStage().getBatch() : null;
		boolean drawing = stageBatch != null && stageBatch.isDrawing();
		// Ending the stage batch flushes its pending draws to the current target before the frame
		// buffer is bound. The batch is started again afterwards so the caller's drawing can go
		// on.
		if (drawing) stageBatch.end();
		if (frameBuffer == null || frameBuffer.getWidth() != w || frameBuffer.getHeight() != h) {
			if (frameBuffer != null) frameBuffer.dispose();
			frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
			pageTexture = new TextureRegion(frameBuffer.getColorBufferTexture());
			// A frame buffer's colour texture is stored upside down relative to a TextureRegion,
			// so it is flipped once, when it is made.
			pageTexture.flip(false, true);
		}
		if (pageBatch == null) pageBatch = new SpriteBatch();
		frameBuffer.begin();
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// The projection maps page coordinates one-to-one to frame buffer pixels, so children draw
		// where they sit on the page.
		pageBatch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
		pageBatch.begin();
		drawItems(pageBatch, 1);
		pageBatch.end();
		frameBuffer.end();
		if (drawing) stageBatch.begin();
	}

	public TextureRegion getPageTexture() {
		return pageTexture;
	}

	void markCells(int cellX, int cellY, int spanX, int spanY, boolean value) {
		fill(occupied, cellX, cellY, spanX, spanY, value);
		full = !findFreeCell(new int[2], 1, 1);
	}

	void rebuildOccupied() {
		occupied = new boolean[columns][rows];
		for (AppIcon icon : items) {
			AppInfo info = icon.getInfo();
			if (info != null && icon.isVisible()) fill(occupied, info.cellX, info.cellY, info.spanX, info.spanY, true);
		}
		full = !findFreeCell(new int[2], 1, 1);
	}

	static boolean isFree(boolean[][] grid, int cellX, int cellY, int spanX, int spanY) {
		// Negative or out-of-range spans are never free. The grid.length check keeps grid[0] from
		// being read on a grid with no columns.
		if (cellX < 0 || cellY < 0 || cellX + spanX > grid.length || (grid.length > 0 && cellY + spanY > grid[0].length)) return false;
		for (int x = cellX; x < cellX + spanX; x++) {
			for (int y = cellY; y < cellY + spanY; y++) if (grid[x][y]) return false;
		}
		return true;
	}

	/**
	 * Where each occupant of the area goes so that the span fits there: the free area nearest to
	 * its own cell, outside the span. Null when some occupant has nowhere to go.
	 */
	ArrayList<Object[]> planReorder(int cellX, int cellY, int spanX, int spanY, AppIcon ignore) {
		boolean[][] grid = new boolean[columns][rows];
		ArrayList<AppIcon> movers = new ArrayList<AppIcon>();
		for (AppIcon icon : items) {
			AppInfo info = icon.getInfo();
			if (icon == ignore || info == null || !icon.isVisible()) continue;
			// Two spans overlap when each one starts before the other ends, on both axes.
			boolean overlaps = info.cellX < cellX + spanX && cellX < info.cellX + info.spanX && info.cellY < cellY + spanY && cellY < info.cellY + info.spanY;
			if (overlaps) movers.add(icon);
			else fill(grid, info.cellX, info.cellY, info.spanX, info.spanY, true);
		}
		// Every icon that covers the span is a mover, so the check can fail here only when the
		// span leaves the grid.
		if (!isFree(grid, cellX, cellY, spanX, spanY)) return null;
		// The span is claimed first so that no mover is placed inside it.
		fill(grid, cellX, cellY, spanX, spanY, true);
		ArrayList<Object[]> moves = new ArrayList<Object[]>();
		// Movers are placed in items order, and each claims its cells before the next one
		// searches, so earlier movers get first pick.
		for (AppIcon icon : movers) {
			AppInfo info = icon.getInfo();
			int[] best = null;
			int bestDistance = Integer.MAX_VALUE;
			for (int y = 0; y + info.spanY <= rows; y++) {
				for (int x = 0; x + info.spanX <= columns; x++) {
					// Squared cell distance from the mover's own cell, with the first in row order
					// winning ties. Among the cells at distance 1 from a 1x1 mover at (1,2), (1,1)
					// wins if it is free, because its row comes first.
					int d = (x - info.cellX) * (x - info.cellX) + (y - info.cellY) * (y - info.cellY);
					if (d < bestDistance && isFree(grid, x, y, info.spanX, info.spanY)) {
						bestDistance = d;
						best = new int[]{x, y};
					}
				}
			}
			// One mover with no room discards the whole plan.
			if (best == null) return null;
			fill(grid, best[0], best[1], info.spanX, info.spanY, true);
			moves.add(new Object[]{icon, best});
		}
		return moves;
	}

	static void fill(boolean[][] grid, int cellX, int cellY, int spanX, int spanY, boolean value) {
		// Bounds are clamped, so a span partly outside the grid is cut short and never written out
		// of range.
		for (int x = Math.max(0, cellX); x < Math.min(grid.length, cellX + spanX); x++) {
			for (int y = Math.max(0, cellY); y < Math.min(grid[x].length, cellY + spanY); y++) grid[x][y] = value;
		}
	}
}
