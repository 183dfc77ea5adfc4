/*
 * Keeps a static reference to the application and, at process start, runs AppInitializer and
 * creates the DrawableCache singleton before any activity starts.
 */
package com.melvolio.launcher3d;

import android.app.Application;

import com.melvolio.launcher3d.utils.DrawableCache;

public class LauncherApplication extends Application {
	static LauncherApplication instance;

	public static LauncherApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppInitializer.getInstance().init(this);

		DrawableCache.getInstance();
	}
}
