/*
 * Drives drags through touch events on a started default desktop and checks the result in the
 * saved rows and the page grid. It covers drops on empty and occupied cells, reorder previews,
 * page switching at the edge, folders, the delete and uninstall targets, and WorkspaceScreen's
 * grid methods called directly. finger holds the last point touched, so each move starts from
 * there.
 */
package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.gpu.GpuStandIn;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.DeleteDropTarget;
import com.melvolio.launcher3d.workspace.ScreenPage;
import com.melvolio.launcher3d.workspace.UninstallIcon;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;

/**
 * Dragging desktop icons from the Launcher start: a long press on the GL view starts the drag,
 * moves carry it, the release drops it; results are read back from the database.
 */
public class DragTest extends LauncherTestBase {
	WorkspaceDragController workspace;
	WorkspaceScreen page;
	float[] finger;

	/** The default desktop: apps at columns 0-2, rows 2-4 of page 0, the widget at (2,0). */
	private WorkspaceScreen startDesktop() {
		installApps(12);
		start();
		workspace = desktop.getWorkspace();
		page = workspace.getPageView(0);
		waitFor(() -> page.getChildren().size >= 10);
		return page;
	}

	/** The centre of a cell of the page on screen (y down), dy lower. */
	private static float[] at(WorkspaceScreen page, int cellX, int cellY, float dy) {
		float[] xy = page.computePosition(cellX, cellY, 1, 1);
		// computePosition gives the icon's inset bottom-left corner in page coordinates. Removing
		// the inset and adding half a gap reaches the cell centre, and 1920 minus y turns it into
		// screen y pointing down, so a positive dy is lower on screen.
		return new float[]{xy[0] - page.getIconWidth() + page.getGapX() / 2, 1920 - (xy[1] - page.getIconHeight() + page.getGapY() / 2) + dy};
	}

	/** Holds past the long press. */
	private void press(float[] p) {
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Sixty steps of 25 ms hold the touch for 1.5 s.
		for (int i = 0; i < 60; i++) step(25);
		finger = p;
	}

	/** Moves in five steps, then rests 0.6 s (longer than the reorder, swap and switch delays). */
	private void moveTo(float[] p) {
		for (int k = 1; k <= 5; k++) {
			// Five evenly spaced moves from the last point, so k = 5 lands exactly on p.
			GpuStandIn.touch(MotionEvent.ACTION_MOVE, finger[0] + (p[0] - finger[0]) * k / 5, finger[1] + (p[1] - finger[1]) * k / 5);
			step(20);
		}
		for (int k = 0; k < 30; k++) step(20);
		finger = p;
	}

	private void release() {
		touch(MotionEvent.ACTION_UP, finger[0], finger[1]);
		frames(20);
	}

	private void drag(float[] from, float[]... path) {
		press(from);
		for (float[] p : path) moveTo(p);
		release();
	}

	/** Rests at the right edge (cell 3,1) until the next page shows, then drops at dest. */
	private void dragOverTheEdge(float[] from, float[] dest) {
		int pageShown = workspace.getCurrentPage() + 1;
		float[] edge = {1060, at(page, 3, 1, 0)[1]};
		press(from);
		moveTo(edge);
		// A second move, 10 px lower, follows while the finger is held at the edge, before waiting
		// for the page to change.
		moveTo(new float[]{1060, edge[1] + 10});
		waitFor(() -> workspace.getCurrentPage() == pageShown);
		moveTo(dest);
		release();
	}

	private static AppInfo row(int id) {
		for (AppInfo info : LauncherModel.queryAllApps()) if (info.id == id) return info;
		return null;
	}

	private static void assertRow(AppInfo info, int screen, int container, int cellX, int cellY) {
		AppInfo saved = row(info.id);
		assertEquals(screen, saved.screen);
		assertEquals(container, saved.container);
		// Cells are compared as one string so that a failure shows both coordinates.
		assertEquals(cellX + "," + cellY, saved.cellX + "," + saved.cellY);
	}

	@Test
	public void anIconDroppedOnAnEmptyCellLandsThereAndIsSaved() {
		startDesktop();
		AppIcon icon = page.getIconAt(0, 2);
		drag(at(page, 0, 2, 0), at(page, 1, 1, 0));
		// The row keeps screen 0 and container -100 and now holds cell (1,1); the old cell is
		// empty.
		assertRow(icon.getInfo(), 0, -100, 1, 1);
		assertSame(icon, page.getIconAt(1, 1));
		assertNull(page.getIconAt(0, 2));
		assertTrue(icon.isVisible());
	}

	@Test
	public void onAnOccupiedCellTheOccupantsMoveAsidePreviewedRevertedThenSaved() {
		startDesktop();
		AppIcon dragged = page.getIconAt(0, 4), occupant = page.getIconAt(1, 2);
		AppInfo occ = occupant.getInfo();
		// Off the occupant's centre by more than the swap distance, so no folder is offered.
		float[] target = at(page, 1, 2, 150);
		press(at(page, 0, 4, 0));
		moveTo(target);
		// While the finger rests, the occupant is only previewed: its temporary cell moves and its
		// committed cell stays at (1,2).
		assertTrue(occ.useTmpCoords);
		assertEquals("1,2", occ.cellX + "," + occ.cellY);
		int tmpX = occ.tmpCellX, tmpY = occ.tmpCellY;
		assertNotEquals("1,2", tmpX + "," + tmpY);
		// Cell (3,1) is empty on the default desktop, so moving there ends the preview and puts
		// the occupant back.
		moveTo(at(page, 3, 1, 0));
		assertFalse(occ.useTmpCoords);
		assertEquals("1,2", occ.tmpCellX + "," + occ.tmpCellY);
		moveTo(target);
		release();
		// On release the dragged icon takes (1,2) and the occupant is saved at the cell the
		// preview chose.
		assertRow(dragged.getInfo(), 0, -100, 1, 2);
		assertRow(occ, 0, -100, tmpX, tmpY);
		assertSame(occupant, page.getIconAt(tmpX, tmpY));
	}

	@Test
	public void heldAtTheEdgeTheIconGoesToTheNextPageOrBackWhenThatPageIsFull() throws Exception {
		// Page 1 gets 23 icons in its 24 cells; i = 5 is cell (1,1), the only free one.
		for (int i = 0; i < 24; i++) if (i != 5) save(AppInfo.ICON_TYPE, AppInfo.CONTAINER_DESKTOP, 1, i % 4, i / 4);
		startDesktop();
		WorkspaceScreen next = workspace.getPageView(1);
		waitFor(() -> next.getChildren().size == 23);
		AppIcon first = page.getIconAt(0, 2), second = page.getIconAt(1, 2);

		dragOverTheEdge(at(page, 0, 2, 0), at(next, 1, 1, 0));
		assertEquals(1, workspace.getCurrentPage());
		assertRow(first.getInfo(), 1, -100, 1, 1);
		assertSame(next, first.getParent());

		workspace.scrollToPage(0);
		for (int i = 0; i < 40; i++) step(20);
		// Page 1 is now full, so this drop goes back to page 0, into cell (3,1) under the edge
		// point where the icon was held.
		dragOverTheEdge(at(page, 1, 2, 0), at(next, 2, 2, 150));
		assertRow(second.getInfo(), 0, -100, 3, 1);
		assertSame(page, second.getParent());
		assertSame(second, page.getIconAt(3, 1));
	}

	@Test
	public void anIconDroppedOnAnotherMakesAFolderOfBoth() {
		startDesktop();
		AppInfo a = page.getIconAt(0, 2).getInfo(), b = page.getIconAt(1, 2).getInfo();
		// Dropped on another icon's centre, within the swap distance, the two icons become a
		// folder saved in the target's cell.
		drag(at(page, 0, 2, 0), at(page, 1, 2, 0));
		ScreenPage folder = (ScreenPage) page.getIconAt(1, 2);
		assertRow(folder.getInfo(), 0, -100, 1, 2);
		assertEquals(AppInfo.ICON_FOLD_TYPE, row(folder.getInfo().id).type);
		assertEquals(folder.getInfo().id, row(a.id).container);
		assertEquals(folder.getInfo().id, row(b.id).container);
		assertEquals(2, folder.items.size());
	}

	@Test
	public void anIconDroppedOnAFolderJoinsIt() throws Exception {
		// A folder saved on page 0 at cell (0,1), which is empty on the default desktop.
		AppInfo saved = save(AppInfo.ICON_FOLD_TYPE, AppInfo.CONTAINER_DESKTOP, 0, 0, 1);
		startDesktop();
		ScreenPage folder = (ScreenPage) page.getIconAt(0, 1);
		AppInfo a = page.getIconAt(0, 2).getInfo();
		drag(at(page, 0, 2, 0), at(page, 0, 1, 0));
		assertEquals(saved.id, row(a.id).container);
		assertTrue(folder.items.contains(a));
		assertNull(page.getIconAt(0, 2));
	}

	@Test
	public void theDeleteTargetRemovesADesktopIconButRefusesADrawerItem() {
		startDesktop();
		AppIcon icon = page.getIconAt(0, 2);
		int id = icon.getInfo().id;
		// (270, 100) lies near the top of the screen, over the delete target shown during a drag.
		drag(at(page, 0, 2, 0), new float[]{270, 100});
		assertNull(row(id));
		assertNull(icon.getParent());
		assertEquals(9, LauncherModel.queryAllApps().size());

		// Mode 1 shows the app drawer. Its items have container -101, and the delete target
		// refuses them.
		desktop.switchMode(1);
		for (int i = 0; i < 30; i++) step(20);
		WorkspaceScreen drawerPage = desktop.appDrawer.getPageView(0);
		AppIcon drawerIcon = drawerPage.getIconAt(0, 0);
		assertEquals(-101, drawerIcon.getInfo().container);
		drag(at(drawerPage, 0, 0, 0), new float[]{270, 100});
		assertSame(drawerPage, drawerIcon.getParent());
		assertTrue(drawerIcon.isVisible());
		assertEquals(9, LauncherModel.queryAllApps().size());
	}

	@Test
	public void theUninstallTargetAsksAndroidToUninstallThePackage() {
		startDesktop();
		AppIcon icon = page.getIconAt(0, 2);
		// (810, 100) lies over the uninstall target; the icon stays and its row is unchanged.
		drag(at(page, 0, 2, 0), new float[]{810, 100});
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:" + icon.getInfo().packageName, intent.getDataString());
		assertRow(icon.getInfo(), 0, -100, 0, 2);
		assertTrue(icon.isVisible());
	}

	@Test
	public void theTargetsShowOnlyWhileDraggingAndTheDeleteTargetLightsOnlyUnderTheFinger() {
		startDesktop();
		press(at(page, 0, 2, 0));
		assertTrue(desktop.getDragController().isDragging());
		DeleteDropTarget delete = null;
		int shown = 0;
		for (Actor child : workspace.getChildren()) {
			if (child instanceof DeleteDropTarget) shown++;
			if (child instanceof DeleteDropTarget && !(child instanceof UninstallIcon)) delete = (DeleteDropTarget) child;
		}
		// Two targets show during a drag: delete, and uninstall, which extends it.
		assertEquals(2, shown);
		moveTo(new float[]{270, 100});
		assertTrue(delete.highlighted);
		moveTo(at(page, 0, 1, 0));
		assertFalse(delete.highlighted);
		release();
		assertFalse(desktop.getDragController().isDragging());
		for (Actor child : workspace.getChildren()) assertFalse(child instanceof DeleteDropTarget);
		assertNull(delete.getParent());
		// Released over the empty cell (0,1), the icon lands there and its row still exists.
		assertNotNull(row(page.getIconAt(0, 1).getInfo().id));
	}

	/** The grid rules the drops rest on, on the started desktop's first page. */
	@Test
	public void theNearestCellAndTheRoomForADropFollowTheGrid() throws Exception {
		startDesktop();
		float[] c = at(page, 1, 3, 0);
		// Page y is 1920 minus the screen y. Offsets smaller than half a gap in each direction
		// still give (1,3) as the nearest cell.
		int[] cell = page.findNearestCell(c[0] + 100, 1920 - c[1] - 120, 1, 1, null);
		assertEquals("1,3", cell[0] + "," + cell[1]);
		assertEquals(0, page.getDistanceFromCell(c[0], 1920 - c[1], cell), 0.01f);
		// A point far past the bottom-right gives the last start a 2x1 span can take: column 2 of
		// row 5.
		page.findNearestCell(5000, -5000, 2, 1, cell);
		assertEquals("2,5", cell[0] + "," + cell[1]);
		assertTrue(page.canFitAt((int) c[0], (int) (1920 - c[1]), 1, 1, null, cell));
		// A 1x1 page whose only cell holds an icon: the occupant has nowhere to go, so nothing
		// fits and findDropArea returns -1,-1.
		WorkspaceScreen full = new WorkspaceScreen(1, 1);
		AppInfo info = page.getIconAt(0, 2).getInfo().clone();
		info.cellY = 0;
		AppIcon only = full.addIcon(info);
		// addActor comes first because addItem marks cells only for an icon already parented to
		// the page.
		full.addActor(only);
		full.addItem(only);
		assertFalse(full.canFitAt(0, 0, 1, 1, null, cell));
		assertEquals("-1,-1", join(full.findDropArea(0, 0, 1, 1, 1, 1, null, cell, new int[2], 1)));
	}

	@Test
	public void aDropAreaIsCheckedPreviewedRevertedOrCommittedByMode() {
		startDesktop();
		AppIcon dragged = page.getIconAt(0, 4);
		AppInfo occ = page.getIconAt(1, 3).getInfo();
		float[] c = at(page, 1, 3, 0);
		int x = (int) c[0], y = (int) (1920 - c[1]);
		// beginIconDrag frees (0,4) and hides the dragged icon, so the plan leaves it out.
		page.beginIconDrag(dragged);
		// Mode 3 returns the cell and leaves the occupant's temporary state alone.
		assertEquals("1,3", join(page.findDropArea(x, y, 1, 1, 1, 1, dragged, new int[2], new int[2], 3)));
		assertFalse(occ.useTmpCoords);
		// Mode 0 previews: the occupant at (1,3) gets a temporary cell while its committed cell
		// stays.
		page.findDropArea(x, y, 1, 1, 1, 1, dragged, new int[2], new int[2], 0);
		assertTrue(occ.useTmpCoords);
		assertEquals("1,3", occ.cellX + "," + occ.cellY);
		String moved = occ.tmpCellX + "," + occ.tmpCellY;
		assertNotEquals("1,3", moved);
		page.revertReorder();
		assertFalse(occ.useTmpCoords);
		assertEquals("1,3", occ.tmpCellX + "," + occ.tmpCellY);
		// Mode 1 commits the same plan to the occupant's cell and saves its row.
		page.findDropArea(x, y, 1, 1, 1, 1, dragged, new int[2], new int[2], 1);
		assertEquals(moved, occ.cellX + "," + occ.cellY);
		assertEquals(moved, row(occ.id).cellX + "," + row(occ.id).cellY);
	}

	private static String join(int[] cell) {
		return cell[0] + "," + cell[1];
	}
}
