package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;

import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;

/**
 * Dragging desktop icons from the Launcher start, with touches on the GL view and results read
 * back from the database.
 */
public class DragTest extends LauncherTestBase {
	WorkspaceDragController workspace;

	private WorkspaceScreen startDesktop() {
		installApps(12);
		start();
		workspace = desktop.getWorkspace();
		WorkspaceScreen page = workspace.getPageView(0);
		waitFor(() -> page.getChildren().size == 10);
		return page;
	}

	/** The centre of a cell on screen (y down), shifted by dy. */
	private static float[] at(WorkspaceScreen page, int cellX, int cellY, float dy) {
		float[] xy = page.computePosition(cellX, cellY, 1, 1);
		return new float[]{xy[0] - page.getIconWidth() + page.getGapX() / 2, 1920 - (xy[1] - page.getIconHeight() + page.getGapY() / 2) + dy};
	}

	private static AppInfo row(String packageName) {
		for (AppInfo info : LauncherModel.queryAllApps()) if (packageName.equals(info.packageName)) return info;
		return null;
	}

	@Test
	public void anIconDroppedOnAnEmptyCellLandsThereAndIsSaved() {
		WorkspaceScreen page = startDesktop();
		AppIcon icon = page.getIconAt(0, 2);
		String pkg = icon.getInfo().packageName;
		float[] from = at(page, 0, 2, 0), to = at(page, 1, 1, 0);
		longPressDrag(from[0], from[1], to[0], to[1]);
		AppInfo saved = row(pkg);
		assertEquals(1, saved.cellX);
		assertEquals(1, saved.cellY);
		assertEquals(icon, page.getIconAt(1, 1));
	}
}
