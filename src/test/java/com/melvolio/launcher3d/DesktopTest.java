package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.GLWidgetIcon;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;

import java.util.List;

public class DesktopTest extends LauncherTestBase {

	@Test
	public void firstLaunchSavesAndShowsTheDefaultDesktop() {
		installApps(12);
		start();
		List<AppInfo> saved = LauncherModel.queryAllApps();
		assertEquals(10, saved.size());
		WorkspaceScreen page = desktop.getWorkspace().getPageView(0);
		waitFor(() -> page.getChildren().size == 10);
		assertTrue(page.getIconAt(2, 0) instanceof GLWidgetIcon);
		assertTrue(page.getIconAt(3, 0) instanceof GLWidgetIcon);
		int[][] cells = {{0, 2}, {1, 2}, {2, 2}, {0, 3}, {1, 3}, {2, 3}, {0, 4}, {1, 4}, {2, 4}};
		int[] apps = {1, 2, 3, 5, 6, 7, 8, 9, 10};
		for (int i = 0; i < cells.length; i++) {
			AppIcon icon = page.getIconAt(cells[i][0], cells[i][1]);
			assertEquals(launcher.getLoadedApps().get(apps[i]).packageName, icon.getInfo().packageName);
		}
		System.out.println("pages=" + desktop.getWorkspace().getPageCount());
	}
}
