/*
 * Checks app loading end to end, then tests the helpers beneath it on their own. The first two
 * tests start the launcher on installed packages and follow icons from the package manager to
 * DrawableCache drawables, and taps to started intents, using tapOn to turn an actor's stage
 * centre into screen touches. The rest only launch the activity so the platform is set up, then
 * drive one piece directly: BackgroundTask's thread hand-off and cancellation, TextIconRenderer
 * bitmaps measured with inkedColumns and brightest, the sw600dp tablet flag, and PagedScrollView's
 * paging and coordinate mapping.
 */
package com.melvolio.launcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.utils.AppLoader;
import com.melvolio.launcher3d.utils.BackgroundTask;
import com.melvolio.launcher3d.utils.DrawableCache;
import com.melvolio.launcher3d.utils.TextIconRenderer;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.GLWidgetIcon;
import com.melvolio.launcher3d.workspace.PagedScrollView;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Installed apps, icons and labels, launching, and the pieces they rest on: the background tasks,
 * the label renderer, the tablet flag and the scroll view.
 */
public class LoadingTest extends LauncherTestBase {

	/** Installs a package whose only activity is not launchable. */
	private static void installHiddenPackage() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.hidden";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// Only an activity is added, with no MAIN/LAUNCHER filter, so the package is installed but
		// has nothing to launch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addActivityIfNotPresent(new ComponentName(info.packageName, info.packageName + ".Settings"));
	}

	private static Drawable[] loaded(boolean label, AppInfo app) {
		// A one-element array is used because the callback lambda can't assign a local. waitFor
		// polls until the callback fills it, so a null drawable would time out.
		final Drawable[] result = new Drawable[1];
		DrawableCache.DrawableCallback callback = drawable -> result[0] = drawable;
		if (label) DrawableCache.getInstance().loadLabelAsync(app, callback);
		else DrawableCache.getInstance().loadIconAsync(app, callback);
		waitFor(() -> result[0] != null);
		return result;
	}

	@Test
	public void launchableAppsAreLoadedWithLabelsAndPlacedWithIcons() throws Exception {
		installApps(11);
		installHiddenPackage();
		start();
		// Without the sw600dp qualifier of the tablet test below, the flag stays off.
		assertFalse(LayoutConfig.isTablet);
		// 11 or more, since the loop below checks that the hidden package was left out.
		waitFor(() -> launcher.getLoadedApps().size() >= 11);

		List<AppInfo> apps = launcher.getLoadedApps();
		AppInfo app3 = null;
		for (AppInfo app : apps) {
			assertFalse(app.packageName.equals("com.example.hidden"));
			if (app.packageName.equals("com.example.app3")) app3 = app;
		}
		assertEquals("App 3", app3.appName);
		assertEquals("com.example.app3.Main", app3.className);

		// The desktop icons get the app's own icon and a label of the label size; the widget,
		// which has no package, falls back to ic_launcher.png.
		WorkspaceScreen screen = desktop.getWorkspace().getPageView(0);
		// Both cells must hold an icon and its drawable, which may arrive after the icon itself.
		waitFor(() -> screen.getIconAt(2, 0) != null && screen.getIconAt(2, 0).getIconDrawable() != null
				&& screen.getIconAt(0, 2) != null && screen.getIconAt(0, 2).getIconDrawable() != null);
		// The same instance as the widget's, so the cache hands out one shared drawable for this
		// name.
		Drawable fallback = DrawableCache.getInstance().loadDrawable("ic_launcher.png");
		AppIcon widget = screen.getIconAt(2, 0);
		assertTrue(widget instanceof GLWidgetIcon);
		assertSame(fallback, widget.getIconDrawable());
		// Laid out again once its drawable came, the widget is fitted to its bounds with a size.
		frames(2);
		// drawWidth is private in AppIcon and read by reflection; it is above zero once the widget
		// has been fitted.
		Field drawWidth = AppIcon.class.getDeclaredField("drawWidth");
		drawWidth.setAccessible(true);
		assertTrue(drawWidth.getFloat(widget) > 0);
		AppIcon icon = screen.getIconAt(0, 2);
		assertNotSame(fallback, icon.getIconDrawable());
		// Icon width equals portraitContentWidth, label width portraitWidgetWidth and label height
		// portraitGap, each truncated to int.
		assertEquals((int) LayoutConfig.portraitContentWidth, icon.getIconDrawable().getRegion().getRegionWidth());
		TextureRegionDrawable label = (TextureRegionDrawable) loaded(true, icon.getInfo())[0];
		assertEquals((int) LayoutConfig.portraitWidgetWidth, label.getRegion().getRegionWidth());
		assertEquals((int) LayoutConfig.portraitGap, label.getRegion().getRegionHeight());

		// An app that is no longer installed gets the fallback icon, and nothing is cached for it,
		// so a later request tries again.
		AppInfo gone = new AppInfo();
		gone.packageName = "com.example.gone";
		gone.className = "com.example.gone.Main";
		assertSame(fallback, loaded(false, gone)[0]);
		// null shows that no entry was stored for the missing package.
		assertNull(DrawableCache.getInstance().getIconDrawable(gone));
	}

	@Test
	public void tappingAnIconStartsItsPackageAsNewTaskAndTheWidgetStartsNothing() {
		installApps(11);
		start();
		WorkspaceScreen screen = desktop.getWorkspace().getPageView(0);
		waitFor(() -> screen.getIconAt(1, 2) != null && screen.getIconAt(1, 2).getIconDrawable() != null);
		frames(30);
		// The loop below drains intents recorded during start, so later reads see only what the
		// taps start.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedActivity() != null) ;

		// The widget at (2, 0) is tapped first and must record nothing.
		tapOn(screen.getIconAt(2, 0));
		assertNull(app.getNextStartedActivity());

		AppIcon icon = screen.getIconAt(1, 2);
		tapOn(icon);
		Intent started = app.getNextStartedActivity();
		assertEquals(icon.getInfo().packageName, started.getComponent().getPackageName());
		// FLAG_ACTIVITY_NEW_TASK is tested as a single bit, since other flags may be set too.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A package without a launch intent starts nothing.
		AppLoader.launchPackage(launcher, "com.example.none");
		// com.example.none was never installed.
		assertNull(app.getNextStartedActivity());
	}

	private void tapOn(Actor actor) {
		Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		// Stage y counts up from the bottom, so 1920 minus it gives the screen y that touch
		// expects.
		touch(MotionEvent.ACTION_DOWN, centre.x, 1920 - centre.y);
		touch(MotionEvent.ACTION_UP, centre.x, 1920 - centre.y);
		frames(5);
	}

	@Test
	public void tasksWorkOffTheRenderThreadAndACancelledOneOnlyReportsCancelled() {
		launch(new Intent(Intent.ACTION_MAIN));
		// Counted down only after the second task is cancelled, so that task is still queued when
		// cancel runs.
		CountDownLatch release = new CountDownLatch(1);
		Thread[] threads = new Thread[2];
		List<String> calls = new ArrayList<>();
		// Holds the one background thread, so the second task is still waiting when cancelled.
		BackgroundTask<Void, Void, String> first = new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				threads[0] = Thread.currentThread();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return "done";
			}

			@Override
			protected void onPostExecute(String result) {
				threads[1] = Thread.currentThread();
				calls.add(result);
			}
		}.execute();
		BackgroundTask<Void, Void, String> second = new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				calls.add("ran");
				return "posted";
			}

			@Override
			protected void onPostExecute(String result) {
				calls.add(result);
			}

			@Override
			protected void onCancelled() {
				calls.add("cancelled");
			}
		}.execute();
		// RUNNING right after execute, although its work has not started.
		assertEquals(BackgroundTask.TaskStatus.RUNNING, second.getStatus());
		second.cancel(true);
		release.countDown();
		waitFor(() -> first.getStatus() == BackgroundTask.TaskStatus.FINISHED
				&& second.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		// As a set, the order doesn't matter. Size 2 rules out "ran" and "posted", so the
		// cancelled task neither did its work nor delivered a result.
		assertEquals(new HashSet<>(Arrays.asList("done", "cancelled")), new HashSet<>(calls));
		assertEquals(2, calls.size());
		// doInBackground ran off the test thread, while onPostExecute came back on it, the thread
		// the main looper runs on under Robolectric.
		assertNotSame(Thread.currentThread(), threads[0]);
		assertSame(Thread.currentThread(), threads[1]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void labelTextIsCentredInItsColourAndShrunkToTheWidth() {
		launch(new Intent(Intent.ACTION_MAIN));
		Bitmap bitmap = TextIconRenderer.createTextBitmap("Mail", 200, 40, Color.WHITE);
		assertEquals(200, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
		int[] columns = inkedColumns(bitmap);
		// Ink must span over 20 of the 200 columns. The left margin (first) must equal the right
		// margin (199 - last) within 2 px, which is what centred means here.
		assertTrue(columns[1] - columns[0] > 20);
		assertTrue(Math.abs(columns[0] - (199 - columns[1])) <= 2);
		// The brightest pixel is the colour asked for.
		assertEquals(Color.WHITE, brightest(bitmap));

		// A line too long for the bitmap is shrunk, so both ends stay inside it.
		columns = inkedColumns(TextIconRenderer.createTextBitmap("A very long application name", 120, 40, Color.RED));
		// Ends strictly inside 0 and 119 show that neither end of the text was clipped at the
		// edge.
		assertTrue(columns[0] > 0 && columns[1] < 119);
	}

	private static int[] inkedColumns(Bitmap bitmap) {
		// -1 for both means no pixel had any alpha.
		int first = -1, last = -1;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
					if (first < 0) first = x;
					last = x;
					// One inked pixel is enough to mark a column, so the rest of the column is
					// skipped.
					break;
				}
			}
		}
		return new int[]{first, last};
	}

	private static int brightest(Bitmap bitmap) {
		// Starts from 0, which has alpha 0, so an empty bitmap returns 0. The pick goes by alpha
		// and keeps the first most-opaque pixel in column order.
		int best = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (Color.alpha(bitmap.getPixel(x, y)) > Color.alpha(best)) best = bitmap.getPixel(x, y);
		return best;
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void aSmallestWidthOf600dpMakesATablet() {
		launch(new Intent(Intent.ACTION_MAIN));
		// A smallest width of 600 dp switches the flag on during launch.
		assertTrue(LayoutConfig.isTablet);
	}

	@Test
	public void scrollViewTakesForwardedGesturesMapsItsPositionAndSnapsToPages() {
		launch(new Intent(Intent.ACTION_MAIN));
		// Horizontal, paged, with its gestures forwarded: 3.5 pages of 100.
		Group strip = new Group();
		strip.setSize(350, 50);
		PagedScrollView pager = new PagedScrollView(strip);
		pager.setScrollingDisabled(false, true);
		pager.setPagingEnabled(true);
		pager.setPassThrough(true);
		// With content 350 wide in a 100-wide pane, scrolling runs from 0 to 250, with pages at 0,
		// 100 and 200.
		pager.setSize(100, 50);
		pager.validate();
		pager.touchDown(null, 50, 25, 0, 0);
		// A pan of -60 moves the view 60 into the content. Release then snaps to 100, the nearer
		// page, since 60 is past the 50 midpoint.
		pager.pan(null, 50, 25, -60, 0);
		assertEquals(60, pager.getScrollPosition(), 0.01f);
		pager.touchUp(null, 50, 25, 0, 0);
		assertEquals(100, pager.getScrollPosition(), 0.01f);
		// A fling to the right settles on the page before, even past the middle of a page.
		pager.pan(null, 50, 25, -70, 0);
		pager.fling(null, 1000, 0, 0);
		pager.touchUp(null, 50, 25, 0, 0);
		assertEquals(100, pager.getScrollPosition(), 0.01f);

		// Vertical: the position is what turns a point of the pane into a point of the content.
		Group grid = new Group();
		grid.setSize(100, 300);
		Actor item = new Actor();
		item.setBounds(0, 240, 100, 20);
		grid.addActor(item);
		PagedScrollView folder = new PagedScrollView(true, grid);
		folder.setScrollingAxes(true, false);
		folder.setSize(100, 100);
		folder.validate();
		// Starts at 200: the content's 300 height less the pane's 100.
		assertEquals(200, folder.getScrollPosition(), 0.01f);
		// A pane y of 50 plus the position 200 gives content y 250, inside the item's 240 to 260.
		assertSame(item, folder.hit(50, 250 - folder.getScrollPosition(), true));
		// At 200 the pane can only scroll down; at 0, only up.
		assertFalse(folder.canScrollUp());
		assertTrue(folder.canScrollDown());
		folder.setScrollPosition(0);
		assertTrue(folder.canScrollUp());
		assertFalse(folder.canScrollDown());
	}
}
