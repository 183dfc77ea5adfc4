/*
 * Starts the launcher under Robolectric and checks what starting sets up: the application
 * instance, a root layout holding the container first and a GLSurfaceView second, window flags
 * that draw system bar backgrounds without a translucent status bar, a toast, the workspace and a
 * running render loop.
 */
package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends LauncherTestBase {

	@Test
	public void theAppProcessStartsWithItsInstance() {
		assertSame(RuntimeEnvironment.getApplication(), LauncherApplication.getInstance());
	}

	@Test
	public void theLauncherStartsItsViewsWindowToastAndDesktop() {
		installApps(11);
		launch(new android.content.Intent());
		assertSame(launcher.rootLayout, launcher.getContainer().getParent());
		assertSame(launcher.getContainer(), launcher.rootLayout.getChildAt(0));
		assertTrue(launcher.rootLayout.getChildAt(1) instanceof GLSurfaceView);
		int flags = launcher.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNotNull(desktop.getWorkspace());
		// The frame id must advance by at least three over three frames, which shows that
		// rendering keeps going after start.
		long frame = Gdx.graphics.getFrameId();
		frames(3);
		assertTrue(Gdx.graphics.getFrameId() >= frame + 3);
	}
}
