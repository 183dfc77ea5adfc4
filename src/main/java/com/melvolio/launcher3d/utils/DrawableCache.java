/*
 * Keeps one process-wide map from string keys to libGDX scene2d drawables, building each texture
 * on first request from an asset path, an absolute file path, rendered text or an Android app
 * icon, and handing back the same object afterwards. Android bitmaps reach libGDX by being
 * compressed to PNG bytes and decoded into a Pixmap, which is uploaded as a linearly filtered
 * Texture. The async loaders key icons as packageName|className and labels with a further |TEXT,
 * and a second static map records the task in flight for each key so that later requests join its
 * callback list. When a task finishes it builds the texture, stores it, notifies its callbacks and
 * removes itself from that map. Cached textures stay alive until removeDrawable or clearAll
 * disposes them.
 */
package com.melvolio.launcher3d.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LayoutConfig;
import com.melvolio.launcher3d.bean.AppInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrawableCache {

    /**
     * Receives the drawable from the async loaders; it is called at once, inside the request, when
     * the key is already cached.
     */
    public interface DrawableCallback {
        void onLoaded(Drawable drawable);
    }

    /**
     * Static, so every instance shares it; the textures behind these drawables belong to the cache
     * until removeDrawable or clearAll disposes them.
     */
    private static final HashMap<String, Drawable> drawables = new HashMap<>();
    /**
     * Holds the IconLoadTask running for a cache key; the task's cleanup removes its entry when it
     * finishes or is cancelled.
     */
    private static final HashMap<String, BackgroundTask> loadingTasks = new HashMap<>();
    static DrawableCache instance = null;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }


    // 将Bitmap转换为Texture，并回收Bitmap
    public static Texture bitmapToTexture(Bitmap bitmap) {
        if(bitmap==null){
            return null;
        }
        // 将Bitmap转换为字节数组
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 0; the encoded bytes are
        // what the libGDX Pixmap constructor decodes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // 从字节数组创建Pixmap
        Pixmap pixmap = new Pixmap(byteArray, 0, byteArray.length);
        // 从Pixmap创建Texture
        Texture texture = new Texture(pixmap);

        // 设置纹理过滤模式为线性过滤
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // 释放Bitmap和Pixmap资源，因为它们已经转换为Texture
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        // The pixels now live in the texture, so the Pixmap's native memory is released; the
        // caller owns the returned texture and the bitmap has been recycled.
        pixmap.dispose();
        return texture;
    }

    /**
     * Same conversion as bitmapToTexture, but the bitmap is left intact for the caller to keep
     * using or recycle.
     */
    public static Texture bitmapToTextureNoRecycle(Bitmap bitmap) {
        if(bitmap==null){
            return null;
        }
        // 将Bitmap转换为字节数组
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // 从字节数组创建Pixmap
        Pixmap pixmap = new Pixmap(byteArray, 0, byteArray.length);
        // 从Pixmap创建Texture
        Texture texture = new Texture(pixmap);
        // 设置纹理过滤模式为线性过滤
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /**
     * Encodes to PNG and recycles the bitmap, so the bitmap cannot be drawn afterwards; null input
     * or an exception while encoding gives null. IconLoadTask uses this in doInBackground so that
     * only bytes come out of it, and the texture is built in onPostExecute.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                // 将Bitmap转换为字节数组
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // 释放Bitmap资源，因为它已经转换为字节数组
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                byteArrayOutputStream.close();
                return byteArray;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * new Texture(String) resolves the path through libGDX's internal files. A name ending in
     * ".9.png" becomes a NinePatch split 4 pixels from each edge whatever the image holds; any
     * other name becomes a plain region covering the whole texture. Any exception, such as a
     * missing file, returns null and caches nothing, so the next call tries again.
     */
    public Drawable loadDrawable(String path) {
        Drawable drawable;
        if (drawables.containsKey(path)) {
            drawable = drawables.get(path);
        } else {
            try {
                synchronized (DrawableCache.drawables) {
                    if (path.endsWith(".9.png")) {
                        NinePatchDrawable ninePatchDrawable = new NinePatchDrawable();
                        ninePatchDrawable.setPatch(new NinePatch(new Texture(path), 4, 4, 4, 4));
                        ninePatchDrawable.getPatch().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        drawables.put(path, ninePatchDrawable);
                        drawable = ninePatchDrawable;
                    } else {
                        TextureRegionDrawable textureRegionDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(path)));
                        textureRegionDrawable.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        drawables.put(path, textureRegionDrawable);
                        drawable = textureRegionDrawable;
                    }
                }
            } catch (Exception e) {
                drawable = null;
            }
        }
        return drawable;
    }

    /**
     * Works like loadDrawable but reads the path as an absolute file; both methods share the one
     * map, so equal path strings share one entry.
     */
    public Drawable loadAbsoluteDrawable(String path) {
        Drawable drawable;
        if (drawables.containsKey(path)) {
            drawable = drawables.get(path);
        } else {
            try {
                synchronized (DrawableCache.drawables) {
                    if (path.endsWith(".9.png")) {
                        NinePatchDrawable ninePatchDrawable = new NinePatchDrawable();
                        ninePatchDrawable.setPatch(new NinePatch(new Texture(Gdx.files.absolute(path)), 4, 4, 4, 4));
                        ninePatchDrawable.getPatch().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        drawables.put(path, ninePatchDrawable);
                        drawable = ninePatchDrawable;
                    } else {
                        TextureRegionDrawable textureRegionDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.absolute(path))));
                        textureRegionDrawable.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        drawables.put(path, textureRegionDrawable);
                        drawable = textureRegionDrawable;
                    }
                }
            } catch (Exception e) {
                drawable = null;
            }
        }
        return drawable;
    }

    /**
     * Renders the text through TextIconRenderer and caches it under a key built from the text,
     * both sizes and the color. Null or empty text returns null, and an exception returns null
     * with nothing cached.
     */
    public Drawable createTextDrawable(String text, float width, float height, int color) {
        Drawable result = null;
        if (!TextUtils.isEmpty(text)) {
            String key = text + "|" + width + "|" + height + color;
            if (drawables.containsKey(key)) {
                result = drawables.get(key);
            } else {
                try {
                    synchronized (drawables) {
                        // bitmapToTexture recycles the rendered bitmap, which is not used again.
                        Texture tex = bitmapToTexture(TextIconRenderer.createTextBitmap(text, width, height, color));
                        TextureRegionDrawable trd = new TextureRegionDrawable(new TextureRegion(tex));
                        drawables.put(key, trd);
                        result = trd;
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Synchronous counterpart of loadIconAsync with the same key, so an entry made by either is
     * found by the other. app.mIcon is recycled by bitmapToTexture once converted; with no cached
     * entry and no mIcon the result is null.
     */
    public Drawable getIconDrawable(AppInfo app) {
        Drawable result = null;
        if (app != null) {
            String key = app.packageName + "|" + app.className;
            if (drawables.containsKey(key)) {
                result = drawables.get(key);
            } else if (app.mIcon != null) {
                try {
                    synchronized (drawables) {
                        Texture tex = bitmapToTexture(app.mIcon);
                        TextureRegionDrawable trd = new TextureRegionDrawable(new TextureRegion(tex));
                        drawables.put(key, trd);
                        result = trd;
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * appInfo must not be null, since it is dereferenced before any check; an empty appName
     * returns without ever calling the callback. The |TEXT suffix keeps a label apart from the
     * same app's icon entry.
     */
    public void loadLabelAsync(AppInfo appInfo, DrawableCallback callback) {
        if (!TextUtils.isEmpty(appInfo.appName)) {
            String key = appInfo.packageName + "|" + appInfo.className + "|TEXT";
            if (drawables.containsKey(key)) {
                callback.onLoaded(drawables.get(key));
            } else {
                // A RUNNING task for the key is joined, or answered at once if its entry already
                // exists; a FINISHED task whose entry is cached answers directly. Any other case,
                // such as a task not yet started or one that finished without caching, falls
                // through and a new task replaces it in the map.
                if (DrawableCache.loadingTasks.containsKey(key)) {
                    IconLoadTask task = (IconLoadTask) DrawableCache.loadingTasks.get(key);
                    if (task.getStatus() == BackgroundTask.TaskStatus.RUNNING) {
                        if (drawables.containsKey(key)) {
                            callback.onLoaded(drawables.get(key));
                        } else {
                            task.addCallback(callback);
                        }
                        return;
                    } else if (task.getStatus() == BackgroundTask.TaskStatus.FINISHED && drawables.containsKey(key)) {
                        callback.onLoaded(drawables.get(key));
                        return;
                    }
                }
                IconLoadTask task = new IconLoadTask(key, appInfo, true, callback);
                synchronized (DrawableCache.loadingTasks) {
                    DrawableCache.loadingTasks.put(key, task);
                }
                // The task is registered before execute, so a request arriving while it runs finds
                // it and joins rather than starting a second load.
                task.execute();
            }
        }
    }

    /**
     * Same request flow as loadLabelAsync, loading the app icon; a null appInfo or callback does
     * nothing.
     */
    public void loadIconAsync(AppInfo appInfo, DrawableCallback callback) {
        if (appInfo != null && callback != null) {
            String key = appInfo.packageName + "|" + appInfo.className;
            if (drawables.containsKey(key)) {
                callback.onLoaded(drawables.get(key));
            } else {
                if (DrawableCache.loadingTasks.containsKey(key)) {
                    IconLoadTask task = (IconLoadTask) DrawableCache.loadingTasks.get(key);
                    if (task.getStatus() == BackgroundTask.TaskStatus.RUNNING) {
                        if (drawables.containsKey(key)) {
                            callback.onLoaded(drawables.get(key));
                        } else {
                            task.addCallback(callback);
                        }
                        return;
                    } else if (task.getStatus() == BackgroundTask.TaskStatus.FINISHED && drawables.containsKey(key)) {
                        callback.onLoaded(drawables.get(key));
                        return;
                    }
                }
                IconLoadTask task = new IconLoadTask(key, appInfo, false, callback);
                synchronized (DrawableCache.loadingTasks) {
                    DrawableCache.loadingTasks.put(key, task);
                }
                task.execute();
            }
        }
    }

    /**
     * Produces PNG bytes in doInBackground, either the rendered app name or the package icon, then
     * onPostExecute turns them into a cached texture and calls every waiting callback.
     */
    public class IconLoadTask extends BackgroundTask<String, Integer, byte[]> {

        String cacheKey;
        AppInfo appInfo;
        // true：渲染应用名称文字；false：加载应用图标
        boolean textMode = false;
        /**
         * Starts with the first requester's callback and grows as later requests join; cleanup
         * sets it to null, after which addCallback keeps nothing.
         */
        ArrayList<DrawableCallback> callbacks = new ArrayList<>();

        public IconLoadTask(String key, AppInfo info, boolean textMode, DrawableCallback callback) {
            cacheKey = key;
            appInfo = info;
            callbacks.add(callback);
            this.textMode = textMode;
        }

        /**
         * Text mode renders appName white, at portraitWidgetWidth by portraitGap; icon mode asks
         * IconRenderer for the package icon. An exception, a null bitmap or a recycled bitmap
         * yields null, which onPostExecute answers with the fallback image.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            byte[] data = null;
            try {
                Bitmap bitmap = null;
                if (textMode) {
                    bitmap = TextIconRenderer.createTextBitmap(appInfo.appName, LayoutConfig.portraitWidgetWidth, LayoutConfig.portraitGap, Color.WHITE);
                } else {
                    bitmap = IconRenderer.loadAppIcon(Launcher.getInstance(), appInfo);
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    data = bitmapToBytes(bitmap);
                }
            } catch (Exception ex) {
            }
            return data;
        }

        /**
         * Drops this task's map entry by key and releases its references; it runs from
         * onPostExecute or onCancelled.
         */
        void cleanup() {
            synchronized (DrawableCache.loadingTasks) {
                if (DrawableCache.loadingTasks.containsKey(cacheKey)) {
                    DrawableCache.loadingTasks.remove(cacheKey);
                }
            }
            appInfo = null;
            cacheKey = null;
            callbacks.clear();
            callbacks = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cleanup();
        }

        @Override
        protected void onPostExecute(byte[] data) {
            super.onPostExecute(data);
            if (data != null) {
                // The bytes are decoded and uploaded here, not in doInBackground.
                Pixmap pixmap = new Pixmap(data, 0, data.length);
                Texture tex = new Texture(pixmap);
                tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                pixmap.dispose();
                TextureRegionDrawable trd = new TextureRegionDrawable(new TextureRegion(tex));
                synchronized (drawables) {
                    // An entry getIconDrawable made meanwhile may be drawn already, so it stays
                    // and the new texture goes.
                    if (drawables.containsKey(cacheKey)) {
                        tex.dispose();
                        trd = (TextureRegionDrawable) drawables.get(cacheKey);
                    } else {
                        drawables.put(cacheKey, trd);
                    }
                }
                for (DrawableCallback callback : callbacks) {
                    callback.onLoaded(trd);
                }
            } else {
                // Each waiting caller gets the ic_launcher.png drawable from loadDrawable; nothing
                // is stored under cacheKey, so a later request loads again.
                for (DrawableCallback callback : callbacks) {
                    callback.onLoaded(DrawableCache.getInstance().loadDrawable("ic_launcher.png"));
                }
            }
            // Runs after the callback loops, since cleanup clears and nulls the list they iterate.
            cleanup();
        }

        /**
         * Once cleanup has run, the list is null and the callback is neither stored nor ever
         * called.
         */
        public void addCallback(DrawableCallback callback) {
            if (callbacks != null) callbacks.add(callback);
        }
    }

    /**
     * The texture is disposed along with the entry, so anyone still holding that drawable must not
     * draw it again.
     */
    public void removeDrawable(String key) {
        if (!TextUtils.isEmpty(key)) {
            synchronized (drawables) {
                if (drawables.containsKey(key)) {
                    disposeDrawable(drawables.remove(key));
                }
            }
        }
    }

    public void onTrimMemory() {

    }

    public void onLowMemory() {

    }

    /**
     * Disposes every cached texture and cancels every registered task with interruption, then
     * empties both maps.
     */
    public void clearAll() {
        synchronized (drawables) {
            for (Map.Entry<String, Drawable> item : drawables.entrySet()) {
                disposeDrawable(item.getValue());
            }
            drawables.clear();
        }
        synchronized (loadingTasks) {
            for (Map.Entry<String, BackgroundTask> item : loadingTasks.entrySet()) {
                item.getValue().cancel(true);
            }
            loadingTasks.clear();
        }
    }


    /**
     * For a region, the texture is disposed and the reference set to null, so a second call on the
     * same drawable skips it; a nine-patch's texture is disposed with no such guard.
     */
    public static void disposeDrawable(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof TextureRegionDrawable) {
                if (((TextureRegionDrawable) drawable).getRegion().getTexture() != null) {
                    ((TextureRegionDrawable) drawable).getRegion().getTexture().dispose();
                    ((TextureRegionDrawable) drawable).getRegion().setTexture(null);
                }
            } else if (drawable instanceof NinePatchDrawable) {
                ((NinePatchDrawable) drawable).getPatch().getTexture().dispose();
            }
        }
    }
}
