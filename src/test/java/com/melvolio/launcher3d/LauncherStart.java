/*
 * Starts the launcher once with 12 installed apps, waits until page 0 has children and 20 more
 * frames have run, then prints the page count and one line per icon on every page. Each line names
 * a folder by its item count, an item whose widgetId is 10001 as a widget, and anything else by
 * its app name, followed by its screen, cell and span. Children that are not AppIcons are skipped.
 */
package com.melvolio.launcher3d;

import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.ScreenPage;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;

/**
 * The start (README): runs the Launcher in its host, Robolectric, on a device with 12 installed apps
 * and a 1080x1920 screen through the GPU stand-in, then prints what the desktop holds. Not part of
 * the test run (its name matches no test pattern).
 */
public class LauncherStart extends LauncherTestBase {
	@Test
	public void run() {
		installApps(12);
		start();
		WorkspaceDragController workspace = desktop.getWorkspace();
		waitFor(() -> workspace.getPageCount() > 0 && workspace.getPageView(0).getChildren().size > 0);
		frames(20);
		System.out.println("Desktop: " + workspace.getPageCount() + " page(s), " + launcher.getLoadedApps().size() + " installed apps");
		for (int p = 0; p < workspace.getPageCount(); p++) {
			WorkspaceScreen page = workspace.getPageView(p);
			for (int i = 0; i < page.getChildren().size; i++) {
				if (!(page.getChildren().get(i) instanceof AppIcon)) continue;
				AppIcon icon = (AppIcon) page.getChildren().get(i);
				AppInfo info = icon.getInfo();
				String title = icon instanceof ScreenPage ? "folder of " + ((ScreenPage) icon).items.size()
						: info.widgetId == 10001 ? "widget" : info.appName;
				System.out.println("  page " + p + " (screen " + info.screen + "): " + title + " at cell "
						+ info.cellX + "," + info.cellY + " span " + info.spanX + "x" + info.spanY);
			}
		}
	}
}
