/*
 * Drives a desktop folder through the whole app with touches in screen pixels. startWithFolder
 * saves a folder and its apps to the model and reloads the desktop, openFolder taps it and waits
 * for its icons to pop in, and each test then taps, long-press drags or presses back. Results are
 * read two ways: shownItems walks the open grid's cells and savedItems reads the model's rows, so
 * each check compares what is drawn with what is stored. Folder cell centres come from cell(),
 * which must match the grid geometry in the class comment.
 */
package com.melvolio.launcher3d;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Array;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.drag.DragController;
import com.melvolio.launcher3d.gpu.GpuStandIn;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.CellLayout;
import com.melvolio.launcher3d.workspace.ScreenPage;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A folder on the desktop, from the Launcher start: opened, launched from, reordered, emptied
 * onto the desktop and closed, with touches on the GL view. The folder's grid has hotseatCount (3)
 * columns of 259.2 x 347.28 px, centred in the 842.4 x 1305.6 scroll area at (118.8, 307.2).
 */
public class FolderTest extends LauncherTestBase {
	/**
	 * Set by startWithFolder to the icon found at desktop cell (3, 2) after the reload; its
	 * folderGrid is the panel that opens.
	 */
	ScreenPage folder;
	/**
	 * Saved before its apps, so its id exists and can be copied into each app's container.
	 */
	AppInfo folderInfo;

	/** Starts once (saving the default desktop), saves a folder at cell (3, 2) holding loaded apps 0..n-1, reloads. */
	private void startWithFolder(int n) throws CloneNotSupportedException {
		installApps(12);
		start();
		folderInfo = new AppInfo();
		folderInfo.type = AppInfo.ICON_FOLD_TYPE;
		folderInfo.screen = 0;
		folderInfo.cellX = 3;
		folderInfo.cellY = 2;
		// Saved first, because the loop below needs folderInfo.id as every child's container.
		LauncherModel.saveOrUpdate(folderInfo);
		for (int i = 0; i < n; i++) {
			// Cloned, so setting container leaves the launcher's loaded list unchanged. The i-th
			// loaded app goes in at position i, which is why pkg(i) names the item expected at
			// that place.
			AppInfo app = launcher.getLoadedApps().get(i).clone();
			app.container = folderInfo.id;
			LauncherModel.saveOrUpdate(app);
		}
		// Reloads the desktop from every saved row, which turns the cell (3, 2) entry into a
		// folder icon. The 10 frames let it lay out before the lookup.
		desktop.loadApps(LauncherModel.queryAllApps());
		frames(10);
		folder = (ScreenPage) page().getIconAt(3, 2);
	}

	private WorkspaceScreen page() {
		return desktop.getWorkspace().getPageView(0);
	}

	private void openFolder() {
		// 928.8, 803.6 is the centre of desktop cell (3, 2), where startWithFolder put the folder:
		// 151.2 + 3 × 259.2 across.
		touch(ACTION_DOWN, 928.8f, 803.6f);
		touch(ACTION_UP, 928.8f, 803.6f);
		// Icons pop in from scale 0 (0.35 s) once the folder is on the stage; until then they take no touches.
		waitFor(() -> grid().getChildren().size > 0 && grid().getChildren().peek().getScaleX() == 1);
	}

	/** Screen point (y down) at the centre of folder cell (x, y). */
	private static float[] cell(int x, int y) {
		// 280.8 is 118.8, plus the 32.4 px margin that centres 3 × 259.2 in 842.4, plus half a
		// cell. 480.8 is 307.2 plus half a row. For example, cell(2, 0) is (799.2, 480.8).
		return new float[]{280.8f + 259.2f * x, 480.8f + 347.28f * y};
	}

	private CellLayout grid() {
		// The grid sits in a ScrollPane that is the folder panel's second child, so changing that
		// panel's child order breaks every helper here.
		return (CellLayout) ((ScrollPane) folder.folderGrid.getChildren().get(1)).getActor();
	}

	/** Saved folder rows, as "package@x,y" in id order. */
	private String savedItems() {
		StringBuilder s = new StringBuilder();
		for (AppInfo a : LauncherModel.queryAllApps()) {
			// Only rows whose container is the folder count. trim drops the final space, and an
			// empty folder gives an empty string.
			if (a.container == folderInfo.id) s.append(a.packageName).append('@').append(a.cellX).append(',').append(a.cellY).append(' ');
		}
		return s.toString().trim();
	}

	/** The folder's icons, as "package@x,y" by cell in row order. */
	private String shownItems() {
		StringBuilder s = new StringBuilder();
		// Rows run outer and columns inner, so the string follows reading order and empty cells
		// leave no trace.
		for (int y = 0; y < grid().getCellCountY(); y++) {
			for (int x = 0; x < grid().getCellCountX(); x++) {
				AppIcon icon = grid().getIconAt(x, y);
				if (icon != null) s.append(icon.getInfo().packageName).append('@').append(x).append(',').append(y).append(' ');
			}
		}
		return s.toString().trim();
	}

	private String pkg(int i) {
		return launcher.getLoadedApps().get(i).packageName;
	}

	@Test
	public void tapOnFolderOpensItsItemsInAGridOfHotseatColumns() throws Exception {
		startWithFolder(4);
		// Before the tap the panel is on no stage.
		assertNull(folder.folderGrid.getParent());
		openFolder();
		assertSame(desktop.getItemTransition(), folder.folderGrid.getParent());
		assertEquals(LayoutConfig.hotseatCount, grid().getCellCountX());
		// Four items in three columns need two rows, and the last row holds only (0, 1).
		assertEquals(2, grid().getCellCountY());
		assertEquals(pkg(0) + "@0,0 " + pkg(1) + "@1,0 " + pkg(2) + "@2,0 " + pkg(3) + "@0,1", shownItems());
		AppIcon last = grid().getIconAt(0, 1);
		Vector2 centre = last.localToStageCoordinates(new Vector2(last.getWidth() / 2, last.getHeight() / 2));
		assertEquals(cell(0, 1)[0], centre.x, 0.5f);
		// Stage y grows upward, so 1920 minus it gives the screen y that cell() works in.
		assertEquals(cell(0, 1)[1], 1920 - centre.y, 0.5f);
	}

	@Test
	public void tapOnAnItemLaunchesItsApp() throws Exception {
		startWithFolder(3);
		openFolder();
		float[] p = cell(1, 0);
		touch(ACTION_DOWN, p[0], p[1]);
		touch(ACTION_UP, p[0], p[1]);
		frames(3);
		// Robolectric records started activities instead of running them, so the launch is checked
		// by reading the next recorded intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pkg(1), started.getComponent().getPackageName());
	}

	@Test
	public void longPressAndMoveShiftsTheOthersAndSavesTheOrderOnRelease() throws Exception {
		startWithFolder(3);
		openFolder();
		float[] from = cell(0, 0), to = cell(2, 0);
		touch(ACTION_DOWN, from[0], from[1]);
		// 60 × 25 ms = 1.5 s, past the long press, so the icon is picked up before it moves.
		for (int i = 0; i < 60; i++) step(25);
		for (int k = 1; k <= 5; k++) {
			// Five moves, each a fifth of the way, kept on the target row.
			GpuStandIn.touch(ACTION_MOVE, from[0] + (to[0] - from[0]) * k / 5, to[1]);
			step(20);
		}
		for (int i = 0; i < 20; i++) step(20);
		// Mid-drag, the picked-up icon is off the grid and the others have already closed up,
		// while the model still holds the old order: nothing is saved before release.
		assertEquals(pkg(1) + "@0,0 " + pkg(2) + "@1,0", shownItems());
		assertEquals(pkg(0) + "@0,0 " + pkg(1) + "@1,0 " + pkg(2) + "@2,0", savedItems());
		touch(ACTION_UP, to[0], to[1]);
		frames(10);
		assertEquals(pkg(1) + "@0,0 " + pkg(2) + "@1,0 " + pkg(0) + "@2,0", shownItems());
		// Rows come in id order, so pkg(0), saved first, leads even though it now sits at (2, 0).
		assertEquals(pkg(0) + "@2,0 " + pkg(1) + "@0,0 " + pkg(2) + "@1,0", savedItems());
		// The drop takes the folder off the drag's targets again.
		Field targets = DragController.class.getDeclaredField("dropTargets");
		targets.setAccessible(true);
		assertFalse(((List<?>) targets.get(desktop.getDragController())).contains(folder.folderGrid));
	}

	@Test
	public void dragIntoTheBandBelowClosesTheFolderAndDropsOnTheDesktop() throws Exception {
		startWithFolder(4);
		openFolder();
		float[] from = cell(0, 0);
		// The band is the back image's (screen y 1728 to 1906 for the dragged icon's bottom edge);
		// the finger ends over desktop cell (3, 5).
		longPressDrag(from[0], from[1], 928.8f, 1700);
		assertNull(folder.folderGrid.getParent());
		AppIcon dropped = page().getIconAt(3, 5);
		assertEquals(pkg(0), dropped.getInfo().packageName);
		AppInfo saved = null;
		for (AppInfo a : LauncherModel.queryAllApps()) if (a.id == dropped.getInfo().id) saved = a;
		assertEquals(AppInfo.CONTAINER_DESKTOP, saved.container);
		assertEquals(3, saved.cellX);
		assertEquals(5, saved.cellY);
		// Four items minus the dropped one.
		assertEquals(3, folder.items.size());
		assertFalse(folder.items.contains(dropped.getInfo()));
		// The rest are packed into one row, in order, and saved.
		assertEquals(1, grid().getCellCountY());
		assertEquals(pkg(1) + "@0,0 " + pkg(2) + "@1,0 " + pkg(3) + "@2,0", shownItems());
		assertEquals(pkg(1) + "@0,0 " + pkg(2) + "@1,0 " + pkg(3) + "@2,0", savedItems());
	}

	@Test
	public void backClosesTheOpenFolderAndASecondBackDoesNot() throws Exception {
		startWithFolder(3);
		openFolder();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertNull(folder.folderGrid.getParent());
		Array<Actor> shown = new Array<>(desktop.getItemTransition().getChildren());
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		frames(3);
		assertEquals(shown, desktop.getItemTransition().getChildren());
		assertTrue(desktop.getWorkspace().isVisible());
		assertFalse(launcher.isFinishing());
	}

	@Test
	public void reorderWalksTheCellsInRowOrderAcrossRowsAndPacksTheDroppedIcon() throws Exception {
		startWithFolder(5);
		openFolder();
		String a = pkg(0) + "@", b = pkg(1) + "@", c = pkg(2) + "@", d = pkg(3) + "@", e = pkg(4) + "@";
		// Forward, onto the empty cell after the last icon: the others move back one cell each,
		// wrapping into the row above, and the dropped icon takes the cell left after the last one.
		float[] from = cell(0, 0), to = cell(2, 1);
		longPressDrag(from[0], from[1], to[0], to[1]);
		// Dropped on (2, 1), the icon still lands on (1, 1), the first cell after e once the
		// others have moved back.
		assertEquals(b + "0,0 " + c + "1,0 " + d + "2,0 " + e + "0,1 " + a + "1,1", shownItems());
		assertEquals(a + "1,1 " + b + "0,0 " + c + "1,0 " + d + "2,0 " + e + "0,1", savedItems());
		// Backward, to the first cell: the walk runs the other way and wraps to the row above's last column.
		from = cell(1, 1);
		to = cell(0, 0);
		// Moving a from (1, 1) back to (0, 0) pushes b to e forward one cell each, restoring the
		// start order.
		longPressDrag(from[0], from[1], to[0], to[1]);
		assertEquals(a + "0,0 " + b + "1,0 " + c + "2,0 " + d + "0,1 " + e + "1,1", shownItems());
		assertEquals(a + "0,0 " + b + "1,0 " + c + "2,0 " + d + "0,1 " + e + "1,1", savedItems());
		// Five icons still need two rows.
		assertEquals(2, grid().getCellCountY());
	}

	@Test
	public void aDesktopIconDroppedOnAFullFolderGrowsItARowAndTheNextTapOpensIt() throws Exception {
		startWithFolder(3);
		// Read before the drag moves that icon.
		String added = page().getIconAt(0, 2).getInfo().packageName;
		// From desktop cell (0, 2) onto the folder at (3, 2).
		longPressDrag(151.2f, 803.6f, 928.8f, 803.6f);
		openFolder();
		assertSame(desktop.getItemTransition(), folder.folderGrid.getParent());
		// Three items filled one row, so the fourth opens a second.
		assertEquals(2, grid().getCellCountY());
		assertEquals(pkg(0) + "@0,0 " + pkg(1) + "@1,0 " + pkg(2) + "@2,0 " + added + "@0,1", shownItems());
		// added was saved with the default desktop, before the folder's children, so it leads the
		// id-ordered rows.
		assertEquals(added + "@0,1 " + pkg(0) + "@0,0 " + pkg(1) + "@1,0 " + pkg(2) + "@2,0", savedItems());
		// The order a relayout packs by holds the added icon too.
		assertEquals(4, folder.folderGrid.getOrderedIcons().size);
	}
}
