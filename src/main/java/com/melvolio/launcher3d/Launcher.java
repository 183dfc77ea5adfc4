/*
 * Hosts a libGDX desktop inside an Android activity. onCreate builds a root layout with an empty
 * FrameLayout under the GL view, makes the system bars transparent and passes inset changes to the
 * desktop. App data arrives through the LauncherModel listener callbacks once initModel is called,
 * and each callback hands its list to the desktop. A "WallpaperBean" intent extra starts a
 * background copy of the image into private storage, and the desktop is then told to use the copy.
 * The static instance is only set in onCreate, so getInstance returns null before that.
 */
package com.melvolio.launcher3d;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.melvolio.launcher3d.bean.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Launcher extends AndroidApplication implements LauncherModel.AppsListener
	, PermeateRootLayout.InsetsListener {
	/**
	 * True on API 21 and above; it picks the bar-colour branch in onCreate and is fixed for each
	 * instance.
	 */
	public final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Assigned at the very start of onCreate, before super.onCreate, and not reset in onDestroy;
	 * LauncherModel reaches the application through it.
	 */
	static Launcher instance;
	public static Launcher getInstance() {
		return instance;
	}

	LauncherGdxApp desktop;
	FrameLayout container;
	PermeateRootLayout rootLayout;
	View gameView;
	LauncherModel model;
	/**
	 * Bound to the main looper. onDestroy first drops its queued callbacks and then sets it to
	 * null, so getHandler returns null after destruction.
	 */
	Handler handler;
	/**
	 * Created without a bitmap; onDestroy detaches whatever bitmap was set and then nulls it.
	 */
	Canvas canvas;
	/**
	 * Path from the last wallpaper intent. The copy stream's onCompleted resets it to an empty
	 * string, while an error leaves it as it was.
	 */
	String wallpaperPath;

	@Override
	public Handler getHandler() {
		return handler;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public LauncherGdxApp getDesktop() {
		return desktop;
	}

	public FrameLayout getContainer() {
		return container;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		canvas = new Canvas();

		super.onCreate(savedInstanceState);
		container = new FrameLayout(this);
		rootLayout = new PermeateRootLayout(this);
		rootLayout.setFitsSystemWindows(true);
		rootLayout.setListener(this);
		// These flags let the content lay out under the status and navigation bars, while the root
		// still receives the insets because it fits system windows.
		rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		desktop = new LauncherGdxApp();
		if (LayoutConfig.useGlSurface) {
			AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
			// 8 bits per channel, including alpha for the translucent surface
			cfg.a = 8;
			cfg.b = 8;
			cfg.g = 8;
			cfg.r = 8;

			// initializeForView returns the view that the backend renders the desktop into; the
			// cast is guarded because that view need not be a GLSurfaceView.
			gameView = initializeForView(desktop, cfg);
			if (gameView instanceof GLSurfaceView) {
				GLSurfaceView surface = (GLSurfaceView) gameView;
				// Translucent surface drawn on top of the window
				surface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				surface.setZOrderOnTop(true);
			}
		} else {
			this.gameView = initializeForView(desktop);
		}

		// The container is added first, so gameView is drawn over it.
		rootLayout.addView(container, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(gameView, createLayoutParams());
		
		setContentView(rootLayout, createLayoutParams());

		{
			// Do this code after android view was set
			final Window window = getWindow();
			// On API 19 and 20 only the translucent flags apply. From API 21 they are cleared
			// again, and the bars are drawn transparent through FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}

			if (isLollipop) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.TRANSPARENT);
				window.setNavigationBarColor(Color.TRANSPARENT);
			}
		}
		// The menu key setting is reached by reflection, by name. Below API 22 the
		// FLAG_NEEDS_MENU_KEY value is added to the window flags; from API 22 on, setNeedsMenuKey
		// is invoked with NEEDS_MENU_SET_TRUE. Any of the four caught reflection failures is only
		// printed, and onCreate goes on.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
			} else {
				Method setNeedsMenuKey = Window.class.getDeclaredMethod("setNeedsMenuKey", int.class);
				setNeedsMenuKey.setAccessible(true);
				setNeedsMenuKey.invoke(getWindow(), WindowManager.LayoutParams.class.getField("NEEDS_MENU_SET_TRUE").getInt(null));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// Shown on every onCreate.
		Toast.makeText(this, "体验版本功能版本，请不要试图设置默认桌面哈，等待完善!", Toast.LENGTH_LONG).show();

		// The launching intent is handled here and later ones through onNewIntent, so both paths
		// share one wallpaper routine.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Only the first call creates and loads the model; later calls do nothing. The listener is set
	 * before loadApps because loadApps calls onLoadStart at once, on the calling thread.
	 */
	public void initModel() {
		if (model == null) {
			model = new LauncherModel();
			model.setListener(this);
			model.loadApps();
		}
	}

	public void handleIntent(Intent intent) {
		if (intent == null) return;
		// The extra is read as a file path string; an intent without it is ignored.
		if (intent.hasExtra("WallpaperBean")) {
			wallpaperPath = intent.getStringExtra("WallpaperBean");
			final String sdPath = wallpaperPath;
			// The copy runs on an io scheduler thread, and only the observer callbacks are
			// delivered on the main thread.
			Observable.create(new Observable.OnSubscribe<Object>() {

				@Override
				public void call(Subscriber<? super Object> subscriber) {

					if (!subscriber.isUnsubscribed()) {
						// The path was taken when the intent arrived, so a later intent or an
						// earlier stream's completion, which clears the field, does not change it.
						if (!TextUtils.isEmpty(sdPath)) {
							// The previous wallpaper is deleted only after the new copy exists, so
							// a failed copy keeps the old file in place.
							String preWpPath = LauncherPrefs.getWallpaper();
							File f = null;
							if (!TextUtils.isEmpty(preWpPath)) f = new File(preWpPath);
							final File wallpaper = new File(sdPath);
							// Files already inside the app's data directory, where copies are
							// written under getFilesDir, are not copied again.
							if (wallpaper.exists() && !isInsideAppData(wallpaper)) {
								// The name uses the current time in milliseconds, so each copy
								// gets a new file; the exists check below only matters for two
								// copies made in the same millisecond.
								String wpName = System.currentTimeMillis() + "_wp";
								File wpFile = new File(getFilesDir().getAbsolutePath(), wpName);
								if (wpFile.exists()) {
									wpFile.delete();
								}
								copyFile(wallpaper.getAbsolutePath(), wpFile.getAbsolutePath());

								// copyFile removes the target on an exception and creates none for
								// a missing source, so an existing file here means the copy
								// finished.
								if (wpFile.exists()) {
									if (f != null && f.exists()) {
										f.delete();
									}
									// This call runs on the io thread, since observeOn only moves
									// the observer callbacks.
									if (desktop != null) {
										desktop.setWallpaper(wpFile.getAbsolutePath());
									}
								}
							}
						}
						// Completion is sent even when nothing was copied, so the path is cleared
						// in every run that does not throw.
						subscriber.onCompleted();
					}
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Object>() {
						@Override
						public void onCompleted() {
							wallpaperPath = "";
						}

						@Override
						public void onError(Throwable e) {

						}

						@Override
						public void onNext(Object o) {

						}
					});
		}
	}

	/**
	 * Both paths are made canonical, which resolves symlinks and dot segments. The separator is
	 * appended before the prefix test, so a sibling directory whose name merely starts with the
	 * data directory's name is not matched. An IOException counts as inside, so the file is
	 * skipped.
	 */
	private boolean isInsideAppData(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Copies in 1444-byte chunks. A missing source is skipped silently, and any exception is
	 * printed rather than rethrown; a copy that fails leaves no target. Callers must check the
	 * target themselves.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {//文件存在时
				// Both streams are closed by try-with-resources before the outer catch runs, so
				// the partial target can be deleted there.
				try (InputStream inStream = new FileInputStream(oldPath);//读入原文件
						FileOutputStream fs = new FileOutputStream(newPath)) {
					byte[] buffer = new byte[1444];
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread;//字节数 文件大小
						// Prints the running total after each chunk, e.g. 1444, 2888, then 3000
						// for a 3000-byte file.
						System.out.println(bytesum);
						fs.write(buffer, 0, byteread);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			new File(newPath).delete();

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the activity leaves overview.
		if (desktop != null && desktop.isOverviewMode()) desktop.exitOverview();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued runnables are removed before the reference is dropped, so none run after
		// destruction.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		if (canvas != null) canvas.setBitmap(null);
		canvas = null;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onInsetsChanged(int l, int t, int r, int b) {
		System.out.print("top=" + t);
		if (desktop != null) {
			desktop.onInsetsChanged(l, t, r, b);
		}
	}

	/**
	 * Called on app load start, usually after call to loadApps
	 */
	@Override
	public void onLoadStart() {

	}

	/**
	 * Appended to by onAppsLoaded and never cleared in this class. The same list object goes to
	 * the desktop and is returned by getLoadedApps.
	 */
	List<AppInfo> loadedApps = new ArrayList<>();
	List<AppInfo> pendingApps = new ArrayList<>();

	public List<AppInfo> getLoadedApps() {
		return loadedApps;
	}

	/**
	 * Called with the installed apps, or with null when loading failed
	 *
	 * @param apps installed apps
	 */
	@Override
	public void onAppsLoaded(List<AppInfo> apps) {
		// A failed load (null) adds nothing, but the desktop is still notified with the current
		// list.
		if (apps != null) loadedApps.addAll(apps);
		if (desktop != null) desktop.onAppsChanged(loadedApps);
	}

	/**
	 * Called with the items saved in the database
	 *
	 * @param apps saved items
	 */
	@Override
	public void onAppsAdded(List<AppInfo> apps) {
		// apps must not be null, since addAll would throw. The whole accumulated list, not just
		// the new items, is passed to the desktop.
		pendingApps.addAll(apps);

		if (desktop != null) desktop.loadApps(pendingApps);
	}

	@Override
	public void onLoadComplete() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in priority order: an overlay is removed first, then overview is left,
		// then the app drawer gives way to the workspace. When none of these apply, back is still
		// consumed and never reaches super; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && desktop.removeOverlay()) return true;
		if (keyCode == KeyEvent.KEYCODE_BACK && desktop.isOverviewMode()) {
			desktop.exitOverview();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && desktop.isAppDrawerVisible()) {
			desktop.showWorkspace();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// true clears FLAG_FULLSCREEN, false sets it
	public void setFullscreen(final boolean showStatusBar) {
		// Both branches post through runOnUiThread, which runs at once when already on the UI
		// thread and otherwise queues the change; only FLAG_FULLSCREEN is toggled.
		if (showStatusBar) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					getWindow().setAttributes(lp);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					getWindow().setAttributes(lp);
				}
			});

		}
	}
}
