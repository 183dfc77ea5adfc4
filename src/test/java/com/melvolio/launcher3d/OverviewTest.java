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
import com.badlogic.gdx.utils.SnapshotArray;
import com.lidroid.xutils.DbUtils;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.DeleteButton;
import com.melvolio.launcher3d.workspace.FolderWidget;
import com.melvolio.launcher3d.workspace.PagedScrollView;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Overview (the app strip, adding and deleting pages), the app drawer and the back key, from the
 * Launcher start, driven by touches on the GL view and keys sent to the activity.
 */
public class OverviewTest extends LauncherTestBase {

	private WorkspaceDragController ws() {
		return desktop.getWorkspace();
	}

	/** Saves an app item (app1) at a cell of the desktop before the start, in container (a folder id or the desktop). */
	private static AppInfo save(int type, int container, int screen, int cellX, int cellY) throws Exception {
		AppInfo info = new AppInfo();
		info.packageName = "com.example.app1";
		info.type = type;
		info.container = container;
		info.screen = screen;
		info.cellX = cellX;
		info.cellY = cellY;
		DbUtils.create(RuntimeEnvironment.getApplication()).saveBindingId(info);
		return info;
	}

	/** A tap at the middle of the actor as it shows on screen. */
	private static void tap(Actor actor) {
		Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		touch(MotionEvent.ACTION_DOWN, p.x, 1920 - p.y);
		touch(MotionEvent.ACTION_UP, p.x, 1920 - p.y);
	}

	private boolean back() {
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
		longPressDrag(151, 490);
		settle();
	}

	private void swipeToNextPage() {
		swipe(900, 900, 200, 900, 10, 20);
		frames(40);
	}

	private SnapshotArray<Actor> strip() {
		for (Actor a : desktop.appList.getChildren()) {
			if (a instanceof PagedScrollView) return ((Group) ((PagedScrollView) a).getActor()).getChildren();
		}
		return null;
	}

	private DeleteButton deleteButton() {
		for (Actor a : ws().getChildren()) if (a instanceof DeleteButton) return (DeleteButton) a;
		return null;
	}

	@Test
	public void longPressOnAnEmptySpotOpensOverviewAndBackOrResumeLeavesIt() throws Exception {
		installApps(12);
		save(AppInfo.ICON_TYPE, AppInfo.CONTAINER_DESKTOP, 1, 0, 0);
		start();
		assertEquals(2, ws().getPageCount());
		openOverview();
		assertTrue(desktop.isReady());
		assertEquals(0.8f, ws().getScaleX(), 1e-4);
		assertTrue(desktop.appList.isVisible());
		assertEquals(0, desktop.appList.getY(), 1e-4);
		System.out.println("apps " + launcher.getLoadedApps().size() + " strip " + strip().size);
		assertEquals(launcher.getLoadedApps().size(), strip().size);
		for (int i = 0; i < strip().size; i++) {
			assertEquals(launcher.getLoadedApps().get(i).packageName, ((AppIcon) strip().get(i)).getInfo().packageName);
		}
		assertEquals(3, ws().getPageCount());
		assertTrue(ws().getPageView(2).isHomeScreen);
		assertNotNull(deleteButton());
		System.out.println("delete visible on 0 " + deleteButton().isVisible());

		assertTrue(back());
		assertFalse(desktop.isReady());
		assertEquals(1f, ws().getScaleX(), 1e-4);
		assertEquals(2, ws().getPageCount());
		assertNull(deleteButton());
		assertFalse(desktop.appList.isVisible());

		openOverview();
		assertTrue(desktop.isReady());
		controller.pause().resume();
		settle();
		assertFalse(desktop.isReady());
		assertEquals(1f, ws().getScaleX(), 1e-4);
		assertEquals(2, ws().getPageCount());

		openOverview();
		swipeToNextPage();
		swipeToNextPage();
		assertEquals(2, ws().getCurrentPage());
		assertTrue(back());
		assertEquals(2, ws().getPageCount());
		assertEquals(1, ws().getCurrentPage());
		System.out.println("scrollX " + ws().getScrollX());
	}
}
