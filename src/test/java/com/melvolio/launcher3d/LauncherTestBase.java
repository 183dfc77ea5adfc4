/*
 * Gives each test one launched Launcher and a simulated clock that moves everything together. step
 * sleeps real time for background threads and libGDX timers, advances the main looper by the same
 * amount, then draws one frame through GpuStandIn. waitFor, frames, touch, swipe and longPressDrag
 * are all built on step, so a touch is queued and takes effect on the following frame. Tests
 * install apps before start or launch so the launcher finds them as it loads, and tearDown puts
 * back the static state a test may have changed.
 */
package com.melvolio.launcher3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;

import com.badlogic.gdx.utils.Timer;
import com.lidroid.xutils.DbUtils;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.gpu.GpuStandIn;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.DrawableCache;
import com.melvolio.launcher3d.workspace.WallpaperBackground;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the Launcher activity on apps installed on the device, with the GPU stand-in as its
 * surface, and drives it as the program runs: the model's IO thread, the main looper and frames.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
	/**
	 * Kept so tearDown can finish the activity; null means the test never launched.
	 */
	protected ActivityController<Launcher> controller;
	protected Launcher launcher;
	protected LauncherGdxApp desktop;

	/** Installs n launchable apps, com.example.app0 to app(n-1), labelled "App 0" and on. */
	protected static void installApps(int n) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (int i = 0; i < n; i++) {
			String pkg = "com.example.app" + i;
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.nonLocalizedLabel = "App " + i;
			pm.installPackage(info);
			ComponentName component = new ComponentName(pkg, pkg + ".Main");
			// A MAIN/LAUNCHER filter on a .Main activity is what makes each package launchable.
			// LoadingTest's hidden package has an activity without one.
			pm.addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(component, filter);
		}
	}

	/** Saves an item of app1 straight into the database, as an earlier run would have. */
	protected static AppInfo save(int type, int container, int screen, int cellX, int cellY) throws Exception {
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

	/** A later start: no first launch, and a folder at cell 1,0 of page 0 holding two items. */
	protected static AppInfo saveFolderOfTwo() throws Exception {
		LauncherPrefs.writeBoolean(RuntimeEnvironment.getApplication(), "launcher_isfirst", false);
		AppInfo folder = save(AppInfo.ICON_FOLD_TYPE, AppInfo.CONTAINER_DESKTOP, 0, 1, 0);
		// These rows point at folder.id, so they rely on the save above having set it.
		save(AppInfo.ICON_TYPE, folder.id, 0, 0, 0);
		save(AppInfo.ICON_TYPE, folder.id, 0, 1, 0);
		return folder;
	}

	protected void start() {
		start(new Intent(Intent.ACTION_MAIN));
	}

	/** Starts the activity with a 1080x1920 surface and waits until the installed apps have arrived. */
	protected void start(Intent intent) {
		launch(intent);
		// The installed apps arrive asynchronously, so the condition is polled through steps. The
		// 20 extra frames let the desktop lay out.
		waitFor(() -> !launcher.getLoadedApps().isEmpty());
		frames(20);
	}

	protected void launch(Intent intent) {
		// setup() takes the activity through create, start and resume. The surface is attached
		// only afterwards, and desktop is read once the surface exists.
		controller = Robolectric.buildActivity(Launcher.class, intent).setup();
		launcher = controller.get();
		GpuStandIn.attach(launcher, 1080, 1920);
		desktop = launcher.getDesktop();
	}

	/** Runs frames and the main looper until the condition holds, or fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time and each poll advances 20 ms, so the condition gets at
		// most about 500 checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			step(20);
		}
	}

	/** Waits real time (libGDX timers and RxJava threads), advances the looper's clock as much, then draws a frame. */
	protected static void step(long millis) {
		try {
			// A real sleep is needed because other threads and libGDX timers run on the system
			// clock, not the looper's.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// Runs the main-looper tasks that fall due within the same span, keeping both clocks in
		// step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		GpuStandIn.frame();
	}

	protected static void frames(int n) {
		// Each frame costs 5 ms, so frames(20) is 100 ms on both clocks.
		for (int i = 0; i < n; i++) step(5);
	}

	/** A touch in screen pixels (y down), delivered on the next frame. */
	protected static void touch(int action, float x, float y) {
		GpuStandIn.touch(action, x, y);
		// The event is only queued; the frame of this step delivers it.
		step(5);
	}

	/** Down, moves in steps, up: a swipe from (x0, y0) to (x1, y1) taking about stepMillis per step. */
	protected static void swipe(float x0, float y0, float x1, float y1, int steps, long stepMillis) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			// Linear interpolation: step i lands i/steps of the way, so the last move is exactly
			// (x1, y1) before the up.
			GpuStandIn.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
			step(stepMillis);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** Holds a touch past libGDX's long press (1.1 s), then moves to each point and releases at the last. */
	protected static void longPressDrag(float x, float y, float... path) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// 60 × 25 ms = 1.5 s of hold.
		for (int i = 0; i < 60; i++) step(25);
		for (int i = 0; i + 1 < path.length; i += 2) {
			for (int k = 1; k <= 5; k++) {
				// Each segment starts at the previous point, or at the touch-down point for the
				// first.
				float px = i == 0 ? x : path[i - 2], py = i == 0 ? y : path[i - 1];
				GpuStandIn.touch(MotionEvent.ACTION_MOVE, px + (path[i] - px) * k / 5, py + (path[i + 1] - py) * k / 5);
				step(20);
			}
			// The finger rests 600 ms at each point, so hover reactions such as reordering can
			// play out before the next segment.
			for (int k = 0; k < 30; k++) step(20);
		}
		// With no path, the finger lifts where it went down.
		touch(MotionEvent.ACTION_UP, path.length > 1 ? path[path.length - 2] : x, path.length > 1 ? path[path.length - 1] : y);
		frames(20);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Nothing was launched, so there is nothing to finish or reset.
		if (controller == null) return;
		GpuStandIn.finish(controller);
		// These are static, so they outlive the test. Each is put back to its start value so tests
		// don't depend on the order they run in.
		Timer.instance().clear();
		DrawableCache.getInstance().clearAll();
		WorkspaceDragController.overviewMode = false;
		PagedView.passThrough = false;
		WallpaperBackground.enabled = true;
		LauncherGdxApp.animating = false;
		LayoutConfig.insetTop = LayoutConfig.insetBottom = 0;
	}
}
