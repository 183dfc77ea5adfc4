/*
 * Builds fixed directory paths under the external storage root: a log folder inside the app's
 * folder, and a separate share folder.
 */
package com.melvolio.launcher3d;

import android.os.Environment;

public final class AppPaths {
	private static final String externalRoot = Environment.getExternalStorageDirectory().getPath();
	private static final String appRoot = externalRoot + "/" + "tosLauncherpro" + "/";

	public static final String logDir = appRoot + "log" + "/";

	public static final String shareDir = externalRoot + "/" + "droid4xShare";

}
