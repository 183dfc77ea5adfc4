/*
 * Wraps two PackageManager uses: listing launcher activities as AppInfo beans, and starting a
 * package through the launch intent the package manager reports for it.
 */
package com.melvolio.launcher3d.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.melvolio.launcher3d.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the installed launchable activities and starts apps by package.
 */
public class AppLoader {

    /**
     * Every activity the package manager lists for ACTION_MAIN with CATEGORY_LAUNCHER, in the
     * package manager's order, as an AppInfo with its label, package and class.
     */
    public static List<AppInfo> loadApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        // Flags 0 asks for no extra matching options; a package with several launcher activities
        // yields one AppInfo each, all with the same packageName.
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            AppInfo info = new AppInfo();
            // loadLabel returns a CharSequence, which may carry styling; toString keeps just the
            // text for the bean.
            info.appName = resolveInfo.loadLabel(pm).toString();
            info.packageName = resolveInfo.activityInfo.packageName;
            info.className = resolveInfo.activityInfo.name;
            apps.add(info);
        }
        return apps;
    }

    /**
     * Starts the package's launch intent as a new task. A package without one starts nothing.
     */
    public static void launchPackage(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // Without NEW_TASK, startActivity from a context that is not an Activity throws, so
            // the flag lets any context launch the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
