/*
 * Turns the desktop's pages with touches fed through GpuStandIn, running frames while the main
 * looper's clock advances. The tests then check the workspace scroll, the page indicator's private
 * fields, what the page effects draw and the GL calls the cube effect makes. The cube test swaps
 * Gdx.gl20 for a logging Proxy that passes every call on, and it restores the original in finally.
 */
package com.melvolio.launcher3d.model;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.melvolio.launcher3d.LauncherTestBase;
import com.melvolio.launcher3d.effects.CubeRotateEffect;
import com.melvolio.launcher3d.gpu.GpuStandIn;
import com.melvolio.launcher3d.workspace.PageIndicator;
import com.melvolio.launcher3d.workspace.WallpaperBackground;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Swiping the desktop's pages, from the Launcher start, with touches on the GL view.
 */
public class PagerTest extends LauncherTestBase {
	PagedView workspace;

	/** Starts the launcher and gives its desktop three pages. */
	private void startWithThreePages() {
		installApps(12);
		start();
		workspace = desktop.getWorkspace();
		workspace.addPage(desktop.createScreen());
		// One page from start() plus two added makes three.
		workspace.addPage(desktop.createScreen());
		frames(3);
	}

	/** Drags across the middle of the screen by dx; a finger held still before it lifts makes no fling. */
	private void drag(float dx, boolean holdStill) {
		GpuStandIn.touch(ACTION_DOWN, 540, 1000);
		for (int i = 1; i <= 4; i++) GpuStandIn.touch(ACTION_MOVE, 540 + dx * i / 4, 1000);
		for (int i = 0; holdStill && i < 10; i++) GpuStandIn.touch(ACTION_MOVE, 540 + dx, 1000);
		GpuStandIn.touch(ACTION_UP, 540 + dx, 1000);
		// The scroll runs on the animation clock, which the looper's clock drives here.
		for (int i = 0; i < 20; i++) {
			// Twenty steps of 50 ms give each drag a second to settle.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			GpuStandIn.frame();
		}
	}

	private int indicator(String field) throws ReflectiveOperationException {
		Field f = PageIndicator.class.getDeclaredField(field);
		// count and selected are private int fields, read by reflection.
		f.setAccessible(true);
		return f.getInt(desktop.getIndicator());
	}

	private void assertPage(int page) throws ReflectiveOperationException {
		assertEquals(page, workspace.getCurrentPage());
		// Each page is 1080 wide, so page 2 scrolls to 2160.
		assertEquals(page * 1080, workspace.getScrollX());
		assertEquals(3, indicator("count"));
		assertEquals(page, indicator("selected"));
	}

	@Test
	public void swipesTurnThePageAndTheIndicatorFollows() throws Exception {
		startWithThreePages();
		drag(-600, true);
		assertPage(1);
		drag(-300, true);
		assertPage(1);
		drag(-300, false);
		// -600 passes half of 1080 and turns the page; -300 held still neither passes half nor
		// flings; -300 released while moving flings to page 2.
		assertPage(2);
	}

	@Test
	public void theDesktopLoopsFromItsFirstPageToItsLast() throws Exception {
		startWithThreePages();
		// A rightward fling from page 0 wraps to the last page, 2, and a leftward one wraps back
		// to 0.
		drag(300, false);
		assertPage(2);
		drag(-300, false);
		assertPage(0);
	}

	/** Keeps the page textures drawn and where they land in the view (the batch transform undone). */
	static class RecordingBatch extends SpriteBatch {
		final List<Object> drawn = new ArrayList<>();

		@Override
		public void draw(TextureRegion region, float x, float y, float width, float height) {
			drawn.add(region);
			// Adds the batch transform's x offset, M03, so the recorded x is in view coordinates.
			drawn.add(x + getTransformMatrix().val[Matrix4.M03]);
		}
	}

	@Test
	public void aScrollDrawsThroughTheEffectsAndSettlesToPlainPages() {
		startWithThreePages();
		for (int type = 0; type < 4; type++) {
			workspace.effectController.setEffectType(type);
			drag(-300, false);
			// Starting at page 0, each drag turns one page and the third drag wraps from 2 to 0,
			// which gives (type + 1) % 3: 1, 2, 0, 1.
			assertEquals((type + 1) % 3, workspace.getCurrentPage());
		}
		workspace.effectController.setEffectType(2);
		GpuStandIn.touch(ACTION_DOWN, 540, 1000);
		GpuStandIn.touch(ACTION_MOVE, 240, 1000);
		// Held mid-drag 300 pixels left of page 1 under effect 2, with one frame run.
		GpuStandIn.frame();
		RecordingBatch batch = new RecordingBatch();
		batch.begin();
		workspace.draw(batch, 1);
		// The first two entries, drawn before the pages, are skipped.
		List<Object> pages = batch.drawn.subList(2, batch.drawn.size());
		assertEquals(List.of(workspace.getPageView(1).getPageTexture(), -300f,
				workspace.getPageView(2).getPageTexture(), 780f), pages);
		GpuStandIn.touch(ACTION_UP, 240, 1000);
		// A still drag with no fling, whose 20 frames let the scroll settle.
		drag(0, true);
		batch.drawn.clear();
		workspace.draw(batch, 1);
		// Once settled, no page texture is drawn through the batch, and the wallpaper is back on.
		assertTrue(batch.drawn.isEmpty());
		assertTrue(WallpaperBackground.enabled);
	}

	@Test
	public void theCubeSetsItsUniformsAndDrawsInItsOwnProgramThenGivesTheBatchItsOwnBack() {
		installApps(12);
		start();
		CubeRotateEffect cube = new CubeRotateEffect();
		SpriteBatch batch = new SpriteBatch();
		batch.begin();
		GL20 gpu = Gdx.gl20;
		List<Object> calls = new ArrayList<>();
		Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, m, a) -> {
			if (m.getName().equals("glUseProgram")) calls.add(a[0]);
			if (m.getName().startsWith("glUniform") || m.getName().startsWith("glDraw")) calls.add(m.getName());
			return m.invoke(gpu, a);
		});
		try {
			cube.render(batch, 0.5f, 540, 960, cube.halfDepth(), 30, 0);
		} finally {
			Gdx.gl20 = gpu;
		}
		int own = batch.getShader().getHandle();
		assertNotEquals(own, calls.get(0));
		// The cube binds its own program, sets a matrix and a float uniform, draws, and then
		// rebinds the batch's shader handle.
		assertEquals(List.of(calls.get(0), "glUniformMatrix4fv", "glUniform1f", "glDrawArrays", own), calls);
	}

	@Test
	public void aVerticalSwipeIsReportedOncePerGesture() {
		installApps(12);
		start();
		GpuStandIn.touch(ACTION_DOWN, 540, 1400);
		for (int i = 1; i <= 4; i++) GpuStandIn.touch(ACTION_MOVE, 540, 1400 - 100 * i);
		for (int i = 1; i <= 8; i++) GpuStandIn.touch(ACTION_MOVE, 540, 1000 + 100 * i);
		touch(ACTION_UP, 540, 1800);
		frames(5);
		assertTrue(desktop.isAppDrawerVisible());
		// Up 400 and then down 800 in one gesture opens the drawer once; the down part neither
		// closes it nor scrolls the pages.
		assertEquals(0, desktop.getWorkspace().getScrollX());
	}
}
