/*
 * Starts the launcher with a given number of installed apps and checks the desktop it builds and
 * keeps: the defaults saved on first launch, pages built from saved rows, wallpaper copying and
 * fallback, the batch colour after drawing, cell height after insets, database operations and
 * layout figures. The restart helper lets a second round read back what the first one saved.
 */
package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.gpu.GpuStandIn;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.GLWidgetIcon;
import com.melvolio.launcher3d.workspace.ScreenPage;
import com.melvolio.launcher3d.workspace.WallpaperBackground;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Installed apps, the saved desktop, the wallpaper and the insets, from the Launcher start.
 */
public class DesktopTest extends LauncherTestBase {

	private WorkspaceScreen page(int i) {
		WorkspaceScreen page = desktop.getWorkspace().getPageView(i);
		// Pages fill asynchronously, so the page is returned only once it has at least one child.
		waitFor(() -> page.getChildren().size > 0);
		return page;
	}

	/** A copy of the asset outside the app's data, as a picture sent to the launcher would be. */
	private static File wallpaperSource(String asset) throws Exception {
		File source = File.createTempFile("wallpaper", asset);
		Files.copy(new File("src/main/assets/" + asset).toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return source;
	}

	private void restart() throws InterruptedException {
		// start() then launches the Launcher again from what was saved.
		GpuStandIn.finish(controller);
		start();
	}

	@Test
	public void firstLaunchSavesTheDefaultDesktopOnceAndShowsItAgainOnRestart() throws Exception {
		installApps(12);
		start();
		assertFalse(LauncherPrefs.isFirstLaunch());
		// The first round checks the desktop written on first launch and the second checks it
		// after a restart. Both expect 10 rows, so the defaults are saved only once.
		for (int round = 0; round < 2; round++) {
			assertEquals(10, LauncherModel.queryAllApps().size());
			WorkspaceScreen page = page(0);
			waitFor(() -> page.getChildren().size == 10);
			assertEquals(1, desktop.getWorkspace().getPageCount());
			assertTrue(page.getIconAt(2, 0) instanceof GLWidgetIcon);
			// The widget is one item covering cells (2,0) and (3,0), so both lookups give the same
			// icon.
			assertSame(page.getIconAt(2, 0), page.getIconAt(3, 0));
			// Loaded app indexes placed in row order, three per row from row 2: i = 4 puts app 6
			// at column 1, row 3, and index 4 is not in the list.
			int[] apps = {1, 2, 3, 5, 6, 7, 8, 9, 10};
			for (int i = 0; i < apps.length; i++) {
				AppIcon icon = page.getIconAt(i % 3, 2 + i / 3);
				assertEquals(launcher.getLoadedApps().get(apps[i]).packageName, icon.getInfo().packageName);
			}
			restart();
		}
	}

	@Test
	public void withFewerThanElevenAppsTheDefaultsStopAtTheFirstMissingAppAndAreSavedOnce() throws Exception {
		installApps(4);
		start();
		for (int round = 0; round < 2; round++) {
			assertFalse(LauncherPrefs.isFirstLaunch());
			// The launcher itself and 4 apps: the widget, then loaded apps 1, 2 and 3; app 5 is missing.
			assertEquals(5, launcher.getLoadedApps().size());
			assertEquals(4, LauncherModel.queryAllApps().size());
			WorkspaceScreen page = page(0);
			waitFor(() -> page.getChildren().size == 4);
			assertTrue(page.getIconAt(2, 0) instanceof GLWidgetIcon);
			// Apps 1 to 3 take columns 0 to 2 of row 2.
			for (int i = 0; i < 3; i++)
				assertEquals(launcher.getLoadedApps().get(i + 1).packageName, page.getIconAt(i, 2).getInfo().packageName);
			restart();
		}
	}

	@Test
	public void savedItemsMakeTheirPagesAndAFolderHoldsItsChildren() throws Exception {
		installApps(11);
		saveFolderOfTwo();
		// An item saved on screen 2 makes the workspace build three pages.
		save(AppInfo.ICON_TYPE, AppInfo.CONTAINER_DESKTOP, 2, 3, 0);
		start();
		page(2);
		assertEquals(3, desktop.getWorkspace().getPageCount());
		assertEquals("com.example.app1", desktop.getWorkspace().getPageView(2).getIconAt(3, 0).getInfo().packageName);
		ScreenPage icon = (ScreenPage) page(0).getIconAt(1, 0);
		assertEquals(2, icon.items.size());
		// The folder holds both children, yet it is page 0's only child, so its children are not
		// separate page icons.
		assertEquals(1, page(0).getChildren().size);
	}

	@Test
	public void aWallpaperExtraIsCopiedSetAndStoredReplacesThePreviousCopyAndAMissingOneFallsBack() throws Exception {
		installApps(11);
		File source = wallpaperSource("default_wallpaper_blur.jpg");
		// The extra names a file path. The launcher copies that file into its files directory
		// under a name ending in _wp and stores the copy's path.
		start(new Intent().putExtra("WallpaperBean", source.getPath()));
		waitFor(() -> !LauncherPrefs.getWallpaper().isEmpty());
		String stored = LauncherPrefs.getWallpaper();
		assertTrue(stored.startsWith(launcher.getFilesDir().getPath()) && stored.endsWith("_wp"));
		assertEquals(stored, WallpaperBackground.wallpaperPath);
		restart();
		assertEquals(stored, WallpaperBackground.wallpaperPath);
		// A second intent with the same source must produce a new copy and delete the first one.
		controller.newIntent(new Intent().putExtra("WallpaperBean", source.getPath()));
		waitFor(() -> !LauncherPrefs.getWallpaper().equals(stored));
		String second = LauncherPrefs.getWallpaper();
		assertFalse(new File(stored).exists());
		assertTrue(second.startsWith(launcher.getFilesDir().getPath()) && second.endsWith("_wp") && new File(second).exists());
		assertEquals(second, WallpaperBackground.wallpaperPath);
		// A stored path whose file no longer exists falls back, on restart, to the bundled asset
		// name.
		LauncherPrefs.setWallpaper(new File(launcher.getFilesDir(), "gone_wp").getPath());
		restart();
		assertEquals("default_wallpaper_blur.jpg", WallpaperBackground.wallpaperPath);
	}

	@Test
	public void aSecondWallpaperSentWhileTheFirstStillCompletesIsTheOneSet() throws Exception {
		installApps(11);
		start();
		File first = wallpaperSource("default_wallpaper_blur.jpg"), second = wallpaperSource("ic_launcher.png");
		// The IO work runs when the test says, so the first copy's completion reaches the main
		// thread after the second intent and before the second copy.
		TestScheduler io = new TestScheduler();
		RxJavaHooks.setOnIOScheduler(scheduler -> io);
		try {
			controller.newIntent(new Intent().putExtra("WallpaperBean", first.getPath()));
			io.triggerActions();
			controller.newIntent(new Intent().putExtra("WallpaperBean", second.getPath()));
			// Idling the main looper delivers the first copy's completion after the second intent
			// has been handled.
			shadowOf(Looper.getMainLooper()).idle();
			io.triggerActions();
		} finally {
			RxJavaHooks.reset();
		}
		frames(3);
		// Comparing file lengths tells the two sources apart, so the stored file must be the
		// second copy.
		assertEquals(second.length(), new File(LauncherPrefs.getWallpaper()).length());
		assertEquals(LauncherPrefs.getWallpaper(), WallpaperBackground.wallpaperPath);
	}

	@Test
	public void anIconAndTheWallpaperDrawnAtHalfAlphaGiveTheBatchItsColourBack() {
		installApps(11);
		start();
		SpriteBatch batch = new SpriteBatch();
		batch.begin();
		// Each draw at alpha 0.5 must leave the batch colour white, so later draws are not tinted.
		page(0).getIconAt(0, 2).draw(batch, 0.5f);
		assertEquals(Color.WHITE, batch.getColor());
		WallpaperBackground.enabled = false;
		WallpaperBackground.drawFallback(batch, 0.5f);
		assertEquals(Color.WHITE, batch.getColor());
		batch.end();
		WallpaperBackground.enabled = true;
		desktop.wallpaper.draw(batch, desktop.getStage().getCamera(), 0.5f);
		assertEquals(Color.WHITE, batch.getColor());
	}

	@Test
	public void insetsChangeTheCellHeightOfTheNextLayout() {
		installApps(11);
		start();
		// 312.8 is (1920 - 43.2) / 6, six rows with no insets. Insets of 63 at the top and 126 at
		// the bottom are taken out before dividing.
		assertEquals(312.8f, LayoutConfig.portraitCellHeight, 0.01f);
		launcher.rootLayout.setInsets(new Rect(0, 63, 0, 126));
		frames(1);
		assertEquals((1920 - 43.2f - 63 - 126) / 6, LayoutConfig.portraitCellHeight, 0.01f);
	}

	@Test
	public void theDatabaseSavesUpdatesFindsAndDeletesItems() {
		installApps(11);
		start();
		AppInfo folder = new AppInfo();
		folder.type = AppInfo.ICON_FOLD_TYPE;
		LauncherModel.saveOrUpdate(folder);
		AppInfo child = new AppInfo();
		child.container = folder.id;
		LauncherModel.saveOrUpdate(child);
		// saveOrUpdate gives a new row an id, and the child, saved second, gets the larger one.
		assertTrue(child.id > folder.id && folder.id > 0);
		child.cellX = 3;
		LauncherModel.saveOrUpdate(child);
		List<AppInfo> all = LauncherModel.queryAllApps();
		// The 10 default rows plus the folder and the child make 12; the update changed the last
		// row and did not add one.
		assertEquals(12, all.size());
		assertEquals(3, all.get(11).cellX);
		assertTrue(LauncherModel.isInsideFolder(child));
		assertEquals(folder.id, LauncherModel.findFolder(child).id);
		// Deleting the folder leaves the child's row, so the count drops only to 11, but the child
		// no longer counts as inside a folder.
		LauncherModel.deleteApp(folder);
		assertFalse(LauncherModel.isInsideFolder(child));
		assertNull(LauncherModel.findFolder(child));
		assertEquals(11, LauncherModel.queryAllApps().size());
	}

	@Test
	public void layoutFiguresAndIconSizesFollowTheScreen() {
		// At 1080 by 1920 a cell gap is 259.2 wide. On 6 rows, cell (3,5) is in the bottom row, so
		// its y is just the origin plus the inset, while its x adds three gaps.
		LayoutConfig.computeLayout(1080, 1920);
		assertEquals(259.2f, LayoutConfig.portraitCellWidth, 0.01f);
		assertEquals(177.12f, LayoutConfig.portraitContentWidth, 0.01f);
		assertEquals(LayoutConfig.portraitContentWidth, Dimens.cellWidth, 0);
		assertTrue(Dimens.labelWidth > Dimens.cellWidth);
		assertTrue(Dimens.drawerCellHeight >= Dimens.drawerCellWidth + Dimens.drawerLabelHeight);
		WorkspaceScreen page = new WorkspaceScreen(6, 4);
		float[] last = page.computePosition(3, 5, 1, 1);
		assertEquals(21.6f + 3 * 259.2f + 41.04f, last[0], 0.01f);
		assertEquals(21.6f + 41.04f, last[1], 0.01f);
	}
}
