/*
 * Stores launcher settings in one named SharedPreferences file through typed read and write
 * helpers. The first-launch and wallpaper helpers use Launcher.getInstance() as the Context; first
 * launch reads as true until clearFirstLaunch writes false.
 */
package com.melvolio.launcher3d;

import android.content.Context;
import android.content.SharedPreferences;

public final class LauncherPrefs {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("toslauncher_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    public static boolean isFirstLaunch() {
        return readBoolean(Launcher.getInstance(), "launcher_isfirst", true);
    }

    public static void clearFirstLaunch() {
        writeBoolean(Launcher.getInstance(), "launcher_isfirst", false);
    }

    public static String getWallpaper() {
        return readString(Launcher.getInstance(), "launcher_wallpaper", "");
    }

    public static void setWallpaper(String uri) {
        writeString(Launcher.getInstance(), "launcher_wallpaper", uri);
    }

    public static boolean readBoolean(Context context, final String key,
            boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static String readString(Context context, final String key,
            String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void writeString(Context context, final String key,
            String value) {
        // commit writes to storage synchronously before returning, so a later read sees the value.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void writeBoolean(Context context, final String key,
            boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
