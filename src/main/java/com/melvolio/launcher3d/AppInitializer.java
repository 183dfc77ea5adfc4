/*
 * Keeps one lazily created instance whose init, given the running Application, stores in
 * LayoutConfig.isTablet whether the device's smallest screen width reaches the tablet threshold.
 */
package com.melvolio.launcher3d;

import android.app.Application;

/**
 * Sets the process-wide values that depend on the device, once, when the application starts.
 */
public class AppInitializer {
	static AppInitializer instance;

	public static AppInitializer getInstance() {
		if (instance == null) {
			instance = new AppInitializer();
		}
		return instance;
	}

	/**
	 * A device whose smallest width is 600 dp or more counts as a tablet.
	 */
	public void init(Application application) {
		LayoutConfig.isTablet = application.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
