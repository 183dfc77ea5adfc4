/*
 * Holds the launcher's wallpaper choice in static state and draws it as a full-size background.
 * The constructor reads the path from LauncherPrefs. A saved path is used only if that file
 * exists; otherwise a bundled default name is used, and usingDefault picks which DrawableCache
 * loader getDrawable calls. setWallpaper saves a new choice and removes the old texture from
 * DrawableCache. draw renders with its own begin and end when enabled, while drawFallback draws
 * into an already begun batch only when disabled.
 */
package com.melvolio.launcher3d.workspace;

import android.text.TextUtils;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvolio.launcher3d.LauncherPrefs;
import com.melvolio.launcher3d.utils.DrawableCache;

import java.io.File;

public class WallpaperBackground {
    
    public static boolean enabled = true;
    /**
     * width and height are static but set through the instance method setSize, so all instances
     * share the last size given. Both draw paths fill from 0,0 to this size.
     */
    static float width = 0;
    static float height = 0;
    /**
     * true means wallpaperPath names a bundled asset loaded with loadDrawable; false means it is
     * an absolute file path loaded with loadAbsoluteDrawable.
     */
    static boolean usingDefault = true;
    public static String wallpaperPath;
    static Color tintColor = new Color(1, 1, 1, 1); 	

    public WallpaperBackground() {
        loadSavedWallpaper();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An empty preference and a missing file both fall back to the default asset; the stored
     * preference is left unchanged here.
     */
    public void loadSavedWallpaper() {
        String savedWallpaper = LauncherPrefs.getWallpaper();
        
        if (!TextUtils.isEmpty(savedWallpaper)) {
            File wallpaperFile = new File(savedWallpaper);
            if (wallpaperFile.exists()) {
                wallpaperPath = savedWallpaper;
                usingDefault = false;
                return;
            }
        }
        
        wallpaperPath = "default_wallpaper_blur.jpg";
        usingDefault = true;
    }

    public void setWallpaper(String newWallpaperPath) {
        // The old path is read before the new one is saved, so it is still known when the old
        // texture is removed from the cache.
        String savedWallpaper = LauncherPrefs.getWallpaper();

        if (!TextUtils.isEmpty(newWallpaperPath)) {
            File wallpaperFile = new File(newWallpaperPath);
            if (wallpaperFile.exists()) {
                wallpaperPath = newWallpaperPath;
                usingDefault = false;
                
                // Remove the previous wallpaper texture from the DrawableCache
                if (!TextUtils.isEmpty(savedWallpaper)) {
                    DrawableCache.getInstance().removeDrawable(savedWallpaper);
                } else {
                    DrawableCache.getInstance().removeDrawable("default_wallpaper_blur.jpg");
                }

                LauncherPrefs.setWallpaper(newWallpaperPath);                
                return;
            }
        }
        wallpaperPath = "default_wallpaper_blur.jpg";
        usingDefault = true;       
        // An empty preference makes loadSavedWallpaper choose the default the next time it runs.
        LauncherPrefs.setWallpaper(""); 
        
        // The default asset stays cached; only a previous custom file is removed.
        if (!TextUtils.isEmpty(savedWallpaper) && !savedWallpaper.equals("default_wallpaper_blur.jpg")) {
            DrawableCache.getInstance().removeDrawable(savedWallpaper);
        }
    }
    
    public static Texture getTexture() {
        return getDrawable().getRegion().getTexture();
    }

    public static TextureRegionDrawable getDrawable() {
        return usingDefault ? (TextureRegionDrawable) DrawableCache.getInstance().loadDrawable(wallpaperPath) : (TextureRegionDrawable) DrawableCache.getInstance().loadAbsoluteDrawable(wallpaperPath);
    }
	
    public void draw(Batch batch, Camera camera, float alpha) {
		if (!enabled) return;
		// The packed color is saved and restored so the tint and alpha don't carry over to later
		// draws. For example, alpha 0.5 with the white tint draws the wallpaper at half opacity.
		float savedColor = batch.getPackedColor();
		batch.setColor(getTint().r, getTint().g, getTint().b, getTint().a * alpha);
        // This method sets the projection and calls begin itself, so the batch must not already be
        // begun.
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        Drawable backgroundDrawable = getDrawable();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(batch, 0, 0, width, height);
        }
		batch.end();
		batch.setPackedColor(savedColor);
    }

	public static boolean drawFallback(Batch batch, float alpha) {
		// Returns true only when it drew. Unlike draw, it expects the caller to have begun the
		// batch and set the projection.
		if (enabled) return false;
		float savedColor = batch.getPackedColor();
		batch.setColor(getTint().r, getTint().g, getTint().b, getTint().a * alpha);
        Drawable backgroundDrawable = getDrawable();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(batch, 0, 0, width, height);
        }
		batch.setPackedColor(savedColor);
		return true;
	}

	private static Color getTint() {
		return tintColor;
	}
}
