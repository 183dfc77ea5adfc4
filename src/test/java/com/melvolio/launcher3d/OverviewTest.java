/*
 * Drives the launcher through overview mode, the app drawer and the back key, then checks the
 * workspace's scale, page count, strip contents, saved rows and toasts. Each test installs apps,
 * may save desktop rows, calls start() and feeds touches to the GL view. Every gesture is followed
 * by settle(), so assertions see finished animations. Touch coordinates count y down from the top
 * of a 1080 by 1920 view, while actor positions are stage coordinates with y up. The helpers look
 * actors up afresh on every call because the delete button is removed on leaving overview and the
 * strip is emptied.
 */
package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.SnapshotArray;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.BobbingIcon;
import com.melvolio.launcher3d.workspace.DeleteButton;
import com.melvolio.launcher3d.workspace.ItemTransition;
import com.melvolio.launcher3d.workspace.PagedScrollView;
import com.melvolio.launcher3d.workspace.ScreenPage;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Overview (the app strip, adding and deleting pages), the app drawer and the back key, from the
 * Launcher start, driven by touches on the GL view and keys sent to the activity.
 */
public class OverviewTest extends LauncherTestBase {

	private WorkspaceDragController ws() {
		return desktop.getWorkspace();
	}

	/** A tap at the middle of the actor as it shows on screen. */
	private static void tap(Actor actor) {
		// localToStageCoordinates applies every parent's position and scale, so the point is where
		// the actor is drawn, even under the workspace's 0.8 scale in overview.
		Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		// Stage y grows upward and touch y downward, so a stage y of 100 becomes touch y 1820.
		touch(MotionEvent.ACTION_DOWN, p.x, 1920 - p.y);
		touch(MotionEvent.ACTION_UP, p.x, 1920 - p.y);
	}

	private boolean back() {
		// The return value says whether the launcher handled the key; the tests expect true in
		// every state, including the plain desktop.
		boolean consumed = launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		return consumed;
	}

	/** Frames for half a second: the 0.2 s and 0.25 s animations end. */
	private static void settle() {
		for (int i = 0; i < 25; i++) step(20);
	}

	/** Long press on the empty cell (0, 1) of the default desktop. */
	private void openOverview() {
		openOverview(151, 490);
	}

	private void openOverview(float x, float y) {
		longPressDrag(x, y);
		// Lets the scale-down finish, since the tests then assert exactly 0.8.
		settle();
	}

	/**
	 * Raw touch coordinates with no stage conversion, unlike tap(Actor).
	 */
	private static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** The button of the group: its only child that listens for clicks. */
	private static Actor button(Group group) {
		// Returns the first Image with at least one listener in child order, or null if there is
		// none.
		for (Actor a : group.getChildren()) if (a instanceof Image && a.getListeners().size > 0) return a;
		return null;
	}

	private void swipeToNextPage() {
		// Drags left from x 900 to x 200 at one height, which turns to the following page.
		swipe(900, 900, 200, 900, 10, 20);
		settle();
	}

	private SnapshotArray<Actor> strip() {
		for (Actor a : desktop.appList.getChildren()) {
			// The strip is the Group scrolled by the first PagedScrollView in appList; null is
			// returned when appList has none.
			if (a instanceof PagedScrollView) return ((Group) ((PagedScrollView) a).getActor()).getChildren();
		}
		return null;
	}

	private DeleteButton deleteButton() {
		// Null outside overview, because leaving overview removes the button from the workspace's
		// children.
		for (Actor a : ws().getChildren()) if (a instanceof DeleteButton) return (DeleteButton) a;
		return null;
	}

	@Test
	public void longPressOnAnEmptySpotOpensOverviewAndBackOrResumeLeavesIt() throws Exception {
		installApps(12);
		// An icon saved on screen 1 gives the desktop a second page, so it starts with 2.
		save(AppInfo.ICON_TYPE, AppInfo.CONTAINER_DESKTOP, 1, 0, 0);
		start();
		assertEquals(2, ws().getPageCount());
		openOverview();
		assertTrue(desktop.isOverviewMode());
		assertEquals(0.8f, ws().getScaleX(), 1e-4);
		assertTrue(desktop.appList.isVisible());
		assertEquals(0, desktop.appList.getY(), 1e-4);
		// The strip holds every loaded app, in the same order as the loaded list.
		assertEquals(launcher.getLoadedApps().size(), strip().size);
		for (int i = 0; i < strip().size; i++) {
			assertEquals(launcher.getLoadedApps().get(i).packageName, ((AppIcon) strip().get(i)).getInfo().packageName);
		}
		// Overview appends an extra last page flagged isHomeScreen, and leaving it drops that page
		// again.
		assertEquals(3, ws().getPageCount());
		assertTrue(ws().getPageView(2).isHomeScreen);
		assertNotNull(deleteButton());

		assertTrue(back());
		assertFalse(desktop.isOverviewMode());
		assertEquals(1f, ws().getScaleX(), 1e-4);
		assertEquals(2, ws().getPageCount());
		assertNull(deleteButton());

		openOverview();
		assertTrue(desktop.isOverviewMode());
		// Pausing and resuming alone leaves overview, with no key press.
		controller.pause().resume();
		settle();
		assertFalse(desktop.isOverviewMode());
		assertEquals(1f, ws().getScaleX(), 1e-4);
		assertEquals(2, ws().getPageCount());

		openOverview();
		swipeToNextPage();
		swipeToNextPage();
		// Two swipes reach the extra last page, index 2. Back removes it, so the view falls to the
		// last real page, 1, scrolled to 1 × 1080.
		assertEquals(2, ws().getCurrentPage());
		assertTrue(back());
		assertEquals(2, ws().getPageCount());
		assertEquals(1, ws().getCurrentPage());
		assertEquals(1080, ws().getScrollX());
	}

	@Test
	public void aTappedStripAppFliesToTheFirstFreeCellAndIsSavedUntilThePageIsFull() throws Exception {
		installApps(3);
		LauncherPrefs.writeBoolean(RuntimeEnvironment.getApplication(), "launcher_isfirst", false);
		for (int y = 0; y < 6; y++) {
			// Fills screen 0's 4 by 6 grid except (1, 2) and (3, 4), so those two are the only
			// free cells.
			for (int x = 0; x < 4; x++) if (!(x == 1 && y == 2) && !(x == 3 && y == 4)) save(AppInfo.ICON_TYPE, AppInfo.CONTAINER_DESKTOP, 0, x, y);
		}
		start();
		WorkspaceScreen page = ws().getPageView(0);
		openOverview(410, 804); // the free cell (1, 2)
		// Whether the grid is scanned by row or by column, (1, 2) comes before (3, 4).
		int[][] free = {{1, 2}, {3, 4}};
		for (int i = 0; i < 2; i++) {
			String pkg = launcher.getLoadedApps().get(i).packageName;
			tap(strip().get(i));
			AppIcon added = page.getIconAt(free[i][0], free[i][1]);
			assertEquals(pkg, added.getInfo().packageName);
			// The icon is placed in its cell at once but stays hidden while it flies from the
			// strip; settle() ends the flight and shows it.
			assertFalse(added.isVisible());
			settle();
			assertTrue(added.isVisible());
			boolean saved = false;
			for (AppInfo row : LauncherModel.queryAllApps()) {
				// The |= runs over every row, so one row with the package at screen 0 and this
				// cell is enough.
				saved |= pkg.equals(row.packageName) && row.screen == 0 && row.cellX == free[i][0] && row.cellY == free[i][1];
			}
			assertTrue(saved);
		}
		// Counts taken once both free cells are used, to show that the third tap saves and adds
		// nothing.
		int rows = LauncherModel.queryAllApps().size(), children = page.getChildren().size;
		tap(strip().get(2));
		settle();
		// The toast shown when the page has no free cell left.
		assertEquals("无法添加，没有空位置", ShadowToast.getTextOfLatestToast());
		assertEquals(rows, LauncherModel.queryAllApps().size());
		assertEquals(children, page.getChildren().size);
	}

	@Test
	public void aFlightStartedWhenAnotherEndsRunsToItsOwnEnd() {
		installApps(11);
		start();
		ItemTransition transition = desktop.getItemTransition();
		BobbingIcon first = new BobbingIcon(null), second = new BobbingIcon(null);
		List<BobbingIcon> ended = new ArrayList<>();
		// The first icon flies from (0, 0) to (100, 0), and its onEnd starts the second flight on
		// the same transition from inside the end callback.
		transition.start(first, new Vector2(), new Vector2(100, 0), new ItemTransition.TransitionListener() {
			@Override
			public void onStart(BobbingIcon icon) {
			}

			@Override
			public void onEnd(BobbingIcon icon) {
				ended.add(icon);
				if (icon == first) transition.start(second, new Vector2(), new Vector2(0, 100), this);
			}
		});
		settle();
		settle();
		// Both flights ended, in order, so a flight started from onEnd is not cut short by the end
		// of the flight that called it.
		assertEquals(List.of(first, second), ended);
	}

	@Test
	public void tappingTheHomePageInOverviewInsertsANewPageBeforeIt() {
		installApps(12);
		start();
		openOverview();
		tap(540, 900); // the first page is no home page
		settle();
		// Tapping page 0, which is not the home page, adds nothing: the desktop's one page plus
		// the extra home page make 2.
		assertEquals(2, ws().getPageCount());
		swipeToNextPage();
		WorkspaceScreen home = ws().getPageView(1);
		assertTrue(home.isHomeScreen);
		tap(540, 900);
		settle();
		assertEquals(3, ws().getPageCount());
		// The new page goes in at index 1 and pushes the home page to 2, and screenIndex is
		// renumbered to match.
		assertSame(home, ws().getPageView(2));
		WorkspaceScreen added = ws().getPageView(1);
		assertFalse(added.isHomeScreen);
		assertEquals(0, added.getChildren().size);
		assertEquals(1, added.screenIndex);
		assertEquals(2, home.screenIndex);
	}

	@Test
	public void theDeletePageButtonRemovesAPageOtherThanTheFirst() throws Exception {
		installApps(12);
		save(AppInfo.ICON_TYPE, AppInfo.CONTAINER_DESKTOP, 1, 0, 0);
		start();
		openOverview();
		// Hidden on page 0, so only later pages offer deletion.
		assertFalse(deleteButton().isVisible());
		swipeToNextPage();
		WorkspaceScreen second = ws().getPageView(1);
		assertTrue(deleteButton().isVisible());
		tap(deleteButton());
		settle();
		assertEquals(2, ws().getPageCount());
		assertNull(second.getParent());
		assertEquals(0, ws().getCurrentPage());
		// Deleting page 1 of 3 leaves page 0 and the home page, and the view returns to page 0 at
		// scroll 0.
		assertEquals(0, ws().getScrollX());
	}

	@Test
	public void theStripMenuButtonShowsItsToast() {
		installApps(12);
		start();
		openOverview();
		tap(button(desktop.appList));
		// A few frames are enough for the button's click to post its toast.
		frames(5);
		assertEquals("菜单", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void swipingUpOpensTheDrawerOnLandscapePagesAndHomeSwipeDownOrBackReturn() {
		installApps(24);
		start();
		List<AppInfo> apps = launcher.getLoadedApps();
		// The number of cells on one drawer page; the drawer lays its apps out on the landscape
		// grid.
		int perPage = LayoutConfig.landscapeCellCountX * LayoutConfig.landscapeCellCountY;
		swipe(960, 1500, 960, 700, 10, 20); // up the free column 3
		settle();
		assertTrue(desktop.isAppDrawerVisible());
		assertFalse(ws().isVisible());
		assertTrue(desktop.indicator.compact);
		assertEquals(2, desktop.appDrawer.getPageCount());
		// The second drawer page holds whatever is left after a full first page.
		assertEquals(apps.size() - perPage, desktop.appDrawer.getPageView(1).getChildren().size);
		for (int i = 0; i < apps.size(); i++) {
			WorkspaceScreen page = desktop.appDrawer.getPageView(i / perPage);
			// App i goes to page i / perPage and, with k = i % perPage, to cell (k % X, k / X) in
			// row order; if landscapeCellCountX were 4, k = 6 would be cell (2, 1).
			AppIcon icon = page.getIconAt(i % perPage % LayoutConfig.landscapeCellCountX, i % perPage / LayoutConfig.landscapeCellCountX);
			assertEquals(apps.get(i).packageName, icon.getInfo().packageName);
			// Every icon lies within the 1080 by 1920 screen.
			assertTrue(icon.getX() >= 0 && icon.getY() >= 0 && icon.getRight() <= 1080 && icon.getTop() <= 1920);
		}
		swipeToNextPage();
		assertEquals(1, desktop.appDrawer.getCurrentPage());
		tap(button(desktop.appDrawer));
		settle();
		assertFalse(desktop.isAppDrawerVisible());
		assertTrue(ws().isVisible());
		assertFalse(desktop.indicator.compact);

		swipe(960, 1500, 960, 700, 10, 20);
		settle();
		assertTrue(desktop.isAppDrawerVisible());
		// A downward drag from y 600 to y 1400 closes the drawer.
		swipe(540, 600, 540, 1400, 10, 20);
		settle();
		assertFalse(desktop.isAppDrawerVisible());

		swipe(960, 1500, 960, 700, 10, 20);
		settle();
		assertTrue(desktop.isAppDrawerVisible());
		assertTrue(back());
		assertFalse(desktop.isAppDrawerVisible());
		assertTrue(ws().isVisible());
		assertEquals(1f, ws().getScaleX(), 1e-4);
	}

	@Test
	public void backOnThePlainDesktopIsConsumedAndChangesNothing() {
		installApps(12);
		start();
		assertTrue(back());
		assertFalse(desktop.isOverviewMode());
		assertFalse(desktop.isAppDrawerVisible());
		// Back is consumed, yet the activity is not finishing.
		assertFalse(launcher.isFinishing());
		assertEquals(1, ws().getPageCount());
		assertEquals(0, ws().getCurrentPage());
		assertEquals(1f, ws().getScaleX(), 1e-4);
	}

	@Test
	public void theStripIsFilledOnEachEntryInOneRowThatScrollsAndIsEmptiedOnLeaving() {
		installApps(12);
		start();
		openOverview();
		assertTrue(back());
		assertEquals(0, strip().size);
		assertFalse(desktop.appList.isVisible());
		// On leaving, the list is hidden with its top at or below 0 in stage y, below the bottom
		// edge.
		assertTrue(desktop.appList.getTop() <= 0);
		openOverview();
		int n = launcher.getLoadedApps().size();
		assertEquals(n, strip().size);
		float gap = desktop.appList.getHeight() * 0.15f;
		// Icons sit in one row with a gap of 15% of the list height: icon i starts at gap + i ×
		// (drawerCellWidth + gap). A height of 200, for example, gives gap 30 and icon 2 at 30 + 2
		// × (drawerCellWidth + 30).
		for (int i = 0; i < n; i++) assertEquals(gap + i * (Dimens.drawerCellWidth + gap), strip().get(i).getX(), 0.01f);
		swipe(900, 1800, 200, 1800, 10, 20);
		settle();
		// The icon's parent is the scrolled Group, and that Group's parent is the PagedScrollView.
		// The drag near the bottom scrolls the strip and leaves the workspace on page 0.
		assertTrue(((PagedScrollView) strip().get(0).getParent().getParent()).getScrollX() > 0);
		assertEquals(0, ws().getCurrentPage());
	}

	@Test
	public void aFullDrawerPageMakesNoEmptyPageAndReopeningKeepsThePagesOfCopies() {
		int perPage = LayoutConfig.landscapeCellCountX * LayoutConfig.landscapeCellCountY;
		installApps(perPage - 1);
		start();
		// The launcher loads one app beyond those installed, so the apps fill exactly one drawer
		// page.
		assertEquals(perPage, launcher.getLoadedApps().size());
		int rows = LauncherModel.queryAllApps().size();
		// Opening twice checks that a full page adds no empty second page and that a reopening
		// doesn't stack new copies.
		for (int round = 0; round < 2; round++) {
			swipe(960, 1500, 960, 700, 10, 20);
			settle();
			assertEquals(1, desktop.appDrawer.getPageCount());
			assertEquals(perPage, desktop.appDrawer.getPageView(0).getChildren().size);
			assertTrue(back());
		}
		AppIcon last = desktop.appDrawer.getPageView(0).getIconAt(LayoutConfig.landscapeCellCountX - 1, LayoutConfig.landscapeCellCountY - 1);
		assertEquals(AppInfo.CONTAINER_ALLAPP, last.getInfo().container);
		// The drawer shows a CONTAINER_ALLAPP copy of the last app, while the loaded list keeps
		// its CONTAINER_DESKTOP entry.
		assertEquals(AppInfo.CONTAINER_DESKTOP, launcher.getLoadedApps().get(perPage - 1).container);
		// Opening the drawer saves no rows.
		assertEquals(rows, LauncherModel.queryAllApps().size());
	}

	@Test
	public void backClosesAnOpenFolderBeforeItLeavesOverview() throws Exception {
		installApps(3);
		saveFolderOfTwo();
		start();
		openOverview();
		tap(ws().getPageView(0).getIconAt(1, 0));
		settle();
		ScreenPage icon = (ScreenPage) ws().getPageView(0).getIconAt(1, 0);
		// An open folder's grid is parented to the item transition.
		assertSame(desktop.getItemTransition(), icon.folderGrid.getParent());
		assertTrue(back());
		assertNull(icon.folderGrid.getParent());
		// The first back closes only the folder; overview and its 0.8 scale remain until the
		// second back.
		assertTrue(desktop.isOverviewMode());
		assertEquals(0.8f, ws().getScaleX(), 1e-4);
		assertTrue(back());
		assertFalse(desktop.isOverviewMode());
	}
}
